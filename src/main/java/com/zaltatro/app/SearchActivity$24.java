package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SearchActivity$24 extends Callback {
    public final SearchActivity this$0;

    public SearchActivity$24(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.this$0 = searchActivity;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.this$0.state = 2;
        this.this$0.showProgressBar(false);
    }

    /**
     * Unlike the user search, no offset is advanced, so each call appends whatever the session
     * returns.
     */
    public void ready(Object obj) {
        final ArrayList groups = (ArrayList) obj;
        this.this$0.runOnUiThread(new Runnable() {
            public void run() {
                this$0.groups.addAll(groups);
                this$0.requeryOnUiThread();
            }
        });
        // State is 3 for an empty result and 0 otherwise. It is set before the queued UI-thread
        // append has run.
        if (groups.isEmpty()) {
            this.this$0.state = 3;
        } else {
            this.this$0.state = 0;
        }
        this.this$0.showProgressBar(false);
    }
}
