/*
 * Uploads one image to a market album in three chained steps. upload() shows a horizontal progress
 * dialog and starts a thread that asks the session for an upload URL. callback_server.ready
 * resamples and, if needed, rotates the image, then uploadPhoto posts it and passes the returned
 * server, photo and hash to saveMarketAlbumPhoto. callback_save_photo.ready hands the saved photo
 * list to the UploadCallback. The dialog pd and its displayer are created in getUploadServer and
 * used by every later step. Errors reported to either callback, and exceptions caught in
 * uploadPhoto, end in dismissProgressDialog.
 */
package com.zaltatro.app.photoupload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Log;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.UploadProgressDisplayer;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.PhotoOrientationHelper;
import com.zaltatro.utils.PhotoUploader;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class MarketAlbumPhotoUploader {
    public final long group_id;
    public Uri uri;
    public Activity activity;
    public final Callback callback_server;
    public final Callback callback_save_photo;
    public String server;
    /**
     * Filled from the upload response in uploadPhoto, then sent with the hash to the save request.
     */
    public String photo;
    public final UploadCallback callback;
    public final int resize_option;
    /**
     * Passed to fixOrientation; 0 means no rotation is applied.
     */
    public int rotate = 0;
    /**
     * Created in getUploadServer, so upload must run before any path reaches
     * dismissProgressDialog.
     */
    public ProgressDialog pd;
    public UploadProgressDisplayer displayer;

    public MarketAlbumPhotoUploader(final Activity activity, Uri uri, final long group_id, int resize_option, UploadCallback callback, int rotate) {
        // The activity is attached to the callbacks below via setActivity
        this.callback_server = new Callback(this.activity) {
            @Override
            public void error(Throwable th) {
                super.error(th);
                dismissProgressDialog();
            }

            @Override
            public void ready(Object o) {
                String upload_url = (String) o;
                Log.i("Kate.MarketAlbumPhotoUploader", "upload_url=" + upload_url);
                // The returned uri replaces the field, so uploadPhoto reads the resampled image
                // rather than the one the caller passed.
                MarketAlbumPhotoUploader.this.uri = UploadHelper.resampleImage(MarketAlbumPhotoUploader.this.activity, MarketAlbumPhotoUploader.this.uri, MarketAlbumPhotoUploader.this.resize_option);
                // Rotation happens only when resizing is on: resize_option 0 with rotate 90 skips
                // fixOrientation, while resize_option 1 with rotate 90 rotates the resampled
                // image.
                if (MarketAlbumPhotoUploader.this.resize_option != 0 && MarketAlbumPhotoUploader.this.rotate != 0) {
                    MarketAlbumPhotoUploader.this.uri = PhotoOrientationHelper.fixOrientation(MarketAlbumPhotoUploader.this.uri, MarketAlbumPhotoUploader.this.rotate);
                }
                uploadPhoto(upload_url);
            }
        };
        this.callback_save_photo = new Callback(this.activity) {
            @Override
            public void error(Throwable th) {
                super.error(th);
                dismissProgressDialog();
            }

            @Override
            public void ready(Object o) {
                try {
                    // Guarded so that an exception from the caller's success handler is printed
                    // and reported but the dialog below is still dismissed.
                    callback.success((ArrayList) o);
                } catch (Throwable th) {
                    th.printStackTrace();
                    if (!Helper.isNoiseException(th)) {
                        Helper.reportError(th);
                    }
                }
                dismissProgressDialog();
            }
        };
        this.activity = activity;
        this.uri = uri;
        this.group_id = group_id;
        this.callback = callback;
        this.resize_option = resize_option;
        this.rotate = rotate;
        callback_server.setActivity(activity);
        callback_save_photo.setActivity(activity);
    }

    public final void dismissProgressDialog() {
        // Nothing is done once the activity is finishing; otherwise the dismissal is posted to the
        // UI thread, so callers on any thread may use this method.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pd.dismiss();
                }
            });
        }
    }

    public void getUploadServer() {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        pd = progressDialog;
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(activity.getText(R.string.title_uploading_image));
        // Cancelling only closes the dialog; nothing here stops the running thread or the
        // callbacks that follow.
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        displayer = new UploadProgressDisplayer(pd);
        // The session request runs on a new thread, and its result or error arrives in
        // callback_server.
        new Thread() {
            @Override
            public void run() {
                KApplication.session.marketAlbumGetPhotoUploadServer(group_id, callback_server, activity);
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
            // Two separate streams over the same uri are opened because PhotoUploader.upload takes
            // two input streams; both are closed on the success and the failure path.
            open_stream = activity.getContentResolver().openInputStream(uri);
            open_stream1 = activity.getContentResolver().openInputStream(uri);
            JSONObject rjson = new PhotoUploader("photo", "file.jpg").upload(open_stream, open_stream1, uploadServer, displayer);
            Helper.closeStream(open_stream);
            Helper.closeStream(open_stream1);
            // getString throws JSONException when a key is absent, which goes to the catch below
            // and dismisses the dialog without saving.
            server = rjson.getString("server");
            photo = rjson.getString("photo");
            String hash = rjson.getString("hash");
            KApplication.session.saveMarketAlbumPhoto(group_id, photo, server, hash, callback_save_photo, activity);
        } catch (Throwable th) {
            Helper.closeStream(open_stream);
            Helper.closeStream(open_stream1);
            dismissProgressDialog();
            if (!Helper.isNoiseException(th)) {
                Helper.reportError(th);
            }
            th.printStackTrace();
        }
    }
}
