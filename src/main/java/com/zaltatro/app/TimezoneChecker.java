/*
 * Asks the server for its time at most once per 12 hours and passes the result to TimeFix.
 */
package com.zaltatro.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.TimeFix;

public class TimezoneChecker {

    public final Callback serverTimeCallback = new Callback(null) {
        @Override
        public void ready(Object result) {
            TimeFix.gotTimeFromServer((Long) result);
        }
    };

    public void checkServerTime() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        long last_check_time = prefs.getLong("last_time_check", 0);
        long now = System.currentTimeMillis();
        // 12*3600*1000 is 43,200,000 ms. A missing preference reads as 0, so the first call always
        // fetches. The time is saved before the request, so a failed request still waits out the
        // full window.
        if ((now - last_check_time) > 12*3600*1000) {
            prefs.edit().putLong("last_time_check", now).apply();
            new Thread() {
                @Override
                public void run() {
                    KApplication.session.getServerTime(serverTimeCallback, null);
                }
            }.start();
        }
    }

}
