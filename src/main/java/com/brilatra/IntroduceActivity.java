/*
 * Edits the user's self-introduction. onCreate shows the current text from the request, treating
 * null or the literal "null" as empty, and puts the cursor at its end. The title's save button
 * calls Save, which finishes when nothing changed and otherwise posts the text on a background
 * thread. The handler then sets result code 9 and shows success or a failure alert. The back key
 * goes through close, which asks before leaving unsaved edits.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dialog.MsgDialog;
import com.dialog.Pop;
import com.my.MyActivity;

import java.util.HashMap;
import java.util.Map;

import tools.Alert;
import tools.App;
import tools.Title;
import tools.User;
import tools.myURL;

public class IntroduceActivity extends MyActivity{

	
	Context context;
	String sid;
	String response;
	User user;
	
	String introduce = "";
	EditText text;
	Title title;
	SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduce);
		context = this;
		user = new User(context);
		sid = user.getSID();
		title = (Title) findViewById(R.id.title);
		title.setMore("保存",more_click);
		
		text = (EditText) findViewById(R.id.say_content);
				
		introduce = user.Request("introduce");
		if (introduce == null) introduce = "";
		if (introduce.equals("null")) introduce = "";
		text.setText(introduce);
		// The cursor goes to the end: introduce is exactly the text just set, so its length is the
		// last valid index.
		text.setSelection(introduce.length());
	}
	
	private View.OnClickListener more_click = new View.OnClickListener() {
        public void onClick(View v) {
        	Save();
        }
    };
    
	public void ask() {
		if (context == null) return;
		MsgDialog dialog = new MsgDialog(context, "温馨提示", "您的个人介绍还没有保存，确定退出吗？", "", "取消", "退出");
		dialog.listener = new MsgDialog.MsgDialogListener() {
			public void Select(String string) {
				// Only the "ok" choice finishes; any other choice keeps the editor open.
				if (string.equals("ok")) {
					finish();
				}
			}
		};
		dialog.show();

	}

	public void close(){
		// The text is trimmed before comparing, so an edit that only adds leading or trailing
		// spaces exits without asking.
		String content = text.getText().toString().trim();
		if (!content.equals(introduce)) {
			ask();
		}else{
			finish();
		}
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is intercepted (repeat count 0). Auto-repeat events from a
        // held key go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
        	close();
            return true;
        } else {
        	return super.onKeyDown(keyCode, event);
        }
    }
    
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	// -1 comes from Save's thread when the post returned "error", and 1 means any other
        	// reply.
        	if (msg.what == -1) {
				user.NetError();
			}
        	if (msg.what == 1) {
    			// Result code 9 is set on the launching intent before the reply is checked, so it
    			// is set both after success and after a rejected save.
    			Intent intent = getIntent();
    			Bundle bundle = new Bundle();
    			intent.putExtras(bundle);
    			setResult(9, intent);
                if (response.equals("ok")) {
                	Pop.getInstance(context).show("ok2","保存成功");
				}else{
					Pop.getInstance(context);
					Pop.close();
					// Any reply other than "ok" shows the same fixed message about prohibited
					// words, whatever the server said.
					Alert.show(context, "操作失败，内容中含有违禁词");
				}
			}
        }
    };
    
	public void Save(){
		// Unlike close, this compares the untrimmed text. It is final so the save thread can post
		// it.
		final String content = text.getText().toString();
		if (content.equals(introduce)) {
			finish();
		}else{
			Pop.getInstance(context).show("loading","正在保存");
			new Thread() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					map.put("sid", sid);
					map.put("colum", "introduce");
					map.put("content", content);
					String apiurl = App.getServer()+"file/update.introduce.jsp";
					response = myURL.post(apiurl, map);
					if (response.equals("error")) {
						handler.sendEmptyMessage(-1);
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			}.start();
		}
	}

}
