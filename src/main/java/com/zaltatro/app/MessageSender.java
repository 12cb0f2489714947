/*
 * Sends one message on a background thread through a Session, then rebuilds and stores the sent
 * message locally. The constructor copies the caller's lists and wraps a MessageSenderCallback
 * (callback3) in a session Callback. sendMessage takes location from a copy of the attachments,
 * drops the first forward_messages entry and calls Session.sendMessage. On success the Callback
 * stores the recreated Message with the server ids, clears the chat's unread count and notifies
 * callback3 and broadcast listeners; on error it shows an alert or default handling and passes the
 * failure on. Both paths end in destroy(), which drops callback3 and the activity.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltatro.app.api.Message;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.TimeFix;

import java.util.ArrayList;

public class MessageSender
{
    public final Long user_id;
    public final long chat_id;
    public final String text;
    public ArrayList<String> attachments = null;
    public ArrayList<Object> attachments_objects = null;
    public ArrayList<Long> forward_messages;
    public Activity activity;
    public final Integer sticker_id;
    public final String message_type;
    public final long group_id;
    public final Callback callback;
    public final String payload;

    public MessageSender(final Activity activity, final String text, final Long user_id,
                         final long chat_id, String message_type,
                         MessageSenderCallback callback,
                         ArrayList<String> attachments,
                         ArrayList<Object> attachments_objects,
                         ArrayList<Long> forward_messages, final Integer sticker_id,
                         final long group_id, final String payload) {
        // Created before this.activity is assigned, so it receives null here; setActivity at the
        // end of the constructor supplies the real one.
        this.callback = new Callback(this.activity) {
            @Override
            public void ready(Object o) {
                // The result holds the server message id as a Long and the conversation-local id
                // as an Integer.
                Object[] result = (Object[]) o;
                String mid = Long.toString((Long) result[0]);
                int cmid = (Integer) result[1];
                if (callback3 != null) {
                    callback3.ready();
                }
                long my_mid = Long.parseLong(KApplication.session.getMid());
                try {
                    // The stored copy is rebuilt from this sender's own fields; a failure here is
                    // reported and does not stop the rest of the success path.
                    Message m = recreateMessage(mid, cmid);
                    KApplication.db.createOrUpdateMessage(m, my_mid, false, group_id);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                }

                // Sending marks the thread as read, so its unread count is set to 0.
                KApplication.db.setUnreadCountInChat(ThreadIdHelper.makeThreadId(chat_id, user_id), my_mid, 0, group_id);
                if (callback3 != null) {
                    // refreshed is called only after the database write, which lets the queue drop
                    // its entry once the stored copy exists.
                    callback3.refreshed();
                }
                sendMessagesBroadcast();
                if (MessageSender.this.activity != null && MessageSender.this.activity instanceof BaseActivity) {
                    ((BaseActivity) MessageSender.this.activity).showProgressBar(false);
                }
                // destroy drops callback3 and the activity, so a later result from this Callback
                // reaches neither.
                destroy();
            }

            @Override
            public void error(Throwable e) {
                // A server error containing this text gets the sticker alert instead of the
                // default error handling.
                if (e.getMessage() != null && e.getMessage().contains("this sticker is not available")) {
                    showStickerDisabledAlert();
                } else {
                    super.error(e);
                }

                if (callback3 != null) {
                    // The queue is told after the on-screen handling, with this sender's copies of
                    // the text and lists.
                    callback3.error(e, MessageSender.this.text, MessageSender.this.attachments, MessageSender.this.attachments_objects);
                }

                destroy();
            }
        };
        this.activity = activity;
        this.text = text;
        this.user_id = user_id;
        this.chat_id = chat_id;
        this.message_type = message_type;
        this.callback3 = callback;
        // Lists are copied so later changes by the caller do not affect what is sent or recreated;
        // null stays null.
        if (attachments != null)
            this.attachments = new ArrayList<>(attachments);
        if (attachments_objects != null)
            this.attachments_objects = new ArrayList<>(attachments_objects);
        if (forward_messages != null) {
            this.forward_messages = new ArrayList<>(forward_messages);
        }
        this.sticker_id = sticker_id;
        this.group_id = group_id;
        this.payload = payload;

        // Hands the activity to the Callback now that the field is set.
        this.callback.setActivity(activity);
    }

    public MessageSenderCallback callback3;

    /**
     * Sends a local in-app broadcast with the new_messages action and no extras.
     */
    public static void sendMessagesBroadcast() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaltatro.app.intent.action.new_messages");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(KApplication.current);
        bm.sendBroadcast(broadcastIntent);
    }

    public interface MessageSenderCallback {
        void start();
        void ready();
        void refreshed();
        void error(Throwable e, String text, ArrayList<String> attachments, ArrayList<Object> attachments_objects);
    }

    /**
     * Cuts this sender off from the queue and the screen after its single result.
     */
    public final void destroy() {
        callback3 = null;
        activity = null;
    }

    /**
     * Builds the stored copy of a sent message with the same fields as MessageSendQueue.add, plus
     * the server mid and cmid, dated at the time of the reply.
     */
    public final Message recreateMessage(String mid, int cmid) {
        Message m = new Message();
        m.body = text;
        m.uid = user_id;
        if (chat_id != 0) {
            m.uid = Long.parseLong(KApplication.session.getMid());
        }
        m.is_out = true;
        m.date = TimeFix.unfix(System.currentTimeMillis() / 1000);
        m.mid = Long.parseLong(mid);
        m.cmid = cmid;
        m.chat_id = chat_id;
        m.important = false;
        MessageSendQueue.fillAttachments(attachments, attachments_objects, m, sticker_id, forward_messages, group_id);
        return m;
    }

    public void sendMessage(final Session session) {
        // Unlike add, text is checked without trimming and forwarded ids alone count as content;
        // an empty message only shows a toast and never reaches callback3.
        if (text.isEmpty() && (attachments == null || attachments.isEmpty()) && (forward_messages == null || forward_messages.isEmpty()) && sticker_id == null) {
            if (MessageSender.this.activity != null) {
                BaseActivity.displayToast(MessageSender.this.activity.getString(R.string.message_empty), MessageSender.this.activity);
            }
            return;
        }
        if (callback3 != null) {
            callback3.start();
        }
        // The network call runs off the calling thread; results come back through callback.
        new Thread() {
            @Override
            public void run() {
                String[] location = new String[] { null, null };
                ArrayList<String> attachments_copy = null;
                if (MessageSender.this.attachments != null) {
                    attachments_copy = new ArrayList<>(MessageSender.this.attachments);
                    // The two values from Helper are passed as the location arguments of the
                    // request.
                    location = Helper.extractLocationFromAttachments(attachments_copy);
                    for (String attachment: attachments_copy) {
                        // Only the first forward_messages entry is removed; the break is needed
                        // because continuing a for-each after removing from its list can throw
                        // ConcurrentModificationException.
                        if (attachment.startsWith("forward_messages")) {
                            attachments_copy.remove(attachment);
                            break;
                        }
                    }
                }

                session.sendMessage(user_id, chat_id, text, null, message_type, attachments_copy, forward_messages, location[0], location[1],
                        sticker_id, payload, callback, activity);
                // MessageThreadFragment.setOffline is called only for the account's own messages,
                // where group_id is 0.
                if (group_id == 0) {
                    MessageThreadFragment.setOffline();
                }
            }
        }.start();
    }

    public final void showStickerDisabledAlert() {
        // Skips the dialog when no activity is attached or it is finishing.
        if (activity ==null || activity.isFinishing()) {
            return;
        }
        // Kept in a local because error() calls destroy() right after this returns, nulling the
        // field before the Runnable runs.
        final Activity currentActivity = activity;
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpannableString s = new SpannableString(currentActivity.getString(R.string.sticker_disabled));
                Linkify.addLinks(s, Linkify.WEB_URLS);

                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setMessage(s);
                builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Helper.openUrlInBrowser("https://messenger.example/stickers?tab=free", currentActivity);
                    }
                });
                builder.setNegativeButton(R.string.label_cancel, null);

                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                // The message view exists only after show(); setting LinkMovementMethod makes the
                // linkified addresses in it clickable.
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }
}
