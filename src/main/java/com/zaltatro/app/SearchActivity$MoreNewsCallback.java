package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.api.Newsfeed;
import com.zaltatro.app.session.Callback;

public class SearchActivity$MoreNewsCallback extends Callback {
    public final SearchActivity owner;

    public SearchActivity$MoreNewsCallback(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.owner = searchActivity;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.owner.state = 2;
    }

    /**
     * Appends a further page to the current SearchedNewsAdapter. If the list holds another adapter
     * or none, the page is dropped, but state still updates.
     */
    public void ready(Object obj) {
        final Newsfeed res = (Newsfeed) obj;
        this.owner.getMissingUsersFromMentions(res);
        this.owner.runOnUiThread(new Runnable() {
            public void run() {
                if (!(owner.lv_search_list == null || owner.lv_search_list.getAdapter() == null || !(owner.lv_search_list.getAdapter() instanceof SearchedNewsAdapter))) {
                    ((SearchedNewsAdapter) owner.lv_search_list.getAdapter()).addData(res);
                }
                owner.state = res.items.isEmpty() ? 3 : 0;
            }
        });
    }
}
