package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A poll. The answers and the account's chosen answer ids are kept as their JSON array text, the
 * way they are cached, and read with getPollAnswers and getAnswerIds.
 */
public class VkPoll implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public long owner_id;
    public Long created;
    public String question;
    public Long votes;
    public String answers_json;
    public String answer_ids_json;
    public boolean anonymous;
    public boolean multiple;
    public long end_date;
    public boolean is_board;
    public boolean can_edit;
    public boolean can_vote;

    public static VkPoll parse(JSONObject o) throws JSONException {
        VkPoll poll = new VkPoll();
        poll.id = o.getLong("id");
        poll.owner_id = o.optLong("owner_id");
        if (o.has("created")) poll.created = o.optLong("created");
        poll.question = Api.unescape(o.optString("question"));
        if (o.has("votes")) poll.votes = o.optLong("votes");
        JSONArray answers = o.optJSONArray("answers");
        if (answers != null) poll.answers_json = answers.toString();
        JSONArray answer_ids = o.optJSONArray("answer_ids");
        if (answer_ids != null) poll.answer_ids_json = answer_ids.toString();
        poll.anonymous = o.optBoolean("anonymous");
        poll.multiple = o.optBoolean("multiple");
        poll.end_date = o.optLong("end_date");
        poll.is_board = o.optBoolean("is_board");
        poll.can_edit = o.optBoolean("can_edit");
        poll.can_vote = o.optBoolean("can_vote");
        return poll;
    }

    // A null text (nothing cached) gives an empty list.
    public static ArrayList<VkPollAnswer> getPollAnswers(String answers_json) throws JSONException {
        ArrayList<VkPollAnswer> answers = new ArrayList<VkPollAnswer>();
        if (answers_json == null) return answers;
        JSONArray array = new JSONArray(answers_json);
        for (int i = 0; i < array.length(); i++) {
            answers.add(VkPollAnswer.parse(array.getJSONObject(i)));
        }
        return answers;
    }

    // A null text (nothing chosen or not known) gives an empty list.
    public static ArrayList<Long> getAnswerIds(String answer_ids_json) throws JSONException {
        ArrayList<Long> ids = new ArrayList<Long>();
        if (answer_ids_json == null) return ids;
        JSONArray array = new JSONArray(answer_ids_json);
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        return ids;
    }
}
