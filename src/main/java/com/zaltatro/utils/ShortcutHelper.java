/*
 * Builds home-screen shortcuts that open a conversation or a group page. The label and icon come
 * from the local database and from the image loader's memory or disk cache, and getScaledBitmap
 * resizes the icon to the launcher's icon size. On Android O and later the shortcut is requested
 * through ShortcutManager.requestPinShortcut, and on older versions through an INSTALL_SHORTCUT
 * broadcast. After a request the calling activity is finished, and every failure is logged and
 * reported instead of thrown.
 */
package com.zaltatro.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.zaltatro.app.GroupActivity;
import com.zaltatro.app.Helper;
import com.zaltatro.app.ImageLoader;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.MessageThreadActivity;
import com.zaltatro.app.R;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;

import java.io.File;

public abstract class ShortcutHelper {

    /**
     * Returns the larger of the default app icon dimension in pixels and the launcher's large icon
     * size; for example, 144 and 192 give 192.
     */
    public static int getLauncherIconSize(Activity a) {
        int launcherDefSize = (int) a.getResources().getDimension(android.R.dimen.app_icon_size);
        int launcherLargeSize = launcherLargeIconSize(a);
        return launcherLargeSize > launcherDefSize ? launcherLargeSize : launcherDefSize;
    }

    public static int launcherLargeIconSize(Activity a) {
        // getLauncherLargeIconSize reports pixels, so it compares directly with the dimension
        // above.
        ActivityManager activityManager = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getLauncherLargeIconSize();
    }

    /**
     * A positive chatId targets a chat; otherwise mMessageUid targets a single dialog, and a
     * nonzero mid adds a group_id extra. If no label is found, nothing is requested and the
     * activity stays open.
     */
    public static void createShortcutIcon(Activity fromActivity, long mMessageUid, long chatId, long mid) {
        try {
            Intent shortcutIntent = new Intent(fromActivity, MessageThreadActivity.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // ShortcutInfo rejects an intent without an action, so an action is set whenever
                // the pin path will be used.
                shortcutIntent.setAction("OPEN");
            }
            // NEW_TASK lets the intent start from the launcher, and CLEAR_TOP closes activities
            // above an existing instance of the target.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (chatId > 0) {
                shortcutIntent.putExtra("com.zaltatro.app.chat_id", chatId);
            } else {
                shortcutIntent.putExtra("com.zaltatro.app.message_uid", mMessageUid);
            }
            if (mid != 0) {
                shortcutIntent.putExtra("group_id", mid);
            }

            CharSequence charSequence = null;
            Bitmap bitmap = null;
            if (chatId > 0) {
                long uid = Long.parseLong(KApplication.session.getMid());
                // The chat name and avatars are fetched for the current uid, and the avatar list
                // is turned into a single image cache key.
                charSequence = KApplication.db.fetchChatName(chatId, uid);
                String photo = ImageLoader.makeKey(KApplication.db.fetchChatAvatars(chatId));

                // The memory cache is tried first; otherwise the disk-cached file is decoded with
                // 300 by 300 arguments. If neither exists, bitmap stays null and the app icon is
                // used.
                if (KApplication.getImageLoader().isCachedInMemory(photo)) {
                    bitmap = KApplication.getImageLoader().getFromMemoryCache(photo);
                } else {
                    File imgFile = KApplication.getImageLoader().getCacheFile(photo);
                    if (imgFile.exists()) {
                        bitmap = KApplication.getImageLoader().decodeFile(imgFile, 300, 300, false, false);
                    }
                }
            } else {
                User u = null;
                String photo = null;
                if (User.isVirtualUser(mMessageUid)) {
                    // Virtual ids are looked up as groups by their negation; for example, a uid of
                    // -25 fetches group 25.
                    Group g = KApplication.db.fetchGroup(-mMessageUid);
                    if (g != null) {
                        charSequence = g.name;
                        photo = g.photo_medium;
                    }
                } else {
                    u = KApplication.db.fetchUser(mMessageUid);
                    if (u != null) {
                        charSequence = u.first_name + " " + u.last_name;
                        photo = u.photo_medium_rec;
                    }
                }
                if (photo != null) {
                    if (KApplication.getImageLoader().isCachedInMemory(photo)) {
                        bitmap = KApplication.getImageLoader().getFromMemoryCache(photo);
                    } else {
                        File imgFile = KApplication.getImageLoader().getCacheFile(photo);
                        if (imgFile.exists()) {
                            bitmap = KApplication.getImageLoader().decodeFile(imgFile, 300, 300, false, false);
                        }
                    }
                }
            }

            if (charSequence != null) {
                if (null != bitmap)
                    bitmap = getScaledBitmap(bitmap, fromActivity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The id joins all three ids, so uid 0, chat 7 and mid 0 give dialog0_7_0, and
                    // repeated requests for the same conversation reuse one id.
                    String id = "dialog" + mMessageUid + "_" + chatId + "_" + mid;
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(fromActivity, id);
                    builder.setShortLabel(charSequence);
                    builder.setLongLabel(charSequence);
                    if (bitmap != null) {
                        builder.setIcon(Icon.createWithBitmap(bitmap));
                    } else {
                        builder.setIcon(Icon.createWithResource(fromActivity, R.drawable.icon));
                    }
                    builder.setIntent(shortcutIntent);
                    // A null callback means no result is delivered when the user confirms the pin.
                    fromActivity.getSystemService(ShortcutManager.class).requestPinShortcut(builder.build(), null);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, charSequence);
                    if (null != bitmap) {
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                    } else {
                        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(fromActivity, R.drawable.icon));
                    }
                    // Pre-O launchers receive the target intent, the name and either the bitmap or
                    // the app icon resource through this broadcast.
                    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    fromActivity.sendBroadcast(intent);
                }
                // Reached only when a label exists, so a failed lookup leaves the activity open.
                fromActivity.finish();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Follows the same flow for a group page keyed by mid, with the id group plus mid, for example
     * group42. An unknown group returns before anything is requested or finished.
     */
    public static void createGroupShortcutIcon(Activity fromActivity, long mid) {
        try {
            Intent shortcutIntent = new Intent(fromActivity, GroupActivity.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                shortcutIntent.setAction("OPEN");
            }
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            shortcutIntent.putExtra("com.zaltatro.app.group_id", mid);

            CharSequence name = null;
            Bitmap bitmap = null;

            Group g = KApplication.db.fetchGroup(mid);
            if (g != null) {
                name = g.name;
                String photo = g.photo_medium;

                if (KApplication.getImageLoader().isCachedInMemory(photo)) {
                    bitmap = KApplication.getImageLoader().getFromMemoryCache(photo);
                } else {
                    File imgFile = KApplication.getImageLoader().getCacheFile(photo);
                    if (imgFile.exists()) {
                        bitmap = KApplication.getImageLoader().decodeFile(imgFile, 300, 300, false, false);
                    }
                }
            }

            if (name == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "group" + mid;
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(fromActivity, id);
                builder.setShortLabel(name);
                builder.setLongLabel(name);
                // Scaling happens only when a cached bitmap exists; otherwise the app icon
                // resource is used.
                if (bitmap != null) {
                    builder.setIcon(Icon.createWithBitmap(getScaledBitmap(bitmap, fromActivity)));
                } else {
                    builder.setIcon(Icon.createWithResource(fromActivity, R.drawable.icon));
                }
                builder.setIntent(shortcutIntent);
                fromActivity.getSystemService(ShortcutManager.class).requestPinShortcut(builder.build(), null);
            } else {
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                if (null != bitmap) {
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, getScaledBitmap(bitmap, fromActivity));
                } else {
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(fromActivity, R.drawable.icon));
                }
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                fromActivity.sendBroadcast(intent);
            }
            fromActivity.finish();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Scales to a square of the launcher icon size, for example 300x300 to 192x192. If sizing or
     * scaling throws, the error is reported and the original bitmap is returned.
     */
    public static Bitmap getScaledBitmap(Bitmap bitmap, Activity a) {
        try {
            int iconSize = getLauncherIconSize(a);
            return Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
        return bitmap;
    }
}
