package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.util.Utils;

import java.util.ArrayList;

/**
 * Sends a DISMISS log when a remote notification is swiped away; FCMService puts the gameCode, pushId
 * and abTest extras in the intent.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {

	public static final String ACTION_DISMISS = "com.zalvovan.pushnotification.action.DISMISS";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_DISMISS.equals(intent.getAction())) {
			ArrayList<String> logs = new ArrayList<String>();
			logs.add("DISMISS");

			new PushLogSender().sendLog(logs, Utils.optString(intent.getStringExtra("gameCode")),
					Utils.optString(intent.getStringExtra("pushId")), Utils.optString(intent.getStringExtra("abTest")));
		}
	}
}
