/*
 * Shows the recharged amount from the fee extra and closes when submit is pressed.
 */
package com.brilatra;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.my.MyActivity;

/**
 * 支付成功：显示充值的金额（fee，元）。
 */
public class PaySuccessActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_success);

		Bundle bundle = getIntent().getExtras();
		TextView c_fee = (TextView) findViewById(R.id.c_fee);
		// A missing fee extra shows as "null" in the text; with no extras at all, getExtras()
		// returns null and the line above makes this throw.
		c_fee.setText("成功充值" + bundle.getString("fee") + "元");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			finish();
			break;
		}
	}
}
