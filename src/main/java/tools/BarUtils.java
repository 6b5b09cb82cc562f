/*
 * Sets status and navigation bar colours and icon shades on an activity's window. Each method
 * returns early on API levels that lack the calls it uses. The main-page variant runs the plain
 * one first and then overwrites its system UI visibility, so it has to pass both light-icon flags
 * together.
 */
package tools;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏样式。
 */
public class BarUtils {

	// 普通页面：白底黑字
	public static void setBar(Activity activity) {
		// Light status bar icons need API 23 (M), so older systems keep their default bar
		// untouched.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.WHITE);
		// setSystemUiVisibility replaces the whole flag set rather than adding to it.
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	// 主页面：状态栏同普通页面，底部导航栏也为白底
	public static void setBarMainPage(Activity activity) {
		setBar(activity);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		Window window = activity.getWindow();
		window.setNavigationBarColor(Color.WHITE);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
	}

	// 透明状态栏，内容延伸到状态栏下面（页面自己留出状态栏高度）
	public static void setBarTransparent(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		Window window = activity.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}
}
