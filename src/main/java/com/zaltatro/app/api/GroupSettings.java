package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Editable settings of a community. The section flags (wall, photos, ...) and access stay null
 * when not sent; their values are the positions of the choices in the settings screen.
 */
public class GroupSettings {
    public String title, description, address, website;
    public Integer access;
    public String subject;
    public ArrayList<StrPair> subject_list;
    public String public_category, public_subcategory;
    public ArrayList<ExStrPair> public_category_list;
    // "d.m.yyyy", the founding date of a public page.
    public String public_date;
    public Integer wall, photos, video, audio, docs, topics, wiki, links, events, places, contacts;

    public static GroupSettings parse(JSONObject o) {
        GroupSettings gs = new GroupSettings();
        gs.title = Api.unescape(o.optString("title"));
        gs.description = Api.unescape(o.optString("description"));
        gs.address = o.optString("address");
        gs.website = o.optString("website");
        gs.access = optInteger(o, "access");
        if (o.has("subject")) gs.subject = o.optString("subject");
        gs.subject_list = StrPair.parseList(o.optJSONArray("subject_list"));
        if (o.has("public_category")) gs.public_category = o.optString("public_category");
        if (o.has("public_subcategory")) gs.public_subcategory = o.optString("public_subcategory");
        gs.public_category_list = ExStrPair.parseList(o.optJSONArray("public_category_list"));
        gs.public_date = o.optString("public_date", null);
        gs.wall = optInteger(o, "wall");
        gs.photos = optInteger(o, "photos");
        gs.video = optInteger(o, "video");
        gs.audio = optInteger(o, "audio");
        gs.docs = optInteger(o, "docs");
        gs.topics = optInteger(o, "topics");
        gs.wiki = optInteger(o, "wiki");
        gs.links = optInteger(o, "links");
        gs.events = optInteger(o, "events");
        gs.places = optInteger(o, "places");
        gs.contacts = optInteger(o, "contacts");
        return gs;
    }

    private static Integer optInteger(JSONObject o, String name) {
        return o.has(name) ? Integer.valueOf(o.optInt(name)) : null;
    }
}
