package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A pending or decided request to change the account's name. status is "processing", "declined"
 * or "success"; id stays null when not sent.
 */
public class NameRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long id;
    public String status;
    public String first_name;
    public String last_name;

    // A null object (no request) gives null.
    public static NameRequest parse(JSONObject o) {
        if (o == null) return null;
        NameRequest request = new NameRequest();
        if (o.has("id")) {
            request.id = o.optLong("id");
        }
        request.status = o.optString("status");
        request.first_name = Api.unescape(o.optString("first_name"));
        request.last_name = Api.unescape(o.optString("last_name"));
        return request;
    }
}
