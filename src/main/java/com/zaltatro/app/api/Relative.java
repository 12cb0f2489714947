/*
 * Parses relatives from a JSON array, each with an optional id, type and name, where the name is
 * passed through Api.unescape. Absent keys leave id at 0 and the strings null.
 */
package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Relative {
    public String type, name;
    public long id;

    public static Relative parse(JSONObject o) throws JSONException {
        Relative relative = new Relative();
        if (o.has("id")) {
            relative.id = o.getLong("id");
        }
        if (o.has("type")) {
            relative.type = o.getString("type");
        }
        if (o.has("name")) {
            relative.name = Api.unescape(o.getString("name"));
        }
        return relative;
    }

    public static ArrayList<Relative> parseRelatives(JSONArray array) throws JSONException {
        if (array == null) return null;
        ArrayList<Relative> answers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not JSON objects are skipped rather than failing the whole array;
            // a null array gives null.
            if (array.get(i) instanceof JSONObject)
                answers.add(Relative.parse((JSONObject) array.get(i)));
        }
        return answers;
    }
}
