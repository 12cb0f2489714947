// Stand-in of the social network's server: the stats.* methods.
package stubserver;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group statistics are computed from the "group_visits" table (group_id, user_id, date, views),
 * one entry per day of the asked range, newest first.
 */
final class Stats {
    private Stats() {
    }

    static void register(Registry r) {
        r.add("stats.get", Stats::get);
        r.add("stats.trackEvents", Stats::trackEvents);
    }

    private static Object get(Request r) throws ApiError {
        long gid = r.lng("group_id");
        if (!r.store.isAdmin(gid, r.userId()))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: no access to statistics of this group");
        long to = r.longOr("timestamp_to", r.store.now());
        long from = r.longOr("timestamp_from", to - 7 * 86400);
        JSONArray out = new JSONArray();
        // newest day first, as the real method answers (the client reverses the list for its charts)
        long first = from - Math.floorMod(from, 86400);
        for (long day = first + (to - first) / 86400 * 86400; day >= first; day -= 86400) {
            final long start = day;
            int views = 0;
            Set<Long> visitors = new HashSet<>();
            Map<String, Integer> sex = new TreeMap<>(), age = new TreeMap<>();
            for (JSONObject v : r.store.where("group_visits", v -> v.optLong("group_id") == gid
                    && v.optLong("date") >= start && v.optLong("date") < start + 86400)) {
                views += v.optInt("views", 1);
                if (!visitors.add(v.optLong("user_id")))
                    continue;
                JSONObject u = r.store.user(v.optLong("user_id"));
                if (u == null)
                    continue;
                sex.merge(u.optInt("sex") == 1 ? "f" : "m", 1, Integer::sum);
                int a = Users.age(u.optString("bdate", null));
                if (a >= 0)
                    age.merge(a < 18 ? "12-18" : a < 21 ? "18-21" : a < 24 ? "21-24" : a < 27 ? "24-27" : a < 30 ? "27-30" : a < 35 ? "30-35" : a < 45 ? "35-45" : "45-100", 1, Integer::sum);
            }
            out.put(Json.o("period_from", day, "period_to", day + 86400,
                    "visitors", Json.o("views", views, "visitors", visitors.size(), "sex", values(sex), "age", values(age))));
        }
        return out;
    }

    private static JSONArray values(Map<String, Integer> m) {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Integer> e : m.entrySet())
            a.put(Json.o("value", e.getKey(), "count", e.getValue()));
        return a;
    }

    private static Object trackEvents(Request r) throws ApiError {
        JSONArray events;
        try {
            events = new JSONArray(r.need("events"));
        } catch (org.json.JSONException e) {
            throw ApiError.param("events");
        }
        for (int i = 0; i < events.length(); i++)
            r.store.insert("tracked_events", Json.o("user_id", r.actorId(), "event", events.opt(i), "date", r.store.now()));
        return 1;
    }
}
