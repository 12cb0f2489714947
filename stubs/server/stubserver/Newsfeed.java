// Stand-in of the social network's server: newsfeed.* (the feed, news search, mentions, hidden sources and items).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The feed is computed from the store at each call: posts, photos, videos, audio and notes of the
 * account's sources (friends, followed users, communities, itself), newest first, without the
 * sources it hid (table "newsfeed_bans": user_id, owner_id) and the items it hid (table
 * "newsfeed_ignored": user_id, type, owner_id, item_id). Pages are offsets in start_from/next_from.
 */
final class Newsfeed {
    private Newsfeed() {
    }

    static void register(Registry r) {
        r.add("newsfeed.get", Newsfeed::get);
        r.add("newsfeed.search", Newsfeed::search);
        r.add("newsfeed.getMentions", Newsfeed::getMentions);
        r.add("newsfeed.getBanned", Newsfeed::getBanned);
        r.add("newsfeed.addBan", req -> ban(req, true));
        r.add("newsfeed.deleteBan", req -> ban(req, false));
        r.add("newsfeed.ignoreItem", Newsfeed::ignoreItem);
    }

    // ------------------------------------------------------------------ sources

    /**
     * The owners of source_ids: "friends", "following" (users the account follows), "groups",
     * "pages", "list<N>" (a friend list), or owner ids ("5", "-3", "u5", "g3"). Empty: all of
     * them and the account itself.
     */
    private static Set<Long> sources(Request r, long me, String spec) throws ApiError {
        Store s = r.store;
        Set<Long> out = new LinkedHashSet<>();
        if (spec == null || spec.trim().isEmpty()) {
            spec = "friends,following,groups,pages";
            out.add(me);
        }
        for (String t : spec.split(",")) {
            t = t.trim();
            if (t.equals("friends"))
                out.addAll(s.friendIds(me));
            else if (t.equals("following")) {
                for (JSONObject q : s.table("friend_requests"))
                    if (q.optLong("from_id") == me)
                        out.add(q.optLong("to_id"));
            } else if (t.equals("groups") || t.equals("pages")) {
                for (JSONObject g : s.table("groups"))
                    if (Store.contains(g.optJSONArray("members"), me) && t.equals("pages") == "page".equals(g.optString("type")))
                        out.add(-g.optLong("id"));
            } else if (t.startsWith("list")) {
                long id = parse(t.substring(4));
                for (JSONObject l : s.where("friend_lists", l -> l.optLong("owner_id") == me && l.optLong("id") == id))
                    out.addAll(Store.ids(l.optJSONArray("user_ids")));
            } else if (t.startsWith("u")) {
                out.add(parse(t.substring(1)));
            } else if (t.startsWith("g")) {
                out.add(-parse(t.substring(1)));
            } else if (!t.isEmpty()) {
                out.add(parse(t));
            }
        }
        for (JSONObject b : s.where("newsfeed_bans", b -> b.optLong("user_id") == me))
            out.remove(b.optLong("owner_id"));
        return out;
    }

    private static long parse(String s) throws ApiError {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw ApiError.param("source_ids");
        }
    }

    private static boolean ignored(Store s, long me, String type, long owner, long id) {
        for (JSONObject i : s.table("newsfeed_ignored"))
            if (i.optLong("user_id") == me && i.optLong("owner_id") == owner && i.optLong("item_id") == id
                    && type.equals(i.optString("type")))
                return true;
        return false;
    }

    // ------------------------------------------------------------------ the feed

    /** One feed entry before it is built: its type, source, date and rows. */
    private static final class Entry {
        final String type;
        final long source;
        final long date;
        final List<JSONObject> rows = new ArrayList<>();

        Entry(String type, long source, long date) {
            this.type = type;
            this.source = source;
            this.date = date;
        }
    }

    /** Media of a source added on one day make one entry (as the feed groups "added 3 photos"). */
    private static void group(List<Entry> out, String type, List<JSONObject> rows, long source, long from, long to) {
        Map<Long, Entry> byDay = new LinkedHashMap<>();
        Content.newestFirst(rows, "date");
        for (JSONObject row : rows) {
            long d = row.optLong("date");
            if (d < from || d > to)
                continue;
            Entry e = byDay.get(d / 86400);
            if (e == null)
                byDay.put(d / 86400, e = new Entry(type, source, d));
            e.rows.add(row);
        }
        out.addAll(byDay.values());
    }

    private static Object get(Request r) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        long from = r.longOr("start_time", 0), to = r.longOr("end_time", Long.MAX_VALUE);
        Set<String> filters = new LinkedHashSet<>(r.strs("filters"));
        if (filters.isEmpty())
            filters.addAll(java.util.Arrays.asList("post", "photo", "photo_tag", "wall_photo", "note"));
        Set<Long> src = sources(r, me, r.str("source_ids"));
        List<Entry> entries = new ArrayList<>();
        for (long owner : src) {
            if (s.owner(owner) == null || !Content.canSee(r, owner))
                continue;
            if (filters.contains("post"))
                for (JSONObject p : s.where("wall", p -> p.optLong("owner_id") == owner)) {
                    long d = p.optLong("date");
                    if (d >= from && d <= to && Wall.visible(r, p) && "post".equals(p.optString("post_type", "post"))
                            && !p.optBoolean("archived") && !ignored(s, me, "wall", owner, p.optLong("id"))) {
                        Entry e = new Entry("post", owner, d);
                        e.rows.add(p);
                        entries.add(e);
                    }
                }
            if (filters.contains("photo"))
                group(entries, "photo", s.where("photos", p -> p.optLong("owner_id") == owner
                        && (p.optLong("album_id") > 0 || p.optLong("album_id") == -6) && visiblePhoto(r, p)
                        && !ignored(s, me, "photo", owner, p.optLong("id"))), owner, from, to);
            if (filters.contains("wall_photo"))
                group(entries, "wall_photo", s.where("photos", p -> p.optLong("owner_id") == owner
                        && (p.optLong("album_id") == -7 || p.optLong("album_id") == -14)
                        && !ignored(s, me, "photo", owner, p.optLong("id"))), owner, from, to);
            if (filters.contains("photo_tag") && owner > 0)
                group(entries, "photo_tag", s.where("photos", p -> Photos.tagged(p, owner) && visiblePhoto(r, p)
                        && !ignored(s, me, "tag", p.optLong("owner_id"), p.optLong("id"))), owner, from, to);
            if (filters.contains("video"))
                group(entries, "video", s.where("videos", v -> v.optLong("owner_id") == owner && Videos.visible(r, v)
                        && !ignored(s, me, "video", owner, v.optLong("id"))), owner, from, to);
            if (filters.contains("audio"))
                group(entries, "audio", s.where("audio", a -> a.optLong("owner_id") == owner
                        && !ignored(s, me, "audio", owner, a.optLong("id"))), owner, from, to);
            if (filters.contains("note"))
                group(entries, "note", s.where("notes", n -> n.optLong("owner_id") == owner), owner, from, to);
        }
        entries.sort((a, b) -> Long.compare(b.date, a.date));
        int offset = r.has("start_from") ? (int) parseFrom(r) : 0;
        int count = Math.min(100, Math.max(1, r.intOr("count", 50)));
        int maxPhotos = r.intOr("max_photos", 5);
        JSONArray items = new JSONArray();
        for (int i = offset; i < entries.size() && i < offset + count; i++)
            items.put(build(r, entries.get(i), maxPhotos));
        JSONObject resp = Json.o("items", items);
        Json.owners(r, Content.ownerIdsOf(items), Content.ownerFields(r), resp);
        if (offset + count < entries.size())
            Json.put(resp, "next_from", Integer.toString(offset + count));
        return resp;
    }

    private static long parseFrom(Request r) throws ApiError {
        try {
            return Math.max(0, Long.parseLong(r.str("start_from").trim()));
        } catch (NumberFormatException e) {
            throw ApiError.param("start_from");
        }
    }

    private static boolean visiblePhoto(Request r, JSONObject p) {
        JSONObject album = r.store.get("albums", p.optLong("owner_id"), p.optLong("album_id"));
        return album == null || Content.allows(r.store, p.optLong("owner_id"), r.actorId(), album.optString("privacy_view", null));
    }

    /**
     * A feed item: a post's own fields with source_id and post_id, or {photos|photo_tags|video|
     * audio|notes: {count, items}} for media. Media are also listed as attachments, which is
     * where the client's feed reads them.
     */
    private static JSONObject build(Request r, Entry e, int maxPhotos) {
        if (e.type.equals("post")) {
            JSONObject o = Wall.post(r, e.rows.get(0), 0);
            Json.put(o, "type", "post");
            Json.put(o, "source_id", o.optLong("owner_id"));
            Json.put(o, "post_id", o.optLong("id"));
            o.remove("id");
            o.remove("owner_id");
            return o;
        }
        String field, attType;
        switch (e.type) {
            case "photo": case "wall_photo": field = "photos"; attType = "photo"; break;
            case "photo_tag": field = "photo_tags"; attType = "photo"; break;
            case "video": field = "video"; attType = "video"; break;
            case "audio": field = "audio"; attType = "audio"; break;
            default: field = "notes"; attType = "note";
        }
        JSONArray list = new JSONArray(), att = new JSONArray();
        for (JSONObject row : e.rows) {
            if (attType.equals("photo") && list.length() >= maxPhotos)
                break;
            JSONObject obj = attType.equals("photo") ? Json.photo(r, row)
                    : attType.equals("video") ? Videos.video(r, row)
                    : attType.equals("audio") ? Audios.audio(r, row) : Notes.note(r, row);
            list.put(obj);
            att.put(Json.o("type", attType, attType, obj));
        }
        return Json.o("type", e.type, "source_id", e.source, "date", e.date,
                field, Json.o("count", e.rows.size(), "items", list), "attachments", att);
    }

    // ------------------------------------------------------------------ search and mentions

    /** Posts of every wall the account sees whose text has the words of q; near latitude/longitude when given. */
    private static Object search(Request r) throws ApiError {
        Store s = r.store;
        String q = r.strOr("q", "");
        long from = r.longOr("start_time", 0), to = r.longOr("end_time", Long.MAX_VALUE);
        double lat = dbl(r, "latitude"), lon = dbl(r, "longitude");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : s.table("wall")) {
            long d = p.optLong("date");
            if (d < from || d > to || !Wall.visible(r, p) || !"post".equals(p.optString("post_type", "post")) || p.optBoolean("archived"))
                continue;
            if (q.isEmpty() && lat == 0 && lon == 0)
                continue;
            if (!Content.matches(q, p.optString("text")))
                continue;
            if ((lat != 0 || lon != 0) && (!p.has("lat") || km(lat, lon, p.optDouble("lat"), p.optDouble("long")) > 50))
                continue;
            rows.add(p);
        }
        Content.newestFirst(rows, "date");
        int offset = r.has("start_from") ? (int) parseFrom(r) : 0;
        int count = Math.min(200, Math.max(1, r.intOr("count", 30)));
        JSONArray items = new JSONArray();
        for (int i = offset; i < rows.size() && i < offset + count; i++)
            items.put(Wall.post(r, rows.get(i), 0));
        JSONObject resp = Json.o("items", items, "count", rows.size(), "total_count", rows.size());
        if (offset + count < rows.size())
            Json.put(resp, "next_from", Integer.toString(offset + count));
        if (r.bool("extended"))
            Json.owners(r, Content.ownerIdsOf(items), Content.ownerFields(r), resp);
        return resp;
    }

    private static double dbl(Request r, String name) throws ApiError {
        try {
            return r.has(name) ? Double.parseDouble(r.str(name)) : 0;
        } catch (NumberFormatException e) {
            throw ApiError.param(name);
        }
    }

    /** Distance in km between two points on the globe. */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Posts whose text mentions the owner: [id5|...], [club3|...], @id5 or @screen_name. */
    private static Object getMentions(Request r) throws ApiError {
        Store s = r.store;
        long owner = r.longOr("owner_id", r.userId());
        JSONObject row = Content.needOwner(r, owner);
        List<String> marks = new ArrayList<>();
        if (owner > 0) {
            marks.add("[id" + owner + "|");
            marks.add("@id" + owner);
        } else {
            marks.add("[club" + -owner + "|");
            marks.add("[public" + -owner + "|");
            marks.add("@club" + -owner);
        }
        if (row.has("screen_name"))
            marks.add("@" + row.optString("screen_name"));
        long from = r.longOr("start_time", 0), to = r.longOr("end_time", Long.MAX_VALUE);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : s.table("wall")) {
            String text = p.optString("text");
            boolean mentioned = false;
            for (String m : marks)
                mentioned |= text.contains(m);
            long d = p.optLong("date");
            if (mentioned && d >= from && d <= to && Wall.visible(r, p) && "post".equals(p.optString("post_type", "post")))
                rows.add(p);
        }
        Content.newestFirst(rows, "date");
        JSONArray items = new JSONArray();
        for (JSONObject p : r.page(rows, 20)) {
            JSONObject o = Wall.post(r, p, 0);
            Json.put(o, "to_id", o.optLong("owner_id"));
            items.put(o);
        }
        return Json.list(rows.size(), items);
    }

    // ------------------------------------------------------------------ hidden sources and items

    private static Object getBanned(Request r) throws ApiError {
        long me = r.userId();
        List<Long> users = new ArrayList<>(), groups = new ArrayList<>();
        for (JSONObject b : r.store.where("newsfeed_bans", b -> b.optLong("user_id") == me)) {
            long o = b.optLong("owner_id");
            if (o > 0)
                users.add(o);
            else
                groups.add(-o);
        }
        if (!r.bool("extended"))
            return Json.o("members", Json.arr(users), "groups", Json.arr(groups));
        return Json.o("profiles", Json.users(r, users, Content.ownerFields(r)),
                "groups", Json.groups(r, groups, Content.ownerFields(r)));
    }

    /** Hides (or shows again) the posts of users and communities in the account's feed. */
    private static Object ban(Request r, boolean add) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        List<Long> owners = new ArrayList<>(r.longs("user_ids"));
        for (long g : r.longs("group_ids"))
            owners.add(-Math.abs(g));
        if (owners.isEmpty())
            throw ApiError.param("user_ids");
        for (long o : owners) {
            if (s.owner(o) == null)
                throw ApiError.param(o > 0 ? "user_ids" : "group_ids");
            List<JSONObject> have = s.where("newsfeed_bans", b -> b.optLong("user_id") == me && b.optLong("owner_id") == o);
            if (add && have.isEmpty())
                s.insert("newsfeed_bans", Json.o("user_id", me, "owner_id", o, "date", s.now()));
            if (!add)
                for (JSONObject b : have)
                    s.remove("newsfeed_bans", b);
        }
        return 1;
    }

    /** type: wall (a post), photo, tag, profilephoto, video, audio. */
    private static Object ignoreItem(Request r) throws ApiError {
        Store s = r.store;
        long me = r.userId();
        String type = r.need("type");
        long owner = r.lng("owner_id"), id = r.lng("item_id");
        JSONObject item;
        switch (type) {
            case "wall": item = s.get("wall", owner, id); break;
            case "photo": case "tag": case "profilephoto": item = s.get("photos", owner, id); break;
            case "video": item = s.get("videos", owner, id); break;
            case "audio": item = s.get("audio", owner, id); break;
            default: throw ApiError.param("type");
        }
        if (item == null)
            throw ApiError.notFound(type + owner + "_" + id);
        if (!ignored(s, me, type.equals("profilephoto") ? "photo" : type, owner, id))
            s.insert("newsfeed_ignored", Json.o("user_id", me, "type", type.equals("profilephoto") ? "photo" : type,
                    "owner_id", owner, "item_id", id, "date", s.now()));
        return 1;
    }
}
