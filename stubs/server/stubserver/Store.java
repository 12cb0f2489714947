// Stand-in of the social network's server: the in-memory store, seeded from stubs/server/seed.json.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the server knows. Rows are JSONObjects in named tables ("users", "groups", "wall",
 * "photos", ...), loaded from the seed as they are written there; relations that every domain
 * reads (friends, tokens, read marks, the long-poll event log, uploaded files) have their own
 * fields. All methods lock the store; the dispatcher also holds the lock for a whole call, so a
 * Method sees and changes a consistent store.
 */
public final class Store {
    /** Peer ids from this value up are chats: peer_id = CHAT_BASE + chat_id. */
    public static final long CHAT_BASE = 2000000000L;

    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    private JSONObject settings = new JSONObject();
    /** The second the store was seeded; seed dates below 1e9 count back from it. */
    public final long started = System.currentTimeMillis() / 1000;
    private final SecureRandom random = new SecureRandom();
    final String secret = Long.toHexString(random.nextLong());
    String baseUrl = "http://127.0.0.1";

    private final Map<Long, Set<Long>> friends = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Set<String> validatedTokens = new java.util.HashSet<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Integer> failedLogins = new HashMap<>();
    private final Map<String, Long> webSessions = new HashMap<>();
    private final Map<String, Long> validations = new HashMap<>();
    private final Map<String, Long> readMarks = new HashMap<>();
    private final Map<Long, Long> onlineSince = new HashMap<>();
    private final Map<String, Blob> blobs = new HashMap<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();
    private final Map<Long, String> pollKeys = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    /** The last id given per table (nextId). */
    private final Map<String, Long> lastIds = new HashMap<>();
    private long ts = 1000;
    private long counter = 1;

    /** An uploaded or generated file served under /files/up/. */
    public static final class Blob {
        public final byte[] data;
        public final String type;
        public final String name;

        Blob(byte[] data, String type, String name) {
            this.data = data;
            this.type = type;
            this.name = name;
        }
    }

    static final class Event {
        final long ts;
        final long to;
        final JSONArray update;

        Event(long ts, long to, JSONArray update) {
            this.ts = ts;
            this.to = to;
            this.update = update;
        }
    }

    // ---------------------------------------------------------------- seed

    /**
     * The seed file: system property stubserver.seed, else stubs/server/seed.json found from the
     * working directory upwards, else the class-path resource /stubserver/seed.json. Files named
     * seed-*.json beside it are merged in (their arrays appended, their settings added), so a
     * domain file can bring its own rows.
     */
    static Store load() {
        Store s = new Store();
        try {
            File f = locateSeed();
            if (f != null) {
                s.merge(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                File[] extra = f.getParentFile().listFiles((d, n) -> n.startsWith("seed-") && n.endsWith(".json"));
                if (extra != null) {
                    java.util.Arrays.sort(extra);
                    for (File e : extra)
                        s.merge(new String(Files.readAllBytes(e.toPath()), StandardCharsets.UTF_8));
                }
            } else {
                try (InputStream in = Store.class.getResourceAsStream("/stubserver/seed.json")) {
                    if (in == null)
                        throw new IllegalStateException("seed.json not found (set -Dstubserver.seed=path)");
                    s.merge(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            s.normalize();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load the seed", e);
        }
        return s;
    }

    static File locateSeed() {
        String p = System.getProperty("stubserver.seed");
        if (p != null)
            return new File(p);
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File f = new File(dir, "stubs/server/seed.json");
            if (f.isFile())
                return f;
            dir = dir.getParentFile();
        }
        return null;
    }

    private void merge(String text) throws JSONException {
        JSONObject o = new JSONObject(text);
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object v = o.get(k);
            if (k.equals("settings")) {
                JSONObject add = (JSONObject) v;
                Iterator<String> ks = add.keys();
                while (ks.hasNext()) {
                    String sk = ks.next();
                    settings.put(sk, add.get(sk));
                }
            } else if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                List<JSONObject> t = table(k);
                for (int i = 0; i < a.length(); i++)
                    if (a.get(i) instanceof JSONObject)
                        t.add(a.getJSONObject(i));
            }
        }
    }

    private static final Set<String> DATE_FIELDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "date", "created", "updated", "last_seen", "time", "start_date", "finish_date", "end_date", "publish_date"));

    /**
     * Seed dates below 1e9 are "seconds before the start" (negative: after it), so seeded posts,
     * stories and messages stay recent whenever the server runs. A user's "bdate_in_days" makes
     * the birthday fall that many days after the start (birth year from "birth_year"), so the
     * birthday reminders have something to show. Friends are made mutual.
     */
    private void normalize() throws JSONException {
        for (List<JSONObject> t : tables.values())
            for (JSONObject row : t)
                fixDates(row);
        for (JSONObject u : table("users")) {
            if (u.has("bdate_in_days")) {
                java.time.LocalDate b = java.time.LocalDate.now().plusDays(u.getInt("bdate_in_days"));
                u.put("bdate", b.getDayOfMonth() + "." + b.getMonthValue() + (u.has("birth_year") ? "." + u.getInt("birth_year") : ""));
                u.remove("bdate_in_days");
                u.remove("birth_year");
            }
            JSONArray f = u.optJSONArray("friends");
            if (f != null)
                for (int i = 0; i < f.length(); i++)
                    addFriends(u.getLong("id"), f.getLong(i));
            u.remove("friends");
            if (u.optBoolean("online"))
                onlineSince.put(u.getLong("id"), started);
            u.remove("online");
        }
        // Seeded messages marked read are read by everyone in their conversation.
        for (JSONObject m : table("messages")) {
            if (m.optBoolean("read", true))
                for (long p : participants(m))
                    markRead(p, m, false);
            m.remove("read");
            if (!m.has("conversation_message_id"))
                m.put("conversation_message_id", nextCmid(m));
            markRead(m.getLong("from_id"), m, false);
        }
    }

    private void fixDates(JSONObject row) throws JSONException {
        Iterator<String> it = row.keys();
        List<String> keys = new ArrayList<>();
        while (it.hasNext())
            keys.add(it.next());
        for (String k : keys) {
            Object v = row.get(k);
            if (v instanceof JSONObject)
                fixDates((JSONObject) v);
            else if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                for (int i = 0; i < a.length(); i++)
                    if (a.get(i) instanceof JSONObject)
                        fixDates(a.getJSONObject(i));
            } else if (v instanceof Number && DATE_FIELDS.contains(k)) {
                long d = ((Number) v).longValue();
                if (d != 0 && Math.abs(d) < 1000000000L)
                    row.put(k, started - d);
            }
        }
    }

    // ---------------------------------------------------------------- tables

    /** The live list of a table, created empty when the seed has none. */
    public synchronized List<JSONObject> table(String kind) {
        return tables.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    public synchronized JSONObject settings() {
        return settings;
    }

    /** The row with this "id", or null. */
    public synchronized JSONObject get(String kind, long id) {
        for (JSONObject o : table(kind))
            if (o.optLong("id") == id)
                return o;
        return null;
    }

    /** The row with this "owner_id" and "id", or null. */
    public synchronized JSONObject get(String kind, long ownerId, long id) {
        for (JSONObject o : table(kind))
            if (o.optLong("id") == id && o.optLong("owner_id") == ownerId)
                return o;
        return null;
    }

    public synchronized List<JSONObject> where(String kind, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : table(kind))
            if (p.test(o))
                out.add(o);
        return out;
    }

    /**
     * One more than the largest "id" the table has had: ids only go up, so a removed row's id
     * never comes back for a new one.
     */
    public synchronized long nextId(String kind) {
        long max = lastIds.getOrDefault(kind, 0L);
        for (JSONObject o : table(kind))
            max = Math.max(max, o.optLong("id"));
        lastIds.put(kind, max + 1);
        return max + 1;
    }

    /** Adds the row, giving it the next "id" when it has none. */
    public synchronized JSONObject insert(String kind, JSONObject row) {
        try {
            if (!row.has("id"))
                row.put("id", nextId(kind));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        table(kind).add(row);
        return row;
    }

    public synchronized boolean remove(String kind, JSONObject row) {
        return table(kind).remove(row);
    }

    public long now() {
        return System.currentTimeMillis() / 1000;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** A fresh number, unique in this run (sids, hashes, server numbers). */
    public synchronized long unique() {
        return counter++;
    }

    // ---------------------------------------------------------------- users and groups

    public synchronized JSONObject user(long id) {
        return get("users", id);
    }

    public synchronized JSONObject group(long id) {
        return get("groups", Math.abs(id));
    }

    /** The user or (for a negative id) the group. */
    public synchronized JSONObject owner(long id) {
        return id < 0 ? group(-id) : user(id);
    }

    public synchronized JSONObject userByLogin(String login) {
        for (JSONObject u : table("users"))
            if (login.equalsIgnoreCase(u.optString("login")) || login.equalsIgnoreCase(u.optString("phone")))
                return u;
        return null;
    }

    /** By screen_name, "id<N>" or "club<N>"/"public<N>"; returns the user or group row. */
    public synchronized JSONObject byScreenName(String name) {
        for (JSONObject u : table("users"))
            if (name.equalsIgnoreCase(u.optString("screen_name")) || name.equals("id" + u.optLong("id")))
                return u;
        for (JSONObject g : table("groups"))
            if (name.equalsIgnoreCase(g.optString("screen_name")) || name.equals("club" + g.optLong("id"))
                    || name.equals("public" + g.optLong("id")) || name.equals("event" + g.optLong("id")))
                return g;
        return null;
    }

    public static boolean contains(JSONArray a, long v) {
        if (a == null)
            return false;
        for (int i = 0; i < a.length(); i++)
            if (a.optLong(i) == v)
                return true;
        return false;
    }

    /** The ids of a JSON array as a list. */
    public static List<Long> ids(JSONArray a) {
        List<Long> out = new ArrayList<>();
        if (a != null)
            for (int i = 0; i < a.length(); i++)
                out.add(a.optLong(i));
        return out;
    }

    /** Adds v to the array field (created when missing) unless it is there already. */
    public static void addTo(JSONObject row, String field, long v) {
        try {
            JSONArray a = row.optJSONArray(field);
            if (a == null)
                row.put(field, a = new JSONArray());
            if (!contains(a, v))
                a.put(v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean removeFrom(JSONObject row, String field, long v) {
        JSONArray a = row.optJSONArray(field);
        if (a == null)
            return false;
        for (int i = 0; i < a.length(); i++)
            if (a.optLong(i) == v) {
                a.remove(i);
                return true;
            }
        return false;
    }

    public synchronized boolean isMember(long groupId, long uid) {
        JSONObject g = group(groupId);
        return g != null && contains(g.optJSONArray("members"), uid);
    }

    public synchronized boolean isAdmin(long groupId, long uid) {
        JSONObject g = group(groupId);
        return g != null && (contains(g.optJSONArray("admins"), uid) || g.optLong("owner_id") == uid);
    }

    // ---------------------------------------------------------------- friends

    public synchronized Set<Long> friendIds(long uid) {
        return Collections.unmodifiableSet(friends.computeIfAbsent(uid, k -> new LinkedHashSet<>()));
    }

    public synchronized boolean areFriends(long a, long b) {
        return friendIds(a).contains(b);
    }

    public synchronized void addFriends(long a, long b) {
        friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b);
        friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).add(a);
    }

    public synchronized void removeFriends(long a, long b) {
        friends.computeIfAbsent(a, k -> new LinkedHashSet<>()).remove(b);
        friends.computeIfAbsent(b, k -> new LinkedHashSet<>()).remove(a);
    }

    /** Pending friend requests (table "friend_requests": from_id, to_id, date, message). */
    public synchronized JSONObject friendRequest(long from, long to) {
        for (JSONObject q : table("friend_requests"))
            if (q.optLong("from_id") == from && q.optLong("to_id") == to)
                return q;
        return null;
    }

    /** 0 none, 1 request sent by a, 2 request received by a, 3 friends (the API's friend_status). */
    public synchronized int friendStatus(long a, long b) {
        if (areFriends(a, b))
            return 3;
        if (friendRequest(a, b) != null)
            return 1;
        if (friendRequest(b, a) != null)
            return 2;
        return 0;
    }

    /** Followers: users whose friend request to uid is still pending. */
    public synchronized List<Long> followerIds(long uid) {
        List<Long> out = new ArrayList<>();
        for (JSONObject q : table("friend_requests"))
            if (q.optLong("to_id") == uid)
                out.add(q.optLong("from_id"));
        return out;
    }

    // ---------------------------------------------------------------- online

    public synchronized boolean isOnline(long uid) {
        return onlineSince.containsKey(uid);
    }

    /** Marks the user online and tells their friends' long polls (update 8). */
    public synchronized void setOnline(long uid) {
        if (onlineSince.containsKey(uid))
            return;
        onlineSince.put(uid, now());
        for (long f : friendIds(uid))
            event(f, 8, -uid, 7, now());
    }

    /** Marks the user offline, saves last_seen and tells their friends (update 9, flags 0). */
    public synchronized void setOffline(long uid) {
        if (onlineSince.remove(uid) == null)
            return;
        JSONObject u = user(uid);
        try {
            if (u != null)
                u.put("last_seen", now());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (long f : friendIds(uid))
            event(f, 9, -uid, 0, now());
    }

    // ---------------------------------------------------------------- tokens and logins

    /** A new token for a user (or -group_id); any number of tokens may belong to one account. */
    public synchronized String issueToken(long actor) {
        byte[] b = new byte[32];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        String t = sb.toString();
        tokens.put(t, actor);
        return t;
    }

    /** The token's owner, or null for an unknown or revoked token. */
    public synchronized Long tokenOwner(String token) {
        return token == null ? null : tokens.get(token);
    }

    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    synchronized void markValidated(String token) {
        validatedTokens.add(token);
    }

    synchronized boolean isValidated(String token) {
        return validatedTokens.contains(token);
    }

    /** A browser session of the login pages (cookie stub_sid) for a user. */
    synchronized String newWebSession(long uid) {
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        webSessions.put(sid, uid);
        return sid;
    }

    synchronized Long webSession(String sid) {
        return sid == null ? null : webSessions.get(sid);
    }

    /** A pending validation (the page at /validate?sid=...) for a user. */
    synchronized String newValidation(long uid) {
        String sid = "v" + unique() + Long.toHexString(random.nextLong() & 0xffffffL);
        validations.put(sid, uid);
        return sid;
    }

    synchronized Long validation(String sid) {
        return sid == null ? null : validations.get(sid);
    }

    synchronized void endValidation(String sid) {
        validations.remove(sid);
    }

    synchronized int failedLogins(String login) {
        return failedLogins.getOrDefault(login.toLowerCase(), 0);
    }

    synchronized void loginFailed(String login) {
        failedLogins.merge(login.toLowerCase(), 1, Integer::sum);
    }

    synchronized void loginSucceeded(String login) {
        failedLogins.remove(login.toLowerCase());
    }

    // ---------------------------------------------------------------- captcha

    /** Starts a captcha; the answer is four digits, drawn on the image /captcha.png?sid=... */
    public synchronized String newCaptcha() {
        String sid = Long.toString(100000 + unique() * 7 + random.nextInt(7));
        captchas.put(sid, Integer.toString(1000 + random.nextInt(9000)));
        return sid;
    }

    /** The digits the captcha image shows (tests read it to answer like a person would). */
    public synchronized String captchaAnswer(String sid) {
        return captchas.get(sid);
    }

    /** True when key answers sid; a solved captcha is used up. */
    public synchronized boolean solveCaptcha(String sid, String key) {
        String a = sid == null ? null : captchas.get(sid);
        if (a == null || key == null || !a.equals(key.trim()))
            return false;
        captchas.remove(sid);
        return true;
    }

    public String captchaImg(String sid) {
        return baseUrl + "/captcha.png?sid=" + sid;
    }

    // ---------------------------------------------------------------- files and uploads

    /** Keeps bytes and returns their id; served at /files/up/<id>/<name>. */
    public synchronized String addBlob(byte[] data, String type, String name) {
        String id = "b" + unique();
        blobs.put(id, new Blob(data, type, name));
        return id;
    }

    public synchronized Blob blob(String id) {
        return blobs.get(id);
    }

    public String blobUrl(String id) {
        Blob b = blob(id);
        return baseUrl + "/files/up/" + id + "/" + (b == null ? "file" : b.name);
    }

    /** Remembers what an upload server received, under the token the save method gets back. */
    synchronized String addUpload(JSONObject record) {
        String key = "u" + unique() + Long.toHexString(random.nextLong() & 0xffffffL);
        uploads.put(key, record);
        return key;
    }

    /** The upload record for a token given to a save method, or null. */
    public synchronized JSONObject upload(String key) {
        return key == null ? null : uploads.get(key);
    }

    /** The hash an upload server hands out with a token; save methods compare it. */
    public String hash(String key) {
        return Integer.toHexString((key + secret).hashCode() & 0x7fffffff);
    }

    // ---------------------------------------------------------------- long poll event log

    /** The newest event's ts. */
    public synchronized long ts() {
        return ts;
    }

    /** Appends one update for one account's long poll and wakes the waiting polls. */
    public synchronized void event(long to, Object... update) {
        JSONArray a = new JSONArray();
        for (Object o : update)
            a.put(o);
        ts++;
        events.add(new Event(ts, to, a));
        notifyAll();
    }

    /** The updates for this account newer than since. */
    synchronized JSONArray eventsSince(long to, long since) {
        JSONArray out = new JSONArray();
        for (Event e : events)
            if (e.ts > since && e.to == to)
                out.put(e.update);
        return out;
    }

    synchronized String pollKey(long actor) {
        return pollKeys.computeIfAbsent(actor, a -> Long.toHexString(random.nextLong() & Long.MAX_VALUE));
    }

    synchronized Long pollKeyOwner(String key) {
        for (Map.Entry<Long, String> e : pollKeys.entrySet())
            if (e.getValue().equals(key))
                return e.getKey();
        return null;
    }

    // ---------------------------------------------------------------- messages

    public static boolean isChat(long peer) {
        return peer > CHAT_BASE;
    }

    public synchronized JSONObject chat(long chatId) {
        return get("chats", chatId);
    }

    /** The accounts that see a message: both ends of a dialog, or the chat's members. */
    public synchronized List<Long> participants(JSONObject m) {
        List<Long> out = new ArrayList<>();
        if (m.has("chat_id")) {
            JSONObject c = chat(m.optLong("chat_id"));
            if (c != null)
                out.addAll(ids(c.optJSONArray("members")));
        } else {
            out.add(m.optLong("from_id"));
            if (m.optLong("to_id") != m.optLong("from_id"))
                out.add(m.optLong("to_id"));
        }
        return out;
    }

    /** The peer_id of message m as the viewer sees it. */
    public static long peerOf(long viewer, JSONObject m) {
        if (m.has("chat_id"))
            return CHAT_BASE + m.optLong("chat_id");
        return m.optLong("from_id") == viewer ? m.optLong("to_id") : m.optLong("from_id");
    }

    /** A key naming the conversation of a message, the same for both ends. */
    public static String convKey(JSONObject m) {
        if (m.has("chat_id"))
            return "c" + m.optLong("chat_id");
        long a = m.optLong("from_id"), b = m.optLong("to_id");
        return "u" + Math.min(a, b) + "_" + Math.max(a, b);
    }

    public static String convKey(long viewer, long peer) {
        if (isChat(peer))
            return "c" + (peer - CHAT_BASE);
        return "u" + Math.min(viewer, peer) + "_" + Math.max(viewer, peer);
    }

    /** Whether the viewer sees message m (a participant, and not deleted for them). */
    public synchronized boolean visible(long viewer, JSONObject m) {
        if (m.optBoolean("deleted") || contains(m.optJSONArray("deleted_for"), viewer))
            return false;
        if (m.has("chat_id")) {
            JSONObject c = chat(m.optLong("chat_id"));
            return c != null && (contains(c.optJSONArray("members"), viewer) || contains(c.optJSONArray("left"), viewer));
        }
        return m.optLong("from_id") == viewer || m.optLong("to_id") == viewer;
    }

    /** The viewer's messages with peer, oldest first. */
    public synchronized List<JSONObject> history(long viewer, long peer) {
        String key = convKey(viewer, peer);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : table("messages"))
            if (convKey(m).equals(key) && visible(viewer, m))
                out.add(m);
        out.sort((x, y) -> Long.compare(x.optLong("id"), y.optLong("id")));
        return out;
    }

    private int nextCmid(JSONObject m) {
        String key = convKey(m);
        int max = 0;
        for (JSONObject o : table("messages"))
            if (o != m && convKey(o).equals(key))
                max = Math.max(max, o.optInt("conversation_message_id"));
        return max + 1;
    }

    /** The last message id the viewer has read in the conversation with peer. */
    public synchronized long inRead(long viewer, long peer) {
        return readMarks.getOrDefault(viewer + ":" + convKey(viewer, peer), 0L);
    }

    /** The last of the viewer's messages that another participant has read. */
    public synchronized long outRead(long viewer, long peer) {
        long max = 0;
        String key = convKey(viewer, peer);
        for (Map.Entry<String, Long> e : readMarks.entrySet()) {
            String k = e.getKey();
            int c = k.indexOf(':');
            if (k.substring(c + 1).equals(key) && Long.parseLong(k.substring(0, c)) != viewer)
                max = Math.max(max, e.getValue());
        }
        return max;
    }

    /** Incoming messages of the conversation the viewer has not read. */
    public synchronized int unread(long viewer, long peer) {
        long mark = inRead(viewer, peer);
        int n = 0;
        for (JSONObject m : history(viewer, peer))
            if (m.optLong("from_id") != viewer && m.optLong("id") > mark)
                n++;
        return n;
    }

    /**
     * Marks the conversation of m read by the reader up to m. With notify, the reader's other
     * clients get update 6 and the other participants update 7.
     */
    public synchronized void markRead(long reader, JSONObject m, boolean notify) {
        String key = reader + ":" + convKey(m);
        long id = m.optLong("id");
        if (readMarks.getOrDefault(key, 0L) >= id)
            return;
        readMarks.put(key, id);
        if (!notify)
            return;
        event(reader, 6, peerOf(reader, m), id);
        for (long p : participants(m))
            if (p != reader)
                event(p, 7, peerOf(p, m), id);
    }

    /**
     * Stores a message from an account to a peer (user id, -group_id or CHAT_BASE + chat_id) and
     * puts update 4 into every participant's long poll. attachments holds "photo5_12"-style
     * strings as sent; fwd the forwarded message ids. Returns the new row.
     */
    public synchronized JSONObject addMessage(long from, long peer, String text, List<String> attachments,
                                              List<Long> fwd, Long replyTo, JSONObject extra) {
        try {
            JSONObject m = new JSONObject();
            m.put("id", nextId("messages"));
            m.put("from_id", from);
            if (isChat(peer))
                m.put("chat_id", peer - CHAT_BASE);
            else
                m.put("to_id", peer);
            m.put("date", now());
            m.put("text", text == null ? "" : text);
            JSONArray att = new JSONArray();
            if (attachments != null)
                for (String a : attachments)
                    att.put(a);
            m.put("attachments", att);
            JSONArray f = new JSONArray();
            if (fwd != null)
                for (long id : fwd)
                    f.put(id);
            m.put("fwd", f);
            if (replyTo != null)
                m.put("reply_to", replyTo);
            if (extra != null) {
                Iterator<String> it = extra.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    m.put(k, extra.get(k));
                }
            }
            m.put("conversation_message_id", nextCmid(m));
            table("messages").add(m);
            markRead(from, m, false);
            for (long p : participants(m))
                event(p, longPollMessage(4, p, m).toArray());
            return m;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Update 4 or 5 as mode=2 version=10 shapes it: [code, id, flags, peer_id, ts, text,
     * {from, title}, {attachN_type, attachN, fwd, reply}, random_id, cmid, edit_time].
     */
    public synchronized List<Object> longPollMessage(int code, long viewer, JSONObject m) throws JSONException {
        boolean out = m.optLong("from_id") == viewer;
        int flags = out ? 2 : 0;
        if (m.optLong("id") > (out ? outRead(viewer, peerOf(viewer, m)) : inRead(viewer, peerOf(viewer, m))))
            flags |= 1;
        if (contains(m.optJSONArray("important"), viewer))
            flags |= 8;
        JSONObject extra = new JSONObject();
        if (m.has("chat_id")) {
            extra.put("from", Long.toString(m.optLong("from_id")));
            JSONObject c = chat(m.optLong("chat_id"));
            extra.put("title", c == null ? "" : c.optString("title"));
        } else {
            extra.put("title", " ... ");
        }
        if (m.has("action"))
            extra.put("source_act", m.getJSONObject("action").optString("type"));
        JSONObject att = new JSONObject();
        JSONArray a = m.optJSONArray("attachments");
        for (int i = 0; a != null && i < a.length(); i++) {
            String[] p = splitAttachment(a.getString(i));
            if (p == null)
                continue;
            att.put("attach" + (i + 1) + "_type", p[0]);
            att.put("attach" + (i + 1), p[1] + "_" + p[2]);
        }
        JSONArray f = m.optJSONArray("fwd");
        if (f != null && f.length() > 0)
            att.put("fwd", "0_0");
        if (m.has("reply_to")) {
            JSONObject r = get("messages", m.getLong("reply_to"));
            if (r != null)
                att.put("reply", new JSONObject().put("conversation_message_id", r.optInt("conversation_message_id")).toString());
        }
        if (m.has("sticker_id")) {
            att.put("attach1_type", "sticker");
            att.put("attach1", Long.toString(m.getLong("sticker_id")));
        }
        List<Object> u = new ArrayList<>();
        u.add(code);
        u.add(m.getLong("id"));
        u.add(flags);
        u.add(peerOf(viewer, m));
        u.add(m.optLong("date"));
        u.add(m.optString("text"));
        u.add(extra);
        u.add(att);
        u.add(m.optLong("random_id"));
        u.add(m.optInt("conversation_message_id"));
        u.add(m.optLong("update_time"));
        return u;
    }

    private static final java.util.regex.Pattern ATTACHMENT =
            java.util.regex.Pattern.compile("^([a-z_]+?)(-?\\d+)_(\\d+)(?:_(\\w+))?$");

    /**
     * Splits an attachment string such as "photo5_12", "doc-3_4_key" or "audio_message5_3" into
     * {type, owner_id, id, access_key or null}; null when it is not of that form.
     */
    public static String[] splitAttachment(String s) {
        java.util.regex.Matcher m = ATTACHMENT.matcher(s.trim());
        if (!m.matches())
            return null;
        return new String[] { m.group(1), m.group(2), m.group(3), m.group(4) };
    }

    /**
     * For tests: another user writes to an account (or to a chat they are in). The message is
     * stored and the recipients' long polls get it at once.
     */
    public synchronized JSONObject incomingMessage(long fromUserId, long toPeerId, String text) {
        return addMessage(fromUserId, toPeerId, text, null, null, null, null);
    }

    /** For tests: a user starts typing to a peer (update 63 to the other participants). */
    public synchronized void typing(long userId, long peer) {
        for (long p : participantsOf(userId, peer))
            if (p != userId)
                event(p, 63, isChat(peer) ? peer : userId, new JSONArray().put(userId), 1, now());
    }

    /** For tests: a user reads their conversation with peer up to its newest message. */
    public synchronized void readBy(long userId, long peer) {
        List<JSONObject> h = history(userId, peer);
        if (!h.isEmpty())
            markRead(userId, h.get(h.size() - 1), true);
    }

    /** The participants of the conversation between viewer and peer. */
    public synchronized List<Long> participantsOf(long viewer, long peer) {
        List<Long> out = new ArrayList<>();
        if (isChat(peer)) {
            JSONObject c = chat(peer - CHAT_BASE);
            if (c != null)
                out.addAll(ids(c.optJSONArray("members")));
        } else {
            out.add(viewer);
            out.add(peer);
        }
        return out;
    }
}
