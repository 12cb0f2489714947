/*
 * Shows and updates one progress notification for a photo upload under id 15, which the static
 * cancel also clears. The constructor builds one reusable builder on a quiet "photos_upload"
 * channel. display then refreshes the progress bar and percentage at most once per second, and
 * displayError swaps in the stored error text and removes the bar.
 */
package com.zaltatro.app.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.utils.LeakDetector;

public class PhotoUploadNotification {
	public final NotificationManager notifyManager;
	public final NotificationCompat.Builder builder;
	/**
	 * Time in milliseconds of the last shown update; starting at 0 lets the first display call
	 * through.
	 */
	public long last_display = 0;
	public String error_text;

	public PhotoUploadNotification(String title, String error_text){
		LeakDetector.getInstance().monitorObject(this);
		this.error_text = error_text;
		
		notifyManager = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(KApplication.current, Utils.getChannelId("photos_upload", false));
		builder.setContentTitle(title)							
			   .setSmallIcon(android.R.drawable.ic_menu_upload);
		MessagesNotification.setColor(builder);
		builder.setCategory("progress"); // Notification.CATEGORY_PROGRESS
	}

	public static void cancel() {
		NotificationManager notifyManager = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancel(15);
	}
	
	public void display(int max, int progress, boolean indeterminate){
		long now = System.currentTimeMillis();
		// Calls within 1000 ms of the last shown update are dropped, so their progress appears
		// only with a later call.
		if(now - last_display<1000) return;
		last_display = now;
		
		builder.setProgress(max, progress, indeterminate);
		builder.setContentText(getPercentText(max, progress, indeterminate));
		if (Build.VERSION.SDK_INT >= 26) {
			Utils.createNotificationChannelWithoutNoise(KApplication.current, "photos_upload", R.string.title_uploading_image);
		}
		notifyManager.notify(15, builder.build());
	}
	
	/**
	 * Not throttled and leaves last_display unchanged, so an error posts at once.
	 */
	public void displayError() {
		builder.setContentText(error_text)
		       .setProgress(0, 0, false);
		notifyManager.notify(15, builder.build());
	}
	
	public final String getPercentText(int max, int progress, boolean indeterminate){
		if(max==0 || indeterminate) return "";
		// Scales to a truncated percentage: max 200 and progress 50 give 50 / 2.0 = 25, shown as
		// "25%"; a zero max or an indeterminate bar yields an empty string instead.
		progress = (int) ((double)progress/(max/100.0));
		return (progress + "%");
	}
}
