/*
 * Posts one silent notification per group with new messages, using the group's name from the local
 * database as text. Each group gets its own notification id and pending-intent request code. Every
 * posted id is recorded in a static list so cancel can remove them all and then clear the list.
 */
package com.zaltatro.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zaltatro.app.DialogsActivity;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.theme.ColorTheme;

import java.util.ArrayList;

public abstract class GroupMessagesNotification {
    /**
     * Ids posted since the last cancel. The list is not deduplicated, so a group posted twice
     * appears twice.
     */
    public static final ArrayList<Integer> displayed_ids = new ArrayList<Integer>();

    public static void cancel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for(Integer i : displayed_ids){
            nm.cancel(i);
        }
        displayed_ids.clear();
    }

    /**
     * Returns an empty string when the group is not in the database.
     */
    public static String getNotificationMessage(long gid){
        String msg = "";
        Group g = KApplication.db.fetchGroup(gid);
        if(g != null)
            msg = g.name;
        return msg;
    }

    public static void display(Context context, int count, long gid) {
        CharSequence title = context.getString(R.string.messages_in_group);
        String notificationMessage = getNotificationMessage(gid);
        CharSequence ticker = null;
        Intent intent = new Intent(context, DialogsActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing DialogsActivity on top instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("group_id", gid);

        // The channel id is requested with the sound flag false, matching the silent channel
        // created below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utils.getChannelId("group_messages", false))
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(notificationMessage)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(Utils.getMessagesIconId(context))
                .setContentIntent(PendingIntent.getActivity(context, (int)gid, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                .setNumber(count)
                .setCategory(Notification.CATEGORY_MESSAGE);
        setColor(builder);

        Notification n = builder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        if(Build.VERSION.SDK_INT >= 26) {
            Utils.createNotificationChannelWithoutNoise(context, "group_messages", R.string.messages_in_group);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Example: gid 123456789 gives 456789, so nid is 19456789; gid -5 gives abs(-5) = 5, so
        // nid is 19000005. Groups whose ids share the last six digits share one notification.
        int nid = 19000000 + (int) Math.abs(gid % 1000000);
        nm.notify(nid, n);
        displayed_ids.add(nid);
    }

    /**
     * Tints the notification with the current theme's header background colour.
     */
    public static void setColor(NotificationCompat.Builder builder){
        builder.setColor(ColorTheme.getColorTheme().getHeaderBgColor());
    }
}
