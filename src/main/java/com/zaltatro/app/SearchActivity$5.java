package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

public class SearchActivity$5 extends Callback {
    public final SearchActivity this$0;

    public SearchActivity$5(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.this$0 = searchActivity;
    }

    /**
     * Only confirms success with a toast. Errors go to Callback's default handling.
     */
    public void ready(Object object) {
        this.this$0.displayToast(R.string.done);
    }
}
