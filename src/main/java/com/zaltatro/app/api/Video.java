package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video. The mp4_*, hls, live, external and flv_320 URLs come from "files" and stay null when
 * the response has no such stream.
 */
public class Video implements Serializable {
    private static final long serialVersionUID = 1L;
    public long vid;
    public long owner_id;
    public String title;
    public String description;
    public long duration;
    public long date;
    public int views;
    // image is about 320 px wide, image_big about 800 px.
    public String image;
    public String image_big;
    public String player;
    public String platform;
    public String access_key;
    public Integer like_count;
    public Boolean user_likes;
    public String mp4_240, mp4_360, mp4_480, mp4_720, mp4_1080, mp4_1440, mp4_2160;
    public String flv_320, hls, hls_ondemand, live, external;
    public String content_restricted_message;
    public Privacy privacy_view;
    public Privacy privacy_comment;

    /**
     * Reads a video of the video lists, with its privacy when the owner's own list gives it.
     */
    public static Video parse(JSONObject o) throws JSONException {
        Video video = parseForAttachments(o);
        video.privacy_view = Privacy.parse(o.optJSONObject("privacy_view"));
        video.privacy_comment = Privacy.parse(o.optJSONObject("privacy_comment"));
        return video;
    }

    // Attached videos come without privacy.
    public static Video parseForAttachments(JSONObject o) throws JSONException {
        Video video = new Video();
        video.vid = o.getLong("id");
        video.owner_id = o.getLong("owner_id");
        video.title = Api.unescape(o.optString("title"));
        video.description = Api.unescape(o.optString("description"));
        video.duration = o.optLong("duration");
        video.date = o.optLong("date");
        video.views = o.optInt("views");
        JSONArray images = o.optJSONArray("image");
        video.image = Group.getCoverUrl(images, 320);
        video.image_big = Group.getCoverUrl(images, 800);
        video.player = o.optString("player", null);
        video.platform = o.optString("platform", null);
        video.access_key = o.optString("access_key", null);
        JSONObject likes = o.optJSONObject("likes");
        if (likes != null) {
            video.like_count = likes.optInt("count");
            video.user_likes = likes.optInt("user_likes") == 1;
        }
        JSONObject files = o.optJSONObject("files");
        if (files != null) {
            video.mp4_240 = files.optString("mp4_240", null);
            video.mp4_360 = files.optString("mp4_360", null);
            video.mp4_480 = files.optString("mp4_480", null);
            video.mp4_720 = files.optString("mp4_720", null);
            video.mp4_1080 = files.optString("mp4_1080", null);
            video.mp4_1440 = files.optString("mp4_1440", null);
            video.mp4_2160 = files.optString("mp4_2160", null);
            video.flv_320 = files.optString("flv_320", null);
            video.hls = files.optString("hls", null);
            video.hls_ondemand = files.optString("hls_ondemand", null);
            video.live = files.optString("live", null);
            video.external = files.optString("external", null);
        }
        video.content_restricted_message = o.optString("content_restricted_message", null);
        return video;
    }

    // The page of the video on the site, e.g. owner 10, video 7 gives ".../video10_7".
    public static String getVideoUrl(long owner_id, long vid) {
        return "https://social.example/video" + owner_id + "_" + vid;
    }

    public String getVideoUrl() {
        return getVideoUrl(owner_id, vid);
    }
}
