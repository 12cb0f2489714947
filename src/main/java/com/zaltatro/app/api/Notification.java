package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the notifications (replies) feed. What parent and feedback hold depends on type:
 * parent is the object acted on (a WallMessage, Photo, Video, Comment or GroupTopic) and feedback
 * is the action: a Comment, a WallMessage, the ids of the users who liked or followed
 * (ArrayList of Long) or the copies made (ArrayList of IdsPair). For replies and likes to a comment,
 * the commented photo, video, topic or market item is in photo, video, topic or market.
 */
public class Notification implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    public String type;
    public long date;
    public Object parent;
    public Object feedback;
    public Photo photo;
    public Video video;
    public GroupTopic topic;
    public MarketItem market;

    public static Notification parse(JSONObject o) throws JSONException {
        Notification n = new Notification();
        n.type = o.optString("type");
        n.date = o.optLong("date");
        String type = n.type;
        JSONObject parent = o.optJSONObject("parent");
        if (parent != null) {
            if (type.startsWith("reply_comment") || type.startsWith("like_comment")) {
                Comment comment = Comment.parse(parent);
                JSONObject post = parent.optJSONObject("post");
                if (post != null) comment.post = WallMessage.parse(post);
                JSONObject photo = parent.optJSONObject("photo");
                if (photo != null) n.photo = Photo.parse(photo);
                JSONObject video = parent.optJSONObject("video");
                if (video != null) n.video = Video.parse(video);
                JSONObject topic = parent.optJSONObject("topic");
                if (topic != null) n.topic = GroupTopic.parse(topic);
                JSONObject market = parent.optJSONObject("market");
                if (market != null) n.market = MarketItem.parse(market);
                n.parent = comment;
            } else if (type.equals("reply_topic")) {
                n.parent = GroupTopic.parse(parent);
            } else if (type.endsWith("_post") || type.equals("mention_comments")) {
                n.parent = WallMessage.parse(parent);
            } else if (type.endsWith("_photo")) {
                n.parent = Photo.parse(parent);
            } else if (type.endsWith("_video")) {
                n.parent = Video.parse(parent);
            }
        }
        JSONObject feedback = o.optJSONObject("feedback");
        if (feedback != null) {
            if (type.equals("follow") || type.equals("friend_accepted") || type.startsWith("like_")) {
                ArrayList<Long> ids = new ArrayList<Long>();
                JSONArray items = feedback.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    ids.add(items.getJSONObject(i).optLong("from_id"));
                }
                n.feedback = ids;
            } else if (type.startsWith("copy_")) {
                ArrayList<IdsPair> copies = new ArrayList<IdsPair>();
                JSONArray items = feedback.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    IdsPair copy = new IdsPair();
                    copy.owner_id = item.optLong("from_id");
                    copy.id = item.optLong("id");
                    copies.add(copy);
                }
                n.feedback = copies;
            } else if (type.equals("wall") || type.equals("wall_publish") || type.equals("mention")) {
                n.feedback = WallMessage.parse(feedback);
            } else {
                n.feedback = Comment.parse(feedback);
            }
        }
        return n;
    }
}
