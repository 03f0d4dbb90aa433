/*
 * Fetches the Firebase Cloud Messaging registration token and hands it to a listener as a JSON
 * string. requestRemotePushToken uses the mIsRequestingToken flag to allow one request at a time,
 * then getFirebaseIdToken starts the asynchronous getToken task. The task's completion callback,
 * or a synchronous exception, clears the flag and reports a result built by makeJsonResult. Every
 * outcome, including the rejected duplicate call, arrives through the same listener callback.
 */
package com.zalvovan.pushnotification.remote;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationManager {

	private static RemoteNotificationManager INSTANCE;

	private final int ERROR_SUCCESS = 0; // Success
	private final int ERROR_ALREADY = -1; // Request already in progress
	private final int ERROR_UNKNOWN = -9999; // Other error

	/**
	 * Set before a fetch starts and cleared on every completion or failure path; while true, new
	 * requests are refused.
	 */
	private boolean mIsRequestingToken = false;

	private RemoteNotificationManager() {}

	public static synchronized RemoteNotificationManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RemoteNotificationManager();
		}
		return INSTANCE;
	}

	private String makeJsonResult(int errorCode, String errMsg, Map<String, Object> extras) {
		JSONObject ret = new JSONObject();
		try
		{
			// A zero code always yields "success", ignoring errMsg; extras are added afterwards
			// and can overwrite code, message or granted. For example, code 0 with extras token
			// "abc" gives code 0, message "success", granted 2 and token "abc".
			String msg = errorCode == 0 ? "success" : errMsg;
			ret.put("code", errorCode)
					.put("message", msg)
					.put("granted", 2);
			if (extras != null) {
				for (String key : extras.keySet()) {
					ret.put(key, extras.get(key));
				}
			}
		}
		catch (JSONException e)
		{

		}
		return ret.toString();
	}

	private void getFirebaseIdToken(final RemotePushTokenListener listener) {
		try {
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {

							// Cleared before the listener runs, so a listener may start a new
							// request from inside its callback.
							mIsRequestingToken = false;

							if (task.isSuccessful()) {
								String token = task.getResult();
								// A null or empty token counts as failure and falls through to the
								// error path below, even when the task itself succeeded.
								if (token == null)
									token = "";
								if (!token.isEmpty()) {
									Map<String, Object> extras = new HashMap<String, Object>();
									extras.put("token", token);
									listener.onComplete(makeJsonResult(ERROR_SUCCESS, "", extras));
									return;
								}
							}

							String errMsg = null;
							Exception ex = task.getException();
							if (ex != null) {
								errMsg = ex.getMessage();
							}
							// Uses the task exception's message when there is one, otherwise a
							// fixed text; the code is -9999.
							errMsg = errMsg == null ? "Getting token is failed." : errMsg;
							listener.onComplete(makeJsonResult(ERROR_UNKNOWN, errMsg, null));
						}
					});
		}
		catch (Exception e) {
			e.printStackTrace();
			// A synchronous failure must also clear the flag, or every later request would get the
			// already-in-progress error.
			mIsRequestingToken = false;
			String errMsg = e.getMessage();
			errMsg = errMsg == null ? "Getting token is failed." : errMsg;
			listener.onComplete(makeJsonResult(ERROR_UNKNOWN, errMsg, null));
		}
	}

	public void requestRemotePushToken(final RemotePushTokenListener listener) {
		// A second call while a fetch is pending is answered at once with code -1 and starts no
		// new task.
		if (mIsRequestingToken) {
			String errMsg = "Token request is already in progress.";
			listener.onComplete(makeJsonResult(ERROR_ALREADY, errMsg, null));
			return;
		}
		mIsRequestingToken = true;

		getFirebaseIdToken(listener);
	}

	public interface RemotePushTokenListener {
		void onComplete(String pushTokenJson);
	}
}
