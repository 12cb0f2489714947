// Stand-in of the social network's server: notes.* (notes and their comments).
package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Notes are rows of table "notes": id, owner_id, title, text (HTML), date, privacy_view. */
final class Notes {
    private Notes() {
    }

    static void register(Registry r) {
        r.add("notes.get", Notes::get);
        r.add("notes.add", Notes::add);
        r.add("notes.delete", Notes::delete);
        r.add("notes.getComments", Notes::getComments);
        r.add("notes.createComment", req -> ItemComments.create(req, "note", "note_id").optLong("id"));
        r.add("notes.editComment", req -> ItemComments.edit(req, "note"));
        r.add("notes.deleteComment", req -> ItemComments.delete(req, "note"));

        Json.addAttachment("note", (req, o, id) -> {
            JSONObject n = req.store.get("notes", o, id);
            return n == null || !visible(req, n) ? null : note(req, n);
        });
    }

    static boolean visible(Request r, JSONObject n) {
        long owner = n.optLong("owner_id");
        return Content.canSee(r, owner) && Content.allows(r.store, owner, r.actorId(), n.optString("privacy_view", null));
    }

    static JSONObject note(Request r, JSONObject n) {
        long owner = n.optLong("owner_id"), id = n.optLong("id");
        int comments = ItemComments.count(r.store, "note", owner, id);
        return Json.o("id", id, "owner_id", owner, "title", n.optString("title"), "text", n.optString("text", ""),
                "date", n.optLong("date"), "comments", comments, "read_comments", comments,
                "view_url", "https://social.example/note" + owner + "_" + id);
    }

    /** A user's notes (or those of note_ids); sort 1 oldest first, else newest first. */
    private static Object get(Request r) throws ApiError {
        long owner = r.longOr("user_id", r.actorId());
        Content.needOwner(r, owner);
        Content.needSee(r, owner);
        List<Long> only = r.longs("note_ids");
        List<JSONObject> rows = r.store.where("notes", n -> n.optLong("owner_id") == owner && visible(r, n)
                && (only.isEmpty() || only.contains(n.optLong("id"))));
        Content.newestFirst(rows, "date");
        if (r.intOr("sort", 0) == 1)
            java.util.Collections.reverse(rows);
        JSONArray items = new JSONArray();
        for (JSONObject n : r.page(rows, 20))
            items.put(note(r, n));
        return Json.list(rows.size(), items);
    }

    private static Object add(Request r) throws ApiError {
        JSONObject n = Json.o("owner_id", r.userId(), "title", r.need("title"), "text", r.need("text"), "date", r.store.now(),
                "privacy_view", r.str("privacy_view"));
        r.store.insert("notes", n);
        return n.optLong("id");
    }

    private static Object delete(Request r) throws ApiError {
        long me = r.userId();
        JSONObject n = r.store.get("notes", me, r.lng("note_id"));
        if (n == null)
            throw ApiError.param("note_id");
        r.store.remove("notes", n);
        ItemComments.removeAll(r.store, "note", me, n.optLong("id"));
        return 1;
    }

    /** The comments of a note, oldest first; each also carries the uid/message/nid/oid names of note comments. */
    private static Object getComments(Request r) throws ApiError {
        JSONObject n = r.store.get("notes", r.longOr("owner_id", r.actorId()), r.lng("note_id"));
        if (n == null || !visible(r, n))
            throw ApiError.param("note_id");
        JSONObject resp = (JSONObject) ItemComments.list(r, "note", "note_id", false);
        JSONArray items = resp.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject c = items.optJSONObject(i);
            Json.put(c, "uid", c.optLong("from_id"));
            Json.put(c, "message", c.optString("text"));
            Json.put(c, "nid", n.optLong("id"));
            Json.put(c, "oid", n.optLong("owner_id"));
            if (c.has("reply_to_comment"))
                Json.put(c, "reply_to", c.optLong("reply_to_comment"));
        }
        return resp;
    }
}
