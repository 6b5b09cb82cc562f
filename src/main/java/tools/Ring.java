/*
 * Plays a looping call sound through one shared instance and keeps a text state that decides
 * whether a new incoming ring may start. Called plays on the ring stream with the speaker on,
 * using the bundled raw sound or, when the app_ring cookie is "no", the system default ringtone,
 * then marks the state "play". Caller plays the bundled sound on the voice-call stream with the
 * speaker off. Stop releases the player and resets the state. ForceStop, unless the state is
 * already "stop", releases the player and blocks Called for a minute.
 */
package tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

import com.brilatra.R;

import java.io.IOException;

public class Ring {

	// 实例
	public static Ring instance = null;

	public int RING = R.raw.ring;
	Context context;
	/**
	 * Holds "stop", "play" or "stop-force"; Called returns early for the last two, so a second
	 * ring never starts over a running one.
	 */
	String state = "stop";

	public MediaPlayer player;
	Ringtone ringtone;

	User user;
	
	// 实例
	public static Ring getInstance(Context context) {
		// Only the first caller's context is kept; contexts passed on later calls are ignored.
		if (instance == null) {
			synchronized (Ring.class) {
				instance = new Ring(context);
			}
		}
		return instance;
	}

	public Ring(Context c) {
		this.context = c;
		user = new User(c);
	}

	/**
	 * Releases the player without touching state, so after this alone Called still sees "play" and
	 * will not ring again; Stop resets the state as well.
	 */
	public void stop() {
		try {
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
		} catch (Exception e) {
		}
	}

	public void Stop() {
		this.state = "stop";
		try {
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
		} catch (Exception e) {
		}
	}

	public void Caller() {
		this.stop();

		@SuppressWarnings("unused")
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

		Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + RING);

		try {
			// ---创建AssetManager---//
			AssetManager am = context.getAssets();
			// ---打开文件---//
			am.openFd("ring.mp3");

			player = new MediaPlayer();
			player.setDataSource(context, uri);
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			player.setLooping(true);
			player.prepare();
			player.start();
			player.setVolume(1.0f, 1.0f);
		} catch (IOException e) {
		}

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setSpeakerphoneOn(false);
		audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	public void Called() {

		MyLog.show("开始铃声：state：" + this.state);

		if (state.equals("play"))
			return;
		if (state.equals("stop-force"))
			return;

		@SuppressWarnings("unused")
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

		Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + RING);

		// A missing cookie counts as "yes"; only "no" swaps the bundled sound for the system
		// default ringtone.
		String sound_ring = user.getCookie("app_ring");
		if (sound_ring == null)
			sound_ring = "yes";

		if (sound_ring.equals("no"))
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

		try {
			player = new MediaPlayer();
			player.setDataSource(context, uri);
			player.setAudioStreamType(AudioManager.STREAM_RING);
			player.setLooping(true);
			player.prepare();
			player.start();
			player.setVolume(1.0f, 1.0f);// 设置音量
		} catch (IOException e) {
		}

		this.state = "play";

		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setSpeakerphoneOn(true);
		audio.setMode(AudioManager.MODE_RINGTONE);
	}

	public void ForceStop() {
		if (state.equals("stop") || state.equals("force-stop"))
			return;

		this.stop();

		state = "stop-force";

		// 一分钟后恢复可响铃状态
		Handler handler = new Handler();
		// The Handler binds to the calling thread's Looper. After 1*60*1000 = 60,000 ms the state
		// returns to "stop" and rings are allowed again.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				state = "stop";
			}
		}, 1 * 60 * 1000);
	}

}
