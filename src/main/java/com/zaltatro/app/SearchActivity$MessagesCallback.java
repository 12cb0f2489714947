/*
 * Handles a message search result for SearchActivity, where the result is an array whose first
 * element is the message list. ready collects each message's uid for KApplication.getMissingUsers,
 * then passes the list to removeMessagesFromHiddenUsers. It appends the list to
 * owner.searched_messages on the UI thread and requeries. State becomes 3 if the list is empty
 * after that call, 0 otherwise, and 2 on error.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.api.Message;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SearchActivity$MessagesCallback extends Callback {
    public final SearchActivity owner;

    public SearchActivity$MessagesCallback(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.owner = searchActivity;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.owner.state = 2;
        this.owner.showProgressBar(false);
    }

    public void ready(Object obj) {
        Object[] result = (Object[]) obj;
        final ArrayList<Message> messages = (ArrayList) result[0];
        // Uids are gathered before the hidden-user step, so they cover every returned message.
        ArrayList<Long> uids = new ArrayList();
        int l = messages.size();
        int i = 0;
        while (i < l) {
            uids.add(Long.valueOf(messages.get(i).uid));
            i++;
        }
        KApplication.getMissingUsers(uids);
        // The list must exist before the UI-thread runnable below calls addAll on it.
        if (this.owner.searched_messages == null) {
            this.owner.searched_messages = new ArrayList();
        }
        this.owner.removeMessagesFromHiddenUsers(messages);
        this.owner.runOnUiThread(new Runnable() {
            public void run() {
                owner.searched_messages.addAll(messages);
                owner.requeryOnUiThread();
            }
        });
        if (messages.isEmpty()) {
            this.owner.state = 3;
        } else {
            this.owner.state = 0;
        }
        this.owner.showProgressBar(false);
    }
}
