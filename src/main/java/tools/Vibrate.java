/*
 * Keeps one shared Vibrator wrapper that plays a long alarm vibration or a short alert and tracks
 * the long one through a state string of "stop", "start" or "force-stop". Start records when its
 * pattern should finish so repeat calls during that time are ignored; Stop cancels and clears the
 * state; ForceStop blocks Start for one minute until a posted Handler task resets it. getInstance
 * keeps the first context it is given.
 */
package tools;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;

public class Vibrate {
	Context context;
	private Vibrator vibrator;
	public static Vibrate instance = null;
	String state="stop";
	/**
	 * Expected end of the current long vibration in epoch milliseconds, set by Start.
	 */
	long endTime=0;
	//获取单例
	public static Vibrate getInstance(Context context){
		if(instance ==null){
			synchronized(Vibrate.class){
				instance=new Vibrate(context);
			}
		}
		return instance;
	}
	//构造函数 创建触发器
	public Vibrate(Context _context){
		context=_context;
		vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
	}
	
	//停止触发器
	public void Stop(){
		if(vibrator!=null)	vibrator.cancel();
		state="stop";
	}
	
	//强制停止触发器，一分钟后恢复
	public void ForceStop(){
		// Acts only while a long vibration was started, and does not restart the one-minute block
		// if already forced.
		if(state.equals("stop")) return;
		if(state.equals("force-stop")) return;
		MyLog.show("用户执行强制停止震动");
		if(vibrator!=null)	vibrator.cancel();
		state="force-stop";
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one; after 60,000 ms Start may vibrate again.
		new Handler().postDelayed(new Runnable(){   
			public void run() {                   
				state="stop";
			}
		}, 1*60*1000);
	}
	
	//触发器震动 
	public void Start(){
		if(state.equals("start")) {
			// A repeat Start is ignored only while the previous pattern is still playing; once
			// endTime passes it vibrates again.
			if(vibrator.hasVibrator() && System.currentTimeMillis() < endTime){
				MyLog.show("已经震动了，现在拦截");
				return;
			}
		}
		if(state.equals("force-stop")){
			MyLog.show("用户停止震动");
			return;
		}	
		MyLog.show("开始震动了");
		// Alternating 1000ms off and on periods, 41 values starting with a delay, so about 41
		// seconds in all.
		long [] pattern = {1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,
				1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,
				1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,
				1000,1000,1000,1000,1000,1000,1000,1000,1000,1000,
				1000};  
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  
		    AudioAttributes attributes = new AudioAttributes.Builder()  
		            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)  
		            .setUsage(AudioAttributes.USAGE_ALARM).build();  
		    // Repeat index -1 plays the pattern once; from API 21 it is tagged with alarm usage.
		    vibrator.vibrate(pattern, -1,attributes);  
		} else {
			vibrator.vibrate(pattern, -1); //不重复
				
		}
		endTime=System.currentTimeMillis();
		// endTime becomes now plus 41 * 1000 = 41,000 ms.
		for(long p : pattern) endTime+=p;
		state="start";
	}
	
	
	//触发提示
	public void msg(){
		// Waits 200ms, vibrates 200, pauses 300, vibrates 200; it leaves state and endTime alone,
		// so Start neither blocks nor is blocked by it.
		long [] pattern = {200,200,300,200};  
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  
		    AudioAttributes attributes = new AudioAttributes.Builder()  
		            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)  
		            .setUsage(AudioAttributes.USAGE_ALARM).build();  
		    vibrator.vibrate(pattern, -1,attributes);  
		} else {
			vibrator.vibrate(pattern, -1); //不重复
				
		}
	}
}
