/*
 * Takes an inviter uid from clipboard HTML and stores it in the "inviter" cookie, reporting "0"
 * when there is none. After sign-up it waits for the home or user screen to resume and then shows
 * the nickname dialog. The singleton keeps the latest caller's context, which showNickDialog uses
 * only to reach the Application.
 */
package tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.brilatra.MainTabs;
import com.brilatra.UserActivity;
import com.dialog.NickDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 邀请口令：游客打开 APP 时从剪贴板的 HTML 里找 inviter=邀请人uid，记在 cookie "inviter"，
 * 注册、登录时作为邀请人提交。
 */
public class Invite {
	Context context;
	User user;

	private static Invite instance;

	public static synchronized Invite getInstance(Context context) {
		if (instance == null) {
			instance = new Invite(context);
		}
		// Refreshed on every call, so context is whatever the latest caller passed, while user
		// stays bound to the application context.
		instance.context = context;
		return instance;
	}

	private Invite(Context context) {
		user = new User(context.getApplicationContext());
	}

	// 解析剪贴板内容，可能为 null
	public void get(String html) {
		if (html == null) return;
		// Only the first "inviter=" followed by digits counts; for example "a?inviter=2004&x=1"
		// yields "2004".
		Matcher matcher = Pattern.compile("inviter=(\\d+)").matcher(html);
		if (!matcher.find()) return;
		String inviter = matcher.group(1);
		// An inviter equal to the stored one is not written again.
		if (inviter.equals(getInviter())) return;
		MyLog.show("邀请人:" + inviter);
		user.setCookie("inviter", inviter);
	}

	// 没有邀请人时为 "0"
	public String getInviter() {
		String inviter = user.getCookie("inviter");
		// An empty cookie also counts as no inviter.
		if (inviter == null || inviter.equals("")) inviter = "0";
		return inviter;
	}

	/**
	 * 注册成功后弹出设置昵称：注册页随后关闭，所以等回到首页或用户主页时再弹出。
	 */
	public void showNickDialog() {
		final Application app = (Application) context.getApplicationContext();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				if (activity instanceof MainTabs || activity instanceof UserActivity) {
					// Unregistering before showing means the dialog appears at most once for each
					// call, however many screens resume later.
					app.unregisterActivityLifecycleCallbacks(this);
					new NickDialog(activity).show();
				}
			}
			public void onActivityCreated(Activity activity, Bundle bundle) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}
}
