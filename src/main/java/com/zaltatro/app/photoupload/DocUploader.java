/*
 * Uploads a document from a File or a content Uri, with progress and failures shown in a
 * notification. getUploadServer shows the notification and requests an upload URL on a new thread,
 * using is_messages to choose between the messages server and the group or user one.
 * callback_server passes the URL to uploadPhoto, which streams the document, reads the returned
 * file value and calls saveDoc. The save result reaches the caller through callback_save_photo.
 * Every failure path goes through displayError, which tells the caller which File failed.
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
import com.zaltatro.utils.PhotoUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class DocUploader {
    public Activity activity;
    public final File file;
    public final Uri uri;
    public final DocUploadCallback callback;
    /**
     * Stays null when the constructor gets a non-negative id; only a negative id is stored, made
     * positive.
     */
    public Long group_id = null;
    public final String type;
    public boolean is_messages = false;
    public String filename;

    public DocUploader(Activity activity, File file, Uri uri, String filename, long group_id,
            DocUploadCallback callback, String type, boolean is_messages) {
        this.activity = activity;
        this.file = file;
        this.uri = uri;
        this.filename = filename;
        this.callback = callback;
        // For example, -123 gives group_id 123, while 0 or 45 leaves group_id null.
        if (group_id < 0)
            this.group_id = group_id * -1;
        this.type = type;
        this.is_messages = is_messages;

        // The field initializers ran while activity was still null, so the callbacks get the real
        // activity here.
        callback_server.setActivity(activity);
        callback_save_photo.setActivity(activity);
    }

    public PhotoUploadNotification notification;

    public final void displayError() {
        // Passes the File, which is null for Uri uploads. notification must already exist, so this
        // can only follow getUploadServer.
        callback.error(file);
        notification.displayError();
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
            Log.i("Kate.DocUploader", "upload_url=" + upload_url);

            uploadPhoto(upload_url);
        }
    };

    public final Callback callback_save_photo = new Callback(activity) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            displayError();
        }

        @Override
        public void ready(Object d) {
            // The notification is cleared before the caller receives the saved result.
            PhotoUploadNotification.cancel();
            callback.success(d);
        }
    };

    public void getUploadServer() {
        notification = new PhotoUploadNotification(activity.getString(R.string.uploading_doc),
                activity.getString(R.string.doc_upload_failed));
        notification.display(0, 0, true);
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Message uploads do not use group_id.
                if (is_messages)
                    KApplication.session.docsGetMessageUploadServer(type, callback_server, activity);
                else
                    KApplication.session.docsGetUploadServer(group_id, type, callback_server,
                            activity);
            }
        };
        thread.start();
    }

    public void upload() {
        getUploadServer();
    }


    public final void uploadPhoto(String url) {
        String error = "";
        InputStream stream1 = null;
        InputStream stream2 = null;
        try {
            // A File takes precedence over the Uri, and two separate streams are opened for the
            // uploader either way.
            if (file != null) {
                stream1 = new FileInputStream(file);
                stream2 = new FileInputStream(file);
                // The file's own name is used only when no filename was given; Uri uploads keep
                // whatever filename was passed in.
                if (filename == null)
                    filename = file.getName();
            } else {
                stream1 = activity.getContentResolver().openInputStream(uri);
                stream2 = activity.getContentResolver().openInputStream(uri);
            }
            UploadProgressDisplayerToNotification displayer = new UploadProgressDisplayerToNotification(
                    notification);
            JSONObject data = new PhotoUploader("file", filename).upload(stream1, stream2, url,
                    displayer);
            Helper.closeStream(stream1);
            Helper.closeStream(stream2);

            // The server's error text is read before getString("file"), which throws when file is
            // missing, so the catch block can report and show it; optString yields an empty string
            // when the field is absent.
            error = data.optString("error");
            // This local hides the File field only inside the try block, so file in the catch
            // block means the field.
            String file = data.getString("file");
            KApplication.session.saveDoc(file, callback_save_photo, activity);
        } catch (Throwable e) {
            Helper.closeStream(stream1);
            Helper.closeStream(stream2);
            displayError();
            if (!Helper.isNoiseException(e))
                Helper.reportError(e, "error = " + error + ", filename = " + filename
                        + ", url1 = " + url + ", filesize=" + (file != null ? file.length()
                        : "none"));
            e.printStackTrace();
            // Falls back to the exception text when the server sent no error.
            if (TextUtils.isEmpty(error)) {
                error = e.toString();
            }
            // Copied to an effectively final local so that the lambda can use it.
            String finalError = error;
            activity.runOnUiThread(
                    () -> Toast.makeText(KApplication.current, finalError, Toast.LENGTH_LONG)
                            .show());
        }
    }
}
