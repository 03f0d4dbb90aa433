/*
 * Runs the push-notification module's startup in a ContentProvider's onCreate, which Android calls
 * when it creates the provider, ahead of Application.onCreate. The data methods are stubs that
 * return null or 0.
 */
package com.zalvovan.pushnotification;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.preference.NotificationSharedPref;
import com.zalvovan.pushnotification.remote.NotificationClickReceiver;
import com.zalvovan.pushnotification.util.DLog;

public class ApplicationInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        DLog.d("ApplicationInitProvider created");

        // getContext can return null, and then no initialization happens; otherwise the preference
        // singletons and the click receiver are given the application-wide context rather than the
        // provider's.
        Context context = getContext();
        if (context != null) {
            context = context.getApplicationContext();
            NotificationSharedPref.getInstance().init(context);
            CPPNativeShredPref mNativeShredPref = CPPNativeShredPref.getInstance();
            mNativeShredPref.init(context);
            mNativeShredPref.setUseLog();
            new NotificationClickReceiver().setOnIntentEventReceiver(context);
        }

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
