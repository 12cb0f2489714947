package com.zaltatro.app.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a community's ban list: either a user or a community, with its ban details.
 */
public class GroupBanItem {
    public User user;
    public Group group;
    public BanInfo banInfo;

    // The id the ban methods take: a user id, or a community as its negative id.
    public long getId() {
        if (user != null) {
            return user.uid;
        }
        return -group.gid;
    }

    public static GroupBanItem parse(JSONObject o) throws JSONException {
        GroupBanItem item = new GroupBanItem();
        if ("group".equals(o.optString("type"))) {
            item.group = Group.parse(o.getJSONObject("group"));
        } else {
            item.user = User.parse(o.getJSONObject("profile"));
        }
        JSONObject ban_obj = o.optJSONObject("ban_info");
        if (ban_obj != null) {
            item.banInfo = BanInfo.parse(ban_obj);
        }
        return item;
    }
}
