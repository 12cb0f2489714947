package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A place: its type and the coordinates as text.
 */
public class Geo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String type;
    public String lat;
    public String lon;

    /**
     * Coordinates come as an object {latitude, longitude} in messages and as the text
     * "lat lon" in posts.
     */
    public static Geo parse(JSONObject o) {
        Geo geo = new Geo();
        geo.type = o.optString("type");
        JSONObject coordinates = o.optJSONObject("coordinates");
        if (coordinates != null) {
            geo.lat = coordinates.optString("latitude");
            geo.lon = coordinates.optString("longitude");
        } else {
            String[] parts = o.optString("coordinates").trim().split(" ");
            if (parts.length == 2) {
                geo.lat = parts[0];
                geo.lon = parts[1];
            }
        }
        return geo;
    }
}
