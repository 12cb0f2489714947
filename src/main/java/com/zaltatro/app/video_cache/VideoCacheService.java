/*
 * A started service that downloads queued videos one at a time on a worker thread into the cache
 * directory, resuming partial files with HTTP Range requests. onStartCommand ignores new starts
 * while is_working is set; the thread takes jobs from getNextJob until the queue is empty or
 * storage leaves the mounted state, then cancels the notification and stops itself. In the
 * database, rows with status 1 are taken before rows with status 0, 2 marks a finished download
 * and 3 a failed one. Download state lives in static fields so other classes can read it or, by
 * nulling currentDownloadId, cancel the download in progress. Registered callbacks are notified on
 * the worker thread.
 */
package com.zaltatro.app.video_cache;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.notifications.VideoCacheNotification;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.UserAgent;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class VideoCacheService extends Service {
    /**
     * Held as weak references and guarded by synchronizing on the list itself.
     */
    public static final ArrayList<WeakReference<Callback>> callbacks = new ArrayList<>();
    /**
     * Vid of the download in progress; when it is null, the read loop stops and no final status is
     * written.
     */
    public static Long currentDownloadId = null;
    /**
     * Set in handleStart and cleared only when the worker thread ends, so a start that arrives
     * during a run does not launch a second thread.
     */
    public static boolean is_working = false;
    public final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    public final void handleStart(final Intent intent, final int startId) {
        if (is_working)
            return;
        is_working = true;
        startDownload();
    }

    public final void startDownload() {
        new Thread() {
            @Override
            public void run() {
                try {
                    downloadAllFiles();
                } finally {
                    VideoCacheNotification.cancel(VideoCacheService.this);
                    // In finally, so the notification is cancelled and the flag reset even if
                    // downloadAllFiles throws.
                    stopSelf();
                    is_working = false;
                }
            }
        }.start();
    }

    public final void showToast(final int res_id) {
        // Toasts are requested from the worker thread, so they are posted to the handler created
        // with the service on its main thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), res_id, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static long currentProgress;
    public static long currentLength;

    public final void downloadAllFiles() {
        // An empty queue returns without a toast; the no_sd toast appears only when the loop ends
        // because storage is not mounted.
        while (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Video job = getNextJob();
            if (job == null)
                return;
            currentDownloadId = job.vid;
            currentProgress = 0;
            currentLength = 0;
            // Marks the job as active before downloading; downloadFile then sets it to 2 or 3, or
            // removes it.
            KApplication.db.setVideoInCacheStatus(currentDownloadId, job.owner_id, 1);
            fireListChanged();
            downloadFile(job.owner_id, job.vid, job.access_key);
            fireListChanged();
        }
        showToast(R.string.no_sd);
    }

    public final Video getNextJob() {
        Video res = KApplication.db.getFirstVideoCacheJob(1);
        if (res == null)
            res = KApplication.db.getFirstVideoCacheJob(0);
        return res;
    }

    public final void downloadFile(long owner_id, long vid, String access_key) {
        RandomAccessFile file = null;
        InputStream reader = null;
        try {
            VideoCacheNotification.display(this, currentDownloadId, owner_id);
            String video_id = owner_id + "_" + vid;
            if (!TextUtils.isEmpty(access_key))
                video_id = video_id + "_" + access_key;
            // The id is "owner_vid", with "_key" appended when an access key exists; an empty API
            // result makes get(0) throw, which the catch below records as status 3.
            Video response = KApplication.session.api.getVideo(video_id, null, null, null, null, null, false).get(0);
            // The quality preference string is parsed into an index into getVideoUrl's URL array.
            int hd_quality = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.key_hd_quality_video), "0"));
            String download_url = getVideoUrl(response, hd_quality);
            // With no direct URL, the row is deleted rather than marked as failed.
            if (TextUtils.isEmpty(download_url)) {
                showToast(R.string.toast_external_service_video);
                KApplication.db.removeVideoFromCache(vid, owner_id);
                return;
            }
            // The file name always ends in .mp4, whichever URL was chosen.
            File fileToDownload = VideoCache.getCacheFile(owner_id, currentDownloadId, false);

            if (!fileToDownload.exists()) {
                fileToDownload.createNewFile();
            }

            file = new RandomAccessFile(fileToDownload, "rw");
            Log.i("Kate.VideoCacheService", "file.length()=" + file.length());
            HttpURLConnection conn = ProxyManager.getConnection(new URL(download_url));
            // The size on disk is the resume offset: with 500000 bytes already saved the request
            // is "bytes=500000-", and an empty file asks for "bytes=0-".
            conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            UserAgent.set(conn);
            conn.connect();

            int responseCode = conn.getResponseCode();
            Log.i("Kate.VideoCacheService", "responseCode=" + responseCode);
            // The offset lies at or past the end of the resource, so the file is treated as
            // complete.
            if (responseCode == 416) { // Requested Range Not Satisfiable
                KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 2);
                return;
            }
            // Any 2xx reply is accepted; a 206 appends after the bytes already on disk.
            if (conn.getResponseCode() / 100 == 2) {
                // A 200 reply carries the whole file, so the bytes already on disk are discarded.
                if (responseCode == 200)
                    file.setLength(0);
                // Total length is the remaining bytes reported plus the bytes on disk: 1500000
                // reported with 500000 on disk gives 2000000. getLength returns -1 when the length
                // is unknown.
                currentLength = getLength(conn) + file.length();
                Log.i("Kate.VideoCacheService", "currentLength=" + currentLength);
                file.seek(file.length());
                reader = conn.getInputStream();

                byte[] bytes = new byte[1024];
                // currentDownloadId is checked before each 1024-byte read, so nulling it elsewhere
                // stops the download within one chunk; each chunk sends a progress event.
                for (int count; currentDownloadId != null && ((count = reader.read(bytes)) != -1); ) {
                    file.write(bytes, 0, count);
                    currentProgress = file.length();
                    fireProgressChanged();
                }
                // Status 2 is written only if the download was not cancelled; a cancelled download
                // keeps its partial file.
                if (currentDownloadId != null)
                    KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 2);
            } else {
                showToast(R.string.failed_to_load_file);
                KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 3);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Any exception marks the job as failed, unless the download was cancelled.
            if (currentDownloadId != null)
                KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 3);
        } finally {
            Helper.closeStream(file);
            Helper.closeStream(reader);
        }
    }

    /**
     * A copy is taken under the lock so callbacks run without holding it, and adding or removing
     * callbacks during dispatch cannot disturb the iteration.
     */
    private static ArrayList<WeakReference<Callback>> snapshotCallbacks() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    public final void fireListChanged() {
        for (WeakReference<Callback> ref : snapshotCallbacks())
            if (ref.get() != null)
                ref.get().onListChanged();
    }

    public final void fireProgressChanged() {
        for (WeakReference<Callback> ref : snapshotCallbacks())
            if (ref.get() != null)
                ref.get().onProgressChanged();
    }

    public interface Callback {
        void onListChanged();

        void onProgressChanged();
    }

    public static void addCallback(Callback callback) {
        synchronized (callbacks) {
            callbacks.add(new WeakReference<>(callback));
        }
    }

    public static void removeCallback(Callback callback) {
        synchronized (callbacks) {
            // Removes the first reference to that same instance and returns at once, so iteration
            // never continues over the changed list; cleared references stay in the list.
            for (WeakReference<Callback> ref : callbacks)
                if (ref.get() != null && ref.get() == callback) {
                    callbacks.remove(ref);
                    return;
                }
        }
    }

    /**
     * From API 24 the long content length is used; before that the Content-Length header is
     * parsed, and a missing or invalid header is reported and yields -1.
     */
    public static long getLength(HttpURLConnection conn) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return conn.getContentLengthLong();
            return Long.parseLong(conn.getHeaderField("Content-Length"));
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
            return -1;
        }
    }

    // Best URL at or below the preferred quality, otherwise the nearest higher one
    public static String getVideoUrl(Video video, int quality) {
        // Indexes 0 to 5 are 240, 360, 480, 720, 1080 and flv. With quality 3 and only 360 and
        // 1080 present, the downward pass returns 360; with quality 1 and only 720 present, the
        // upward pass returns 720. A quality above 5 throws ArrayIndexOutOfBoundsException.
        String[] urls = new String[]{video.mp4_240, video.mp4_360, video.mp4_480, video.mp4_720, video.mp4_1080, video.flv_320};
        for (int i = quality; i >= 0; --i)
            if (!TextUtils.isEmpty(urls[i]))
                return urls[i];
        for (int i = quality + 1; i < 6; ++i)
            if (!TextUtils.isEmpty(urls[i]))
                return urls[i];
        return null;
    }
}
