/*
 * Uploads one image into a photo album through a three-step server exchange, with progress shown
 * in a status-bar notification. upload calls getUploadServer, which shows the notification and
 * asks the session for an upload URL on a new thread. The URL arrives in callback_server, which
 * prepares the image and calls uploadPhoto. uploadPhoto sends the bytes and passes the returned
 * server, photos_list, aid and hash to photosSave, whose result lands in callback_save and is
 * stored locally. Every failure path shares the retry flag, so the uploader restarts itself from
 * getUploadServer at most once before showing the error.
 */
package com.zaltatro.app.photoupload;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.UploadProgressDisplayerToNotification;
import com.zaltatro.app.notifications.PhotoUploadNotification;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.PhotoOrientationHelper;
import com.zaltatro.utils.PhotoUploader;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumUploader {
    public Activity activity;
    public Uri uri;
    public final long album_id;
    public final Long group_id;
    public final String caption;
    public final UploadCallback callback;
    public final int resize_option;
    public final String dialog_title;
    /**
     * Null tells callback_server to read the orientation from the image itself; zero means no
     * rotation is applied.
     */
    public Integer rotate = 0;
    /**
     * When true, a successful save also cancels the upload notification.
     */
    public boolean cancel_notification = true;

    public AlbumUploader(Activity activity, Uri uri, long album_id, Long group_id, String caption, int resize_option, UploadCallback callback, String dialog_title, Integer rotate) {
        this.activity = activity;
        this.uri = uri;
        this.album_id = album_id;
        this.group_id = group_id;
        this.caption = caption;
        this.callback = callback;
        this.resize_option = resize_option;
        this.dialog_title = dialog_title;
        this.rotate = rotate;

        // The field initializers below run before this body, while activity is still null, so both
        // callbacks get the real activity only here.
        callback_server.setActivity(activity);
        callback_save.setActivity(activity);

        LeakDetector.getInstance().monitorObject(this);
    }

    public final Callback callback_server = new Callback(activity) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            displayError();
        }

        @Override
        public void ready(Object d) {
            String upload_url = (String) d;
            Log.i("Kate.AlbumUploader", "upload_url="+upload_url);

            // Orientation is read from the original uri before resampleImage replaces it.
            if (AlbumUploader.this.rotate == null)
                AlbumUploader.this.rotate = PhotoOrientationHelper.getOrientation(uri);
            uri = UploadHelper.resampleImage(activity, uri, resize_option);
            // With resize_option 0, no rotation is applied even when rotate is set.
            if (resize_option != 0 && AlbumUploader.this.rotate != 0)
                uri = PhotoOrientationHelper.fixOrientation(AlbumUploader.this.uri, AlbumUploader.this.rotate);
            uploadPhoto(upload_url);
        }
    };

    public boolean retry = false;
    public PhotoUploadNotification notification;
    /**
     * Relies on notification, which getUploadServer creates, so this must not run before an upload
     * has started.
     */
    public final void displayError() {
        notification.displayError();
    }

    public final Callback callback_save = new Callback(activity) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            displayError();
        }

        @Override
        public void ready(Object d) {
            ArrayList photos = (ArrayList) d;
            Log.i("Kate.AlbumUploader", "photo count="+photos.size());
            // The saved photos are stored under the current user's id, which is parsed as a long
            // from the session.
            long uid = Long.parseLong(KApplication.session.getMid());
            KApplication.db.createOrUpdatePhotos(photos, uid);
            callback.success(photos);
            if (cancel_notification)
                PhotoUploadNotification.cancel();
        }
    };

    public void getUploadServer() {
        // Each call, including a retry, replaces notification with a fresh one, so later progress
        // and errors go to the newest one.
        notification = new PhotoUploadNotification(dialog_title, activity.getString(R.string.failed_to_upload_photo));
        notification.display(0, 0, true);
        // The upload-server request runs off the calling thread, and its answer arrives in
        // callback_server.
        Thread thread = new Thread() {
            @Override
            public void run() {
                KApplication.session.photosGetUploadServer(album_id, group_id, callback_server, activity);
            }
        };
        thread.start();
    }

    public void upload() {
        getUploadServer();
    }

    public final void uploadPhoto(String url) {
        InputStream stream1 = null;
        InputStream stream2 = null;
        try {
            // Two separate streams over the same image are handed to the uploader.
            stream1 = activity.getContentResolver().openInputStream(uri);

            stream2 = activity.getContentResolver().openInputStream(uri);
            UploadProgressDisplayerToNotification displayer = new UploadProgressDisplayerToNotification(notification);
            JSONObject data = new PhotoUploader("file1", "file.jpg").upload(stream1, stream2, url, displayer);
            Helper.closeStream(stream1);
            // Setting the stream to null after closing keeps the finally block from closing it
            // again.
            stream1 = null;
            Helper.closeStream(stream2);
            stream2 = null;

            String server = data.getString("server");
            String photos_list = data.getString("photos_list");
            Long aid = Long.parseLong(data.getString("aid"));
            String hash = data.getString("hash");
            // A non-empty photos_list is confirmed through photosSave; an empty one is treated as
            // a failed upload.
            if (!TextUtils.isEmpty(photos_list)) {
                KApplication.session.photosSave(server, photos_list, aid, group_id, hash, caption, callback_save, activity);
            } else {
                int[] size = MessageUploader.getImageSize(uri);
                // A width plus height over 14000 ends the upload with a toast and no retry. For
                // example, 9000 by 6000 sums to 15000 and stops here, while 4000 by 3000 goes on
                // to the retry logic.
                if (size[0] + size[1] > 14000) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, "Слишком крупное фото. ВК его не принял без уменьшения.", Toast.LENGTH_LONG).show());
                    return;
                }
                Log.i("Kate.AlbumUploader", "empty photo");
                if (!retry) {
                    retry = true;
                    // The stats report is gated on System.nanoTime() modulo 100 being below 2, so
                    // only a sample of failures is reported.
                    if (System.nanoTime() % 100 < 2) {
                        Helper.reportStats("", "photoUploadProblem", server + " " + getClass().getSimpleName() + " " + size[0] + " " + size[1]);
                    }
                    // Starts again with a new upload URL; a second empty result goes to
                    // displayError.
                    getUploadServer();
                } else {
                    displayError();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A missing file or an unparseable server reply earns one restart, and that restart is
            // shared with the empty-photo retry above.
            if (e instanceof FileNotFoundException && !retry) {
                retry = true;
                if (System.nanoTime() % 100 < 2) {
                    Helper.reportStats("", "photoUploadProblem2", url + " AlbumUploader");
                }
                getUploadServer();
                return;
            }
            if (e instanceof JSONException && !retry) {
                retry = true;
                if (System.nanoTime() % 100 < 2) {
                    Helper.reportStats("", "photoUploadProblem3", url + " AlbumUploader");
                }
                getUploadServer();
                return;
            }
            // Any other error, or a repeated one, ends the upload. The notification shows the
            // failure, non-noise errors are reported, and the exception text is toasted on the UI
            // thread.
            displayError();
            if (!Helper.isNoiseException(e))
                Helper.reportError(e);
            activity.runOnUiThread(() -> Toast.makeText(KApplication.current, e.toString(), Toast.LENGTH_LONG).show());
        } finally {
            // This also covers the early return for oversized images; streams closed earlier were
            // already set to null.
            Helper.closeStream(stream1);
            Helper.closeStream(stream2);
        }
    }
}
