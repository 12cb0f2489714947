package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user profile filled from API JSON. The boxed fields stay null when the response does not carry
 * them, so a partial profile only overwrites what it has when stored.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;
    public long uid;
    public String first_name, last_name, nickname, domain;
    // photo is the 50 px square, photo_medium_rec the 100 px square, photo_big the 200 px original.
    public String photo, photo_medium_rec, photo_big, photo_200, photo_400_orig;
    public Integer sex;
    public String birthdate;
    public Integer city, country;
    public Integer rate;
    public String mobile_phone, home_phone;
    public Integer university, faculty, graduation;
    public String university_name, faculty_name;
    public Boolean online, online_mobile;
    public long last_seen;
    public int last_seen_platform;
    public String status;
    public Audio status_audio;
    public Integer relation;
    public Long relation_partner_id;
    public String relation_partner_first_name, relation_partner_last_name;
    public int albums_count, photo_count, videos_count, audios_count, notes_count, friends_count;
    public int user_photos_count, groups_count, followers_count, gifts_count;
    public Integer online_friends_count, mutual_friends_count, posts_count;
    public Integer verified;
    public Rect crop_photo_rect;
    public String cover_400, cover_960;
    public String deactivated;
    public Short friend_status;
    public Integer is_favorite, can_write_private_message, blacklisted, blacklisted_by_me;
    public Boolean is_closed;
    public String about, activities, books, games, interests, movies, music, quotes, tv, site;
    public String twitter, facebook, facebook_name, skype, livejournal, instagram;
    public ArrayList<Relative> relatives;
    // Comma-separated ids of the account's friend lists this friend is in.
    public String friends_list_ids;
    // Community manager role: creator, administrator, editor or moderator.
    public String role;
    // Chat member details.
    public Long invited_by;
    public Boolean is_admin;

    /**
     * The visible part of the profile photo, in percent of the photo size.
     */
    public static class Rect implements Serializable {
        private static final long serialVersionUID = 1L;
        public double x1, y1, x2, y2;
    }

    public static User parse(JSONObject o) throws JSONException {
        User u = new User();
        u.uid = o.getLong("id");
        u.first_name = Api.unescape(o.optString("first_name"));
        u.last_name = Api.unescape(o.optString("last_name"));
        if (o.has("nickname")) u.nickname = Api.unescape(o.optString("nickname"));
        if (o.has("screen_name")) u.domain = o.optString("screen_name");
        else if (o.has("domain")) u.domain = o.optString("domain");
        u.photo = o.optString("photo_50", null);
        u.photo_medium_rec = o.optString("photo_100", null);
        u.photo_big = o.optString("photo_200_orig", null);
        u.photo_200 = o.optString("photo_200", null);
        u.photo_400_orig = o.optString("photo_400_orig", null);
        if (o.has("sex")) u.sex = o.optInt("sex");
        if (o.has("bdate")) u.birthdate = o.optString("bdate");
        JSONObject city_obj = o.optJSONObject("city");
        if (city_obj != null) u.city = city_obj.optInt("id");
        JSONObject country_obj = o.optJSONObject("country");
        if (country_obj != null) u.country = country_obj.optInt("id");
        if (o.has("rate")) u.rate = o.optInt("rate");
        if (o.has("mobile_phone")) u.mobile_phone = o.optString("mobile_phone");
        if (o.has("home_phone")) u.home_phone = o.optString("home_phone");
        if (o.has("university")) u.university = o.optInt("university");
        if (o.has("university_name")) u.university_name = Api.unescape(o.optString("university_name"));
        if (o.has("faculty")) u.faculty = o.optInt("faculty");
        if (o.has("faculty_name")) u.faculty_name = Api.unescape(o.optString("faculty_name"));
        // 0 means the year is not given.
        if (o.optInt("graduation") != 0) u.graduation = o.optInt("graduation");
        if (o.has("online")) u.online = o.optInt("online") == 1;
        if (o.has("online_mobile")) u.online_mobile = o.optInt("online_mobile") == 1;
        else if (o.has("online")) u.online_mobile = false;
        JSONObject last_seen = o.optJSONObject("last_seen");
        if (last_seen != null) {
            u.last_seen = last_seen.optLong("time");
            u.last_seen_platform = last_seen.optInt("platform");
        }
        if (o.has("status")) u.status = Api.unescape(o.optString("status"));
        // The profile screens ask for the status under its older field name "activity".
        else if (o.has("activity")) u.status = Api.unescape(o.optString("activity"));
        JSONObject status_audio = o.optJSONObject("status_audio");
        if (status_audio != null) u.status_audio = Audio.parse(status_audio);
        if (o.has("relation")) u.relation = o.optInt("relation");
        JSONObject partner = o.optJSONObject("relation_partner");
        if (partner != null) {
            u.relation_partner_id = partner.optLong("id");
            u.relation_partner_first_name = Api.unescape(partner.optString("first_name"));
            u.relation_partner_last_name = Api.unescape(partner.optString("last_name"));
        }
        JSONObject counters = o.optJSONObject("counters");
        if (counters != null) {
            u.albums_count = counters.optInt("albums");
            u.photo_count = counters.optInt("photos");
            u.videos_count = counters.optInt("videos");
            u.audios_count = counters.optInt("audios");
            u.notes_count = counters.optInt("notes");
            u.friends_count = counters.optInt("friends");
            u.user_photos_count = counters.optInt("user_photos");
            u.groups_count = counters.optInt("groups");
            u.followers_count = counters.optInt("followers");
            u.gifts_count = counters.optInt("gifts");
            if (counters.has("online_friends")) u.online_friends_count = counters.optInt("online_friends");
            if (counters.has("mutual_friends")) u.mutual_friends_count = counters.optInt("mutual_friends");
        }
        if (o.has("verified")) u.verified = o.optInt("verified");
        JSONObject crop_photo = o.optJSONObject("crop_photo");
        if (crop_photo != null) {
            // "crop" is the avatar's part of the original photo and "rect" the square thumbnail
            // within that part; the thumbnail is mapped back onto the original photo.
            JSONObject crop = crop_photo.optJSONObject("crop");
            JSONObject rect = crop_photo.optJSONObject("rect");
            double cx1 = 0, cy1 = 0, cx2 = 100, cy2 = 100;
            if (crop != null) {
                cx1 = crop.optDouble("x", 0);
                cy1 = crop.optDouble("y", 0);
                cx2 = crop.optDouble("x2", 100);
                cy2 = crop.optDouble("y2", 100);
            }
            if (crop != null || rect != null) {
                double rx1 = 0, ry1 = 0, rx2 = 100, ry2 = 100;
                if (rect != null) {
                    rx1 = rect.optDouble("x", 0);
                    ry1 = rect.optDouble("y", 0);
                    rx2 = rect.optDouble("x2", 100);
                    ry2 = rect.optDouble("y2", 100);
                }
                u.crop_photo_rect = new Rect();
                u.crop_photo_rect.x1 = cx1 + rx1 * (cx2 - cx1) / 100;
                u.crop_photo_rect.y1 = cy1 + ry1 * (cy2 - cy1) / 100;
                u.crop_photo_rect.x2 = cx1 + rx2 * (cx2 - cx1) / 100;
                u.crop_photo_rect.y2 = cy1 + ry2 * (cy2 - cy1) / 100;
            }
        }
        JSONObject cover = o.optJSONObject("cover");
        if (cover != null && cover.optInt("enabled") == 1) {
            u.cover_400 = Group.getCoverUrl(cover.optJSONArray("images"), 400);
            u.cover_960 = Group.getCoverUrl(cover.optJSONArray("images"), 960);
        }
        if (o.has("deactivated")) u.deactivated = o.optString("deactivated");
        if (o.has("friend_status")) u.friend_status = (short) o.optInt("friend_status");
        if (o.has("is_favorite")) u.is_favorite = o.optInt("is_favorite");
        if (o.has("can_write_private_message")) u.can_write_private_message = o.optInt("can_write_private_message");
        if (o.has("blacklisted")) u.blacklisted = o.optInt("blacklisted");
        if (o.has("blacklisted_by_me")) u.blacklisted_by_me = o.optInt("blacklisted_by_me");
        if (o.has("is_closed")) u.is_closed = o.optBoolean("is_closed");
        if (o.has("about")) u.about = Api.unescape(o.optString("about"));
        if (o.has("activities")) u.activities = Api.unescape(o.optString("activities"));
        if (o.has("books")) u.books = Api.unescape(o.optString("books"));
        if (o.has("games")) u.games = Api.unescape(o.optString("games"));
        if (o.has("interests")) u.interests = Api.unescape(o.optString("interests"));
        if (o.has("movies")) u.movies = Api.unescape(o.optString("movies"));
        if (o.has("music")) u.music = Api.unescape(o.optString("music"));
        if (o.has("quotes")) u.quotes = Api.unescape(o.optString("quotes"));
        if (o.has("tv")) u.tv = Api.unescape(o.optString("tv"));
        if (o.has("site")) u.site = Api.unescape(o.optString("site"));
        if (o.has("twitter")) u.twitter = o.optString("twitter");
        if (o.has("facebook")) u.facebook = o.optString("facebook");
        if (o.has("facebook_name")) u.facebook_name = o.optString("facebook_name");
        if (o.has("skype")) u.skype = o.optString("skype");
        if (o.has("livejournal")) u.livejournal = o.optString("livejournal");
        if (o.has("instagram")) u.instagram = o.optString("instagram");
        if (o.has("relatives")) u.relatives = Relative.parseRelatives(o.optJSONArray("relatives"));
        JSONArray lists = o.optJSONArray("lists");
        if (lists != null) {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < lists.length(); i++) {
                if (i > 0) ids.append(",");
                ids.append(lists.optLong(i));
            }
            u.friends_list_ids = ids.toString();
        }
        if (o.has("role")) u.role = o.optString("role");
        return u;
    }

    public static ArrayList<User> parseUsers(JSONArray array) throws JSONException {
        ArrayList<User> users = new ArrayList<User>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                // Plain ids (lists requested without fields) are skipped.
                if (o == null) continue;
                users.add(parse(o));
            }
        }
        return users;
    }

    // In dialogs a community stands in the place of a user under its negative id.
    public static boolean isVirtualUser(long uid) {
        return uid < 0;
    }

    public static boolean isVirtualUser(Long uid) {
        return uid != null && uid < 0;
    }

    public static long virtualUserIdToGroupId(long uid) {
        return -uid;
    }

    public static long virtualUserIdToGroupId(Long uid) {
        return -uid;
    }

    public static long groupIdToVirtualUserId(long gid) {
        return -gid;
    }
}
