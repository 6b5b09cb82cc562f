/*
 * Starts an APK download through Action.Download and gives the task id to the home screen's
 * download bar. When the system reports that this id has finished, it opens the package installer
 * with the downloaded file's URI. The receiver is registered in onCreate and removed in onDestroy.
 * The id is read from preferences, where Action.Download stored it, and the receiver ignores
 * completions for any other id. The service stops itself when the download cannot start or once it
 * completes.
 */
package com.brilatra;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import tools.Action;
import tools.MyLog;
import tools.MyToast;

/**
 * 后台下载新版 APK：交给系统 DownloadManager（Action.Download），首页的下载条显示进度，
 * 下载完成后打开安装界面。
 */
public class DownLoadService extends Service {

	/**
	 * Starts at -100 so that no completion broadcast, whose missing-id default is -1, can match
	 * before a real id is read.
	 */
	long downloadId = -100;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Android 13 and later require an export flag; the completion broadcast is sent by the
		// system's download manager, not by this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent.getStringExtra("url");
		String response = new Action(this).Download(url, getString(R.string.app_name));
		if (response.equals("error")) {
			MyToast.show(this, "下载失败");
			stopSelf();
			return START_NOT_STICKY;
		}
		// Action.Download 把任务 id 记在 "apk"
		downloadId = getSharedPreferences("brilatra", Context.MODE_PRIVATE).getLong("apk", -100);
		if (MainTabs.downloadBar != null) {
			MainTabs.downloadBar.StartTime(url, downloadId);
		}
		return START_NOT_STICKY;
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// Other downloads also send this broadcast, so only this service's task is handled.
			if (id != downloadId) return;
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = manager.getUriForDownloadedFile(id);
			MyLog.show("下载完成:" + uri);
			if (uri != null) {
				// 打开安装界面
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(uri, "application/vnd.android.package-archive");
				// A Service has no task of its own, so NEW_TASK is needed; the read grant lets the
				// installer open the content URI.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(install);
			}
			stopSelf();
		}
	};

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
