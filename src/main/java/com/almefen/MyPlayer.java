/*
 * Plays one MyVoice bubble at a time through a shared MediaPlayer and keeps that bubble's
 * countdown text current. Click chooses start, toggle or switch from the static index and voice.
 * Start marks the bubble playing, registers listeners and prepares a URL or the cached temp.wav on
 * a new thread. The prepared listener starts playback and a 100 ms timer whose ticks pass through
 * handler to Timer(), which shows the seconds left. Completion or Stop clears the UI and, on
 * another thread, releases the player, nulls the singleton and sets index to -1.
 */
package com.almefen;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import tools.App;
import tools.MyToast;
import tools.User;

public class MyPlayer extends MediaPlayer
{
	
	public static MyVoice voice;
	public static String voice_server;
	/**
	 * Index of the active bubble, -1 when none; it is static, so it outlives the released player.
	 */
	public static int index = -1; // 当前播放界面
	static final int PLAY=1;
	static final int TIMER=2;
	int length,pos=0,second=0;
	
	Context context;
	private static MyPlayer player;
	Timer timer = null;
	TimerTask task = null;

	public MyPlayer(Context c)
	{
		super();
		context = c;
		voice_server = App.getServerVoice();	
	}
	
	OnPreparedListener listener_prepare =new OnPreparedListener(){
		public void onPrepared(MediaPlayer mp)
		{
			Prepare();
		}
	};
	OnCompletionListener listener_complate = new OnCompletionListener()
	{
		public void onCompletion(MediaPlayer mp)
		{
			StopTry();
		}
	};
	
	/**
	 * With no timer and no task it creates and schedules both; if they already exist it cancels
	 * and nulls them and schedules nothing.
	 */
	public void StartTime()
	{
		if (timer == null)
		{
			timer = new Timer();
		}
		else
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
		if (task == null)
		{
			task = new TimerTask()
			{

				public void run()
				{
					handler.sendEmptyMessage(TIMER);
				}
			};
		}
		else
		{
			task.cancel();
			task = null;
		}
		if (timer != null && task!=null)
		{
			timer.schedule(task, 0, 100);
		}
	}
	public void StopTime()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if (task != null)
		{
			task.cancel();
			task = null;
		}
		if(voice!=null){
			voice.playing=false;
			voice.UI(length,index);
		}
	}
	public void Timer()
	{

		try
		{
			if (player!=null && player.isPlaying())
			{
				// Example: length 12 and position 4500 ms give pos 4, so the bubble shows 8''.
				pos = player.getCurrentPosition() / 1000;
				second = length - pos;
				voice.UI(second,index);
			}
		}
		catch (Exception e)
		{
			
		}
	}

	final Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case TIMER:
					Timer();
					break;
				case PLAY:
					
					break;
			}
		}
	};







	/**
	 * The same index toggles on m.playing; a different index resets the old bubble, marks the new
	 * one playing and starts it.
	 */
	public void Click(MyVoice m)
	{
		if (index == -1)
		{
			// 开始状态
			voice = m;
			index = m.index;
			StartTry();
		}
		else if (index == m.index)
		{
			// 当前状态
			voice = m;
			if (m.playing)
				StopTry();
			else
				StartTry();
		}
		else if (index != m.index)
		{
			// 切换状态
			voice.playing = false;
			voice.UI(-1,index);

			m.playing = true;
			m.UI(-1,m.index);

			StopUI(); // 当前停止

			voice = m;
			index = m.index;
			StartTry(); // 新开始
		}
	}

	public void StartTry()
	{
		try
		{
			Start();
		}
		catch (Exception e)
		{}
	}

	public void Start()
	{
		StartUI();
		initListener();
		new Thread(){
			public void run()
		{
			// Any url containing "temp" plays the cache file temp.wav instead of streaming.
			if (voice.url.indexOf("temp") == -1)
			{
				PlayURL();
			}
			else
			{
				PlayFile();
			}
		}}.start();
	}
	
	public void StartUI()
	{
		if (voice != null)
		{
			voice.playing = true;
			voice.UI(-1,index);
		}
	}
	public void Prepare()
	{
		if (player != null)
		{
			try
			{
				StartTime();
				voice.playing = true;
				player.start();
				// The duration is truncated to whole seconds, so 12500 ms gives 12.
				length = player.getDuration() / 1000;
				voice.length=length;
			}
			catch (Exception e)
			{}
		}
	}
	public void StopTry()
	{
		try
		{
			
			Stop();
		}
		catch (Exception e)
		{}
	}
	/**
	 * The UI is reset at once, while releasing happens on a worker thread, and index returns to -1
	 * there even when player is null.
	 */
	public void Stop()
	{
		StopUI();
		new Thread(){
			public void run()
			{
				try
				{
					if (player != null)
					{
						if(player.isPlaying())
							player.stop(); 
						player.reset();
						player.release();
						player = null;
					}
					index = -1;
				}
				catch (Exception e)
				{

				}
			}
		}.start();
		
	}
	public void StopUI()
	{	
		StopTime();
		second = 0;
		if (voice != null)
		{
			voice.playing = false;
			voice.UI(0,index);
		}
	}
	
	public static MyPlayer getInstance(Context c)
	{
		if (player == null)
			player = new MyPlayer(c);
		return player;
	}

	public void PlayURL()
	{
		try
		{
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			String url = voice.url;
			// Relative paths get the server prefix, so "a/b" becomes voice_server + "/a/b".
			if(url.indexOf("http")==-1)
			url = voice_server + "/" + voice.url;

			player.setDataSource(url);
			// prepare blocks this worker thread until the source is ready.
			player.prepare();
		}
		catch (Exception e)
		{}
	}
	public void PlayFile()
	{
		try
		{
			new User(context);
			String filePath = context.getCacheDir().getAbsolutePath() + "/";
			File file = new File(filePath,"temp.wav");
			
			FileInputStream is = new FileInputStream(file);
			player.setDataSource(is.getFD());
			player.prepare();
			player.start();
		}
		catch (Exception e)
		{
			MyToast.show(context,e.toString());
		}
	}
	
	public void initListener()
	{
		try
		{
			if (player != null)
			{	
				player.setOnPreparedListener(listener_prepare);
				player.setOnCompletionListener(listener_complate);
			}
			}
		catch (Exception e)
		{
		}
	}
}
