/*
 * Opens the site's home page through Helper.showWebActivity on click. Returning false leaves the
 * preference's default click handling in place.
 */
package com.zaltatro.app;

import android.preference.Preference;

public class Settings$SiteLink implements Preference.OnPreferenceClickListener {
    public final Settings settings;

    public Settings$SiteLink(Settings settings) {
        this.settings = settings;
    }

    public boolean onPreferenceClick(Preference preference) {
        Helper.showWebActivity("https://app-site.example/", null, this.settings);
        return false;
    }
}
