/*
 * Finishes a mark-as-important request. It posts the list update to the UI thread and saves the
 * new flag to the local database for the fragment's account and group.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

public class MessageThreadFragment$ImportantToggle$MarkCallback extends Callback {
    public final MessageThreadFragment$ImportantToggle thread;
    public final boolean newImportant;

    public MessageThreadFragment$ImportantToggle$MarkCallback(MessageThreadFragment$ImportantToggle thread, Activity activity, boolean newImportant) {
        super(activity);
        this.thread = thread;
        this.newImportant = newImportant;
    }

    public void ready(Object o) {
        // When the activity is gone or finishing, neither the list nor the database is updated.
        if (this.thread.owner.getActivity() != null && !this.thread.owner.getActivity().isFinishing()) {
            this.thread.owner.getActivity().runOnUiThread(new MessageThreadFragment$ImportantToggle$MarkCallback$UpdateList(this));
            // This database write runs on the callback's thread, right after the list update is
            // posted.
            KApplication.db.setMessageImportant(this.thread.longMid, this.newImportant, this.thread.owner.account_id, this.thread.owner.group_id);
        }

    }
}
