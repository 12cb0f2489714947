/*
 * Keeps a process-wide list of hidden chat ids and a PIN in the default shared preferences,
 * loading the ids into a static list on first use and rewriting the whole list after every add or
 * remove. The locked flag decides whether hidden chats count as hidden now: while unlocked, get
 * returns null and isHiddenNow returns false, whereas isHidden ignores the flag. Every method
 * reads preferences through KApplication.current.
 */
package com.zaltatro.app;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;

public abstract class HiddenChats {
    public static ArrayList hidden_chats = null;
    public static boolean locked = true;
    public static void add(long pid)
    {
        if (hidden_chats==null) initChats();
        // Duplicates are not checked, so adding an id twice stores it twice and a later remove
        // drops only one copy.
        hidden_chats.add(pid);
        saveChats();
    }

    public static ArrayList get() {
        if (!locked) return null;
        if (hidden_chats==null) initChats();
        return hidden_chats;
    }

    /**
     * A ClassCastException, raised when the key holds a non-string value, yields null just like a
     * missing PIN.
     */
    public static String getPin() {
        String pin = null;
        try {
            pin=PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("keep_names", null);
        } catch (ClassCastException e) {
            pin = null;
        }
        return pin;
    }

    // hidden chat ids are kept as a comma separated list
    public static void initChats(){
        hidden_chats = new ArrayList();
        String chats_string = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("keep_news", null);
        if (!TextUtils.isEmpty(chats_string)) {
            String[] res = chats_string.split(",");
            for(String s : res) {
                // Empty pieces, as in "1,,2", are skipped; a non-numeric piece throws
                // NumberFormatException and leaves the list partly filled.
                if (!TextUtils.isEmpty(s)) hidden_chats.add(Long.parseLong(s));
            }
        }
    }

    public static boolean isHidden(long pid) {
        if (hidden_chats==null) initChats();
        return hidden_chats.contains(pid);
    }

    public static boolean isHiddenNow(long pid){
        if (!locked) return false;
        return isHidden(pid);
    }
    public static void remove(long pid)
    {
        if (hidden_chats==null) initChats();
        // pid is boxed to Long, so remove(Object) matches by value rather than treating pid as an
        // index.
        hidden_chats.remove(pid);
        saveChats();
    }

    /**
     * Joins the ids with commas, so [5, 12] is stored as "5,12"; callers in this class load the
     * list first, since a null list cannot be joined.
     */
    public static void saveChats(){
        String s = TextUtils.join(",", hidden_chats);
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putString("keep_news", s).apply();
    }

    public static void setPin(String pin) {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putString("keep_names", pin).apply();
    }


}
