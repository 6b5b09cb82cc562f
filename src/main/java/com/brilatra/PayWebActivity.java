/*
 * Hosts a payment page in a WebView, loading the address from the "url" request value. Links that
 * start with "weixin:" or "alipays:" are handed to another app through an ACTION_VIEW intent. If
 * that launch throws, or a finished page's body reads back as null, PayError offers to reopen the
 * payment in an external browser. Page scripts can call back through the object named "app" to
 * show a toast, or to close this screen by itself or after opening the home tab or the record
 * screen.
 */
package com.brilatra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dialog.MsgDialog;
import com.my.MyActivity;

import tools.MyToast;
import tools.User;

public class PayWebActivity extends MyActivity {
	
	private WebView webview;
	Context context;
	String url;
	User user;
	String uid="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_web);
        context=this;
        user=new User(this);
    	url=user.Request("url");
    	uid=user.getUID2();
		webview=(WebView)findViewById(R.id.webview);
	    webview.setWebViewClient(new WebViewClient(){
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        // evaluateJavascript hands back the result JSON-encoded, so a page without a body
	        // arrives as null or as the text "null", and either counts as a failed load.
	        String js="(function() { return document.body.innerHTML; })();";
	        webview.evaluateJavascript(js,new ValueCallback<String>(){
			      @Override
			      public void onReceiveValue(String value) {
			    	  if(value==null || value.equals("null")){
			    		  PayError();
			    	  }
			      }
			});

	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //关键代码，以什么协议开头，外部APP就会被打开
            if (url.startsWith("weixin:") || url.startsWith("alipays:")) {
                // Returning true keeps the WebView from trying to load a scheme it cannot render.
                // The catch covers a launch that throws, for example when no installed app accepts
                // the intent.
                try {
                    Intent poIntent = new Intent();
                    poIntent.setAction(Intent.ACTION_VIEW);
                    poIntent.setData(Uri.parse(url));
                    startActivity(poIntent);
                    return true;
                } catch (Exception e) {
                	String msg=e.toString();
                	MyToast.show(context, "支付宝失败 请使用网页支付");
                    PayError();
                }
                
            }
            // All other addresses keep the WebView's default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
	    });
	     
	    webview.getSettings().setJavaScriptEnabled(true);
	    @SuppressLint("JavascriptInterface") WebAppInterface appinterface=new WebAppInterface(this);
	    // Page scripts reach this object as window.app, and only its methods marked
	    // @JavascriptInterface can be called.
	    webview.addJavascriptInterface(appinterface, "app");
	    webview.loadUrl(url);
	}

	
	/**
	 * Choosing "ok" in the dialog opens pay_web_url from the stored cookies in whichever app
	 * handles ACTION_VIEW, for example "<pay_web_url>?uid=<uid>&app=<package>&pay_way=web-out".
	 */
	public void PayError(){
		MsgDialog dialog=new MsgDialog(context,"支付","APP支付失败，请打开浏览器支付","取消","打开");
		dialog.listener=new MsgDialog.MsgDialogListener(){
			@Override
			public void Select(String result) {
				if(result.equals("ok")){
					String url=user.getCookie("pay_web_url")+"?uid="+uid+"&app="+context.getPackageName()+"&pay_way=web-out";
					Intent intent = new Intent("android.intent.action.VIEW",Uri.parse(url));
					context.startActivity(intent);
				}
			}
        };
		dialog.show();
	}
	
	/**
	 * The WebView calls these methods from page script on its own background thread, not on the UI
	 * thread.
	 */
	public class WebAppInterface {
	    Context context;
	    WebAppInterface(Context c) {
	        this.context = c;
	    }
	    @JavascriptInterface
	    public void show(String toast) {
	        MyToast.show(this.context, toast);
	    }
	    @JavascriptInterface
	    public void success() {
	        finish();
	    }
	    @JavascriptInterface
	    public void home() {
	        // Passes id main_home in the extras to MainTabs, then closes this screen so it is not
	        // returned to.
	        Intent intent = new Intent(context, MainTabs.class);
	        Bundle bundle=new Bundle();
			bundle.putInt("id", R.id.main_home);
			intent.putExtras(bundle);
	        context.startActivity(intent);
	        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	        finish();
	    }
	    @JavascriptInterface
	    public void record() {
	        Intent intent = new Intent(context, RecordActivity.class);
	        Bundle bundle=new Bundle();
	        context.startActivity(intent);
	        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
	        finish();
	    }
	}
}
