// Stand-in of the social network's server: audio.* (audio lists, playlists, search, lyrics, broadcast), upload and save apart.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audio (table "audio": id, owner_id, artist, title, duration, genre_id, lyrics, date, file,
 * no_search, original {owner_id, id} for a copy added from someone else) is listed newest first,
 * i.e. in reverse table order, which audio.reorder changes. Playlists (table "audio_albums": id,
 * owner_id, title, audios ["owner_id_id", ...], date, updated, original {owner_id, playlist_id}
 * for a followed one, whose audios are read from the original).
 */
final class Audios {
    private Audios() {
    }

    static void register(Registry r) {
        r.add("audio.get", Audios::get);
        r.add("audio.getById", Audios::getById);
        r.add("audio.search", Audios::search);
        r.add("audio.getPopular", Audios::getPopular);
        r.add("audio.getRecommendations", Audios::getRecommendations);
        r.add("audio.getLyrics", Audios::getLyrics);
        r.add("audio.add", Audios::add);
        r.add("audio.edit", Audios::edit);
        r.add("audio.delete", Audios::delete);
        r.add("audio.reorder", Audios::reorder);
        r.add("audio.setBroadcast", Audios::setBroadcast);
        r.add("audio.getPlaylists", Audios::getPlaylists);
        r.add("audio.getPlaylistById", Audios::getPlaylistById);
        r.add("audio.createPlaylist", Audios::createPlaylist);
        r.add("audio.editPlaylist", Audios::editPlaylist);
        r.add("audio.deletePlaylist", Audios::deletePlaylist);
        r.add("audio.followPlaylist", Audios::followPlaylist);
        r.add("audio.addToPlaylist", Audios::addToPlaylist);
        r.add("audio.removeFromPlaylist", Audios::removeFromPlaylist);

        Json.addAttachment("audio", (req, o, id) -> {
            JSONObject a = req.store.get("audio", o, id);
            return a == null ? null : audio(req, a);
        });
        Json.addAttachment("audio_playlist", (req, o, id) -> {
            JSONObject p = req.store.get("audio_albums", o, id);
            return p == null ? null : playlist(req, p);
        });
    }

    /** The row an audio copy was made from (itself for an original). */
    private static JSONObject origin(Store s, JSONObject a) {
        JSONObject o = a.optJSONObject("original");
        JSONObject src = o == null ? null : s.get("audio", o.optLong("owner_id"), o.optLong("id"));
        return src == null ? a : src;
    }

    static JSONObject audio(Request r, JSONObject a) {
        Store s = r.store;
        JSONObject src = origin(s, a);
        String file = a.optString("file", src.optString("file", null));
        String url = file != null ? s.blobUrl(file) : Media.mp3(s, "a" + src.optLong("owner_id") + "_" + src.optLong("id"));
        boolean lyrics = a.optString("lyrics", "").length() > 0;
        JSONObject o = Json.o("id", a.optLong("id"), "owner_id", a.optLong("owner_id"), "artist", a.optString("artist"),
                "title", a.optString("title"), "duration", a.optLong("duration"), "date", a.optLong("date"), "url", url,
                "genre_id", a.optInt("genre_id"), "track_genre_id", a.optInt("genre_id"),
                "access_key", Integer.toHexString((a.optLong("owner_id") + "_" + a.optLong("id") + s.secret).hashCode() & 0xffffff),
                "thumb", Json.o("photo_68", Media.img(s, "ac" + src.optLong("id"), 68, 68), "photo_135", Media.img(s, "ac" + src.optLong("id"), 135, 135)));
        if (lyrics) {
            Json.put(o, "has_lyrics", true);
            Json.put(o, "lyrics_id", a.optLong("id"));
        }
        if (a.optInt("no_search") == 1)
            Json.put(o, "no_search", 1);
        return o;
    }

    /** The owner's audio as its list shows it: newest added first. */
    private static List<JSONObject> listOf(Store s, long owner) {
        List<JSONObject> rows = s.where("audio", a -> a.optLong("owner_id") == owner);
        Collections.reverse(rows);
        return rows;
    }

    /** The audios of a playlist in its order (a followed playlist shows the original's). */
    private static List<JSONObject> tracks(Store s, JSONObject p) {
        JSONObject o = p.optJSONObject("original");
        JSONObject src = o == null ? null : s.get("audio_albums", o.optLong("owner_id"), o.optLong("playlist_id"));
        JSONArray refs = (src != null ? src : p).optJSONArray("audios");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; refs != null && i < refs.length(); i++) {
            long[] id = Content.pair(refs.optString(i));
            JSONObject a = id == null ? null : s.get("audio", id[0], id[1]);
            if (a != null)
                out.add(a);
        }
        return out;
    }

    private static JSONObject answer(Request r, List<JSONObject> rows, int defCount) throws ApiError {
        JSONArray items = new JSONArray();
        for (JSONObject a : r.page(rows, defCount))
            items.put(audio(r, a));
        return Json.list(rows.size(), items);
    }

    private static JSONObject need(Request r, long owner, long id) throws ApiError {
        JSONObject a = r.store.get("audio", owner, id);
        if (a == null)
            throw ApiError.param("audio_id");
        return a;
    }

    /** An owner's list, one playlist of it (album_id), or some of it (audio_ids). */
    private static Object get(Request r) throws ApiError {
        Store s = r.store;
        long owner = r.longOr("owner_id", r.actorId());
        Content.needOwner(r, owner);
        Content.needSee(r, owner);
        List<JSONObject> rows;
        if (r.has("album_id")) {
            JSONObject p = s.get("audio_albums", owner, r.lng("album_id"));
            if (p == null)
                throw ApiError.param("album_id");
            rows = tracks(s, p);
        } else {
            rows = listOf(s, owner);
        }
        List<Long> only = r.longs("audio_ids");
        if (!only.isEmpty())
            rows.removeIf(a -> !only.contains(a.optLong("id")));
        return answer(r, rows, 100);
    }

    private static Object getById(Request r) throws ApiError {
        JSONArray out = new JSONArray();
        for (long[] id : Content.pairs(r, "audios")) {
            JSONObject a = r.store.get("audio", id[0], id[1]);
            if (a != null && Content.canSee(r, id[0]))
                out.put(audio(r, a));
        }
        return out;
    }

    /** How many accounts have the audio: its owner and every copy. */
    private static int popularity(Store s, JSONObject a) {
        int n = 1;
        for (JSONObject c : s.table("audio")) {
            JSONObject o = c.optJSONObject("original");
            if (o != null && o.optLong("owner_id") == a.optLong("owner_id") && o.optLong("id") == a.optLong("id"))
                n++;
        }
        return n;
    }

    /** Originals open to search (copies and no_search rows left out). */
    private static List<JSONObject> searchable(Store s) {
        return s.where("audio", a -> !a.has("original") && a.optInt("no_search") != 1);
    }

    /**
     * Audio whose artist and title (only the artist with performer_only) have the words of q;
     * lyrics=1 keeps those with lyrics. sort: 0 newest, 1 longest, else most added.
     */
    private static Object search(Request r) throws ApiError {
        Store s = r.store;
        String q = r.strOr("q", "");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject a : searchable(s)) {
            boolean hit = r.intOr("performer_only", 0) == 1 ? Content.matches(q, a.optString("artist"))
                    : Content.matches(q, a.optString("artist"), a.optString("title"));
            if (hit && (!"1".equals(r.str("lyrics")) || a.optString("lyrics", "").length() > 0))
                rows.add(a);
        }
        int sort = r.intOr("sort", 2);
        if (sort == 0)
            Content.newestFirst(rows, "date");
        else if (sort == 1)
            rows.sort((a, b) -> Long.compare(b.optLong("duration"), a.optLong("duration")));
        else
            rows.sort((a, b) -> Integer.compare(popularity(s, b), popularity(s, a)));
        return answer(r, rows, 30);
    }

    /** The most added audio, of one genre when genre_id is given. */
    private static Object getPopular(Request r) throws ApiError {
        Store s = r.store;
        int genre = r.intOr("genre_id", 0);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject a : searchable(s))
            if (genre == 0 || a.optInt("genre_id") == genre)
                rows.add(a);
        rows.sort((a, b) -> Integer.compare(popularity(s, b), popularity(s, a)));
        JSONArray out = new JSONArray();
        for (JSONObject a : r.page(rows, 100))
            out.put(audio(r, a));
        return out;
    }

    /**
     * Audio like target_audio (same artist or genre), or like the account's own list without it,
     * leaving out what the account already has; the most added first.
     */
    private static Object getRecommendations(Request r) throws ApiError {
        Store s = r.store;
        long me = r.longOr("user_id", r.userId());
        List<JSONObject> seeds = new ArrayList<>();
        if (r.has("target_audio")) {
            long[] id = Content.pair(r.str("target_audio"));
            JSONObject t = id == null ? null : s.get("audio", id[0], id[1]);
            if (t == null)
                throw ApiError.param("target_audio");
            seeds.add(origin(s, t));
        } else {
            for (JSONObject a : listOf(s, me))
                seeds.add(origin(s, a));
        }
        List<JSONObject> have = new ArrayList<>();
        for (JSONObject a : listOf(s, me))
            have.add(origin(s, a));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject a : searchable(s)) {
            if (have.contains(a) || seeds.contains(a))
                continue;
            for (JSONObject seed : seeds)
                if (a.optString("artist").equalsIgnoreCase(seed.optString("artist")) || a.optInt("genre_id") == seed.optInt("genre_id")) {
                    rows.add(a);
                    break;
                }
        }
        rows.sort((a, b) -> Integer.compare(popularity(s, b), popularity(s, a)));
        return answer(r, rows, 100);
    }

    private static Object getLyrics(Request r) throws ApiError {
        JSONObject a = need(r, r.longOr("owner_id", r.actorId()), r.lng("audio_id"));
        String text = a.optString("lyrics", "");
        if (text.isEmpty())
            text = origin(r.store, a).optString("lyrics", "");
        if (text.isEmpty())
            throw ApiError.notFound("lyrics");
        return Json.o("lyrics_id", a.optLong("id"), "text", text);
    }

    /** A copy of someone's audio in the account's (or a managed community's) list; returns its id. */
    private static Object add(Request r) throws ApiError {
        Store s = r.store;
        long target = r.has("group_id") ? -Math.abs(r.lng("group_id")) : r.userId();
        Content.needManage(r, target);
        JSONObject a = need(r, r.lng("owner_id"), r.lng("audio_id"));
        JSONObject src = origin(s, a);
        for (JSONObject mine : listOf(s, target))
            if (origin(s, mine) == src)
                throw new ApiError(ApiError.PARAM, "One of the parameters specified was missing or invalid: the audio is added already");
        JSONObject c = Json.o("owner_id", target, "artist", a.optString("artist"), "title", a.optString("title"),
                "duration", a.optLong("duration"), "genre_id", a.optInt("genre_id"), "date", s.now(),
                "original", Json.o("owner_id", src.optLong("owner_id"), "id", src.optLong("id")));
        s.insert("audio", c);
        return c.optLong("id");
    }

    /** Changes an own audio; returns the lyrics id (0 without lyrics). */
    private static Object edit(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        JSONObject a = need(r, owner, r.lng("audio_id"));
        Content.needManage(r, owner);
        if (r.has("artist"))
            Json.put(a, "artist", r.str("artist"));
        if (r.has("title"))
            Json.put(a, "title", r.str("title"));
        if (r.params.containsKey("text"))
            Json.put(a, "lyrics", r.strOr("text", ""));
        if (r.has("genre_id"))
            Json.put(a, "genre_id", r.intOr("genre_id", 0));
        if (r.has("no_search"))
            Json.put(a, "no_search", r.intOr("no_search", 0));
        return a.optString("lyrics", "").isEmpty() ? 0 : a.optLong("id");
    }

    private static Object delete(Request r) throws ApiError {
        Store s = r.store;
        long owner = r.lng("owner_id");
        JSONObject a = need(r, owner, r.lng("audio_id"));
        Content.needManage(r, owner);
        s.remove("audio", a);
        String ref = owner + "_" + a.optLong("id");
        for (JSONObject p : s.table("audio_albums"))
            removeRef(p, ref);
        return 1;
    }

    private static boolean removeRef(JSONObject p, String ref) {
        JSONArray refs = p.optJSONArray("audios");
        for (int i = 0; refs != null && i < refs.length(); i++)
            if (ref.equals(refs.optString(i))) {
                refs.remove(i);
                return true;
            }
        return false;
    }

    /**
     * Moves an audio before (above) "before" or after (below) "after" in the owner's list, or in
     * a playlist with playlist_id.
     */
    private static Object reorder(Request r) throws ApiError {
        Store s = r.store;
        long owner = r.longOr("owner_id", r.userId());
        Content.needManage(r, owner);
        long id = r.lng("audio_id");
        boolean before = r.has("before");
        long anchor = before ? r.lng("before") : r.lng("after");
        if (r.has("playlist_id")) {
            JSONObject p = s.get("audio_albums", owner, r.lng("playlist_id"));
            if (p == null || p.has("original"))
                throw ApiError.param("playlist_id");
            List<String> refs = new ArrayList<>();
            String moved = null, at = null;
            JSONArray a = p.optJSONArray("audios");
            for (int i = 0; a != null && i < a.length(); i++) {
                long[] pr = Content.pair(a.optString(i));
                if (pr != null && pr[1] == id)
                    moved = a.optString(i);
                else
                    refs.add(a.optString(i));
                if (pr != null && pr[1] == anchor)
                    at = a.optString(i);
            }
            if (moved == null || at == null || moved.equals(at))
                throw ApiError.param("audio_id");
            refs.add(refs.indexOf(at) + (before ? 0 : 1), moved);
            Json.put(p, "audios", Json.arr(refs));
            Json.put(p, "updated", s.now());
            return 1;
        }
        List<JSONObject> list = listOf(s, owner);
        JSONObject moved = need(r, owner, id), at = need(r, owner, anchor);
        if (moved == at)
            throw ApiError.param("audio_id");
        list.remove(moved);
        list.add(list.indexOf(at) + (before ? 0 : 1), moved);
        // the table keeps the list oldest first
        List<JSONObject> t = s.table("audio");
        t.removeAll(list);
        Collections.reverse(list);
        t.addAll(list);
        return 1;
    }

    /**
     * Shows an audio (or, when audio is empty, nothing) as the status of the account and of
     * managed communities in target_ids; returns the ids it was set for.
     */
    private static Object setBroadcast(Request r) throws ApiError {
        Store s = r.store;
        JSONObject a = null;
        if (r.has("audio")) {
            long[] id = Content.pair(r.str("audio"));
            if (id == null)
                throw ApiError.param("audio");
            a = audio(r, need(r, id[0], id[1]));
        }
        List<Long> targets = r.has("target_ids") ? r.longs("target_ids") : Collections.singletonList(r.userId());
        JSONArray out = new JSONArray();
        for (long t : targets) {
            Content.needManage(r, t);
            JSONObject row = s.owner(t);
            if (row == null)
                throw ApiError.param("target_ids");
            if (a == null)
                row.remove("status_audio");
            else
                Json.put(row, "status_audio", a);
            out.put(t);
        }
        return out;
    }

    // ------------------------------------------------------------------ playlists

    static JSONObject playlist(Request r, JSONObject p) {
        Store s = r.store;
        List<JSONObject> tracks = tracks(s, p);
        JSONArray thumbs = new JSONArray();
        for (int i = 0; i < tracks.size() && i < 4; i++) {
            long src = origin(s, tracks.get(i)).optLong("id");
            thumbs.put(Json.o("photo_68", Media.img(s, "ac" + src, 68, 68), "photo_135", Media.img(s, "ac" + src, 135, 135),
                    "photo_270", Media.img(s, "ac" + src, 270, 270)));
        }
        long followers = s.where("audio_albums", f -> {
            JSONObject o = f.optJSONObject("original");
            return o != null && o.optLong("owner_id") == p.optLong("owner_id") && o.optLong("playlist_id") == p.optLong("id");
        }).size();
        JSONObject o = Json.o("id", p.optLong("id"), "owner_id", p.optLong("owner_id"), "type", 0, "title", p.optString("title"),
                "description", p.optString("description", ""), "count", tracks.size(), "followers", followers,
                "create_time", p.optLong("date"), "update_time", p.optLong("updated", p.optLong("date")), "thumbs", thumbs,
                "access_key", Integer.toHexString((p.optLong("owner_id") + "p" + p.optLong("id") + s.secret).hashCode() & 0xffffff));
        JSONObject orig = p.optJSONObject("original");
        if (orig != null)
            Json.put(o, "original", Json.o("owner_id", orig.optLong("owner_id"), "playlist_id", orig.optLong("playlist_id"),
                    "access_key", orig.optString("access_key", "")));
        return o;
    }

    private static Object getPlaylists(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.actorId());
        Content.needOwner(r, owner);
        Content.needSee(r, owner);
        List<JSONObject> rows = r.store.where("audio_albums", p -> p.optLong("owner_id") == owner);
        Collections.reverse(rows);
        JSONArray items = new JSONArray();
        for (JSONObject p : r.page(rows, 50))
            items.put(playlist(r, p));
        return Json.list(rows.size(), items);
    }

    private static JSONObject needPlaylist(Request r) throws ApiError {
        JSONObject p = r.store.get("audio_albums", r.longOr("owner_id", r.actorId()), r.lng("playlist_id"));
        if (p == null)
            throw ApiError.param("playlist_id");
        return p;
    }

    private static Object getPlaylistById(Request r) throws ApiError {
        return playlist(r, needPlaylist(r));
    }

    private static Object createPlaylist(Request r) throws ApiError {
        long owner = r.longOr("owner_id", 0);
        if (owner == 0)
            owner = r.userId();
        Content.needManage(r, owner);
        JSONObject p = Json.o("owner_id", owner, "title", r.need("title"), "description", r.strOr("description", ""),
                "audios", new JSONArray(), "date", r.store.now());
        r.store.insert("audio_albums", p);
        return playlist(r, p);
    }

    private static JSONObject ownPlaylist(Request r) throws ApiError {
        JSONObject p = needPlaylist(r);
        Content.needManage(r, p.optLong("owner_id"));
        return p;
    }

    private static Object editPlaylist(Request r) throws ApiError {
        JSONObject p = ownPlaylist(r);
        if (r.has("title"))
            Json.put(p, "title", r.str("title"));
        if (r.params.containsKey("description"))
            Json.put(p, "description", r.strOr("description", ""));
        Json.put(p, "updated", r.store.now());
        return 1;
    }

    private static Object deletePlaylist(Request r) throws ApiError {
        r.store.remove("audio_albums", ownPlaylist(r));
        return 1;
    }

    /** The account follows someone's playlist: a playlist of its own that shows the original's audios. */
    private static Object followPlaylist(Request r) throws ApiError {
        long me = r.userId();
        JSONObject p = needPlaylist(r);
        if (p.optLong("owner_id") == me)
            throw ApiError.param("playlist_id");
        for (JSONObject f : r.store.where("audio_albums", f -> f.optLong("owner_id") == me)) {
            JSONObject o = f.optJSONObject("original");
            if (o != null && o.optLong("owner_id") == p.optLong("owner_id") && o.optLong("playlist_id") == p.optLong("id"))
                return Json.o("owner_id", me, "playlist_id", f.optLong("id"));
        }
        JSONObject f = Json.o("owner_id", me, "title", p.optString("title"), "audios", new JSONArray(), "date", r.store.now(),
                "original", Json.o("owner_id", p.optLong("owner_id"), "playlist_id", p.optLong("id"), "access_key", r.str("access_key")));
        r.store.insert("audio_albums", f);
        return Json.o("owner_id", me, "playlist_id", f.optLong("id"));
    }

    /** Audio refs of audio_ids: "owner_id_id", or plain ids of the playlist owner's audio. */
    private static List<String> refs(Request r, long owner) throws ApiError {
        List<String> out = new ArrayList<>();
        for (String a : r.strs("audio_ids")) {
            long[] id = a.contains("_") ? Content.pair(a) : new long[] { owner, parseId(a) };
            if (id == null || r.store.get("audio", id[0], id[1]) == null)
                throw ApiError.param("audio_ids");
            out.add(id[0] + "_" + id[1]);
        }
        if (out.isEmpty())
            throw ApiError.param("audio_ids");
        return out;
    }

    private static long parseId(String s) throws ApiError {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw ApiError.param("audio_ids");
        }
    }

    /** Adds audios to a playlist (first in it, as the newest); returns one item per audio added. */
    private static Object addToPlaylist(Request r) throws ApiError {
        JSONObject p = ownPlaylist(r);
        if (p.has("original"))
            throw ApiError.denied("a followed playlist can't be changed");
        JSONArray refs = p.optJSONArray("audios");
        if (refs == null)
            Json.put(p, "audios", refs = new JSONArray());
        JSONArray out = new JSONArray();
        for (String ref : refs(r, p.optLong("owner_id"))) {
            removeRef(p, ref);
            List<Object> all = new ArrayList<>();
            all.add(ref);
            for (int i = 0; i < refs.length(); i++)
                all.add(refs.opt(i));
            Json.put(p, "audios", refs = Json.arr(all));
            long[] id = Content.pair(ref);
            out.put(Json.o("owner_id", id[0], "audio_id", id[1]));
        }
        Json.put(p, "updated", r.store.now());
        return out;
    }

    private static Object removeFromPlaylist(Request r) throws ApiError {
        JSONObject p = ownPlaylist(r);
        int removed = 0;
        for (String ref : refs(r, p.optLong("owner_id")))
            if (removeRef(p, ref))
                removed++;
        if (removed == 0)
            throw ApiError.param("audio_ids");
        Json.put(p, "updated", r.store.now());
        return 1;
    }
}
