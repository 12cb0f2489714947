/*
 * Fetches the account's push settings from the server on a background thread and stores them as
 * the local key_push_* preferences, the counterpart of the per-key upload in PushSyncChange. load
 * is the entry point; run does nothing without a session, reads the whole response body into one
 * string, parses it as JSON and copies six flags from its "response" object. Any failure is
 * swallowed, leaving the preferences as they were.
 */
package com.zaltatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.app.session.Session;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class PushSyncLoad extends Thread {
    /**
     * Used only to reach the default SharedPreferences.
     */
    final Context ctx;

    public PushSyncLoad(Context ctx) {
        this.ctx = ctx;
    }

    public static void load(Context ctx) {
        new PushSyncLoad(ctx).start();
    }

    public void run() {
        try {
            Session session = KApplication.session;
            if (session != null) {
                String token = session.getAccount().access_token;
                String url = "https://app-api.example/rapi/account.getPushSettings?access_token=" + token;
                URL load = new URL(url);
                HttpsURLConnection connection = (HttpsURLConnection) load.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                StringBuilder builder = new StringBuilder();
                // The nested finally blocks close the reader and then disconnect, even when
                // reading fails.
                try {
                    InputStream io = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(io));
                    try {
                        String line;
                        // readLine strips line breaks, so lines are joined directly; that does not
                        // change the meaning of the JSON.
                        while ((line = reader.readLine()) != null)
                            builder.append(line);
                    } finally {
                        reader.close();
                    }
                } finally {
                    connection.disconnect();
                }
                String result = builder.toString();
                JSONObject root = new JSONObject(result);
                JSONObject response = root.optJSONObject("response");
                // Without a "response" object nothing is written.
                if (response != null) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                    // optInt gives 0 for a missing field, so a missing flag is stored as off; only
                    // exactly 1 means on.
                    editor.putBoolean("key_push_friends", response.optInt("friends") == 1);
                    editor.putBoolean("key_push_likes", response.optInt("likes") == 1);
                    editor.putBoolean("key_push_comments", response.optInt("comments") == 1);
                    editor.putBoolean("key_push_gifts", response.optInt("gifts") == 1);
                    editor.putBoolean("key_push_subscribers", response.optInt("subscribers") == 1);
                    editor.putBoolean("key_push_share", response.optInt("share") == 1);
                    // All six flags are written in one batch, applied asynchronously.
                    editor.apply();
                }
            }
        } catch (Throwable e) {
        }
    }
}
