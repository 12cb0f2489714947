package com.zaltatro.app;

import android.util.Log;

import com.zaltatro.app.notifications.PhotoUploadNotification;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.UploadProgressListener;

public class UploadProgressDisplayerToNotification implements UploadProgressListener {
	private final PhotoUploadNotification notification;
	/**
	 * Before setTotalAmount, progress is shown against a maximum of 100.
	 */
	private int max=100, progress=0;

	public UploadProgressDisplayerToNotification(PhotoUploadNotification notification){
		this.notification=notification;
		LeakDetector.getInstance().monitorObject(this);
	}

	public void setTotalAmount(final long max){
		// Amounts are cast to int after division by 1000, so uploads over 2 GB fit. Each update
		// redraws the notification on the calling thread.
		this.max=(int)(max/1000);
		notification.display(this.max, this.progress, false);
	}

	public void publishProgress(final long currentValue){
		Log.i("Kate.UploadProgressDiTN","currentValue="+currentValue);
		progress=(int)(currentValue/1000);
		notification.display(this.max, progress, false);
	}
}
