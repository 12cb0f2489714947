package com.zaltatro.app;

public class SearchActivity$DialogsSearch extends Thread {
    public final SearchActivity owner;
    public final String query;

    public SearchActivity$DialogsSearch(SearchActivity searchActivity, String query) {
        this.owner = searchActivity;
        this.query = query;
    }

    /**
     * Runs the dialog search off the UI thread. The callback discards results if last_query has
     * changed by then.
     */
    public void run() {
        this.owner.showProgressBar(true);
        SearchActivity$DialogsSearch$DialogsCallback callback = new SearchActivity$DialogsSearch$DialogsCallback(this, this.owner);
        KApplication.session.searchDialogs(this.query, "photo_100,online", null, callback, this.owner);
    }
}
