/*
 * Registers and resets Android notification channels and reads notification preferences from the
 * default SharedPreferences. The two channel builders that set sound, lights and a group first
 * make sure the "with sound" and "without sound" channel groups exist, so the group ids they
 * assign are already registered. Every channel id comes from getChannelId, which joins a channel
 * name, an integer suffix stored under "ch_sfx" and a "noise_" prefix for sounding channels.
 * resetChannels deletes all channels, raises that suffix by one and then rebuilds the default
 * channels, so the rebuilt channels get ids not used before.
 */
package com.zaltatro.app.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;

import java.util.ArrayList;
import java.util.List;

public abstract class Utils {

    public static void createChannels() {

        // The app-wide context is used because this method takes no Context argument.
        Context context = KApplication.current;

        String basePackageName = context.getPackageName();
        Uri notificationSoundUri = Uri.parse("android.resource://" + basePackageName + "/raw/notification_sound");
        // The "messages" channel always sounds, so its id is "noise_messages_channel_id", followed
        // by the suffix when that suffix is not zero.
        Utils.createNotificationChannelHigh(context, "messages", R.string.label_menu_messages, notificationSoundUri);

        Uri repliesSoundUri = Uri.parse("android.resource://" + basePackageName + "/raw/notification_replies_sound");
        // Passing playSound true gives "replies" default importance in the sounding group, unlike
        // the high importance used for "messages".
        Utils.createNotificationChannel(context, "replies", R.string.replies, true, repliesSoundUri);
    }

    /**
     * playSound chooses the whole setup: a sounding channel gets default importance, a "noise_" id
     * and the sounding group, while a silent one gets low importance, a plain id, the silent group
     * and a sleep-mode label on its title.
     */
    public static void createNotificationChannel(Context context, String channelName, int titleResourceId, boolean playSound, Uri notificationSoundUri) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannelGroups(context, manager);

        String title = context.getString(titleResourceId);
        NotificationChannel channel;
        if (playSound) {
            channel = new NotificationChannel(getChannelId(channelName, true), title, NotificationManager.IMPORTANCE_DEFAULT);
            // Custom sound and public lock-screen visibility are applied only when a URI is given;
            // with null, the channel keeps the platform's default sound settings.
            if (notificationSoundUri != null) {
                channel.setSound(notificationSoundUri, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            channel.setGroup(GROUP_NOISE);
        } else {
            // The localized sleep-mode label is appended after a space, so a silent channel's
            // title reads "<title> <sleep label>".
            title += (" " + context.getString(R.string.label_sleep_mode));
            channel = new NotificationChannel(getChannelId(channelName, false), title, NotificationManager.IMPORTANCE_LOW);
            channel.setGroup(GROUP_NO_NOISE);
        }

        // The vibration pattern is saved on the channel, but the next line keeps vibration off for
        // this channel.
        channel.setVibrationPattern(getVibratePattern(context, sp));
        channel.enableVibration(false);
        channel.enableLights(true);
        channel.setLightColor(Settings.getLedColor(context));
        // Once a channel with this id exists, the platform keeps its sound and importance, which
        // is why new settings need a new suffix and therefore a new id.
        manager.createNotificationChannel(channel);
    }

    /**
     * Groups are created only when the app has none at all; if even one group already exists, this
     * returns without adding the other.
     */
    public static void createNotificationChannelGroups(Context context, NotificationManager manager) {
        List<NotificationChannelGroup> channelGroupList = manager.getNotificationChannelGroups();
        if (!channelGroupList.isEmpty()) {
            return;
        }
        List<NotificationChannelGroup> groups = new ArrayList<>();
        groups.add(new NotificationChannelGroup(GROUP_NOISE, context.getText(R.string.notifications_with_sound)));
        groups.add(new NotificationChannelGroup(GROUP_NO_NOISE, context.getText(R.string.notifications_without_sound)));
        manager.createNotificationChannelGroups(groups);
    }

    /**
     * Same setup as the sounding branch of createNotificationChannel, but always high importance
     * and always a "noise_" id in the sounding group.
     */
    public static void createNotificationChannelHigh(Context context, String channelName, int titleResourceId, Uri notificationSoundUri) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannelGroups(context, manager);

        String title = context.getString(titleResourceId);
        NotificationChannel channel = new NotificationChannel(getChannelId(channelName, true), title, NotificationManager.IMPORTANCE_HIGH);
        if(notificationSoundUri != null) {
            channel.setSound(notificationSoundUri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        }
        channel.setVibrationPattern(getVibratePattern(context, sp));
        channel.enableVibration(false);
        channel.enableLights(true);
        channel.setLightColor(Settings.getLedColor(context));
        channel.setGroup(GROUP_NOISE);
        manager.createNotificationChannel(channel);
    }

    /**
     * Builds a bare low-importance channel with a plain id; it sets no group, sound, vibration or
     * lights and does not create the groups.
     */
    public static void createNotificationChannelWithoutNoise(Context context, String channelName, int titleResourceId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(titleResourceId);
        NotificationChannel channel = new NotificationChannel(getChannelId(channelName, false), title, NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
    }

    /**
     * Removes every channel the app owns, whatever its suffix, so stale ids from earlier resets
     * are cleared too.
     */
    public static void deleteNotificationChannels() {
        NotificationManager manager = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            manager.deleteNotificationChannel(channel.getId());
        }
    }

    /**
     * Example: ("wall", true) with suffix 0 gives "noise_wall_channel_id"; with suffix 3 it gives
     * "noise_wall_channel_id3". A zero suffix is left out, so ids from before any reset carry no
     * digits.
     */
    public static String getChannelId(String channelName, boolean playSound) {
        String channelId = channelName + "_channel_id";

        int suffix = getChannelSuffix();
        if(suffix != 0) {
            channelId += suffix;
        }

        if (playSound) {
            return "noise_".concat(channelId);
        } else {
            return channelId;
        }
    }

    /**
     * Returns 0 when "ch_sfx" has never been written.
     */
    public static int getChannelSuffix() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sp.getInt("ch_sfx", 0);
    }

    /**
     * The boolean preference picks the older small icon; it is off by default.
     */
    public static int getIconId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if(sp.getBoolean("key_old_notifications_icon", false)) {
            return R.drawable.icon_mini;
        } else {
            return R.drawable.icon_mini2;
        }
    }

    /**
     * Reads the same preference as getIconId but falls back to a message-specific icon instead.
     */
    public static int getMessagesIconId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if(sp.getBoolean("key_old_notifications_icon", false)) {
            return R.drawable.icon_mini;
        } else {
            return R.drawable.message_notification_icon;
        }
    }

    /**
     * Returns {0, length}: no delay, then one buzz. The stored string "500" gives {0, 500}; an
     * unparsable value such as "abc" or a non-positive one such as "-5" gives {0, 300}.
     */
    public static long[] getVibratePattern(Context context, SharedPreferences sp) {
        long vibrateLengthInMillis = DEFAULT_VIBRATE_LENGTH_MS;
        String vibrateLength = sp.getString(context.getString(R.string.key_vibration_length), Long.toString(DEFAULT_VIBRATE_LENGTH_MS));
        try {
            vibrateLengthInMillis = Long.parseLong(vibrateLength);
        } catch (Exception ex) {
            // Ignore
        }
        return new long[] { 0, vibrateLengthInMillis > 0 ? vibrateLengthInMillis : DEFAULT_VIBRATE_LENGTH_MS };
    }

    /**
     * The suffix must go up before createChannels, otherwise the channels would be rebuilt under
     * ids that were just deleted.
     */
    public static void resetChannels() {
        deleteNotificationChannels();
        setChannelSuffix(getChannelSuffix() + 1);
        createChannels();
    }

    public static void setChannelSuffix(int suffix) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // apply() updates the in-memory preferences at once, so a getChannelSuffix call right
        // after this already sees the new value even though the disk write happens later.
        sp.edit().putInt("ch_sfx", suffix).apply();
    }

    /**
     * Group ids are shared by createNotificationChannelGroups and by the setGroup calls; a channel
     * must name one of these ids.
     */
    private static final String GROUP_NOISE = "noise_channels_group_id";
    private static final String GROUP_NO_NOISE = "silent_channels_group_id";

    /**
     * This 300 ms default is also the fallback for bad or non-positive vibration lengths.
     */
    private static final long DEFAULT_VIBRATE_LENGTH_MS = 300;
}
