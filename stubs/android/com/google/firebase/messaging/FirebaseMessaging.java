// Stand-in for firebase-messaging's FirebaseMessaging (the real one needs Google Play services and
// Google's push servers). It hands out a token made on this device; the app keeps it itself.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private String token;
    // The token is made off the caller's thread, as the real one comes from the network.
    private final Executor executor = Executors.newSingleThreadExecutor();

    private FirebaseMessaging() {
    }

    /**
     * Needs no FirebaseApp: the stand-in has no Firebase project to be bound to.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * The first call makes a random token; later calls in this process complete with the same one.
     */
    public Task<String> getToken() {
        return Tasks.call(executor, () -> {
            synchronized (this) {
                if (token == null) {
                    byte[] bytes = new byte[48];
                    new SecureRandom().nextBytes(bytes);
                    token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                }
                return token;
            }
        });
    }
}
