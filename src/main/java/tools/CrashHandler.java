/*
 * Logs throwables to logcat and appends them to a per-day text file under the cache directory.
 * init sets the folder and installs this object as the default uncaught-exception handler, keeping
 * the previous default to pass crashes on to. Before init, add only logs, because there is no
 * context to write files with.
 */
package tools;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 崩溃日志：未捕获的异常和 add() 记下的异常写到 cache/mqtt/crash-日期.txt（LogActivity 列出、MqttLog 上传的目录），
 * 未捕获的异常记完后交回系统默认处理。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	Context context;
	String folder = "";
	/**
	 * Holds the default handler from before init; uncaughtException hands each crash to it after
	 * recording, so the process still ends the usual way.
	 */
	Thread.UncaughtExceptionHandler defaultHandler;

	public void init(Context context) {
		this.context = context;
		folder = context.getCacheDir().getAbsolutePath() + "/mqtt/";
		File f = new File(folder);
		if (!f.exists()) {
			f.mkdirs();
		}
		// 再次 init（同一进程里又建了 Application）时不把自己当成默认处理，否则异常会在这里转圈
		if (Thread.getDefaultUncaughtExceptionHandler() == this) return;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// The tag is "crash-" plus the thread name, for example "crash-main" for the UI thread.
		add(e, "crash-" + thread.getName());
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, e);
		}
	}

	// 记录已捕获的异常，tag 说明出处
	public void add(Throwable e, String tag) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		Log.e("crash", tag + ":" + sw.toString());
		if (context == null) return;
		Date now = new Date();
		// The name holds only the day, and the writer opens in append mode, so every throwable of
		// one day lands in the same file as a separate block.
		String name = "crash-" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".txt";
		try {
			FileWriter writer = new FileWriter(folder + name, true);
			writer.write("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + "\n");
			writer.write("tag=" + tag + "\n");
			writer.write("uid=" + App.getUID() + " version_code=" + App.getVersionCode()
					+ " brand=" + Build.BRAND + " sdk=" + Build.VERSION.SDK_INT + "\n");
			writer.write(sw.toString() + "\n");
			writer.close();
		} catch (Exception ex) {
			Log.e("crash", "write:" + ex.toString());
		}
	}
}
