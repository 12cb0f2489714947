/*
 * Shows or removes one ongoing notification, always id 16, for video downloads; tapping it opens
 * VideoCacheActivity. The text is the video's title when the local database has that video,
 * otherwise it is empty. It always uses the silent "video_cache" channel, which is created on O
 * and later just before posting.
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
import com.zaltatro.app.api.Video;
import com.zaltatro.app.video_cache.VideoCacheActivity;

public abstract class VideoCacheNotification {

    public static void cancel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id 16 that display posts under.
        nm.cancel(16);
    }

    public static void display(Context context, long ownerID, long videoID) {
        Intent mainIntent = new Intent(context, VideoCacheActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        CharSequence contentTitle = context.getText(R.string.label_video_download);
        CharSequence contentText = "";
        Video video = KApplication.db.fetchVideo(ownerID, videoID);
        if (video != null) {
            contentText = video.title;
        }

        // The silent channel id is given directly, since this notification never plays sound.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.getChannelId("video_cache", false));
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(Utils.getIconId(context));
        builder.setContentIntent(PendingIntent.getActivity(context, 0, mainIntent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        MessagesNotification.setColor(builder);
        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);

        Notification notification = builder.build();

        // An ongoing flag keeps the user from swiping it away; only cancel removes it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created through the app-wide context instead of the given context.
            Utils.createNotificationChannelWithoutNoise(KApplication.current, "video_cache", R.string.title_video_cache);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(16, notification);
    }

}
