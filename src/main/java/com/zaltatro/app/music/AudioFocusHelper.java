package com.zaltatro.app.music;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Relays system audio focus changes to a MusicFocusable and exposes request and abandon through
 * AudioFocusHelperInterface.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener, AudioFocusHelperInterface {
    public final AudioManager mAM;
    public final MusicFocusable mFocusable; // will be notified of audio focus changes

    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    /**
     * Requests audio focus. Returns whether request was successful or not.
     */
    @Override
    public boolean requestFocus() {
        // Asks for long-term focus on the music stream with this object as listener. Any result
        // other than granted reports false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Abandons audio focus. Returns whether request was successful or not.
     */
    @Override
    public boolean abandonFocus() {
        // Must pass the same listener instance that requestFocus used, or the system cannot match
        // it to that request.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }

    /**
     * Called by AudioManager on audio focus changes. We implement this by calling our
     * MusicFocusable appropriately to relay the message.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no focusable set, focus changes are ignored.
        if (mFocusable == null) return;
        // Other focus values, such as transient gains, match no case and are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_GAIN "+this);
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_LOSS "+this);
                mFocusable.onLostAudioFocus(false, false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK "+this);
                // Arguments are (canDuck, isTransient). Ducking is offered only for this transient
                // loss.
                mFocusable.onLostAudioFocus(true, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_LOSS_TRANSIENT "+this);
                mFocusable.onLostAudioFocus(false, true);
                break;
        }
    }
}
