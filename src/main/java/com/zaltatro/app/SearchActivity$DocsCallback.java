/*
 * Receives the result of a document search for SearchActivity. ready appends the returned list to
 * owner.docs on the UI thread and asks the owner to requery. It then sets owner.state to 3 for an
 * empty list or 0 otherwise, and error sets it to 2. Both paths hide the progress bar.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SearchActivity$DocsCallback extends Callback {
    public final SearchActivity owner;

    public SearchActivity$DocsCallback(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.owner = searchActivity;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.owner.state = 2;
        this.owner.showProgressBar(false);
    }

    public void ready(Object object) {
        final ArrayList docs = (ArrayList) object;
        this.owner.runOnUiThread(new Runnable() {
            public void run() {
                owner.docs.addAll(docs);
                owner.requeryOnUiThread();
            }
        });
        // The state is set at once on the calling thread, while the append runs later on the UI
        // thread.
        if (docs.isEmpty()) {
            this.owner.state = 3;
        } else {
            this.owner.state = 0;
        }
        this.owner.showProgressBar(false);
    }
}
