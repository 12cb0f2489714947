/*
 * Posts the "new photos" notification under id 18, which cancel removes, opening PhotosActivity
 * for the signed-in user's id. display builds the notification, then decides sound, vibration and
 * LED from the silent argument, the global silent and sleep modes and the default shared
 * preferences. On API 26+ it creates the matching "photos" channel before posting.
 */
package com.zaltatro.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.PhotosActivity;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

public abstract class PhotosNotification {
	public static void cancel(Context context) {
		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancel(18);
	}

	public static void display(Context context, int count, boolean silent) {
		// Without a session there is no user id to open, so nothing is posted.
		if(KApplication.session == null) return;
		Intent intent = new Intent(context, PhotosActivity.class);
		intent.putExtra("com.zaltatro.app.uid", KApplication.session.getMid());
		intent.putExtra("com.zaltatro.app.aid", -10000L);

		CharSequence text = context.getText(R.string.new_photos_me);
		CharSequence ticker = text;
		// A silent call shows no ticker text.
		if(silent) ticker = null;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setTicker(ticker);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(text);
		builder.setSmallIcon(Utils.getIconId(context));
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE));

		MessagesNotification.setColor(builder);

		builder.setCategory("social"); // Notification.CATEGORY_SOCIAL

		boolean silentMode = SilentMode.isEnabled();
		boolean sleepMode = SleepModeHelper.isActiveSleepMode(context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// On API 26+ the sound preference is bypassed here and sound starts true; any of the three
		// quiet conditions still turns it off, e.g. silent false with silent mode on gives sound
		// false, and the channel id is picked from that.
		boolean sound = prefs.getBoolean(context.getString(R.string.key_notify_sound), true)
				|| Build.VERSION.SDK_INT >= 26;
		if (silent || silentMode || sleepMode)
			sound = false;

		if (Build.VERSION.SDK_INT >= 26) {
			// The channel is set before build so the built notification carries it.
			builder.setChannelId(Utils.getChannelId("photos", sound));
		}
		Notification notification = builder.build();

		Uri channelSound = null;
		// Vibration, sound and LED fields are filled only for a non-silent call; channelSound is
		// also handed to the channel created below.
		if (!silent) {
			if (!silentMode && !sleepMode && prefs.getBoolean("key_notify_vibration", false))
				notification.vibrate = Utils.getVibratePattern(context, prefs);

			if (sound) {
				// The default-sound preference picks the bundled raw resource; otherwise the saved
				// ringtone is used, and with no ringtone the system default sound flag.
				if (prefs.getBoolean(context.getString(R.string.key_notify_sound_default), true)) {
					channelSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_sound");
					notification.sound = channelSound;
				} else {
					String ringtone = MessagesNotification.fileRingtoneFix(prefs.getString(context.getString(R.string.key_notify_ringtone), null));
					if (ringtone != null) {
						channelSound = Uri.parse(ringtone);
						notification.sound = channelSound;
					} else {
						notification.defaults |= Notification.DEFAULT_SOUND;
					}
				}
			}

			if (prefs.getBoolean("key_notify_led", true)) {
				notification.ledARGB = Settings.getLedColor(context);
				// The LED blinks in the configured colour, 300 ms on and 1000 ms off.
				notification.ledOnMS = 300;
				notification.ledOffMS = 1000;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
		}
		// In every case the notification alerts only once when reposted and clears itself when
		// tapped.
		int flags = notification.flags | Notification.FLAG_ONLY_ALERT_ONCE;
		notification.flags = flags | Notification.FLAG_AUTO_CANCEL;

		// A count of 0 leaves the number unset.
		if (count != 0)
			notification.number = count;

		if (Build.VERSION.SDK_INT >= 26) {
			Utils.createNotificationChannel(context, "photos", R.string.new_photos_me, sound, channelSound);
		}

		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.notify(18, notification);
	}
}
