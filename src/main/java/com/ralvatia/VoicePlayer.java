/*
 * A single shared MediaPlayer that streams voice clips from URLs for list items identified by id,
 * and tells a Listener which item started or stopped. click toggles the current item or switches
 * to a new one. Preparation runs on a background thread, and playback starts in onPrepared only
 * while playing is true.
 */
package com.ralvatia;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

import tools.MyToast;

public class VoicePlayer extends MediaPlayer implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	public static VoicePlayer instance;
	String url;
	/**
	 * Id of the item last started through the switch branch of click; completion reports it as
	 * stopped.
	 */
	public String cur = "";
	public Listener listener;
	Context context;
	public boolean playing = false;

	public static VoicePlayer getInstance(Context context) {
		if (instance == null) {
			instance = new VoicePlayer(context);
		}
		return instance;
	}

	public VoicePlayer(Context context) {
		super();
		this.context = context;
		setOnPreparedListener(this);
		setOnCompletionListener(this);
	}

	// 开始停止播放
	public void click(String url, String id, Listener listener) {
		this.listener = listener;
		this.url = url;
		// Clicking the same id toggles playback; a different id restarts the player on the new
		// url, reports the old item stopped and the new one started, then records the new id.
		if (cur.equals(id)) {
			// 同一个
			if (!playing) {
				playing = true;
				voice_start();
				listener.start(id);
			} else {
				playing = false;
				voice_stop();
				listener.stop(id);
			}
		} else {
			// 不是同一个
			voice_start();
			playing = true;
			listener.stop(cur);
			listener.start(id);
			cur = id;
		}
	}

	public void voice_start() {
		// The clip is reset and prepared off the UI thread. onPrepared only starts playback if
		// playing is still true, so a stop that comes during preparation prevents the start.
		// One thread at a time resets and prepares the player.
		new Thread() {
			public void run() {
				synchronized (VoicePlayer.this) {
					try {
						reset();
						setAudioStreamType(AudioManager.STREAM_MUSIC);
						setDataSource(url);
						prepareAsync();
					} catch (IOException e) {
						MyToast.show(context, e.toString());
					} catch (Exception e) {
						Log.e("----", "error-" + e.toString());
						MyToast.show(context, e.toString());
					}
				}
			};
		}.start();

	}

	public void voice_stop() {
		// Stops only audio that is already sounding; during preparation, the playing flag that
		// click has cleared keeps onPrepared from starting.
		if (isPlaying()) {
			stop();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (listener != null) {
			listener.stop(cur);
		}
		// Cleared so that the next click on the same id plays the clip again instead of stopping
		// it.
		playing = false;
		if (isPlaying()) {
			stop();
		}
	}

	public void SetListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Starts only if no stop came while the clip was preparing.
		if (playing) {
			start();
		}
	}

	public interface Listener {
		// 开始播放
		public void start(String id);

		// 停止播放
		public void stop(String id);
	}
}
