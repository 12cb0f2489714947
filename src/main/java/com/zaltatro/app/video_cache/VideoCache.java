/*
 * Static helpers link the on-disk video cache directory to the cache rows in the database and to
 * VideoCacheService. Files are named owner_vid.mp4 or owner_vid.flv inside a directory taken from
 * the "video_cache_dir" preference or a default under external storage, and every lookup or delete
 * tries the mp4 name before the flv name. add and retry change a row and then start the service,
 * which does the downloading. remove and clearInThread delete rows and files and set
 * VideoCacheService.currentDownloadId to null, which ends the service's read loop.
 * fixCacheIfRequired scans the directory on a background thread to restore missing cache rows and
 * video records.
 */
package com.zaltatro.app.video_cache;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.session.Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class VideoCache {
    /**
     * The "video_cache_fixed" flag is written before the thread starts, so a scan that throws is
     * not run again unless force is true.
     */
    public static void fixCacheIfRequired(boolean force) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        if (!force && prefs.getBoolean("video_cache_fixed", false))
            return;
        prefs.edit().putBoolean("video_cache_fixed", true).apply();
        Thread thread = new Thread("VideoCacheFixer") {
            @Override
            public void run() {
                try {
                    String[] list = getCacheDir().list();
                    if (list != null && list.length > 0) {
                        fixCache(list);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        };
        // Runs one step below normal priority.
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();

    }

    public static void fixCache(String[] list) {
        long ts1 = System.nanoTime();
        // find() is used rather than matches(), so extra text around the pattern is allowed;
        // "-123_456.mp4" gives owner -123 and vid 456. Because the digit groups may be empty,
        // "_.mp4" also matches, and parseLong then throws; the catch below reports that file and
        // goes on to the next one.
        Pattern name = Pattern.compile("(-?\\d*)_(\\d*)\\.(mp4|flv)");
        ArrayList<Long[]> uncached = new ArrayList<>();
        ArrayList<Long[]> to_refetch = new ArrayList<>();
        for (String filename : list) {
            try {
                Matcher m = name.matcher(filename);
                if (m.find()) {
                    long owner_id = Long.parseLong(m.group(1));
                    long vid = Long.parseLong(m.group(2));
                    Long[] video_id = new Long[]{owner_id, vid};
                    // Files that have no cache row yet.
                    if (!KApplication.db.isVideoCached(vid, owner_id))
                        uncached.add(video_id);
                    // A file can land in both lists: uncached gets new cache rows, and to_refetch
                    // asks the API for the video records the database lacks.
                    if (!KApplication.db.videoExists(vid, owner_id))
                        to_refetch.add(video_id);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
        long ts2 = System.nanoTime();
        KApplication.db.addVideosToCache(uncached);
        long ts3 = System.nanoTime();
        // With no session the refetch is skipped, but cache rows are still added.
        if (KApplication.session != null && !to_refetch.isEmpty()) {
            KApplication.session.getVideo(videoIdsToString(to_refetch), null, null, null, null,
                    null, false, callback, null);
        }
        long ts4 = System.nanoTime();
        // Logs three spans in milliseconds: the directory scan, the database insert and the
        // request call.
        Log.i("Kate.VideoCache", "Took " + (ts2 - ts1) / 1000000 + "+" + (ts3 - ts2) / 1000000 + "+" + (ts4 - ts3) / 1000000 + " ms");
    }

    /**
     * Receives the refetched videos and stores them; a null or empty result writes nothing.
     */
    public static final Callback callback = new Callback(null) {
        @Override
        public void ready(Object result) {
            ArrayList<Video> items = (ArrayList<Video>) result;
            if (items != null && !items.isEmpty())
                KApplication.db.createOrUpdateVideos(items);
        }
    };

    /**
     * Joins each [owner, vid] pair as owner_vid with commas, so [[-1,5],[2,7]] becomes "-1_5,2_7";
     * an empty list gives "".
     */
    public static String videoIdsToString(ArrayList<Long[]> items) {
        String res = "";
        for (Long[] item : items) {
            if (!res.isEmpty())
                res += ",";
            res += item[0] + "_" + item[1];
        }
        return res;
    }

    public static File getCacheDir() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        String name = prefs.getString("video_cache_dir", null);
        // A null or empty preference falls back to ZaltaTro/Video under external storage.
        if (TextUtils.isEmpty(name))
            name = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ZaltaTro/Video";
        File dir = new File(name);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static String getCacheFileIfExists(long owner_id, long vid) {
        // When external storage is not mounted, returns null without looking at files.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;
        File file = getCacheFile(owner_id, vid, false);
        if (!file.exists())
            file = getCacheFile(owner_id, vid, true);
        if (!file.exists())
            return null;
        return file.getAbsolutePath();
    }

    public static File getCacheFile(long owner_id, long vid, boolean flv) {
        File dir = getCacheDir();
        String name = owner_id + "_" + vid + (flv ? ".flv" : ".mp4");
        File file = new File(dir, name);
        return file;
    }

    /**
     * Takes vid before owner_id, the reverse of getCacheFile's order.
     */
    public static void add(long vid, long owner_id, String access_key) {
        KApplication.db.addVideoToCache(vid, owner_id, access_key);
        startService(KApplication.current);
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, VideoCacheService.class));
    }

    /**
     * Deletes at most one file: the mp4 if it exists, otherwise the flv.
     */
    public static void removeFile(long vid, long owner_id) {
        File file = getCacheFile(owner_id, vid, false);
        if (!file.exists())
            file = getCacheFile(owner_id, vid, true);
        if (file.exists())
            file.delete();
    }

    public static void clearInThread() {
        // Cleared before the thread starts, so the service stops writing the current download.
        VideoCacheService.currentDownloadId = null;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Downloads are read before the table is cleared, because their ids are needed
                    // to find the files.
                    ArrayList<Video> videos = KApplication.db.getVideoDownloads();
                    KApplication.db.clearVideoCache();
                    for (Video v : videos)
                        removeFile(v.vid, v.owner_id);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        };
        thread.start();
    }

    public static void remove(long vid, long owner_id) {
        KApplication.db.removeVideoFromCache(vid, owner_id);
        VideoCacheService.currentDownloadId = null;
        removeFile(vid, owner_id);
    }

    public static void retry(long vid, long owner_id) {
        // Status 1 is taken first by the service's getNextJob, so a retried video goes ahead of
        // rows with status 0.
        KApplication.db.setVideoInCacheStatus(vid, owner_id, 1);
        startService(KApplication.current);
    }

    public static String tryFromCache(long vid, long owner_id) {
        // Only status 2, which the service writes when a download finishes, returns a path, and
        // the file must still exist.
        if (KApplication.db.getDownloadVideoStatus(vid, owner_id) == 2)
            return getCacheFileIfExists(owner_id, vid);
        return null;
    }
}
