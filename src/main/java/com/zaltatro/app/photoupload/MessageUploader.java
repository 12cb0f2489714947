/*
 * Uploads one image as a message attachment, showing progress on the activity's uploadProgress bar
 * instead of a dialog. upload starts a thread that asks the session chosen by group_id for an
 * upload URL. callback_server.ready fills in a missing orientation, resamples and may rotate the
 * image, and uploadPhoto posts it and passes server, photo list and hash to saveMessagesPhoto,
 * whose result goes to the UploadCallback. An empty photo list, a missing file or unparsable JSON
 * restarts the whole sequence from getUploadServer, but the retry flag allows that only once per
 * uploader. Callback errors and failures that are not retried end in displayError, which shows a
 * toast and hides the bar.
 */
package com.zaltatro.app.photoupload;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.PhotoOrientationHelper;
import com.zaltatro.utils.PhotoUploader;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUploader {
    /**
     * Selects the session through KApplication.getSession instead of being sent in a request.
     */
    public final long group_id;
    public Uri uri;
    public Activity activity;
    public final Callback callback_server;
    public final Callback callback_save_photo;
    public final UploadCallback callback;
    public final int resize_option;
    /**
     * Null means the orientation is read from the image in callback_server.ready.
     */
    public Integer rotate;
    /**
     * Looked up in the activity's layout, so the activity must contain R.id.uploadProgress.
     */
    public final ProgressBar progressBar;
    public String dialog_title;

    public MessageUploader(final Activity activity, Uri uri, int resize_option, UploadCallback callback,
                           Integer rotate, String dialog_title, long group_id) {
        // The activity is attached to the callbacks below via setActivity
        this.callback_server = new Callback(this.activity) {
            @Override
            public void error(Throwable th) {
                super.error(th);
                displayError();
            }

            @Override
            public void ready(Object o) {
                String upload_url = (String) o;
                Log.i("Kate.MessageUploader", "upload_url=" + upload_url);
                if (MessageUploader.this.rotate == null) {
                    // Read before resampleImage replaces uri, so the orientation comes from the
                    // image the caller passed in.
                    MessageUploader.this.rotate = PhotoOrientationHelper.getOrientation(MessageUploader.this.uri);
                }
                MessageUploader.this.uri = UploadHelper.resampleImage(MessageUploader.this.activity, MessageUploader.this.uri, MessageUploader.this.resize_option);
                // rotate is non-null here; rotation applies only when resizing is on, e.g.
                // resize_option 0 with rotate 90 skips fixOrientation.
                if (MessageUploader.this.resize_option != 0 && MessageUploader.this.rotate.intValue() != 0) {
                    MessageUploader.this.uri = PhotoOrientationHelper.fixOrientation(MessageUploader.this.uri, MessageUploader.this.rotate.intValue());
                }
                uploadPhoto(upload_url);
            }
        };
        this.callback_save_photo = new Callback(this.activity) {
            @Override
            public void error(Throwable th) {
                super.error(th);
                displayError();
            }

            @Override
            public void ready(Object o) {
                ArrayList photos = (ArrayList) o;
                Log.i("Kate.MessageUploader", "photo count=" + photos.size());
                // The bar is hidden on the UI thread before the caller's success handler runs.
                MessageUploader.this.activity.runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                callback.success(photos);
            }
        };
        this.activity = activity;
        progressBar = activity.findViewById(R.id.uploadProgress);
        this.uri = uri;
        this.callback = callback;
        this.resize_option = resize_option;
        this.rotate = rotate;
        this.group_id = group_id;
        this.dialog_title = dialog_title;
        // Falls back to the standard uploading title when the caller passes null.
        if (dialog_title == null)
            this.dialog_title = activity.getString(R.string.title_uploading_image);
        callback_server.setActivity(activity);
        callback_save_photo.setActivity(activity);
        LeakDetector.getInstance().monitorObject(this);
    }

    /**
     * Shared by every retry branch in uploadPhoto and never reset, so across empty-photo,
     * missing-file and JSON failures at most one restart happens per uploader.
     */
    public boolean retry = false;

    /**
     * Decodes only the bounds via inJustDecodeBounds, so no bitmap is built, and returns width and
     * height. Any exception is reported and yields {100, 100}, whose sum of 200 stays below the
     * size limit in uploadPhoto, so a failed read never takes the too-large branch.
     */
    public static int[] getImageSize(Uri uri) {
        try {
            InputStream inputStream = KApplication.current.getContentResolver().openInputStream(uri);
            int[] res = new int[2];

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            Helper.closeStream(inputStream);
            res[0] = options.outWidth;
            res[1] = options.outHeight;
            return res;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return new int[]{100, 100};
    }

    public final void displayError() {
        // Posted to the UI thread because it shows a toast and changes the progress bar.
        activity.runOnUiThread(() -> {
            Toast.makeText(KApplication.current, R.string.failed_to_upload_photo, Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
        });
    }

    public void getUploadServer() {
        // The bar is shown and reset to 0 on every call, including the restart after a retry.
        activity.runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        });
        new Thread() {
            @Override
            public void run() {
                KApplication.getSession(group_id).photosGetMessagesUploadServer(callback_server, activity);
            }
        }.start();
    }

    public void upload() {
        getUploadServer();
    }

    public final void uploadPhoto(String uploadServer) {
        InputStream open_stream = null;
        InputStream open_stream1 = null;
        try {
            open_stream = activity.getContentResolver().openInputStream(uri);
            open_stream1 = activity.getContentResolver().openInputStream(uri);
            // Upload progress drives the same bar that getUploadServer made visible.
            UploadProgressDisplayerToProgressBar displayer = new UploadProgressDisplayerToProgressBar(progressBar);
            JSONObject rjson = new PhotoUploader("photo", "file.jpg").upload(open_stream, open_stream1, uploadServer, displayer);
            Helper.closeStream(open_stream);
            Helper.closeStream(open_stream1);
            String server = rjson.getString("server");
            String photosList = rjson.getString("photo");
            // An empty photo field either stops on an oversized image or leads to one restart.
            if (TextUtils.isEmpty(photosList)) {
                int[] imageSize = getImageSize(uri);
                // Width plus height above 14000 stops without retrying: 9000x6000 sums to 15000
                // and shows the toast, while 4000x3000 sums to 7000 and goes on to the retry
                // logic.
                if (imageSize[0] + imageSize[1] > 14000) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, "Слишком крупное фото. ВК его не принял без уменьшения.", Toast.LENGTH_LONG).show());
                    activity.runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                    return;
                }
                Log.i("Kate.MessageUploader", "empty photo");
                if (!retry) {
                    retry = true;
                    // The stat is sent only when nanoTime % 100 is below 2, so reports are sampled
                    // rather than sent for every failure.
                    long rnd = System.nanoTime() % 100;
                    if (rnd < 2) {
                        Helper.reportStats("", "photoUploadProblem", server + " " + getClass().getSimpleName() + " " + imageSize[0] + " " + imageSize[1]);
                    }
                    // Requests a fresh upload URL; with retry now set, a second empty result goes
                    // to displayError instead.
                    getUploadServer();
                } else {
                    displayError();
                }
            } else {
                String hash = rjson.getString("hash");
                // The save request is skipped when the activity is finishing.
                if (!activity.isFinishing()) {
                    KApplication.getSession(group_id).saveMessagesPhoto(server, photosList, hash, callback_save_photo, activity);
                }
                return;
            }
        } catch (Throwable th) {
            th.printStackTrace();
            // A missing file gets the same single restart as an empty photo list, sharing the
            // retry flag.
            if (th instanceof FileNotFoundException && !retry) {
                retry = true;
                long rnd = System.nanoTime() % 100;
                if (rnd < 2) {
                    Helper.reportStats("", "photoUploadProblem2", uploadServer + " MessageUploader");
                }
                getUploadServer();
                return;
            }
            // An unparsable response or a missing key also gets one restart, unless a retry has
            // already been used.
            if (th instanceof JSONException && !retry) {
                retry = true;
                long rnd = System.nanoTime() % 100;
                if (rnd < 2) {
                    Helper.reportStats("", "photoUploadProblem3", uploadServer + " MessageUploader");
                }
                getUploadServer();
                return;
            }
            // Past the retry cases: show the failure, report non-noise errors, and toast the
            // exception text.
            displayError();
            if (!Helper.isNoiseException(th)) {
                Helper.reportError(th);
            }
            activity.runOnUiThread(() -> Toast.makeText(KApplication.current, th.toString(), Toast.LENGTH_LONG).show());
        } finally {
            // Runs on every exit, including the returns above, even though a successful upload has
            // already closed both streams.
            Helper.closeStream(open_stream);
            Helper.closeStream(open_stream1);
        }
    }
}
