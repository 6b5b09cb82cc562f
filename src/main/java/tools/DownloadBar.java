/*
 * Shows a draggable download badge over an Activity's content and tracks one DownloadManager
 * entry. StartTime stores the URL and id and starts a Timer whose ticks post to handler, which
 * runs Time(). Time() reads bytes, total and status, sets state, and passes a percent or a
 * sentinel to show(). A short tap opens a dialog keyed on state that can restart the download
 * through DownLoadService or remove it. The badge position is kept in MainTabs.x and MainTabs.y.
 */
package tools;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dialog.MsgDialog;
import com.brilatra.DownLoadService;
import com.brilatra.MainTabs;
import com.brilatra.R;
import com.my.CompletedView;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadBar {
	public static DownloadBar instance;
	LinearLayout box;
	RelativeLayout root;
	Context context;
	Activity activity;
	View view;
	TextView c_text;
	CompletedView CompletedView;

	/**
	 * The caller's Context must be an Activity, since the constructor casts it; another Activity
	 * gets a new instance on its own window.
	 */
	public static DownloadBar getInstance(Context c) {
		// Compares by identity: the same Activity reuses the bar, and any other context gets a new
		// bar on its own window.
		if (instance == null || instance.context != c) {
			instance = new DownloadBar(c);
		}
		return instance;
	}

	public DownloadBar(Context c) {
		context = c;
		activity = (Activity) c;

		init();
	}

	/**
	 * p is either a percent or a sentinel from Time(): -1 shows the paused text, -2 the failed
	 * text, and 200 hides the view through close(). The ring changes only for real percents, so 45
	 * shows the running text and a ring at 45.
	 */
	public void show(int p) {
		view.setVisibility(View.VISIBLE);
		root.setVisibility(View.VISIBLE);

		if (p == -1) {
			c_text.setText("下载暂停");
			return;
		}

		if (p == -2) {
			c_text.setText("下载失败");
			return;
		}

		if (p == 200) {
			close();
			return;
		}

		c_text.setText("正在下载");

		CompletedView.setProgress(p);
	}

	public void setPos() {
		// The cast needs box to sit inside a RelativeLayout, and the margins restore the last
		// dragged spot.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) box
				.getLayoutParams();
		lp.leftMargin = MainTabs.x;
		lp.topMargin = MainTabs.y;
		box.setLayoutParams(lp);
	}

	public void init() {
		// Set here because Time() queries it on every tick.
		manager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.download_bar, null, false);
		activity.getWindow().addContentView(view,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		c_text = (TextView) view.findViewById(R.id.c_text);
		CompletedView = (CompletedView) view.findViewById(R.id.CompletedView);
		CompletedView.setProgress(0);

		root = (RelativeLayout) view.findViewById(R.id.root);
		box = (LinearLayout) view.findViewById(R.id.box);
		box.setOnTouchListener(touchListener);
		setPos();

		root.setVisibility(View.INVISIBLE);
	}

	/**
	 * Only hides the view; it stays attached and cached, so a later show() can reveal it again.
	 */
	public void close() {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	public int dip2px(float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: at density 1.5, 7 dp is 10.5, and adding 0.5 before the int
		// cast gives 11.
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

				// Moves the box by the finger's delta since the previous event, in raw screen
				// coordinates, added to its current position.
				int left = v.getLeft() + dx;
				int top = v.getTop() + dy;
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) box
						.getLayoutParams();

				DisplayMetrics metric = context.getResources()
						.getDisplayMetrics();
				// Clamps the box to the screen and keeps 30 dp free at the bottom; a 200 px wide
				// box on a 1080 px screen stops at left 880.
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

				// Saved so setPos() on a later instance restores this spot.
				MainTabs.x = left;
				MainTabs.y = top;

				box.setLayoutParams(lp);

				lastX = (int) event.getRawX();
				lastY = (int) event.getRawY();

				break;

			case MotionEvent.ACTION_UP:
				long t2 = System.currentTimeMillis();
				// A release within 200 ms of the press counts as a tap; slower releases end a drag
				// and do nothing here.
				if (t2 - t1 <= 200) {
					if (state.equals("success")) {
						close();
						return true;
					}

					// Until a poll finds the download, state is empty, so the dialog opens with an
					// empty message.
					String msg = "";
					if (state.equals("run")) {
						msg = "文件正在下载";
					}

					if (state.equals("pause")) {
						msg = "下载已暂停";
					}

					if (state.equals("fail")) {
						msg = "文件下载失败";
					}

					Ask(msg);
					// Polls immediately so that state and the badge are current without waiting
					// for a tick.
					Time();
				}
				break;

			}
			return false;
		}
	};

	String state = "";

	/**
	 * Confirm restarts the download through DownLoadService with the stored url, but only when
	 * state is fail or pause. The other button opens the cancel confirmation.
	 */
	public void Ask(String msg) {
		MsgDialog dialog = new MsgDialog(context, "下载", msg, "取消下载",
				"重新下载");
		dialog.setTouch(false);
		dialog.setBackAble(false);
		Tab.POP = true;

		MsgDialog.MsgDialogListener listener = new MsgDialog.MsgDialogListener() {

			@Override
			public void Select(String act) {
				Action action = new Action(context);

				if (act.equals("ok")) {
					if(state.equals("fail")||state.equals("pause")){
				    Intent intent=new Intent();
				    intent.setClass(context, DownLoadService.class);
				    intent.putExtra("url", url);
				    context.startService(intent);
					}
				}
				if (act.equals("cancel")) {
					AskCancel();
				}
			}
		};
		dialog.setTouch(true);
		dialog.listener = listener;
		dialog.show();
	}

	/**
	 * Cancel hides the bar, stops polling and removes downloadId from DownloadManager; confirm
	 * leaves the download running.
	 */
	public void AskCancel() {
		MsgDialog dialog = new MsgDialog(context, "下载", "确定要取消下载吗", "取消下载",
				"继续下载");
		dialog.setTouch(false);
		dialog.setBackAble(false);
		Tab.POP = true;

		MsgDialog.MsgDialogListener listener = new MsgDialog.MsgDialogListener() {

			@Override
			public void Select(String act) {
				Action action = new Action(context);

				if (act.equals("ok")) {

				}
				if (act.equals("cancel")) {
					close();
					StopTime();
					DownloadManager dm = (DownloadManager) context
							.getSystemService(Context.DOWNLOAD_SERVICE);
					dm.remove(downloadId);
				}
			}
		};
		dialog.setTouch(true);
		dialog.listener = listener;
		dialog.show();
	}

	// ---------------------Time--------------------

	static final int TIME = 1;
	Timer timer;
	TimerTask task;
	String url;
	/**
	 * -100 means nothing is tracked yet, and Time() then hides the bar instead of querying.
	 */
	long downloadId = -100;
	DownloadManager manager;

	public void StartTime(String u, long id) {
		url = u;
		downloadId = id;
		// Clears any earlier Timer and task first; a cancelled TimerTask cannot be scheduled
		// again, so both are rebuilt below.
		StopTime();
		if (timer == null) {
			timer = new Timer();
		}
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread, so it only posts a message; all view work happens
					// in handler.
					handler.sendEmptyMessage(TIME);
				}
			};
		}
		if (timer != null && task != null) {
			timer.schedule(task, 0, 10);
		}
	}

	String percent = "";

	public void Time() {
		if (downloadId == -100) {
			close();
			return;
		}

		int[] bytesAndStatus = new int[] { -1, -1, 0 };
		DownloadManager.Query query = new DownloadManager.Query()
				.setFilterById(downloadId);
		Cursor c = null;
		try {
			c = manager.query(query);
			if (c != null && c.moveToFirst()) {
				bytesAndStatus[0] = c.getInt(c
						.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				bytesAndStatus[1] = c.getInt(c
						.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

				int s = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				// The long arithmetic keeps big files from overflowing int: 30,000,000 of
				// 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50.
				int p = (int) ((long) bytesAndStatus[0] * 100 / bytesAndStatus[1]);
				state = "run";
				// Anything else, pending included, counts as running.
				if (s == DownloadManager.STATUS_FAILED) {
					p = -2;
					state = "fail";
				}
				if (s == DownloadManager.STATUS_PAUSED) {
					p = -1;
					state = "pause";
				}
				// Stops polling before show(200) hides the bar.
				if (s == DownloadManager.STATUS_SUCCESSFUL) {
					p = 200;
					state = "success";
					StopTime();

				}

				show(p);

			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	/**
	 * Created without a Looper, it uses the constructing thread's queue, so the bar must be built
	 * on the UI thread for Time() to touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TIME) {
				Time();
			}
		}
	};

	/**
	 * Nulls both fields so that StartTime() builds fresh ones; it does nothing when no timer is
	 * running.
	 */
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

	// ---------------------Time--------------------

}
