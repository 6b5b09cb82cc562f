/*
 * A service that owns a floating call badge drawn as a system overlay. onCreate() adds the view
 * once and sets isStarted. Each startService intent then carries a state extra, plus a second
 * extra for chat, which Act() turns into badge text. The badge closes, stopping the service and
 * removing the view, when ChatService.state is finish or init, on a finish state, or when the chat
 * time reads 00:00. A short tap opens ChatActivity, and a drag moves the window.
 */
package tools;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chat.ChatActivity;
import com.chat.ChatService;
import com.brilatra.R;

public class FloatService extends Service {

	LayoutInflater layoutInflater;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	View view;
	RelativeLayout root;
	TextView c_second;
	User user;
	public static boolean isStarted = false;

	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isStarted = true;

		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		// 70 by 80 dp, converted to pixels for WindowManager.
		layoutParams.width = dip2px(70);
		layoutParams.height = dip2px(80);
		layoutParams.x = 0;
		layoutParams.y = 0;

		layoutInflater = LayoutInflater.from(this);
		view = layoutInflater.inflate(R.layout.float_service, null, false);
		windowManager.addView(view, layoutParams);
		c_second = (TextView) view.findViewById(R.id.c_second);
		view.setOnTouchListener(new FloatingOnTouchListener());
		user = new User(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Exceptions from Act(), for example when the state extra is absent, are caught so the
		// start command still returns normally.
		try {
			Act(intent);
		} catch (Exception e) {
		}

		return super.onStartCommand(intent, flags, startId);

	}

	public void Act(Intent intent) {
		// Intents without extras, including a null intent redelivered on restart, are ignored.
		if (intent == null) {
			return;
		}
		Bundle bd = intent.getExtras();
		if (bd == null) {
			return;
		}

		if (ChatService.state.equals("finish")
				|| ChatService.state.equals("init")) {
			close();
		} else {
			String state = bd.getString("state");
			if (state.equals("chat")) {
				String s = bd.getString("second");
				show(s);
				// The text is set first, and then 00:00 closes the badge anyway.
				if (s.equals("00:00")) {
					close();
				}
			}
			if (state.equals("finish")) {
				close();
			}
			if (state.equals("call")) {
				show("正在呼叫");
			}
			if (state.equals("ring")) {
				show("等待接听");
			}
			if (state.equals("recall")) {
				show("重连中");
			}
			if (state.equals("wait")) {
				show("等待重连");
			}

			if (state.equals("hide")) {
				Hide();
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void close() {
		// Ends the service, then detaches the badge from the window manager.
		stopSelf();

		if (view != null) {
			windowManager.removeView(view);
		}
	}

	/**
	 * Hiding keeps the window attached, so show() can bring it back.
	 */
	public void Hide() {
		view.setVisibility(View.GONE);
	}

	public void show(String text) {
		view.setVisibility(View.VISIBLE);
		c_second.setText(text);
	}

	private class FloatingOnTouchListener implements View.OnTouchListener {

		private int x;
		private int y;
		long t1;
		long t2;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				t1 = System.currentTimeMillis();
				x = (int) event.getRawX();
				y = (int) event.getRawY();
				break;
			case MotionEvent.ACTION_UP:

				// Read once so both checks below see the same state even if ChatService changes it
				// meanwhile.
				String chatState = ChatService.state;

				t2 = System.currentTimeMillis();

				// A press and release within 300 ms or less counts as a tap.
				if (t2 - t1 <= 300) {
					if (chatState.equals("finish")
							|| chatState.equals("init")) {
						close();
					}
					if (!chatState.equals("finish")
							&& !chatState.equals("init")) {
						Hide();
						Intent intent = new Intent(FloatService.this,
								ChatActivity.class);

						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int nowX = (int) event.getRawX();
				int nowY = (int) event.getRawY();
				int movedX = nowX - x;
				int movedY = nowY - y;
				x = nowX;
				y = nowY;
				// Offsets from the top-left corner under LEFT|TOP gravity; a 15 px drag down adds
				// 15 to y.
				layoutParams.x = layoutParams.x + movedX;
				layoutParams.y = layoutParams.y + movedY;
				windowManager.updateViewLayout(view, layoutParams);
				break;
			default:
				break;
			}
			return false;
		}
	}

	private void showFloatingWindow() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Settings.canDrawOverlays(this);
		}
	}

}
