/*
 * Stand-in for the expansion-file downloader service that the engine generates. Expansion files are
 * fetched only after a Google Play licence check; the licence server cannot be had here, and its
 * stand-in always refuses, so the service logs the refused licence and stops itself.
 */
package com.zalvovan.raven2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class OBBDownloaderService extends Service {
    private static final String TAG = "OBBDownloaderService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The licence stand-in always refuses, so no expansion file is fetched.
        Log.w(TAG, "Licence refused: expansion files are not downloaded.");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
