// Stand-in of the social network's server: the notifications.* methods (the replies feed).
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The feed of an account is made of the rows of table "notifications" sent to it (to_id, type,
 * date, parent and feedback: either a reference {type, owner_id, id} to an object of the store,
 * or a literal {count, items[{from_id}]}) and of what the store shows happened to the account's
 * things: comments on its posts, photos and videos, replies to its comments, posts on its wall,
 * comments in its topics and reposts of its posts. An entry whose object is gone is left out.
 * notifications_viewed in the user's row is the time of the last markAsViewed.
 */
final class Notifications {
    private Notifications() {
    }

    static void register(Registry r) {
        r.add("notifications.get", Notifications::get);
        r.add("notifications.markAsViewed", Notifications::markAsViewed);
    }

    /** The filter each type of entry belongs to (the "filters" parameter). */
    private static String category(String type) {
        if (type.equals("wall") || type.equals("wall_publish"))
            return "wall";
        if (type.startsWith("mention"))
            return "mentions";
        if (type.startsWith("comment_") || type.startsWith("reply_comment") || type.equals("reply_topic"))
            return "comments";
        if (type.startsWith("like_"))
            return "likes";
        if (type.startsWith("copy_"))
            return "reposts";
        if (type.equals("follow"))
            return "followers";
        if (type.equals("friend_accepted"))
            return "friends";
        return type;
    }

    private static JSONObject ref(String type, long ownerId, long id) {
        return Json.o("type", type, "owner_id", ownerId, "id", id);
    }

    /** The key that tells a logged entry and a found one about the same event apart from others. */
    private static String key(JSONObject feedback) {
        switch (feedback.optString("type")) {
            case "comment": return "c:" + feedback.optLong("id");
            case "topic_comment": return "tc:" + feedback.optLong("id");
            case "post": return "p:" + feedback.optLong("owner_id") + "_" + feedback.optLong("id");
            default: return null;
        }
    }

    /** The object a reference names, built as the client reads it; null when it is gone. */
    private static JSONObject build(Request r, JSONObject ref) {
        if (ref == null)
            return null;
        if (!ref.has("type") || !ref.has("id"))
            return ref.has("items") ? ref : null;
        Store s = r.store;
        long owner = ref.optLong("owner_id"), id = ref.optLong("id");
        switch (ref.optString("type")) {
            case "post":
                return Json.attachment(r, "wall", owner, id);
            case "photo": case "video":
                return Json.attachment(r, ref.optString("type"), owner, id);
            case "market": {
                JSONObject m = s.get("market", owner, id);
                return m == null ? null : Market.item(r, m, true);
            }
            case "topic": {
                for (JSONObject t : s.table("topics"))
                    if (t.optLong("id") == id && t.optLong("group_id") == -owner) {
                        JSONObject o = Board.topic(r, t, 0, 0);
                        Json.put(o, "owner_id", owner);
                        return o;
                    }
                return null;
            }
            case "topic_comment": {
                for (JSONObject c : s.table("topic_comments"))
                    if (c.optLong("id") == id && c.optLong("group_id") == -owner) {
                        JSONObject o = Board.comment(r, c);
                        Json.put(o, "owner_id", owner);
                        return o;
                    }
                return null;
            }
            case "comment": {
                for (JSONObject c : s.table("comments"))
                    if (c.optLong("id") == id && c.optLong("owner_id") == owner && !c.optBoolean("deleted")) {
                        JSONObject o = ItemComments.build(r, c, true, 0);
                        // a comment carries what it comments: post, photo, video or market item
                        String type = c.optString("type");
                        JSONObject item = build(r, ref(type, owner, c.optLong("item_id")));
                        if (item != null)
                            Json.put(o, type, item);
                        return o;
                    }
                return null;
            }
            default:
                return null;
        }
    }

    /** An entry of the feed, or null when one of its objects is gone. */
    private static JSONObject entry(Request r, String type, long date, JSONObject parentRef, JSONObject feedbackRef) {
        JSONObject parent = build(r, parentRef);
        JSONObject feedback = build(r, feedbackRef);
        if ((parentRef != null && parent == null) || (feedbackRef != null && feedback == null))
            return null;
        return Json.o("type", type, "date", date, "parent", parent, "feedback", feedback);
    }

    /** Every entry of the account's feed, newest first. */
    private static List<JSONObject> feed(Request r, long me) {
        Store s = r.store;
        List<JSONObject> out = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (JSONObject n : s.where("notifications", n -> n.optLong("to_id") == me)) {
            JSONObject e = entry(r, n.optString("type"), n.optLong("date"), n.optJSONObject("parent"), n.optJSONObject("feedback"));
            if (e == null)
                continue;
            String k = n.optJSONObject("feedback") == null ? null : key(n.optJSONObject("feedback"));
            if (k != null)
                keys.add(k);
            out.add(e);
        }
        // comments on the account's things and replies to its comments
        for (JSONObject c : s.table("comments")) {
            long from = c.optLong("from_id");
            if (from == me || c.optBoolean("deleted") || keys.contains("c:" + c.optLong("id")))
                continue;
            String type = c.optString("type");
            long owner = c.optLong("owner_id");
            String suffix = type.equals("post") ? "" : "_" + type;
            JSONObject e = null;
            if (c.optLong("reply_to_user") == me && c.optLong("reply_to_comment") != 0) {
                e = entry(r, "reply_comment" + suffix, c.optLong("date"), ref("comment", owner, c.optLong("reply_to_comment")),
                        ref("comment", owner, c.optLong("id")));
            } else if (c.optLong("reply_to_comment") == 0 && (type.equals("post") || type.equals("photo") || type.equals("video"))) {
                JSONObject item = s.get(ItemComments.table(type), owner, c.optLong("item_id"));
                if (item != null && (owner == me || (type.equals("post") && item.optLong("from_id") == me)))
                    e = entry(r, "comment_" + type, c.optLong("date"), ref(type, owner, c.optLong("item_id")), ref("comment", owner, c.optLong("id")));
            }
            if (e != null)
                out.add(e);
        }
        for (JSONObject p : s.table("wall")) {
            String k = "p:" + p.optLong("owner_id") + "_" + p.optLong("id");
            if (keys.contains(k) || p.optLong("from_id") == me)
                continue;
            JSONObject e = null;
            // posts others left on the account's wall
            if (p.optLong("owner_id") == me && "post".equals(p.optString("post_type", "post")))
                e = entry(r, "wall", p.optLong("date"), null, ref("post", me, p.optLong("id")));
            // reposts of the account's posts
            JSONObject copy = p.optJSONObject("copy_of");
            if (copy != null && copy.optLong("owner_id") == me && p.optLong("owner_id") != me) {
                e = entry(r, "copy_post", p.optLong("date"), ref("post", me, copy.optLong("id")), null);
                if (e != null)
                    Json.put(e, "feedback", Json.o("count", 1, "items", new JSONArray()
                            .put(Json.o("from_id", p.optLong("owner_id"), "id", p.optLong("id")))));
            }
            if (e != null)
                out.add(e);
        }
        // comments in the account's topics, after the first one that opened the topic
        for (JSONObject t : s.where("topics", t -> t.optLong("created_by") == me)) {
            List<JSONObject> cs = Board.comments(s, t.optLong("group_id"), t.optLong("id"));
            for (int i = 1; i < cs.size(); i++) {
                JSONObject c = cs.get(i);
                if (c.optLong("from_id") == me || keys.contains("tc:" + c.optLong("id")))
                    continue;
                long owner = -t.optLong("group_id");
                JSONObject e = entry(r, "reply_topic", c.optLong("date"), ref("topic", owner, t.optLong("id")),
                        ref("topic_comment", owner, c.optLong("id")));
                if (e != null)
                    out.add(e);
            }
        }
        out.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return out;
    }

    /**
     * A page of the feed: filters (wall, mentions, comments, likes, reposts, followers, friends)
     * narrow it, start_time / end_time bound the dates, start_from is the offset next_from gave.
     */
    private static Object get(Request r) throws ApiError {
        long me = r.userId();
        Set<String> filters = new HashSet<>(r.strs("filters"));
        long from = r.longOr("start_time", 0), to = r.longOr("end_time", Long.MAX_VALUE);
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject e : feed(r, me))
            if ((filters.isEmpty() || filters.contains(category(e.optString("type"))))
                    && e.optLong("date") >= from && e.optLong("date") <= to)
                all.add(e);
        int offset = 0;
        if (r.has("start_from")) {
            try {
                offset = Math.max(0, Integer.parseInt(r.need("start_from")));
            } catch (NumberFormatException e) {
                throw ApiError.param("start_from");
            }
        }
        int count = Math.max(0, Math.min(100, r.intOr("count", 30)));
        JSONArray items = new JSONArray();
        Set<Long> owners = new LinkedHashSet<>();
        for (int i = offset; i < all.size() && i < offset + count; i++) {
            JSONObject e = all.get(i);
            items.put(e);
            JSONObject parent = e.optJSONObject("parent"), feedback = e.optJSONObject("feedback");
            owners.addAll(Content.ownerIdsOf(new JSONArray().put(parent == null ? new JSONObject() : parent)
                    .put(feedback == null ? new JSONObject() : feedback)));
            if (feedback != null)
                owners.addAll(Content.ownerIdsOf(feedback.optJSONArray("items")));
        }
        JSONObject u = r.store.user(me);
        JSONObject resp = Json.o("count", all.size(), "items", items, "last_viewed", u.optLong("notifications_viewed"));
        if (offset + count < all.size())
            Json.put(resp, "next_from", Integer.toString(offset + count));
        return Json.owners(r, owners, Content.ownerFields(r), resp);
    }

    /** How many entries of the account's feed came after its last markAsViewed (account.getCounters). */
    static int unseen(Request r, long me) {
        long seen = r.store.user(me).optLong("notifications_viewed");
        int n = 0;
        for (JSONObject e : feed(r, me))
            if (e.optLong("date") > seen)
                n++;
        return n;
    }

    /** The entries up to now count as seen (account.getCounters counts the newer ones). */
    private static Object markAsViewed(Request r) throws ApiError {
        JSONObject u = r.store.user(r.userId());
        Json.put(u, "notifications_viewed", r.store.now());
        return 1;
    }
}
