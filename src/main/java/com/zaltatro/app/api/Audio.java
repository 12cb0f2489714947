/*
 * Parses one audio item from JSON. lyrics_id doubles as a flag: parse sets it to 1 when has_lyrics
 * is true, setPodcast negates it or sets it to -1, and isPodcast treats any negative value as a
 * podcast.
 */
package com.zaltatro.app.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Audio implements Serializable {
	private static final long serialVersionUID = 1L;
	public long aid;
	public long owner_id;
	public String artist;
	public String title;
	public long duration;
	public String thumb1;
	public String url;
	public Long lyrics_id;
	public int track_genre_id;
	public String access_key;
	public String transcript = null;
	
	public static Audio parse(JSONObject obj) throws JSONException {
		Audio aud = new Audio();
		
		// Both ids are read as strings and parsed, so a missing key throws JSONException and
		// non-numeric text throws NumberFormatException.
		aud.aid = Long.parseLong(obj.getString("id"));
		aud.owner_id = Long.parseLong(obj.getString("owner_id"));
		aud.artist = Api.unescape(obj.optString("artist"));
		aud.title = Api.unescape(obj.optString("title"));
		aud.duration = obj.optLong("duration");
		// url is null when absent, unlike the other strings, which default to "".
		aud.url = obj.optString("url", null);
		if (obj.optBoolean("has_lyrics")) aud.lyrics_id = Long.valueOf(1);
		aud.track_genre_id = obj.optInt("track_genre_id");
		aud.access_key = obj.optString("access_key");
		JSONObject thumb_obj = obj.optJSONObject("thumb");
		if (thumb_obj != null) {
			aud.thumb1 = thumb_obj.optString("photo_68");
		}
		return aud;
	}
	
	// a negative lyrics_id marks a podcast episode
	public boolean isPodcast() {
		return lyrics_id != null && lyrics_id < 0;
	}
	
	/**
	 * Each call flips the sign of an existing value: 1 becomes -1, but a second call turns -1 back
	 * into 1, and isPodcast then returns false.
	 */
	public void setPodcast() {
		if (lyrics_id != null) {
			lyrics_id *= -1;
		}
		else {
			lyrics_id = -1L;
		}
	}
}
