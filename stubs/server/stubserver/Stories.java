// Stand-in of the social network's server: the stories.* methods (upload and save are in Uploads).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stories are rows of table "stories" (id, owner_id, type, date, viewers, file, duration); a
 * story expires a day after its date (Uploads.story builds the object). The feed shows the
 * stories that haven't expired of the account, its friends, the users it follows and its
 * communities, grouped per owner.
 */
final class Stories {
    private Stories() {
    }

    static void register(Registry r) {
        r.add("stories.get", Stories::get);
        r.add("stories.getById", Stories::getById);
        r.add("stories.delete", Stories::delete);
        r.add("stories.getViewers", Stories::getViewers);
        Json.addAttachment("story", (req, o, id) -> {
            JSONObject row = req.store.get("stories", o, id);
            return row == null ? null : Uploads.story(req, row);
        });
    }

    private static boolean live(Store s, JSONObject st) {
        return s.now() <= st.optLong("date") + 86400;
    }

    /** One owner's live stories, oldest first. */
    private static List<JSONObject> of(Store s, long owner) {
        List<JSONObject> out = s.where("stories", st -> st.optLong("owner_id") == owner && live(s, st));
        out.sort((a, b) -> Long.compare(a.optLong("date"), b.optLong("date")));
        return out;
    }

    /** The feed (no owner_id) or one owner's stories, as {type: "stories", stories: [...]} groups. */
    private static Object get(Request r) throws ApiError {
        Store s = r.store;
        Set<Long> owners = new LinkedHashSet<>();
        if (r.has("owner_id")) {
            long owner = r.lng("owner_id");
            Content.needOwner(r, owner);
            Content.needSee(r, owner);
            owners.add(owner);
        } else {
            long me = r.userId();
            owners.add(me);
            List<Long> others = new ArrayList<>(s.friendIds(me));
            for (JSONObject q : s.table("friend_requests"))
                if (q.optLong("from_id") == me)
                    others.add(q.optLong("to_id"));
            for (JSONObject g : s.table("groups"))
                if (Store.contains(g.optJSONArray("members"), me))
                    others.add(-g.optLong("id"));
            // the owners with the newest stories come first
            others.sort((a, b) -> Long.compare(newest(s, b), newest(s, a)));
            owners.addAll(others);
        }
        JSONArray items = new JSONArray();
        Set<Long> shown = new LinkedHashSet<>();
        for (long owner : owners) {
            List<JSONObject> list = of(s, owner);
            if (list.isEmpty())
                continue;
            JSONArray stories = new JSONArray();
            for (JSONObject st : list)
                stories.put(Uploads.story(r, st));
            items.put(Json.o("type", "stories", "owner_id", owner, "stories", stories));
            shown.add(owner);
        }
        return Content.list(r, items.length(), items, shown);
    }

    private static long newest(Store s, long owner) {
        long max = 0;
        for (JSONObject st : of(s, owner))
            max = Math.max(max, st.optLong("date"));
        return max;
    }

    /** stories is "owner_id_story_id,..."; expired stories come too, marked is_expired. */
    private static Object getById(Request r) throws ApiError {
        JSONArray items = new JSONArray();
        Set<Long> owners = new LinkedHashSet<>();
        for (long[] p : Content.pairs(r, "stories")) {
            JSONObject row = r.store.get("stories", p[0], p[1]);
            if (row != null && Content.canSee(r, p[0])) {
                items.put(Uploads.story(r, row));
                owners.add(p[0]);
            }
        }
        return Content.list(r, items.length(), items, owners);
    }

    private static JSONObject story(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.actorId());
        JSONObject row = r.store.get("stories", owner, r.lng("story_id"));
        if (row == null)
            throw ApiError.notFound("story");
        return row;
    }

    /** The owner (or a manager of the owning community) deletes a story. */
    private static Object delete(Request r) throws ApiError {
        JSONObject row = story(r);
        Content.needManage(r, row.optLong("owner_id"));
        r.store.remove("stories", row);
        return 1;
    }

    /** Who watched a story, for its owner only: ids, or {user_id, user} with extended. */
    private static Object getViewers(Request r) throws ApiError {
        JSONObject row = story(r);
        Content.needManage(r, row.optLong("owner_id"));
        List<Long> viewers = Store.ids(row.optJSONArray("viewers"));
        JSONArray items = new JSONArray();
        for (long id : r.page(viewers, 100)) {
            if (r.bool("extended")) {
                JSONObject u = r.store.user(id);
                if (u != null)
                    items.put(Json.o("user_id", id, "is_liked", false, "user", Json.user(r, u, Content.ownerFields(r))));
            } else {
                items.put(id);
            }
        }
        return Json.list(viewers.size(), items);
    }
}
