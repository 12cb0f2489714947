/*
 * After a request completes, it waits one second on the fragment's handler and then reloads the
 * thread from position 0.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

public class MessageThreadFragment$RefreshLaterCallback extends Callback {
    public final MessageThreadFragment owner;

    public MessageThreadFragment$RefreshLaterCallback(MessageThreadFragment owner, Activity activity) {
        super(activity);
        this.owner = owner;
    }

    public void ready(Object o) {
        // The flag is cleared before the reload so that the refresh does not move the list to
        // unread messages.
        this.owner.scroll_to_unread = false;
        this.owner.handler.postDelayed(() -> {
            this.owner.refreshInThread(0);
        }, 1000L);
    }
}
