/*
 * Posts the friend-requests notification with id 8, which opens the current user's friends screen
 * on the requests tab. The silent argument suppresses the ticker, sound, vibration and LED but
 * still updates the count and flags. A nonzero count is shown as the notification number. Nothing
 * is posted without a session, and cancel removes id 8.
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

import com.zaltatro.app.FriendsActivity2;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

public abstract class FriendNotification {

    public static void display(Context context, int count, boolean silent) {
        // Without a session there is no user id to put in the intent, so the method returns before
        // posting anything.
        if (KApplication.session == null)
            return;
        Intent intent = new Intent(context, FriendsActivity2.class);
        intent.putExtra("com.zaltatro.app.user_id", KApplication.session.getMid());
        intent.putExtra("current_tab", "Requests");
        CharSequence msg = context.getText(R.string.friend_requests);
        // A null ticker when silent means no ticker text is shown.
        CharSequence ticker = silent ? null : msg;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setTicker(ticker)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setSmallIcon(Utils.getIconId(context))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                .setCategory(Notification.CATEGORY_SOCIAL);
        MessagesNotification.setColor(builder);
        final boolean silence = SilentMode.isEnabled();
        boolean isNightMode=SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The silent argument overrides everything else. Example: silent false, no silence or
        // sleep mode, sound preference off, API 24 gives false; the same on API 26 gives true.
        boolean needSound = !silent && (!silence && !isNightMode) && (pref.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT>=26);
        if(Build.VERSION.SDK_INT >= 26)
            builder.setChannelId(Utils.getChannelId("friend", needSound));
        Notification n = builder.build();

        Uri soundUri = null;
        // When silent, the whole alert block is skipped; only the flags, the number and the
        // channel still apply.
        if (!silent) {
            if (!silence && !isNightMode && pref.getBoolean("key_notify_vibration", false)) {
                n.vibrate = Utils.getVibratePattern(context, pref);
            }

            if (needSound) {
                // By default the bundled raw/notification_sound resource is used; the user's
                // ringtone applies only when key_notify_sound_default is off.
                if(pref.getBoolean(context.getString(R.string.key_notify_sound_default), true)) {
                    soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_sound");
                    n.sound = soundUri;
                } else {
                    String ringtoneStr = pref.getString(context.getString(R.string.key_notify_ringtone), null);
                    // If fileRingtoneFix yields null, the system default sound is used instead.
                    ringtoneStr = MessagesNotification.fileRingtoneFix(ringtoneStr);
                    if (ringtoneStr != null) {
                        soundUri = Uri.parse(ringtoneStr);
                        n.sound = soundUri;
                    } else {
                        n.defaults |= Notification.DEFAULT_SOUND;
                    }
                }
            }

            if (pref.getBoolean("key_notify_led", true)) {
                n.ledARGB = Settings.getLedColor(context);
                n.ledOnMS = 300;
                n.ledOffMS = 1000;
                n.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
        }

        // The notification is removed on tap, and updating id 8 while it is shown does not alert
        // again.
        n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        // A count of 0 leaves the number unset rather than showing zero.
        if (count != 0)
            n.number = count;
        if(Build.VERSION.SDK_INT >= 26) {
            // soundUri is the bundled resource, the custom ringtone, or null when there is no
            // sound or the system default is used.
            Utils.createNotificationChannel(context, "friend", R.string.friend_requests, needSound, soundUri);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(8, n);
    }
    
    public static void cancel(Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(8);
    }
}
