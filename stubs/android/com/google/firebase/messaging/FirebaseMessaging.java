// Stand-in for firebase-messaging's FirebaseMessaging (the real one needs Google Play services and
// Google's push servers). It hands out a token made on this device and kept in its preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Context context;
    // Token work reads and writes preferences, so it stays off the caller's thread.
    private final Executor executor = Executors.newSingleThreadExecutor();

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /**
     * Bound to the default FirebaseApp, so it throws IllegalStateException until the app has
     * called FirebaseApp.initializeApp.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    /**
     * The first call makes a random token and keeps it; later calls, in this process or after a
     * restart, complete with the same one.
     */
    public Task<String> getToken() {
        return Tasks.call(executor, () -> {
            SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                byte[] bytes = new byte[48];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString("token", token).commit();
            }
            return token;
        });
    }
}
