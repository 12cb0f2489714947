package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note. ncom is the comment count, -1 when the response does not give it.
 */
public class Note implements Serializable {
    private static final long serialVersionUID = 1L;
    public long nid;
    public long owner_id;
    public String title;
    public String text;
    public long date;
    public int ncom;

    public static Note parse(JSONObject o) throws JSONException {
        Note note = new Note();
        note.nid = o.getLong("id");
        note.owner_id = o.optLong("owner_id");
        note.title = Api.unescape(o.optString("title"));
        // The text is HTML, so it is kept as sent.
        note.text = o.optString("text", null);
        note.date = o.optLong("date");
        note.ncom = o.optInt("comments", -1);
        return note;
    }
}
