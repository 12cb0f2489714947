/*
 * Starts a new GroupTokenLoader thread on each click of the group token view, handing over this
 * activity.
 */
package com.zaltatro.app;

import android.view.View;

class GroupTokenClickListener implements View.OnClickListener {

    public final GroupActivity activity;

    public GroupTokenClickListener(GroupActivity activ) {
        activity = activ;
    }

    @Override
    public void onClick(View view) {
        new GroupTokenLoader(this).start();
    }

}
