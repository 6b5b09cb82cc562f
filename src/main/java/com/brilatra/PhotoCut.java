/*
 * Handles cropping and saving either a profile head image or a cover image, chosen by the "type"
 * request value. The constructor fixes the crop aspect and output size. start sends the picture to
 * the system crop action with request code 101. The upload reply reaches Upload2 through
 * handler_upload as JSON, and when its check is "ok", HeadUpdate or CoverUpdate sends the image
 * url to the server on a background thread. handler then finishes the host activity with result 9
 * and the local image path in "pic". The context must be an Activity, because it is cast to one
 * for the window, the crop launch and the result.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dialog.Pop;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import tools.Alert;
import tools.App;
import tools.MyToast;
import tools.User;
import tools.myURL;

public class PhotoCut {

	/**
	 * HEAD and COVER are also the message codes that handler switches on.
	 */
	public final static int CUT = 1;
	public final static int UPLOAD = 2;
	public final static int HEAD = 3;
	public final static int COVER = 4;
	/**
	 * Static, so each new instance replaces it for all of them.
	 */
	public static File cacheDir;
	File file_temp;
	private String dir;
	Context context;
	User user;
	String type="";
	String response="";
	String sid="";
	String uid="";
	/**
	 * x and y are the crop aspect ratio; w and h are the output size in pixels.
	 */
	int x, y, w, h;

	public PhotoCut(Context context) {
		this.context = context;
		user=new User(context);
		uid=user.getUID2();
		sid=user.getSID2();
		cacheDir=user.CacheDir();
		type=user.Request("type");
		// A missing type falls back to head, which gives a square 1:1 crop at 240x240.
		if(type==null){ type="head"; }
		if(type.equals("head")){
			x=1; y=1;
			w=240; h=240;
		}
		if(type.equals("cover")){
			// The cover uses a 1000:618 aspect at full screen width. For example, 1080 px gives h
			// = 1080*618/1000 = 667, because integer division drops the .44.
			x=1000; y=618;
			WindowManager wm = ((Activity)context).getWindowManager();
		    DisplayMetrics dm = new DisplayMetrics();
		    wm.getDefaultDisplay().getMetrics(dm); 
			w=dm.widthPixels ;
			h=w*618/1000;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		    StrictMode.setVmPolicy(builder.build());
		}
		dir = Environment.getExternalStorageDirectory().toString();
		// By default the output is temp.jpg at the root of external storage, and return_url starts
		// as its path.
		file_temp = new File(dir, "temp.jpg");
		return_url=file_temp.getPath();
	}

	@SuppressWarnings("unused")
	private Uri uri;

	public void start(Activity activity, String path) {
		Log.e("--", "path:" + path);
		try {
			this.uri = Uri.fromFile(new File(path));
			// Clears any earlier crop output at the same path.
			if (file_temp.exists()) {
				file_temp.delete();
			}
			Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
        	intent.putExtra("aspectX", x);
        	intent.putExtra("aspectY", y);
        	intent.putExtra("outputX", w);
        	intent.putExtra("outputY", h);
            uri = Uri.parse("file://" + file_temp.getAbsolutePath());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            	intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			}

			// On R and later the output goes to a new timestamped .png in the public Pictures
			// folder. file_temp and return_url are replaced with it, so Head2 and Cover2 report
			// that file instead of temp.jpg.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				String path_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
				File file_photo = new File(path_dir, System.currentTimeMillis() + ".png");
				file_temp = file_photo;
				return_url = file_temp.getPath();
				Uri mPhotoUri = Uri.parse("file://" + file_photo.getAbsolutePath());
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
			} else {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + file_temp.getAbsolutePath()));
			}

            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // With return-data false, the crop writes the image to EXTRA_OUTPUT rather than
            // returning a bitmap in the result extras.
            intent.putExtra("return-data", false);
            intent.putExtra("path", file_temp.getPath());
            intent.putExtra("noFaceDetection", true);//去除人脸检测
            ((Activity) context).startActivityForResult(intent, 101);
		} catch (Exception e) {
			Alert.show(context, e.toString());
		}
	}

	/**
	 * Expects JSON with "url" and a URL-encoded "check". Malformed JSON or a missing key leaves
	 * check empty, which takes the error branch and shows the default message.
	 */
	public void Upload2(String xml){
		Pop.getInstance(context);
		Pop.close();
		String url="",check="";
		try{
			JSONObject json=new JSONObject(xml);
			url=json.getString("url");
			try{
				check=json.getString("check");
				check=URLDecoder.decode(check, "UTF-8");
			}catch(JSONException e){}
			catch(UnsupportedEncodingException ex){}
		}catch(JSONException e){
			
		}
		if(check.equals("ok")){
			if(type.equals("head")){
				HeadUpdate(url);
			}
			if(type.equals("cover")){
				CoverUpdate(url);
			}
		}
		else{
			// Every "error:" is removed, so "error:too small" shows as "too small".
			String str_msg=check.replaceAll("error:", "");
			if(str_msg.equals("")){ str_msg="图片不合格"; }
			Alert.show(context,str_msg);
		}
	}
	
	public void HeadUpdate(String url){
		Pop.getInstance(context).show("loading", "保存中");
		// Any reply other than "error" counts as saved and posts HEAD; CoverUpdate follows the
		// same pattern with COVER.
		final String update_url=App.getServer()+"home/head.update.jsp?sid="+sid+"&url="+url;
		new Thread(){
			public void run(){
				response=myURL.get(update_url);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);
				}
				else{
					handler.sendEmptyMessage(HEAD);
				}
			}
		}.start();
	}

	public void CoverUpdate(String url){
		Pop.getInstance(context).show("loading", "保存中");
		final String update_url=App.getServer()+"home/cover.update.jsp?sid="+sid+"&url="+url;
		new Thread(){
			public void run(){ 
				response=myURL.get(update_url);
				if(response.equals("error")){ 
					handler.sendEmptyMessage(-1); 
				}
				else{ 
					handler.sendEmptyMessage(COVER); 
				}
			}
		}.start();
	}
	
	/**
	 * Returns return_url, which after start is the same file that Cover2 reports through
	 * file_temp.
	 */
	public void Head2(){
		Pop.getInstance(context).dismiss();
		Intent intent = new Intent();
		intent.putExtra("pic",return_url);
		((Activity) context).setResult(9, intent);
		((Activity) context).finish();
	}
	
	public void Cover2(){
		Pop.getInstance(context).dismiss();
		Intent intent = new Intent();
		intent.putExtra("pic",file_temp.getPath());
		((Activity) context).setResult(9, intent);
		((Activity) context).finish();
	}
	

	/**
	 * -2 closes the popup and reports a rejected picture. -1 carries the server's JSON reply in
	 * obj and passes it to Upload2. Codes of 0 or above do nothing.
	 */
	Handler handler_upload = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == -2) {
				Pop.getInstance(context).cancel();
				Alert.show(context,"上传失败："+"图片不合格");
				return;
			}
			if (msg.what == -1) {
				String xml = msg.obj.toString();
				Upload2(xml);
			}
			if (msg.what >= 0) {
			}
		}
	};
	
	/**
	 * Handles the replies from HeadUpdate and CoverUpdate. -1 means the network could not be
	 * reached; HEAD and COVER finish the activity with the result.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				MyToast.show(context, "网络无法连接");
				Pop.getInstance(context);Pop.close();
				break;
			case HEAD:
				Head2();
				break;
			case COVER:
				Cover2();
				break;
			}
		}
	};
	
	/**
	 * Field initializers run before the constructor body, so the constructor's assignment replaces
	 * this empty value even though this line comes later.
	 */
	public String return_url = "";
}
