package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a post, photo, video, topic or market item. A comment that opens a thread carries
 * its first replies in thread_comments and the total in thread_count; a reply in a thread names the
 * thread's first comment in parent_stack.
 */
public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;
    public long cid;
    public long from_id;
    public long date;
    public String message;
    public ArrayList<Attachment> attachments;
    public int like_count;
    public boolean user_like;
    public long reply_to_cid;
    public long reply_to_uid;
    public String reply_to_user_name;
    // Filled by the comment list for the reply mentions found in the text.
    public ArrayList<String> replyCids;
    public ArrayList<String> replyUsers;
    public boolean deleted;
    public long parent_stack;
    // The photo of a comment from the all-photos comment list.
    public long pid;
    // The post of a comment given as an attachment or a notification.
    public WallMessage post;
    public ArrayList<Comment> thread_comments = new ArrayList<Comment>();
    public int thread_count;

    /**
     * Reads a comment that names its owner in "owner_id" (0 when it does not).
     */
    public static Comment parse(JSONObject o) throws JSONException {
        return parse(o, o.optLong("owner_id"));
    }

    /**
     * owner_id is the owner of the commented object; polls attached without an owner take it.
     */
    public static Comment parse(JSONObject o, long owner_id) throws JSONException {
        Comment c = new Comment();
        c.cid = o.getLong("id");
        c.from_id = o.optLong("from_id");
        c.date = o.optLong("date");
        c.message = Api.unescape(o.optString("text"));
        c.attachments = Attachment.parseAttachments(o.optJSONArray("attachments"), owner_id, 0, null);
        JSONObject likes = o.optJSONObject("likes");
        if (likes != null) {
            c.like_count = likes.optInt("count");
            c.user_like = likes.optInt("user_likes") == 1;
        }
        c.reply_to_cid = o.optLong("reply_to_comment");
        c.reply_to_uid = o.optLong("reply_to_user");
        c.deleted = o.optBoolean("deleted");
        JSONArray parents = o.optJSONArray("parents_stack");
        if (parents != null && parents.length() > 0) {
            c.parent_stack = parents.optLong(0);
        }
        c.pid = o.optLong("pid");
        JSONObject thread = o.optJSONObject("thread");
        if (thread != null) {
            c.thread_count = thread.optInt("count");
            c.thread_comments = parseComments(thread.optJSONArray("items"), owner_id);
        }
        return c;
    }

    public static ArrayList<Comment> parseComments(JSONArray array, long owner_id) throws JSONException {
        ArrayList<Comment> comments = new ArrayList<Comment>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                comments.add(parse(array.getJSONObject(i), owner_id));
            }
        }
        return comments;
    }

    /**
     * A comment attached to a message names its post by post_id and owner_id.
     */
    public static Comment parseFromAttachments(JSONObject o) throws JSONException {
        Comment c = parse(o);
        c.post = new WallMessage();
        c.post.id = o.optLong("post_id");
        c.post.to_id = o.optLong("owner_id");
        return c;
    }
}
