package com.zaltatro.app.api;

import org.json.JSONObject;

/**
 * A received gift. from_id is null for an anonymous sender (a community when negative); privacy 1
 * means only the receiver sees the sender and message.
 */
public class GiftItem {
    public Long from_id;
    public String message;
    public long date;
    public Gift gift;
    public Integer privacy;

    public static GiftItem parse(JSONObject o) {
        GiftItem item = new GiftItem();
        long from_id = o.optLong("from_id");
        if (from_id != 0) item.from_id = from_id;
        item.message = Api.unescape(o.optString("message"));
        item.date = o.optLong("date");
        JSONObject gift = o.optJSONObject("gift");
        if (gift != null) item.gift = Gift.parse(gift);
        if (o.has("privacy")) item.privacy = o.optInt("privacy");
        return item;
    }
}
