/*
 * Handles a finished add-reaction request. It raises the reaction count on the owner's copy of the
 * message, then refreshes the thread list on the UI thread.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.api.Message;
import com.zaltatro.app.session.Callback;

public class MessageThreadFragment$AddReactionCallback extends Callback {
    public final MessageThreadFragment owner;
    public final Message message;
    public final int reaction;

    public MessageThreadFragment$AddReactionCallback(MessageThreadFragment owner, Activity activity, Message message, int reaction) {
        super(activity);
        this.owner = owner;
        this.message = message;
        this.reaction = reaction;
    }

    /**
     * The count is raised before the activity check. When the fragment has no activity, the data
     * still changes and only the redraw is skipped.
     */
    public void ready(Object o) {
        this.owner.incrementReaction(this.message, this.reaction);
        Activity activity = this.owner.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (this.owner.thread_list_adapter != null) {
                this.owner.thread_list_adapter.notifyDataSetChanged();
            }

        });
    }
}
