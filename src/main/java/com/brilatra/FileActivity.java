/*
 * Profile screen that loads the current user's state from the server and lets them open an editor
 * for each field. onCreate builds the state URL from the stored uid and calls getInfo, which
 * fetches on a background thread and posts FILE_LOAD or -1 to the main-thread handler; showInfo
 * then parses the JSON reply into fields and views. The head_url, introduce and role fields filled
 * by showInfo are later read by setHead, the introduce editor and ClickRole. Returning from the
 * head viewer reloads everything, and a result code of 4 puts the returned data into the introduce
 * row.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.list.MyScrollView;
import com.my.Load;
import com.my.MyActivity;
import com.bramerel.Pic;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tools.App;
import tools.Menu;
import tools.User;
import tools.myURL;

public class FileActivity extends MyActivity {

	/**
	 * Points at the most recently created instance; onCreate overwrites it each time.
	 */
	static FileActivity FileActivity;
	Context context;
	final int FILE_LOAD=1;
	final int TEST=2;
	String response;
	String url="";
	
	String head_url="";
	String head_state="";
	String introduce="";
	String role_text="";
	String role="";
	
	User user;
	String sid;
	String uid;
	ImageView head_img;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileActivity=this;
		setContentView(R.layout.file);
		context=this;
		user=new User(context);
		sid=user.getSID();
		uid=user.getUID();
		url=App.getServer()+"file/state.jsp?uid="+uid;
		
		head_img=(ImageView)findViewById(R.id.file_head_pic);
		
		getInfo();
		
	}
	public void Test(){
		new Thread(){
			public void run(){
				for(int i=0;i<9;i++){
					myURL.get("http://www.sample-site.example");
				}
				handler.sendEmptyMessage(TEST);
			}
		}.start();
	}
	public void getInfo(){
		Load.show(context);
		new Thread(){
			public void run(){
				// response is written on this worker thread and read by showInfo on the main
				// thread only after the handler message arrives.
				response=myURL.get(url);
				// The literal string "error" is treated as a failed request; any other reply goes
				// on to JSON parsing.
				if(!response.equals("error")){								
					handler.sendEmptyMessage(FILE_LOAD);
				}
				else{
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();	
	}
	/**
	 * Created during construction on the main thread, so handleMessage and therefore showInfo run
	 * on the main thread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what) {						
				case FILE_LOAD:
					showInfo();
				break;
				case -1:
					user.NetError();
				break;
			}
		}
	};
	/**
	 * Lets a scroll view hand over a fresh response that is shown directly, without starting a
	 * network thread.
	 */
	MyScrollView.LoadListener listener = new MyScrollView.LoadListener(){
		public void change(String response){
			FileActivity.this.response=response;
			showInfo();
		}
	};
	public void showInfo(){
		// Any exception, such as a missing JSON key or a bad escape, is caught and ignored, so
		// views after the failing step keep their previous text.
		try{
			// Closes the loading indicator shown by getInfo before any parsing.
			Load.close();
			TextView head_state_t=(TextView)findViewById(R.id.file_head_state);
			Menu phone=(Menu)findViewById(R.id.file_phone);
			Menu introduce_t=(Menu)findViewById(R.id.file_introduce);
			Menu role_t=(Menu)findViewById(R.id.file_role);
			Menu tag=(Menu)findViewById(R.id.file_tag);
			Menu price=(Menu)findViewById(R.id.file_price);
			
			JSONObject obj=new JSONObject(response);
			this.head_url=obj.getString("head");
			this.head_state=obj.getString("head_state");
			String phone_t=obj.getString("phone");
			this.role=obj.getString("role");
			this.role_text=obj.getString("role_text");
			// introduce and tag arrive URL-encoded and are decoded as UTF-8; for example "a%20b+c"
			// becomes "a b c".
			this.introduce=obj.getString("introduce");this.introduce=URLDecoder.decode(this.introduce,"UTF-8");
			String tag_t=obj.getString("tag");
			String price_t=obj.getString("price_voice");
			tag_t=URLDecoder.decode(tag_t,"UTF-8");
			
			// Glide is called only on the main thread; off it, the head picture is not loaded but
			// the text fields still update.
			if(Util.isOnMainThread()){				
				Glide.with(getApplicationContext()).load(head_url).placeholder(R.drawable.empty).into(head_img);
			}
			// Caches the head URL in the "head" cookie for use elsewhere.
			user.setCookie("head",head_url);
			head_state_t.setText(head_state);
			phone.setText(phone_t);
			introduce_t.setText(introduce);
			role_t.setText(role_text);
			tag.setText(tag_t);
			price.setText(price_t);
		} catch(Exception ex){}
	}
	/**
	 * Sends head_url as a single-item Pic list of type "head" with request code 100, which
	 * onActivityResult answers by reloading the profile.
	 */
	public void setHead(){
		Intent intent=new Intent(this,PhotoViewActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("type","head");
		List<Pic> pics=new ArrayList<Pic>();
		pics.add(new Pic(head_url));
		bundle.putSerializable("pics", (Serializable)pics);
		intent.putExtras(bundle);
		startActivityForResult(intent,100);
		this.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	}	
	/**
	 * Dispatches on the clicked view id; editors opened for a result use request codes 1 or 9,
	 * which onActivityResult does not match by request, so only a result code of 4 from them has
	 * an effect.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.file_basic:
				Intent basic_intent=new Intent(context,FileBasicActivity.class);
				startActivityForResult(basic_intent,1);
				this.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_account:
				Intent account_intent=new Intent(context,AccountActivity.class);
				this.startActivity(account_intent);
				this.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_phone:
				Intent phone_intent=new Intent(context,PhoneActivity.class);
				this.startActivity(phone_intent);
				this.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_introduce:
				Intent introduce_intent=new Intent(context,IntroduceActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("introduce", introduce);
				introduce_intent.putExtras(bundle);
				startActivityForResult(introduce_intent,9);
				this.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);	
				break;
			case R.id.file_tag:
				Intent tag_intent=new Intent(context,TagActivity.class);
				Bundle s_bundle=new Bundle();
				tag_intent.putExtras(s_bundle);
				startActivityForResult(tag_intent,9);
				this.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_price:
				Intent price_intent=new Intent(context,PriceActivity.class);
				startActivityForResult(price_intent,9);
				this.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
			case R.id.file_head:
				setHead();
				break;
			case R.id.file_role:
				ClickRole();
				break;
			case R.id.file_page:
					Intent intent=new Intent(context, UserActivity.class);
					Bundle b_page=new Bundle();
					b_page.putString("uid",uid);
					
					intent.putExtras(b_page);
					context.startActivity(intent);
					this.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				break;
            case R.id.file_voice:
                Intent voice_intent=new Intent(context, VoiceActivity.class);
                Bundle b_voice=new Bundle();
                b_voice.putString("act","save");
                voice_intent.putExtras(b_voice);
                context.startActivity(voice_intent);
                this.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                break;
		}
	}
	public void ClickRole(){
		Intent web_intent=new Intent(context,Web.class);
		Bundle web_bundle=new Bundle();
		// Only the role "angel" opens the angel level page; any other value, including the empty
		// default before loading, opens the user page.
		if (role.equals("angel")) {
			web_bundle.putString("url",App.getServer()+"/doc/level.angel.jsp");
		}
		else{
			web_bundle.putString("url",App.getServer()+"/doc/level.user.jsp");
		}
		web_intent.putExtras(web_bundle);
		context.startActivity(web_intent);
		this.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	}
	/**
	 * Returns the "activity_b_bundle" extra, or null when the intent carries no extras.
	 */
	public String getData(Intent intent) {
		String data=null;
		Bundle bu=new Bundle();
		bu=intent.getExtras();
		if(bu!=null){
			data=bu.getString("activity_b_bundle");
		}
		return data;
	}
	@Override
	public void onResume(){
		
		super.onResume();
	}
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Request 100 is the head viewer, so returning from it refetches the whole profile.
		if(requestCode==100){
			getInfo();
		}
		// Result code 4 from any request sets the introduce row and field to the returned data
		// URI's string.
		if(resultCode==4){
			Uri url;
			url=data.getData();
			Menu introduce=(Menu)findViewById(R.id.file_introduce);
			introduce.setText(url.toString());
			this.introduce=url.toString();
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
	/**
	 * Reloads the head picture from the current head_url, again only on the main thread.
	 */
	public void ShowHead(){
		if(Util.isOnMainThread()){				
			Glide.with(getApplicationContext()).load(head_url).placeholder(R.drawable.empty).into(head_img);
		}
	}
}
