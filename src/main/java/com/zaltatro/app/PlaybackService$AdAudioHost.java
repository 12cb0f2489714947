package com.zaltatro.app;

import android.content.Context;

/**
 * The owning service is returned as the Context. Ad position and duration come from the shared player.
 */
public class PlaybackService$AdAudioHost {
    public final PlaybackService owner;

    public PlaybackService$AdAudioHost(PlaybackService playbackService) {
        this.owner = playbackService;
    }

    public Context getCurrentContext() {
        return this.owner;
    }

    public void setVolume(float f) {
    }

    public void stopAdAudio() {
    }

    public float getAdAudioPosition() {
        return PlaybackService.player.getCurrentPosition();
    }

    public float getAdAudioDuration() {
        return PlaybackService.player.getDuration();
    }
}
