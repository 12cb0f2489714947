/*
 * Flattens a category tree from JSON into a single list in depth-first pre-order, with each
 * category followed by all of its descendants.
 */
package com.zaltatro.app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketCategory {
	public long id;
	public String name;
	
	
	/**
	 * For example, {id 1, children [{id 2, children [{id 3}]}, {id 4}]} yields [1, 2, 3, 4]; the
	 * parent-child nesting is not kept.
	 */
	public static ArrayList parse(JSONObject object) throws JSONException{
		MarketCategory c = new MarketCategory();
		c.name = object.optString("name");
		c.id = object.getLong("id");
		ArrayList result = new ArrayList();
		result.add(c);
		ArrayList children = parseItems(object.optJSONArray("children"));
		result.addAll(children);
		return result;
	}
	/**
	 * A null array yields an empty list.
	 */
	public static ArrayList parseItems(JSONArray array) throws JSONException{
		ArrayList messages = new ArrayList();
		if (array != null) {
			int ArrCount = array.length();
			for (int i = 0; i < ArrCount; i++) {
				messages.addAll(parse((JSONObject) array.get(i)));
			}
		}
		return messages;
	}
}
