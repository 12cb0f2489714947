// Stand-in of the social network's server: video.* (videos, albums, adding, search, video comments), video.save apart.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Videos (table "videos": id, owner_id, title, description, duration, date, views, likes,
 * album_ids, added_by [owners who added it to their videos], privacy_view, privacy_comment,
 * repeat, file (an uploaded blob) or player (an external link), processing) and video albums
 * (table "video_albums": id, owner_id, title, privacy, updated_time). System albums: -2 the
 * owner's uploads, -1 the videos it added.
 */
final class Videos {
    private Videos() {
    }

    private static final long UPLOADED = -2, ADDED = -1;

    static void register(Registry r) {
        r.add("video.get", Videos::get);
        r.add("video.search", Videos::search);
        r.add("video.add", Videos::add);
        r.add("video.delete", Videos::delete);
        r.add("video.edit", Videos::edit);
        r.add("video.report", req -> Content.report(req, "video", req.lng("owner_id"), req.lng("video_id"),
                req.store.get("videos", req.lng("owner_id"), req.lng("video_id"))));
        r.add("video.getAlbums", Videos::getAlbums);
        r.add("video.addAlbum", Videos::addAlbum);
        r.add("video.editAlbum", Videos::editAlbum);
        r.add("video.deleteAlbum", Videos::deleteAlbum);
        r.add("video.addToAlbum", req -> inAlbum(req, true));
        r.add("video.removeFromAlbum", req -> inAlbum(req, false));
        r.add("video.getAlbumsByVideo", Videos::getAlbumsByVideo);
        r.add("video.getComments", req -> ItemComments.list(req, "video", "video_id", false));
        r.add("video.createComment", req -> ItemComments.create(req, "video", "video_id").optLong("id"));
        r.add("video.editComment", req -> ItemComments.edit(req, "video"));
        r.add("video.deleteComment", req -> ItemComments.delete(req, "video"));
        r.add("video.reportComment", req -> ItemComments.report(req, "video"));

        Json.addAttachment("video", (req, o, id) -> {
            JSONObject v = req.store.get("videos", o, id);
            return v == null || !visible(req, v) ? null : video(req, v);
        });
    }

    static boolean visible(Request r, JSONObject v) {
        long owner = v.optLong("owner_id");
        if (Content.canManage(r, owner))
            return true;
        return v.optInt("is_private") == 0 && Content.canSee(r, owner)
                && Content.allows(r.store, owner, r.actorId(), v.optString("privacy_view", null));
    }

    /** A video as video.get gives it: pictures, the stream files (or the external player), counters. */
    static JSONObject video(Request r, JSONObject v) {
        Store s = r.store;
        long owner = v.optLong("owner_id"), id = v.optLong("id"), me = r.actorId();
        String key = "v" + owner + "_" + id;
        JSONArray image = new JSONArray();
        for (int[] wh : new int[][] { { 130, 96 }, { 320, 240 }, { 800, 450 }, { 1280, 720 } })
            image.put(Json.o("url", Media.img(s, key, wh[0], wh[1]), "width", wh[0], "height", wh[1]));
        JSONArray reposts = v.optJSONArray("reposts");
        boolean manager = Content.canManage(r, owner);
        JSONObject o = Json.o("id", id, "owner_id", owner, "title", v.optString("title"), "description", v.optString("description", ""),
                "duration", v.optLong("duration"), "date", v.optLong("date"), "views", v.optInt("views"),
                "comments", ItemComments.count(s, "video", owner, id), "image", image, "likes", Json.likes(r, v),
                "reposts", Json.o("count", reposts == null ? 0 : reposts.length(), "user_reposted", Store.contains(reposts, me) ? 1 : 0),
                "can_comment", v.optBoolean("comments_closed") ? 0 : 1, "can_like", 1, "can_repost", 1,
                "can_add", owner != me && !Store.contains(v.optJSONArray("added_by"), me) ? 1 : 0, "can_edit", manager ? 1 : 0,
                "is_favorite", Fave.has(s, me, "video", owner, id), "repeat", v.optInt("repeat"));
        if (v.has("access_key"))
            Json.put(o, "access_key", v.optString("access_key"));
        if (v.has("player")) {
            String link = v.optString("player");
            Json.put(o, "player", link);
            Json.put(o, "platform", Content.link(r, link).optString("title"));
            Json.put(o, "files", Json.o("external", link));
        } else if (v.has("file")) {
            String url = s.blobUrl(v.optString("file"));
            Json.put(o, "player", url);
            Json.put(o, "files", Json.o("mp4_480", url));
        } else if (v.optInt("processing") == 1) {
            Json.put(o, "processing", 1);
        } else {
            String url = Media.mp4(s, key);
            Json.put(o, "player", url);
            Json.put(o, "files", Json.o("mp4_240", url, "mp4_360", url, "mp4_480", url));
        }
        if (manager) {
            Json.put(o, "privacy_view", Content.privacy(v.optString("privacy_view", "all")));
            Json.put(o, "privacy_comment", Content.privacy(v.optString("privacy_comment", "all")));
        }
        return o;
    }

    private static JSONObject answer(Request r, List<JSONObject> rows) throws ApiError {
        JSONArray items = new JSONArray();
        for (JSONObject v : r.page(rows, 100))
            items.put(video(r, v));
        return Content.list(r, rows.size(), items, Content.ownerIdsOf(items));
    }

    /** The ids in videos, or an owner's videos (its own and those it added), or one album of it. */
    private static Object get(Request r) throws ApiError {
        Store s = r.store;
        List<JSONObject> rows = new ArrayList<>();
        if (r.has("videos")) {
            for (long[] id : Content.pairs(r, "videos")) {
                JSONObject v = s.get("videos", id[0], id[1]);
                if (v != null && visible(r, v))
                    rows.add(v);
            }
            return answer(r, rows);
        }
        long owner = r.longOr("owner_id", r.actorId());
        Content.needOwner(r, owner);
        Content.needSee(r, owner);
        long album = r.longOr("album_id", 0);
        if (album > 0 && s.get("video_albums", owner, album) == null)
            throw ApiError.param("album_id");
        for (JSONObject v : s.table("videos")) {
            boolean own = v.optLong("owner_id") == owner, added = Store.contains(v.optJSONArray("added_by"), owner);
            boolean keep = album == 0 ? own || added : album == UPLOADED ? own : album == ADDED ? added
                    : (own || added) && Store.contains(v.optJSONArray("album_ids"), album);
            if (keep && visible(r, v))
                rows.add(v);
        }
        Content.newestFirst(rows, "date");
        return answer(r, rows);
    }

    /**
     * Videos the account sees whose title or description has the words of q. sort: 0 newest,
     * 1 longest, else by views; filters: short (under 10 min), long, mp4, youtube / vimeo (by link).
     */
    private static Object search(Request r) throws ApiError {
        String q = r.strOr("q", "");
        List<String> filters = r.strs("filters");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject v : r.store.table("videos")) {
            if (!visible(r, v) || v.optInt("processing") == 1 || !Content.matches(q, v.optString("title"), v.optString("description")))
                continue;
            long d = v.optLong("duration");
            String player = v.optString("player", "");
            if (filters.contains("short") && d >= 600 || filters.contains("long") && d < 600
                    || filters.contains("mp4") && !player.isEmpty()
                    || filters.contains("youtube") && !player.contains("youtube") || filters.contains("vimeo") && !player.contains("vimeo"))
                continue;
            rows.add(v);
        }
        int sort = r.intOr("sort", 2);
        if (sort == 0)
            Content.newestFirst(rows, "date");
        else if (sort == 1)
            rows.sort((a, b) -> Long.compare(b.optLong("duration"), a.optLong("duration")));
        else
            rows.sort((a, b) -> Integer.compare(b.optInt("views"), a.optInt("views")));
        return answer(r, rows);
    }

    /** Adds another owner's video to the account's (or a managed community's) videos. */
    private static Object add(Request r) throws ApiError {
        long target = r.longOr("target_id", r.userId());
        Content.needManage(r, target);
        JSONObject v = r.store.get("videos", r.lng("owner_id"), r.lng("video_id"));
        if (v == null || !visible(r, v))
            throw ApiError.param("video_id");
        if (v.optLong("owner_id") == target || Store.contains(v.optJSONArray("added_by"), target))
            throw new ApiError(800, "This video is already added");
        Store.addTo(v, "added_by", target);
        return 1;
    }

    /** The owner deletes its video; an account that added it removes it from its list. */
    private static Object delete(Request r) throws ApiError {
        Store s = r.store;
        long owner = r.longOr("owner_id", r.userId());
        JSONObject v = s.get("videos", owner, r.lng("video_id"));
        if (v == null)
            throw ApiError.param("video_id");
        long target = r.longOr("target_id", owner);
        if (target == 0)
            target = owner;
        Content.needManage(r, target);
        if (target == owner) {
            s.remove("videos", v);
            ItemComments.removeAll(s, "video", owner, v.optLong("id"));
        } else if (!Store.removeFrom(v, "added_by", target)) {
            throw ApiError.param("target_id");
        }
        return 1;
    }

    private static Object edit(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.userId());
        JSONObject v = r.store.get("videos", owner, r.lng("video_id"));
        if (v == null)
            throw ApiError.param("video_id");
        Content.needManage(r, owner);
        if (r.has("name"))
            Json.put(v, "title", r.str("name"));
        if (r.params.containsKey("desc"))
            Json.put(v, "description", r.strOr("desc", ""));
        if (r.has("privacy_view"))
            Json.put(v, "privacy_view", r.str("privacy_view"));
        if (r.has("privacy_comment"))
            Json.put(v, "privacy_comment", r.str("privacy_comment"));
        if (r.has("repeat"))
            Json.put(v, "repeat", r.intOr("repeat", 0));
        return 1;
    }

    // ------------------------------------------------------------------ albums

    private static Object getAlbums(Request r) throws ApiError {
        Store s = r.store;
        long owner = r.longOr("owner_id", r.actorId());
        Content.needOwner(r, owner);
        Content.needSee(r, owner);
        List<JSONObject> rows = new ArrayList<>();
        if (r.bool("need_system")) {
            rows.add(Json.o("id", UPLOADED, "owner_id", owner, "title", "Uploaded"));
            rows.add(Json.o("id", ADDED, "owner_id", owner, "title", "Added"));
        }
        for (JSONObject a : s.where("video_albums", a -> a.optLong("owner_id") == owner))
            if (Content.allows(s, owner, r.actorId(), a.optString("privacy", null)))
                rows.add(a);
        JSONArray items = new JSONArray();
        for (JSONObject a : r.page(rows, 50)) {
            long id = a.optLong("id");
            List<JSONObject> videos = new ArrayList<>();
            for (JSONObject v : s.table("videos")) {
                boolean own = v.optLong("owner_id") == owner, added = Store.contains(v.optJSONArray("added_by"), owner);
                if ((id == UPLOADED ? own : id == ADDED ? added : (own || added) && Store.contains(v.optJSONArray("album_ids"), id))
                        && visible(r, v))
                    videos.add(v);
            }
            Content.newestFirst(videos, "date");
            JSONObject o = Json.o("id", id, "owner_id", owner, "title", a.optString("title"), "count", videos.size(),
                    "updated_time", videos.isEmpty() ? a.optLong("updated_time") : Math.max(a.optLong("updated_time"), videos.get(0).optLong("date")));
            if (!videos.isEmpty())
                Json.put(o, "image", video(r, videos.get(0)).optJSONArray("image"));
            if (id > 0 && Content.canManage(r, owner))
                Json.put(o, "privacy", Content.privacy(a.optString("privacy", "all")));
            items.put(o);
        }
        return Json.list(rows.size(), items);
    }

    private static long albumOwner(Request r) throws ApiError {
        long owner = r.has("group_id") ? -Math.abs(r.lng("group_id")) : r.userId();
        Content.needManage(r, owner);
        return owner;
    }

    private static Object addAlbum(Request r) throws ApiError {
        long owner = albumOwner(r);
        JSONObject a = Json.o("owner_id", owner, "title", r.need("title"), "privacy", r.str("privacy"), "updated_time", r.store.now());
        r.store.insert("video_albums", a);
        return Json.o("album_id", a.optLong("id"));
    }

    private static JSONObject album(Request r, long owner) throws ApiError {
        JSONObject a = r.store.get("video_albums", owner, r.lng("album_id"));
        if (a == null)
            throw ApiError.param("album_id");
        return a;
    }

    private static Object editAlbum(Request r) throws ApiError {
        JSONObject a = album(r, albumOwner(r));
        Json.put(a, "title", r.need("title"));
        if (r.has("privacy"))
            Json.put(a, "privacy", r.str("privacy"));
        Json.put(a, "updated_time", r.store.now());
        return 1;
    }

    private static Object deleteAlbum(Request r) throws ApiError {
        JSONObject a = album(r, albumOwner(r));
        for (JSONObject v : r.store.table("videos"))
            Store.removeFrom(v, "album_ids", a.optLong("id"));
        r.store.remove("video_albums", a);
        return 1;
    }

    /** Puts a video into (or takes it out of) an album of target_id (the account when absent). */
    private static Object inAlbum(Request r, boolean add) throws ApiError {
        long target = r.longOr("target_id", r.userId());
        Content.needManage(r, target);
        JSONObject v = r.store.get("videos", r.lng("owner_id"), r.lng("video_id"));
        if (v == null || !visible(r, v))
            throw ApiError.param("video_id");
        List<Long> albums = r.has("album_ids") ? r.longs("album_ids") : java.util.Collections.singletonList(r.lng("album_id"));
        for (long id : albums) {
            JSONObject a = r.store.get("video_albums", target, id);
            if (a == null)
                throw ApiError.param("album_id");
            if (add) {
                Store.addTo(v, "album_ids", id);
                if (v.optLong("owner_id") != target)
                    Store.addTo(v, "added_by", target);
            } else {
                Store.removeFrom(v, "album_ids", id);
            }
            Json.put(a, "updated_time", r.store.now());
        }
        return 1;
    }

    private static Object getAlbumsByVideo(Request r) throws ApiError {
        long target = r.longOr("target_id", r.actorId());
        JSONObject v = r.store.get("videos", r.lng("owner_id"), r.lng("video_id"));
        if (v == null || !visible(r, v))
            throw ApiError.param("video_id");
        JSONArray out = new JSONArray();
        for (long id : Store.ids(v.optJSONArray("album_ids")))
            if (r.store.get("video_albums", target, id) != null)
                out.put(id);
        return out;
    }
}
