// Stand-in for the Alipay demo's AuthResult (com.alipay.AuthResult, outside code that no registry
// serves): reads resultStatus and result from an auth answer map, and result_code from inside result
// ("k=v&k=v"; removeBrackets strips the quotes around a value).
package com.alipay;

import java.util.Map;

public class AuthResult {
    private String resultStatus;
    private String result;
    private String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        if (result == null) {
            return;
        }
        // Only result_code is read here; the Alipay demo's AuthResult also reads auth_code and
        // alipay_open_id from result.
        for (String pair : result.split("&")) {
            if (pair.startsWith("result_code=")) {
                resultCode = pair.substring("result_code=".length());
                if (removeBrackets && resultCode.startsWith("\"") && resultCode.endsWith("\"") && resultCode.length() > 1) {
                    resultCode = resultCode.substring(1, resultCode.length() - 1);
                }
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};resultCode={" + resultCode + "};result={" + result + "}";
    }
}
