/*
 * A screen with no layout that requests the permissions passed in its intent. It finishes with
 * PERMISSIONS_GRANTED once all of them are held, or with PERMISSIONS_DENIED if the user chooses
 * exit in the help dialog. The check runs in onResume, so it repeats when the user comes back from
 * system settings. After a refusal, isRequireCheck skips one onResume, so the help dialog is not
 * followed at once by another request.
 */
package com.brilatra;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.dialog.MsgDialog;
import com.my.MyActivity;

/**
 * 权限申请页：申请调用方传来的权限，结果 0 表示都已授予，1 表示被拒绝。
 */
public class PermissionsActivity extends MyActivity {

	public static final int PERMISSIONS_GRANTED = 0; // 权限授权
	public static final int PERMISSIONS_DENIED = 1; // 权限拒绝

	private static final int PERMISSION_REQUEST_CODE = 0; // 系统权限管理页面的参数
	private static final String EXTRA_PERMISSIONS = "com.brilatra.permission.extra_permission";

	private PermissionsChecker mChecker;
	private boolean isRequireCheck; // 是否需要系统权限检测

	// 启动当前权限页面的公开接口
	public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
		// The permissions travel as a String array extra under EXTRA_PERMISSIONS.
		Intent intent = new Intent(activity, PermissionsActivity.class);
		intent.putExtra(EXTRA_PERMISSIONS, permissions);
		ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChecker = new PermissionsChecker(this);
		isRequireCheck = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isRequireCheck) {
			String[] permissions = getPermissions();
			// Requests the whole list again even if only some are missing; if none are missing, it
			// returns a result straight away.
			if (mChecker.lacksPermissions(permissions)) {
				ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
			} else {
				allPermissionsGranted();
			}
		} else {
			// Re-arms the check after the one skipped resume, so returning from settings checks
			// again.
			isRequireCheck = true;
		}
	}

	private String[] getPermissions() {
		return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
	}

	private void allPermissionsGranted() {
		setResult(PERMISSIONS_GRANTED);
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_CODE && hasAllPermissionsGranted(grantResults)) {
			isRequireCheck = true;
			allPermissionsGranted();
		} else {
			// Covers both a denial and a foreign request code, and suppresses the re-request on
			// the next resume.
			isRequireCheck = false;
			showMissingPermissionDialog();
		}
	}

	private boolean hasAllPermissionsGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	// 权限被拒：退出，或去设置里打开
	private void showMissingPermissionDialog() {
		MsgDialog dialog = new MsgDialog(context, "帮助", "当前应用缺少必要权限。请点击\"设置\"-\"权限\"-打开所需权限。", "退出", "设置");
		// Neither back nor an outside tap can close the dialog, so the user must choose exit or
		// settings.
		dialog.setBackAble(false);
		dialog.setTouch(false);
		dialog.listener = new MsgDialog.MsgDialogListener() {
			public void Select(String value) {
				if (value.equals("ok")) {
					// The screen stays open while settings is shown; on return, onResume checks
					// the permissions again.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				} else {
					setResult(PERMISSIONS_DENIED);
					finish();
				}
			}
		};
		dialog.show();
	}
}
