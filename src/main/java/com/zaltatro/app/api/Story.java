package com.zaltatro.app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A story: a photo or a video of its owner (a community when negative).
 */
public class Story {
    public long id;
    public long owner_id;
    public boolean is_expired;
    public Photo photo;
    public Video video;

    public static Story parse(JSONObject o) throws JSONException {
        Story story = new Story();
        story.id = o.getLong("id");
        story.owner_id = o.getLong("owner_id");
        story.is_expired = o.optBoolean("is_expired");
        JSONObject photo = o.optJSONObject("photo");
        if (photo != null) story.photo = Photo.parse(photo);
        JSONObject video = o.optJSONObject("video");
        if (video != null) story.video = Video.parse(video);
        return story;
    }
}
