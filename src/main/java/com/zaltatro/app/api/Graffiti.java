package com.zaltatro.app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Graffiti are shown as image documents; the "graffiti" title makes the viewers treat them so.
 */
public class Graffiti {

    public static Document parse(JSONObject o) throws JSONException {
        Document doc = new Document();
        doc.id = o.getLong("id");
        doc.owner_id = o.getLong("owner_id");
        doc.title = "graffiti";
        doc.ext = "png";
        doc.url = o.optString("url");
        doc.thumb = doc.url;
        doc.access_key = o.optString("access_key", null);
        return doc;
    }
}
