/*
 * Asks for camera access and calls the listener's Permit once access is held. checkPermissions
 * calls Permit at once below Android 6.0 or when access is already granted; otherwise it asks the
 * system with request code 3. The host activity must pass its permission result to
 * onRequestPermissionsResult, which calls Permit on a grant or shows one of two dialogs on a
 * denial. The context is cast to Activity, and the listener must be set before checking.
 */
package com.bramerel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.dialog.MsgDialog;
import com.brilatra.PermissionsChecker;

public class CameraPermission {

	static final String[] PERMISSIONS = new String[] { Manifest.permission.CAMERA };

	Context context;
	public PermissionsChecker mPermissionsChecker;

	public CameraListener listener;

	public interface CameraListener {
		void Permit();
	}

	public void setCameraListener(CameraListener listener) {
		this.listener = listener;
	}

	public CameraPermission(Context context) {
		this.context = context;

		mPermissionsChecker = new PermissionsChecker(context);
	}

	public void checkPermissions() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			listener.Permit();
		} else {

			if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {

				// 如果缺少权限, 就弹窗
				ActivityCompat.requestPermissions((Activity) context,
						PERMISSIONS, 3);

			} else {
				listener.Permit();
			}
		}
	}

	// 当进行权限授权时, 会回调这个方法
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

		// Code 3 matches the requests made in checkPermissions and Ask, so results for other codes
		// fall through; only the first result is read because only one permission is asked.
		if (requestCode == 3) {

			// 权限都同意了
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				listener.Permit();
				return;
			}

			else {
				boolean b = ActivityCompat.shouldShowRequestPermissionRationale(
						(Activity) context, permissions[0]);

				if (b == false) {
					// 已经选了不再提醒, 告诉用户如何打开权限
					Fail();
				} else {
					// 已拒绝了, 弹窗告知
					Ask();
				}

				return;
			}
		}

	}

	/**
	 * On "ok", opens this app's system details page through a package: URI so the user can grant
	 * the permission by hand; the other button does nothing.
	 */
	public void Fail() {
		MsgDialog dialog = new MsgDialog(context, "权限", "请允许相机权限", "取消", "确定");
		dialog.listener = new MsgDialog.MsgDialogListener() {

			@Override
			public void Select(String which) {
				if (which.equals("ok")) {
					Uri packageURI = Uri.parse("package:"
							+ context.getPackageName());
					Intent intent = new Intent(
							android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							packageURI);
					context.startActivity(intent);

				}
			}
		};
		dialog.show();
	}

	/**
	 * On "ok", repeats the system request with the same code, so the answer comes back to
	 * onRequestPermissionsResult again.
	 */
	public void Ask() {

		MsgDialog dialog = new MsgDialog(context, "权限", "请允许相机权限", "取消", "确定");
		dialog.listener = new MsgDialog.MsgDialogListener() {

			@Override
			public void Select(String which) {
				if (which.equals("ok")) {
					ActivityCompat.requestPermissions((Activity) context,
							PERMISSIONS, 3);
				}
			}
		};
		dialog.show();

	}

	public void Alert(String msg) {
		MsgDialog dialog = new MsgDialog(context, "", msg, "", "确定");
		dialog.show();
	}
}
