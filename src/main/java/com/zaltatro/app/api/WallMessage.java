package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wall post. to_id is the wall owner. post_type is 0 post, 1 copy, 2 postponed, 3 suggested and
 * 4 a comment found by the wall search, for which id is the post and comment_id the comment.
 */
public class WallMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public long to_id;
    public long from_id;
    public long created_by;
    public long signer_id;
    public long date;
    public String text;
    public int post_type;
    public Long comment_id;
    public ArrayList<Attachment> attachments;
    public ArrayList<WallMessage> copy_history;
    // Set from copy_history when a repost is flattened for display.
    public long copy_owner_id;
    public String copy_text;
    public long comment_count;
    public boolean comment_can_post;
    public int like_count;
    public boolean user_like;
    public int reposts_count;
    public boolean user_reposted;
    public Integer views;
    public boolean is_pinned;
    public String copyright_link, copyright_name;
    // Ids of the bookmark tags of a bookmarked post.
    public ArrayList<Integer> tags;
    // Promoted posts: tracking data and the {type, url} pixels of their events.
    public String ad_data, track_code;
    public List<String[]> statistics;

    public static WallMessage parse(JSONObject o) throws JSONException {
        WallMessage w = new WallMessage();
        w.id = o.getLong("id");
        w.to_id = o.has("owner_id") ? o.optLong("owner_id") : o.optLong("to_id");
        w.from_id = o.optLong("from_id");
        w.created_by = o.optLong("created_by");
        w.signer_id = o.optLong("signer_id");
        w.date = o.optLong("date");
        w.text = Api.unescape(o.optString("text"));
        w.post_type = parsePostType(o.optString("post_type"));
        if (w.post_type == 4) {
            w.comment_id = w.id;
            w.id = o.optLong("reply_post_id");
        }
        w.attachments = Attachment.parseAttachments(o.optJSONArray("attachments"), w.to_id, 0, o.optJSONObject("geo"));
        JSONArray copy_history = o.optJSONArray("copy_history");
        if (copy_history != null) {
            w.copy_history = new ArrayList<WallMessage>();
            for (int i = 0; i < copy_history.length(); i++) {
                w.copy_history.add(parse(copy_history.getJSONObject(i)));
            }
        }
        JSONObject comments = o.optJSONObject("comments");
        if (comments != null) {
            w.comment_count = comments.optLong("count");
            w.comment_can_post = comments.optInt("can_post") == 1;
        }
        JSONObject likes = o.optJSONObject("likes");
        if (likes != null) {
            w.like_count = likes.optInt("count");
            w.user_like = likes.optInt("user_likes") == 1;
        }
        JSONObject reposts = o.optJSONObject("reposts");
        if (reposts != null) {
            w.reposts_count = reposts.optInt("count");
            w.user_reposted = reposts.optInt("user_reposted") == 1;
        }
        JSONObject views = o.optJSONObject("views");
        if (views != null) w.views = views.optInt("count");
        w.is_pinned = o.optInt("is_pinned") == 1;
        JSONObject copyright = o.optJSONObject("copyright");
        if (copyright != null) {
            w.copyright_link = copyright.optString("link", null);
            w.copyright_name = Api.unescape(copyright.optString("name"));
        }
        w.ad_data = o.optString("ad_data", null);
        w.track_code = o.optString("track_code", null);
        w.statistics = parseStatistics(o.optJSONArray("statistics"));
        return w;
    }

    static int parsePostType(String type) {
        if ("copy".equals(type)) return 1;
        if ("postpone".equals(type)) return 2;
        if ("suggest".equals(type)) return 3;
        if ("reply".equals(type)) return 4;
        return 0;
    }

    // Each {type, url} entry becomes a {type, url} pair; null without entries.
    static List<String[]> parseStatistics(JSONArray array) {
        if (array == null) return null;
        List<String[]> stats = new ArrayList<String[]>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) stats.add(new String[]{item.optString("type"), item.optString("url")});
        }
        return stats;
    }

    /**
     * Reads the posts of a bookmark list ({type, post, tags} items; other types are skipped) with
     * the ids of their tags.
     */
    public static ArrayList<WallMessage> parseFaveItems(JSONArray items) throws JSONException {
        ArrayList<WallMessage> messages = new ArrayList<WallMessage>();
        if (items == null) return messages;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject post = item.optJSONObject("post");
            if (!"post".equals(item.optString("type")) || post == null) continue;
            WallMessage message = parse(post);
            JSONArray tags = item.optJSONArray("tags");
            if (tags != null) {
                message.tags = new ArrayList<Integer>();
                for (int j = 0; j < tags.length(); j++) {
                    JSONObject tag = tags.optJSONObject(j);
                    if (tag != null) message.tags.add(tag.optInt("id"));
                }
            }
            messages.add(message);
        }
        return messages;
    }
}
