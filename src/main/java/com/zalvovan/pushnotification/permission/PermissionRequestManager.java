/*
 * Checks runtime permissions and, when any is missing, asks for them through
 * PermissionRequestActivity, then reports results for each permission to the caller's listener.
 * The check runs twice: once before asking, and again when the activity signals back through its
 * ResultReceiver, because that signal carries no results. It also offers helpers that read whether
 * notifications are enabled and that open the app's notification settings screen.
 */
package com.zalvovan.pushnotification.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequestManager {

	public interface PermissionsResultListener {
		void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean isAllGranted);
	}

	private static PermissionRequestManager INSTANCE = null;

	private static final String PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

	private PermissionRequestManager() {

	}

	/**
	 * Builds one result per permission, in input order. POST_NOTIFICATIONS is only a runtime
	 * permission from Android 13, so on older releases it counts as granted without a check.
	 */
	private int[] getGrantResult(Context context, String[] permissions) {
		int grantResult[] = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || !permissions[i].equals(PERMISSION_POST_NOTIFICATIONS)) {
				grantResult[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
			} else {
				grantResult[i] = PackageManager.PERMISSION_GRANTED;
			}
		}

		return grantResult;
	}

	/**
	 * Creates the instance lazily; synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized PermissionRequestManager getInstance() {
		if (null == INSTANCE) {
			INSTANCE = new PermissionRequestManager();
		}

		return INSTANCE;
	}

	/**
	 * True when no entry equals PERMISSION_DENIED, so an empty array yields true.
	 */
	private boolean isAllGranted(int[] grantResult) {
		boolean isGranted = true;
		for (int result: grantResult) {
			if (result == PackageManager.PERMISSION_DENIED) {
				isGranted = false;
				break;
			}
		}

		return isGranted;
	}

	public boolean areNotificationsEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	public void openAppNotificationSettings(Context context) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Before Android 8 (O) the settings screen reads the package and uid from these extra
		// keys; from O onward it reads Settings.EXTRA_APP_PACKAGE.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			intent.putExtra("app_package", context.getPackageName());
			intent.putExtra("app_uid", context.getApplicationInfo().uid);
		} else {
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		}

		context.startActivity(intent);
	}

	public void requestPermission(Context context, String[] permissions, PermissionsResultListener permissionsListener) {
		int[] grantResult = getGrantResult(context, permissions);
		boolean isGranted = isAllGranted(grantResult);
		if (!isGranted) {
			// A Handler on the main looper makes onReceiveResult, and so the listener, run on the
			// main thread.
			PermissionRequestActivity.requestPermission(context, permissions, new ResultReceiver(new Handler(Looper.getMainLooper())) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					super.onReceiveResult(resultCode, resultData);

					int grantResult[] = getGrantResult(context, permissions);
					boolean isGranted = isAllGranted(grantResult);
					permissionsListener.onRequestPermissionsResult(permissions, grantResult, isGranted);
				}
			});
		} else {
			// A fresh int array is all zeros, and zero equals PERMISSION_GRANTED, so every entry
			// reports granted.
			permissionsListener.onRequestPermissionsResult(permissions, new int[permissions.length], true);
		}
	}
}
