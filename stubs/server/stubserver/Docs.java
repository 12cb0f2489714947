// Stand-in of the social network's server: docs.* (documents list, add, edit, delete, search), upload servers and docs.save apart.
package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Documents are rows of table "docs" (id, owner_id, title, ext, type, size, date, tags, file).
 * Voice messages and graffiti live in the same table but are not part of the documents list.
 * A user's documents are private; a community's are seen by whoever sees the community.
 */
final class Docs {
    private Docs() {
    }

    static void register(Registry r) {
        r.add("docs.get", Docs::get);
        r.add("docs.getById", Docs::getById);
        r.add("docs.search", Docs::search);
        r.add("docs.add", Docs::add);
        r.add("docs.edit", Docs::edit);
        r.add("docs.delete", Docs::delete);
    }

    private static boolean listed(JSONObject d) {
        return !d.optBoolean("audio_message") && !d.optBoolean("graffiti");
    }

    private static boolean readable(Request r, long owner) {
        return owner < 0 ? Content.canSee(r, owner) : Content.canManage(r, owner);
    }

    private static JSONObject answer(Request r, List<JSONObject> rows) throws ApiError {
        Content.newestFirst(rows, "date");
        JSONArray items = new JSONArray();
        for (JSONObject d : r.page(rows, 50))
            items.put(Json.doc(r, d));
        return Json.list(rows.size(), items);
    }

    /** The documents of the account or of a community, newest first; type picks one kind. */
    private static Object get(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.actorId());
        Content.needOwner(r, owner);
        if (!readable(r, owner))
            throw ApiError.denied("documents of another user");
        int type = r.intOr("type", 0);
        return answer(r, r.store.where("docs", d -> d.optLong("owner_id") == owner && listed(d)
                && (type == 0 || d.optInt("type", 8) == type)));
    }

    private static Object getById(Request r) throws ApiError {
        JSONArray out = new JSONArray();
        for (long[] id : Content.pairs(r, "docs")) {
            JSONObject d = r.store.get("docs", id[0], id[1]);
            if (d != null)
                out.put(Json.doc(r, d));
        }
        return out;
    }

    /** The account's own documents and those of communities it sees, whose title or tags have the words of q. */
    private static Object search(Request r) throws ApiError {
        String q = r.need("q");
        return answer(r, r.store.where("docs", d -> listed(d) && readable(r, d.optLong("owner_id"))
                && Content.matches(q, d.optString("title"), d.optString("tags", ""))));
    }

    /** A copy of someone's document among the account's; returns its id. */
    private static Object add(Request r) throws ApiError {
        long me = r.userId();
        JSONObject d = r.store.get("docs", r.lng("owner_id"), r.lng("doc_id"));
        if (d == null || !listed(d))
            throw ApiError.param("doc_id");
        JSONObject c = Json.copy(d, "id", "owner_id", "date");
        Json.put(c, "owner_id", me);
        Json.put(c, "date", r.store.now());
        r.store.insert("docs", c);
        return c.optLong("id");
    }

    private static JSONObject own(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.userId());
        JSONObject d = r.store.get("docs", owner, r.lng("doc_id"));
        if (d == null)
            throw ApiError.param("doc_id");
        Content.needManage(r, owner);
        return d;
    }

    private static Object edit(Request r) throws ApiError {
        JSONObject d = own(r);
        Json.put(d, "title", r.need("title"));
        if (r.params.containsKey("tags"))
            Json.put(d, "tags", r.strOr("tags", ""));
        return 1;
    }

    private static Object delete(Request r) throws ApiError {
        r.store.remove("docs", own(r));
        return 1;
    }
}
