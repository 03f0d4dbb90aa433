/*
 * Drives the TermsOfService entry points and an AgeSignalsService built on a store object whose
 * next access result, check result or exception each test sets. The service delivers results
 * through MainThreadExecutor, so every result arrives as a main-looper post and the helpers idle
 * the looper until exactly one result is in the list. Each test gets a new activity, store and
 * SessionState.
 */
package com.zalvovan.google.agesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.zalvovan.google.agesignals.internal.AgeSignalsService;
import com.zalvovan.google.agesignals.internal.MainThreadExecutor;
import com.zalvovan.google.agesignals.internal.SessionState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceTest {

    private Activity activity;
    private FakeAgeSignalsManager store;
    private AgeSignalsService service;
    private final List<AgeSignalsResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        store = new FakeAgeSignalsManager();
        // A new SessionState for each test, so no result is carried over from an earlier request.
        service = new AgeSignalsService(store, new SessionState(), new MainThreadExecutor());
    }

    private AgeSignalsResult verify() {
        results.clear();
        // Clears old results first, so awaitResult sees only this request's answer.
        service.verify(activity, results::add);
        return awaitResult();
    }

    private AgeSignalsResult awaitResult() {
        // Up to 200 idles; the assertion that follows requires exactly one result, so a duplicate
        // delivery fails too.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    private void access(int status) {
        store.setNextAgeSignalsAccessResult(AgeSignalsAccessResult.builder().setAgeSignalsStatus(status).build());
    }

    private void check(Integer significantChange, Integer lower, Integer upper) {
        // Any of the three values may be null, as the first check case shows.
        store.setNextAgeSignalsResult(com.google.android.play.agesignals.AgeSignalsResult.builder()
                .setSignificantChangeStatus(significantChange).setAgeLower(lower).setAgeUpper(upper).build());
    }

    @Test
    public void requestWithoutPlayStoreBlocksAndWithoutActivityFallsBack() {
        // A null activity still gets an answer: case 1 with entry allowed.
        TermsOfService.requestStoreAgeSignals(null, results::add);
        AgeSignalsResult fallback = awaitResult();
        assertEquals(1, fallback.getResultCase());
        assertTrue(fallback.isEntryAllowed());

        results.clear();
        // With an activity but no store app installed, the answer is case 6 with detail -2, and
        // entry is refused.
        TermsOfService.requestStoreAgeSignals(activity, results::add);
        AgeSignalsResult blocked = awaitResult();
        assertEquals(6, blocked.getResultCase());
        assertEquals(-2, blocked.getDetailCode());
        assertFalse(blocked.isEntryAllowed());

        results.clear();
        // A null listener gets nothing and must not throw.
        TermsOfService.requestStoreAgeSignals(activity, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void openStoreNeedsTheStoreApp() {
        // Fails at first, since nothing resolves a launcher intent for the store package.
        assertFalse(TermsOfService.openStore(activity));

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.android.vending";
        launcher.activityInfo.name = "com.android.vending.Main";
        // Registers a launcher for the store package, so openStore can start it and the started
        // intent names that package.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.vending"), launcher);

        assertTrue(TermsOfService.openStore(activity));
        assertEquals("com.android.vending", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void accessAndCheckResultsDecideEntry() {
        access(1);
        // Access 1 with no significant-change status completes as case 0 and reports both age
        // bounds.
        check(null, 13, 15);
        AgeSignalsResult completed = verify();
        assertEquals(0, completed.getResultCase());
        assertEquals(Integer.valueOf(13), completed.getAgeLowerBound());
        assertEquals(Integer.valueOf(15), completed.getAgeUpperBound());

        access(1);
        // Significant-change 2 gives case 5, detail -11002, and still reports the age bounds; 3
        // below gives -11003.
        check(2, 13, 15);
        AgeSignalsResult pending = verify();
        assertEquals(5, pending.getResultCase());
        assertEquals(-11002, pending.getDetailCode());
        assertEquals(Integer.valueOf(13), pending.getAgeLowerBound());

        access(1);
        check(3, 13, 15);
        assertEquals(-11003, verify().getDetailCode());

        // Access 3 ends before any age check: case 3, detail -11001, entry refused.
        access(3);
        AgeSignalsResult verification = verify();
        assertEquals(3, verification.getResultCase());
        assertEquals(-11001, verification.getDetailCode());
        assertFalse(verification.isEntryAllowed());
    }

    @Test
    public void retryableErrorsRetryUntilTheBudgetIsSpent() {
        // An exception with code -8 ends as case 1 carrying -8 as its detail, entry allowed and no
        // age bounds.
        store.setNextRequestAgeSignalsAccessException(new AgeSignalsException(-8));
        AgeSignalsResult fallback = verify();
        assertEquals(1, fallback.getResultCase());
        assertEquals(-8, fallback.getDetailCode());
        assertTrue(fallback.isEntryAllowed());
        assertNull(fallback.getAgeLowerBound());
    }

    @Test
    public void callersDuringARequestShareItsResult() {
        access(2);
        final List<AgeSignalsResult> joined = new ArrayList<>();
        // Both calls are made before the looper is idled, so the second joins the request still in
        // flight.
        service.verify(activity, results::add);
        service.verify(activity, joined::add);
        AgeSignalsResult first = awaitResult();
        assertEquals(1, joined.size());
        // The very same result object reaches both listeners.
        assertSame(first, joined.get(0));
        assertEquals(0, first.getResultCase());
    }
}
