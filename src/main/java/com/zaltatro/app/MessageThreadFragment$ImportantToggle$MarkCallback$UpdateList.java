/*
 * Applies a confirmed change to the important flag in the fragment's message list, then redraws
 * the thread list.
 */
package com.zaltatro.app;

public class MessageThreadFragment$ImportantToggle$MarkCallback$UpdateList implements Runnable {
    public final MessageThreadFragment$ImportantToggle$MarkCallback callback;

    public MessageThreadFragment$ImportantToggle$MarkCallback$UpdateList(MessageThreadFragment$ImportantToggle$MarkCallback callback) {
        this.callback = callback;
    }

    public void run() {
        // The stored row position is used only while it is still inside the list, so a shorter
        // list does not throw.
        if (this.callback.thread.position < this.callback.thread.owner.messages.size()) {
            this.callback.thread.owner.messages.get(this.callback.thread.position).important = this.callback.newImportant;
            this.callback.thread.owner.thread_list_adapter.notifyDataSetChanged();
        }

    }
}
