/*
 * Keeps an ongoing "running" notification under id 14 that opens the app's main screen, posted by
 * display and removed by cancel; both use the context from KApplication.current.
 */
package com.zaltatro.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;

public abstract class RunningNotification {
	public static void display(){
		Context context = KApplication.current;
		
		CharSequence text;
		Intent intent;
		intent = Helper.createMainIntent(context);
		text = context.getText(R.string.running_text);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.getChannelId("running", false));
		// No ticker, and the channel is created without noise, so posting or reposting stays
		// quiet.
		builder.setTicker(null);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(text);
		builder.setSmallIcon(Utils.getIconId(context));
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));

		MessagesNotification.setColor(builder);

		Notification notification = builder.build();
		// FLAG_ONGOING_EVENT keeps the user from swiping it away, so cancel is the way to remove
		// it.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		if (Build.VERSION.SDK_INT >= 26) {
			Utils.createNotificationChannelWithoutNoise(context, "running", R.string.running_text);
		}

		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.notify(14, notification);
	}

	public static void cancel(){
		NotificationManager notifyManager = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancel(14);
	}
}
