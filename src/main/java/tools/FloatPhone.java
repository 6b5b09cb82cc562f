/*
 * Shows a small call badge as a system overlay window through WindowManager, so it floats above
 * other apps, and keeps one shared instance. init() adds the view and sets isStarted; close()
 * removes it and clears instance and isStarted. Act() turns call states into badge text, but it
 * closes the badge whenever ChatService.state is finish or init. Dragging moves the window by
 * changing layoutParams.x and y, and a short tap either closes the badge or opens ChatActivity.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.chat.ChatActivity;
import com.chat.ChatService;
import com.brilatra.R;

public class FloatPhone {

	LayoutInflater layoutInflater;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	View view;
	TextView c_second;
	Context context;
	Activity activity;
	public static boolean isStarted = false;

	// --------------------single
	public static FloatPhone instance;

	/**
	 * Once an instance exists, c is ignored, so the badge keeps its first context.
	 */
	public static FloatPhone getInstance(Context c) {
		if (instance == null) {
			instance = new FloatPhone(c);
		}
		return instance;
	}

	public FloatPhone(Context c) {
		context = c;
		activity = (Activity) c;
		init();
	}

	public void init() {
		isStarted = true;

		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		// Android O and later need TYPE_APPLICATION_OVERLAY for app overlays; older versions use
		// TYPE_PHONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		// Not focusable, so key input goes to the app behind; not touch-modal, so touches outside
		// the badge reach the windows below.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		layoutParams.width = dip2px(70);
		layoutParams.height = dip2px(80);
		layoutParams.x = 0;
		layoutParams.y = 0;

		layoutInflater = LayoutInflater.from(context);
		view = layoutInflater.inflate(R.layout.float_service, null, false);
		windowManager.addView(view, layoutParams);
		c_second = (TextView) view.findViewById(R.id.c_second);
		view.setOnTouchListener(new FloatingOnTouchListener());
	}

	/**
	 * The ChatService state check comes first. Only while a call is live do chat, call, ring,
	 * finish and hide apply, and hide keeps the window attached.
	 */
	public void Act(String state, String second) {
		if (ChatService.state.equals("finish")
				|| ChatService.state.equals("init")) {
			close();
		} else {
			if (state.equals("chat")) {
				show(second);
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

			if (state.equals("hide")) {
				Hide();
			}
		}

	}

	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void close() {
		try {
			if (view != null) {
				windowManager.removeView(view);
			}
			// Only the current singleton resets the statics, so closing a stale instance cannot
			// clear a newer one.
			if (instance == this) {
				instance = null;
				isStarted = false;
			}
		} catch (Exception e) {
			MyToast.show(context, e.toString());
		}
	}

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
				t2 = System.currentTimeMillis();

				// A release within 300 ms of the press counts as a tap; longer presses were drags.
				if (t2 - t1 <= 300) {
					if (ChatService.state.equals("finish")
							|| ChatService.state.equals("init")) {
						close();
					}
					if (!ChatService.state.equals("finish")
							&& !ChatService.state.equals("init")) {
						// Cleared before ChatActivity opens, and the badge is hidden rather than
						// removed.
						ChatService.show_float = false;
						Hide();
						Intent intent = new Intent(context, ChatActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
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
				// With LEFT|TOP gravity, x and y are offsets from the top-left corner, so a 15 px
				// drag to the right adds 15 to x.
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
}
