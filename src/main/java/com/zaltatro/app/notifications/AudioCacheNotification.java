/*
 * Shows and removes the ongoing audio-download notification. Both methods use the fixed id 9, so
 * cancel removes whatever display last posted. Tapping the notification opens the audio cache
 * screen in a new task.
 */
package com.zaltatro.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.audio_cache.AudioCacheActivity;

public abstract class AudioCacheNotification {

    public static void display(Context context, long oid, long aid){
        Intent intent = new Intent(context, AudioCacheActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CharSequence body = context.getText(R.string.audio_download);
        // The content text is the track title from the local database, or an empty string when no
        // matching audio is stored.
        Audio audio = KApplication.db.fetchAudio(oid, aid);
        String title = audio != null ? audio.title : "";
        // The channel id is requested with the sound flag false, which matches the silent channel
        // created below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.getChannelId("audio_cache", false))
                .setContentTitle(body)
                .setContentText(title)
                .setSmallIcon(Utils.getIconId(context))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setCategory(Notification.CATEGORY_PROGRESS);
        MessagesNotification.setColor(builder);
        Notification n = builder.build();
        // The ongoing flag stops the user from swiping it away, so it stays until cancel is
        // called.
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        // Channels exist only from API 26, and the channel is created again before every post.
        if(Build.VERSION.SDK_INT >= 26) {
            Utils.createNotificationChannelWithoutNoise(KApplication.current, "audio_cache", R.string.audio_cache);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with id 9 replaces the earlier notification instead of adding a second
        // one.
        nm.notify(9, n);
    }

    public static void cancel(Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(9);
    }
}
