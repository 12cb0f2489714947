/*
 * Posts a security alert under id 20 with the subject as title and the text as body, opening
 * MainActivity. Sound and vibration follow only the global silent and sleep modes, with no silent
 * argument or sound preference, while the LED follows its preference alone. On API 26+ the
 * "security" channel is created with no custom sound.
 */
package com.zaltatro.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.zaltatro.app.MainActivity;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

public abstract class SecurityNotification {
	@SuppressWarnings("deprecation")
	public static void display(Context context, String text, String subject) {
		Intent intent = new Intent(context, MainActivity.class);
		// SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the top instead of stacking
		// a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setTicker(text);
		builder.setContentTitle(subject);
		builder.setContentText(text);
		builder.setSmallIcon(Utils.getIconId(context));
		builder.setContentIntent(PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE));
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

		setColor(builder);

		boolean silentMode = SilentMode.isEnabled();
		boolean sleepMode = SleepModeHelper.isActiveSleepMode(context);

		// Either mode being active makes sound false, e.g. sleep mode on gives a quiet channel and
		// neither vibration nor the default sound.
		boolean sound = !silentMode && !sleepMode;
		if (Build.VERSION.SDK_INT >= 26) {
			builder.setChannelId(Utils.getChannelId("security", sound));
		}
		Notification notification = builder.build();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (sound) {
			if (prefs.getBoolean("key_notify_vibration", false))
				notification.vibrate = Utils.getVibratePattern(context, prefs);

			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		
		// The LED still blinks in silent or sleep mode when its preference is on.
		if (prefs.getBoolean("key_notify_led", true)) {
			notification.ledARGB = Settings.getLedColor(context);
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		
		// Tapping clears the notification.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if (Build.VERSION.SDK_INT >= 26) {
			Utils.createNotificationChannel(context, "security", R.string.security_notification, sound, null);
		}

		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.notify(20, notification);
	}

	/**
	 * Colours the notification with the current theme's header background colour.
	 */
	public static void setColor(NotificationCompat.Builder builder) {
		builder.setColor(ColorTheme.getColorTheme().getHeaderBgColor());
	}
}
