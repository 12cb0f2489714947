package com.zaltatro.app.api;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voice messages are handled as Audio with a negative aid (minus the message's own id).
 */
public class AudioMessage {
    private static Boolean ogg_supported;

    public static Audio parse(JSONObject o) throws JSONException {
        Audio audio = new Audio();
        audio.aid = -o.getLong("id");
        audio.owner_id = o.getLong("owner_id");
        // No artist or title: empty, as for a track without them (the message store writes both).
        audio.artist = "";
        audio.title = "";
        audio.duration = o.optLong("duration");
        String ogg = o.optString("link_ogg");
        String mp3 = o.optString("link_mp3");
        // The Ogg link is Opus, so it is taken only when the device can decode Opus.
        audio.url = isOggSupported() && !ogg.isEmpty() ? ogg : mp3;
        if (audio.url.isEmpty()) audio.url = ogg;
        audio.access_key = o.optString("access_key");
        if (o.has("transcript")) audio.transcript = Api.unescape(o.optString("transcript"));
        return audio;
    }

    // Whether the device has an Opus decoder; the answer is looked up once.
    public static synchronized boolean isOggSupported() {
        if (ogg_supported == null) {
            boolean found = false;
            try {
                MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                for (MediaCodecInfo info : list.getCodecInfos()) {
                    if (info.isEncoder()) continue;
                    for (String type : info.getSupportedTypes()) {
                        if (type.equalsIgnoreCase("audio/opus")) found = true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            ogg_supported = found;
        }
        return ogg_supported;
    }
}
