/*
 * Runs a runtime permission request from any context, including ones that are not activities. The
 * static entry starts this screen in a new task, passing the permission names and a ResultReceiver
 * as extras. onCreate reads them back and asks the system. When the user answers,
 * onRequestPermissionsResult signals the receiver with an empty bundle and closes the screen
 * without animation. The receiver gets no grant results, so callers must recheck permission state
 * themselves.
 */
package com.zalvovan.pushnotification.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.zalvovan.pushnotification.R;

public class PermissionRequestActivity extends Activity {

	private static final String KEY_PERMISSIONS = "permissions";
	private static final String KEY_LISTENER = "listener";

	/**
	 * Passed to requestPermissions and sent back as the receiver's result code; the result
	 * callback never compares it.
	 */
	private static final int REQUEST_CODE = 9999;

	private ResultReceiver resultReceiver = null;
	private String[] permissions = null;

	private void activityFinish() {
		finish();
		// Zero for both animations suppresses the closing transition, matching the no-animation
		// flag used when the screen starts.
		overridePendingTransition(0, 0);
	}

	public static void requestPermission(Context context, String[] permissions, ResultReceiver listener) {
		startRequestPermissions(context, permissions, listener);
	}

	private static void startRequestPermissions(Context context, String[] permissions, ResultReceiver receiver) {
		Intent intent = new Intent(context, PermissionRequestActivity.class);
		intent.putExtra(KEY_PERMISSIONS, permissions)
				.putExtra(KEY_LISTENER, receiver)
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission_request);

		Bundle data = getIntent().getExtras();
		if (null != data) {
			// Android 13 (TIRAMISU) adds the typed getParcelable; older releases only have the
			// untyped form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				this.resultReceiver = data.getParcelable(KEY_LISTENER, ResultReceiver.class);
			} else {
				this.resultReceiver = data.getParcelable(KEY_LISTENER);
			}

			this.permissions = data.getStringArray(KEY_PERMISSIONS);
		}

		// With no permissions extra there is nothing to ask, so the activity closes at once and
		// the receiver is never called. A recreated screen (rotation) asks nothing again: the
		// request still showing answers it.
		if (null != this.permissions) {
			if (null == savedInstanceState) {
				requestPermissions(this.permissions, REQUEST_CODE);
			}
		} else {
			activityFinish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (null != resultReceiver) {
			// Only a "done" signal is sent; the grant results passed in here are not forwarded.
			resultReceiver.send(REQUEST_CODE, new Bundle());
		}

		activityFinish();
	}
}
