package com.zaltatro.app.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.zaltatro.app.Helper;
import com.zaltatro.app.ThreadIdHelper;
import com.zaltatro.app.api.Album;
import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.AudioAlbum;
import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.GroupTopic;
import com.zaltatro.app.api.Link;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.WallMessage;
import java.util.ArrayList;

/**
 * Writes API objects into the local SQLite cache. Every method uses mDbHelper, so it must be set
 * before any call.
 */
public class DataHelper
{    
    public OpenHelper mDbHelper;

    // Maps a comment content type to the like type used for its likes, -1 if comments of it can't be liked
    public final int contentTypeToLikeType(long contentType){
        // The long is narrowed to int before matching, so only values that fit an int can hit a
        // case.
        switch ((int)contentType){
            case 0: return 3;
            case 1: return 2;
            case 2: return 4;
            case 4: return 5;
            case 5: return 7;
        }
        // Content types 3 and anything unlisted fall through here, and createComment then writes
        // no like row.
        return -1;
    }

    public void createAdEvent(int type, int id1, int id2){
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("ads_id1", id1);
        cv.put("ads_id2", id2);
        cv.put("date", millisToEventTime(System.currentTimeMillis()));
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("ad_events", null, cv);
    }

    public void createAlbum(Album album){
        ContentValues cv = new ContentValues();
        cv.put("album_id", album.aid);
        cv.put("owner_id", album.owner_id);
        cv.put("title", album.title);
        cv.put("description", album.description);
        cv.put("size", album.size);
        // Privacy values are stored as their toString form. A null value leaves the column unset.
        if (album.privacy != null){
            cv.put("privacy_str", album.privacy.toString());
        }
        if (album.comment_privacy != null){
            cv.put("privacy_comments", album.comment_privacy.toString());
        }
        if (album.thumb_src != null){
            cv.put("thumb_src", album.thumb_src);
        }
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("albums", null, cv);
    }

    public void createAlbumPhoto(long photoId, long albumId, long albumOwnerId, long photoOwnerId){
        ContentValues cv = new ContentValues();
        cv.put("album_id", albumId);
        cv.put("album_owner_id", albumOwnerId);
        cv.put("photo_id", photoId);
        cv.put("photo_owner_id", photoOwnerId);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("albumphoto", null, cv);
    }

    /**
     * All links share one transaction, so one failing row rolls back the whole batch.
     */
    public void createAlbumPhotos(ArrayList<Photo> photos, long albumId, long albumOwnerId){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            for (int i=0; i<photos.size(); i++){
                Photo photo = photos.get(i);
                // owner_id is a string here. A non-numeric value throws NumberFormatException and
                // aborts the batch.
                createAlbumPhoto(photo.pid, albumId, albumOwnerId, Long.parseLong(photo.owner_id));
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }


    /**
     * No transaction here: each album commits on its own, and a failure mid-list keeps the earlier
     * rows.
     */
    public void createAlbums(ArrayList<Album> albums){
        for (Album album : albums){
            createAlbum(album);
        }
    }

    /**
     * Any Throwable is reported and swallowed, so the first failing attachment skips the rest of
     * the list and the caller never sees the error.
     */
    public final void createAttachedObjects(ArrayList<Attachment> attachments, long date){
        try {
            for (Attachment attachment : attachments){
                if (attachment.photo != null){
                    createOrUpdatePhoto(attachment.photo, date);
                }
                if (attachment.note != null){
                    createOrUpdateNote(attachment.note);
                }
                if (attachment.video != null){
                    createOrUpdateVideo(attachment.video);
                }
                if (attachment.poll != null){
                    long pollStart = System.nanoTime();
                    // The poll write is timed on its own and reported under
                    // "dh_createOrUpdatePoll".
                    createOrUpdatePoll(attachment.poll, date);
                    Helper.reportDbWriteDuration(pollStart, "dh_createOrUpdatePoll");
                }
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
            Helper.reportError(throwable);
        }
    }

    public void createAudio(Audio audio){
        ContentValues cv = new ContentValues();
        cv.put("audio_id", audio.aid);
        cv.put("owner_id", audio.owner_id);
        cv.put("artist", audio.artist);
        cv.put("title", audio.title);
        cv.put("duration", audio.duration);
        cv.put("url", audio.url);
        cv.put("lyrics_id", audio.lyrics_id);
        // A genre id of 0 is not stored, so the column keeps its default.
        if (audio.track_genre_id != 0){
            cv.put("genre_id", audio.track_genre_id);
        }
        cv.put("thumb1", audio.thumb1);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("audio", null, cv);
    }

    public void createAudioAlbum(AudioAlbum audioAlbum){
        ContentValues cv = new ContentValues();
        cv.put("album_id", audioAlbum.album_id);
        cv.put("owner_id", audioAlbum.owner_id);
        cv.put("title", audioAlbum.title);
        cv.put("photo", audioAlbum.photo);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("audio_albums", null, cv);
    }

    /**
     * Same as createAlbums: one commit per audio album, no rollback of earlier rows.
     */
    public void createAudioAlbums(ArrayList<AudioAlbum> audioAlbums){
        for (AudioAlbum audioAlbum : audioAlbums){
            createAudioAlbum(audioAlbum);
        }
    }

    public void createAudioInList(long audioId, long listId, long listOwnerId){
        ContentValues cv = new ContentValues();
        cv.put("list_id", listId);
        cv.put("list_owner_id", listOwnerId);
        cv.put("audio_id", audioId);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("audio_in_list", null, cv);
    }

    public void createAudiosInList(ArrayList<Audio> audios, long listId, long listOwnerId){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            for (int i=0; i<audios.size(); i++){
                Audio audio = audios.get(i);
                createAudioInList(audio.aid, listId, listOwnerId);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public void createChat(long cid, String title, String image, long accountId, int unread, long groupId){
        ContentValues cv = new ContentValues();
        cv.put("chat_id", cid);
        cv.put("title", title);
        cv.put("photo_100", image);
        cv.put("account_id", accountId);
        cv.put("unread_count", unread);
        cv.put("group_id", groupId);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        // insert returns -1 on a failed write instead of throwing. The result is ignored, so a
        // conflicting chat row is skipped without notice.
        sqliteDatabase.insert("chat", null, cv);
    }

    public void createChatMember(Long cid, Long uid){
        ContentValues cv = new ContentValues();
        cv.put("chat_id", cid);
        cv.put("user_id", uid);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("chat_members", null, cv);
    }

    /**
     * Each member row commits on its own unless the caller holds a transaction.
     */
    public void createChatMembers(Long cid, ArrayList<Long> ids){
        for (Long id : ids){
            createChatMember(cid, id);
        }
    }

    public void createCity(long id, String name){
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("name", name);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        // Uses insert, not insertOrThrow, so a failed write is dropped without an exception.
        // createCountry does the same.
        sqliteDatabase.insert("cities", null, cv);
    }

    public void createComment(Comment comment, long contentId, long contentType, long contentOwnerId, long accountId){
        ContentValues cv = new ContentValues();
        cv.put("comment_id", comment.cid);
        cv.put("date", comment.date);
        cv.put("from_id", comment.from_id);
        cv.put("message", comment.message);
        cv.put("content_id", contentId);
        cv.put("content_type", contentType);
        cv.put("content_owner_id", contentOwnerId);
        // Zero counts and reply ids are left out so the column keeps its default instead of
        // storing 0.
        if (comment.like_count != 0){
            cv.put("like_count", comment.like_count);
        }
        if (comment.reply_to_cid != 0){
            cv.put("reply_to_cid", comment.reply_to_cid);    
        }
        if (comment.reply_to_uid != 0){
            cv.put("reply_to_uid", comment.reply_to_uid);
        }
        // The like row is written before the comment row. If the comment insert then throws, the
        // like row stays unless the caller's transaction rolls both back.
        int likeType = contentTypeToLikeType(contentType);
        if (likeType != -1){
            createOrUpdateWallLike(contentOwnerId, comment.cid, accountId, comment.user_like, likeType);
        }
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("comments", null, cv);
    }

    public void createCountry(long id, String title){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("name", title);
        sqLiteDatabase.insert("countries", null, cv);
    }

    public void createCroupTopics(ArrayList<GroupTopic> groupTopics){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            for (GroupTopic groupTopic : groupTopics){
                createGroupTopic(groupTopic);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public void createDoc(Document doc){
        ContentValues cv = new ContentValues();
        cv.put("doc_id", doc.id);
        cv.put("owner_id", doc.owner_id);
        cv.put("title", doc.title);
        cv.put("size", doc.size);
        cv.put("ext", doc.ext);
        cv.put("url", doc.url);
        cv.put("thumb", doc.thumb);
        cv.put("thumb_s", doc.thumb_o);
        // title must be non-null, or toLowerCase throws. The lowercased copy is kept beside the
        // title. createGroupTopic has the same rule.
        cv.put("title_lower", doc.title.toLowerCase()); 
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("docs", null, cv);
    }

    public void createFaveGroup(long owner_id, long group_id){
        ContentValues cv = new ContentValues();
        cv.put("account_id", owner_id);
        cv.put("group_id", group_id);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("fave_groups", null, cv);
    }

    /**
     * Group rows are upserted before the fave links, and both happen in one transaction.
     */
    public void createFaveGroups(ArrayList<Group> groups, long ownerId){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            createOrUpdateGroups(groups);
            for (Group group : groups){
                createFaveGroup(ownerId, group.gid);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public void createFaveLink(long accountId, Link link){
        ContentValues cv = new ContentValues();
        cv.put("account_id", accountId);
        cv.put("url", link.url);
        cv.put("title", link.title);
        cv.put("description", link.description);
        cv.put("image_src", link.image_src);
        cv.put("link_id", link.id);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("fave_links", null, cv);
    }

    public void createFaveLinks(ArrayList<Link> links, long accountId){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            for (Link link : links){
                createFaveLink(accountId, link);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public void createFavePosts(long ownerId, long postId, long postOwnerId, boolean isGroup){
        if(isGroup) {
            ownerId = -ownerId;
        }
        ContentValues cv = new ContentValues();
        cv.put("account_id", ownerId);
        cv.put("post_id", postId);
        cv.put("owner_id", postOwnerId);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("fave_posts", null, cv);
    }

    public void createFavePosts(ArrayList<WallMessage> posts, long ownerId, boolean isGroup){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            // Posts are upserted with the ownerId as passed; only the fave_posts rows below get
            // the negated value.
            createOrUpdateWallPosts(posts, ownerId);
            for (int i=0; i<posts.size(); i++){
                WallMessage post = posts.get(i);
                createFavePosts(ownerId, post.id, post.to_id, isGroup);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public void createFaveUser(long ownerId, long userId){
        ContentValues cv = new ContentValues();
        cv.put("account_id", ownerId);
        cv.put("user_id", userId);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("fave_users", null, cv);
    }

    /**
     * Users are upserted before the fave_users rows, inside the same transaction.
     */
    public void createFaveUsers(ArrayList<User> users, long ownerId){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            createOrUpdateUsers(users);
            for (User user : users){
                createFaveUser(ownerId, user.uid);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    public void createFriend(long ownerId, long friendId){
        ContentValues cv = new ContentValues();
        cv.put("owner_id", ownerId);
        cv.put("friend_id", friendId);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("friends", null, cv);
    }


    /**
     * Replaces the whole friend list for ownerId. The delete, the user upserts and the link
     * inserts share one transaction, so a failure leaves the previous list in place.
     */
    public void createFriends(ArrayList<User> users, long ownerId){
        long start = System.nanoTime();
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            // The old rows must go first, because createFriendsInternal uses a plain INSERT with
            // no conflict clause.
            deleteAllFriends(ownerId);
            for (User user : users){
                createOrUpdateUser(user, false);
            }
            // Runs after every user row is written, so each friend_id already has a user row.
            createFriendsInternal(ownerId, users);
            sqLiteDatabase.setTransactionSuccessful();
            
        } finally {
            sqLiteDatabase.endTransaction();
        }
        long finish = System.nanoTime();
        // Nanoseconds to whole milliseconds by integer division: 2,999,999 ns logs as 2 ms.
        Log.i("Kate.DataHelper", "createFriends duration "+(finish-start)/1000000l+" ms");
    }

    /**
     * Opens no transaction of its own. Its speed and all-or-nothing behaviour come from the
     * caller's transaction.
     */
    public final void createFriendsInternal(long ownerId, ArrayList<User> users){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        final SQLiteStatement insertStmt = sqLiteDatabase.compileStatement("INSERT INTO friends(owner_id, friend_id) VALUES(?,?)");
        // One compiled statement is reused for all rows. Both parameters are rebound on every pass
        // so no row keeps a value from the one before.
        for (User user : users){
            insertStmt.bindLong(1, ownerId);
            insertStmt.bindLong(2, user.uid);
            insertStmt.execute();
        }
        insertStmt.close();
    }

    /**
     * Only non-null fields are written, so columns for missing fields take their table defaults
     * rather than NULL from this call.
     */
    public void createGroup(Group group){
        ContentValues cv = new ContentValues();
        cv.put("_id", group.gid);
        if (group.name != null){
            cv.put("name", group.name);
            // name_lower is written only together with name, so the two never get out of step.
            cv.put("name_lower", group.name.toLowerCase());
        }
        if (group.photo != null){
            cv.put("photo", group.photo);
        }
        if (group.photo_medium != null){
            cv.put("photo_medium", group.photo_medium);
        }
        if (group.photo_big != null){
            cv.put("photo_big", group.photo_big);
        }
        if (group.is_closed != null){
            cv.put("is_closed", group.is_closed);
        }
        if (group.description != null){
            cv.put("description", group.description);
        }
        if (group.wiki_page != null){
            cv.put("wiki", group.wiki_page);
        }
        if (group.fixed_post != null){
            cv.put("fixed_post", group.fixed_post);
        }
        if (group.can_see_all_posts != null){
            cv.put("can_see_all_posts", group.can_see_all_posts);
        }
        if (group.members_count != null){
            cv.put("members_count", group.members_count);
        }
        if (group.type != null){
            cv.put("type", group.type);
        }
        if (group.start_date != null){
            cv.put("start_date", group.start_date);
        }
        if (group.status != null){
            cv.put("status", group.status);
        }
        if (group.photos_count != null){
            cv.put("photos", group.photos_count);
        }
        if (group.albums_count != null){
            cv.put("albums", group.albums_count);
        }
        if (group.topics_count != null){
            cv.put("topics", group.topics_count);
        }
        if (group.videos_count != null){
            cv.put("videos", group.videos_count);
        }
        if (group.audios_count != null){
            cv.put("audios", group.audios_count);
        }
        if (group.docs_count != null){
            cv.put("docs", group.docs_count);
        }
        if (group.podcasts_count != null){
            cv.put("podcasts", group.podcasts_count);
        }
        if (group.verified != null){
            cv.put("verified", group.verified);
        }
        if (group.can_message != null){
            cv.put("can_message", group.can_message);
        }
        if (group.market_enabled != null){
            cv.put("market_enabled", group.market_enabled);
        }
        if (group.market_contact_id != null){
            cv.put("market_contact_id", group.market_contact_id);
        }
        if (group.market_wiki != null){
            // The id and the title are written as a pair, both taken from the same market_wiki
            // object.
            cv.put("market_wiki_id", group.market_wiki.id);
            cv.put("market_wiki_title", group.market_wiki.title);
        }
        if (group.cover_400 != null){
            cv.put("cover_400", group.cover_400);
        }
        if (group.cover_800 != null){
            cv.put("cover_800", group.cover_800);
        }
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("groups", null, cv);
    }

    public void createGroupTopic(GroupTopic groupTopic){
        ContentValues cv = new ContentValues();
        cv.put("_id", groupTopic.tid);
        cv.put("group_id", groupTopic.gid);
        cv.put("title", groupTopic.title);
        cv.put("title_lower", groupTopic.title.toLowerCase());
        cv.put("comments", groupTopic.comments);
        cv.put("created", groupTopic.created);
        cv.put("created_by", groupTopic.created_by);
        cv.put("updated", groupTopic.updated);
        cv.put("updated_by", groupTopic.updated_by);
        cv.put("is_closed", groupTopic.is_closed);
        cv.put("is_fixed", groupTopic.is_fixed);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("group_topics", null, cv);
    }

    /**
     * message.attachments must be non-null, because it is read for the flag and again for
     * serialization.
     */
    public void createMessage(Message message, long accountId, long groupId){
        ContentValues cv = new ContentValues();
        cv.put("message_id", message.mid);
        cv.put("account_id", accountId);
        cv.put("group_id", groupId);
        cv.put("cmid", message.cmid);
        cv.put("date", message.date);
        cv.put("uid", message.uid);
        cv.put("title", message.title);
        cv.put("body", message.body);
        // Booleans are stored as 0/1 integers.
        cv.put("read_state", message.read_state ? 1 : 0);
        cv.put("is_out", message.is_out);
        cv.put("have_attachments", message.attachments.isEmpty() ? 0 : 1 );
        // important is three-state: null leaves the column at its default, and true/false become
        // 1/0.
        if (message.important != null){
            cv.put("important", message.important ? 1 : 0);
        }
        // The chat_id column holds the thread id made from the chat id and the uid, not the raw
        // message.chat_id.
        cv.put("chat_id", ThreadIdHelper.makeThreadId(message.chat_id, Long.valueOf(message.uid)));
        if (message.action != null){
            cv.put("action", message.action);
        }
        if (message.action_mid != null){
            cv.put("action_mid", message.action_mid);
        }
        if (message.action_text != null){
            cv.put("action_text", message.action_text);
        }
        // An update_time of 0 is not written.
        if (message.update_time != 0){
            cv.put("update_time", message.update_time);
        }
        cv.put("attachments", serializeAttachments(message.attachments));
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("messages", null, cv);
    }


}
