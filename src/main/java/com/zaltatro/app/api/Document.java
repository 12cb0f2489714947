package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document. thumb is a small preview, thumb_o the preview in its original size and video the
 * MP4 form of an animated GIF; each is null when the document has none.
 */
public class Document implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public long owner_id;
    public String title;
    public long size;
    public String ext;
    public String url;
    public String access_key;
    public String thumb;
    public String thumb_o;
    public String video;

    public static Document parse(JSONObject o) throws JSONException {
        Document doc = new Document();
        doc.id = o.getLong("id");
        doc.owner_id = o.getLong("owner_id");
        doc.title = Api.unescape(o.optString("title"));
        doc.size = o.optLong("size");
        doc.ext = o.optString("ext");
        doc.url = o.optString("url");
        doc.access_key = o.optString("access_key", null);
        JSONObject preview = o.optJSONObject("preview");
        if (preview != null) {
            JSONObject photo = preview.optJSONObject("photo");
            JSONArray sizes = photo != null ? photo.optJSONArray("sizes") : null;
            if (sizes != null) {
                // "m" is the small preview and "o" the original; without "m" the first size is
                // used.
                for (int i = 0; i < sizes.length(); i++) {
                    JSONObject size = sizes.getJSONObject(i);
                    String type = size.optString("type");
                    String src = size.optString("src", size.optString("url"));
                    if (type.equals("m")) doc.thumb = src;
                    else if (type.equals("o")) doc.thumb_o = src;
                }
                if (doc.thumb == null && sizes.length() > 0) {
                    JSONObject first = sizes.getJSONObject(0);
                    doc.thumb = first.optString("src", first.optString("url"));
                }
            }
            JSONObject video = preview.optJSONObject("video");
            if (video != null) doc.video = video.optString("src", null);
        }
        return doc;
    }
}
