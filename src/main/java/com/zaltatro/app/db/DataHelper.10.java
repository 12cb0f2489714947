package com.zaltatro.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.zaltatro.app.ThreadIdHelper;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Note;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.api.VkPoll;
import com.zaltatro.app.api.WallMessage;
import java.util.ArrayList;

public class DataHelper {
	public OpenHelper mDbHelper;

	public boolean updateMessage(Message m, long uid, long gid) {
		ContentValues values = new ContentValues();
		values.put("chat_id",
				ThreadIdHelper.makeThreadId(m.chat_id, m.uid));
		values.put("read_state", m.read_state ? 1 : 0);
		if (m.update_time != 0) {
			values.put("update_time", m.update_time);
		}
		// important is tri-state: null keeps the stored flag.
		if (m.important != null) {
			values.put("important", m.important ? 1 : 0);
		}
		// attachments must be non-null. The flag is derived here so it always matches the
		// serialized list below.
		values.put("have_attachments", !m.attachments.isEmpty() ? 1 : 0);

		values.put("attachments", serializeAttachments(m.attachments));

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int rows = db
				.update(
						"messages",
						values,
						"message_id=? AND account_id=? AND group_id=?",
						new String[] { Long.toString(m.mid),
								Long.toString(uid), Long.toString(gid) });

		return rows > 0;
	}

	public void updateMessageText(long mid, long uid, long gid, String body) {
		ContentValues values = new ContentValues();
		values.put("body", body);
		// update_time is in seconds: 1700000000123 ms is stored as 1700000000.
		values.put("update_time", System.currentTimeMillis() / 1000);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("messages", values,
				"message_id=? AND account_id=? AND group_id=?", new String[] {
						Long.toString(mid), Long.toString(uid),
						Long.toString(gid) });
	}

	public boolean updateNote(Note n) {
		ContentValues values = new ContentValues();
		if (n.text != null) {
			values.put("text", n.text);
		}
		values.put("title", n.title);
		// An ncom of -1 keeps the stored comment count. title is always written, so a null title
		// clears it.
		if (n.ncom != -1) {
			values.put("comments", n.ncom);
		}
		if (n.date != 0) {
			values.put("date", n.date);
		}

		values.put("from_id", n.owner_id);

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.update("notes", values, "_id=?", toArg(n.nid)) > 0;
	}

	/**
	 * Positions count down, so the first audio gets the highest value: three audios get 3, 2, 1.
	 * The transaction makes the reorder all-or-nothing.
	 */
	public void updateOrder(ArrayList<Audio> audios) {
		int count = audios.size();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Audio a : audios) {
				updatePos(a, count);
				--count;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Empty strings and zero values are skipped, so a sparse Photo never erases cached URLs or
	 * sizes. owner_id is already a String and is bound as is.
	 */
	public boolean updatePhoto(Photo p) {
		ContentValues values = new ContentValues();
		if (p.src != null && !p.src.isEmpty()) {
			values.put("src", p.src);
		}
		if (p.src_big != null && !p.src_big.isEmpty()) {
			values.put("src_big", p.src_big);
		}
		if (p.src_xbig != null && !p.src_xbig.isEmpty()) {
			values.put("src_xbig", p.src_xbig);
		}
		if (p.src_xxbig != null && !p.src_xxbig.isEmpty()) {
			values.put("src_xxbig", p.src_xxbig);
		}
		if (p.src_xxxbig != null && !p.src_xxxbig.isEmpty()) {
			values.put("src_xxxbig", p.src_xxxbig);
		}
		if (p.aid != 0) {
			values.put("album_id", p.aid);
		}
		if (p.phototext != null && !p.phototext.isEmpty()) {
			values.put("phototext", p.phototext);
		}
		if (p.created != 0) {
			values.put("created", p.created);
		}
		if (p.like_count != null) {
			values.put("like_count", p.like_count);
		}
		if (p.comments_count != null) {
			values.put("comments_count", p.comments_count);
		}
		if (p.width != 0) {
			values.put("width", p.width);
		}
		if (p.height != 0) {
			values.put("height", p.height);
		}
		if (p.lat != null) {
			values.put("lat", p.lat);
		}
		if (p.lon != null) {
			values.put("lon", p.lon);
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.update("photos", values, "photo_id=? AND owner_id=?",
				new String[] { Long.toString(p.pid), p.owner_id }) > 0;
	}

	public void updatePhotoAlbumId(long id, long oid, long aid) {
		ContentValues values = new ContentValues();
		values.put("album_id", aid);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("photos", values, "photo_id=? AND owner_id=?", new String[] {
				Long.toString(id), Long.toString(oid) });
	}

	public void updatePhotoLikes(long id, long oid, long like_count,
			Integer comments_count) {
		ContentValues values = new ContentValues();
		values.put("like_count", like_count);
		if (comments_count != null) {
			values.put("comments_count", comments_count);
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("photos", values, "photo_id=? AND owner_id=?", new String[] {
				Long.toString(id), Long.toString(oid) });
	}

	public void updatePhotoText(long id, long oid, String text) {
		ContentValues values = new ContentValues();
		values.put("phototext", text);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("photos", values, "photo_id=? AND owner_id=?", new String[] {
				Long.toString(id), Long.toString(oid) });
	}

	/**
	 * question and anonymous are always overwritten. The other fields only when present.
	 */
	public boolean updatePoll(VkPoll vkPoll, long uid) {
		ContentValues values = new ContentValues();
		values.put("question", vkPoll.question);
		if (vkPoll.owner_id != 0) {
			values.put("owner_id", vkPoll.owner_id);
		}
		if (vkPoll.created != null) {
			values.put("created", vkPoll.created);
		}
		if (vkPoll.votes != null) {
			values.put("votes", vkPoll.votes);
		}
		if (vkPoll.answers_json != null) {
			values.put("answers", vkPoll.answers_json);
		}

		values.put("anonymous", vkPoll.anonymous ? 1 : 0);

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int rows = db
				.update("poll", values, "poll_id=? AND account_id=?",
						new String[] { Long.toString(vkPoll.id),
								Long.toString(uid) });

		return rows > 0;
	}

	public void updatePos(Audio a, int pos) {
		ContentValues values = new ContentValues();
		values.put("position", pos);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("audio_cache", values, "audio_id=? AND owner_id=?",
				new String[] { Long.toString(a.aid), Long.toString(a.owner_id) });
	}

	/**
	 * Mirrors like and repost state into both the wall and news tables, which name the like column
	 * differently (likes_count and like_count).
	 */
	public void updatePostLikes(long pid, long oid, Long count,
			Boolean userLikes, long uid, Integer reposts, Boolean userReposted) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		if (count != null) {
			values.put("likes_count", count);
		}
		if (reposts != null) {
			values.put("reposts_count", reposts);
		}

		// An update with no values throws, so each table is touched only when it has something to
		// set.
		if (values.size() > 0) {
			db.update(
					"wall",
					values,
					"post_id=? AND to_id=?",
					new String[] { Long.toString(pid),
							Long.toString(oid) });
		}
		// The same ContentValues is reused for news. Clearing it keeps wall's likes_count key out
		// of the news update.
		values.clear();
		if (count != null) {
			values.put("like_count", count);
		}
		if (reposts != null) {
			values.put("reposts_count", reposts);
		}
		if (userLikes != null) {
			values.put("user_like", userLikes ? 1 : 0);
		}
		if (userReposted != null) {
			values.put("user_reposted", userReposted ? 1 : 0);
		}
		if (values.size() > 0) {
			// Only news rows are per account and also carry the user's own like and repost flags.
			db.update(
					"news",
					values,
					"post_id=? AND source_id=? AND account_id=?",
					new String[] { Long.toString(pid), Long.toString(oid),
							Long.toString(uid) });
		}

		// The per-user like record is written only when the like state is known. It always uses
		// type 0.
		if (userLikes != null) {
			createOrUpdateWallLike(oid, pid, uid, userLikes, 0, userReposted);
		}
	}

	public void updateStatus(long uid, String status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("users", values, "_id= ?", toArg(uid));
	}

	public void updateTopicCloseFlag(long tid, boolean is_closed) {
		ContentValues values = new ContentValues();
		values.put("is_closed", is_closed ? 0 : 1);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("group_topics", values, "_id=?",
				new String[] { Long.toString(tid) });
	}

	public void updateTopicFixedFlag(long tid, boolean is_fixed) {
		ContentValues values = new ContentValues();
		values.put("is_fixed", is_fixed ? 1 : 0);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("group_topics", values, "_id=?",
				new String[] { Long.toString(tid) });
	}

	public void updateTopicTitle(long tid, String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("group_topics", values, "_id=?",
				new String[] { Long.toString(tid) });
	}

	/**
	 * Null fields are skipped, so a partial User only overwrites what it carries. Returns false
	 * when no row has this _id, because this never inserts.
	 */
	public boolean updateUser(User u, boolean full) {
		ContentValues values = new ContentValues();
		if (u.first_name != null) {
			values.put("first_name", u.first_name);
			// The _lower columns are default-locale lowercase copies, written together with their
			// source so the two never diverge.
			values.put("first_name_lower", u.first_name.toLowerCase());
		}
		if (u.last_name != null) {
			values.put("last_name", u.last_name);
			values.put("last_name_lower", u.last_name.toLowerCase());
		}
		if (u.nickname != null) {
			values.put("nickname", u.nickname);
			values.put("nickname_lower", u.nickname.toLowerCase());
		}
		if (u.photo != null) {
			values.put("photo", u.photo);
		}
		if (u.photo_medium_rec != null) {
			values.put("photo_medium_rec", u.photo_medium_rec);
		}
		if (u.photo_big != null) {
			values.put("photo_big", u.photo_big);
		}
		if (u.photo_200 != null) {
			values.put("photo_200", u.photo_200);
		}
		if (u.photo_400_orig != null) {
			values.put("photo_400_orig", u.photo_400_orig);
		}
		if (u.domain != null) {
			values.put("domain", u.domain);
		}
		if (u.sex != null) {
			values.put("sex", u.sex);
		}
		if (u.birthdate != null) {
			values.put("birthdate", u.birthdate);
		}
		if (u.city != null) {
			values.put("city", u.city);
		}
		if (u.country != null) {
			values.put("country", u.country);
		}
		if (u.rate != null) {
			values.put("rate", u.rate);
		}
		if (u.mobile_phone != null) {
			values.put("mobile_phone", u.mobile_phone);
		}
		if (u.home_phone != null) {
			values.put("home_phone", u.home_phone);
		}
		if (u.university != null) {
			values.put("university", u.university);
		}
		if (u.university_name != null) {
			values.put("university_name", u.university_name);
		}
		if (u.faculty != null) {
			values.put("faculty", u.faculty);
		}
		if (u.faculty_name != null) {
			values.put("faculty_name", u.faculty_name);
		}
		if (u.graduation != null) {
			values.put("graduation", u.graduation);
		}
		if (u.online != null) {
			values.put("online", u.online ? 1 : 0);
		}
		if (u.online_mobile != null) {
			values.put("online_mobile", u.online_mobile ? 1 : 0);
		}
		if (u.status != null) {
			values.put("status", u.status);
		}
		if (u.relation != null) {
			values.put("relation", u.relation);
		}
		// Zero or negative last_seen leaves the stored value as is.
		if (u.last_seen > 0) {
			values.put("last_seen", u.last_seen);
		}
		// Put after the online_mobile put above, so for an offline user with a known platform this
		// value replaces it. Platform values below 7 store true.
		if (u.online != null && !u.online && u.last_seen_platform != 0) {
			values.put("online_mobile", u.last_seen_platform < 7);
		}

		// Counters are written only for full profiles. A partial fetch leaves the cached counts
		// untouched instead of zeroing them.
		if (full) {
			values.put("albums", u.albums_count);
			values.put("photos", u.photo_count);
			values.put("videos", u.videos_count);
			values.put("audios", u.audios_count);
			values.put("notes", u.notes_count);
			values.put("friends", u.friends_count);
			if (u.online_friends_count != null) {
				values.put("online_friends", u.online_friends_count);
			}
			if (u.mutual_friends_count != null) {
				values.put("mutual_friends", u.mutual_friends_count);
			}
			values.put("user_photos", u.user_photos_count);
			values.put("groups", u.groups_count);
			values.put("followers", u.followers_count);
			values.put("gifts", u.gifts_count);
		}

		if (u.verified != null) {
			values.put("verified", u.verified);
		}

		if (u.crop_photo_rect != null) {
			values.put("crop_photo_rect_x1", u.crop_photo_rect.x1);
			values.put("crop_photo_rect_x2", u.crop_photo_rect.x2);
			values.put("crop_photo_rect_y1", u.crop_photo_rect.y1);
			values.put("crop_photo_rect_y2", u.crop_photo_rect.y2);
		}

		if (u.cover_400 != null) {
			values.put("cover_400", u.cover_400);
		}

		if (u.cover_960 != null) {
			values.put("cover_960", u.cover_960);
		}

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.update("users", values, "_id= ?", toArg(u.uid)) > 0;
	}

	public void updateUserOnlineStatus(long user_id, boolean online) {
		ContentValues values = new ContentValues();
		values.put("online", online ? 1 : 0);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("users", values, "_id= ?", toArg(user_id));
	}

	public void updateUserWallCount(long uid, Integer[] count) {
		ContentValues values = new ContentValues();
		if (count[0] != null) {
			values.put("posts", count[0]);
		}
		if (count[1] != null) {
			values.put("notes", count[1]);
		}
		// SQLiteDatabase.update rejects empty ContentValues, so when both counts are null nothing
		// is written. count must have at least two elements.
		if (values.size() == 0) {
			return;
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("users", values, "_id= ?", toArg(uid));
	}

	/**
	 * Rebuilds online flags for the friends of user_id. The reset, the bulk set and the friend
	 * inserts share one transaction, so readers never see the moment where every friend is
	 * offline.
	 */
	public void updateUsersOnlineStatus(ArrayList<Long> user_ids, long user_id) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Every friend is marked offline first, so only ids in user_ids end up online. With an
			// empty list all friends stay offline.
			db.execSQL(
					"update users set online=0 where _id in (select friend_id from friends where owner_id=?)",
					toArg(user_id));
			if (!user_ids.isEmpty()) {
				// The ids are longs, so joining them into the IN list needs no quoting or
				// escaping.
				String ids = "";
				for (long id : user_ids) {
					if (!(ids.isEmpty())) {
						ids += ",";
					}
					ids += id;
				}
				String query = "_id in (" + ids + ")";
				ContentValues values = new ContentValues();
				values.put("online", 1);
				db.update("users", values, query, null);
			}

			// Listed users who are not yet friends get a friends row, so they fall under the reset
			// on the next call.
			for (long id : user_ids) {
				if (!isFriend(user_id, id)) {
					createFriend(user_id, id);
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Zero, null and empty fields are skipped. player is stored in the player_url column.
	 */
	public boolean updateVideo(Video v) {
		ContentValues values = new ContentValues();
		if (v.title != null) {
			values.put("title", v.title);
		}
		if (v.description != null) {
			values.put("description", v.description);
		}
		if (v.duration != 0) {
			values.put("duration", v.duration);
		}
		if (v.image != null && !v.image.isEmpty()) {
			values.put("image", v.image);
		}
		if (v.image_big != null && !v.image_big.isEmpty()) {
			values.put("image_big", v.image_big);
		}
		if (v.date != 0) {
			values.put("date", v.date);
		}
		if (v.player != null && !v.player.isEmpty()) {
			values.put("player_url", v.player);
		}
		if (v.views != 0) {
			values.put("views", v.views);
		}
		if (v.like_count != null) {
			values.put("likes_count", v.like_count);
		}
		if (v.platform != null) {
			values.put("platform", v.platform);
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.update("video", values, "video_id=? AND owner_id=?",
				new String[] { Long.toString(v.vid), Long.toString(v.owner_id) }) > 0;
	}

	public void updateVideoLikeCount(long vid, long oid, int count) {
		ContentValues values = new ContentValues();
		values.put("likes_count", count);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("video", values, "video_id=? AND owner_id=?", new String[] {
				Long.toString(vid), Long.toString(oid) });
	}

	/**
	 * Returns the number of rows matched. 0 means no wall_like row exists for this owner, post,
	 * account and type.
	 */
	public int updateWallLike(long wall_owner_id, long post_id, long uid,
			boolean like, int type, Boolean reposted) {
		ContentValues values = new ContentValues();
		values.put("like", like ? 1 : 0);
		if (reposted != null) {
			values.put("reposted", reposted ? 1 : 0);
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.update(
				"wall_like",
				values,
				"wall_owner_id=? AND post_id=? AND account_id=? AND type=?",
				new String[] { Long.toString(wall_owner_id),
						Long.toString(post_id), Long.toString(uid),
						Long.toString(type) });
	}

	public void updateWallPost(WallMessage p, long uid, long gid) {
		ContentValues values = new ContentValues();
		values.put("comments_count", Long.valueOf(p.comment_count));
		values.put("post_type", p.post_type);
		values.put("likes_count", p.like_count);
		// The wall-like record is written before the wall row, outside any transaction, so it
		// persists even if the wall update matches nothing.
		createOrUpdateWallLike(p.to_id, p.id, uid, p.user_like, 0,
				Boolean.valueOf(p.user_reposted));
		values.put("reposts_count", p.reposts_count);
		values.put("is_pinned", p.is_pinned ? 1 : 0);

		if (p.views != null)
			values.put("views", p.views);

		values.put("attachments", serializeAttachments(p.attachments));

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("wall", values, "post_id=? AND to_id=?", new String[] {
				Long.toString(p.id), Long.toString(p.to_id) });
	}

	/**
	 * SQLite refuses VACUUM inside an open transaction, so this must not be called while one is
	 * active.
	 */
	public void vacuum() {
		mDbHelper.getWritableDatabase().execSQL("VACUUM;");
	}

	public boolean videoExists(long vid, long oid) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// count(*) always yields one row, so exists reflects only the count.
		Cursor c = db.rawQuery(
				"select count(*) from video where video_id=? AND owner_id=?;",
				new String[] { Long.toString(vid), Long.toString(oid) });
		boolean exists = false;
		if (c.moveToNext()) {
			if (c.getInt(0) != 0) {
				exists = true;
			}
		}
		c.close();
		return exists;
	}

	public static class OpenHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "kate.db";
		/**
		 * Raising this runs SQLiteOpenHelper's upgrade path on existing installs the next time the
		 * database is opened.
		 */
		private static final int DATABASE_VERSION = 184;

		public OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public static void createWallLikeIndex(SQLiteDatabase db) {
			// Covers the equality columns of the wall_like lookups, with type first.
			db.execSQL("create index index_wall_like on wall_like (type, wall_owner_id, post_id)");
		}

		public final void createAdEventsTable(SQLiteDatabase db) {
			db.execSQL("create table ad_events(type integer,ads_id1 integer,ads_id2 integer,date integer)");
			// The first index serves lookups by type and ids, the second serves date filtering or
			// pruning.
			db.execSQL("create index AdEventsIndex1 on ad_events(type,ads_id1,ads_id2);");
			db.execSQL("create index AdEventsIndex2 on ad_events(date);");
		}

	}
}
