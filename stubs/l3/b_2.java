/* Stand-in for the expansion-file downloader library (outside code that cannot be had here). */
package l3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class b_2 {
    /** The downloader service must first check the licence before any expansion file is fetched. */
    public static final int LVL_CHECK_REQUIRED = 1;

    /**
     * Looks the app's package up (which throws NameNotFoundException when it is missing), then starts
     * the downloader service with the alarm's intent.
     */
    public static int d(Context context, Intent intent, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Intent service = new Intent(intent);
        service.setClass(context, serviceClass);
        context.startService(service);
        return LVL_CHECK_REQUIRED;
    }
}
