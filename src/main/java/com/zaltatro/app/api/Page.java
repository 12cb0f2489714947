package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A wiki page of a community: its id, the community id (positive) and its title.
 */
public class Page implements Serializable {
    private static final long serialVersionUID = 1L;
    public long id;
    public long group_id;
    public String title;

    public static Page parseFromAttachment(JSONObject o) {
        Page page = new Page();
        page.id = o.optLong("id");
        page.group_id = o.optLong("group_id");
        page.title = Api.unescape(o.optString("title"));
        return page;
    }
}
