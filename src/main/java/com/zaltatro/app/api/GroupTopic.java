package com.zaltatro.app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A discussion topic of a community (gid, positive). is_closed and is_fixed are 0 or 1.
 */
public class GroupTopic implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    public long tid;
    public long gid;
    public String title;
    public long created, created_by, updated, updated_by;
    public int is_closed, is_fixed;
    public int comments;

    /**
     * Reads a topic that names its community as "owner_id" (negative); topic lists don't, so
     * their gid is set by parseTopics or by the caller.
     */
    public static GroupTopic parse(JSONObject o) throws JSONException {
        return parse(o, -o.optLong("owner_id"));
    }

    /**
     * The topic JSON does not name its community, so gid is passed in.
     */
    public static GroupTopic parse(JSONObject o, long gid) throws JSONException {
        GroupTopic topic = new GroupTopic();
        topic.tid = o.getLong("id");
        topic.gid = gid;
        topic.title = Api.unescape(o.optString("title"));
        topic.created = o.optLong("created");
        topic.created_by = o.optLong("created_by");
        topic.updated = o.optLong("updated");
        topic.updated_by = o.optLong("updated_by");
        topic.is_closed = o.optInt("is_closed");
        topic.is_fixed = o.optInt("is_fixed");
        topic.comments = o.optInt("comments");
        return topic;
    }
}
