/*
 * Holds one signed-in account's tokens, display name, photo, push-registration state, hidden flag
 * and per-group tokens, and converts it to and from a JSON object. parse reads the same keys that
 * save writes, so a saved object parses back into an equal set of fields, including group_tokens,
 * which is stored as an array of {group_id, token} objects.
 */
package com.zaltatro.app.account;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
	public String access_token, access_token_likes, access_token_status, mid, user_name;
	public String profile_photo;
	public boolean push_registered = false;
	public boolean is_fcm = true;
	public boolean hidden = false;
	/**
	 * Keyed by group id, so a group_id repeated in the input keeps only the last token read.
	 */
	public final HashMap<Long, String> group_tokens = new HashMap<Long, String>();
	
	
	/**
	 * getString throws JSONException when "mid" or "access_token" is missing; the other string
	 * keys use optString and become "" when absent, not null.
	 */
	public static Account parse(JSONObject obj) throws JSONException {
		Account account = new Account();
		
		account.mid = obj.getString("mid");
		account.access_token = obj.getString("access_token");
		account.access_token_likes = obj.optString("access_token_likes");
		account.access_token_status = obj.optString("access_token_status");
		account.user_name = obj.optString("user_name");
		account.profile_photo = obj.optString("profile_photo");
		account.push_registered = obj.optBoolean("push_registered");
		// A missing key yields false here, not the field's initial value of true.
		account.is_fcm = obj.optBoolean("is_fcm");
		// Zero marks an account with no recorded registration time.
		account.push_register_date = obj.optLong("push_register_date", 0);
		account.hidden = obj.optBoolean("hidden");
		
		JSONArray tokens_array = obj.optJSONArray("group_tokens");
		if (tokens_array != null) {
			int len = tokens_array.length();
			for (int i = 0; i < len; i++) {
				JSONObject token_obj = tokens_array.getJSONObject(i);
				long group_id = token_obj.getLong("group_id");
				String token = token_obj.getString("token");
				account.group_tokens.put(group_id, token);
			}
		}
		
		return account;
	}
	
	public JSONObject save() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("mid", mid);
		obj.put("access_token", access_token);
		obj.put("access_token_likes", access_token_likes);
		obj.put("access_token_status", access_token_status);
		obj.put("user_name", user_name);
		obj.put("profile_photo", profile_photo);
		obj.put("push_registered", push_registered);
		obj.put("is_fcm", is_fcm);
		obj.put("push_register_date", push_register_date);
		obj.put("hidden", hidden);
		
		JSONArray tokens_array = new JSONArray();
		// HashMap iteration order is unspecified, so the array's element order can differ between
		// saves of the same map.
		Iterator<Map.Entry<Long, String>> it = group_tokens.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, String> entry = it.next();
			JSONObject token = new JSONObject();
			token.put("group_id", entry.getKey());
			token.put("token", entry.getValue());
			tokens_array.put(token);
		}
		
		obj.put("group_tokens", tokens_array);

		return obj;
	}
	
	@Override
	public String toString() {
		// Falls back to the numeric id string only when user_name is null; an empty name from
		// parse is returned as is.
		return (user_name != null ? user_name : mid);
	}
	
	public long push_register_date;
}
