package com.zalvovan.tas.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContextWrapper;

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
    public void initializeRefusesBadInputAndCanBeTriedAgainWithoutTheManager() {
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
        assertFalse(client.initialize(app, listener));

        List<String> expected = new ArrayList<>();
        expected.add("sendMessage exception");
        expected.add("sendAsyncMessage exception");
        expected.add("The dexClassLoader is not available.");
        expected.add("SDK initialized fail - Context is not valid");
        expected.add("SDK initialized fail - OnMessageListener is not valid");
        expected.add("SDK initialized fail - Not Supported Environment");
        expected.add("SDK initialized fail - Not Supported Environment");
        assertEquals(expected, logs());
    }
}
