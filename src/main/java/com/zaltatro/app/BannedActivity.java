/*
 * Shows the members and groups returned by session.getBanned as a filterable list and lets the
 * user open or remove an entry. Loading runs on a new thread, and its callback turns the BannArg
 * into BannItems through fillItemsByArg. displayData then builds a fresh BannedAdapter on the UI
 * thread with the current filter text applied. Typing in the filter box replaces the adapter's
 * items with a filtered copy of items. Removing an entry drops it from both lists at once and
 * sends deleteBan on another thread, reloading everything if that request fails.
 */
package com.zaltatro.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltatro.app.api.BannArg;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class BannedActivity extends BaseActivity {
    /**
     * Full unfiltered list of BannItems; adapter.items holds only the subset matching the filter.
     */
    public ArrayList items = new ArrayList();
    public BannedAdapter adapter;
    public ListView lv_banned_list;

    /**
     * A null result empties the list; in both cases the list is redrawn and the progress bar
     * hidden. On error the current list is left as it was.
     */
    public final Callback callback = new Callback(this) {
        @Override
        public void ready(Object data) {
            BannArg arg = (BannArg) data;
            if (arg != null) {
                fillItemsByArg(arg);

            } else
                items = new ArrayList();
            displayData();
            showProgressBar(false);
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            Helper.reportError(e);
            showProgressBar(false);
        }
    };

    /**
     * Skipped once the activity is finishing; a new adapter is built on each load so the text
     * already in the filter box is reapplied to the fresh data.
     */
    private void displayData() {
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new BannedAdapter(BannedActivity.this, items);
                EditText filterBox = (EditText) findViewById(R.id.filter_box);
                if (filterBox != null)
                    adapter.items = filterItems(filterBox.getText());
                if (lv_banned_list != null) {
                    lv_banned_list.setAdapter(adapter);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banned_layout);
        setHeaderTitle(R.string.label_hidden_news);
        setupRefreshButton();
        lv_banned_list = (ListView) findViewById(R.id.lv_banned_list);
        lv_banned_list.setOnItemClickListener(itemClickListener);
        EditText filterBox = (EditText) findViewById(R.id.filter_box);
        filterBox.addTextChangedListener(filterTextWatcher);
        refreshInThread();

    }

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    /**
     * The request and showProgressBar(true) both run on the new background thread.
     */
    public void refreshInThread() {

        new Thread() {
            public void run() {
                showProgressBar(true);
                KApplication.session.getBanned(false, null, callback, BannedActivity.this);
            }
        }.start();
    }

    /**
     * Members become type 0 items and groups type 1; each id is kept even when the database has no
     * user or group for it, leaving that field null. The getMissing calls come before the per-id
     * database lookups.
     */
    public final void fillItemsByArg(BannArg arg) {
        items = new ArrayList();
        if (arg != null) {
            if (arg.members != null) {
                KApplication.getMissingUsers(arg.members);
                for (long id : arg.members) {
                    BannedAdapter.BannItem item = new BannedAdapter.BannItem();
                    item.type = 0;
                    item.id = id;
                    User user = null;
                    if ((user = KApplication.db.fetchUser(id)) != null)
                        item.user = user;
                    items.add(item);
                }
            }
            if (arg.groups != null) {
                KApplication.getMissingGroups(arg.groups);
                for (long id : arg.groups) {
                    BannedAdapter.BannItem item = new BannedAdapter.BannItem();
                    item.type = 1;
                    item.id = id;
                    Group group = null;
                    if ((group = KApplication.db.fetchGroup(id)) != null)
                        item.group = group;
                    items.add(item);
                }
            }
        }
    }

    /**
     * Type 0 items get an "open profile" entry (code 1) and others an "open" entry (code 0); both
     * get delete (code 2). The chosen index is mapped back through menus to its code.
     */
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) {
            // pos indexes adapter.items, the filtered list, not items.
            final BannedAdapter.BannItem item = adapter.items.get(pos);
            final ArrayList menus = new ArrayList();
            if (item.type == 0)
                menus.add(new MenuItemDetails(R.string.label_open_profile, 1));
            else
                menus.add(new MenuItemDetails(R.string.open, 0));
            menus.add(new MenuItemDetails(R.string.delete, 2));
            CharSequence[] items = MenuItemDetails.toArray(menus);
            // The dialog title is the row view's tag, cast to String.
            String name = (String) v.getTag();
            AlertDialog ad = new AlertDialog.Builder(BannedActivity.this)
                    .setTitle(name)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int menu_id = ((MenuItemDetails) menus.get(which)).code;
                            switch (menu_id) {
                                case 1:
                                    Helper.ShowProfile(item.id, BannedActivity.this);
                                    break;
                                case 0:
                                    Helper.showGroup(item.id, BannedActivity.this);
                                    break;
                                case 2:
                                    removeItem(item);
                                    break;


                            }
                        }
                    }).create();
            ad.setCanceledOnTouchOutside(true);
            ad.show();
        }
    };
    /**
     * Success only hides the progress bar, since the item was already removed locally; on failure
     * the whole list reloads, so the entry returns if getBanned still lists it.
     */
    public final Callback delete_callback = new Callback(this) {
        @Override
        public void ready(Object data) {

            showProgressBar(false);
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            Helper.reportError(e);
            refreshInThread();
        }
    };

    /**
     * The item leaves both lists before the request is sent, so the row disappears at once.
     */
    public final void removeItem(BannedAdapter.BannItem item) {
        items.remove(item);
        if (adapter != null) {
            adapter.items.remove(item);
            adapter.notifyDataSetChanged();
        }
        if (item.type == 0)
            deleteInThread(item.id, null);
        else
            deleteInThread(null, item.id);
    }

    /**
     * removeItem passes exactly one non-null id; each non-null id goes into its own one-element
     * list.
     */
    public void deleteInThread(final Long uid, final Long gid) {

        new Thread() {
            public void run() {
                showProgressBar(true);
                ArrayList uids = new ArrayList();
                ArrayList gids = new ArrayList();
                if (uid != null) uids.add(uid);
                if (gid != null) gids.add(gid);
                KApplication.session.deleteBan(uids, gids, delete_callback, BannedActivity.this);
            }
        }.start();
    }

    /**
     * An empty query keeps every item; otherwise matching is a case-insensitive substring test on
     * first name, last name or group name, e.g. "an" matches first name "Anna". An item with
     * neither user nor group is kept only for an empty query.
     */
    public final ArrayList filterItems(CharSequence cs) {
        ArrayList res = new ArrayList();
        // names are lowercased, so the query is lowercased too
        String query = TextUtils.isEmpty(cs) ? "" : cs.toString().toLowerCase();
        for (BannedAdapter.BannItem item : (ArrayList<BannedAdapter.BannItem>) items) {

            if (TextUtils.isEmpty(cs)
                    || (item.user != null && (item.user.first_name.toLowerCase().contains(query) || item.user.last_name.toLowerCase().contains(query)))
                    || (item.group != null && item.group.name.toLowerCase().contains(query)))
                res.add(item);
        }
        return res;
    }

    public final TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Each keystroke refilters from the full items list, so deleting characters brings entries
        // back.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (adapter == null)
                return;
            adapter.items = filterItems(s);
            adapter.notifyDataSetChanged();
        }


    };
}
