/*
 * Posts a single news notice under id 1 that opens the main screen on the news posts tab. It
 * builds the notice with NotificationCompat, then sets the vibration pattern, sound and lights on
 * the built Notification. On API 26 and up it creates the "news" channel before posting. Silent or
 * sleep mode turns off both sound and vibration.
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

public abstract class NewsNotification {
    public static void display(Context context) {
        Intent intent = Helper.createMainIntent(context);
        // The current_tab extra names the news posts tab for the main screen.
        intent.putExtra("current_tab", "PostsNewsActivityTab");
        CharSequence txt = context.getText(R.string.news);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(txt);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(txt);
        builder.setSmallIcon(Utils.getIconId(context));
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        MessagesNotification.setColor(builder);
        builder.setCategory(Notification.CATEGORY_SOCIAL);
        boolean silent = SilentMode.isEnabled();
        boolean inSleepMode = SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: with silent and sleep off and the sound preference off, there is no sound below
        // API 26, but sound is true on API 26 and up, where the channel choice replaces the
        // preference.
        boolean sound = !(silent || inSleepMode) && (sPref.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= 26);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId(Utils.getChannelId("news", sound));
        }
        Notification n = builder.build();
        if (!(silent || inSleepMode) && sPref.getBoolean("key_notify_vibration", false)) {
            n.vibrate = Utils.getVibratePattern(context, sPref);
        }
        Uri soundUri = null;
        if (sound) {
            // The bundled notification_sound resource plays unless key_notify_sound_default is
            // off. In that case the stored ringtone plays, or the system default if none is
            // usable.
            if (sPref.getBoolean(context.getString(R.string.key_notify_sound_default), true)) {
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_sound");
                n.sound = soundUri;
            } else {
                String soundStr = sPref.getString(context.getString(R.string.key_notify_ringtone), null);
                soundStr = MessagesNotification.fileRingtoneFix(soundStr);
                if (soundStr != null) {
                    soundUri = Uri.parse(soundStr);
                    n.sound = soundUri;
                } else {
                    n.defaults |= Notification.DEFAULT_SOUND;
                }
            }
        }
        if (sPref.getBoolean("key_notify_led", true)) {
            n.ledARGB = Settings.getLedColor(context);
            n.ledOnMS = 300;
            n.ledOffMS = 1000;
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        // Tapping opens the news tab and removes the notice.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        if (Build.VERSION.SDK_INT >= 26) {
            // Created before notify, since on API 26 and up a notification on a missing channel is
            // not shown.
            Utils.createNotificationChannel(context, "news", R.string.news, sound, soundUri);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Untagged id 1, so each new post replaces the earlier news notice instead of adding
        // another.
        nm.notify(1, n);
    }
}
