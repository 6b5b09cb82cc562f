/*
 * Shows a draggable call badge layered over one Activity's content, hidden until show() sets its
 * text. The view is added to the Activity window and its box is placed from MyActivity.x and
 * MyActivity.y. Every drag writes the clamped position back there, so the next instance reopens in
 * the same place. A short tap opens ChatActivity, and close() detaches the view and releases the
 * shared instance.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chat.ChatActivity;
import com.brilatra.R;
import com.my.MyActivity;

public class FloatWindow {
	public static FloatWindow instance;
	LinearLayout box;
	RelativeLayout root;
	Context context;
	Activity activity;
	User user;
	View view;
	TextView c_second;

	public static FloatWindow getInstance(Context c) {
		// Reuses the cached window even when called from another Activity; a fresh one is built
		// only after close().
		if (instance == null) {
			instance = new FloatWindow(c);
		}
		return instance;
	}

	public FloatWindow(Context c) {
		context = c;
		// c must be an Activity because init() adds the view to its window.
		activity = (Activity) c;
		user = new User(context);

		init();
	}

	public void show(String s) {
		root.setVisibility(View.VISIBLE);
		c_second.setText(s);
	}

	public void setPos() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) box
				.getLayoutParams();
		lp.leftMargin = MyActivity.x;
		lp.topMargin = MyActivity.y;
		box.setLayoutParams(lp);
	}

	public void init() {
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.float_window, null, false);
		activity.getWindow().addContentView(view,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		c_second = (TextView) view.findViewById(R.id.c_second);
		root = (RelativeLayout) view.findViewById(R.id.root);
		box = (LinearLayout) view.findViewById(R.id.box);
		box.setOnTouchListener(touchListener);
		setPos();

		// Stays hidden until the first show().
		root.setVisibility(View.INVISIBLE);
	}

	public void close() {
		// Removes the view from whatever parent holds it, and clears instance only if it is this
		// object.
		if (view != null && view.getParent() != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		if (instance == this) {
			instance = null;
		}
	}

	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	// 坐标定义
	private int lastX;
	private int lastY;
	long t1;
	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int ea = event.getAction();
			switch (ea) {
			case MotionEvent.ACTION_DOWN:
				t1 = System.currentTimeMillis();
				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();
				break;

			case MotionEvent.ACTION_MOVE:
				int dx = (int) event.getRawX() - lastX;
				int dy = (int) event.getRawY() - lastY;

				// Adds the finger's raw-screen delta since the last event to the box's current
				// position.
				int left = v.getLeft() + dx;
				int top = v.getTop() + dy;
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) box
						.getLayoutParams();

				DisplayMetrics metric = context.getResources()
						.getDisplayMetrics();
				// The limits keep the box on screen with 30 dp free at the bottom: a 300 px box on
				// a 1920 px tall screen at density 3 stops at top 1920 - 300 - 90 = 1530.
				int tt = metric.heightPixels - box.getHeight()
						- dip2px(30);
				int ll = metric.widthPixels - box.getWidth();

				if (left <= 0) {
					left = 0;
				}
				if (top <= 0) {
					top = 0;
				}

				if (left >= ll) {
					left = ll;
				}

				if (top >= tt) {
					top = tt;
				}

				lp.leftMargin = left;
				lp.topMargin = top;

				// Stored so setPos() on the next instance restores this spot.
				MyActivity.x = left;
				MyActivity.y = top;

				box.setLayoutParams(lp);

				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();

				break;

			case MotionEvent.ACTION_UP:
				long t2 = System.currentTimeMillis();
				// A release within 300 ms counts as a tap and opens ChatActivity in a new task.
				if (t2 - t1 <= 300) {
					Intent intent = new Intent(context, ChatActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				break;

			}
			return false;
		}
	};

}
