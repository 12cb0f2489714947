package com.zaltatro.app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A city (or, for the university lookups, a university): id and name, with the area and region
 * shown under the name when the server sends them.
 */
public class City {
    public long cid;
    public String name;
    public String area;
    public String region;

    public static City parse(JSONObject o) throws JSONException {
        City city = new City();
        city.cid = o.getLong("id");
        city.name = Api.unescape(o.optString("title"));
        city.area = Api.unescape(o.optString("area"));
        city.region = Api.unescape(o.optString("region"));
        return city;
    }
}
