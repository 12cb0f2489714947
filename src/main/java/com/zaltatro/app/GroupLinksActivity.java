/*
 * Lists a group's links passed in by intent and lets group admins add, edit and delete them.
 * onCreate reads the group id and links, and enables the long-press menu and add button only when
 * the local database shows the current user administers the group. Add and edit launch
 * EditGroupLinkActivity with request codes 3 and 1; their results update the in-memory list,
 * redisplay it and set this activity's result to the whole list. Delete calls the server on a
 * background thread and removes the link on the UI thread once it succeeds.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.Link;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class GroupLinksActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_members);

        setHeaderTitle(R.string.links);

        // Defaults to 0 when the extra is absent.
        group_id = getIntent().getLongExtra("com.zaltatro.app.group_id", 0);

        links = (ArrayList)getIntent().getSerializableExtra("com.zaltatro.app.links");

        // An absent extra becomes an empty list, so later adds and removals have a list to work
        // on.
        if (links == null) {
            links = new ArrayList();
        }
        lv_list = (ListView) findViewById(R.id.lv_members_list);
        lv_list.setOnItemClickListener(onItemClickListener);

        // The session's id is parsed to a long for the admin check.
        long my_id = Long.parseLong(KApplication.session.getMid());

        if (KApplication.db.isAdminInGroup(my_id, group_id)) {
            lv_list.setOnItemLongClickListener(onItemLongClickListener);

            setupAddButton();

            View btn_add = findViewById(R.id.fl_button_add);
            btn_add.setContentDescription(getString(R.string.new_link));
        }

        displayData();
    }

    public ArrayList<Link> links;
    public ListView lv_list;
    public LinksListAdapter adapter;

    private void displayData() {
        try {
            // The adapter is created on first display; later calls only refresh its data.
            if (adapter == null) {
                adapter = new LinksListAdapter(this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(links);
        } catch (Exception e) {
            Helper.reportError(e);
            displayToast(e.getMessage());
            e.printStackTrace();
        }
    }

    public long group_id;

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {
            Link link = (Link)view.getTag();

            // Rows without a Link tag are ignored.
            if (link == null) {
                return;
            }
            actionsByLinkUrl(link.url);
        }
    };

    public final void actionsByLinkUrl(String url) {
        try {

            Helper.openUrl(url, this);

            Log.i("Kate.GroupLinksActivity", "link url=" + url);

        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView adapterView, View view, final int i, final long l) {
            final Link link = (Link)view.getTag();

            if (link == null) {
                return false;
            }

            // Codes 1 and 2 map to edit and delete whatever the menu order.
            final ArrayList<MenuItemDetails> menuItems = new ArrayList();
            menuItems.add(new MenuItemDetails(R.string.label_edit, 1));
            menuItems.add(new MenuItemDetails(R.string.delete, 2));

            AlertDialog dlg = new AlertDialog.Builder(GroupLinksActivity.this).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int code = menuItems.get(which).code;

                    switch (code) {
                        case 1:
                            showEditActivity(link);

                            break;
                        case 2:
                            onDelete(link);
                            break;
                    }
                }
            }).create();
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
            return true;
        }
    };

    @Override
    public void onAddButton() {
        Intent i = new Intent();
        i.setClass(this, EditGroupLinkActivity.class);
        i.putExtra("com.zaltatro.app.group_id", group_id);
        // Request code 3 marks an add; onActivityResult matches on it.
        startActivityForResult(i, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result without an intent ends handling before either branch.
        if (intent == null) {
            return;
        }

        // Edit result: finds the index of the link with the same id and puts the new object at
        // that position, keeping the order. Example: ids [7, 9, 12] with 9 edited give u = 1, so
        // position 1 is replaced.
        if (requestCode == 1 && resultCode ==  RESULT_OK) {
            Link link = (Link) intent.getSerializableExtra("link");
            if (link != null) {
                int u = 0;
                for(Link l: links) {
                    if (l.id.equals(link.id)) {
                        break;
                    }
                    u++;
                }
                links.remove(u);
                links.add(u, link);
                displayData();

                // The result is reset after each change, so the caller gets the current list.
                setResultOk();
            }
        }

        if (requestCode == 3 && resultCode ==  RESULT_OK) {
            Link link = (Link) intent.getSerializableExtra("link");
            if (link != null) {
                // New links go to the top of the list.
                links.add(0, link);
                displayData();

                setResultOk();
            }
        }

    }

    public final void showEditActivity(Link link) {
        Intent i = new Intent();
        i.setClass(this, EditGroupLinkActivity.class);
        i.putExtra("com.zaltatro.app.group_id", group_id);
        i.putExtra("com.zaltatro.app.link", link);
        startActivityForResult(i, 1);
    }

    public final void onDelete(final Link link) {
        showProgressBar(true);

        // The callback is built here so it can capture the link to remove on success.
        final Callback delete_callback = new Callback(this) {
            @Override
            public void ready(Object result) {
                showProgressBar(false);

                deleteLinkInUiThread(link);
            }

            @Override
            public void error(Throwable error) {
                showProgressBar(false);

                // The progress bar is hidden before the parent handles the error; the list is left
                // unchanged.
                super.error(error);
            }
        };

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Link ids are held as strings and parsed to long for the delete call.
                KApplication.session.deleteGroupLink(group_id, Long.parseLong(link.id), delete_callback, GroupLinksActivity.this);
            }
        });
        t.start();
    }

    public final void deleteLinkInUiThread(final Link link) {
        // Skips the update once the activity is finishing, since the delete result comes from a
        // background request.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deleteLinksItem(link);
            }
        });
    }

    public final void deleteLinksItem(Link item) {
        // Removal relies on Link equality with the object taken from the row tag.
        links.remove(item);
        displayData();

        setResultOk();
    }

    public final void setResultOk() {
        Intent i = new Intent();
        // Returns the whole current list, not only the changed link.
        i.putExtra("links", links);

        setResult(RESULT_OK, i);
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter before the activity is torn down.
        if (lv_list != null) {
            lv_list.setAdapter(null);
        }
        super.onDestroy();
    }
}
