/*
 * Posts the group-invites notification with id 12, which opens the invites screen when tapped;
 * cancel removes the same id. The silent argument suppresses the ticker, sound, vibration and LED.
 * Sound choice follows the preferences, silent mode and sleep mode, and a nonzero count becomes
 * the notification number.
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

import com.zaltatro.app.GroupsInvitesActivity;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

public abstract class GroupsInvitesNotification {
    public static void display(Context context, int count, boolean silent) {
        Intent intent = new Intent(context, GroupsInvitesActivity.class);
        CharSequence msg = context.getText(R.string.title_groups_invites);
        // A null ticker when silent means no ticker text is shown.
        CharSequence ticker = silent ? null : msg;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setTicker(ticker)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setSmallIcon(Utils.getIconId(context))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setCategory(Notification.CATEGORY_SOCIAL);
        MessagesNotification.setColor(builder);
        final boolean silence = SilentMode.isEnabled();
        boolean isNightMode = SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Sound needs silent false, no silent mode, no sleep mode, and either the sound preference
        // on or API 26 or higher.
        boolean needSound = !silent && (!silence && !isNightMode) && (pref.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= 26);
        if(Build.VERSION.SDK_INT >= 26)
            builder.setChannelId(Utils.getChannelId("group_invites", needSound));
        Notification n = builder.build();

        Uri soundUri = null;
        // When silent, the whole alert block is skipped; only the flags, the number and the
        // channel apply.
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
                    // A ringtone that fileRingtoneFix turns into null falls back to the system
                    // default sound.
                    String ringtoneStr = pref.getString(context.getString(R.string.key_notify_ringtone), null);
                    ringtoneStr = MessagesNotification.fileRingtoneFix(ringtoneStr);
                    if (ringtoneStr != null) {
                        soundUri = Uri.parse(ringtoneStr);
                        n.sound = soundUri;
                    } else {
                        n.defaults |= Notification.DEFAULT_SOUND;
                    }
                }
            }

            // The LED is on by default, blinking 300 ms on and 1000 ms off in the user's colour.
            if (pref.getBoolean("key_notify_led", true)) {
                n.ledARGB = Settings.getLedColor(context);
                n.ledOnMS = 300;
                n.ledOffMS = 1000;
                n.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
        }

        // The notification is removed on tap, and updating id 12 while it is shown does not alert
        // again.
        n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        // A count of 0 leaves the number unset.
        if (count != 0)
            n.number = count;
        if(Build.VERSION.SDK_INT >= 26) {
            // The channel's sound follows needSound and soundUri, which is null when there is no
            // sound or the system default is used.
            Utils.createNotificationChannel(context, "group_invites", R.string.title_groups_invites, needSound, soundUri);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reposting id 12 replaces the previous invites notification.
        nm.notify(12, n);
    }

    public static void cancel(Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(12);
    }
}
