/*
 * Holds a reference to the owning service and four flags for the banner start and the 25, 50 and
 * 75 percent progress marks, all set to false on construction.
 */
package com.zaltatro.app;

public class PlaybackService$AdProgress {
    public final PlaybackService owner;
    public boolean banner_started;
    public boolean progress_25_sent;
    public boolean progress_50_sent;
    public boolean progress_75_sent;

    public PlaybackService$AdProgress(PlaybackService playbackService) {
        this.owner = playbackService;
        this.banner_started = false;
        this.progress_25_sent = false;
        this.progress_50_sent = false;
        this.progress_75_sent = false;
    }
}
