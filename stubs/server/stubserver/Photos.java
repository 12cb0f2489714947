// Stand-in of the social network's server: photos.* (albums, photos, tags, photo comments, search), upload and save methods apart.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Albums (table "albums") and photos (table "photos") in the order they were made, which
 * reorderAlbums / reorderPhotos change. System albums have fixed ids: -6 profile photos, -7 wall
 * photos (wall uploads are saved with -14, which counts as the wall too), -15 saved photos; -3
 * message photos and -99 link pictures are seen by their owner only. Tags of a photo are
 * {id, user_id, placer_id, date, x, y, x2, y2, confirmed}.
 */
final class Photos {
    private Photos() {
    }

    static void register(Registry r) {
        r.add("photos.get", Photos::get);
        r.add("photos.getAll", Photos::getAll);
        r.add("photos.getById", Photos::getById);
        r.add("photos.getUserPhotos", Photos::getUserPhotos);
        r.add("photos.search", Photos::search);
        r.add("photos.getAlbums", Photos::getAlbums);
        r.add("photos.createAlbum", Photos::createAlbum);
        r.add("photos.editAlbum", Photos::editAlbum);
        r.add("photos.deleteAlbum", Photos::deleteAlbum);
        r.add("photos.reorderAlbums", Photos::reorderAlbums);
        r.add("photos.reorderPhotos", Photos::reorderPhotos);
        r.add("photos.makeCover", Photos::makeCover);
        r.add("photos.makeProfilePhoto", Photos::makeProfilePhoto);
        r.add("photos.move", Photos::move);
        r.add("photos.edit", Photos::edit);
        r.add("photos.delete", Photos::delete);
        r.add("photos.copy", Photos::copy);
        r.add("photos.report", req -> Content.report(req, "photo", req.lng("owner_id"), req.lng("photo_id"),
                req.store.get("photos", req.lng("owner_id"), req.lng("photo_id"))));
        r.add("photos.getTags", Photos::getTags);
        r.add("photos.putTag", Photos::putTag);
        r.add("photos.confirmTag", Photos::confirmTag);
        r.add("photos.removeTag", Photos::removeTag);
        r.add("photos.getNewTags", Photos::getNewTags);
        r.add("photos.getComments", req -> ItemComments.list(req, "photo", "photo_id", false));
        r.add("photos.getAllComments", Photos::getAllComments);
        r.add("photos.createComment", req -> ItemComments.create(req, "photo", "photo_id").optLong("id"));
        r.add("photos.editComment", req -> ItemComments.edit(req, "photo"));
        r.add("photos.deleteComment", req -> ItemComments.delete(req, "photo"));
        r.add("photos.reportComment", req -> ItemComments.report(req, "photo"));

        Json.addAttachment("album", (req, o, id) -> {
            JSONObject a = albumRow(req.store, o, id);
            if (a == null || !albumVisible(req, a))
                return null;
            JSONObject out = album(req, a, false);
            JSONObject cover = cover(req.store, a);
            if (cover != null)
                Json.put(out, "thumb", Json.photo(req, cover));
            return out;
        });
    }

    // ------------------------------------------------------------------ albums

    private static final long PROFILE = -6, WALL = -7, WALL_UPLOADS = -14, SAVED = -15;

    /** The album id a parameter names: a number, or "profile", "wall", "saved". */
    private static long albumId(Request r, String name) throws ApiError {
        String v = r.need(name);
        switch (v) {
            case "profile": return PROFILE;
            case "wall": return WALL;
            case "saved": return SAVED;
            default: return r.lng(name);
        }
    }

    private static boolean inAlbum(JSONObject p, long album) {
        long a = p.optLong("album_id");
        return a == album || (album == WALL && a == WALL_UPLOADS);
    }

    /** An album row, or the made-up row of a system album. */
    static JSONObject albumRow(Store s, long owner, long id) {
        if (id == PROFILE || id == WALL || id == SAVED) {
            String title = id == PROFILE ? "Profile photos" : id == WALL ? "Wall photos" : "Saved photos";
            long created = 0, updated = 0;
            for (JSONObject p : s.where("photos", p -> p.optLong("owner_id") == owner && inAlbum(p, id))) {
                created = created == 0 ? p.optLong("date") : Math.min(created, p.optLong("date"));
                updated = Math.max(updated, p.optLong("date"));
            }
            return Json.o("id", id, "owner_id", owner, "title", title, "description", "", "created", created, "updated", updated,
                    "privacy_view", id == SAVED ? "only_me" : "all", "system", true);
        }
        return id > 0 ? s.get("albums", owner, id) : null;
    }

    static boolean albumVisible(Request r, JSONObject a) {
        long owner = a.optLong("owner_id");
        return Content.canSee(r, owner) && Content.allows(r.store, owner, r.actorId(), a.optString("privacy_view", null));
    }

    /** Whether the viewer sees a photo: its owner's content, its album's privacy, the owner-only albums. */
    static boolean visible(Request r, JSONObject p) {
        long owner = p.optLong("owner_id"), album = p.optLong("album_id");
        if (album == SAVED || album == -3 || album == -99)
            return Content.canManage(r, owner);
        JSONObject a = album > 0 ? r.store.get("albums", owner, album) : null;
        return a == null ? Content.canSee(r, owner) : albumVisible(r, a);
    }

    private static List<JSONObject> photosOf(Store s, long owner, long album) {
        return s.where("photos", p -> p.optLong("owner_id") == owner && inAlbum(p, album));
    }

    /** The album's cover: its chosen thumb, else its newest photo. */
    private static JSONObject cover(Store s, JSONObject a) {
        long owner = a.optLong("owner_id");
        if (a.has("thumb_id")) {
            JSONObject p = s.get("photos", owner, a.optLong("thumb_id"));
            if (p != null && inAlbum(p, a.optLong("id")))
                return p;
        }
        List<JSONObject> photos = photosOf(s, owner, a.optLong("id"));
        Content.newestFirst(photos, "date");
        return photos.isEmpty() ? null : photos.get(0);
    }

    /** An album as photos.getAlbums gives it; the owner also sees its privacy. */
    static JSONObject album(Request r, JSONObject a, boolean covers) {
        Store s = r.store;
        long owner = a.optLong("owner_id"), id = a.optLong("id");
        JSONObject cover = cover(s, a);
        JSONObject o = Json.o("id", id, "owner_id", owner, "title", a.optString("title"), "description", a.optString("description", ""),
                "created", a.optLong("created"), "updated", a.optLong("updated"), "size", photosOf(s, owner, id).size(),
                "thumb_id", cover == null ? 0 : cover.optLong("id"),
                "can_upload", id > 0 && (Content.canManage(r, owner) || (owner < 0 && !a.optBoolean("upload_by_admins_only")
                        && s.isMember(-owner, r.actorId()))) ? 1 : 0);
        if (covers && cover != null) {
            JSONArray sizes = Json.photo(r, cover).optJSONArray("sizes");
            String src = null;
            for (int i = 0; i < sizes.length(); i++)
                if (src == null || "x".equals(sizes.optJSONObject(i).optString("type")))
                    src = sizes.optJSONObject(i).optString("url");
            Json.put(o, "thumb_src", src);
        }
        if (Content.canManage(r, owner) && !a.optBoolean("system")) {
            Json.put(o, "privacy_view", Content.privacy(a.optString("privacy_view", "all")));
            Json.put(o, "privacy_comment", Content.privacy(a.optString("privacy_comment", "all")));
        }
        return o;
    }

    /** The owner's albums in their order; need_system adds the profile, wall and saved albums first. */
    private static Object getAlbums(Request r) throws ApiError {
        Store s = r.store;
        long owner = Content.owner(r);
        Content.needOwner(r, owner);
        List<Long> only = r.longs("album_ids");
        List<JSONObject> rows = new ArrayList<>();
        if (r.bool("need_system"))
            for (long id : new long[] { PROFILE, WALL, SAVED })
                rows.add(albumRow(s, owner, id));
        rows.addAll(s.where("albums", a -> a.optLong("owner_id") == owner));
        JSONArray items = new JSONArray();
        int total = 0;
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject a : rows)
            if (albumVisible(r, a) && (only.isEmpty() || only.contains(a.optLong("id")))
                    && !(a.optBoolean("system") && photosOf(s, owner, a.optLong("id")).isEmpty() && a.optLong("id") != PROFILE)) {
                kept.add(a);
                total++;
            }
        for (JSONObject a : r.page(kept, 100))
            items.put(album(r, a, r.bool("need_covers")));
        return Json.list(total, items);
    }

    private static Object createAlbum(Request r) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : me;
        Content.needManage(r, owner);
        JSONObject a = Json.o("owner_id", owner, "title", r.need("title"), "description", r.strOr("description", ""),
                "created", s.now(), "updated", s.now(), "privacy_view", r.strOr("privacy_view", "all"),
                "privacy_comment", r.strOr("privacy_comment", "all"),
                "upload_by_admins_only", r.bool("upload_by_admins_only") ? true : null,
                "comments_disabled", r.bool("comments_disabled") ? true : null);
        s.insert("albums", a);
        return album(r, a, true);
    }

    private static JSONObject ownAlbum(Request r, long owner, long id) throws ApiError {
        JSONObject a = id > 0 ? r.store.get("albums", owner, id) : null;
        if (a == null)
            throw ApiError.param("album_id");
        Content.needManage(r, owner);
        return a;
    }

    private static Object editAlbum(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.userId());
        JSONObject a = ownAlbum(r, owner, r.lng("album_id"));
        if (r.has("title"))
            Json.put(a, "title", r.str("title"));
        if (r.params.containsKey("description"))
            Json.put(a, "description", r.strOr("description", ""));
        if (r.has("privacy_view"))
            Json.put(a, "privacy_view", r.str("privacy_view"));
        if (r.has("privacy_comment"))
            Json.put(a, "privacy_comment", r.str("privacy_comment"));
        Json.put(a, "updated", r.store.now());
        return 1;
    }

    private static Object deleteAlbum(Request r) throws ApiError {
        Store s = r.store;
        long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : r.userId();
        JSONObject a = ownAlbum(r, owner, r.lng("album_id"));
        for (JSONObject p : photosOf(s, owner, a.optLong("id")))
            removePhoto(s, p);
        s.remove("albums", a);
        return 1;
    }

    /** Moves row (of the given rows, all in one table) before "before" or after "after" in the table. */
    private static void reorder(Request r, String table, JSONObject row, List<JSONObject> peers) throws ApiError {
        List<JSONObject> t = r.store.table(table);
        JSONObject anchor = null;
        boolean before = r.has("before");
        long anchorId = before ? r.lng("before") : r.longOr("after", 0);
        for (JSONObject p : peers)
            if (p.optLong("id") == anchorId)
                anchor = p;
        if (anchor == null || anchor == row)
            throw ApiError.param(before ? "before" : "after");
        t.remove(row);
        t.add(t.indexOf(anchor) + (before ? 0 : 1), row);
    }

    private static Object reorderAlbums(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.userId());
        JSONObject a = ownAlbum(r, owner, r.lng("album_id"));
        reorder(r, "albums", a, r.store.where("albums", o -> o.optLong("owner_id") == owner));
        return 1;
    }

    private static Object reorderPhotos(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.userId());
        JSONObject p = ownPhoto(r, owner, r.lng("photo_id"));
        reorder(r, "photos", p, photosOf(r.store, owner, p.optLong("album_id")));
        return 1;
    }

    private static Object makeCover(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.userId());
        JSONObject p = ownPhoto(r, owner, r.lng("photo_id"));
        long albumId = r.has("album_id") ? r.lng("album_id") : p.optLong("album_id");
        JSONObject a = ownAlbum(r, owner, albumId);
        if (!inAlbum(p, albumId))
            throw ApiError.param("album_id");
        Json.put(a, "thumb_id", p.optLong("id"));
        return 1;
    }

    // ------------------------------------------------------------------ photos

    private static JSONObject ownPhoto(Request r, long owner, long id) throws ApiError {
        JSONObject p = r.store.get("photos", owner, id);
        if (p == null)
            throw ApiError.param("photo_id");
        Content.needManage(r, owner);
        return p;
    }

    /** The photos of an album in album order (rev: newest first); photo_ids picks some. */
    private static Object get(Request r) throws ApiError {
        Store s = r.store;
        long owner = Content.owner(r);
        Content.needOwner(r, owner);
        long albumId = albumId(r, "album_id");
        JSONObject a = albumRow(s, owner, albumId);
        if (a == null)
            throw ApiError.param("album_id");
        if (!albumVisible(r, a))
            throw new ApiError(200, "Access denied to album");
        List<Long> only = r.longs("photo_ids");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : photosOf(s, owner, albumId))
            if (only.isEmpty() || only.contains(p.optLong("id")))
                rows.add(p);
        if (r.bool("rev"))
            java.util.Collections.reverse(rows);
        return answer(r, rows, 50);
    }

    private static JSONObject answer(Request r, List<JSONObject> rows, int defCount) throws ApiError {
        JSONArray items = new JSONArray();
        for (JSONObject p : r.page(rows, defCount))
            items.put(Json.photo(r, p));
        return Json.list(rows.size(), items);
    }

    /** Every photo of an owner the viewer sees, newest first. */
    private static Object getAll(Request r) throws ApiError {
        long owner = Content.owner(r);
        Content.needOwner(r, owner);
        Content.needSee(r, owner);
        List<JSONObject> rows = r.store.where("photos", p -> p.optLong("owner_id") == owner && visible(r, p)
                && p.optLong("album_id") != -99 && p.optLong("album_id") != -3
                && !(r.bool("no_service_albums") && p.optLong("album_id") < 0));
        Content.newestFirst(rows, "date");
        return answer(r, rows, 20);
    }

    private static Object getById(Request r) throws ApiError {
        JSONArray out = new JSONArray();
        for (long[] id : Content.pairs(r, "photos")) {
            JSONObject p = r.store.get("photos", id[0], id[1]);
            if (p != null && visible(r, p))
                out.put(Json.photo(r, p));
        }
        return out;
    }

    /** Photos the user is tagged on (confirmed tags); sort 0 oldest first, else newest first. */
    private static Object getUserPhotos(Request r) throws ApiError {
        long uid = r.longOr("user_id", r.userId());
        Content.needOwner(r, uid);
        List<JSONObject> rows = r.store.where("photos", p -> tagged(p, uid) && visible(r, p));
        Content.newestFirst(rows, "date");
        if (r.has("sort") && r.intOr("sort", 1) == 0)
            java.util.Collections.reverse(rows);
        return answer(r, rows, 20);
    }

    /** Photos of open albums whose text has the words of q, near lat/long (radius in metres) when given. */
    private static Object search(Request r) throws ApiError {
        String q = r.str("q");
        boolean geo = r.has("lat") && r.has("long");
        double lat, lon;
        try {
            lat = geo ? Double.parseDouble(r.str("lat")) : 0;
            lon = geo ? Double.parseDouble(r.str("long")) : 0;
        } catch (NumberFormatException e) {
            throw ApiError.param("lat");
        }
        double radius = r.intOr("radius", 5000) / 111000.0;
        long from = r.longOr("start_time", 0), to = r.longOr("end_time", Long.MAX_VALUE);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : r.store.table("photos")) {
            if (p.optLong("album_id") <= 0 && p.optLong("album_id") != PROFILE || !visible(r, p))
                continue;
            if (p.optLong("date") < from || p.optLong("date") > to || !Content.matches(q, p.optString("text")))
                continue;
            if (geo && (!p.has("lat") || Math.hypot(p.optDouble("lat") - lat, p.optDouble("long") - lon) > radius))
                continue;
            if (q == null && !geo)
                continue;
            rows.add(p);
        }
        Content.newestFirst(rows, "date");
        return answer(r, rows, 100);
    }

    private static Object move(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.userId());
        JSONObject p = ownPhoto(r, owner, r.lng("photo_id"));
        long target = albumId(r, "target_album_id");
        if (target != SAVED && target != PROFILE)
            ownAlbum(r, owner, target);
        Json.put(p, "album_id", target);
        JSONObject a = r.store.get("albums", owner, target);
        if (a != null)
            Json.put(a, "updated", r.store.now());
        return 1;
    }

    private static Object edit(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.userId());
        JSONObject p = ownPhoto(r, owner, r.lng("photo_id"));
        if (r.params.containsKey("caption"))
            Json.put(p, "text", r.strOr("caption", ""));
        if (r.has("latitude") && r.has("longitude")) {
            try {
                Json.put(p, "lat", Double.parseDouble(r.str("latitude")));
                Json.put(p, "long", Double.parseDouble(r.str("longitude")));
            } catch (NumberFormatException e) {
                throw ApiError.param("latitude");
            }
        }
        return 1;
    }

    private static void removePhoto(Store s, JSONObject p) {
        s.remove("photos", p);
        ItemComments.removeAll(s, "photo", p.optLong("owner_id"), p.optLong("id"));
    }

    private static Object delete(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.userId());
        removePhoto(r.store, ownPhoto(r, owner, r.lng("photo_id")));
        return 1;
    }

    /** A copy of a photo the account sees, kept in its saved photos. */
    private static Object copy(Request r) throws ApiError {
        long me = r.userId();
        JSONObject p = r.store.get("photos", r.lng("owner_id"), r.lng("photo_id"));
        if (p == null || !visible(r, p))
            throw ApiError.param("photo_id");
        return copyTo(r, p, me, SAVED).optLong("id");
    }

    private static JSONObject copyTo(Request r, JSONObject p, long owner, long album) {
        JSONObject c = Json.o("owner_id", owner, "album_id", album, "user_id", r.actorId(), "date", r.store.now(),
                "text", p.optString("text", ""), "width", p.optInt("width", 800), "height", p.optInt("height", 600),
                "likes", new JSONArray(), "file", p.optString("file", null));
        if (!p.has("file"))
            // a seeded photo has a generated picture: the copy keeps showing the same one
            Json.put(c, "file", r.store.addBlob(picture(p), "image/png", "photo.png"));
        return r.store.insert("photos", c);
    }

    /** The bytes of a photo's generated picture (the one Json.photo links to for a row without a file). */
    private static byte[] picture(JSONObject p) {
        try {
            return Media.png("p" + p.optLong("owner_id") + "_" + p.optLong("id"), Math.min(1080, p.optInt("width", 800)),
                    Math.min(1080, p.optInt("height", 600)));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account's photo becomes its avatar: a copy goes to the profile album. */
    private static Object makeProfilePhoto(Request r) throws ApiError {
        long me = r.userId();
        JSONObject p = r.store.get("photos", me, r.lng("photo_id"));
        if (p == null)
            throw ApiError.param("photo_id");
        JSONObject c = p.optLong("album_id") == PROFILE ? p : copyTo(r, p, me, PROFILE);
        JSONObject u = r.store.user(me);
        Json.put(u, "photo_file", c.has("file") ? c.optString("file") : r.store.addBlob(picture(c), "image/png", "photo.png"));
        Json.put(u, "photo_id", c.optLong("id"));
        return 1;
    }

    // ------------------------------------------------------------------ tags

    /** The tag of a user on a photo, or null. */
    private static JSONObject tagOf(JSONObject p, long uid) {
        JSONArray t = p.optJSONArray("tags");
        for (int i = 0; t != null && i < t.length(); i++)
            if (t.optJSONObject(i) != null && t.optJSONObject(i).optLong("user_id") == uid)
                return t.optJSONObject(i);
        return null;
    }

    /** Whether the user is tagged on the photo with a tag they confirmed (or placed themselves). */
    static boolean tagged(JSONObject p, long uid) {
        JSONObject t = tagOf(p, uid);
        return t != null && t.optInt("confirmed", 1) == 1;
    }

    private static JSONObject tagById(JSONObject p, long id) throws ApiError {
        JSONArray t = p.optJSONArray("tags");
        for (int i = 0; t != null && i < t.length(); i++)
            if (t.optJSONObject(i).optLong("id") == id)
                return t.optJSONObject(i);
        throw ApiError.param("tag_id");
    }

    private static JSONObject seenPhoto(Request r) throws ApiError {
        JSONObject p = r.store.get("photos", r.longOr("owner_id", r.actorId()), r.lng("photo_id"));
        if (p == null || !visible(r, p))
            throw ApiError.param("photo_id");
        return p;
    }

    private static Object getTags(Request r) throws ApiError {
        JSONObject p = seenPhoto(r);
        JSONArray out = new JSONArray();
        JSONArray t = p.optJSONArray("tags");
        for (int i = 0; t != null && i < t.length(); i++) {
            JSONObject tag = t.optJSONObject(i);
            JSONObject u = r.store.user(tag.optLong("user_id"));
            out.put(Json.o("id", tag.optLong("id"), "user_id", tag.optLong("user_id"),
                    "placer_id", tag.optLong("placer_id", p.optLong("owner_id")), "date", tag.optLong("date", p.optLong("date")),
                    "tagged_name", u == null ? tag.optString("tagged_name", "") : u.optString("first_name") + " " + u.optString("last_name"),
                    "x", tag.optDouble("x"), "y", tag.optDouble("y"), "x2", tag.optDouble("x2"), "y2", tag.optDouble("y2"),
                    "viewed", tag.optInt("confirmed", 1)));
        }
        return out;
    }

    /** The photo's owner and their friends tag people; a tag of someone else waits for their confirmation. */
    private static Object putTag(Request r) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        JSONObject p = seenPhoto(r);
        long owner = p.optLong("owner_id");
        long uid = r.lng("user_id");
        if (s.user(uid) == null)
            throw ApiError.param("user_id");
        if (!Content.canManage(r, owner) && !(owner > 0 && s.areFriends(owner, me)))
            throw ApiError.denied("tagging on this photo");
        if (tagOf(p, uid) != null)
            throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: the user is tagged already");
        long id = 1;
        JSONArray t = p.optJSONArray("tags");
        if (t == null)
            Json.put(p, "tags", t = new JSONArray());
        for (int i = 0; i < t.length(); i++)
            id = Math.max(id, t.optJSONObject(i).optLong("id") + 1);
        double[] box = new double[4];
        String[] names = { "x", "y", "x2", "y2" };
        for (int i = 0; i < 4; i++) {
            try {
                box[i] = Double.parseDouble(r.need(names[i]));
            } catch (NumberFormatException e) {
                throw ApiError.param(names[i]);
            }
        }
        t.put(Json.o("id", id, "user_id", uid, "placer_id", me, "date", s.now(), "x", box[0], "y", box[1], "x2", box[2], "y2", box[3],
                "confirmed", uid == me ? 1 : 0));
        return id;
    }

    private static Object confirmTag(Request r) throws ApiError {
        JSONObject p = seenPhoto(r);
        JSONObject tag = tagById(p, r.lng("tag_id"));
        if (tag.optLong("user_id") != r.userId())
            throw ApiError.denied("only the tagged user confirms a tag");
        Json.put(tag, "confirmed", 1);
        return 1;
    }

    private static Object removeTag(Request r) throws ApiError {
        JSONObject p = seenPhoto(r);
        JSONObject tag = tagById(p, r.lng("tag_id"));
        long me = r.userId();
        if (tag.optLong("user_id") != me && tag.optLong("placer_id") != me && !Content.canManage(r, p.optLong("owner_id")))
            throw ApiError.denied("tag of another user");
        JSONArray t = p.optJSONArray("tags");
        for (int i = 0; i < t.length(); i++)
            if (t.optJSONObject(i) == tag)
                t.remove(i);
        return 1;
    }

    /** Photos where someone else tagged the account and it hasn't confirmed yet. */
    private static Object getNewTags(Request r) throws ApiError {
        long me = r.userId();
        List<JSONObject> rows = r.store.where("photos", p -> {
            JSONObject t = tagOf(p, me);
            return t != null && t.optInt("confirmed", 1) == 0;
        });
        Content.newestFirst(rows, "date");
        JSONArray items = new JSONArray();
        for (JSONObject p : r.page(rows, 20)) {
            JSONObject t = tagOf(p, me);
            JSONObject o = Json.photo(r, p);
            Json.put(o, "placer_id", t.optLong("placer_id"));
            Json.put(o, "tag_created", t.optLong("date"));
            Json.put(o, "tag_id", t.optLong("id"));
            items.put(o);
        }
        return Json.list(rows.size(), items);
    }

    // ------------------------------------------------------------------ comments

    /** The comments on all photos of an owner (or of one album), newest first; each names its photo in pid. */
    private static Object getAllComments(Request r) throws ApiError {
        Store s = r.store;
        long owner = r.longOr("owner_id", r.actorId());
        Content.needSee(r, owner);
        Long album = r.has("album_id") ? albumId(r, "album_id") : null;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : s.table("comments")) {
            if (!"photo".equals(c.optString("type")) || c.optLong("owner_id") != owner || c.optBoolean("deleted"))
                continue;
            JSONObject p = s.get("photos", owner, c.optLong("item_id"));
            if (p != null && visible(r, p) && (album == null || inAlbum(p, album)))
                rows.add(c);
        }
        Content.newestFirst(rows, "date");
        JSONArray items = new JSONArray();
        for (JSONObject c : r.page(rows, 20)) {
            JSONObject o = ItemComments.build(r, c, r.bool("need_likes"), 0);
            Json.put(o, "pid", c.optLong("item_id"));
            items.put(o);
        }
        return Json.list(rows.size(), items);
    }
}
