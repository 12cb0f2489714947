package com.zaltatro.app.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import com.zaltatro.app.Helper;
import com.zaltatro.app.ThreadIdHelper;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.GroupTopic;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.NewsItem;
import com.zaltatro.app.api.Newsfeed;
import com.zaltatro.app.api.Note;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.api.VkPoll;
import com.zaltatro.app.api.WallMessage;
import java.util.ArrayList;
import java.util.Collection;

public class DataHelper {
    public OpenHelper mDbHelper;

    // === SAVE ===
    public void createNews(Newsfeed res, long ownerId, int isComments) {
        // Timing covers the whole transaction, including the commit in endTransaction, and is only
        // logged.
        long start = System.currentTimeMillis();
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // One transaction for the whole feed, so a failed insert rolls back every user, group and
        // item written for it. If a caller already holds a transaction, this one nests inside it,
        // and a failure here marks the outer one as failed too.
        db.beginTransaction();
        try {
            createNewsInternal(res, ownerId, isComments);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        long end = System.currentTimeMillis();
        long duration = end - start;
        Log.i("Kate.DataHelper", "create news duration=" + duration);
    }

    /**
     * Opens no transaction of its own, so it relies on the caller, as createNews does. Profiles
     * and groups are written before the items that refer to them. Null profile or group lists are
     * skipped, but items must be non-null.
     */
    public final void createNewsInternal(Newsfeed res, long ownerId, int isComments) {
        if (res.profiles != null) {
            for (Object user : res.profiles)
                createOrUpdateUser((User) user, false);
        }
        if (res.groups != null) {
            for (Object group : res.groups)
                createOrUpdateGroup((Group) group, false);
        }
        for (Object o : res.items) {
            NewsItem item = (NewsItem) o;
            // Must run before the attachments and the row are written, since both read fields of
            // the item.
            repostCompatibilityHack(item);
            createAttachedObjects(item.attachments, ownerId);
            createNewsItem(item, ownerId, isComments);
        }
    }

    public void createNewsItem(NewsItem item, long ownerId, int isComments) {
        final ContentValues cv = new ContentValues();
        cv.put("account_id", ownerId);
        cv.put("comment_can_post", item.comment_can_post);
        cv.put("comment_count", item.comment_count);
        cv.put("copy_owner_id", item.copy_owner_id);
        cv.put("copy_post_id", item.copy_post_id);
        cv.put("copy_text", item.copy_text);
        cv.put("like_count", item.like_count);
        cv.put("post_id", item.post_id);
        cv.put("source_id", item.source_id);
        cv.put("from_id", item.from_id);
        cv.put("date", item.date);
        cv.put("text", item.text);
        cv.put("type", item.type);
        cv.put("user_like", item.user_like);
        cv.put("is_comments", isComments);
        cv.put("signer_id", item.signer_id);
        cv.put("reposts_count", item.reposts_count);
        cv.put("user_reposted", item.user_reposted);
        // Optional fields are only put when present, so a missing value leaves the column at its
        // table default instead of writing NULL.
        if (item.views != null)
            cv.put("views", item.views);
        if (item.ads_title != null)
            cv.put("ads_title", item.ads_title);
        if (item.age_restriction != null)
            cv.put("age_restriction", item.age_restriction);
        if (item.ad_data != null)
            cv.put("ad_data", item.ad_data);
        if (item.ad_data_impression != null)
            cv.put("ad_data_impression", item.ad_data_impression);
        if (item.statistics != null)
            cv.put("statistics", serializeStats(item.statistics));
        if (item.track_code != null)
            cv.put("track_code", item.track_code);
        if (item.advertiser_info_url != null)
            cv.put("advertiser_info_url", item.advertiser_info_url);
        if (item.ads_id1 != null)
            cv.put("ads_id1", item.ads_id1);
        if (item.ads_id2 != null)
            cv.put("ads_id2", item.ads_id2);
        cv.put("attachments", serializeAttachments(item.attachments));
        if (item.copyright_link != null)
            cv.put("copyright_link", item.copyright_link);
        if (item.copyright_name != null)
            cv.put("copyright_name", item.copyright_name);
        // insertOrThrow raises SQLException on a constraint violation. Inside createNews this
        // aborts the whole feed.
        mDbHelper.getWritableDatabase().insertOrThrow("news", null, cv);
    }

    public void createNote(Note item) {
        final ContentValues cv = new ContentValues();
        cv.put("_id", item.nid);
        if (item.text != null)
            cv.put("text", item.text);
        cv.put("title", item.title);
        cv.put("comments", item.ncom);
        cv.put("date", item.date);
        cv.put("from_id", item.owner_id);
        mDbHelper.getWritableDatabase().insertOrThrow("notes", null, cv);
    }

    public void createOrUpdateAudio(Audio audio) {
        if (!updateAudio(audio))
            createAudio(audio);
    }

    public void createOrUpdateAudios(ArrayList<Audio> audios) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Audio audio : audios)
                createOrUpdateAudio(audio);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void createOrUpdateCroupTopics(ArrayList<GroupTopic> items) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (GroupTopic item : items)
                createOrUpdateGroupTopic(item);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void createOrUpdateDialogs(ArrayList<Message> messages, long ownerId, boolean asc, long groupId, Collection<Long> excludeChats) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // On an ascending load, chat rows for this account and group are cleared first and
            // rebuilt by the loop below. Chats in excludeChats survive. Their ids are Longs joined
            // straight into the SQL.
            if (asc) {
                final StringBuilder where = new StringBuilder();
                where.append("DELETE FROM chat WHERE account_id=? AND group_id=?");
                if (excludeChats != null && !excludeChats.isEmpty())
                    where.append(" AND chat_id not in(").append(TextUtils.join(",", excludeChats)).append(") ");
                db.execSQL(where.toString(), new String[]{Long.toString(ownerId), Long.toString(groupId)});
            }
            for (Message m : messages) {
                createOrUpdateMessage(m, ownerId, false, groupId);
                // Only group chats (positive chat_id) with a member list get their members
                // rebuilt.
                if (m.chat_id != null && m.chat_id > 0 && m.chat_members != null)
                    recreateChatMembers(m.chat_id, m.chat_members);
                long threadId = ThreadIdHelper.makeThreadId(m.chat_id, m.uid);
                // Update first; a chat row is inserted only when no existing row matched the
                // thread id.
                if (!updateChat(m, threadId, ownerId, groupId))
                    createChat(threadId, m.title, m.photo_100, ownerId, m.unread_count, groupId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void createOrUpdateGroup(Group group, boolean updateName) {
        if (!updateGroup(group, updateName))
            createGroup(group);
    }

    public final void createOrUpdateGroupTopic(GroupTopic item) {
        if (!updateGroupTopic(item))
            createGroupTopic(item);
    }

    public void createOrUpdateGroups(ArrayList<Group> users) {
        // Unlike the other batch methods, a null list is accepted and ignored.
        if (users == null)
            return;
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Group item : users)
                createOrUpdateGroup(item, false);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true only when the message was newly inserted, not when an existing row was updated.
     * Attachments are written first in either case.
     */
    public boolean createOrUpdateMessage(Message msg, long ownerId, boolean createChat, long groupId) {
        createAttachedObjects(msg.attachments, ownerId);
        if (!updateMessage(msg, ownerId, groupId)) {
            createMessage(msg, ownerId, groupId);
            final long threadId = ThreadIdHelper.makeThreadId(msg.chat_id, msg.uid);
            // A chat row is ensured only for a new message, and only when createChat is set.
            if (createChat)
                ensureChatExists(threadId, ownerId, groupId);
            return true;
        }
        return false;
    }

    public void createOrUpdateMessages(ArrayList<Message> messages, long ownerId, long groupId) {
        createOrUpdateMessages(messages, ownerId, false, groupId);
    }

    public boolean createOrUpdateMessages(ArrayList<Message> messages, long ownerId, boolean createChat, long groupId) {
        boolean added = false;
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Messages saved before a failure are still committed
            try {
                for (Message msg : messages)
                    added |= createOrUpdateMessage(msg, ownerId, createChat, groupId);
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    public void createOrUpdateNote(Note note) {
        if (!updateNote(note))
            createNote(note);
    }

    public void createOrUpdatePhoto(Photo photo, long ownerId) {
        if (!updatePhoto(photo))
            createPhoto(photo);
        // The like is recorded only when the photo carries user_likes. owner_id must parse as a
        // long, or NumberFormatException aborts the enclosing transaction.
        if (photo.user_likes != null)
            createOrUpdateWallLike(Long.parseLong(photo.owner_id), photo.pid, ownerId, photo.user_likes, 1);
    }

    public void createOrUpdatePhotos(ArrayList<Photo> photos, long ownerId) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Photo item : photos)
                createOrUpdatePhoto(item, ownerId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void createOrUpdatePoll(VkPoll poll, long ownerId) {
        if (!updatePoll(poll, ownerId))
            createPoll(poll, ownerId);
    }

    public void createOrUpdateUser(User user, boolean updateName) {
        if (!updateUser(user, updateName))
            createUser(user);
    }

    public void createOrUpdateUsers(ArrayList<User> users) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (User item : users)
                createOrUpdateUser(item, false);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void createOrUpdateVideo(Video video) {
        if (!updateVideo(video))
            createVideo(video);
    }

    public void createOrUpdateVideoUserLikes(ArrayList<Video> videos, long ownerId) {
        // Opens no transaction. Videos without user_likes are skipped.
        for (final Video video : videos) {
            if (video.user_likes != null)
                createOrUpdateWallLike(video.owner_id, video.vid, ownerId, video.user_likes, 6);
        }
    }

    /**
     * Opens no transaction, so each upsert commits on its own unless the caller holds one.
     */
    public void createOrUpdateVideos(ArrayList<Video> videos) {
        for (final Video item : videos)
            createOrUpdateVideo(item);
    }

    public void createOrUpdateWallLike(long uid, long itemId, long ownerId, boolean like, int type) {
        createOrUpdateWallLike(uid, itemId, ownerId, like, type, null);
    }

    public void createOrUpdateWallLike(long uid, long itemId, long ownerId, boolean like, int type, Boolean repost) {
        // A missing row is created only for a like. An unlike with no stored row writes nothing,
        // so absence means "not liked".
        if (updateWallLike(uid, itemId, ownerId, like, type, repost) == 0 && like)
            createWallLike(uid, itemId, ownerId, like, type, repost);
    }

    public void createOrUpdateWallPost(WallMessage item, long ownerId, boolean updateComments) {
        repostCompatibilityHack(item);
        if (item.attachments != null)
            createAttachedObjects(item.attachments, ownerId);
        // With updateComments false, no lookup is made and a new row is always inserted.
        final Long existingMessageId = updateComments ? fetchWallPost(item.id, item.to_id) : null;
        if (existingMessageId == null)
            createWallPost(item, ownerId);
        else
            updateWallPost(item, ownerId, existingMessageId);
    }

    public void createOrUpdateWallPosts(ArrayList<WallMessage> posts, long ownerId) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (WallMessage post : posts)
                createOrUpdateWallPost(post, ownerId, true);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void createPhoto(Photo photo) {
        final ContentValues cv = new ContentValues();
        cv.put("photo_id", photo.pid);
        cv.put("owner_id", photo.owner_id);
        cv.put("album_id", photo.aid);
        cv.put("src", photo.src);
        cv.put("src_big", photo.src_big);
        cv.put("src_xbig", photo.src_xbig);
        cv.put("src_xxbig", photo.src_xxbig);
        cv.put("src_xxxbig", photo.src_xxxbig);
        cv.put("phototext", photo.phototext);
        cv.put("created", photo.created);
        if (photo.like_count != null)
            cv.put("like_count", photo.like_count);
        if (photo.comments_count != null)
            cv.put("comments_count", photo.comments_count);
        cv.put("width", photo.width);
        cv.put("height", photo.height);
        if (photo.lat != null)
            cv.put("lat", photo.lat);
        if (photo.lon != null)
            cv.put("lon", photo.lon);
        mDbHelper.getWritableDatabase().insertOrThrow("photos", null, cv);
    }

    public void createPoll(VkPoll poll, long ownerId) {
        final ContentValues cv = new ContentValues();
        cv.put("poll_id", poll.id);
        cv.put("owner_id", poll.owner_id);
        cv.put("account_id", ownerId);
        cv.put("question", poll.question);
        // Booleans are stored as 1/0 integers.
        cv.put("anonymous", poll.anonymous ? 1 : 0);
        mDbHelper.getWritableDatabase().insertOrThrow("poll", null, cv);
    }

    public void createUser(User user) {
        final ContentValues cv = new ContentValues();
        cv.put("_id", user.uid);
        // Every row written here is marked full.
        cv.put("is_full", 1);
        if (user.first_name != null) {
            cv.put("first_name", user.first_name);
            // toLowerCase() uses the device's default locale, so stored lowercase copies can
            // differ between locales.
            cv.put("first_name_lower", user.first_name.toLowerCase());
        }
        if (user.last_name != null) {
            cv.put("last_name", user.last_name);
            cv.put("last_name_lower", user.last_name.toLowerCase());
        }
        if (user.nickname != null) {
            cv.put("nickname", user.nickname);
            cv.put("nickname_lower", user.nickname.toLowerCase());
        }
        cv.put("photo", user.photo);
        cv.put("photo_medium_rec", user.photo_medium_rec);
        cv.put("photo_big", user.photo_big);
        if (user.photo_200 != null)
            cv.put("photo_200", user.photo_200);
        if (user.photo_400_orig != null)
            cv.put("photo_400_orig", user.photo_400_orig);
        cv.put("domain", user.domain);
        cv.put("sex", user.sex);
        cv.put("birthdate", user.birthdate);
        cv.put("city", user.city);
        cv.put("country", user.country);
        cv.put("rate", user.rate);
        cv.put("mobile_phone", user.mobile_phone);
        cv.put("home_phone", user.home_phone);
        cv.put("university", user.university);
        cv.put("university_name", user.university_name);
        cv.put("faculty", user.faculty);
        cv.put("faculty_name", user.faculty_name);
        cv.put("graduation", user.graduation);
        // Nullable flags are left unset when unknown rather than stored as 0.
        if (user.online != null)
            cv.put("online", user.online ? 1 : 0);
        if (user.online_mobile != null)
            cv.put("online_mobile", user.online_mobile ? 1 : 0);
        cv.put("status", user.status);
        if (user.relation != null)
            cv.put("relation", user.relation);
        cv.put("last_seen", user.last_seen);
        cv.put("albums", user.albums_count);
        cv.put("photos", user.photo_count);
        cv.put("videos", user.videos_count);
        cv.put("audios", user.audios_count);
        cv.put("notes", user.notes_count);
        cv.put("friends", user.friends_count);
        cv.put("online_friends", user.online_friends_count);
        if (user.mutual_friends_count != null)
            cv.put("mutual_friends", user.mutual_friends_count);
        cv.put("user_photos", user.user_photos_count);
        cv.put("groups", user.groups_count);
        cv.put("followers", user.followers_count);
        cv.put("gifts", user.gifts_count);
        if (user.verified != null)
            cv.put("verified", user.verified);
        if (user.crop_photo_rect != null) {
            cv.put("crop_photo_rect_x1", user.crop_photo_rect.x1);
            cv.put("crop_photo_rect_x2", user.crop_photo_rect.x2);
            cv.put("crop_photo_rect_y1", user.crop_photo_rect.y1);
            cv.put("crop_photo_rect_y2", user.crop_photo_rect.y2);
        }
        if (user.cover_400 != null)
            cv.put("cover_400", user.cover_400);
        if (user.cover_960 != null)
            cv.put("cover_960", user.cover_960);
        // Throws if a row with this _id already exists, which is why createOrUpdateUser tries the
        // update first.
        mDbHelper.getWritableDatabase().insertOrThrow("users", null, cv);
    }

    public void createUserDocs(ArrayList<Document> items, long uid, boolean clear) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting inside the same transaction means the old docs come back if the batch fails
            // before commit.
            if (clear)
                deleteDocs(uid);
            for (Document doc : items)
                try {
                    createDoc(doc);
                } catch (SQLiteConstraintException ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}// </DataHelper>
