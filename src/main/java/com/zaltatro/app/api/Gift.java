package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONObject;

public class Gift implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public String thumb_256;

    public static Gift parse(JSONObject o) {
        Gift gift = new Gift();
        gift.id = o.optLong("id");
        gift.thumb_256 = o.optString("thumb_256");
        return gift;
    }
}
