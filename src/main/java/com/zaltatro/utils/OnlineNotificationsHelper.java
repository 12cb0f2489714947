/*
 * Keeps the users whose online status triggers notifications as one preference string, with each
 * id wrapped in semicolons. Enabling user 5 and then 17 stores ";5;;17;", and a membership check
 * is a substring search for ";id;". Enabling a user also starts OnlineFriends polling.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;

public abstract class OnlineNotificationsHelper {

    public static String getUserIdString(long user_id){
        // The surrounding semicolons stop ";5;" from matching inside ";15;".
        return ";" + user_id + ";";
    }
    public static boolean hasEnabledUsers(){
        String users = loadEnabledUsers(KApplication.current);
        return !TextUtils.isEmpty(users);
    }
    public static boolean isEnabledUser(Context c, Long user_id) {
        if(user_id == null)
            return false;
        String users = loadEnabledUsers(c);
        return users.contains(getUserIdString(user_id));
    }
    public static String loadEnabledUsers(Context c){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString(c.getString(R.string.key_online_notifications), "");
    }
    public static void saveEnabledUsers(Context c, String users){
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(c.getString(R.string.key_online_notifications), users).apply();
    }
    public static void setEnabledUser(Context c, long user_id, boolean enable) {
        String users = loadEnabledUsers(c);
        String user_id_str = getUserIdString(user_id);
        // Enabling appends even when the id is already there. Disabling uses replace, which
        // removes every copy, so a doubled entry still clears in one call.
        saveEnabledUsers(c, enable ? users + user_id_str : users.replace(user_id_str, ""));
        if(enable)
            OnlineFriends.start();
    }
}
