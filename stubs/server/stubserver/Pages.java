// Stand-in of the social network's server: the pages.* (wiki pages) and articles.* methods.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wiki pages are rows of table "pages" (id, group_id, title, source, creator_id, created, edited,
 * views), articles rows of "articles" (id, owner_id, title, subtitle, text, date, photo: a
 * "photo<owner>_<id>" ref, views). Their view_url is the page made into HTML, kept as an uploaded
 * file of the server (the row's "view_blob"), so the web view has something to load.
 */
final class Pages {
    private Pages() {
    }

    static void register(Registry r) {
        r.add("pages.get", Pages::get);
        r.add("articles.getOwnerPublished", Pages::getOwnerPublished);
        Json.addAttachment("page", (req, o, id) -> {
            JSONObject p = page(req.store, -o, id);
            return p == null ? null : Json.o("id", id, "group_id", -o, "title", p.optString("title"), "view_url", viewUrl(req, p));
        });
        Json.addAttachment("article", (req, o, id) -> {
            JSONObject a = req.store.get("articles", o, id);
            return a == null ? null : article(req, a);
        });
    }

    private static JSONObject page(Store s, long gid, long id) {
        for (JSONObject p : s.table("pages"))
            if (p.optLong("id") == id && p.optLong("group_id") == gid)
                return p;
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The text as HTML: a heading, then a paragraph per line. */
    private static String html(String title, String text) {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(escape(title))
                .append("</title></head><body><h1>").append(escape(title)).append("</h1>");
        for (String line : text.split("\n"))
            if (!line.trim().isEmpty())
                sb.append("<p>").append(escape(line)).append("</p>");
        return sb.append("</body></html>").toString();
    }

    /** The address of the row's HTML; the file is made at the first call and after each edit. */
    private static String viewUrl(Request r, JSONObject row) {
        String title = row.optString("title");
        String text = row.optString(row.has("source") ? "source" : "text", "");
        long version = row.optLong("edited", row.optLong("date"));
        if (!row.has("view_blob") || row.optLong("view_version") != version) {
            Json.put(row, "view_blob", r.store.addBlob(html(title, text).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8", "page.html"));
            Json.put(row, "view_version", version);
        }
        return r.store.blobUrl(row.optString("view_blob")) + "?api_view=" + r.store.hash(row.optString("view_blob"));
    }

    /**
     * A page of a community by page_id, or by title; need_source / need_html add its text.
     * Each call counts a view.
     */
    private static Object get(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        long gid = Math.abs(owner);
        JSONObject g = r.store.group(gid);
        if (g == null)
            throw ApiError.param("owner_id");
        Groups.needSee(r, g);
        JSONObject p = null;
        if (r.has("page_id")) {
            p = page(r.store, gid, r.lng("page_id"));
        } else {
            String title = r.need("title");
            for (JSONObject x : r.store.where("pages", x -> x.optLong("group_id") == gid))
                if (x.optString("title").equalsIgnoreCase(title.replace('_', ' ')) || x.optString("title").equalsIgnoreCase(title))
                    p = x;
        }
        if (p == null)
            throw new ApiError(140, "Page not found");
        Json.put(p, "views", p.optInt("views") + 1);
        boolean manager = Groups.manages(r, g);
        JSONObject o = Json.o("id", p.optLong("id"), "group_id", gid, "creator_id", p.optLong("creator_id"),
                "title", p.optString("title"), "current_user_can_edit", manager ? 1 : 0, "current_user_can_edit_access", manager ? 1 : 0,
                "who_can_view", 2, "who_can_edit", 0, "created", p.optLong("created"), "edited", p.optLong("edited", p.optLong("created")),
                "views", p.optInt("views"), "view_url", viewUrl(r, p));
        if (r.bool("need_source"))
            Json.put(o, "source", p.optString("source", ""));
        if (r.bool("need_html"))
            Json.put(o, "html", html(p.optString("title"), p.optString("source", "")));
        return o;
    }

    /** An article as the lists give it. */
    static JSONObject article(Request r, JSONObject a) {
        long owner = a.optLong("owner_id");
        JSONObject ownerRow = r.store.owner(owner);
        String ownerName = ownerRow == null ? "" : owner < 0 ? ownerRow.optString("name")
                : ownerRow.optString("first_name") + " " + ownerRow.optString("last_name");
        JSONObject o = Json.o("id", a.optLong("id"), "owner_id", owner, "owner_name", ownerName,
                "owner_photo", Json.avatar(r.store, owner, 100), "title", a.optString("title"), "subtitle", a.optString("subtitle", ""),
                "published_date", a.optLong("date"), "views", a.optInt("views"), "state", "available", "view_url", viewUrl(r, a));
        String[] ref = a.has("photo") ? Store.splitAttachment(a.optString("photo")) : null;
        JSONObject photo = ref == null ? null : r.store.get("photos", Long.parseLong(ref[1]), Long.parseLong(ref[2]));
        if (photo != null)
            Json.put(o, "photo", Json.photo(r, photo));
        return o;
    }

    /** The articles an owner published, newest first. */
    private static Object getOwnerPublished(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        Content.needOwner(r, owner);
        Content.needSee(r, owner);
        List<JSONObject> rows = r.store.where("articles", a -> a.optLong("owner_id") == owner);
        Content.newestFirst(rows, "date");
        JSONArray items = new JSONArray();
        for (JSONObject a : r.page(rows, 10))
            items.put(article(r, a));
        return Json.list(rows.size(), items);
    }
}
