/*
 * Uploads a video in two stages. upload() asks the session, on a new thread, to save the video,
 * and callback_server then either sends a local file from a content Uri or requests the returned
 * URL for a link. Only the Uri path shows a progress notification, so for links notification stays
 * null. The video id and access key from the first stage are kept in fields for
 * VideoUploadCallback.success, and failures end in fail.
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
import com.zaltatro.utils.PhotoUploader;
import com.zaltatro.utils.UserAgent;
import com.zaltatro.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VideoUploader {

	public Activity activity;
	public PhotoUploadNotification notification;
	public String access_key;
	public long video_id;
	public final VideoUploadCallback callback;
	/**
	 * Field initializers run before the constructor body has assigned activity, so the constructor
	 * attaches the activity afterwards through setActivity.
	 */
	public final Callback callback_server = new Callback(activity) {
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			displayError();
			callback.fail();
		}		
		
		@Override
		public void ready(Object result) {			
			// Result is an array of upload URL, video id and access key; a null id leaves video_id
			// unchanged.
			Object[] arr = (Object[]) result;
			String upload_url = (String) arr[0];
			Long vid = (Long) arr[1];
			if (vid != null) video_id = vid;
			access_key = (String) arr[2];
			
			Log.i("Kate.VideoUploader", "upload_url=" + upload_url);
			
			// A Uri wins over a link when both are set; with neither there is nothing to send, so
			// the upload fails.
			if (uri != null) {
				uploadVideo(upload_url);				
			} else if (link != null) {
				doUploadUrl(upload_url);
			} else {
				callback.fail();
			}
		}
	};

	/**
	 * Null-checked because only Uri uploads create a notification.
	 */
	public final void displayError() {
		if (notification != null) notification.displayError();
	}	
	
	public VideoUploader(Activity _activity, Uri _uri, String _link, VideoUploadCallback _callback) {
		activity = _activity;
		uri = _uri;
		link = _link;
		callback = _callback;

		callback_server.setActivity(activity);
	}

	public final Uri uri;
	public final String link;

	public final void doUploadUrl(final String url) {
	    try {
	        URL myFileUrl = new URL(url);
	        HttpURLConnection urlConn = (HttpURLConnection) myFileUrl.openConnection();
	        urlConn.setRequestMethod("GET");
            UserAgent.set(urlConn);
	        String response = Utils.convertStreamToString(urlConn.getInputStream());
	        Log.i("Kate.VideoUploader", "response=" + response);
	        // optInt yields 0 when "response" is missing or not a number, so only an explicit 1
	        // counts as success.
	        int response_code = new JSONObject(response).optInt("response");
	        
	        if (response_code == 1) {
            	callback.success(video_id, access_key);
            } else {
            	callback.fail();
            }	        
	    } catch (Throwable ex) {
	    	if (!Helper.isNoiseException(ex)) Helper.reportError(ex);
	        ex.printStackTrace();
            callback.fail();
	    }		
	}
		
	public void upload(final String video_name,
			final String video_description, final Long gid,
			final String who_look, final String who_make_commnets,
			final boolean is_private, final String target) {

		// A notification is only needed where file progress is reported.
		if (uri != null) {
			notification = new PhotoUploadNotification(activity.getString(R.string.title_uploading_video), activity.getString(R.string.toast_video_saved_error));
			notification.display(0, 0, true);
		}

		new Thread() {
			@Override
			public void run() {
				// The session call runs on this new thread, and its outcome reaches
				// callback_server.
				KApplication.session.saveVideo(video_name, video_description,
						gid, who_look, who_make_commnets, is_private, link, target,
						callback_server, activity);
			}
		}.start();
	}

	public final void uploadVideo(String upload_url) {

		try {
            Log.i("Kate.VideoUploader", "uri=" + uri);

			UploadProgressDisplayerToNotification progress_displayer = new UploadProgressDisplayerToNotification(
                    notification);
			JSONObject result;
			// PhotoUploader gets two separate streams over the same content, and
			// try-with-resources closes both before the response is inspected.
			try (InputStream is = activity.getContentResolver().openInputStream(uri);
					InputStream is2 = activity.getContentResolver().openInputStream(uri)) {
				PhotoUploader photo_uploader = new PhotoUploader("video_file", "video");
				result = photo_uploader.upload(is, is2, upload_url, progress_displayer);
			}

            // A response holding an "error" key counts as failure even though the transfer
            // finished.
            if (result.has("error"))
            {
                displayError();
                callback.fail();
                return;
            }

            // The caller is told first, then the progress notification is removed.
            callback.success(video_id, access_key);
            PhotoUploadNotification.cancel();
		} catch (Throwable ex) {
			displayError();
			if (!Helper.isNoiseException(ex)) Helper.reportError(ex);
			ex.printStackTrace();
			callback.fail();
		}
	}

}
