package com.zaltatro.app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Country {
    public long cid;
    public String name;

    public static Country parse(JSONObject o) throws JSONException {
        Country country = new Country();
        country.cid = o.getLong("id");
        country.name = Api.unescape(o.optString("title"));
        return country;
    }
}
