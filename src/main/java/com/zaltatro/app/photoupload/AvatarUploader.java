/*
 * Uploads an image either as an owner's profile photo or as a chat photo, with progress shown in a
 * ProgressDialog. upload, upload(Long) and uploadForChat set the target and call getUploadServer,
 * which shows the dialog and requests an upload URL on a new thread. callback_server prepares the
 * image and calls uploadPhoto. uploadPhoto sends the image and passes the server reply to
 * setChatPhoto or to saveOwnerPhoto. Every error path and both save callbacks end by dismissing
 * the dialog.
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

public class AvatarUploader {
    public Activity activity;
    public Uri uri;
    public final UploadCallback callback;
    public final int resize_option;
    public int rotate = 0;
    public Long owner_id = null;
    public ProgressDialog pd;
    /**
     * Query suffix appended to the upload URL; it stays empty until setSquareCrop receives a
     * non-null value.
     */
    public String _square_crop = "";
    public UploadProgressDisplayer displayer;
    /**
     * Filled from the upload reply for profile photos and cleared to null for chat photos.
     */
    public String server;
    public String photo;
    /**
     * Set by uploadForChat; it decides both which upload-server request is made and which save
     * call follows.
     */
    public boolean for_chat = false;
    public long chat_id;

    public AvatarUploader(Activity activity, Uri uri, int resize_option, UploadCallback callback, int rotate) {
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
        this.resize_option = resize_option;
        this.rotate = rotate;

        // The field initializers run while activity is still null, so each callback gets the real
        // activity here.
        callback_server.setActivity(activity);
        callback_save_photo.setActivity(activity);
        callback_save_chat_photo.setActivity(activity);
    }

    public final Callback callback_save_photo = new Callback(activity) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            dismissProgressDialog();
        }

        @Override
        public void ready(Object d) {
            try {
                // Expects a two-element string array. A wrong type or length is caught and
                // reported (unless it counts as noise) instead of reaching the caller, and the
                // dialog is still dismissed.
                String[] res = (String[]) d;
                String src = res[0];
                String hash1 = res[1];
                Log.i("Kate.AvatarUploader", "photo src="+src+" hash1="+hash1);
                // The caller learns only that the save succeeded; the returned source and hash are
                // just logged.
                callback.success(null);
            } catch (Throwable e) {
                e.printStackTrace();
                if (!Helper.isNoiseException(e))
                    Helper.reportError(e);
            }
            dismissProgressDialog();
        }
    };

    public final Callback callback_save_chat_photo = new Callback(activity) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            dismissProgressDialog();
        }

        @Override
        public void ready(Object d) {
            try {
                // A result that is not a Long is caught and reported, and the dialog closes either
                // way.
                Long message_id = (Long) d;
                Log.i("Kate.AvatarUploader", "message_id="+message_id);
                callback.success(null);
            } catch (Throwable e) {
                e.printStackTrace();
                if (!Helper.isNoiseException(e))
                    Helper.reportError(e);
            }
            dismissProgressDialog();
        }
    };

    public final Callback callback_server = new Callback(activity) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            dismissProgressDialog();
        }

        @Override
        public void ready(Object d) {
            String upload_url = (String) d;
            Log.i("Kate.AvatarUploader", "upload_url="+upload_url);

            // Rotation is never read from the image here: only the given rotate is applied, and
            // only when resize_option is non-zero.
            uri = UploadHelper.resampleImage(activity, uri, resize_option);
            if (resize_option != 0 && rotate != 0)
                uri = PhotoOrientationHelper.fixOrientation(uri, rotate);
            // The crop rides on the URL; for example, crop "X" turns url into url followed by
            // "&_square_crop=X".
            uploadPhoto(upload_url + _square_crop);
        }
    };

    public final void dismissProgressDialog() {
        // pd must already exist from getUploadServer; the dismissal is posted to the UI thread and
        // skipped once the activity is finishing.
        if (activity.isFinishing())
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pd.dismiss();
            }
        });
    }

    public void getUploadServer() {
        pd = new ProgressDialog(activity);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(activity.getText(R.string.title_uploading_image));
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        // Upload progress reaches this dialog through the displayer.
        displayer = new UploadProgressDisplayer(pd);
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (for_chat)
                    KApplication.session.photosGetChatUploadServer(chat_id, null, null, null, callback_server, activity);
                else
                    KApplication.session.photosGetOwnerPhotoUploadServer(owner_id, callback_server, activity);
            }
        };
        thread.start();
    }

    public void upload() {
        getUploadServer();
    }

    public AvatarUploader setSquareCrop(String crop) {
        // A null crop keeps the previous suffix, which is empty by default, so the URL is left
        // unchanged.
        if (crop != null) {
            _square_crop = "&_square_crop="+crop;
        }
        return this;
    }

    public void upload(Long owner_id) {
        // A null owner_id is passed to the server request as it is.
        this.owner_id = owner_id;
        getUploadServer();
    }

    public void uploadForChat(long chat_id) {
        for_chat = true;
        this.chat_id = chat_id;
        getUploadServer();
    }

    public final void uploadPhoto(String url) {
        try {
            // The nested finally blocks close both streams whether or not the upload throws.
            InputStream stream3 = activity.getContentResolver().openInputStream(uri);
            JSONObject data;
            try {
                InputStream stream4 = activity.getContentResolver().openInputStream(uri);
                try {
                    data = new PhotoUploader("photo", "file.jpg").upload(stream3, stream4, url, displayer);
                } finally {
                    Helper.closeStream(stream4);
                }
            } finally {
                Helper.closeStream(stream3);
            }

            String hash = null;
            String chat_response = null;
            // A chat upload reply carries a single response string, while a profile upload reply
            // carries server, photo and hash.
            if (for_chat) {
                server = null;
                photo = null;
                chat_response = data.getString("response");
            } else {
                server = data.getString("server");
                photo = data.getString("photo");
                hash = data.getString("hash");
            }
            // If the screen is closing, the save step is skipped and the dialog is left as it is.
            if (activity.isFinishing())
                return;
            if (for_chat)
                KApplication.session.setChatPhoto(chat_response, callback_save_chat_photo, activity);
            else
                KApplication.session.saveOwnerPhoto(server, photo, hash, callback_save_photo, activity);
        } catch (Throwable e) {
            // Any failure while sending or parsing closes the dialog, and the caller's callback is
            // not told.
            dismissProgressDialog();
            if (!Helper.isNoiseException(e))
                Helper.reportError(e);
            e.printStackTrace();
        }
    }
}
