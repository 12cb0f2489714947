package com.zaltatro.app.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import com.zaltatro.app.Helper;
import com.zaltatro.app.api.Album;
import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.GroupTopic;
import com.zaltatro.app.api.Message;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DataHelper{
	public OpenHelper mDbHelper;
	
	public final String[] toArg(long id){
		return new String[]{Long.toString(id)};
	}

	/**
	 * Returns null for a null or empty list. The layout is a version byte, a one-byte count, then
	 * per item its type string and that type's fields in a fixed order that any reader must follow
	 * exactly.
	 */
	public final byte[] serializeAttachments(List<Attachment> attachments){
		if(attachments==null || attachments.isEmpty())
			return null;
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		try{
			DataOutputStream os=new DataOutputStream(buf);
			// format version
			os.writeByte(6);
			// writeByte keeps only the low 8 bits, so the count is only right for 0 to 255 items;
			// 300 items would be stored as 44.
			os.writeByte(attachments.size());
			for(Attachment att:attachments){
				// Types not matched below write only this type string and no fields.
				os.writeUTF(att.type);
				if(att.type.equals("photo")){
					os.writeLong(att.photo.pid);
					// owner_id is a string here and must parse as a long, or NumberFormatException
					// ends serialization.
					os.writeLong(Long.parseLong(att.photo.owner_id));
					// writeUTF throws NullPointerException on null, so optional strings fall back
					// to "". Fields written without a fallback must be non-null. Each string must
					// also encode to at most 65535 bytes.
					os.writeUTF(att.photo.access_key!=null ? att.photo.access_key : "");
					os.writeUTF(att.photo.src!=null ? att.photo.src : "");
					os.writeUTF(att.photo.src_big!=null ? att.photo.src_big : "");
					os.writeInt(att.photo.width);
					os.writeInt(att.photo.height);
				}else if(att.type.equals("link")){
					os.writeUTF(att.link.description!=null ? att.link.description : "");
					os.writeUTF(att.link.image_src!=null ? att.link.image_src : "");
					os.writeUTF(att.link.title!=null ? att.link.title : "");
					os.writeUTF(att.link.url);
					// The flag tells the reader whether photo fields follow. This nested photo has
					// no access_key, unlike a top-level photo.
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
					// A null lyrics_id is stored as -1.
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
					// Nested messages embed their own serialized bytes inline, with no length
					// prefix.
					limitAttachmentsDepth(att.message, getSerializationLimit());
					os.write(serialize(att.message));
				}else if(att.type.equals("wall")){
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
	 * Layout is version byte 1, a one-byte count (0 to 255), then each pair's first and second
	 * string. Any failure, including a null list, returns null.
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
	
	public void updateGroupWallCount(long gid, Integer posts){
		// A null count leaves the stored value unchanged.
		if(posts==null)
			return;
		ContentValues val=new ContentValues();
		val.put("posts", posts);
		mDbHelper.getWritableDatabase().update("groups", val, "_id= ?", toArg(gid));
	}

	public void updateGroupStatus(long gid, String status){
		ContentValues val=new ContentValues();
		val.put("status", status);
		mDbHelper.getWritableDatabase().update("groups", val, "_id= ?", toArg(gid));
	}
	
	public void setMessageReadState(ArrayList<Long> messageIds, boolean state, long chatId, long gid){
		// Builds the IN list from the ids; for example, [5, 7] becomes "(5,7)". The ids are longs,
		// so they are concatenated without bind arguments.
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
	
	public void setMessageImportant(long mid, boolean important, long chatId, long gid){
		ContentValues values=new ContentValues();
		values.put("important", important ? 1 : 0);
		mDbHelper.getWritableDatabase().update("messages", values, "message_id=? AND account_id=? AND group_id=?", new String[]{Long.toString(mid), Long.toString(chatId), Long.toString(gid)});
	}
	
	public void setMessagesReadState(long peer, long accountID, long gid){
		ContentValues values=new ContentValues();
		values.put("read_state", 1);
		// Only outgoing messages that are still unread are changed.
		mDbHelper.getWritableDatabase().update("messages", values, "chat_id=? AND account_id=? AND group_id=? AND read_state=0 AND is_out=1", new String[]{Long.toString(peer), Long.toString(accountID), Long.toString(gid)});
	}
	
	public void setUnreadCountInChat(long peer, long accountID, int unread, long gid){
		mDbHelper.getWritableDatabase().execSQL("UPDATE chat SET unread_count=? WHERE chat_id=? AND account_id=? AND group_id=?", new String[]{Integer.toString(unread), Long.toString(peer), Long.toString(accountID), Long.toString(gid)});
	}

	public boolean updateAudio(Audio audio){
		ContentValues values=new ContentValues();
		// A zero owner_id leaves the stored one alone. duration and genre_id below are always
		// overwritten.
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
		// True only when a row with this id and owner already existed.
		return mDbHelper.getWritableDatabase().update("audio", values, "audio_id=? AND owner_id=?", new String[]{Long.toString(audio.aid), Long.toString(audio.owner_id)})>0;
	}

	public void updateChatPhoto(long chatId, String link, long accountID){
		ContentValues values = new ContentValues();
		values.put("photo_100", link);
		// Unlike updateChat, this has no group_id filter, so it updates the chat for this account
		// in every group.
		mDbHelper.getWritableDatabase().update("chat", values, "chat_id=? AND account_id=?", new String[]{Long.toString(chatId), Long.toString(accountID)});
	}

	public void updateChatTitle(long chatId, String link, long accountID){
		ContentValues values = new ContentValues();
		values.put("title", link);
		mDbHelper.getWritableDatabase().update("chat", values, "chat_id=? AND account_id=?", new String[]{Long.toString(chatId), Long.toString(accountID)});
	}
	
	public boolean updateChat(Message msg, long peer, long accountID, long gid){
		ContentValues values=new ContentValues();
		values.put("title", msg.title);
		values.put("photo_100", msg.photo_100);
		values.put("unread_count", msg.unread_count);
		return mDbHelper.getWritableDatabase().update("chat", values, "chat_id=? AND account_id=? AND group_id=?", new String[]{Long.toString(peer), Long.toString(accountID), Long.toString(gid)})>0;
	}
	
	
	public void setAudioInCacheStatus(Long aid, long oid, int status){
		ContentValues values=new ContentValues();
		values.put("status", status);
		mDbHelper.getWritableDatabase().update("audio_cache", values, "audio_id=? AND owner_id=?", new String[]{Long.toString(aid), Long.toString(oid)});
	}
	
	public void setVideoInCacheStatus(long vid, long oid, int status){
		ContentValues values=new ContentValues();
		values.put("status", status);
		mDbHelper.getWritableDatabase().update("video_cache", values, "video_id=? AND owner_id=?", new String[]{Long.toString(vid), Long.toString(oid)});
	}
	
	public void updateCommentLikes(long cid, long postId, long toId, long post_type, Long like_count, boolean liked, long myId){
		ContentValues values=new ContentValues();
		SQLiteDatabase dbh=mDbHelper.getWritableDatabase();
		// A null like_count leaves the comment row untouched, but the like state below is still
		// recorded.
		if(like_count!=null){
			values.put("like_count", like_count);
			dbh.update("comments", values, "content_id=? AND content_type=? AND content_owner_id=? AND comment_id=?", new String[]{Long.toString(postId), Long.toString(post_type), Long.toString(toId), Long.toString(cid)});
		}
		int likeType=contentTypeToLikeType(post_type);
		// Content types that map to -1 record no like.
		if(likeType!=-1)
			createOrUpdateWallLike(toId, cid, myId, liked, likeType);
	}

	public void updateAlbum(Album album){
		ContentValues values=new ContentValues();
		values.put("title", album.title);
		values.put("description", album.description);
		if(album.privacy!=null) values.put("privacy_str", album.privacy.toString());
		if(album.comment_privacy!=null) values.put("privacy_comments", album.comment_privacy.toString());
		if(album.thumb_src!=null) values.put("thumb_src", album.thumb_src);
		mDbHelper.getWritableDatabase().update("albums", values, "album_id=?", toArg(album.aid));
	}

	public void updateDocTitle(long did, long oid, String title){
		ContentValues values=new ContentValues();
		values.put("title", title);
		mDbHelper.getWritableDatabase().update("docs", values, "doc_id=? AND owner_id=?", new String[]{Long.toString(did), Long.toString(oid)});
	}

	/**
	 * Only non-null fields overwrite stored values, so a partial Group keeps existing data.
	 * Counters are written only when full is true.
	 */
	public boolean updateGroup(Group g, boolean full){
		ContentValues values=new ContentValues();
		if(g.name!=null){
			values.put("name", g.name);
			// name_lower is kept in step with name.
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
		// True only when the group row already existed.
		return mDbHelper.getWritableDatabase().update("groups", values, "_id=?", toArg(g.gid))>0;
	}

	/**
	 * title must be non-null because of toLowerCase; all other fields are always overwritten.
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
}
