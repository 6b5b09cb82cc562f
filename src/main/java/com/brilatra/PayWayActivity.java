/*
 * Reuses Pay2Activity but replaces its amount list with one fixed entry built from the fee and sum
 * extras. The entry is checked and cannot be clicked. The class also keeps a static reference to
 * the latest instance.
 */
package com.brilatra;

import android.os.Bundle;

import com.flow.FlowLayout;
import com.my.ReportTextView;

/**
 * 选择支付方式：金额已在 Pay3Activity 选好（fee 元，得 sum 聊币），这里只选微信或支付宝，
 * 其余同 Pay2Activity。
 */
public class PayWayActivity extends Pay2Activity {
	public static PayWayActivity PayWayActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so it points to the most recently created payment-method
		// screen.
		PayWayActivity = this;
	}

	// 只列出选好的金额，不可再选
	@Override
	public void initList() {
		Bundle bundle = getIntent().getExtras();
		fee = bundle.getString("fee");
		c_fee.setText(fee);

		ReportTextView textView = (ReportTextView) getLayoutInflater().inflate(
				R.layout.report_text_one, null);
		textView.setText(fee + "元 / " + bundle.getString("sum") + "聊币");
		textView.setChecked(true);
		textView.setClickable(false);
		// cur and fee are filled in as if the user had picked this entry.
		cur = textView;
		mLayout = (FlowLayout) findViewById(R.id.layout);
		mLayout.addView(textView);
	}
}
