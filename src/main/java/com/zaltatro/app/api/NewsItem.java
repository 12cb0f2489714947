package com.zaltatro.app.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the news feed or of the news search. source_id is the wall the post is on and
 * from_id its author. The ads_*, ad_data* and statistics fields are set for promoted posts only.
 */
public class NewsItem {
    public String type;
    public long source_id;
    public long from_id;
    public long post_id;
    public long comment_id;
    public long date;
    public String text;
    public ArrayList<Attachment> attachments;
    public ArrayList<WallMessage> copy_history;
    // Set from copy_history when a repost is flattened for display.
    public long copy_owner_id;
    public long copy_post_id;
    public String copy_text;
    public int comment_count;
    public boolean comment_can_post;
    public int like_count;
    public boolean user_like;
    public int reposts_count;
    public boolean user_reposted;
    public long signer_id;
    public Integer views;
    public String copyright_link, copyright_name;
    public String track_code;
    public String ads_title, age_restriction, ad_data, ad_data_impression, advertiser_info_url;
    public Integer ads_id1, ads_id2;
    public List<String[]> statistics;

    /**
     * Feed items name the wall in source_id and the post in post_id; search results are plain
     * posts with owner_id and id instead.
     */
    public static NewsItem parse(JSONObject o) throws JSONException {
        NewsItem n = new NewsItem();
        n.type = o.optString("type", "post");
        n.source_id = o.has("source_id") ? o.optLong("source_id") : o.optLong("owner_id");
        n.from_id = o.has("from_id") ? o.optLong("from_id") : n.source_id;
        n.post_id = o.has("post_id") ? o.optLong("post_id") : o.optLong("id");
        n.date = o.optLong("date");
        n.text = Api.unescape(o.optString("text"));
        n.attachments = Attachment.parseAttachments(o.optJSONArray("attachments"), n.source_id, 0, o.optJSONObject("geo"));
        JSONArray copy_history = o.optJSONArray("copy_history");
        if (copy_history != null) {
            n.copy_history = new ArrayList<WallMessage>();
            for (int i = 0; i < copy_history.length(); i++) {
                n.copy_history.add(WallMessage.parse(copy_history.getJSONObject(i)));
            }
        }
        JSONObject comments = o.optJSONObject("comments");
        if (comments != null) {
            n.comment_count = comments.optInt("count");
            n.comment_can_post = comments.optInt("can_post") == 1;
        }
        JSONObject likes = o.optJSONObject("likes");
        if (likes != null) {
            n.like_count = likes.optInt("count");
            n.user_like = likes.optInt("user_likes") == 1;
        }
        JSONObject reposts = o.optJSONObject("reposts");
        if (reposts != null) {
            n.reposts_count = reposts.optInt("count");
            n.user_reposted = reposts.optInt("user_reposted") == 1;
        }
        JSONObject views = o.optJSONObject("views");
        if (views != null) n.views = views.optInt("count");
        n.signer_id = o.optLong("signer_id");
        JSONObject copyright = o.optJSONObject("copyright");
        if (copyright != null) {
            n.copyright_link = copyright.optString("link", null);
            n.copyright_name = Api.unescape(copyright.optString("name"));
        }
        n.track_code = o.optString("track_code", null);
        n.ads_title = o.optString("ads_title", null);
        n.age_restriction = o.optString("age_restriction", null);
        n.ad_data = o.optString("ad_data", null);
        n.ad_data_impression = o.optString("ad_data_impression", null);
        n.advertiser_info_url = o.optString("advertiser_info_url", null);
        if (o.has("ads_id1")) n.ads_id1 = o.optInt("ads_id1");
        if (o.has("ads_id2")) n.ads_id2 = o.optInt("ads_id2");
        n.statistics = WallMessage.parseStatistics(o.optJSONArray("statistics"));
        return n;
    }

    public static ArrayList<NewsItem> parseItems(JSONArray array) throws JSONException {
        ArrayList<NewsItem> items = new ArrayList<NewsItem>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                items.add(parse(array.getJSONObject(i)));
            }
        }
        return items;
    }
}
