/*
 * Posts the replies notification under id 6, cleared by cancel, opening NewsCommentsActivity.
 * display asks getShowMessage whether to reveal the author and text; if so, getUserName,
 * makeNotificationText, getNotificationTitle, getNotificationMessage and getLargeIcon fill the
 * ticker, title, body and picture, otherwise generic replies strings are used. Sound, vibration
 * and LED then follow the silent argument, the global silent and sleep modes and shared
 * preferences, and on API 26+ the "replies" channel is created before posting.
 */
package com.zaltatro.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zaltatro.app.BlockActivity;
import com.zaltatro.app.CommentListAdapter;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.NewsCommentsActivity;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

public abstract class RepliesNotification {
	public static void cancel(Context context){
		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.cancel(6);
	}
	
	@SuppressWarnings("deprecation")
	public static void display(Context context, int count, boolean alertOnce, boolean silent, String text, Long uid, String firstName, String lastName, String fallbackName){
		boolean sound;

		Intent intent = new Intent(context, NewsCommentsActivity.class);
		// The text is rewritten by parseProfileLinks before any of the helpers below see it.
		text = CommentListAdapter.parseProfileLinks(text);

		boolean show_message = getShowMessage(context);
		CharSequence ticker, contentTitle, contentText;
		if(show_message){
			String authorName = getUserName(uid, firstName, lastName, fallbackName);
			
			ticker = makeNotificationText(text, authorName);
			contentTitle = getNotificationTitle(context, authorName);
			contentText = getNotificationMessage(context, text);
		} else {
			ticker = context.getText(R.string.replies);
			contentTitle = context.getString(R.string.app_name);
			contentText = context.getText(R.string.replies);
		}
		// A silent call drops the ticker even when the message is shown.
		if(silent) ticker = null;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setTicker(ticker);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(Utils.getIconId(context));

		if(show_message){
			// The avatar is looked up only when details may be shown, so a hidden or blocked
			// notification carries no picture.
			Bitmap bitmap = getLargeIcon(uid);
			if(bitmap!=null) builder.setLargeIcon(bitmap);
		}
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		// The expanded view shows the same body text in full.
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));

		MessagesNotification.setColor(builder);

		builder.setCategory("social"); // Notification.CATEGORY_SOCIAL

		boolean silentMode = SilentMode.isEnabled();
		boolean sleepMode = SleepModeHelper.isActiveSleepMode(context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// On API 26+ sound starts true whatever the preference; silent, silent mode or sleep mode
		// turn it off, and that value picks the channel id.
		sound = prefs.getBoolean(context.getString(R.string.key_notify_sound), true)
				|| Build.VERSION.SDK_INT >= 26;
		if (silent || silentMode || sleepMode)
			sound = false;

		if (Build.VERSION.SDK_INT >= 26) {
			builder.setChannelId(Utils.getChannelId("replies", sound));
		}
		Notification notification = builder.build();

		Uri channelSound = null;
		if (!silent) {
			if (!silentMode && !sleepMode && prefs.getBoolean("key_notify_vibration", false))
				notification.vibrate = Utils.getVibratePattern(context, prefs);

			if (sound) {
				if (prefs.getBoolean(context.getString(R.string.key_notify_sound_default), true)) {
					// The bundled replies sound is used when the default-sound preference is on.
					channelSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_replies_sound");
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

		// A count of 0 leaves the badge number unset.
		if(count!=0) notification.number = count;
		
		// Tapping always clears the notification; alertOnce also keeps a repost under id 6 from
		// alerting again.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if(alertOnce) notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

		if (Build.VERSION.SDK_INT >= 26) {
			Utils.createNotificationChannel(context, "replies", R.string.replies, sound, channelSound);
		}
		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyManager.notify(6, notification);
	}
	
	/**
	 * Appends ": name" and then ": text" to the replies string, each only when non-empty; with
	 * both empty only the replies string remains.
	 */
	public static String makeNotificationText(String text, String name){
		String result = KApplication.current.getString(R.string.replies);
		if(!TextUtils.isEmpty(name)) result += ": "+name;
		if(!TextUtils.isEmpty(text)) result += ": "+text;
		return result;
	}
	public static String getNotificationTitle(Context context, String authorName){
		if(TextUtils.isEmpty(authorName)) return context.getString(R.string.app_name);
		return authorName;
	}
	/**
	 * With empty or null text the bare replies string is returned, so no trailing ": " appears.
	 */
	public static CharSequence getNotificationMessage(Context context, String text){
		String result = context.getText(R.string.replies) + ": " + text;
		if(TextUtils.isEmpty(text)) return context.getText(R.string.replies);
		return result;
	}
	/**
	 * The preference defaults to showing details; a set block flag hides them whatever the
	 * preference says.
	 */
	public static boolean getShowMessage(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean show_message = prefs.getBoolean(context.getString(R.string.key_message_in_notification), true);
		if(BlockActivity.getBlockFlag(context)) show_message = false;
		return show_message;
	}
	/**
	 * Resolves a name in order: the stored user for a positive uid, or the stored group for a
	 * non-positive one looked up as -uid (so -42 fetches group 42); then firstName and lastName,
	 * only when both are non-empty; then fallbackName; otherwise an empty string, which makes
	 * getNotificationTitle fall back to the app name.
	 */
	public static String getUserName(Long uid, String firstName, String lastName, String fallbackName){
		String authorName = "";
		if(uid!=null){
			if(uid>0){
				User user = KApplication.db.fetchUser(uid);
				if(user!=null) authorName = user.first_name + " " + user.last_name;
			} else {
				Group group = KApplication.db.fetchGroup(-uid);
				if(group!=null) authorName = group.name;
			}
		}
		if(TextUtils.isEmpty(authorName) && !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName))
			authorName = firstName + " " + lastName;
		if(TextUtils.isEmpty(authorName) && !TextUtils.isEmpty(fallbackName)) authorName = fallbackName;
		return authorName;
	}
	
	/**
	 * Takes the URL from the same user or group record as getUserName (photo_medium_rec or
	 * photo_medium) and returns null when uid is null, no record exists or it has no URL;
	 * otherwise the bitmap comes from MessagesNotification's memory or SD cache lookup.
	 */
	public static Bitmap getLargeIcon(Long uid){
		if(uid==null) return null;
		String url = null;
		if(uid>0){
			User user = KApplication.db.fetchUser(uid);
			if(user!=null) url = user.photo_medium_rec;
		} else {
			Group group = KApplication.db.fetchGroup(-uid);
			if(group!=null) url = group.photo_medium;
		}
		if(url==null) return null;
		return MessagesNotification.getBitmapFromMemoryOrSdCache(url);
	}
}
