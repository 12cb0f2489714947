package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.api.Newsfeed;
import com.zaltatro.app.session.Callback;

public class SearchActivity$39 extends Callback {
    public final SearchActivity this$0;

    public SearchActivity$39(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.this$0 = searchActivity;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.this$0.state = 2;
    }

    /**
     * Replaces the list adapter with a fresh SearchedNewsAdapter. Neither this nor error hides the
     * progress bar.
     */
    public void ready(Object obj) {
        final Newsfeed res = (Newsfeed) obj;
        this.this$0.getMissingUsersFromMentions(res);
        this.this$0.runOnUiThread(new Runnable() {
            public void run() {
                if (this$0.lv_search_list != null) {
                    this$0.lv_search_list.setAdapter(new SearchedNewsAdapter(this$0, res));
                }
                // State is set on the UI thread, after the adapter swap: 3 for no items, 0
                // otherwise.
                this$0.state = res.items.isEmpty() ? 3 : 0;
            }
        });
    }
}
