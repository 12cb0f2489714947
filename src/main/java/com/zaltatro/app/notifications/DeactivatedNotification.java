/*
 * Posts the account-deactivated notification with id 7, titled with the app name and opening the
 * deactivated screen. It follows the same preference-driven sound and LED rules as the other
 * alerts. Vibration uses the system default pattern, and the only-alert-once flag stops a repost
 * from sounding again. Failures are printed and reported rather than thrown.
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

import com.zaltatro.app.DeactivatedActivity;
import com.zaltatro.app.Helper;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

public abstract class DeactivatedNotification {

    public static void display(Context context) {
        try {
            Intent intent = new Intent(context, DeactivatedActivity.class);
            CharSequence body = context.getText(R.string.account_deactivated);
            // No channel is given here; on API 26 and later it is set once needSound has been
            // computed.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setTicker(body)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(body)
                    .setSmallIcon(Utils.getIconId(context))
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                    .setCategory(Notification.CATEGORY_ERROR);
            MessagesNotification.setColor(builder);

            final boolean silence = SilentMode.isEnabled();
            boolean isNightMode = SleepModeHelper.isActiveSleepMode(context);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // Sound is wanted when neither silence nor sleep mode is active and either the sound
            // preference is on or the API level is 26 or higher.
            boolean needSound = (!silence && !isNightMode) && (pref.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= 26);

            if(Build.VERSION.SDK_INT >= 26)
                builder.setChannelId(Utils.getChannelId("deactivated", needSound));

            Notification n = builder.build();

            // Unlike the other alerts, vibration here uses the system default pattern, not a
            // custom one.
            if (!silence && !isNightMode && pref.getBoolean("key_notify_vibration", false))
                n.defaults |= Notification.DEFAULT_VIBRATE;

            Uri soundUri = null;
            if (needSound) {
                // A stored ringtone that survives fileRingtoneFix is used; otherwise the default
                // sound flag is set.
                String ringtoneStr = pref.getString(context.getString(R.string.key_notify_ringtone), null);
                ringtoneStr = MessagesNotification.fileRingtoneFix(ringtoneStr);
                if (ringtoneStr != null) {
                    soundUri = Uri.parse(ringtoneStr);
                    n.sound = soundUri;
                } else {
                    n.defaults |= Notification.DEFAULT_SOUND;
                }
            }

            // The LED is on by default, blinking 300 ms on and 1000 ms off in the user's colour.
            if (pref.getBoolean("key_notify_led", true)) {
                n.ledARGB = Settings.getLedColor(context);
                n.ledOnMS = 300;
                n.ledOffMS = 1000;
                n.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            // The notification is removed on tap, and reposting id 7 while it is still shown does
            // not alert again.
            n.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

            if(Build.VERSION.SDK_INT >= 26) {
                // The channel's sound follows needSound and soundUri, which is null when the
                // default sound is used.
                Utils.createNotificationChannel(context, "deactivated", R.string.account_deactivated, needSound, soundUri);
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(7, n);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

}
