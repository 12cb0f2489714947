/*
 * Mirrors a changed push preference to the server. onPreferenceChange strips the "key_push_"
 * prefix to get the server-side key and, for such keys only, starts a background thread that sends
 * one request with the new on/off value; other preferences are accepted unchanged.
 */
package com.zaltatro.app;

import android.preference.Preference;

import com.zaltatro.app.session.Session;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PushSyncChange implements Preference.OnPreferenceChangeListener {
    /**
     * For example "key_push_likes" yields "likes"; keys without the prefix yield null.
     */
    public static String pushKey(String key) {
        if (key.startsWith("key_push_"))
            return key.substring("key_push_".length());
        return null;
    }

    public static void post(String key, boolean value) {
        try {
            Session session = KApplication.session;
            if (session != null) {
                String token = session.getAccount().access_token;
                String url = "https://app-api.example/rapi/account.setPushSettings?access_token=" + token + "&" + key + "=" + (value ? "1":"0");
                URL load = new URL(url);
                HttpsURLConnection connection = (HttpsURLConnection) load.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Reading the response code makes the request actually go out; the body is ignored
                // and any failure is swallowed silently.
                connection.getResponseCode();
                connection.disconnect();
            }
        } catch (Throwable e) {}
    }

    public boolean onPreferenceChange(Preference preference, Object objValue) {
        String key = pushKey(preference.getKey());
        if (key != null) {
            // The cast assumes a boolean preference value; any other type throws on the calling
            // thread.
            final boolean value = (boolean) objValue;
            final String _key = key;
            new Thread() {
                public void run() {
                    post(_key, value);
                }
            }.start();
        }
        // Returning true stores the new value locally whatever the network outcome.
        return true;
    }
}
