/*
 * Applies conversation details on the UI thread. It reads only the first conversation in the list.
 * That entry sets the bot keyboard, then the pinned-message fields, the bar's visibility, the text
 * and the click handlers.
 */
package com.zaltatro.app;

import android.view.View;
import android.widget.TextView;

import com.zaltatro.app.api.Message;
import com.zaltatro.utils.HiddenPinnedMessages;

import java.util.ArrayList;

public class MessageThreadFragment$ConversationCallback$ShowConversation implements Runnable {
    public final MessageThreadFragment$ConversationCallback callback;
    public final ArrayList conversations;

    public MessageThreadFragment$ConversationCallback$ShowConversation(MessageThreadFragment$ConversationCallback callback, ArrayList conversations) {
        this.callback = callback;
        this.conversations = conversations;
    }

    public void run() {
        // When there is no keyboard, the fragment's current keyboard is left as it was.
        if (((Message)this.conversations.get(0)).keyboard != null) {
            this.callback.owner.botKeyboard = ((Message)this.conversations.get(0)).keyboard;
            this.callback.owner.showBotKeyboard(true);
            this.callback.owner.setBotButtonsVisibility();
        }

        // With no pin, the id resets to 0 and the bar is hidden.
        if (((Message)this.conversations.get(0)).pinned_message == null) {
            this.callback.owner.pinned_container.setVisibility(View.GONE);
            this.callback.owner.pinned_message_id = 0L;
            this.callback.owner.pinned_message = null;
        } else {
            this.callback.owner.pinned_message_id = ((Message)this.conversations.get(0)).pinned_message.mid;
            this.callback.owner.pinned_message = ((Message)this.conversations.get(0)).pinned_message;
            // The pin's id and message are stored even when the user has hidden this pin for this
            // thread. Only the bar's visibility depends on the hidden check.
            if (!HiddenPinnedMessages.isHidden(this.callback.owner.thread_id, this.callback.owner.pinned_message_id)) {
                this.callback.owner.pinned_container.setVisibility(View.VISIBLE);
            } else {
                this.callback.owner.pinned_container.setVisibility(View.GONE);
            }

            // The fields and visibility are already set at this point. Without a view, the text
            // and click handlers are not attached.
            if (this.callback.owner.getView() == null) {
                return;
            }

            ((TextView)this.callback.owner.getView().findViewById(R.id.pinned)).setText(((Message)this.conversations.get(0)).pinned_message.body);
            // The handlers are attached again on each run, so they always use this run's
            // conversation list.
            this.callback.owner.pinned_container.setOnClickListener(new MessageThreadFragment$ConversationCallback$ShowConversation$PinnedClick(this));
            this.callback.owner.getView().findViewById(R.id.hide_pinned).setOnClickListener((v) -> {
                this.callback.owner.hidePinned();
            });
        }

    }
}
