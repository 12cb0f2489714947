package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Community statistics for one period: its start (seconds), views, unique visitors and the
 * visitors split by sex and by age. sex and age stay null when the period has no such data.
 */
public class PeriodStats {
    public long day;
    public int views;
    public int visitors;
    public ArrayList<StatsValue> sex;
    public ArrayList<StatsValue> age;

    public static PeriodStats parse(JSONObject o) throws JSONException {
        PeriodStats stats = new PeriodStats();
        stats.day = o.optLong("period_from");
        JSONObject visitors_obj = o.optJSONObject("visitors");
        if (visitors_obj != null) {
            stats.views = visitors_obj.optInt("views");
            stats.visitors = visitors_obj.optInt("visitors");
            stats.sex = parseValues(visitors_obj.optJSONArray("sex"));
            stats.age = parseValues(visitors_obj.optJSONArray("age"));
        }
        return stats;
    }

    private static ArrayList<StatsValue> parseValues(JSONArray array) throws JSONException {
        if (array == null) return null;
        ArrayList<StatsValue> values = new ArrayList<StatsValue>();
        for (int i = 0; i < array.length(); i++) {
            values.add(StatsValue.parse(array.getJSONObject(i)));
        }
        return values;
    }
}
