package com.zalvovan.tas.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.InstrumentationInfo;

import com.zalvovan.ShadowPackageManagerGaps;
import com.zalvovan.tas.OnMessageListener;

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
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAS-SDK")) {
            messages.add(item.msg);
        }
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void initializeRefusesBadInputAndCanBeTriedAgainWithoutTheManagersAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        TasClient client = TasClient.getInstance();
        OnMessageListener listener = new OnMessageListener() {
        };
        assertEquals("v1.4.0", client.getSdkVersion());
        ShadowLog.clear();

        client.sendMessage(1, "{}");
        client.sendAsyncMessage("{}");
        assertNull(client.getPhysicalScreenSize(app));
        assertFalse(client.initialize(new ContextWrapper(app), listener));
        assertFalse(client.initialize(app, null));
        assertFalse(client.initialize(app, listener));

        // With the manager installed, its answer is awaited through a receiver that Android checks
        InstrumentationInfo manager = new InstrumentationInfo();
        manager.targetPackage = "com.zalvovan.tasmanager";
        ShadowPackageManagerGaps.instrumentations.add(manager);
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            assertFalse(client.initialize(app, listener));
        } finally {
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
        assertEquals(expected, logs());
    }
}
