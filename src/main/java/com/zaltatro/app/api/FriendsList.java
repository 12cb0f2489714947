package com.zaltatro.app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friend list of the account: its id and name.
 */
public class FriendsList {
    public int lid;
    public String name;

    public static FriendsList parse(JSONObject o) throws JSONException {
        FriendsList list = new FriendsList();
        list.lid = o.getInt("id");
        list.name = Api.unescape(o.optString("name"));
        return list;
    }
}
