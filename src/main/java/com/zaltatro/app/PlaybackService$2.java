package com.zaltatro.app;

public class PlaybackService$2 {
    public final PlaybackService this$0;
    public boolean banner_started;
    public boolean progress_25_sent;
    public boolean progress_50_sent;
    public boolean progress_75_sent;

    /**
     * banner_started and every progress flag start false for each new instance.
     */
    public PlaybackService$2(PlaybackService playbackService) {
        this.this$0 = playbackService;
        this.banner_started = false;
        this.progress_25_sent = false;
        this.progress_50_sent = false;
        this.progress_75_sent = false;
    }
}
