/*
 * Builds, updates and removes per-conversation message notifications. Each is posted under id 2
 * with the thread id as its string tag, so every conversation keeps its own entry. display checks
 * whether the chat is muted, picks the title, text and tap target, and on API 24 and up appends to
 * the conversation's existing MessagingStyle. It then adds reply, open and mark-read actions that
 * carry the chat or sender id, and applies sound, vibration and lights before posting. The lookup
 * helpers read names, chat titles and avatars from the app database and image cache, falling back
 * to empty values or null. fileRingtoneFix and setColor are also called by the login and news
 * notifications.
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
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.zaltatro.app.BlockActivity;
import com.zaltatro.app.DialogsActivity;
import com.zaltatro.app.Helper;
import com.zaltatro.app.HiddenChats;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.MessageThreadActivity;
import com.zaltatro.app.R;
import com.zaltatro.app.Settings;
import com.zaltatro.app.ThreadIdHelper;
import com.zaltatro.app.WearReceiver;
import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.app.push.C2DMReceiver;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.utils.ChatNotificationsHelper;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;

import java.io.File;

public abstract class MessagesNotification {
    /**
     * Adds a reply action whose RemoteInput offers the preset replies from the wear_replies array.
     * The answer reaches WearReceiver as a "reply" broadcast carrying chat_id when chatId is set,
     * else from_id.
     */
    public static void addWearableReplyAction(Context context, Long fromId, Long chatId, NotificationCompat.Builder builder) {
        String replayLabel = context.getResources().getString(R.string.label_replay);
        String[] replyChoices = context.getResources().getStringArray(R.array.wear_replies);
        RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                .setLabel(replayLabel)
                .setChoices(replyChoices)
                .build();
        Intent replyIntent = new Intent(context, WearReceiver.class);
        replyIntent.setAction("reply");
        if (chatId != null) {
            replyIntent.putExtra("chat_id", chatId);
        } else {
            replyIntent.putExtra("from_id", fromId);
        }
        // The request code is the low 32 bits of the thread id, so each thread keeps its own
        // PendingIntent. FLAG_MUTABLE lets the system fill in the RemoteInput reply.
        int requestCode = (int) ThreadIdHelper.makeThreadId(chatId, fromId);
        PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, requestCode, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_action_send_now_dark,
                context.getString(R.string.label_replay), replyPendingIntent)
                .addRemoteInput(remoteInput)
                .build();

        // Placed in the WearableExtender, so it shows on a paired watch rather than among the
        // phone's own actions.
        builder.extend(new NotificationCompat.WearableExtender().addAction(action));
    }

    /**
     * Removes the message notifications of every thread, as when the dialogs list is opened. Their
     * tags are the thread ids, so they are found among the active ones (API 23 and up).
     */
    public static void cancel(Context context) {
        if (Build.VERSION.SDK_INT < 23)
            return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only id 2 entries are removed, so the login (id 4) and news (id 1) notices stay.
        for (StatusBarNotification n : nm.getActiveNotifications())
            if (n.getId() == 2)
                nm.cancel(n.getTag(), 2);
    }

    /**
     * The tag must be built with Long.toString exactly as display does, or nothing matches.
     */
    public static void cancel(Context context, long threadId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Long.toString(threadId), 2);
    }

    /**
     * fromId is the sender and chatId selects a chat; either may be null.
     */
    public static void display(Context context, String message, Long fromId, Long chatId) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean mentionsAllEnabled = sPref.getBoolean("key_not_men_all", true);
        // Example: with push account 42, a text containing "[id42|" is shown even in a muted chat.
        // So is "@all" while key_not_men_all is on, which is its default.
        if (message != null && (message.contains("[id" + C2DMReceiver.getPushAccount() + "|") || (mentionsAllEnabled && message.contains("@all")))) {
            // mentions are shown even in chats with disabled notifications
        } else if (ChatNotificationsHelper.isDisabledChat(context, fromId, chatId)) {
            return;
        }
        // The thread id keys the tag, the stored MessagingStyle and the thread-specific request
        // codes below.
        long threadId = ThreadIdHelper.makeThreadId(chatId, fromId);
        // When false, no name, text or avatar from the message appears: title and ticker become
        // the generic messages label and the body is empty.
        boolean showMessage = getShowMessage(context, threadId);
        String name;
        String txt;
        String message2;
        if (showMessage) {
            txt = makeNotificationText(message, fromId, context);
            CharSequence chatTitle = getChatTitle(chatId);
            // With no chat title (chatId null or no stored name), the sender is the title. In a
            // chat the chat name is the title and the text is prefixed with the sender, e.g. "A B:
            // hi".
            if (TextUtils.isEmpty(chatTitle)) {
                name = getUserName(fromId);
                message2 = Api.unescape(message);
            } else {
                name = chatTitle.toString();
                message2 = getUserName(fromId) + ": " + Api.unescape(message);
            }
        } else {
            txt = context.getString(R.string.label_menu_messages);
            name = context.getString(R.string.label_menu_messages);
            message2 = "";
        }
        // Opening the conversation directly needs notif_dialog1 on (the default) and an id to
        // open.
        boolean openDialog = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("notif_dialog1", true) && (chatId != null || fromId != null);
        boolean openMessages = KApplication.isTwoPaneMessages() && MessageThreadActivity.getShowLeftPane();
        // In two-pane mode with the left pane shown, the thread screen is the target even when
        // openDialog is false.
        Class<?> targetIntent = openMessages || openDialog ? MessageThreadActivity.class : DialogsActivity.class;
        Intent intent = new Intent(context, targetIntent);
        // SINGLE_TOP with CLEAR_TOP reuses a running dialogs list and drops screens above it
        // instead of stacking a new copy.
        if (!openMessages && !openDialog) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (openDialog) {
            if (chatId != null) {
                intent.putExtra("com.zaltatro.app.chat_id", chatId);
            } else if (fromId != null) {
                intent.putExtra("com.zaltatro.app.message_uid", fromId);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(txt);
        builder.setContentTitle(name);
        builder.setContentText(message2);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(Utils.getMessagesIconId(context));
        Bitmap bm = null;
        if (showMessage) {
            bm = getLargeIcon(context, fromId);
            if (bm != null) {
                builder.setLargeIcon(bm);
            }
        }
        // Each openable thread gets its own request code and action, so taps on two threads open
        // different conversations. Example: threadId 5 gives action "OPEN_5" and request code 5.
        // Code 1 is used when no conversation extra is attached.
        int rid = openDialog ? (int) threadId : 1;
        intent.setAction("OPEN_" + rid);
        builder.setContentIntent(PendingIntent.getActivity(context, rid, intent, PendingIntent.FLAG_IMMUTABLE));
        if (Build.VERSION.SDK_INT < 24) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message2));
        } else {
            NotificationCompat.MessagingStyle style;

            // Reading back the active notification with the same tag and id lets the new message
            // join the earlier ones. If the notification was dismissed, the style starts over.
            Notification curNotification = getActiveNotification(Long.toString(threadId), 2);
            if (curNotification != null) {
                style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(curNotification);
            } else {
                style = null;
            }
            if (style == null) {
                // MessagingStyle needs a Person for the local user; this one has a fixed display
                // name.
                style = new NotificationCompat.MessagingStyle(new Person.Builder().setName("Вы").build());
            }

            // Each message is attributed to the title name, so in chats the sender appears inside
            // the text instead.
            Person.Builder userB = new Person.Builder().setName(name);
            if (bm != null) {
                userB.setIcon(IconCompat.createWithBitmap(bm));
            }

            style.addMessage(message2, System.currentTimeMillis(), userB.build());
            builder.setStyle(style);
        }

        // Priority only matters below API 26, where high priority lets the notification pop up;
        // from API 26 the channel decides.
        if (PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("headsup_notifications", true) && !PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_popup_reply1", false)) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // Skipped in two-pane mode because the tap already opens the thread screen.
        if (!openMessages && (chatId != null || fromId != null)) {
            Intent replayIntent = new Intent(context, MessageThreadActivity.class);
            if (chatId != null) {
                replayIntent.putExtra("com.zaltatro.app.chat_id", chatId);
            } else {
                replayIntent.putExtra("com.zaltatro.app.message_uid", fromId);
            }
            // The chat or sender id cut to int is the request code. FLAG_CANCEL_CURRENT replaces
            // any earlier PendingIntent for it, so the current extras are used.
            int replayRid = chatId != null ? chatId.intValue() : fromId.intValue();
            replayIntent.setAction("OPEN_" + replayRid);
            PendingIntent pReplayIntent = PendingIntent.getActivity(context, replayRid, replayIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
            builder.addAction(R.drawable.ic_reply_grey, context.getText(R.string.label_menu_messages), pReplayIntent);
        }
        setColor(builder);
        addWearableReplyAction(context, fromId, chatId, builder);
        // Uses the same RemoteInput key as the wearable reply, so WearReceiver reads both alike.
        // Direct reply in the shade needs API 24.
        if (Build.VERSION.SDK_INT >= 24 && (chatId != null || fromId != null)) {
            String replayLabel = context.getResources().getString(R.string.label_replay);
            RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                    .setLabel(replayLabel)
                    .build();
            Intent replyIntent = new Intent(context, WearReceiver.class);
            replyIntent.setAction("reply");
            if (chatId != null) {
                replyIntent.putExtra("chat_id", chatId);
            } else {
                replyIntent.putExtra("from_id", fromId);
            }
            // This has the same component, action and request code as the wearable reply, so both
            // resolve to one PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras, and
            // FLAG_MUTABLE lets the system add the typed text.
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(context, (int) threadId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_reply_grey,
                    context.getString(R.string.label_replay), replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .build();
            builder.addAction(action);
        }
        if (chatId != null || fromId != null) {

            Intent markReadIntent = new Intent(context, WearReceiver.class);
            markReadIntent.setAction("read");
            if (chatId != null) {
                markReadIntent.putExtra("chat_id", chatId);
            } else {
                markReadIntent.putExtra("from_id", fromId);
            }
            // Shares the reply's request code but differs in action, so it stays a separate
            // PendingIntent.
            PendingIntent markReadPendingIntent = PendingIntent.getBroadcast(context, (int) threadId, markReadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            builder.addAction(R.drawable.eye, context.getText(R.string.mark_as_read), markReadPendingIntent);
        }
        boolean silent = SilentMode.isEnabled();
        boolean inSleepMode = SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences sPref1 = PreferenceManager.getDefaultSharedPreferences(context);
        // The sound preference only counts below API 26. Silent or sleep mode always turns sound
        // off.
        boolean sound = !(silent || inSleepMode) && (sPref1.getBoolean(context.getString(R.string.key_notify_sound), true) || Build.VERSION.SDK_INT >= 26);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId(Utils.getChannelId("messages", sound));
        }
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        Notification n = builder.build();
        if (!(silent || inSleepMode) && sPref1.getBoolean("key_notify_vibration", false)) {
            n.vibrate = Utils.getVibratePattern(context, sPref1);
        }
        Uri soundUri = null;
        if (sound) {
            // With key_notify_sound_default on (the default), the bundled notification_sound raw
            // resource plays instead of a ringtone.
            if (sPref1.getBoolean(context.getString(R.string.key_notify_sound_default), true)) {
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification_sound");
                n.sound = soundUri;
            } else {
                // A ringtone that fileRingtoneFix drops, or no stored ringtone at all, falls back
                // to the system default sound.
                String soundStr = sPref1.getString(context.getString(R.string.key_notify_ringtone), null);
                soundStr = fileRingtoneFix(soundStr);
                if (soundStr != null) {
                    soundUri = Uri.parse(soundStr);
                    n.sound = soundUri;
                } else {
                    n.defaults |= Notification.DEFAULT_SOUND;
                }
            }
        }
        // Lights blink in the configured color, 300 ms on and 1000 ms off.
        if (sPref1.getBoolean("key_notify_led", true)) {
            n.ledARGB = Settings.getLedColor(context);
            n.ledOnMS = 300;
            n.ledOffMS = 1000;
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        if (Build.VERSION.SDK_INT >= 26) {
            // A sounding notification uses createNotificationChannelHigh with the chosen URI;
            // otherwise the ordinary helper gets sound false. Either way the channel exists before
            // notify.
            if (sound) {
                Utils.createNotificationChannelHigh(context, "messages", R.string.label_menu_messages, soundUri);
            } else {
                Utils.createNotificationChannel(context, "messages", R.string.label_menu_messages, sound, soundUri);
            }
        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(Long.toString(threadId), 2, n);

    }

    // On these devices ringtones from file:///storage can't be played on API 24-29, so the default sound is used instead
    public static String fileRingtoneFix(String soundStr) {
        // On other models, other versions or non-matching paths the string comes back unchanged,
        // and null stays null.
        if (soundStr != null && (
                Build.MODEL.startsWith("Redmi")
                        || Build.MODEL.startsWith("Mi ")
                        || Build.MODEL.startsWith("MI ")
                        || Build.MODEL.equals("DUA-L22")
                        || Build.MODEL.equals("MIX")
                        || Build.MODEL.equals("Impress_Lion_4G")
                        || Build.MODEL.equals("ZB633KL")
                        || Build.MODEL.equals("TECNO F4 Pro")
                        || Build.MODEL.equals("POCOPHONE F1")
                        || Build.MODEL.equals("ZB602KL")
                        || Build.MODEL.equals("CLT-L29")
                        || Build.MODEL.startsWith("Mi-")
                        || Build.MODEL.equals("LLD-L31")
        )) {
            if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT <= 29) {
                if (soundStr.startsWith("file:///storage")) {
                    soundStr = null;
                }
            }
        }
        return soundStr;
    }

    /**
     * Returns null if no shown notification has this id and tag, or if the lookup fails. It uses
     * KApplication.current, so no Context is passed.
     */
    public static Notification getActiveNotification(String tag, int notificationId) {
        try {
            NotificationManager manager = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                if (notification.getId() == notificationId && notification.getTag().equals(tag)) {
                    return notification.getNotification();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return null;
    }

    /**
     * Never downloads. It returns the memory-cache hit, else decodes the disk-cache file with the
     * size arguments 300, 300, else null.
     */
    public static Bitmap getBitmapFromMemoryOrSdCache(String url) {
        if (KApplication.getImageLoader().isCachedInMemory(url)) {
            return KApplication.getImageLoader().getFromMemoryCache(url);
        } else {
            File icoFile = KApplication.getImageLoader().getCacheFile(url);
            if (icoFile.exists()) {
                return KApplication.getImageLoader().decodeFile(icoFile, 300, 300, false, false);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns empty for a null chatId or any failure, which display treats as no chat title.
     */
    public static CharSequence getChatTitle(Long chatId) {
        if (chatId == null) return "";
        try {
            // While long polling runs, the session's id is the account; otherwise the push account
            // is used.
            long mid = KApplication.longPoll.isStarted() ? Long.parseLong(KApplication.session.getMid()) : C2DMReceiver.getPushAccount();
            return KApplication.db.fetchChatName(chatId, mid);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return "";
    }

    /**
     * Virtual ids map to a group and use its photo_medium; others use the user's photo_medium_rec.
     * Returns null with no record, no URL or no cached image.
     */
    public static Bitmap getLargeIcon(Context context, Long fromId) {
        if (fromId == null) return null;
        String photoUrl = null;
        if (!User.isVirtualUser(fromId)) {
            User user = KApplication.db.fetchUser(fromId);
            if (user != null) {
                photoUrl = user.photo_medium_rec;
            }
        } else {
            Group group = KApplication.db.fetchGroup(User.virtualUserIdToGroupId(fromId));
            if (group != null) {
                photoUrl = group.photo_medium;
            }
        }
        if (photoUrl == null) {
            return null;
        }
        Bitmap bm = getBitmapFromMemoryOrSdCache(photoUrl);
        return bm;
    }

    /**
     * Starts from key_message_in_notification (default true). The block flag, or the thread being
     * hidden now, forces false.
     */
    public static boolean getShowMessage(Context context, long threadId) {
        boolean showMessage = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_message_in_notification), true);

        if (BlockActivity.getBlockFlag(context))
            showMessage = false;

        if (HiddenChats.isHiddenNow(threadId))
            showMessage = false;

        return showMessage;
    }

    /**
     * Returns "first last" for a user, the group name for a virtual id, and "" for null or unknown
     * ids.
     */
    public static String getUserName(Long uid) {
        String name = "";
        if (uid != null) {
            if (!User.isVirtualUser(uid)) {
                User user = KApplication.db.fetchUser(uid);
                if (user != null) {
                    name = user.first_name + " " + user.last_name;
                }
            } else {
                Group group = KApplication.db.fetchGroup(User.virtualUserIdToGroupId(uid));
                if (group != null) {
                    name = group.name;
                }
            }
        }
        return name;
    }

    /**
     * Example: sender "A B" and message "hi" give "A B: hi". With no known sender only the
     * unescaped message is returned, and with a null message only the name.
     */
    public static String makeNotificationText(String message, Long uid, Context context) {
        try {
            String name = getUserName(uid);
            if (name == null)
                name = "";
            if (!name.isEmpty() && message != null && !message.isEmpty()) {
                name += ": ";
            }
            if (message != null)
                return name + Api.unescape(message);
            else
                return name;
        } catch (Throwable e) {
            // Any failure yields the generic messages label, so the ticker is never empty because
            // of an error.
            e.printStackTrace();
            Helper.reportError(e);
            return context.getString(R.string.label_menu_messages);
        }
    }

    /**
     * Tints with the current theme's header background color.
     */
    public static void setColor(NotificationCompat.Builder builder) {
        builder.setColor(ColorTheme.getColorTheme().getHeaderBgColor());
    }
}
