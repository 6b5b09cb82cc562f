/*
 * Runs the app's update check against the server in two network round trips. Each runs on a worker
 * thread that stores its reply in the shared response field and posts a message to handler, which
 * continues on the thread that built this object. check sends the installed versionCode, and
 * check2 stops there when the reply says "no". Otherwise Get sends the brand, user id and OS
 * release, and Get2 shows the offered version. Choosing update hands the reply's url to Action,
 * and declining reports the version to the server. A reply of "error" closes the progress dialog
 * and shows a network-error toast.
 */
package tools;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dialog.MsgDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {

	public Context context;

	User user;

	public Update(Context c) {
		this.context = c;
		user = new User(c);
		uid = user.getUID2();
	}

	String response;

	final static int CHECK = 0;
	final static int GET = 1;
	final static int LOAD = 2;
	final static int END = 3;

	int total = 0;
	int load = 0;

	String file = "";
	String mode = "";
	String uid = "";
	String sid = "";
	String version_code = "";
	String version_name = "";

	String brand = "";
	String version = "";

	public void check() {

		Say.show(context, "loading", "检测中...");

		int cur_code = 0;

		try {
			// If the package lookup fails, 0 is sent as the current version.
			cur_code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}

		final int code = cur_code;

		Thread upThread = new Thread() {
			@Override
			public void run() {
				String url = App.getServer() + "update/check.jsp?version_code=" + code;
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(CHECK);
				}
			}
		};
		upThread.start();
	}

	public void check2() {

		Say.close();

		String update = "";
		try {
			JSONObject object = new JSONObject(response);
			// On a parse failure update stays empty, which is not "no", so the flow goes on to
			// Get.
			update = object.getString("update");
		} catch (JSONException e) {
		}

		if (update.equals("no")) {
			Say.show(context, "ok", "当前已经是最新版本");
		} else {
			Get();
		}
	}

	public void Get() {

		brand = Build.BRAND.toLowerCase();
		version = Build.VERSION.RELEASE;

		Thread rThread = new Thread() {
			@Override
			public void run() {
				String url = App.getServer() + "update/get.jsp?t=" + System.currentTimeMillis() + "&brand=" + brand + "&uid=" + uid + "&version=" + version;
				MyLog.show("update-url:"+url);
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				} else {
					handler.sendEmptyMessage(GET);
				}
			}
		};
		rThread.start();
	}

	/**
	 * Created with no Looper argument, so Update must be constructed on a thread with a Looper,
	 * normally the main thread, where check2 and Get2 then run.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case CHECK:
				check2();
				break;

			case GET:
				Get2();
				break;

			case -1:
				Say.close();
				Toast.makeText(context, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public void Get2() {

		if (context == null)
			return;

		// parse json
		String content = "";

		try {
			JSONObject object = new JSONObject(response);

			version_code = object.getString("version_code");
			mode = object.getString("mode");
			file = object.getString("url");
			content = object.getString("content");

			// The content arrives URL-encoded; for example "a+b%21" decodes to "a b!".
			content = URLDecoder.decode(content, "UTF-8");
			
			MyLog.show("update-url:"+file);
		} catch (JSONException | UnsupportedEncodingException e) {
		}

		final MsgDialog dialog;

		// Force mode passes an empty cancel label instead of "以后再说".
		if (mode.equals("force")) {
			dialog = new MsgDialog(context, "检测到新版本", content, "", "立即更新");
		} else {
			dialog = new MsgDialog(context, "检测到新版本", content, "以后再说", "立即更新");
		}

		dialog.setTouch(false);
		dialog.setBackAble(false);

		dialog.listener = new MsgDialog.MsgDialogListener() {

			@Override
			public void Select(String btn) {
				if (btn.equals("ok")) {
					Tab.SHOW = true;
					Start();
				}
				if (btn.equals("cancel")) {
					Tab.SHOW = true;
					VersionCancel();
				}
			}
		};

		dialog.show();

	}

	public void VersionCancel() {

		Thread rThread = new Thread() {
			@Override
			public void run() {
				// version_code comes from the last Get2 parse and is empty if that parse failed.
				String url = App.getServer() + "update/cancel.jsp?version_code=" + version_code + "&uid=" + uid;
				response = myURL.get(url);
				if (response.equals("error")) {
					handler.sendEmptyMessage(-1);
				}
			}
		};
		rThread.start();
	}

	public void Start() {

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;

		Action action = new Action(context);

		// file holds the "url" field from the get.jsp reply.
		action.Do(file);

	}

}
