/*
 * Builds the rows of a home-screen widget's dialog list from a dialogs cursor for the account of
 * the current session, one RemoteViews per row. onDataSetChanged closes the old cursor, re-reads
 * the account id and that account's user, and opens a new cursor; getCount and getViewAt read only
 * that cursor, so the list stays empty until the first onDataSetChanged. For each row, getViewAt
 * sets the avatar, name, time, body, attachment summary and a click fill-in intent, and keeps
 * deserialized attachment lists by message id between calls. If building a row fails, the error is
 * reported and the partly filled view is still returned.
 */
package com.zaltatro.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zaltatro.app.api.User;
import com.zaltatro.app.db.DataHelper;
import com.zaltatro.utils.FixedChats;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Dialog rows for the current account. It is replaced in onDataSetChanged and closed in
     * onDestroy, and null gives a count of zero.
     */
    public Cursor cursor;
    public final Context mContext;
    /**
     * Attachment lists keyed by the row's _id as a boxed Long. Nothing here clears it, so entries
     * outlive cursor reloads, and empty lists are stored too, so later calls for a row without
     * attachments skip its columns.
     */
    public final HashMap attachments_cache = new HashMap<>();
    /**
     * Parsed from the session's mid, and null when there is no session.
     */
    public Long account_id;
    public User me;

    /**
     * Reads the account and its user only; the cursor stays null until onDataSetChanged runs.
     */
    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        account_id = KApplication.session != null ? Long.parseLong(KApplication.session.getMid()) : null;
        if (account_id != null)
            me = KApplication.db.fetchUser(account_id);
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int i) {
        System.out.println("WIDGET getViewAt "+i);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.wg_dialog_item);

        try {
            if (cursor == null)
                return rv;

            // Position i maps directly to cursor row i, and getItemId returns the same number.
            cursor.moveToPosition(i);

            boolean out = cursor.getLong(cursor.getColumnIndex("is_out")) == 1;
            boolean read = cursor.getLong(cursor.getColumnIndex("read_state")) == 1;

            // The unread background is used only for incoming unread messages; outgoing unread
            // ones get the separate wg_img_me_item_bg overlay below.
            if (!read && !out)
                rv.setImageViewResource(R.id.wg_img_item_bg, R.drawable.d_wg_ms_item_bg_holo_unread);
            else
                rv.setImageViewResource(R.id.wg_img_item_bg, R.drawable.d_wg_ms_item_bg_holo);

            int ch_idx = cursor.getColumnIndex("chat_id");
            final long chat_id = cursor.getLong(ch_idx);

            Bitmap bmp = null;
            // Zero and negative chat_id rows take their avatar from the row's photo_medium_rec column.
            // Other rows use a key built from the chat's avatars.
            if (chat_id <= 0) {
                String photo_medium_rec = cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
                if (photo_medium_rec != null) {
                    ImageLoader imageLoader = KApplication.getImageLoader();
                    final String avatar = photo_medium_rec;
                    // The memory cache is tried first; otherwise getBitmap is asked for a 300x300
                    // image of the photo.
                    if (imageLoader.isCachedInMemory(avatar))
                        bmp = imageLoader.getFromMemoryCache(avatar);
                    else
                        bmp = imageLoader.getBitmap(avatar, 300, 300, false, null, false);
                }
            } else {
                // The chat's avatar list forms one key, and only the memory cache and the cache
                // file for that key are checked, with no loading, so the stub shows until a
                // composite image exists.
                ArrayList<String> chat_avatars = KApplication.db.fetchChatAvatars(chat_id);
                String key = ImageLoader.makeKey(chat_avatars);
                ImageLoader imageLoader = KApplication.getImageLoader();
                if (imageLoader.isCachedInMemory(key))
                    bmp = imageLoader.getFromMemoryCache(key);
                else {
                    File cashed = imageLoader.getCacheFile(key);
                    if (cashed.exists())
                        bmp = imageLoader.decodeFile(cashed, 300, 300, false, false);
                }
            }

            if (bmp != null)
                rv.setImageViewBitmap(R.id.img_message_photo, bmp);
            else
                rv.setImageViewResource(R.id.img_message_photo, KApplication.STUB_ID);

            // Outgoing rows also show the account's own photo, which needs the user fetched in
            // onDataSetChanged. The stub is set first, so it remains if loading fails.
            if (out && me != null) {
                rv.setViewVisibility(R.id.me_photo, View.VISIBLE);

                final String photo_medium_rec = me.photo_medium_rec;

                rv.setImageViewResource(R.id.me_photo, KApplication.STUB_ID);

                Bitmap me_bmp;
                if (KApplication.getImageLoader().isCachedInMemory(photo_medium_rec))
                    me_bmp = KApplication.getImageLoader().getFromMemoryCache(photo_medium_rec);
                else
                    me_bmp = KApplication.getImageLoader().getBitmap(photo_medium_rec, 300, 300, false, null, false);

                if (me_bmp != null)
                    rv.setImageViewBitmap(R.id.me_photo, me_bmp);
                else
                    rv.setImageViewResource(R.id.me_photo, KApplication.STUB_ID);

            } else
                rv.setViewVisibility(R.id.me_photo, View.GONE);

            // The own-message overlay appears only for outgoing messages that are not yet read.
            if (out && !read)
                rv.setViewVisibility(R.id.wg_img_me_item_bg, View.VISIBLE);
            else
                rv.setViewVisibility(R.id.wg_img_me_item_bg, View.GONE);

            // Computed for every row but shown only for zero and negative chat_id rows.
            String name = DialogsAdapter.getDisplayName(this.cursor, null);

            if (chat_id <= 0) {
                rv.setTextViewText(R.id.tv_message_name, name);
                // The online bullet applies only to zero and negative chat_id rows; chat rows
                // always hide it.
                boolean is_online = cursor.getLong(cursor.getColumnIndex("online")) == 1;
                rv.setViewVisibility(R.id.bullet, is_online ? View.VISIBLE : View.GONE);
            } else {
                String chat_title = cursor.getString(cursor.getColumnIndex("chat_title"));
                rv.setTextViewText(R.id.tv_message_name, chat_title);
                rv.setViewVisibility(R.id.bullet, View.GONE);
            }

            long date = cursor.getLong(cursor.getColumnIndex("date"));
            String ago = Helper.getAgo(mContext, date);
            rv.setTextViewText(R.id.tv_message_ago, ago);

            String body = cursor.getString(cursor.getColumnIndex("body"));
            rv.setTextViewText(R.id.tv_message_body, body);


            // Example: the first call for a row with _id 42 and have_attachments 1 deserializes
            // its blob with the session user's id and stores the list under 42. Later calls reuse
            // it even after the cursor reloads. With no session, an empty list is stored.
            long message_id = cursor.getLong(cursor.getColumnIndex("_id"));
            ArrayList atts = (ArrayList) attachments_cache.get(message_id);
            if (atts == null) {
                boolean have_att = cursor.getLong(cursor.getColumnIndex("have_attachments")) == 1;
                if (have_att && KApplication.session != null) {
                    long user_id = Long.parseLong(KApplication.session.getMid());
                    byte[] raw = cursor.getBlob(cursor.getColumnIndex("attachments"));

                    atts = DataHelper.deserializeAttachments(raw, user_id);
                } else
                    atts = new ArrayList<>();
                attachments_cache.put(message_id, atts);
            }
            final String att = DialogsAdapter.getAttachmnetsText(mContext, atts);
            // When there is attachment text, the body line is hidden only if the body is null or
            // empty; with no attachment text, the body is always shown.
            if (!att.isEmpty()) {
                rv.setViewVisibility(R.id.tv_message_attachment, View.VISIBLE);

                if (body == null || body.isEmpty())
                    rv.setViewVisibility(R.id.tv_message_body, View.GONE);
                else
                    rv.setViewVisibility(R.id.tv_message_body, View.VISIBLE);

                rv.setTextViewText(R.id.tv_message_attachment, att);
            } else {
                rv.setViewVisibility(R.id.tv_message_attachment, View.GONE);
                rv.setViewVisibility(R.id.tv_message_body, View.VISIBLE);
            }

            // Chat rows put their chat_id in the click intent and other rows their message uid;
            // setOnClickFillInIntent merges these extras into the widget's click template.
            Bundle extras = new Bundle();
            if (chat_id > 0)
                extras.putLong("com.zaltatro.app.chat_id", chat_id);
            else {
                long message_uid = cursor.getLong(cursor.getColumnIndex("uid"));
                extras.putLong("com.zaltatro.app.message_uid", message_uid);
            }
            Intent intent = new Intent();
            intent.putExtras(extras);
            rv.setOnClickFillInIntent(R.id.wg_img_item_bg, intent);

        } catch (Throwable th) {
            th.printStackTrace();
            Helper.reportError(th, null);
            System.out.println("WIDGET Throwable "+th.getMessage());
        }
        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single wg_dialog_item layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        System.out.println("WIDGET onCreate ");
    }

    @Override
    public void onDataSetChanged() {
        System.out.println("WIDGET onDataSetChanged ");

        // The previous cursor is closed before it is replaced, so each reload does not leave one
        // open.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        // Account and user are read again on every refresh, so a login or logout shows on the next
        // reload; without a session, the cursor stays null and the widget shows no rows.
        account_id = KApplication.session != null ? Long.parseLong(KApplication.session.getMid()) : null;

        me = account_id != null ? KApplication.db.fetchUser(account_id) : null;

        // The dialog query is filtered with the current HiddenChats and FixedChats lists.
        if (account_id != null)
            cursor = KApplication.db.fetchDialogs(account_id, 0L, HiddenChats.get(), FixedChats.get(), false);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public void onDestroy() {
        // Releases the last cursor when the host discards the factory.
        if (cursor != null)
            cursor.close();
    }
}
