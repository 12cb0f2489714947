package com.zaltatro.app.api;

import org.json.JSONObject;

/**
 * One poll answer: its text, votes and share of all votes in whole percent.
 */
public class VkPollAnswer {
    public long id;
    public String text;
    public int votes;
    public int rate;

    public static VkPollAnswer parse(JSONObject o) {
        VkPollAnswer answer = new VkPollAnswer();
        answer.id = o.optLong("id");
        answer.text = Api.unescape(o.optString("text"));
        answer.votes = o.optInt("votes");
        // The server sends a fraction such as 33.33; the bars need whole percent.
        answer.rate = (int) Math.round(o.optDouble("rate", 0));
        return answer;
    }
}
