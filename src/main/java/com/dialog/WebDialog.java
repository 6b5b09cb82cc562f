/*
 * Shows a web page inside a dialog with JavaScript enabled, and reports the pressed button to a
 * WebDialogListener as "cancel", "ok" or "other" before closing. The constructor passes everything
 * to init, which binds the views, loads the URL and installs a WebChromeClient. That client copies
 * the page title into the title view and calls Load.close() once loading reaches 100. The back key
 * and outside taps are governed by backable and touch.
 */
package com.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilatra.R;
import com.my.Load;

import tools.User;

public class WebDialog extends SafeDialog implements View.OnClickListener {
	Context context = null;

	public boolean backable = true;
	/**
	 * Unlike the picker dialogs, the constructor leaves this true, so a tap outside the content
	 * closes the dialog by default.
	 */
	boolean touch = true;
	
	String response="";
	
	RelativeLayout root;
	LinearLayout content;
	
	User user;
	TextView title,ok,cancel;
	WebView webview;
	View center;

	static final int SERVER = 7;
	static final int GET = 8;
	public String url = "";
	
	public interface WebDialogListener {
		public void Select(String text);
	}	
	public WebDialogListener listener;		
	
    public void SetListener(WebDialogListener listener){
        this.listener = listener;
    }
    
    public void setTouch(boolean touch){
    	this.touch = touch;
    }		

	public WebDialog(Context context,String url, String cancelvalue,String okvalue){
    	super(context,R.style.Dialog); // dialog style
    	this.context = context;
    	user = new User(context);
    	this.url = url;
    	init(context, url, cancelvalue, okvalue);
	}
	
	public void init(Context context,String url, String cancelvalue,String okvalue){
    	this.context = context;
    	
    	user = new User(context);
		setContentView(R.layout.dialog_web);
		title = (TextView)findViewById(R.id.title);
		webview = (WebView)findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		
		ok = (TextView)findViewById(R.id.ok);
		cancel = (TextView)findViewById(R.id.cancel);
		center = (View)findViewById(R.id.center);
		
		root = (RelativeLayout)findViewById(R.id.root);
		root.setOnClickListener(this);
		content = (LinearLayout)findViewById(R.id.content);
		content.setOnClickListener(this);
		cancel.setText(cancelvalue);
		ok.setText(okvalue);
		// An empty cancel label hides both the cancel button and the center view.
		if(cancelvalue.equals("")){
			cancel.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
		}
		cancel.setOnClickListener(this);	
		ok.setOnClickListener(this);	
		
		webview.loadUrl(url);
		Log.e("0---", url);
        webview.setWebChromeClient(new WebChromeClient(){
        	@Override
        	public void onProgressChanged(WebView webview, int num) {
        		// Progress is reported from 0 to 100; only the final value triggers Load.close().
        		if(num==100){
        			Load.close();
        		}  
        	}
            @Override  
            public void onReceivedTitle(WebView webView, String s) {  
                super.onReceivedTitle(webView, s);  
                // The dialog title follows the page's own title rather than a caller-supplied one.
                title.setText(s);  
            };	
        }); 

	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	};
	
	public void setBackAble(boolean bool){
		backable = bool;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(backable){
				dismiss();
			}
			// Back is always consumed, even when backable is false.
			return true;
		}
		return super.onKeyDown(keyCode, event);	
	}		
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.cancel:
				// The listener hears which button was pressed before dismiss() runs.
				if(listener != null){
					listener.Select("cancel");
				}
				dismiss();
				break;
			case R.id.ok:
				if(listener != null){
					listener.Select("ok");
				}
				dismiss();
				break;
			case R.id.other:
				if(listener != null){
					listener.Select("other");
				}
				dismiss();
				break;
			case R.id.root:
				if(touch){
					dismiss();
				}
				break;	
		}			
	}	
}
