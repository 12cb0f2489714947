package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button of a bot keyboard: the type of its action ("text", "callback", "open_link",
 * "location", ...), its label, the payload sent back to the bot and, for link buttons, the link.
 */
public class BotButton implements Serializable {
    private static final long serialVersionUID = 1L;
    public String action_type;
    public String action_label;
    public String action_payload;
    public String link;

    public static BotButton parse(JSONObject o) {
        BotButton button = new BotButton();
        JSONObject action = o.optJSONObject("action");
        if (action == null) action = new JSONObject();
        button.action_type = action.optString("type");
        button.action_label = Api.unescape(action.optString("label"));
        button.action_payload = action.optString("payload", null);
        button.link = action.optString("link", null);
        return button;
    }

    /**
     * The payload is the bot's own JSON; a "type" key in it names what the button is for, e.g.
     * {"type": "location"}. Text that is not a JSON object, or has no type, gives null.
     */
    public static String parseButtonTypeFromPayload(String payload) {
        try {
            return new JSONObject(payload).optString("type", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
