package com.zaltatro.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.zaltatro.app.ForwardedMessagesActivity;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.ThreadIdHelper;
import com.zaltatro.app.WallMessageActivity;
import com.zaltatro.app.api.Album;
import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.AudioAlbum;
import com.zaltatro.app.api.ChatMember;
import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Geo;
import com.zaltatro.app.api.Gift;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.GroupTopic;
import com.zaltatro.app.api.Link;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.NewsItem;
import com.zaltatro.app.api.Newsfeed;
import com.zaltatro.app.api.Note;
import com.zaltatro.app.api.Page;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.Privacy;
import com.zaltatro.app.api.Sticker;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.api.VkPoll;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.utils.TranslitTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Хелпер для работы с БД
 */
public class DataHelper
{

	/**
	 * Passed to OpenHelper when open() runs; no other code in this class reads it.
	 */
	public final Context mCtx;

	/**
	 * Stays null until open() assigns it. Every query and write below calls getWritableDatabase()
	 * on it, so calling any instance method before open() throws a NullPointerException.
	 */
	public OpenHelper mDbHelper;

	/**
	 * Only stores the context and does not touch the database, so open() must run before any other
	 * instance method.
	 */
	public DataHelper(Context context)
	{
		mCtx = context;
	}

	/**
	 * Decodes a blob written by serializeAttachments: one version byte, one count byte, then for
	 * each attachment its type string followed by that type's fields, in exactly the order the
	 * writer emits them. uid is the account used to look up stored polls. A null blob gives an
	 * empty list. Any exception is reported, and the attachments decoded up to that point are
	 * returned, so a damaged blob yields a shorter list instead of an error.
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
			// The version byte gates fields that were added later. The audio transcript needs v>4,
			// the audio access_key needs v>5 and the video platform needs v>=4, and stickers,
			// gifts, forwarded messages and wall posts are decoded only from v>=5.
			// serializeAttachments now writes 6, so new blobs carry all of them.
			byte v = dis.readByte();
			// The count is a single byte, written from attachments.size() by serializeAttachments.
			int count = dis.readByte();
			for (int i = 0; i < count; i++)
			{
				// A fresh Attachment is built for each entry, but it reaches the result only
				// through the branches below. A type with no branch consumes nothing beyond its
				// type string.
				Attachment a = new Attachment();
				a.type = dis.readUTF();
				// posted_photo shares the photo layout. The owner id is stored as a long, while
				// the Photo model keeps it as a string, so it is converted here.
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
					// The writer puts a boolean before the optional link photo, and when it is
					// false no photo fields follow. A link photo carries no access key, unlike a
					// top-level photo.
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
					// serializeAttachments writes -1 for a missing lyrics id, so -1 is mapped back
					// to null here. Example: a track without lyrics comes back with lyrics_id
					// null, not -1.
					if (a.audio.lyrics_id == -1)
						a.audio.lyrics_id = null;
					// In blobs of version 4 or lower the audio record ends after lyrics_id.
					// Reading on would consume the next attachment's type string, so the extra
					// fields are read only for newer versions.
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
					if (v >= 4)
						a.video.platform = dis.readUTF();
					attachments.add(a);
				}
				else if (a.type.equals("note"))
				{
					// Only the note id is stored. The note itself comes from the notes table
					// through the application-wide db, and the attachment is dropped when that
					// note is not cached.
					long nid = dis.readLong();
					a.note = KApplication.db.fetchNote(nid);
					if (a.note != null)
						attachments.add(a);
				}
				else if (a.type.equals("poll"))
				{
					// Polls are stored per account, so the same blob can give different results
					// for different uid values. A poll missing for this account drops the
					// attachment.
					long pid = dis.readLong();
					a.poll = KApplication.db.fetchPoll(pid, uid);
					if (a.poll != null)
						attachments.add(a);
				}
				else if (a.type.equals("geo"))
				{
					// Geo coordinates travel as strings, exactly as the writer stores lat and lon.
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
					// A wall_reply keeps only the comment id, the parent post's id and wall owner,
					// and the comment text, so the rebuilt Comment and WallMessage hold just those
					// fields.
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
					// In blobs older than version 5, a sticker entry is skipped without reading
					// any fields.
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
					// Gifts follow the same version-5 gate as stickers and keep only their id and
					// one thumbnail.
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
					// Forwarded messages are read from the same stream by
					// ForwardedMessagesActivity.deserialize, matching the object bytes that
					// serializeAttachments writes for them. A decoded message is forced to
					// read_state true. The attachment is added even when decoding gave null, in
					// which case its message field stays unset.
					if (v >= 5)
					{
						Message msg = ForwardedMessagesActivity.deserialize(dis);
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
						// The wall post is read from the stream by WallMessageActivity.deserialize
						// and added without a null check.
						a.wallMessage = WallMessageActivity.deserialize(dis);
						attachments.add(a);
					}
				}
				else if (a.type.equals("friend"))
				{
					// Friend attachments store only the user id and are rebuilt from the users
					// table. An uncached user drops the attachment.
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
		return attachments;
	}

	/**
	 * Reads the blob made by serializeStats: a version byte, which is skipped, a count byte, then
	 * that many pairs of UTF strings, each returned as a two-element array. A null blob or any
	 * error returns null, so callers must handle null, not just an empty list.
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
	 * True only when the audio has no url and there is no audio_cache row for its id and owner. An
	 * audio with any url, or one already queued in the cache, gives false. The cache check goes
	 * through the application-wide db, not this instance.
	 */
	public static boolean isAudioUri(Audio audio)
	{
		if (TextUtils.isEmpty(audio.url))
			return !KApplication.db.isAudioCached(audio.aid, audio.owner_id);
		return false;
	}

	/**
	 * Flattens a news item that reposts other posts into a single record. The item's own text
	 * moves to copy_text, the first reposted post supplies the text and attachments, and
	 * copy_owner_id and copy_post_id point at that first post. copy_history is set to null at the
	 * end, so a second call does nothing. Example: an item with text "nice" that reposts post 10
	 * on wall -5 ends with copy_text "nice", the reposted text, copy_owner_id -5 and copy_post_id
	 * 10.
	 */
	public static void repostCompatibilityHack(NewsItem item)
	{
		if (item.copy_history != null)
		{
			//Хак для отображения пересланных с вложениями
			if (item.copy_history.size() > 1)
			{
				// When there are two or more reposts, only the first is kept as the record. A
				// reference to the second is appended to the first one's text, built from the
				// second entry's to_id and id. Example: to_id -7 and id 3 make the text end with
				// wall-7_3. Entries after the second are not referenced.
				WallMessage m = item.copy_history.get(0);
				m.text += "\n\nhttps://zaltatro.ru/wall" + item.copy_history.get(1).to_id + "_" + item.copy_history.get(1).id;
			}
			if (!item.copy_history.isEmpty())
			{
				item.copy_text = item.text;
				item.text = item.copy_history.get(0).text;
				// The item's own attachments are saved before they are replaced, then appended
				// after the reposted post's attachments. A new list is created when the reposted
				// post had none. The reposted post's own list object is reused, so it also gains
				// the item's attachments.
				ArrayList<Attachment> atts = item.attachments;
				item.attachments = item.copy_history.get(0).attachments;
				if (atts != null && !atts.isEmpty())
				{
					if (item.attachments == null)
						item.attachments = new ArrayList<Attachment>();
					item.attachments.addAll(atts);
				}
				item.copy_owner_id = item.copy_history.get(0).to_id;
				item.copy_post_id = item.copy_history.get(0).id;
			}
			item.copy_history = null;
		}
	}

	/**
	 * Flattens a wall post in the same way, with two differences: copy_owner_id takes the first
	 * reposted post's from_id instead of its to_id, and no copy post id is set. A null post is
	 * ignored, so serializeAttachments can call this on wall attachments without checking first.
	 */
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
				item.copy_owner_id = item.copy_history.get(0).from_id;
			}
			item.copy_history = null;
		}
	}

	/**
	 * Turns SQLite's synchronous setting off for the connection, so writes do not wait until the
	 * data reaches storage. A failure is reported and swallowed, and opening the database
	 * continues. OpenHelper.onConfigure calls this for each connection.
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

	/**
	 * Replaces the cached contents of one video album in a single transaction. The album's link
	 * rows are deleted, the videos are upserted, their like flags are recorded, and the links are
	 * recreated in list order. If any step throws, endTransaction runs without success set, so the
	 * album keeps its old contents. Each call logs its duration.
	 */
	public void DeleteAndCreateVideos(long uid, long oid, ArrayList<Video> videos, long last_video_update_time)
	{
		long time = System.currentTimeMillis();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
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

	/**
	 * True when at least one ad_events row has this type and both ids. LIMIT 1 stops the scan at
	 * the first match. The date is not checked, so any event still stored counts, and
	 * cleanAdEvents decides how long events are kept.
	 */
	public boolean adEventExists(int type, int adsId1, int adsId2)
	{
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cr = db.query("ad_events", new String[]{"type"}, "type=? AND ads_id1=? AND ads_id2=?", new String[]{Long.toString(type), Long.toString(adsId1), Long.toString(adsId2)}, null, null, null, "1");
		boolean result = cr.getCount() != 0;
		cr.close();
		return result;
	}

	/**
	 * Queues an audio in audio_cache with the given status. A null position takes the next free
	 * slot from getNextAudioCachePos, one above the current maximum. insertOrThrow raises
	 * SQLException on failure instead of returning -1. The schema has no uniqueness rule, so
	 * queuing the same audio twice creates two rows.
	 */
	public void addAudioToCache(long id, long ownerId, int status, Long position)
	{
		ContentValues values = new ContentValues();
		values.put("audio_id", id);
		values.put("owner_id", ownerId);
		values.put("status", status);
		if (position == null)
			position = getNextAudioCachePos();
		values.put("position", position);
		mDbHelper.getWritableDatabase().insertOrThrow("audio_cache", null, values);
	}

	/**
	 * Queues with status 0.
	 */
	public void addAudioToCache(long id, long ownerId, Long position)
	{
		addAudioToCache(id, ownerId, 0, position);
	}

	/**
	 * Queues several audios with status 2 in one transaction, giving them consecutive positions
	 * from the next free slot. Each Long[] holds the owner id at index 0 and the audio id at index
	 * 1, the reverse of addAudioToCache's argument order. Example: with a current maximum position
	 * of 9, three entries get positions 10, 11 and 12. The inserts go through KApplication.db, not
	 * through this instance.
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
	 * Queues each audio that has a url and is not yet in audio_cache, and sets any cached audio
	 * with status 3 back to status 1. Audios without a url are skipped. Returns true when nothing
	 * was added or changed, and false as soon as one entry was. The caller's list is reversed in
	 * place, so its order has changed after the call.
	 */
	public boolean addNewAudiosToCache(ArrayList<Audio> audios)
	{
		boolean noNew = true;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try
		{
			long pos = getNextAudioCachePos();
			// Reversing first gives the last list entry the lowest new position and the first
			// entry the highest. Example: [A, B, C] with next position 5 gives C 5, B 6 and A 7.
			// getDownloads, sorted by position descending, lists A first, while
			// getFirstAudioCacheJob, sorted ascending, picks C first.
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

	/**
	 * Queues with status 0.
	 */
	public void addVideoToCache(long id, long ownerId, String access_key)
	{
		addVideoToCache(id, ownerId, access_key, 0);
	}

	/**
	 * Adds a video_cache row. access_key may be null and is then stored as NULL. insertOrThrow
	 * raises on failure, and nothing in the schema stops a second row for the same video.
	 */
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
	 * Queues videos with status 2 in one transaction. As in addAudiosToCache, each Long[] carries
	 * the owner id at index 0 and the video id at index 1. No access key is stored, and the
	 * inserts go through KApplication.db.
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

	/**
	 * Turns each remaining cursor row into an Audio, finding columns by name. It therefore fits
	 * any query that selects these nine columns, as fetchAudioInListCursor and getDownloads do.
	 * The cursor is only advanced, never closed, so the caller closes it.
	 */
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
			a.lyrics_id = cursor.getLong(lc);
			// genre_id is copied only when it is not NULL, so an audio stored without a genre
			// keeps track_genre_id at its default.
			if (!cursor.isNull(gc))
				a.track_genre_id = cursor.getInt(gc);
			a.thumb1 = cursor.getString(thumbc);
			arr.add(a);
		}
		return arr;
	}

	/**
	 * Counts matching rows instead of fetching one. Any count above zero gives true, and a cursor
	 * with no row gives false.
	 */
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

	/**
	 * Deletes ad events that are at least 24 hours old. Dates are stored as whole hours since the
	 * epoch by millisToEventTime, so the cutoff is the current time minus 86400000 ms converted
	 * the same way. Example: at hour 480000, events dated hour 479976 or earlier are removed.
	 */
	public void cleanAdEvents()
	{
		mDbHelper.getWritableDatabase().delete("ad_events", "date<= ?", toArg(millisToEventTime(System.currentTimeMillis() - 86400000L)));
	}

	/**
	 * Deletes at most 2000 rows of the named table per call, picked by the subquery's LIMIT, so a
	 * larger table needs repeated calls to empty it. The table name is concatenated into the SQL,
	 * and the table must have an _id column. Errors are reported and swallowed.
	 */
	public void cleanTable(String table)
	{
		try
		{
			mDbHelper.getWritableDatabase().execSQL("delete from " + table + " where _id in (select _id from " + table + " limit 2000)");
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * Empties the audio download queue. The audio rows themselves stay.
	 */
	public void clearAudioCache()
	{
		mDbHelper.getWritableDatabase().execSQL("DELETE FROM audio_cache");
	}

	/**
	 * Wipes the cached content tables in one transaction and then compacts the file. Audio and
	 * video rows still referenced by audio_cache or video_cache survive through the anti-join
	 * subqueries. The queue tables, ad_events and any table not listed here are untouched.
	 */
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
			// The left join keeps audio rows that have a cache entry with the same audio_id. The
			// match uses audio_id only, while the video statement below also matches the owner.
			db.execSQL("DELETE FROM audio WHERE audio_id in (select au.audio_id from audio as au left join audio_cache as ac on ac.audio_id=au.audio_id where ac._id is NULL)");
			db.execSQL("DELETE FROM wall");
			db.execSQL("DELETE FROM graffiti");
			db.execSQL("DELETE FROM [groups]");
			db.execSQL("DELETE FROM user_group");
			// A video row is deleted only when no video_cache row shares both its video id and its
			// owner id.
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
		// VACUUM runs after endTransaction because SQLite refuses to vacuum inside an open
		// transaction.
		vacuum();
	}

	/**
	 * Empties the video download queue. The video rows themselves stay.
	 */
	public void clearVideoCache()
	{
		mDbHelper.getWritableDatabase().execSQL("DELETE FROM video_cache");
	}

	public void close()
	{
		mDbHelper.close();
	}

    // Maps a comment content type to the like type used for its likes, -1 if comments of it can't be liked
    public final int contentTypeToLikeType(long contentType){
        // Example: content type 1 gives like type 2, and type 3 is not listed, so it gives -1.
        // createComment, fetchComments and updateCommentLikes all use this same mapping to store
        // and join comment likes in wall_like.
        switch ((int)contentType){
            case 0: return 3;
            case 1: return 2;
            case 2: return 4;
            case 4: return 5;
            case 5: return 7;
        }
        return -1;
    }

    /**
     * Records one ad event stamped with the current time in whole hours, the unit that
     * cleanAdEvents compares against. Each call adds a new row, even for an event already stored.
     */
    public void createAdEvent(int type, int id1, int id2){
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("ads_id1", id1);
        cv.put("ads_id2", id2);
        cv.put("date", millisToEventTime(System.currentTimeMillis()));
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("ad_events", null, cv);
    }

    /**
     * Inserts an album row. The privacy objects are stored in their toString form, which
     * fetchAlbum reads back with Privacy.parseString. thumb_src and the privacy columns stay NULL
     * when absent.
     */
    public void createAlbum(Album album){
        ContentValues cv = new ContentValues();
        cv.put("album_id", album.aid);
        cv.put("owner_id", album.owner_id);
        cv.put("title", album.title);
        cv.put("description", album.description);
        cv.put("size", album.size);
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

    /**
     * Links a photo to an album in albumphoto. The photo row itself is stored separately, by
     * createPhoto.
     */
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
     * Links every photo to the album in one transaction, so the _id sequence that fetchPhotos
     * sorts by follows list order. Photo.owner_id is a string and is parsed as a long. A
     * non-numeric value throws, and the whole batch rolls back.
     */
    public void createAlbumPhotos(ArrayList<Photo> photos, long albumId, long albumOwnerId){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            for (int i=0; i<photos.size(); i++){
                Photo photo = photos.get(i);
                createAlbumPhoto(photo.pid, albumId, albumOwnerId, Long.parseLong(photo.owner_id));
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }


    /**
     * Inserts each album with no transaction of its own. Inside a caller's transaction the inserts
     * join it; otherwise each commits on its own.
     */
    public void createAlbums(ArrayList<Album> albums){
        for (Album album : albums){
            createAlbum(album);
        }
    }

    /**
     * Stores the objects that have tables of their own behind the attachments: photos, notes,
     * videos and polls. The long argument is passed on as the account id for photo likes and for
     * polls. Any failure is reported, including the NullPointerException from a null list, and the
     * remaining attachments are skipped without the error propagating.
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
                    // Poll writes are timed and reported separately through
                    // Helper.reportDbWriteDuration.
                    long pollStart = System.nanoTime();
                    createOrUpdatePoll(attachment.poll, date);
                    Helper.reportDbWriteDuration(pollStart, "dh_createOrUpdatePoll");
                }
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
            Helper.reportError(throwable);
        }
    }

    /**
     * Inserts an audio row. genre_id stays NULL when track_genre_id is 0, so audioCursorToArray
     * leaves the genre unset when it reads the row back.
     */
    public void createAudio(Audio audio){
        ContentValues cv = new ContentValues();
        cv.put("audio_id", audio.aid);
        cv.put("owner_id", audio.owner_id);
        cv.put("artist", audio.artist);
        cv.put("title", audio.title);
        cv.put("duration", audio.duration);
        cv.put("url", audio.url);
        cv.put("lyrics_id", audio.lyrics_id);
        if (audio.track_genre_id != 0){
            cv.put("genre_id", audio.track_genre_id);
        }
        cv.put("thumb1", audio.thumb1);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("audio", null, cv);
    }

    /**
     * Inserts one audio album row without checking for an existing row with the same ids.
     */
    public void createAudioAlbum(AudioAlbum audioAlbum){
        ContentValues cv = new ContentValues();
        cv.put("album_id", audioAlbum.album_id);
        cv.put("owner_id", audioAlbum.owner_id);
        cv.put("title", audioAlbum.title);
        cv.put("photo", audioAlbum.photo);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("audio_albums", null, cv);
    }

    public void createAudioAlbums(ArrayList<AudioAlbum> audioAlbums){
        for (AudioAlbum audioAlbum : audioAlbums){
            createAudioAlbum(audioAlbum);
        }
    }

    /**
     * Adds one membership row to an audio list. fetchAudioInListCursor later joins it to audio on
     * audio_id and the list owner.
     */
    public void createAudioInList(long audioId, long listId, long listOwnerId){
        ContentValues cv = new ContentValues();
        cv.put("list_id", listId);
        cv.put("list_owner_id", listOwnerId);
        cv.put("audio_id", audioId);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("audio_in_list", null, cv);
    }

    /**
     * Adds every audio to the list in one transaction, so their _id values follow list order,
     * which fetchAudioInListCursor sorts by.
     */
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

    /**
     * Inserts a chat row with plain insert, which returns -1 on a failed insert instead of
     * throwing like most creators here.
     */
    public void createChat(long cid, String title, String image, long accountId, int unread, long groupId){
        ContentValues cv = new ContentValues();
        cv.put("chat_id", cid);
        cv.put("title", title);
        cv.put("photo_100", image);
        cv.put("account_id", accountId);
        cv.put("unread_count", unread);
        cv.put("group_id", groupId);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insert("chat", null, cv);
    }

    /**
     * Adds one member row with no duplicate check.
     */
    public void createChatMember(Long cid, Long uid){
        ContentValues cv = new ContentValues();
        cv.put("chat_id", cid);
        cv.put("user_id", uid);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("chat_members", null, cv);
    }

    /**
     * Inserts one row per id, with no transaction or duplicate check of its own.
     * recreateChatMembers clears the chat before calling this.
     */
    public void createChatMembers(Long cid, ArrayList<Long> ids){
        for (Long id : ids){
            createChatMember(cid, id);
        }
    }

    /**
     * _id is the city id itself, so inserting a city that is already stored violates the primary
     * key. Plain insert returns -1 in that case instead of throwing, which makes repeated calls
     * harmless.
     */
    public void createCity(long id, String name){
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("name", name);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insert("cities", null, cv);
    }

    /**
     * Stores a comment on one piece of content. A like_count, reply_to_cid or reply_to_uid of zero
     * is left NULL, and fetchCommentList reads a NULL back as unset. When the content type maps to
     * a like type, the viewer's like flag is written to wall_like under the content owner and
     * comment id before the comment row is inserted.
     */
    public void createComment(Comment comment, long contentId, long contentType, long contentOwnerId, long accountId){
        ContentValues cv = new ContentValues();
        cv.put("comment_id", comment.cid);
        cv.put("date", comment.date);
        cv.put("from_id", comment.from_id);
        cv.put("message", comment.message);
        cv.put("content_id", contentId);
        cv.put("content_type", contentType);
        cv.put("content_owner_id", contentOwnerId);
        if (comment.like_count != 0){
            cv.put("like_count", comment.like_count);
        }
        if (comment.reply_to_cid != 0){
            cv.put("reply_to_cid", comment.reply_to_cid);    
        }
        if (comment.reply_to_uid != 0){
            cv.put("reply_to_uid", comment.reply_to_uid);
        }
        int likeType = contentTypeToLikeType(contentType);
        if (likeType != -1){
            createOrUpdateWallLike(contentOwnerId, comment.cid, accountId, comment.user_like, likeType);
        }
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("comments", null, cv);
    }

    /**
     * Like createCity, a repeated id makes plain insert return -1 instead of throwing.
     */
    public void createCountry(long id, String title){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("name", title);
        sqLiteDatabase.insert("countries", null, cv);
    }

    /**
     * Inserts every topic in one transaction. A topic whose id already exists makes insertOrThrow
     * throw and rolls back the batch; createOrUpdateCroupTopics is the upserting variant.
     */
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

    /**
     * Stores a document together with a lower-cased copy of its title, which fetchDocs uses for
     * case-insensitive search. thumb_o goes into the thumb_s column. A null title throws when it
     * is lower-cased.
     */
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
        cv.put("title_lower", doc.title.toLowerCase()); 
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("docs", null, cv);
    }

    /**
     * One favourite-group row with no duplicate check.
     */
    public void createFaveGroup(long owner_id, long group_id){
        ContentValues cv = new ContentValues();
        cv.put("account_id", owner_id);
        cv.put("group_id", group_id);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("fave_groups", null, cv);
    }

    /**
     * Upserts the groups, then records each one as a favourite of ownerId, all in one transaction.
     * createOrUpdateGroups opens its own transaction, which nests inside this one, so both must
     * succeed before anything commits.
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

    /**
     * One favourite-link row. link_id is a text column, so the link id is stored as text.
     */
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

    /**
     * Stores a favourite post. When isGroup is true, the account id is negated before it is
     * stored; fetchFavePosts and deleteFavePost(s) apply the same sign rule when their flag is
     * set. Example: account 12 with isGroup stores account_id -12.
     */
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

    /**
     * Upserts the posts into wall, with ownerId as the like account, then records the favourite
     * links, all in one transaction. The nested transaction opened by createOrUpdateWallPosts must
     * also succeed for the commit.
     */
    public void createFavePosts(ArrayList<WallMessage> posts, long ownerId, boolean isGroup){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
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

    /**
     * One favourite-user row with no duplicate check.
     */
    public void createFaveUser(long ownerId, long userId){
        ContentValues cv = new ContentValues();
        cv.put("account_id", ownerId);
        cv.put("user_id", userId);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("fave_users", null, cv);
    }

    /**
     * Upserts the users without their counts, then adds the favourite rows, in one transaction.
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

    /**
     * Adds one friend link with no duplicate check, which is why updateUsersOnlineStatus calls
     * isFriend first.
     */
    public void createFriend(long ownerId, long friendId){
        ContentValues cv = new ContentValues();
        cv.put("owner_id", ownerId);
        cv.put("friend_id", friendId);
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("friends", null, cv);
    }


    /**
     * Replaces the owner's friend list in one transaction. All existing links are deleted, each
     * user is upserted without its counts, and the links are added back through a prepared
     * statement. The elapsed time is logged in milliseconds.
     */
    public void createFriends(ArrayList<User> users, long ownerId){
        long start = System.nanoTime();
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            deleteAllFriends(ownerId);
            for (User user : users){
                createOrUpdateUser(user, false);
            }
            createFriendsInternal(ownerId, users);
            sqLiteDatabase.setTransactionSuccessful();
            
        } finally {
            sqLiteDatabase.endTransaction();
        }
        long finish = System.nanoTime();
        Log.i("Kate.DataHelper", "createFriends duration "+(finish-start)/1000000l+" ms");
    }

    /**
     * Inserts one friends row per user with a single compiled statement, rebinding and executing
     * it for each user instead of building a new statement for every row. It has no transaction of
     * its own and relies on the caller's.
     */
    public final void createFriendsInternal(long ownerId, ArrayList<User> users){
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        final SQLiteStatement insertStmt = sqLiteDatabase.compileStatement("INSERT INTO friends(owner_id, friend_id) VALUES(?,?)");
        for (User user : users){
            insertStmt.bindLong(1, ownerId);
            insertStmt.bindLong(2, user.uid);
            insertStmt.execute();
        }
        insertStmt.close();
    }

    /**
     * Inserts a group row, writing only non-null fields so that the table defaults apply to the
     * rest. name_lower backs the LIKE name searches.
     */
    public void createGroup(Group group){
        ContentValues cv = new ContentValues();
        cv.put("_id", group.gid);
        if (group.name != null){
            cv.put("name", group.name);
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
        // A market wiki page is stored as two columns, id and title, which fetchGroupFull puts
        // back together into a Page.
        if (group.market_wiki != null){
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

    /**
     * _id is the topic id. The title must be non-null, because its lower-cased copy feeds the
     * topic filter in fetchGroupTopics.
     */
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
     * Inserts one message for an account and group. chat_id holds the thread id from
     * ThreadIdHelper.makeThreadId, the key that every thread query filters on. attachments must be
     * non-null, since have_attachments comes from isEmpty, and the list is also packed into the
     * blob, which is NULL for an empty list.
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
        cv.put("read_state", message.read_state ? 1 : 0);
        cv.put("is_out", message.is_out);
        cv.put("have_attachments", message.attachments.isEmpty() ? 0 : 1 );
        // important and the action fields are left NULL when unknown, and an update_time of 0 is
        // not written, so those columns read back as unset.
        if (message.important != null){
            cv.put("important", message.important ? 1 : 0);
        }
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
        if (message.update_time != 0){
            cv.put("update_time", message.update_time);
        }
        cv.put("attachments", serializeAttachments(message.attachments));
        SQLiteDatabase sqliteDatabase = mDbHelper.getWritableDatabase();
        sqliteDatabase.insertOrThrow("messages", null, cv);
    }

    // === SAVE ===
    public void createNews(Newsfeed res, long ownerId, int isComments) {
        // Saves a fetched feed page in one transaction without removing earlier rows, so the new
        // items are appended after the stored ones. deleteAndCreateNews is the variant that
        // replaces them. Each call logs its duration.
        long start = System.currentTimeMillis();
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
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
     * Writes profiles and groups first, then for each item flattens its repost, stores its
     * attached objects under the account id and inserts the news row. It has no transaction of its
     * own; createNews and deleteAndCreateNews supply one. profiles and groups may be null, items
     * may not.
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
            // Flattening has to come before createAttachedObjects and createNewsItem, because it
            // merges the reposted post's attachments into item.attachments and sets the copy
            // fields that those steps store.
            repostCompatibilityHack(item);
            createAttachedObjects(item.attachments, ownerId);
            createNewsItem(item, ownerId, isComments);
        }
    }

    /**
     * Inserts a news row tagged with the account and isComments, the pair that fetchPostNews,
     * deleteAllNews and the getLastNewsDate methods filter on. Optional ad fields stay NULL when
     * absent, statistics are packed by serializeStats, and attachments by serializeAttachments.
     */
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
        mDbHelper.getWritableDatabase().insertOrThrow("news", null, cv);
    }

    /**
     * _id is the note id. text is optional and stays NULL when missing.
     */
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

    /**
     * Upsert: updateAudio runs first, and the insert happens only when no row with this audio id
     * and owner exists.
     */
    public void createOrUpdateAudio(Audio audio) {
        if (!updateAudio(audio))
            createAudio(audio);
    }

    /**
     * Upserts every audio in one transaction, so a failure leaves none of them written.
     */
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

    /**
     * Upserts topics in one transaction, unlike createCroupTopics, which fails on an existing id.
     */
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

    /**
     * Saves one page of dialogs, each message being the latest of its chat, in one transaction.
     * When asc is true, the account's chat rows for this group are deleted first, except those
     * listed in excludeChats; messages are kept. Each message is then upserted, its chat members
     * are replaced when it belongs to a multi-user chat, and its chat row is updated or created
     * under the thread id.
     */
    public void createOrUpdateDialogs(ArrayList<Message> messages, long ownerId, boolean asc, long groupId, Collection<Long> excludeChats) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (asc) {
                final StringBuilder where = new StringBuilder();
                where.append("DELETE FROM chat WHERE account_id=? AND group_id=?");
                // The excluded ids are joined into the SQL text, not bound. Example: [4, 9]
                // appends AND chat_id not in(4,9), so those two chat rows survive the delete.
                if (excludeChats != null && !excludeChats.isEmpty())
                    where.append(" AND chat_id not in(").append(TextUtils.join(",", excludeChats)).append(") ");
                db.execSQL(where.toString(), new String[]{Long.toString(ownerId), Long.toString(groupId)});
            }
            for (Message m : messages) {
                createOrUpdateMessage(m, ownerId, false, groupId);
                // Members are replaced only for chat ids above zero that come with a member list.
                if (m.chat_id != null && m.chat_id > 0 && m.chat_members != null)
                    recreateChatMembers(m.chat_id, m.chat_members);
                // The chat row is keyed by the same thread id that createMessage stores in
                // messages.chat_id, which is what lets fetchDialogs join the two tables.
                long threadId = ThreadIdHelper.makeThreadId(m.chat_id, m.uid);
                if (!updateChat(m, threadId, ownerId, groupId))
                    createChat(threadId, m.title, m.photo_100, ownerId, m.unread_count, groupId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * updateName is passed to updateGroup as its full flag, which decides whether the count
     * columns are updated. createGroup always writes every non-null field.
     */
    public void createOrUpdateGroup(Group group, boolean updateName) {
        if (!updateGroup(group, updateName))
            createGroup(group);
    }

    /**
     * Upsert by topic id.
     */
    public final void createOrUpdateGroupTopic(GroupTopic item) {
        if (!updateGroupTopic(item))
            createGroupTopic(item);
    }

    /**
     * A null list is ignored. Each group is upserted without its counts, inside one transaction.
     */
    public void createOrUpdateGroups(ArrayList<Group> users) {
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
     * Stores attached objects first, then tries to update the message. Only when no row matched is
     * the message inserted and, if createChat is set, a chat row ensured for its thread. Returns
     * true only for a new insert, and createOrUpdateMessages combines these results.
     */
    public boolean createOrUpdateMessage(Message msg, long ownerId, boolean createChat, long groupId) {
        createAttachedObjects(msg.attachments, ownerId);
        if (!updateMessage(msg, ownerId, groupId)) {
            createMessage(msg, ownerId, groupId);
            final long threadId = ThreadIdHelper.makeThreadId(msg.chat_id, msg.uid);
            if (createChat)
                ensureChatExists(threadId, ownerId, groupId);
            return true;
        }
        return false;
    }

    /**
     * Never creates chat rows.
     */
    public void createOrUpdateMessages(ArrayList<Message> messages, long ownerId, long groupId) {
        createOrUpdateMessages(messages, ownerId, false, groupId);
    }

    /**
     * Returns true when at least one message was newly inserted, not merely updated.
     */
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

    /**
     * Upsert by note id.
     */
    public void createOrUpdateNote(Note note) {
        if (!updateNote(note))
            createNote(note);
    }

    /**
     * Upserts the photo and, when user_likes is known, records the account's like flag with like
     * type 1, the type that fetchPhoto and fetchPhotos join on. owner_id is a string and is parsed
     * as a long.
     */
    public void createOrUpdatePhoto(Photo photo, long ownerId) {
        if (!updatePhoto(photo))
            createPhoto(photo);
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

    /**
     * Upsert keyed by poll id and account.
     */
    public void createOrUpdatePoll(VkPoll poll, long ownerId) {
        if (!updatePoll(poll, ownerId))
            createPoll(poll, ownerId);
    }

    /**
     * updateName is passed to updateUser as its full flag, which controls whether the count
     * columns are written.
     */
    public void createOrUpdateUser(User user, boolean updateName) {
        if (!updateUser(user, updateName))
            createUser(user);
    }

    /**
     * Upserts every user without counts in one transaction.
     */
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

    /**
     * Upsert by video id and owner.
     */
    public void createOrUpdateVideo(Video video) {
        if (!updateVideo(video))
            createVideo(video);
    }

    /**
     * Writes each known like flag with like type 6, the type that fetchVideos joins on. Videos
     * whose user_likes is null are skipped. No transaction of its own.
     */
    public void createOrUpdateVideoUserLikes(ArrayList<Video> videos, long ownerId) {
        for (final Video video : videos) {
            if (video.user_likes != null)
                createOrUpdateWallLike(video.owner_id, video.vid, ownerId, video.user_likes, 6);
        }
    }

    /**
     * No transaction of its own; callers such as DeleteAndCreateVideos supply one.
     */
    public void createOrUpdateVideos(ArrayList<Video> videos) {
        for (final Video item : videos)
            createOrUpdateVideo(item);
    }

    /**
     * Leaves the repost flag as it is.
     */
    public void createOrUpdateWallLike(long uid, long itemId, long ownerId, boolean like, int type) {
        createOrUpdateWallLike(uid, itemId, ownerId, like, type, null);
    }

    /**
     * Updates the like row for this item, account and type, and inserts one only when nothing
     * matched and like is true. An unlike for an item that was never liked therefore stores
     * nothing. Example: liking photo 7 of owner 3 for the first time inserts a row with like 1,
     * and unliking it later updates that row to 0.
     */
    public void createOrUpdateWallLike(long uid, long itemId, long ownerId, boolean like, int type, Boolean repost) {
        if (updateWallLike(uid, itemId, ownerId, like, type, repost) == 0 && like)
            createWallLike(uid, itemId, ownerId, like, type, repost);
    }

    /**
     * Flattens the repost, stores the attached objects, then decides between update and insert.
     * When updateComments is false it always inserts, which recreateWallPosts relies on after
     * clearing the wall.
     */
    public void createOrUpdateWallPost(WallMessage item, long ownerId, boolean updateComments) {
        repostCompatibilityHack(item);
        if (item.attachments != null)
            createAttachedObjects(item.attachments, ownerId);
        // The existing row is looked up only when updateComments is true; otherwise the null here
        // forces an insert.
        final Long existingMessageId = updateComments ? fetchWallPost(item.id, item.to_id) : null;
        if (existingMessageId == null)
            createWallPost(item, ownerId);
        else
            updateWallPost(item, ownerId, existingMessageId);
    }

    /**
     * Upserts each post in one transaction, looking up existing rows.
     */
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

    /**
     * Inserts a photo. like_count, comments_count, lat and lon stay NULL when unknown, and
     * owner_id is stored from the Photo's string field.
     */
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

    /**
     * Writes only the ids, the question and the anonymous flag. Answers, votes and created are
     * written only by updatePoll, so a poll that was just inserted reads back without them through
     * fetchPoll.
     */
    public void createPoll(VkPoll poll, long ownerId) {
        final ContentValues cv = new ContentValues();
        cv.put("poll_id", poll.id);
        cv.put("owner_id", poll.owner_id);
        cv.put("account_id", ownerId);
        cv.put("question", poll.question);
        cv.put("anonymous", poll.anonymous ? 1 : 0);
        mDbHelper.getWritableDatabase().insertOrThrow("poll", null, cv);
    }

    /**
     * Inserts a full user row with is_full set to 1. first_name and last_name are declared NOT
     * NULL in the users table, so a user missing either makes insertOrThrow fail. The lower-cased
     * name copies feed the LIKE searches in fetchFriends and related queries.
     */
    public void createUser(User user) {
        final ContentValues cv = new ContentValues();
        cv.put("_id", user.uid);
        cv.put("is_full", 1);
        if (user.first_name != null) {
            cv.put("first_name", user.first_name);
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
        // The crop rectangle is stored as four real columns. fetchUserFull reads them back and
        // keeps the rectangle only when one of them is nonzero.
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
        mDbHelper.getWritableDatabase().insertOrThrow("users", null, cv);
    }

    /**
     * Optionally clears the owner's docs, then inserts each one, all in one transaction. A
     * constraint failure on a single doc is reported and that doc is skipped, while the rest still
     * commit.
     */
    public void createUserDocs(ArrayList<Document> items, long uid, boolean clear) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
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

    /**
     * Stores a membership with its admin level. An explicit isAdmin of false forces level 0. A
     * null isAdmin keeps adminLevel as given, and a null level leaves the column NULL. The admin
     * checks below compare this column with 1, 2 and 3.
     */
    public void createUserGroup(long userId, long groupId, Boolean isAdmin, Integer adminLevel) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("user_id", Long.valueOf(userId));
        contentvalues.put("group_id", Long.valueOf(groupId));
        if (isAdmin != null && !isAdmin.booleanValue()) {
            adminLevel = Integer.valueOf(0);
        }
        if (adminLevel != null) {
            contentvalues.put("admin_level", adminLevel);
        }
        mDbHelper.getWritableDatabase().insertOrThrow("user_group", null, contentvalues);
    }

    /**
     * Optionally clears the user's memberships, then upserts each group without counts and records
     * the membership, all in one transaction. Each element is cast to Group, so the list must hold
     * only groups.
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
     * Replaces every note of fromId in one transaction. A failing insert rolls back the delete as
     * well.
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

    /**
     * Inserts a video. likes_count stays NULL when unknown.
     */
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
        if (video.like_count != null) {
            contentvalues.put("likes_count", Integer.valueOf(video.like_count.intValue()));
        }
        contentvalues.put("platform", video.platform);
        mDbHelper.getWritableDatabase().insertOrThrow("video", null, contentvalues);
    }

    /**
     * One album link row with no duplicate check.
     */
    public void createVideoInAlbum(long albumId, long albumOwnerId, long videoId, long videoOwnerId) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("album_id", Long.valueOf(albumId));
        contentvalues.put("album_owner_id", Long.valueOf(albumOwnerId));
        contentvalues.put("video_id", Long.valueOf(videoId));
        contentvalues.put("video_owner_id", Long.valueOf(videoOwnerId));
        mDbHelper.getWritableDatabase().insertOrThrow("video_in_album", null, contentvalues);
    }

    /**
     * Links each video to the album in list order with no transaction of its own;
     * DeleteAndCreateVideos supplies one.
     */
    public void createVideosInAlbum(long ownerId, long albumId, ArrayList arraylist) {
        int i = 0;
        for (int j = arraylist.size(); i < j; i++) {
            Video video = (Video)arraylist.get(i);
            createVideoInAlbum(albumId, ownerId, video.vid, video.owner_id);
        }

    }

    /**
     * Inserts a like row, with reposted left NULL when unknown. Wall posts, photos, videos and
     * comments share this table and are told apart by type: 0 is written for wall posts, 1 for
     * photos, 6 for videos, and comment types come from contentTypeToLikeType.
     */
    public void createWallLike(long owner_id, long post_id, long account_id, boolean like, int type, Boolean reposted) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("wall_owner_id", Long.valueOf(owner_id));
        contentvalues.put("post_id", Long.valueOf(post_id));
        contentvalues.put("account_id", Long.valueOf(account_id));
        contentvalues.put("like", Integer.valueOf(like ? 1 : 0));
        if (reposted != null)
            contentvalues.put("reposted", Integer.valueOf(reposted.booleanValue() ? 1 : 0));
        contentvalues.put("type", Integer.valueOf(type));
        mDbHelper.getWritableDatabase().insertOrThrow("wall_like", null, contentvalues);
    }

    /**
     * Inserts a wall post and also upserts the account's like and repost flags for it with type 0.
     * The copy fields carry what repostCompatibilityHack set when the caller ran it, and the
     * attachments are packed into the blob.
     */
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
        if (message.views != null)
            values.put("views", message.views);
        values.put("likes_count", Integer.valueOf(message.like_count));
        // The like row is written before the post row, on the same connection, so inside a
        // caller's transaction both commit or roll back together.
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
     * Converts the remaining rows into Video objects. It fits both the full album query and the
     * lighter cache query, because the optional columns are looked up once and skipped when
     * absent. The required columns are looked up by name on each row. The cursor is not closed
     * here.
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
            // image_big is read without the absence check used for the optional columns, so every
            // query passed here must select it.
            video.image_big = cursor.getString(imageBigIndex);
            if (likesCountIndex != -1)
                video.like_count = Integer.valueOf(cursor.getInt(likesCountIndex));
            if (likeIndex != -1)
                video.user_likes = cursor.getLong(likeIndex) == 1L;
            if (platformIndex != -1)
                video.platform = cursor.getString(platformIndex);
            arraylist.add(video);
        }

        return arraylist;
    }

    /**
     * Matches on album_id only, so an album with that id is removed for every owner.
     */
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

    /**
     * Removes every photo link of one album; the photo rows stay.
     */
    public void deleteAlbumPhotos(long albumId, long albumOwnerId) {
        mDbHelper.getWritableDatabase().delete("albumphoto", "album_id=? AND album_owner_id=?", new String[] {
                Long.toString(albumId), Long.toString(albumOwnerId)
        });
    }

    /**
     * Removes all friend links of the owner; the user rows stay.
     */
    public void deleteAllFriends(long ownerId) {
        mDbHelper.getWritableDatabase().delete("friends", "owner_id=?", toArg(ownerId));
    }

    /**
     * Clears either the account's feed or its comments list, as chosen by isComments.
     */
    public void deleteAllNews(long accountId, int isComments) {
        mDbHelper.getWritableDatabase().delete("news", "account_id=? AND is_comments=?", new String[] {
                Long.toString(accountId), Integer.toString(isComments)
        });
    }

    /**
     * Replaces one account's feed or comments list atomically. The old rows are deleted and the
     * new page written in one transaction, so a failure leaves the previous list in place.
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

    /**
     * Removes every audio album of the owner; list membership rows are not touched.
     */
    public void deleteAudioAlbums(long ownerId) {
        mDbHelper.getWritableDatabase().delete("audio_albums", "owner_id=?", toArg(ownerId));
    }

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

    /**
     * chatId is the thread id stored in messages.chat_id. Only messages are deleted; the chat row
     * stays.
     */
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
     * negate applies the same sign flip that isGroup applies in createFavePosts, so a group's
     * favourite is found under -accountId.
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
     * Removes every favourite post of the account, with the same sign rule as deleteFavePost.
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
     * Builds the thread id from chat_id and from_id and deletes that thread's messages for the
     * account and group. Chat rows are kept.
     */
    public void deleteMessageThread(long from_id, long chat_id, long accountId, long groupId) {
        deleteChatMessages(ThreadIdHelper.makeThreadId(chat_id, from_id), accountId, groupId);
    }

    /**
     * Removes the account's news from this source, together with reposts of it, by matching either
     * source_id or copy_owner_id.
     */
    public void deleteNewsFromOwnerId(long accountId, long ownerId) {
        mDbHelper.getWritableDatabase().delete("news", "account_id=? AND (source_id=? OR copy_owner_id=?)", new String[] {
                Long.toString(accountId), Long.toString(ownerId), Long.toString(ownerId)
        });
    }

    /**
     * id is the local row _id, not a post id.
     */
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
     * Removes the album's video links; the video rows stay.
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

    /**
     * Removes every cached post on the wall of owner_id.
     */
    public void deleteWallPosts(long owner_id) {
        mDbHelper.getWritableDatabase().delete("wall", "to_id=?", toArg(owner_id));
    }

    /**
     * True when the account already has a message with this id and exactly this body, looking only
     * at group_id 0. A null body returns false without querying.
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
     * Creates a chat row for the thread, with no title or photo and an unread count of 1, when
     * none exists for this account and group. SELECT EXISTS always yields exactly one row holding
     * 0 or 1, so the cursor is read without a count check.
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
     * Looks up an album by album_id alone and takes the first row when several owners share the
     * id. The privacy strings are parsed back with Privacy.parseString. Returns null when nothing
     * matches.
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
     * Owner-qualified lookup that reads only title and description. Errors are reported and give
     * null, and finally closes the cursor on every path, including the early returns.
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
     * Returns an open cursor in insertion order; the caller closes it.
     */
    public Cursor fetchAlbums(long owner_id) {
        return mDbHelper.getWritableDatabase().rawQuery("SELECT a.album_id, a.title, /*a.description,*/ a.thumb_src, a.size FROM albums as a WHERE a.owner_id=? ORDER BY a._id", toArg(owner_id));
    }

    /**
     * Fills an Audio from the audio table. Genre and thumbnail are not read. Returns null when the
     * row is missing.
     */
    public Audio fetchAudio(long aid, long owner_id) {
        Cursor cursor;
        Audio audio;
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
     * Returns null when the album is not stored.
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
     * Returns an empty list when nothing is stored.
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
     * Opens the cursor itself and closes it after the conversion.
     */
    public ArrayList fetchAudioInList(long listId, long listOwnerId) {
        Cursor cursor = fetchAudioInListCursor(listId, listOwnerId);
        ArrayList arraylist = audioCursorToArray(cursor);
        cursor.close();
        return arraylist;
    }

    /**
     * Joins list membership to audio on audio_id and requires the audio's owner to equal the list
     * owner, so audios of other owners in a list are not returned. Rows are ordered by membership
     * _id, the insertion order from createAudiosInList. The caller closes the cursor.
     */
    public Cursor fetchAudioInListCursor(long listId, long listOwnerId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        return database.rawQuery("SELECT a.audio_id, a.artist, a.title,a.duration, a.url, a.owner_id, a.lyrics_id, a.genre_id, a.thumb1 FROM audio_in_list as ail " +
                        "JOIN audio as a on a.audio_id=ail.audio_id AND a.owner_id=ail.list_owner_id " +
                        "WHERE ail.list_id=? AND ail.list_owner_id=? " +
                        "ORDER BY ail._id",
                new String[]{Long.toString(listId), Long.toString(listOwnerId)});
    }

    /**
     * Collects the audio attachments of every cached post on the owner's wall by decoding each
     * post's blob, in post insertion order. uid 0 is passed because only audio entries are kept,
     * and audio decoding does not use the account.
     */
    public ArrayList fetchAudiosFromWall(long ownerId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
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

    /**
     * Up to four member photos in membership order. The left join keeps members that are missing
     * from users, with a null photo entry.
     */
    public ArrayList fetchChatAvatars(long chatId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ArrayList list = new ArrayList();
        Cursor cursor = database.rawQuery("SELECT u.photo_medium_rec FROM chat_members as a LEFT JOIN users as u ON u._id = a.user_id WHERE a.chat_id=? ORDER by a._id LIMIT 4", toArg(chatId));
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        cursor.close();
        return list;
    }

    /**
     * Builds the member list: positive ids are users and every other id is a group. The left joins
     * attach users to positive ids and groups to the negated value of negative ids. Example:
     * user_id -42 yields a group with gid 42 from the groups row with _id 42, and user_id 17
     * yields a user from users._id 17.
     */
    public ArrayList fetchChatFullMembers(long chatId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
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
                group.gid = (uid * -1);
                group.name = cursor.getString(cursor.getColumnIndex("name"));
                group.photo_medium = cursor.getString(cursor.getColumnIndex("photo_medium"));
                members.add(new ChatMember(group));
            }
        }
        cursor.close();
        return members;
    }

    /**
     * Matches on chat and account only, not on group, and returns the first title found or null.
     */
    public String fetchChatName(long chatId, long accountId) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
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

    /**
     * Returns the cached city name, or null when the id is unknown.
     */
    public String fetchCity(long id) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        Cursor cursor = database.query("cities", new String[]{"name"}, "_id=?", toArg(id), null, null, null, "1");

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
     * Reads the cursor from fetchComments into Comment objects and closes it. The reply fields
     * keep their defaults when the column is NULL, which mirrors createComment storing zero as
     * NULL.
     */
    public ArrayList fetchCommentList(long contentId, long contentType, long contentOwnerId, long accountId) {
        Cursor cursor = fetchComments(contentId, contentType, contentOwnerId, accountId);

        ArrayList comments = new ArrayList();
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

            if (!cursor.isNull(replyToCidCol))
                comment.reply_to_cid = cursor.getLong(replyToCidCol);

            if (!cursor.isNull(replyToUidCol))
                comment.reply_to_uid = cursor.getLong(replyToUidCol);
            comments.add(comment);
        }
        cursor.close();
        return comments;
    }

    /**
     * Returns comments ordered by date, with the viewer's like flag joined from wall_like through
     * the like type derived from the content type. For a content type that maps to -1,
     * createComment writes no like rows, so the like column stays empty. The caller closes the
     * cursor.
     */
    public Cursor fetchComments(long contentId, long contentType, long contentOwnerId, long accountId) {

        int likeType = contentTypeToLikeType(contentType);

        String sql = "SELECT c._id as _id, c.comment_id as comment_id, c.date as date, c.message as message, c.from_id as from_id, c.content_id, c.like_count as like_count, wl.[like] as [like], c.reply_to_cid, c.reply_to_uid FROM comments as c " +
                "LEFT JOIN wall_like as wl on wl.post_id=c.comment_id AND wl.wall_owner_id=? AND wl.account_id=? AND wl.type=? " +
                "WHERE c.content_id=? AND c.content_type=? AND c.content_owner_id=? " +
                "ORDER BY c.date";

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        // The arguments bind in SQL order: content owner, account and like type for the join, then
        // content id, type and owner for the filter.
        return database.rawQuery(sql, new String[]{
                Long.toString(contentOwnerId),
                Long.toString(accountId),
                Integer.toString(likeType),
                Long.toString(contentId),
                Long.toString(contentType),
                Long.toString(contentOwnerId)
        });
    }

    /**
     * Returns the cached country name, or null when the id is unknown.
     */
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
     * Builds the dialog list: one row per chat of the account and group, showing the chat's newest
     * message with its sender's name and photo. hiddenChats are removed and fixedChats pinned to
     * the top through SQL text built from those collections. unread keeps only chats whose newest
     * message is incoming and unread. Returns an open cursor that the caller closes.
     */
    public Cursor fetchDialogs(long accountId, long groupId, Collection hiddenChats, Collection fixedChats, boolean unread) {
        String fixedClause;
        String orderByClause;
        String sublist = "";
        if ((hiddenChats != null) && (!hiddenChats.isEmpty())) {
            // Ids in hiddenChats are joined into the SQL text, not bound. For example [3, 7] gives
            // "chat_id not in (3,7)", which drops those chats. A null or empty collection excludes
            // nothing.
            sublist = " AND chat_id not in (" + TextUtils.join(",", hiddenChats) + ") ";
        }

        if ((fixedChats != null) && (!fixedChats.isEmpty())) {
            // Chats listed in fixedChats get fixed=1 and sort ahead of the rest. Within each
            // group, chats are ordered by newest message. With no such list, the fixed column is
            // not selected at all.
            fixedClause = " ,case when ch.chat_id in(" + TextUtils.join(",", fixedChats) + ") then 1 else 0 end as fixed ";
            orderByClause = "fixed DESC,";
        } else {
            fixedClause = "";
            orderByClause = "";
        }

        // The inner subquery takes the highest message_id per chat among this account's messages,
        // restricted to chats the account has. m2 then fetches that message row and u its sender.
        // The seven arguments follow the placeholders in order: account and group for the
        // subquery, account for the chat list, account and group for m2, and account and group for
        // the outer filter.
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
        return db.rawQuery(sql, new String[]{Long.toString(accountId), Long.toString(groupId), Long.toString(accountId), Long.toString(accountId), Long.toString(groupId), Long.toString(accountId), Long.toString(groupId),});
    }

    /**
     * Reads only the title; null when the doc is missing.
     */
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
        doc.id = id;
        doc.title = cursor.getString(0);
        cursor.close();
        return doc;
    }

    /**
     * Reads every stored doc field for one id and owner; null when missing.
     */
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
        doc.thumb_o = cursor.getString(6);

        cursor.close();
        return doc;
    }

    /**
     * Lists an owner's docs, highest doc id first. A non-empty query is lower-cased, trimmed and
     * matched anywhere in title_lower; a null or empty query lists them all. Example: the query "
     * Report " matches titles containing "report". The caller closes the cursor.
     */
    public Cursor fetchDocs(long ownerId, String query) {
        String sql;
        String[] args = toArg(ownerId);

        if (query != null && !query.isEmpty()) {
            sql = "SELECT ds._id as _id, ds.doc_id as doc_id, ds.title as title, ds.size as size, ds.url as url, ds.thumb as thumb, ds.ext as ext FROM docs as ds WHERE ds.owner_id=? AND ds.title_lower LIKE ?";
            args = new String[]{Long.toString(ownerId), "%" + query.toLowerCase().trim() + "%"};
        } else {
            sql = "SELECT ds._id as _id, ds.doc_id as doc_id, ds.title as title, ds.size as size, ds.url as url, ds.thumb as thumb, ds.ext as ext FROM docs as ds WHERE ds.owner_id=?";
        }

        sql += " order by ds.doc_id DESC";
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(sql, args);
    }

    /**
     * Lists the account's favourite groups, optionally filtered on name_lower. The left join from
     * fave_groups keeps favourites whose group row is missing, with NULL group columns.
     */
    public Cursor fetchFaveGroups(long accountId, String constraint) {
        ArrayList<String> selection = new ArrayList<String>();
        selection.add(Long.toString(accountId));

        String where;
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

    /**
     * Returns an open cursor over all favourite links of the account; the caller closes it.
     */
    public Cursor fetchFaveLinks(long ownerId) {
        String where = "select fl._id as _id, fl.url as url, fl.title as title, fl.description as description, fl.image_src as image_src, fl.link_id as link_id from fave_links as fl where fl.account_id=?";
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(where, toArg(ownerId));
    }

    /**
     * Lists favourite posts in the order they were stored. wContext selects the negated account id
     * used for group favourites, while the like flags are still joined with the plain account id.
     * The wall join forces index_wall_1 on to_id, and posts or authors missing from wall, users or
     * groups leave NULL columns.
     */
    public Cursor fetchFavePosts(long accountId, boolean wContext) {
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

    /**
     * Searches favourite users by first name, last name and nickname, matching both the
     * lower-cased query and its TranslitTransformer form. The six LIKE patterns fill the
     * placeholders in order, three for each form.
     */
    public Cursor fetchFaveUsers(long accountId, String query) {
        ArrayList<String> selection = new ArrayList<String>();
        selection.add(Long.toString(accountId));

        String where;
        if (query != null && !query.isEmpty()) {
            query = query.toLowerCase().trim();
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

    /**
     * Friends with a non-empty birthdate. NULL birthdates are excluded too, because NULL<>'' is
     * not true in SQL.
     */
    public Cursor fetchFriendBirthdays(long userId) {
        String sql = "select u._id, u.birthdate, u.first_name, u.last_name, u.photo_medium_rec, u.online from users as u join friends as f on u._id=f.friend_id where u.birthdate<>'' and f.owner_id=?";
        String[] args = toArg(userId);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(sql, args);
    }

    /**
     * Groups the owner's friends by city id, ignoring NULL and 0, with the count as x and the city
     * name when it is cached; the most common city comes first.
     */
    public Cursor fetchFriendCities(long userId) {
        String sql = "select u.city, count(*) as x, c.name from friends as f join users as u on u._id=f.friend_id left join cities as c on u.city=c._id where f.owner_id=? AND u.city not null AND u.city!=0 GROUP BY u.city ORDER BY x DESC";
        String[] args = toArg(userId);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(sql, args);
    }

    /**
     * No sex, city or birthday filter.
     */
    public Cursor fetchFriends(long ownerId, String query, boolean onlineFirst) {
        return fetchFriends(ownerId, query, onlineFirst, 0, 0, null);
    }

    /**
     * Builds a friend query by appending optional filters: a name search over the plain and the
     * transliterated query, sex, city id and a birthday suffix. Each filter adds its value to the
     * argument list at the same position as its placeholder. A sex or city of zero turns that
     * filter off.
     */
    public Cursor fetchFriends(long accountId, String query, boolean online, int sex, long cityId, String bdate) {
        ArrayList<String> selection = new ArrayList<String>();
        selection.add(Long.toString(accountId));

        String where;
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

        // With online set, online friends sort first and the rest keep friend-list order;
        // otherwise no ORDER BY is added. The clause goes after all filters because SQL requires
        // it at the end.
        if (online) {
            where += "ORDER BY online DESC, f._id";
        }

        String[] a = new String[selection.size()];
        selection.toArray(a);
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        return database.rawQuery(where, a);
    }

    /**
     * Reads only name and medium photo; null when the group is missing.
     */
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
        group.gid = id;
        group.name = cursor.getString(0);
        group.photo_medium = cursor.getString(1);

        cursor.close();
        return group;
    }

    /**
     * Reads every stored group column by position, each index matching the order of the projection
     * array, so a new column must be appended there and read at the next index. NULL columns leave
     * the Group field at its default, except columns 0 to 4 and 6, which are read unconditionally.
     */
    public Group fetchGroupFull(long gid) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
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
        // The wiki page is rebuilt only when its id is set, and the title at index 23 is read
        // along with it.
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

    /**
     * Lists a group's topics with fixed ones first and the rest by most recent update. An optional
     * filter is lower-cased and matched anywhere in title_lower; it is not trimmed, unlike the
     * search in fetchDocs.
     */
    public Cursor fetchGroupTopics(long group_id, String filter) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        String selection = "group_id=?";
        String[] args = toArg(group_id);
        if (!TextUtils.isEmpty(filter)) {
            selection += " AND title_lower LIKE ? ";
            args = new String[]{Long.toString(group_id), "%" + filter.toLowerCase() + "%"};
        }
        return myDB.query("group_topics", new String[]{"_id", "group_id", "title", "comments", "created", "created_by", "updated", "updated_by", "is_closed", "is_fixed"}, selection, args, null, null, "is_fixed DESC,updated DESC");
    }

    /**
     * Returns which of the given group ids are stored locally. The ids are joined into an IN list
     * in the SQL text. An empty input returns null instead of an empty list, and the result order
     * is whatever the database returns.
     */
    public ArrayList<Long> fetchGroups(ArrayList<Long> source) {
        if (source.isEmpty())
            return null;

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

    /**
     * Thread id of the most recent message by date for this account and group, or 0 when there are
     * none.
     */
    public long fetchLatestDialog(long account_id, long group_id) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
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
     * Lists ids and names of groups the owner administers, through fetchUserGroups with admin set,
     * which limits admin_level to 2 or 3. The Long argument goes to the countMembers parameter, so
     * it acts as a minimum members_count, and null sets no minimum.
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

    /**
     * Reads a message's date, sender, body, direction and attachments, or returns null when it is
     * missing. The blob is decoded for the account, so poll attachments resolve against that
     * account's polls.
     */
    public Message fetchMessage(long account_id, long message_id, long group_id) {
        Cursor cursor = null;
        Message msg = null;
        try {
            SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
            cursor = myDB.rawQuery("SELECT m.date, m.uid, m.body, m.is_out, m.attachments FROM messages as m WHERE m.message_id=? AND m.account_id=? AND m.group_id=?", new String[]{Long.toString(message_id), Long.toString(account_id), Long.toString(group_id)});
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

    /**
     * Finds a message by cmid within the thread built from from_id and uid. try-with-resources
     * closes the cursor on both returns.
     */
    public Message fetchMessageByCmid(long uid, Long from_id, long account_id, long group_id, int cmid) {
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
            msg.uid = cursor.getLong(5);
            msg.body = cursor.getString(2);
            msg.is_out = cursor.getLong(3) == 1;
            msg.attachments = deserializeAttachments(cursor.getBlob(4), account_id);
            return msg;
        }
    }

    /**
     * Returns an open cursor over one thread's messages in message id order, newest first unless
     * ascending is set. The thread id is built as makeThreadId(from_id, uid), so the arguments
     * must name the thread the same way the messages were stored. The caller closes the cursor.
     */
    public Cursor fetchMessagesThread(long uid, long from_id, long account_id, boolean ascending, long group_id) {
        long chat_id = ThreadIdHelper.makeThreadId(from_id, uid);
        String[] args = new String[]{Long.toString(chat_id), Long.toString(account_id), Long.toString(group_id)};
        final String andOrder;
        if (!ascending)
            andOrder = "ORDER BY m.message_id" + " DESC";
        else
            andOrder = "ORDER BY m.message_id";
        String sql = "SELECT m.message_id, m.cmid, m.date, m.uid, m.title, m.body,"
                + " m.is_out, m.read_state, m.have_attachments, m.important, m.action, m.action_mid, m.action_text,"
                + " m.update_time, substr(m.attachments, 1, 2087152) as attachments FROM messages as m WHERE m.chat_id=? AND m.account_id=?" + " AND m.group_id=?" + andOrder;
        return mDbHelper.getWritableDatabase().rawQuery(sql, args);
    }

    /**
     * Returns the cached note, or null.
     */
    public Note fetchNote(long nid) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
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

    /**
     * The author's notes, newest first.
     */
    public Cursor fetchNotes(long uid) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        return myDB.query("notes", new String[]{"_id", "date", "from_id", "text", "title", "comments"}, "from_id=?", toArg(uid), null, null, "date DESC");
    }

    /**
     * Online friends only; online is stored as 1 or 0.
     */
    public Cursor fetchOnlineFriends(long uid) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        String[] args = toArg(uid);
        return myDB.rawQuery("select u._id, u.first_name, u.last_name, u.photo_medium_rec, u.online, u.online_mobile from users as u join friends as f on u._id=f.friend_id where f.owner_id=? AND u.online=1", args);
    }

    /**
     * Reads a single photo with the account's like flag, type 1, and hands the cursor to
     * getPhotos, which converts the rows and closes it. The first converted photo is the result.
     */
    public Photo fetchPhoto(long pid, long oid, long account) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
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
        ArrayList<Photo> res = getPhotos(mCursor);
        return res.get(0);
    }

    /**
     * Reads the photo's sources, text, album, creation time and size; finally closes the cursor on
     * every path.
     */
    public Photo fetchPhotoFull(long pid, long oid) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        Cursor mCursor = null;
        try {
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

    /**
     * Lists an album's photos in link order with like flags. The INDEXED BY clauses force
     * index_albumphoto_1 and index_photo_1, and SQLite fails the query when a named index is
     * missing, so both must survive schema changes. Returns an open cursor.
     */
    public Cursor fetchPhotos(long aid, long oid, long account_id) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        return myDB.rawQuery("SELECT p.photo_id, p.src, p.src_big, p.src_xbig, p.src_xxbig,"
                + " p.src_xxxbig, p.owner_id, p.phototext, p.album_id, wl.[like] as [like], p.like_count as like_count, p.comments_count as comments_count "
                + ",p.lat as lat, p.lon as lon"
                + " FROM albumphoto as ap INDEXED BY index_albumphoto_1 JOIN photos as p INDEXED BY index_photo_1"
                + " on p.photo_id=ap.photo_id AND p.owner_id=ap.photo_owner_id"
                + " LEFT JOIN wall_like as wl on wl.post_id=p.photo_id AND wl.wall_owner_id=p.owner_id AND wl.account_id=? AND wl.type=1"
                + " WHERE ap.album_id=? AND ap.album_owner_id=? ORDER BY ap._id", new String[]{Long.toString(account_id), Long.toString(aid), Long.toString(oid)});
    }

    /**
     * Reads every column of the account's copy of the poll; votes and answers come back as
     * updatePoll last stored them.
     */
    public VkPoll fetchPoll(long poll_id, long account_id) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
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
        vkPoll.anonymous = 1 == myCursor.getLong(myCursor.getColumnIndex("anonymous"));
        myCursor.close();
        return vkPoll;
    }

    /**
     * Lists the account's feed or comment entries in insertion order, with author data from users
     * for positive source ids and from groups for negative ones, since the groups join compares
     * -source_id with the group id. The caller closes the cursor.
     */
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

    /**
     * Without a filter, returns all friends, unordered and without a limit. With a filter, it
     * matches names, puts online friends first and returns at most 20.
     */
    public Cursor fetchTopFriends(long id, String filter) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
        Cursor myCursor;

        String sql = "select u._id, u.first_name, u.last_name, u.photo_medium_rec, u.online from users as u join friends as f on u._id=f.friend_id where f.owner_id=?";
        String[] args = toArg(id);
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

    /**
     * Title of one topic, or null.
     */
    public String fetchTopicTitle(long topic_id) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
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

    /**
     * Short user record for lists. The online flags are true only for a stored value of 1.
     */
    public User fetchUser(long id) {
        SQLiteDatabase myDB = mDbHelper.getWritableDatabase();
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

    /**
     * First user whose domain matches exactly, or null.
     */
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
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        User item = new User();
        item.uid = cursor.getLong(cursor.getColumnIndex("_id"));
        item.first_name = cursor.getString(cursor.getColumnIndex("first_name"));
        item.last_name = cursor.getString(cursor.getColumnIndex("last_name"));
        item.photo_medium_rec = cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
        item.photo = cursor.getString(cursor.getColumnIndex("photo"));
        item.online = cursor.getLong(cursor.getColumnIndex("online")) == 1;
        item.domain = cursor.getString(cursor.getColumnIndex("domain"));
        cursor.close();
        return item;
    }

    /**
     * Reads every stored user column by name, and finally closes the cursor on every path. Counts
     * that may be NULL are copied only when set; the rest are read as stored.
     */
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
            if (cursor.getCount() == 0) {
                return null;
            }
            User item = new User();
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

            // The crop rectangle is kept only when a coordinate is nonzero, so a stored all-zero
            // rectangle reads back as no rectangle.
            User.Rect crop_rect = new User.Rect();
            if (!cursor.isNull(cursor.getColumnIndex("crop_photo_rect_x1")))
                crop_rect.x1 = cursor.getDouble(cursor.getColumnIndex("crop_photo_rect_x1"));
            if (!cursor.isNull(cursor.getColumnIndex("crop_photo_rect_x2")))
                crop_rect.x2 = cursor.getDouble(cursor.getColumnIndex("crop_photo_rect_x2"));
            if (!cursor.isNull(cursor.getColumnIndex("crop_photo_rect_y1")))
                crop_rect.y1 = cursor.getDouble(cursor.getColumnIndex("crop_photo_rect_y1"));
            if (!cursor.isNull(cursor.getColumnIndex("crop_photo_rect_y2")))
                crop_rect.y2 = cursor.getDouble(cursor.getColumnIndex("crop_photo_rect_y2"));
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

    /**
     * Builds a membership query with optional filters: a name search over the lower-cased query
     * and its transliteration, group type, admin level, minimum member count, and ordering by
     * start date. type and countMembers are concatenated into the SQL text; only the user id and
     * the search patterns are bound.
     */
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
        if (query != null && !query.isEmpty()) {
            String normalizedQuery = query.toLowerCase().trim();
            String normalizedQueryWithTranslit = TranslitTransformer.transform(normalizedQuery);
            q += " AND (g.name_lower LIKE ? OR g.name_lower LIKE ?) ";
            args = new String[]{
                    Long.toString(userId),
                    "%" + normalizedQuery + "%",
                    "%" + normalizedQueryWithTranslit + "%"
            };
        }
        if (type != null)
            q += " AND g.type=" + type + " ";
        // admin keeps levels 2 and 3, and editor keeps levels 1 to 3. When both are set, admin
        // wins, and when neither is set every membership is returned.
        if (admin)
            q += " AND (ug.admin_level=2 OR ug.admin_level=3) ";
        else if (editor)
            q += " AND (ug.admin_level=1 OR ug.admin_level=2 OR ug.admin_level=3) ";
        if (countMembers != null)
            q += " AND g.members_count>=" + countMembers + " ";
        if (byDate)
            q += " ORDER BY g.start_date ";
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        return db.rawQuery(q, args);
    }

    /**
     * Returns which given user ids are stored with a non-null photo_medium_rec, or null for an
     * empty input. The ids are joined into the SQL text.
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

    /**
     * Reads the player url, duration, images and platform; null when the video is missing.
     */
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

    /**
     * Reads title, description and date; null when the video is missing.
     */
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
        item.title = cursor.getString(0);
        item.owner_id = cursor.getLong(1);
        item.description = cursor.getString(2);
        item.date = cursor.getLong(3);
        cursor.close();
        return item;
    }

    /**
     * Lists the album's videos in link order with the account's like flags, type 6, converted by
     * cursorToVideoArray. finally closes the cursor.
     */
    public ArrayList fetchVideos(long ownerId, long accountId, long albumId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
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
     * Returns the local _id of the stored post, or null. createOrUpdateWallPost uses it to choose
     * between update and insert.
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

    /**
     * Rebuilds a WallMessage from a news row found by its local _id. The source_id column fills
     * both to_id and from_id. Statistics and attachments are decoded from their blobs.
     */
    public WallMessage fetchWallPostFromNews(long postId, long uid) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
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
        // Indices follow the projection array: 8 is post_id and 1 is source_id.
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
        item.attachments = deserializeAttachments(cursor.getBlob(17), uid);
        item.copyright_link = cursor.getString(18);
        item.copyright_name = cursor.getString(19);
        cursor.close();
        return item;
    }

    /**
     * Reads one post from wall with the account's like and repost flags. wallId is the wall owner
     * and is used both in the wall filter and in the wall_like join.
     */
    public WallMessage fetchWallPostFull(long postId, long wallId, long accountId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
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
        item.id = postId;
        item.to_id = wallId;
        item.text = cursor.getString(cursor.getColumnIndex("text"));
        item.from_id = cursor.getLong(cursor.getColumnIndex("from_id"));
        item.copy_owner_id = cursor.getLong(cursor.getColumnIndex("copy_owner_id"));
        item.copy_text = cursor.getString(cursor.getColumnIndex("copy_text"));
        item.date = cursor.getLong(cursor.getColumnIndex("date"));
        item.comment_count = cursor.getLong(cursor.getColumnIndex("comments_count"));
        item.like_count = cursor.getInt(cursor.getColumnIndex("likes_count"));
        item.user_like = cursor.getInt(cursor.getColumnIndex("like")) == 1;
        item.signer_id = cursor.getLong(cursor.getColumnIndex("signer_id"));
        item.reposts_count = cursor.getInt(cursor.getColumnIndex("reposts_count"));
        item.post_type = cursor.getInt(cursor.getColumnIndex("post_type"));
        if (!cursor.isNull(cursor.getColumnIndex("views")))
            item.views = cursor.getInt(cursor.getColumnIndex("views"));
        // reposted is copied only when the joined like row has it, so a NULL keeps the default.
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
	
	/**
	 * Creates the OpenHelper; the database file itself opens lazily on the first
	 * getWritableDatabase call. Write-ahead logging is requested before that first open, so it
	 * applies from the start.
	 */
	public void open() {
		mDbHelper = new OpenHelper(mCtx);
		mDbHelper.setWriteAheadLoggingEnabledWithReflection(true);
	}

	/**
	 * Converts every row into a Photo and closes the cursor in finally, so the caller hands over
	 * ownership of the cursor. Optional columns such as album_id, like, like_count and
	 * comments_count are skipped when the query did not select them. A failure part-way through is
	 * reported, and the photos read so far are returned.
	 */
	public ArrayList<Photo> getPhotos(Cursor cursor){
        ArrayList<Photo> photos=new ArrayList<>();
        try{
            final int albumColumnIndex=cursor.getColumnIndex("album_id");
            while(cursor.moveToNext()){
                Photo p=new Photo();
                // photo_id is read as text and parsed, so pid keeps its default for a NULL or
                // empty value.
                String pidStr=cursor.getString(cursor.getColumnIndex("photo_id"));
                if(pidStr!=null && !pidStr.isEmpty()){
                    p.pid=Long.parseLong(pidStr);
                }
                p.src=cursor.getString(cursor.getColumnIndex("src"));
                p.src_big=cursor.getString(cursor.getColumnIndex("src_big"));
                p.src_xbig=cursor.getString(cursor.getColumnIndex("src_xbig"));
                p.src_xxbig=cursor.getString(cursor.getColumnIndex("src_xxbig"));
                p.src_xxxbig=cursor.getString(cursor.getColumnIndex("src_xxxbig"));
                p.owner_id=Long.toString(cursor.getLong(cursor.getColumnIndex("owner_id")));
                p.phototext=cursor.getString(cursor.getColumnIndex("phototext"));
                if(albumColumnIndex!=-1){
                    p.aid=cursor.getLong(albumColumnIndex);
                }
                int likeColumnIndex=cursor.getColumnIndex("like");
                if(likeColumnIndex!=-1){
                    p.user_likes=cursor.getLong(likeColumnIndex)==1;
                }
                likeColumnIndex=cursor.getColumnIndex("like_count");
                if(likeColumnIndex!=-1){
                    p.like_count=cursor.getInt(likeColumnIndex);
                }
                likeColumnIndex=cursor.getColumnIndex("comments_count");
                if(likeColumnIndex!=-1){
                    p.comments_count=cursor.getInt(likeColumnIndex);
                }
                p.lat=cursor.getString(cursor.getColumnIndex("lat"));
                p.lon=cursor.getString(cursor.getColumnIndex("lon"));
                photos.add(p);
            }
        }catch(Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }finally{
            cursor.close();
        }
        return photos;
    }
	
	/**
	 * Lists a wall's posts in insertion order, with author data from users or groups and the like
	 * and repost flags of account aid, type 0. Returns an open cursor.
	 */
	public Cursor fetchWallPosts(long owner_id, long aid) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		Cursor cur = db
				.rawQuery(
						"select w._id as _id, w.post_id as post_id, w.date as date, w.from_id as from_id, w.text as text, w.to_id as to_id, w.likes_count as likes_count, " +
								"wl.[like] as [like], wl.reposted as reposted, w.signer_id as signer_id, w.reposts_count as reposts_count,w.comments_count as comments_count, " +
								"w.copy_owner_id as copy_owner_id, w.copy_text as copy_text, w.post_type as post_type, " +
								"w.is_pinned as is_pinned, w.copyright_name as copyright_name, w.copyright_link as copyright_link, g.photo_medium as photo_medium, g.name as name, " +
								"w.attachments as attachments, u.first_name as first_name, u.last_name as last_name, u.photo_medium_rec as photo_medium_rec, w.views as views from "
								+ "wall"
								+ " as w left join users as u on w.from_id=u._id left join [groups] as g on -w.from_id=g._id " +
								"left join wall_like as wl on " +
								"wl.wall_owner_id=? AND wl.post_id=w.post_id AND wl.account_id=? AND wl.type=0 " +
								"where w.to_id=? order by w._id", new String[]{
								Long.toString(owner_id), Long.toString(aid),
								Long.toString(owner_id) });
		return cur;
	}
	
	/**
	 * True when a friends row links u1 to u2; the direction matters.
	 */
	public boolean isFriend(long u1, long u2) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.query("friends", new String[] { "_id" }, "owner_id=? AND friend_id=?", new String[] {
				Long.toString(u1), Long.toString(u2) }, null, null, null, "1");
		if(cur==null)
			return false;
		if (cur.getCount() == 0) {
			cur.close();
			return false;
		}
		cur.close();
		return true;
	}

	// Converts milliseconds to whole hours
	public long millisToEventTime(long millis){
		// Integer division truncates: 7199999 ms gives 1 and 7200000 ms gives 2.
		return (millis / 1000 / 60 / 60);
	}

	/**
	 * Newest date among the account's feed rows (is_comments 0).
	 */
	public long getLastNewsDate(long aid){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur=db.rawQuery("SELECT MAX(date) FROM news WHERE account_id=? AND is_comments=0", toArg(aid));
		if(cur==null) return 0;
		cur.moveToFirst();
		if(cur.getCount()==0){
			cur.close();
			return 0;
		}
		long date=cur.getLong(0);
		cur.close();
		return date;
	}

	/**
	 * Date of the first stored row, the one with the lowest _id, for the account and list kind, or
	 * 0 when there is none.
	 */
	public long getLastNewsDate2(long aid, int is_comments){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur=db.rawQuery("SELECT date FROM news WHERE account_id=? AND is_comments=? ORDER BY _id LIMIT 1", new String[]{
						Long.toString(aid), Long.toString(is_comments)});
		long date=0;
		if(cur.getCount()!=0){
			cur.moveToFirst();
			date=cur.getLong(0);
		}
		cur.close();
		return date;
	}
	
	/**
	 * True for admin levels 1, 2 or 3.
	 */
	public boolean isModerInGroup(Long user_id, long group_id){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur=null;
		boolean exist=false;
		try{
			cur=db.query("user_group", new String[]{"_id"},"group_id=? AND user_id=? AND admin_level in (1,2,3)",new String[]{Long.toString(group_id), Long.toString(user_id)},null,null,null);
			exist=cur.getCount()!=0;
		}finally{
			if(cur!=null) cur.close();
		}
		return exist;
	}
	
	/**
	 * True for admin levels 2 or 3.
	 */
	public boolean isAdminOrEditorInGroup(Long user_id, long group_id){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur=null;
		boolean exist=false;
		try{
			cur=db.query("user_group", new String[]{"_id"},"group_id=? AND user_id=? AND admin_level in (2,3)",new String[]{Long.toString(group_id), Long.toString(user_id)},null,null,null);exist=cur.getCount()!=0;
		}finally{
			if(cur!=null) cur.close();
		}
		return exist;
	}
	
	/**
	 * True only for admin level 3.
	 */
	public boolean isAdminInGroup(Long user_id, long group_id){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur=null;
		boolean exist=false;
		try{
			cur=db.query("user_group", new String[]{"_id"},"group_id=? AND user_id=? AND admin_level=3",new String[]{Long.toString(group_id), Long.toString(user_id)},null,null,null);exist=cur.getCount()!=0;
		}finally{
			if(cur!=null) cur.close();
		}
		return exist;
	}
	
	
	/**
	 * True when any membership row exists, whatever its level.
	 */
	public boolean isJoinGroup(long group_id, long user_id) {
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		final Cursor cur = db.query("user_group",
				new String[] { "group_id", "user_id" }, "group_id=? AND user_id=?",
				new String[] { Long.toString(group_id),
						Long.toString(user_id) }, null, null,
				null, null);
		if (cur == null) {
			return false;
		}
		if (cur.getCount() == 0) {
			cur.close();
			return false;
		}
		cur.close();
		return true;
	}
	
	/**
	 * Deletes all members of the chat and inserts the given ids. It has no transaction of its own,
	 * so it is atomic only inside a caller's transaction, as in createOrUpdateDialogs.
	 */
	public void recreateChatMembers(Long chat_id, ArrayList members){
		deleteChatMembers(chat_id);
		createChatMembers(chat_id, members);
	}
	
	/**
	 * Replaces stored comments in one transaction through the application-wide db, so a failure
	 * keeps the old comments.
	 */
	public void recreateComments(ArrayList<Comment> cmts, long type, int parent_post_id, long owner_id, long local_uid){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			KApplication.db.deleteComments(type, parent_post_id, owner_id);
			for(Comment c : cmts){
				KApplication.db.createComment(c, type, parent_post_id, owner_id, local_uid);
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	
	
	/**
	 * Deletes the thread and stores the new messages in one transaction. Failures on individual
	 * messages are swallowed inside createOrUpdateMessages, so the delete still commits.
	 */
	public void recreateMessages(ArrayList<Message> messages,
			long dialog_id, long contact_uid, long local_uid, long group_id) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			KApplication.db.deleteMessageThread(dialog_id, contact_uid, local_uid, group_id);
			KApplication.db.createOrUpdateMessages(messages, local_uid, group_id);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * Clears uid's wall and inserts the posts in one transaction. updateComments is false, so each
	 * post is inserted without an existence lookup.
	 */
	public void recreateWallPosts(long uid, ArrayList<WallMessage> posts,
			long local_uid) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			KApplication.db.deleteWallPosts(uid);
			for (WallMessage m : posts) {
				createOrUpdateWallPost(m, local_uid, false);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Java-serializes an object into a byte array; on any failure it reports the error and returns
	 * null.
	 */
	public byte[] serialize(Serializable obj) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ObjectOutputStream o = new ObjectOutputStream(b);
			o.writeObject(obj);
			return b.toByteArray();
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
			return null;
		}
	}
	// Replaces forwarded messages nested deeper than the limit with a placeholder
	public final void limitAttachmentsDepth(Message m, int limit){
		try{
			if(m==null || m.attachments==null)
				return;
			for(Attachment a:m.attachments){
				// Each forwarded level lowers the limit by one. Example: limit 1 keeps a message's
				// forwarded child but replaces the grandchild with a placeholder whose body says
				// the nesting depth was exceeded. A limit of 0 replaces the first forwarded level.
				if("message".equals(a.type)){
					if(limit>0){
						limitAttachmentsDepth(a.message, limit-1);
					} else{
						a.message=new Message();
						a.message.body="[Превышена глубина вложенности]";
						// Reports a statistic only when System.nanoTime() modulo 100 is below 2,
						// so only a small share of truncations is reported.
						if(System.nanoTime()%100<2){
							Helper.reportStats("","attDepth", null);
						}
					}
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	/**
	 * Returns -1 when no video_cache row exists; otherwise the status of the first matching row.
	 */
	public int getDownloadVideoStatus(long vid, long oid){
		int status=-1;
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		final Cursor cur = db.query("video_cache", null,
				"video_id=? AND owner_id=?", new String[] { Long.toString(vid),
						Long.toString(oid) }, null, null, null,
				null);
		if(cur.getCount()>0){
			cur.moveToFirst();
			status=cur.getInt(cur.getColumnIndex("status"));
		}
		cur.close();
		return status;
	}
	/**
	 * Maps owner_id + "_" + video_id to the status of every queued video. Example: owner 5 and
	 * video 77 give the key "5_77". A later duplicate row overwrites an earlier one.
	 */
	public HashMap<String, Integer> getDownloadVideoStates() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("select video_id, owner_id, status from video_cache;", null);
		HashMap<String,Integer> states=new HashMap<String, Integer>();
		while(cur.moveToNext()){
			states.put(cur.getLong(1)+"_"+cur.getLong(0), cur.getInt(2));
		}
		cur.close();
		return states;
	}

	/**
	 * Returns -1 when no audio_cache row exists; otherwise the status of the first matching row.
	 */
	public int getDownloadStatus(long aid, long oid){
		int status=-1;
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		final Cursor cur = db.query("audio_cache", null,
				"audio_id=? AND owner_id=?", new String[] { Long.toString(aid),
						Long.toString(oid) }, null, null, null,
				null);
		if(cur.getCount()>0){
			cur.moveToFirst();
			status=cur.getInt(cur.getColumnIndex("status"));
		}
		cur.close();
		return status;
	}
	/**
	 * Maps owner_id + "_" + audio_id to status; the columns are selected in a different order than
	 * in the video variant, hence the different indices.
	 */
	public HashMap<String, Integer> getDownloadStates() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("select audio_id, status, owner_id from audio_cache;", null);
		HashMap<String,Integer> states=new HashMap<String, Integer>();
		while(cur.moveToNext()){
			states.put(cur.getLong(2)+"_"+cur.getLong(0), cur.getInt(1));
		}
		cur.close();
		return states;
	}

	/**
	 * Lists queued audios, highest position first, joined with their details. The left join keeps
	 * queue entries without an audio row, with empty details.
	 */
	public ArrayList<Audio> getDownloads(){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT ac.audio_id AS audio_id, ac.owner_id AS owner_id, a.artist AS artist, a.duration AS duration, a.title AS title, a.url AS url, a.lyrics_id AS lyrics_id, a.genre_id AS genre_id, a.thumb1 AS thumb1 FROM audio_cache AS ac LEFT JOIN audio AS a ON ac.audio_id = a.audio_id AND ac.owner_id = a.owner_id ORDER BY ac.position DESC", null);
		ArrayList<Audio> res=audioCursorToArray(cur);
		cur.close();
		return res;
	}

	/**
	 * Lists queued videos, newest queue entry first, joined with their details.
	 */
	public ArrayList<Video> getVideoDownloads(){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("select vc.video_id as video_id, vc.owner_id as owner_id, v.title as title, v.duration as duration, v.image as image, v.image_big as image_big, v.player_url as player_url, v.description as description from video_cache as vc left join video as v on vc.video_id=v.video_id AND vc.owner_id=v.owner_id ORDER BY vc._id DESC", null);
		ArrayList<Video> res=cursorToVideoArray(cur);
		cur.close();
		return res;
	}

	/**
	 * True when any audio_cache row matches, whatever its status.
	 */
	public boolean isAudioCached(long id, long oid){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.query("audio_cache", new String[]{"_id"}, "audio_id=? AND owner_id=?", new String[]{Long.toString(id), Long.toString(oid)}, null, null, null, "1");
		boolean res=cur.getCount()!=0;
		cur.close();
		return res;
	}
	public boolean isVideoCached(long id, long oid){
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		final Cursor cur = db.query("video_cache",
				new String[] { "_id" },
				"video_id=? AND owner_id=?",
				new String[] { Long.toString(id), Long.toString(oid) }, null,
				null, null, "1");
		final boolean res=cur.getCount() != 0;
		cur.close();
		return res;
	}
	
	/**
	 * The earliest queued video, by _id, with the given status, or null when there is none.
	 * access_key is carried along with the ids.
	 */
	public Video getFirstVideoCacheJob(int status) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		final Cursor cur = db.query("video_cache", null,
				"status=?", toArg(status), null, null,
				"_id", "1");
		Video a=null;
		if (cur.getCount() != 0) {
			cur.moveToFirst();
			a = new Video();
			int col = cur.getColumnIndex("video_id");
			a.vid = cur.getLong(col);
			col = cur.getColumnIndex("owner_id");
			a.owner_id = cur.getLong(col);
			col = cur.getColumnIndex("access_key");
			a.access_key=cur.getString(col);
		}
		cur.close();
		return a;
	}
	/**
	 * The lowest-position audio with the given status, filled with title, artist and lyrics id
	 * from the audio table.
	 */
	public Audio getFirstAudioCacheJob(int status) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		final Cursor cur = db.query("audio_cache", null,
				"status=?", toArg(status), null, null,
				"position", "1");
		Audio a=null;
		if (cur.getCount() != 0) {
			cur.moveToFirst();
			a = new Audio();
			int col = cur.getColumnIndex("audio_id");
			a.aid = cur.getLong(col);
			col = cur.getColumnIndex("owner_id");
			a.owner_id = cur.getLong(col);
		}
		cur.close();
		if(a!=null){
			Audio a1=fetchAudio(a.aid, a.owner_id);
			// fetchAudio returns null when the audio row is missing, and the job then carries only
			// its ids.
			if(a1!=null){
				a.lyrics_id=a1.lyrics_id;
				a.title=a1.title;
				a.artist=a1.artist;
			}
		}
		return a;
	}
	public String getFullMentionForBot(long uid){
		long gid=-1L*uid;
		String mention="@club"+gid;
		Group group=fetchGroup(gid);
		if(group!=null){
			mention=mention+" ("+group.name+")";
		}
		return mention;
	}
	
	/**
	 * One above the current maximum position. MAX over an empty table still returns a single row
	 * holding NULL, so the empty case is handled by reading that row, not by the count check.
	 */
	public long getNextAudioCachePos() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = null;
		try {
			cur = db.rawQuery("select max(position) from audio_cache",
					null);
			if (cur.getCount() == 0) {
				return 0;
			}
			cur.moveToFirst();
			long pos = cur.getLong(0);
			return pos + 1;
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	public void removeAudioFromCache(long aid, long oid){
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.delete("audio_cache",
				"audio_id=? AND owner_id=?",
				new String[] { Long.toString(aid), Long.toString(oid) });
	}

	public void removeVideoFromCache(long vid, long oid){
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.delete("video_cache",
				"video_id=? AND owner_id=?",
				new String[] { Long.toString(vid), Long.toString(oid) });
	}
	
	/**
	 * The table name is concatenated into the SQL.
	 */
	public long getRowCount(String table){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT count(*) FROM "+table, null);
		cur.moveToFirst();
		long res=cur.getLong(0);
		cur.close();
		return res;
	}
	
	/**
	 * Returns the negated chat ids of the account's chats in group peerId whose ids lie between
	 * -2000000000 and 0. Example: chat_id -300 is returned as 300.
	 */
	public ArrayList<Long> getUsersInMessages(long aid, long peerId){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT -chat_id FROM chat WHERE account_id=? AND group_id=? AND chat_id<0 AND chat_id>-2000000000", new String[]{
				Long.toString(aid), Long.toString(peerId)});
		ArrayList<Long> res=new ArrayList<Long>();
		if(cur==null) return res;
		while(cur.moveToNext())
			res.add(cur.getLong(0));
		cur.close();
		return res;
	}
	
	/**
	 * Adds count to the stored unread counter; a negative count lowers it.
	 */
	public void increaseUnreadCountInChat(long chat_id, long account_id, int count, long group_id){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.execSQL("UPDATE chat SET unread_count=unread_count+? WHERE chat_id=? AND account_id=? AND group_id=?", new String[]{
			Integer.toString(count), Long.toString(chat_id), Long.toString(account_id), Long.toString(group_id)});
	}
	
	/**
	 * Nesting depth passed to limitAttachmentsDepth before forwarded messages are Java-serialized,
	 * chosen by platform level. Example: SDK 19 gives 7, SDK 20 gives 11, SDK 21 to 25 give 17,
	 * and anything newer gives 38.
	 */
	public final int getSerializationLimit(){
		if(android.os.Build.VERSION.SDK_INT<=19)
			return 7;
		if(android.os.Build.VERSION.SDK_INT<=20)
			return 11;
		if(android.os.Build.VERSION.SDK_INT<=25)
			return 17;
		return 38;
	}
	
	/**
	 * Wraps one id as the single bound argument that most queries here take.
	 */
	public final String[] toArg(long id){
		return new String[]{Long.toString(id)};
	}

	/**
	 * Packs attachments into the blob that deserializeAttachments reads: a version byte, a
	 * one-byte count, then each type string and its fields. Optional strings are written as empty
	 * strings, so writeUTF never receives null for them. A null or empty list returns null, which
	 * is stored as NULL. Any exception is reported, and the bytes written so far are returned, so
	 * a failure yields a truncated blob that the reader stops on.
	 */
	public final byte[] serializeAttachments(List<Attachment> attachments){
		if(attachments==null || attachments.isEmpty())
			return null;
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		try{
			DataOutputStream os=new DataOutputStream(buf);
			// format version
			os.writeByte(6);
			// The count takes one byte, matching the reader's readByte.
			os.writeByte(attachments.size());
			for(Attachment att:attachments){
				os.writeUTF(att.type);
				// Each branch writes exactly the fields its reader branch consumes, in the same
				// order; a type string with no branch gets no body.
				if(att.type.equals("photo")){
					os.writeLong(att.photo.pid);
					os.writeLong(Long.parseLong(att.photo.owner_id));
					os.writeUTF(att.photo.access_key!=null ? att.photo.access_key : "");
					os.writeUTF(att.photo.src!=null ? att.photo.src : "");
					os.writeUTF(att.photo.src_big!=null ? att.photo.src_big : "");
					os.writeInt(att.photo.width);
					os.writeInt(att.photo.height);
				}else if(att.type.equals("link")){
					os.writeUTF(att.link.description!=null ? att.link.description : "");
					os.writeUTF(att.link.image_src!=null ? att.link.image_src : "");
					os.writeUTF(att.link.title!=null ? att.link.title : "");
					// The link url, doc title and url, audio artist, title and url, video title,
					// geo lat and lon, page and album titles, comment message and gift thumb have
					// no empty-string fallback. A null in any of them raises an exception, which
					// is caught below.
					os.writeUTF(att.link.url);
					os.writeBoolean(att.link.photo!=null);
					if(att.link.photo!=null){
						os.writeLong(att.link.photo.pid);
						os.writeLong(Long.parseLong(att.link.photo.owner_id));
						os.writeUTF(att.link.photo.src!=null ? att.link.photo.src : "");
						os.writeUTF(att.link.photo.src_big!=null ? att.link.photo.src_big : "");
						os.writeInt(att.link.photo.width);
						os.writeInt(att.link.photo.height);
					}
				}else if(att.type.equals("doc")){
					os.writeLong(att.document.id);
					os.writeLong(att.document.owner_id);
					os.writeUTF(att.document.access_key!=null ? att.document.access_key : "");
					os.writeLong(att.document.size);
					os.writeUTF(att.document.title);
					os.writeUTF(att.document.url);
					os.writeUTF(att.document.thumb!=null ? att.document.thumb : "");
					os.writeUTF(att.document.ext!=null ? att.document.ext : "");
					os.writeUTF(att.document.thumb_o!=null ? att.document.thumb_o : "");
				}else if(att.type.equals("audio")){
					os.writeLong(att.audio.aid);
					os.writeLong(att.audio.owner_id);
					os.writeUTF(att.audio.artist);
					os.writeUTF(att.audio.title);
					os.writeUTF(att.audio.url);
					os.writeLong(att.audio.duration);
					// -1 stands for a missing lyrics id, and the reader maps it back to null.
					os.writeLong(att.audio.lyrics_id!=null ? att.audio.lyrics_id.longValue() : -1L);
					os.writeUTF(att.audio.transcript!=null ? att.audio.transcript : "");
					os.writeUTF(att.audio.access_key!=null ? att.audio.access_key : "");
				}else if(att.type.equals("video")){
					os.writeLong(att.video.vid);
					os.writeLong(att.video.owner_id);
					os.writeUTF(att.video.access_key!=null ? att.video.access_key : "");
					os.writeUTF(att.video.title);
					os.writeLong(att.video.duration);
					os.writeUTF(att.video.player!=null ? att.video.player : "");
					os.writeUTF(att.video.image!=null ? att.video.image : "");
					os.writeUTF(att.video.image_big!=null ? att.video.image_big : "");
					os.writeUTF(att.video.platform!=null ? att.video.platform : "");
				}else if(att.type.equals("note")){
					// Notes, polls and friends store only their id. The reader rebuilds them from
					// the local tables, so those objects must be saved separately, as
					// createAttachedObjects does for notes and polls.
					os.writeLong(att.note.nid);
				}else if(att.type.equals("poll")){
					os.writeLong(att.poll.id);
				}else if(att.type.equals("geo")){
					os.writeUTF(att.geo.type!=null ? att.geo.type : "");
					os.writeUTF(att.geo.lat);
					os.writeUTF(att.geo.lon);
				}else if(att.type.equals("page")){
					os.writeUTF(att.page.title);
					os.writeLong(att.page.id);
					os.writeLong(att.page.group_id);
				}else if(att.type.equals("album")){
					os.writeLong(att.album.aid);
					os.writeLong(att.album.owner_id);
					os.writeUTF(att.album.title);
				}else if(att.type.equals("wall_reply")){
					os.writeLong(att.comment.cid);
					os.writeLong(att.comment.post.id);
					os.writeLong(att.comment.post.to_id);
					os.writeUTF(att.comment.message);
				}else if(att.type.equals("sticker")){
					os.writeLong(att.sticker.id);
					os.writeUTF(att.sticker.photo_64!=null ? att.sticker.photo_64 : "");
					os.writeUTF(att.sticker.photo_128!=null ? att.sticker.photo_128 : "");
					os.writeUTF(att.sticker.photo_256!=null ? att.sticker.photo_256 : "");
					os.writeUTF(att.sticker.animation_url!=null ? att.sticker.animation_url : "");
				}else if(att.type.equals("gift")){
					os.writeLong(att.gift.id);
					os.writeUTF(att.gift.thumb_256);
				}else if(att.type.equals("message")){
					// The nested message tree is depth-limited in place before Java serialization,
					// so the caller's message objects change as well.
					limitAttachmentsDepth(att.message, getSerializationLimit());
					os.write(serialize(att.message));
				}else if(att.type.equals("wall")){
					// The wall post is flattened in place first, which clears its copy_history.
					repostCompatibilityHack(att.wallMessage);
					os.write(serialize(att.wallMessage));
				}else if(att.type.equals("friend")){
					os.writeLong(att.user.uid);
				}
			}
		}catch(Throwable x){
			x.printStackTrace();
			Helper.reportError(x);
		}
		return buf.toByteArray();
	}

	/**
	 * Writes version 1, a one-byte count and the two strings of each pair; both elements must be
	 * non-null. Errors return null, which createNewsItem stores as NULL.
	 */
	public final byte[] serializeStats(List<String[]> stats){
		try{
			ByteArrayOutputStream buf=new ByteArrayOutputStream();
			DataOutputStream os=new DataOutputStream(buf);
			// format version
			os.writeByte(1);
			os.writeByte(stats.size());
			for(String[] stat:stats){
				os.writeUTF(stat[0]);
				os.writeUTF(stat[1]);
			}
			return buf.toByteArray();
		}catch(Throwable x){
			x.printStackTrace();
			Helper.reportError(x);
			return null;
		}
	}
	
	/**
	 * A null count leaves the stored value untouched.
	 */
	public void updateGroupWallCount(long gid, Integer posts){
		if(posts==null)
			return;
		ContentValues val=new ContentValues();
		val.put("posts", posts);
		mDbHelper.getWritableDatabase().update("groups", val, "_id= ?", toArg(gid));
	}

	/**
	 * Overwrites the group's status, including with null.
	 */
	public void updateGroupStatus(long gid, String status){
		ContentValues val=new ContentValues();
		val.put("status", status);
		mDbHelper.getWritableDatabase().update("groups", val, "_id= ?", toArg(gid));
	}
	
	/**
	 * Sets read_state for the listed message ids, which are joined into an IN list in the SQL
	 * text. chatId and gid are also concatenated, and compared with account_id and group_id.
	 * Example: ids [5, 6] give message_id in (5,6).
	 */
	public void setMessageReadState(ArrayList<Long> messageIds, boolean state, long chatId, long gid){
		String str="";
		for(Long id:messageIds){
			if(!str.isEmpty())
				str+=",";
			str+=id;
		}
		str="("+str+")";
		ContentValues values=new ContentValues();
		values.put("read_state", state ? 1 : 0);
		mDbHelper.getWritableDatabase().update("messages", values, "message_id in "+str+" AND account_id="+chatId+" AND group_id="+gid, null);
	}
	
	/**
	 * chatId is compared with account_id.
	 */
	public void setMessageImportant(long mid, boolean important, long chatId, long gid){
		ContentValues values=new ContentValues();
		values.put("important", important ? 1 : 0);
		mDbHelper.getWritableDatabase().update("messages", values, "message_id=? AND account_id=? AND group_id=?", new String[]{Long.toString(mid), Long.toString(chatId), Long.toString(gid)});
	}
	
	/**
	 * Marks the account's outgoing unread messages in the thread as read.
	 */
	public void setMessagesReadState(long peer, long accountID, long gid){
		ContentValues values=new ContentValues();
		values.put("read_state", 1);
		mDbHelper.getWritableDatabase().update("messages", values, "chat_id=? AND account_id=? AND group_id=? AND read_state=0 AND is_out=1", new String[]{Long.toString(peer), Long.toString(accountID), Long.toString(gid)});
	}
	
	/**
	 * Overwrites the counter, where increaseUnreadCountInChat adds to it.
	 */
	public void setUnreadCountInChat(long peer, long accountID, int unread, long gid){
		mDbHelper.getWritableDatabase().execSQL("UPDATE chat SET unread_count=? WHERE chat_id=? AND account_id=? AND group_id=?", new String[]{Integer.toString(unread), Long.toString(peer), Long.toString(accountID), Long.toString(gid)});
	}

	/**
	 * Updates the fields that are present, always writing duration and genre_id. Returns whether a
	 * row matched the audio and owner ids, which createOrUpdateAudio uses to decide on an insert.
	 */
	public boolean updateAudio(Audio audio){
		ContentValues values=new ContentValues();
		if(audio.owner_id!=0)
			values.put("owner_id", audio.owner_id);
		if(audio.artist!=null)
			values.put("artist", audio.artist);
		if(audio.title!=null)
			values.put("title", audio.title);
		values.put("duration", audio.duration);
		if(audio.url!=null)
			values.put("url", audio.url);
		if(audio.lyrics_id!=null)
			values.put("lyrics_id", audio.lyrics_id);
		values.put("genre_id", audio.track_genre_id);
		if(audio.thumb1!=null)
			values.put("thumb1", audio.thumb1);
		return mDbHelper.getWritableDatabase().update("audio", values, "audio_id=? AND owner_id=?", new String[]{Long.toString(audio.aid), Long.toString(audio.owner_id)})>0;
	}

	/**
	 * Matches chat and account in any group.
	 */
	public void updateChatPhoto(long chatId, String link, long accountID){
		ContentValues values = new ContentValues();
		values.put("photo_100", link);
		mDbHelper.getWritableDatabase().update("chat", values, "chat_id=? AND account_id=?", new String[]{Long.toString(chatId), Long.toString(accountID)});
	}

	/**
	 * Matches chat and account in any group; link holds the new title.
	 */
	public void updateChatTitle(long chatId, String link, long accountID){
		ContentValues values = new ContentValues();
		values.put("title", link);
		mDbHelper.getWritableDatabase().update("chat", values, "chat_id=? AND account_id=?", new String[]{Long.toString(chatId), Long.toString(accountID)});
	}
	
	/**
	 * Overwrites the chat row's title, photo and unread count, nulls included. Returns false when
	 * no row exists, so that createOrUpdateDialogs inserts one.
	 */
	public boolean updateChat(Message msg, long peer, long accountID, long gid){
		ContentValues values=new ContentValues();
		values.put("title", msg.title);
		values.put("photo_100", msg.photo_100);
		values.put("unread_count", msg.unread_count);
		return mDbHelper.getWritableDatabase().update("chat", values, "chat_id=? AND account_id=? AND group_id=?", new String[]{Long.toString(peer), Long.toString(accountID), Long.toString(gid)})>0;
	}
	
	
	/**
	 * Changes the status of every queue row for this audio.
	 */
	public void setAudioInCacheStatus(Long aid, long oid, int status){
		ContentValues values=new ContentValues();
		values.put("status", status);
		mDbHelper.getWritableDatabase().update("audio_cache", values, "audio_id=? AND owner_id=?", new String[]{Long.toString(aid), Long.toString(oid)});
	}
	
	/**
	 * Changes the status of every queue row for this video.
	 */
	public void setVideoInCacheStatus(long vid, long oid, int status){
		ContentValues values=new ContentValues();
		values.put("status", status);
		mDbHelper.getWritableDatabase().update("video_cache", values, "video_id=? AND owner_id=?", new String[]{Long.toString(vid), Long.toString(oid)});
	}
	
	/**
	 * Updates the comment's like count when one is given, then records the viewer's like flag in
	 * wall_like under the content owner and comment id if the content type has a like type.
	 */
	public void updateCommentLikes(long cid, long postId, long toId, long post_type, Long like_count, boolean liked, long myId){
		ContentValues values=new ContentValues();
		SQLiteDatabase dbh=mDbHelper.getWritableDatabase();
		if(like_count!=null){
			values.put("like_count", like_count);
			dbh.update("comments", values, "content_id=? AND content_type=? AND content_owner_id=? AND comment_id=?", new String[]{Long.toString(postId), Long.toString(post_type), Long.toString(toId), Long.toString(cid)});
		}
		int likeType=contentTypeToLikeType(post_type);
		if(likeType!=-1)
			createOrUpdateWallLike(toId, cid, myId, liked, likeType);
	}

	/**
	 * Matches by album_id only. title and description are always overwritten, even with null.
	 */
	public void updateAlbum(Album album){
		ContentValues values=new ContentValues();
		values.put("title", album.title);
		values.put("description", album.description);
		if(album.privacy!=null) values.put("privacy_str", album.privacy.toString());
		if(album.comment_privacy!=null) values.put("privacy_comments", album.comment_privacy.toString());
		if(album.thumb_src!=null) values.put("thumb_src", album.thumb_src);
		mDbHelper.getWritableDatabase().update("albums", values, "album_id=?", toArg(album.aid));
	}

	/**
	 * Renames one doc. title_lower is not changed here, so fetchDocs keeps matching the old title.
	 */
	public void updateDocTitle(long did, long oid, String title){
		ContentValues values=new ContentValues();
		values.put("title", title);
		mDbHelper.getWritableDatabase().update("docs", values, "doc_id=? AND owner_id=?", new String[]{Long.toString(did), Long.toString(oid)});
	}

	/**
	 * Updates non-null fields only, and writes counts only when full is set. Returns whether a row
	 * with the group id exists, which createOrUpdateGroup uses to decide on an insert.
	 */
	public boolean updateGroup(Group g, boolean full){
		ContentValues values=new ContentValues();
		if(g.name!=null){
			values.put("name", g.name);
			values.put("name_lower", g.name.toLowerCase());
		}
		if(g.photo!=null){
			values.put("photo", g.photo);
		}
		if(g.photo_medium!=null){
			values.put("photo_medium", g.photo_medium);
		}
		if(g.photo_big!=null){
			values.put("photo_big", g.photo_big);
		}
		if(g.is_closed!=null){
			values.put("is_closed", g.is_closed);
		}
		if(g.description!=null) values.put("description", g.description);
		if(g.wiki_page!=null) values.put("wiki", g.wiki_page);
		if(g.fixed_post!=null) values.put("fixed_post", g.fixed_post);
		if(g.can_see_all_posts!=null) values.put("can_see_all_posts", g.can_see_all_posts);
		if(g.members_count!=null) values.put("members_count", g.members_count);
		if(g.type!=null) values.put("type", g.type);
		if(g.start_date!=null) values.put("start_date", g.start_date);
		if(g.status!=null) values.put("status", g.status);
		if(full){
			if(g.photos_count!=null) values.put("photos", g.photos_count);
			if(g.albums_count!=null) values.put("albums", g.albums_count);
			if(g.topics_count!=null) values.put("topics", g.topics_count);
			if(g.videos_count!=null) values.put("videos", g.videos_count);
			if(g.audios_count!=null) values.put("audios", g.audios_count);
			if(g.docs_count!=null) values.put("docs", g.docs_count);
			if(g.podcasts_count!=null) values.put("podcasts", g.podcasts_count);
		}
		if(g.verified!=null) values.put("verified", g.verified);
		if(g.can_message!=null) values.put("can_message", g.can_message);
		if(g.market_enabled!=null) values.put("market_enabled", g.market_enabled);
		if(g.market_contact_id!=null) values.put("market_contact_id", g.market_contact_id);
		if(g.market_wiki!=null){
			values.put("market_wiki_id", g.market_wiki.id);
			values.put("market_wiki_title", g.market_wiki.title);
		}
		if(g.cover_400!=null) values.put("cover_400", g.cover_400);
		if(g.cover_800!=null) values.put("cover_800", g.cover_800);
		return mDbHelper.getWritableDatabase().update("groups", values, "_id=?", toArg(g.gid))>0;
	}

	/**
	 * Overwrites every topic field; true when the topic row exists.
	 */
	public boolean updateGroupTopic(GroupTopic t){
		ContentValues values=new ContentValues();
		values.put("group_id", t.gid);
		values.put("title", t.title);
			values.put("title_lower", t.title.toLowerCase());
		values.put("comments", t.comments);
		values.put("created", t.created);
		values.put("created_by", t.created_by);
		values.put("updated", t.updated);
		values.put("updated_by", t.updated_by);
		values.put("is_closed", t.is_closed);
		values.put("is_fixed", t.is_fixed);
		return mDbHelper.getWritableDatabase().update("group_topics", values, "_id=?", toArg(t.tid))>0;
	}

	/**
	 * Refreshes the thread id, read state, attachments and optional fields of an existing message,
	 * keeping its date, body and sender. Returns whether a row matched, which
	 * createOrUpdateMessage uses to decide on an insert. attachments must be non-null.
	 */
	public boolean updateMessage(Message m, long uid, long gid) {
		ContentValues values = new ContentValues();
		values.put("chat_id",
				ThreadIdHelper.makeThreadId(m.chat_id, m.uid));
		values.put("read_state", m.read_state ? 1 : 0);
		if (m.update_time != 0) {
			values.put("update_time", m.update_time);
		}
		if (m.important != null) {
			values.put("important", m.important ? 1 : 0);
		}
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

	/**
	 * Stores the edited body and stamps update_time with the current time in seconds.
	 */
	public void updateMessageText(long mid, long uid, long gid, String body) {
		ContentValues values = new ContentValues();
		values.put("body", body);
		values.put("update_time", System.currentTimeMillis() / 1000);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("messages", values,
				"message_id=? AND account_id=? AND group_id=?", new String[] {
						Long.toString(mid), Long.toString(uid),
						Long.toString(gid) });
	}

	/**
	 * An ncom of -1 and a date of 0 mean unknown and leave those columns unchanged; title and
	 * from_id are always written. Returns whether the note exists.
	 */
	public boolean updateNote(Note n) {
		ContentValues values = new ContentValues();
		if (n.text != null) {
			values.put("text", n.text);
		}
		values.put("title", n.title);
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
	 * Rewrites queue positions from list order in one transaction. The first audio gets the list
	 * size and each following one one less, down to 1. Example: [A, B, C] gives A 3, B 2 and C 1,
	 * so getDownloads, sorted by position descending, shows them in list order.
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
	 * Writes only non-empty strings and nonzero or non-null numbers, so a sparse Photo does not
	 * erase stored data. Returns whether the photo row exists. owner_id is bound directly as the
	 * Photo's string.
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

	/**
	 * Moves a photo to another album id; albumphoto links are not touched.
	 */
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
	 * Overwrites the question and the anonymous flag, and writes the other fields only when known.
	 * Returns whether this account's copy exists.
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

	/**
	 * Sets the queue position of every row for this audio.
	 */
	public void updatePos(Audio a, int pos) {
		ContentValues values = new ContentValues();
		values.put("position", pos);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("audio_cache", values, "audio_id=? AND owner_id=?",
				new String[] { Long.toString(a.aid), Long.toString(a.owner_id) });
	}

	/**
	 * Applies new like and repost counts to the wall row, then to the account's matching news row,
	 * where the column is named like_count instead of likes_count. The user flags go only to news
	 * and, when userLikes is given, to wall_like with type 0. Each update is skipped when it has
	 * nothing to write.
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

		if (values.size() > 0) {
			db.update(
					"wall",
					values,
					"post_id=? AND to_id=?",
					new String[] { Long.toString(pid),
							Long.toString(oid) });
		}
		// The same ContentValues object is cleared and refilled, because the news table uses
		// different column names.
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
			db.update(
					"news",
					values,
					"post_id=? AND source_id=? AND account_id=?",
					new String[] { Long.toString(pid), Long.toString(oid),
							Long.toString(uid) });
		}

		if (userLikes != null) {
			createOrUpdateWallLike(oid, pid, uid, userLikes, 0, userReposted);
		}
	}

	/**
	 * Overwrites the user's status, including with null.
	 */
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

	/**
	 * Stores 1 for fixed and 0 otherwise; fetchGroupTopics sorts on this column.
	 */
	public void updateTopicFixedFlag(long tid, boolean is_fixed) {
		ContentValues values = new ContentValues();
		values.put("is_fixed", is_fixed ? 1 : 0);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("group_topics", values, "_id=?",
				new String[] { Long.toString(tid) });
	}

	/**
	 * Changes only title; title_lower keeps the old text for filtering.
	 */
	public void updateTopicTitle(long tid, String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("group_topics", values, "_id=?",
				new String[] { Long.toString(tid) });
	}

	/**
	 * Updates non-null fields only, plus counts when full is set. Returns whether the user row
	 * exists, which createOrUpdateUser uses to decide on an insert. last_seen is written only when
	 * it is positive.
	 */
	public boolean updateUser(User u, boolean full) {
		ContentValues values = new ContentValues();
		if (u.first_name != null) {
			values.put("first_name", u.first_name);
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
		if (u.last_seen > 0) {
			values.put("last_seen", u.last_seen);
		}
		// For an offline user with a known last_seen_platform, online_mobile is derived from the
		// platform: values below 7 set it true. Example: platform 2 stores true and platform 7
		// stores false. This put comes after the explicit online_mobile value above, so it
		// overrides it.
		if (u.online != null && !u.online && u.last_seen_platform != 0) {
			values.put("online_mobile", u.last_seen_platform < 7);
		}

		// The count columns are written only for full profiles, so list-sized user objects do not
		// overwrite stored counts with defaults.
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

	/**
	 * Sets a single user's online flag.
	 */
	public void updateUserOnlineStatus(long user_id, boolean online) {
		ContentValues values = new ContentValues();
		values.put("online", online ? 1 : 0);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("users", values, "_id= ?", toArg(user_id));
	}

	/**
	 * count[0] is the post count and count[1] the note count; nothing is written when both are
	 * null.
	 */
	public void updateUserWallCount(long uid, Integer[] count) {
		ContentValues values = new ContentValues();
		if (count[0] != null) {
			values.put("posts", count[0]);
		}
		if (count[1] != null) {
			values.put("notes", count[1]);
		}
		if (values.size() == 0) {
			return;
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("users", values, "_id= ?", toArg(uid));
	}

	/**
	 * In one transaction, marks all of user_id's friends offline, marks the given ids online and
	 * adds a friends link for any id not yet linked. The ids are joined into an IN list.
	 */
	public void updateUsersOnlineStatus(ArrayList<Long> user_ids, long user_id) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(
					"update users set online=0 where _id in (select friend_id from friends where owner_id=?)",
					toArg(user_id));
			if (!user_ids.isEmpty()) {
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

			// isFriend runs before each insert, because createFriend does not check for an
			// existing link.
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
	 * Writes only non-empty strings and nonzero or known numbers. Returns whether the video row
	 * exists, which createOrUpdateVideo uses to decide on an insert.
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

	/**
	 * Overwrites the stored like count of one video.
	 */
	public void updateVideoLikeCount(long vid, long oid, int count) {
		ContentValues values = new ContentValues();
		values.put("likes_count", count);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.update("video", values, "video_id=? AND owner_id=?", new String[] {
				Long.toString(vid), Long.toString(oid) });
	}

	/**
	 * Returns the number of rows changed; createOrUpdateWallLike checks it for 0 before inserting.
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

	/**
	 * Refreshes the counts, pin state, views and attachments of an existing post, found by post id
	 * and wall owner, and upserts the like flags with type 0. Text and author are kept.
	 */
	public void updateWallPost(WallMessage p, long uid, long gid) {
		ContentValues values = new ContentValues();
		values.put("comments_count", Long.valueOf(p.comment_count));
		values.put("post_type", p.post_type);
		values.put("likes_count", p.like_count);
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
	 * Rebuilds the database file to reclaim space; it must not run inside a transaction.
	 */
	public void vacuum() {
		mDbHelper.getWritableDatabase().execSQL("VACUUM;");
	}

	/**
	 * Counts matching rows; any nonzero count gives true.
	 */
	public boolean videoExists(long vid, long oid) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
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


    /**
     * Owns the schema of the database file: creating it, configuring each connection and upgrading
     * it by version number.
     */
    public static class OpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "kate.db";
        /**
         * Raising this number triggers onUpgrade, which runs update() once for each version from
         * the old one up to this one minus one.
         */
        private static final int DATABASE_VERSION = 184;

        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * One index for lookups by type, wall owner and post id, which is how every like join here
         * filters.
         */
        public static void createWallLikeIndex(SQLiteDatabase db) {
            db.execSQL("create index index_wall_like on wall_like (type, wall_owner_id, post_id)");
        }

        /**
         * date holds whole hours and is indexed for the range delete in cleanAdEvents.
         */
        public final void createAdEventsTable(SQLiteDatabase db) {
            db.execSQL("create table ad_events(type integer,ads_id1 integer,ads_id2 integer,date integer)");
            db.execSQL("create index AdEventsIndex1 on ad_events(type,ads_id1,ads_id2);");
            db.execSQL("create index AdEventsIndex2 on ad_events(date);");
        }

        /**
         * The album index lists owner before album and is forced by name in fetchPhotos.
         */
        public final void createAlbumPhotoTable(SQLiteDatabase db) {
            db.execSQL("create table albumphoto(_id integer primary key, album_id integer, album_owner_id integer, photo_id integer, photo_owner_id integer );");
            db.execSQL("create index index_albumphoto_1 on albumphoto(album_owner_id, album_id);");
        }

        public final void createAlbumsIndex(SQLiteDatabase db) {
            db.execSQL("create index index_albums on albums(owner_id)");
        }

        public final void createAttachmentsIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_attachments_1 on attachments(content_type, content_id);");
        }

        public final void createAttachmentsTable(SQLiteDatabase db) {
            db.execSQL("create table attachments(_id integer primary key, content_type integer, content_id integer, type text, photo_id integer, posted_photo_id integer, audio_id integer, video_id integer, video_owner_id integer, video_access_key text, poll_id integer, poll_owner_id integer, note_id integer, link_url text, link_title text, link_desc text, link_img text, graffiti_id integer, graffiti_owner_id integer, graffiti_src text, graffiti_src_big text, geo_type text, geo_lat text, geo_lon text, doc_id integer, page_title text, page_id integer, page_group_id integer, message blob );");
        }

        public final void createAudioAlbumsTable(SQLiteDatabase db) {
            db.execSQL("create table audio_albums(_id integer primary key, album_id integer, owner_id integer, photo text, title text );");
        }

        /**
         * The index covers only audio_id; owner filters are applied to the rows it finds.
         */
        public final void createAudioCacheTable(SQLiteDatabase db) {
            db.execSQL("create table audio_cache(_id integer primary key, audio_id integer, owner_id integer, status integer, position integer );");
            db.execSQL("create index index_audio_cache on audio_cache(audio_id);");
        }

        public void createAudioInListIndex(SQLiteDatabase db) {
            db.execSQL("create index index_audio_in_list on audio_in_list(list_owner_id)");
        }

        public final void createAudioInListTable(SQLiteDatabase db) {
            db.execSQL("create table audio_in_list(_id integer primary key,list_id integer,list_owner_id integer,audio_id integer)");
            createAudioInListIndex(db);
        }

        public final void createAudioIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_audio_1 on audio(audio_id);");
        }

        public final void createAudioTable(SQLiteDatabase db) {
            db.execSQL("create table audio(_id integer primary key, audio_id integer, owner_id integer, artist text, title text, duration integer, url text, genre_id integer, thumb1 text, lyrics_id integer );");
        }

        public final void createChatMembersTable(SQLiteDatabase db) {
            db.execSQL("create table chat_members(_id integer primary key, chat_id integer, user_id integer );");
            db.execSQL("create index index_chat_members on chat_members(chat_id);");
        }

        public final void createChatTable(SQLiteDatabase db) {
            // group_id defaults to 0, so chats created without a group belong to group 0.
            db.execSQL("create table chat(_id integer primary key, chat_id integer, account_id integer, group_id integer not null default 0, title text, photo_100 text, unread_count integer );");
        }

        public void createCommentsIndex(SQLiteDatabase db) {
            db.execSQL("create index INDEX_COMMENTS on comments(content_id)");
        }

        public final void createCommentsTable(SQLiteDatabase db) {
            db.execSQL("create table comments(_id integer primary key, comment_id integer, date integer, from_id integer, message text, content_type integer, content_owner_id integer, content_id integer, reply_to_cid integer, reply_to_uid integer, like_count integer );");
            createCommentsIndex(db);
        }

        public final void createDocsTable(SQLiteDatabase db) {
            db.execSQL("create table docs(_id integer primary key, doc_id integer, owner_id integer, title text, size integer, url text, ext text, thumb text, thumb_s text, title_lower text )");
            db.execSQL("create index index_doc_owner on docs(owner_id)");
        }

        public final void createFaveGroupsTable(SQLiteDatabase db) {
            db.execSQL("create table fave_groups(_id integer primary key, account_id integer, group_id integer );");
        }

        public final void createFaveLinksTable(SQLiteDatabase db) {
            db.execSQL("create table fave_links(_id integer primary key, account_id integer, url text, title text, description text, image_src text, link_id text );");
        }

        public final void createFavePostsTable(SQLiteDatabase db) {
            db.execSQL("create table fave_posts(_id integer primary key, account_id integer, post_id integer, owner_id integer );");
        }

        public final void createFaveUsersTable(SQLiteDatabase db) {
            db.execSQL("create table fave_users(_id integer primary key, account_id integer, user_id integer );");
        }

        public void createFriendsIndex(SQLiteDatabase db) {
            db.execSQL("create index index_friends on friends(owner_id)");
        }

        public final void createGraffitiTable(SQLiteDatabase db) {
            db.execSQL("create table graffiti(_id integer primary key, owner_id integer, src text, src_big text );");
        }

        public final void createGroupTable(SQLiteDatabase db) {
            db.execSQL("create table [groups] (_id integer primary key, name text, name_lower text, photo text, photo_medium text, photo_big text, is_closed integer, description text, wiki text, can_see_all_posts integer default 1, fixed_post integer, members_count integer, type integer, start_date integer, status text, photos integer, albums integer, topics integer, videos integer, audios integer, docs integer, posts integer, podcasts integer, can_message integer, market_enabled integer, market_contact_id integer, market_wiki_id integer, market_wiki_title text, cover_400 text, cover_800 text, verified integer );");
        }

        public final void createGroupTopicsTable(SQLiteDatabase db) {
            db.execSQL("create table group_topics(_id integer primary key, group_id integer, title text, created integer, created_by text, updated integer, updated_by text, is_closed integer, is_fixed integer, title_lower text, comments integer );");
            db.execSQL("create index index_group_topic_group_id on group_topics(group_id);");
        }

        /**
         * IF NOT EXISTS lets an upgrade step run this even on a file where the index was already
         * built.
         */
        public void createIndexMessages2(SQLiteDatabase db) {
            db.execSQL("create index IF NOT EXISTS index_messages_2 on messages(chat_id,account_id,group_id,message_id)");
        }

        public void createIndexNewsFriend(SQLiteDatabase db) {
            db.execSQL("create index IF NOT EXISTS index_news_friend on news_friend(news_id)");
        }

        public void createIndexNewsPhoto(SQLiteDatabase db) {
            db.execSQL("create index IF NOT EXISTS index_news_photo on news_photo(news_id)");
        }

        public void createIndexNewsPhotoTag(SQLiteDatabase db) {
            db.execSQL("create index IF NOT EXISTS index_news_phototag on news_phototags(news_id)");
        }

        public void createIndexUserGroup(SQLiteDatabase db) {
            db.execSQL("create index IF NOT EXISTS index_user_group on user_group(user_id)");
        }

        public final void createMessagesIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_messages_1 on messages(account_id, group_id, message_id);");
        }

        /**
         * group_id is NOT NULL with default 0; doesMessageExist looks only at group 0.
         */
        public final void createMessagesTable(SQLiteDatabase db) {
            db.execSQL("create table messages(_id integer primary key, message_id integer, account_id integer, group_id integer not null default 0, date integer, uid integer, title text, body text, read_state integer, chat_id integer, is_out integer, have_attachments integer, important integer, update_time integer, [action] integer, action_mid integer, attachments blob, cmid integer, action_text text );");
        }

        public final void createNewsTable(SQLiteDatabase db) {
            db.execSQL("create table news(_id integer primary key, account_id integer, type text, source_id integer, from_id integer, date integer, post_id integer, copy_owner_id integer, copy_post_id integer, copy_text text, text text, signer_id integer, like_count integer, user_like integer, comment_count integer, comment_can_post integer, is_comments integer not null default 0, comments text, reposts_count integer, views integer, ads_title text, ads_id1 integer, ads_id2 integer, ad_data text, ad_data_impression text, age_restriction text, statistics blob, track_code text, advertiser_info_url text, attachments blob, user_reposted integer, copyright_link text, copyright_name text );");
        }

        public final void createPhotoIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_photo_1 on photos(photo_id);");
        }

        public final void createPhotosTable(SQLiteDatabase db) {
            db.execSQL("create table photos(_id integer primary key, photo_id integer, owner_id integer, album_id integer, src text, phototext text, created integer, src_big text, src_xbig text, src_xxbig text, src_xxxbig text, src_small text, like_count integer, width integer, height integer, lat text, lon text, comments_count integer);");
        }

        public final void createPollTable(SQLiteDatabase db) {
            db.execSQL("create table poll(_id integer primary key, account_id integer, poll_id integer, owner_id integer, answers text, created integer, question text, votes integer, anonymous integer );");
        }

        public final void createUserGroupTable(SQLiteDatabase db) {
            db.execSQL("create table user_group(_id integer primary key, user_id integer, group_id integer, admin_level integer );");
            createIndexUserGroup(db);
        }

        public final void createUsersTable(SQLiteDatabase db) {
            // first_name and last_name are NOT NULL, which makes createUser fail for users missing
            // either.
            db.execSQL("create table users(_id integer primary key, is_full integer not null, first_name text not null, last_name text not null, nickname text, photo text, photo_medium text, photo_medium_rec text, photo_big text, photo_200 text, photo_400_orig text, domain text, sex integer, birthdate text, city integer, country integer, rate integer, mobile_phone text, home_phone text, university integer, university_name text, faculty integer, faculty_name text, first_name_lower text, last_name_lower text, nickname_lower text, online integer, online_mobile integer, graduation integer, status text, relation integer, last_seen integer, albums integer, photos integer, videos integer, audios integer, notes integer, friends integer, user_photos integer, user_videos integer, [groups] integer, followers integer, online_friends integer, mutual_friends integer, gifts integer, posts integer, crop_photo_rect_x1 real, crop_photo_rect_x2 real, crop_photo_rect_y1 real, crop_photo_rect_y2 real, cover_400 text, cover_960 text, verified integer );");
        }

        public final void createVideoCacheTable(SQLiteDatabase db) {
            db.execSQL("create table video_cache(_id integer primary key, video_id integer, owner_id integer, access_key text, status integer );");
            db.execSQL("create index index_video_cache on video_cache(video_id,owner_id);");
        }

        public final void createVideoInAlbumTable(SQLiteDatabase db) {
            db.execSQL("create table video_in_album(_id integer primary key, album_id integer, album_owner_id integer, video_id integer, video_owner_id integer );");
            db.execSQL("create index index_video_in_album on video_in_album(album_id,album_owner_id);");
        }

        public final void createVideoIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_video_1 on video(video_id, owner_id);");
        }

        public final void createVideoTable(SQLiteDatabase db) {
            db.execSQL("create table video(_id integer primary key, video_id integer, owner_id integer, title text, description text, duration integer, link text, image text, image_big text, date integer, player_url text, video_url text, views integer, likes_count integer, platform text);");
        }

        public final void createWallIndex1(SQLiteDatabase db) {
            db.execSQL("create index index_wall_1 on wall(to_id)");
        }

        public final void createWallIndex2(SQLiteDatabase db) {
            db.execSQL("create index index_wall_2 on wall(to_id,post_id)");
        }

        public final void createWallLikeTable(SQLiteDatabase db) {
            // like and type are NOT NULL, so every like row names its kind explicitly.
            db.execSQL("create table wall_like(_id integer primary key, wall_owner_id integer not null, post_id integer not null, account_id integer not null, [like] integer not null, reposted integer, type integer not null );");
            createWallLikeIndex(db);
        }

        /**
         * index_wall_1 is created here and forced by name in fetchFavePosts, so it must keep this
         * name.
         */
        public final void createWallTable(SQLiteDatabase db) {
            db.execSQL("create table wall(_id integer primary key, post_id integer, to_id integer, from_id integer, date integer, text text, comments_count integer, likes_count integer, signer_id integer, copy_owner_id integer, copy_post_id integer, copy_text text, reposts_count integer, post_type integer, views integer, is_pinned integer, copyright_link text, attachments blob, copyright_name text, created_by integer );");
            createWallIndex1(db);
            createWallIndex2(db);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            DataHelper.setPragmaSync(db);
            super.onConfigure(db);
        }

        /**
         * Builds the whole current schema on a new file. recreateAll reuses it after dropping
         * tables, so every table created here also needs an entry in recreateAll's drop list.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createUsersTable(db);
            createNewsTable(db);
            db.execSQL("create table friends(_id integer primary key, owner_id integer, friend_id integer);");
            createFriendsIndex(db);
            createPhotosTable(db);
            createPhotoIndex1(db);
            db.execSQL("create table news_photo(_id integer primary key, news_id integer, photo_id integer,photo_owner_id integer);");
            createIndexNewsPhoto(db);
            db.execSQL("create table news_phototags(_id integer primary key, news_id integer, photo_id integer,photo_owner_id integer);");
            createIndexNewsPhotoTag(db);
            db.execSQL("create table news_friend(_id integer primary key, news_id integer, user_id integer);");
            createIndexNewsFriend(db);
            db.execSQL("create table news_note(_id integer primary key, news_id integer, note_id integer);");
            createMessagesTable(db);
            createCommentsTable(db);
            db.execSQL("create table albums(_id integer primary key, album_id integer, thumb_id integer, owner_id integer, title text, description text, created integer, updated integer, size integer, privacy_str text, privacy_comments text, thumb_src text);");
            createAlbumsIndex(db);
            db.execSQL("create table notes(_id integer primary key, comments integer, comments_read integer, title text, text text, date integer, from_id integer );");
            db.execSQL("create table cities(_id integer primary key, name text );");
            db.execSQL("create table countries(_id integer primary key, name text );");
            createAudioTable(db);
            createWallTable(db);
            createGraffitiTable(db);
            createGroupTable(db);
            createUserGroupTable(db);
            createVideoTable(db);
            createWallLikeTable(db);
            createChatMembersTable(db);
            createChatTable(db);
            createAttachmentsTable(db);
            createPollTable(db);
            createGroupTopicsTable(db);
            createAttachmentsIndex1(db);
            createAudioIndex1(db);
            createVideoIndex1(db);
            createMessagesIndex1(db);
            createIndexMessages2(db);
            createFaveUsersTable(db);
            createFaveLinksTable(db);
            createFavePostsTable(db);
            createDocsTable(db);
            createAlbumPhotoTable(db);
            createAudioCacheTable(db);
            createVideoInAlbumTable(db);
            createVideoCacheTable(db);
            createAudioAlbumsTable(db);
            createAudioInListTable(db);
            createAdEventsTable(db);
            createFaveGroupsTable(db);
        }

        /**
         * Files older than version 154 are rebuilt from scratch, losing cached data. Newer ones
         * are migrated one step per version through update(), and any SQLiteException rebuilds
         * everything instead. Example: from 180 to 184 the steps for 180, 181, 182 and 183 run,
         * adding advertiser_info_url, cmid, the albums index and thumb1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Kate.DataHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);
            if (oldVersion < 154) {
                recreateAll(db);
                return;
            }
            // oldVersion advances only after its step succeeds, so each step runs exactly once
            // during an upgrade.
            while (oldVersion < newVersion) {
                try {
                    update(db, oldVersion);
                    oldVersion++;
                } catch (SQLiteException e) {
                    // After the rebuild the schema is already current, so returning stops any
                    // further steps from running against it.
                    recreateAll(db);
                    Helper.reportError(e);
                    e.printStackTrace();
                    return;
                }
            }
        }

        /**
         * Drops every table created by onCreate and builds the schema again. SQLite drops a
         * table's indexes with it, so the index creators in onCreate do not collide.
         */
        public final void recreateAll(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS news");
            db.execSQL("DROP TABLE IF EXISTS friends");
            db.execSQL("DROP TABLE IF EXISTS photos");
            db.execSQL("DROP TABLE IF EXISTS news_photo");
            db.execSQL("DROP TABLE IF EXISTS news_phototags");
            db.execSQL("DROP TABLE IF EXISTS news_friend");
            db.execSQL("DROP TABLE IF EXISTS news_note");
            db.execSQL("DROP TABLE IF EXISTS messages");
            db.execSQL("DROP TABLE IF EXISTS comments");
            db.execSQL("DROP TABLE IF EXISTS albums");
            db.execSQL("DROP TABLE IF EXISTS notes");
            db.execSQL("DROP TABLE IF EXISTS cities");
            db.execSQL("DROP TABLE IF EXISTS countries");
            db.execSQL("DROP TABLE IF EXISTS audio");
            db.execSQL("DROP TABLE IF EXISTS wall");
            db.execSQL("DROP TABLE IF EXISTS graffiti");
            db.execSQL("DROP TABLE IF EXISTS [groups]");
            db.execSQL("DROP TABLE IF EXISTS user_group");
            db.execSQL("DROP TABLE IF EXISTS video");
            db.execSQL("DROP TABLE IF EXISTS wall_like");
            db.execSQL("DROP TABLE IF EXISTS attachments");
            db.execSQL("DROP TABLE IF EXISTS poll");
            db.execSQL("DROP TABLE IF EXISTS chat");
            db.execSQL("DROP TABLE IF EXISTS group_topics");
            db.execSQL("DROP TABLE IF EXISTS chat_members");
            db.execSQL("DROP TABLE IF EXISTS fave_users");
            db.execSQL("DROP TABLE IF EXISTS fave_links");
            db.execSQL("DROP TABLE IF EXISTS fave_posts");
            db.execSQL("DROP TABLE IF EXISTS docs");
            db.execSQL("DROP TABLE IF EXISTS albumphoto");
            db.execSQL("DROP TABLE IF EXISTS audio_cache");
            db.execSQL("DROP TABLE IF EXISTS video_in_album");
            db.execSQL("DROP TABLE IF EXISTS video_cache");
            db.execSQL("DROP TABLE IF EXISTS audio_albums");
            db.execSQL("DROP TABLE IF EXISTS audio_in_list");
            db.execSQL("DROP TABLE IF EXISTS ad_events");
            db.execSQL("DROP TABLE IF EXISTS fave_groups");
            onCreate(db);
        }

        /**
         * Calls setWriteAheadLoggingEnabled directly.
         */
        public void setWriteAheadLoggingEnabledWithReflection(boolean flag) {
            setWriteAheadLoggingEnabled(flag);
        }

        /**
         * Applies the change that takes a file from the given version to the next. Each branch
         * matches exactly one version, and versions without a branch, such as 172 and 173, need no
         * change. A new schema change goes in a branch for the current DATABASE_VERSION, which is
         * then raised by one, and onCreate must be changed to produce the same result.
         */
        public final void update(SQLiteDatabase db, int version) {
            if (version == 154) {
                db.execSQL("ALTER TABLE news ADD ads_title text");
                db.execSQL("ALTER TABLE news ADD ads_id1 integer");
                db.execSQL("ALTER TABLE news ADD ads_id2 integer");
                db.execSQL("ALTER TABLE news ADD ad_data text");
                db.execSQL("ALTER TABLE news ADD ad_data_impression text");
                db.execSQL("ALTER TABLE news ADD age_restriction text");
                db.execSQL("ALTER TABLE news ADD statistics blob");
                db.execSQL("ALTER TABLE news ADD track_code text");
            }
            // Version 155 adds the ad_events table with its indexes.
            if (version == 155) {
                createAdEventsTable(db);
            }
            if (version == 156) {
                db.execSQL("ALTER TABLE news ADD attachments blob");
            }
            if (version == 157) {
                db.execSQL("ALTER TABLE photos ADD lat text");
                db.execSQL("ALTER TABLE photos ADD lon text");
            }
            if (version == 158) {
                createFaveGroupsTable(db);
            }
            if (version == 159) {
                db.execSQL("ALTER TABLE [groups] ADD podcasts integer");
            }
            if (version == 160) {
                db.execSQL("ALTER TABLE albums ADD privacy_comments text");
            }
            if (version == 161) {
                db.execSQL("ALTER TABLE news ADD copyright_link text");
                db.execSQL("ALTER TABLE news ADD copyright_name text");
                db.execSQL("ALTER TABLE wall ADD copyright_link text");
                db.execSQL("ALTER TABLE wall ADD copyright_name text");
            }
            if (version == 162) {
                db.execSQL("ALTER TABLE video ADD platform text");
            }
            // Version 163 adds the to_id index that fetchFavePosts forces by name.
            if (version == 163) {
                createWallIndex1(db);
            }
            if (version == 164) {
                db.execSQL("ALTER TABLE wall ADD attachments blob");
            }
            if (version == 165) {
                db.execSQL("ALTER TABLE audio_albums ADD photo text");
            }
            if (version == 166) {
                db.execSQL("ALTER TABLE messages ADD attachments blob");
            }
            if (version == 167) {
                db.execSQL("ALTER TABLE wall ADD created_by integer");
            }
            if (version == 168) {
                createCommentsIndex(db);
            }
            if (version == 169) {
                createFriendsIndex(db);
            }
            if (version == 170) {
                createAudioInListIndex(db);
            }
            if (version == 171) {
                createWallLikeIndex(db);
            }
            if (version == 174) {
                createIndexNewsPhoto(db);
                createIndexMessages2(db);
            }
            if (version == 175) {
                createIndexNewsPhotoTag(db);
                createIndexNewsFriend(db);
            }
            if (version == 176) {
                createIndexUserGroup(db);
            }
            if (version == 177) {
                createWallIndex2(db);
            }
            if (version == 178) {
                db.execSQL("ALTER TABLE video_cache ADD access_key text");
            }
            if (version == 179) {
                db.execSQL("ALTER TABLE users ADD cover_400 text");
                db.execSQL("ALTER TABLE users ADD cover_960 text");
            }
            if (version == 180) {
                db.execSQL("ALTER TABLE news ADD advertiser_info_url text");
            }
            if (version == 181) {
                db.execSQL("ALTER TABLE messages ADD cmid integer");
            }
            if (version == 182) {
                createAlbumsIndex(db);
            }
            if (version == 183) {
                db.execSQL("ALTER TABLE audio ADD thumb1 text");
            }
        }
    }
}
