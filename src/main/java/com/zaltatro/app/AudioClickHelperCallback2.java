/*
 * Callback taking a downloaded audio and its playlist.
 */
package com.zaltatro.app;

import com.zaltatro.app.api.Audio;

import java.util.ArrayList;

public interface AudioClickHelperCallback2 {
    void audiosDownloaded(Audio audio, ArrayList<Audio> playlist);
}
