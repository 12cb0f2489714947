package com.zaltatro.app;

import android.content.Context;

/**
 * this$0 is returned as the Context. Ad position and duration come from the shared player.
 */
public class PlaybackService$1 {
    public final PlaybackService this$0;

    public PlaybackService$1(PlaybackService playbackService) {
        this.this$0 = playbackService;
    }

    public Context getCurrentContext() {
        return this.this$0;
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
