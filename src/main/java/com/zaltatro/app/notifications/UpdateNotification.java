package com.zaltatro.app.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zaltatro.app.R;
import com.zaltatro.app.UpdateActivity;

public abstract class UpdateNotification {
	/**
	 * Announces a newer version found by an automatic check. Tapping it opens the same
	 * UpdateActivity that a direct check opens, titled like that screen.
	 */
	public static void display(String version_name, String version_message, Context context, String market_url){
		Intent intent = makeUpdateActivityIntent(version_name, version_message, context, market_url);
		String title = context.getString(R.string.app_name) + " " + version_name;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setTicker(title);
		builder.setContentTitle(title);
		builder.setContentText(version_message);
		builder.setSmallIcon(Utils.getIconId(context));
		// FLAG_UPDATE_CURRENT, so a later check's version replaces the extras.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		builder.setAutoCancel(true);
		MessagesNotification.setColor(builder);
		if (Build.VERSION.SDK_INT >= 26) {
			// Not urgent, so the channel makes no sound.
			builder.setChannelId(Utils.getChannelId("update", false));
			Utils.createNotificationChannelWithoutNoise(context, "update", R.string.app_name);
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(3, builder.build());
	}
	
	/**
	 * Builds the UpdateActivity intent with the three values as extras under package-prefixed
	 * keys. The context is used only for the component.
	 */
	public static Intent makeUpdateActivityIntent(String version_name, String version_message, Context context, String market_url){
		Intent i = new Intent(context, UpdateActivity.class);
		i.putExtra("com.zaltatro.app.version_name", version_name);
		i.putExtra("com.zaltatro.app.version_message", version_message);
		i.putExtra("com.zaltatro.app.market_url", market_url);
		return i;
	}
}
