// Stand-in of the social network's server: the friends.* methods.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Friendship is mutual and kept in the store; a pending request (table friend_requests) makes
 * its sender a follower of its receiver until it is accepted or deleted.
 */
final class Friends {
    private Friends() {
    }

    static void register(Registry r) {
        r.add("friends.get", Friends::get);
        r.add("friends.getOnline", Friends::getOnline);
        r.add("friends.getMutual", Friends::getMutual);
        r.add("friends.getRequests", Friends::getRequests);
        r.add("friends.getSuggestions", Friends::getSuggestions);
        r.add("friends.add", Friends::add);
        r.add("friends.delete", Friends::delete);
        r.add("friends.areFriends", Friends::areFriends);
        r.add("friends.getLists", Friends::getLists);
        r.add("friends.edit", Friends::edit);
    }

    private static long user(Request r) throws ApiError {
        long uid = r.longOr("user_id", r.userId());
        if (r.store.user(uid) == null)
            throw new ApiError(ApiError.INVALID_USER, "Invalid user id");
        return uid;
    }

    /** Friends sorted by first and last name. */
    private static List<Long> sorted(Request r, Iterable<Long> ids) {
        List<Long> out = new ArrayList<>();
        for (long id : ids)
            if (r.store.user(id) != null)
                out.add(id);
        out.sort((a, b) -> {
            JSONObject x = r.store.user(a), y = r.store.user(b);
            int c = x.optString("first_name").compareToIgnoreCase(y.optString("first_name"));
            return c != 0 ? c : x.optString("last_name").compareToIgnoreCase(y.optString("last_name"));
        });
        return out;
    }

    private static Object get(Request r) throws ApiError {
        long uid = user(r);
        List<Long> ids = sorted(r, r.store.friendIds(uid));
        if (r.has("list_id")) {
            if (uid != r.userId())
                throw ApiError.denied("friend lists of another user");
            JSONObject list = r.store.get("friend_lists", r.lng("list_id"));
            if (list == null || list.optLong("owner_id") != uid)
                throw ApiError.param("list_id");
            ids.removeIf(id -> !Store.contains(list.optJSONArray("user_ids"), id));
        }
        if ("random".equals(r.str("order")))
            java.util.Collections.shuffle(ids);
        return Users.userList(r, ids, 5000);
    }

    private static Object getOnline(Request r) throws ApiError {
        JSONArray out = new JSONArray();
        for (long id : sorted(r, r.store.friendIds(user(r))))
            if (r.store.isOnline(id))
                out.put(id);
        return out;
    }

    private static Object getMutual(Request r) throws ApiError {
        long source = r.longOr("source_uid", r.userId());
        long target = r.lng("target_uid");
        return Json.arr(Json.mutual(r.store, source, target));
    }

    private static Object getRequests(Request r) throws ApiError {
        long me = r.userId();
        boolean out = r.intOr("out", 0) == 1;
        boolean suggested = r.bool("suggested");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject q : r.store.table("friend_requests")) {
            if (out ? q.optLong("from_id") != me : q.optLong("to_id") != me)
                continue;
            if (suggested != q.optBoolean("suggested"))
                continue;
            list.add(q);
        }
        list.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        JSONArray items = new JSONArray();
        for (JSONObject q : r.page(list, 100)) {
            long other = out ? q.optLong("to_id") : q.optLong("from_id");
            if (r.bool("extended") || r.bool("need_mutual")) {
                List<Long> mutual = Json.mutual(r.store, me, other);
                items.put(Json.o("user_id", other, "message", q.has("message") ? q.optString("message") : null,
                        "mutual", Json.o("count", mutual.size(), "users", Json.arr(mutual))));
            } else {
                items.put(other);
            }
        }
        return Json.list(list.size(), items);
    }

    private static Object getSuggestions(Request r) throws ApiError {
        long me = r.userId();
        Set<Long> cand = new LinkedHashSet<>();
        for (long f : r.store.friendIds(me))
            for (long ff : r.store.friendIds(f))
                if (ff != me && !r.store.areFriends(me, ff) && r.store.friendRequest(me, ff) == null)
                    cand.add(ff);
        List<Long> ids = new ArrayList<>(cand);
        ids.sort((a, b) -> Integer.compare(Json.mutual(r.store, me, b).size(), Json.mutual(r.store, me, a).size()));
        List<Long> page = r.page(ids, 500);
        return Json.list(ids.size(), Json.users(r, page, r.fields()));
    }

    /** 1 request sent, 2 request accepted (now friends), 4 request sent again. */
    private static Object add(Request r) throws ApiError {
        long me = r.userId();
        long uid = r.lng("user_id");
        JSONObject u = r.store.user(uid);
        if (u == null || u.has("deactivated"))
            throw ApiError.param("user_id");
        if (uid == me)
            throw new ApiError(174, "Cannot add user himself as friend");
        if (Json.blacklisted(r.store, uid, me))
            throw new ApiError(176, "Cannot add this user to friends as they have put you on their blacklist");
        if (r.store.areFriends(me, uid))
            throw new ApiError(177, "Cannot add this user to friends: already friends");
        JSONObject incoming = r.store.friendRequest(uid, me);
        if (incoming != null) {
            r.store.remove("friend_requests", incoming);
            r.store.addFriends(me, uid);
            r.store.insert("notifications", Json.o("to_id", uid, "type", "friend_accepted", "date", r.store.now(),
                    "feedback", Json.o("count", 1, "items", new JSONArray().put(Json.o("from_id", me)))));
            return 2;
        }
        JSONObject outgoing = r.store.friendRequest(me, uid);
        if (outgoing != null) {
            Json.put(outgoing, "message", r.str("text"));
            return 4;
        }
        r.store.insert("friend_requests", Json.o("from_id", me, "to_id", uid, "message", r.str("text"), "date", r.store.now()));
        r.store.insert("notifications", Json.o("to_id", uid, "type", "follow", "date", r.store.now(),
                "feedback", Json.o("count", 1, "items", new JSONArray().put(Json.o("from_id", me)))));
        return 1;
    }

    private static Object delete(Request r) throws ApiError {
        long me = r.userId();
        long uid = r.lng("user_id");
        if (r.store.areFriends(me, uid)) {
            r.store.removeFriends(me, uid);
            // the former friend stays subscribed, as a follower
            r.store.insert("friend_requests", Json.o("from_id", uid, "to_id", me, "date", r.store.now()));
            return Json.o("success", 1, "friend_deleted", 1);
        }
        JSONObject out = r.store.friendRequest(me, uid);
        if (out != null) {
            r.store.remove("friend_requests", out);
            return Json.o("success", 1, "out_request_deleted", 1);
        }
        JSONObject in = r.store.friendRequest(uid, me);
        if (in != null) {
            r.store.remove("friend_requests", in);
            return Json.o("success", 1, in.optBoolean("suggested") ? "suggestion_deleted" : "in_request_deleted", 1);
        }
        throw ApiError.param("user_id");
    }

    private static Object areFriends(Request r) throws ApiError {
        long me = r.userId();
        JSONArray out = new JSONArray();
        for (long id : r.longs("user_ids")) {
            JSONObject o = Json.o("user_id", id, "friend_status", r.store.friendStatus(me, id));
            if (r.bool("need_sign"))
                Json.put(o, "sign", Integer.toHexString((me + "_" + id + "_" + r.store.friendStatus(me, id) + r.store.secret).hashCode()));
            out.put(o);
        }
        return out;
    }

    private static Object getLists(Request r) throws ApiError {
        long uid = r.longOr("user_id", r.userId());
        if (uid != r.userId())
            throw ApiError.denied("friend lists of another user");
        JSONArray items = new JSONArray();
        for (JSONObject l : r.store.where("friend_lists", l -> l.optLong("owner_id") == uid))
            if (r.bool("return_system") || !l.optBoolean("system"))
                items.put(Json.o("id", l.optLong("id"), "name", l.optString("name")));
        return Json.list(items.length(), items);
    }

    private static Object edit(Request r) throws ApiError {
        long me = r.userId();
        long uid = r.lng("user_id");
        if (!r.store.areFriends(me, uid))
            throw ApiError.param("user_id");
        List<Long> lists = r.longs("list_ids");
        for (JSONObject l : r.store.where("friend_lists", l -> l.optLong("owner_id") == me)) {
            if (lists.contains(l.optLong("id")))
                Store.addTo(l, "user_ids", uid);
            else
                Store.removeFrom(l, "user_ids", uid);
        }
        return 1;
    }
}
