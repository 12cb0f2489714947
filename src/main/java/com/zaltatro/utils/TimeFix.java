/*
 * Keeps a whole-hour offset, in seconds, between server time and the device clock, and converts
 * timestamps with it. gotTimeFromServer measures and saves the offset, fix subtracts it and unfix
 * adds it back. setEnabled switches the conversion off, and then both return their input
 * unchanged. The offset and the switch are static fields read from default preferences when the
 * class first loads, and each change is written back.
 */
package com.zaltatro.utils;

import android.preference.PreferenceManager;
import android.util.Log;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;

public abstract class TimeFix {
    public static long fix = restoreFix();
    public static boolean enabled = getEnabled();

    public static long fix(long time)
    {
        if (!enabled)
            return time;

        return time - fix;
    }

    public static long unfix(long time)
    {
        if (!enabled)
            return time;

        return time + fix;
    }

    public static void gotTimeFromServer(long server_time)
    {
        try
        {
            long time = System.currentTimeMillis() / 1000;
            Log.i("Kate.TimeFix", "server_seconds=" + server_time);
            Log.i("Kate.TimeFix", "local_seconds=" + time);
            // Rounded to the nearest hour so that small clock drift is ignored: a difference of
            // 5400 s gives 1.5, which rounds to 2 and stores 7200, while a difference of 1000 s
            // rounds to 0.
            fix = server_time - time;
            double fixd = (double)fix;
            fixd = fixd / 3600;
            fix = Math.round(fixd) * 3600;
            // Only an offset above ten hours is reset to 0; negative offsets of any size are kept.
            if(fix > 10*3600)fix=0;
            Log.i("Kate.TimeFix", "fix=" + fix);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            Helper.reportError(ex);
            fix = 0;
        }

        saveFix(fix);
    }
    public static long restoreFix()
    {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getLong("timefix", 0);
    }
    public static void saveFix(long fixx)
    {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putLong("timefix", fixx).apply();
    }

    public static boolean getEnabled()
    {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("timefix_enabled", true);
    }
    public static void setEnabled(boolean enbl)
    {
        enabled = enbl;
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean("timefix_enabled", enabled).apply();
    }
    public static long get()
    {
        return fix;
    }
}
