/*
 * Runs a share flow with no layout of its own. It fetches share text, links and platform app ids
 * from the server, loads the thumbnail from the file cache or downloads it, then finishes itself
 * and hands the content to the platform named by the pf request value. Each step runs on a worker
 * thread and resumes through handler: GET leads to GetContent2, which starts GetBMP, whose BMP
 * message stores the bitmap and calls Share. The t_lock value is passed on through ShareAction's
 * static field.
 */
package com.brilatra;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.TextView;

import com.image.FileUtils;
import com.my.MyActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.MD5;
import tools.Red;
import tools.Say;
import tools.User;
import tools.myURL;

public class ShareActivity extends MyActivity{
	static final int GET = 1;
	static final int BMP = 2;

	Context context;
	Red red;
	public static String action = "";
	FileUtils fileUtils;
	File cacheDir;
	User user;
	TextView text;
	String response = "";
	String uid = "";
	String url = "";
	String title = "",title_long="",content = "",content2 = "",name = "",target = "",target2 = "",img="";
	String t_lock = "";
	
	String appid_wx = "YOUR_WX_APP_ID";
	String appid_qq = "";
	String appkey_weibo = "";
	
	private IWXAPI api;
	
	Bitmap bmp = null;
	String pf = "";
	String add = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = this;
		user = new User(this);
		red = new Red(context);
		cacheDir = user.CacheDir();
		fileUtils = new FileUtils(context);
		uid = user.getUID2();
		// A uid of 0 is replaced by 1001 before it is sent to the server.
		if(uid.equals("0"))uid = "1001";
		pf = user.Request("pf");
		GetContent();
	}
	
	/**
	 * Delegates to ShareAction, which acts on the static action, pf and t_lock values already set
	 * there.
	 */
	public void Success(){
		new ShareAction().Do();
	}
	
	public void GetContent(){
		Say.show(context, "loading","请稍后");
		final String url = App.getServer()+"share/get.jsp?uid="+uid;
		new Thread(){
			public void run(){
				response = myURL.get(url);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);				
				}else{
					handler.sendEmptyMessage(GET);
				}
			}
		}.start();
	}
	
	/**
	 * Three fields arrive URL-encoded and are decoded as UTF-8. A JSON or decoding failure shows
	 * the error as a toast and keeps whatever fields were set before it. Either way, the WeChat
	 * API is still registered and the image is still fetched.
	 */
	public void GetContent2(){
		try {
			JSONObject json = new JSONObject(response);
			title = json.getString("title");
			title_long = json.getString("title_long");
			title_long = URLDecoder.decode(title_long,"UTF-8");
			content = json.getString("content");
			content = URLDecoder.decode(content,"UTF-8");
			content2 = json.getString("content2");
			content2 = URLDecoder.decode(content2,"UTF-8");
			name = json.getString("name");
			target = json.getString("target");
			target2 = json.getString("target2");
			img = json.getString("img");
			appid_qq = json.getString("appid_qq");
			appid_wx = json.getString("appid_wx");
			appkey_weibo = json.getString("appkey_weibo");
			user.setCookie("appid", appid_wx);
			t_lock = json.getString("t_lock");
		} catch (JSONException e) {
			user.Toast(e.toString());
		} catch (UnsupportedEncodingException e) {
			user.Toast(e.toString());
		}
		ShareAction.t_lock = t_lock;
        api = WXAPIFactory.createWXAPI(this, appid_wx, true);
        api.registerApp(appid_wx);
		GetBMP(img);
	}
	
	public void Share(){
		Say.close();
		try {
			// finish is called before the dispatch. The overridden finish suppresses the exit
			// animation, and the share calls below still read this object's fields.
			finish();
			if(pf.equals("qzone"))Qzone();
			if(pf.equals("qq"))QQ();
			if(pf.equals("pyq"))Weixin(SendMessageToWX.Req.WXSceneTimeline);
			if(pf.equals("weixin"))Weixin(SendMessageToWX.Req.WXSceneSession);
		} catch (Exception e) {}
	}
	
	/**
	 * The cache key is the MD5 of the url, the same key DownLoad writes under, so a downloaded
	 * image is found from the file cache next time. The bitmap, possibly null, travels to handler
	 * inside the message bundle.
	 */
	public void GetBMP(final String url){
		final String tag = MD5.Encode(url);
		new Thread(){
			public void run(){
				Bitmap bitmap = fileUtils.getBitmapFromFile(tag);
				if(bitmap==null){
					bitmap=DownLoad(url);
				}
				Message message =new Message();
				Bundle bundle=new Bundle();
				bundle.putParcelable("bitmap", bitmap);
				message.setData(bundle);
				message.what=BMP;
				ShareActivity.this.handler.sendMessage(message);
			}
		}.start();
	}
	
	public Bitmap DownLoad(String url){
		String tag = MD5.Encode(url);
		Bitmap bitmap = null;	
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			// Uses 30-second connect and read timeouts. Any exception in this block leaves bitmap
			// null.
			conn.setConnectTimeout(30*1000);
			conn.setReadTimeout(30*1000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			
			// The stream is written to the file cache first and then decoded back from that file.
			fileUtils.AddToFile(is,tag);
			bitmap = fileUtils.getBitmapFromFile(tag);
		} catch (Exception e) {}
		return bitmap;
	}
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case -1:
					user.NetError();
				break;
				case GET:
					GetContent2();
				break;
				case BMP:
					bmp = msg.getData().getParcelable("bitmap");
					Share();
				break;
			}
		}
	};
	
	public void Qzone(){
		ArrayList<String> image = new ArrayList<String>();
		image.add(0,img);
		Bundle params = new Bundle();
		params.putString("title",title);
		params.putString("targetUrl", target);
		params.putString("summary",content);
		params.putString("appName",name);
		params.putStringArrayList("imageUrl", image);
	}
	
	public void QQ(){
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("imageUrl",img);
		params.putString("targetUrl",target2);
		params.putString("summary",content2);
		params.putString("appName",name);
	}
	
	private void Weixin(int shareType) {
		 // When WeChat is not installed, a toast is shown and nothing is sent.
		 if (!api.isWXAppInstalled()) {
	            user.Toast2("您还未安装微信客户端");
	            return;
	        }

	        WXWebpageObject webpage = new WXWebpageObject();
	        webpage.webpageUrl = target2;
	        WXMediaMessage msg = new WXMediaMessage(webpage);
	        msg.title = title;
	        // Timeline posts use the longer title; chat posts keep the short one.
	        if(shareType == SendMessageToWX.Req.WXSceneTimeline)msg.title = title_long;
	        msg.description = content2;
	        msg.setThumbImage(bmp);
	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        // The current time in milliseconds labels this request.
	        req.transaction = String.valueOf(System.currentTimeMillis());
	        req.message = msg;
	        // A session scene stays session; any other value is sent as timeline.
	        req.scene = (shareType == SendMessageToWX.Req.WXSceneSession) ? SendMessageToWX.Req.WXSceneSession: SendMessageToWX.Req.WXSceneTimeline;
	        api.sendReq(req);
	}
	
	@Override
	public void finish(){
		super.finish();
		// Zero animations, so the screen closes without a transition.
		ShareActivity.this.overridePendingTransition(0,0);
	}
	
	/**
	 * Closes the loading indicator in case the activity stops before Share has run.
	 */
	protected void onStop() {
		try{
			Say.close();
		}catch(Exception e){
			user.Toast(e.toString());
		}
		super.onStop();
	}
}
