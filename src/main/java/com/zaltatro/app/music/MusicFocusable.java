package com.zaltatro.app.music;

/**
 * Interface for objects that are sensitive to audio focus changes. This is
 * used with the AudioFocusHelper object.
 */
public interface MusicFocusable {
    /** Signals that audio focus was gained. */
    void onGainedAudioFocus();
    
    /** Signals that audio focus was lost.
     * @param canDuck If true, audio focus was lost but it's possible to duck (i.e.: play quietly)
     * @param isTransient If true, the loss of audio focus is temporary
     */
    void onLostAudioFocus(boolean canDuck, boolean isTransient);
}
