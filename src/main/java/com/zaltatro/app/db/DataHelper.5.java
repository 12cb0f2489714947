package com.zaltatro.app.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.ChatMember;
import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.utils.TranslitTransformer;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Read-only query helpers over the local SQLite cache. Methods that return a Cursor leave closing
 * it to the caller, and the others close their cursor before returning.
 */
public class DataHelper {
    public OpenHelper mDbHelper;

    public Cursor fetchAudioInListCursor(long listId, long listOwnerId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        // Only audio whose owner equals the list owner matches. Tracks come back in the order they
        // were added to the list.
        return database.rawQuery("SELECT a.audio_id, a.artist, a.title,a.duration, a.url, a.owner_id, a.lyrics_id, a.genre_id, a.thumb1 FROM audio_in_list as ail " +
                        "JOIN audio as a on a.audio_id=ail.audio_id AND a.owner_id=ail.list_owner_id " +
                        "WHERE ail.list_id=? AND ail.list_owner_id=? " +
                        "ORDER BY ail._id",
                new String[]{Long.toString(listId), Long.toString(listOwnerId)});
    }

    public ArrayList fetchAudiosFromWall(long ownerId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // Scans every wall post addressed to ownerId and keeps only attachments of type "audio",
        // in post order.
        Cursor cursor = database.rawQuery("select w.attachments from wall as w where w.to_id=? order by w._id", toArg(ownerId));
        ArrayList list = new ArrayList();
        while (cursor.moveToNext()) {
            ArrayList attachments = deserializeAttachments(cursor.getBlob(0), 0);
            for (Object attachment : attachments) {
                Attachment a = (Attachment) attachment;
                if (a.type.equals("audio"))
                    list.add(a.audio);
            }
        }
        cursor.close();
        return list;
    }

    public ArrayList fetchChatAvatars(long chatId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ArrayList list = new ArrayList();
        // At most the first four members, in join order. A member with no users row still adds a
        // null entry.
        Cursor cursor = database.rawQuery("SELECT u.photo_medium_rec FROM chat_members as a LEFT JOIN users as u ON u._id = a.user_id WHERE a.chat_id=? ORDER by a._id LIMIT 4", toArg(chatId));
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    public ArrayList fetchChatFullMembers(long chatId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // A positive user_id is a user and a negative one is a group whose _id is its absolute
        // value. The sign tests keep at most one of the two joins matching per row.
        Cursor cursor = database.rawQuery("SELECT u._id, u.first_name, u.last_name, u.photo, u.photo_medium_rec, u.online, u.domain, a.user_id, g.name, g.photo_medium " +
                "FROM chat_members as a " +
                "LEFT JOIN users as u ON u._id=a.user_id AND a.user_id>0 " +
                "LEFT JOIN [groups] as g ON g._id=a.user_id*(-1) AND a.user_id<0 " +
                "WHERE a.chat_id=? " +
                "ORDER by a._id", toArg(chatId));
        ArrayList members = new ArrayList();
        while (cursor.moveToNext()) {
            long uid = cursor.getLong(cursor.getColumnIndex("user_id"));
            if (uid > 0) {
                User user = new User();
                user.uid = cursor.getLong(cursor.getColumnIndex("_id"));
                user.first_name = cursor.getString(cursor.getColumnIndex("first_name"));
                user.last_name = cursor.getString(cursor.getColumnIndex("last_name"));
                user.photo_medium_rec = cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
                user.photo = cursor.getString(cursor.getColumnIndex("photo"));
                user.online = cursor.getLong(cursor.getColumnIndex("online")) == 1;
                user.domain = cursor.getString(cursor.getColumnIndex("domain"));
                members.add(new ChatMember(user));
            } else {
                Group group = new Group();
                // Negates back to the group's own id, for example user_id -42 gives gid 42. A
                // user_id of 0 also lands here, with gid 0.
                group.gid = (uid * -1);
                group.name = cursor.getString(cursor.getColumnIndex("name"));
                group.photo_medium = cursor.getString(cursor.getColumnIndex("photo_medium"));
                members.add(new ChatMember(group));
            }
        }
        cursor.close();
        return members;
    }

    public CharSequence fetchChatName(long chatId, long accountId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // Returns null when the chat is unknown. If several rows match, only the first title is
        // used.
        Cursor cursor = database.query("chat", new String[]{"title"}, "chat_id=? AND account_id=?", new String[]{Long.toString(chatId), Long.toString(accountId)}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        String name = cursor.getString(0);
        cursor.close();
        return name;
    }

    public String fetchCity(long id) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        Cursor cursor = database.query("cities", new String[]{"name"}, "_id=?", toArg(id), null, null, null, "1");

        // moveToFirst is harmless on an empty cursor. The count check below is what returns null
        // for an unknown id.
        if (cursor == null) return null;
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        String name = cursor.getString(cursor.getColumnIndex("name"));
        cursor.close();
        return name;

    }

    public ArrayList fetchCommentList(long contentId, long contentType, long contentOwnerId, long accountId) {
        Cursor cursor = fetchComments(contentId, contentType, contentOwnerId, accountId);

        ArrayList comments = new ArrayList();
        // Column indexes are resolved once, before the loop, from the aliases set in
        // fetchComments.
        int msgColumn = cursor.getColumnIndex("message");
        int fromColumn = cursor.getColumnIndex("from_id");
        int likeCountColumn = cursor.getColumnIndex("like_count");
        int userLikeColumn = cursor.getColumnIndex("like");
        int commentIdColumn = cursor.getColumnIndex("comment_id");
        int dateColumn = cursor.getColumnIndex("date");
        int replyToCidCol = cursor.getColumnIndex("reply_to_cid");
        int replyToUidCol = cursor.getColumnIndex("reply_to_uid");

        while (cursor.moveToNext()) {
            Comment comment = new Comment();
            comment.message = cursor.getString(msgColumn);
            comment.from_id = cursor.getLong(fromColumn);
            comment.like_count = cursor.getInt(likeCountColumn);
            comment.user_like = cursor.getInt(userLikeColumn) == 1;
            comment.cid = cursor.getLong(commentIdColumn);
            comment.date = cursor.getLong(dateColumn);

            // reply fields are set only when non-NULL, so comments that are not replies keep the
            // Comment defaults.
            if (!cursor.isNull(replyToCidCol))
                comment.reply_to_cid = cursor.getLong(replyToCidCol);

            if (!cursor.isNull(replyToUidCol))
                comment.reply_to_uid = cursor.getLong(replyToUidCol);
            comments.add(comment);
        }
        cursor.close();
        return comments;
    }

    public Cursor fetchComments(long contentId, long contentType, long contentOwnerId, long accountId) {

        int likeType = contentTypeToLikeType(contentType);

        // The LEFT JOIN leaves like NULL when the account has no wall_like row. getInt then reads
        // 0, so user_like comes out false.
        String sql = "SELECT c._id as _id, c.comment_id as comment_id, c.date as date, c.message as message, c.from_id as from_id, c.content_id, c.like_count as like_count, wl.[like] as [like], c.reply_to_cid, c.reply_to_uid FROM comments as c " +
                "LEFT JOIN wall_like as wl on wl.post_id=c.comment_id AND wl.wall_owner_id=? AND wl.account_id=? AND wl.type=? " +
                "WHERE c.content_id=? AND c.content_type=? AND c.content_owner_id=? " +
                "ORDER BY c.date";

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        // contentOwnerId is bound twice: once for the like join and once for the content filter.
        // The order must match the placeholders exactly.
        return database.rawQuery(sql, new String[]{
                Long.toString(contentOwnerId),
                Long.toString(accountId),
                Integer.toString(likeType),
                Long.toString(contentId),
                Long.toString(contentType),
                Long.toString(contentOwnerId)
        });
    }

    public String fetchCountry(long id) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        Cursor cursor = database.query("countries", new String[]{"name"}, "_id=?", toArg(id), null, null, null, "1");

        if (cursor == null) return null;
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        String name = cursor.getString(cursor.getColumnIndex("name"));
        cursor.close();
        return name;

    }

    /**
     * Builds the dialog list: one row per chat, carrying that chat's newest message (highest
     * message_id) for the account and group. The returned cursor is owned by the caller, who must
     * close it.
     */
    public Cursor fetchDialogs(long accountId, long groupId, Collection collection, Collection collection2, boolean unread) {
        String fixedClause;
        String orderByClause;
        String sublist = "";
        if ((collection != null) && (!collection.isEmpty())) {
            // Ids in collection are joined into the SQL text, not bound. For example [3, 7] gives
            // "chat_id not in (3,7)", which drops those chats. A null or empty collection excludes
            // nothing.
            sublist = " AND chat_id not in (" + TextUtils.join(",", collection) + ") ";
        }

        if ((collection2 != null) && (!collection2.isEmpty())) {
            // Chats listed in collection2 get fixed=1 and sort ahead of the rest. Within each
            // group, chats are ordered by newest message. With no such list, the fixed column is
            // not selected at all.
            fixedClause = " ,case when ch.chat_id in(" + TextUtils.join(",", collection2) + ") then 1 else 0 end as fixed ";
            orderByClause = "fixed DESC,";
        } else {
            fixedClause = "";
            orderByClause = "";
        }

        // Only the first 2087152 characters of attachments are returned. The unread filter looks
        // only at each chat's latest message, so a chat whose newest message is read or outgoing
        // is left out.
        String sql = "select m2._id as _id, m2.message_id as message_id, m2.date as date, m2.uid as uid, m2.title as title, m2.body as body, m2.is_out as is_out, m2.read_state as read_state, m2.have_attachments as have_attachments, m2.[action] as [action], m2.action_mid as action_mid, m2.action_text as action_text, substr(m2.attachments,1,2087152) as attachments, u.photo_medium_rec as photo_medium_rec, u.first_name as first_name, u.last_name as last_name, u.online as online, u.online_mobile as online_mobile, " +
                "ch.chat_id as chat_id, ch.title as chat_title, ch.photo_100 as chat_photo_100, ch.unread_count as unread_count " + fixedClause + "FROM chat as ch " +
                "INNER JOIN " +
                "(SELECT max(m.message_id) as max_message_id, m.chat_id as x_chat_id FROM messages as m WHERE m.account_id=? and m.group_id=?" +
                "AND m.chat_id in (SELECT DISTINCT chat_id from chat WHERE account_id=? " + sublist + " ) " +
                "GROUP BY m.chat_id) " +
                "on ch.chat_id=x_chat_id " +
                "LEFT JOIN messages as m2 on m2.message_id=max_message_id AND m2.account_id=? AND m2.group_id=?" +
                "LEFT JOIN users as u on m2.uid=u._id " +
                "WHERE ch.account_id=? AND ch.group_id=? " +
                (unread ? "AND m2.read_state=0 AND m2.is_out=0 " : "") +
                "ORDER BY " + orderByClause + "m2.message_id DESC";
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The seven arguments follow placeholder order: account and group for the max() subquery,
        // account for the chat subquery, account and group for the m2 join, then account and group
        // for the outer WHERE.
        return db.rawQuery(sql, new String[]{Long.toString(accountId), Long.toString(groupId), Long.toString(accountId), Long.toString(accountId), Long.toString(groupId), Long.toString(accountId), Long.toString(groupId),});
    }

    public Document fetchDoc(long id, long ownerId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        Cursor cursor = database.query("docs", new String[]{"title"},
                "doc_id=? AND owner_id=?", new String[]{Long.toString(id), Long.toString(ownerId)},
                null, null, null, "1");

        if (cursor == null) return null;
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        Document doc = new Document();
        // Only the title is read. The id is taken from the argument, and owner_id and the other
        // fields are left unset.
        doc.id = id;
        doc.title = cursor.getString(0);
        cursor.close();
        return doc;
    }

    public Document fetchDocFull(long id, long ownerId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        Cursor cursor = database.query("docs", new String[]{"title", "owner_id", "size", "url", "thumb", "ext", "thumb_s"},
                "doc_id=? AND owner_id=?", new String[]{Long.toString(id), Long.toString(ownerId)},
                null, null, null, "1");

        if (cursor == null) return null;
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        Document doc = new Document();
        doc.id = id;
        doc.title = cursor.getString(0);
        doc.owner_id = cursor.getLong(1);
        doc.size = cursor.getLong(2);
        doc.url = cursor.getString(3);
        doc.thumb = cursor.getString(4);
        doc.ext = cursor.getString(5);
        // The thumb_s column is stored in thumb_o.
        doc.thumb_o = cursor.getString(6);

        cursor.close();
        return doc;
    }

    public Cursor fetchDocs(long ownerId, String query) {
        String sql;
        String[] args = toArg(ownerId);

        // The search is case-insensitive only because the lowered and trimmed query is compared
        // with the stored title_lower column.
        if (query != null && !query.isEmpty()) {
            sql = "SELECT ds._id as _id, ds.doc_id as doc_id, ds.title as title, ds.size as size, ds.url as url, ds.thumb as thumb, ds.ext as ext FROM docs as ds WHERE ds.owner_id=? AND ds.title_lower LIKE ?";
            args = new String[]{Long.toString(ownerId), "%" + query.toLowerCase().trim() + "%"};
        } else {
            sql = "SELECT ds._id as _id, ds.doc_id as doc_id, ds.title as title, ds.size as size, ds.url as url, ds.thumb as thumb, ds.ext as ext FROM docs as ds WHERE ds.owner_id=?";
        }

        // Newest documents first, by doc_id.
        sql += " order by ds.doc_id DESC";
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(sql, args);
    }

    public Cursor fetchFaveGroups(long accountId, String constraint) {
        ArrayList<String> selection = new ArrayList<String>();
        selection.add(Long.toString(accountId));

        String where;
        // Null or empty constraint lists all favourite groups for the account.
        if (!TextUtils.isEmpty(constraint)) {
            String queryString = constraint.toLowerCase().trim();
            selection.add("%" + queryString + "%");
            where = "select g._id as _id, g.name as name, g.photo_medium as photo_medium, g.type as type, g.is_closed as is_closed from fave_groups as fg left join groups as g on g._id=fg.group_id where fg.account_id=? AND g.name_lower LIKE ? ";

        } else {
            where = "select g._id as _id, g.name as name, g.photo_medium as photo_medium, g.type as type, g.is_closed as is_closed from fave_groups as fg left join groups as g on g._id=fg.group_id where fg.account_id=?";
        }

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(where, selection.toArray(new String[0]));
    }

    public Cursor fetchFaveLinks(long ownerId) {
        String where = "select fl._id as _id, fl.url as url, fl.title as title, fl.description as description, fl.image_src as image_src, fl.link_id as link_id from fave_links as fl where fl.account_id=?";
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(where, toArg(ownerId));
    }

    public Cursor fetchFavePosts(long accountId, boolean wContext) {
        // With wContext the account id is negated before filtering fave_posts, so -accountId is
        // matched against fp.account_id. The like join still uses the plain accountId.
        long ownerId = wContext ? -accountId : accountId;
        String where = "select w._id as _id, w.post_id as post_id, w.date as date, w.from_id as from_id, w.text as text, w.to_id as to_id, w.likes_count as likes_count, wl.[like] as [like], wl.reposted as reposted, w.reposts_count as reposts_count, w.comments_count as comments_count, w.copy_owner_id as copy_owner_id, w.copy_text as copy_text, w.signer_id as signer_id, w.views as views, w.copyright_name as copyright_name, g.photo_medium as photo_medium, g.name as name, w.attachments as attachments, u.first_name as first_name, u.last_name as last_name, u.photo_medium_rec as photo_medium_rec " +
                "from fave_posts as fp " +
                "left join wall as w INDEXED BY index_wall_1 on fp.post_id=w.post_id AND w.to_id=fp.owner_id " +
                "left join users as u on w.from_id=u._id " +
                "left join [groups] as g on -w.from_id=g._id " +
                "left join wall_like as wl on wl.wall_owner_id=fp.owner_id AND wl.post_id=fp.post_id AND wl.account_id=? AND wl.type=0 " +
                "where fp.account_id=? " +
                "order by fp._id";

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(where, new String[]{Long.toString(accountId), Long.toString(ownerId)});
    }

    public Cursor fetchFaveUsers(long accountId, String query) {
        ArrayList<String> selection = new ArrayList<String>();
        selection.add(Long.toString(accountId));

        String where;
        if (query != null && !query.isEmpty()) {
            query = query.toLowerCase().trim();
            // Each pattern is bound three times, once each for first, last and nickname. The raw
            // query's three come before the transliterated query's three, matching the placeholder
            // order.
            String translited = TranslitTransformer.transform(query);
            String constraint = "%" + query + "%";
            String constraint2 = "%" + translited + "%";

            where = "select u._id as _id, u.first_name as first_name, u.last_name as last_name, u.photo_medium_rec as photo_medium_rec, u.online as online, u.online_mobile as online_mobile from fave_users as fu left join users as u on u._id=fu.user_id where fu.account_id=? AND (u.first_name_lower LIKE ? OR u.last_name_lower LIKE ? OR u.nickname_lower LIKE ? OR u.first_name_lower LIKE ? OR u.last_name_lower LIKE ? OR u.nickname_lower LIKE ?)";

            selection.add(constraint);
            selection.add(constraint);
            selection.add(constraint);
            selection.add(constraint2);
            selection.add(constraint2);
            selection.add(constraint2);
        } else {
            where = "select u._id as _id, u.first_name as first_name, u.last_name as last_name, u.photo_medium_rec as photo_medium_rec, u.online as online, u.online_mobile as online_mobile from fave_users as fu left join users as u on u._id=fu.user_id where fu.account_id=?";
        }

        String[] a = new String[selection.size()];
        selection.toArray(a);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(where, a);
    }

    public Cursor fetchFriendBirthdays(long userId) {
        // Rows with an empty birthdate are excluded, and so are NULL ones, since comparing NULL
        // with <> is never true.
        String sql = "select u._id, u.birthdate, u.first_name, u.last_name, u.photo_medium_rec, u.online from users as u join friends as f on u._id=f.friend_id where u.birthdate<>'' and f.owner_id=?";
        String[] args = toArg(userId);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(sql, args);
    }

    public Cursor fetchFriendCities(long userId) {
        // Counts friends per city, most common first, skipping NULL and 0. name is NULL for cities
        // missing from the cities table.
        String sql = "select u.city, count(*) as x, c.name from friends as f join users as u on u._id=f.friend_id left join cities as c on u.city=c._id where f.owner_id=? AND u.city not null AND u.city!=0 GROUP BY u.city ORDER BY x DESC";
        String[] args = toArg(userId);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(sql, args);
    }

    public Cursor fetchFriends(long ownerId, String query, boolean onlineFirst) {
        // Convenience form that applies no sex, city or birthdate filter.
        return fetchFriends(ownerId, query, onlineFirst, 0, 0, null);
    }

    public Cursor fetchFriends(long accountId, String query, boolean online, int sex, long cityId, String bdate) {
        ArrayList<String> selection = new ArrayList<String>();
        selection.add(Long.toString(accountId));

        String where;
        // Optional filters are appended after the name search, so their arguments are added to
        // selection in the same order as their placeholders.
        if (query != null && !query.isEmpty()) {
            query = query.toLowerCase().trim();
            String translited = TranslitTransformer.transform(query);
            String constraint = "%" + query + "%";
            String constraint2 = "%" + translited + "%";

            where = "select f.friend_id as _id, u.first_name, u.last_name, u.photo_medium_rec, u.online, u.online_mobile from friends as f LEFT join users as u on u._id=f.friend_id where f.owner_id=? " +
                    " AND (u.first_name_lower LIKE ? OR u.last_name_lower LIKE ? OR u.nickname_lower LIKE ? OR u.first_name_lower LIKE ? OR u.last_name_lower LIKE ? OR u.nickname_lower LIKE ?)";

            selection.add(constraint);
            selection.add(constraint);
            selection.add(constraint);
            selection.add(constraint2);
            selection.add(constraint2);
            selection.add(constraint2);
        } else {
            where = "select f.friend_id as _id, u.first_name, u.last_name, u.photo_medium_rec, u.online, u.online_mobile from friends as f LEFT join users as u on u._id=f.friend_id where f.owner_id=? ";
        }

        // 0 for sex or cityId means no filter on that field.
        if (sex != 0) {
            where += " and u.sex =?";
            selection.add(Integer.toString(sex));
        }
        if (cityId != 0) {
            where += " and u.city =?";
            selection.add(Long.toString(cityId));
        }
        if (!TextUtils.isEmpty(bdate)) {
            // matches birthdates ending with the given day/month
            where = where + " and u.birthdate LIKE ? ";
            selection.add("%" + bdate);
        }

        // Without online no ORDER BY is added, and row order is whatever SQLite returns.
        if (online) {
            where += "ORDER BY online DESC, f._id";
        }

        String[] a = new String[selection.size()];
        selection.toArray(a);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(where, a);
    }

    public Group fetchGroup(long id) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        Cursor cursor = database.query("groups", new String[]{"name", "photo_medium"}, "_id= ?", toArg(id), null, null, null, "1");

        if (cursor == null) return null;
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        Group group = new Group();
        // gid comes from the argument, not the row.
        group.gid = id;
        group.name = cursor.getString(0);
        group.photo_medium = cursor.getString(1);

        cursor.close();
        return group;
    }
}
