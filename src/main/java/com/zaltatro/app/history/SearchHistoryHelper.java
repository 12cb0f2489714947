/*
 * Keeps recent search strings, newest first, in a static list loaded lazily from one
 * SharedPreferences string whose entries are joined by ";;". addItem moves a repeated search to
 * the front. Every change rewrites the stored string, which keeps at most ten entries, while the
 * list in memory is not cut.
 */
package com.zaltatro.app.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.app.KApplication;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class SearchHistoryHelper {
	public static ArrayList mItems;

	public static void initItems(Context p_context) {
		if (mItems == null) {
			mItems = new ArrayList();
			String str = loadSearchHistory(p_context);
			// An empty stored string splits into one empty entry, which the check below skips, so
			// the list starts empty.
			String[] items = str.split(";;");
			if (items.length > 0) {
				for (int i = 0; i < items.length; ++i) {
					String item = items[i];
					if ((item == null) || (item.isEmpty()))
						continue;
					mItems.add(items[i]);
				}
			}
		}
	}

	public static void addItem(final String p_string, final Context p_context) {
		// The save_searches preference defaults to on. Null or empty strings are ignored.
		if (!isSaveSearchesEnabled(p_context))
			return;
		if ((p_string != null) && (!p_string.isEmpty())) {
			initItems(p_context);
			if (mItems.contains(p_string)) {
				mItems.remove(p_string);
			}

			mItems.add(0, p_string);
			save(mItems, p_context);
		}
	}

	public static void clearHistory(Context p_context) {
		initItems(p_context);
		mItems.clear();
		save(mItems, p_context);
	}

	public static ArrayList getItems(Context p_context) {
		initItems(p_context);
		return mItems;
	}

	public static boolean isSaveSearchesEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("save_searches", true);
	}

	public static String loadSearchHistory(Context p_context) {
		String str = p_context.getSharedPreferences("search_history_pref", Context.MODE_PRIVATE).getString("key_search_history", "");
		return str;
	}

	public static void reinit(Context p_context) {
		// Clearing the list forces the next initItems call to parse the stored string again.
		mItems = null;
		initItems(p_context);
	}

	public static void removeItem(int p_position) {
		initItems(KApplication.current);
		mItems.remove(p_position);
		save(mItems, KApplication.current);
	}

	public static void save(ArrayList p_items, Context p_context) {
		int count = 0;
		String value = "";
		if ((p_items != null) && (!p_items.isEmpty())) {
			Iterator iterator = p_items.iterator();
			// at most 10 entries are stored
			while (iterator.hasNext()) {
				String item = (String) iterator.next();
				if (!value.isEmpty()) {
					value = value.concat(";;");
				}
				value = value + item;
				// count rises after each appended entry and the loop stops once it passes 9, so
				// with 12 items only the first ten are joined.
				if ((count += 1) > 9)
					break;
			}
		}

		saveSearchHistory(p_context, value);
	}

	public static void saveSearchHistory(Context p_context, String p_value) {
		SharedPreferences.Editor editor = p_context.getSharedPreferences("search_history_pref", Context.MODE_PRIVATE).edit();
		editor.putString("key_search_history", p_value);
		// apply writes the preference asynchronously.
		editor.apply();
	}
}
