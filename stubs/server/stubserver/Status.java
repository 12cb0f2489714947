// Stand-in of the social network's server: the status.* methods.
package stubserver;

import org.json.JSONObject;

final class Status {
    private Status() {
    }

    static void register(Registry r) {
        r.add("status.get", Status::get);
        r.add("status.set", Status::set);
    }

    private static JSONObject owner(Request r) throws ApiError {
        JSONObject o = r.has("group_id") ? r.store.group(r.lng("group_id")) : r.store.user(r.longOr("user_id", r.actorId()));
        if (o == null)
            throw ApiError.param(r.has("group_id") ? "group_id" : "user_id");
        return o;
    }

    private static Object get(Request r) throws ApiError {
        return Json.o("text", owner(r).optString("status", ""));
    }

    private static Object set(Request r) throws ApiError {
        if (r.has("group_id") && !r.store.isAdmin(r.lng("group_id"), r.userId()))
            throw ApiError.denied("group " + r.lng("group_id"));
        JSONObject o = r.has("group_id") ? owner(r) : r.store.user(r.userId());
        Json.put(o, "status", r.strOr("text", ""));
        return 1;
    }
}
