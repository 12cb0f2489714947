package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person marked on a photo. x, y, x2, y2 are the frame corners in percent of the photo size.
 */
public class PhotoTag {
    public long tag_id;
    public long uid;
    public long placer_id;
    public long owner_id;
    public long pid;
    public String tagged_name;
    public double x, y, x2, y2;

    public static PhotoTag parse(JSONObject o) throws JSONException {
        PhotoTag tag = new PhotoTag();
        tag.tag_id = o.getLong("id");
        tag.uid = o.optLong("user_id");
        tag.placer_id = o.optLong("placer_id");
        tag.tagged_name = Api.unescape(o.optString("tagged_name"));
        tag.x = o.optDouble("x");
        tag.y = o.optDouble("y");
        tag.x2 = o.optDouble("x2");
        tag.y2 = o.optDouble("y2");
        return tag;
    }

    /**
     * The tag list of one photo does not repeat the photo's ids, so they are passed in.
     */
    public static ArrayList<PhotoTag> parseTags(JSONArray array, long pid, long owner_id) throws JSONException {
        ArrayList<PhotoTag> tags = new ArrayList<PhotoTag>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                PhotoTag tag = parse(array.getJSONObject(i));
                tag.pid = pid;
                tag.owner_id = owner_id;
                tags.add(tag);
            }
        }
        return tags;
    }
}
