/*
 * Shows the user's pending group invitations in a list and opens a group when its row is tapped.
 * onCreate builds the list with a GroupsInvitesAdapter and starts a worker thread that passes
 * callback to session.getGroupsInvites. The callback asks KApplication for the inviting users and
 * hands the list to the UI thread, where displayData appends it to the adapter. onDestroy releases
 * the adapter and sets it to null, so displayData checks it before use.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class GroupsInvitesActivity extends BaseActivity
{
    /**
     * May run off the UI thread, so row changes go through requeryOnUiThread; the progress bar is
     * hidden on both success and error.
     */
    public final Callback callback = new Callback(this){

        @Override
        public void error(Throwable e) {
            super.error(e);
            GroupsInvitesActivity.this.showProgressBar(false);
        }

        @Override
        public void ready(Object result) {

            ArrayList data = (ArrayList) result;
            // Collects every positive invited_by id and passes them to
            // KApplication.getMissingUsers; the adapter later reads these inviters with
            // db.fetchUser to label each row.
            if (data != null && !data.isEmpty()) {

                ArrayList ids = new ArrayList();
                for(Object o : data) {
                    Group g = (Group) o;
                    if (g.invited_by!=null&&g.invited_by>0) ids.add(g.invited_by);
                }
                KApplication.getMissingUsers(ids);
            }

            // A null or empty result still reaches displayData, where addData's guard leaves the
            // adapter unchanged.
            requeryOnUiThread(data);
            GroupsInvitesActivity.this.showProgressBar(false);
        }

    };
    public GroupsInvitesAdapter adapter;
    public final OnItemClickListener onItemClickListener = new OnItemClickListener()
    {
        public void onItemClick(AdapterView adapterView, View view, int i, long l)
        {
            // The adapter tags each row view with its Group, so the tapped group is read from the
            // view rather than looked up by position.
            Group g=(Group)view.getTag();
            if (g!=null) {
                // Stores the group in the local database before GroupActivity starts, because only
                // the gid is passed in the group_id extra.
                KApplication.db.createOrUpdateGroup(g, false);
                Intent intent=new Intent();
                intent.setClass(GroupsInvitesActivity.this, GroupActivity.class);
                intent.putExtra("com.zaltatro.app.group_id", g.gid);
                startActivity(intent);
            }
        }

    };

    public GroupsInvitesActivity()
    {
    }

    private void displayData(ArrayList favs)
    {
        if (adapter!=null) adapter.addData(favs);
    }

    private void refreshInThread()
    {
        (new Thread() {

            // Both showProgressBar and the request run on this worker thread, so onCreate returns
            // without waiting for the request.
            public void run()
            {
                showProgressBar(true);
                KApplication.session.getGroupsInvites(null, null, callback, GroupsInvitesActivity.this);
            }

        }).start();
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Without a session no request can be made, so the screen closes before any layout is set.
        if (KApplication.session==null) {
            finish();
            return;
        }
        setContentView(R.layout.groups_invites_activity);
        setHeaderTitle(R.string.title_groups_invites);
        ListView listView=(ListView)findViewById(R.id.lv_groups);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter=new GroupsInvitesAdapter(this));
        refreshInThread();
        setButtonsBg();
    }

    public void onDestroy()
    {
        if (adapter!=null) {

            adapter.Destroy();
            adapter=null;
        }
        super.onDestroy();
    }

    public final void requeryOnUiThread(final ArrayList data)
    {
        // A finishing activity posts nothing; onDestroy can still null the adapter before the
        // runnable runs, which displayData tolerates.
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {

            public void run()
            {
                // Errors while adding rows are printed and reported instead of propagating on the
                // UI thread.
                try
                {
                    displayData(data);
                }
                catch (Throwable Ex)
                {
                    Ex.printStackTrace();
                    Helper.reportError(Ex);
                }
            }

        });
    }



}
