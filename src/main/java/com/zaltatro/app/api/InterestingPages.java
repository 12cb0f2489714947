package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subscriptions of a user: the followed users and communities, as ids (communities positive).
 */
public class InterestingPages {
    public ArrayList<Long> users = new ArrayList<Long>();
    public ArrayList<Long> groups = new ArrayList<Long>();

    /**
     * Reads {"users": {"items": [...]}, "groups": {"items": [...]}}; a missing part stays empty.
     */
    public static InterestingPages parse(JSONObject o) {
        InterestingPages pages = new InterestingPages();
        readIds(o.optJSONObject("users"), pages.users);
        readIds(o.optJSONObject("groups"), pages.groups);
        return pages;
    }

    private static void readIds(JSONObject part, ArrayList<Long> ids) {
        if (part == null) return;
        JSONArray items = part.optJSONArray("items");
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.optLong(i));
        }
    }
}
