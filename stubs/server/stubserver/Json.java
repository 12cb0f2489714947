// Stand-in of the social network's server: builders of the API's JSON objects from store rows.
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns store rows into the objects the client's parsers read (see /work/tools/models-json.md),
 * computing what depends on the viewer (friend status, likes by me, online, read state) at the time
 * of the call. The org.json checked exception is turned into IllegalStateException, which the
 * dispatcher reports as error 1.
 */
public final class Json {
    private Json() {
    }

    /** Builds the object of one attachment, e.g. the photo of "photo5_12"; null when unknown. */
    public interface AttachmentBuilder {
        JSONObject build(Request r, long ownerId, long id) throws ApiError;
    }

    private static final Map<String, AttachmentBuilder> attachmentBuilders = new HashMap<>();
    /** The table a plain copy of an attachment comes from until its domain registers a builder. */
    private static final Map<String, String> attachmentTables = new HashMap<>();

    static {
        attachmentBuilders.put("photo", (r, o, id) -> {
            JSONObject p = r.store.get("photos", o, id);
            return p == null ? null : photo(r, p);
        });
        attachmentBuilders.put("doc", (r, o, id) -> {
            JSONObject d = r.store.get("docs", o, id);
            return d == null ? null : doc(r, d);
        });
        attachmentBuilders.put("audio_message", (r, o, id) -> {
            JSONObject d = r.store.get("docs", o, id);
            return d == null ? null : audioMessage(r, d);
        });
        String[][] tables = { { "video", "videos" }, { "audio", "audio" }, { "wall", "wall" }, { "poll", "polls" },
                { "market", "market" }, { "note", "notes" }, { "story", "stories" }, { "gift", "gifts" },
                { "album", "albums" }, { "audio_playlist", "audio_albums" }, { "market_album", "market_albums" } };
        for (String[] t : tables)
            attachmentTables.put(t[0], t[1]);
    }

    /** Lets a domain build the attachments of its type (called from its register). */
    public static synchronized void addAttachment(String type, AttachmentBuilder b) {
        attachmentBuilders.put(type, b);
    }

    // ------------------------------------------------------------------ small helpers

    /** {"count": count, "items": items} */
    public static JSONObject list(int count, JSONArray items) {
        return o("count", count, "items", items);
    }

    /** A JSONObject of name/value pairs; null values are left out. */
    public static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2)
                if (kv[i + 1] != null)
                    o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    public static JSONArray arr(Collection<?> c) {
        JSONArray a = new JSONArray();
        for (Object x : c)
            a.put(x);
        return a;
    }

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of a row without the named fields. */
    public static JSONObject copy(JSONObject row, String... skip) {
        Set<String> s = new java.util.HashSet<>(java.util.Arrays.asList(skip));
        JSONObject c = new JSONObject();
        Iterator<String> it = row.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (!s.contains(k))
                put(c, k, row.opt(k));
        }
        return c;
    }

    /** {"count", "user_likes", "can_like", "can_publish"} from a row's "likes" array of user ids. */
    public static JSONObject likes(Request r, JSONObject row) {
        JSONArray l = row.optJSONArray("likes");
        boolean mine = Store.contains(l, r.actorId());
        return o("count", l == null ? 0 : l.length(), "user_likes", mine ? 1 : 0, "can_like", mine ? 0 : 1, "can_publish", 1);
    }

    /** The avatar of a user (or of a group for a negative id): an uploaded photo or a generated one. */
    public static String avatar(Store store, long ownerId, int size) {
        JSONObject row = store.owner(ownerId);
        if (row != null && row.has("photo_file"))
            return store.blobUrl(row.optString("photo_file"));
        return Media.img(store, (ownerId < 0 ? "g" + -ownerId : "u" + ownerId), size, size);
    }

    // ------------------------------------------------------------------ users

    private static final Set<String> PRIVATE_USER = new java.util.HashSet<>(java.util.Arrays.asList(
            "login", "password", "phone", "needs_validation", "validation_code", "login_captcha", "banned",
            "fave_users", "fave_groups", "fave_links", "photo_file", "settings", "privacy", "devices", "name_request"));

    /**
     * A user as users.get gives it: id, first_name, last_name, can_access_closed, is_closed, plus
     * each of fields that applies.
     */
    public static JSONObject user(Request r, JSONObject row, Set<String> fields) {
        Store s = r.store;
        long id = row.optLong("id");
        long me = r.actorId();
        JSONObject u = o("id", id, "first_name", row.optString("first_name"), "last_name", row.optString("last_name"),
                "can_access_closed", true, "is_closed", false);
        if (row.has("deactivated"))
            put(u, "deactivated", row.optString("deactivated"));
        for (String f : fields) {
            switch (f) {
                case "photo_50": case "photo_100": case "photo_200": case "photo_400": case "photo_200_orig":
                case "photo_400_orig": case "photo_max": case "photo_max_orig": {
                    String n = f.replace("photo_", "").replace("_orig", "");
                    int size = n.equals("max") ? 400 : Integer.parseInt(n);
                    put(u, f, avatar(s, id, size));
                    break;
                }
                case "photo_id":
                    put(u, f, id + "_" + row.optLong("photo_id", 0));
                    break;
                case "online":
                    put(u, "online", s.isOnline(id) ? 1 : 0);
                    break;
                case "online_mobile":
                    put(u, "online_mobile", 0);
                    break;
                case "last_seen":
                    put(u, "last_seen", o("time", s.isOnline(id) ? s.now() : row.optLong("last_seen", s.started), "platform", 7));
                    break;
                case "friend_status":
                    put(u, f, me > 0 ? s.friendStatus(me, id) : 0);
                    break;
                case "is_friend":
                    put(u, f, me > 0 && s.areFriends(me, id) ? 1 : 0);
                    break;
                case "common_count":
                    put(u, f, mutual(s, me, id).size());
                    break;
                case "followers_count":
                    put(u, f, s.followerIds(id).size());
                    break;
                case "counters":
                    put(u, f, userCounters(r, id));
                    break;
                case "screen_name": case "domain":
                    put(u, f, row.optString("screen_name", "id" + id));
                    break;
                case "can_write_private_message":
                    put(u, f, blacklisted(s, id, me) ? 0 : 1);
                    break;
                case "can_post": case "can_see_all_posts": case "can_see_audio": case "can_send_friend_request":
                    put(u, f, 1);
                    break;
                case "blacklisted":
                    put(u, f, blacklisted(s, id, me) ? 1 : 0);
                    break;
                case "blacklisted_by_me":
                    put(u, f, blacklisted(s, me, id) ? 1 : 0);
                    break;
                case "is_favorite": {
                    JSONObject mine = s.user(me);
                    put(u, f, mine != null && Store.contains(mine.optJSONArray("fave_users"), id) ? 1 : 0);
                    break;
                }
                case "contacts":
                    copyIf(row, u, "mobile_phone", "home_phone");
                    break;
                case "education":
                    copyIf(row, u, "university", "university_name", "faculty", "faculty_name", "graduation");
                    break;
                case "connections":
                    copyIf(row, u, "skype", "twitter", "instagram", "facebook", "facebook_name", "livejournal");
                    break;
                case "lists": {
                    JSONArray lists = new JSONArray();
                    for (JSONObject l : s.where("friend_lists", l -> l.optLong("owner_id") == me))
                        if (Store.contains(l.optJSONArray("user_ids"), id))
                            lists.put(l.optLong("id"));
                    put(u, f, lists);
                    break;
                }
                case "relation":
                    copyIf(row, u, "relation");
                    if (row.has("relation_partner_id")) {
                        JSONObject p = s.user(row.optLong("relation_partner_id"));
                        if (p != null)
                            put(u, "relation_partner", o("id", p.optLong("id"), "first_name", p.optString("first_name"),
                                    "last_name", p.optString("last_name")));
                    }
                    break;
                case "status":
                case "activity": // the older name of the status text, answered under its own name
                    put(u, f, row.optString("status", ""));
                    break;
                default:
                    if (!PRIVATE_USER.contains(f) && row.has(f))
                        put(u, f, row.opt(f));
            }
        }
        return u;
    }

    private static void copyIf(JSONObject from, JSONObject to, String... names) {
        for (String n : names)
            if (from.has(n))
                put(to, n, from.opt(n));
    }

    /** Whether owner has put other into their black list. */
    public static boolean blacklisted(Store s, long owner, long other) {
        JSONObject o = s.user(owner);
        return o != null && Store.contains(o.optJSONArray("banned"), other);
    }

    public static List<Long> mutual(Store s, long a, long b) {
        List<Long> out = new ArrayList<>();
        for (long f : s.friendIds(a))
            if (s.areFriends(b, f))
                out.add(f);
        return out;
    }

    private static JSONObject userCounters(Request r, long id) {
        Store s = r.store;
        int online = 0;
        for (long f : s.friendIds(id))
            if (s.isOnline(f))
                online++;
        return o("friends", s.friendIds(id).size(),
                "online_friends", online,
                "mutual_friends", r.actorId() > 0 && r.actorId() != id ? mutual(s, r.actorId(), id).size() : 0,
                "followers", s.followerIds(id).size(),
                "groups", s.where("groups", g -> Store.contains(g.optJSONArray("members"), id)).size(),
                "photos", s.where("photos", p -> p.optLong("owner_id") == id).size(),
                "albums", s.where("albums", a -> a.optLong("owner_id") == id).size(),
                "videos", s.where("videos", v -> v.optLong("owner_id") == id).size(),
                "audios", s.where("audio", a -> a.optLong("owner_id") == id).size(),
                "notes", s.where("notes", n -> n.optLong("owner_id") == id).size(),
                "gifts", s.where("gifts", g -> g.optLong("to_id") == id).size(),
                "user_photos", s.where("photos", p -> tagged(p, id)).size(),
                "pages", s.where("groups", g -> Store.contains(g.optJSONArray("members"), id) && "page".equals(g.optString("type"))).size());
    }

    private static boolean tagged(JSONObject photo, long uid) {
        JSONArray t = photo.optJSONArray("tags");
        for (int i = 0; t != null && i < t.length(); i++)
            if (t.optJSONObject(i) != null && t.optJSONObject(i).optLong("user_id") == uid)
                return true;
        return false;
    }

    /** The users of ids in that order (unknown ids are skipped). */
    public static JSONArray users(Request r, Collection<Long> ids, Set<String> fields) {
        JSONArray a = new JSONArray();
        for (long id : ids) {
            JSONObject row = r.store.user(id);
            if (row != null)
                a.put(user(r, row, fields));
        }
        return a;
    }

    // ------------------------------------------------------------------ groups

    /** A group as groups.getById gives it, plus each of fields that applies. */
    public static JSONObject group(Request r, JSONObject row, Set<String> fields) {
        Store s = r.store;
        long id = row.optLong("id");
        long me = r.actorId();
        boolean admin = me > 0 ? s.isAdmin(id, me) : me == -id;
        JSONObject g = o("id", id, "name", row.optString("name"), "screen_name", row.optString("screen_name", "club" + id),
                "is_closed", row.optInt("is_closed"), "type", row.optString("type", "group"),
                "is_admin", admin ? 1 : 0, "is_member", me > 0 && s.isMember(id, me) ? 1 : 0,
                "photo_50", avatar(s, -id, 50), "photo_100", avatar(s, -id, 100), "photo_200", avatar(s, -id, 200));
        if (admin) {
            // 1 moderator, 2 editor, 3 administrator (the creator and a community's own token too)
            String role = me > 0 ? Groups.role(row, me) : "creator";
            put(g, "admin_level", "moderator".equals(role) ? 1 : "editor".equals(role) ? 2 : 3);
        }
        if (row.has("deactivated"))
            put(g, "deactivated", row.optString("deactivated"));
        if (me > 0 && Store.contains(row.optJSONArray("invited"), me)) {
            JSONObject inv = row.optJSONObject("invited_by");
            put(g, "invited_by", inv == null ? row.optLong("owner_id") : inv.optLong(Long.toString(me)));
        }
        for (String f : fields) {
            switch (f) {
                case "members_count":
                    JSONArray m = row.optJSONArray("members");
                    put(g, f, m == null ? 0 : m.length());
                    break;
                case "counters":
                    put(g, f, o("photos", s.where("photos", p -> p.optLong("owner_id") == -id).size(),
                            "albums", s.where("albums", a -> a.optLong("owner_id") == -id).size(),
                            "topics", s.where("topics", t -> t.optLong("group_id") == id).size(),
                            "videos", s.where("videos", v -> v.optLong("owner_id") == -id).size(),
                            "audios", s.where("audio", a -> a.optLong("owner_id") == -id).size(),
                            "docs", s.where("docs", d -> d.optLong("owner_id") == -id).size(),
                            "market", s.where("market", d -> d.optLong("owner_id") == -id && !d.optBoolean("service")).size(),
                            "market_services", s.where("market", d -> d.optLong("owner_id") == -id && d.optBoolean("service")).size(),
                            "articles", s.where("articles", a -> a.optLong("owner_id") == -id).size(),
                            "podcasts", s.where("podcast_episodes", e -> e.optLong("owner_id") == -id).size()));
                    break;
                case "can_post": case "can_see_all_posts": case "can_create_topic": case "can_upload_doc":
                case "can_upload_video":
                    put(g, f, row.optInt("wall", 1) == 1 || admin ? 1 : 0);
                    break;
                case "can_message":
                    put(g, f, row.optBoolean("messages", true) ? 1 : 0);
                    break;
                case "is_favorite": {
                    JSONObject mine = s.user(me);
                    put(g, f, mine != null && Store.contains(mine.optJSONArray("fave_groups"), id) ? 1 : 0);
                    break;
                }
                case "is_messages_blocked": {
                    JSONObject mine = s.user(me);
                    put(g, f, mine != null && Store.contains(mine.optJSONArray("denied_groups"), id) ? 1 : 0);
                    break;
                }
                case "ban_info": {
                    JSONArray bans = row.optJSONArray("banned");
                    for (int i = 0; bans != null && i < bans.length(); i++)
                        if (bans.optJSONObject(i).optLong("user_id") == me)
                            put(g, f, copy(bans.optJSONObject(i), "user_id"));
                    break;
                }
                default:
                    if (row.has(f) && !f.equals("members") && !f.equals("admins") && !f.equals("requests") && !f.equals("banned"))
                        put(g, f, row.opt(f));
            }
        }
        return g;
    }

    public static JSONArray groups(Request r, Collection<Long> ids, Set<String> fields) {
        JSONArray a = new JSONArray();
        for (long id : ids) {
            JSONObject row = r.store.group(Math.abs(id));
            if (row != null)
                a.put(group(r, row, fields));
        }
        return a;
    }

    /** Puts "profiles" and "groups" for the owner ids (negative = group) into an extended answer. */
    public static JSONObject owners(Request r, Collection<Long> ids, Set<String> fields, JSONObject resp) {
        Set<Long> users = new LinkedHashSet<>(), groups = new LinkedHashSet<>();
        for (long id : ids) {
            if (id > 0 && id < Store.CHAT_BASE)
                users.add(id);
            else if (id < 0)
                groups.add(-id);
        }
        put(resp, "profiles", users(r, users, fields));
        put(resp, "groups", groups(r, groups, fields));
        return resp;
    }

    // ------------------------------------------------------------------ photos and docs

    /** The standard size letters with their largest side. */
    private static final Object[][] SIZES = { { "s", 75 }, { "m", 130 }, { "x", 604 }, { "y", 807 }, { "z", 1080 }, { "w", 2560 } };

    public static JSONObject photo(Request r, JSONObject row) {
        Store s = r.store;
        long owner = row.optLong("owner_id"), id = row.optLong("id");
        int w = row.optInt("width", 800), h = row.optInt("height", 600);
        JSONArray sizes = new JSONArray();
        for (Object[] sz : SIZES) {
            int max = (Integer) sz[1];
            double k = Math.min(1.0, max / (double) Math.max(w, h));
            int sw = Math.max(1, (int) Math.round(w * k)), sh = Math.max(1, (int) Math.round(h * k));
            String url = row.has("file") ? s.blobUrl(row.optString("file")) : Media.img(s, "p" + owner + "_" + id, sw, sh);
            sizes.put(o("type", sz[0], "url", url, "width", sw, "height", sh));
            if (k >= 1.0)
                break;
        }
        long commentCount = s.where("comments", c -> "photo".equals(c.optString("type")) && c.optLong("owner_id") == owner
                && c.optLong("item_id") == id).size();
        JSONArray tags = row.optJSONArray("tags");
        JSONObject p = o("id", id, "album_id", row.optLong("album_id"), "owner_id", owner,
                "user_id", row.has("user_id") ? row.optLong("user_id") : null,
                "text", row.optString("text", ""), "date", row.optLong("date"), "width", w, "height", h, "sizes", sizes,
                "likes", likes(r, row), "comments", o("count", commentCount), "tags", o("count", tags == null ? 0 : tags.length()),
                "reposts", o("count", 0), "can_comment", 1);
        if (row.has("lat")) {
            put(p, "lat", row.opt("lat"));
            put(p, "long", row.opt("long"));
        }
        return p;
    }

    public static JSONObject doc(Request r, JSONObject row) {
        Store s = r.store;
        long owner = row.optLong("owner_id"), id = row.optLong("id");
        String ext = row.optString("ext", "txt");
        String key = "d" + owner + "_" + id;
        String url = row.has("file") ? s.blobUrl(row.optString("file"))
                : ext.equals("gif") ? Media.gif(s, key)
                : ext.equals("mp3") || ext.equals("ogg") ? Media.mp3(s, key)
                : ext.equals("png") || ext.equals("jpg") ? Media.img(s, key, 640, 480) : Media.doc(s, key, ext);
        JSONObject d = o("id", id, "owner_id", owner, "title", row.optString("title"), "size", row.optLong("size", 1024),
                "ext", ext, "url", url, "date", row.optLong("date"), "type", row.optInt("type", 8));
        if (ext.equals("gif") || ext.equals("png") || ext.equals("jpg"))
            put(d, "preview", o("photo", o("sizes", new JSONArray()
                    .put(o("type", "m", "src", Media.img(s, key, 130, 100), "width", 130, "height", 100))
                    .put(o("type", "o", "src", ext.equals("gif") ? url : Media.img(s, key, 640, 480), "width", 640, "height", 480)))));
        return d;
    }

    /** A voice message: a docs row with "audio_message": true. */
    public static JSONObject audioMessage(Request r, JSONObject row) {
        long owner = row.optLong("owner_id"), id = row.optLong("id");
        String url = row.has("file") ? r.store.blobUrl(row.optString("file")) : Media.mp3(r.store, "am" + owner + "_" + id);
        JSONArray wave = new JSONArray();
        for (int i = 0; i < 32; i++)
            wave.put((int) ((id * 7 + i * 13) % 31));
        return o("id", id, "owner_id", owner, "duration", row.optInt("duration", 1), "waveform", wave,
                "link_mp3", url, "link_ogg", url, "transcript", row.has("transcript") ? row.optString("transcript") : null);
    }

    public static JSONObject sticker(Request r, long stickerId) {
        Store s = r.store;
        long pack = 0;
        for (JSONObject p : s.table("sticker_packs"))
            if (Store.contains(p.optJSONArray("stickers"), stickerId))
                pack = p.optLong("id");
        JSONArray images = new JSONArray();
        for (int size : new int[] { 64, 128, 256, 352, 512 })
            images.put(o("url", s.baseUrl() + "/sticker/1-" + stickerId + "-" + size, "width", size, "height", size));
        return o("sticker_id", stickerId, "product_id", pack, "images", images, "images_with_background", images,
                "is_allowed", true);
    }

    // ------------------------------------------------------------------ attachments

    /**
     * The attachment objects of stored refs ("photo5_12", "doc-1_3_key", ...), as the API lists
     * them: [{"type": t, t: {...}}]. Refs whose object is gone are left out.
     */
    public static JSONArray attachments(Request r, JSONArray refs) {
        JSONArray out = new JSONArray();
        for (int i = 0; refs != null && i < refs.length(); i++) {
            Object ref = refs.opt(i);
            if (ref instanceof JSONObject) {
                out.put(ref);
                continue;
            }
            String[] p = Store.splitAttachment(String.valueOf(ref));
            if (p == null)
                continue;
            JSONObject obj = attachment(r, p[0], Long.parseLong(p[1]), Long.parseLong(p[2]));
            if (obj != null) {
                String type = p[0];
                if (type.equals("doc") && obj.has("link_mp3"))
                    type = "audio_message";
                out.put(o("type", type, type, obj));
            }
        }
        return out;
    }

    public static JSONObject attachment(Request r, String type, long ownerId, long id) {
        AttachmentBuilder b;
        synchronized (Json.class) {
            b = attachmentBuilders.get(type);
        }
        try {
            if (type.equals("doc")) {
                JSONObject d = r.store.get("docs", ownerId, id);
                if (d != null && d.optBoolean("audio_message"))
                    return audioMessage(r, d);
            }
            if (b != null)
                return b.build(r, ownerId, id);
        } catch (ApiError e) {
            return null;
        }
        String table = attachmentTables.get(type);
        if (table == null)
            return null;
        JSONObject row = r.store.get(table, ownerId, id);
        if (row == null && type.equals("wall"))
            row = r.store.get(table, id);
        return row == null ? null : copy(row, "likes", "viewers");
    }

    // ------------------------------------------------------------------ messages

    /** A message as the viewer (the request's account) sees it. */
    public static JSONObject message(Request r, JSONObject row) {
        return message(r, row, 0);
    }

    private static JSONObject message(Request r, JSONObject row, int depth) {
        Store s = r.store;
        long me = r.actorId();
        long id = row.optLong("id");
        long peer = Store.peerOf(me, row);
        boolean out = row.optLong("from_id") == me;
        JSONArray att = attachments(r, row.optJSONArray("attachments"));
        if (row.has("sticker_id"))
            att.put(o("type", "sticker", "sticker", sticker(r, row.optLong("sticker_id"))));
        JSONObject m = o("id", id, "date", row.optLong("date"), "peer_id", peer, "from_id", row.optLong("from_id"),
                "out", out ? 1 : 0, "text", row.optString("text"), "conversation_message_id", row.optInt("conversation_message_id"),
                "attachments", att, "important", Store.contains(row.optJSONArray("important"), me),
                "random_id", row.optLong("random_id"), "is_hidden", false,
                "read_state", id <= (out ? s.outRead(me, peer) : s.inRead(me, peer)) ? 1 : 0);
        if (row.optLong("update_time") > 0)
            put(m, "update_time", row.optLong("update_time"));
        JSONArray fwd = new JSONArray();
        JSONArray f = row.optJSONArray("fwd");
        for (int i = 0; f != null && i < f.length() && depth < 5; i++) {
            JSONObject fm = s.get("messages", f.optLong(i));
            if (fm != null)
                fwd.put(forwarded(r, fm, depth + 1));
        }
        put(m, "fwd_messages", fwd);
        if (row.has("reply_to") && depth < 5) {
            JSONObject rm = s.get("messages", row.optLong("reply_to"));
            if (rm != null)
                put(m, "reply_message", forwarded(r, rm, depth + 1));
        }
        if (row.has("action"))
            put(m, "action", row.opt("action"));
        if (row.has("payload"))
            put(m, "payload", row.opt("payload"));
        if (row.has("lat"))
            put(m, "geo", o("type", "point", "coordinates", o("latitude", row.opt("lat"), "longitude", row.opt("long"))));
        JSONArray reactions = row.optJSONArray("reactions");
        if (reactions != null && reactions.length() > 0) {
            Map<Integer, JSONArray> by = new java.util.TreeMap<>();
            for (int i = 0; i < reactions.length(); i++) {
                JSONObject x = reactions.optJSONObject(i);
                by.computeIfAbsent(x.optInt("reaction_id"), k -> new JSONArray()).put(x.optLong("user_id"));
                if (x.optLong("user_id") == me)
                    put(m, "reaction_id", x.optInt("reaction_id"));
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, JSONArray> e : by.entrySet())
                list.put(o("reaction_id", e.getKey(), "count", e.getValue().length(), "user_ids", e.getValue()));
            put(m, "reactions", list);
        }
        return m;
    }

    /** A forwarded or replied-to message: no peer of its own, as the API gives them. */
    private static JSONObject forwarded(Request r, JSONObject row, int depth) {
        JSONObject m = message(r, row, depth);
        m.remove("peer_id");
        m.remove("out");
        m.remove("read_state");
        m.remove("important");
        m.remove("random_id");
        m.remove("is_hidden");
        return m;
    }
}
