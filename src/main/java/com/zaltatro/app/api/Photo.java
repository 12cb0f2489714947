/*
 * Builds Photo records from JSON photo objects. parse reads the scalar fields, the optional likes,
 * comments and tags counters and the coordinates, then calls parseSizes, which fills the URL
 * fields from the "sizes" array and sets width and height from the largest size it recognises.
 * Because parseSizes runs last, its dimensions replace the top-level "width" and "height" whenever
 * a "sizes" array is present. parseCounts instead builds bare Photo records that carry only ids
 * and counters, read from parallel arrays indexed alike.
 */
package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String access_key;
    /**
     * pid, aid and created come from "id", "album_id" and "date"; the last two default to 0 when
     * absent.
     */
    public long pid, aid, created;
    public String owner_id, user_id, lat, lon;
    public String src, src_big, src_xbig, src_xxbig, src_xxxbig, src_256;
    /**
     * Boxed so they stay null when parse finds no matching sub-object, letting callers tell an
     * absent counter from a count of zero.
     */
    public Integer like_count, comments_count, tags_count;
    /**
     * Null unless a "likes" object was present; true only when its "user_likes" value equals 1.
     */
    public Boolean user_likes;
    public String phototext;
    public int width, height;

    public static Photo parse(JSONObject o) throws JSONException {
        final Photo photo = new Photo();
        // "id" and "owner_id" are required: getLong and getString throw JSONException if they are
        // missing, while the other fields fall back to defaults.
        photo.pid = o.getLong("id");
        photo.aid = o.optLong("album_id");
        photo.owner_id = o.getString("owner_id");
        photo.phototext = Api.unescape(o.optString("text"));
        photo.created = o.optLong("date");
        photo.user_id = o.optString("user_id");

        if (o.has("likes")) {
            final JSONObject jlikes = o.getJSONObject("likes");
            photo.like_count = jlikes.optInt("count");
            photo.user_likes = jlikes.optInt("user_likes") == 1;
        }
        if (o.has("comments")) {
            final JSONObject jcomms = o.getJSONObject("comments");
            photo.comments_count = jcomms.optInt("count");
        }
        if (o.has("tags")) {
            final JSONObject jtags = o.getJSONObject("tags");
            photo.tags_count = jtags.optInt("count");
        }
        photo.width = o.optInt("width");
        photo.height = o.optInt("height");
        photo.access_key = o.optString("access_key");
        // Passing null as the fallback leaves lat and lon null rather than empty when coordinates
        // are missing; the longitude key is "long".
        photo.lat = o.optString("lat", null);
        photo.lon = o.optString("long", null);
        parseSizes(o, photo);
        return photo;
    }

    /**
     * Entry i of the "pid", "oid", "likes", "comments" and "tags" arrays all describe the same
     * photo, so the arrays are read in step; an object without "pid" gives an empty list.
     */
    public static ArrayList parseCounts(JSONObject o) throws JSONException {
        ArrayList results = new ArrayList(3);
        final JSONArray pids = o.optJSONArray("pid");
        if (pids != null) {
            final JSONArray oids = o.optJSONArray("oid");
            final JSONArray likes = o.optJSONArray("likes");
            final JSONArray comms = o.optJSONArray("comments");
            final JSONArray tags = o.optJSONArray("tags");
            for (int i = 0; i < pids.length(); i++) {
                final Photo photo = new Photo();
                photo.pid = pids.getLong(i);
                // owner_id is kept as a string, so the numeric oid is converted; a missing entry
                // becomes "0".
                photo.owner_id = Long.toString(oids.optLong(i));
                final JSONObject jlikes = likes.getJSONObject(i);
                photo.like_count = jlikes.optInt("count");
                photo.user_likes = jlikes.optInt("user_likes") == 1;
                photo.comments_count = comms.getJSONObject(i).optInt("count");
                photo.tags_count = tags.getJSONObject(i).optInt("count");
                results.add(photo);
            }
        }
        return results;
    }

    public static void parseSizes(JSONObject o, Photo photo) throws JSONException {
        final JSONArray jarr = o.optJSONArray("sizes");
        if (jarr != null) {
            // Dimensions for each type are collected first and applied only after the loop, so the
            // order of entries does not matter; a repeated type keeps its last entry.
            int mWidth = 0;
            int mHeight = 0;
            int xWidth = 0;
            int xHeight = 0;
            int yWidth = 0;
            int yHeight = 0;
            int zWidth = 0;
            int zHeight = 0;
            String lSrc = "";
            int lWidth = 0;
            int lHeight = 0;
            for (int i = 0; i < jarr.length(); i++) {
                JSONObject jsize = jarr.getJSONObject(i);
                final String type = jsize.optString("type");
                if (type.equals("m")) {
                    photo.src = jsize.optString("url");
                    mWidth = jsize.optInt("width");
                    mHeight = jsize.optInt("height");
                } else if (type.equals("a")) {
                    photo.src = jsize.optString("url");
                    mWidth = jsize.optInt("width");
                    mHeight = jsize.optInt("height");
                } else if (type.equals("x")) {
                    photo.src_big = jsize.optString("url");
                    xWidth = jsize.optInt("width");
                    xHeight = jsize.optInt("height");
                } else if (type.equals("y")) {
                    photo.src_xbig = jsize.optString("url");
                    yWidth = jsize.optInt("width");
                    yHeight = jsize.optInt("height");
                } else if (type.equals("z")) {
                    photo.src_xxbig = jsize.optString("url");
                    zWidth = jsize.optInt("width");
                    zHeight = jsize.optInt("height");
                } else if (type.equals("w")) {
                    // "w" and "j" only set a URL; their dimensions are not recorded.
                    photo.src_xxxbig = jsize.optString("url");
                } else if (type.equals("l")) {
                    // The "l" size is held aside and used only by the check after the loop.
                    lSrc = jsize.optString("url");
                    lWidth = jsize.optInt("width");
                    lHeight = jsize.optInt("height");
                } else if (type.equals("j")) {
                    photo.src_256 = jsize.optString("url");
                }
            }
            // Dimensions come from the largest type present, checking z, then y, then x, then m or
            // a, and a zero width counts as absent; e.g. with x at 604x453 and z at 1280x960 the
            // photo gets 1280x960.
            if (zWidth != 0) {
                photo.width = zWidth;
                photo.height = zHeight;
            } else if (yWidth != 0) {
                photo.width = yWidth;
                photo.height = yHeight;
            } else if (xWidth != 0) {
                photo.width = xWidth;
                photo.height = xHeight;
            } else {
                photo.width = mWidth;
                photo.height = mHeight;
            }
            // Prefer the "l" size when the "x" size is a small one
            if (photo.aid < 0 && xWidth < 200 && xHeight < 200 && lWidth > xWidth && lHeight > xHeight) {
                photo.src_big = lSrc;
                photo.width = lWidth;
                photo.height = lHeight;
            }
        }
    }
}
