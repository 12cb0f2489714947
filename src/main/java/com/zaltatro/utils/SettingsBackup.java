/*
 * Copies preference data and a few app files between the app's SharedPreferences and a
 * DocumentFile folder, using Java object serialization. backup writes three named preference files
 * and the default preferences, each as one serialized Map, after stripping the keys that
 * filterUnsupported drops plus a fixed account and session set. restore reads them back through an
 * allowlisted ObjectInputStream. Before loading, it removes the same unsupported keys from the
 * live preferences, and afterwards it copies optional dashboard, sticker and background files into
 * internal storage. A failure to read or write one file is logged and reported, then turned into a
 * false result instead of being thrown.
 */
package com.zaltatro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.zaltatro.app.DashboardItems;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.PhotoSaver;
import com.zaltatro.app.PhotoViewerActrivity;
import com.zaltatro.app.history.SearchHistoryHelper;
import com.zaltatro.app.smile.StickerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backs up and restores preference files as serialized Java maps inside a folder named
 * ZaltaTroSettings.
 */
public abstract class SettingsBackup {

    /**
     * Class names the restore stream will resolve: the map and set types plus the boxed preference
     * value types. java.lang.Number must be listed because deserializing an Integer, Long or Float
     * also resolves its Number superclass descriptor; without it every numeric entry would fail.
     */
    private static final Set<String> PREFERENCE_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.HashSet",
            "java.util.LinkedHashSet",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float",
            "java.lang.String"));

    private static ObjectInputStream openPreferencesStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // resolveClass runs for every class descriptor in the stream, so a single entry of
                // any other type, such as a Double value, aborts the whole readObject with
                // InvalidClassException, which loadSharedPreferencesFromFile catches and reports
                // as false.
                if (!PREFERENCE_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unsupported preference value type");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Uses the app-specific external files directory when PhotoSaver reports scoped storage, else
     * a folder of the same name at the external storage root; getExternalFilesDir can return null
     * when shared storage is unavailable.
     */
    public static File getRestoreDir() {
        if (PhotoSaver.isScopedStorage()) {
            return KApplication.current.getExternalFilesDir("ZaltaTroSettings");
        } else {
            return new File(Environment.getExternalStorageDirectory(), "ZaltaTroSettings");
        }
    }

    /**
     * Writes all backup files and returns the folder holding them, or null when an old device
     * lacks mounted storage or the main preferences file fails to save; failures of the three
     * named preference files do not change the result.
     */
    public static DocumentFile backup(final DocumentFile folder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        // Parsed before any file is written; a non-numeric session id throws NumberFormatException
        // out of backup uncaught.
        long uid = Long.parseLong(KApplication.session.getMid());

        // From Lollipop on, files go into a new settings subfolder created inside the chosen
        // folder; on older versions they go straight into the given folder.
        DocumentFile dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? folder.createDirectory("ZaltaTroSettings") : folder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            File externalPath = getSettingsDir();
            if (!externalPath.exists()) {
                externalPath.mkdirs();
            }
        }

        String relativeFilePath = "search_history_pref";
        String relativePrefPath = "search_history_pref";
        // Each named preference file is saved under a document of the same name, and its boolean
        // result is ignored; restore later looks each one up by that name with findFile.
        saveSharedPreferencesToFile(dir.createFile("application/octet-stream", relativeFilePath), relativePrefPath);

        relativeFilePath = "wall_subscriptions";
        relativePrefPath = "wall_subscriptions";
        saveSharedPreferencesToFile(dir.createFile("application/octet-stream", relativeFilePath), relativePrefPath);

        relativeFilePath = "recommendations_pref";
        relativePrefPath = "recommendations_pref";
        saveSharedPreferencesToFile(dir.createFile("application/octet-stream", relativeFilePath), relativePrefPath);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // Keys removed from this snapshot are absent from the backup, and restore never clears
        // preferences, so keys such as accounts, current_account and push_token keep the device's
        // current values after a restore.
        Map<String, ?> map = prefs.getAll();
        filterUnsupported(map);
        map.remove("accounts");
        map.remove("current_account");
        map.remove("news_pos_" + uid);
        map.remove("news_offset_" + uid);
        map.remove("news_from");
        map.remove("push_token");
        map.remove("keep_names");
        map.remove("keep_news");
        map.remove("key_block_password");
        map.remove("key_always_unblock");
        map.remove("release_notes_version");
        relativeFilePath = "preferences";
        // Only this save decides the return value; a false here yields null even though earlier
        // files may already have been written.
        if (!saveSharedPreferencesToFile(dir.createFile("application/octet-stream", relativeFilePath), map)) {
            return null;
        }
        return dir;
    }

    /**
     * Removes the same fixed and prefixed keys as filterUnsupported, but from stored preferences,
     * through one editor whose apply commits all the removals together; null prefs do nothing.
     */
    public static void clearUnsupported(SharedPreferences prefs) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("camera_save_1");
            editor.remove("download_voice");
            editor.remove("exo");
            editor.remove("gif_opimization");
            editor.remove("image_cache_size_2");
            editor.remove("key_card_style_news");
            editor.remove("key_collapse_news");
            editor.remove("key_header_scroll1");
            editor.remove("key_hide_news_spam");
            editor.remove("key_long_pull");
            editor.remove("key_news_friend");
            editor.remove("key_news_photo");
            editor.remove("key_news_photo_tag");
            editor.remove("key_news_post");
            editor.remove("key_news_tab");
            editor.remove("key_notify_news");
            editor.remove("key_old_style_news_6");
            editor.remove("key_push_share");
            editor.remove("key_refresh_news");
            editor.remove("key_show_new_posts");
            editor.remove("new_spam_words");
            editor.remove("news_click_key_4");
            editor.remove("old_group_1");
            editor.remove("replace_smiles");
            editor.remove("save_history");
            editor.remove("save_searches");
            editor.remove("smiles_vk");
            editor.remove("sticker_bubble");
            editor.remove("video_https");
            editor.remove("succ_clean");
            editor.remove("opened_chat");
            editor.remove("new_messages");
            editor.remove("timefixs");
            editor.remove("coeff3");
            editor.remove("cache_fixed");
            editor.remove("audio_cache_dir");
            editor.remove("video_cache_dir");
            editor.remove("key_background");

            // getAll reflects the stored state and is not changed by the pending editor removals,
            // so queuing removals does not disturb this loop; a key like lps_7 or last_seen
            // matches a prefix and is queued.
            Set<String> keys = prefs.getAll().keySet();
            for (Object k : keys) {
                if (k instanceof String) {
                    String t = (String)k;
                    if (t.startsWith("lpkey_") || t.startsWith("lps_") ||
                            t.startsWith("ts_") || t.startsWith("news_pos_") || t.startsWith("news_offset_") ||
                            t.startsWith("last_") || t.startsWith("has_news_") || t.startsWith("timefix")) {
                        editor.remove(t);
                    }
                }
            }
            editor.apply();
        }
    }

    /**
     * Strips unsupported keys from a map in place; backup applies this to the exported
     * preferences, and a null map is ignored.
     */
    public static void filterUnsupported(Map<String, ?> map) {
        if (map != null) {
            map.remove("camera_save_1");
            map.remove("download_voice");
            map.remove("exo");
            map.remove("gif_opimization");
            map.remove("image_cache_size_2");
            map.remove("key_card_style_news");
            map.remove("key_collapse_news");
            map.remove("key_header_scroll1");
            map.remove("key_hide_news_spam");
            map.remove("key_long_pull");
            map.remove("key_news_friend");
            map.remove("key_news_photo");
            map.remove("key_news_photo_tag");
            map.remove("key_news_post");
            map.remove("key_news_tab");
            map.remove("key_notify_news");
            map.remove("key_old_style_news_6");
            map.remove("key_push_share");
            map.remove("key_refresh_news");
            map.remove("key_show_new_posts");
            map.remove("new_spam_words");
            map.remove("news_click_key_4");
            map.remove("old_group_1");
            map.remove("replace_smiles");
            map.remove("save_history");
            map.remove("save_searches");
            map.remove("smiles_vk");
            map.remove("sticker_bubble");
            map.remove("video_https");
            map.remove("succ_clean");
            map.remove("opened_chat");
            map.remove("new_messages");
            map.remove("timefixs");
            map.remove("coeff3");
            map.remove("cache_fixed");
            map.remove("audio_cache_dir");
            map.remove("video_cache_dir");
            map.remove("key_background");

            // Matching keys are collected first and removed after the loop, because removing from
            // the map while iterating its keySet would throw ConcurrentModificationException. For
            // example, has_news_3 and timefix_a both match and end up in keysToRemove.
            List<String> keysToRemove = new ArrayList<>();
            Set<String> keys = map.keySet();
            for (Object k : keys) {
                if (k instanceof String) {
                    String t = (String)k;
                    if (t.startsWith("lpkey_") || t.startsWith("lps_") ||
                            t.startsWith("ts_") || t.startsWith("news_pos_") || t.startsWith("news_offset_") ||
                            t.startsWith("last_") || t.startsWith("has_news_") || t.startsWith("timefix")) {
                        keysToRemove.add(t);
                    }
                }
            }

            for (String t : keysToRemove) {
                map.remove(t);
            }
        }
    }

    public static boolean loadSharedPreferencesFromFile(DocumentFile file, String prefName) {
        return loadSharedPreferencesFromFile(file, KApplication.current.getSharedPreferences(prefName, Context.MODE_PRIVATE));
    }

    /**
     * Merges one serialized map into prefs and returns true only if the whole read succeeded. A
     * null file, which is what findFile gives when the backup lacks that name, returns false at
     * once.
     */
    public static boolean loadSharedPreferencesFromFile(DocumentFile file, SharedPreferences prefs) {
        if (file == null) {
            return false;
        }
        boolean res = false;
        ObjectInputStream input = null;
        InputStream in = null;
        try {
            in = new BufferedInputStream(KApplication.current.getContentResolver().openInputStream(file.getUri()));
            input = openPreferencesStream(in);
            SharedPreferences.Editor prefEdit = prefs.edit();
            // The stream must hold exactly one Map, as saveSharedPreferencesToFile writes; the
            // unchecked cast assumes its keys are Strings.
            @SuppressWarnings("unchecked") Map<String, ?> entries = (Map<String, ?>) input.readObject();
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                // Each value is written with the putter matching its runtime type, and values of
                // any other type, such as a Set, are skipped. Keys already in prefs but missing
                // from the map are kept, since the editor is never cleared.
                if (v instanceof Boolean)
                    prefEdit.putBoolean(key, (Boolean) v);
                else if (v instanceof Float)
                    prefEdit.putFloat(key, (Float) v);
                else if (v instanceof Integer)
                    prefEdit.putInt(key, (Integer) v);
                else if (v instanceof Long)
                    prefEdit.putLong(key, (Long) v);
                else if (v instanceof String)
                    prefEdit.putString(key, ((String) v));
            }
            // If readObject or a cast throws, this line is skipped and nothing is applied; apply
            // updates memory at once and writes to disk in the background.
            prefEdit.apply();
            res = true;
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        } finally {
            Helper.closeStream(input);
            Helper.closeStream(in);
        }
        return res;
    }

    public static File getSettingsDir() {
        return new File(Environment.getExternalStorageDirectory(), "ZaltaTroSettings");
    }

    public static boolean saveSharedPreferencesToFile(DocumentFile file, String prefName) {
        return saveSharedPreferencesToFile(file, KApplication.current.getSharedPreferences(prefName, Context.MODE_PRIVATE).getAll());
    }

    /**
     * Writes prefMap as one serialized object into the document and returns whether writeObject
     * finished. A null file makes getUri throw, and the catch turns that into false.
     */
    public static boolean saveSharedPreferencesToFile(DocumentFile file, Map<String, ?> prefMap) {
        boolean res = false;
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new BufferedOutputStream(KApplication.current.getContentResolver().openOutputStream(file.getUri())));
            output.writeObject(prefMap);
            res = true;
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        } finally {
            Helper.closeStream(output);
        }
        return res;
    }

    /**
     * Restores each backup file found in dir and returns only whether the main preferences file
     * loaded; missing files are skipped and the other results are ignored.
     */
    public static boolean restore(DocumentFile dir) {
        String relativeFilePath = "search_history_pref";
        String relativePrefPath = "search_history_pref";

        DocumentFile file = dir.findFile(relativeFilePath);
        loadSharedPreferencesFromFile(file, relativePrefPath);
        // Called after the load, so by then apply has already placed the restored values in
        // memory.
        SearchHistoryHelper.reinit(KApplication.current);


        relativeFilePath = "wall_subscriptions";
        relativePrefPath = "wall_subscriptions";

        file = dir.findFile(relativeFilePath);
        loadSharedPreferencesFromFile(file, relativePrefPath);
        WallSubscriptions.getInstance().init();

        relativeFilePath = "recommendations_pref";
        relativePrefPath = "recommendations_pref";

        file = dir.findFile(relativeFilePath);
        loadSharedPreferencesFromFile(file, relativePrefPath);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);

        // Clearing runs before the load, so unsupported keys left on this device are removed and
        // the restored values are written afterwards. key_background is among the removed keys and
        // is set again only by the background step below.
        clearUnsupported(prefs);

        relativeFilePath = "preferences";
        file = dir.findFile(relativeFilePath);
        boolean r = loadSharedPreferencesFromFile(file, prefs);

        try {
            // dash.bin is copied into internal files when present, and DashboardItems.load runs in
            // both cases.
            DocumentFile dash = dir.findFile("dash.bin");
            if (dash != null) {
                PhotoViewerActrivity.copyFile(dash, new File(KApplication.current.getFilesDir(), "dash.bin"));
            }
            DashboardItems.load();
        } catch (IOException ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }

        try {
            // The sticker file name depends on the current session's uid, so only that uid's
            // backup entry is copied. A non-numeric id throws NumberFormatException, which this
            // IOException catch does not handle.
            String stFile = StickerConfig.getFileName(Long.parseLong(KApplication.session.getMid()));
            DocumentFile fl = dir.findFile(stFile);
            if (fl != null) {
                PhotoViewerActrivity.copyFile(fl, new File(KApplication.current.getFilesDir(), stFile));
            }
            StickerConfig.clear();
        } catch (IOException ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }

        try {
            String stFile = "app_bg";
            DocumentFile fl = dir.findFile(stFile);
            if (fl != null) {
                // The image is copied to files/message_bgs/app_bg and its file Uri is stored under
                // key_background, replacing the value clearUnsupported removed earlier.
                File dir1 = new File(KApplication.current.getFilesDir(), "message_bgs");
                dir1.mkdirs();
                File outFile = new File(dir1, "app_bg");
                PhotoViewerActrivity.copyFile(fl, outFile);
                Uri mBackgroundNewUri = Uri.fromFile(outFile);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
                pref.edit().putString("key_background", mBackgroundNewUri.toString()).apply();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return r;
    }
}
