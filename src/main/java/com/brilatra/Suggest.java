/*
 * Sends the text from the say_content field, with the current uid, to more/suggest.jsp as
 * feedback. Empty text is refused with a Say notice; otherwise a loading notice shows while a
 * thread posts the data, and the handler shows either success or user.NetError.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.my.MyActivity;

import java.util.HashMap;
import java.util.Map;

import tools.App;
import tools.Say;
import tools.Title;
import tools.User;
import tools.myURL;

public class Suggest extends MyActivity{	
	static final int ADD = 1;
	Title title;
	Context context;
	User user;				
	String uid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.say_add);
		context = this;
		user = new User(this);
		// The uid is read once, when the screen is created, and used for every submission.
		uid = user.getUID();
		title = (Title)findViewById(R.id.title);
		title.setText("意见反馈");	
		user = new User(context);
	}

	public void onClick(View view) {
		switch(view.getId()) {	
			case R.id.submit: submit();
				break;	
		}
	}	
	public void submit(){
		EditText content_et = (EditText)findViewById(R.id.say_content);
		// Only the exact empty string is refused, so text of only spaces is sent.
		final String content = content_et.getText().toString();
		if(user==null) user = new User(context);
		if(content.equals("")){
			if(user!=null)Say.show(context,"info","内容不能空");
			return;
		}	
		if(user!=null)Say.show(context,"loading","");	
		new Thread(){
			@Override
			public void run() {	
				Map<String,String> params = new HashMap<String,String>();
				params.put("uid", uid);
				params.put("content", content);
				String url = App.getServer()+"more/suggest.jsp";
				String response = myURL.post(url,params);	
				if(response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else {
					handler.sendEmptyMessage(ADD);
				}
			}
		}.start();
	}

//*******        handler        *******//

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case -1:if(user!=null)user.NetError();					
					break;	
				case ADD:if(user!=null){
							Say.show(context,"ok","提交成功");								
						}
					break;
			}
		}
	};	
}
