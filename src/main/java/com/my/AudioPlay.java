/*
 * A clickable speaker bubble made of a left piece, a body and an animated icon, all of which
 * switch between on and off images. A click plays the cached file or downloads the clip from the
 * URL on a background thread, plays it and caches it, and a second click stops it. SetURL or
 * SetFile must be called before the first click. Each Play creates a new MediaPlayer, and Stop,
 * whether it comes from a click or the end of the clip, releases it.
 */
package com.my;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilatra.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 录音喇叭
 */
public class AudioPlay extends RelativeLayout {

	private RelativeLayout audio;
	private ImageView audio_play;
	private ImageView audio_left;

	public Context context;
	private MediaPlayer player;

	private View audio_body;
	private boolean playing;

	private String url;
	public boolean start;
	public File file;
	/**
	 * Static, and reassigned by every constructor, so all instances share the folder that was set
	 * last.
	 */
	public static File cacheDir;
	public File temp;
	public boolean downloaded;

	public AudioPlay(Context context) {
		this(context, null);

	}

	public void initCacheDir() {
		// 判断sd卡是否存在
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					"brilatra");
		} else {
			// The constructor sets context before calling this.
			cacheDir = this.context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public void SetFile(String path) {
		file = new File(path);
	}

	public void SetURL(String path) {
		this.url = path;
		String name = path.substring(path.lastIndexOf("/") + 1);
		// The cache name is the text after the last slash, e.g. /voice/123 gives cacheDir/123.
		file = new File(cacheDir, name);
	}

	public AudioPlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater mInflater = LayoutInflater.from(context);
		View item = mInflater.inflate(R.layout.audio_play, this, true);
		// Must run before SetURL, which builds file inside cacheDir.
		initCacheDir();

		playing = false;

		audio = (RelativeLayout) findViewById(R.id.audio);
		audio_left = (ImageView) findViewById(R.id.audio_left);
		audio_play = (ImageView) findViewById(R.id.audio_play);
		audio_body = (View) findViewById(R.id.audio_body);

		initClickListener();
	}

	public void initClickListener() {
		OnClickListener listener = null;
		listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.audio) {
					if (!playing) {
						Play();
					} else {
						Stop();
					}
				}
			}
		};

		audio.setOnClickListener(listener);
	}

	// 从URL中获取IS
	private InputStream getDataFromURL(Context context, String strUrl)
			throws Exception {
		URLConnection urlConnection = new URL(strUrl).openConnection();
		// Connecting and each read give up after 30 seconds, and the timeout is thrown to
		// Download.
		urlConnection.setConnectTimeout(30000);
		urlConnection.setReadTimeout(30000);
		InputStream inputStream = urlConnection.getInputStream();
		return inputStream;
	}

	// 播放
	private void Play() {
		// 设置图标
		audio_left.setImageResource(R.drawable.audio_left_on);
		audio_body.setBackgroundResource(R.drawable.audio_body_on);
		audio_play.setImageResource(R.anim.audio_play);
		AnimationDrawable aDrawable = (AnimationDrawable) audio_play
				.getDrawable();
		aDrawable.start();

		playing = true;

		// 下载或播放音频
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer player) {
				Stop();

			}
		});
		// A cached file is played at once; otherwise the download runs on a new thread, away from
		// the UI thread.
		if (file.exists()) { // 已经下载完毕
			PlayFile();
			Log.i("file", "you a");
		} else { // 后台下载
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						Download();
						Log.i("file", "meiyou");
					} catch (Exception e) {
						// Errors are only printed, so playing stays true until the next click
						// calls Stop.
						e.printStackTrace();
					}
				}
			};
			new Thread(runnable).start();
		}

	}

	// 下载音频文件
	public void Download() throws Exception {

		start = false;
		InputStream inputStream = getDataFromURL(context, url);

		// Every download writes its own temp file, so downloads running at the same time keep
		// their data apart.
		temp = File.createTempFile("temp", ".dat", cacheDir);
		// createTempFile has just made the file, so it is deleted here and recreated empty by the
		// stream below.
		if (temp.exists()) {
			temp.delete();
		}

		FileOutputStream outputStream = new FileOutputStream(temp);
		byte[] buffer = new byte[10 * 1024]; // 每次读取大小
		int count = 0;
		int length = 0;
		while ((length = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, length);
			count += length;
			// Integer division: the flag turns true after the first full 10 KB read, since 10240 /
			// 1024 = 10.
			if (count / 1024 >= 10) {
				start = true;
			}
		}
		inputStream.close();
		outputStream.close();
		// Playback starts only after the whole stream has been saved, on this worker thread, using
		// the player Play created.
		PlayTemp();
		// 复制缓存文件到实际文件名
		CopyFile();
		temp.delete();

	}

	// 复制缓存文件
	public void CopyFile() {
		InputStream in;
		try {
			// Overwrites file with the temp bytes in 1 KB chunks; an IO error is printed and the
			// copy stops.
			OutputStream out = new FileOutputStream(file);
			in = new FileInputStream(temp);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer, 0, 1024)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// 播放缓存文件
	public void PlayTemp() {
		try {
			FileInputStream fis = new FileInputStream(temp);
			// Prepares synchronously from the file descriptor; any failure is ignored and nothing
			// plays.
			player.setDataSource(fis.getFD());
			player.prepare();
			player.start();

		} catch (Exception e) {

		}
	}

	// 播放文件
	public void PlayFile() {
		try {
			FileInputStream fis = new FileInputStream(file);
			player.setDataSource(fis.getFD());
			player.prepare();
			player.start();

		} catch (Exception e) {

		}
	}

	// 停止播放
	public void Stop() {
		// player is null before the first Play and after an earlier Stop, so a repeated Stop only
		// resets the images.
		if (player != null) {
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
		audio_left.setImageResource(R.drawable.audio_left_off);
		audio_body.setBackgroundResource(R.drawable.audio_body_off);
		audio_play.setImageResource(R.drawable.audio_0);
		playing = false;
	}

	/**
	 * Empty, so the player is released only through Stop.
	 */
	protected void onDestroy() {

	}
}
