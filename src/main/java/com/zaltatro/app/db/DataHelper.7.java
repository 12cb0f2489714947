package com.zaltatro.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.utils.TranslitTransformer;
import java.util.ArrayList;

/**
 * Помощник в обработке данных
 */
public class DataHelper {
    /**
     * Must be set before any fetch method is called. Every method opens the database with
     * getWritableDatabase, even though it only reads.
     */
    public OpenHelper mDbHelper;

    public User fetchUserByDomain(String domain) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query("users", new String[]{"_id",
                        "first_name",
                        "last_name",
                        "photo_medium_rec",
                        "photo",
                        "online",
                        "domain"},
                "domain= ?", new String[]{domain}, null, null, null, "1");
        if (cursor == null)
            return null;
        // With no row, the count check below closes the cursor and returns null.
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        User item = new User();
        // Columns are looked up by name here, so the order of the projection does not matter.
        item.uid = cursor.getLong(cursor.getColumnIndex("_id"));
        item.first_name = cursor.getString(cursor.getColumnIndex("first_name"));
        item.last_name = cursor.getString(cursor.getColumnIndex("last_name"));
        item.photo_medium_rec = cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
        item.photo = cursor.getString(cursor.getColumnIndex("photo"));
        // Only a stored value of 1 means online; 0, NULL or any other value reads as false.
        item.online = cursor.getLong(cursor.getColumnIndex("online")) == 1;
        item.domain = cursor.getString(cursor.getColumnIndex("domain"));
        cursor.close();
        return item;
    }

    public User fetchUserFull(long id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            cursor = db.query(
                    "users",
                    new String[]{"_id",
                            "first_name",
                            "last_name",
                            "photo_medium_rec",
                            "nickname",
                            "photo",
                            "photo_big",
                            "photo_200",
                            "domain",
                            "sex",
                            "birthdate",
                            "city",
                            "country",
                            "rate",
                            "mobile_phone",
                            "home_phone",
                            "university",
                            "university_name",
                            "faculty",
                            "faculty_name",
                            "graduation",
                            "online",
                            "online_mobile",
                            "status",
                            "relation",
                            "last_seen",
                            "albums",
                            "photos",
                            "audios",
                            "videos",
                            "notes",
                            "friends",
                            "online_friends",
                            "user_photos",
                            "groups",
                            "followers",
                            "gifts",
                            "posts",
                            "photo_400_orig",
                            "verified",
                            "mutual_friends",
                            "cover_400",
                            "cover_960",
                            "crop_photo_rect_x1",
                            "crop_photo_rect_x2",
                            "crop_photo_rect_y1",
                            "crop_photo_rect_y2"
                    },
                    "_id= ?", toArg(id), null, null, null, "1");
            if (cursor == null)
                return null;
            cursor.moveToFirst();
            // This early return still closes the cursor through the finally block.
            if (cursor.getCount() == 0) {
                return null;
            }
            User item = new User();
            // uid is taken from the argument, not from the _id column; the WHERE clause makes them
            // equal.
            item.uid = id;
            item.first_name = cursor.getString(cursor.getColumnIndex("first_name"));
            item.last_name = cursor.getString(cursor.getColumnIndex("last_name"));
            item.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            item.photo = cursor.getString(cursor.getColumnIndex("photo"));
            item.photo_medium_rec = cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
            item.photo_big = cursor.getString(cursor.getColumnIndex("photo_big"));
            item.photo_200 = cursor.getString(cursor.getColumnIndex("photo_200"));
            item.photo_400_orig = cursor.getString(cursor.getColumnIndex("photo_400_orig"));
            item.domain = cursor.getString(cursor.getColumnIndex("domain"));
            // The isNull guards leave the User field at its default when the column is NULL,
            // instead of reading NULL as a number.
            if (!cursor.isNull(cursor.getColumnIndex("sex")))
                item.sex = cursor.getInt(cursor.getColumnIndex("sex"));
            item.birthdate = cursor.getString(cursor.getColumnIndex("birthdate"));
            item.city = cursor.getInt(cursor.getColumnIndex("city"));
            item.country = cursor.getInt(cursor.getColumnIndex("country"));
            item.rate = cursor.getInt(cursor.getColumnIndex("rate"));
            item.mobile_phone = cursor.getString(cursor.getColumnIndex("mobile_phone"));
            item.home_phone = cursor.getString(cursor.getColumnIndex("home_phone"));
            item.university = cursor.getInt(cursor.getColumnIndex("university"));
            item.university_name = cursor.getString(cursor.getColumnIndex("university_name"));
            item.faculty = cursor.getInt(cursor.getColumnIndex("faculty"));
            item.faculty_name = cursor.getString(cursor.getColumnIndex("faculty_name"));
            item.graduation = cursor.getInt(cursor.getColumnIndex("graduation"));
            item.online = cursor.getInt(cursor.getColumnIndex("online")) == 1;
            item.online_mobile = cursor.getInt(cursor.getColumnIndex("online_mobile")) == 1;
            item.status = cursor.getString(cursor.getColumnIndex("status"));
            item.relation = cursor.getInt(cursor.getColumnIndex("relation"));
            item.last_seen = cursor.getLong(cursor.getColumnIndex("last_seen"));
            item.albums_count = cursor.getInt(cursor.getColumnIndex("albums"));
            item.photo_count = cursor.getInt(cursor.getColumnIndex("photos"));
            item.videos_count = cursor.getInt(cursor.getColumnIndex("videos"));
            item.audios_count = cursor.getInt(cursor.getColumnIndex("audios"));
            item.notes_count = cursor.getInt(cursor.getColumnIndex("notes"));
            item.friends_count = cursor.getInt(cursor.getColumnIndex("friends"));
            if (!cursor.isNull(cursor.getColumnIndex("online_friends")))
                item.online_friends_count = cursor.getInt(cursor.getColumnIndex("online_friends"));
            item.user_photos_count = cursor.getInt(cursor.getColumnIndex("user_photos"));
            item.groups_count = cursor.getInt(cursor.getColumnIndex("groups"));
            item.followers_count = cursor.getInt(cursor.getColumnIndex("followers"));
            if (!cursor.isNull(cursor.getColumnIndex("gifts")))
                item.gifts_count = cursor.getInt(cursor.getColumnIndex("gifts"));
            if (!cursor.isNull(cursor.getColumnIndex("posts")))
                item.posts_count = cursor.getInt(cursor.getColumnIndex("posts"));
            if (!cursor.isNull(cursor.getColumnIndex("verified")))
                item.verified = cursor.getInt(cursor.getColumnIndex("verified"));
            if (!cursor.isNull(cursor.getColumnIndex("mutual_friends")))
                item.mutual_friends_count = cursor.getInt(cursor.getColumnIndex("mutual_friends"));

            User.Rect crop_rect = new User.Rect();
            if (!cursor.isNull(cursor.getColumnIndex("crop_photo_rect_x1")))
                crop_rect.x1 = cursor.getDouble(cursor.getColumnIndex("crop_photo_rect_x1"));
            if (!cursor.isNull(cursor.getColumnIndex("crop_photo_rect_x2")))
                crop_rect.x2 = cursor.getDouble(cursor.getColumnIndex("crop_photo_rect_x2"));
            if (!cursor.isNull(cursor.getColumnIndex("crop_photo_rect_y1")))
                crop_rect.y1 = cursor.getDouble(cursor.getColumnIndex("crop_photo_rect_y1"));
            if (!cursor.isNull(cursor.getColumnIndex("crop_photo_rect_y2")))
                crop_rect.y2 = cursor.getDouble(cursor.getColumnIndex("crop_photo_rect_y2"));
            // The crop rectangle is attached only when some coordinate is non-zero. If every
            // column is NULL or 0, crop_photo_rect keeps its default on the new User.
            if (crop_rect.x1 != 0 || crop_rect.x2 != 0 || crop_rect.y1 != 0 || crop_rect.y2 != 0)
                item.crop_photo_rect = crop_rect;

            int cover400Index = cursor.getColumnIndex("cover_400");
            if (!cursor.isNull(cover400Index))
                item.cover_400 = cursor.getString(cover400Index);

            int cover960Index = cursor.getColumnIndex("cover_960");
            if (!cursor.isNull(cover960Index))
                item.cover_960 = cursor.getString(cover960Index);
            return item;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public Cursor fetchUserGroups(long userId, Integer type, String query, boolean admin, boolean editor, boolean byDate, Long countMembers) {
        String q =
                "select g._id as _id, " +
                        "g.name as name, " +
                        "g.photo_medium as photo_medium, " +
                        "g.type as type, " +
                        "g.is_closed as is_closed, " +
                        "g.start_date as start_date " +
                        "from user_group as ug " +
                        "join groups as g on g._id=ug.group_id " +
                        "where ug.user_id=?";
        String[] args = toArg(userId);
        // A null or empty query adds no name filter, and args stays {userId}.
        if (query != null && !query.isEmpty()) {
            String normalizedQuery = query.toLowerCase().trim();
            String normalizedQueryWithTranslit = TranslitTransformer.transform(normalizedQuery);
            // The argument array is rebuilt rather than appended to, because placeholder order is
            // fixed: ug.user_id=? comes first, then the two LIKE patterns. For query " Abc" the
            // args become {userId, "%abc%", "%" + transform("abc") + "%"}. A row matches if either
            // the plain or the transformed form is a substring of g.name_lower.
            q += " AND (g.name_lower LIKE ? OR g.name_lower LIKE ?) ";
            args = new String[]{
                    Long.toString(userId),
                    "%" + normalizedQuery + "%",
                    "%" + normalizedQueryWithTranslit + "%"
            };
        }
        // The type and member-count filters are inlined as numbers, not bound, so args keeps
        // exactly one or three entries to match the placeholders.
        if (type != null)
            q += " AND g.type=" + type + " ";
        // admin wins over editor. admin keeps admin levels 2 and 3, editor keeps levels 1 to 3,
        // and with neither flag set the level is not filtered.
        if (admin)
            q += " AND (ug.admin_level=2 OR ug.admin_level=3) ";
        else if (editor)
            q += " AND (ug.admin_level=1 OR ug.admin_level=2 OR ug.admin_level=3) ";
        if (countMembers != null)
            q += " AND g.members_count>=" + countMembers + " ";
        // Without byDate there is no ORDER BY, so rows come back in whatever order SQLite
        // produces.
        if (byDate)
            q += " ORDER BY g.start_date ";
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The caller owns the returned cursor and must close it.
        return db.rawQuery(q, args);
    }

    /**
     * Returns those ids from oldIds whose users row exists and already has photo_medium_rec. An
     * empty input returns null rather than an empty list. Every element must be a Long, or the
     * cast throws ClassCastException. The ids are joined into the IN list, so [5, 7] gives "_id IN
     * (5,7)". Duplicates are harmless, and the result order follows the query, not oldIds.
     */
    public ArrayList fetchUsers(ArrayList oldIds) {
        if (oldIds.isEmpty())
            return null;
        String ids = "";
        for (Object item : oldIds) {
            Long id = (Long) item;
            if (!ids.isEmpty())
                ids += ",";
            ids += id;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query("users",
                new String[]{"_id"},
                "_id IN (" + ids + ") AND photo_medium_rec is not NULL",
                null, null, null, null);
        if (cursor == null)
            return null;
        ArrayList existIds = new ArrayList();
        while (cursor.moveToNext())
            existIds.add(cursor.getLong(0));
        cursor.close();
        return existIds;
    }

    public Video fetchVideo(long vid, long ownerId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query("video", new String[]{"title",
                        "owner_id",
                        "link",
                        "player_url",
                        "duration",
                        "image",
                        "image_big",
                        "platform"},
                "video_id=? AND owner_id=?", new String[]{Long.toString(vid), Long.toString(ownerId)}, null, null, null, "1");
        if (cursor == null)
            return null;
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        Video item = new Video();
        item.vid = vid;
        // These reads use positions in the projection above, so reordering the column list shifts
        // every index. For example, player is read from player_url at index 3.
        item.title = cursor.getString(0);
        item.owner_id = cursor.getLong(1);
        item.player = cursor.getString(3);
        item.duration = cursor.getLong(4);
        item.image = cursor.getString(5);
        item.image_big = cursor.getString(6);
        item.platform = cursor.getString(7);
        cursor.close();
        return item;
    }

    public Video fetchVideoDescription(long vid, long ownerId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query("video", new String[]{"title",
                        "owner_id",
                        "description",
                        "date"},
                "video_id=? AND owner_id=?", new String[]{Long.toString(vid), Long.toString(ownerId)}, null, null, null, "1");
        if (cursor == null)
            return null;
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        Video item = new Video();
        item.vid = vid;
        // Positions follow this method's own projection: 0 title, 1 owner_id, 2 description, 3
        // date.
        item.title = cursor.getString(0);
        item.owner_id = cursor.getLong(1);
        item.description = cursor.getString(2);
        item.date = cursor.getLong(3);
        cursor.close();
        return item;
    }

    public ArrayList fetchVideos(long ownerId, long accountId, long albumId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // Bind order follows placeholder order: accountId for the LEFT JOIN, then ownerId and
            // albumId for WHERE. Only wall_like rows with type 6 for this account are joined, so
            // [like] is NULL when no such row exists. Rows keep the order of video_in_album._id.
            cursor = db.rawQuery(
                    "SELECT " +
                            "v._id as _id, " +
                            "v.video_id as video_id, " +
                            "v.owner_id as owner_id, " +
                            "v.title as title, " +
                            "v.description as description, " +
                            "v.duration as duration, " +
                            "v.platform as platform, " +
                            "v.link as link, " +
                            "v.image as image, " +
                            "v.image_big as image_big, " +
                            "v.player_url as player_url, " +
                            "v.views as views, " +
                            "v.likes_count as likes_count, " +
                            "wl.[like] as [like] " +
                            "FROM video_in_album as va " +
                            "JOIN video as v on v.video_id=va.video_id AND v.owner_id=va.video_owner_id " +
                            "LEFT JOIN wall_like as wl on wl.post_id=v.video_id AND wl.wall_owner_id=v.owner_id AND wl.account_id=? AND wl.type=6 " +
                            "WHERE va.album_owner_id=? AND va.album_id=? ORDER BY va._id", new String[]{Long.toString(accountId), Long.toString(ownerId), Long.toString(albumId)});
            ArrayList items = cursorToVideoArray(cursor);
            return items;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns the local _id of the wall row for this post and wall, or null if there is none.
     */
    public Long fetchWallPost(long postId, long toId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query("wall", new String[]{"_id"}, "post_id=? AND to_id=?", new String[]{Long.toString(postId), Long.toString(toId)}, null, null, null, "1");
        if (cursor == null)
            return null;
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        Long wallId = cursor.getLong(0);
        cursor.close();
        return wallId;
    }

    public WallMessage fetchWallPostFromNews(long postId, long uid) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The row is found by the news table's own _id, not by post_id. The post id itself is read
        // from the post_id column at index 8.
        Cursor cursor = db.query("news", new String[]{"text",
                        "source_id",
                        "copy_owner_id",
                        "copy_text",
                        "date",
                        "comment_count",
                        "like_count",
                        "signer_id",
                        "post_id",
                        "user_like",
                        "reposts_count",
                        "user_reposted",
                        "comment_can_post",
                        "views",
                        "statistics",
                        "ad_data",
                        "track_code",
                        "attachments",
                        "copyright_link",
                        "copyright_name"
                },
                "_id=?", toArg(postId), null, null, null, "1");
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        WallMessage item = new WallMessage();
        // Indices follow the projection above. Both to_id and from_id are read from source_id
        // (index 1).
        item.id = cursor.getLong(8);
        item.to_id = cursor.getLong(1);
        item.text = cursor.getString(0);
        item.from_id = cursor.getLong(1);
        item.copy_owner_id = cursor.getLong(2);
        item.copy_text = cursor.getString(3);
        item.date = cursor.getLong(4);
        item.comment_count = cursor.getLong(5);
        item.like_count = cursor.getInt(6);
        item.signer_id = cursor.getLong(7);
        item.user_like = cursor.getLong(9) == 1;
        item.reposts_count = cursor.getInt(10);
        item.user_reposted = cursor.getInt(11) == 1;
        item.comment_can_post = cursor.getInt(12) == 1;
        if (!cursor.isNull(13))
            item.views = cursor.getInt(13);
        item.statistics = deserializeStats(cursor.getBlob(14));
        item.ad_data = cursor.getString(15);
        item.track_code = cursor.getString(16);
        // uid is passed through to attachment deserialization.
        item.attachments = deserializeAttachments(cursor.getBlob(17), uid);
        item.copyright_link = cursor.getString(18);
        item.copyright_name = cursor.getString(19);
        cursor.close();
        return item;
    }

    public WallMessage fetchWallPostFull(long postId, long wallId, long accountId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Bind order is wallId, postId, accountId for the join on wall_like (type 0), then wallId,
        // postId for the WHERE. The join matches on these arguments rather than on w's columns, so
        // like and reposted are NULL when the account has no matching wall_like row.
        Cursor cursor = db.rawQuery(
                "select w.post_id as post_id, " +
                        "w.date as date, " +
                        "w.from_id as from_id, " +
                        "w.text as text, " +
                        "w.to_id as to_id, " +
                        "w.likes_count as likes_count, " +
                        "wl.[like] as [like], " +
                        "wl.reposted as reposted, " +
                        "w.signer_id as signer_id, " +
                        "w.reposts_count as reposts_count," +
                        "w.comments_count as comments_count, " +
                        "w.copy_owner_id as copy_owner_id, " +
                        "w.copy_text as copy_text, " +
                        "w.post_type as post_type, " +
                        "w.views as views, " +
                        "w.attachments as attachments, " +
                        "w.copyright_link as copyright_link, " +
                        "w.copyright_name as copyright_name, " +
                        "w.created_by as created_by " +
                        "from wall as w " +
                        "left join wall_like as wl on wl.wall_owner_id=? AND wl.post_id=? AND wl.account_id=? AND wl.type=0 " +
                        "where w.to_id=? AND w.post_id=?" +
                        "limit 0,1",
                new String[]{Long.toString(wallId), Long.toString(postId), Long.toString(accountId), Long.toString(wallId), Long.toString(postId)});

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        WallMessage item = new WallMessage();
        // id and to_id come from the arguments, which the WHERE clause matched against post_id and
        // to_id.
        item.id = postId;
        item.to_id = wallId;
        item.text = cursor.getString(cursor.getColumnIndex("text"));
        item.from_id = cursor.getLong(cursor.getColumnIndex("from_id"));
        item.copy_owner_id = cursor.getLong(cursor.getColumnIndex("copy_owner_id"));
        item.copy_text = cursor.getString(cursor.getColumnIndex("copy_text"));
        item.date = cursor.getLong(cursor.getColumnIndex("date"));
        item.comment_count = cursor.getLong(cursor.getColumnIndex("comments_count"));
        item.like_count = cursor.getInt(cursor.getColumnIndex("likes_count"));
        // A NULL like from the left join is not 1, so user_like stays false.
        item.user_like = cursor.getInt(cursor.getColumnIndex("like")) == 1;
        item.signer_id = cursor.getLong(cursor.getColumnIndex("signer_id"));
        item.reposts_count = cursor.getInt(cursor.getColumnIndex("reposts_count"));
        item.post_type = cursor.getInt(cursor.getColumnIndex("post_type"));
        if (!cursor.isNull(cursor.getColumnIndex("views")))
            item.views = cursor.getInt(cursor.getColumnIndex("views"));
        // reposted is guarded separately, so a missing wall_like row leaves user_reposted at its
        // default.
        int userReposted = cursor.getColumnIndex("reposted");
        if (!cursor.isNull(userReposted))
            item.user_reposted = cursor.getInt(userReposted) == 1;
        item.copyright_link = cursor.getString(cursor.getColumnIndex("copyright_link"));
        item.copyright_name = cursor.getString(cursor.getColumnIndex("copyright_name"));
        item.created_by = cursor.getLong(cursor.getColumnIndex("created_by"));
        item.attachments = deserializeAttachments(cursor.getBlob(cursor.getColumnIndex("attachments")), accountId);
        cursor.close();
        return item;
    }
}
