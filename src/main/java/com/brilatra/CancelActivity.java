/*
 * Shows the first step of account cancellation: a server-hosted notice page in a WebView, plus an
 * agreement checkbox whose label links to the full notice through the app's own URL scheme.
 * Pressing next proceeds only when the box is ticked; otherwise the agreement row shakes. When
 * ticked, it opens CancelSubmitActivity with request code 1 and acts on that screen's result code:
 * 0 or 1 finishes this step, and 1 is also passed back to this screen's own caller.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.my.Load;
import com.my.MyActivity;

import tools.App;
import tools.MyToast;
import tools.User;

public class CancelActivity extends MyActivity {
	Context context;
	User user;
	WebView webview;
	String uid="";
	CheckBox c_agree;
	LinearLayout agree_div;
	TextView c_privacy;

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.cancel);

		context=this;
		user=new User(this);
		uid=user.getUID();

		webview=(WebView)findViewById(R.id.webview);
		String url=App.getServer()+"cancel/note.jsp";		
		showPage(url);

		agree_div=(LinearLayout)findViewById(R.id.agree_div);
		c_privacy=(TextView)findViewById(R.id.privacy);
		c_agree=(CheckBox)findViewById(R.id.c_agree);
		
		String notice_url=App.getServer()+"cancel/notice.jsp";
		// The link targets the app's own scheme, with the notice URL as the url query value;
		// readHTML turns the markup into styled text, and the LinkMovementMethod set next is what
		// makes the link respond to taps.
		String notice="我已阅读并同意<a href='brilatra://com.brilatra.Web?url="+notice_url+"'>《立刻聊注销须知》</a>";
		c_privacy.setText(user.readHTML(notice));
		c_privacy.setMovementMethod(LinkMovementMethod.getInstance()); 
	}
	
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
		case R.id.btn_next:
			Next();
			break;
		}
	}
	
	public void Next(){
		if(!c_agree.isChecked()){
			shake();
			return;
		}
		Intent intent=new Intent(context,CancelSubmitActivity.class);
		startActivityForResult(intent,1);
		overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit); 
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		if (requestCode == 1) {   //请求码
        	// Result 0 comes from the give-up button of the next screen, and it is also what
        	// Android reports when that screen is left with back, so both cases close this step
        	// too.
        	if (resultCode == 0) {   //返回码    	
        		finish();
        	}
        	
        	if (resultCode == 1) {   //返回码  
        		// Result 1 means the account was cancelled; it is passed upward unchanged so the
        		// screen that opened this one can react.
        		Intent backIntent = new Intent(); 
                ((Activity)context).setResult(1, backIntent);
	    	  	finish();
        	}
        }
       
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void shake(){
		MyToast.show2(context, "请先阅读并且同意《立刻聊注销须知》");

		//抖动
		InputMethodManager imm = (InputMethodManager)getSystemService(context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(c_agree.getWindowToken(), 0);
		
		// The animation starts 300 ms after the toast and the keyboard dismissal, and it runs on
		// agree_div rather than on the checkbox itself.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				Animation shake = AnimationUtils.loadAnimation(context, R.anim.checkbox);
				agree_div.startAnimation(shake);
			}
		}, 300);	
	}
	
	public void showPage(String url){
		Load.show(context);
		webview.loadUrl(url);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// The loader opened in showPage is closed only when progress reaches 100, which is
				// also when the WebView is made visible.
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
