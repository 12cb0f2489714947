/*
 * Shows a news search result in SearchActivity. ready asks the owner for users mentioned in the
 * feed, then on the UI thread installs a SearchedNewsAdapter when the list view exists. It sets
 * state to 3 for no items or 0 otherwise, and error sets it to 2.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.api.Newsfeed;
import com.zaltatro.app.session.Callback;

public class SearchActivity$NewsCallback extends Callback {
    public final SearchActivity owner;

    public SearchActivity$NewsCallback(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.owner = searchActivity;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.owner.state = 2;
    }

    public void ready(Object obj) {
        final Newsfeed res = (Newsfeed) obj;
        this.owner.getMissingUsersFromMentions(res);
        this.owner.runOnUiThread(new Runnable() {
            public void run() {
                if (owner.lv_search_list != null) {
                    owner.lv_search_list.setAdapter(new SearchedNewsAdapter(owner, res));
                }
                owner.state = res.items.isEmpty() ? 3 : 0;
            }
        });
    }
}
