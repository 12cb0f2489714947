/*
 * Holds a privacy setting as a flat list of string tokens. parseNew turns the JSON setting into
 * tokens: the category, a "true" or "false" enabled flag, "list<id>" and "-list<id>" for allowed
 * and excluded lists, and "<id>" or "-<id>" for allowed and excluded owners. parseString rebuilds
 * the list by splitting a comma-joined string, and toString joins it back with commas, so the two
 * round-trip for tokens that contain no comma.
 */
package com.zaltatro.app.api;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Privacy implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Raw list whose elements toString casts to String, so only strings should be stored here.
     */
    public ArrayList privacy;

    /**
     * int privacy constants:
     * 0 - for all
     * 1 - for only friends
     * 2 - for friends of friends
     * 3 - for only me.
     *
     * @param i privacy level
     * @return string privacy value
     */
    public static String getPrivacyValueFromInt(int i) {
        if (i > -1) {
            if (i == 0) return "all";
            if (i == 1) return "friends";
            if (i == 2) return "friends_of_friends";
            if (i == 3) return "only_me";
        }
        return null;
    }

    public static Privacy parse(final JSONObject o) throws JSONException {
        // A null object gives null rather than an empty Privacy.
        if (o == null) return null;
        final Privacy privacy = new Privacy();
        privacy.privacy = parseNew(o);
        return privacy;
    }

    public static ArrayList parseNew(final JSONObject o) throws JSONException {
        ArrayList result = new ArrayList();
        String category = o.optString("category");
        if (!TextUtils.isEmpty(category)) result.add(category);
        // The flag is added only when the key exists, written as the text "true" or "false".
        if (o.has("is_enabled")) result.add(o.optBoolean("is_enabled") ? "true" : "false");

        JSONObject lists = o.optJSONObject("lists");
        if (lists != null) {
            // Within each group exclusions come before allowed entries, so lists {excluded:[3],
            // allowed:[5]} give "-list3" then "list5".
            JSONArray excludedLists = lists.optJSONArray("excluded");
            if (excludedLists != null) {
                for (int i = 0; i < excludedLists.length(); i++)
                    result.add("-list" + excludedLists.getInt(i));
            }
            JSONArray allowedLists = lists.optJSONArray("allowed");
            if (allowedLists != null) {
                for (int i = 0; i < allowedLists.length(); i++)
                    result.add("list" + allowedLists.getInt(i));
            }
        }
        JSONObject ownersLists = o.optJSONObject("owners");
        if (ownersLists != null) {
            JSONArray excludedOwners = ownersLists.optJSONArray("excluded");
            if (excludedOwners != null) {
                for (int i = 0; i < excludedOwners.length(); i++)
                    result.add("-" + excludedOwners.getInt(i));
            }
            JSONArray allowedOwners = ownersLists.optJSONArray("allowed");
            if (allowedOwners != null) {
                for (int i = 0; i < allowedOwners.length(); i++)
                    result.add("" + allowedOwners.getInt(i));
            }
        }
        return result;
    }

    public static Privacy parseString(String s) {
        if (s == null) return null;
        final Privacy privacy = new Privacy();
        privacy.privacy = new ArrayList();
        if (!s.contains(",")) {
            privacy.privacy.add(s);
            return privacy;
        }
        // split drops trailing empty tokens, so "a,b," yields just "a" and "b".
        String[] splitted = s.split(",");
        Collections.addAll(privacy.privacy, splitted);
        return privacy;
    }

    @Override
    public String toString() {
        if (privacy == null) return null;
        StringBuilder result = new StringBuilder();
        for (Object aPrivacy : privacy) {
            String s = (String) aPrivacy;
            // A comma goes before every token after the first, so tokens "friends" and "-5" give
            // "friends,-5".
            if (!result.toString().isEmpty()) result.append(",");
            result.append(s);
        }
        return result.toString();
    }
}
