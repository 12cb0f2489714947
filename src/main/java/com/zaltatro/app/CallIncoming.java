package com.zaltatro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zaltatro.app.api.User;
import com.zaltatro.app.notifications.MessagesNotification;
import com.zaltatro.app.notifications.Utils;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

import org.json.JSONArray;

/**
 * Long poll event 70 is [70, user_id, call_id]: someone is calling. The call itself runs in the
 * calls web page (see MessageThreadFragment.openCallPage), so the notification opens that page
 * for the caller's peer.
 */
public abstract class CallIncoming {

	public static final int NOTIFICATION_ID = 21;

	/**
	 * A call that got no answer stops ringing on the server after about a minute, and CallPoller
	 * then takes the notification down.
	 */
	public static final long RING_TIME = 60 * 1000;

	// 0 when no call is ringing.
	public static long ringing_user_id;
	public static long ringing_since;

	public static void onLongPollUpdate(JSONArray event_data) {
		try {
			long user_id = event_data.getLong(1);
			Session session = KApplication.session;
			if (session == null || Long.toString(user_id).equals(session.getMid()))
				return;
			synchronized (CallIncoming.class) {
				ringing_user_id = user_id;
				ringing_since = System.currentTimeMillis();
			}
			display(KApplication.current, user_id, session.getAccount().access_token);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	public static void display(Context context, long user_id, String access_token) {
		String url = "https://app.example/calls_app/?token=" + access_token + "&peer=" + user_id;
		Intent intent = new Intent(context, WebActivity2.class).putExtra("url", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The caller's name is known only if the user is already in the local database.
		User user = KApplication.db.fetchUser(user_id);
		String name = user != null ? user.first_name + " " + user.last_name : Long.toString(user_id);
		CharSequence title = context.getText(R.string.incoming_call);

		boolean sound = !SilentMode.isEnabled() && !SleepModeHelper.isActiveSleepMode(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(name)
				.setSmallIcon(Utils.getIconId(context))
				.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setCategory(Notification.CATEGORY_CALL)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setAutoCancel(true);
		MessagesNotification.setColor(builder);
		if (Build.VERSION.SDK_INT >= 26) {
			builder.setChannelId(Utils.getChannelId("call", sound));
			if (sound)
				Utils.createNotificationChannelHigh(context, "call", R.string.incoming_call, null);
			else
				Utils.createNotificationChannelWithoutNoise(context, "call", R.string.incoming_call);
		}
		if (sound)
			builder.setDefaults(Notification.DEFAULT_SOUND);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Removes the notification of a call that has rung longer than RING_TIME.
	 */
	public static void expire(long now) {
		synchronized (CallIncoming.class) {
			if (ringing_user_id == 0 || now - ringing_since < RING_TIME)
				return;
			ringing_user_id = 0;
		}
		NotificationManager nm = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}
}
