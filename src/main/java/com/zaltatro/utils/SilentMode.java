/*
 * Keeps the silent-mode end time as epoch milliseconds under key_silent_mode in the default
 * preferences, where 0 means unset; isEnabled is true only while that time lies in the future.
 */
package com.zaltatro.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;

public abstract class SilentMode {

    public static String getSilentSummary() {
        // The remaining time is shown as hours:minutes. For example, 5400 s becomes 90 min, which
        // is 1 hour and 30, giving 1:30, and 65 minutes gives 1:05. A zero or past end time shows
        // the on-summary text.
        long with_title_silent_mode_val = (getSilentValue() - System.currentTimeMillis()) / 1000;
        StringBuilder sb = new StringBuilder();
        if (with_title_silent_mode_val > 0) {
            sb.append(KApplication.current.getText(R.string.str_silent_mode_end_summary)).append(" ");

            with_title_silent_mode_val /= 60;
            long hrs = with_title_silent_mode_val / 60;
            with_title_silent_mode_val -= hrs * 60;
            sb.append(hrs).append((with_title_silent_mode_val < 10) ? ":0" : ":").append(with_title_silent_mode_val);
        } else {
            sb.append(KApplication.current.getText(R.string.str_silent_mode_on_summary));

        }
        return sb.toString();
    }

    public static long getSilentValue() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getLong("key_silent_mode", 0);
    }

    public static void saveSilentValue(long value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        pref.edit().putLong("key_silent_mode", value).apply();
    }

    public static boolean isEnabled() {
        long value = getSilentValue();
        long current = System.currentTimeMillis();
        if (value == 0) {
            return false;
        }
        return value > current;
    }
}
