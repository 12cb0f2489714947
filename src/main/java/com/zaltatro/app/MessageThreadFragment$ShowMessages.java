/*
 * Rebuilds the thread list on the UI thread. It takes the loaded messages and adds the queued
 * unsent ones with their send states. It then attaches bot keyboards and shows the result. Finally
 * it may scroll to a given row and mark everything as read.
 */
package com.zaltatro.app;

import com.zaltatro.app.api.BotKeyboard;
import com.zaltatro.app.api.Message;

import java.util.HashMap;
import java.util.Iterator;

public class MessageThreadFragment$ShowMessages implements Runnable {
    public final MessageThreadFragment owner;
    public final Integer scrollTo;
    public final boolean markAsRead;

    public MessageThreadFragment$ShowMessages(MessageThreadFragment owner, Integer scrollTo, boolean markAsRead) {
        this.owner = owner;
        this.scrollTo = scrollTo;
        this.markAsRead = markAsRead;
    }

    public void run() {
        try {
            if (owner.thread_list_adapter != null) {
                // For a chat that is hidden at this moment, the loaded messages are dropped, and
                // only queued ones remain to be shown.
                if (HiddenChats.isHiddenNow(ThreadIdHelper.makeThreadId(owner.chat_id, owner.message_uid))) {
                    owner.messages.clear();
                }

                // The count is taken before queued messages are added, so it covers only messages
                // loaded from storage.
                owner.messages_in_db = owner.messages.size();
                HashMap new_states = new HashMap();
                Iterator it = owner.queue.messages.iterator();

                while(it.hasNext()) {
                    MessageSendQueue.MessageData m = (MessageSendQueue.MessageData)it.next();
                    // In reverse order, queued messages are added at the end. Otherwise each one
                    // goes to index 0, so a queue [a, b] gives [b, a, loaded...].
                    if (owner.reverse_sort_order) {
                        owner.messages.add(m.message);
                    } else {
                        owner.messages.add(0, m.message);
                    }

                    // Send states are stored by message object, and the adapter's whole state map
                    // is replaced, so queue entries that are gone lose their state.
                    new_states.put(m.message, m.state);
                }

                owner.thread_list_adapter.core.states = new_states;
                it = owner.messages.iterator();

                // Each message gets the keyboard from the fragment's static map first. A keyboard
                // from the long-poll map is applied second, so it wins when both have an entry.
                while(true) {
                    if (!it.hasNext()) {
                        // The list is shown only after every message has its keyboard.
                        owner.thread_list_adapter.displayNewData(owner.messages);
                        if (owner.lv_message_thread != null && this.scrollTo != null) {
                            // only jump when the list is at the top or has nothing shown yet
                            if (owner.lv_message_thread.getFirstVisiblePosition() == 0 || owner.thread_list_adapter == null || owner.thread_list_adapter.getCount() <= 0) {
                                owner.lv_message_thread.setSelection(this.scrollTo);
                                if (owner.scroll_to_unread) {
                                    owner.lv_message_thread.smoothScrollToPosition(this.scrollTo);
                                }
                            }
                        }

                        // Everything is marked as read only when the caller asked for it and
                        // instant reading is on.
                        if (this.markAsRead && owner.instant_read) {
                            owner.markAllAsRead();
                        }
                        break;
                    }

                    Message message = (Message)it.next();
                    if (MessageThreadFragment.inline_bot_buttons.containsKey(message.mid)) {
                        message.keyboard = (BotKeyboard)MessageThreadFragment.inline_bot_buttons.get(message.mid);
                    }

                    BotKeyboard keyboard = (BotKeyboard)KApplication.longPoll.inline_bot_buttons.get(message.mid);
                    if (keyboard != null) {
                        message.keyboard = keyboard;
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }
}
