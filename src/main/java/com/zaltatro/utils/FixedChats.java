package com.zaltatro.utils;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zaltatro.app.KApplication;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class FixedChats {

    public static final HashMap<Long, ArrayList<Long>> cache = new HashMap<>();

    public static ArrayList<Long> get() {
        long uid = Long.parseLong(KApplication.session.getMid());
        return get(uid);
    }
    public static void add(long id) {
        long uid = Long.parseLong(KApplication.session.getMid());
        ArrayList<Long> list = get(uid);
        list.add(id);
        saveChats(uid, list);
    }
    public static void remove(long id) {
        long uid = Long.parseLong(KApplication.session.getMid());
        ArrayList<Long> list = get(uid);
        list.remove(Long.valueOf(id));
        saveChats(uid, list);
    }
    public static ArrayList<Long> get(long uid) {
        ArrayList<Long> result = cache.get(uid);
        if (result == null) {
            result = initChats(uid);
            cache.put(uid, result);
        }
        return result;
    }
    public static boolean isFixed(long id) {
        return get().contains(id);
    }

    public static void saveChats(long uid, ArrayList<Long> list) {
        String chats = TextUtils.join(",", list);
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit()
                .putString("fixchats_" + uid, chats)
                .apply();
    }

    public static ArrayList<Long> initChats(long uid) {
        ArrayList<Long> result = new ArrayList<>();
        String chats = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("fixchats_" + uid, null);
        if (!TextUtils.isEmpty(chats)) {
            String[] array = chats.split(",");
            for (String sid : array) {
                if (!TextUtils.isEmpty(sid))
                    result.add(Long.parseLong(sid));
            }
        }
        return result;
    }
}
