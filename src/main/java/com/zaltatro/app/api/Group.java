package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A community filled from API JSON. The boxed fields stay null when the response does not carry
 * them, so a partial group only overwrites what it has when stored.
 */
public class Group implements Serializable {
    private static final long serialVersionUID = 1L;
    public long gid;
    public String name, screen_name;
    // photo is the 50 px square, photo_medium the 100 px one, photo_big the 200 px one.
    public String photo, photo_medium, photo_big;
    // 0 open, 1 closed, 2 private.
    public Integer is_closed;
    // 0 group, 1 public page, 2 event.
    public Integer type;
    public Boolean is_admin;
    public Integer admin_level;
    public boolean is_member;
    public Long invited_by;
    public String description, wiki_page, status;
    public Audio status_audio;
    public Long fixed_post, start_date;
    public Boolean can_see_all_posts, can_message;
    public Integer members_count;
    public Integer photos_count, albums_count, topics_count, videos_count, audios_count, docs_count, podcasts_count, posts_count, article_count;
    public Integer verified;
    public Integer is_favorite, is_messages_blocked;
    public ArrayList<Contact> contacts;
    public ArrayList<Link> links;
    public Boolean market_enabled;
    public Long market_contact_id;
    public Page market_wiki;
    public Integer market_services;
    public String cover_400, cover_800;
    public Long ban_info_end_date;
    public String ban_info_comment;
    public Integer ban_info_reason;

    public static Group parse(JSONObject o) throws JSONException {
        Group g = new Group();
        g.gid = o.getLong("id");
        g.name = Api.unescape(o.optString("name"));
        if (o.has("screen_name")) g.screen_name = o.optString("screen_name");
        g.photo = o.optString("photo_50", null);
        g.photo_medium = o.optString("photo_100", null);
        g.photo_big = o.optString("photo_200", null);
        if (o.has("is_closed")) g.is_closed = o.optInt("is_closed");
        if (o.has("type")) {
            String type = o.optString("type");
            if ("page".equals(type)) g.type = 1;
            else if ("event".equals(type)) g.type = 2;
            else g.type = 0;
        }
        if (o.has("is_admin")) g.is_admin = o.optInt("is_admin") == 1;
        if (o.has("admin_level")) g.admin_level = o.optInt("admin_level");
        g.is_member = o.optInt("is_member") == 1;
        if (o.has("invited_by")) g.invited_by = o.optLong("invited_by");
        if (o.has("description")) g.description = Api.unescape(o.optString("description"));
        if (o.has("wiki_page")) g.wiki_page = Api.unescape(o.optString("wiki_page"));
        if (o.has("status")) g.status = Api.unescape(o.optString("status"));
        JSONObject status_audio = o.optJSONObject("status_audio");
        if (status_audio != null) g.status_audio = Audio.parse(status_audio);
        if (o.has("fixed_post")) g.fixed_post = o.optLong("fixed_post");
        if (o.has("start_date")) g.start_date = o.optLong("start_date");
        if (o.has("can_see_all_posts")) g.can_see_all_posts = o.optInt("can_see_all_posts") == 1;
        if (o.has("can_message")) g.can_message = o.optInt("can_message") == 1;
        if (o.has("members_count")) g.members_count = o.optInt("members_count");
        JSONObject counters = o.optJSONObject("counters");
        if (counters != null) {
            g.photos_count = counters.optInt("photos");
            g.albums_count = counters.optInt("albums");
            g.topics_count = counters.optInt("topics");
            g.videos_count = counters.optInt("videos");
            g.audios_count = counters.optInt("audios");
            g.docs_count = counters.optInt("docs");
            g.podcasts_count = counters.optInt("podcasts");
            g.article_count = counters.optInt("articles");
            g.market_services = counters.optInt("market_services");
        }
        if (o.has("verified")) g.verified = o.optInt("verified");
        if (o.has("is_favorite")) g.is_favorite = o.optInt("is_favorite");
        if (o.has("is_messages_blocked")) g.is_messages_blocked = o.optInt("is_messages_blocked");
        if (o.has("contacts")) g.contacts = Contact.parseContacts(o.optJSONArray("contacts"));
        if (o.has("links")) g.links = Link.parseGroupLinks(o.optJSONArray("links"));
        JSONObject market = o.optJSONObject("market");
        if (market != null) {
            g.market_enabled = market.optInt("enabled") == 1;
            if (market.has("contact_id")) g.market_contact_id = market.optLong("contact_id");
            JSONObject wiki = market.optJSONObject("wiki");
            if (wiki != null) {
                g.market_wiki = new Page();
                g.market_wiki.id = wiki.optLong("id");
                g.market_wiki.title = Api.unescape(wiki.optString("title"));
            }
        }
        JSONObject cover = o.optJSONObject("cover");
        if (cover != null && cover.optInt("enabled") == 1) {
            g.cover_400 = getCoverUrl(cover.optJSONArray("images"), 400);
            g.cover_800 = getCoverUrl(cover.optJSONArray("images"), 800);
        }
        JSONObject ban_info = o.optJSONObject("ban_info");
        if (ban_info != null) {
            g.ban_info_end_date = ban_info.optLong("end_date");
            g.ban_info_comment = Api.unescape(ban_info.optString("comment"));
            if (ban_info.has("reason")) g.ban_info_reason = ban_info.optInt("reason");
        }
        return g;
    }

    public static ArrayList<Group> parseGroups(JSONArray array) throws JSONException {
        ArrayList<Group> groups = new ArrayList<Group>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                // Plain ids (lists requested without extended data) are skipped.
                if (o == null) continue;
                groups.add(parse(o));
            }
        }
        return groups;
    }

    /**
     * Of the cover copies ({url, width, height}) takes the one whose width is nearest to width.
     * Gives null without images.
     */
    static String getCoverUrl(JSONArray images, int width) {
        if (images == null) return null;
        String url = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            if (image == null) continue;
            int diff = Math.abs(image.optInt("width") - width);
            if (diff < best) {
                best = diff;
                url = image.optString("url");
            }
        }
        return url;
    }
}
