/*
 * Tests NMToast, which adds its own view to the activity's window and removes it after its
 * duration, with waiting toasts held in a queue. The private fields view and queueId are read by
 * reflection. awaitShown steps the main looper in 10 ms slices until the view's attachment matches
 * what is expected. The tests cover one toast's lifetime, the limit of five waiting toasts,
 * cancelling queued toasts, and cancelling a toast that is leaving while the next one waits.
 */
package com.zalvovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NMToastTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Object field(NMToast toast, String name) throws Exception {
        Field field = NMToast.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(toast);
    }

    private static View view(NMToast toast) throws Exception {
        return (View) field(toast, "view");
    }

    /** Runs the main looper until the toast's view is in the window (or out of it) as asked. */
    private static boolean awaitShown(NMToast toast, boolean shown, long millis) throws Exception {
        // A non-null parent means the view is in the window; a limit of 1000 allows about 100
        // checks.
        for (long waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((view(toast).getParent() != null) == shown) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void toastIsAddedToTheWindowAndRemovedAfterItsTime() throws Exception {
        NMToast toast = NMToast.makeText(activity, "Saved", NMToast.LENGTH_SHORT);
        toast.show();

        assertTrue(awaitShown(toast, true, 1000));
        // The view is a ViewGroup whose first child is the TextView holding the text.
        assertEquals("Saved", ((TextView) ((ViewGroup) view(toast)).getChildAt(0)).getText().toString());
        assertTrue(awaitShown(toast, false, 3000));
    }

    @Test
    public void queueRefusesMoreThanFiveWaitingAndCancelDropsThem() throws Exception {
        // 3000 ms keeps this toast showing while five others queue behind it.
        NMToast showing = NMToast.makeText(activity, android.R.string.ok, 3000);
        showing.show();
        assertTrue(awaitShown(showing, true, 1000));
        assertEquals(activity.getString(android.R.string.ok),
                ((TextView) ((ViewGroup) view(showing)).getChildAt(0)).getText().toString());

        NMToast[] waiting = new NMToast[5];
        for (int i = 0; i < waiting.length; i++) {
            waiting[i] = NMToast.makeText(activity, "Waiting " + i, 10);
            waiting[i].show();
        }
        NMToast refused = NMToast.makeText(activity, "Refused", 10);
        refused.show();
        // The sixth waiting toast is refused, which leaves its queueId at -1.
        assertEquals(-1, field(refused, "queueId"));

        for (NMToast toast : waiting) {
            toast.cancel();
        }
        showing.cancel();
        assertTrue(awaitShown(showing, false, 1000));
        // Gives the queue time to move on. After that, none of the cancelled toasts may be
        // attached, and the last one must not appear within 200 ms.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        for (NMToast toast : waiting) {
            assertNull(view(toast).getParent());
        }
        assertFalse(awaitShown(waiting[4], true, 200));
    }

    @Test
    public void cancelOfAToastLeavingTheWindowKeepsTheNextOneOnItsTime() throws Exception {
        // first lasts 100 ms and next 500 ms, and both are queued at once.
        NMToast first = NMToast.makeText(activity, "First", 100);
        NMToast next = NMToast.makeText(activity, "Next", 500);
        first.show();
        next.show();
        assertTrue(awaitShown(first, true, 1000));
        // First's time is over and the queue thread sleeps for the next one before first is gone
        Thread.sleep(250);
        // Cancelling first as it leaves must neither skip next nor cut its 500 ms short, so next
        // must appear and then go.
        first.cancel();
        assertTrue(awaitShown(next, true, 1000));
        assertTrue(awaitShown(next, false, 2000));
    }
}
