/*
 * Receives Firebase Cloud Messaging data messages and turns them into notifications. For each
 * message it reads the game code from CPPNativeShredPref and sends a receive log. It then builds a
 * NotificationPayload from the data map and the JSON in "content-data". The notification is shown
 * at once when the app is in the background; in the foreground it is shown only if the stored
 * setting for game or notice pushes allows it. Per-message values live in fields that
 * onMessageReceived sets before calling the helpers that read them, so the helpers depend on that
 * order.
 */
package com.zalvovan.pushnotification.remote;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

	private final String TAG = FCMService.class.getSimpleName();

	/**
	 * Set for each message by onMessageReceived, then read by the click and dismiss intent
	 * builders and by the log sender.
	 */
	private String mGameCode = "";
	private String mPushId = "";
	private String mABTest = "";

	private boolean mIsInGamePush = false;

	/**
	 * URL-decodes as UTF-8. If decoding throws or yields an empty string, the input comes back
	 * unchanged; for example, "Hello%20World" becomes "Hello World".
	 */
	private String decodeString(String value) {
		String decodedStr = "";
		try {
			decodedStr = URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
		}
		return decodedStr.isEmpty() ? value : decodedStr;
	}

	/**
	 * Reads only channelId from the "content-data" JSON. A missing entry, a missing field or
	 * malformed JSON all give "".
	 */
	private String getCustomChannelId(Map<String, String> remoteData) {
		String channelId = "";
		String contentDataJson = remoteData.get("content-data");
		if (contentDataJson != null) {
			try {
				JSONObject jObj = new JSONObject(contentDataJson);
				channelId = jObj.optString("channelId", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return channelId;
	}

	private PendingIntent getNotificationClickIntent(String pushExecuteUrl, int notificationId) {
		// Starts from the app's own launch intent. Returns null when the package has no launcher
		// activity, which leaves the notification without a click action.
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (null == intent) {
			return null;
		}

		JSONObject pushLogJson = new JSONObject();
		try {
			pushLogJson.put("gameCode", mGameCode).put("pushId", mPushId);
			if (mABTest != null && !mABTest.isEmpty()) {
				pushLogJson.put("abTest", mABTest);
			}
		} catch (JSONException e) {
		}

		// This JSON is parsed back by NotificationClickReceiver under the keys "gameCode" and
		// "pushId", plus "abTest" when present.
		intent.putExtra("pushClickLog", pushLogJson.toString());

		// The execute URL is attached only to notice pushes, which carry a pushId; in-game pushes
		// just open the app.
		if (!mIsInGamePush) {
			if (!pushExecuteUrl.isEmpty()) {
				intent.putExtra("pushExecuteUrl", pushExecuteUrl);
			}
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// This action string matches the filter that NotificationClickReceiver registers.
		intent.setAction(getPackageName() + ".push.action.CLICK");

		// The request code keeps PendingIntents built for different messages apart, so they do not
		// collide.
		return PendingIntent.getActivity(getApplicationContext(), notificationId, intent, NotificationUtils.getUpdateCurrentFlag());
	}

	private PendingIntent getNotificationDismissIntent(int notificationId) {
		Intent intent = new Intent(getApplicationContext(), NotificationDismissReceiver.class);
		intent.putExtra("gameCode", mGameCode)
				.putExtra("pushId", mPushId);
		if (mABTest != null && !mABTest.isEmpty()) {
			intent.putExtra("abTest", mABTest);
		}
		intent.setAction(NotificationDismissReceiver.ACTION_DISMISS);

		return PendingIntent.getBroadcast(getApplicationContext(), notificationId, intent, NotificationUtils.getUpdateCurrentFlag());
	}

	private boolean isInGamePush(Map<String, String> remoteData) {
		// A missing or empty pushId marks the message as an in-game push.
		return TextUtils.isEmpty(Utils.optString(remoteData.get("pushId")));
	}

	private NotificationPayload makePayloadFromRemoteData(Map<String, String> remoteData) {
		int notificationId = 0;
		// Before Android 7 (N) the notification id stays 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			notificationId = NotificationUtils.getNotificationId(getApplicationContext());
		}

		String bigContentTitle = "";
		String bigContentText = "";
		String bigPictureUrl = "";
		String pushExecuteUrl = "";
		int remoteType = 0;
		String characterTitle = "";
		String characterMessage = "";
		String characterBigTitle = "";
		String characterBigMessage = "";
		String customChannelId = "";

		String contentDataJson = remoteData.get("content-data");
		if (contentDataJson != null) {
			try {
				JSONObject jObj = new JSONObject(contentDataJson);

				bigContentTitle = jObj.optString("big-title", "");
				bigContentText = jObj.optString("big-alert", "");
				bigPictureUrl = jObj.optString("url", "");
				characterTitle = jObj.optString("characterTitle", "");
				characterMessage = jObj.optString("characterMSG", "");
				characterBigTitle = jObj.optString("characterBigTitle", "");
				characterBigMessage = jObj.optString("characterBigMSG", "");
				customChannelId = jObj.optString("channelId", "");
				remoteType = jObj.optInt("type", 0);

				JSONObject executeDataJObj = jObj.optJSONObject("execute-data");
				if (executeDataJObj != null) {
					pushExecuteUrl = executeDataJObj.optString("url", "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Wall-clock milliseconds modulo 100,000,000 fit in an int and repeat about every 27.8
		// hours. For example, 1,700,000,123,456 ms gives 123,456.
		int requestCode = (int) (System.currentTimeMillis() % 100000000L);

		String notificationTitle = remoteData.get("title");
		String notificationMessage = remoteData.get("alert");
		String largeIconUrl = remoteData.get("large-icon");

		NotificationPayload payload = new NotificationPayload();
		payload.notificationId = notificationId;
		// Every payload gets this same group id and group key.
		payload.notificationGroupId = 200000;
		payload.notificationGroupKey = "Default";
		// Uses the app label when the message has no "title".
		payload.contentTitle = null != notificationTitle ? decodeString(notificationTitle) : Utils.getApplicationLabel(getApplicationContext());
		payload.contentText = decodeString(Utils.optString(notificationMessage));
		payload.largeIconUrl = Utils.optString(largeIconUrl);
		payload.bigContentTitle = bigContentTitle;
		payload.bigContentText = bigContentText;
		payload.bigPictureUrl = bigPictureUrl;
		payload.notificationId = notificationId;
		payload.clickIntent = getNotificationClickIntent(pushExecuteUrl, requestCode);
		// Subtracting one gives the dismiss intent a request code different from the click
		// intent's.
		payload.dismissIntent = getNotificationDismissIntent(requestCode - 1);
		payload.remoteType = remoteType;
		payload.characterTitle = characterTitle;
		payload.characterMessage = characterMessage;
		payload.characterBigTitle = characterBigTitle;
		payload.characterBigMessage = characterBigMessage;
		payload.customChannelId = customChannelId;

		return payload;
	}

	// send log About push message
	private void sendReceivePushLog(String customChannelId) {
		ArrayList<String> logs = new ArrayList<String>();
		logs.add("RECEIVED");

		// Send PUSH_OFF flag when device push settings is disabled
		if (!NotificationUtils.isNotificationEnabled(this.getApplicationContext(), customChannelId)) {
			logs.add("PUSH_OFF");
		}

		PushLogSender pushLogSender = new PushLogSender();
		pushLogSender.sendLog(logs, mGameCode, mPushId, mABTest);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String logMessage = "";

		Map<String, String> remoteData = remoteMessage.getData();
		DLog.d("onMessageReceived: " + remoteData);

		// An empty game code skips both logging and the notification; the else branch only writes
		// a debug line.
		mGameCode = CPPNativeShredPref.getInstance().getCommonLogData().gameCode;
		if (!mGameCode.isEmpty()) {
			// "0" is passed as the fallback push id for logs; isInGamePush reads the raw map
			// separately, so this fallback does not affect it.
			mPushId = Utils.optString(remoteData.get("pushId"), "0");
			mABTest = Utils.optString(remoteData.get("abTest"));

			// Sent before the foreground check, so every message that has a game code is logged as
			// received, whether or not it is shown.
			sendReceivePushLog(getCustomChannelId(remoteData));

			mIsInGamePush = isInGamePush(remoteData);
			NotificationPayload payload = makePayloadFromRemoteData(remoteData);
			// In the background the notification is always shown, and the method returns before
			// the RECEIVED_RUN log and the foreground settings are checked.
			if (!NotificationUtils.isAppForeground(getApplicationContext())) {
				NotificationController notificationController = new NotificationController();
				notificationController.showNotification(getApplicationContext(), payload);
				return;
			}

			ArrayList<String> logs = new ArrayList<String>();
			// RECEIVED_RUN marks a message that arrived while the app was in the foreground.
			logs.add("RECEIVED_RUN");

			PushLogSender pushLogSender = new PushLogSender();
			pushLogSender.sendLog(logs, mGameCode, mPushId, mABTest);

			// Check foreground notification setting
			if (mIsInGamePush) { // Game Push
				// Check foreground Game notification setting and show notification
				if (CPPNativeShredPref.getInstance().isAllowForegroundGamePush()) {
					NotificationController notificationController = new NotificationController();
					notificationController.showNotification(getApplicationContext(), payload);
				} else {
					logMessage = "Foreground game notification is NOT allowed";
				}
			} else { // Notice Push
				// Check foreground notice notification setting and show notification
				if (CPPNativeShredPref.getInstance().isAllowForegroundNoticePush()) {
					NotificationController notificationController = new NotificationController();
					notificationController.showNotification(getApplicationContext(), payload);
				} else {
					logMessage = "Foreground notice notification is NOT allowed";
				}
			}
		} else {
			logMessage = "Did not show notification because the game code is empty";
		}


		if (!logMessage.isEmpty()) {
			DLog.d(logMessage);
		}
	}

	@Override
	public void onNewToken(String token) {
		// The token is only written to the debug log; nothing else here stores or sends it.
		DLog.d("onNewToken: " + token);
	}
}
