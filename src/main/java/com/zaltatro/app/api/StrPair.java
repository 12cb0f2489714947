package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An id and a name, both kept as strings (the id is a key of the choice lists).
 */
public class StrPair {
    public String id;
    public String name;

    public static StrPair parse(JSONObject o) {
        StrPair pair = new StrPair();
        pair.id = o.optString("id");
        pair.name = Api.unescape(o.optString("name"));
        return pair;
    }

    public static ArrayList<StrPair> parseList(JSONArray array) {
        ArrayList<StrPair> list = new ArrayList<StrPair>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) list.add(parse(o));
            }
        }
        return list;
    }
}
