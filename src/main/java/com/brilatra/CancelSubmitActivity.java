/*
 * Second and final step of account cancellation: it shows a confirmation page, requires the same
 * agreement checkbox, and asks again in a dialog before posting the session id to the server. The
 * network call runs on a worker thread and reports back through a Handler on the main thread. On
 * success, Exit tears down the local session and opens the login screen. The result returned to
 * CancelActivity is 0 when the user gives up and 1 after a completed cancellation; that screen
 * uses it to decide whether to pass the cancellation further up.
 */
package com.brilatra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.my.Load;
import com.my.MyActivity;
import com.my.Pop;

import java.util.HashMap;
import java.util.Map;

import tools.App;
import tools.Cookie;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class CancelSubmitActivity extends MyActivity {
	Context context;
	User user;
	WebView webview;
	String uid="";
	String response="";
	static final int SUBMIT=1;
	String sid="";
	
	CheckBox c_agree;
	LinearLayout agree_div;
	TextView c_privacy;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.cancel_submit);

		context=this;
		user=new User(this);
		uid=user.getUID();
		// This getSID2 value is the one posted as sid in submit.
		sid=user.getSID2();

		webview=(WebView)findViewById(R.id.webview);
		String url=App.getServer()+"cancel/confirm.jsp";		
		showPage(url);

		agree_div=(LinearLayout)findViewById(R.id.agree_div);
		c_privacy=(TextView)findViewById(R.id.privacy);
		c_agree=(CheckBox)findViewById(R.id.c_agree);
		
		String notice_url=App.getServer()+"cancel/notice.jsp";
		String notice="我已阅读并同意<a href='brilatra://com.brilatra.Web?url="+notice_url+"'>《立刻聊注销须知》</a>";
		c_privacy.setText(user.readHTML(notice));
		c_privacy.setMovementMethod(LinkMovementMethod.getInstance()); 
	}
	
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
		case R.id.btn_giveup:
			GiveUp();
			break;
		case R.id.btn_submit:
			if(!c_agree.isChecked()){
				shake();
				return;
			}
			AskCancel();
			break;
		}
	}
	
	public void GiveUp(){
		// Result 0 makes CancelActivity close as well, so giving up leaves both cancellation
		// steps.
		Intent backIntent = new Intent(); 
        ((Activity)context).setResult(0, backIntent);
        finish();
	}
	
	public void AskCancel(){
		MsgDialog msg=new MsgDialog(context,"注销","注销将会删除您的所有信息，\n确定要注销此账号吗？","取消","确定注销");
		msg.listener=new MsgDialog.MsgDialogListener() {
			public void Select(String select){
				// Only the "ok" selection submits; any other selection does nothing here, and no
				// request is sent.
				if(select.equals("ok")){
					submit();
				}
			}
		};
		msg.show();
	}
	
	public void submit(){
		Pop.show(context,"loading","正在注销");
		//提交
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("sid", sid);
				
				String url=App.getServer()+"cancel/submit.jsp";    	
				// Only the exact string "error" counts as failure, so any other reply, including
				// an empty one, is treated as a successful cancellation.
				response=myURL.post(url,params);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(SUBMIT);
				}
			}
		}.start();
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so its messages run on the UI
	 * thread, where the popup, the toast and Exit can touch views.
	 */
	@SuppressLint("HandlerLeak") Handler handler = new Handler() {
		// SUBMIT finishes the cancellation. The -1 sent on network error closes the "loading" popup
		// and tells the user that the request failed.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUBMIT:
				sumit2();
				break;
			case -1:
				Pop.close();
				MyToast.show(context, "注销失败，请重试");
				break;
			}
		}
	};
	
	public void sumit2(){
		Pop.close();
		MyToast.show(context, "注销成功");
		Exit();
	}
	
	public void shake(){
		MyToast.show2(context, "请先阅读并且同意《立刻聊注销须知》");

		//抖动
		InputMethodManager imm = (InputMethodManager)getSystemService(context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(c_agree.getWindowToken(), 0);
		
		// A local Handler, separate from the field that handles network results, posts the shake
		// 300 ms later on the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				Animation shake = AnimationUtils.loadAnimation(context, R.anim.checkbox);
				agree_div.startAnimation(shake);
			}
		}, 300);	
	}
	
	public void Exit() {
		//停止服务
		ServiceUtils service=ServiceUtils.getInstance(context);
		service.ForceStopAllService();

		//设置独立变量信息
		App.setUID("0");
		App.setSID("0");
		
		//清除本地数据
		user.setCookie("sid", null);
		user.setCookie("uid", null);
		user.setCookie("role", null);
		user.setCookie("gender", null);

		// Only this last cookie write takes a listener, so everything after it waits for this
		// write; the earlier writes have no completion callback here.
		user.setCookie("new_letter", null,new Cookie.CookieListener() {
			public void complete() {
				Mqtt mqtt=Mqtt.getInstance(context);
				mqtt.close();
				
				//跳转到登陆界面
				user.setCookie("login_act", "MainActivity");
				Intent intent=new Intent(context,LoginActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("act","main");
				intent.putExtras(bundle);
				context.startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit); 

				// Main screens still reachable through their static references are finished as
				// well; a null reference is skipped.
				if (MainTabs.MainTabs_2!= null)MainTabs.MainTabs_2.finish();
				if (MainActivity.MainActivity!= null)MainActivity.MainActivity.finish();

				Intent backIntent = new Intent(); 
		        ((Activity)context).setResult(1, backIntent);
				finish();
			}
		});
	}
	
	public void showPage(String url){
		Load.show(context);
		webview.loadUrl(url);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// Same loading scheme as the notice step: the loader opened in showPage stays
				// until progress reports 100.
				if (newProgress == 100) {
					// 页面加载完成
					webview.setVisibility(View.VISIBLE);
					Load.close();
				}

			}

			// 载入url的标题
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

		});

	}
}
