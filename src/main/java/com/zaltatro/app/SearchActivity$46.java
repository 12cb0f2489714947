package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SearchActivity$46 extends Callback {
    public final SearchActivity this$0;

    public SearchActivity$46(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.this$0 = searchActivity;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.this$0.state = 2;
        this.this$0.showProgressBar(false);
    }

    /**
     * Appends found docs on the UI thread. No offset is advanced here.
     */
    public void ready(Object object) {
        final ArrayList docs = (ArrayList) object;
        this.this$0.runOnUiThread(new Runnable() {
            public void run() {
                this$0.docs.addAll(docs);
                this$0.requeryOnUiThread();
            }
        });
        // State is set before the queued append runs: 3 for an empty page, 0 otherwise.
        if (docs.isEmpty()) {
            this.this$0.state = 3;
        } else {
            this.this$0.state = 0;
        }
        this.this$0.showProgressBar(false);
    }
}
