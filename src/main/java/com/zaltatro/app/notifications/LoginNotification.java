/*
 * Posts and removes the notice that the user must sign in again. It is one notification under id
 * 4, and tapping it opens the login screen. display builds it with NotificationCompat, then sets
 * vibration, sound and lights on the built Notification, registers the "authorization" channel on
 * API 26 and up, and posts it. cancel removes the same id. Silent mode or an active sleep mode
 * turns off both sound and vibration.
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
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

public abstract class LoginNotification {
    /**
     * Uses id 4 with no tag, the same id display posts under, so it removes only this notice.
     */
    public static void cancel(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4);
    }

    public static void display(Context context) {
        // Every failure is printed and reported instead of thrown, so a caller never sees an
        // exception from here.
        try {
            Intent intent = new Intent(context, Helper.getLoginActivity());
            CharSequence txt = context.getText(R.string.authorization_required);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(txt);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(txt);
            builder.setSmallIcon(Utils.getIconId(context));
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            MessagesNotification.setColor(builder);
            builder.setCategory(Notification.CATEGORY_ERROR);
            boolean silent = SilentMode.isEnabled();
            boolean inSleepMode = SleepModeHelper.isActiveSleepMode(context);
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            // On API 26 and up the sound preference is ignored and the flag only picks the
            // channel. For example, with silent and sleep mode off and the preference off, sound
            // is false on API 25 but true on API 26.
            boolean sound = !(silent || inSleepMode) && (sPref.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= 26);
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId(Utils.getChannelId("authorization", sound));
            }
            // Vibration, sound and light are plain Notification fields, so they are set after
            // build. On API 26 and up the channel settings take their place.
            Notification n = builder.build();
            if (!(silent || inSleepMode) && sPref.getBoolean("key_notify_vibration", false)) {
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
            Uri soundUri = null;
            if (sound) {
                String soundStr = sPref.getString(context.getString(R.string.key_notify_ringtone), null);
                // A null result, from no stored ringtone or a path dropped by fileRingtoneFix,
                // falls back to the system default sound.
                soundStr = MessagesNotification.fileRingtoneFix(soundStr);
                if (soundStr != null) {
                    soundUri = Uri.parse(soundStr);
                    n.sound = soundUri;
                } else {
                    n.defaults |= Notification.DEFAULT_SOUND;
                }
            }
            if (sPref.getBoolean("key_notify_led", true)) {
                n.ledARGB = Settings.getLedColor(context);
                n.ledOnMS = 300;
                n.ledOffMS = 1000;
                n.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
            // If the notice is still shown, posting it again under id 4 updates it without
            // sounding or vibrating again.
            n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and up the channel must exist before notify or the notification is not
                // shown. The chosen sound URI is passed so the channel can carry it.
                Utils.createNotificationChannel(context, "authorization", R.string.authorization_required, sound, soundUri);
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(4, n);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }
}
