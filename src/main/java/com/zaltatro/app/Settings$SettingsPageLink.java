/*
 * Opens the settings web page through Helper.showWebActivity when its preference is clicked.
 * Returning false leaves the click unconsumed, so the preference's default click handling still
 * runs.
 */
package com.zaltatro.app;

import android.preference.Preference;

public class Settings$SettingsPageLink implements Preference.OnPreferenceClickListener {
    public final Settings settings;

    public Settings$SettingsPageLink(Settings settings) {
        this.settings = settings;
    }

    public boolean onPreferenceClick(Preference preference) {
        Helper.showWebActivity("https://app-site.example/settings", null, this.settings);
        return false;
    }
}
