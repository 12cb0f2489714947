// Stand-in of the social network's server: the podcasts.* methods.
package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Podcast episodes are rows of table "podcast_episodes" (id, owner_id, title, description,
 * duration, date, plays); the client plays them as audio.
 */
final class Podcasts {
    private Podcasts() {
    }

    static void register(Registry r) {
        r.add("podcasts.getEpisodes", Podcasts::getEpisodes);
        Json.addAttachment("podcast", (req, o, id) -> {
            JSONObject e = req.store.get("podcast_episodes", o, id);
            return e == null ? null : episode(req, e);
        });
    }

    /** An episode as an audio object with its podcast_info. */
    static JSONObject episode(Request r, JSONObject e) {
        long owner = e.optLong("owner_id"), id = e.optLong("id");
        JSONObject ownerRow = r.store.owner(owner);
        String artist = ownerRow == null ? "" : owner < 0 ? ownerRow.optString("name")
                : ownerRow.optString("first_name") + " " + ownerRow.optString("last_name");
        return Json.o("id", id, "owner_id", owner, "artist", artist, "title", e.optString("title"),
                "duration", e.optInt("duration"), "date", e.optLong("date"), "url", Media.mp3(r.store, "pe" + owner + "_" + id),
                "is_explicit", false, "podcast_info", Json.o("description", e.optString("description", ""), "plays", e.optInt("plays"),
                        "cover", Json.o("sizes", new JSONArray().put(Json.o("url", Media.img(r.store, "pc" + owner, 300, 300),
                                "width", 300, "height", 300)))));
    }

    /** The episodes of an owner, newest first. */
    private static Object getEpisodes(Request r) throws ApiError {
        long owner = r.lng("owner_id");
        Content.needOwner(r, owner);
        Content.needSee(r, owner);
        List<JSONObject> rows = r.store.where("podcast_episodes", e -> e.optLong("owner_id") == owner);
        Content.newestFirst(rows, "date");
        JSONArray items = new JSONArray();
        for (JSONObject e : r.page(rows, 20))
            items.put(episode(r, e));
        return Json.list(rows.size(), items);
    }
}
