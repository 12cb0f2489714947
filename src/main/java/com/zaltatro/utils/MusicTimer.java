/*
 * Sleep timer for playback. startTimer records the stop moment and schedules runnable on a
 * Handler; runnable sends a "pause" action to PlaybackService and resets stop_time to 0. stop_time
 * also serves as the active flag read by isTimerActive and getStopMinutes.
 */
package com.zaltatro.utils;

import android.content.Intent;
import android.os.Handler;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.PlaybackService;

public abstract class MusicTimer {
    
    public static long stop_time = 0;
    public static Handler handler;

    public static boolean isTimerActive() {
        return stop_time != 0 && stop_time > System.currentTimeMillis();
    }
    
    public static int getStopMinutes() {
        // Rounds to the nearest minute: 90 seconds left gives 1.5, which returns 2.
        float minutes = (stop_time - System.currentTimeMillis()) / 60000f;
        return Math.round(minutes);
    }

    public static final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                Intent intent = new Intent(KApplication.current, PlaybackService.class);
                intent.setAction("pause");
                KApplication.current.startService(intent);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
                Helper.reportError(ignored);
            }
            stop_time = 0;
        }
    };
    
    public static void startTimer(int minutes){
        stop_time = System.currentTimeMillis() + 60000 * minutes;
        // The Handler is created on the calling thread, so the first call must come from a thread
        // that has a Looper.
        if(handler == null)
            handler = new Handler();
        // Removing the pending runnable first means a new start replaces the earlier timer instead
        // of adding a second one. startTimer(30) pauses after 1,800,000 ms.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 60000 * minutes);
    }
}
