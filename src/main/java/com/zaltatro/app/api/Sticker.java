/*
 * Parses a sticker's id, its animation URL and its image URLs, sorting each image into a slot by
 * height.
 */
package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sticker implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public String photo_64, photo_128, photo_256, animation_url;

    public static Sticker parse(final JSONObject o) {
        final Sticker sticker = new Sticker();
        sticker.id = o.optLong("sticker_id");
        JSONArray images = o.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            int height = image.optInt("height");
            String url = image.optString("url");
            // Images are bucketed by height: under 96 go to photo_64, 96 to 191 to photo_128, 192
            // to 303 to photo_256, and 304 or taller are dropped. A 128-high image fills
            // photo_128, and a later image in the same bucket replaces an earlier one.
            if (height < 96) {
                sticker.photo_64 = url;
            } else if (height < 192) {
                sticker.photo_128 = url;
            } else if (height < 304) {
                sticker.photo_256 = url;
            }
        }
        // optString gives an empty string, not null, when no animation URL is present.
        sticker.animation_url = o.optString("animation_url");
        return sticker;
    }
}
