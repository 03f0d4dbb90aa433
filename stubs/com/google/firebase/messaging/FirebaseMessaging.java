/* Stand-in for Firebase Cloud Messaging (a push server that cannot be had here). */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Gives this app instance's registration token: made once at random and kept for the process. */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String token;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.call(worker, new Callable<String>() {
            @Override
            public String call() {
                synchronized (FirebaseMessaging.this) {
                    if (token == null) {
                        token = UUID.randomUUID().toString().replace("-", "");
                    }
                    return token;
                }
            }
        });
    }
}
