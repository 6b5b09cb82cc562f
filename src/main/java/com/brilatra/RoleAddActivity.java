/*
 * Creates a role from a nickname and a gender picked in a radio group. Add validates both and
 * posts them with the session sid to role/add.jsp on a worker thread. Add2 then shows the server's
 * remark as a success popup when the returned uid is positive, or as an alert otherwise.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dialog.Pop;
import com.my.MyActivity;
import com.my.MyEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.Say;
import tools.User;
import tools.myURL;

public class RoleAddActivity extends MyActivity {

	Context context; //上下文
	User user;
	
	String sid;
	String nick;
	String gender="";
	String response;
	
	final static int ADD=1;
	
	/**
	 * -1 arrives when myURL.post returns error.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case -1:				
				Pop.close();
				Say.show(context, "info", "创建失败");
				break;
			case ADD:
				Add2();
				break;
			}
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.role_add);
		context=this;
		user = new User(this);
		sid = user.getSID();
		
		initRadio();
		
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.submit: {
				Add();
			}
			
		}
	}
	
	public void Add() {	
		MyEditText c_nick = (MyEditText)findViewById(R.id.c_nick);
		nick=c_nick.getText().toString();
		
		if(nick.equals("")){
			Say.show(context, "info", "请输入昵称");
			return;
		}
		
		// Names of 8 or more characters keep their first 7, so abcdefgh becomes abcdefg and a
		// 7-character name is unchanged.
		if(nick.length()>=8){
			nick=nick.substring(0,7);
		}
		
		if(gender.equals("")){
			Say.show(context, "info", "请选择性别");
			return;
		}
		
		Pop.getInstance(context).show("loading", "正在创建");
		
		new Thread() {
			public void run() {

				Map<String, String> map = new HashMap<String, String>();
				map.put("sid", sid);
				map.put("nick", nick);
				map.put("gender", gender);

				String url = App.getServer() + "role/add.jsp";
				response = myURL.post(url, map);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(ADD);
				}
			}
		}.start();
	}
	
	/**
	 * A reply lacking remark or a numeric uid throws JSONException, and nothing further runs.
	 */
	public void Add2(){
		try {		
			
			JSONObject jo = new JSONObject(response);
			String remark=jo.getString("remark");
			int uid=jo.getInt("uid");	
			
			if(uid>0){
				Pop.getInstance(context).show("ok2", remark);
			}
			else{
				Pop.close();
				Alert.show(context,remark);
			}
	
		}
		catch (JSONException e) {
		}
		
	}
	
	/**
	 * The gender sent is the checked RadioButton's content description; it stays empty until the
	 * selection first changes.
	 */
	public void initRadio() {

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) RoleAddActivity.this.findViewById(radioGroup.getCheckedRadioButtonId());
				gender = (String)radioButton.getContentDescription();
			}
		});
	}

}
