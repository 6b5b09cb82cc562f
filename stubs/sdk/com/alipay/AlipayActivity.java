// Stand-in for the Alipay demo's pay screen (com.alipay.AlipayActivity, outside code that no registry
// serves). Started by Pay2Activity with name, remark and fee; it hands them to com.pay.PayAlipay,
// which signs the order and runs the served SDK's PayTask.
package com.alipay;

import android.app.Activity;
import android.os.Bundle;

import com.brilatra.R;
import com.pay.PayAlipay;

import tools.User;

public class AlipayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_alipay);

        Bundle bundle = getIntent().getExtras();
        PayAlipay.getInstance(this).pay(new User(this).getUID2(), bundle.getString("fee"),
                bundle.getString("name"), bundle.getString("remark"));
    }
}
