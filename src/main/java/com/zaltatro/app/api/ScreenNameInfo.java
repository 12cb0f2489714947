/*
 * Reads a resolved screen name's type and object id; a null object yields an instance with a null
 * type and id 0, not null.
 */
package com.zaltatro.app.api;

import org.json.JSONObject;

public class ScreenNameInfo {
    public String type;
    public long object_id;

    public static ScreenNameInfo parse(final JSONObject o) {
        ScreenNameInfo result = new ScreenNameInfo();
        if (o == null) return result;
        result.type = o.optString("type");
        result.object_id = o.optLong("object_id");
        return result;
    }
}
