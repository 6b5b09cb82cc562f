/*
 * Asks for confirmation and then asks the server to delete one category of the user's records:
 * calls, recharges or private messages. On ok, Clear shows a loading popup and fetches the clear
 * URL on a worker thread. The worker posts CLEAR or -1 to handler, which shows success or
 * User.NetError on the main thread.
 */
package com.brilatra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dialog.MsgDialog;
import com.dialog.Pop;
import com.my.MyActivity;

import tools.App;
import tools.User;
import tools.myURL;

public class ClearActivity extends MyActivity {
	String response = "";
	String sid;
	static final int CLEAR = 1;
	User user;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		
		context = this;
		user = new User(context);
		sid = user.getSID();
		
		setContentView(R.layout.clear);
	}
	
	/**
	 * item is expected to be calls, record or letter. Any other value leaves the category word
	 * empty but still sends that item to the server.
	 */
	public void Clear(final String item) {
		String msg = "";
		if (item.equals("calls")) msg = "通话记录";
		if (item.equals("record")) msg = "充值记录";
		if (item.equals("letter")) msg = "私信记录";
		
		MsgDialog dialog = new MsgDialog(context, "",
				"确定删除所有" + msg + "吗？", "","取消", "确定");
		dialog.listener = new MsgDialog.MsgDialogListener() {
			@Override
			public void Select(String code) {
				if (code.equals("ok")) {
					Pop.getInstance(context).show("loading", "正在删除");
					
					// The t parameter changes on every call, so each request URL is distinct.
					final String url = App.getServer() + "home/clear.jsp?sid=" + sid + "&item=" + item
							+ "&t=" + System.currentTimeMillis();

					new Thread() {
						public void run() {
							response = myURL.get(url);

							// Only the exact string "error" counts as failure; any other response
							// is treated as a successful delete.
							if (response.equals("error"))
								handler.sendEmptyMessage(-1);
							else
								handler.sendEmptyMessage(CLEAR);
						}
					}.start();
					
				}
			}
		};
		
		dialog.show();					
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the main thread and
	 * can touch the UI.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case CLEAR:
				Clear2();
				break;				
			}
		}
	};
	
	public void Clear2() {
		Pop.getInstance(context).show("ok", "删除成功");
	}	
	
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.clear_calls:
			Clear("calls");
			break;

		case R.id.clear_record:
			Clear("record");
			break;
			
		case R.id.clear_letter:
			Clear("letter");
			break;			
		}		
		
	}	
	
}
