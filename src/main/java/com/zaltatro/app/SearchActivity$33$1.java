package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SearchActivity$33$1 extends Callback {
    public final SearchActivity$33 this$1;

    public SearchActivity$33$1(SearchActivity$33 thread, Activity activity) {
        super(activity);
        this.this$1 = thread;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.this$1.this$0.state = 2;
        this.this$1.this$0.showProgressBar(false);
    }

    public void ready(Object object) {
        // Results for a query other than last_query are dropped, and state and the progress bar
        // are then left untouched.
        if (this.this$1.val$query.equals(this.this$1.this$0.last_query)) {
            final ArrayList dialogs = (ArrayList) object;
            this.this$1.this$0.runOnUiThread(new Runnable() {
                public void run() {
                    this$1.this$0.modifySearchDialogsItems(dialogs);
                }
            });
            // State becomes 3 even when dialogs were found.
            this.this$1.this$0.state = 3;
            this.this$1.this$0.showProgressBar(false);
        }
    }
}
