package com.zaltatro.app.api;

import org.json.JSONObject;

/**
 * A group chat as the chat details request returns it. left and kicked stay null when not sent.
 */
public class Chat {
    public long admin_id;
    public String photo_100;
    public Integer left;
    public Integer kicked;

    public static Chat parse(JSONObject o) {
        Chat chat = new Chat();
        chat.admin_id = o.optLong("admin_id");
        chat.photo_100 = o.optString("photo_100", null);
        if (o.has("left")) {
            chat.left = o.optInt("left");
        }
        if (o.has("kicked")) {
            chat.kicked = o.optInt("kicked");
        }
        return chat;
    }
}
