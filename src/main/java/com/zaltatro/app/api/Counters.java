package com.zaltatro.app.api;

import org.json.JSONObject;

/**
 * The account's badge counters. date is the time of the newest notification, so the replies badge
 * only shows for notifications not seen yet.
 */
public class Counters {
    public int friends;
    public int messages;
    public int photos;
    public int groups;
    public int notifications;
    public long date;

    public static Counters parse(JSONObject o) {
        Counters counters = new Counters();
        counters.friends = o.optInt("friends");
        counters.messages = o.optInt("messages");
        counters.photos = o.optInt("photos");
        counters.groups = o.optInt("groups");
        counters.notifications = o.optInt("notifications");
        counters.date = o.optLong("date");
        return counters;
    }
}
