/*
 * Tests the TasClient singleton with the ShadowPackageManagerGaps shadow, whose static
 * instrumentation list the test fills to make the manager look installed. It compares the messages
 * logged under the TAS-SDK tag in several cases: calls made before initialization, bad arguments,
 * an unsupported environment, and the exchange in which the client logs a content request and
 * waits for the manager's broadcast. A helper thread watches the log and broadcasts three bytes.
 * The expansion file is expected to be written only once the app holds the TAS permission.
 */
package com.zalvovan.tas.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.InstrumentationInfo;
import android.net.Uri;

import com.zalvovan.ShadowPackageManagerGaps;
import com.zalvovan.tas.OnMessageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageManagerGaps.class)
public class TasClientTest {

    private static List<String> logs() {
        List<String> messages = new ArrayList<>();
        // Reads the tag's messages and then clears them, so each call returns only what was logged
        // since the previous call; the polling thread in answerWhenAsked consumes messages this
        // way too.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAS-SDK")) {
            messages.add(item.msg);
        }
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void initializeRefusesBadInputAndTakesTheManagersAnswerOnlyWithTheTasPermission() {
        Application app = RuntimeEnvironment.getApplication();
        TasClient client = TasClient.getInstance();
        OnMessageListener listener = new OnMessageListener() {
        };
        assertEquals("v1.4.0", client.getSdkVersion());
        // Discards anything logged by getInstance or getSdkVersion, so the expected list starts
        // with sendMessage.
        ShadowLog.clear();

        client.sendMessage(1, "{}");
        client.sendAsyncMessage("{}");
        assertNull(client.getPhysicalScreenSize(app));
        // The expected log lines show three refusals in order. A ContextWrapper around the
        // application is refused as an invalid context, a null listener as an invalid listener,
        // and the bare application as an unsupported environment while no manager is installed.
        assertFalse(client.initialize(new ContextWrapper(app), listener));
        assertFalse(client.initialize(app, null));
        assertFalse(client.initialize(app, listener));

        // With the manager installed, its answer is awaited through a receiver that Android checks
        InstrumentationInfo manager = new InstrumentationInfo();
        manager.targetPackage = "com.zalvovan.tasmanager";
        ShadowPackageManagerGaps.instrumentations.add(manager);
        // Makes Robolectric validate the export flags of receivers the client registers. With no
        // answer sent, the client logs its request and still fails.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            assertFalse(client.initialize(app, listener));
        } finally {
            // Cleared in finally so that neither the system property nor the static
            // instrumentation list carries over into other tests.
            System.clearProperty("robolectric.validateReceiverExportFlags");
            ShadowPackageManagerGaps.instrumentations.clear();
        }

        List<String> expected = new ArrayList<>();
        expected.add("sendMessage exception");
        expected.add("sendAsyncMessage exception");
        expected.add("The dexClassLoader is not available.");
        expected.add("SDK initialized fail - Context is not valid");
        expected.add("SDK initialized fail - OnMessageListener is not valid");
        expected.add("SDK initialized fail - Not Supported Environment");
        expected.add("send request for content");
        expected.add("SDK initialized fail - Not Supported Environment");
        // The last two lines show that the request was sent and that initialization failed when no
        // answer came.
        assertEquals(expected, logs());

        // The manager's answer is taken only from a sender holding the TAS permission
        ShadowPackageManagerGaps.instrumentations.add(manager);
        File expansion = new File(app.getFilesDir(), "tas/expansion.jar");
        try {
            // The app does not hold the permission yet, so the broadcast answer is ignored and no
            // expansion file appears.
            answerWhenAsked(app);
            assertFalse(client.initialize(app, listener));
            assertFalse(expansion.exists());

            // Once the permission is granted, the three bytes are written as expansion.jar, but
            // initialize still returns false because they are no expansion.
            shadowOf(app).grantPermissions("com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT");
            answerWhenAsked(app);
            assertFalse(client.initialize(app, listener));
            assertTrue(expansion.exists());
        } finally {
            ShadowPackageManagerGaps.instrumentations.clear();
        }
    }

    /** Once the content is asked for, answers as the manager does, with bytes that are no expansion. */
    private static void answerWhenAsked(Application app) {
        // Polls for the request log up to 40 times at 10 ms intervals, about 400 ms, then
        // broadcasts anyway. An interrupt ends the thread without sending.
        new Thread(() -> {
            for (int i = 0; i < 40 && !logs().contains("send request for content"); i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // The action, the tascontent URI naming the manager package, and the EXTRA_STREAM
            // bytes form the answer the client's receiver has to accept.
            app.sendBroadcast(new Intent("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT",
                    Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null)).putExtra(Intent.EXTRA_STREAM, new byte[]{1, 2, 3}));
        }).start();
    }
}
