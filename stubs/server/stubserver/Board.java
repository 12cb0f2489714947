// Stand-in of the social network's server: the board.* methods (community discussions).
package stubserver;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Topics are rows of table "topics" (id, group_id, title, created, created_by, updated,
 * updated_by, is_closed, is_fixed), their comments rows of "topic_comments" (id, group_id,
 * topic_id, from_id, date, text, attachments, likes, sticker_id). The community's "topics"
 * setting decides who opens topics: 0 nobody, 1 whoever sees the community, 2 its managers.
 */
final class Board {
    private Board() {
    }

    static void register(Registry r) {
        r.add("board.getTopics", Board::getTopics);
        r.add("board.addTopic", Board::addTopic);
        r.add("board.editTopic", Board::editTopic);
        r.add("board.deleteTopic", Board::deleteTopic);
        r.add("board.closeTopic", req -> flag(req, "is_closed", 1));
        r.add("board.openTopic", req -> flag(req, "is_closed", 0));
        r.add("board.fixTopic", req -> flag(req, "is_fixed", 1));
        r.add("board.unfixTopic", req -> flag(req, "is_fixed", 0));
        r.add("board.getComments", Board::getComments);
        r.add("board.createComment", Board::createComment);
        r.add("board.editComment", Board::editComment);
        r.add("board.deleteComment", Board::deleteComment);
    }

    static List<JSONObject> comments(Store s, long gid, long tid) {
        List<JSONObject> out = s.where("topic_comments", c -> c.optLong("group_id") == gid && c.optLong("topic_id") == tid);
        out.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
        return out;
    }

    private static JSONObject topicOf(Request r, JSONObject g) throws ApiError {
        long gid = g.optLong("id"), tid = r.lng("topic_id");
        for (JSONObject t : r.store.table("topics"))
            if (t.optLong("id") == tid && t.optLong("group_id") == gid)
                return t;
        throw ApiError.notFound("topic " + tid);
    }

    /** A topic as the lists give it; preview 1 adds the first comment's text, 2 the last one's, 3 both. */
    static JSONObject topic(Request r, JSONObject t, int preview, int previewLength) {
        List<JSONObject> cs = comments(r.store, t.optLong("group_id"), t.optLong("id"));
        JSONObject o = Json.o("id", t.optLong("id"), "title", t.optString("title"), "created", t.optLong("created"),
                "created_by", t.optLong("created_by"), "updated", t.optLong("updated"), "updated_by", t.optLong("updated_by"),
                "is_closed", t.optInt("is_closed"), "is_fixed", t.optInt("is_fixed"), "comments", cs.size());
        if (!cs.isEmpty()) {
            if ((preview & 1) != 0)
                Json.put(o, "first_comment", cut(cs.get(0).optString("text"), previewLength));
            if ((preview & 2) != 0)
                Json.put(o, "last_comment", cut(cs.get(cs.size() - 1).optString("text"), previewLength));
        }
        return o;
    }

    private static String cut(String s, int n) {
        return n > 0 && s.length() > n ? s.substring(0, n) : s;
    }

    /** A topic comment; from_id is negative for one written on behalf of the community. */
    static JSONObject comment(Request r, JSONObject c) {
        JSONArray att = Json.attachments(r, c.optJSONArray("attachments"));
        if (c.has("sticker_id"))
            att.put(Json.o("type", "sticker", "sticker", Json.sticker(r, c.optLong("sticker_id"))));
        return Json.o("id", c.optLong("id"), "from_id", c.optLong("from_id"), "date", c.optLong("date"),
                "text", c.optString("text", ""), "attachments", att, "likes", Json.likes(r, c));
    }

    /** Whether the account may open topics in the community. */
    private static boolean canAddTopic(Request r, JSONObject g) {
        int topics = g.optInt("topics", 1);
        if (topics == 0)
            return false;
        if (Groups.manages(r, g))
            return true;
        return topics == 1 && Groups.canSee(r, g) && Groups.banOf(r.store, g, r.actorId()) == null;
    }

    // ------------------------------------------------------------------ topics

    /**
     * order 1 / 2: newest update / creation first, -1 / -2 the oldest first; absent or 0 the
     * community's order (fixed topics first, then by update).
     */
    private static Object getTopics(Request r) throws ApiError {
        JSONObject g = Groups.group(r, "group_id");
        Groups.needSee(r, g);
        long gid = g.optLong("id");
        List<Long> only = r.longs("topic_ids");
        List<JSONObject> topics = r.store.where("topics", t -> t.optLong("group_id") == gid
                && (only.isEmpty() || only.contains(t.optLong("id"))));
        int order = r.intOr("order", 0);
        String field = Math.abs(order) == 2 ? "created" : "updated";
        topics.sort((a, b) -> {
            if (order == 0 && a.optInt("is_fixed") != b.optInt("is_fixed"))
                return Integer.compare(b.optInt("is_fixed"), a.optInt("is_fixed"));
            int c = Long.compare(a.optLong(field), b.optLong(field));
            if (c == 0)
                c = Long.compare(a.optLong("id"), b.optLong("id"));
            return order < 0 ? c : -c;
        });
        int preview = r.intOr("preview", 0), length = r.intOr("preview_length", 90);
        JSONArray items = new JSONArray();
        Set<Long> owners = new LinkedHashSet<>();
        for (JSONObject t : r.page(topics, 40)) {
            items.put(topic(r, t, preview, length));
            owners.add(t.optLong("created_by"));
            owners.add(t.optLong("updated_by"));
        }
        JSONObject resp = Json.list(topics.size(), items);
        Json.put(resp, "default_order", 1);
        Json.put(resp, "can_add_topics", canAddTopic(r, g) ? 1 : 0);
        if (r.bool("extended"))
            Json.owners(r, owners, Content.ownerFields(r), resp);
        return resp;
    }

    /** Opens a topic whose first comment is text; returns its id. */
    private static Object addTopic(Request r) throws ApiError {
        long me = r.userId();
        JSONObject g = Groups.group(r, "group_id");
        if (!canAddTopic(r, g))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: you cannot create topics in this community");
        String title = r.need("title");
        String text = r.strOr("text", "");
        JSONArray att = Content.attachments(r, "attachments");
        if (text.isEmpty() && att.length() == 0)
            throw ApiError.param("text");
        long gid = g.optLong("id");
        long from = r.bool("from_group") && Groups.manages(r, g) ? -gid : me;
        long now = r.store.now();
        JSONObject t = r.store.insert("topics", Json.o("group_id", gid, "title", title, "created", now, "created_by", from,
                "updated", now, "updated_by", from, "is_closed", 0, "is_fixed", 0));
        r.store.insert("topic_comments", Json.o("group_id", gid, "topic_id", t.optLong("id"), "from_id", from, "date", now,
                "text", text, "attachments", att, "likes", new JSONArray()));
        return t.optLong("id");
    }

    /** A manager or the topic's author renames it. */
    private static Object editTopic(Request r) throws ApiError {
        JSONObject g = Groups.group(r, "group_id");
        JSONObject t = topicOf(r, g);
        if (!Groups.manages(r, g) && t.optLong("created_by") != r.actorId())
            throw ApiError.denied("only the author or a manager edits a topic");
        Json.put(t, "title", r.need("title"));
        return 1;
    }

    private static Object deleteTopic(Request r) throws ApiError {
        JSONObject g = Groups.group(r, "group_id");
        Groups.needManager(r, g);
        JSONObject t = topicOf(r, g);
        for (JSONObject c : comments(r.store, g.optLong("id"), t.optLong("id")))
            r.store.remove("topic_comments", c);
        r.store.remove("topics", t);
        return 1;
    }

    /** closeTopic / openTopic / fixTopic / unfixTopic: a manager sets the flag. */
    private static Object flag(Request r, String field, int value) throws ApiError {
        JSONObject g = Groups.group(r, "group_id");
        Groups.needManager(r, g);
        Json.put(topicOf(r, g), field, value);
        return 1;
    }

    // ------------------------------------------------------------------ comments

    /**
     * Comments oldest first (sort=desc: newest first); start_comment_id starts the page at that
     * comment instead of at offset.
     */
    private static Object getComments(Request r) throws ApiError {
        JSONObject g = Groups.group(r, "group_id");
        Groups.needSee(r, g);
        JSONObject t = topicOf(r, g);
        List<JSONObject> all = comments(r.store, g.optLong("id"), t.optLong("id"));
        if ("desc".equals(r.str("sort")))
            Collections.reverse(all);
        int offset = Math.max(0, r.intOr("offset", 0));
        if (r.has("start_comment_id")) {
            long sc = r.lng("start_comment_id");
            for (int i = 0; i < all.size(); i++)
                if (all.get(i).optLong("id") == sc)
                    offset = i;
        }
        int count = Math.max(0, Math.min(100, r.intOr("count", 20)));
        JSONArray items = new JSONArray();
        Set<Long> owners = new LinkedHashSet<>();
        for (int i = offset; i < all.size() && i < offset + count; i++) {
            items.put(comment(r, all.get(i)));
            owners.add(all.get(i).optLong("from_id"));
        }
        JSONObject resp = Json.list(all.size(), items);
        Json.put(resp, "real_offset", offset);
        if (r.bool("extended"))
            Json.owners(r, owners, Content.ownerFields(r), resp);
        return resp;
    }

    /**
     * A comment in an open topic (managers write in closed ones too). The topic's author, when
     * someone else, gets a reply_topic notification.
     */
    private static Object createComment(Request r) throws ApiError {
        long me = r.userId();
        JSONObject g = Groups.group(r, "group_id");
        Groups.needSee(r, g);
        JSONObject t = topicOf(r, g);
        long gid = g.optLong("id");
        boolean manager = Groups.manages(r, g);
        if (Groups.banOf(r.store, g, me) != null)
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: you are in the community's black list");
        if (t.optInt("is_closed") == 1 && !manager)
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: the topic is closed");
        String text = r.strOr("message", "");
        JSONArray att = Content.attachments(r, "attachments");
        Long sticker = r.longOrNull("sticker_id");
        if (text.isEmpty() && att.length() == 0 && sticker == null)
            throw ApiError.param("message");
        long from = r.bool("from_group") && manager ? -gid : me;
        long now = r.store.now();
        JSONObject c = r.store.insert("topic_comments", Json.o("group_id", gid, "topic_id", t.optLong("id"), "from_id", from,
                "date", now, "text", text, "attachments", att, "likes", new JSONArray(), "sticker_id", sticker));
        Json.put(t, "updated", now);
        Json.put(t, "updated_by", from);
        long author = t.optLong("created_by");
        if (author > 0 && author != me)
            r.store.insert("notifications", Json.o("to_id", author, "type", "reply_topic", "date", now,
                    "parent", Json.o("type", "topic", "owner_id", -gid, "id", t.optLong("id")),
                    "feedback", Json.o("type", "topic_comment", "owner_id", -gid, "id", c.optLong("id"))));
        return c.optLong("id");
    }

    private static JSONObject commentOf(Request r, JSONObject g, JSONObject t) throws ApiError {
        long id = r.lng("comment_id");
        for (JSONObject c : comments(r.store, g.optLong("id"), t.optLong("id")))
            if (c.optLong("id") == id)
                return c;
        throw ApiError.notFound("comment " + id);
    }

    /** Whether the account wrote the comment (itself, or as a community it manages). */
    private static boolean author(Request r, JSONObject c) {
        long from = c.optLong("from_id");
        return from == r.actorId() || (from < 0 && r.actorId() > 0 && r.store.isAdmin(-from, r.actorId()));
    }

    private static Object editComment(Request r) throws ApiError {
        JSONObject g = Groups.group(r, "group_id");
        JSONObject c = commentOf(r, g, topicOf(r, g));
        if (!author(r, c))
            throw ApiError.denied("only the author edits a comment");
        String text = r.strOr("message", "");
        JSONArray att = Content.attachments(r, "attachments");
        if (text.isEmpty() && att.length() == 0 && !c.has("sticker_id"))
            throw ApiError.param("message");
        Json.put(c, "text", text);
        Json.put(c, "attachments", att);
        Json.put(c, "edited", r.store.now());
        return 1;
    }

    /** The author or a manager deletes a comment. */
    private static Object deleteComment(Request r) throws ApiError {
        JSONObject g = Groups.group(r, "group_id");
        JSONObject c = commentOf(r, g, topicOf(r, g));
        if (!author(r, c) && !Groups.manages(r, g))
            throw ApiError.denied("comment of another user");
        r.store.remove("topic_comments", c);
        return 1;
    }
}
