// Stand-in of the social network's server: wall.* (posts, reposts, pins, archive, wall comments, wall search).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts live in table "wall": id, owner_id (the wall), from_id (the author, -group_id for a
 * community's own post), created_by (the manager behind a community post), signer_id, date, text,
 * attachments, likes, reposts, copy_of {owner_id, id} (a repost), post_type (post, postpone,
 * suggest), is_pinned, archived, friends_only, comments_closed, lat/long, copyright and viewed_by
 * (the viewers counted as views). A postponed post becomes a post once its date has come.
 */
final class Wall {
    private Wall() {
    }

    static void register(Registry r) {
        r.add("wall.get", Wall::get);
        r.add("wall.getById", Wall::getById);
        r.add("wall.post", Wall::post);
        r.add("wall.edit", Wall::edit);
        r.add("wall.delete", Wall::delete);
        r.add("wall.pin", req -> pin(req, true));
        r.add("wall.unpin", req -> pin(req, false));
        r.add("wall.archive", req -> archive(req, true));
        r.add("wall.unarchive", req -> archive(req, false));
        r.add("wall.repost", Wall::repost);
        r.add("wall.search", Wall::search);
        r.add("wall.reportPost", req -> Content.report(req, "post", req.lng("owner_id"), req.lng("post_id"),
                req.store.get("wall", req.lng("owner_id"), req.lng("post_id"))));
        r.add("wall.parseAttachedLink", Wall::parseAttachedLink);
        r.add("wall.closeComments", req -> closeComments(req, true));
        r.add("wall.openComments", req -> closeComments(req, false));
        r.add("wall.getComments", req -> ItemComments.list(req, "post", "post_id", true));
        r.add("wall.getComment", Wall::getComment);
        r.add("wall.createComment", Wall::createComment);
        r.add("wall.editComment", req -> ItemComments.edit(req, "post"));
        r.add("wall.deleteComment", req -> ItemComments.delete(req, "post"));
        r.add("wall.reportComment", req -> ItemComments.report(req, "post"));

        Json.addAttachment("wall", (req, o, id) -> {
            JSONObject p = req.store.get("wall", o, id);
            return p == null || !visible(req, p) ? null : post(req, p, 0);
        });
        Json.addAttachment("wall_reply", (req, o, id) -> {
            JSONObject c = ItemComments.row(req.store, "post", o, id);
            return c == null ? null : ItemComments.build(req, c, true, 0);
        });
    }

    // ------------------------------------------------------------------ visibility and the post object

    /** A postponed post whose date has come is published. */
    static void publishDue(Store s, JSONObject p) {
        if ("postpone".equals(p.optString("post_type")) && p.optLong("date") <= s.now())
            Json.put(p, "post_type", "post");
    }

    /** Whether the token's account sees the post. */
    static boolean visible(Request r, JSONObject p) {
        Store s = r.store;
        long owner = p.optLong("owner_id"), me = r.actorId();
        publishDue(s, p);
        String type = p.optString("post_type", "post");
        if (type.equals("postpone"))
            return Content.canManage(r, owner);
        if (type.equals("suggest"))
            return Content.canManage(r, owner) || p.optLong("from_id") == me;
        if (p.optBoolean("archived"))
            return Content.canManage(r, owner);
        if (p.optBoolean("friends_only") && owner > 0 && owner != me && !s.areFriends(owner, me))
            return false;
        return Content.canSee(r, owner);
    }

    /**
     * A post as wall.get gives it. depth > 0 builds an entry of copy_history (no counters).
     * A top-level build counts the viewer among the post's views.
     */
    static JSONObject post(Request r, JSONObject p, int depth) {
        Store s = r.store;
        long owner = p.optLong("owner_id"), id = p.optLong("id"), me = r.actorId();
        String type = p.optString("post_type", "post");
        JSONObject o = Json.o("id", id, "owner_id", owner, "from_id", p.optLong("from_id"), "date", p.optLong("date"),
                "post_type", type, "text", p.optString("text", ""),
                "attachments", Json.attachments(r, p.optJSONArray("attachments")), "post_source", Json.o("type", "api"));
        if (p.optLong("created_by") != 0 && Content.canManage(r, owner))
            Json.put(o, "created_by", p.optLong("created_by"));
        if (p.optLong("signer_id") != 0)
            Json.put(o, "signer_id", p.optLong("signer_id"));
        if (p.has("lat"))
            Json.put(o, "geo", Json.o("type", "point", "coordinates", p.opt("lat") + " " + p.opt("long")));
        if (p.has("copyright"))
            Json.put(o, "copyright", Json.o("link", p.optString("copyright"), "name", Content.link(r, p.optString("copyright")).optString("title"),
                    "type", "link"));
        JSONObject copy = p.optJSONObject("copy_of");
        if (copy != null && depth < 5) {
            JSONArray history = new JSONArray();
            JSONObject src = s.get("wall", copy.optLong("owner_id"), copy.optLong("id"));
            for (int i = 0; src != null && i < 5; i++) {
                history.put(post(r, src, depth + 1));
                JSONObject next = src.optJSONObject("copy_of");
                src = next == null ? null : s.get("wall", next.optLong("owner_id"), next.optLong("id"));
            }
            Json.put(o, "copy_history", history);
        }
        if (depth > 0)
            return o;
        if (me > 0)
            Store.addTo(p, "viewed_by", me);
        boolean manager = Content.canManage(r, owner);
        long from = p.optLong("from_id");
        boolean author = from == me || (from < 0 && me > 0 && s.isAdmin(-from, me));
        JSONArray reposts = p.optJSONArray("reposts");
        JSONArray views = p.optJSONArray("viewed_by");
        boolean closed = p.optBoolean("comments_closed");
        JSONObject likes = Json.likes(r, p);
        JSONObject reactions = p.optJSONObject("like_reactions");
        if (reactions != null && reactions.has(Long.toString(me)))
            Json.put(o, "reaction_id", reactions.optInt(Long.toString(me)));
        Json.put(o, "comments", Json.o("count", ItemComments.count(s, "post", owner, id), "can_post", closed ? 0 : 1,
                "groups_can_post", owner < 0, "can_close", manager && !closed ? 1 : 0, "can_open", manager && closed ? 1 : 0));
        Json.put(o, "likes", likes);
        Json.put(o, "reposts", Json.o("count", reposts == null ? 0 : reposts.length(),
                "user_reposted", Store.contains(reposts, me) ? 1 : 0));
        Json.put(o, "views", Json.o("count", views == null ? 0 : views.length()));
        Json.put(o, "is_pinned", p.optInt("is_pinned"));
        Json.put(o, "can_pin", manager ? 1 : 0);
        Json.put(o, "can_delete", manager || author ? 1 : 0);
        Json.put(o, "can_edit", author ? 1 : 0);
        Json.put(o, "is_favorite", Fave.has(s, me, "post", owner, id));
        Json.put(o, "is_archived", p.optBoolean("archived"));
        if (p.optBoolean("friends_only"))
            Json.put(o, "friends_only", 1);
        if (p.optLong("edited") != 0)
            Json.put(o, "edited", p.optLong("edited"));
        return o;
    }

    /** Builds the posts and, with extended, adds the profiles and groups they mention. */
    static JSONObject answer(Request r, int count, List<JSONObject> rows) {
        JSONArray items = new JSONArray();
        for (JSONObject p : rows)
            items.put(post(r, p, 0));
        return Content.list(r, count, items, Content.ownerIdsOf(items));
    }

    private static JSONObject need(Request r, long owner, long postId) throws ApiError {
        JSONObject p = r.store.get("wall", owner, postId);
        if (p == null || !visible(r, p))
            throw ApiError.notFound("post " + owner + "_" + postId);
        return p;
    }

    // ------------------------------------------------------------------ reading

    /** The wall's owner from owner_id, or from domain (a screen name). */
    private static long wallOwner(Request r) throws ApiError {
        if (!r.has("owner_id") && r.has("domain")) {
            JSONObject row = r.store.byScreenName(r.str("domain"));
            if (row == null)
                throw ApiError.param("domain");
            return r.store.group(row.optLong("id")) == row ? -row.optLong("id") : row.optLong("id");
        }
        return r.longOr("owner_id", r.actorId());
    }

    /**
     * filter: owner (the owner's own posts), others, all (default), postponed, suggests, archived.
     * Newest first, the pinned post ahead of the rest for owner and all.
     */
    private static Object get(Request r) throws ApiError {
        long owner = wallOwner(r);
        Content.needOwner(r, owner);
        Content.needSee(r, owner);
        String filter = r.strOr("filter", "all");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : r.store.where("wall", p -> p.optLong("owner_id") == owner)) {
            if (!visible(r, p))
                continue;
            String type = p.optString("post_type", "post");
            boolean plain = (type.equals("post") || type.equals("copy")) && !p.optBoolean("archived");
            boolean own = p.optLong("from_id") == owner;
            boolean keep;
            switch (filter) {
                case "owner": keep = plain && own; break;
                case "others": keep = plain && !own; break;
                case "postponed": keep = type.equals("postpone"); break;
                case "suggests": keep = type.equals("suggest"); break;
                case "archived": keep = p.optBoolean("archived"); break;
                default: keep = plain;
            }
            if (keep)
                rows.add(p);
        }
        Content.newestFirst(rows, "date");
        if (filter.equals("all") || filter.equals("owner"))
            rows.sort((a, b) -> Integer.compare(b.optInt("is_pinned"), a.optInt("is_pinned")));
        return answer(r, rows.size(), r.page(rows, 20));
    }

    private static Object getById(Request r) throws ApiError {
        List<JSONObject> rows = new ArrayList<>();
        for (long[] id : Content.pairs(r, "posts")) {
            JSONObject p = r.store.get("wall", id[0], id[1]);
            if (p != null && visible(r, p))
                rows.add(p);
        }
        if (!r.bool("extended")) {
            JSONArray items = new JSONArray();
            for (JSONObject p : rows)
                items.put(post(r, p, 0));
            return items;
        }
        JSONObject resp = answer(r, rows.size(), rows);
        resp.remove("count");
        return resp;
    }

    /** Posts of a wall (or of every wall) whose text has the query's words; owners_only keeps the owner's. */
    private static Object search(Request r) throws ApiError {
        Long owner = r.has("owner_id") || r.has("domain") ? wallOwner(r) : null;
        if (owner != null) {
            Content.needOwner(r, owner);
            Content.needSee(r, owner);
        }
        String q = r.str("query");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : r.store.table("wall")) {
            if (owner != null && p.optLong("owner_id") != owner)
                continue;
            if (!visible(r, p) || p.optBoolean("archived") || !"post".equals(p.optString("post_type", "post")))
                continue;
            if (r.bool("owners_only") && p.optLong("from_id") != p.optLong("owner_id"))
                continue;
            if (Content.matches(q, p.optString("text")))
                rows.add(p);
        }
        Content.newestFirst(rows, "date");
        return answer(r, rows.size(), r.page(rows, 20));
    }

    // ------------------------------------------------------------------ writing

    /**
     * Who may post on a wall and how: returns the post_type ("post", or "suggest" for a non-manager
     * on a community wall that takes suggestions), or throws when posting is closed.
     */
    private static String postType(Request r, long owner) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        if (owner > 0) {
            if (owner != me && Json.blacklisted(s, owner, me))
                throw new ApiError(214, "Access to adding post denied: you are in the owner's blacklist");
            return "post";
        }
        JSONObject g = s.group(-owner);
        if (s.isAdmin(-owner, me))
            return "post";
        if (!Content.canSee(r, owner))
            throw new ApiError(214, "Access to adding post denied: only for members");
        int wall = g.optInt("wall", 1);
        if ("page".equals(g.optString("type")) || wall == 2)
            return "suggest";
        if (wall != 1)
            throw new ApiError(214, "Access to adding post denied: the wall is closed");
        return "post";
    }

    /**
     * A new post, or (with post_id) the publication of a postponed or suggested one. publish_date
     * in the future makes it postponed; from_group posts for the community; signed adds the author.
     */
    private static Object post(Request r) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        long owner = r.longOr("owner_id", me);
        Content.needOwner(r, owner);
        long publish = r.longOr("publish_date", 0);
        if (r.has("post_id")) {
            JSONObject p = s.get("wall", owner, r.lng("post_id"));
            if (p == null)
                throw ApiError.notFound("post");
            Content.needManage(r, owner);
            if (r.has("message"))
                Json.put(p, "text", r.str("message"));
            if (r.has("attachments"))
                Json.put(p, "attachments", Content.attachments(r, "attachments"));
            boolean later = publish > s.now();
            Json.put(p, "post_type", later ? "postpone" : "post");
            Json.put(p, "date", later ? publish : s.now());
            if (r.bool("signed"))
                Json.put(p, "signer_id", p.optLong("from_id") > 0 ? p.optLong("from_id") : me);
            if (r.bool("from_group") && owner < 0 && p.optLong("from_id") > 0) {
                Json.put(p, "signer_id", r.bool("signed") ? p.optLong("from_id") : null);
                Json.put(p, "created_by", me);
                Json.put(p, "from_id", owner);
            }
            return Json.o("post_id", p.optLong("id"));
        }
        String type = postType(r, owner);
        String text = r.strOr("message", "");
        JSONArray att = Content.attachments(r, "attachments");
        if (text.isEmpty() && att.length() == 0)
            throw ApiError.param("message");
        linkPhoto(r, att);
        JSONObject p = Json.o("owner_id", owner, "from_id", me, "date", s.now(), "text", text, "attachments", att,
                "likes", new JSONArray(), "reposts", new JSONArray(), "post_type", type);
        if (r.bool("from_group") && owner < 0 && type.equals("post")) {
            Json.put(p, "from_id", owner);
            Json.put(p, "created_by", me);
            if (r.bool("signed"))
                Json.put(p, "signer_id", me);
        }
        if (publish > s.now()) {
            if (!type.equals("post"))
                throw ApiError.denied("only managers schedule posts");
            Json.put(p, "post_type", "postpone");
            Json.put(p, "date", publish);
        }
        if (r.bool("friends_only"))
            Json.put(p, "friends_only", true);
        putGeo(r, p);
        if (r.has("copyright"))
            Json.put(p, "copyright", r.str("copyright"));
        s.insert("wall", p);
        return Json.o("post_id", p.optLong("id"));
    }

    private static void putGeo(Request r, JSONObject p) throws ApiError {
        if (!r.has("lat") || !r.has("long"))
            return;
        try {
            Json.put(p, "lat", Double.parseDouble(r.str("lat")));
            Json.put(p, "long", Double.parseDouble(r.str("long")));
        } catch (NumberFormatException e) {
            throw ApiError.param("lat");
        }
    }

    /** link_photo_id ("owner_id_id") becomes the picture of the post's link attachment. */
    private static void linkPhoto(Request r, JSONArray att) throws ApiError {
        if (!r.has("link_photo_id"))
            return;
        long[] id = Content.pair(r.str("link_photo_id"));
        JSONObject photo = id == null ? null : r.store.get("photos", id[0], id[1]);
        if (photo == null)
            throw ApiError.param("link_photo_id");
        for (int i = 0; i < att.length(); i++) {
            JSONObject a = att.optJSONObject(i);
            if (a != null && a.has("link"))
                Json.put(a.optJSONObject("link"), "photo", Json.photo(r, photo));
        }
    }

    /** The author (or, for a postponed or suggested post, a manager) changes a post. */
    private static Object edit(Request r) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        long owner = r.longOr("owner_id", me);
        JSONObject p = need(r, owner, r.lng("post_id"));
        long from = p.optLong("from_id");
        boolean author = from == me || (from < 0 && s.isAdmin(-from, me));
        boolean pending = !"post".equals(p.optString("post_type", "post"));
        if (!author && !(pending && Content.canManage(r, owner)))
            throw ApiError.denied("only the author edits a post");
        String text = r.strOr("message", "");
        JSONArray att = Content.attachments(r, "attachments");
        if (text.isEmpty() && att.length() == 0 && p.optJSONObject("copy_of") == null)
            throw ApiError.param("message");
        // a link sent again keeps the picture it was posted with
        JSONArray old = p.optJSONArray("attachments");
        for (int i = 0; old != null && i < old.length(); i++) {
            JSONObject was = old.optJSONObject(i) == null ? null : old.optJSONObject(i).optJSONObject("link");
            for (int j = 0; was != null && was.has("photo") && j < att.length(); j++) {
                JSONObject now = att.optJSONObject(j) == null ? null : att.optJSONObject(j).optJSONObject("link");
                if (now != null && now.optString("url").equals(was.optString("url")))
                    Json.put(now, "photo", was.optJSONObject("photo"));
            }
        }
        linkPhoto(r, att);
        Json.put(p, "text", text);
        Json.put(p, "attachments", att);
        p.remove("lat");
        p.remove("long");
        putGeo(r, p);
        if (r.has("copyright"))
            Json.put(p, "copyright", r.str("copyright"));
        else
            p.remove("copyright");
        if (from < 0)
            Json.put(p, "signer_id", r.bool("signed") ? (p.optLong("created_by") != 0 ? p.optLong("created_by") : me) : null);
        long publish = r.longOr("publish_date", 0);
        if ("postpone".equals(p.optString("post_type")) && publish > 0)
            Json.put(p, "date", publish);
        Json.put(p, "edited", s.now());
        return Json.o("post_id", p.optLong("id"));
    }

    private static Object delete(Request r) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        long owner = r.longOr("owner_id", me);
        JSONObject p = need(r, owner, r.lng("post_id"));
        long from = p.optLong("from_id");
        if (from != me && !(from < 0 && s.isAdmin(-from, me)) && !Content.canManage(r, owner))
            throw ApiError.denied("post of another user");
        s.remove("wall", p);
        ItemComments.removeAll(s, "post", owner, p.optLong("id"));
        for (JSONObject f : s.where("faves", f -> "post".equals(f.optString("type")) && f.optLong("owner_id") == owner
                && f.optLong("id") == p.optLong("id")))
            s.remove("faves", f);
        return 1;
    }

    /** One pinned post per wall: pinning another unpins the first. */
    private static Object pin(Request r, boolean pinned) throws ApiError {
        long owner = r.longOr("owner_id", r.userId());
        JSONObject p = need(r, owner, r.lng("post_id"));
        Content.needManage(r, owner);
        if (!"post".equals(p.optString("post_type", "post")))
            throw ApiError.param("post_id");
        if (pinned)
            for (JSONObject o : r.store.where("wall", o -> o.optLong("owner_id") == owner))
                o.remove("is_pinned");
        if (pinned)
            Json.put(p, "is_pinned", 1);
        else
            p.remove("is_pinned");
        return 1;
    }

    /** Posts of the account's own wall go to (and come back from) the archive only it sees. */
    private static Object archive(Request r, boolean archived) throws ApiError {
        long me = r.userId();
        JSONObject p = r.store.get("wall", me, r.lng("post_id"));
        if (p == null || p.optBoolean("archived") != !archived)
            throw ApiError.notFound("post " + me + "_" + r.str("post_id"));
        Json.put(p, "archived", archived);
        if (archived)
            p.remove("is_pinned");
        return 1;
    }

    private static Object closeComments(Request r, boolean closed) throws ApiError {
        long owner = r.lng("owner_id");
        JSONObject p = need(r, owner, r.lng("post_id"));
        Content.needManage(r, owner);
        Json.put(p, "comments_closed", closed);
        return 1;
    }

    private static final java.util.regex.Pattern OBJECT = java.util.regex.Pattern.compile("^([a-z_]+?)(-?\\d+)_(\\d+)(?:_\\w+)?$");

    /**
     * Shares a post (or a photo, video, ...) named by "object" on the account's wall or, with
     * group_id, on a community's wall it manages.
     */
    private static Object repost(Request r) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        java.util.regex.Matcher m = OBJECT.matcher(r.need("object"));
        if (!m.matches())
            throw ApiError.param("object");
        String type = m.group(1);
        long srcOwner = Long.parseLong(m.group(2)), srcId = Long.parseLong(m.group(3));
        long owner = me;
        if (r.has("group_id")) {
            owner = -Math.abs(r.lng("group_id"));
            Content.needManage(r, owner);
        }
        JSONObject src;
        JSONObject p = Json.o("owner_id", owner, "from_id", owner, "date", s.now(), "text", r.strOr("message", ""),
                "likes", new JSONArray(), "reposts", new JSONArray(), "post_type", "post");
        if (type.equals("wall")) {
            src = need(r, srcOwner, srcId);
            if (src.optBoolean("friends_only"))
                throw ApiError.denied("a post for friends can't be shared");
            Json.put(p, "copy_of", Json.o("owner_id", srcOwner, "id", srcId));
            Json.put(p, "attachments", new JSONArray());
        } else {
            src = Likes.target(s, type, srcOwner, srcId);
            if (src == null || Json.attachment(r, type, srcOwner, srcId) == null)
                throw ApiError.notFound(r.str("object"));
            Json.put(p, "attachments", new JSONArray().put(type + srcOwner + "_" + srcId));
        }
        long publish = r.longOr("publish_date", 0);
        if (publish > s.now()) {
            Json.put(p, "post_type", "postpone");
            Json.put(p, "date", publish);
        }
        if (owner < 0)
            Json.put(p, "created_by", me);
        Store.addTo(src, "reposts", owner);
        s.insert("wall", p);
        JSONArray likes = src.optJSONArray("likes");
        return Json.o("success", 1, "post_id", p.optLong("id"), "reposts_count", src.optJSONArray("reposts").length(),
                "likes_count", likes == null ? 0 : likes.length());
    }

    /**
     * The preview of a link for a new post: its title and a picture kept as a photo of the
     * account (album -99, outside the albums lists), which link_photo_id can then name.
     */
    private static Object parseAttachedLink(Request r) throws ApiError {
        long me = r.userId();
        String url = r.strs("links").isEmpty() ? null : r.strs("links").get(0);
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")))
            throw ApiError.param("links");
        JSONObject photo = Json.o("owner_id", me, "album_id", -99, "user_id", me, "date", r.store.now(), "text", url,
                "width", 537, "height", 240, "likes", new JSONArray());
        r.store.insert("photos", photo);
        JSONObject link = Content.link(r, url);
        Json.put(link, "photo", Json.photo(r, photo));
        return link;
    }

    // ------------------------------------------------------------------ comments

    private static Object getComment(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        JSONObject c = ItemComments.row(r.store, "post", owner, r.lng("comment_id"));
        if (c == null || r.store.get("wall", owner, c.optLong("item_id")) == null
                || !visible(r, r.store.get("wall", owner, c.optLong("item_id"))))
            throw ApiError.notFound("comment");
        JSONArray items = new JSONArray().put(ItemComments.build(r, c, true, 10));
        Set<Long> ids = new LinkedHashSet<>(Content.ownerIdsOf(items));
        ids.addAll(Content.ownerIdsOf(items.optJSONObject(0).optJSONObject("thread") == null ? null
                : items.optJSONObject(0).optJSONObject("thread").optJSONArray("items")));
        return Content.list(r, 1, items, ids);
    }

    /** {comment_id, parents_stack}: a reply in a thread names the thread's top comment. */
    private static Object createComment(Request r) throws ApiError {
        JSONObject c = ItemComments.create(r, "post", "post_id");
        long root = ItemComments.rootOf(r.store, c);
        return Json.o("comment_id", c.optLong("id"), "parents_stack", root == 0 ? new JSONArray() : new JSONArray().put(root));
    }
}
