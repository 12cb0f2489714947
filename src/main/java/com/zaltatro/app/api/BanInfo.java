package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One community ban: who set it, until when (seconds, 0 means forever), the reason code and the
 * admin's comment.
 */
public class BanInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public long admin_id;
    public long end_date;
    public int reason;
    public String comment;
    public boolean comment_visible;

    public static BanInfo parse(JSONObject o) {
        BanInfo info = new BanInfo();
        info.admin_id = o.optLong("admin_id");
        info.end_date = o.optLong("end_date");
        info.reason = o.optInt("reason");
        info.comment = Api.unescape(o.optString("comment"));
        // Sent as 0/1 by the server.
        info.comment_visible = o.optInt("comment_visible") == 1;
        return info;
    }
}
