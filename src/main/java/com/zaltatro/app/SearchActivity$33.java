package com.zaltatro.app;

public class SearchActivity$33 extends Thread {
    public final SearchActivity this$0;
    public final String val$query;

    public SearchActivity$33(SearchActivity searchActivity, String str) {
        this.this$0 = searchActivity;
        this.val$query = str;
    }

    /**
     * Runs the dialog search off the UI thread. The callback discards results if last_query has
     * changed by then.
     */
    public void run() {
        this.this$0.showProgressBar(true);
        SearchActivity$33$1 callback = new SearchActivity$33$1(this, this.this$0);
        KApplication.session.searchDialogs(this.val$query, "photo_100,online", null, callback, this.this$0);
    }
}
