/*
 * Checks with Robolectric that AlarmReceiver, given an empty intent, starts OBBDownloaderService.
 * The test then builds that service from the intent the receiver left queued and sends it a start
 * command. The service is expected to stop itself and to log a licence refusal as its first
 * message under its tag.
 */
package com.zalvovan.raven2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void alarmStartsTheDownloaderWhichStopsOnTheRefusedLicence() {
        Application app = RuntimeEnvironment.getApplication();
        new AlarmReceiver().onReceive(app, new Intent());

        // getNextStartedService removes the first queued start from the shadow application; if the
        // receiver started nothing it returns null and the next line fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OBBDownloaderService.class.getName(), started.getComponent().getClassName());
        OBBDownloaderService service = Robolectric.buildService(OBBDownloaderService.class, started)
                .create().startCommand(0, 1).get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Licence refused: expansion files are not downloaded.",
                ShadowLog.getLogsForTag("OBBDownloaderService").get(0).msg);
    }
}
