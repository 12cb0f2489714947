// Stand-in of the social network's server: the account.* methods.
package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Account {
    private Account() {
    }

    static void register(Registry r) {
        r.add("account.getCounters", Account::getCounters);
        r.add("account.setOnline", req -> {
            req.store.setOnline(req.userId());
            return 1;
        });
        r.add("account.setOffline", req -> {
            req.store.setOffline(req.userId());
            return 1;
        });
        r.add("account.getBanned", Account::getBanned);
        r.add("account.ban", req -> ban(req, true));
        r.add("account.unban", req -> ban(req, false));
        r.add("account.getProfileInfo", Account::getProfileInfo);
        r.add("account.saveProfileInfo", Account::saveProfileInfo);
        r.add("account.getPrivacySettings", Account::getPrivacySettings);
        r.add("account.setPrivacy", Account::setPrivacy);
        r.add("account.registerDevice", Account::registerDevice);
        r.add("account.unregisterDevice", Account::unregisterDevice);
        r.add("account.changePassword", Account::changePassword);
    }

    private static JSONObject me(Request r) throws ApiError {
        JSONObject u = r.store.user(r.userId());
        if (u == null)
            throw new ApiError(ApiError.AUTH, "User authorization failed: no such user");
        return u;
    }

    /** Only counters above zero are listed, as the API does. */
    private static Object getCounters(Request r) throws ApiError {
        long me = r.userId();
        int unread = 0;
        for (JSONObject m : Messages.lastMessages(r))
            if (r.store.unread(me, Store.peerOf(me, m)) > 0)
                unread++;
        int invites = r.store.where("groups", g -> Store.contains(g.optJSONArray("invited"), me)).size();
        // the same entries notifications.get lists, so the counter matches the feed
        int notifications = Notifications.unseen(r, me);
        JSONObject c = new JSONObject();
        if (!r.store.followerIds(me).isEmpty())
            Json.put(c, "friends", r.store.followerIds(me).size());
        if (unread > 0)
            Json.put(c, "messages", unread);
        if (invites > 0)
            Json.put(c, "groups", invites);
        if (notifications > 0)
            Json.put(c, "notifications", notifications);
        return c;
    }

    private static Object getBanned(Request r) throws ApiError {
        List<Long> ids = Store.ids(me(r).optJSONArray("banned"));
        List<Long> page = r.page(ids, 20);
        JSONObject resp = Json.o("count", ids.size(), "items", Json.arr(page));
        return Json.owners(r, page, Messages.fieldsOr(r, "photo_50,photo_100,online"), resp);
    }

    private static Object ban(Request r, boolean ban) throws ApiError {
        long id = r.lng("owner_id");
        if (r.store.owner(id) == null || id == r.userId())
            throw ApiError.param("owner_id");
        JSONObject u = me(r);
        if (ban && Store.contains(u.optJSONArray("banned"), id))
            throw new ApiError(15, "Access denied: user already blacklisted");
        if (ban) {
            Store.addTo(u, "banned", id);
            if (id > 0)
                r.store.removeFriends(r.userId(), id);
        } else if (!Store.removeFrom(u, "banned", id)) {
            throw new ApiError(15, "Access denied: not in the black list");
        }
        return 1;
    }

    private static Object getProfileInfo(Request r) throws ApiError {
        JSONObject u = me(r);
        JSONObject p = Json.o("id", u.optLong("id"), "first_name", u.optString("first_name"), "last_name", u.optString("last_name"),
                "maiden_name", u.optString("maiden_name", ""), "screen_name", u.optString("screen_name", "id" + u.optLong("id")),
                "sex", u.optInt("sex"), "bdate", u.optString("bdate", ""), "bdate_visibility", u.optInt("bdate_visibility", 1),
                "home_town", u.optString("home_town", ""), "relation", u.optInt("relation"), "status", u.optString("status", ""),
                "phone", u.optString("phone", ""), "city", u.optJSONObject("city"), "country", u.optJSONObject("country"),
                "name_request", u.optJSONObject("name_request"),
                "is_admin", Admin.isAdmin(r.store, u.optLong("id")) ? 1 : 0);
        if (u.has("relation_partner_id")) {
            JSONObject partner = r.store.user(u.optLong("relation_partner_id"));
            if (partner != null)
                Json.put(p, "relation_partner", Json.o("id", partner.optLong("id"), "first_name", partner.optString("first_name"),
                        "last_name", partner.optString("last_name")));
        }
        return p;
    }

    private static Object saveProfileInfo(Request r) throws ApiError {
        JSONObject u = me(r);
        if (r.has("cancel_request_id")) {
            JSONObject req = u.optJSONObject("name_request");
            if (req == null || req.optLong("id") != r.lng("cancel_request_id"))
                throw ApiError.param("cancel_request_id");
            u.remove("name_request");
            return Json.o("changed", 1);
        }
        for (String f : new String[] { "first_name", "last_name", "maiden_name", "bdate", "home_town" })
            if (r.params.containsKey(f))
                Json.put(u, f, r.params.get(f));
        for (String f : new String[] { "sex", "relation", "bdate_visibility" })
            if (r.has(f))
                Json.put(u, f, r.intOr(f, 0));
        if (r.has("relation_partner_id")) {
            if (r.lng("relation_partner_id") == 0)
                u.remove("relation_partner_id");
            else if (r.store.user(r.lng("relation_partner_id")) == null)
                throw ApiError.param("relation_partner_id");
            else
                Json.put(u, "relation_partner_id", r.lng("relation_partner_id"));
        }
        if (r.has("country_id"))
            Json.put(u, "country", place(r, "countries", r.lng("country_id")));
        if (r.has("city_id"))
            Json.put(u, "city", place(r, "cities", r.lng("city_id")));
        return Json.o("changed", 1);
    }

    /** {id, title} of a seeded city or country ("cities" / "countries" tables). */
    private static JSONObject place(Request r, String table, long id) throws ApiError {
        if (id == 0)
            return null;
        JSONObject p = r.store.get(table, id);
        if (p == null)
            throw ApiError.param(table.equals("cities") ? "city_id" : "country_id");
        return Json.o("id", id, "title", p.optString("title"));
    }

    // ------------------------------------------------------------------ privacy

    /** key, title, section, type, categories ("some": the friends and lists chosen in the value) */
    private static final String[][] PRIVACY = {
            { "photos_with", "Who can see photos I'm tagged in", "page", "list", "all,friends,friends_of_friends,only_me,some" },
            { "photos_saved", "Who can see my saved photos", "page", "list", "all,friends,friends_of_friends,only_me,some" },
            { "groups", "Who can see my communities", "page", "list", "all,friends,friends_of_friends,only_me,some" },
            { "audios", "Who can see my music", "page", "list", "all,friends,friends_of_friends,only_me,some" },
            { "gifts", "Who can see my gifts", "page", "list", "all,friends,friends_of_friends,only_me,some" },
            { "hidden_friends", "Who can see my hidden friends", "page", "list", "friends,only_me,some" },
            { "wall_send", "Who can post on my page", "posts", "list", "all,friends,friends_of_friends,only_me,some" },
            { "status_replies", "Who can comment on my posts", "posts", "list", "all,friends,friends_of_friends,only_me,nobody,some" },
            { "mail_send", "Who can message me", "communication", "list", "all,friends,friends_of_friends,nobody,some" },
            { "calls", "Who can call me", "communication", "list", "all,friends,friends_of_friends,nobody,some" },
            { "groups_invite", "Who can invite me to communities", "communication", "list", "all,friends,nobody,some" },
            { "closed_profile", "Closed profile", "others", "binary", "" },
    };

    private static Object getPrivacySettings(Request r) throws ApiError {
        JSONObject stored = me(r).optJSONObject("privacy");
        JSONArray settings = new JSONArray();
        for (String[] p : PRIVACY) {
            Object v = stored == null ? null : stored.opt(p[0]);
            JSONObject value = v instanceof JSONObject ? (JSONObject) v
                    : p[3].equals("binary") ? Json.o("is_enabled", false) : Json.o("category", "all");
            settings.put(Json.o("key", p[0], "title", p[1], "section", p[2], "type", p[3], "value", value,
                    "supported_categories", p[4].isEmpty() ? new JSONArray() : Json.arr(java.util.Arrays.asList(p[4].split(",")))));
        }
        JSONArray sections = new JSONArray()
                .put(Json.o("name", "page", "title", "My page"))
                .put(Json.o("name", "posts", "title", "Posts on my page"))
                .put(Json.o("name", "communication", "title", "Contact me"))
                .put(Json.o("name", "others", "title", "Other", "description", "Only friends see a closed profile"));
        return Json.o("settings", settings, "sections", sections);
    }

    /**
     * value as the client writes it: a category ("all", "friends", "only_me", ...), "listN" and
     * "-listN" for friend lists, user ids and "-id" for excluded users, or "true"/"false".
     */
    private static Object setPrivacy(Request r) throws ApiError {
        String key = r.need("key");
        String[] def = null;
        for (String[] p : PRIVACY)
            if (p[0].equals(key))
                def = p;
        if (def == null)
            throw ApiError.param("key");
        String value = r.strOr("value", "");
        JSONObject v;
        if (def[3].equals("binary")) {
            if (!value.equals("true") && !value.equals("false"))
                throw ApiError.param("value");
            v = Json.o("is_enabled", value.equals("true"));
        } else {
            v = new JSONObject();
            JSONArray la = new JSONArray(), le = new JSONArray(), oa = new JSONArray(), oe = new JSONArray();
            for (String t : value.split(",")) {
                t = t.trim();
                if (t.isEmpty())
                    continue;
                if (t.startsWith("-list"))
                    le.put(Long.parseLong(t.substring(5)));
                else if (t.startsWith("list"))
                    la.put(Long.parseLong(t.substring(4)));
                else if (t.matches("-\\d+"))
                    oe.put(Long.parseLong(t.substring(1)));
                else if (t.matches("\\d+"))
                    oa.put(Long.parseLong(t));
                else if (java.util.Arrays.asList(def[4].split(",")).contains(t))
                    Json.put(v, "category", t);
                else
                    throw ApiError.param("value");
            }
            if (la.length() > 0 || le.length() > 0)
                Json.put(v, "lists", Json.o("allowed", la.length() > 0 ? la : null, "excluded", le.length() > 0 ? le : null));
            if (oa.length() > 0 || oe.length() > 0)
                Json.put(v, "owners", Json.o("allowed", oa.length() > 0 ? oa : null, "excluded", oe.length() > 0 ? oe : null));
            if (!v.has("category") && !v.has("lists") && !v.has("owners"))
                throw ApiError.param("value");
        }
        JSONObject u = me(r);
        JSONObject stored = u.optJSONObject("privacy");
        if (stored == null)
            Json.put(u, "privacy", stored = new JSONObject());
        Json.put(stored, key, v);
        return v;
    }

    // ------------------------------------------------------------------ devices, password

    private static Object registerDevice(Request r) throws ApiError {
        JSONObject u = me(r);
        JSONArray d = u.optJSONArray("devices");
        if (d == null)
            Json.put(u, "devices", d = new JSONArray());
        String id = r.need("device_id");
        for (int i = d.length() - 1; i >= 0; i--)
            if (id.equals(d.optJSONObject(i).optString("device_id")))
                d.remove(i);
        d.put(Json.o("device_id", id, "token", r.need("token"), "device_model", r.str("device_model"),
                "system_version", r.str("system_version"), "settings", r.str("settings"), "date", r.store.now()));
        return 1;
    }

    private static Object unregisterDevice(Request r) throws ApiError {
        JSONArray d = me(r).optJSONArray("devices");
        String id = r.strOr("device_id", "");
        for (int i = 0; d != null && i < d.length(); i++)
            if (id.equals(d.optJSONObject(i).optString("device_id"))) {
                d.remove(i);
                return 1;
            }
        return 0;
    }

    private static Object changePassword(Request r) throws ApiError {
        JSONObject u = me(r);
        String np = r.need("new_password");
        if (!u.optString("password").equals(r.strOr("old_password", "")))
            throw new ApiError(ApiError.ACCESS_DENIED, "Access denied: old password is wrong");
        if (np.length() < 6)
            throw ApiError.param("new_password");
        Json.put(u, "password", np);
        r.store.revokeToken(r.token());
        return Json.o("token", r.store.issueToken(u.optLong("id")));
    }
}
