/*
 * Holds a market album's id, owner, title and optional cover photo, built from API JSON.
 */
package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketAlbum implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;
	public long owner_id;
	public String title;
	public Photo photo;
	
	/**
	 * Only id is required, and getLong throws JSONException when it is absent; title and owner_id
	 * default to empty and 0, and photo stays null unless the key exists.
	 */
	public static MarketAlbum parse(JSONObject object) throws JSONException{
		MarketAlbum album = new MarketAlbum();
		album.title = object.optString("title");
		album.id = object.getLong("id");
		album.owner_id = object.optLong("owner_id");
		if (object.has("photo")) {
			album.photo = Photo.parse(object.optJSONObject("photo"));
		}
		
		return album;
	}
	
	
	/**
	 * Returns a raw list of MarketAlbum in array order, or an empty list for a null array.
	 */
	public static ArrayList parseAlbums(JSONArray array) throws JSONException{
		ArrayList messages = new ArrayList();
		if (array != null) {
			int ArrCount = array.length();
			for (int i = 0; i < ArrCount; i++) {
				messages.add(parse((JSONObject) array.get(i)));
			}
		}
		return messages;
	}
}
