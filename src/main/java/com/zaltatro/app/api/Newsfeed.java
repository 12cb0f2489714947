package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of the news feed with the users and communities it mentions. new_from is the key of the
 * next page, null or empty at the end.
 */
public class Newsfeed {
    public ArrayList<NewsItem> items;
    public ArrayList<User> profiles;
    public ArrayList<Group> groups;
    public String new_from;

    public static Newsfeed parse(JSONObject o) throws JSONException {
        Newsfeed feed = new Newsfeed();
        feed.items = NewsItem.parseItems(o.optJSONArray("items"));
        feed.profiles = User.parseUsers(o.optJSONArray("profiles"));
        feed.groups = Group.parseGroups(o.optJSONArray("groups"));
        feed.new_from = o.optString("next_from", null);
        return feed;
    }
}
