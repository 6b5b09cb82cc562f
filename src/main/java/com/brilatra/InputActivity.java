/*
 * Edits one profile field, chosen by the "item" request value; only "nick" is acted on. onCreate
 * loads the current value into the text field and brings up focus and the soft keyboard. Pressing
 * the title button calls Nick, which checks the input and posts it on a background thread. The
 * reply is stored in the shared response field and read by the handler on the main thread, which
 * either finishes the activity or shows the reply as an alert.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.my.MyActivity;
import com.my.MyEditText;
import com.my.MyTitle;
import com.my.Pop;

import java.util.HashMap;
import java.util.Map;

import tools.Alert;
import tools.App;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class InputActivity extends MyActivity{

	static final int UPDATE = 1;
	static final int TOPIC = 2;
	static final int TYPE = 3;

	String sid;
	Context context;
	MyTitle title;
	MyEditText text;
	User user;
	String response;
	String content = "";
	String item;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input);
        context = this;
        user = new User(InputActivity.this);
		sid = user.getSID();
		// item is compared with equals in both onCreate and onClick, so Request must return a
		// non-null value here.
		item = user.Request("item");

		title = (MyTitle) findViewById(R.id.title);

		text = (MyEditText) findViewById(R.id.text);
		
		if (item.equals("nick")) {
			title.setText("修改昵称");
			title.setText("请输入昵称");
		}
		
		content = user.Request("content");
		text.setText(content);

		EditText c_text = text.c_text;

		// Focusability is turned off and on again between the two requestFocus calls. This leaves
		// the field focusable in touch mode and holding focus when the always-visible keyboard
		// opens.
		c_text.requestFocus();
		c_text.setFocusable(false);
		c_text.setFocusable(true);
		c_text.setFocusableInTouchMode(true);
		c_text.requestFocus();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}
	
	Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	// -1 is sent by Nick's thread when myURL.post returns "error". UPDATE means a reply
        	// arrived, and it counts as success when it is "ok" or contains 成功.
        	switch (msg.what) {
			//NetError
			case -1:
				user.NetError();
				break;
			case UPDATE:
				if (response.equals("ok")||(response.indexOf("成功")!=-1)) {
					Pop.show(context,"ok2","保存成功");
					finish();
				} else {
					Pop.close();
					Alert.show(context, response);
				}
				break;
			default:
				break;
			}
        	
        }
    };
	
	public void Nick(){
		content = text.getText();
		if (content.equals("")) {
			MyToast.show(context, "昵称不能为空");
			return;
		}
		// length counts UTF-16 chars, so "abcdefghijk" (11) is rejected while a 10-char nick
		// passes. An empty string was already caught above.
		if (content.length() > 10) {
			MyToast.show(context, "昵称不能超过10个字符");
			return;
		}

		Pop.show(context,"loading","正在保存");
		// The post carries sid, colum "nick" and the new content. The thread writes response
		// before it sends the message, so the handler always sees this reply.
		new Thread() {
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("sid", sid);
				map.put("colum", "nick");
				map.put("content", content);
				String apiurl = App.getServer()+"file/update.one.jsp";
				response = myURL.post(apiurl, map);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(UPDATE);
				}
			}
		}.start();
	}

	public void onClick(View view){
		switch (view.getId()) {
			case R.id.title_button:
				// Only the "nick" item saves. The title button does nothing for any other item.
				if (item.equals("nick")) {
					Nick();
				}
				break;
		}
	}
}
