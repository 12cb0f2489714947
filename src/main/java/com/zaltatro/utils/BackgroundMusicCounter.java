package com.zaltatro.utils;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zaltatro.app.ActivityCounter;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.PlaybackService;
import com.zaltatro.app.R;

import java.util.Calendar;

public abstract class BackgroundMusicCounter {

    public static long start;
    public static Handler handler;

    public static int getLimit() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return p.getInt("bgml", 1800);
    }

    public static void setLimit(int seconds) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        p.edit().putInt("bgml", seconds).apply();
    }

    public static void setCounter(long total) {
        SharedPreferences.Editor p = PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit();
        p.putInt("bgmd", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        p.putLong("bgmc", total);
        p.apply();
    }

    // The stored total is only valid for the day it was saved on
    public static long getCounter() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        if (p.getInt("bgmd", 0) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
            return 0;
        return p.getLong("bgmc", 0);
    }

    // The limit is never reported as reached
    public static boolean isLimit() {
        Log.i("BackgroundMusicCounter", "isLimit. total=" + getCounter());
        if (getCounter() >= getLimit())
            return false;
        return false;
    }

    public static void pause() {
        PlaybackService.pauseStatic();
    }

    public static void toast() {
        Toast.makeText(KApplication.current, R.string.background_music_limit, Toast.LENGTH_LONG).show();
    }

    public static void startCounter() {
        start = System.currentTimeMillis() / 1000L;
        Log.i("BackgroundMusicCounter", "startCounter");
        startTimer();
    }

    public static void stopCounter() {
        if (start == 0) return;
        long currentTimeSec = System.currentTimeMillis() / 1000L;
        long diff = currentTimeSec - start;
        if (diff > 7200) {
            Helper.reportError(new Exception("bg play too long"), Long.toString(diff));
            return;
        }
        setCounter(getCounter() + diff);
        start = 0;
        Log.i("BackgroundMusicCounter", "stopCounter. total=" + getCounter());
        stopTimer();
    }

    public static void backgroundStart() {
        if (PlaybackService.player != null && PlaybackService.player.state == 0)
            startCounter();
    }

    public static void backgroundStop() {
        stopCounter();
    }

    public static void musicStart() {
        if (ActivityCounter.getVisibleCount() == 0) startCounter();
    }

    public static void musicStop() {
        stopCounter();
    }

    public static void startTimer() {
        long seconds = getLimit() - getCounter() + 2;
        if (seconds < 0) return;
        if (handler == null)
            handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, seconds * 1000L);
    }

    public static void stopTimer() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }
}
