package com.zaltatro.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zaltatro.app.ForwardedMessagesActivity;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.WallMessageActivity;
import com.zaltatro.app.api.Album;
import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Geo;
import com.zaltatro.app.api.Gift;
import com.zaltatro.app.api.Link;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.NewsItem;
import com.zaltatro.app.api.Page;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.Sticker;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.api.WallMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataHelper
{

	public final Context mCtx;

	public OpenHelper mDbHelper;

	public DataHelper(Context context)
	{
		mCtx = context;
	}

	/**
	 * Blob layout: a version byte, a count byte, then per attachment a UTF type string followed by
	 * that type's fields. Fields must be read in exactly the order they were written, or every
	 * later read is shifted.
	 */
	public static ArrayList<Attachment> deserializeAttachments(byte[] data, long uid)
	{
		ArrayList<Attachment> attachments = new ArrayList<Attachment>();
		if (data == null)
			return attachments;
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			byte v = dis.readByte();
			// readByte is signed, so a stored count above 127 comes back negative and the loop
			// reads nothing.
			int count = dis.readByte();
			for (int i = 0; i < count; i++)
			{
				Attachment a = new Attachment();
				a.type = dis.readUTF();
				if (a.type.equals("photo") || a.type.equals("posted_photo"))
				{
					a.photo = new Photo();
					a.photo.pid = dis.readLong();
					a.photo.owner_id = Long.toString(dis.readLong());
					a.photo.access_key = dis.readUTF();
					a.photo.src = dis.readUTF();
					a.photo.src_big = dis.readUTF();
					a.photo.width = dis.readInt();
					a.photo.height = dis.readInt();
					attachments.add(a);
				}
				else if (a.type.equals("link"))
				{
					a.link = new Link();
					a.link.description = dis.readUTF();
					a.link.image_src = dis.readUTF();
					a.link.title = dis.readUTF();
					a.link.url = dis.readUTF();
					if (dis.readBoolean())
					{
						a.link.photo = new Photo();
						a.link.photo.pid = dis.readLong();
						a.link.photo.owner_id = Long.toString(dis.readLong());
						a.link.photo.src = dis.readUTF();
						a.link.photo.src_big = dis.readUTF();
						a.link.photo.width = dis.readInt();
						a.link.photo.height = dis.readInt();
					}
					attachments.add(a);
				}
				else if (a.type.equals("doc"))
				{
					a.document = new Document();
					a.document.id = dis.readLong();
					a.document.owner_id = dis.readLong();
					a.document.access_key = dis.readUTF();
					a.document.size = dis.readLong();
					a.document.title = dis.readUTF();
					a.document.url = dis.readUTF();
					a.document.thumb = dis.readUTF();
					a.document.ext = dis.readUTF();
					a.document.thumb_o = dis.readUTF();
					attachments.add(a);
				}
				else if (a.type.equals("audio"))
				{
					a.audio = new Audio();
					a.audio.aid = dis.readLong();
					a.audio.owner_id = dis.readLong();
					a.audio.artist = dis.readUTF();
					a.audio.title = dis.readUTF();
					a.audio.url = dis.readUTF();
					a.audio.duration = dis.readLong();
					a.audio.lyrics_id = dis.readLong();
					// -1 is the stored marker for "no lyrics" and becomes null here.
					if (a.audio.lyrics_id == -1)
						a.audio.lyrics_id = null;
					// Transcript exists only from version 5 and access_key only from version 6;
					// older blobs end the audio record before them.
					if (v > 4)
					{
						a.audio.transcript = dis.readUTF();
					}
					if (v > 5)
					{
						a.audio.access_key = dis.readUTF();
					}
					attachments.add(a);
				}
				else if (a.type.equals("video"))
				{
					a.video = new Video();
					a.video.vid = dis.readLong();
					a.video.owner_id = dis.readLong();
					a.video.access_key = dis.readUTF();
					a.video.title = dis.readUTF();
					a.video.duration = dis.readLong();
					a.video.player = dis.readUTF();
					a.video.image = dis.readUTF();
					a.video.image_big = dis.readUTF();
					// Platform is present only in version 4 and later blobs.
					if (v >= 4)
						a.video.platform = dis.readUTF();
					attachments.add(a);
				}
				else if (a.type.equals("note"))
				{
					// Only the note id is stored; the attachment is dropped when the note is no
					// longer in the database.
					long nid = dis.readLong();
					a.note = KApplication.db.fetchNote(nid);
					if (a.note != null)
						attachments.add(a);
				}
				else if (a.type.equals("poll"))
				{
					long pid = dis.readLong();
					a.poll = KApplication.db.fetchPoll(pid, uid);
					if (a.poll != null)
						attachments.add(a);
				}
				else if (a.type.equals("geo"))
				{
					a.geo = new Geo();
					a.geo.type = dis.readUTF();
					a.geo.lat = dis.readUTF();
					a.geo.lon = dis.readUTF();
					attachments.add(a);
				}
				else if (a.type.equals("page"))
				{
					a.page = new Page();
					a.page.title = dis.readUTF();
					a.page.id = dis.readLong();
					a.page.group_id = dis.readLong();
					attachments.add(a);
				}
				else if (a.type.equals("album"))
				{
					a.album = new Album();
					a.album.aid = dis.readLong();
					a.album.owner_id = dis.readLong();
					a.album.title = dis.readUTF();
					attachments.add(a);
				}
				else if (a.type.equals("wall_reply"))
				{
					a.comment = new Comment();
					a.comment.cid = dis.readLong();
					a.comment.post = new WallMessage();
					a.comment.post.id = dis.readLong();
					a.comment.post.to_id = dis.readLong();
					a.comment.message = dis.readUTF();
					attachments.add(a);
				}
				else if (a.type.equals("sticker"))
				{
					// Sticker, gift, message and wall attachments are read only for version 5 and
					// later; for older versions nothing is read and the attachment is skipped.
					if (v >= 5)
					{
						a.sticker = new Sticker();
						a.sticker.id = dis.readLong();
						a.sticker.photo_64 = dis.readUTF();
						a.sticker.photo_128 = dis.readUTF();
						a.sticker.photo_256 = dis.readUTF();
						a.sticker.animation_url = dis.readUTF();
						attachments.add(a);
					}
				}
				else if (a.type.equals("gift"))
				{
					if (v >= 5)
					{
						a.gift = new Gift();
						a.gift.id = dis.readLong();
						a.gift.thumb_256 = dis.readUTF();
						attachments.add(a);
					}
				}
				else if (a.type.equals("message"))
				{
					if (v >= 5)
					{
						Message msg = ForwardedMessagesActivity.deserialize(dis);
						// Forwarded messages are always shown as read. The attachment is kept even
						// when deserialization returns null.
						if (msg != null)
						{
							msg.read_state = true;
							a.message = msg;
						}
						attachments.add(a);
					}
				}
				else if (a.type.equals("wall"))
				{
					if (v >= 5)
					{
						a.wallMessage = WallMessageActivity.deserialize(dis);
						attachments.add(a);
					}
				}
				else if (a.type.equals("friend"))
				{
					long fid = dis.readLong();
					a.user = KApplication.db.fetchUser(fid);
					if (a.user != null)
						attachments.add(a);
				}
			}
			dis.close();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		// On any read failure the error is reported and the attachments decoded so far are
		// returned, so callers can get a partial list but never null.
		return attachments;
	}

	/**
	 * Same header as attachments, but the version byte is ignored. Each entry is a pair of UTF
	 * strings. Returns null for null input or on a read failure.
	 */
	public static List deserializeStats(byte[] data)
	{
		if (data == null)
			return null;
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			dis.readByte();
			int count = dis.readByte();
			List<String[]> badges = new ArrayList<String[]>();
			for (int i = 0; i < count; i++)
				badges.add(new String[]{dis.readUTF(), dis.readUTF()});
			dis.close();
			return badges;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Helper.reportError(e);
		}
		return null;
	}

	/**
	 * True only when the audio has no url and is not in the audio cache.
	 */
	public static boolean isAudioUri(Audio audio)
	{
		if (TextUtils.isEmpty(audio.url))
			return !KApplication.db.isAudioCached(audio.aid, audio.owner_id);
		return false;
	}

	/**
	 * Flattens a repost: the item's own text goes to copy_text, the first reposted post's text and
	 * attachments take its place, and the item's own attachments are appended after them.
	 * copy_history is cleared, so a second call does nothing.
	 */
	public static void repostCompatibilityHack(NewsItem item)
	{
		if (item.copy_history != null)
		{
			//Хак для отображения пересланных с вложениями
			if (item.copy_history.size() > 1)
			{
				WallMessage m = (WallMessage) item.copy_history.get(0);
				m.text += "\n\nhttps://zaltatro.ru/wall" + ((WallMessage) item.copy_history.get(1)).to_id + "_" + ((WallMessage) item.copy_history.get(1)).id;
			}
			if (!item.copy_history.isEmpty())
			{
				item.copy_text = item.text;
				item.text = ((WallMessage) item.copy_history.get(0)).text;
				ArrayList<Attachment> atts = item.attachments;
				item.attachments = ((WallMessage) item.copy_history.get(0)).attachments;
				// The reposted post's attachment list is reused, not copied, so appending also
				// changes that post's list.
				if (atts != null && !atts.isEmpty())
				{
					if (item.attachments == null)
						item.attachments = new ArrayList<Attachment>();
					item.attachments.addAll(atts);
				}
				item.copy_owner_id = ((WallMessage) item.copy_history.get(0)).to_id;
				item.copy_post_id = ((WallMessage) item.copy_history.get(0)).id;
			}
			item.copy_history = null;
		}
	}

	public static void repostCompatibilityHack(WallMessage item)
	{
		if (item == null)
			return;
		if (item.copy_history != null)
		{
			//Хак для отображения пересланных с вложениями
			if (item.copy_history.size() > 1)
			{
				WallMessage m = item.copy_history.get(0);
				m.text += "\n\nhttps://zaltatro.ru/wall" + item.copy_history.get(1).to_id + "_" + item.copy_history.get(1).id;
			}
			if (!item.copy_history.isEmpty())
			{
				item.copy_text = item.text;
				item.text = item.copy_history.get(0).text;
				ArrayList<Attachment> atts = item.attachments;
				item.attachments = item.copy_history.get(0).attachments;
				if (atts != null && !atts.isEmpty())
				{
					if (item.attachments == null)
						item.attachments = new ArrayList<Attachment>();
					item.attachments.addAll(atts);
				}
				// Unlike the NewsItem version, the owner comes from from_id and copy_post_id is
				// not set.
				item.copy_owner_id = item.copy_history.get(0).from_id;
			}
			item.copy_history = null;
		}
	}

	/**
	 * Turns off fsync for speed, so writes can be lost on a crash. A failure here is only
	 * reported.
	 */
	public static void setPragmaSync(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("PRAGMA synchronous=OFF");
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	public void DeleteAndCreateVideos(long uid, long oid, ArrayList<Video> videos, long last_video_update_time)
	{
		long time = System.currentTimeMillis();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// All four steps share one transaction so an album's video list is replaced as a whole.
		// The delete must run before the inserts.
		db.beginTransaction();
		try
		{
			deleteVideosInAlbum(uid, oid);
			createOrUpdateVideos(videos);
			createOrUpdateVideoUserLikes(videos, last_video_update_time);
			createVideosInAlbum(uid, oid, videos);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		Log.i("Kate.DataHelper", "DeleteAndCreateVideos duration " + (System.currentTimeMillis() - time) + " ms");
	}

	public boolean adEventExists(int type, int adsId1, int adsId2)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cr = db.query("ad_events", new String[]{"type"}, "type=? AND ads_id1=? AND ads_id2=?", new String[]{Long.toString(type), Long.toString(adsId1), Long.toString(adsId2)}, null, null, null, "1");
		boolean result = cr.getCount() != 0;
		cr.close();
		return result;
	}

	public void addAudioToCache(long id, long ownerId, int status, Long position)
	{
		ContentValues values = new ContentValues();
		values.put("audio_id", id);
		values.put("owner_id", ownerId);
		values.put("status", status);
		// With no position given, the entry goes after the current last one. insertOrThrow raises
		// on a constraint violation instead of returning -1.
		if (position == null)
			position = getNextAudioCachePos();
		values.put("position", position);
		mDbHelper.getWritableDatabase().insertOrThrow("audio_cache", null, values);
	}

	public void addAudioToCache(long id, long ownerId, Long position)
	{
		addAudioToCache(id, ownerId, 0, position);
	}

	/**
	 * Each element is {owner_id, audio_id}. Entries are stored with status 2 at consecutive
	 * positions starting from the next free one.
	 */
	public void addAudiosToCache(ArrayList<Long[]> ids)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			long pos = getNextAudioCachePos();
			for (Long[] id : ids)
			{
				KApplication.db.addAudioToCache(id[1], id[0], 2, pos);
				pos++;
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Reverses the caller's list in place. Audios without a url are skipped. New ones are queued
	 * at consecutive positions, and entries with status 3 are set back to 1. Returns true when
	 * nothing was added or reset.
	 */
	public boolean addNewAudiosToCache(ArrayList<Audio> audios)
	{
		boolean noNew = true;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			long pos = getNextAudioCachePos();
			Collections.reverse(audios);
			for (Audio a : audios)
			{
				if (TextUtils.isEmpty(a.url))
					continue;
				if (!isAudioCached(a.aid, a.owner_id))
				{
					addAudioToCache(a.aid, a.owner_id, pos);
					pos++;
					noNew = false;
				}
				else if (getDownloadStatus(a.aid, a.owner_id) == 3)
				{
					setAudioInCacheStatus(a.aid, a.owner_id, 1);
					noNew = false;
				}
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return noNew;
	}

	public void addVideoToCache(long id, long ownerId, String access_key)
	{
		addVideoToCache(id, ownerId, access_key, 0);
	}

	public void addVideoToCache(long id, long ownerId, String access_key, int status)
	{
		ContentValues values = new ContentValues();
		values.put("video_id", id);
		values.put("owner_id", ownerId);
		values.put("access_key", access_key);
		values.put("status", status);
		mDbHelper.getWritableDatabase().insertOrThrow("video_cache", null, values);
	}

	/**
	 * Each element is {owner_id, video_id}. Entries are stored with status 2 and no access key.
	 */
	public void addVideosToCache(ArrayList<Long[]> ids)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			for (Long[] id : ids)
				KApplication.db.addVideoToCache(id[1], id[0], null, 2);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public final ArrayList<Audio> audioCursorToArray(Cursor cursor)
	{
		int aidc = cursor.getColumnIndex("audio_id");
		int ac = cursor.getColumnIndex("artist");
		int dc = cursor.getColumnIndex("duration");
		int oc = cursor.getColumnIndex("owner_id");
		int tc = cursor.getColumnIndex("title");
		int uc = cursor.getColumnIndex("url");
		int lc = cursor.getColumnIndex("lyrics_id");
		int gc = cursor.getColumnIndex("genre_id");
		int thumbc = cursor.getColumnIndex("thumb1");
		ArrayList<Audio> arr = new ArrayList<Audio>();
		while (cursor.moveToNext())
		{
			Audio a = new Audio();
			a.aid = cursor.getLong(aidc);
			a.artist = cursor.getString(ac);
			a.duration = cursor.getLong(dc);
			a.owner_id = cursor.getLong(oc);
			a.title = cursor.getString(tc);
			a.url = cursor.getString(uc);
			// A NULL lyrics_id is read as 0 here, not null.
			a.lyrics_id = cursor.getLong(lc);
			// genre_id is set only when the column is not NULL, so the field otherwise keeps its
			// default.
			if (!cursor.isNull(gc))
				a.track_genre_id = cursor.getInt(gc);
			a.thumb1 = cursor.getString(thumbc);
			arr.add(a);
		}
		return arr;
	}

	public boolean audioExists(long aid, long oid)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from audio where audio_id=? and owner_id=?;", new String[]{Long.toString(aid), Long.toString(oid)});
		boolean result = false;
		if (cursor.moveToNext())
			result = cursor.getInt(0) != 0;
		cursor.close();
		return result;
	}

	public void cleanAdEvents()
	{
		// 86400000 ms is 24 hours, so events dated one day ago or earlier are removed, after
		// conversion to event-time units.
		mDbHelper.getWritableDatabase().delete("ad_events", "date<= ?", toArg(millisToEventTime(System.currentTimeMillis() - 86400000L)));
	}

	public void cleanTable(String table)
	{
		try
		{
			// Deletes at most 2000 rows per call. The table name is concatenated into the SQL, so
			// it must be a fixed internal name.
			mDbHelper.getWritableDatabase().execSQL("delete from " + table + " where _id in (select _id from " + table + " limit 2000)");
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	public void clearAudioCache()
	{
		mDbHelper.getWritableDatabase().execSQL("DELETE FROM audio_cache");
	}

	public void clearCache()
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			db.execSQL("DELETE FROM users");
			db.execSQL("DELETE FROM news");
			db.execSQL("DELETE FROM friends");
			db.execSQL("DELETE FROM photos");
			db.execSQL("DELETE FROM news_photo");
			db.execSQL("DELETE FROM news_phototags");
			db.execSQL("DELETE FROM news_friend");
			db.execSQL("DELETE FROM news_note");
			db.execSQL("DELETE FROM messages");
			db.execSQL("DELETE FROM comments");
			db.execSQL("DELETE FROM albums");
			db.execSQL("DELETE FROM notes");
			db.execSQL("DELETE FROM cities");
			db.execSQL("DELETE FROM countries");
			// Audio and video rows still referenced by their download caches are kept; only the
			// rest are deleted.
			db.execSQL("DELETE FROM audio WHERE audio_id in (select au.audio_id from audio as au left join audio_cache as ac on ac.audio_id=au.audio_id where ac._id is NULL)");
			db.execSQL("DELETE FROM wall");
			db.execSQL("DELETE FROM graffiti");
			db.execSQL("DELETE FROM [groups]");
			db.execSQL("DELETE FROM user_group");
			db.execSQL("DELETE FROM video WHERE _id in (select v._id from video as v left join video_cache as vc on vc.video_id=v.video_id AND vc.owner_id=v.owner_id where vc._id is NULL)");
			db.execSQL("DELETE FROM wall_like");
			db.execSQL("DELETE FROM attachments");
			db.execSQL("DELETE FROM poll");
			db.execSQL("DELETE FROM chat");
			db.execSQL("DELETE FROM group_topics");
			db.execSQL("DELETE FROM chat_members");
			db.execSQL("DELETE FROM fave_users");
			db.execSQL("DELETE FROM fave_links");
			db.execSQL("DELETE FROM fave_posts");
			db.execSQL("DELETE FROM docs");
			db.execSQL("DELETE FROM albumphoto");
			db.execSQL("DELETE FROM video_in_album");
			db.execSQL("DELETE FROM audio_albums");
			db.execSQL("DELETE FROM audio_in_list");
			db.execSQL("DELETE FROM fave_groups");
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		// VACUUM cannot run inside a transaction, so it comes after endTransaction.
		vacuum();
	}

	public void clearVideoCache()
	{
		mDbHelper.getWritableDatabase().execSQL("DELETE FROM video_cache");
	}

	public void close()
	{
		mDbHelper.close();
	}

}
