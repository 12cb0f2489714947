package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the notifications feed with the users and communities it mentions. next_from is the
 * key of the next page, null or empty at the end. RepliesLogic caches it by Java serialization.
 */
public class Notifications implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    public ArrayList<Notification> notifications = new ArrayList<Notification>();
    public ArrayList<User> profiles = new ArrayList<User>();
    public ArrayList<Group> groups = new ArrayList<Group>();
    public String next_from;

    public static Notifications parse(JSONObject o) throws JSONException {
        Notifications res = new Notifications();
        JSONArray items = o.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            res.notifications.add(Notification.parse(items.getJSONObject(i)));
        }
        res.profiles = User.parseUsers(o.optJSONArray("profiles"));
        res.groups = Group.parseGroups(o.optJSONArray("groups"));
        res.next_from = o.optString("next_from", null);
        return res;
    }
}
