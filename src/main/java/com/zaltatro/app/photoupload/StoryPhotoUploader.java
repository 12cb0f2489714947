/*
 * Uploads one image as a story and tracks progress in a notification. upload() shows the
 * notification and, on a new thread, asks the session for an upload URL. callback_server then
 * optionally resamples and rotates the image, and uploadPhoto posts it with PhotoUploader. The
 * upload_result from the response is passed to storiesSave, and callback_save reports success and
 * cancels the notification. The notification is created in getUploadServer and is used by every
 * error path, so upload must run before anything can call displayError.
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
import com.zaltatro.utils.PhotoOrientationHelper;
import com.zaltatro.utils.PhotoUploader;

import java.io.InputStream;

import org.json.JSONObject;

public class StoryPhotoUploader{

    /**
     * Starts as the chosen image and is replaced by the resampled and then rotated copy before it
     * is posted.
     */
    private Uri uri;
    private PhotoUploadNotification notification;
    private final StoryUploadCallback callback;
    private final int resize_option;
    private final String dialog_title;
    private final Long group_id;
    /**
     * A null value passed to the constructor means the orientation is read from the image itself;
     * the constructor always overwrites the initial 0.
     */
    private Integer rotate = 0;
    private Activity activity;

    /**
     * Field initializers run before the constructor body, so activity is still null here; the
     * constructor passes the real activity with setActivity afterwards.
     */
    private final Callback callback_server = new Callback(activity){

        public void error(Throwable th) {
            super.error(th);
            displayError();
        }

        public void ready(Object result) {
            String upload_url = (String)result;
            Log.i("Kate.StoryPhotoUploader", "upload_url=" + upload_url);
            // The orientation is read before resampling replaces uri, so it comes from the
            // original image.
            if (rotate == null)
                rotate = PhotoOrientationHelper.getOrientation(uri);

            uri = UploadHelper.resampleImage(activity, uri, resize_option);

            // Rotation is applied only to a resampled copy. With resize_option 0 the original
            // bytes are uploaded unrotated; with option 1 and a rotation of 90, the temp JPEG is
            // rotated before upload.
            if (resize_option != 0 && rotate != 0)
                uri = PhotoOrientationHelper.fixOrientation(uri, rotate);

            uploadPhoto(upload_url);
        }
    };

    private final Callback callback_save = new Callback(activity){
        public void error(Throwable th) {
            super.error(th);
            displayError();
        }

        public void ready(Object result) {
            // Reports success with null rather than a Story object.
            callback.success(null);
            PhotoUploadNotification.cancel();
        }
    };

    public StoryPhotoUploader(final Activity activity, final Uri uri, final int resize_option, final StoryUploadCallback callback, String dialog_title, Integer rotate, Long group_id){
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
        this.resize_option = resize_option;
        this.dialog_title = dialog_title;
        this.rotate = rotate;
        this.group_id = group_id;
        callback_server.setActivity(activity);
        LeakDetector.getInstance().monitorObject(this);
    }

    private void displayError(){
        notification.displayError();
    }

    /**
     * The server request runs on a separate thread so the caller returns at once; its outcome
     * arrives through callback_server.
     */
    public void getUploadServer(){
        notification = new PhotoUploadNotification(dialog_title, activity.getString(R.string.failed_to_upload_photo));
        notification.display(0, 0, true);
        new Thread(){
            public void run(){
                KApplication.session.storiesGetPhotoUploadServer(group_id, callback_server, activity);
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
            PhotoUploader pu = new PhotoUploader("file", "file.jpg");
            JSONObject res = pu.upload(is, is2, upload_url, progress);
            Helper.closeStream(is);
            Helper.closeStream(is2);
            // getJSONObject throws when "response" is missing; that lands in the catch below and
            // shows the error notification.
            JSONObject response_object = res.getJSONObject("response");
            String upload_result = response_object.optString("upload_result");
            KApplication.session.storiesSave(upload_result, callback_save, activity);
        } catch (Throwable ex){
            displayError();
            if (!Helper.isNoiseException(ex))
                Helper.reportError(ex);
            ex.printStackTrace();
        } finally {
            // Closing again in finally also covers streams left open when an exception skips the
            // closes above.
            Helper.closeStream(is);
            Helper.closeStream(is2);
        }
    }
}
