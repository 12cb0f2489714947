package com.zaltatro.app.api;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat member is a user or a community; exactly one of the two is set.
 */
public class ChatMember {
    public User user;
    public Group group;

    public ChatMember(User user) {
        this.user = user;
    }

    public ChatMember(Group group) {
        this.group = group;
    }

    /**
     * Joins the "items" of a conversation members response with its "profiles" and "groups". Each
     * item gives member_id (negative for communities), invited_by and is_admin, which are copied
     * onto the user or group. Items whose profile or group is missing are skipped.
     */
    public static ArrayList<ChatMember> parseMembers(JSONObject response) throws JSONException {
        HashMap<Long, User> users = new HashMap<Long, User>();
        JSONArray profiles = response.optJSONArray("profiles");
        if (profiles != null) {
            for (User u : User.parseUsers(profiles)) {
                users.put(u.uid, u);
            }
        }
        HashMap<Long, Group> groups = new HashMap<Long, Group>();
        JSONArray groups_arr = response.optJSONArray("groups");
        if (groups_arr != null) {
            for (Group g : Group.parseGroups(groups_arr)) {
                groups.put(g.gid, g);
            }
        }
        ArrayList<ChatMember> members = new ArrayList<ChatMember>();
        JSONArray items = response.optJSONArray("items");
        if (items == null) {
            return members;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            long member_id = item.optLong("member_id");
            Long invited_by = item.has("invited_by") ? Long.valueOf(item.optLong("invited_by")) : null;
            Boolean is_admin = item.optBoolean("is_admin", false);
            if (member_id > 0) {
                User u = users.get(member_id);
                if (u == null) continue;
                u.invited_by = invited_by;
                u.is_admin = is_admin;
                members.add(new ChatMember(u));
            } else {
                Group g = groups.get(-member_id);
                if (g == null) continue;
                g.invited_by = invited_by;
                g.is_admin = is_admin;
                members.add(new ChatMember(g));
            }
        }
        return members;
    }
}
