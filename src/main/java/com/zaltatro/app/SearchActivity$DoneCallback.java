/*
 * Completion callback for SearchActivity: on success it only shows the done toast, and errors keep
 * the base Callback handling.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

public class SearchActivity$DoneCallback extends Callback {
    public final SearchActivity owner;

    public SearchActivity$DoneCallback(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.owner = searchActivity;
    }

    public void ready(Object object) {
        this.owner.displayToast(R.string.done);
    }
}
