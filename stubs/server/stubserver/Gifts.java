// Stand-in of the social network's server: the gifts.* methods.
package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gifts received are rows of table "gifts" (id, to_id, from_id, gift_id, message, date, privacy).
 * privacy 0: everyone sees the sender and the message; 1: everyone sees the sender, only the
 * recipient the message; 2: only the recipient sees either.
 */
final class Gifts {
    private Gifts() {
    }

    static void register(Registry r) {
        r.add("gifts.get", Gifts::get);
        // "gift<owner>_<gift id>" in a message: the gift of the catalogue with that id
        Json.addAttachment("gift", (req, o, id) -> req.store.where("gifts", g -> g.optLong("gift_id") == id).isEmpty()
                ? null : gift(req.store, id));
    }

    /** The picture of a gift of the catalogue. */
    static JSONObject gift(Store s, long giftId) {
        return Json.o("id", giftId, "thumb_256", Media.img(s, "gift" + giftId, 256, 256),
                "thumb_96", Media.img(s, "gift" + giftId, 96, 96), "thumb_48", Media.img(s, "gift" + giftId, 48, 48));
    }

    /** The gifts a user received, newest first, as the viewer may see them. */
    private static Object get(Request r) throws ApiError {
        long uid = r.has("user_id") ? r.lng("user_id") : r.userId();
        JSONObject u = r.store.user(uid);
        if (u == null)
            throw new ApiError(ApiError.INVALID_USER, "Invalid user id");
        if (u.has("deactivated"))
            throw new ApiError(ApiError.DELETED, "User was deleted or banned");
        if (Json.blacklisted(r.store, uid, r.actorId()))
            throw new ApiError(ApiError.PRIVACY, "Access denied: the user has you in the blacklist");
        List<JSONObject> rows = r.store.where("gifts", g -> g.optLong("to_id") == uid);
        Content.newestFirst(rows, "date");
        boolean mine = r.actorId() == uid;
        JSONArray items = new JSONArray();
        for (JSONObject g : r.page(rows, 20)) {
            int privacy = g.optInt("privacy");
            items.put(Json.o("id", g.optLong("id"), "from_id", mine || privacy < 2 ? g.optLong("from_id") : 0,
                    "message", mine || privacy == 0 ? g.optString("message", "") : "", "date", g.optLong("date"),
                    "gift", gift(r.store, g.optLong("gift_id")), "privacy", privacy));
        }
        return Json.list(rows.size(), items);
    }
}
