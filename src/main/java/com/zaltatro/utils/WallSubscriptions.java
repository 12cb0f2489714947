/*
 * Keeps a saved list of wall subscriptions (owner id, time of the last post, type) and switches
 * the background refresh on or off around it. getInstance creates the single instance lazily and
 * loads it from the wall_subscriptions preferences. subscribe and unsubscribe change the list and
 * rewrite all of it. Entries are stored under numbered keys item_N_id, item_N_time and
 * item_N_type, read back from N = 0 up to the first missing id key.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.UpdateService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class WallSubscriptions {
    public static WallSubscriptions instance;

    public final ArrayList<WallSubscription> list = new ArrayList<>();

    public static class WallSubscription {
        public long owner_id;
        public long last_post = 0;
        public int type = 0;
    }

    /**
     * Cancels UpdateService and turns autoupdate off only when there are no subscriptions and all
     * three notify preferences are false; each counts as true when unset.
     */
    public static void disableRegularRefreshIfRequired() {
        Context context = KApplication.current;
        if(!getInstance().getList().isEmpty()) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean likes = prefs.getBoolean("key_notify_news", true);
        boolean msg = prefs.getBoolean("key_notify_messages", true);
        boolean replies = prefs.getBoolean("key_notify_replies", true);
        if (msg || likes || replies) return;
        UpdateService.cancel(context);
        prefs.edit().putBoolean(context.getString(R.string.key_autoupdate), false).apply();
    }

    /**
     * If regular refresh is off, turns autoupdate on, sets the three notify preferences to false
     * and schedules the service. Once that has happened, removing the last subscription lets
     * disableRegularRefreshIfRequired switch it off again.
     */
    public static void ensureRegularRefreshEnabled() {
        Context context = KApplication.current;
        if (UpdateService.regularRefreshEnabled()) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(context.getString(R.string.key_autoupdate), true).apply();
        prefs.edit()
                .putBoolean("key_notify_news", false)
                .putBoolean("key_notify_messages", false)
                .putBoolean("key_notify_replies", false)
                .apply();
        UpdateService.schedule(context);
    }

    /**
     * Synchronized so only one instance is created; init reads KApplication.current, which must be
     * set by then.
     */
    public static synchronized WallSubscriptions getInstance() {
        if (instance == null) {
            instance = new WallSubscriptions();
            instance.init();
        }
        return instance;
    }

    public ArrayList<WallSubscription> getList() {
        return list;
    }

    /**
     * Linear search that returns the first match, or null.
     */
    public final WallSubscription get(long owner_id) {
        for (WallSubscription subscription : list)
            if (subscription.owner_id == owner_id)
                return subscription;
        return null;
    }

    public boolean subscribed(long owner_id) {
        return get(owner_id) != null;
    }

    public void subscribe(long owner_id) {
        subscribe(owner_id, 0);
    }

    /**
     * An owner already present is ignored, whatever its type. last_post starts at the current time
     * in seconds, passed through TimeFix.unfix.
     */
    public void subscribe(long owner_id, int type) {
        if (subscribed(owner_id))
            return;
        WallSubscription item = new WallSubscription();
        item.owner_id = owner_id;
        item.last_post = TimeFix.unfix(System.currentTimeMillis() / 1000);
        item.type = type;
        list.add(item);
        save();
    }

    public void unsubscribe(long owner_id) {
        WallSubscription item = get(owner_id);
        // For an unknown owner, item is null and the remove changes nothing, but the list is still
        // saved.
        list.remove(item);
        save();
    }

    public void init() {
        Context ctx = KApplication.current;
        SharedPreferences sp = ctx.getSharedPreferences("wall_subscriptions", Context.MODE_PRIVATE);
        list.clear();
        // Stops at the first missing index; save writes indices with no gaps, so every stored
        // entry is read.
        for (int i = 0; (sp.contains(keyOwner(i))); i++) {
            WallSubscription item = new WallSubscription();
            item.owner_id = sp.getLong(keyOwner(i), 0);
            item.last_post = sp.getLong(keyTime(i), 0);
            item.type = sp.getInt(keyType(i), 0);
            list.add(item);
        }
    }

    public void save() {
        Context ctx = KApplication.current;
        SharedPreferences.Editor editor = ctx.getSharedPreferences("wall_subscriptions", Context.MODE_PRIVATE).edit();
        // Clearing first drops keys of removed entries and keeps the indices gapless.
        editor.clear();
        int i = 0;
        Set<String> keys = new HashSet<>();
        for (WallSubscription item : list) {
            // prevent duplicates
            String key = Long.toString(item.owner_id) + ":" + item.type;
            // Entries with the same owner and type are written once, and i only advances on
            // written entries. Example: (5,0), (5,0), (8,1) are saved as item_0 for 5 and item_1
            // for 8.
            if (keys.contains(key)) continue;
            keys.add(key);
            // save
            editor.putLong(keyOwner(i), item.owner_id);
            editor.putLong(keyTime(i), item.last_post);
            editor.putInt(keyType(i), item.type);
            i++;
        }
        editor.apply();
    }

    public final String keyOwner(int i) {
        return "item_" + i + "_id";
    }

    public final String keyTime(int i) {
        return "item_" + i + "_time";
    }

    public final String keyType(int i) {
        return "item_" + i + "_type";
    }
}
