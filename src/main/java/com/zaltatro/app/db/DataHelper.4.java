package com.zaltatro.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.zaltatro.app.Helper;
import com.zaltatro.app.ThreadIdHelper;
import com.zaltatro.app.api.Album;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.AudioAlbum;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Newsfeed;
import com.zaltatro.app.api.Note;
import com.zaltatro.app.api.Privacy;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.api.WallMessage;
import java.util.ArrayList;

/**
 * Хелпер для работы с БД
 */
public class DataHelper {
    /**
     * Must be set before any method is called. Every method goes through it to reach the database.
     */
    public OpenHelper mDbHelper;

    public void createUserGroup(long userId, long groupId, Boolean isAdmin, Integer adminLevel) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("user_id", Long.valueOf(userId));
        contentvalues.put("group_id", Long.valueOf(groupId));
        // An explicit non-admin flag forces level 0, whatever level was passed. A null flag keeps
        // adminLevel as given. A null level leaves the column unset, so the table default applies.
        if (isAdmin != null && !isAdmin.booleanValue()) {
            adminLevel = Integer.valueOf(0);
        }
        if (adminLevel != null) {
            contentvalues.put("admin_level", adminLevel);
        }
        // insertOrThrow raises an exception on a constraint violation instead of returning -1.
        mDbHelper.getWritableDatabase().insertOrThrow("user_group", null, contentvalues);
    }

    /**
     * Runs in one transaction: if any group or link insert throws, setTransactionSuccessful is
     * skipped and the optional delete is rolled back too. With clearExisting and an empty list,
     * all of the user's links are removed.
     */
    public void createUserGroups(ArrayList arraylist, long userId, boolean clearExisting) {
        SQLiteDatabase sqlitedatabase = mDbHelper.getWritableDatabase();
        sqlitedatabase.beginTransaction();
        try {
            if (clearExisting) {
                deleteUserGroups(userId);
            }
            int i = 0;
            int j = arraylist.size();
            while (i < j) {
                Group group = (Group) arraylist.get(i);
                // The group row is created or updated before its link row is inserted for this
                // user.
                createOrUpdateGroup(group, false);
                createUserGroup(userId, group.gid, group.is_admin, group.admin_level);
                i++;
            }
            sqlitedatabase.setTransactionSuccessful();
            return;
        } finally {
            sqlitedatabase.endTransaction();
        }
    }

    /**
     * Replaces all notes of fromId in one transaction. An empty list clears them. If any insert
     * fails, the old notes are restored by the rollback.
     */
    public void createUserNotes(ArrayList arraylist, long fromId) {
        SQLiteDatabase sqlitedatabase = mDbHelper.getWritableDatabase();
        sqlitedatabase.beginTransaction();
        try {
            deleteNotes(fromId);
            int i = 0;
            int j = arraylist.size();
            while (i < j) {
                Note note = (Note) arraylist.get(i);
                createNote(note);
                i++;
            }
            sqlitedatabase.setTransactionSuccessful();
            return;
        } finally {
            sqlitedatabase.endTransaction();
        }
    }

    public void createVideo(Video video) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("video_id", Long.valueOf(video.vid));
        contentvalues.put("owner_id", Long.valueOf(video.owner_id));
        contentvalues.put("title", video.title);
        contentvalues.put("description", video.description);
        contentvalues.put("duration", Long.valueOf(video.duration));
        contentvalues.put("image", video.image);
        contentvalues.put("image_big", video.image_big);
        contentvalues.put("date", Long.valueOf(video.date));
        contentvalues.put("player_url", video.player);
        contentvalues.put("views", Integer.valueOf(video.views));
        // A null like count leaves likes_count unset rather than storing 0.
        if (video.like_count != null) {
            contentvalues.put("likes_count", Integer.valueOf(video.like_count.intValue()));
        }
        contentvalues.put("platform", video.platform);
        mDbHelper.getWritableDatabase().insertOrThrow("video", null, contentvalues);
    }

    public void createVideoInAlbum(long albumId, long albumOwnerId, long videoId, long videoOwnerId) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("album_id", Long.valueOf(albumId));
        contentvalues.put("album_owner_id", Long.valueOf(albumOwnerId));
        contentvalues.put("video_id", Long.valueOf(videoId));
        contentvalues.put("video_owner_id", Long.valueOf(videoOwnerId));
        mDbHelper.getWritableDatabase().insertOrThrow("video_in_album", null, contentvalues);
    }

    /**
     * No transaction here: each link is inserted on its own, so a failing insert leaves the
     * earlier rows in place. The parameters are (ownerId, albumId), but createVideoInAlbum takes
     * the album id first.
     */
    public void createVideosInAlbum(long ownerId, long albumId, ArrayList arraylist) {
        int i = 0;
        for (int j = arraylist.size(); i < j; i++) {
            Video video = (Video)arraylist.get(i);
            createVideoInAlbum(albumId, ownerId, video.vid, video.owner_id);
        }

    }

    public void createWallLike(long owner_id, long post_id, long account_id, boolean like, int type, Boolean reposted) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("wall_owner_id", Long.valueOf(owner_id));
        contentvalues.put("post_id", Long.valueOf(post_id));
        contentvalues.put("account_id", Long.valueOf(account_id));
        contentvalues.put("like", Integer.valueOf(like ? 1 : 0));
        // A null reposted leaves the column unset. Booleans are stored as 1 or 0.
        if (reposted != null)
            contentvalues.put("reposted", Integer.valueOf(reposted.booleanValue() ? 1 : 0));
        contentvalues.put("type", Integer.valueOf(type));
        mDbHelper.getWritableDatabase().insertOrThrow("wall_like", null, contentvalues);
    }

    public void createWallPost(WallMessage message, long accountId) {
        ContentValues values = new ContentValues();
        values.put("post_id", Long.valueOf(message.id));
        values.put("from_id", Long.valueOf(message.from_id));
        values.put("to_id", Long.valueOf(message.to_id));
        values.put("date", Long.valueOf(message.date));
        values.put("text", message.text);
        values.put("comments_count", Long.valueOf(message.comment_count));
        values.put("copy_owner_id", Long.valueOf(message.copy_owner_id));
        values.put("copy_text", message.copy_text);
        values.put("signer_id", Long.valueOf(message.signer_id));
        values.put("post_type", Integer.valueOf(message.post_type));
        // A null view count leaves the column unset rather than storing 0.
        if (message.views != null)
            values.put("views", message.views);
        values.put("likes_count", Integer.valueOf(message.like_count));
        // The like row is written before the wall row is inserted, with the wall owner (to_id) as
        // its owner and type 0. This method opens no transaction, so if the insert below throws,
        // the like row is kept.
        createOrUpdateWallLike(message.to_id, message.id, accountId, message.user_like, 0, Boolean.valueOf(message.user_reposted));
        values.put("reposts_count", Integer.valueOf(message.reposts_count));
        values.put("is_pinned", Integer.valueOf(message.is_pinned ? 1 : 0));
        if (message.copyright_link != null)
            values.put("copyright_link", message.copyright_link);
        if (message.copyright_name != null)
            values.put("copyright_name", message.copyright_name);
        values.put("created_by", Long.valueOf(message.created_by));
        values.put("attachments", serializeAttachments(message.attachments));
        mDbHelper.getWritableDatabase().insertOrThrow("wall", null, values);
    }

    /**
     * Reads from the cursor's current position onward and never closes it, so the caller keeps
     * ownership. A cursor already moved past some rows yields only the remaining ones.
     */
    public final ArrayList cursorToVideoArray(Cursor cursor) {
        ArrayList arraylist = new ArrayList();
        // Optional columns: -1 when the query did not select them
        int viewsIndex = cursor.getColumnIndex("views");
        int imageBigIndex = cursor.getColumnIndex("image_big");
        int likesCountIndex = cursor.getColumnIndex("likes_count");
        int likeIndex = cursor.getColumnIndex("like");
        int platformIndex = cursor.getColumnIndex("platform");
        while (cursor.moveToNext()) {
            Video video = new Video();
            video.title = cursor.getString(cursor.getColumnIndex("title"));
            video.description = cursor.getString(cursor.getColumnIndex("description"));
            video.duration = cursor.getLong(cursor.getColumnIndex("duration"));
            video.owner_id = cursor.getLong(cursor.getColumnIndex("owner_id"));
            video.player = cursor.getString(cursor.getColumnIndex("player_url"));
            video.vid = cursor.getLong(cursor.getColumnIndex("video_id"));
            video.image = cursor.getString(cursor.getColumnIndex("image"));
            if (viewsIndex != -1)
                video.views = cursor.getInt(viewsIndex);
            video.image_big = cursor.getString(imageBigIndex);
            if (likesCountIndex != -1)
                video.like_count = Integer.valueOf(cursor.getInt(likesCountIndex));
            // Only a stored value of exactly 1 counts as liked. 0, any other number or NULL gives
            // false.
            if (likeIndex != -1)
                video.user_likes = cursor.getLong(likeIndex) == 1L;
            if (platformIndex != -1)
                video.platform = cursor.getString(platformIndex);
            arraylist.add(video);
        }

        return arraylist;
    }

    public void deleteAlbum(long albumId) {
        mDbHelper.getWritableDatabase().delete("albums", "album_id=?", new String[] {
                Long.toString(albumId)
        });
    }

    public void deleteAlbumPhoto(long albumId, long albumOwnerId, long photoId, long photoOwnerId) {
        mDbHelper.getWritableDatabase().delete("albumphoto", "album_id=? AND album_owner_id=? AND photo_id=? AND photo_owner_id=?", new String[] {
                Long.toString(albumId), Long.toString(albumOwnerId), Long.toString(photoId), Long.toString(photoOwnerId)
        });
    }

    public void deleteAlbumPhotos(long albumId, long albumOwnerId) {
        mDbHelper.getWritableDatabase().delete("albumphoto", "album_id=? AND album_owner_id=?", new String[] {
                Long.toString(albumId), Long.toString(albumOwnerId)
        });
    }

    public void deleteAllFriends(long ownerId) {
        mDbHelper.getWritableDatabase().delete("friends", "owner_id=?", toArg(ownerId));
    }

    public void deleteAllNews(long accountId, int isComments) {
        mDbHelper.getWritableDatabase().delete("news", "account_id=? AND is_comments=?", new String[] {
                Long.toString(accountId), Integer.toString(isComments)
        });
    }

    /**
     * Delete and insert share one transaction, so a failure while inserting keeps the previous
     * news for this account and isComments value. The logged time includes the commit.
     */
    public void deleteAndCreateNews(Newsfeed newsfeed, long accountId, int isComments) {
        long startTime = System.currentTimeMillis();
        SQLiteDatabase sqlitedatabase = mDbHelper.getWritableDatabase();
        sqlitedatabase.beginTransaction();
        try {
            deleteAllNews(accountId, isComments);
            createNewsInternal(newsfeed, accountId, isComments);
            sqlitedatabase.setTransactionSuccessful();
        } finally {
            sqlitedatabase.endTransaction();
        }
        Log.i("Kate.DataHelper", "deleteAndCreateNews duration=" + (System.currentTimeMillis() - startTime) + " ms");
    }

    public void deleteAudioAlbums(long ownerId) {
        mDbHelper.getWritableDatabase().delete("audio_albums", "owner_id=?", toArg(ownerId));
    }

    /**
     * The audio id comes first among the parameters but last among the selection arguments. The
     * arguments follow the placeholder order.
     */
    public void deleteAudioInList(long audioId, long listId, long listOwnerId) {
        mDbHelper.getWritableDatabase().delete("audio_in_list", "list_id=? AND list_owner_id=? AND audio_id=?", new String[] {
                Long.toString(listId), Long.toString(listOwnerId), Long.toString(audioId)
        });
    }

    public void deleteAudiosInList(long listId, long listOwnerId) {
        mDbHelper.getWritableDatabase().delete("audio_in_list", "list_id=? AND list_owner_id=?", new String[] {
                Long.toString(listId), Long.toString(listOwnerId)
        });
    }

    public void deleteChatMember(long chat_id, long user_id) {
        mDbHelper.getWritableDatabase().delete("chat_members", "chat_id=? AND user_id=?", new String[] {
                Long.toString(chat_id), Long.toString(user_id)
        });
    }

    public void deleteChatMembers(long chat_id) {
        mDbHelper.getWritableDatabase().delete("chat_members", "chat_id= ?", toArg(chat_id));
    }

    public void deleteChatMessages(long chatId, long accountId, long groupId) {
        mDbHelper.getWritableDatabase().delete("messages", "chat_id=? AND account_id=? AND group_id=?", new String[] {
                Long.toString(chatId), Long.toString(accountId), Long.toString(groupId)
        });
    }

    public void deleteComment(long content_id, long content_type, long owner_id, long comment_id) {
        mDbHelper.getWritableDatabase().delete("comments", "content_id=? AND content_type=? AND content_owner_id=? AND comment_id=?", new String[] {
                Long.toString(content_id), Long.toString(content_type), Long.toString(owner_id), Long.toString(comment_id)
        });
    }

    public void deleteComments(long content_id, long content_type, long owner_id) {
        mDbHelper.getWritableDatabase().delete("comments", "content_id=? AND content_type=? AND content_owner_id=?", new String[] {
                Long.toString(content_id), Long.toString(content_type), Long.toString(owner_id)
        });
    }

    public void deleteDoc(long docId, long ownerId) {
        mDbHelper.getWritableDatabase().delete("docs", "doc_id=? AND owner_id=?", new String[] {
                Long.toString(docId), Long.toString(ownerId)
        });
    }

    public void deleteDocs(long ownerId) {
        mDbHelper.getWritableDatabase().delete("docs", "owner_id=?", toArg(ownerId));
    }

    public void deleteFaveGroups(long accountId) {
        mDbHelper.getWritableDatabase().delete("fave_groups", "account_id=?", toArg(accountId));
    }

    public void deleteFaveLinks(long accountId) {
        mDbHelper.getWritableDatabase().delete("fave_links", "account_id=?", toArg(accountId));
    }

    /**
     * When negate is set, rows are matched under the negated account id. For example, account 5
     * deletes rows stored with account_id "-5", so the two sets are cleared separately.
     */
    public void deleteFavePost(long accountId, boolean negate, long postId, long ownerId) {
        if (negate) {
            accountId = -accountId;
        }
        mDbHelper.getWritableDatabase().delete("fave_posts", "account_id=? AND post_id=? AND owner_id=?", new String[] {
                Long.toString(accountId), Long.toString(postId), Long.toString(ownerId)
        });
    }

    /**
     * Uses the same sign rule as deleteFavePost: negate clears the rows stored under -accountId
     * and leaves the rows under accountId untouched.
     */
    public void deleteFavePosts(long accountId, boolean negate) {
        if (negate) {
            accountId = -accountId;
        }
        mDbHelper.getWritableDatabase().delete("fave_posts", "account_id=?", toArg(accountId));
    }

    public void deleteFaveUsers(long accountId) {
        mDbHelper.getWritableDatabase().delete("fave_users", "account_id=?", toArg(accountId));
    }

    public void deleteFriend(long ownerId, long friendId) {
        mDbHelper.getWritableDatabase().delete("friends", "owner_id=? AND friend_id=?", new String[] {
                Long.toString(ownerId), Long.toString(friendId)
        });
    }

    public void deleteGroupTopic(long id) {
        mDbHelper.getWritableDatabase().delete("group_topics", "_id=?", toArg(id));
    }

    public void deleteGroupTopics(long gid) {
        mDbHelper.getWritableDatabase().delete("group_topics", "group_id=?", toArg(gid));
    }

    public void deleteMessage(long messageId, long accountId, long groupId) {
        mDbHelper.getWritableDatabase().delete("messages", "message_id=? AND account_id=? AND group_id=?", new String[] {
                Long.toString(messageId), Long.toString(accountId), Long.toString(groupId)
        });
    }

    /**
     * Messages of a thread are stored under a chat_id derived from the chat id and the sender id.
     * The argument order passed to makeThreadId must stay as shown.
     */
    public void deleteMessageThread(long from_id, long chat_id, long accountId, long groupId) {
        deleteChatMessages(ThreadIdHelper.makeThreadId(chat_id, from_id), accountId, groupId);
    }

    /**
     * Removes items posted by the owner and also items that copy the owner's posts.
     */
    public void deleteNewsFromOwnerId(long accountId, long ownerId) {
        mDbHelper.getWritableDatabase().delete("news", "account_id=? AND (source_id=? OR copy_owner_id=?)", new String[] {
                Long.toString(accountId), Long.toString(ownerId), Long.toString(ownerId)
        });
    }

    public void deleteNewsItem(long id, long accountId) {
        mDbHelper.getWritableDatabase().delete("news", "_id=? AND account_id=?", new String[] {
                Long.toString(id), Long.toString(accountId)
        });
    }

    public void deleteNote(long id) {
        mDbHelper.getWritableDatabase().delete("notes", "_id=?", toArg(id));
    }

    public void deleteNotes(long fromId) {
        mDbHelper.getWritableDatabase().delete("notes", "from_id=?", toArg(fromId));
    }

    public void deletePhoto(long ownerId, long photoId) {
        mDbHelper.getWritableDatabase().delete("photos", "owner_id=? AND photo_id=?", new String[] {
                Long.toString(ownerId), Long.toString(photoId)
        });
    }

    public void deleteUserAlbums(long ownerId) {
        mDbHelper.getWritableDatabase().delete("albums", "owner_id=?", toArg(ownerId));
    }

    public void deleteUserGroup(long userId, long groupId) {
        mDbHelper.getWritableDatabase().delete("user_group", "user_id=? AND group_id=?", new String[] {
                Long.toString(userId), Long.toString(groupId)
        });
    }

    public void deleteUserGroups(long userId) {
        mDbHelper.getWritableDatabase().delete("user_group", "user_id=?", toArg(userId));
    }

    public void deleteVideo(long videoId, long ownerId) {
        mDbHelper.getWritableDatabase().delete("video", "video_id=? AND owner_id=?", new String[] {
                Long.toString(videoId), Long.toString(ownerId)
        });
    }

    /**
     * Parameters are (ownerId, albumId), while the selection lists album_id first. The arguments
     * follow the placeholder order.
     */
    public void deleteVideosInAlbum(long ownerId, long albumId) {
        mDbHelper.getWritableDatabase().delete("video_in_album", "album_id=? AND album_owner_id=?", new String[] {
                Long.toString(albumId), Long.toString(ownerId)
        });
    }

    public void deleteWallPost(long pid, long owner_id) {
        mDbHelper.getWritableDatabase().delete("wall", "post_id=? AND to_id=?", new String[] {
                Long.toString(pid), Long.toString(owner_id)
        });
    }

    public void deleteWallPosts(long owner_id) {
        mDbHelper.getWritableDatabase().delete("wall", "to_id=?", toArg(owner_id));
    }

    /**
     * A null body returns false without querying. Only messages with group_id 0 are checked, and
     * the body must match exactly.
     */
    public boolean doesMessageExist(long mid, String body, long accountId) {
        boolean flag;
        SQLiteDatabase sqlitedatabase;
        Cursor cursor;
        long count;
        if (body == null) {
             return false;
        } else {
            sqlitedatabase  = mDbHelper.getWritableDatabase();
            cursor = sqlitedatabase.rawQuery("SELECT count(*) FROM messages WHERE account_id=? and group_id=0 and message_id=? AND body=?", new String[] {
                    Long.toString(accountId), Long.toString(mid), body
            });
            cursor.moveToFirst();
            count = cursor.getLong(0);
            cursor.close();
            if (count <= 0L) {
                flag = false;
            } else {
                flag = true;
            }
            return flag;
        }
    }

    /**
     * EXISTS yields 1 or 0. A missing chat is created with null texts and the value 1 in the fifth
     * argument.
     */
    public void ensureChatExists(long chatId, long accountId, long groupId) {
        Cursor cursor;
        cursor = mDbHelper.getWritableDatabase().rawQuery("SELECT EXISTS (SELECT _id FROM chat WHERE chat_id=? AND account_id=? AND group_id=?)", new String[] {
                Long.toString(chatId), Long.toString(accountId), Long.toString(groupId)
        });
        cursor.moveToFirst();
        int i = cursor.getInt(0);
        cursor.close();
        if (i != 1) {
            createChat(chatId, null, null, accountId, 1, groupId);
            return;
        }
    }

    /**
     * Matches on album_id alone, so an album of any owner can be returned. Returns null when there
     * is no row.
     */
    public Album fetchAlbum(long aid) {
        Album album;
        Cursor cursor;
        cursor = mDbHelper.getWritableDatabase().rawQuery("SELECT a.title, a.description, a.privacy_str, a.privacy_comments FROM albums as a WHERE a.album_id=?", toArg(aid));
        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        album = new Album();
        album.aid  = aid;
        album.title  = cursor.getString(cursor.getColumnIndex("title"));
        album.description  = cursor.getString(cursor.getColumnIndex("description"));
        album.privacy  = Privacy.parseString(cursor.getString(cursor.getColumnIndex("privacy_str")));
        album.comment_privacy  = Privacy.parseString(cursor.getString(cursor.getColumnIndex("privacy_comments")));
        cursor.close();
        return album;
    }

    /**
     * Any error is reported and turned into a null result. The finally block closes the cursor on
     * every path, including the early return for no rows.
     */
    public Album fetchAlbum(long aid, long owner_id) {
        Cursor cursor = null;
        Album album = null;
        try {
            cursor = mDbHelper.getWritableDatabase().rawQuery("SELECT a.title, a.description FROM albums as a WHERE a.album_id=? AND a.owner_id=? LIMIT 1", new String[] {
                    Long.toString(aid), Long.toString(owner_id)
            });
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            album = new Album();
            // Positions 0 and 1 follow the SELECT column order.
            album.title = cursor.getString(0);
            album.description = cursor.getString(1);
            return album;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Helper.reportError(throwable);
            return null;
        } finally {
            if ( cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an open cursor, which the caller must close. Rows come in _id order.
     */
    public Cursor fetchAlbums(long owner_id) {
        return mDbHelper.getWritableDatabase().rawQuery("SELECT a.album_id, a.title, /*a.description,*/ a.thumb_src, a.size FROM albums as a WHERE a.owner_id=? ORDER BY a._id", toArg(owner_id));
    }

    public Audio fetchAudio(long aid, long owner_id) {
        Cursor cursor;
        Audio audio;
        // The getters below read by position, so their indices must follow this projection order.
        // The limit "1" keeps at most one row.
        cursor = mDbHelper.getWritableDatabase().query("audio", new String[] {
                "artist", "duration", "lyrics_id", "title", "url"
        }, "audio_id=? AND owner_id=?", new String[] {
                Long.toString(aid), Long.toString(owner_id)
        }, null, null, null, "1");
        if (cursor == null) {
            return null;
        }
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        audio = new Audio();
        audio.aid = aid;
        audio.artist = cursor.getString(0);
        audio.duration  = cursor.getLong(1);
        audio.lyrics_id = cursor.getLong(2);
        audio.owner_id = owner_id;
        audio.title  = cursor.getString(3);
        audio.url  = cursor.getString(4);
        cursor.close();
        return audio;
    }

    /**
     * Returns null when there is no matching row. If several rows match, the first one is used.
     */
    public AudioAlbum fetchAudioAlbum(long owner_id, long album_id) {
        Cursor cursor = mDbHelper.getWritableDatabase().rawQuery("SELECT a.title FROM audio_albums as a WHERE a.owner_id=? AND a.album_id=?", new String[] {
                Long.toString(owner_id), Long.toString(album_id)
        });
        if (cursor == null) {
            return null;
        }
        AudioAlbum audioalbum = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            audioalbum = new AudioAlbum();
            audioalbum.album_id = album_id;
            audioalbum.owner_id = owner_id;
            audioalbum.title  = cursor.getString(0);
        }
        cursor.close();
        return audioalbum;
    }

    /**
     * Returns an empty list, never null, when nothing matches.
     */
    public ArrayList fetchAudioAlbums(long owner_id) {
        ArrayList arraylist = new ArrayList();
        Cursor cursor = mDbHelper.getWritableDatabase().rawQuery("SELECT a.album_id, a.title, a.photo FROM audio_albums as a WHERE a.owner_id=?", toArg(owner_id));
        if (cursor == null) {
            return arraylist;
        }
        do {
            if (!cursor.moveToNext()) {
                break;
            }
            AudioAlbum album = new AudioAlbum();
            album.album_id = cursor.getLong(0);
            album.owner_id = owner_id;
            album.title  = cursor.getString(1);
            album.photo  = cursor.getString(2);
            arraylist.add(album);
        } while (true);
        cursor.close();
        return arraylist;
    }

    /**
     * The cursor is closed here once it has been copied into the list.
     */
    public ArrayList fetchAudioInList(long listId, long listOwnerId) {
        Cursor cursor = fetchAudioInListCursor(listId, listOwnerId);
        ArrayList arraylist = audioCursorToArray(cursor);
        cursor.close();
        return arraylist;
    }

}
