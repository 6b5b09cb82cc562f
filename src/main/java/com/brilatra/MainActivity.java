/*
 * Gates entry to the app behind a server "block check" and then a login check, moving to another
 * screen based on each reply. onCreate sends a first run to the consent dialog, an active chat to
 * ChatActivity, and otherwise calls Block(). Block() fetches the check reply on a worker thread
 * and posts BLOCK to the main-thread handler. Block2() then retries, switches server, leaves to
 * BlockActivity, or calls check(). check() sends device and version details, and Enter() opens
 * MainTabs with that reply. Worker threads and the handler share the response, response_check,
 * server, url and state fields, so each result is read only after its message arrives.
 */
package com.brilatra;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.chat.ChatActivity;
import com.chat.ChatService;
import com.dialog.FirstDialog;
import com.calnozo.Mqtt;
import com.like.im.ServiceUtils;
import com.server.Server;
import com.renmetix.Rom;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import tools.App;
import tools.Config;
import tools.Cookie;
import tools.MyLog;
import tools.User;
import tools.myURL;

public class MainActivity extends Activity {

	Context context;
	User user;
	/**
	 * Static reference to the latest instance, set in onCreate before the brought-to-front check
	 * can finish it.
	 */
	public static MainActivity MainActivity;

	/**
	 * Message codes for the handler below, one per kind of background result or tick.
	 */
	final static int BLOCK=1;
	final static int CHECK=2;
	final static int TIMER=3;
	final static int SERVER=4;
	
	/**
	 * Written by Block()'s worker thread and read by Block2, by Leave (passed on to BlockActivity)
	 * and by the "call" button.
	 */
	String response="";
	String response_check="";
	/**
	 * Host found by Server()'s worker thread, applied in Server2.
	 */
	String server="";
	String url="";
	String uid="";
	
	int version_code=0;
	String version_name="";
	
	Timer timer=null;
	/**
	 * Countdown shown by Timer(): it starts at 3, drops by one each tick and is clamped at 0.
	 */
	int second=3;
	TextView c_second;
	View c_retry;

	/**
	 * Loaded from the "state" cookie in onCreate and set to "ok" by check()'s worker thread; Enter
	 * only proceeds on "ok". Block2 parses into its own local variable, so it never changes this
	 * field.
	 */
	String state="";
	public String leave="leave";
	long start_second;
	/**
	 * Epoch second of the last Block() fired by BlockTime; starting at 0 lets the first throttled
	 * call run at once.
	 */
	long block_second=0;
	
	@Override public void onCreate(Bundle savedInstanceStateBundle){
		super.onCreate(savedInstanceStateBundle);
        setContentView(R.layout.main);

        context=this;
        user=new User(this);
        user.setFID();
        MainActivity=this;
        
        int i=getIntent().getFlags();
        // A launch that only brings an existing task to the front closes this new instance,
        // leaving the running one in place.
        if((i&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0){
        	finish();
        	return;
        }
        
        uid=user.getUID2();	
        
        c_retry=findViewById(R.id.c_retry);
        
        
        String first=user.getCookie("first");
        // No "first" cookie means consent was never given; Block() then runs only from the
        // dialog's "ok" path.
        if(first==null){
        	first();
        	return;
        }
        state=user.getCookie("state");
        if(state==null)state="";
        
        start_second=System.currentTimeMillis()/1000;
        
        // An ongoing chat skips both checks and opens ChatActivity without finishing this screen.
        if(ChatService.state.equals("chat")){
        	Chat();return;
        }
        if(state.equals("block")){
            // With a saved "block" state the screen finishes but still runs Block(); the
            // isFinishing guards in Block2 and BlockTime stop any re-polling.
            finish();Block();
        }else{
        	// c_second is only looked up on this path, and Timer() depends on it.
        	c_second=(TextView)findViewById(R.id.c_second);
        	getVersion();
        	Block();	
        }

	}
	
	@Override public void onStart() {
		super.onStart();

	}

	
	
	public void Temp(){
		Intent intent2=new Intent(context,ShieldAddActivity.class);
		Bundle bundle2=new Bundle();
		bundle2.putString("id","1001");
		bundle2.putString("uid","10117");
        bundle2.putString("nick2","康熙");
        bundle2.putString("trade","brilatra-1001-1629887732029");
        bundle2.putString("act","cut");
		intent2.putExtras(bundle2);
		context.startActivity(intent2);
		overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);	
	}
	
	/**
	 * The dialog can't be dismissed by back or an outside touch. "cancel" closes the activity, and
	 * "ok" starts Block() only in the completion callback of the saved "first" cookie.
	 */
	public void first(){
		FirstDialog dialog=new FirstDialog(context,"平台协议及隐私政策","暂不使用","同意");
        dialog.listener=new FirstDialog.FirstDialogListener(){
        	public void Select(String value){
        		if(value.equals("cancel")){
        			finish();
        		}
        		if(value.equals("ok")){
        			user.setCookie("first","ok",new Cookie.CookieListener(){
		        		public void complete(){
		        			Block();
		        		}
        			});
        		}
        	}	
        };
        dialog.setBackAble(false);
        dialog.setTouch(false);
        dialog.show();	
		
	}
	
	
	
	public void Float(){
		startDevelopmentActivity();
	}

    private void startDevelopmentActivity(){
         Intent intent = new Intent();
         intent.setAction(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
         startActivity(intent);
    }	
	
	/**
	 * Returns "0" when the property is absent, empty or can't be read.
	 */
	public static String getHarmonyVersion() {
		
	    String BUILD_VERSION_HARMONY = "hw_sc.build.platform.version";
	    String version = getProp(BUILD_VERSION_HARMONY, "0");
	    return version;
	}

	/* 获取系统属性值 */
	private static String getProp(String property, String defaultValue){
	    String value = defaultValue;
	    try {
	        // Reached through reflection; a static method ignores the receiver passed to invoke.
	        // Any Throwable leaves defaultValue in place.
	        Class<?> clz = Class.forName("android.os.SystemProperties");
	        Method method = clz.getDeclaredMethod("get", String.class);
	        value = (String)method.invoke(clz, property);
	        if (TextUtils.isEmpty(value)){
	            value = defaultValue;
	        }
	    } catch (Throwable e) {
	        e.printStackTrace();
	    }
	    return value;
	}
	
	
	
	
	
	

	/**
	 * A "child" cookie of "yes" opens ChildActivity with no server call; null, "null" and "" all
	 * count as "no". Otherwise the URL carries the android id twice (android_id and aid) plus a
	 * millisecond timestamp t, so each request URL differs.
	 */
	public void Block(){
		String child=user.getCookie("child");
        if(child==null)child="no";
        if(child.equals("null")||child.equals(""))child="no";
        if(child.equals("yes")){
       		Intent intent=new Intent(context,ChildActivity.class);
       		context.startActivity(intent);
       		overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
       		return;
        }

        getVersion();
		String channel=user.getChannel(); 
		String aid=user.getAid();
		String net_type=NetType(context);
		
 		url=App.getServer()+"block/check.jsp?sid="+user.getSID2()+"&uid="+user.getUID2()+"&version_code="+version_code+"&version_name="+version_name+"&android_id="+aid+"&channel="+channel+"&net_type="+net_type+"&aid="+aid;
		url+="&t="+System.currentTimeMillis();
		MyLog.show("res:server-"+App.getServer());
		MyLog.show("res:server-"+url);
		MyLog.show("res:server-MainActivity里的"+url);
		
		Thread thread=new Thread(){
			public void run(){
				// The reply is stored before the message is sent, so Block2 reads this request's
				// reply.
				response=myURL.get(url);
				handler.sendEmptyMessage(BLOCK);
			}
		};
		thread.start();
	}
	
	
	/**
	 * True only when an active network reports itself connected; a null manager or no active
	 * network gives false.
	 */
	public boolean isNetworkAvailable(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm != null) {
	        NetworkInfo info = cm.getActiveNetworkInfo();
	        if (info != null && info.isConnected()) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Handles the block/check.jsp reply. Outcomes are retry, server switch, stop, proceed to
	 * check(), leave, or poll again in 2 s while this screen is not finished.
	 */
	public void Block2(){
		MyLog.show("res:"+response);
		// "error" marks a failed request. Without a network the code asks for the permission and
		// retries through the throttle; with one it looks up another server.
		if(response.equals("error")){
			
			if(!isNetworkAvailable(context)){
				MyLog.show("res:没有网络");
				ActivityCompat.requestPermissions((Activity) context,new String[]{Manifest.permission.ACCESS_NETWORK_STATE},1);
				BlockTime();	
			}else{
				
			   Server();
			}

			return;
		}
		String state="";
		try{
			JSONObject object=new JSONObject(response);
			
			state=object.getString("state");
			
			if(object.has("payid")){
				int payid=object.getInt("payid");
				MyLog.show("payid:"+payid);
				// A payid of -1 stops here: no leave, no check and no further polling.
				if(payid==-1)return;
			}
			
		}catch(JSONException e){
			// After an unparsable reply, only the server lookup runs; a reply that asks to exit
			// still leaves below.
			if(response.indexOf("exit")==-1){
				Server();
				return;
			}
		}
		
		if(state.equals("ok")){
			MyLog.show("res:ok");
			// check() starts only once the "ok" state is saved.
			user.setCookie("state","ok",new Cookie.CookieListener(){
	    		public void complete(){
	    		   check();
	    		}
			});
			return;
		}

		// Any reply containing "exit", valid JSON or not, takes the leave path.
		if(response.indexOf("exit")!=-1){
		    Leave();
		    return; 
		}
		
		// A finished screen (the block state path) polls no more.
		if(isFinishing())return;
		// Polls again after 2000 ms on this thread's looper, bypassing BlockTime's 3-second
		// throttle.
		Handler handler=new Handler();
		handler.postDelayed(new Runnable(){
			public void run(){
		         Block();	
			}
		},2000);
		
	}
	
	
	public void Server(){
	    // The server lookup runs off the main thread, and its result comes back as SERVER.
	    Thread thread=new Thread(){
			public void run(){
				server=Server.start();
				handler.sendEmptyMessage(SERVER);
			}
		};
		thread.start();
	}

	public void Server2(){
	    MyLog.show("res:最终结果是:"+server);
	    // Every later URL built from App.getServer() now uses this host; the check is then retried
	    // through the throttle.
	    App.setServer(server);
        BlockTime();
	}

	public void RetryShow(){
		c_retry.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Allows at most one Block() every 3 seconds. With a last run at 100 and now 101, n=1, so a
	 * retry is queued in 500 ms; at 103, n=3, so Block() runs and block_second becomes 103.
	 */
	public void BlockTime(){
		if(isFinishing())return;
		long s=System.currentTimeMillis()/1000;
		long n=s-block_second;
		if(n>=3){
			Block();
			MyLog.show("block-3秒一次，n="+n);
			block_second=s;	
			
			
		}else{
			MyLog.show("block-速度太快，n="+n);
			Run(runnable_block,500);
		}

		
	}
	
	
    public void Run(Runnable runnable, long delayMillis){
        // Clearing the pending runnable_block first keeps only one retry queued, however often
        // BlockTime is called.
        getHandler().removeCallbacks(runnable_block);
        getHandler().postDelayed(runnable, delayMillis);
    }	
    
    public Handler handler2;
    
    /**
     * Lazily creates a handler on the main looper for Run().
     */
    public Handler getHandler(){
        if (handler2 == null){
            synchronized (Handler.class) {
                handler2 = new Handler(Looper.getMainLooper());
            }
        }
        return handler2;
    }	
	
	
	int n=0;
	
    Runnable runnable_block=new Runnable(){
		public void run(){
            BlockTime();
		}
	};
	
	
	public void Retry(){
		
		// Asks for the network-state permission, then retries through the throttle.
		ActivityCompat.requestPermissions((Activity) context,new String[]{Manifest.permission.ACCESS_NETWORK_STATE},1);
		BlockTime();	
	}
	
	public void Chat(){
		Intent intent=new Intent(context,ChatActivity.class);
		Bundle bundle=new Bundle();

		context.startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	}
	
	/**
	 * The TimerTask fires every second from the start on the timer's own thread and posts TIMER,
	 * so the view is updated on the main thread.
	 */
	public void StartTimer(){
		timer=new Timer();
		TimerTask task=new TimerTask(){
		    public void run() {
				handler.sendEmptyMessage(TIMER);
		    }
		};
		timer.schedule(task,0,1000);		
	}
	
	/**
	 * From 3, the label shows 2, 1, 0 and then stays at 0.
	 */
	public void Timer(){
		second--;
		if(second<0)second=0;
		c_second.setText("跳过("+second+")");
	}

	/**
	 * Services are stopped and the role and gender cookies cleared first. BlockActivity opens only
	 * after the new_letter cookie is cleared and Mqtt is closed, and receives the raw check reply.
	 */
	public void Leave(){
		ServiceUtils.getInstance(context).ForceStopAllService();
	    user.setCookie("role",null);
	    user.setCookie("gender",null);
	    user.setCookie("new_letter",null,new Cookie.CookieListener(){
    		public void complete(){
     		   Mqtt.getInstance(context).close();
			   Intent intent=new Intent(context,BlockActivity.class);
			   Bundle bundle=new Bundle();
			   bundle.putString("state","block");
			   bundle.putString("str",response);
			   intent.putExtras(bundle);
    		   context.startActivity(intent);
			   overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
			   finish();	
    		}
	    });

	}
	
	/**
	 * Passes the login-check reply to MainTabs as "data".
	 */
	public void Enter(){
		if(state.equals("ok")){
        	Intent intent=new Intent(context,MainTabs.class);
        	Bundle bundle=new Bundle();

        	bundle.putString("data",response_check);
        	intent.putExtras(bundle);
        	context.startActivity(intent);	
        	overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
        	finish();
		}		
	}
	
	public void onClick(View v){
		switch(v.getId()){
			case R.id.call:
	        	Intent intent=new Intent(context,MainTabs.class);
	        	Bundle bundle=new Bundle();
	        	// This button passes the block-check reply, not the login-check reply.
	        	bundle.putString("data",response);
	        	intent.putExtras(bundle);
	        	context.startActivity(intent);	
	        	overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
	        	finish();
				break;
			case R.id.root:
			case R.id.c_second:
				BlockTime();
				break;
			case R.id.c_retry:
	            Retry();
	            break;
			case R.id.btn_float:
				Float();
				break;

		}
	}
	
	
	public void check(){
		// device_id, sim_serial and mac are never filled and are sent empty; time1 records when
		// the check began.
		time1=System.currentTimeMillis()/1000;
		
		String device_id="";
		String sim_serial="";
		String android_id="";
		String build_serial="";
		String mac="";
		
		String network="";
		String brand="";
		String product="";
		String release="";
		
		String channel=user.getChannel();
        
   		String packageName=context.getPackageName();
   		
        // any failure leaves the remaining device fields empty
        try{
            brand=Build.BRAND.toLowerCase();
        	release=Build.VERSION.RELEASE;
        	product=Build.PRODUCT;
        	channel=user.getChannel();
        	build_serial=Build.SERIAL;
            TelephonyManager phone=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            network=phone.getNetworkOperatorName();
            if(network==null)network="";
        }catch(SecurityException e){
        }catch(Exception ex){
        	MyLog.show("res:check-error:"+ex.toString());
        }
        
        try{
        	// The encoded operator name has each "%" replaced by "@" when it is put in the URL.
        	network=URLEncoder.encode(network,"UTF-8");
        }catch(UnsupportedEncodingException e){
        }
        
        android_id=user.getAid();
        getVersion();
   	    
	   url=App.getServer()+"login/check.jsp?uid="+uid+"&version_code="+version_code+"&version_name="+version_name+"&product="+product+"&device_id="+device_id+"&sim_serial="+sim_serial+"&network="+network.replaceAll("%","@")+"&android_id="+android_id+"&build_serial="+build_serial+"&mac="+mac+"&channel="+channel+"&brand="+brand+"&version="+release+"&rom="+(new Rom()).rom+"&appid="+packageName;
	   // Config parameters, the Harmony version and Build.DISPLAY are appended after the base
	   // query.
	   url+=Config.getInstance(context).getParams();
	   String harmony=getHarmonyVersion();
	   url+="&harmony="+harmony;
	   String display=Build.DISPLAY;
	   url+="&display="+display;
	   MyLog.show("res:"+url);
	   
	   
		Thread thread=new Thread(){
			public void run(){
				response_check=myURL.get3(url);
				MyLog.show("res:response_check:"+response_check);
				
				// The state becomes "ok" whatever the reply, so Enter always proceeds once CHECK
				// arrives.
				state="ok";
				handler.sendEmptyMessage(CHECK);
			}
		};
		thread.start();
			
	}

	public void checked(){
		Enter();
	}
	
	/**
	 * On any failure the previous values stay (0 and "" at first).
	 */
	public void getVersion(){
        try{
            PackageManager pm=context.getPackageManager();
            PackageInfo pinfo=pm.getPackageInfo(context.getPackageName(),0);
            version_code=pinfo.versionCode;
            version_name=pinfo.versionName;	
        }catch(Exception e){
        }
   	    
	}
	
	/**
	 * Created while the activity is built on the main thread, so every result handler and screen
	 * change runs there.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message m){
			switch(m.what){
			    case -1:
			    	user.NetError();
			    	break;
			    case BLOCK:
			    	Block2();
			    	break;
			    case CHECK:
			    	checked();
			    	break;
			    case TIMER:
			    	Timer();
			    	break;
			    case SERVER:
			    	Server2();
			    	break;
			}      
		}
	};
	
	long time1;long time2;

	// the network type is always reported as "mobile"
	public String NetType(Context context){
		return "mobile";
	}
}
