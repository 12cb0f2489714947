// Stand-in of the social network's server: likes.* (likes of posts, photos, videos, notes, comments, market items, stories).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A liked row keeps the likers' ids in "likes" (and the reposters' in "reposts"); a like with a
 * reaction also keeps it in "like_reactions" {"<uid>": reaction_id}. A like of someone's post,
 * photo, video or post comment is logged in "notifications" for its author (like_post, ...).
 */
final class Likes {
    private Likes() {
    }

    static void register(Registry r) {
        r.add("likes.add", Likes::add);
        r.add("likes.delete", Likes::delete);
        r.add("likes.getList", Likes::getList);
    }

    /** The row an item type + owner + id names, or null. */
    static JSONObject target(Store s, String type, long ownerId, long itemId) {
        switch (type) {
            case "post": return s.get("wall", ownerId, itemId);
            case "comment": case "post_comment": return ItemComments.row(s, "post", ownerId, itemId);
            case "photo": return s.get("photos", ownerId, itemId);
            case "photo_comment": return ItemComments.row(s, "photo", ownerId, itemId);
            case "video": return s.get("videos", ownerId, itemId);
            case "video_comment": return ItemComments.row(s, "video", ownerId, itemId);
            case "note": return s.get("notes", ownerId, itemId);
            case "note_comment": return ItemComments.row(s, "note", ownerId, itemId);
            case "market": return s.get("market", ownerId, itemId);
            case "market_comment": return ItemComments.row(s, "market", ownerId, itemId);
            case "story": return s.get("stories", ownerId, itemId);
            case "topic_comment":
                for (JSONObject c : s.table("topic_comments"))
                    if (c.optLong("id") == itemId && c.optLong("group_id") == -ownerId)
                        return c;
                return null;
            default:
                return null;
        }
    }

    private static JSONObject need(Request r) throws ApiError {
        String type = r.need("type");
        long owner = r.longOr("owner_id", r.actorId());
        JSONObject row = target(r.store, type, owner, r.lng("item_id"));
        if (row == null)
            throw ApiError.notFound(type + owner + "_" + r.str("item_id"));
        Content.needSee(r, owner);
        return row;
    }

    private static int count(JSONObject row) {
        JSONArray l = row.optJSONArray("likes");
        return l == null ? 0 : l.length();
    }

    private static Object add(Request r) throws ApiError {
        JSONObject row = need(r);
        long me = r.actorId();
        Store.addTo(row, "likes", me);
        JSONObject reactions = row.optJSONObject("like_reactions");
        if (r.has("reaction_id")) {
            if (reactions == null)
                Json.put(row, "like_reactions", reactions = new JSONObject());
            Json.put(reactions, Long.toString(me), r.intOr("reaction_id", 0));
        } else if (reactions != null) {
            reactions.remove(Long.toString(me));
        }
        logLike(r, row, me);
        return Json.o("likes", count(row), "reaction_id", r.has("reaction_id") ? r.intOr("reaction_id", 0) : null);
    }

    /** The notification type and the reference kind of a liked item type, or null when none is logged. */
    private static String[] notice(String type) {
        switch (type) {
            case "post": return new String[] {"like_post", "post"};
            case "photo": return new String[] {"like_photo", "photo"};
            case "video": return new String[] {"like_video", "video"};
            case "comment": case "post_comment": return new String[] {"like_comment", "comment"};
            default: return null;
        }
    }

    /** Tells the author of the liked item, once per liker. */
    private static void logLike(Request r, JSONObject row, long me) throws ApiError {
        String[] n = notice(r.str("type"));
        long author = row.optLong("from_id", row.optLong("user_id", row.optLong("owner_id")));
        if (n == null || author <= 0 || author == me || likeNotice(r, row, me) != null)
            return;
        long owner = r.longOr("owner_id", r.actorId());
        r.store.insert("notifications", Json.o("to_id", author, "type", n[0], "date", r.store.now(),
                "parent", Json.o("type", n[1], "owner_id", owner, "id", row.optLong("id")),
                "feedback", Json.o("count", 1, "items", new JSONArray().put(Json.o("from_id", me)))));
    }

    /** The logged like of this liker on this item, or null. */
    private static JSONObject likeNotice(Request r, JSONObject row, long me) throws ApiError {
        String[] n = notice(r.str("type"));
        if (n == null)
            return null;
        long owner = r.longOr("owner_id", r.actorId());
        for (JSONObject x : r.store.table("notifications")) {
            JSONObject p = x.optJSONObject("parent"), f = x.optJSONObject("feedback");
            JSONArray items = f == null ? null : f.optJSONArray("items");
            if (n[0].equals(x.optString("type")) && p != null && p.optLong("owner_id") == owner && p.optLong("id") == row.optLong("id")
                    && items != null && items.length() == 1 && items.optJSONObject(0).optLong("from_id") == me)
                return x;
        }
        return null;
    }

    private static Object delete(Request r) throws ApiError {
        JSONObject row = need(r);
        long me = r.actorId();
        Store.removeFrom(row, "likes", me);
        JSONObject reactions = row.optJSONObject("like_reactions");
        if (reactions != null)
            reactions.remove(Long.toString(me));
        JSONObject notice = likeNotice(r, row, me);
        if (notice != null)
            r.store.remove("notifications", notice);
        return Json.o("likes", count(row));
    }

    /**
     * The likers (filter=likes) or reposters (filter=copies) of an item, newest first;
     * friends_only keeps the account's friends. extended gives user and community objects with
     * their reaction.
     */
    private static Object getList(Request r) throws ApiError {
        JSONObject row = need(r);
        Store s = r.store;
        long me = r.actorId();
        List<Long> ids = Store.ids(row.optJSONArray("copies".equals(r.str("filter")) ? "reposts" : "likes"));
        Collections.reverse(ids);
        List<Long> kept = new ArrayList<>();
        for (long id : ids)
            if ((!r.bool("friends_only") || (id > 0 && me > 0 && s.areFriends(me, id))) && !(r.bool("skip_own") && id == me))
                kept.add(id);
        JSONObject reactions = row.optJSONObject("like_reactions");
        JSONArray items = new JSONArray();
        boolean extended = r.bool("extended");
        for (long id : r.page(kept, 100)) {
            if (!extended) {
                items.put(id);
                continue;
            }
            JSONObject o;
            if (id > 0) {
                JSONObject u = s.user(id);
                if (u == null)
                    continue;
                o = Json.user(r, u, Content.ownerFields(r));
                Json.put(o, "type", "profile");
            } else {
                JSONObject g = s.group(-id);
                if (g == null)
                    continue;
                o = Json.group(r, g, Content.ownerFields(r));
                Json.put(o, "type", g.optString("type", "group"));
            }
            if (reactions != null && reactions.has(Long.toString(id)))
                Json.put(o, "reaction_id", reactions.optInt(Long.toString(id)));
            items.put(o);
        }
        return Json.list(kept.size(), items);
    }
}
