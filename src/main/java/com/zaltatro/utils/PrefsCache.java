/*
 * Lazily fetches the app's default SharedPreferences once and keeps them in a public static field
 * for reuse.
 */
package com.zaltatro.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.app.KApplication;

public abstract class PrefsCache {

    public static SharedPreferences prefs;

    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        }
        return prefs;
    }

}
