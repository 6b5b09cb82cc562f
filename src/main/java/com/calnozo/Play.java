/*
 * Lazily created singleton that owns one MediaPlayer for short sounds and the call audio mode.
 * Each playback method calls stop() first, which stops and releases the current player, so a new
 * sound replaces the old one. Exceptions from creating or starting a player are caught and
 * dropped, so a failed sound simply stays silent. Only some paths set a volume above zero or the
 * music stream.
 */
package com.calnozo;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;

import com.brilatra.R;

public class Play {
	private static Play instance;
	MediaPlayer player;
	Context context;
	AudioManager audioManager;
	
	private Play(Context context) {
		this.context = context;
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}
	 
    /**
     * The context from the first call is kept for the life of the instance; contexts passed later
     * are ignored.
     */
    public static Play getInstance(Context context) {
		if(instance == null) {
			synchronized (Play.class) {
				instance = new Play(context);
			}
		}
	    return instance;
	}
    
    //无声播放
    public void PlayNoSound(){
    	stop();
    	try{
    		player = MediaPlayer.create(context, R.raw.ring);
        	player.setLooping(true);
        	player.setVolume(0, 0); // 设置音量
        	player.start();
    	}catch(Exception e){}	
    }
    
    //仅仅播放一次
    public void play2(){
    	stop();
    	try{
    		player = MediaPlayer.create(context, R.raw.ring);
        	player.setLooping(false);
        	player.setVolume(0, 0); // 设置音量
        	player.start();
    	}catch(Exception e){}	
    }
    
    
    public void play(int id){
    	stop();
    	try{
    		player = MediaPlayer.create(context, id);
    		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        	player.setLooping(false);
        	player.setVolume(1, 1); // 设置音量
        	player.start();
    	}catch(Exception e){}	
    }
    
    
    //切换到听筒模式
    public void changeToReceiver(){
    	// HONEYCOMB and newer use MODE_IN_COMMUNICATION; older versions fall back to MODE_IN_CALL.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);}
        else{audioManager.setMode(AudioManager.MODE_IN_CALL);}
    }
    
    //延迟播放
    public void playLow(final int id){
    	stop();
    	// The Handler binds to the calling thread's looper, so the caller needs one. stop() runs
    	// at once, but the new player is created 1500 ms later.
    	Handler handler=new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				try{
		    		player = MediaPlayer.create(context, id);
		    		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		        	player.setLooping(false);
		        	player.setVolume(10, 10); // 设置音量
		        	player.start();
		    	}catch(Exception e){}
			}
		}, 1500);
    }
    
    //播报
    public void Msg(String msg){
    	stop();
    	// Any other msg leaves id at 0, and the resulting failure is caught by the empty handler
    	// below.
    	int id = 0;
    	if(msg.equals("success")) id = R.raw.success;
    	if(msg.equals("lost")) id = R.raw.lost;
    	if(msg.equals("fail")) id = R.raw.fail;
    	
    	try{
    		player = MediaPlayer.create(context, id);
        	player.setLooping(false);
        	player.setVolume(0, 0); // 设置音量
        	player.start();
    	}catch(Exception e){}	
    }
    
    public void stop(){
    	try{
    		// Nulling player after release makes repeated stop calls harmless.
    		if (player != null) {  
                player.stop();  
                player.release();  
                player = null;
            } 
    	}catch(Exception e){}
    }

}
