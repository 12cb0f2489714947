// Stand-in of the social network's server: the users.* and utils.* methods.
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Users {
    private Users() {
    }

    static void register(Registry r) {
        r.add("users.get", Users::get);
        r.add("users.getFollowers", Users::getFollowers);
        r.add("users.getSubscriptions", Users::getSubscriptions);
        r.add("users.search", Users::search);
        r.add("users.report", Users::report);
        r.add("utils.getServerTime", req -> req.store.now());
        r.add("utils.resolveScreenName", Users::resolveScreenName);
    }

    private static Object get(Request r) throws ApiError {
        Set<Long> ids = new LinkedHashSet<>();
        List<String> names = r.strs("user_ids");
        if (names.isEmpty() && r.has("user_id"))
            names.add(r.need("user_id"));
        if (names.isEmpty()) {
            if (r.actorId() > 0)
                ids.add(r.actorId());
        }
        for (String n : names) {
            if (n.matches("-?\\d+")) {
                ids.add(Long.parseLong(n));
            } else {
                JSONObject u = r.store.byScreenName(n);
                if (u != null && r.store.user(u.optLong("id")) == u)
                    ids.add(u.optLong("id"));
            }
        }
        return Json.users(r, ids, r.fields());
    }

    /** A user list answer: ids, or user objects when fields were asked for. */
    static JSONObject userList(Request r, List<Long> all, int defCount) throws ApiError {
        List<Long> page = r.page(all, defCount);
        return Json.list(all.size(), r.has("fields") ? Json.users(r, page, r.fields()) : Json.arr(page));
    }

    private static Object getFollowers(Request r) throws ApiError {
        long uid = r.longOr("user_id", r.userId());
        if (r.store.user(uid) == null)
            throw new ApiError(ApiError.INVALID_USER, "Invalid user id");
        return userList(r, r.store.followerIds(uid), 100);
    }

    private static Object getSubscriptions(Request r) throws ApiError {
        long uid = r.longOr("user_id", r.userId());
        List<Long> users = new ArrayList<>();
        for (JSONObject q : r.store.table("friend_requests"))
            if (q.optLong("from_id") == uid)
                users.add(q.optLong("to_id"));
        List<Long> groups = new ArrayList<>();
        for (JSONObject g : r.store.table("groups"))
            if ("page".equals(g.optString("type")) && Store.contains(g.optJSONArray("members"), uid))
                groups.add(g.optLong("id"));
        if (r.bool("extended")) {
            List<Object> all = new ArrayList<>();
            for (long id : users)
                all.add(Json.user(r, r.store.user(id), r.fields()));
            for (long id : groups)
                all.add(Json.group(r, r.store.group(id), r.fields()));
            List<Object> page = r.page(all, 20);
            return Json.list(all.size(), Json.arr(page));
        }
        return Json.o("users", Json.list(users.size(), Json.arr(users)), "groups", Json.list(groups.size(), Json.arr(groups)));
    }

    /** The age of a "D.M.YYYY" birth date, or -1 without a year. */
    static int age(String bdate) {
        String[] p = bdate == null ? new String[0] : bdate.split("\\.");
        if (p.length != 3)
            return -1;
        LocalDate b = LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0]));
        return java.time.Period.between(b, LocalDate.now()).getYears();
    }

    private static Object search(Request r) throws ApiError {
        String q = r.strOr("q", "").toLowerCase().trim();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject u : r.store.table("users")) {
            long id = u.optLong("id");
            if (id == r.actorId() || u.has("deactivated"))
                continue;
            String name = (u.optString("first_name") + " " + u.optString("last_name") + " " + u.optString("screen_name")).toLowerCase();
            boolean ok = true;
            for (String w : q.split("\\s+"))
                ok &= w.isEmpty() || name.contains(w);
            JSONObject city = u.optJSONObject("city"), country = u.optJSONObject("country");
            if (r.has("city") && r.lng("city") != 0 && (city == null || city.optLong("id") != r.lng("city")))
                ok = false;
            if (r.has("country") && r.lng("country") != 0 && (country == null || country.optLong("id") != r.lng("country")))
                ok = false;
            if (r.has("sex") && r.lng("sex") != 0 && u.optInt("sex") != r.lng("sex"))
                ok = false;
            if (r.has("status") && r.lng("status") != 0 && u.optInt("relation") != r.lng("status"))
                ok = false;
            if (r.bool("online") && !r.store.isOnline(id))
                ok = false;
            if (r.has("hometown") && !u.optString("home_town").toLowerCase().contains(r.need("hometown").toLowerCase()))
                ok = false;
            if (r.has("group_id") && !r.store.isMember(r.lng("group_id"), id))
                ok = false;
            String[] b = u.optString("bdate", "").split("\\.");
            if (r.has("birth_day") && r.lng("birth_day") != 0 && (b.length < 2 || Integer.parseInt(b[0]) != r.lng("birth_day")))
                ok = false;
            if (r.has("birth_month") && r.lng("birth_month") != 0 && (b.length < 2 || Integer.parseInt(b[1]) != r.lng("birth_month")))
                ok = false;
            if (r.has("birth_year") && r.lng("birth_year") != 0 && (b.length < 3 || Integer.parseInt(b[2]) != r.lng("birth_year")))
                ok = false;
            int age = age(u.optString("bdate", null));
            if (r.has("age_from") && r.lng("age_from") != 0 && (age < 0 || age < r.lng("age_from")))
                ok = false;
            if (r.has("age_to") && r.lng("age_to") != 0 && (age < 0 || age > r.lng("age_to")))
                ok = false;
            if (r.has("university") && r.lng("university") != 0 && u.optLong("university") != r.lng("university"))
                ok = false;
            if (ok)
                found.add(u);
        }
        // sort 1 is by registration (newest id first), else friends of friends come first
        long me = r.actorId();
        if (r.intOr("sort", 0) == 1)
            found.sort((a, b2) -> Long.compare(b2.optLong("id"), a.optLong("id")));
        else
            found.sort((a, b2) -> Integer.compare(Json.mutual(r.store, me, b2.optLong("id")).size(), Json.mutual(r.store, me, a.optLong("id")).size()));
        JSONArray items = new JSONArray();
        for (JSONObject u : r.page(found, 20))
            items.put(Json.user(r, u, r.fields()));
        return Json.list(found.size(), items);
    }

    private static Object report(Request r) throws ApiError {
        long uid = r.lng("user_id");
        if (r.store.user(uid) == null)
            throw new ApiError(ApiError.INVALID_USER, "Invalid user id");
        r.store.insert("reports", Json.o("type", "user", "user_id", uid, "reason", r.strOr("type", "spam"),
                "comment", r.str("comment"), "from_id", r.actorId(), "date", r.store.now()));
        return 1;
    }

    private static Object resolveScreenName(Request r) throws ApiError {
        String name = r.need("screen_name").replaceAll("^.*/", "");
        JSONObject o = r.store.byScreenName(name);
        if (o == null)
            return new JSONArray();
        boolean user = r.store.user(o.optLong("id")) == o;
        return Json.o("type", user ? "user" : o.optString("type", "group"), "object_id", o.optLong("id"));
    }
}
