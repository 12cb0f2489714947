/*
 * Decides whether the sleep-mode window stored in default shared preferences covers the current
 * local time. Start and end are saved as "H:M" strings, and the getters parse them into {hour,
 * minute} arrays with fallbacks of 23:00 and 7:00. isActiveSleepMode combines the on/off flag,
 * both times and the clock, then hands the range test to isContainsTime, which also handles
 * windows that cross midnight.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.app.Helper;
import com.zaltatro.app.R;

import java.util.Calendar;

public abstract class SleepModeHelper {

    public static int[] getStartTime(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The array starts at the default, so a missing or blank preference still returns 23:00.
        int[] startTime = {23, 0};
        String prefStartTime = sPref.getString(context.getString(R.string.key_sleep_mode_start), "23:00");
        if (prefStartTime != null && !prefStartTime.isEmpty()) {
            try {
                String[] split = prefStartTime.split(":");
                startTime[0] = Integer.parseInt(split[0]);
                startTime[1] = Integer.parseInt(split[1]);
            } catch (Exception e) {
                e.printStackTrace();
                Helper.reportError(e);
                startTime[0] = 23;
                startTime[1] = 0;
            }
        }
        return startTime;
    }

    public static String getStringTime(int[] stTime) {
        if (stTime == null || stTime.length != 2)
            return null;

        int hour = stTime[0];
        int minute = stTime[1];

        // Pads single digits: {7, 5} gives "07:05".
        String h = hour < 10 ? "0" + hour : String.valueOf(hour);
        String m = minute < 10 ? "0" + minute : String.valueOf(minute);

        return h + ":" + m;
    }

    /**
     * Stores the value without padding, so 7 and 5 become "7:5"; the getters parse that form and a
     * padded one alike.
     */
    public static void saveStartTime(Context context, int hour, int minute) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        sPref.edit()
                .putString(context.getString(R.string.key_sleep_mode_start), hour + ":" + minute)
                .apply();
    }

    /**
     * Mirrors getStartTime, with a default of 7:00.
     */
    public static int[] getEndTime(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        int[] defEndTime = {7, 0};
        String prefEndTime = sPref.getString(context.getString(R.string.key_sleep_mode_end), "7:00");
        if (prefEndTime != null && !prefEndTime.isEmpty()) {
            try {
                String[] split = prefEndTime.split(":");
                defEndTime[0] = Integer.parseInt(split[0]);
                defEndTime[1] = Integer.parseInt(split[1]);
            } catch (Exception e) {
                e.printStackTrace();
                Helper.reportError(e);
                defEndTime[0] = 7;
                defEndTime[1] = 0;
            }
        }
        return defEndTime;
    }

    public static void saveEndTime(Context context, int hour, int minute) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        sPref.edit()
                .putString(context.getString(R.string.key_sleep_mode_end), hour + ":" + minute)
                .apply();
    }

    /**
     * Returns false when the mode is switched off, when start equals end, or when anything throws;
     * otherwise it asks isContainsTime about the current local hour and minute.
     */
    public static boolean isActiveSleepMode(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean(context.getString(R.string.key_sleep_mode), false)) {

                int[] startTime = getStartTime(context);
                int[] endTime = getEndTime(context);

                //т.е. время начала и конца равны, тогда режим сна не включен
                if (startTime[0] == endTime[0] && startTime[1] == endTime[1])
                    return false;

                Calendar calendar = Calendar.getInstance();
                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                int currentMin = calendar.get(Calendar.MINUTE);
                return isContainsTime(startTime[0], startTime[1], endTime[0], endTime[1], currentHour, currentMin);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return false;
    }

    /**
     * Converts all three times to minutes since midnight. If start is before end, the window is
     * [start, end); otherwise it wraps past midnight. For 23:00 to 7:00, start is 1380 and end is
     * 420: 2:30 is 150 < 420, so true; 23:30 is 1410 >= 1380, so true; 12:00 is 720, so false.
     * Equal start and end mean there is no window.
     */
    public static boolean isContainsTime(int startHour, int startMinute, int endHour, int endMinute, int curHour, int curMin) {
        if (startHour == endHour && startMinute == endMinute)
            return false;
        int startTimeMin = startHour * 60 + startMinute;
        int endTime = endHour * 60 + endMinute;
        int curTime = curHour * 60 + curMin;
        if (startTimeMin < endTime) {
            if (curTime >= startTimeMin && curTime < endTime) {
                return true;
            }

        } else if ((curTime >= 0 && curTime < endTime) || (curTime >= startTimeMin && curTime <= 60 * 24 - 1)) {
            return true;
        }
        return false;
    }

}
