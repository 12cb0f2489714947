package com.zaltatro.app.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.ThreadIdHelper;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Note;
import com.zaltatro.app.api.Page;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.VkPoll;
import java.util.ArrayList;

/**
 * Read helpers over the local SQLite cache. Methods that build objects close their cursors.
 * Methods that return a Cursor hand it to the caller, who must close it.
 */
public class DataHelper {

    public OpenHelper mDbHelper;

    public Group fetchGroupFull(long gid) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        // Every read below is by position, so this projection order must not change. The "1" limit
        // fetches one row at most.
        Cursor mCursor = myDB.query("groups", new String[]{"name", "photo_medium", "is_closed", "description", "wiki", "fixed_post", "can_see_all_posts", "members_count", "type", "start_date", "photo_big", "status", "photos", "albums", "topics", "videos", "audios", "docs", "posts", "verified", "can_message", "market_enabled", "market_wiki_id", "market_wiki_title", "market_contact_id", "cover_400", "cover_800", "podcasts"}, "_id= ?", toArg(gid), null, null, null, "1");
        if (mCursor == null)
            return null;
        mCursor.moveToFirst();
        int count = mCursor.getCount();
        if (count == 0) {
            mCursor.close();
            return null;
        }
        Group group = new Group();
        group.gid = gid;
        group.name = mCursor.getString(0);
        group.photo_medium = mCursor.getString(1);
        group.is_closed = mCursor.getInt(2);
        group.description = mCursor.getString(3);
        group.wiki_page = mCursor.getString(4);
        if (!mCursor.isNull(5))
            group.fixed_post = mCursor.getLong(5);
        // This is read without a null check, unlike the columns around it. Only a stored value of
        // exactly 1 counts as true.
        group.can_see_all_posts = mCursor.getLong(6) == 1;
        if (!mCursor.isNull(7))
            group.members_count = mCursor.getInt(7);
        if (!mCursor.isNull(8))
            group.type = mCursor.getInt(8);
        if (!mCursor.isNull(9))
            group.start_date = mCursor.getLong(9);
        if (!mCursor.isNull(10))
            group.photo_big = mCursor.getString(10);
        if (!mCursor.isNull(11))
            group.status = mCursor.getString(11);
        if (!mCursor.isNull(12))
            group.photos_count = mCursor.getInt(12);
        if (!mCursor.isNull(13))
            group.albums_count = mCursor.getInt(13);
        if (!mCursor.isNull(14))
            group.topics_count = mCursor.getInt(14);
        if (!mCursor.isNull(15))
            group.videos_count = mCursor.getInt(15);
        if (!mCursor.isNull(16))
            group.audios_count = mCursor.getInt(16);
        if (!mCursor.isNull(17))
            group.docs_count = mCursor.getInt(17);
        if (!mCursor.isNull(18))
            group.posts_count = mCursor.getInt(18);
        if (!mCursor.isNull(19))
            group.verified = mCursor.getInt(19);
        if (!mCursor.isNull(20))
            group.can_message = mCursor.getInt(20) == 1;
        if (!mCursor.isNull(21))
            group.market_enabled = mCursor.getInt(21) == 1;
        // The market wiki title is read only when its id is present. A row with a title but no id
        // yields no Page.
        if (!mCursor.isNull(22)) {
            group.market_wiki = new Page();
            group.market_wiki.id = mCursor.getLong(22);
            group.market_wiki.title = mCursor.getString(23);
        }
        if (!mCursor.isNull(24))
            group.market_contact_id = mCursor.getLong(24);
        if (!mCursor.isNull(25))
            group.cover_400 = mCursor.getString(25);
        if (!mCursor.isNull(26))
            group.cover_800 = mCursor.getString(26);
        if (!mCursor.isNull(27))
            group.podcasts_count = mCursor.getInt(27);
        mCursor.close();
        return group;
    }

    public Cursor fetchGroupTopics(long group_id, String filter) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        String selection = "group_id=?";
        String[] args = toArg(group_id);
        // The filter is lowercased and matched anywhere in title_lower. Fixed topics come first,
        // then the most recently updated.
        if (!TextUtils.isEmpty(filter)) {
            selection += " AND title_lower LIKE ? ";
            args = new String[]{Long.toString(group_id), "%" + filter.toLowerCase() + "%"};
        }
        return myDB.query("group_topics", new String[]{"_id", "group_id", "title", "comments", "created", "created_by", "updated", "updated_by", "is_closed", "is_fixed"}, selection, args, null, null, "is_fixed DESC,updated DESC");
    }

    /**
     * Returns null for an empty list but an empty list when nothing matches, so callers have to
     * handle both.
     */
    public ArrayList<Long> fetchGroups(ArrayList<Long> source) {
        if (source.isEmpty())
            return null;

        // The ids are joined into a literal IN list. For [5, 7] the clause becomes "_id IN (5,7)".
        // Duplicate ids give one row each.
        String idss = "";
        for (Long id : source) {
            if (!idss.isEmpty())
                idss += ",";
            idss += id;
        }
        Cursor cursor = mDbHelper.getWritableDatabase().query("groups",
                new String[]{"_id"},
                "_id IN (" + idss + ")", null, null, null, null);
        if (cursor == null)
            return null;
        ArrayList<Long> dst = new ArrayList<Long>();
        while (cursor.moveToNext()) {
            dst.add(cursor.getLong(0));
        }
        cursor.close();
        return dst;
    }

    public long fetchLatestDialog(long account_id, long group_id) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        // The newest message of this account and group decides the chat. LIMIT 0,1 means offset 0
        // and one row. 0 is returned when there are no messages.
        Cursor mCursor = myDB.rawQuery("SELECT chat_id FROM messages WHERE account_id=? AND group_id=? ORDER BY date DESC limit 0,1", new String[]{Long.toString(account_id), Long.toString(group_id)});
        int count = mCursor.getCount();
        if (count == 0) {
            mCursor.close();
            return 0;
        }
        mCursor.moveToFirst();
        long chat_id = mCursor.getLong(0);
        mCursor.close();
        return chat_id;
    }

    /**
     * Only gid and name are filled in. The cursor is closed in finally even if reading a row
     * throws.
     */
    public ArrayList<Group> fetchManagedGroups(long owner_id, Long type) {
        Cursor mCursor = null;
        ArrayList<Group> groups = new ArrayList<Group>();
        try {
            mCursor = KApplication.db.fetchUserGroups(owner_id, null, null, true, true, false, type);
            if (mCursor != null) {
                while (mCursor.moveToNext()) {
                    Group group = new Group();
                    group.gid = mCursor.getLong(mCursor.getColumnIndex("_id"));
                    group.name = mCursor.getString(mCursor.getColumnIndex("name"));
                    groups.add(group);
                }
            }
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        return groups;
    }

    public Message fetchMessage(long account_id, long message_id, long group_id) {
        Cursor cursor = null;
        Message msg = null;
        try {
            SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
            cursor = myDB.rawQuery("SELECT m.date, m.uid, m.body, m.is_out, m.attachments FROM messages as m WHERE m.message_id=? AND m.account_id=? AND m.group_id=?", new String[]{Long.toString(message_id), Long.toString(account_id), Long.toString(group_id)});
            // Returns null when no message has this id for the given account and group.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();

                msg = new Message();
                msg.mid = message_id;
                msg.date = cursor.getLong(0);
                msg.uid = cursor.getLong(1);
                msg.body = cursor.getString(2);
                msg.is_out = cursor.getLong(3) == 1;
                msg.attachments = deserializeAttachments(cursor.getBlob(4), account_id);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return msg;
    }

    public Message fetchMessageByCmid(long uid, Long from_id, long account_id, long group_id, int cmid) {
        // The thread id is derived from from_id and uid, so a message is found only under the same
        // pair it was stored with.
        long chat_id = ThreadIdHelper.makeThreadId(from_id, uid);
        try (Cursor cursor = mDbHelper.getWritableDatabase().rawQuery("SELECT m.message_id, m.date, m.body, m.is_out, m.attachments as attachments, m.uid FROM messages as m WHERE m.chat_id=? AND m.account_id=? AND m.group_id=? AND m.cmid=?", new String[]{Long.toString(chat_id),
                Long.toString(account_id), Long.toString(group_id), Integer.toString(cmid)})) {
            if (cursor.getCount() == 0)
                return null;
            cursor.moveToFirst();
            Message msg = new Message();
            msg.mid = cursor.getLong(0);
            msg.cmid = cmid;
            msg.date = cursor.getLong(1);
            // The uid is the sixth selected column, after attachments, so it is read from index 5.
            msg.uid = cursor.getLong(5);
            msg.body = cursor.getString(2);
            msg.is_out = cursor.getLong(3) == 1;
            msg.attachments = deserializeAttachments(cursor.getBlob(4), account_id);
            return msg;
        }
    }

    public Cursor fetchMessagesThread(long uid, long from_id, long account_id, boolean ascending, long group_id) {
        long chat_id = ThreadIdHelper.makeThreadId(from_id, uid);
        String[] args = new String[]{Long.toString(chat_id), Long.toString(account_id), Long.toString(group_id)};
        final String andOrder;
        if (!ascending)
            andOrder = "ORDER BY m.message_id" + " DESC";
        else
            andOrder = "ORDER BY m.message_id";
        // When ascending is false the thread comes newest first (highest message_id). Attachments
        // are cut with substr to at most 2087152 characters, or bytes for a blob, so no single row
        // carries an unbounded attachments value into the cursor.
        String sql = "SELECT m.message_id, m.cmid, m.date, m.uid, m.title, m.body,"
                + " m.is_out, m.read_state, m.have_attachments, m.important, m.action, m.action_mid, m.action_text,"
                + " m.update_time, substr(m.attachments, 1, 2087152) as attachments FROM messages as m WHERE m.chat_id=? AND m.account_id=?" + " AND m.group_id=?" + andOrder;
        return mDbHelper.getWritableDatabase().rawQuery(sql, args);
    }

    public Note fetchNote(long nid) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        // Returns null if the note is missing. Fields are read by column name, so the projection
        // order can change.
        Cursor mCursor = myDB.query("notes", new String[]{"_id", "date", "from_id", "text", "title"}, "_id=?", toArg(nid), null, null, null, "1");
        if (mCursor == null)
            return null;
        mCursor.moveToFirst();
        int count = mCursor.getCount();
        if (count == 0) {
            mCursor.close();
            return null;
        }
        Note note = new Note();
        note.nid = nid;
        note.date = mCursor.getLong(mCursor.getColumnIndex("date"));
        note.owner_id = mCursor.getLong(mCursor.getColumnIndex("from_id"));
        note.text = mCursor.getString(mCursor.getColumnIndex("text"));
        note.title = mCursor.getString(mCursor.getColumnIndex("title"));
        mCursor.close();
        return note;
    }

    public Cursor fetchNotes(long uid) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        // Notes by this author, newest first.
        return myDB.query("notes", new String[]{"_id", "date", "from_id", "text", "title", "comments"}, "from_id=?", toArg(uid), null, null, "date DESC");
    }

    public Cursor fetchOnlineFriends(long uid) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        String[] args = toArg(uid);
        // Only friends of this owner whose online flag is 1 are returned.
        return myDB.rawQuery("select u._id, u.first_name, u.last_name, u.photo_medium_rec, u.online, u.online_mobile from users as u join friends as f on u._id=f.friend_id where f.owner_id=? AND u.online=1", args);
    }

    public Photo fetchPhoto(long pid, long oid, long account) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        // The account id is bound first because its placeholder sits in the LEFT JOIN, ahead of
        // the WHERE placeholders. The LEFT JOIN keeps the photo row even when there is no matching
        // wall_like row (type 1), and like is then NULL.
        Cursor mCursor = myDB.rawQuery("SELECT p.photo_id, p.src, p.src_big, p.src_xbig, p.src_xxbig,"
                + " p.src_xxxbig, p.owner_id, p.phototext, p.album_id, wl.[like] as [like], p.like_count as like_count, p.comments_count as comments_count "
                + ",p.lat as lat, p.lon as lon"
                + " FROM photos as p"
                + " LEFT JOIN wall_like as wl on wl.post_id=p.photo_id AND wl.wall_owner_id=p.owner_id AND wl.account_id=? AND wl.type=1"
                + " WHERE p.photo_id=? AND p.owner_id=? LIMIT 1", new String[]{Long.toString(account), Long.toString(pid), Long.toString(oid)});
        if (mCursor == null)
            return null;
        int count = mCursor.getCount();
        if (count == 0) {
            mCursor.close();
            return null;
        }
        // Returns the first photo built from the single-row cursor.
        ArrayList<Photo> res = getPhotos(mCursor);
        return res.get(0);
    }

    public Photo fetchPhotoFull(long pid, long oid) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        Cursor mCursor = null;
        try {
            // The return inside try still runs finally, so the cursor is closed on every path,
            // including when no row is found.
            mCursor = myDB.query("photos", new String[]{"src", "src_big", "phototext", "album_id", "created", "width", "height"}, "photo_id=? AND owner_id=?", new String[]{Long.toString(pid), Long.toString(oid)}, null, null, null, "1");
            if (mCursor == null)
                return null;
            int count = mCursor.getCount();
            if (count == 0) {
                return null;
            }
            mCursor.moveToFirst();
            Photo p = new Photo();
            p.pid = pid;
            p.src = mCursor.getString(0);
            p.src_big = mCursor.getString(1);
            // owner_id is kept as a string on Photo.
            p.owner_id = Long.toString(oid);
            p.phototext = mCursor.getString(2);
            p.aid = mCursor.getLong(3);
            p.created = mCursor.getLong(4);
            p.width = mCursor.getInt(5);
            p.height = mCursor.getInt(6);
            return p;
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
    }

    public Cursor fetchPhotos(long aid, long oid, long account_id) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        // INDEXED BY makes SQLite use exactly these indexes, and the query fails if either index
        // is missing. Bind order is account, album, owner, following the placeholders. ORDER BY
        // ap._id keeps the rows in albumphoto row order.
        return myDB.rawQuery("SELECT p.photo_id, p.src, p.src_big, p.src_xbig, p.src_xxbig,"
                + " p.src_xxxbig, p.owner_id, p.phototext, p.album_id, wl.[like] as [like], p.like_count as like_count, p.comments_count as comments_count "
                + ",p.lat as lat, p.lon as lon"
                + " FROM albumphoto as ap INDEXED BY index_albumphoto_1 JOIN photos as p INDEXED BY index_photo_1"
                + " on p.photo_id=ap.photo_id AND p.owner_id=ap.photo_owner_id"
                + " LEFT JOIN wall_like as wl on wl.post_id=p.photo_id AND wl.wall_owner_id=p.owner_id AND wl.account_id=? AND wl.type=1"
                + " WHERE ap.album_id=? AND ap.album_owner_id=? ORDER BY ap._id", new String[]{Long.toString(account_id), Long.toString(aid), Long.toString(oid)});
    }

    public VkPoll fetchPoll(long poll_id, long account_id) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        // A null projection selects every column, so fields are looked up by name, not by
        // position.
        Cursor myCursor = myDB.query("poll", null, "poll_id=? AND account_id=?", new String[]{Long.toString(poll_id), Long.toString(account_id)}, null, null, null, "1");
        if (myCursor == null)
            return null;
        myCursor.moveToFirst();
        int count = myCursor.getCount();
        if (count == 0) {
            myCursor.close();
            return null;
        }
        VkPoll vkPoll = new VkPoll();
        vkPoll.id = poll_id;
        vkPoll.question = myCursor.getString(myCursor.getColumnIndex("question"));
        vkPoll.owner_id = myCursor.getLong(myCursor.getColumnIndex("owner_id"));
        vkPoll.votes = myCursor.getLong(myCursor.getColumnIndex("votes"));
        vkPoll.answers_json = myCursor.getString(myCursor.getColumnIndex("answers"));
        // Only a stored value of exactly 1 counts as anonymous.
        vkPoll.anonymous = 1 == myCursor.getLong(myCursor.getColumnIndex("anonymous"));
        myCursor.close();
        return vkPoll;
    }

    public Cursor fetchPostNews(long account_id, int is_comments) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        String sql = "SELECT n._id as _id, n.type as type, n.post_id as post_id, n.source_id as source_id, n.text as text,"
                + " n.date as date, n.comment_count as comment_count, n.comment_can_post as comment_can_post, n.like_count as like_count,"
                + " n.user_like as user_like, n.from_id as from_id, n.reposts_count as reposts_count, n.copy_owner_id as copy_owner_id,"
                + " n.copy_text as copy_text, n.signer_id as signer_id, n.views as views, n.user_reposted as user_reposted, n.attachments as attachments,"
                + " n.copyright_name as copyright_name, u.first_name as first_name, u.last_name as last_name,"
                + " u.photo as photo, u.photo_big as photo_big, u.online as online,"
                + " g.photo_medium as photo_medium, g.name as name, n.ads_title as ads_title,"
                + " n.age_restriction as age_restriction, n.ad_data as ad_data, n.ad_data_impression as ad_data_impression, n.statistics as statistics,"
                + " n.track_code as track_code, n.ads_id1 as ads_id1, n.ads_id2 as ads_id2, n.advertiser_info_url as advertiser_info_url"
                + " FROM news as n"
                + " left join users as u on n.source_id=u._id"
                + " left join [groups] as g on -n.source_id=g._id"
                + " where n.account_id=? AND n.is_comments=? order by n._id";
        return myDB.rawQuery(sql, new String[]{Long.toString(account_id), Integer.toString(is_comments)});
    }

    public Cursor fetchTopFriends(long id, String filter) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        Cursor myCursor;

        String sql = "select u._id, u.first_name, u.last_name, u.photo_medium_rec, u.online from users as u join friends as f on u._id=f.friend_id where f.owner_id=?";
        String[] args = toArg(id);
        // A filter is lowercased, trimmed and matched as a substring of the lowercase first, last
        // or nick name. Only the filtered query is ordered (online first) and limited to 20 rows.
        // With no filter every friend comes back unordered. A filter of only spaces becomes "%%",
        // which matches every non-null name.
        if (filter != null && !filter.isEmpty()) {
            String pattern = "%" + filter.toLowerCase().trim() + "%";
            args = new String[]{Long.toString(id), pattern, pattern, pattern};
            sql += " AND (u.first_name_lower LIKE ? OR u.last_name_lower LIKE ? OR u.nickname_lower LIKE ?)";
            sql += " " + "ORDER BY online DESC, f._id";
            sql += " " + "LIMIT 0,20";
            myCursor = myDB.rawQuery(sql, args);
        } else {
            myCursor = myDB.rawQuery(sql, args);
        }

        return myCursor;
    }

    public String fetchTopicTitle(long topic_id) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        // Returns null when the topic is not stored.
        Cursor myCursor = myDB.query("group_topics", new String[]{"title"}, "_id=?", new String[]{Long.toString(topic_id)}, null, null, null);
        if (myCursor.getCount() == 0) {
            myCursor.close();
            return null;
        }
        myCursor.moveToFirst();
        String title = myCursor.getString(0);
        myCursor.close();
        return title;
    }

    public User fetchUser(long id) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        // Returns null if the user is missing. The online flags are true only when the stored
        // value is 1.
        Cursor myCursor = myDB.query("users", new String[]{"_id", "first_name", "last_name", "photo_medium_rec", "photo", "online", "online_mobile"}, "_id= ?", toArg(id), null, null, null, "1");
        if (myCursor == null)
            return null;
        myCursor.moveToFirst();
        int count = myCursor.getCount();
        if (count == 0) {
            myCursor.close();
            return null;
        }
        User user = new User();
        user.uid = id;
        user.first_name = myCursor.getString(myCursor.getColumnIndex("first_name"));
        user.last_name = myCursor.getString(myCursor.getColumnIndex("last_name"));
        user.photo_medium_rec = myCursor.getString(myCursor.getColumnIndex("photo_medium_rec"));
        user.photo = myCursor.getString(myCursor.getColumnIndex("photo"));
        user.online = 1 == myCursor.getLong(myCursor.getColumnIndex("online"));
        user.online_mobile = 1 == myCursor.getLong(myCursor.getColumnIndex("online_mobile"));
        myCursor.close();
        return user;
    }

}
