/*
 * Once ensureRegistered has been called with a non-null activity, remembers the most recently
 * created or resumed activity through lifecycle callbacks on its Application. current() hands that
 * activity out only while it is neither finishing nor destroyed. Before the first registration top
 * holds nothing, so current() answers null. The reference is weak, so tracking never keeps a
 * closed activity in memory.
 */
package com.zalvovan.samsung.agesignals.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the app's activity on top, once started through the Application of a given activity.
 */
public final class TopActivityProvider {

    /**
     * Set once and never cleared, so the callbacks are registered at most once per process.
     */
    private static boolean tracking = false;
    private static WeakReference<Activity> top = new WeakReference<Activity>(null);

    private TopActivityProvider() {
    }

    /**
     * Starts tracking once; the given activity is on top now. A null activity starts nothing.
     */
    public static synchronized void ensureRegistered(Activity activity) {
        // A later call with a different activity returns here too, so that activity is not
        // recorded as top.
        if (activity == null || tracking) {
            return;
        }
        tracking = true;
        // The caller's activity counts as top right away, because its own create and resume
        // happened before the callbacks existed.
        top = new WeakReference<Activity>(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
                top = new WeakReference<Activity>(created);
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityResumed(Activity resumed) {
                top = new WeakReference<Activity>(resumed);
            }

            @Override
            public void onActivityPaused(Activity paused) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                // Only the tracked activity clears top; destroying an activity behind it leaves
                // the current top in place.
                if (top.get() == destroyed) {
                    top = new WeakReference<Activity>(null);
                }
            }
        });
    }

    /** The activity now on top and alive, or null. */
    public static Activity current() {
        Activity activity = top.get();
        // An activity that is closing counts as gone even while the weak reference still holds it.
        return (activity == null || activity.isFinishing() || activity.isDestroyed()) ? null : activity;
    }

    public static synchronized boolean hasStartedTracking() {
        return tracking;
    }
}
