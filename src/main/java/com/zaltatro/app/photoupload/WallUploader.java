/*
 * Uploads one image to a user's or group's wall in three steps. getUploadServer shows a
 * notification and fetches an upload URL on a new thread, callback_server prepares the image and
 * uploadPhoto posts it, then saveWallPhoto registers it and callback_save_photo hands the photos
 * to UploadCallback. An empty photo field or a first FileNotFoundException or JSONException
 * restarts from getUploadServer once, guarded by the shared retry flag; a later failure shows the
 * notification error.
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

public class WallUploader {

	public Activity activity;
	public Uri uri;
	public Long user_id = null;
	public Long group_id = null;
	public PhotoUploadNotification notification;
	public String dialog_title;
	public boolean cancel_notification = true;
	public final UploadCallback callback;
	public final int resize_option;
	public Integer rotate;

	/**
	 * No null check: getUploadServer creates the notification before any callback can run.
	 */
	public final void displayError() {
		notification.displayError();
	}

	public WallUploader(Activity _activity, Uri _uri, long _owner_id,
			int _resize_option, UploadCallback _callback, Integer _rotate,
			String _dialog_title) {
		activity = _activity;
		uri = _uri;
		callback = _callback;
		// The sign of the owner id picks the target: 42 becomes user 42, while -42 becomes group
		// 42 and 0 becomes group 0.
		if (_owner_id > 0)
			user_id = _owner_id;
		else
			group_id = -_owner_id;
		resize_option = _resize_option;
		rotate = _rotate;
		dialog_title = _dialog_title;
		if (dialog_title == null)
			dialog_title = activity.getString(R.string.title_uploading_image);

		// Both callbacks were built by field initializers while activity was still null, so it is
		// attached here.
		callback_server.setActivity(activity);
		callback_save_photo.setActivity(activity);
		LeakDetector.getInstance().monitorObject(this);
	}

	public final Callback callback_server = new Callback(activity) {
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			displayError();
		}

		@Override
		public void ready(Object result) {
			String upload_url = (String) result;
			Log.i("Kate.WallUploader", "upload_url=" + upload_url);

			// A rotation given by the caller is kept; otherwise it is read from the image.
			if (rotate == null) {
				rotate = PhotoOrientationHelper.getOrientation(uri);
			}

			uri = UploadHelper.resampleImage(activity, uri, resize_option);			

			// Orientation is corrected only on a resized copy and only for a non-zero angle.
			if (resize_option != 0
					&& rotate != 0) {
				uri = PhotoOrientationHelper.fixOrientation(uri, rotate);
			}

			uploadPhoto(upload_url);
		}
	};

	public void getUploadServer() {
		notification = new PhotoUploadNotification(dialog_title,
				activity.getString(R.string.failed_to_upload_photo));
		notification.display(0, 0, true);

		new Thread() {
			@Override
			public void run() {
				KApplication.session.photosGetWallUploadServer(user_id, group_id,
						callback_server, activity);
			}
		}.start();
	}

	public void upload() {
		getUploadServer();
	}

	public final Callback callback_save_photo = new Callback(activity) {
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			displayError();
		}

		@Override
		public void ready(Object result) {
			// Result is the list of saved photos; the notification stays up when
			// cancel_notification was turned off.
			ArrayList photos = (ArrayList) result;
			Log.i("Kate.WallUploader", "photo count=" + photos.size());
			if (cancel_notification)
				PhotoUploadNotification.cancel();
			callback.success(photos);
		}
	};

	/**
	 * Every retry path shares this flag, so the whole upload restarts at most once.
	 */
	public boolean retry = false;

	public final void uploadPhoto(String upload_url) {
		InputStream is = null;
		InputStream is2 = null;
		try {
			is = activity.getContentResolver()
					.openInputStream(uri);
			is2 = activity.getContentResolver().openInputStream(
					uri);
			UploadProgressDisplayerToNotification progress_displayer = new UploadProgressDisplayerToNotification(
					notification);

			PhotoUploader photo_uploader = new PhotoUploader("photo", "file.jpg");
			JSONObject result = photo_uploader.upload(is, is2, upload_url, progress_displayer);

			// Streams are closed right after the upload and again in finally, which covers early
			// returns and exceptions.
			Helper.closeStream(is);
			Helper.closeStream(is2);

			String server = result.getString("server");
			String photo = result.getString("photo");
			if (TextUtils.isEmpty(photo)) {
				int[] wh = MessageUploader.getImageSize(uri);
				// A width plus height above 14000, e.g. 8000 x 7000 = 15000, counts as too large:
				// the user gets a toast and no retry is made.
				if (wh[0] + wh[1] > 14000) {
					activity.runOnUiThread(() -> Toast.makeText(activity, "Слишком крупное фото. ВК его не принял без уменьшения.", Toast.LENGTH_LONG).show());

					return;
				}
				Log.i("Kate.WallUploader", "empty photo");
				// The first empty result sets the flag and starts over with a fresh upload server;
				// a second one ends with the error notification.
				if (!retry) {
					retry = true;
					// only a small sample of cases is reported
					if (System.nanoTime() % 100 < 2) {
						Helper.reportStats("", "photoUploadProblem", server + " " + getClass().getSimpleName() + " " + wh[0] + " " + wh[1]);						
					}
				} else {
					displayError();
					return;
				}
				
				getUploadServer();
				return;
			}

			String hash = result.getString("hash");
			
			// Stops before saving when the activity is closing.
			if (activity.isFinishing()) return;
			
			KApplication.session.saveWallPhoto(server, photo, hash, user_id,
					group_id, callback_save_photo, activity);
		} catch (Throwable ex) {
			ex.printStackTrace();
			// File-not-found and JSON parse failures get the single retry; anything else,
			// including these on a second attempt, shows the error, is reported unless it is
			// noise, and is toasted on the UI thread.
			if (ex instanceof FileNotFoundException && !retry) {
				retry = true;
				if (System.nanoTime() % 100 < 2) {
					Helper.reportStats("", "photoUploadProblem2", upload_url + " WallUploader");						
				}
				getUploadServer();				
			} else if (ex instanceof JSONException && !retry) {
				retry = true;
				if (System.nanoTime() % 100 < 2) {
					Helper.reportStats("", "photoUploadProblem3", upload_url + " WallUploader");						
				}
				getUploadServer();				
			} else {
				displayError();
				if (!Helper.isNoiseException(ex)) Helper.reportError(ex);
				activity.runOnUiThread(() -> Toast.makeText(KApplication.current, ex.toString(),
                        Toast.LENGTH_LONG).show());
			}
		} finally {
			Helper.closeStream(is);
			Helper.closeStream(is2);
		}
	}

}
