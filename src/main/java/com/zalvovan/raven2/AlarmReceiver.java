/*
 * Handles an alarm broadcast by passing the context, the intent and OBBDownloaderService.class to
 * b_2.d; a PackageManager.NameNotFoundException from that call is printed and otherwise ignored.
 */
package com.zalvovan.raven2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import l3.b_2;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            b_2.d(context, intent, OBBDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
