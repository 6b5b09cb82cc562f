/*
 * Shows the user's invite link and remark, and offers a copy button and four share targets.
 * onCreateView binds the views and calls getInfo, which fetches the invite info on a thread. The
 * reply is kept in the shared response field and the handler gets an INFO message. On the main
 * thread getInfo2 fills the share fields, creates the Tencent and WeChat API objects, and starts
 * GetBMP, whose bitmap the handler keeps in bmp for the WeChat thumbnail. The share methods read
 * these fields, so anything that runs before getInfo2 sees the initial values.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.image.FileUtils;
import com.list.ListView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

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
import tools.User;
import tools.myURL;

public class InviteInfoFragment extends Fragment{
	
	EditText c_link;
	TextView c_remark;
	View btn_copy;
	View share_weixin;
	View share_pyq;
	View share_qq;
	View share_qzone;

	Context context;
	public LayoutInflater inflater;
	User user;
	ListView listview;
	InviteUserAdapter adapter;
	SwipeRefreshLayout refresh;

	String uid;
	String url ="";
	int pageSize = 10;
	String response = "";
	File cacheDir;
	FileUtils fileUtils;

	/**
	 * These start empty and are overwritten by getInfo2. title_long, content and content2 are
	 * URL-decoded; title, name, target, target2 and img are used as received.
	 */
	String title = "";
	String title_long = "";
	String content = "";
	String content2 = "";
	String name = "";
	String target = "";
	String target2 = "";
	String img = "";
	String appid_wx = "YOUR_WX_APP_ID";
	String appid_qq = "";
	String appkey_weibo = "";

	private IWXAPI api;
	Tencent mTencent;
	/**
	 * Holds the thumbnail passed to WeChat shares; it stays null until the BMP message arrives.
	 */
	Bitmap bmp = null;
	String pf = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.invite_info, container,false);
		context = getContext();
		user = new User(context);
		uid = user.getUID2();

		c_link = (EditText) view.findViewById(R.id.c_link);
		c_remark = (TextView) view.findViewById(R.id.c_remark);
		btn_copy = view.findViewById(R.id.btn_copy);
		share_weixin = view.findViewById(R.id.share_weixin);
		share_pyq = view.findViewById(R.id.share_pyq);
		share_qq = view.findViewById(R.id.share_qq);
		share_qzone = view.findViewById(R.id.share_qzone);

		share_pyq.setOnClickListener(click);
		share_weixin.setOnClickListener(click);
		share_qq.setOnClickListener(click);
		share_qzone.setOnClickListener(click);
		btn_copy.setOnClickListener(click);

		fileUtils = new FileUtils(context);
		getInfo();

		return view;
	}

	public View.OnClickListener click = new View.OnClickListener() {

		public void onClick(View v) {
			// Weixin(0) sends to a chat session and Weixin(1) to the timeline. Copy, Qzone and QQ
			// take no argument.
			switch (v.getId()) {
				case R.id.btn_copy:
					Copy();
					break;
				case R.id.share_qzone:
					Qzone();
					break;
				case R.id.share_qq:
					QQ();
					break;
				case R.id.share_weixin:
					Weixin(0);
					break;
				case R.id.share_pyq:
					Weixin(1);
					break;
			}
		}
	};

	/**
	 * Qzone uses target, content and a one-item image list. QQ below uses target2, content2 and
	 * img as a single string.
	 */
	public void Qzone(){
		ArrayList<String> imgList = new ArrayList<>();
		imgList.add(img);
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("targetUrl", target);
		bundle.putString("summary", content);
		bundle.putString("appName", name);
		bundle.putStringArrayList("imageUrl", imgList);

		if (mTencent == null) {
			user.Toast("请稍后");
			return;
		}
		mTencent.shareToQzone((Activity)context, bundle, new BaseUiListener());
	}

	public void QQ(){

		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("imageUrl",img);
		bundle.putString("targetUrl", target2);
		bundle.putString("summary", content2);
		bundle.putString("appName", name);

		if (mTencent == null) {
			user.Toast("请稍后");
			return;
		}
		mTencent.shareToQQ((Activity)context,bundle, new BaseUiListener());
	}

	public void Copy(){
		String temp = c_link.getText().toString();
		// Any link shorter than 10 chars, including the initial empty field, shows the wait toast
		// instead of copying.
		if (temp.length() < 10) {
			user.Toast("请稍后");
			return;
		}
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(temp);
		user.Toast("复制成功");
	}

	public void getInfo(){
		new Thread(){
			public void run(){
				// uid and appid go into the query string as they are. appid is the package name in
				// lower case.
				String appid = context.getPackageName().toLowerCase();
				String apiurl = App.getServer()+"invite/info.jsp?uid="+uid+"&appid="+appid;
				response = myURL.get(apiurl);
				// myURL.get returning "error" is treated as a network failure; any other reply
				// goes to getInfo2 through the INFO message.
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}else{
					handler.sendEmptyMessage(INFO);
				}
			}
		}.start();
	}

	public void getInfo2(){
		try {
			// A JSONException stops the remaining assignments, and those fields keep their earlier
			// values. For example, if "appid_qq" is missing, appid_qq, appid_wx and appkey_weibo
			// keep their initial values and the cookie is not set. The Tencent and WeChat objects
			// below are still created with those values.
			JSONObject json = new JSONObject(response);
			String link = URLDecoder.decode(json.getString("link"), "UTF-8");
			String remark = URLDecoder.decode(json.getString("remark"), "UTF-8");
			c_link.setText(link);
			c_remark.setText(remark);
			
			title = json.getString("title");
			title_long = json.getString("title_long");
			title_long = URLDecoder.decode(title_long, "UTF-8");
			content = json.getString("content");
			content = URLDecoder.decode(content, "UTF-8");
			content2 = json.getString("content2");
			content2 = URLDecoder.decode(content2, "UTF-8");
			name = json.getString("name");
			target = json.getString("target");
			target2 = json.getString("target2");
			img = json.getString("img");
			appid_qq = json.getString("appid_qq");
			appid_wx = json.getString("appid_wx");
			appkey_weibo = json.getString("appkey_weibo");
			user.setCookie("appid", appid_wx);
		} catch (JSONException e) {
		} catch (UnsupportedEncodingException e) {

		}

		// mTencent and api exist only after this runs; share clicks before the info reply
		// arrives find them null and ask the user to wait.
		mTencent = Tencent.createInstance(appid_qq,context.getApplicationContext());

		//互联微信
		api = WXAPIFactory.createWXAPI(context,appid_wx,true);
		api.registerApp(appid_wx);
		
		// This runs even when parsing failed, in which case img is still the empty string.
		GetBMP(img);
	}
	
	public void GetBMP(final String url){
		// The cache key is the MD5 of the URL, the same key DownLoad writes under, so an image
		// downloaded once is read from file on later calls.
		final String tag = MD5.Encode(url);
		new Thread(){
			public void run(){
				// This local bmp shadows the field. The result, which may be null, travels to the
				// handler inside the message Bundle.
				Bitmap bmp = fileUtils.getBitmapFromFile(tag);
				if (bmp == null) {
					bmp = DownLoad(url);
				}
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putParcelable("bitmap", bmp);
				msg.setData(b);
				msg.what = BMP;
				handler.sendMessage(msg);
			}
		}.start();
	}

	public Bitmap DownLoad(String url){
		String tag = MD5.Encode(url);
		try {
			// Connect and read timeouts are 30 s each, and redirects are followed. The stream is
			// written to the file cache first and then decoded from that file.
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream inputStream = conn.getInputStream();
			fileUtils.AddToFile(inputStream, tag);
			Bitmap bmp = fileUtils.getBitmapFromFile(tag);
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * INFO and BMP, together with -1 for a network error, are the message codes used by the
	 * handler. Handler() binds to the looper of the thread that constructs the fragment, so
	 * getInfo2 and the bmp assignment run on that thread.
	 */
	static final int INFO = 1;
	static final int BMP = 2;
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg){
			switch (msg.what) {
			case -1:
				user.NetError();
				break;
			case INFO:
				getInfo2();
				break;
			case BMP:
				Bundle b = msg.getData();
				Bitmap bmp = (Bitmap) b.get("bitmap");
				// The qualified name is needed because the local bmp hides the field.
				InviteInfoFragment.this.bmp = bmp;
				break;
				
			default:
				break;
			}
		}
	};

	private void Weixin(int scene){
		// api is null until getInfo2 has run.
		if (api == null) {
			user.Toast("请稍后");
			return;
		}
		if(!api.isWXAppInstalled()){//判断是否安装了微信
			user.Toast2("您还未安装微信客户端");
			return;
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = target2;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		// Scene 1 (timeline) uses title_long as its title and scene 0 uses title. Both scenes use
		// target2 and content2.
		if (scene == 1) {
			msg.title = title_long;
		}
		msg.description = content2;
		msg.setThumbImage(bmp);
		//构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds, as a string, serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = (scene == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);//发送给微信
	}
	
	/**
	 * Every callback is empty, so the outcome of QQ and Qzone shares is ignored.
	 */
	private class BaseUiListener implements IUiListener {

		public void onComplete(Object response) {

		}

		public void onError(UiError e){

		}

		public void onCancel(){

		}
	}

}
