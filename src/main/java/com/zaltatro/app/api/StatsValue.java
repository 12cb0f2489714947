/*
 * Reads one statistics entry, storing "count" in visitors; "count" and "value" are both required,
 * so a missing one throws.
 */
package com.zaltatro.app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsValue {
    public int visitors;
    public String value;

    public static StatsValue parse(JSONObject jStatValue) throws JSONException {
        StatsValue val = new StatsValue();
        val.visitors = jStatValue.getInt("count");
        val.value = jStatValue.getString("value");
        return val;
    }
}
