/*
 * Parses sticker packs. parse reads the id, the title and the ids of allowed stickers, and records
 * each sticker's first background image URL in images. parseProducts reads packs straight from an
 * "items" array, while parseStockItems reads each pack from a "product" object nested in every
 * item.
 */
package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {
    private static final long serialVersionUID = 1L;
    public int id;
    public String title;
    public int[] sticker_ids;
    /**
     * Keyed by sticker id; only stickers whose "images_with_background" starts with an object get
     * an entry.
     */
    public final HashMap<Integer, String> images = new HashMap<>();

    public static Product parse(final JSONObject o) throws JSONException {
        final Product pack = new Product();
        pack.id = o.getInt("id");
        pack.title = o.optString("title");
        JSONArray sticker_ids_array = o.optJSONArray("stickers");
        // sticker_ids stays null when the pack has no "stickers" array.
        if (sticker_ids_array != null) {
            final int size = sticker_ids_array.length();
            ArrayList<Integer> stickers = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                JSONObject jsticker = sticker_ids_array.getJSONObject(i);
                // Stickers with "is_allowed" false are skipped entirely; a missing flag counts as
                // allowed.
                if (!jsticker.optBoolean("is_allowed", true)) continue;
                stickers.add(jsticker.optInt("sticker_id"));
                JSONArray images = jsticker.optJSONArray("images_with_background");
                if (images != null && images.optJSONObject(0) != null) {
                    pack.images.put(jsticker.optInt("sticker_id"), images.optJSONObject(0).optString("url"));
                }
            }
            // The kept ids are copied into a primitive array of exactly their count, so three
            // stickers with one disallowed give a length of 2.
            pack.sticker_ids = new int[stickers.size()];
            for (int i = 0; i < pack.sticker_ids.length; i++) pack.sticker_ids[i] = stickers.get(i);
        }
        return pack;
    }

    public static ArrayList parseProducts(final JSONObject o) throws JSONException {
        ArrayList results = new ArrayList();
        JSONArray items = o.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            results.add(parse(items.optJSONObject(i)));
        }
        return results;
    }

    public static ArrayList parseStockItems(final JSONObject o) throws JSONException {
        ArrayList results = new ArrayList();
        JSONArray items = o.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            results.add(parse(item.optJSONObject("product")));
        }
        return results;
    }
}
