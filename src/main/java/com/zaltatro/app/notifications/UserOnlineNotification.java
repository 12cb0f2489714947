/*
 * Posts a "user is online" notification under id 13 that opens ProfileInfoActivity for the given
 * uid. makeNotificationText builds the message from getUserName's database lookup, with a generic
 * string when the name is missing or the lookup throws. Sound, vibration and LED follow the silent
 * argument, the global silent and sleep modes and shared preferences, and on API 26+ the
 * "user_online" channel is created before posting.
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

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.ProfileInfoActivity;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.app.api.User;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

public abstract class UserOnlineNotification {
	public static void display(Context context, Long uid, boolean silent) {
		// Without a session nothing is posted.
		if(KApplication.session == null) return;
		Intent intent = new Intent(context, ProfileInfoActivity.class);
		// The id is passed as a string; a null uid becomes the text "null".
		intent.putExtra("com.zaltatro.app.user_id", String.valueOf(uid));

		String message = makeNotificationText(uid, context);
		CharSequence ticker = message;
		// A silent call shows no ticker.
		if(silent) ticker = null;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setTicker(ticker);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(message);
		builder.setSmallIcon(Utils.getIconId(context));
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE));
		
		MessagesNotification.setColor(builder);

		builder.setCategory("social"); // Notification.CATEGORY_SOCIAL

		boolean silentMode = SilentMode.isEnabled();
		boolean sleepMode = SleepModeHelper.isActiveSleepMode(context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// On API 26+ sound starts true whatever the preference; silent, silent mode or sleep mode
		// set it false, and that value then picks the channel id.
		boolean sound = prefs.getBoolean(context.getString(R.string.key_notify_sound), true)
				|| Build.VERSION.SDK_INT >= 26;
		if(silent||silentMode||sleepMode) sound = false;
		
		if (Build.VERSION.SDK_INT >= 26) {
			builder.setChannelId(Utils.getChannelId("user_online", sound));
		}
		Notification notification = builder.build();

		Uri channelSound = null;
		if (!silent) {
			if (!silentMode && !sleepMode && prefs.getBoolean("key_notify_vibration", false))
				notification.vibrate = Utils.getVibratePattern(context, prefs);

			if (sound) {
				if (prefs.getBoolean(context.getString(R.string.key_notify_sound_default), true)) {
					// The default-sound preference selects the bundled online sound; otherwise a
					// saved ringtone, or the system default when there is none.
					channelSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_online_sound");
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
				notification.ledOnMS = 300;
				notification.ledOffMS = 1000;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
		}
		
		// Always cleared on tap; no badge number or alert-once flag is set here.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if (Build.VERSION.SDK_INT >= 26) {
			Utils.createNotificationChannel(context, "user_online", R.string.online_title, sound, channelSound);
		}

		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.notify(13, notification);
	}
	
	public static String makeNotificationText(Long uid, Context context){
		// Any Throwable from the lookup is printed and reported, and the same fallback string as
		// for an unknown user is returned, so display always gets a message.
		try{
			String name = getUserName(uid);
			if(name == null) return context.getString(R.string.label_menu_messages);
			return name + " " + context.getText(R.string.text_is_online);
		}catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
			return context.getString(R.string.label_menu_messages);
		}
	}
	/**
	 * Returns "first last" from the stored user, or null when uid is null or no user is stored.
	 */
	public static String getUserName(Long uid){
		User user=null;
		if(uid!=null) user = KApplication.db.fetchUser(uid);
		if(user!=null) return user.first_name + " " +user.last_name;
		return null;
	}
}
