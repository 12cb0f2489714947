/*
 * Keeps one text per from_id in a private preferences file, under the key prefix plus the id. take
 * reads the text without removing it, and clear deletes it; writes go through apply and finish
 * asynchronously.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltatro.app.KApplication;

public abstract class TempMessages {

	public static void put(long from_id, String text) {
		KApplication.current.getSharedPreferences("temp_messages_pref", Context.MODE_PRIVATE).edit()
				.putString("key_temp_message_" + from_id, text)
				.apply();
	}

	public static String take(long from_id) {
		return KApplication.current.getSharedPreferences("temp_messages_pref", Context.MODE_PRIVATE).getString("key_temp_message_" + from_id, null);
	}

	public static void clear(long from_id) {
		SharedPreferences sp = KApplication.current.getSharedPreferences("temp_messages_pref", Context.MODE_PRIVATE);
		final String key = "key_temp_message_" + from_id;
		// Skips opening an editor when there is nothing to remove.
		if (sp.contains(key)) {
			sp.edit()
					.remove(key)
					.apply();
		}
	}
}
