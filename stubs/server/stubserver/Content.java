// Stand-in of the social network's server: helpers shared by the content domains (wall, photos, video, audio, docs, notes, polls, fave).
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ids in "owner_id" + "_" + "id" form, who may change an owner's content, the privacy values the
 * client sends as text, the "attachments" parameter, the extended answer's profiles and groups,
 * and the complaints table every *.report method writes to.
 */
final class Content {
    private Content() {
    }

    /** "5_3", "-1_6" or "5_3_accesskey" as {owner_id, id}; null when malformed. */
    static long[] pair(String s) {
        if (s == null)
            return null;
        String[] p = s.trim().split("_");
        if (p.length < 2)
            return null;
        try {
            return new long[] { Long.parseLong(p[0]), Long.parseLong(p[1]) };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The "owner_id_id" items of a comma list parameter; malformed items give error 100. */
    static List<long[]> pairs(Request r, String name) throws ApiError {
        List<long[]> out = new ArrayList<>();
        for (String s : r.strs(name)) {
            long[] p = pair(s);
            if (p == null)
                throw ApiError.param(name);
            out.add(p);
        }
        return out;
    }

    /** The owner a request names by owner_id (else group_id as -id, else the token's account). */
    static long owner(Request r) throws ApiError {
        if (r.has("owner_id"))
            return r.lng("owner_id");
        if (r.has("group_id"))
            return -Math.abs(r.lng("group_id"));
        return r.actorId();
    }

    /** Error 100 for an owner the store doesn't know; error 18 for a deleted page. */
    static JSONObject needOwner(Request r, long ownerId) throws ApiError {
        JSONObject o = r.store.owner(ownerId);
        if (o == null)
            throw ApiError.param("owner_id");
        if (o.has("deactivated"))
            throw new ApiError(ApiError.DELETED, "User was deleted or banned");
        return o;
    }

    /** Whether the token's account may change the owner's content: the owner, or a community's manager. */
    static boolean canManage(Request r, long ownerId) {
        long me = r.actorId();
        if (me == ownerId)
            return true;
        return ownerId < 0 && me > 0 && r.store.isAdmin(-ownerId, me);
    }

    static void needManage(Request r, long ownerId) throws ApiError {
        if (!canManage(r, ownerId))
            throw ApiError.denied("no rights to change the content of " + ownerId);
    }

    /**
     * Whether the viewer may see content of a closed community or of a user who blacklisted them.
     */
    static boolean canSee(Request r, long ownerId) {
        long me = r.actorId();
        if (ownerId < 0) {
            JSONObject g = r.store.group(-ownerId);
            return g == null || g.optInt("is_closed") == 0 || me == ownerId || r.store.isMember(-ownerId, me)
                    || r.store.isAdmin(-ownerId, me);
        }
        return !Json.blacklisted(r.store, ownerId, me);
    }

    static void needSee(Request r, long ownerId) throws ApiError {
        if (!canSee(r, ownerId))
            throw ApiError.denied(ownerId < 0 ? "this content is available only for community members" : "user hid the content");
    }

    // ------------------------------------------------------------------ privacy

    private static final Set<String> CATEGORIES = new java.util.HashSet<>(java.util.Arrays.asList(
            "all", "friends", "friends_of_friends", "friends_of_friends_only", "only_me", "nobody"));

    /**
     * The privacy object of a value as the client sends it: comma-separated tokens of a category,
     * "listN" / "-listN" friend lists and "N" / "-N" owners (a leading "-" excludes).
     */
    static JSONObject privacy(String value) {
        String category = null;
        JSONArray allowedLists = new JSONArray(), excludedLists = new JSONArray();
        JSONArray allowedOwners = new JSONArray(), excludedOwners = new JSONArray();
        if (value != null)
            for (String t : value.split(",")) {
                t = t.trim();
                if (t.isEmpty())
                    continue;
                if (CATEGORIES.contains(t))
                    category = t;
                else if (t.startsWith("-list"))
                    excludedLists.put(num(t.substring(5)));
                else if (t.startsWith("list"))
                    allowedLists.put(num(t.substring(4)));
                else if (t.startsWith("-"))
                    excludedOwners.put(num(t.substring(1)));
                else if (!t.equals("true") && !t.equals("false"))
                    allowedOwners.put(num(t));
            }
        if (category == null && allowedLists.length() == 0 && allowedOwners.length() == 0)
            category = "all";
        JSONObject p = Json.o("category", category);
        if (allowedLists.length() > 0 || excludedLists.length() > 0)
            Json.put(p, "lists", Json.o("allowed", allowedLists, "excluded", excludedLists));
        if (allowedOwners.length() > 0 || excludedOwners.length() > 0)
            Json.put(p, "owners", Json.o("allowed", allowedOwners, "excluded", excludedOwners));
        return p;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether a viewer passes an owner's privacy value (text as stored). */
    static boolean allows(Store s, long ownerId, long viewer, String value) {
        if (viewer == ownerId || value == null || value.isEmpty())
            return true;
        if (ownerId < 0)
            return !value.contains("only_me") && !value.contains("nobody") || s.isAdmin(-ownerId, viewer);
        JSONObject p = privacy(value);
        JSONObject owners = p.optJSONObject("owners");
        if (owners != null && Store.contains(owners.optJSONArray("excluded"), viewer))
            return false;
        if (owners != null && Store.contains(owners.optJSONArray("allowed"), viewer))
            return true;
        JSONObject lists = p.optJSONObject("lists");
        if (lists != null)
            for (JSONObject l : s.where("friend_lists", l -> l.optLong("owner_id") == ownerId))
                if (Store.contains(l.optJSONArray("user_ids"), viewer)) {
                    if (Store.contains(lists.optJSONArray("excluded"), l.optLong("id")))
                        return false;
                    if (Store.contains(lists.optJSONArray("allowed"), l.optLong("id")))
                        return true;
                }
        String c = p.optString("category", "");
        switch (c) {
            case "all":
                return true;
            case "friends":
                return s.areFriends(ownerId, viewer);
            case "friends_of_friends": case "friends_of_friends_only":
                if (s.areFriends(ownerId, viewer))
                    return c.equals("friends_of_friends");
                for (long f : s.friendIds(ownerId))
                    if (s.areFriends(f, viewer))
                        return true;
                return false;
            default:
                return false;
        }
    }

    // ------------------------------------------------------------------ attachments

    /**
     * The "attachments" parameter as stored refs: "photo5_3"-style items stay text; web addresses
     * become link objects. Refs of objects that don't exist give error 100.
     */
    static JSONArray attachments(Request r, String name) throws ApiError {
        JSONArray out = new JSONArray();
        for (String a : r.strs(name)) {
            if (a.startsWith("http://") || a.startsWith("https://")) {
                out.put(Json.o("type", "link", "link", link(r, a)));
                continue;
            }
            String[] p = Store.splitAttachment(a);
            if (p == null || Json.attachment(r, p[0], Long.parseLong(p[1]), Long.parseLong(p[2])) == null)
                throw ApiError.param(name + ": " + a);
            out.put(a);
        }
        return out;
    }

    /** A link attachment of an address: its host as the title, the path as the description. */
    static JSONObject link(Request r, String url) {
        String host = url.replaceFirst("^https?://", "");
        String path = "";
        int slash = host.indexOf('/');
        if (slash >= 0) {
            path = host.substring(slash);
            host = host.substring(0, slash);
        }
        return Json.o("url", url, "title", host, "description", path, "caption", host, "is_external", 1);
    }

    // ------------------------------------------------------------------ answers

    /** The fields profiles and groups of an extended answer carry unless fields names others. */
    static Set<String> ownerFields(Request r) {
        Set<String> f = new LinkedHashSet<>(r.fields());
        if (f.isEmpty())
            f.addAll(java.util.Arrays.asList("photo_50", "photo_100", "online", "sex", "screen_name"));
        return f;
    }

    /** {"count", "items"} plus, when extended, the profiles and groups of the owner ids. */
    static JSONObject list(Request r, int count, JSONArray items, Collection<Long> ownerIds) {
        JSONObject resp = Json.list(count, items);
        if (r.bool("extended"))
            Json.owners(r, ownerIds, ownerFields(r), resp);
        return resp;
    }

    /** Case-insensitive: every word of q occurs in one of the texts. */
    static boolean matches(String q, String... texts) {
        if (q == null || q.trim().isEmpty())
            return true;
        StringBuilder all = new StringBuilder();
        for (String t : texts)
            if (t != null)
                all.append(t.toLowerCase(Locale.ROOT)).append(' ');
        for (String w : q.toLowerCase(Locale.ROOT).trim().split("\\s+"))
            if (all.indexOf(w) < 0)
                return false;
        return true;
    }

    /** Sorts rows newest first by a date field (ties: larger id first). */
    static void newestFirst(List<JSONObject> rows, String field) {
        rows.sort((a, b) -> {
            int c = Long.compare(b.optLong(field), a.optLong(field));
            return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
        });
    }

    /**
     * A complaint (photos.report, wall.reportPost, video.reportComment, ...): kept in table
     * "reports" for the moderators; the object must exist.
     */
    static Object report(Request r, String type, long ownerId, long itemId, JSONObject item) throws ApiError {
        if (item == null)
            throw ApiError.notFound(type + ownerId + "_" + itemId);
        r.store.insert("reports", Json.o("reporter_id", r.userId(), "type", type, "owner_id", ownerId, "item_id", itemId,
                "reason", r.intOr("reason", 0), "comment", r.str("comment"), "date", r.store.now()));
        return 1;
    }

    /** The owner ids a list of built objects mentions (owner_id, from_id, user_id fields). */
    static Set<Long> ownerIdsOf(JSONArray items) {
        Set<Long> ids = new LinkedHashSet<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null)
                continue;
            for (String f : new String[] { "owner_id", "from_id", "source_id", "signer_id", "user_id", "to_id" })
                if (o.optLong(f) != 0)
                    ids.add(o.optLong(f));
            JSONArray copies = o.optJSONArray("copy_history");
            if (copies != null)
                ids.addAll(ownerIdsOf(copies));
        }
        return ids;
    }
}
