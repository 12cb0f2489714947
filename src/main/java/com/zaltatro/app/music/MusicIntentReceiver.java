/*
 * Turns media-button broadcasts into playback commands. Pause and stop call the playback service's
 * static pause directly, while play, next and previous start the service in the foreground with an
 * action string. Headset-hook presses are counted in a static counter that is read later by
 * delayed runnables on one lazily created handler, so one, two or three presses within the delay
 * map to toggle, next and previous. Any throwable raised while handling is printed and reported
 * instead of escaping the receiver.
 */
package com.zaltatro.app.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.zaltatro.app.Helper;
import com.zaltatro.app.PlaybackService;
import com.zaltatro.app.Player;

public class MusicIntentReceiver extends BroadcastReceiver {
    /**
     * Static so that every receiver instance posts its delayed click checks to the same handler;
     * getHandler creates it on first use.
     */
    public static Handler handler;
    /**
     * Headset-hook presses not yet acted on; every branch that acts on a click sequence resets it
     * to zero.
     */
    public static int n_click = 0;

    /**
     * new Handler() with no argument binds to the looper of the thread that makes the first call,
     * and later calls reuse that handler.
     */
    public static Handler getHandler(){
        if(MusicIntentReceiver.handler == null) {
            MusicIntentReceiver.handler = new Handler();
        }
        return MusicIntentReceiver.handler;
    }

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        try {
            // Only media-button broadcasts are handled; any other action falls through and does
            // nothing.
            if (intent.getAction().equals("android.intent.action.MEDIA_BUTTON")) {
                if (intent.getExtras() == null)
                    return;
                KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                Log.i("xxx", "ACTION_MEDIA_BUTTON "+keyEvent.getKeyCode());
                // Only key-down events act, so a single press sends one command rather than one on
                // down and another on up.
                if(keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                    return;

                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        playPauseIntent(ctx);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        PlaybackService.pauseStatic();
                        break;
                    // Play always sends "resume" as an intent, whatever the current player state.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Intent serviceIntent = new Intent(ctx, PlaybackService.class);
                        serviceIntent.setAction("resume");
                        startService(ctx, serviceIntent);
                        break;
                    // Stop is handled the same way as pause.
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        PlaybackService.pauseStatic();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        nextIntent(ctx);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        previousIntent(ctx);
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        // Headset button: one click toggles playback, two skip forward, three go back
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                            MusicIntentReceiver.n_click++;

                            // Each of the first two presses schedules a check 500 ms later, and
                            // that check reads the counter when it runs, not when it was posted.
                            // Example: presses at 0 and 300 ms make n_click 2; the first runnable
                            // fires at 500 ms, sees 2, sends next and resets to 0; the second
                            // fires at 800 ms, sees 0 and does nothing.
                            if(MusicIntentReceiver.n_click == 1 || MusicIntentReceiver.n_click == 2){
                                Runnable terminer = new Runnable() {
                                    @Override
                                    public void run() {
                                    if(MusicIntentReceiver.n_click == 1){
                                        MusicIntentReceiver.this.playPauseIntent(ctx);
                                        MusicIntentReceiver.n_click = 0;
                                    }
                                    else if(MusicIntentReceiver.n_click == 2){
                                        MusicIntentReceiver.this.nextIntent(ctx);
                                        MusicIntentReceiver.n_click = 0;
                                    }
                                    }
                                };

                                MusicIntentReceiver.getHandler().postDelayed(terminer, 500);
                            }
                            // A third press acts at once and resets the counter, so runnables
                            // still pending see 0. Example: presses at 0, 200 and 400 ms send
                            // previous at 400; the checks at 500 and 700 do nothing.
                            if(MusicIntentReceiver.n_click == 3){
                                MusicIntentReceiver.this.previousIntent(ctx);
                                MusicIntentReceiver.n_click = 0;
                            }
                        }
                        break;
                }
            }
        } catch (Throwable e) {
            // Catching Throwable keeps a bad broadcast from crashing the receiver; the error is
            // printed and reported.
            e.printStackTrace();
            Helper.reportError(e);
        }
    }
    
    /**
     * Pauses directly when a player exists and its state is 0; a null player or any other state
     * sends a "resume" intent instead.
     */
    public final void playPauseIntent(Context ctx){
        Intent i = new Intent(ctx, PlaybackService.class);
        Player player = PlaybackService.player;
        if(player != null && player.state == 0){
            PlaybackService.pauseStatic();
        }
        else{
            i.setAction("resume");
            startService(ctx, i);
        }
    }

    /**
     * Every service command goes through ContextCompat.startForegroundService, which uses plain
     * startService on platforms older than API 26.
     */
    public final void startService(Context ctx, Intent i) {
        ContextCompat.startForegroundService(ctx, i);
    }

    /**
     * Sends the "next" action to the playback service.
     */
    public final void nextIntent(Context ctx){
        Intent i = new Intent(ctx, PlaybackService.class);
        i.setAction("next");
        startService(ctx, i);
    }

    /**
     * Sends the "previous" action to the playback service.
     */
    public final void previousIntent(Context ctx){
        Intent i = new Intent(ctx, PlaybackService.class);
        i.setAction("previous");
        startService(ctx, i);
    }
}
