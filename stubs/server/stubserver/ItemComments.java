// Stand-in of the social network's server: the comments of posts, photos, videos, notes and market items (table "comments").
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One table holds the comments of every kind of item: a row has type (post, photo, video, note,
 * market), owner_id and item_id of what it comments, from_id, date, text, attachments, likes and,
 * for a reply, reply_to_comment / reply_to_user. A reply belongs to the thread of the top comment
 * it answers (directly or through other replies); walls show threads, the other lists are flat.
 * A comment with replies is marked deleted rather than removed, so its thread stays.
 */
final class ItemComments {
    private ItemComments() {
    }

    /** The table of the commented items of a type. */
    static String table(String type) {
        switch (type) {
            case "post": return "wall";
            case "photo": return "photos";
            case "video": return "videos";
            case "note": return "notes";
            case "market": return "market";
            default: throw new IllegalArgumentException(type);
        }
    }

    static JSONObject item(Request r, String type, long ownerId, long itemId) {
        return r.store.get(table(type), ownerId, itemId);
    }

    /** The comments of one item, oldest first. */
    static List<JSONObject> of(Store s, String type, long ownerId, long itemId) {
        List<JSONObject> out = s.where("comments", c -> type.equals(c.optString("type")) && c.optLong("owner_id") == ownerId
                && c.optLong("item_id") == itemId);
        out.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
        return out;
    }

    /** How many comments an item shows (deleted ones not counted). */
    static int count(Store s, String type, long ownerId, long itemId) {
        int n = 0;
        for (JSONObject c : of(s, type, ownerId, itemId))
            if (!c.optBoolean("deleted"))
                n++;
        return n;
    }

    /** The comment with this id on an owner's items of a type, or null. */
    static JSONObject row(Store s, String type, long ownerId, long commentId) {
        for (JSONObject c : s.table("comments"))
            if (c.optLong("id") == commentId && c.optLong("owner_id") == ownerId && type.equals(c.optString("type")))
                return c;
        return null;
    }

    /** The id of the top comment whose thread c is in; 0 for a top comment. */
    static long rootOf(Store s, JSONObject c) {
        int depth = 0;
        long root = 0;
        JSONObject cur = c;
        while (cur.optLong("reply_to_comment") != 0 && depth++ < 100) {
            JSONObject parent = row(s, cur.optString("type"), cur.optLong("owner_id"), cur.optLong("reply_to_comment"));
            if (parent == null)
                break;
            root = parent.optLong("id");
            cur = parent;
        }
        return root;
    }

    /** The replies in the thread of a top comment, oldest first. */
    static List<JSONObject> thread(Store s, JSONObject top) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : of(s, top.optString("type"), top.optLong("owner_id"), top.optLong("item_id")))
            if (c != top && rootOf(s, c) == top.optLong("id"))
                out.add(c);
        return out;
    }

    /**
     * A comment as the lists give it; threadItems > 0 adds "thread" with that many first replies
     * (wall comments only).
     */
    static JSONObject build(Request r, JSONObject c, boolean needLikes, int threadItems) {
        Store s = r.store;
        String type = c.optString("type");
        JSONObject o = Json.o("id", c.optLong("id"), "from_id", c.optLong("from_id"), "date", c.optLong("date"),
                "text", c.optString("text", ""), "owner_id", c.optLong("owner_id"));
        if (c.optBoolean("deleted")) {
            Json.put(o, "deleted", true);
            Json.put(o, "text", "");
        }
        if (type.equals("post"))
            Json.put(o, "post_id", c.optLong("item_id"));
        else if (type.equals("video"))
            Json.put(o, "video_id", c.optLong("item_id"));
        JSONArray att = Json.attachments(r, c.optJSONArray("attachments"));
        if (c.has("sticker_id"))
            att.put(Json.o("type", "sticker", "sticker", Json.sticker(r, c.optLong("sticker_id"))));
        Json.put(o, "attachments", att);
        if (c.optLong("reply_to_comment") != 0) {
            Json.put(o, "reply_to_comment", c.optLong("reply_to_comment"));
            Json.put(o, "reply_to_user", c.optLong("reply_to_user"));
        }
        long root = rootOf(s, c);
        Json.put(o, "parents_stack", root == 0 ? new JSONArray() : new JSONArray().put(root));
        if (needLikes)
            Json.put(o, "likes", Json.likes(r, c));
        if (threadItems > 0 && root == 0) {
            List<JSONObject> replies = thread(s, c);
            JSONArray items = new JSONArray();
            for (int i = 0; i < replies.size() && i < threadItems; i++)
                items.put(build(r, replies.get(i), needLikes, 0));
            Json.put(o, "thread", Json.o("count", replies.size(), "items", items, "can_post", canPost(r, c) ? 1 : 0,
                    "show_reply_button", true, "groups_can_post", c.optLong("owner_id") < 0));
        }
        return o;
    }

    private static boolean canPost(Request r, JSONObject comment) {
        JSONObject it = item(r, comment.optString("type"), comment.optLong("owner_id"), comment.optLong("item_id"));
        return it != null && !it.optBoolean("comments_closed");
    }

    /**
     * The comments of an item (owner_id plus the id in idParam). Threads: top comments with their
     * first thread_items_count replies, or with comment_id the replies of that thread. Pages by
     * offset/count from start_comment_id; sort=desc gives newest first.
     */
    static Object list(Request r, String type, String idParam, boolean threads) throws ApiError {
        Store s = r.store;
        long owner = r.longOr("owner_id", r.actorId());
        long itemId = r.lng(idParam);
        JSONObject it = item(r, type, owner, itemId);
        if (it == null)
            throw ApiError.notFound(type + owner + "_" + itemId);
        Content.needSee(r, owner);
        List<JSONObject> all = of(s, type, owner, itemId);
        List<JSONObject> level = new ArrayList<>();
        long parent = threads ? r.longOr("comment_id", 0) : 0;
        if (parent != 0) {
            JSONObject top = row(s, type, owner, parent);
            if (top == null)
                throw ApiError.notFound("comment " + parent);
            JSONObject root = rootOf(s, top) == 0 ? top : row(s, type, owner, rootOf(s, top));
            level.addAll(thread(s, root));
        } else {
            for (JSONObject c : all)
                if (!threads || rootOf(s, c) == 0)
                    if (!c.optBoolean("deleted") || (threads && !thread(s, c).isEmpty()))
                        level.add(c);
        }
        if ("desc".equals(r.str("sort")))
            java.util.Collections.reverse(level);
        int start = 0;
        if (r.has("start_comment_id")) {
            long sc = r.lng("start_comment_id");
            for (int i = 0; i < level.size(); i++)
                if (level.get(i).optLong("id") == sc)
                    start = i;
        }
        List<JSONObject> rest = level.subList(Math.min(start, level.size()), level.size());
        boolean needLikes = r.bool("need_likes");
        int threadItems = threads && parent == 0 ? Math.min(10, r.intOr("thread_items_count", 0)) : 0;
        JSONArray items = new JSONArray();
        for (JSONObject c : r.page(new ArrayList<>(rest), 20))
            items.put(build(r, c, needLikes, threadItems));
        JSONObject resp = Json.list(level.size(), items);
        Json.put(resp, "current_level_count", level.size());
        Json.put(resp, "can_post", it.optBoolean("comments_closed") ? 0 : 1);
        Json.put(resp, "show_reply_button", 1);
        Json.put(resp, "groups_can_post", owner < 0);
        if (r.bool("extended")) {
            Set<Long> ids = new LinkedHashSet<>(Content.ownerIdsOf(items));
            for (int i = 0; i < items.length(); i++) {
                JSONObject th = items.optJSONObject(i).optJSONObject("thread");
                if (th != null)
                    ids.addAll(Content.ownerIdsOf(th.optJSONArray("items")));
            }
            Json.owners(r, ids, Content.ownerFields(r), resp);
        }
        return resp;
    }

    /**
     * Adds a comment to an item (owner_id plus the id in idParam) from the account, or from the
     * community with from_group; message, attachments or sticker_id must give it a body.
     */
    static JSONObject create(Request r, String type, String idParam) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        long owner = r.longOr("owner_id", me);
        long itemId = r.lng(idParam);
        JSONObject it = item(r, type, owner, itemId);
        if (it == null)
            throw ApiError.notFound(type + owner + "_" + itemId);
        Content.needSee(r, owner);
        if (it.optBoolean("comments_closed") && !Content.canManage(r, owner))
            throw new ApiError(213, "Access to comments denied");
        if (owner > 0 && Json.blacklisted(s, owner, me))
            throw new ApiError(ApiError.BLACKLISTED, "Can't add this comment because the owner has you in the blacklist");
        String text = r.strOr("message", "");
        JSONArray att = Content.attachments(r, "attachments");
        Long sticker = r.longOrNull("sticker_id");
        if (text.isEmpty() && att.length() == 0 && sticker == null)
            throw ApiError.param("message");
        long from = me;
        // from_group is a flag (1: the owner community) for photos and videos, a community id for walls
        long fg = r.bool("from_group") ? 1 : r.longOr("from_group", 0);
        if (fg != 0) {
            long gid = fg == 1 && owner < 0 ? -owner : Math.abs(fg);
            if (!s.isAdmin(gid, me))
                throw ApiError.denied("from_group");
            from = -gid;
        }
        JSONObject c = Json.o("type", type, "owner_id", owner, "item_id", itemId, "from_id", from, "date", s.now(),
                "text", text, "attachments", att, "likes", new JSONArray(), "sticker_id", sticker);
        if (r.has("reply_to_comment")) {
            JSONObject target = row(s, type, owner, r.lng("reply_to_comment"));
            if (target == null || target.optLong("item_id") != itemId)
                throw ApiError.param("reply_to_comment");
            Json.put(c, "reply_to_comment", target.optLong("id"));
            Json.put(c, "reply_to_user", target.optLong("from_id"));
        }
        s.insert("comments", c);
        return c;
    }

    /** Changes the text and attachments of the account's own comment. */
    static Object edit(Request r, String type) throws ApiError {
        long owner = r.longOr("owner_id", r.actorId());
        JSONObject c = row(r.store, type, owner, r.lng("comment_id"));
        if (c == null || c.optBoolean("deleted"))
            throw ApiError.notFound("comment");
        long from = c.optLong("from_id");
        if (from != r.userId() && !(from < 0 && r.store.isAdmin(-from, r.userId())))
            throw ApiError.denied("only the author edits a comment");
        JSONArray att = Content.attachments(r, "attachments");
        String text = r.strOr("message", "");
        if (text.isEmpty() && att.length() == 0 && !c.has("sticker_id"))
            throw ApiError.param("message");
        Json.put(c, "text", text);
        Json.put(c, "attachments", att);
        Json.put(c, "edited", r.store.now());
        return 1;
    }

    /** The author or the item owner's manager deletes a comment. */
    static Object delete(Request r, String type) throws ApiError {
        Store s = r.store;
        long owner = r.longOr("owner_id", r.actorId());
        JSONObject c = row(s, type, owner, r.lng("comment_id"));
        if (c == null || c.optBoolean("deleted"))
            throw ApiError.notFound("comment");
        long from = c.optLong("from_id");
        boolean author = from == r.actorId() || (from < 0 && r.actorId() > 0 && s.isAdmin(-from, r.actorId()));
        if (!author && !Content.canManage(r, owner))
            throw ApiError.denied("comment of another user");
        if (rootOf(s, c) == 0 && !thread(s, c).isEmpty())
            Json.put(c, "deleted", true);
        else
            s.remove("comments", c);
        return 1;
    }

    /** Complaint about a comment. */
    static Object report(Request r, String type) throws ApiError {
        long owner = r.lng("owner_id");
        long id = r.lng("comment_id");
        return Content.report(r, type + "_comment", owner, id, row(r.store, type, owner, id));
    }

    /** Removes every comment of an item that goes away. */
    static void removeAll(Store s, String type, long ownerId, long itemId) {
        for (JSONObject c : of(s, type, ownerId, itemId))
            s.remove("comments", c);
    }
}
