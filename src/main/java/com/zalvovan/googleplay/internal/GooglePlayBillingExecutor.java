package com.zalvovan.googleplay.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each callable's work off the calling thread, one at a time, and hands the string that the
 * work answers to the callback.
 */
public class GooglePlayBillingExecutor {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void execute(final BillingCallable callable, final Callback<String> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                callable.work(callback);
            }
        });
    }
}
