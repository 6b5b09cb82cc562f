/*
 * Records microphone audio into a cache file while the dialog is open and reports the recorded
 * length to a VoiceListener. Showing the dialog runs onCreate, which vibrates briefly and starts
 * the MediaRecorder. A Timer counts elapsed seconds through the handler, while a runnable that
 * reposts itself redraws the mic level image every 200 ms. The caller feeds finger positions to
 * move(), where hovering over box1 arms deletion, and calls stop() to end the recording and either
 * discard it or measure it. dismiss() always releases the recorder, which also ends the level
 * loop.
 */
package com.dialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatra.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import tools.Say;
import tools.User;

public class VoiceDialog extends SafeDialog {
	/**
	 * Timer ticks run on a background thread; posting what=1 here makes showTime run on the
	 * handler's thread, and stop() later reads the tick counter second2.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showTime();
				break;
			}
			super.handleMessage(msg);
		}
	};
	Timer timer;
	TimerTask task;
	
	Context context=null;
	User user;	
	LayoutInflater inflater;
	MediaRecorder mRecorder;
	
	int second=0;
	int second2=0;
    int minute ;
    boolean recording = false;
    File cacheDir;
    static File soundFile;
	/**
	 * Set by move() while the finger is over box1; stop() then drops the recording.
	 */
	boolean delete = false;
	
	TextView text;
	LinearLayout box1,box2;
	ImageView mic;
	
	/**
	 * Raw amplitude is divided by BASE before the decibel conversion. MAX is the top of the
	 * 14-step image scale and grows to the largest decibel value seen.
	 */
	private int BASE = 600;
	private int SPACE = 200;// mic level refresh interval in ms
	private int MAX = 30;
    VoiceListener listener;
    
	public interface VoiceListener {
		public void finish(int second);
	}	
		
	public VoiceDialog(Context context,VoiceListener listener){
		super(context,R.style.Dialog); // dialog style
    	this.context = context;
		inflater = LayoutInflater.from(context);
    	this.listener = listener;
	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_dialog);
        
        text = (TextView)findViewById(R.id.voice_text);
        mic = (ImageView)findViewById(R.id.voice_mic);
    	box1 = (LinearLayout)findViewById(R.id.voice_box1);
    	box2 = (LinearLayout)findViewById(R.id.voice_box2);
    	
    	Vibrate();
    	user = new User(context);
    	cacheDir = user.CacheDir();
        StartRecord();
        
    	box1.setVisibility(View.VISIBLE);
    	box2.setVisibility(View.GONE);
    }
    
	public void Vibrate(){
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
	}
    
    public void StartRecord(){
		try {
			recording = true;
        	minute = 0;
        	second=0;

			soundFile = new File(cacheDir, "local_record.amr");
			// Deleting any earlier file means the duration measured in stop() belongs only to this
			// recording.
			if(soundFile.exists()) soundFile.delete();// start from a fresh file

			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mRecorder.setOutputFile(soundFile.getAbsolutePath());
			mRecorder.setAudioSamplingRate(44100);
			mRecorder.setAudioEncodingBitRate(16);
			
			// prepare() must come after all the setters and before start().
			mRecorder.prepare();
			mRecorder.start();
			
			updateMicStatus();
			StartTime();

		} catch (Exception e) {
			// If setup throws before start, the error is shown as a toast and logged, and neither
			// the level loop nor the timer is started.
			user.Toast(e.toString());
			user.Log("------------"+e.toString());
		}		
    }
    
    public void StartTime(){
    	second2=0;
    	if(timer==null){
    		timer = new Timer();
    	}
    	if(task!=null){
    		task.cancel();
    	}
 	   	if(task==null){
			task = new TimerTask() {
			    @Override
			    public void run() {
					Message message = new Message();
				    message.what = 1;
				    handler.sendMessage(message);
			    }
			};
 	   	}

		if((timer != null) && (task != null)){
			// The first tick comes after 10 ms and then one arrives each second, so second2 tracks
			// whole seconds recorded.
			timer.schedule(task, 10, 1000);
	   	}
    }
    
	public void showTime(){
		second2++;
	}
	
    public void StopTime(){
    	if(timer!=null){
			timer.cancel();
			// Nulling both lets the next StartTime build a new Timer and task, because a cancelled
			// java.util.Timer cannot schedule again.
			timer = null;
    	}
    	if(task!=null){
    		task.cancel();
			task = null;
    	}
    }
    
    public void Cancel(){
    	StopTime();
    	StopRecord();
    	dismiss();
    	Say.show(context, "info", "请允许程序的录音权限 重新录制");
    }
    
    public void stop(){
    	StopTime();
    	StopRecord();
    	dismiss();
    	// When deletion is armed, the recording is dropped with no callback and no message.
    	if(delete) return;

    	MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(new FileInputStream(soundFile).getFD());
			mp.prepare();
		} catch (Exception e) {
		}
		second = mp.getDuration()/1000;
    	
    	// Two clocks are used here. If the timer ticks (second2) are 0 or 1, the too-short message
    	// is shown. Otherwise a file duration of 0 is treated as a failed recording, and any other
    	// duration reaches finish in whole seconds, e.g. 3500 ms gives 3.
    	if((second2<=1)&&(user!=null)){
    		Say.show(context, "info", "录音时间太短 请重新录制");
    	}
    	if(second2>1){
    		if(second==0){
    			if(user!=null) Say.show(context, "info", "录音失败，请开启手机的录音权限");
        		StopRecord();
    		}
    		else {
    			listener.finish(second);
    		}
    	}
    }
    
    public void move(int x,int y){
    	if((box1==null)||(box2==null)) return;
		int[] location = new int[2];
		box1.getLocationOnScreen(location);	
		int view_width = box1.getMeasuredWidth();
		int view_height = box1.getMeasuredHeight();	
		int startx = location[0];
		int starty = location[1];
		
		int space = 10;
    	// Hit test with a 10 px margin around box1's on-screen bounds. With box1 at (100, 500) and
    	// size 200x80, a point with x 90..310 and y 490..590 swaps box1 for box2 and arms
    	// deletion; leaving that area disarms it.
    	if((x>=startx-space) && (x<=startx+view_width+space) &&
       	 (y>=starty-space) && (y<=starty+view_height+space)){
    		box1.setVisibility(View.GONE);
    		box2.setVisibility(View.VISIBLE);
    		delete = true;
    	}
    	else {
    		box1.setVisibility(View.VISIBLE);
    		box2.setVisibility(View.GONE);
    		delete = false;
    	}
    }

    public void StopRecord(){
	    try {
	        // The null check makes repeated calls harmless; stop() reaches this both directly and
	        // through dismiss().
	        if (mRecorder == null)
	            return;
	        try {
	            // MediaRecorder.stop() throws if no audio was captured, so it is isolated to make
	            // sure reset and release still run.
	            mRecorder.stop();
	        } catch (Exception e) {
	        }
	        mRecorder.reset();
	        mRecorder.release();
	        mRecorder = null;
	    } catch (Exception e) {
	    }
    }
    
	@Override
	public void dismiss() {
		super.dismiss();
		// Releasing here frees the microphone on every close path, and nulling mRecorder ends the
		// level loop at its next run.
		StopRecord();
	}    
    
	private void updateMicStatus() {
		if (mRecorder != null){
		    int ratio = 1;
		    try {
		    	// Example: amplitude 6000 / 600 gives ratio 10, so db is 20. With MAX 30 the step
		    	// is 20/(30/14) ≈ 9.3, which truncates to 9; adding 1 selects drawable
		    	// voice_mic_10. Silence gives db 0 and image 1.
		    	ratio = mRecorder.getMaxAmplitude() / BASE;
		    } catch (Exception e) {}
		    int db = 0;// decibels
		    if (ratio > 1)
		    	db = (int) (20 * Math.log10(ratio));
	
		    // Reposting only while mRecorder is non-null keeps the 200 ms refresh running exactly
		    // as long as the recording.
		    handler.postDelayed(mUpdateMicStatusTimer, SPACE);
		    if(db>MAX) MAX = db;
		    int z = (int) (db/(MAX/14f)) + 1;
		    
		    if(z>14) z = 14;
		    	    
			String package_name = context.getApplicationInfo().packageName; 
			int resId = context.getResources().getIdentifier("voice_mic_"+z, "drawable", package_name);
			mic.setImageResource(resId);
		}
	}

	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};    
    
}
