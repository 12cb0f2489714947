/*
 * Keeps, per account, the set of user ids whose recommendations were hidden. The set is stored as
 * one string of ";id;" tokens in a private prefs file and cached in static fields for the last
 * account seen. isHiddenUser and hideUser first run checkForChangedAccount, which drops the cache
 * when the account differs.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltatro.app.KApplication;

public abstract class RecommendationsHelper {

    public static long cached_account_id;
    public static String str_user_ids;

    public static void checkForChangedAccount(long account_id) {
        if (cached_account_id != account_id) {
            cached_account_id = account_id;
            str_user_ids = null;
        }

    }

    public static boolean isHiddenUser(long account_id, long user_id) {
        checkForChangedAccount(account_id);
        if (str_user_ids == null) {
            str_user_ids = loadHiddenUsers(account_id);
        }
        String str_user_id = getUserIdString(user_id);
        // The delimiters stop partial matches, so ";1;" is not found in ";12;".
        return str_user_ids.contains(str_user_id);
    }

    public static String getUserIdString(long user_id) {
        return ";" + user_id + ";";
    }

    public static void hideUser(long account_id, long user_id) {
        checkForChangedAccount(account_id);
        if (str_user_ids == null) {
            str_user_ids = loadHiddenUsers(account_id);
        }
        String str_user_id = getUserIdString(user_id);
        // Appends without checking, so hiding the same user twice stores it twice. Hiding 5 then
        // 12 gives ";5;;12;".
        str_user_ids += str_user_id;

        saveHiddenUsers(account_id, str_user_ids);
    }

    public static String loadHiddenUsers(long account_id) {
        SharedPreferences sp = KApplication.current.getSharedPreferences("recommendations_pref", Context.MODE_PRIVATE);
        // An account with nothing saved starts from an empty string.
        String str_user_ids = sp.getString("key_hidden_recommendations_" + account_id, "");
        return str_user_ids;
    }

    public static void saveHiddenUsers(long account_id, String str_user_ids) {
        SharedPreferences.Editor editor = KApplication.current.getSharedPreferences("recommendations_pref", Context.MODE_PRIVATE).edit();
        editor.putString("key_hidden_recommendations_" + account_id, str_user_ids).apply();
    }

}
