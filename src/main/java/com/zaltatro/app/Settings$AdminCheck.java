/*
 * Decides whether the signed-in account is an admin and adapts the settings screen to match, in
 * two passes over the same object chosen by the loaded flag. The first pass runs on this thread:
 * it requests account.getProfileInfo and stores whether is_admin is nonzero. It then posts itself
 * to the settings window, where the second pass runs. That pass either enables the admin_panel and
 * admin_user preferences with click listeners or removes them from the preference screen.
 */
package com.zaltatro.app;

import android.preference.Preference;

import com.zaltatro.app.api.Params;

class Settings$AdminCheck extends Thread implements Runnable {
    private boolean admin;
    private boolean loaded;
    public final Settings settings;

    public Settings$AdminCheck(Settings settings) {
        super("AdminCheck");
        this.settings = settings;
    }

    public void run() {
        // Second pass: posted back to the UI thread once the profile request has finished
        if (this.loaded) {
            Settings$AdminPanel ap;
            Settings activity = this.settings;
            boolean admin = this.admin;
            Settings$AdminPanel listener = new Settings$AdminPanel(this.settings);
            Preference admin_panel = activity.findPreference("admin_panel");
            if (admin_panel != null) {
                if (admin) {
                    admin_panel.setEnabled(true);
                    admin_panel.setOnPreferenceClickListener(listener);
                } else {
                    activity.getPreferenceScreen().removePreference(admin_panel);
                }
            }
            Preference admin_user = activity.findPreference("admin_user");
            if (admin_user != null) {
                if (admin) {
                    // The admin_user entry opens the admin screen in "commands" mode, while
                    // admin_panel falls back to "panel".
                    ap = new Settings$AdminPanel(this.settings, "commands");
                    admin_user.setEnabled(true);
                    admin_user.setOnPreferenceClickListener(ap);
                } else {
                    activity.getPreferenceScreen().removePreference(admin_user);
                }
            }
            return;
        }
        // Set before the request, so the posted rerun takes the UI branch even when the request
        // throws and admin stays false, which removes both entries.
        this.loaded = true;
        try {
            int isAdmin = KApplication.session.api.sendRequest(new Params("account.getProfileInfo"), false).optJSONObject("response").optInt("is_admin");
            boolean z = false;
            if (isAdmin != 0) {
                z = true;
            } else if ((isAdmin & 1) != 0) {
                z = true;
            }
            this.admin = z;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Posting to the decor view runs the second pass on the UI thread, where the preference
        // changes are made.
        this.settings.getWindow().getDecorView().post(this);
    }
}
