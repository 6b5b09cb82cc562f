/*
 * Reports whether any of the given permissions is still denied, checked against the application
 * context.
 */
package com.brilatra;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * 权限检测器
 */
public class PermissionsChecker {
	private final Context context;

	public PermissionsChecker(Context context) {
		this.context = context.getApplicationContext();
	}

	// 缺少其中任何一个权限就返回 true
	public boolean lacksPermissions(String... permissions) {
		// Stops at the first missing permission; with no arguments it returns false.
		for (String permission : permissions) {
			if (lacksPermission(permission)) {
				return true;
			}
		}
		return false;
	}

	private boolean lacksPermission(String permission) {
		// Anything other than PERMISSION_DENIED counts as held.
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
	}
}
