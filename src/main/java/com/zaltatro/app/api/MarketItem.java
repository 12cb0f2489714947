/*
 * Builds a MarketItem from a market item JSON object, reading the nested likes, price, category,
 * photos and album ids only when their keys are present.
 */
package com.zaltatro.app.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public long id;
	public long owner_id;
	public String title;
	public String description;
	public double price_amount;
	public String price_text;
	public String thumb_photo;
	/**
	 * These are boxed, so both stay null when the JSON has no likes object, unlike category_id,
	 * which defaults to 0.
	 */
	public Long like_count;
	public Boolean user_likes;
	public long category_id;
	public ArrayList<Photo> photos;
	public boolean can_comment;
	public ArrayList<Long> albums_ids;
	
	/**
	 * Only id is required; photos and albums_ids are always non-null lists, empty when their keys
	 * are absent.
	 */
	public static MarketItem parse(JSONObject object) throws JSONException {
		MarketItem item = new MarketItem();
		item.title = object.optString("title");
		item.description = object.optString("description");
		item.thumb_photo = object.optString("thumb_photo");
		item.id = object.getLong("id");
		item.owner_id = object.optLong("owner_id");
		item.photos = new ArrayList<Photo>();
		if(object.has("photos")) {
			JSONArray photos = object.getJSONArray("photos");
			for ( int i = 0 ; i < photos.length(); i++){
				item.photos.add(Photo.parse(photos.getJSONObject(i)));
			}
		}
		if(object.has("likes")) {
			JSONObject likes = object.getJSONObject("likes");
			item.like_count = likes.optLong("count");
			// user_likes is true only for the value 1; a missing field reads as 0 and gives false.
			item.user_likes = likes.optLong("user_likes") == 1;
		}
		if(object.has("price")) {
			item.price_text = object.getJSONObject("price").optString("text");
			// A price object without amount gives NaN from optDouble, while a missing price object
			// leaves 0.0.
			item.price_amount = object.getJSONObject("price").optDouble("amount");
		}
		
		if (object.has("category")) {
			item.category_id = object.getJSONObject("category").optLong("id");
		}
		
		item.can_comment = object.optInt("can_comment") == 1;
		item.albums_ids = new ArrayList<Long>();
		if (object.has("albums_ids")) {
			JSONArray ids = object.getJSONArray("albums_ids");
			for (int i=0; i < ids.length(); i++ ) {
				item.albums_ids.add(ids.optLong(i));
			}
		}
		return item;
	}
	/**
	 * Returns a raw list of MarketItem in array order, or an empty list for a null array.
	 */
	public static ArrayList parseItems(JSONArray array) throws JSONException{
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
