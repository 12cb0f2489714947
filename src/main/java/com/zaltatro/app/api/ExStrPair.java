package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A StrPair that carries its own list of choices (a category with its subcategories).
 */
public class ExStrPair {
    public String id;
    public String name;
    public ArrayList<StrPair> sublist;

    public static ExStrPair parse(JSONObject o) {
        ExStrPair pair = new ExStrPair();
        pair.id = o.optString("id");
        pair.name = Api.unescape(o.optString("name"));
        pair.sublist = StrPair.parseList(o.optJSONArray("subtypes_list"));
        return pair;
    }

    public static ArrayList<ExStrPair> parseList(JSONArray array) {
        ArrayList<ExStrPair> list = new ArrayList<ExStrPair>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) list.add(parse(o));
            }
        }
        return list;
    }
}
