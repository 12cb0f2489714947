package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of comments and the total count of the list it comes from.
 */
public class CommentList {
    public int count;
    public ArrayList<Comment> comments = new ArrayList<Comment>();

    /**
     * Reads {count, items}; owner_id is the owner of the commented object.
     */
    public static CommentList parse(JSONObject o, long owner_id) throws JSONException {
        CommentList list = new CommentList();
        list.count = o.optInt("count");
        list.comments = Comment.parseComments(o.optJSONArray("items"), owner_id);
        return list;
    }
}
