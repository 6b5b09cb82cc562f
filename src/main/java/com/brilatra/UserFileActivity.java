/*
 * Shows one user's profile fields. onCreate builds the info URL from the requested uid and calls
 * getInfo. getInfo shows a loading indicator and fetches on a worker thread. The handler then
 * brings the result back to the UI thread, where showInfo fills the text views from the JSON
 * reply.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.my.Load;
import com.my.MyActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.MyLog;
import tools.User;
import tools.myURL;

public class UserFileActivity extends MyActivity {

	Context context;
	
	User user;
	
	String url="";
	/**
	 * Written by the worker thread and read by showInfo on the UI thread after message 1.
	 */
	String response;
	String uid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_file);
		context = this;
		
		user = new User(this);
		
		//取值
		uid = user.Request("uid");
		// A missing uid is joined in as the text "null".
		url = App.getServer()+ "user/info.jsp?uid="+uid;
		MyLog.show(url);
		
		getInfo();
	}
	
	public void getInfo(){
		// The loading indicator is closed in showInfo, or by the handler on an error reply.
		Load.show(context);
		new Thread() {
        	public void run() {
        		response = myURL.get(url);
				// An "error" reply sends -1, on which the handler closes Load.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(1);
				}
        	}
        }.start();
	}
	
	Handler handler = new Handler(){
		// Message 1 shows the profile; message -1 closes the loading indicator.
		public void handleMessage (Message msg) {//此方法在ui线程运行
		switch(msg.what) {
		case -1:
			Load.close();
			break;
		case 1:
			showInfo();
		}
		}
	};
	
	/**
	 * Filling stops at the first missing key: views set before it keep their new text, and the
	 * rest keep their layout text.
	 */
	public void showInfo(){
		Load.close();
		TextView file_uid = (TextView)findViewById(R.id.file_uid);
		TextView file_nick = (TextView)findViewById(R.id.file_nick);
		TextView file_gender = (TextView)findViewById(R.id.file_gender);
		TextView file_address = (TextView)findViewById(R.id.file_address);
		TextView file_age = (TextView)findViewById(R.id.file_age);
		TextView file_birthday = (TextView)findViewById(R.id.file_birthday);
		TextView file_animal = (TextView)findViewById(R.id.file_animal);
		TextView file_star = (TextView)findViewById(R.id.file_star);
		TextView file_job = (TextView)findViewById(R.id.file_job);
		TextView file_height = (TextView)findViewById(R.id.file_height);
		TextView file_degree = (TextView)findViewById(R.id.file_degree);
		TextView file_salary = (TextView)findViewById(R.id.file_salary);
		TextView file_marriage = (TextView)findViewById(R.id.file_marriage);
		TextView file_role = (TextView)findViewById(R.id.file_role);
		try{
			JSONObject json = new  JSONObject(response);
			// The uid shown is the requested one, not a value from the reply.
			file_uid.setText(uid);
			file_nick.setText(json.getString("nick"));
			file_gender.setText(json.getString("gender2"));
			file_address.setText(json.getString("address"));
			file_age.setText(json.getString("age"));
			file_birthday.setText(json.getString("birthday"));
			// Drops the character 属 from the animal value, so only the animal name is shown.
			file_animal.setText(json.getString("animal").replace("属",""));
			file_star.setText(json.getString("star"));
			file_job.setText(json.getString("job"));
			file_height.setText(json.getString("height"));
			file_degree.setText(json.getString("degree"));
			file_salary.setText(json.getString("salary"));
			file_marriage.setText(json.getString("marriage"));
			file_role.setText(json.getString("role2"));
		}catch(JSONException e){}
	}
}
