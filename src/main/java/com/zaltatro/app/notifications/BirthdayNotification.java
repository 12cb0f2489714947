/*
 * Posts the birthday notification with id 5, showing the given names and opening the birthdays
 * screen when tapped. Silent mode or an active sleep mode turns off sound and vibration. On API 26
 * and later, both the channel id and the channel settings follow the same needSound flag. Any
 * failure is printed and reported, and nothing is thrown to the caller.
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

import com.zaltatro.app.BirthdaysActivity;
import com.zaltatro.app.Helper;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

public abstract class BirthdayNotification {

    public static void display(String names, Context context) {
        try {
            Intent intent = new Intent(context, BirthdaysActivity.class);
            CharSequence body = context.getString(R.string.birthday_today);
            // The builder is made without a channel; on API 26 and later the id is set below once
            // needSound is known.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setTicker(body)
                    .setContentTitle(body)
                    .setContentText(names)
                    .setSmallIcon(Utils.getIconId(context))
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                    .setCategory(Notification.CATEGORY_SOCIAL);
            MessagesNotification.setColor(builder);

            final boolean silence = SilentMode.isEnabled();
            boolean isNightMode = SleepModeHelper.isActiveSleepMode(context);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // On API 26 and later the sound preference is ignored. Example: with key_notify_sound
            // false and neither silence nor sleep mode, needSound is true on API 30 but false on
            // API 24.
            boolean needSound = (!silence && !isNightMode) && (pref.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= 26);
            if(Build.VERSION.SDK_INT >= 26)
                builder.setChannelId(Utils.getChannelId("birthday", needSound));

            Notification n = builder.build();

            // Vibration is off unless the user has enabled it, and it then uses the pattern built
            // from preferences.
            if (!silence && !isNightMode && pref.getBoolean("key_notify_vibration", false)) {
                n.vibrate = Utils.getVibratePattern(context, pref);
            }

            // Stays null when no sound is wanted or the system default sound is used; it is passed
            // to channel creation below.
            Uri soundUri = null;
            if (needSound) {
                // The stored ringtone goes through fileRingtoneFix; if that yields null, the
                // system default sound flag is used instead.
                String ringtoneStr = pref.getString(context.getString(R.string.key_notify_ringtone), null);
                ringtoneStr = MessagesNotification.fileRingtoneFix(ringtoneStr);
                if (ringtoneStr != null) {
                    soundUri = Uri.parse(ringtoneStr);
                    n.sound = soundUri;
                } else {
                    n.defaults |= Notification.DEFAULT_SOUND;
                }
            }

            // The LED is on by default and is not gated by silence or sleep mode: it blinks 300 ms
            // on and 1000 ms off in the user's colour.
            if (pref.getBoolean("key_notify_led", true)) {
                n.ledARGB = Settings.getLedColor(context);
                n.ledOnMS = 300;
                n.ledOffMS = 1000;
                n.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            // The notification is removed when the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            if(Build.VERSION.SDK_INT >= 26) {
                // The channel is created only after the build, and its sound settings follow
                // needSound and soundUri.
                Utils.createNotificationChannel(context, "birthday", R.string.label_birth_day, needSound, soundUri);
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(5, n);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }
}
