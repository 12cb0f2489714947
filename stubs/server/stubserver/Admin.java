// Stand-in of the social network's server: the admin.* methods of the app's admin panel.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The panel (AdminActivity) lists {title, value} items. The server's admins are the user ids of
 * table "admins" (seed-admin.json); account.getProfileInfo tells the client with is_admin, and
 * everyone else gets error 15 here.
 */
final class Admin {
    private Admin() {
    }

    static void register(Registry r) {
        r.add("admin.stats", Admin::stats);
        r.add("admin.users", Admin::users);
        r.add("admin.commands", Admin::commands);
    }

    static boolean isAdmin(Store s, long uid) {
        return !s.where("admins", a -> a.optLong("user_id") == uid).isEmpty();
    }

    private static void needAdmin(Request r) throws ApiError {
        if (!isAdmin(r.store, r.userId()))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: the admin panel is for the server's admins");
    }

    private static JSONObject item(String title, Object value) {
        return Json.o("title", title, "value", String.valueOf(value));
    }

    private static JSONObject answer(Request r, List<JSONObject> all) throws ApiError {
        return Json.list(all.size(), Json.arr(r.page(all, 100)));
    }

    /** The size of each table people fill, and who is online now. */
    private static Object stats(Request r) throws ApiError {
        needAdmin(r);
        Store s = r.store;
        List<JSONObject> all = new ArrayList<>();
        int online = 0;
        for (JSONObject u : s.table("users"))
            if (s.isOnline(u.optLong("id")))
                online++;
        all.add(item("users", s.table("users").size()));
        all.add(item("online", online));
        for (String t : new String[] { "groups", "messages", "chats", "wall", "comments", "photos", "videos", "audio", "docs",
                "stories", "market", "topics", "reports" })
            all.add(item(t, s.table(t).size()));
        return answer(r, all);
    }

    /** Every account with its state: deactivated, online, or when it was last seen. */
    private static Object users(Request r) throws ApiError {
        needAdmin(r);
        Store s = r.store;
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject u : s.table("users")) {
            long id = u.optLong("id");
            String state = u.has("deactivated") ? u.optString("deactivated")
                    : s.isOnline(id) ? "online" : "last seen " + java.time.Instant.ofEpochSecond(u.optLong("last_seen", s.started));
            all.add(item(u.optString("first_name") + " " + u.optString("last_name") + " (id" + id + ")", state));
        }
        return answer(r, all);
    }

    /** The complaints waiting for an admin (table "reports"), newest first. */
    private static Object commands(Request r) throws ApiError {
        needAdmin(r);
        List<JSONObject> reports = new ArrayList<>(r.store.table("reports"));
        Content.newestFirst(reports, "date");
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject rep : reports) {
            String what = rep.optString("type") + " " + (rep.has("owner_id") ? rep.optLong("owner_id") + "_" + rep.optLong("item_id")
                    : rep.has("user_id") ? "id" + rep.optLong("user_id") : rep.has("message_id") ? "message " + rep.optLong("message_id")
                    : rep.optString("ad_data", ""));
            all.add(item(what, "from id" + rep.optLong("reporter_id", rep.optLong("from_id")) + ", reason " + rep.opt("reason")));
        }
        return answer(r, all);
    }
}
