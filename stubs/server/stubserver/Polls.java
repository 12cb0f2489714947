// Stand-in of the social network's server: polls.* (polls, votes, voters).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls are rows of table "polls": id, owner_id, author_id, question, created, anonymous,
 * multiple, end_date (0: open), answers [{id, text, voters [uids]}], last_answer_id. A poll closes
 * at its end date.
 */
final class Polls {
    private Polls() {
    }

    static void register(Registry r) {
        r.add("polls.getById", Polls::getById);
        r.add("polls.create", Polls::create);
        r.add("polls.edit", Polls::edit);
        r.add("polls.addVote", Polls::addVote);
        r.add("polls.deleteVote", Polls::deleteVote);
        r.add("polls.getVoters", Polls::getVoters);

        Json.addAttachment("poll", (req, o, id) -> {
            JSONObject p = req.store.get("polls", o, id);
            return p == null ? null : poll(req, p);
        });
    }

    private static long author(JSONObject p) {
        return p.optLong("author_id", p.optLong("owner_id"));
    }

    private static boolean closed(Store s, JSONObject p) {
        return p.optLong("end_date") != 0 && p.optLong("end_date") <= s.now();
    }

    /** The users who voted for any answer. */
    private static Set<Long> voters(JSONObject p) {
        Set<Long> out = new LinkedHashSet<>();
        JSONArray a = p.optJSONArray("answers");
        for (int i = 0; a != null && i < a.length(); i++)
            out.addAll(Store.ids(a.optJSONObject(i).optJSONArray("voters")));
        return out;
    }

    /**
     * A poll with its answers' votes and share (in percent of the voters), and the account's own answers.
     * can_vote stays true after a vote while the poll is open: the client offers to take the vote back then.
     */
    static JSONObject poll(Request r, JSONObject p) {
        long me = r.actorId();
        int total = voters(p).size();
        JSONArray answers = new JSONArray(), mine = new JSONArray();
        JSONArray a = p.optJSONArray("answers");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject ans = a.optJSONObject(i);
            JSONArray v = ans.optJSONArray("voters");
            int votes = v == null ? 0 : v.length();
            answers.put(Json.o("id", ans.optLong("id"), "text", ans.optString("text"), "votes", votes,
                    "rate", total == 0 ? 0.0 : Math.round(votes * 10000.0 / total) / 100.0));
            if (Store.contains(v, me))
                mine.put(ans.optLong("id"));
        }
        boolean closed = closed(r.store, p);
        return Json.o("id", p.optLong("id"), "owner_id", p.optLong("owner_id"), "author_id", author(p), "created", p.optLong("created"),
                "question", p.optString("question"), "votes", total, "answers", answers, "answer_ids", mine,
                "anonymous", p.optBoolean("anonymous"), "multiple", p.optBoolean("multiple"), "end_date", p.optLong("end_date"),
                "closed", closed, "is_board", p.optBoolean("is_board"), "can_edit", author(p) == me && !closed,
                "can_vote", !closed && me > 0, "can_report", author(p) != me, "can_share", true);
    }

    private static JSONObject need(Request r) throws ApiError {
        long owner = r.longOr("owner_id", r.actorId());
        JSONObject p = r.store.get("polls", owner, r.lng("poll_id"));
        if (p == null)
            throw new ApiError(251, "Invalid poll id");
        Content.needSee(r, owner);
        return p;
    }

    private static Object getById(Request r) throws ApiError {
        return poll(r, need(r));
    }

    private static JSONArray texts(Request r, String name) throws ApiError {
        if (!r.has(name))
            return new JSONArray();
        try {
            return new JSONArray(r.str(name));
        } catch (JSONException e) {
            throw ApiError.param(name);
        }
    }

    private static void addAnswers(JSONObject p, JSONArray texts) {
        JSONArray answers = p.optJSONArray("answers");
        if (answers == null)
            Json.put(p, "answers", answers = new JSONArray());
        // ids of deleted answers are not given again
        long next = p.optLong("last_answer_id") + 1;
        for (int i = 0; i < answers.length(); i++)
            next = Math.max(next, answers.optJSONObject(i).optLong("id") + 1);
        for (int i = 0; i < texts.length(); i++)
            if (texts.optString(i).trim().length() > 0)
                answers.put(Json.o("id", next++, "text", texts.optString(i), "voters", new JSONArray()));
        Json.put(p, "last_answer_id", next - 1);
    }

    /** A poll of the account, or of a community it manages (owner_id), to attach to a post or message. */
    private static Object create(Request r) throws ApiError {
        long me = r.userId();
        long owner = r.longOr("owner_id", me);
        if (owner != me)
            Content.needManage(r, owner);
        JSONArray texts = texts(r, "add_answers");
        JSONObject p = Json.o("owner_id", owner, "author_id", me, "question", r.need("question"), "created", r.store.now(),
                "anonymous", r.bool("is_anonymous"), "multiple", r.bool("is_multiple"), "end_date", r.longOr("end_date", 0));
        addAnswers(p, texts);
        if (p.optJSONArray("answers").length() == 0)
            throw ApiError.param("add_answers");
        r.store.insert("polls", p);
        return poll(r, p);
    }

    /** The author changes the question, the end date and the answers (added, renamed, deleted). */
    private static Object edit(Request r) throws ApiError {
        JSONObject p = need(r);
        if (author(p) != r.userId())
            throw ApiError.denied("only the author edits a poll");
        if (r.has("question"))
            Json.put(p, "question", r.str("question"));
        if (r.has("end_date"))
            Json.put(p, "end_date", r.longOr("end_date", 0));
        JSONArray answers = p.optJSONArray("answers");
        if (r.has("edit_answers")) {
            JSONObject edits;
            try {
                edits = new JSONObject(r.str("edit_answers"));
            } catch (JSONException e) {
                throw ApiError.param("edit_answers");
            }
            for (int i = 0; i < answers.length(); i++) {
                String id = Long.toString(answers.optJSONObject(i).optLong("id"));
                if (edits.has(id))
                    Json.put(answers.optJSONObject(i), "text", edits.optString(id));
            }
        }
        JSONArray deleted = texts(r, "delete_answers");
        for (int j = 0; j < deleted.length(); j++)
            for (int i = answers.length() - 1; i >= 0; i--)
                if (answers.optJSONObject(i).optLong("id") == deleted.optLong(j))
                    answers.remove(i);
        addAnswers(p, texts(r, "add_answers"));
        if (p.optJSONArray("answers").length() == 0)
            throw ApiError.param("delete_answers");
        return 1;
    }

    private static Object addVote(Request r) throws ApiError {
        long me = r.userId();
        JSONObject p = need(r);
        if (closed(r.store, p))
            throw new ApiError(250, "Access to poll denied: the poll is closed");
        if (voters(p).contains(me))
            throw new ApiError(250, "Access to poll denied: already voted");
        List<Long> ids = r.longs("answer_ids");
        if (ids.isEmpty() || (ids.size() > 1 && !p.optBoolean("multiple")))
            throw new ApiError(252, "Invalid answer id");
        List<JSONObject> chosen = new ArrayList<>();
        JSONArray answers = p.optJSONArray("answers");
        for (long id : ids) {
            JSONObject found = null;
            for (int i = 0; i < answers.length(); i++)
                if (answers.optJSONObject(i).optLong("id") == id)
                    found = answers.optJSONObject(i);
            if (found == null)
                throw new ApiError(252, "Invalid answer id");
            chosen.add(found);
        }
        for (JSONObject a : chosen)
            Store.addTo(a, "voters", me);
        return 1;
    }

    /** Takes back the account's vote (for answer_id only, when given). */
    private static Object deleteVote(Request r) throws ApiError {
        long me = r.userId();
        JSONObject p = need(r);
        if (closed(r.store, p))
            throw new ApiError(250, "Access to poll denied: the poll is closed");
        long only = r.longOr("answer_id", 0);
        boolean removed = false;
        JSONArray answers = p.optJSONArray("answers");
        for (int i = 0; i < answers.length(); i++)
            if (only == 0 || answers.optJSONObject(i).optLong("id") == only)
                removed |= Store.removeFrom(answers.optJSONObject(i), "voters", me);
        return removed ? 1 : 0;
    }

    /** Per answer of answer_ids: {answer_id, users: {count, items}}, items as user objects when fields is given. */
    private static Object getVoters(Request r) throws ApiError {
        Store s = r.store;
        JSONObject p = need(r);
        if (p.optBoolean("anonymous"))
            throw new ApiError(250, "Access to poll denied: the poll is anonymous");
        List<Long> ids = r.longs("answer_ids");
        boolean objects = !r.fields().isEmpty();
        JSONArray out = new JSONArray();
        JSONArray answers = p.optJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.optJSONObject(i);
            if (!ids.isEmpty() && !ids.contains(a.optLong("id")))
                continue;
            List<Long> voters = Store.ids(a.optJSONArray("voters"));
            if (r.bool("friends_only"))
                voters.removeIf(v -> !s.areFriends(r.actorId(), v));
            List<Long> page = r.page(voters, 100);
            out.put(Json.o("answer_id", a.optLong("id"), "users", Json.o("count", voters.size(),
                    "items", objects ? Json.users(r, page, r.fields()) : Json.arr(page))));
        }
        return out;
    }
}
