package com.zaltatro.app.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.api.WallMessage;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DataHelper {
	public OpenHelper mDbHelper;
	public final Context mCtx;
	
	/**
	 * Every other method dereferences mDbHelper, which is assigned only here, so open() must be
	 * called first.
	 */
	public void open() {
		mDbHelper = new OpenHelper(mCtx);
		mDbHelper.setWriteAheadLoggingEnabledWithReflection(true);
	}

	public ArrayList<Photo> getPhotos(Cursor cursor){
        ArrayList<Photo> photos=new ArrayList<>();
        try{
            // album_id, like, like_count and comments_count may be absent from the cursor, so
            // their indexes are checked for -1; the other columns are required.
            final int albumColumnIndex=cursor.getColumnIndex("album_id");
            while(cursor.moveToNext()){
                Photo p=new Photo();
                String pidStr=cursor.getString(cursor.getColumnIndex("photo_id"));
                if(pidStr!=null && !pidStr.isEmpty()){
                    // A null or empty photo_id leaves pid at its default.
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
            // The cursor is closed here even on failure, so callers must not reuse it.
            cursor.close();
        }
        return photos;
    }
	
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
		// The caller owns the returned cursor and must close it.
		return cur;
	}
	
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
		// Integer division truncates: 5,399,999 ms gives 1 and 7,200,000 ms gives 2.
		return (millis / 1000 / 60 / 60);
	}

	public long getLastNewsDate(long aid){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// MAX without GROUP BY returns one row, holding NULL when no news rows match.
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

	public long getLastNewsDate2(long aid, int is_comments){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Returns the date of the row with the lowest _id, not the latest date; 0 when nothing
		// matches.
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
	
	public boolean isModerInGroup(Long user_id, long group_id){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur=null;
		boolean exist=false;
		try{
			// user_id is unboxed for Long.toString, so a null user_id throws NullPointerException.
			// Levels 1 to 3 match here, 2 to 3 in isAdminOrEditorInGroup and only 3 in
			// isAdminInGroup, so each narrower check implies the wider ones.
			cur=db.query("user_group", new String[]{"_id"},"group_id=? AND user_id=? AND admin_level in (1,2,3)",new String[]{Long.toString(group_id), Long.toString(user_id)},null,null,null);
			exist=cur.getCount()!=0;
		}finally{
			if(cur!=null) cur.close();
		}
		return exist;
	}
	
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
	
	public void recreateChatMembers(Long chat_id, ArrayList members){
		// Unlike the other recreate methods, no transaction wraps these two steps.
		deleteChatMembers(chat_id);
		createChatMembers(chat_id, members);
	}
	
	public void recreateComments(ArrayList<Comment> cmts, long type, int parent_post_id, long owner_id, long local_uid){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		// Deletion and reinsertion share one transaction; if anything throws, endTransaction runs
		// without setTransactionSuccessful and this connection's writes roll back.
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


	public void recreateWallPosts(long uid, ArrayList<WallMessage> posts,
			long local_uid) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		// Old posts for uid are dropped before the new list is written, inside the same
		// transaction.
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
	
	public byte[] serialize(Serializable obj) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ObjectOutputStream o = new ObjectOutputStream(b);
			o.writeObject(obj);
			return b.toByteArray();
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
			// null signals failure, so callers must check for it.
			return null;
		}
	}
	// Replaces forwarded messages nested deeper than the limit with a placeholder
	public final void limitAttachmentsDepth(Message m, int limit){
		try{
			// A null message, including a null a.message reached by recursion, ends that branch.
			if(m==null || m.attachments==null)
				return;
			// With limit L, L levels of nested forwards survive: limit 2 keeps depths 1 and 2 and
			// replaces every forwarded message at depth 3 with the placeholder.
			for(Attachment a:m.attachments){
				if("message".equals(a.type)){
					if(limit>0){
						limitAttachmentsDepth(a.message, limit-1);
					} else{
						a.message=new Message();
						a.message.body="[Превышена глубина вложенности]";
						// Only a sampled share of truncations is reported, not every one.
						if(System.nanoTime()%100<2){
							Helper.reportStats("","attDepth", null);
						}
					}
				}
			}
		}catch(Throwable e){
			// Errors are swallowed, so truncation may stop partway through the tree.
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	public int getDownloadVideoStatus(long vid, long oid){
		// -1 means no cache row exists for this video.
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
	public HashMap<String, Integer> getDownloadVideoStates() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("select video_id, owner_id, status from video_cache;", null);
		HashMap<String,Integer> states=new HashMap<String, Integer>();
		while(cur.moveToNext()){
			// Key is owner_id then video_id, e.g. owner 5 and video 42 give "5_42".
			states.put(cur.getLong(1)+"_"+cur.getLong(0), cur.getInt(2));
		}
		cur.close();
		return states;
	}

	public int getDownloadStatus(long aid, long oid){
		// -1 means no cache row exists for this audio.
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
	public HashMap<String, Integer> getDownloadStates() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("select audio_id, status, owner_id from audio_cache;", null);
		HashMap<String,Integer> states=new HashMap<String, Integer>();
		while(cur.moveToNext()){
			// Columns come back as audio_id, status, owner_id, so the indexes differ from the
			// video query, but the key format is the same "owner_id_audio_id".
			states.put(cur.getLong(2)+"_"+cur.getLong(0), cur.getInt(1));
		}
		cur.close();
		return states;
	}

	public ArrayList<Audio> getDownloads(){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// The left join keeps cache entries that have no audio row, with null metadata; the
		// highest position comes first.
		Cursor cur = db.rawQuery("SELECT ac.audio_id AS audio_id, ac.owner_id AS owner_id, a.artist AS artist, a.duration AS duration, a.title AS title, a.url AS url, a.lyrics_id AS lyrics_id, a.genre_id AS genre_id, a.thumb1 AS thumb1 FROM audio_cache AS ac LEFT JOIN audio AS a ON ac.audio_id = a.audio_id AND ac.owner_id = a.owner_id ORDER BY ac.position DESC", null);
		ArrayList<Audio> res=audioCursorToArray(cur);
		cur.close();
		return res;
	}

	public ArrayList<Video> getVideoDownloads(){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("select vc.video_id as video_id, vc.owner_id as owner_id, v.title as title, v.duration as duration, v.image as image, v.image_big as image_big, v.player_url as player_url, v.description as description from video_cache as vc left join video as v on vc.video_id=v.video_id AND vc.owner_id=v.owner_id ORDER BY vc._id DESC", null);
		ArrayList<Video> res=cursorToVideoArray(cur);
		cur.close();
		return res;
	}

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
	
	public Video getFirstVideoCacheJob(int status) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// The oldest job by _id among those with the given status.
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
	public Audio getFirstAudioCacheJob(int status) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// The job with the lowest position among those with the given status.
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
			// Title, artist and lyrics_id are filled from the audio table only when a row exists
			// there.
			Audio a1=fetchAudio(a.aid, a.owner_id);
			if(a1!=null){
				a.lyrics_id=a1.lyrics_id;
				a.title=a1.title;
				a.artist=a1.artist;
			}
		}
		return a;
	}
	public String getFullMentionForBot(long uid){
		// uid is negated to get the group id: uid -123 gives "@club123", with " (name)" added only
		// when the group is stored locally.
		long gid=-1L*uid;
		String mention="@club"+gid;
		Group group=fetchGroup(gid);
		if(group!=null){
			mention=mention+" ("+group.name+")";
		}
		return mention;
	}
	
	public long getNextAudioCachePos() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = null;
		try {
			// MAX over audio_cache yields one row even when the table is empty.
			cur = db.rawQuery("select max(position) from audio_cache",
					null);
			if (cur.getCount() == 0) {
				return 0;
			}
			cur.moveToFirst();
			long pos = cur.getLong(0);
			// The next job position is one past the current highest.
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
	
	public long getRowCount(String table){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.rawQuery("SELECT count(*) FROM "+table, null);
		cur.moveToFirst();
		long res=cur.getLong(0);
		cur.close();
		// table is joined into the SQL text because a table name cannot be a bound parameter, so
		// it must be a valid table name.
		return res;
	}
	
	public ArrayList<Long> getUsersInMessages(long aid, long peerId){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Yields the negated chat_id for chat_ids between -2000000000 and 0, exclusive; -77
		// becomes 77. peerId is matched against the group_id column.
		Cursor cur = db.rawQuery("SELECT -chat_id FROM chat WHERE account_id=? AND group_id=? AND chat_id<0 AND chat_id>-2000000000", new String[]{
				Long.toString(aid), Long.toString(peerId)});
		ArrayList<Long> res=new ArrayList<Long>();
		if(cur==null) return res;
		while(cur.moveToNext())
			res.add(cur.getLong(0));
		cur.close();
		return res;
	}
	
	public void increaseUnreadCountInChat(long chat_id, long account_id, int count, long group_id){
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// A single UPDATE adds count in place; a negative count lowers unread_count.
		db.execSQL("UPDATE chat SET unread_count=unread_count+? WHERE chat_id=? AND account_id=? AND group_id=?", new String[]{
			Integer.toString(count), Long.toString(chat_id), Long.toString(account_id), Long.toString(group_id)});
	}
	
	public final int getSerializationLimit(){
		// API 19 and below gives 7, API 20 gives 11, APIs 21 to 25 give 17 and anything newer
		// gives 38.
		if(android.os.Build.VERSION.SDK_INT<=19)
			return 7;
		if(android.os.Build.VERSION.SDK_INT<=20)
			return 11;
		if(android.os.Build.VERSION.SDK_INT<=25)
			return 17;
		return 38;
	}
	
}
