package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo album. privacy and comment_privacy stay null when not returned (other people's albums,
 * album attachments).
 */
public class Album implements Serializable {
    private static final long serialVersionUID = 1L;
    public long aid;
    public long owner_id;
    public String title;
    public String description;
    public int size;
    public String thumb_src;
    public Privacy privacy;
    public Privacy comment_privacy;

    public static Album parse(JSONObject o) throws JSONException {
        Album album = new Album();
        album.aid = o.getLong("id");
        album.owner_id = o.optLong("owner_id");
        album.title = Api.unescape(o.optString("title"));
        album.description = Api.unescape(o.optString("description"));
        album.size = o.optInt("size");
        album.thumb_src = o.optString("thumb_src", null);
        album.privacy = Privacy.parse(o.optJSONObject("privacy_view"));
        album.comment_privacy = Privacy.parse(o.optJSONObject("privacy_comment"));
        return album;
    }

    /**
     * An album attachment carries its cover as a photo object in "thumb".
     */
    public static Album parseFromAttachment(JSONObject o) throws JSONException {
        Album album = new Album();
        album.aid = o.getLong("id");
        album.owner_id = o.optLong("owner_id");
        album.title = Api.unescape(o.optString("title"));
        album.description = Api.unescape(o.optString("description"));
        album.size = o.optInt("size");
        JSONObject thumb = o.optJSONObject("thumb");
        if (thumb != null && thumb.has("id") && thumb.has("owner_id")) {
            album.thumb_src = Photo.parse(thumb).src;
        }
        return album;
    }
}
