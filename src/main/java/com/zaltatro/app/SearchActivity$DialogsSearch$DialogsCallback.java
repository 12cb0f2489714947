package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SearchActivity$DialogsSearch$DialogsCallback extends Callback {
    public final SearchActivity$DialogsSearch thread;

    public SearchActivity$DialogsSearch$DialogsCallback(SearchActivity$DialogsSearch thread, Activity activity) {
        super(activity);
        this.thread = thread;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.thread.owner.state = 2;
        this.thread.owner.showProgressBar(false);
    }

    public void ready(Object object) {
        // Results for a query other than last_query are dropped, and state and the progress bar
        // are then left untouched.
        if (this.thread.query.equals(this.thread.owner.last_query)) {
            final ArrayList dialogs = (ArrayList) object;
            this.thread.owner.runOnUiThread(new Runnable() {
                public void run() {
                    thread.owner.modifySearchDialogsItems(dialogs);
                }
            });
            // State becomes 3 even when dialogs were found.
            this.thread.owner.state = 3;
            this.thread.owner.showProgressBar(false);
        }
    }
}
