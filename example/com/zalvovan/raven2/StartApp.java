package com.zalvovan.raven2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zalvovan.pushnotification.ApplicationInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, under Robolectric: it creates the init provider, then launches the
 * manifest's launcher activity (the engine's GameActivity). Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInitProvider provider = Robolectric.setupContentProvider(ApplicationInitProvider.class);
        System.out.println("started provider: " + provider.getClass().getName());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("started activity: " + activity.getClass().getName());
    }
}
