/*
 * Shows the account settings screen. On creation it reads the session ids and binds the menu rows,
 * then starts two background jobs: one measures the cache directory, the other asks the server
 * whether a newer version code exists. Each worker thread stores its result in a field (size or
 * response) and posts a message code to handler, which runs Sized or check2 on the UI thread to
 * update the rows. Taps arrive through onClick, which opens help, document and account screens or
 * starts the confirm dialogs for clearing the cache and signing out. Sign-out and account deletion
 * both reset the App and cookie session values, then finish this screen and the main tabs once the
 * last cookie write reports completion.
 */
package com.brilatra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dialog.MsgDialog;
import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.my.MyActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Cookie;
import tools.Menu;
import tools.Title;
import tools.Update;
import tools.User;
import tools.myURL;

public class SettingsActivity extends MyActivity{
	Context context;
	/**
	 * Set to the newest instance in onCreate so other code can reach this screen statically.
	 */
	public static SettingsActivity SettingsActivity_2;
	
	/**
	 * Message codes posted by the worker threads and switched on in handler. Code -1 is also
	 * posted on a network failure, but handler has no case for it, so that message is ignored.
	 */
	static final int SIZE = 1;
	static final int CHECK = 2;
	static final int LOGOFF = 3;
	
	Title title;
	User user;
	Menu home_clear,home_update,home_contact,home_suggest,home_child,home_exit;
	int version_code = 0;
	String version_name = "";
	
	String uid = "";
	String sid = "";
	String response = "";
	/**
	 * Cache size in megabytes, written by the Size thread and then rounded in place by Sized.
	 */
	double size = 0; 
	String rom = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings);
		context = this;
		SettingsActivity_2 = this;
		user = new User(this);
		// The sid is read once here, and LogOff later sends this stored value rather than
		// rereading the cookie.
		sid = user.getSID();
		uid = user.getUID();
		initView();
		// Both calls return at once; their results come back later through handler.
		Size();
		check();
	}
	
	public void initView(){
		home_clear = (Menu)findViewById(R.id.home_clear);
		home_update = (Menu)findViewById(R.id.home_update);
		home_contact = (Menu)findViewById(R.id.home_contact);
		home_suggest = (Menu)findViewById(R.id.home_suggest);
		home_child = (Menu)findViewById(R.id.home_child);
		home_exit = (Menu)findViewById(R.id.home_exit);
	}
	
	/**
	 * The directory walk runs off the UI thread. The result is handed over through the size field
	 * and the SIZE message, so Sized touches views only on the handler's thread.
	 */
	public void Size(){
		new Thread(){
			public void run(){
				size = getDirSize(context.getCacheDir());
				handler.sendEmptyMessage(SIZE);
			}
		}.start();
	}

	public void Sized(){
		int grey = context.getResources().getColor(R.color.grey);
		// Example: 1.2345 becomes (int)(123.45 + 0.5) = 123, then 123 / 100.0 = 1.23.
		size = (int)(size*100+0.5)/(double)100; //保留两位小数
		// An empty cache (0) leaves the row's existing text untouched.
		if(size>0){
			home_clear.setText(size+"M",grey);
		}
	}
	
	public void onClick(View v){
		String gender = user.getCookie("gender");
		
		switch(v.getId()){
			case R.id.home_clear:
				Clear();
			break;
			case R.id.home_update:
				new Update(context).check();
			break;
			case R.id.home_child:
				context.startActivity(new Intent(context,ChildActivity.class));
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			break;
			case R.id.home_password:
				Forget();
			break;
			case R.id.home_suggest:
				context.startActivity(new Intent(context,Suggest.class));
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			break;
			case R.id.home_service:
				// Server-hosted pages open in the in-app Web screen through a url extra, except
				// the privacy page, which goes to an external ACTION_VIEW handler.
				String url_service = App.getServer()+"doc/service.jsp";
				Intent intent1 = new Intent(context,Web.class);
				Bundle bundle1 = new Bundle();
				bundle1.putString("url", url_service);
				intent1.putExtras(bundle1);
				context.startActivity(intent1);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			break;
			case R.id.home_privacy:
				String url_privacy = App.getServer()+"doc/privacy.jsp";
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url_privacy)));  
			break;
			case R.id.home_contact:
				Intent intent2 = new Intent(context,HelpActivity.class);
				Bundle bundle2 = new Bundle();
				bundle2.putString("page", "contact");
				intent2.putExtras(bundle2);
				context.startActivity(intent2);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			break;
			case R.id.home_us:
				String url = App.getServer()+"doc/about.jsp";
				Intent intent = new Intent(context,Web.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				intent.putExtras(bundle);
				context.startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			break;
			// This row opens CancelActivity with the privacy page url rather than calling
			// LogOffAsk.
			case R.id.log_off:
				String privacyUrl = App.getServer()+"doc/privacy.jsp";
				Intent cancel_intent = new Intent(context,CancelActivity.class);
				Bundle cancel_bundle = new Bundle();
				cancel_bundle.putString("url", privacyUrl);
				cancel_intent.putExtras(cancel_bundle);
				context.startActivity(cancel_intent);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			break;
			case R.id.home_exit:
				Exit();
			break;			
			case R.id.home_rule:
				String rule_url = App.getServer()+"doc/rule.jsp";
				Intent rule_intent = new Intent(context,Web.class);
				Bundle rule_bundle = new Bundle();
				rule_bundle.putString("url", rule_url);
				rule_intent.putExtras(rule_bundle);
				context.startActivity(rule_intent);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			break;
			case R.id.home_direct:
				String service_url = App.getServer()+"doc/service.jsp";
				Intent direct_intent = new Intent(context,DirectActivity.class);
				Bundle direct_bundle = new Bundle();
				direct_bundle.putString("url", service_url);
				direct_intent.putExtras(direct_bundle);
				context.startActivity(direct_intent);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			break;
			case R.id.home_error:
				int i = 1/0;
			break;			
		}
	}
	
	public void Forget(){
		Intent intent = new Intent(context,RegistPhoneActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("act", "password");
		intent.putExtras(bundle);
		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	}
	
	/**
	 * Only the "ok" answer deletes the cache; the size label is then blanked without being
	 * recomputed.
	 */
	public void Clear(){
		if(context==null)return;
		MsgDialog dialog = new MsgDialog(context,"温馨提示","确定清理缓存吗？","","取消","确定");
		dialog.listener = new MsgDialog.MsgDialogListener(){
			@Override
			public void Select(String answer) {
				if(answer.equals("ok")){
					clearCacheDir(context.getCacheDir());
					int grey = context.getResources().getColor(R.color.grey);
					home_clear.setText("",grey);
				}
			}			
		};
		dialog.show();
	}
	
    /**
     * Deletes depth first, removing children before their directory, because File.delete fails on
     * a non-empty directory. The directory passed in is removed as well, which here is the app
     * cache directory itself.
     */
    private void clearCacheDir(File dirFile) {
        if (dirFile.exists()) {
            File files[] = dirFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        clearCacheDir(file);
                    } else {
                        file.delete();
                    }
                }
            }
            dirFile.delete();
        }
    }
	
	/**
	 * Confirms account deletion; only "ok" goes on to the network call in LogOff.
	 */
	public void LogOffAsk(){
		if(context==null)return;
		MsgDialog dialog = new MsgDialog(context,"","注销后此账号将会被删除,所有资料将会被清空，确定要注销吗？","","取消","确定");
		dialog.listener = new MsgDialog.MsgDialogListener(){
			@Override
			public void Select(String answer) {
				if(answer.equals("ok")){
					LogOff();
				}
			}			
		};
		dialog.show();
	}
	
	/**
	 * Sends the stored sid to the log-off endpoint on a worker thread. Any reply other than the
	 * literal "error" counts as success and leads to LogOff2 via the LOGOFF message.
	 */
	public void LogOff(){
		new Thread(){
			public void run(){
				response = myURL.get(App.getServer()+"login/log.off.jsp?sid="+sid);
				if(response.equals("error")){
					handler.sendEmptyMessage(-1);				
				}else{
					handler.sendEmptyMessage(LOGOFF);
				}
			}
		}.start();
	}
	
	/**
	 * Clears the global and cookie session state. The callback is attached only to the last cookie
	 * write, so login_act is set and this screen and the main tabs are finished only after that
	 * write completes.
	 */
	public void LogOff2(){
		App.setUID("0");
		App.setSID("0");
		user.setCookie("sid",null);
		user.setCookie("uid",null);
		user.setCookie("role",null);
		user.setCookie("gender",null);
		user.setCookie("new_letter",null,new Cookie.CookieListener(){
			@Override
			public void complete() {
				user.setCookie("login_act","MainActivity");
				finish();
				if(MainTabs.MainTabs_2!=null)MainTabs.MainTabs_2.finish();
				user.Toast("您的账号已经注销");
			}
		});
	}
	
	/**
	 * Performs the same reset as LogOff2, but waits on the login_act write. It then stops the
	 * background services and the Mqtt connection, opens LoginActivity with act set to main, and
	 * finishes this screen and the main tabs.
	 */
	public void Exit2(){
		App.setUID("0");
		App.setSID("0");
		user.setCookie("sid",null);
		user.setCookie("uid",null);
		user.setCookie("role",null);
		user.setCookie("gender",null);
		user.setCookie("new_letter",null);
		user.setCookie("login_act","MainActivity",new Cookie.CookieListener(){
			@Override
			public void complete() {
				ServiceUtils.getInstance(context).ForceStopAllService();
				Mqtt.getInstance(context).close();
				Intent intent1 = new Intent(context,LoginActivity.class);
				Bundle bundle1 = new Bundle();
				bundle1.putString("act", "main");
				intent1.putExtras(bundle1);
				context.startActivity(intent1);
				overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				finish();
				if(MainTabs.MainTabs_2!=null)MainTabs.MainTabs_2.finish();	
			}
		});
	}
	
	public void Exit(){
		if(context==null)return;
		MsgDialog dialog = new MsgDialog(context,"","确定退出当前账号吗？","","取消","确定");
		dialog.listener = new MsgDialog.MsgDialogListener(){
			@Override
			public void Select(String answer) {
				if(answer.equals("ok")){
					Exit2();
				}
			}			
		};
		dialog.show();
	}
	
  // 获取文件大小（MB）
	 public static double getDirSize(File file) {
	        // Sums file lengths recursively in megabytes, and a missing path counts as 0. Example:
	        // a 1,572,864-byte file gives 1572864 / 1024 / 1024 = 1.5.
	        if (file.exists()) {
	            if (file.isDirectory()) {
	                File[] children = file.listFiles();
	                double size = 0;
	                for (File f : children)
	                    size += getDirSize(f);
	                return size;
	            } else {
	                double size = (double) file.length() / 1024 /1024;
	                return size;
	            }
	        } else {
	            return 0.0;
	        }
	  }

	  /**
	   * Reads the installed versionCode, which stays 0 if the lookup throws, and sends it to the
	   * update-check endpoint on a worker thread. The raw reply is left in response for check2.
	   */
	  public void check(){
			int code = 0;
			try {
	  			code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	  		} catch (Exception e) {}	
			// Copied into a final local so the anonymous thread can capture it.
			final int versionCode = code;
			
			new Thread() {
				public void run() {
					String url = App.getServer()+"update/check.jsp?version_code="+versionCode;
					response = myURL.get(url);
					if (response.equals("error")) {
						handler.sendEmptyMessage(-1);
					} else {
						handler.sendEmptyMessage(CHECK);
					}
				}
			}.start();
		}
	  
	  /**
	   * Expects JSON with an update key. A parse failure or a missing key leaves update empty, so
	   * the row turns red only when the server returns exactly yes.
	   */
	  public void check2(){
			String update = "";
			try {
				JSONObject json = new JSONObject(response);
				update = json.getString("update");
			} catch (JSONException e) {}
			if(update.equals("yes"))home_update.setText("发现新版本",Color.RED);
		}
	  
	  /**
	   * The no-argument Handler binds to the looper of the thread that creates the activity, so
	   * these cases run on the UI thread, where view updates are allowed.
	   */
	  Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case SIZE:
					Sized();
				    break;
				case CHECK:
					check2();
					break;
				case LOGOFF:
					LogOff2();
					break;
				}
			}
	  };
}
