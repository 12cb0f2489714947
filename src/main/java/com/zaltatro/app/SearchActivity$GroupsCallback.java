/*
 * Receives the result of a group search for SearchActivity. ready appends the returned list to
 * owner.groups on the UI thread and asks the owner to requery. It then sets owner.state to 3 for
 * an empty list or 0 otherwise, and error sets it to 2. Both paths hide the progress bar.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SearchActivity$GroupsCallback extends Callback {
    public final SearchActivity owner;

    public SearchActivity$GroupsCallback(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.owner = searchActivity;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.owner.state = 2;
        this.owner.showProgressBar(false);
    }

    public void ready(Object obj) {
        final ArrayList groups = (ArrayList) obj;
        this.owner.runOnUiThread(new Runnable() {
            public void run() {
                owner.groups.addAll(groups);
                owner.requeryOnUiThread();
            }
        });
        if (groups.isEmpty()) {
            this.owner.state = 3;
        } else {
            this.owner.state = 0;
        }
        this.owner.showProgressBar(false);
    }
}
