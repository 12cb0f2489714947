/*
 * Stores a background path for each conversation in the private "chat_background_pref"
 * preferences, under "key_chat_background_" plus the peer id, so peer 42 uses
 * key_chat_background_42. put overwrites, clear deletes, and take returns the stored string or
 * null when nothing is saved.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltatro.app.KApplication;

public abstract class MessageThreadBgHelper{

    public static void clear(long peer_id) {
        final SharedPreferences prefs = KApplication.current.getSharedPreferences("chat_background_pref", Context.MODE_PRIVATE);
        String id = String.valueOf(peer_id);
        // The contains check avoids writing an edit when there is nothing to remove.
        if(prefs.contains("key_chat_background_" + id))
            prefs.edit().remove("key_chat_background_" + id).apply();
    }
    
    public static void put(long peer_id, String path) {
        final SharedPreferences prefs = KApplication.current.getSharedPreferences("chat_background_pref", Context.MODE_PRIVATE);
        prefs.edit().putString("key_chat_background_" + peer_id, path).apply();
    }
    
    public static String take(long peer_id) {
        final SharedPreferences prefs = KApplication.current.getSharedPreferences("chat_background_pref", Context.MODE_PRIVATE);
        String id = String.valueOf(peer_id);
        if(prefs.contains("key_chat_background_" + id))
            return prefs.getString("key_chat_background_" + id, null);     
        else
            return null;
    }
}
