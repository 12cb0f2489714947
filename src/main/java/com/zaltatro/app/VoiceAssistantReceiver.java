/*
 * Handles broadcasts asking to play all of the user's audio or to search audio by a "query" extra.
 * With no session it opens the login screen instead. Each request runs on its own thread and
 * reports to the shared callback, which plays the first result with the full list as its queue on
 * the main thread and then opens the player unless skip_ui was set. abortBroadcast runs for every
 * received action once a session exists.
 */
package com.zaltatro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zaltatro.app.api.Audio;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class VoiceAssistantReceiver extends BroadcastReceiver {

    /**
     * Set from each broadcast's "skip_ui" extra, default false, and read later by showUi when the
     * callback fires.
     */
    public boolean skip_ui = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("VoiceAssistantReceiver", "VoiceAssistantReceiver.onReceive");

        if (KApplication.session == null) {
            startLoginActivity();
            return;
        }

        skip_ui = intent.getBooleanExtra("skip_ui", false);

        if ("VK_MUSIC_PLAY_ALL".equals(intent.getAction())) {
            new Thread() {
                public void run() {
                    KApplication.session.getAudio(null, null, null, null, 200, 0, null, callback, null);
                }
            }.start();
        }

        if ("VK_MUSIC_PLAY_SEARCH".equals(intent.getAction())) {
            final String query = intent.getStringExtra("query");
            new Thread() {
                public void run() {
                    KApplication.session.searchAudio(query, "2", null, null, 100L, null, callback, null);
                }
            }.start();
        }

        // For an ordered broadcast, this stops delivery to lower-priority receivers, whichever
        // action arrived.
        abortBroadcast();
    }

    public final void showUi() {
        if (skip_ui) return;

        // A receiver context has no task of its own, so the activity is started from the
        // application context with NEW_TASK.
        Intent intent = new Intent(KApplication.current, PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KApplication.current.startActivity(intent);
    }

    public final void startLoginActivity() {
        Intent intent = new Intent(KApplication.current, Helper.getLoginActivity());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        KApplication.current.startActivity(intent);
    }

    public final Callback callback = new Callback(null) {

        @Override
        public void ready(Object value) {
            ArrayList<Audio> audios = (ArrayList<Audio>) value;
            // nothing to play when the search finds no audio
            if (audios == null || audios.isEmpty())
                return;
            // Starts with the first result and passes the whole list along with it. The request
            // ran on its own thread, and the player is started from the main one.
            new Handler(Looper.getMainLooper()).post(() -> {
                AudioClickHelper.PlayAudio(audios.get(0), KApplication.current, audios, false, 4);
                showUi();
            });
        }
    };
}
