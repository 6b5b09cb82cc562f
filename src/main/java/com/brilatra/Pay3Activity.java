/*
 * Shows recharge options as a vertical list of rows, each pairing a price with a coin amount, plus
 * a last row whose amount the user types. onCreate fills Pays, requests the current balance on a
 * background thread, and builds one row per entry; the handler then writes the balance into c_sum.
 * Row clicks move the single checked radio and set cur, the index into Pays, while typing in the
 * custom row rewrites that row's Pay and selects it. Sumbit forwards the chosen fee and sum to
 * PayWayActivity.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dialog.ShareDialog;
import com.my.MyActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Say;
import tools.User;
import tools.myURL;

public class Pay3Activity extends MyActivity {
	public static Pay3Activity Pay3Activity;
	public Context context;
	String response = "";
	String uid = "";
	User user;

	public LayoutInflater inflater;
	View convertView, my_view;
	LinearLayout root;
	ScrollView s1;
	ImageView cur_radio;
	EditText input, my_input;
	int cur = 0;
	TextView my_sum, my_remark;

	/**
	 * Order matters: the entry with fee "0" must be last, because initList keeps references to the
	 * last inflated row and afterTextChanged writes into Pays.get(Pays.size() - 1).
	 */
	List<Pay> Pays = new ArrayList<Pay>();

	static final int SUM = 1;

	/**
	 * SUM shows the balance; -1 reports a network error.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUM:
				SUM2();
				break;
			case -1:
				user.NetError();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pay3);

		Pay3Activity = this;
		root = (LinearLayout) findViewById(R.id.root);
		context = this;
		user = new User(this);
		uid = user.getUID2();

		Pays.add(new Pay("50", "50", true));
		Pays.add(new Pay("30", "30"));
		Pays.add(new Pay("20", "20"));
		Pays.add(new Pay("10", "10"));
		Pays.add(new Pay("100", "100"));
		Pays.add(new Pay("200", "200"));
		Pays.add(new Pay("300", "300"));
		Pays.add(new Pay("500", "500"));
		Pays.add(new Pay("1000", "1000"));
		// The fee "0" entry marks the custom-amount row.
		Pays.add(new Pay("0", "0"));

		s1 = (ScrollView) findViewById(R.id.s1);

		Sum();
		initList();
	}

	public void Sum() {
		String url = App.getServer() + "pay/sum.jsp?uid=" + uid;
		new Thread() {
			public void run() {
				// response is written before the message is posted, so SUM2 on the main thread
				// reads the new value.
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(SUM);
				}
			}
		}.start();
	}

	public void SUM2() {
		TextView c_sum = (TextView) findViewById(R.id.c_sum);
		String sum = "";
		try {
			// Expects a JSON object with a "sum" key; for example, {"sum":"120"} shows 120, and
			// unparsable text leaves the label empty.
			JSONObject jsonObject = new JSONObject(response);
			sum = jsonObject.getString("sum");
		} catch (JSONException e) {
		}
		c_sum.setText(sum);
	}

	public void initList() {
		for (int i = 0; i < Pays.size(); i++) {
			inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.pay_item, null, false);
			convertView.setTag(i);

			TextView fee = (TextView) convertView.findViewById(R.id.fee);
			TextView sum = (TextView) convertView.findViewById(R.id.sum);
			TextView remark = (TextView) convertView.findViewById(R.id.remark);
			EditText input = (EditText) convertView.findViewById(R.id.input);
			// These fields are overwritten on every pass, so after the loop they refer to the last
			// row, which is the custom one.
			my_input = input;
			my_sum = sum;
			my_remark = remark;
			my_view = convertView;
			ImageView radio = (ImageView) convertView.findViewById(R.id.radio);

			// rebate is the extra coins, sum minus fee. Every listed entry has equal values, so
			// 50/50 gives 0 and the remark keeps its layout visibility.
			int rebate = Integer.valueOf(Pays.get(i).sum)
					- Integer.valueOf(Pays.get(i).fee);

			if (rebate != 0) {
				remark.setVisibility(View.VISIBLE);
				remark.setText("多送" + rebate + "聊币");
			}

			String f = Pays.get(i).fee;
			if (!f.equals("0")) {
				fee.setText("充值" + f + "元");
				sum.setText(Pays.get(i).sum + "聊币");
				input.setVisibility(View.GONE);
			} else {
				fee.setText("");
				sum.setVisibility(View.GONE);
				// Set only for the fee "0" row, so input always points at the custom amount field.
				this.input = input;
			}

			// Only the pre-checked entry sets its radio tag here; the tag strings "true" and
			// "false" are how the click handlers read checked state.
			if (Pays.get(i).check) {
				cur_radio = radio;
				radio.setTag("true");
				radio.setImageResource(R.drawable.check_true);
			}
			root.addView(convertView);
		}

		// Only the custom row's field gets the watcher.
		my_input.addTextChangedListener(new EditChangedListener());
	}

	/**
	 * Selects a row without touching the custom field; the watcher uses it so that typing does not
	 * erase what was typed.
	 */
	public void ClickItem2(View v) {

		Pay pay = Pays.get(7);

		cur = Integer.valueOf(v.getTag().toString());

		cur_radio.setTag("false");
		cur_radio.setImageResource(R.drawable.check_false);

		final ImageView radio = (ImageView) v.findViewById(R.id.radio);
		cur_radio = radio;

		if (radio.getTag().toString().equals("false")) {
			radio.setTag("true");
			radio.setImageResource(R.drawable.check_true);
		} else {
			radio.setTag("false");
			radio.setImageResource(R.drawable.check_false);
		}
	}

	public void ClickItem(View v) {
		// The custom field is emptied and unfocused when the row selected before this click has a
		// fee other than "0"; typing a custom amount also makes that row's fee non-zero.
		if (!Pays.get(cur).fee.equals("0")) {
			// 去掉之前的
			input.setText("");
			input.clearFocus();
		}
		cur = Integer.valueOf(v.getTag().toString());

		// The old radio is unchecked first, so clicking the row that is already selected sets its
		// tag to "false" and the toggle below checks it again.
		cur_radio.setTag("false");
		cur_radio.setImageResource(R.drawable.check_false);

		final ImageView radio = (ImageView) v.findViewById(R.id.radio);
		cur_radio = radio;

		if (radio.getTag().toString().equals("false")) {
			radio.setTag("true");
			radio.setImageResource(R.drawable.check_true);
		} else {
			radio.setTag("false");
			radio.setImageResource(R.drawable.check_false);
		}
	}

	public void Sumbit() {
		Pay pay = Pays.get(cur);

		// Example: the custom row with empty or non-numeric text has fee "0", so the user is asked
		// to choose an amount.
		if (Integer.valueOf(pay.fee) == 0) {
			Say.show(context, "info", "请选择充值数量");
			return;
		}

		// PayWayActivity receives fee and sum as strings under those keys.
		Intent intent = new Intent(context, PayWayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("fee", pay.fee);
		bundle.putString("sum", pay.sum);
		intent.putExtras(bundle);
		context.startActivity(intent);
		// 淡入淡出效果
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_button:
		case R.id.submit:
			Sumbit();
			break;
		case R.id.item:
			ClickItem(v);
			break;

		case R.id.get:
			// ShareAction's static context is set before the dialog opens.
			ShareAction.context = context;
			ShareDialog shareDialog = new ShareDialog(context, true);
			shareDialog.setTouch(false);
			shareDialog.show();
			break;
		}
	}

	class EditChangedListener implements TextWatcher {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		public void afterTextChanged(Editable s) {
			int fee = 0;
			int sum = 0;
			String sum_str = "";
			String editable = s.toString();
			// Non-numeric text, including numbers too large for an int, is treated as empty.
			try {
				Integer.valueOf(editable);
			} catch (NumberFormatException e) {
				editable = "";
			}
			if (editable.equals("")) {
				my_remark.setVisibility(View.INVISIBLE);
			} else {
				// Both branches set sum equal to fee; for example, typing 250 shows "250聊币".
				if (Integer.valueOf(editable) >= 200) {
					fee = Integer.valueOf(editable);
					sum = fee;
					sum_str = sum + "聊币";
					my_remark.setVisibility(View.INVISIBLE);
				} else {
					fee = Integer.valueOf(editable);
					sum = fee;
					sum_str = sum + "聊币";
					my_remark.setVisibility(View.INVISIBLE);
				}
				// A valid amount also selects the custom row.
				ClickItem2(my_view);
			}
			my_sum.setVisibility(View.VISIBLE);
			my_sum.setText(sum_str);

			// 保存在自定义项
			Pay pay = Pays.get(Pays.size() - 1);
			pay.fee = String.valueOf(fee);
			pay.sum = String.valueOf(sum);
		}

	}

	/**
	 * Holds one option as strings: fee is the price shown with 元 and sum the coin count shown with
	 * 聊币, while check marks the row selected at start.
	 */
	public class Pay {
		public String sum = "";
		public String fee = "";
		public String remark = "";
		public boolean check = false;

		public Pay(String fee, String sum) {
			this.fee = fee;
			this.sum = sum;
			this.check = false;
		}

		public Pay(String fee, String sum, boolean check) {
			this.fee = fee;
			this.sum = sum;
			this.check = check;
		}
	}

}
