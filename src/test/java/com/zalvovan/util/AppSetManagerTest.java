/*
 * Checks that AppSetManager fetches the App Set ID through the Play services client, stores it
 * together with scope 1 in the app_set_shared preferences, and fetches it again once those
 * preferences are cleared.
 */
package com.zalvovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSetManagerTest {

    @Test
    public void appSetIdIsRequestedOnceAndThenStored() {
        Application app = RuntimeEnvironment.getApplication();
        AppSetManager.init(app);
        // Runs the work that init left on the main looper; only after that are an id and scope 1
        // expected to be stored.
        shadowOf(Looper.getMainLooper()).idle();
        String id = AppSetManager.getAppSetId(app);
        assertFalse(id.isEmpty());
        assertEquals(1, AppSetManager.getAppSetIdScope(app));

        app.getSharedPreferences("app_set_shared", Context.MODE_PRIVATE).edit().clear().commit();
        // With the preferences cleared, the getters return "" and 0 at once. The next idle brings
        // back the same id because AppSetIdClient keeps its id in its own preferences file.
        assertEquals("", AppSetManager.getAppSetId(app));
        assertEquals(0, AppSetManager.getAppSetIdScope(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(id, AppSetManager.getAppSetId(app));
    }
}
