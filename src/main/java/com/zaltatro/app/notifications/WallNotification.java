/*
 * Posts a wall-post notification for a user (positive id) or a group (negative id); tapping it
 * opens WallActivity2 for that owner. Title, text and large icon come from the local database via
 * the helper methods below, and the text is also shown expanded. Sound, vibration and LED follow
 * preferences, with silent and sleep modes turning off sound and vibration. On O and later the
 * "wall" channel is created with the same noise choice and sound before notify. Each owner has its
 * own notification slot, derived from the owner id.
 */
package com.zaltatro.app.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zaltatro.app.CommentListAdapter;
import com.zaltatro.app.DialogsAdapter;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.app.WallActivity2;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.db.DataHelper;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

public abstract class WallNotification {

    public static void display(Context context, WallMessage message, long userID, int postID) {
        Intent mainIntent = new Intent(context, WallActivity2.class);
        mainIntent.putExtra("com.zaltatro.app.user_id", Long.toString(userID));
        // The "show_suggested" extra is true only when postID equals 1.
        mainIntent.putExtra("show_suggested", postID == 1);

        DataHelper.repostCompatibilityHack(message);

        String ticker = makeNotificationText();
        CharSequence sbTitle = getNotificationTitle(userID);
        CharSequence sbLetter = getNotificationMessage(message);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setTicker(ticker);
        mBuilder.setContentTitle(sbTitle);
        mBuilder.setContentText(sbLetter);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(Utils.getIconId(context));

        Bitmap bmp = getLargeIcon(userID);
        if (bmp != null) {
            mBuilder.setLargeIcon(bmp);
        }

        // The request code is the owner id truncated to int, so owners with different truncated
        // ids keep separate PendingIntents and extras.
        mBuilder.setContentIntent(PendingIntent.getActivity(context, (int) userID, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sbLetter));

        MessagesNotification.setColor(mBuilder);
        mBuilder.setCategory(NotificationCompat.CATEGORY_SOCIAL);

        boolean isSilent = SilentMode.isEnabled();
        boolean isSleep = SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);

        // On O and later the sound preference does not matter; only silent and sleep mode turn
        // noise off.
        boolean noise = !isSilent && !isSleep && (shared.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(Utils.getChannelId("wall", noise));
        }

        android.app.Notification notification = mBuilder.build();
        if (!isSilent && !isSleep && shared.getBoolean("key_notify_vibration", false)) {
            // Unlike ValidationNotification, this sets an explicit pattern from getVibratePattern
            // instead of the default vibration.
            notification.vibrate = Utils.getVibratePattern(context, shared);
        }

        Uri uri = null;
        if (noise) {
            // When the default-sound preference is on (it is on by default), the bundled replies
            // sound is used; otherwise the stored ringtone, or the system default if none is
            // stored.
            boolean defaultSoundEnabled = shared.getBoolean(context.getString(R.string.key_notify_sound_default), true);
            if (defaultSoundEnabled) {
                uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_replies_sound");
                notification.sound = uri;
            } else {
                String ringtoneUri = shared.getString(context.getString(R.string.key_notify_ringtone), null);
                ringtoneUri = MessagesNotification.fileRingtoneFix(ringtoneUri);
                if (ringtoneUri != null) {
                    uri = Uri.parse(ringtoneUri);
                    notification.sound = uri;
                } else {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
            }
        }

        if (shared.getBoolean("key_notify_led", true)) {
            notification.ledARGB = Settings.getLedColor(context);
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The chosen URI is passed on, so the new channel uses the same sound set on the
            // notification.
            Utils.createNotificationChannel(context, "wall", R.string.title_wall_info, noise, uri);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Example: userID -123456789 gives -456789, absolute value 456789, so id 17456789. Ids
        // fall in 17000000 to 17999999, and owners whose ids share their last six digits share one
        // slot.
        int id = (int) Math.abs(userID % 1000000);
        id += 17000000;
        nm.notify(id, notification);
    }

    /**
     * Positive ids are looked up as users and all others as groups under the negated id, so zero
     * goes to the group lookup. Returns null for a null id, a missing record or a missing photo
     * path.
     */
    public static Bitmap getLargeIcon(Long userID){
        String iconPath = null;
        if (userID == null){
            return null;
        }
        if (userID > 0){
            User user = KApplication.db.fetchUser(userID);
            if (user == null) {
                return null;
            }
            iconPath = user.photo_medium_rec;
        }
        // Group
        else {
            Group group = KApplication.db.fetchGroup(-userID);
            if (group == null) {
                return null;
            }
            iconPath = group.photo_medium;
        }

        if (iconPath == null){
            return null;
        }

        return MessagesNotification.getBitmapFromMemoryOrSdCache(iconPath);
    }

    /**
     * Builds "<wall label>: <parsed text>", then a space and the attachment summary in parentheses
     * when there are attachments.
     */
    public static CharSequence getNotificationMessage(WallMessage m) {
        final String wallMessage = CommentListAdapter.parseProfileLinks(m.text);
        StringBuilder sbLetter = new StringBuilder(KApplication.current.getText(R.string.title_wall_info))
                .append(": ").append(wallMessage);

        if (m.attachments != null && !m.attachments.isEmpty()) {
            if (!TextUtils.isEmpty(sbLetter))
                sbLetter.append(" ");
            sbLetter.append("(").append(DialogsAdapter.getAttachmnetsText(KApplication.current, m.attachments)).append(")");
        }

        return sbLetter;
    }

    public static String getNotificationTitle(long userID) {
        return getUserName(userID);
    }

    /**
     * Returns "First Last" for a user or the group name for a negative id, and an empty string
     * when no record is found.
     */
    public static String getUserName(long userID){
        String name = "";
        if(userID>0){
            User user = KApplication.db.fetchUser(userID);
            if(user!=null)
                name = user.first_name+" "+user.last_name;
        }
        // Group
        else {
            Group group = KApplication.db.fetchGroup(-userID);
            if(group!=null)
                name = group.name;
        }
        return name;
    }

    /**
     * Gives the ticker text, a fixed localized string with no details about the post.
     */
    public static String makeNotificationText() {
        return KApplication.current.getString(R.string.new_wall_post);
    }
}
