/*
 * Shows a page in a WebView with JavaScript enabled. The url comes from user.Request("url"), with
 * uid, gender and role appended. load shows a loading indicator only on its first call and is
 * reused for pull-to-refresh. Both the indicator and the refresh spinner close once progress
 * reaches 100, and the page title is copied into the title bar.
 */
package com.brilatra;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.my.Load;
import com.my.MyActivity;
import com.my.MyTitle;

import tools.User;

public class Web extends MyActivity {
	MyTitle title;
	Context context;
	WebView webview;	
	User user;
	SwipeRefreshLayout refresh;
	String url="";
	boolean first=true;
	
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		this.setContentView(R.layout.web);
		context=this;
		user=new User(this);
		title= (MyTitle)findViewById(R.id.title);
		refresh=(SwipeRefreshLayout)findViewById(R.id.refresh);
		webview=(WebView)findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		url=user.Request("url");
		String uid=user.getUID2();
		String gender=user.getCookie("gender");
		String role=user.getCookie("role");
		// A url that already carries a query string ends up with a second ? here.
		url=url+"?uid="+uid+"&gender="+gender+"&role="+role;
		load();
		refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override	
			public void onRefresh() {
				load();
			}
        });
	}
	public void load()
	{
		if (first)
		{
			Load.show(context);
		}
		first=false;
		
		webview.loadUrl(url);
		Log.e("0---",url);
        // A new client is set on every load, replacing the previous one.
        webview.setWebChromeClient(new WebChromeClient() {//WebChromeClient主要是辅助WebView处理JavaScript的对话框、网站图标、网站标题等等
        	@Override   //获取网页的加载进度
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress==100){
                	Load.close();
                	refresh.setRefreshing(false);
                }
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                
                // Titles longer than 10 characters are cut to their first 9, e.g. a 15-character
                // title shows 9.
                if (title.length()>10){
                	title=title.substring(0,9);
                }                
                Web.this.title.setText(title);
            }
        });
	}
}
