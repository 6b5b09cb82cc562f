// Stand-in for the Alipay demo's OrderInfoUtil2_0 (com.alipay.util, outside code that no registry
// serves), in the five-argument form that com.pay.PayAlipay calls: builds the app-pay order
// parameters, their URL-encoded query, and the "sign=" part signed with the merchant's RSA key.
package com.alipay.util;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the Alipay demo's two-argument buildOrderParamMap, which takes only the app id and the
 * RSA2 flag and writes biz_content with its own generated order, this stub takes biz_content and
 * the return and notify URLs from the caller and puts all three into the map.
 */
public class OrderInfoUtil2_0 {

    public static Map<String, String> buildOrderParamMap(String appId, boolean rsa2, String returnUrl,
            String notifyUrl, String bizContent) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_id", appId);
        map.put("biz_content", bizContent);
        map.put("charset", "utf-8");
        map.put("method", "alipay.trade.app.pay");
        map.put("sign_type", rsa2 ? "RSA2" : "RSA");
        map.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        map.put("version", "1.0");
        map.put("return_url", returnUrl);
        map.put("notify_url", notifyUrl);
        return map;
    }

    // key=URL编码的值，以 & 连接
    public static String buildOrderParam(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (String key : map.keySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key).append("=").append(encode(map.get(key)));
        }
        return sb.toString();
    }

    // 按 key 排序的 key=值 串签名；签不出（密钥无效）时 sign 为空
    public static String getSign(Map<String, String> map, String rsaKey, boolean rsa2) {
        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key).append("=").append(map.get(key));
        }
        String sign = "";
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(rsaKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance(rsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
            signature.initSign(key);
            signature.update(sb.toString().getBytes("UTF-8"));
            sign = Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return "sign=" + encode(sign);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
