// Stand-in of the social network's server: fave.* (bookmarks of posts, videos, photos, links and pages; liked items).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bookmarks are rows of table "faves": type (post, video, photo, link), user_id (whose bookmark),
 * owner_id and id of the item (a link has its own id, url, title, description), date, tags [tag
 * ids]. Bookmarked pages are the users' "fave_users" / "fave_groups" lists. Tags are rows of
 * "fave_tags": id, user_id, name. fave.getPhotos / getPosts / getVideos list what the account liked.
 */
final class Fave {
    private Fave() {
    }

    static void register(Registry r) {
        r.add("fave.get", Fave::get);
        r.add("fave.getPages", Fave::getPages);
        r.add("fave.getTags", Fave::getTags);
        r.add("fave.setTags", Fave::setTags);
        r.add("fave.addPost", req -> add(req, "post", "wall"));
        r.add("fave.removePost", req -> remove(req, "post"));
        r.add("fave.addVideo", req -> add(req, "video", "videos"));
        r.add("fave.removeVideo", req -> remove(req, "video"));
        r.add("fave.addLink", Fave::addLink);
        r.add("fave.removeLink", Fave::removeLink);
        r.add("fave.addPage", req -> page(req, true));
        r.add("fave.removePage", req -> page(req, false));
        r.add("fave.getPhotos", req -> liked(req, "photos"));
        r.add("fave.getPosts", req -> liked(req, "wall"));
        r.add("fave.getVideos", req -> liked(req, "videos"));
    }

    /** Whether the user bookmarked the item. */
    static boolean has(Store s, long userId, String type, long owner, long id) {
        return find(s, userId, type, owner, id) != null;
    }

    private static JSONObject find(Store s, long userId, String type, long owner, long id) {
        for (JSONObject f : s.table("faves"))
            if (f.optLong("user_id") == userId && type.equals(f.optString("type")) && f.optLong("id") == id
                    && (type.equals("link") || f.optLong("owner_id") == owner))
                return f;
        return null;
    }

    /** The object a bookmark names, as its list shows it; null when it is gone or hidden. */
    private static JSONObject object(Request r, JSONObject f) {
        Store s = r.store;
        long owner = f.optLong("owner_id"), id = f.optLong("id");
        switch (f.optString("type")) {
            case "post": {
                JSONObject p = s.get("wall", owner, id);
                return p == null || !Wall.visible(r, p) ? null : Wall.post(r, p, 0);
            }
            case "video": {
                JSONObject v = s.get("videos", owner, id);
                return v == null || !Videos.visible(r, v) ? null : Videos.video(r, v);
            }
            case "photo": {
                JSONObject p = s.get("photos", owner, id);
                return p == null || !Photos.visible(r, p) ? null : Json.photo(r, p);
            }
            case "link":
                return Json.o("id", Long.toString(id), "url", f.optString("url"), "title", f.optString("title"),
                        "description", f.optString("description", ""));
            default:
                return null;
        }
    }

    private static JSONArray tagsOf(Store s, JSONObject f) {
        JSONArray out = new JSONArray();
        for (long id : Store.ids(f.optJSONArray("tags")))
            for (JSONObject t : s.table("fave_tags"))
                if (t.optLong("id") == id && t.optLong("user_id") == f.optLong("user_id"))
                    out.put(Json.o("id", id, "name", t.optString("name")));
        return out;
    }

    /** The account's bookmarks (of item_type, with tag_id), newest first, as {type, added_date, tags, <type>: object}. */
    private static Object get(Request r) throws ApiError {
        long me = r.userId();
        String type = r.str("item_type");
        long tag = r.longOr("tag_id", 0);
        List<JSONObject> rows = r.store.where("faves", f -> f.optLong("user_id") == me && (type == null || type.equals(f.optString("type")))
                && (tag == 0 || Store.contains(f.optJSONArray("tags"), tag)));
        Content.newestFirst(rows, "date");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject f : rows) {
            JSONObject obj = object(r, f);
            if (obj != null)
                items.add(Json.o("type", f.optString("type"), "seen", true, "added_date", f.optLong("date"),
                        "tags", tagsOf(r.store, f), f.optString("type"), obj));
        }
        JSONArray page = Json.arr(r.page(items, 50));
        JSONArray objects = new JSONArray();
        for (int i = 0; i < page.length(); i++)
            objects.put(page.optJSONObject(i).optJSONObject(page.optJSONObject(i).optString("type")));
        return Content.list(r, items.size(), page, Content.ownerIdsOf(objects));
    }

    /** Bookmarked users (type=users) or communities (type=groups), the newest bookmark first. */
    private static Object getPages(Request r) throws ApiError {
        Store s = r.store;
        JSONObject me = s.user(r.userId());
        String type = r.strOr("type", "users");
        boolean users = !type.equals("groups");
        List<Long> ids = Store.ids(me.optJSONArray(users ? "fave_users" : "fave_groups"));
        Collections.reverse(ids);
        Set<String> fields = Content.ownerFields(r);
        List<JSONObject> items = new ArrayList<>();
        for (long id : ids) {
            JSONObject row = users ? s.user(id) : s.group(id);
            if (row != null)
                items.add(users ? Json.o("type", "user", "user", Json.user(r, row, fields), "description", row.optString("status", ""))
                        : Json.o("type", "group", "group", Json.group(r, row, fields), "description", row.optString("description", "")));
        }
        return Json.list(items.size(), Json.arr(r.page(items, 50)));
    }

    private static Object getTags(Request r) throws ApiError {
        long me = r.userId();
        JSONArray items = new JSONArray();
        for (JSONObject t : r.store.where("fave_tags", t -> t.optLong("user_id") == me))
            items.put(Json.o("id", t.optLong("id"), "name", t.optString("name")));
        return Json.list(items.length(), items);
    }

    /** Gives a bookmark the account's tags of tag_ids (none when empty). */
    private static Object setTags(Request r) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        String type = r.need("item_type");
        JSONObject f = type.equals("link") ? find(s, me, "link", 0, r.lng(r.has("link_id") ? "link_id" : "item_id"))
                : find(s, me, type, r.lng("item_owner_id"), r.lng("item_id"));
        if (f == null)
            throw ApiError.notFound("bookmark");
        JSONArray tags = new JSONArray();
        for (long id : r.longs("tag_ids")) {
            if (s.where("fave_tags", t -> t.optLong("id") == id && t.optLong("user_id") == me).isEmpty())
                throw ApiError.param("tag_ids");
            tags.put(id);
        }
        Json.put(f, "tags", tags);
        return 1;
    }

    private static Object add(Request r, String type, String table) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        long owner = r.lng("owner_id"), id = r.lng("id");
        JSONObject row = s.get(table, owner, id);
        if (row == null || (type.equals("post") ? !Wall.visible(r, row) : !Videos.visible(r, row)))
            throw ApiError.notFound(type + owner + "_" + id);
        if (find(s, me, type, owner, id) != null)
            throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: already in bookmarks");
        s.insert("faves", Json.o("type", type, "user_id", me, "owner_id", owner, "id", id, "date", s.now(), "tags", new JSONArray()));
        return 1;
    }

    private static Object remove(Request r, String type) throws ApiError {
        JSONObject f = find(r.store, r.userId(), type, r.lng("owner_id"), r.lng("id"));
        if (f == null)
            throw ApiError.notFound("bookmark");
        r.store.remove("faves", f);
        return 1;
    }

    private static Object addLink(Request r) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        String url = r.need("link");
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "https://" + url;
        long next = 1;
        for (JSONObject f : s.where("faves", f -> f.optLong("user_id") == me && "link".equals(f.optString("type")))) {
            if (url.equals(f.optString("url")))
                throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: already in bookmarks");
            next = Math.max(next, f.optLong("id") + 1);
        }
        JSONObject link = Content.link(r, url);
        s.insert("faves", Json.o("type", "link", "user_id", me, "id", next, "url", url, "title", link.optString("title"),
                "description", link.optString("description"), "date", s.now(), "tags", new JSONArray()));
        return 1;
    }

    private static Object removeLink(Request r) throws ApiError {
        JSONObject f = find(r.store, r.userId(), "link", 0, r.lng("link_id"));
        if (f == null)
            throw ApiError.notFound("bookmark");
        r.store.remove("faves", f);
        return 1;
    }

    /** Bookmarks (or un-bookmarks) a user (user_id) or a community (group_id). */
    private static Object page(Request r, boolean add) throws ApiError {
        Store s = r.store;
        JSONObject me = s.user(r.userId());
        boolean user = r.has("user_id");
        long id = user ? r.lng("user_id") : Math.abs(r.lng("group_id"));
        if ((user ? s.user(id) : s.group(id)) == null)
            throw ApiError.param(user ? "user_id" : "group_id");
        String field = user ? "fave_users" : "fave_groups";
        if (add) {
            Store.removeFrom(me, field, id);
            Store.addTo(me, field, id);
        } else if (!Store.removeFrom(me, field, id)) {
            throw ApiError.notFound("bookmark");
        }
        return 1;
    }

    /**
     * What the account liked, of photos, posts or videos, newest first; start_from (or offset)
     * pages, next_from names the next page and is left out on the last one.
     */
    private static Object liked(Request r, String table) throws ApiError {
        long me = r.userId();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : r.store.table(table)) {
            if (!Store.contains(row.optJSONArray("likes"), me))
                continue;
            boolean seen = table.equals("wall") ? Wall.visible(r, row) : table.equals("videos") ? Videos.visible(r, row) : Photos.visible(r, row);
            if (seen)
                rows.add(row);
        }
        Content.newestFirst(rows, "date");
        int offset;
        // An empty start_from is the next_from of the last page: nothing follows it.
        String from = r.params.get("start_from");
        try {
            offset = from != null && from.isEmpty() ? rows.size() : r.has("start_from") ? Integer.parseInt(from) : r.intOr("offset", 0);
        } catch (NumberFormatException e) {
            throw ApiError.param("start_from");
        }
        int count = Math.max(1, r.intOr("count", 50));
        JSONArray items = new JSONArray();
        for (int i = Math.max(0, offset); i < rows.size() && i < offset + count; i++) {
            JSONObject row = rows.get(i);
            items.put(table.equals("wall") ? Wall.post(r, row, 0) : table.equals("videos") ? Videos.video(r, row) : Json.photo(r, row));
        }
        JSONObject resp = Json.list(rows.size(), items);
        Json.put(resp, "next_from", offset + count < rows.size() ? Integer.toString(offset + count) : "");
        return resp;
    }
}
