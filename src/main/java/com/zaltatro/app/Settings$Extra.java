/*
 * Handles clicks on two settings entries, picked by preference key. "my_token" shows the current
 * account's access token in a dialog. "favorites_chat" opens MessageThreadActivity for the
 * session's own id. Each step checks the session and the fields it reads for null and does nothing
 * if one is missing. Any other key, or a null key, is ignored but still reported as handled.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;

import com.zaltatro.app.account.Account;
import com.zaltatro.app.session.Session;

class Settings$Extra implements Preference.OnPreferenceClickListener {
    public final Settings settings;

    public Settings$Extra(Settings settings) {
        this.settings = settings;
    }

    private void prjOpenFavorites() {
        Session session = KApplication.session;
        if (session != null) {
            String mid = session.getMid();
            if (mid != null) {
                // parseLong throws NumberFormatException if the session id is not a decimal
                // number, and nothing here catches it.
                long chat_id = Long.parseLong(mid);
                Intent favoritesIntent = new Intent(this.settings, MessageThreadActivity.class);
                favoritesIntent.putExtra("com.zaltatro.app.message_uid", chat_id);
                // The thread is addressed by the user's own id as message_uid, with chat_id fixed
                // at 0.
                favoritesIntent.putExtra("com.zaltatro.app.chat_id", 0L);
                this.settings.startActivity(favoritesIntent);
            }
        }
    }

    private void prjShowToken() {
        Session session = KApplication.session;
        if (session != null) {
            Account account = session.account;
            if (account != null) {
                String token = account.access_token;
                if (token != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.settings);
                    builder.setMessage("Ваш API-токен: " + token);
                    builder.show();
                }
            }
        }
    }

    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (key != null) {
            if ("my_token".equals(key)) {
                prjShowToken();
            } else if ("favorites_chat".equals(key)) {
                prjOpenFavorites();
            }
        }
        return true;
    }
}
