/*
 * Records a voice introduction, uploads it as a WAV to object storage, has the server check it,
 * then saves it as the user's voice post. Pressing start runs a one-second timer whose ticks show
 * a 3-2-1 countdown, start recording at zero, and then count elapsed seconds until stop or a
 * 300-second cap. Network calls run on plain threads and report back through the handler by
 * message code. That moves the flow upload, check, check2, Save, Save2 onto the main thread.
 * onCreate also fetches a config whose endpoint and bucket replace the initial upload setup.
 */
package com.brilatra;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.dialog.MsgDialog;
import com.dialog.MsgDialog.MsgDialogListener;
import com.dialog.Pop;
import com.my.MyActivity;
import com.record.VoicePlayer;
import com.record.VoiceRecord;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import oss.YunUpload;

import tools.Alert;
import tools.App;
import tools.MyToast;
import tools.PermitFloat;
import tools.User;
import tools.myURL;

public class VoiceActivity extends MyActivity {
	/**
	 * Handler message codes. -1 is sent when a request fails.
	 */
	final static int TIME = 1;
	final static int UPLOAD_VOICE = 2;
	final static int SAVE = 3;
	final static int CONF = 4;
	final static int CHECK = 5;

	Context context;
	/**
	 * The recorder writes raw PCM to the first path and the WAV to the second; both sit in the
	 * cache directory and are reused for every take.
	 */
	String path_pcm, path_wav;
	public String oss_key;
	LinearLayout btn_new, btn_start, btn_stop, btn_next;
	VoicePlayer player;
	VoiceRecord record;
	File soundFile;
	TextView c_num;
	Timer timer;
	TimerTask task;
	User user;
	String uid = "", sid = "";

	/**
	 * Counts 3, 2, 1, 0 through the countdown and goes negative while recording; StartTime only
	 * runs when it is 3 or more.
	 */
	int ready_num = 3;
	/**
	 * Recorded seconds, raised once per tick after recording starts; appended as ?seconds to the
	 * player path and the saved url.
	 */
	int second2 = 0;
	String voice_url;
	String response = "";
	String response_conf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.voice);

		user = new User(context);
		uid = user.getUID();
		sid = user.getSID();

		String path = context.getCacheDir().getAbsolutePath() + "/";
		path_wav = path + "temp.wav";
		path_pcm = path + "temp.pcm";

		player = (VoicePlayer) findViewById(R.id.voice);
		c_num = (TextView) findViewById(R.id.c_num);
		btn_new = (LinearLayout) findViewById(R.id.btn_new);
		btn_start = (LinearLayout) findViewById(R.id.btn_start);
		btn_stop = (LinearLayout) findViewById(R.id.btn_stop);
		btn_next = (LinearLayout) findViewById(R.id.btn_next);

		NewRecord();
		// Initial upload setup; Conf2 reinitialises it with the server's endpoint and bucket once
		// the config arrives.
		YunUpload.getInstance(context).init(getString(R.string.oss_endpoint), "brilatra-voice");
		Conf();
	}

	YunUpload.Listener listener = new YunUpload.Listener() {
		@Override
		public void fail() {
			Pop.getInstance(context).cancel();
			Alert.show(context, "上传失败，请重试");
		}

		@Override
		public void success(String url) {
			// A finished upload leads straight to the server check of the uploaded key.
			check();
		}
	};

	public void upload() {
		Pop.getInstance(context).show("loading", "正在上传");
		File file = new File(path_wav);
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// The key joins uid and upload time, e.g. uid 42 gives 42-yyyyMMddHHmmss.wav; check and
		// Save both reuse this field.
		oss_key = uid+"-"+time + ".wav";
		YunUpload.getInstance(context).upload(oss_key, path_wav, listener);
	}

	public void check() {
		Pop.getInstance(context).show("loading", "正在检测");	
		new Thread()
		{
			public void run(){
				String gate = App.getServer()+"oss/check.jsp?voice="+oss_key+"&type=voice";
				log("检测网址:-"+gate);
				// The result is shared through the response field; the string "error" marks a
				// failed request and sends -1.
				response = myURL.get(gate);
				log("检测结果：-"+response);
				if (response.equals("error")){
					handler.sendEmptyMessage(-1);
				}
				else{
					handler.sendEmptyMessage(CHECK);
				}
			}
		}.start();
	}
	/**
	 * Runs on the main thread from the CHECK message and parses id, code and msg. Only code "ok"
	 * goes on to Save. If parsing fails part-way, code stays empty, so the pop closes and the
	 * alert shows whatever msg was read, possibly empty.
	 */
	public void check2(){
		String id="",code="",msg="";
		try{
			JSONObject obj=new JSONObject(response);
			id=obj.getString("id");
			code=obj.getString("code");
			msg=obj.getString("msg");
		}catch(JSONException e) {}
		
		if (code.equals("ok")){
			Save();
		}
		else{
			Pop.getInstance(context).cancel();
			Alert.show(context,msg);
		}
	}
	public void log(String text)
	{
		Log.e("-",text);
	}
	public void Save() {
		Pop.getInstance(context).show("loading", "正在保存");		
		new Thread()
		{
			public void run(){
				Map<String, String> map = new HashMap<>();
				map.put("sid", sid);
				map.put("id", "0");
				map.put("act", "save");
				// Duration rides along as a query suffix, e.g. key 42-x.wav after a 12-second take
				// becomes 42-x.wav?12.
				map.put("url", oss_key+"?"+second2);
				map.put("cover", "");
				map.put("remark", "");
				String gate=App.getServer()+"voice/add.jsp";
				response= myURL.post(gate,map);
				if (response.equals("error")){
					handler.sendEmptyMessage(-1);
				}
				else{
					handler.sendEmptyMessage(SAVE);
				}
			}
		}.start();
	}
	public void Save2()
	{
		Pop.getInstance(context).show("ok","发布成功");	
	}
	public void Conf() {
		new Thread()
		{
			public void run(){				
				// The timestamp parameter makes every config request url distinct.
				String gate= App.getServer()+"call/conf.jsp?t="+System.currentTimeMillis();
				response_conf = myURL.get(gate);
				if (response_conf.equals("error")){
					handler.sendEmptyMessage(-1);
				}
				else{
					handler.sendEmptyMessage(CONF);
				}
			}
		}.start();
	}
	public void Conf2()
	{
		try{
			JSONObject obj=new JSONObject(response_conf);
			// A missing endpoint or bucket_voice leaves the initial upload setup in place and
			// shows the exception text in a toast.
			String endpoint=obj.getString("endpoint");
	    	String bucketVoice=obj.getString("bucket_voice");
	    	YunUpload.getInstance(context).init(endpoint, bucketVoice);
		}catch(JSONException e) {
			MyToast.show(context,e.toString());
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_new:
			NewRecord();
			break;
		case R.id.btn_next:
			upload();
			break;
		case R.id.btn_start:
			Check();
			break;
		case R.id.btn_stop:
			stop();
			break;
		}
	}

	public void NewRecord() {
		player.stop();
		c_num.setVisibility(View.VISIBLE);
		c_num.setText("准备录音");
		btn_start.setVisibility(View.VISIBLE);
		btn_stop.setVisibility(View.INVISIBLE);
		btn_new.setVisibility(View.INVISIBLE);
		btn_next.setVisibility(View.INVISIBLE);
		player.setVisibility(View.INVISIBLE);
	}

	/**
	 * Ends recording, cancels the timer and shows the review buttons. Takes of 5 seconds or less
	 * are thrown back to NewRecord; longer ones are handed to the player with the duration suffix.
	 */
	public void stop() {
		// Resetting to 3 lets the next StartTime pass its guard.
		ready_num = 3;
		c_num.setVisibility(View.INVISIBLE);
		btn_start.setVisibility(View.INVISIBLE);
		btn_stop.setVisibility(View.INVISIBLE);
		btn_new.setVisibility(View.VISIBLE);
		btn_next.setVisibility(View.VISIBLE);
		player.setVisibility(View.VISIBLE);
		StopTime();
		record.stop();
		// A second2 of 5 counts as too short; 6 is kept.
		if (second2 <= 5) {
			MyToast.show(context, "录音时间太短 请重新录制");
			NewRecord();
		} else {
			player.setData(path_wav + "?" + second2);
		}
	}

	public void StopTime() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	public void Check() {
		// Below Android 6 the permission is granted at install time, so the countdown starts at
		// once.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			StartTime();
		} else {
			int permitCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
			if (permitCheck != PackageManager.PERMISSION_GRANTED) {
				// Request code 1 is matched in onRequestPermissionsResult; the floating note
				// explains the microphone use while the system prompt is up.
				ActivityCompat.requestPermissions(((Activity) context),
						new String[] { Manifest.permission.RECORD_AUDIO }, 1);
				PermitFloat.getInstance(context).show(context, "麦克风权限说明",
						"用于语音通话，录制语音介绍，发送语音消息等录音或通讯场景");
			} else {
				StartTime();
			}
		}
	}

	public void StartRecord() {
		record = new VoiceRecord(context);
		record.setPath(path_pcm, path_wav);
		record.start();
		c_num.setVisibility(View.VISIBLE);
		btn_start.setVisibility(View.INVISIBLE);
		btn_stop.setVisibility(View.VISIBLE);
		btn_new.setVisibility(View.INVISIBLE);
		btn_next.setVisibility(View.INVISIBLE);
		player.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				PermitFloat.getInstance(context).close();
				StartTime();
			} else {
				// When the system will no longer show the prompt, Fail sends the user to app
				// settings; otherwise Ask explains and requests again.
				if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[0])) {
					PermitFloat.getInstance(context).close();
					Fail();
				} else {
					Ask();
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onStop() {
		player.stop();
		super.onStop();
	}

	public void StartTime() {
		second2 = 0;
		// Refuses a second timer while a countdown or recording is under way, since both keep
		// ready_num below 3.
		if (ready_num < 3)
			return;
		if (timer == null) {
			timer = new Timer();
		}
		if (task != null) {
			task.cancel();
		}
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = TIME;
					handler.sendMessage(message);
				}
			};
		}
		if (timer != null && task != null) {
			// The first tick comes after 10 ms, then one every second; ticks go through the
			// handler so showTime runs on the main thread.
			timer.schedule(task, 10, 1000);
		}
	}

	/**
	 * Tick 1 shows 3, tick 2 shows 2, tick 3 shows 1, tick 4 starts recording and shows 00:00, and
	 * tick 5 shows 00:01.
	 */
	public void showTime() {
		if (ready_num > 0) {
			c_num.setVisibility(View.VISIBLE);
			c_num.setText(ready_num + "");
			// Scales from 2.5x down to normal about the view's own centre.
			ScaleAnimation OutAnimation = new ScaleAnimation(2.5f, 1.0f, 2.5f, 1.0f, 1, 0.5f, 1, 0.5f);
			OutAnimation.setDuration(200);
			c_num.startAnimation(OutAnimation);
		}
		if (ready_num == 0) {
			c_num.setVisibility(View.VISIBLE);
			c_num.setText("00:00");
			StartRecord();
		}
		if (ready_num < 0) {
			second2++;
			c_num.setVisibility(View.VISIBLE);
			c_num.setText(Second(second2));
			// At second 301 the take stops by itself; the return skips the decrement, since stop
			// has already reset ready_num to 3.
			if (second2 > 300) {
				stop();
				return;
			}
		}
		ready_num--;
	}

	/**
	 * Formats seconds as zero-padded mm:ss, e.g. 75 gives 01:15 and the 300-second cap shows
	 * 05:00.
	 */
	public String Second(int second) {
		String r = "";
		int m = (int) (second / 60);
		int s = second % 60;
		if (m < 10)
			r = "0" + m;
		else
			r = m + "";
		r += ":";
		if (s < 10)
			r += "0" + s;
		else
			r += s;
		return r;
	}

	public void Fail() {
		MsgDialog dialog = new MsgDialog(context, "录音权限", "录音失败，请手动打开麦克风录音权限", "取消", "确定");
		dialog.listener = new MsgDialogListener() {

			@Override
			public void Select(String value) {
				if (value.equals("ok")) {
					// Opens this app's system settings page so the microphone can be enabled by
					// hand.
					Uri uri = Uri.parse("package:" + context.getPackageName());
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
					context.startActivity(intent);
				}
			}
		};
		dialog.show();
	}

	public void Ask() {
		MsgDialog dialog = new MsgDialog(context, "录音权限", "为确保录音成功，请允许麦克风录音权限", "取消", "确定");
		dialog.listener = new MsgDialogListener() {

			@Override
			public void Select(String value) {
				if (value.equals("ok")) {
					ActivityCompat.requestPermissions(((Activity) context),
							new String[] { Manifest.permission.RECORD_AUDIO }, 1);
				}
			}
		};
		dialog.show();
	}

	/**
	 * Created with the activity on the main thread, so timer ticks and network results handled
	 * here can touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case TIME:
				showTime();
				break;
			case SAVE:
				Save2();
				break;
			case CONF:
				Conf2();
				break;
			case CHECK:
				check2();
				break;
			// Any failed request, including the config fetch, ends in this generic network alert.
			case -1:
				Pop.getInstance(context).cancel();
				Alert.show(context, "网络错误，请重试");
				break;
			}
		}
	};
}
