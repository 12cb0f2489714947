package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.api.Newsfeed;
import com.zaltatro.app.session.Callback;

public class SearchActivity$40 extends Callback {
    public final SearchActivity this$0;

    public SearchActivity$40(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.this$0 = searchActivity;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.this$0.state = 2;
    }

    /**
     * Appends a further page to the current SearchedNewsAdapter. If the list holds another adapter
     * or none, the page is dropped, but state still updates.
     */
    public void ready(Object obj) {
        final Newsfeed res = (Newsfeed) obj;
        this.this$0.getMissingUsersFromMentions(res);
        this.this$0.runOnUiThread(new Runnable() {
            public void run() {
                if (!(this$0.lv_search_list == null || this$0.lv_search_list.getAdapter() == null || !(this$0.lv_search_list.getAdapter() instanceof SearchedNewsAdapter))) {
                    ((SearchedNewsAdapter) this$0.lv_search_list.getAdapter()).addData(res);
                }
                this$0.state = res.items.isEmpty() ? 3 : 0;
            }
        });
    }
}
