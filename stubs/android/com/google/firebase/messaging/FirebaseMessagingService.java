// Stand-in for firebase-messaging's FirebaseMessagingService. A push arrives as a start of the
// app's service with the MESSAGING_EVENT action and the message's data as string extras; a token
// change arrives with the NEW_TOKEN action and a "token" extra.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    // Messages are handled one at a time, off the main thread, in the order they came.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    public abstract void onNewToken(String token);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(() -> {
            try {
                String action = intent != null ? intent.getAction() : null;
                if (ACTION_MESSAGING_EVENT.equals(action))
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                else if (ACTION_NEW_TOKEN.equals(action))
                    onNewToken(intent.getStringExtra("token"));
            } finally {
                // Stops only once the last start has been handled.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }
}
