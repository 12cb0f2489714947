/*
 * Builds a map from keywords to sticker ids out of a "dictionary" array, keeping only stickers
 * whose pack id is in the given set. Each entry's kept ids are attached to every one of its words.
 * When a word appears in several entries, addToMap and mergeArrays concatenate the id arrays. The
 * chunk count and hash are copied from the top level.
 */
package com.zaltatro.app.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickersKeywords {
    public int chunks_count;
    public String chunks_hash;
    public final HashMap<String, int[]> map = new HashMap<>();

    /**
     * Concatenation keeps duplicates, so {1,2} and then {2,3} for the same word give {1,2,2,3}; a
     * new word stores ids itself as its value.
     */
    public static void addToMap(StickersKeywords dict, int[] ids, String word) {
        int[] old_ids = dict.map.get(word);
        int[] new_ids = old_ids != null ? mergeArrays(old_ids, ids) : ids;
        dict.map.put(word, new_ids);
    }

    /**
     * Copies a into a longer array and appends b after it, leaving both inputs unchanged.
     */
    public static int[] mergeArrays(int[] a, int[] b) {
        int[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    public static StickersKeywords parse(final JSONObject o, Set<Integer> pid_set) throws JSONException {
        StickersKeywords dict = new StickersKeywords();
        JSONArray items = o.getJSONArray("dictionary");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray stickers = item.optJSONArray("stickers");
            // Entries with no stickers add nothing, and neither do entries whose stickers all come
            // from packs outside pid_set, which the check below skips.
            if (stickers == null || stickers.length() == 0) continue;
            ArrayList<Integer> ids = new ArrayList<>(stickers.length());
            for (int s = 0; s < stickers.length(); s++) {
                if (pid_set.contains(stickers.getJSONObject(s).optInt("pack_id")))
                    ids.add(stickers.getJSONObject(s).optInt("sticker_id"));
            }
            if (ids.isEmpty()) continue;
            int[] a_ids = new int[ids.size()];
            for (int s = 0; s < ids.size(); s++) a_ids[s] = ids.get(s);
            // "words" is required once an entry has kept ids, because getJSONArray throws
            // otherwise.
            JSONArray words = item.getJSONArray("words");
            for (int w = 0; w < words.length(); w++)
                addToMap(dict, a_ids, words.optString(w));
        }
        dict.chunks_count = o.optInt("chunks_count");
        dict.chunks_hash = o.optString("chunks_hash");
        return dict;
    }
}
