/*
 * Posts a notification under the fixed id 11 telling the user a validation step is needed; tapping
 * it opens LoginActivity with the given URL in the "validation_uri" extra. Sound, vibration and
 * LED come from preferences, and silent mode or an active sleep mode turns off both sound and
 * vibration. On Android O and later, the channel id is set before build() and the matching channel
 * is created before notify(). Any Throwable is printed and passed to the error reporter instead of
 * being thrown.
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
import com.zaltatro.app.LoginActivity;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

public abstract class ValidationNotification {

    public static void display(String url) {
        try {
            Context context = KApplication.current;

            Intent mainIntent = new Intent(context, LoginActivity.class);
            mainIntent.putExtra("validation_uri", url);

            CharSequence validationString = context.getText(R.string.need_validation);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setTicker(validationString);
            mBuilder.setContentTitle(context.getString(R.string.app_name));
            mBuilder.setContentText(validationString);
            mBuilder.setSmallIcon(Utils.getIconId(context));
            // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses the same
            // PendingIntent but replaces its extras, so the newest URL wins.
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            MessagesNotification.setColor(mBuilder);
            mBuilder.setCategory(NotificationCompat.CATEGORY_ERROR);

            boolean isSilent = SilentMode.isEnabled();
            boolean isSleep = SleepModeHelper.isActiveSleepMode(context);
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);

            // On O and later the sound preference is ignored: noise is true unless silent or sleep
            // mode is on. Example: preference false, API 26, neither mode active, so noise is
            // true.
            boolean noise = !isSilent && !isSleep && (shared.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This gives "noise_validation_channel_id" or "validation_channel_id", plus any
                // nonzero suffix; it must match the id created further down.
                mBuilder.setChannelId(Utils.getChannelId("validation", noise));
            }

            android.app.Notification notification = mBuilder.build();

            // Vibration is opt-in, because the preference defaults to false.
            if (!isSilent && !isSleep && shared.getBoolean("key_notify_vibration", false)) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            Uri uri = null;
            if (noise) {
                String ringtoneUri = shared.getString(context.getString(R.string.key_notify_ringtone), null);
                ringtoneUri = MessagesNotification.fileRingtoneFix(ringtoneUri);
                if (ringtoneUri != null) {
                    uri = Uri.parse(ringtoneUri);
                    notification.sound = uri;
                } else {
                    // With no stored ringtone, the system default notification sound is requested
                    // instead.
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
            }

            if (shared.getBoolean("key_notify_led", true)) {
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            // The notification is dismissed when tapped and alerts only on first posting, not when
            // id 11 is posted again.
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The same noise flag and chosen URI are passed, so the channel id created here
                // matches the id set on the builder.
                Utils.createNotificationChannel(context, "validation", R.string.need_validation, noise, uri);
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id means each call replaces the previous validation notification.
            nm.notify(11, notification);
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }
}
