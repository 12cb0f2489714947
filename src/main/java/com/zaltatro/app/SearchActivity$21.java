package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SearchActivity$21 extends Callback {
    public final SearchActivity this$0;

    public SearchActivity$21(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.this$0 = searchActivity;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.this$0.state = 2;
        this.this$0.showProgressBar(false);
    }

    /**
     * Appends one page of users and advances the offset. Sets state 3 for an empty page, 0
     * otherwise, and error sets 2.
     */
    public void ready(Object obj) {
        final ArrayList users = (ArrayList) obj;
        SearchActivity searchActivity = this.this$0;
        // The offset grows by a full page size even when fewer users came back, so the next
        // request starts after this page.
        searchActivity.offset += this.this$0.user_page_size;
        this.this$0.runOnUiThread(new Runnable() {
            public void run() {
                this$0.users.addAll(users);
                this$0.requeryOnUiThread();
            }
        });
        if (users.isEmpty()) {
            this.this$0.state = 3;
        } else {
            this.this$0.state = 0;
        }
        this.this$0.showProgressBar(false);
    }
}
