/*
 * Reads privacy section headers, each with a name and a title, from a JSON array; missing fields
 * become empty strings.
 */
package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySection {
    public String name, title;

    public static PrivacySection parse(JSONObject o) {
        PrivacySection s = new PrivacySection();
        s.name = o.optString("name");
        s.title = o.optString("title");
        return s;
    }

    public static ArrayList<PrivacySection> parseArray(JSONArray array) throws JSONException {
        // A null array gives null, while a non-object element makes getJSONObject throw and fails
        // the whole array.
        if (array == null) return null;
        final ArrayList<PrivacySection> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final PrivacySection item = PrivacySection.parse(array.getJSONObject(i));
            if (item != null) items.add(item);
        }
        return items;
    }
}
