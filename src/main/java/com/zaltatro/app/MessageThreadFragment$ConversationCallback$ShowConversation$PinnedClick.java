/*
 * Opens a thread's pinned message when the pinned bar is tapped. It reads the pin from the first
 * conversation and starts one of two activities, depending on whether the pin has a message id.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.view.View;

import com.zaltatro.app.api.Message;

import java.util.ArrayList;

public class MessageThreadFragment$ConversationCallback$ShowConversation$PinnedClick implements View.OnClickListener {
        public final MessageThreadFragment$ConversationCallback$ShowConversation runnable;

        public MessageThreadFragment$ConversationCallback$ShowConversation$PinnedClick(MessageThreadFragment$ConversationCallback$ShowConversation runnable) {
            this.runnable = runnable;
        }

        public void onClick(View v) {
            // A non-zero mid opens the attachments screen at that message, using the fragment's
            // chat and user ids. A zero mid sends the pin itself as a one-item list to the
            // forwarded-messages screen.
            if (((Message)this.runnable.conversations.get(0)).pinned_message.mid != 0L) {
                Intent intent = new Intent(this.runnable.callback.owner.getActivity(), DialogAttachmentsActivity.class);
                intent.putExtra("chat_id", this.runnable.callback.owner.chat_id);
                intent.putExtra("user_id", this.runnable.callback.owner.message_uid);
                intent.putExtra("message_id", ((Message)this.runnable.conversations.get(0)).pinned_message.mid);
                this.runnable.callback.owner.startActivity(intent);
            } else {
                Intent intent = new Intent(this.runnable.callback.owner.getActivity(), ForwardedMessagesActivity.class);
                ArrayList messages = new ArrayList(1);
                messages.add(((Message)this.runnable.conversations.get(0)).pinned_message);
                intent.putExtra("messages", messages);
                this.runnable.callback.owner.startActivity(intent);
            }

        }
    }
