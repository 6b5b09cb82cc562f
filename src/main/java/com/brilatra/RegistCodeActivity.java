/*
 * Drives the SMS verification-code screen shared by registration, code login, password reset and
 * phone-number change; the "act" request value picks which of those flows runs. On start it
 * fetches a token on a background thread, uses it to request an SMS, and then shows a resend
 * countdown. Each network step runs on its own thread, stores the reply in a shared field and
 * posts a message to the handler, which runs the matching second-half method on the UI thread.
 * Four one-character boxes pass focus forward as they fill, and filling the fourth one submits the
 * code.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.dialog.Pop;
import com.my.MyActivity;
import com.renmetix.Rom;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Act;
import tools.Alert;
import tools.App;
import tools.Cookie;
import tools.Invite;
import tools.MyLog;
import tools.MyToast;
import tools.Refresh;
import tools.User;
import tools.myURL;

public class RegistCodeActivity extends MyActivity{
	
	/**
	 * Filled by getVersion and sent as a parameter with the token and SMS requests; it stays 0 if
	 * the package lookup throws.
	 */
	int
		version_code = 0;
	String
		version_name = "";
		
	Button button;
	TextView c_text;	//提示文字
	EditText
		c_code_1,	//验证码1
		c_code_2,	//验证码2
		c_code_3,	//验证码3
		c_code_4;	//验证码4
			
	User user;
	/**
	 * Length of the resend window in seconds; getWaitSecond counts down from this value using the
	 * stored time of the last send.
	 */
	int max_second = 60;	//最长的等待时间（单位：秒）
	String inviter;		//邀请人
	/**
	 * response is written by every request thread except the token request and is read by
	 * whichever *2 method the handler runs next, so its value belongs to the most recent reply.
	 */
	String 
		phone = "",							//手机号码
		response = "",						//接口返回的数据
		response_token = "",				//获取token的接口返回的数据
		code = "",							//从服务器接口获取的验证码
		nick = "",							//昵称
		gender = "",						//性别
		password = "",						//密码
		act = "",							//此页面用于什么用途（即用途不同时返回数据处理的接口也不同）
		token = "";							//调用“给手机发送验证码”接口时所需的token
	/**
	 * Background threads never touch views; they post one of the constants below and this handler
	 * runs the matching *2 method on the main thread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case TIME:
					Time();
				break;
				case SEND:
					send2();
				break;
				case PHONE:
					Phone2();
				break;
				case REGIST:
					Regist2();
				break;
				case PASSWORD:
					Password2();
				break;
				case LOGIN:
					Login2();
				break;
				case TOKEN:
					getToken2();
				break;
				// -1 is posted whenever a request returns exactly "error"; it closes the loading
				// popup and shows a network-failure toast.
				case -1:
					Pop.getInstance(context).dismiss();
					MyToast.show2(context,"网络连接失败，请重试");
				break;
			}
		}
	};
	
	/**
	 * TIME must stay 1, because the timer task posts the literal 1 rather than this constant.
	 */
	static final int	
		TIME = 1,
		SEND = 2,
		PHONE = 3,
		REGIST = 4,
		PASSWORD = 5,
		LOGIN = 6,
		TOKEN = 7;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_code);
		
		user = new User(context);
		
		// Must run before getToken so that version_code is set when the token request reads it.
		getVersion();
		
		//获取传值
		act = user.Request("act");
		phone = user.Request("phone");
		// A missing value and the literal string "null" both become "", and Phone2 reads an empty
		// password as meaning a code-only login.
		if((password = user.Request("password")) == null){password = "";}
		if(password.equals("null")){password = "";}
		nick = user.Request("nick");
		gender = user.Request("gender");
		// A missing phone number becomes "--" so the URL concatenations below never insert the
		// word null.
		if(phone == null){phone = "--";}	//如果手机号码为空时
		
		//获取控件
		button = (Button)findViewById(R.id.button);
		c_text = (TextView)findViewById(R.id.c_text);
		c_code_1 = (EditText)findViewById(R.id.c_code_1);
		c_code_2 = (EditText)findViewById(R.id.c_code_2);
		c_code_3 = (EditText)findViewById(R.id.c_code_3);
		c_code_4 = (EditText)findViewById(R.id.c_code_4);
		
		//监听每一格的变化
		c_code_1.addTextChangedListener(new MyTextWatcher(c_code_1));
		c_code_2.addTextChangedListener(new MyTextWatcher(c_code_2));
		c_code_3.addTextChangedListener(new MyTextWatcher(c_code_3));
		c_code_4.addTextChangedListener(new MyTextWatcher(c_code_4));
		
		//监听REMOVE键
		c_code_1.setOnKeyListener(new MyKeyListener());
		c_code_2.setOnKeyListener(new MyKeyListener());
		c_code_3.setOnKeyListener(new MyKeyListener());
		c_code_4.setOnKeyListener(new MyKeyListener());
		
		//光标默认在第一格
		Focus(c_code_1);
		
		//获取服务器接口的token
		getToken();
	}
	
	//  用于检测用户输入的每一个字符   //
	private class MyTextWatcher implements TextWatcher {
		private TextView view;
		/**
		 * Accepts any View, but fails at once unless it is a TextView, because the box id is read
		 * from it on each change.
		 */
		public MyTextWatcher(View view) {
			if (!(view instanceof TextView)) {
				throw new ClassCastException("view must be an instance Of TextView");
			}
			this.view = (TextView) view;
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			switch(view.getId()){
			}
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		/**
		 * Each box passes focus on to the next box once it holds text. Focus also clears the
		 * target box, so that setText fires this watcher again, but the target is empty and
		 * nothing moves on.
		 */
		public void afterTextChanged(Editable s) {
			switch(view.getId()){
				case R.id.c_code_1:
					if(!c_code_1.getText().toString().equals("")){	//当验证码框1中不是为空时，说明用户已经输入了验证码
						Focus(c_code_2);	//让第2个框获取光标
					}
				break;
				case R.id.c_code_2:
					if(!c_code_2.getText().toString().equals("")){
						Focus(c_code_3);
					}
				break;
				case R.id.c_code_3:
					if(!c_code_3.getText().toString().equals("")){
						Focus(c_code_4);
					}
				break;
				case R.id.c_code_4:
					if(!c_code_4.getText().toString().equals("")){	//第4个框输入完后就要提交提交验证码保存的相关信息
						// Typing into the last box triggers submission automatically, so no button
						// press is needed.
						submit();
					}
				break;
			}
		}
	}
	
	//  监听REMOVE键，方便在删除时退回到前一格  //
	public class MyKeyListener implements View.OnKeyListener {
		/**
		 * Only a DEL key-down is handled. In boxes 2 and 3 it moves back one box, and Focus clears
		 * that box. In box 4 it clears box 4 itself if it has text, and otherwise moves back to
		 * box 3.
		 */
		public boolean onKey(View view, int keyCode, KeyEvent Key_Event) {
			if (keyCode == KeyEvent.KEYCODE_DEL && Key_Event.getAction() == KeyEvent.ACTION_DOWN) {
				switch(view.getId()){
					case R.id.c_code_2:
						Focus(c_code_1);
					break;
					case R.id.c_code_3:
						Focus(c_code_2);
					break;
					case R.id.c_code_4:
						if(c_code_4.getText().toString().equals("")){
							Focus(c_code_3);
						}else{
							Focus(c_code_4);
						}
					break;
				}
				// Every DEL key-down is consumed, box 1 included, so characters are removed only
				// through the setText("") inside Focus and never through the default delete.
				return true;
			}
			return false;
		}
	}
	
	
	//  获取服务器接口的token  //
	public void getToken(){
		// Device details and the app version are gathered off the main thread. A reply of "error"
		// becomes message -1 and any other reply becomes TOKEN.
		new Thread(){
			public void run(){
				String
					channel = user.getChannel(),	//渠道号
					aid = user.getAid(),			//获取android设备中的aid
					oaid = user.getCookie2("oaid"),
					brand = Build.BRAND.toLowerCase();
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("appid",context.getPackageName());
				params.put("version_code", version_code+"");
				params.put("oaid", oaid);
				params.put("fid", user.getFID());
				params.put("brand", brand);
				params.put("version", Build.VERSION.RELEASE);
				params.put("product", Build.PRODUCT);
				params.put("rom", new Rom().rom);
				params.put("agent", user.getAgent());
				params.put("display", Build.DISPLAY);
				params.put("battery", user.getBattery() +"");
				params.put("volume", user.getVolume());
				
				// The phone, a timestamp, the aid and the channel travel in the query string,
				// while the remaining fields go in the POST body.
				String url = App.getServer()+"code/token.jsp?"
					+"phone="+phone
					+"&t="+System.currentTimeMillis()
					+"&aid="+aid
					+"&channel="+channel;
				
				response_token = myURL.post(url,params);
				if(response_token.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(TOKEN);
				}
			}
		}.start();
	}
	
	/**
		读出接口的返回值
	*/
	public void getToken2(){
		try{
			// Pulls "token" from the reply and only then calls send, so the SMS request always
			// carries a token. A malformed reply is logged and no SMS is requested.
			JSONObject json = new JSONObject(response_token);
			token = json.getString("token");
			MyLog.show(response_token);
			send();
		}catch(JSONException e){
			MyLog.show("code:getToken错误"+e.toString());
		}
	}
	
	//  用验证码登录  //
	public void Login(){
		Pop.getInstance(context).show("loading", "正在登录");
		// The four boxes are joined in order, so entering 1, 2, 3 and 4 yields "1234".
		final String mycode 
			= c_code_1.getText().toString()
				+ c_code_2.getText().toString()
				+ c_code_3.getText().toString()
				+ c_code_4.getText().toString();
		// Read on the UI thread and captured as a final value so that the request thread can use
		// it.
		final String inviter = Invite.getInstance(context).getInviter();
		
		new Thread(){
			public void run(){
				Map<String, String> params = new HashMap<String, String>();
				params.put("code", mycode);
				params.put("phone", phone);
				params.put("inviter", inviter);
				
				String url = App.getServer()+"login/login.code.jsp";
				
				response = myURL.post(url,params);
				
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(LOGIN);
				}
			}
		}.start();
	}
	
	
	/**
	 * The local act taken from the reply shadows the field. "code" means the server rejected the
	 * code, "regist" means a new account was created, and any other value counts as a plain login.
	 */
	public void Login2(){
		try{
			JSONObject json = new JSONObject(response);
			final String 
				uid = json.getString("uid"),
				sid = json.getString("sid"),
				msg = json.getString("msg"),
				role = json.getString("role"),
				act = json.getString("act");
				
			
			if(act.equals("code")){
				CodeError();
				return;
			}
			
			// A uid of 1 or more counts as success, and any lower value shows the server's msg and
			// closes the loading popup.
			if(Integer.valueOf(uid) >= 1){
				
				App.setUID(uid);
				App.setSID(sid);
				
				user.setCookie("sid",sid);
				user.setCookie("uid",uid);
				// Navigation waits for the role cookie's completion callback, so the next screen
				// starts only after that write reports completion.
				user.setCookie("role",role,new Cookie.CookieListener(){
					public void complete(){
						
						if(act.equals("regist")){
							Act.getInstance(context).add("regist", uid);
							Act.getInstance(context).RegistGive(uid);

							MyToast.show2(context,"注册成功");
							
							//弹出设置昵称对话框
							Invite.getInstance(context).showNickDialog();
						}else{
							MyToast.show2(context,"登录成功");
						}
						
						FinishAll();	//结束所有页面，防止重复登录
						
						// login_act is set to "MainActivity" by Password2 before it reopens the
						// login screen; only in that case does a successful login open
						// MainActivity here.
						if(user.getCookie2("login_act").equals("MainActivity")){
							Intent it = new Intent(context,MainActivity.class);
							startActivity(it);
							overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
						}
					}
				});
			}else{
				Alert.show(context,msg);
				
				Pop.getInstance(context).dismiss();
			}
		
		}catch(JSONException e){}
	}
	
	/**
	 * Clears all four boxes and returns focus to the first box so the whole code can be typed
	 * again.
	 */
	public void CodeError(){
		MyToast.show(context,"验证码不正确");
		
		c_code_1.setText("");
		c_code_2.setText("");
		c_code_3.setText("");
		c_code_4.setText("");
		Focus(c_code_1);	//定位到第1输入框
	}
	
	/**
	 * Closes the login screen through its static reference, if one is held, and then closes this
	 * screen.
	 */
	public void FinishAll(){
		if(LoginActivity.LoginActivity != null){
			LoginActivity.LoginActivity.finish();
		}
		finish();
	}
	
	/**
	 * Used after a phone change; it closes every screen whose static reference is set, then this
	 * screen, so the screen below these comes back.
	 */
	public void FinishAllButMain(){
		if(SettingsActivity.SettingsActivity_2 != null)SettingsActivity.SettingsActivity_2.finish();	//结束设置页
		if(LoginActivity.LoginActivity != null)LoginActivity.LoginActivity.finish();	//结束登录页
		if(FileActivity.FileActivity != null)FileActivity.FileActivity.finish();		//结束个人信息页
		if(PhoneActivity.PhoneActivity != null)PhoneActivity.PhoneActivity.finish();	//结束修改手机号码页
		if(RegistActivity.RegistActivity != null)RegistActivity.RegistActivity.finish();
		if(RegistPhoneActivity.RegistPhoneActivity != null)RegistPhoneActivity.RegistPhoneActivity.finish();	//结束再次验证手机号码页

		finish();
	}
	
	//  向服务器提交注册数据  //
	public void Regist(){
		
		// An absent inviter cookie is sent as "0".
		if((inviter = user.getCookie("inviter")) == null){inviter = "0";}
		
		Pop.getInstance(context).show("loading","注册中");
		
		new Thread(){
			public void run(){
				Map<String, String> params = new HashMap<String, String>();
				params.put("phone", phone);
				params.put("password", password);
				params.put("nick", nick);
				params.put("gender", gender);
				params.put("inviter", inviter);
				
				String url = App.getServer()+"regist/add.jsp";
				
				response = myURL.post(url,params);
				
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(REGIST);
				}
			}
		}.start();
	}
	
	
	/**
	 * Stores the uid and sid from the reply and opens MainActivity only when the uid cookie write
	 * reports completion. A reply that cannot be parsed leaves the screen as it is, with the popup
	 * already closed.
	 */
	public void Regist2(){
		Pop.getInstance(context).dismiss();
		
		try{
			JSONObject json = new JSONObject(response);
			final String 
				uid = json.getString("uid"),
				sid = json.getString("sid");
			
			App.setUID(uid);
			App.setSID(sid);
			
			user.setCookie("sid",sid);
			// Only the last cookie write carries the listener, so navigation is tied to the uid
			// write.
			user.setCookie("uid",uid,new Cookie.CookieListener(){
				public void complete(){
					FinishAll();
					Intent intent = new Intent(context,MainActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				}
			});
		}catch(JSONException e){}
	}
	
	
	//  向手机号码发送验证码   //
	public void send(){
		// An SMS is requested only when the resend window has expired; otherwise just the
		// countdown restarts.
		if(getWaitSecond() == 0){
			c_text.setText("正在发送...");
			
			new Thread(){
				public void run(){
					String
						channel = user.getChannel(),	//渠道号
						aid = user.getAid(),			//获取android设备中的aid
						oaid = user.getCookie2("oaid"),
						brand = Build.BRAND.toLowerCase();
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("appid",context.getPackageName());
					params.put("version_code", version_code+"");
					params.put("oaid", oaid);
					params.put("fid", user.getFID());
					params.put("brand", brand);
					params.put("version", Build.VERSION.RELEASE);
					params.put("product", Build.PRODUCT);
					params.put("rom", new Rom().rom);
					params.put("agent", user.getAgent());
					params.put("display", Build.DISPLAY);
					params.put("battery", user.getBattery() +"");
					params.put("volume", user.getVolume());
					// The token comes from getToken2; apart from the URL path, this is the only
					// difference from the token request's parameters.
					params.put("token", token);
					
					String url = App.getServer()+"code/sms.jsp?"
						+"phone="+phone
						+"&t="+System.currentTimeMillis()
						+"&aid="+aid
						+"&channel="+channel;
					
					response = myURL.post(url,params);
					
					MyLog.show(params.toString());
					
					if(response.equals("error")){
						handler.sendEmptyMessage(-1);
					}else{
						handler.sendEmptyMessage(SEND);
					}
				}
			}.start();
			
		}else{
			// Still inside the window, so the button countdown resumes without sending again.
			StartTime();
		}
	}
	
	
	/**
	 * Runs for any reply other than "error": it starts the countdown and records the send time in
	 * seconds before parsing, so a reply that cannot be parsed still starts a new 60-second
	 * window.
	 */
	public void send2(){
		
		MyLog.show(""+response);
		
		StartTime();
					
		//最后发送时间
		user.setCookie("last_send_second",""+System.currentTimeMillis()/1000);
		
		try{
			JSONObject json = new JSONObject(response);
			String text = json.getString("text");
			// The server-sent code is kept in the field, and submit compares it locally for flows
			// the server does not check itself.
			code = json.getString("code");
			
			c_text.setText(text);
		}catch(JSONException e){}
	}
	
	/**
	 * title_button submits the typed code and the main button asks for a resend, which obeys the
	 * wait window.
	 */
	public void onClick(View v){
		switch (v.getId()) {
			case R.id.title_button:
				submit();
			break;
			case R.id.button:
				send();
			break;
		}
	}
	
	
	//  得到需要等待的时间  //
	public int getWaitSecond(){
		// With last=975 and now=1000, second=25, so 60-25=35 seconds remain. A missing or empty
		// cookie counts as 0, which makes the difference huge and returns 0.
		String last_send_second = user.getCookie("last_send_second");
		if(last_send_second == null){last_send_second="0";}
		if(last_send_second.equals("")){last_send_second="0";}
		
		long now = System.currentTimeMillis()/1000;	//当前时间
		
		long last = Long.parseLong(last_send_second);
		
		//相差秒数
		int second = (int)(now-last);
		
		if(second >= max_second){
			return 0;
		}else{
			return max_second - second;
		}
	}
	
	//  显示时间  //
	public void Time(){
		// Called each second through message 1: a positive wait disables the button and shows the
		// seconds left, and zero enables it for a resend.
		int wait = getWaitSecond();
		if(wait > 0){
			button.setEnabled(false);
			button.setText(wait+"秒后重新发送");
		}else{
			button.setEnabled(true);
			button.setText("重新发送");
		}
	}
	
	Timer timer;	//定时器
	TimerTask task;	// 每秒刷新一次等待时间
	/**
	 * StopTime runs first because a cancelled Timer cannot be scheduled again, so both objects are
	 * always created fresh.
	 */
	public void StartTime(){
		StopTime();
		
		if(timer == null)timer = new Timer();
		if(task == null)task = new TimerTask(){
			public void run(){
				// Runs on the timer thread, so the update goes through the handler to reach the
				// button on the UI thread.
				handler.sendEmptyMessage(1);
			}
		};
		
		// The first tick runs after 10 ms and then once every 1000 ms until StopTime is called.
		if(timer != null && task != null){
			//参数：
			//10，延时10毫秒后执行。
			//1000，每隔1秒执行1次task。
			timer.schedule(task, 10, 1000);
		}
	}
	
	/**
	 * Cancels both objects and sets them to null so that the next StartTime builds new ones.
	 */
	public void StopTime(){
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		if(task != null){
			task.cancel();
			task = null;
		}
	}
	
	/**
		聚焦到某个输入框
	*/
	public void Focus(EditText editText){
		// Every box is made unfocusable first, so that only the chosen box can hold focus.
		c_code_1.setFocusable(false);
		c_code_2.setFocusable(false);
		c_code_3.setFocusable(false);
		c_code_4.setFocusable(false);
		
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		// Asks for the keyboard to stay visible while the boxes are filled.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// Clearing the target means a box is always empty when it gains focus, whether going
		// forward or back.
		editText.setText("");
	}
	
	//  提交验证码  //
	public void submit(){
		// The local code shadows the field; if all four boxes are empty the result is "" and only
		// a prompt is shown.
		String code = c_code_1.getText().toString()
			+ c_code_2.getText().toString()
			+ c_code_3.getText().toString()
			+ c_code_4.getText().toString();
			
		if(code.equals("")){
			//提示请输入验证码
			MyToast.show2(context,"请输入验证码");
			return;
		}
		
		// The login, password and phone flows send the typed code to the server for checking and
		// return here, so the local comparison below never applies to them.
		if(act.equals("login")){
			//隐藏键盘
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(c_code_4.getWindowToken(), 0);
			
			Login();
			return;
		}
		
		if(act.equals("password")){
			Password();
			return;
		}
		
		if(act.equals("phone")){
			Phone();
			return;
		}
		
		// Any other act is checked against the code from the SMS reply. A match calls Regist only
		// when act is "regist", and a mismatch clears the boxes.
		if(code.equals(this.code)){ //验证码是否正确
			
			//验证码正确
			//隐藏键盘
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(c_code_4.getWindowToken(), 0);
			
			if(act.equals("regist")){
				Regist();
			}
		}else{
			MyToast.show2(context,"验证码不正确");
			
			c_code_1.setText("");
			c_code_2.setText("");
			c_code_3.setText("");
			c_code_4.setText("");
			Focus(c_code_1);	//定位到第1输入框
		}
	}
	
	
	
	/**
		提交手机号码
		成功后，如果用户没有设置密码，跳转到个人信息页；
		否则只结束相关页面。
	*/
	public void Phone(){
		// Sends the phone number, URL-encoded password, session id and code as a GET query.
		String code = c_code_1.getText().toString()
			+ c_code_2.getText().toString()
			+ c_code_3.getText().toString()
			+ c_code_4.getText().toString();
		
		String sid = user.getSID2();
		final String url = App.getServer()+"phone/save.jsp?"
			+"phone="+phone
			+"&password="+URLEncoder.encode(password)	//如果密码为空，则表确登录时用的是验证码登录
			+"&sid="+sid
			+"&code="+code;
		
		Pop.getInstance(context).show("loading","请稍后");
		
		new Thread(){
			public void run(){
				response = myURL.get(url);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(PHONE);
				}
			}
		}.start();
	}
	
	/**
	 * A "code" of "ok" shows the server text, refreshes the profile, and after 2000 ms closes the
	 * related screens; any other value shows the text and clears the boxes.
	 */
	public void Phone2(){
		Pop.getInstance(context).dismiss();
		
		MyLog.show(response);
		
		//如果提交成功，就把页面结束
		try {
			JSONObject json = new JSONObject(response);
			String code = json.getString("code");
			String text = json.getString("text");
			
			if(code.equals("ok")){
				//成功
				Pop.getInstance(context).show("ok",text);
				
				//刷新一下个人信息页面
				Refresh.getInstance(context).New();
				
				// 延时2秒后结束页面
				new Handler().postDelayed(new Runnable(){
					// Runs 2 s later on the handler of the thread that created it. An empty
					// password means a code-only login, so the profile screen is opened as well.
					public void run(){
						FinishAllButMain();
						
						if(password.equals("")){
							/* 如果密码为空，就说明是验证码登录，此时跳到个人信息页 */
							context.startActivity(new Intent(context,FileActivity.class));	//跳到设置信息页
							overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
						}
					}
				},2000);
				
			}else{
				MyToast.show2(context,text);
				c_code_1.setText("");
				c_code_2.setText("");
				c_code_3.setText("");
				c_code_4.setText("");
				Focus(c_code_1);	//定位到第1输入框
			}
		}catch(Exception e){}
	}
	
	
	//  提交密码与验证码至服务器  //
	public void Password(){
		// The boxes are read inside the request thread and sent by POST with the phone, password
		// and aid.
		Pop.getInstance(context).show("loading","设置中");
		
		new Thread(){
			public void run(){
				String code = c_code_1.getText().toString()
					+ c_code_2.getText().toString()
					+ c_code_3.getText().toString()
					+ c_code_4.getText().toString();
					
				Map<String, String> params = new HashMap<String, String>();
				params.put("phone", phone);
				params.put("password", password);
				params.put("code", code);
				params.put("aid", user.getAid());
				
				String url = App.getServer()+"login/pass.set.jsp?t="+System.currentTimeMillis();
				
				response = myURL.post(url,params);
				
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(PASSWORD);
				}
			}
		}.start();
	}
	
	/**
	 * On "ok" a dialog that cannot be dismissed by touch offers to log in; otherwise the server
	 * text is shown and the boxes are cleared.
	 */
	public void Password2(){
		Pop.getInstance(context).dismiss();
		
		MyLog.show("pass:"+response);
		
		try{
			JSONObject json = new JSONObject(response);
			String code = json.getString("code");
			String text = json.getString("text");
			if(code.equals("ok")){
				MsgDialog dialog = new MsgDialog(context,"提示","密码设置成功","","点此登录");
				dialog.setTouch(false);
				dialog.listener = new MsgDialog.MsgDialogListener(){
					public void Select(String code){
						// Sets login_act before reopening the login screen with act "main", so a
						// later Login2 opens MainActivity.
						if(code.equals("ok")){
							//登录
							user.setCookie("login_act","MainActivity");
							
							FinishAll();	//结束所有页面，防止重复登录
							
							Intent it = new Intent(context,LoginActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("act", "main");
							it.putExtras(bundle);
							
							context.startActivity(it);
							((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
						}
					}
				};
				dialog.show();
			}else{
				MyToast.show2(context,text);
				c_code_1.setText("");
				c_code_2.setText("");
				c_code_3.setText("");
				c_code_4.setText("");
				Focus(c_code_1);	//定位到第1输入框
			}
		}catch(Exception e){}
	}
	
	/**
	 * Reads this app's versionCode and versionName; any exception leaves the defaults 0 and "".
	 */
	public void getVersion(){	//获取版本号
		try{
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version_code = info.versionCode;
			version_name = info.versionName;
		}catch(Exception e){}
	}
	
	/* ---------------------------------------------------------------------- */
	@Override
	protected void onDestroy() {
		// Only calls the superclass.
		super.onDestroy();
	}
}
