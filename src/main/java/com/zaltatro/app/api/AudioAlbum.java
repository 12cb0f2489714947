/*
 * Parses playlist JSON and builds two identifiers from it: an attachment string and a web link.
 * When the playlist carries an "original" object with nonzero ids, both instance methods use those
 * original ids and key instead of the playlist's own. The cover photo comes from photo.photo_135,
 * or else from the first thumbs entry.
 */
package com.zaltatro.app.api;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioAlbum {
	public String title;
	public String photo;
	public long album_id;
	public long owner_id;
	public String access_key;
	public long original_album_id;
	public long original_owner_id;
	public String original_access_key;
	
	public static AudioAlbum parse(JSONObject obj) throws JSONException {
		AudioAlbum playlist = new AudioAlbum();
		
		playlist.title = Api.unescape(obj.optString("title"));
		// "id" is required; getLong throws JSONException when it is missing.
		playlist.album_id = obj.getLong("id");
		playlist.owner_id = obj.optLong("owner_id");
		playlist.access_key = obj.optString("access_key");
		JSONObject original_obj = obj.optJSONObject("original");
		if (original_obj != null) {
			playlist.original_album_id = original_obj.optLong("playlist_id");
			playlist.original_owner_id = original_obj.optLong("owner_id");
			playlist.original_access_key = original_obj.optString("access_key");
		}
		
		JSONObject photo_obj = obj.optJSONObject("photo");
		if (photo_obj != null) {
			playlist.photo = photo_obj.optString("photo_135");
		}
		
		// The fallback runs when the photo object is missing or gives an empty photo_135.
		if (TextUtils.isEmpty(playlist.photo)) {
			JSONArray photos_arr = obj.optJSONArray("thumbs");
			if (photos_arr != null && photos_arr.length() > 0) {
				playlist.photo = photos_arr.getJSONObject(0).optString("photo_135");
			}
		}
		
		return playlist;
	}
	
	public static ArrayList<AudioAlbum> parseAlbums(JSONArray array) throws JSONException {
		ArrayList<AudioAlbum> playlists = new ArrayList<AudioAlbum>();
		
		if (array != null) {
			int len = array.length();
			for (int i = 0; i < len; i++) {
				// A non-object entry makes the cast throw, which fails the whole call rather than
				// skipping the entry.
				playlists.add(parse((JSONObject)array.get(i)));
			}
		}
		
		return playlists;
	}
	
	public static String getAttachmentString(long album_id, long owner_id, String access_key) {
		// For example, owner -10, album 7 and key "ab" give "audio_playlist-10_7_ab"; a null or
		// empty key leaves off the suffix.
		String str = "audio_playlist" + owner_id + "_" + album_id;
		if (access_key != null && !access_key.isEmpty()) {
			str += "_" + access_key;
		}
		return str;
	}
	
	public String getAttachmentString() {
		// Both original ids must be nonzero, or the playlist's own ids and key are used.
		if (original_album_id != 0 && original_owner_id != 0) {
			return getAttachmentString(original_album_id, original_owner_id, original_access_key);
		}
		return getAttachmentString(album_id, owner_id, access_key);
	}
	
	public static String getLink(long album_id, long owner_id, String access_key) {
		// Same ids as the attachment string, but the key follows a "/" instead of "_".
		String str = "https://social.example/?get=music" + owner_id + "_" + album_id;
		if (access_key != null && !access_key.isEmpty()) {
			str += "/" + access_key;
		}
		return str;
	}
	
	public String getLink() {
		if (original_album_id != 0 && original_owner_id != 0) {
			return getLink(original_album_id, original_owner_id, original_access_key);
		}
		return getLink(album_id, owner_id, access_key);
	}
}
