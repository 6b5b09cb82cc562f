/*
 * Builds the permission self-check address for this device and decides which settings items are
 * shown, choosing a brand-specific helper from the lowercased device brand. The constructor folds
 * several sub-brand names into the four names the code compares against, and every later method
 * branches on that value. getURL appends OS details and each helper's checks as query parameters.
 * One brand's checks read the system permission providers directly through vivo(), where every
 * failure comes back as -1, which yes() counts as allowed.
 */
package com.renmetix;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import org.dom4j.Element;

import tools.App;

/**
 * 按手机品牌分到 Xiaomi、Huawei、Oppo 的权限检测；vivo 没有单独的类，检测写在这里。
 * 其他品牌只用通用的悬浮窗、电池优化检测（在 Oppo 里）。
 */
public class SetURL {
	Context context;
	String brand = "";

	public SetURL(Context context) {
		this.context = context;
		// Lowercased once so that every comparison below is an exact match on a lowercase name.
		brand = Build.BRAND.toLowerCase();
		if (brand.equals("honor")) brand = "huawei";
		if (brand.equals("redmi")) brand = "xiaomi";
		if (brand.equals("realme")) brand = "oppo";
		if (brand.equals("oneplus")) brand = "oppo";
		if (brand.equals("iqoo")) brand = "vivo";
	}

	// 设置自查地址，已带 ?，调用方再接 &act=...
	public String getURL() {
		// t carries the current time in milliseconds, so each call yields a different address; rom
		// comes from a new Rom instance on every call.
		String url = App.getServer() + "set/check.jsp?brand=" + brand + "&version=" + Build.VERSION.RELEASE
				+ "&api=" + Build.VERSION.SDK_INT + "&rom=" + new Rom().rom + "&t=" + System.currentTimeMillis();
		url += "&style=" + getStyle();
		url += "&overlay=" + getOverlay();
		// Exactly one of the three branches adds battery; brands without a helper of their own,
		// vivo included, take the last branch.
		if (brand.equals("xiaomi")) {
			Xiaomi xiaomi = new Xiaomi(context);
			url += xiaomi.getUrl() + "&battery=" + xiaomi.getBattery();
		} else if (brand.equals("huawei")) {
			Huawei huawei = new Huawei(context);
			url += "&battery=" + huawei.getBattery() + "&harmony=" + huawei.isHarmony() + "&popup=" + huawei.HarmonyPopupBackground();
		} else {
			Oppo oppo = new Oppo(context);
			url += "&battery=" + oppo.getBattery();
			// The two power parameters are added only for the one brand this compares against, not
			// for the other brands sharing this helper.
			if (brand.equals("oppo")) url += "&smart=" + oppo.Power_Smart() + "&protect=" + oppo.Power_Protect();
		}
		// This check is separate from the chain above, so vivo devices get both the fallback
		// battery value and these four flags.
		if (brand.equals("vivo")) {
			url += "&bg=" + yes(vivo_bg(context)) + "&lock=" + yes(vivo_lock(context)) + "&auto=" + yes(vivo_auto(context))
					+ "&float=" + yes(vivo_float(context));
		}
		return url;
	}

	public String getStyle() {
		if (brand.equals("xiaomi")) return new Xiaomi(context).getStyle();
		if (brand.equals("huawei")) return new Huawei(context).getStyle();
		if (brand.equals("oppo")) return new Oppo(context).getStyle();
		// Any brand without its own style, vivo included, sends an empty style parameter.
		return "";
	}

	// 按规则显示或隐藏设置项
	public void Visible(Element element, View view) {
		if (brand.equals("xiaomi")) {
			new Xiaomi(context).Visible(element, view);
		} else if (brand.equals("huawei")) {
			new Huawei(context).Visible(element, view);
		} else {
			// Every brand that is not one of the first two uses the fallback helper's rules.
			new Oppo(context).Visible(element, view);
		}
	}

	public String getOverlay() {
		// The same fallback helper is used on every brand.
		return new Oppo(context).getOverlay();
	}

	// AppOps 检测，-1 表示检测不了
	public String checkOp(int op) {
		// The helper's int result is turned into its decimal text.
		return String.valueOf(new Xiaomi(context).checkOp(op));
	}

	public int checkOp_HarmonyPopupBackground(int op) {
		return new Huawei(context).checkOp_HarmonyPopupBackground(op);
	}

	// vivo 后台弹出界面
	public int vivo_bg(Context context) {
		return vivo(context, "content://com.vivo.permissionmanager.provider.permission/start_bg_activity", "currentstate");
	}

	// vivo 锁屏显示
	public int vivo_lock(Context context) {
		return vivo(context, "content://com.vivo.permissionmanager.provider.permission/control_locked_screen_action", "currentstate");
	}

	// vivo 后台自启动
	public int vivo_auto(Context context) {
		return vivo(context, "content://com.vivo.permissionmanager.provider.permission/bg_start_up_apps", "currentstate");
	}

	// i管家里禁止开机自启的应用，返回匹配行数：1 禁止，0 允许
	public int vivo_auto2(Context context) {
		return vivo(context, "content://com.iqoo.secure.provider.secureprovider/bootcompletedisabled", null);
	}

	// vivo 悬浮窗（i管家）
	public int vivo_float(Context context) {
		return vivo(context, "content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp", "currentlmode");
	}

	// vivo 悬浮窗（权限管理）
	public int vivo_float2(Context context) {
		return vivo(context, "content://com.vivo.permissionmanager.provider.permission/float_window_apps", "currentmode");
	}

	// 查本应用那一行：column 为 null 时返回行数；查不到返回 -1
	int vivo(Context context, String uri, String column) {
		Cursor cursor = null;
		try {
			// Only the row whose pkgname equals this app's package is requested.
			cursor = context.getContentResolver().query(Uri.parse(uri), null, "pkgname = ?",
					new String[] { context.getPackageName() }, null);
			// A null cursor, as for an unknown provider, means the state cannot be read.
			if (cursor == null) return -1;
			// Counting mode: vivo_auto2 reads 1 as blocked and 0 as allowed.
			if (column == null) return cursor.getCount();
			// Only the first matching row's column is read; when no row matches, control falls
			// through to -1.
			if (cursor.moveToFirst()) return cursor.getInt(cursor.getColumnIndex(column));
		} catch (Exception e) {
		} finally {
			// The cursor is closed on every path, including early returns and exceptions.
			if (cursor != null) cursor.close();
		}
		return -1;
	}

	// 0 允许；-1 检测不了也按允许
	String yes(int state) {
		// For example, 1 gives no, while 0 and an unreadable -1 both give yes.
		return (state == 0 || state == -1) ? "yes" : "no";
	}
}
