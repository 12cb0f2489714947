/*
 * Holds, for each account id, a map from keyword to sticker ids, shared in one static map that
 * every access locks on. initIfRequired loads an account's map from a private file on a background
 * thread; if the file is missing or empty, it fetches the map through refresh instead. refresh
 * stores the fetched map and writes it back to disk when it is not empty. get answers keyword
 * lookups, getStickerDescription lists keywords for a sticker id, and a preference flag records
 * whether hints are shown.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zaltatro.app.api.StickersKeywords;
import com.zaltatro.app.session.Callback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class StickerHints {

    /**
     * A null value marks an account whose first fetch failed; it counts as present, so
     * initIfRequired does not retry, and get returns null for it.
     */
    public static final HashMap<Long, HashMap<String, int[]>> hints = new HashMap<Long, HashMap<String, int[]>>();

    public static String getFileName(long account_id){
        // For example, account 123 uses the file "sk-123.bin".
        return "sk-" + account_id + ".bin";
    }

    public static int[] get (String keyword, long account_id){
        // Keywords longer than 48 characters return null without a lookup.
        if (keyword.length() > 48)
            return null;

        HashMap<String, int[]> map;
        synchronized (hints) {
            map = hints.get(account_id);
        }

        if (map == null)
            return null;

        return map.get(keyword);
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, int[]> loadFromDisk(long account_id){

        ObjectInputStream is = null;
        FileInputStream fis = null;
        try {
            // A missing file raises FileNotFoundException, which is the normal first-run case and
            // is not reported; other failures are reported and return null.
            fis = KApplication.current.openFileInput(getFileName(account_id));
            is = new ObjectInputStream(new BufferedInputStream(fis));

            HashMap<String, int[]> result = (HashMap<String, int[]>) is.readObject();
            return result;

        } catch (Throwable ex) {
            if (!(ex instanceof FileNotFoundException)){
                ex.printStackTrace();
                Helper.reportError(ex);
            }

        } finally {
            Helper.closeStream(is);
            Helper.closeStream(fis);
        }
        return null;
    }

    public static void saveToDisk (HashMap<String, int[]> map, long account_id){

        ObjectOutputStream os = null;
        try {
            // MODE_PRIVATE replaces any earlier file for the account.
            os = new ObjectOutputStream(new BufferedOutputStream(KApplication.current.openFileOutput(getFileName(account_id), Context.MODE_PRIVATE)));
            os.writeObject(map);

        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);

        } finally {
            Helper.closeStream(os);
        }
    }

    public static boolean getShowStickerHints(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // Hints are on unless the "sticker_hints" preference has been set to false.
        return sp.getBoolean("sticker_hints", true);
    }

    public static void setShowStickerHints(boolean show){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit();
        editor.putBoolean("sticker_hints", show);
        editor.apply();
    }

    public static void initIfRequired(final long account_id, final Activity activity) {
        // Returns early for any account already present, including one marked null after a failed
        // fetch; refreshInThread forces a new fetch.
        synchronized (hints) {
            if (hints.containsKey(account_id))
                return;
        }
        new Thread(){
            public void run(){
                HashMap<String, int[]> from_file = loadFromDisk(account_id);
                // An empty file is treated like a missing one and triggers a network fetch.
                if (from_file == null || from_file.isEmpty())
                    refresh(activity, account_id);
                else {
                    synchronized (hints) {
                        StickerHints.hints.put(account_id, from_file);
                    }
                }
            }
        }.start();
    }

    public static void refreshInThread(final long account_id, final Activity activity){
        new Thread(){
            public void run(){
                refresh(activity,account_id);
            }
        }.start();
    }

    public static void refresh(Activity activity, final long account_id) {
        KApplication.session.getStickersKeywords(new Callback(activity) {
            @Override
            public void error(Throwable th) {
                synchronized (hints) {
                    // A failure records null only when no map exists, so a map loaded earlier is
                    // kept.
                    if (!hints.containsKey(account_id))
                        hints.put(account_id, null);
                }
            }

            @Override
            public void ready(Object object) {
                StickersKeywords stickersKeywords = (StickersKeywords) object;
                synchronized (hints) {
                    hints.put(account_id, stickersKeywords.map);
                }
                // An empty result is kept in memory but not written, so the next cold start
                // fetches it again.
                if (!stickersKeywords.map.isEmpty())
                    saveToDisk(stickersKeywords.map, account_id);
            }
        }, activity);
    }

    public static String getStickerDescription(long sticker_id){

        try {
            ArrayList<String> list = new ArrayList<String>();

            synchronized (hints) {
            // Each keyword whose id list contains the sticker is added once, because of the inner
            // break. The three-item check stops only the current account's keywords, so later
            // accounts can still add more.
            for (Map.Entry<Long, HashMap<String, int[]>> entry : hints.entrySet()) {

                if (entry.getValue() == null)
                    continue;

                for (Map.Entry<String, int[]> entry2 : entry.getValue().entrySet()) {
                    int[] ids = entry2.getValue();
                    for (int i :ids){
                        if (i == sticker_id){
                            list.add(entry2.getKey());
                            break;
                        }

                    }
                    if (list.size() >= 3)
                        break;
                }
            }
            }

            // The result is the localized sticker label, a space, then the keywords joined by ",
            // "; with no match, only the label and the space remain. Any failure returns an empty
            // string.
            return KApplication.current.getText(R.string.sticker) + " " + TextUtils.join(", ", list);
        } catch (Throwable th){
            th.printStackTrace();
            Helper.reportError(th);
            return "";
        }
    }
}
