/*
 * Caches the app set ID and its scope in private SharedPreferences, fetching them asynchronously
 * from the AppSet client when they are not stored. getAppSetId returns the cached ID or, when none
 * is stored, starts a fetch and returns "", so callers must ask again later. init starts the same
 * fetch ahead of time. updateAppSetId uses the static isProcessing flag so only one fetch runs at
 * a time, and its completion listener stores the result through setAppSetInfo. The flag is a plain
 * static boolean, so the one-at-a-time rule holds for calls made from a single thread.
 */
package com.zalvovan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.pushnotification.util.DLog;

public class AppSetManager {
    private static final String TAG = "AppSetManager";
    private static final String SHARED_NAME_INNER_ONLY = "app_set_shared";
    private static final String KEY_APP_SET_ID = "app_set_id";
    private static final String KEY_APP_SET_ID_SCOPE = "app_set_id_scope";

    private static boolean isProcessing = false;

    public static String getAppSetId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE);
        String appSetId = prefs.getString(KEY_APP_SET_ID, "");
        if (TextUtils.isEmpty(appSetId)) {
            updateAppSetId(context);
        } else {
            return appSetId;
        }

        // The first call before any fetch has finished always lands here, because the ID is
        // written later by the completion listener.
        return "";
    }

    /**
     * Gives 0 until a fetch has stored the scope reported by AppSetIdInfo.
     */
    public static int getAppSetIdScope(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_APP_SET_ID_SCOPE, 0);
    }

    public static void init(Context context) {
        updateAppSetId(context);
    }

    /**
     * Always true, so updateAppSetId never returns early here.
     */
    private static boolean isAppSetExist() {
        return true;
    }

    /**
     * An empty ID leaves both stored values unchanged, so the next getAppSetId starts another
     * fetch; the two apply() calls each write asynchronously.
     */
    private static void setAppSetInfo(final Context context, String appSetId, int appSetIdScope) {
        if (!TextUtils.isEmpty(appSetId)) {
            final SharedPreferences prefs = context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_APP_SET_ID, appSetId).apply();
            prefs.edit().putInt(KEY_APP_SET_ID_SCOPE, appSetIdScope).apply();
        }
    }

    private static void updateAppSetId(final Context context) {
        if (!isAppSetExist()) {
            return;
        }

        // Only one request runs at a time. The flag is cleared when a stored ID makes the request
        // needless, in the completion listener, or in the catch below when starting it throws.
        if (isProcessing) {
            DLog.d("Already getting appSetIdInfo is processing");
            return;
        } else {
            isProcessing = true;
        }

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE);
        String appSetId = prefs.getString(KEY_APP_SET_ID, "");
        int appSetIdScope = prefs.getInt(KEY_APP_SET_ID_SCOPE, 0);
        // Skips the fetch only when both an ID and a positive scope are stored; an ID with scope 0
        // is fetched again.
        if (!TextUtils.isEmpty(appSetId) && appSetIdScope > 0) {
            isProcessing = false;
            return;
        }

        try {
            AppSetIdClient appSetIdClient = AppSet.getClient(context);
            Task<AppSetIdInfo> task = appSetIdClient.getAppSetIdInfo();

            // Without an executor argument, Task listeners run on the main thread.
            task.addOnCompleteListener(new OnCompleteListener<AppSetIdInfo>() {
                @Override
                public void onComplete(@NonNull Task<AppSetIdInfo> task) {
                    if (task.isSuccessful()) {
                        try {
                            if (task.getResult() != null) {
                                String appSetId = task.getResult().getId();
                                int appSetIdScope = task.getResult().getScope();
                                setAppSetInfo(context, appSetId, appSetIdScope);

                                DLog.d("updateAppSetId: appSetId = " + appSetId + ", appSetIdScope = " + appSetIdScope);
                            }
                        } catch (Exception e) {
                            DLog.e("Undefined exception occurred: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // Cleared after success and failure alike, so a later call can try again.
                    isProcessing = false;
                }
            });
        } catch (Exception e) {
            DLog.e("Undefined exception occurred: " + e.getMessage());
            e.printStackTrace();

            isProcessing = false;
        }
    }
}
