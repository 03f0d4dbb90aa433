/*
 * Listens, within the app, for the push click action that FCMService sets on notification click
 * intents. For each such broadcast it sends a CLICK log built from the "pushClickLog" JSON extra,
 * and opens any "pushExecuteUrl" that contains an http or https scheme in a viewer activity.
 * setOnIntentEventReceiver must be called with a context to start listening. The receiver object
 * is created once and reused on later calls.
 */
package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import androidx.core.content.ContextCompat;

import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.util.DLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClickReceiver {

	private BroadcastReceiver mOnNewIntentReceiver = null;

	private void pushClick(Context context, Intent intent) {
		if (null == intent) {
			return;
		}

		// Used only in a debug line that names which component sent the broadcast.
		String broadcastSender = intent.getStringExtra("broadcastSenderName");
		if (null != broadcastSender) {
			DLog.d("Received new intent event from " + broadcastSender);
		}

		String pushClickLog = intent.getStringExtra("pushClickLog");
		if (null != pushClickLog) {
			try {
				JSONObject jObj = new JSONObject(pushClickLog);

				String gameCode = jObj.optString("gameCode");
				String pushId = jObj.optString("pushId");

				// abTest stays "" when the key is absent. Malformed JSON skips the CLICK log, but
				// URL handling below still runs.
				String abTest = "";
				if (jObj.has("abTest")) {
					abTest = jObj.optString("abTest");
				}

				ArrayList<String> logs = new ArrayList<String>();
				logs.add("CLICK");

				PushLogSender pushLogSender = new PushLogSender();
				pushLogSender.sendLog(logs, gameCode, pushId, abTest);
			} catch (JSONException e) {}
		}

		String executeUrl = intent.getStringExtra("pushExecuteUrl");
		if (null != executeUrl && (executeUrl.contains("http://") || executeUrl.contains("https://"))) {
			Intent executeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(executeUrl));
			// NEW_TASK is needed because the receiving context may not be an activity.
			executeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(executeIntent);
		}
	}

	public void setOnIntentEventReceiver(Context context) {
		DLog.d("Set intent event receiver");

		// The receiver is built only on the first call; each later call registers the same object
		// again with the given context.
		if (null == mOnNewIntentReceiver) {
			mOnNewIntentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (null != context) {
						pushClick(context, intent);
					} else {
						DLog.w("Context is null");
					}
				}
			};
		}

		if (null != context) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(context.getPackageName() + ".push.action.CLICK");

			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
			ContextCompat.registerReceiver(context, mOnNewIntentReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
	}
}
