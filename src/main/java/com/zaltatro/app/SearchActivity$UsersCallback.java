/*
 * Receives a page of user search results for SearchActivity. ready advances owner.offset by
 * user_page_size, appends the users to owner.users on the UI thread and requeries. It sets state
 * to 3 for an empty page or 0 otherwise, and error sets it to 2. Both paths hide the progress bar.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SearchActivity$UsersCallback extends Callback {
    public final SearchActivity owner;

    public SearchActivity$UsersCallback(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.owner = searchActivity;
    }

    public void error(Throwable ex) {
        super.error(ex);
        this.owner.state = 2;
        this.owner.showProgressBar(false);
    }

    public void ready(Object obj) {
        final ArrayList users = (ArrayList) obj;
        // The offset advances by a full page size even when the page came back short or empty.
        this.owner.offset += this.owner.user_page_size;
        this.owner.runOnUiThread(new Runnable() {
            public void run() {
                owner.users.addAll(users);
                owner.requeryOnUiThread();
            }
        });
        if (users.isEmpty()) {
            this.owner.state = 3;
        } else {
            this.owner.state = 0;
        }
        this.owner.showProgressBar(false);
    }
}
