/*
 * Uploads one video as a story, following the same steps as the photo uploader without any
 * resampling or rotation. upload() shows a notification and asks the session for a video upload
 * URL on a new thread. callback_server posts the file under the field "video_file", and the
 * response's upload_result goes to storiesSave, whose callback_save reports success and cancels
 * the notification. A reply without "response" shows its "error" text in the notification instead
 * of saving.
 */
package com.zaltatro.app.photoupload;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.UploadProgressDisplayerToNotification;
import com.zaltatro.app.notifications.PhotoUploadNotification;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.PhotoUploader;

import java.io.InputStream;

import org.json.JSONObject;

public class StoryVideoUploader{
    private final Uri uri;
    private PhotoUploadNotification notification;
    private final StoryUploadCallback callback;
    private final String dialog_title;
    private final Long group_id;
    private Activity activity;

    /**
     * As in the photo uploader, activity is null when this initializer runs, so the constructor
     * supplies it via setActivity.
     */
    private final Callback callback_server = new Callback(activity){

        public void error(Throwable th) {
            super.error(th);
            displayError();
        }

        public void ready(Object result) {
            String upload_url = (String)result;
            Log.i("Kate.StoryVideoUploader", "upload_url=" + upload_url);
            // uploadPhoto sends the video file despite its name.
            uploadPhoto(upload_url);
        }
    };

    private final Callback callback_save = new Callback(activity){
        public void error(Throwable th) {
            super.error(th);
            displayError();
        }

        public void ready(Object result) {
            // Success is reported with null; no Story object is built.
            callback.success(null);
            PhotoUploadNotification.cancel();
        }
    };

    public StoryVideoUploader(final Activity activity, final Uri uri, final StoryUploadCallback callback, String dialog_title, Long group_id){
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
        this.dialog_title = dialog_title;
        this.group_id = group_id;
        callback_server.setActivity(activity);
        LeakDetector.getInstance().monitorObject(this);
    }

    private void displayError(){
        notification.displayError();
    }

    public void getUploadServer(){
        // The notification must exist before the thread starts, since every error path calls
        // displayError on it.
        notification = new PhotoUploadNotification(dialog_title, activity.getString(R.string.failed_to_load_file));
        notification.display(0, 0, true);
        new Thread(){
            public void run(){
                KApplication.session.storiesGetVideoUploadServer(group_id, callback_server, activity);
            }
        }.start();
    }

    public void upload(){
        getUploadServer();
    }

    private void uploadPhoto(String upload_url){
        InputStream is = null;
        InputStream is2 = null;
        try {
            is = activity.getContentResolver().openInputStream(uri);
            is2 = activity.getContentResolver().openInputStream(uri);
            UploadProgressDisplayerToNotification progress = new UploadProgressDisplayerToNotification(notification);
            PhotoUploader pu = new PhotoUploader("video_file", "video");
            JSONObject res = pu.upload(is, is2, upload_url, progress);
            Helper.closeStream(is);
            Helper.closeStream(is2);
            // optJSONObject returns null instead of throwing, so a server error reply is handled
            // in the else branch rather than as an exception.
            JSONObject response_object = res.optJSONObject("response");
            if (response_object != null) {
                String upload_result = response_object.optString("upload_result");
                KApplication.session.storiesSave(upload_result, callback_save, activity);
            } else {
                String error = res.optString("error");
                // For example, an "error" value of "too large" is shown as the failed_to_load_file
                // string followed by ": too large".
                notification.error_text = activity.getString(R.string.failed_to_load_file) + ": " + error;
                displayError();
            }
        } catch (Throwable ex){
            displayError();
            if (!Helper.isNoiseException(ex))
                Helper.reportError(ex);
            ex.printStackTrace();
        } finally {
            Helper.closeStream(is);
            Helper.closeStream(is2);
        }
    }
}
