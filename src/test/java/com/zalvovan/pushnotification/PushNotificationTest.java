/*
 * Exercises push notification handling under Robolectric: local notifications scheduled through
 * WorkManager, remote messages delivered to FCMService, permission checks and requests,
 * notification channels, and the click and dismiss paths. Before each test, the game preferences
 * get the common log fields and the URL of a LogServer on this machine, so logs the code posts can
 * be read back with logServer.next(). WorkManager runs on a synchronous executor, and delayed work
 * runs only once a test marks its delay as met. Main-looper tasks run only when idle() is called,
 * and the process starts each test in the background.
 */
package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.epicgames.ue4.GameActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.zalvovan.pushnotification.permission.PermissionRequestActivity;
import com.zalvovan.pushnotification.remote.FCMService;
import com.zalvovan.ShadowPackageManagerGaps;
import com.zalvovan.pushnotification.util.DLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageManagerGaps.class)
public class PushNotificationTest {

    private Application app;
    private NotificationManager notificationManager;
    /**
     * A new server per test, on a free port, closed in tearDown.
     */
    private LogServer logServer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notificationManager = app.getSystemService(NotificationManager.class);
        logServer = new LogServer();
        // Stored before the init provider is set up below, so it sees them. CommonLogJson supplies
        // the game code and PID that remote-push logs carry, and without it nothing is shown (see
        // remotePushWithoutGameCodeShowsNothing).
        gamePrefs().edit()
                .putString("CommonLogJson", "{\"I_GameCode\":\"raven\",\"I_PID\":\"p1\",\"I_LanguageCD\":\"en-US\"}")
                .putString("LogURL", logServer.url())
                .apply();
        Robolectric.setupContentProvider(ApplicationInitProvider.class);
        // With the synchronous executor, work that is due runs on the calling thread; delayed
        // local notifications wait for runDelayedWork.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Background by default, so remote pushes are shown; the foreground test switches this.
        setForeground(false);
    }

    @After
    public void tearDown() {
        logServer.close();
    }

    /**
     * The one preferences file where tests seed every setting: log fields, log URL, UseLog and
     * AllowForegroundGamePush.
     */
    private SharedPreferences gamePrefs() {
        return app.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE);
    }

    /**
     * Replaces the running-process list with a single entry for this process, marked foreground or
     * cached, so the code under test reads the state the test chose.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(process);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(processes);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> shown() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    /**
     * The first shown notification whose body text equals the given text exactly, or null.
     * Matching on text keeps tests free of notification ids.
     */
    private Notification shownWithText(String text) {
        for (Notification notification : shown()) {
            CharSequence content = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (content != null && content.toString().equals(text)) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Local notifications are unique work named "CPP-Local-" plus the id that scheduling returned.
     * Marking each matching work's initial delay as met makes it run now on the synchronous
     * executor.
     */
    private void runDelayedWork(int notificationId) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("CPP-Local-" + notificationId).get()) {
            WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
        }
    }

    /**
     * Delivers a messaging intent to FCMService as FCM would, then idles the main looper so work
     * it posted finishes. Title and alert are percent-encoded and expected back decoded; pushId is
     * omitted when null.
     */
    private void receiveRemoteMessage(String pushId, String alert) {
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("title", "Raid%20tonight")
                .putExtra("alert", alert)
                .putExtra("content-data", "{\"execute-data\":{\"url\":\"https://example.com/event\"}}");
        if (pushId != null) {
            message.putExtra("pushId", pushId);
        }
        Robolectric.buildService(FCMService.class, message).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void applicationInitProviderTurnsLogOnAndRegistersClickReceiver() {
        // DLog.useLog is static and outlives the test, so it is reset both before and after.
        DLog.useLog = false;
        gamePrefs().edit().putString("UseLog", "true").apply();

        // A fresh provider whose create must turn logging on from UseLog and register a receiver
        // for the package's push click action.
        Robolectric.buildContentProvider(ApplicationInitProvider.class).create();

        assertTrue(DLog.useLog);
        boolean clickReceiverRegistered = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            clickReceiverRegistered |= wrapper.getIntentFilter().hasAction(app.getPackageName() + ".push.action.CLICK");
        }
        assertTrue(clickReceiverRegistered);
        DLog.useLog = false;
    }

    @Test
    public void localNotificationShowsWhenItsDelayIsMet() throws Exception {
        // A positive id means it was scheduled; nothing is posted until the delay is met.
        int id = PushNotification.setLocalNotification("Title", "Hello", 60, 0, "1", "", "", "", "", "", app);
        assertTrue(id > 0);
        assertTrue(shown().isEmpty());

        runDelayedWork(id);

        Notification notification = shownWithText("Hello");
        assertNotNull(notification);
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Expected for a local notification: the default channel, a fixed accent color and a tap
        // intent.
        assertEquals("default", notification.getChannelId());
        assertEquals(0xFFFF8800, notification.color);
        assertNotNull(notification.contentIntent);
    }

    @Test
    public void localNotificationRejectsBadInput() {
        // Each bad input has its own negative code: -1 with a zero delay, -4 with an empty
        // message, and -2 on the third call.
        assertEquals(-1, PushNotification.setLocalNotification("Title", "Hello", 0, 0, "", "", "", "", "", "", app));
        assertEquals(-4, PushNotification.setLocalNotification("Title", "", 60, 0, "", "", "", "", "", "", app));
        assertEquals(-2, PushNotification.setLocalNotification("Title", "Hello", 60, 0, "-1", "", "", "", "", "", "", app));
    }

    @Test
    public void cancelledLocalNotificationsNeverShow() throws Exception {
        int one = PushNotification.setLocalNotification("Title", "One", 60, 0, "", "", "", "", "", "", app);
        int two = PushNotification.setLocalNotification("Title", "Two", 60, 0, "", "", "", "", "", "", "{\"stage\":\"3\"}", app);

        // Cancelling the scheduled id returns true, while id 0 is unknown and returns false.
        // cancelAllLocalNotifications then covers the second one, so neither shows even after
        // their delays are met.
        assertTrue(PushNotification.cancelLocalNotification(app, one));
        assertFalse(PushNotification.cancelLocalNotification(app, 0));
        PushNotification.cancelAllLocalNotifications(app);
        runDelayedWork(one);
        runDelayedWork(two);

        assertTrue(shown().isEmpty());
    }

    @Test
    public void remotePushInBackgroundLogsAndShowsWithClickAndDismissIntents() throws Exception {
        // Background case: one RECEIVED log holding the game code and PID from CommonLogJson plus
        // the push id, and a shown notification with both a tap intent and a swipe-away intent.
        receiveRemoteMessage("77", "Boss%20appears");

        JSONObject log = logServer.next();
        assertEquals("RECEIVED", log.getString("logType"));
        assertEquals("raven", log.getString("gameCode"));
        assertEquals("77", log.getString("pushId"));
        assertEquals("p1", log.getString("I_PID"));
        Notification notification = shownWithText("Boss appears");
        assertNotNull(notification);
        assertEquals("Raid tonight", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.contentIntent);
        assertNotNull(notification.deleteIntent);
    }

    @Test
    public void remotePushInForegroundFollowsTheStoredFlags() throws Exception {
        // In the foreground two logs are expected, RECEIVED then RECEIVED_RUN, and no notification
        // unless AllowForegroundGamePush is "TRUE".
        setForeground(true);
        receiveRemoteMessage("77", "Notice");
        assertEquals("RECEIVED", logServer.next().getString("logType"));
        assertEquals("RECEIVED_RUN", logServer.next().getString("logType"));
        assertNull(shownWithText("Notice"));

        gamePrefs().edit().putString("AllowForegroundGamePush", "TRUE").apply();
        // This message has no pushId, and it is shown once the flag is set.
        receiveRemoteMessage(null, "Game");
        assertNotNull(shownWithText("Game"));
    }

    @Test
    public void remotePushWithoutGameCodeShowsNothing() throws Exception {
        // An empty CommonLogJson leaves no game code, so nothing is shown and next() returns null
        // after its two-second wait.
        gamePrefs().edit().putString("CommonLogJson", "").apply();
        receiveRemoteMessage("77", "Hidden");
        assertTrue(shown().isEmpty());
        assertNull(logServer.next());
    }

    @Test
    public void pushTokenIsAnsweredOnceAtATime() throws Exception {
        final List<String> answers = new ArrayList<>();
        // Two overlapping requests: the first answer, already there before any waiting, must carry
        // code -1, and the other must come later with code 0.
        PushNotification.requestRemotePushToken(app, answers::add);
        PushNotification.requestRemotePushToken(app, answers::add);
        assertEquals(-1, new JSONObject(answers.get(0)).getInt("code"));

        // Polls up to 200 times at 10 ms, about two seconds, idling the main looper each round so
        // a token answer posted there gets delivered.
        for (int i = 0; i < 200 && answers.size() < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        JSONObject answer = new JSONObject(answers.get(1));
        assertEquals(0, answer.getInt("code"));
        assertEquals("success", answer.getString("message"));
        assertEquals(2, answer.getInt("granted"));
        assertFalse(answer.getString("token").isEmpty());
    }

    @Test
    public void permissionCallsAnswerPerGrantState() {
        // With notifications enabled the permission code is GRANTED and the setting is 2;
        // disabling them turns these into DENIED and 1.
        assertEquals(PushNotification.PERMISSION_CODE_GRANTED, PushNotification.getCurrentNotificationPermissionCode(app));
        assertEquals(2, PushNotification.getNotificationSetting(app));
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertEquals(PushNotification.PERMISSION_CODE_DENIED, PushNotification.getCurrentNotificationPermissionCode(app));
        assertEquals(1, PushNotification.getNotificationSetting(app));

        // Must start the app notification settings screen for this package.
        PushNotification.openAppNotificationSettings(app);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void permissionRequestOpensTheScreenAndReportsTheStateAfterIt() {
        final List<Integer> results = new ArrayList<>();
        // The request only starts PermissionRequestActivity, and nothing is answered until that
        // screen gets a result.
        PushNotification.requestNotificationPermission(app, results::add);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(results.isEmpty());

        ActivityController<PermissionRequestActivity> screen = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup();
        // Setting up the screen must launch the system permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        // Turned while the dialog shows: the request stays pending and nothing is answered yet
        screen.recreate();
        idle();
        assertTrue(results.isEmpty());
        PermissionRequestActivity activity = screen.get();
        assertFalse(activity.isFinishing());
        // Granted first so the state read after the result is GRANTED; the result is then handed
        // by hand to the recreated instance.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(9999, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        idle();

        assertEquals(Integer.valueOf(PushNotification.PERMISSION_CODE_GRANTED), results.get(0));
        assertTrue(activity.isFinishing());
        // Once granted, a new request answers GRANTED at once and starts no screen.
        PushNotification.requestNotificationPermission(app, results::add);
        assertEquals(Integer.valueOf(PushNotification.PERMISSION_CODE_GRANTED), results.get(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void customChannelsFollowTheXmlAndTheRemoteSettings() {
        // Remote settings: the event channel in two locales and a single guild channel. Under the
        // test's default locale, the en_US name is expected for event.
        String channels = "{\"errorCode\":0,\"resultData\":{\"gameCode\":\"raven\",\"channelDefaultLocale\":\"en_US\","
                + "\"channelList\":[[{\"seq\":1,\"id\":\"event\",\"name\":\"Events\",\"description\":\"News\",\"locale\":\"en_US\"},"
                + "{\"seq\":2,\"id\":\"event\",\"name\":\"Evenements\",\"description\":\"Infos\",\"locale\":\"fr_FR\"}],"
                + "[{\"seq\":3,\"id\":\"guild\",\"name\":\"Guild\",\"description\":\"Guild\",\"locale\":\"en_US\"}]]}}";
        // The default channel is created first so the test can check that updating the custom
        // channels deletes it.
        new com.zalvovan.pushnotification.notification.NotificationChannelManager().createDefaultChannel(app);
        PushNotification.setRemoteSettingResponse(channels);
        PushNotification.updateCustomChannels(app);

        assertEquals("Events", notificationManager.getNotificationChannel("event").getName().toString());
        assertNotNull(notificationManager.getNotificationChannel("guild"));
        // The local notification channel stays alongside the remote ones, while the default
        // channel is gone.
        assertEquals("Local notifications", notificationManager.getNotificationChannel("localNotification").getName().toString());
        assertNull(notificationManager.getNotificationChannel("default"));

        // The regex cuts the guild group out of channelList, leaving only event; updating again
        // must delete the guild channel and keep event.
        PushNotification.setRemoteSettingResponse(channels.replaceAll(",\\[\\{\"seq\":3.*\\]\\]", "]"));
        PushNotification.updateCustomChannels(app);
        assertNull(notificationManager.getNotificationChannel("guild"));
        assertNotNull(notificationManager.getNotificationChannel("event"));
    }

    @Test
    public void clickSendsClickLogAndOpensTheExecuteUrl() throws Exception {
        // Reads the RECEIVED log first so the next log read is the click.
        receiveRemoteMessage("77", "Tap me");
        logServer.next();
        // The intent held by the tap PendingIntent carries the package's push click action. Handed
        // to GameActivity as its launch intent, it must send a CLICK log and open the execute-data
        // URL with a view intent.
        Intent click = shadowOf(shownWithText("Tap me").contentIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".push.action.CLICK", click.getAction());

        Robolectric.buildActivity(GameActivity.class, click).setup();
        idle();

        JSONObject log = logServer.next();
        assertEquals("CLICK", log.getString("logType"));
        assertEquals("77", log.getString("pushId"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/event", opened.getDataString());
    }

    @Test
    public void dismissSendsDismissLog() throws Exception {
        receiveRemoteMessage("78", "Swipe me");
        logServer.next();
        // The intent held by the delete PendingIntent is broadcast directly, as happens on
        // swipe-away, and must produce a DISMISS log with the push id and game code.
        Intent dismiss = shadowOf(shownWithText("Swipe me").deleteIntent).getSavedIntent();

        app.sendBroadcast(dismiss);
        idle();

        JSONObject log = logServer.next();
        assertEquals("DISMISS", log.getString("logType"));
        assertEquals("78", log.getString("pushId"));
        assertEquals("raven", log.getString("gameCode"));
    }
}
