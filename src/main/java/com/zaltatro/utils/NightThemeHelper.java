/*
 * Decides whether the night theme applies right now. Start and end times are stored as "H:M"
 * strings and read back as {hour, minute} arrays, with defaults of 23:00 and 7:00.
 * SleepModeHelper.isContainsTime compares them with the current clock. The on switch itself is
 * read through PrefsCache.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.app.Helper;

import java.util.Calendar;

public abstract class NightThemeHelper {
    
    public static boolean isNight(Context context) {
        try {
            SharedPreferences prefs = PrefsCache.getPrefs();

            if (!prefs.getBoolean("key_night_theme_on", false))
                return false;

            final int[] start_time = getStartTime(context);
            final int[] end_time = getEndTime(context);

            // Equal start and end times mean an empty window, so the theme stays off.
            if (start_time[0] == end_time[0] && start_time[1] == end_time[1]) return false;

            Calendar calendar = Calendar.getInstance();
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);

            return SleepModeHelper.isContainsTime(start_time[0], start_time[1], end_time[0], end_time[1], hours, minutes);
        } catch (Exception e){
            e.printStackTrace();
            Helper.reportError(e);
            return false; 
        }
    }

    public static int[] getEndTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int[] end_time = new int[]{7,0};
        String stored_end_time = prefs.getString("key_night_end", "7:00");
        // A missing or empty value returns the default directly; "7:30" parses to {7, 30}.
        if(stored_end_time == null || stored_end_time.isEmpty()) return end_time;
        try {
            String[] sp = stored_end_time.split(":");
            end_time[0] = Integer.parseInt(sp[0]);
            end_time[1] = Integer.parseInt(sp[1]);
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
            end_time[0] = 7;
            end_time[1] = 0;
        }
        return end_time;
    }

    public static int[] getStartTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int[] start_time = new int[]{23,0};
        String stored_start_time = prefs.getString("key_night_start", "23:00");
        if(stored_start_time == null || stored_start_time.isEmpty()) return start_time;
        try {
            String[] sp = stored_start_time.split(":");
            start_time[0] = Integer.parseInt(sp[0]);
            start_time[1] = Integer.parseInt(sp[1]);
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
            start_time[0] = 23;
            start_time[1] = 0;
        }
        return start_time;
    }
    
    public static void saveEndTime(Context context, int hour, int minute){
        // Minutes are not zero-padded, so 7:05 is saved as "7:5"; getEndTime still parses this
        // back to {7, 5}.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_night_end", hour + ":" + minute).apply();
    }

    public static void saveStartTime(Context context, int hour, int minute){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_night_start", hour + ":" + minute).apply();
    }
}
