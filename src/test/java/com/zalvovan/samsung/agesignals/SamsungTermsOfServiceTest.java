/*
 * Exercises the age-signals path through both TermsOfService.requestStoreAgeSignals and an
 * AgeSignalsService built from real gateways over the test activity. The store is faked in
 * Robolectric's package manager: StoreProvider returns whatever Bundle the test sets, the secure
 * settings supply the region and the ASAA flag, and the installed versionName supplies the store
 * version. The service runs on a single-thread executor and hands results to a main-thread
 * executor. For that reason awaitResult sleeps and idles the main looper until the callback has
 * added exactly one result. The tests cover user statuses, provider failure, region and version
 * rules, and opening the store.
 */
package com.zalvovan.samsung.agesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.zalvovan.samsung.agesignals.internal.AgeSignalsService;
import com.zalvovan.samsung.agesignals.internal.ContentProviderGateway;
import com.zalvovan.samsung.agesignals.internal.MainThreadExecutor;
import com.zalvovan.samsung.agesignals.internal.PackageStoreVersion;
import com.zalvovan.samsung.agesignals.internal.SamsungKeys;
import com.zalvovan.samsung.agesignals.internal.SecureDeviceSettings;
import com.zalvovan.samsung.agesignals.internal.SessionState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SamsungTermsOfServiceTest {

    /** The store's age-signal provider, as the device would have it: it answers what the test sets. */
    public static class StoreProvider extends ContentProvider {
        /**
         * Static, so the tests can change the answer between verify calls without reaching the
         * provider instance that Robolectric creates.
         */
        static Bundle answer;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // A null answer makes the provider call fail instead of returning an empty Bundle; the
            // failure test relies on this.
            if (answer == null) {
                throw new IllegalStateException("provider failed");
            }
            return answer;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Only call is used by these tests; the remaining ContentProvider methods return nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Passed to every verify. A device region outside this list, such as CA, is expected to give
     * case 0.
     */
    private static final String[] REGIONS = {"TX", "UT"};

    private Activity activity;
    /**
     * The callbacks add here. awaitResult removes each result, so the next verify starts from an
     * empty list.
     */
    private final List<AgeSignalsResult> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AgeSignalsResult awaitResult() throws InterruptedException {
        // Up to 300 rounds of 10 ms, about three seconds. The sleep lets the background executor
        // run, and idling the main looper runs the tasks posted to the main thread.
        for (int i = 0; i < 300 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one result: a second delivery from the same verify would fail here.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    private void installStore(String version) {
        PackageInfo store = new PackageInfo();
        store.packageName = SamsungKeys.STORE_PACKAGE;
        store.versionName = version;
        // The tests vary only versionName to pass or fail the store's minimum-version check.
        shadowOf(activity.getPackageManager()).installPackage(store);
        ProviderInfo provider = new ProviderInfo();
        provider.authority = SamsungKeys.AUTHORITY;
        provider.packageName = SamsungKeys.STORE_PACKAGE;
        provider.name = StoreProvider.class.getName();
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
        // The provider needs both its package metadata and a live instance registered under the
        // authority for resolver calls to reach it. Calling installStore again updates the version
        // without duplicating the provider.
        Robolectric.setupContentProvider(StoreProvider.class, SamsungKeys.AUTHORITY);
    }

    private void deviceSettings(String state, String asaaEnable) {
        // The tests pass these values in mixed case and with spaces, such as " ut " and " 0 ", to
        // show that matching trims and ignores case.
        Settings.Secure.putString(activity.getContentResolver(), SamsungKeys.SETTING_LOCATION_STATE, state);
        Settings.Secure.putString(activity.getContentResolver(), SamsungKeys.SETTING_ASAA_ENABLE, asaaEnable);
    }

    private static Bundle answer(int code, String status, Integer lower, Integer upper) {
        Bundle bundle = new Bundle();
        bundle.putInt(SamsungKeys.KEY_RESULT_CODE, code);
        bundle.putString(SamsungKeys.KEY_RESULT_MESSAGE, code == 0 ? "ok" : "failed");
        bundle.putString(SamsungKeys.KEY_USER_STATUS, status);
        if (lower != null) {
            // The lower bound goes in as a padded string and the upper bound as a long.
            // userStatusesGiveTheirResults still expects Integer 18 and 99 back, so the bounds
            // must come through trimming and type conversion.
            bundle.putString(SamsungKeys.KEY_AGE_LOWER, " " + lower + " ");
            // lower and upper must be given together, because unboxing a null upper would throw.
            bundle.putLong(SamsungKeys.KEY_AGE_UPPER, upper);
        }
        return bundle;
    }

    private AgeSignalsResult verify(AgeSignalsService service) throws InterruptedException {
        // results::add is the callback; awaitResult collects what it delivers.
        service.verify(REGIONS, results::add);
        return awaitResult();
    }

    private AgeSignalsService service() {
        // Each call builds a new SessionState. A test that reuses one service keeps state across
        // its verifies, and the failure test depends on that.
        return new AgeSignalsService(new ContentProviderGateway(activity), new SecureDeviceSettings(activity),
                new PackageStoreVersion(activity), new SessionState(), Executors.newSingleThreadExecutor(),
                new MainThreadExecutor());
    }

    @Test
    public void requestWithoutTheStoreFallsBack() throws Exception {
        // No store package is installed, so the result is case 1 with STORE_VERSION_BELOW_MINIMUM,
        // and entry is allowed.
        TermsOfService.requestStoreAgeSignals(activity, REGIONS, results::add);
        AgeSignalsResult result = awaitResult();
        assertEquals(1, result.getResultCase());
        assertEquals(DetailCode.STORE_VERSION_BELOW_MINIMUM, result.getDetailCode());
        assertTrue(result.isEntryAllowed());
    }

    @Test
    public void userStatusesGiveTheirResults() throws Exception {
        installStore("4.6.03.1");
        // Lowercase "tx" with the ASAA flag "1" is expected to count as a listed region, so the
        // provider's answer decides.
        deviceSettings("tx", "1");
        AgeSignalsService service = service();

        StoreProvider.answer = answer(0, "VERIFIED", 18, 99);
        AgeSignalsResult verified = verify(service);
        // VERIFIED gives case 0, with the bounds parsed from the answer.
        assertEquals(0, verified.getResultCase());
        assertEquals(Integer.valueOf(18), verified.getAgeLowerBound());
        assertEquals(Integer.valueOf(99), verified.getAgeUpperBound());

        StoreProvider.answer = answer(0, "SUPERVISED_APPROVAL_PENDING", 13, 15);
        AgeSignalsResult pending = verify(service);
        // Pending approval gives case 5. Denied is checked only by its detail code.
        assertEquals(5, pending.getResultCase());
        assertEquals(DetailCode.SAMSUNG_CONSENT_PENDING, pending.getDetailCode());

        StoreProvider.answer = answer(0, "SUPERVISED_APPROVAL_DENIED", 13, 15);
        assertEquals(DetailCode.SAMSUNG_CONSENT_DENIED, verify(service).getDetailCode());

        StoreProvider.answer = answer(0, "UNKNOWN", 13, 15);
        AgeSignalsResult unknown = verify(service);
        assertEquals(4, unknown.getResultCase());
        assertEquals(DetailCode.SAMSUNG_UNKNOWN, unknown.getDetailCode());
        // UNKNOWN gives case 4 and drops the age bounds, even though the answer carried 13 and 15.
        assertNull(unknown.getAgeLowerBound());
    }

    @Test
    public void failingProviderBlocksTwiceThenFallsBack() throws Exception {
        installStore("4.7");
        deviceSettings(null, "1");
        AgeSignalsService service = service();

        // First a failure code 1 with no status, then a throwing provider: both give case 6 on
        // this one service. The third attempt falls back to case 1 with entry allowed.
        StoreProvider.answer = answer(1, null, null, null);
        assertEquals(6, verify(service).getResultCase());
        StoreProvider.answer = null;
        AgeSignalsResult second = verify(service);
        assertEquals(6, second.getResultCase());
        assertEquals(DetailCode.SAMSUNG_API_FAILURE, second.getDetailCode());
        AgeSignalsResult third = verify(service);
        assertEquals(1, third.getResultCase());
        assertTrue(third.isEntryAllowed());
    }

    @Test
    public void regionAndAsaaRulesAndStoreVersionDecideTheTarget() throws Exception {
        StoreProvider.answer = answer(0, "UNKNOWN", null, null);
        installStore("4.6.03.1");

        deviceSettings("CA", "1");
        // CA is outside REGIONS and gives case 0 even though the provider answers UNKNOWN. UT with
        // ASAA " 0 " also gives 0. Only the padded " ut " with " 1 " reaches the UNKNOWN answer
        // and gives case 4.
        assertEquals(0, verify(service()).getResultCase());
        deviceSettings("UT", " 0 ");
        assertEquals(0, verify(service()).getResultCase());
        deviceSettings(" ut ", " 1 ");
        assertEquals(4, verify(service()).getResultCase());

        installStore("4.6.2");
        AgeSignalsResult old = verify(service());
        assertEquals(1, old.getResultCase());
        assertEquals(DetailCode.STORE_VERSION_BELOW_MINIMUM, old.getDetailCode());
    }

    @Test
    public void openStoreNeedsTheStoreApp() {
        // No launcher activity of the store resolves yet, so openStore returns false.
        assertFalse(TermsOfService.openStore(activity));

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = SamsungKeys.STORE_PACKAGE;
        launcher.activityInfo.name = SamsungKeys.STORE_PACKAGE + ".Main";
        // Registers a launcher intent limited to the store package, which resolves to its Main
        // activity; openStore should then start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(SamsungKeys.STORE_PACKAGE), launcher);

        assertTrue(TermsOfService.openStore(activity));
        assertEquals(SamsungKeys.STORE_PACKAGE, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
