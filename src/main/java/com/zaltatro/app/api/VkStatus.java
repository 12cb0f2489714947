package com.zaltatro.app.api;

import org.json.JSONObject;

/**
 * The status text of a user or community.
 */
public class VkStatus {
    public String text;

    public static VkStatus parse(JSONObject o) {
        VkStatus status = new VkStatus();
        status.text = Api.unescape(o.optString("text"));
        return status;
    }
}
