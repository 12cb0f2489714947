package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's black list split by kind: user ids in members, community ids (positive) in groups.
 */
public class BannArg {
    public ArrayList<Long> members;
    public ArrayList<Long> groups;

    /**
     * Reads the "items" id list, where communities come as negative ids.
     */
    public static BannArg parse(JSONObject o) {
        BannArg arg = new BannArg();
        arg.members = new ArrayList<Long>();
        arg.groups = new ArrayList<Long>();
        JSONArray items = o.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                long id = items.optLong(i);
                if (id > 0) {
                    arg.members.add(id);
                } else if (id < 0) {
                    arg.groups.add(-id);
                }
            }
        }
        return arg;
    }
}
