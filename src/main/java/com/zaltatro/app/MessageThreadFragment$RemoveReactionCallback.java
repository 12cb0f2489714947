/*
 * Finishes a remove-reaction request. It lowers the reaction count for the message's id and
 * redraws the list on the UI thread if an activity is present.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.api.Message;
import com.zaltatro.app.session.Callback;

public class MessageThreadFragment$RemoveReactionCallback extends Callback {
    public final MessageThreadFragment owner;
    public final Message message;

    public MessageThreadFragment$RemoveReactionCallback(MessageThreadFragment owner, Activity activity, Message message) {
        super(activity);
        this.owner = owner;
        this.message = message;
    }

    public void ready(Object o) {
        // The count is changed by message id only; no reaction kind is passed.
        this.owner.decrementReaction(this.message.mid);
        Activity activity = this.owner.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            this.owner.thread_list_adapter.notifyDataSetChanged();
        });
    }
}
