/*
 * Chat settings screen: on creation it fetches the user's state JSON from the server on a worker
 * thread, and a main-thread Handler hands the reply to getInfo2. getInfo2 sets the ring and phone
 * switches, their remark texts, the price and the level text. Tapping a switch flips it locally
 * and sends the new "yes" or "no" through FileUpdateOne; the ring switch also stores the value in
 * a cookie and calls Listen once that write completes. Leaving the screen stops any ring, playback
 * and vibration and broadcasts "ring-stop".
 */
package com.brilatra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.calnozo.MyBroadcastReceiver;
import com.calnozo.Play;
import com.my.Load;
import com.my.MyActivity;
import com.my.MySwitch;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Cookie;
import tools.FileUpdateOne;
import tools.Menu;
import tools.MyToast;
import tools.Ring;
import tools.User;
import tools.Vibrate;
import tools.myURL;

//聊天设置页面
@SuppressLint("HandlerLeak")
public class ChatSetActivity extends MyActivity {
	Context context;
	String sid;
	String uid;
	User user;

	String phone_chat;
	String app_ring;

	MySwitch switch_voice, switch_ring,switch_phone;
	Menu menu_choose, menu_price, menu_level;
	
	FileUpdateOne one;
	String url="";
	String response="";
	static final int INFO=1;
	String role="";
	String ring_yes="";
	String ring_no="";
	String phone_yes="";
	String phone_no="";
	
	public Handler handler2;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.chat_set);  
        
        context=this;
        user=new User(this);
        sid=user.getSID();
        uid=user.getUID();		
        url=App.getServer()+"file/state.jsp?uid="+uid;  
                
        // Fetching before the views are looked up works because the reply arrives through the
        // main-thread handler, which cannot run until onCreate has returned and the switch fields
        // are set.
        getInfo();
    	
    	switch_voice=(MySwitch)findViewById(R.id.switch_voice);
    	switch_ring=(MySwitch)findViewById(R.id.switch_ring);
    	switch_phone=(MySwitch)findViewById(R.id.switch_phone);
    	menu_choose=(Menu)findViewById(R.id.menu_choose);
    	menu_price=(Menu)findViewById(R.id.menu_price);
    	menu_level=(Menu)findViewById(R.id.menu_level);
    	
    	switch_voice.setChecked(true);
    	
    	switch_ring.setListener(ring_listener);
    	switch_phone.setListener(phone_listener);
    	
    	// one must exist before either switch listener runs; clicks arrive only after onCreate, so
    	// creating it last is enough.
    	one=new FileUpdateOne(context,sid);
    }  

	View.OnClickListener ring_listener = new View.OnClickListener() {
        public void onClick(View v) {
        	Ring.getInstance(context).Stop();
        	Play.getInstance(context).stop();
        	
    		if (switch_ring.getChecked()== true) {
    			switch_ring.setChecked(false);
    			one.Do("app_ring","no");
    			switch_ring.setRemark(ring_no);
    			
    			// Listen runs only after the cookie write reports completion, so Ring.Called comes
    			// after the new app_ring value is stored.
    			user.setCookie("app_ring","no", new Cookie.CookieListener() {
					public void complete() {
						Listen();
					}
				});
    			
    		} else {
    			switch_ring.setChecked(true);
    			one.Do("app_ring","yes");
    			switch_ring.setRemark(ring_yes);
    			
    			user.setCookie("app_ring","yes", new Cookie.CookieListener() {
					public void complete() {
						Listen();
					}
				});
    		}
        }
    };
    
    Runnable runnable_stop=new Runnable(){
		public void run() {
			RingStop();
    	}
    };
    
    public void Listen(){
    	//设置铃声监听
		Ring.getInstance(context).Called();
    }
    
    public void Run(Runnable runnable,long delayMillis) {
    	// Removing the runnable before posting means repeated calls with the same runnable restart
    	// its delay rather than queueing it twice; on the first call handler2 is still null and
    	// getHandler creates it.
    	if (handler2!= null)handler2.removeCallbacks(runnable);
		this.getHandler().postDelayed(runnable,delayMillis);		
	}

	public Handler getHandler() {
		if (handler2== null) {
			synchronized (Handler.class) { // 同步创建，同一时间只能有一个线程进入
				// Created lazily on first use, bound to the calling thread's looper.
				handler2= new Handler();
			}
		}
		return handler2;
	}
    
    View.OnClickListener phone_listener = new View.OnClickListener() {
        public void onClick(View v) {
        	
    		if (switch_phone.getChecked()== true) {
    			switch_phone.setChecked(false);
    			one.Do("phone_chat","no");
    			switch_phone.setRemark(phone_no);
    		} else {
    			switch_phone.setChecked(true);
    			one.Do("phone_chat","yes");
    			switch_phone.setRemark(phone_yes);
    		}
        }
    };
    
    public void getInfo(){
    	Load.show(context);
    	
        //提交
		new Thread() {
			 public void run() {
      	    	response=myURL.get(url);
      	    	// Only the literal "error" counts as failure; anything else, including malformed
      	    	// JSON, goes to getInfo2.
      	    	if(response.equals("error")){
      	    		handler.sendEmptyMessage(-1);
      	    	}else{
      	    		handler.sendEmptyMessage(INFO);
    	    	}
    	     }
        }.start();  		
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case INFO:
				getInfo2();
				break;
			}
        }
    };
    
    public void getInfo2(){
    	Load.close();
    	
    	try {
    		TextView state=(TextView)findViewById(R.id.file_head_state);
    		// Every key is read before any view changes, so a missing key throws JSONException and
    		// the empty catch leaves the switches and menus untouched, while the fields read
    		// before that key keep their new values.
    		JSONObject json=new JSONObject(response);
    		role=json.getString("role");
    		String role_text=json.getString("role_text");
    		String price=json.getString("price_voice");
    		app_ring=json.getString("app_ring");
    		phone_chat=json.getString("phone_chat");
    		
    		ring_yes=json.getString("ring_yes");
    		ring_no=json.getString("ring_no");
    		phone_yes=json.getString("phone_yes");
    		phone_no=json.getString("phone_no");
    		
    		//视频铃声
			if (app_ring.equals("yes")) {
				switch_ring.setChecked(true);
				switch_ring.setRemark(ring_yes);
    		} else {
				switch_ring.setRemark(ring_no);
    		}
			
			//拨打手机
			if (phone_chat.equals("yes")) {
				switch_phone.setChecked(true);
				switch_phone.setRemark(phone_yes);
    		} else {
				switch_phone.setRemark(phone_no);
    		}
			
			menu_price.setText(price);
			menu_level.setText(role_text);
		} catch (JSONException e) {
		}  
    }

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.menu_price:
			Intent intent = new Intent(context, PriceActivity.class);
			startActivityForResult(intent, 9);
			overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			break;
		case R.id.menu_level:
			ClickRole();
			break;
		case R.id.switch_voice:
			MyToast.show(context, "语音电话");
			break;
		}
	}

	public void ClickRole() {
		Intent intenWeb = new Intent(context, Web.class);
		Bundle bundleWeb = new Bundle();
		// role stays "" until getInfo2 succeeds, so a tap before then opens the user-level page.
		if (role.equals("angel")) {
			bundleWeb.putString("url",App.getServer()+ "/doc/level.angel.jsp");
		} else {
			bundleWeb.putString("url",App.getServer()+ "/doc/level.user.jsp");
		}

		intenWeb.putExtras(bundleWeb);
		context.startActivity(intenWeb);
		overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_open_exit);
	}
	
	public void RingStop(){ 
    	Ring.getInstance(context).Stop();
    	Play.getInstance(context).stop();
		Vibrate.getInstance(context).Stop();
		
		//广播
		Intent intent=new Intent(context,MyBroadcastReceiver.class);
		intent.setAction("ring-stop");
		sendBroadcast(intent);
	}
	
	@Override  
    protected void onDestroy() {     		
		// Runs before super.onDestroy, so ring, playback and vibration are stopped and "ring-stop"
		// is broadcast whenever this screen is destroyed.
		RingStop();			    		
       
        super.onDestroy();  
    }
}
