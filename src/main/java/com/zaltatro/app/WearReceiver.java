/*
 * Handles reply and read actions from message notifications, doing nothing while no session
 * exists. A reply takes the text stored under the extra_voice_reply remote-input key, queues it
 * for sending to the user or chat, and cancels the notification. A read marks the peer as read on
 * a background thread and cancels the notification too. Both actions use the thread id built from
 * the chat and sender ids.
 */
package com.zaltatro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.zaltatro.app.notifications.MessagesNotification;
import com.zaltatro.app.session.Session;

public class WearReceiver extends BroadcastReceiver {

    // Chats are addressed by their id shifted by 2000000000
    public static long getPeerId(long from_id, long chat_id) {
        // Example: from_id 0 with chat_id 15 gives 2000000015; any non-zero from_id is returned
        // unchanged.
        if (from_id != 0) {
            return from_id;
        }
        return 2000000000 + chat_id;
    }

    public final CharSequence getMessageText(Intent intent) {
        // Returns null when the intent carries no remote-input results, which makes onReceive
        // ignore the reply.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("extra_voice_reply");
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (KApplication.session != null) {
            long from_id;
            long chat_id;
            long thread_id;
            if ("reply".equals(intent.getAction())) {
                CharSequence voiceText = getMessageText(intent);
                if (voiceText == null) {
                    return;
                }
                from_id = intent.getLongExtra("from_id", 0);
                chat_id = intent.getLongExtra("chat_id", 0);
                // The send queue is keyed by the sender id, or by the chat id when the sender id
                // is 0.
                MessageSendQueueManager.getQueue(from_id != 0 ? from_id : chat_id, 0)
                        .add(voiceText.toString(), from_id, chat_id, null, null, null, 0);
                thread_id = ThreadIdHelper.makeThreadId(Long.valueOf(chat_id), Long.valueOf(from_id));
                MessagesNotification.cancel(context, thread_id);
            }
            if ("read".equals(intent.getAction())) {
                from_id = intent.getLongExtra("from_id", 0);
                chat_id = intent.getLongExtra("chat_id", 0);
                thread_id = ThreadIdHelper.makeThreadId(Long.valueOf(chat_id), Long.valueOf(from_id));
                final long peer_id = getPeerId(from_id, chat_id);
                // markAsRead runs off the main thread, and the session is read again inside the
                // thread so a session cleared in the meantime is skipped.
                new Thread() {

                    @Override
                    public void run() {
                        Session session = KApplication.session;
                        if (session != null) {
                            session.markAsRead(null, peer_id, null, null);
                        }
                    }
                }.start();
                MessagesNotification.cancel(context, thread_id);
            }
        }
    }
}
