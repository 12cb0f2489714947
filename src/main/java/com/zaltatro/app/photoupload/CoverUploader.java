/*
 * Uploads an image as an owner's cover photo, optionally for a group and with a crop rectangle,
 * with progress shown in a ProgressDialog. setSquareCrop and setGroupId configure the request
 * before upload is called. getUploadServer shows the dialog and, on a new thread, asks for an
 * upload URL using the crop and the group. callback_server prepares the image and calls
 * uploadPhoto, which sends it and passes photo and hash to saveOwnerCoverPhoto.
 * callback_save_photo then reports success.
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

import org.json.JSONObject;

public class CoverUploader {
    public Activity activity;
    public Uri uri;
    public final UploadCallback callback;
    public final int resize_option;
    public final int rotate;
    public ProgressDialog pd;
    /**
     * Crop rectangle sent with the upload-server request; all four values are zero unless
     * setSquareCrop is called.
     */
    public int x, y, w, h;
    public UploadProgressDisplayer displayer;
    /**
     * Null unless setGroupId is called.
     */
    public Long group_id;

    public CoverUploader(Activity activity, Uri uri, int resize_option, UploadCallback callback,
            int rotate) {
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
        this.resize_option = resize_option;
        this.rotate = rotate;

        // The field initializers ran while activity was still null, so the callbacks get the real
        // activity here.
        callback_server.setActivity(activity);
        callback_save_photo.setActivity(activity);
    }

    public final Callback callback_server = new Callback(activity) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            dismissProgressDialog();
        }

        @Override
        public void ready(Object d) {
            String upload_url = (String) d;
            Log.i("Kate.AvatarUploader", "upload_url=" + upload_url);

            uri = UploadHelper.resampleImage(activity, uri, resize_option);
            // Only the given rotate is applied, and only when resize_option is non-zero.
            if (resize_option != 0 && rotate != 0)
                uri = PhotoOrientationHelper.fixOrientation(uri, rotate);
            uploadPhoto(upload_url);
        }
    };

    public final Callback callback_save_photo = new Callback(activity) {
        // Save failures fall to the base Callback error handling, so the caller hears only of
        // success.
        @Override
        public void ready(Object d) {
            callback.success(null);
        }
    };

    public final void dismissProgressDialog() {
        if (activity.isFinishing())
            return;
        // The dialog is dismissed only on the UI thread, and not at all once the activity is
        // finishing.
        activity.runOnUiThread(() -> pd.dismiss());
    }

    public void getUploadServer() {
        pd = new ProgressDialog(activity);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(activity.getText(R.string.title_uploading_image));
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        displayer = new UploadProgressDisplayer(pd);
        Thread thread = new Thread() {
            @Override
            public void run() {
                KApplication.session.getOwnerCoverPhotoUploadServer(x, y, w, h, group_id,
                        callback_server,
                        activity);
            }
        };
        thread.start();
    }

    public void upload() {
        getUploadServer();
    }

    public CoverUploader setSquareCrop(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        return this;
    }

    public CoverUploader setGroupId(long group_id) {
        this.group_id = group_id;
        return this;
    }

    public final void uploadPhoto(String url) {
        InputStream stream3 = null;
        InputStream stream4 = null;
        try {
            stream3 = activity.getContentResolver().openInputStream(uri);

            stream4 = activity.getContentResolver().openInputStream(uri);
            JSONObject data = new PhotoUploader("photo", "file.jpg").upload(stream3, stream4, url,
                    displayer);
            // The streams are closed right after the upload; the catch block closes them for
            // failures that happen before this point.
            Helper.closeStream(stream3);
            Helper.closeStream(stream4);

            String photo = data.getString("photo");
            String hash = data.getString("hash");
            // A closing screen skips the save and leaves the dialog as it is.
            if (activity.isFinishing())
                return;
            KApplication.session.saveOwnerCoverPhoto(photo, hash, callback_save_photo, activity);
            // The dialog closes as soon as saveOwnerCoverPhoto returns, without waiting for
            // callback_save_photo.
            dismissProgressDialog();
        } catch (Throwable e) {
            Helper.closeStream(stream3);
            Helper.closeStream(stream4);
            dismissProgressDialog();
            if (!Helper.isNoiseException(e))
                Helper.reportError(e);
            e.printStackTrace();
        }
    }
}
