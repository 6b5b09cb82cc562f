/*
 * Writes key-value pairs to the "brilatra" preferences file through a singleton that owns a
 * background HandlerThread. Each add queues an apply. When a listener is given, a commit posted to
 * that thread waits for the pending applies, and then the listener is posted to the main looper.
 */
package tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * cookies 写入：存在 SharedPreferences "brilatra"（User.getCookie 直接读这里）。
 * 写入按调用顺序生效，内存里立即可读；complete() 在这次及之前的写入都落盘后，回到主线程调用。
 */
public class Cookie {

	public interface CookieListener {
		void complete();
	}

	private static Cookie instance;

	public static synchronized Cookie getInstance(Context context) {
		if (instance == null) {
			instance = new Cookie(context.getApplicationContext());
		}
		return instance;
	}

	SharedPreferences preferences;
	Handler handler; // 写盘线程
	Handler main = new Handler(Looper.getMainLooper());

	private Cookie(Context context) {
		preferences = context.getSharedPreferences("brilatra", Context.MODE_PRIVATE);
		HandlerThread thread = new HandlerThread("cookie");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	// value 为 null 表示删除
	public synchronized void add(String key, String value, final CookieListener listener) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		// apply 按顺序排队写盘
		editor.apply();
		// Without a listener nothing is posted, and the write finishes in the background with no
		// notice.
		if (listener == null) return;
		handler.post(new Runnable() {
			public void run() {
				// commit 会等之前所有 apply 写完
				preferences.edit().commit();
				main.post(new Runnable() {
					public void run() {
						listener.complete();
					}
				});
			}
		});
	}
}
