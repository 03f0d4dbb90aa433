/*
 * Stand-in for the game engine's activity (the engine itself is a host program that is not rebuilt
 * here). It is the launcher activity; Get() gives the running instance. It hands each notification
 * click intent it is started or re-started with on to NotificationClickReceiver as a broadcast.
 */
package com.epicgames.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GameActivity extends Activity {

    private static GameActivity instance;

    public static GameActivity Get() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        handOnClick(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handOnClick(intent);
    }

    private void handOnClick(Intent intent) {
        if (intent != null && (getPackageName() + ".push.action.CLICK").equals(intent.getAction())) {
            Intent broadcast = new Intent(intent);
            broadcast.setComponent(null);
            broadcast.setFlags(0);
            broadcast.setPackage(getPackageName());
            broadcast.putExtra("broadcastSenderName", getClass().getName());
            sendBroadcast(broadcast);
        }
    }
}
