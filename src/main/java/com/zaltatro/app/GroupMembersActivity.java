/*
 * Shows the members of one group in a paged list, fetched through the session on background
 * threads and drawn on the UI thread. A first page is requested at creation and again on refresh,
 * filter change or sort change, and it replaces the list. Scrolling near the end requests the next
 * page, using the current list size as the offset, and appends it. The shared state field gates
 * paging: a scroll starts a load only when state is 0, and that load sets it to 1 until a callback
 * sets 0, 2 or 3. Tapping a member opens the profile, and a long press offers message actions
 * plus, for moderators, ban and removal.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.ScrollPauser;

import java.util.ArrayList;

public class GroupMembersActivity extends BaseActivity {

    /**
     * Group id read from the intent extra and passed to every session call, to the search screen
     * and to the moderator checks.
     */
    public long gid;
    public ListView lv_list;
    public UsersListAdapter adapter;
    /**
     * Number of members asked for per request, for the first page and for every later page.
     */
    public final int user_page_size = 50;
    /**
     * Holds -1 until onCreate sets 0. A value of 0 lets a scroll start a page load and 1 marks a
     * load in progress. A failed request sets 2 and an empty page sets 3, so both stop scroll
     * loading until a first page with members sets 0 again.
     */
    public int state = -1;
    public final ScrollPauser pauser = new ScrollPauser();
    /**
     * Replaced by a first-page result and extended by later pages; its size is the offset of the
     * next page request.
     */
    public ArrayList<User> members = new ArrayList<User>();
    /**
     * Null until the user picks a sort; passed unchanged to every members request, like filter
     * below.
     */
    public String sort = null;
    /**
     * Read once in onCreate and only decides whether the sort menu item is added.
     */
    public boolean is_moder = false;
    public String filter = null;
    public boolean is_event = false;

    /**
     * Handles the first page. A null result keeps the current list, so the new state then depends
     * on what was already shown: a non-empty list gives 0 and an empty one gives 3.
     */
    public final Callback members_callback = new Callback(this) {

        @Override
        public void error(final Throwable ex) {
            super.error(ex);
            state = 2;
            showProgressBar(false);
        }

        @Override
        public void ready(final Object ret) {
            if (GroupMembersActivity.this == null)
                return;
            @SuppressWarnings("unchecked")
            ArrayList<User> users = (ArrayList<User>) ret;
            showProgressBar(false);
            if (users != null)
                members = users;
            if (!members.isEmpty())
                state = 0;
            else
                state = 3;
            displayDataInUI(members);
        }
    };

    /**
     * Creates the adapter lazily on first use and hands it the list. Any exception is reported and
     * shown as a toast instead of propagating. It touches the ListView, so it runs on the UI
     * thread.
     */
    private void displayData(final ArrayList<User> ret) {
        try {
            if (adapter == null) {
                adapter = new UsersListAdapter(GroupMembersActivity.this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(ret);
        } catch (final Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Posts displayData to the UI thread so that callbacks running elsewhere can update the list.
     * Nothing is posted once the activity is finishing.
     */
    private void displayDataInUI(final ArrayList<User> ret) {
        if (this.isFinishing())
            return;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                displayData(ret);
            }
        });
    }

    /**
     * Handles a later page. A null result returns without changing state, so state stays 1 and
     * scrolling starts no further load. Otherwise the page is appended, and an empty page sets
     * state 3, which ends paging.
     */
    public final Callback members_load_more_callback = new Callback(this) {

        @Override
        public void error(final Throwable ex) {
            super.error(ex);
            state = 2;
            showProgressBar(false);
        }

        @Override
        public void ready(final Object ret) {
            if (GroupMembersActivity.this == null || ret == null)
                return;
            @SuppressWarnings("unchecked")
            ArrayList<User> users = (ArrayList<User>) ret;

            members.addAll(users);

            displayDataInUI(members);
            if (!users.isEmpty())
                state = 0;
            else
                state = 3;
            showProgressBar(false);
        }
    };

    /**
     * Requests the page after what is already loaded: with 100 members the offset is 100, and up
     * to 50 more are asked for.
     */
    private void loadMore() {
        new Thread() {

            @Override
            public void run() {
                if (KApplication.session == null)
                    return;
                int offset = members.size();
                KApplication.session.getGroupsMembers(gid, user_page_size,
                        offset, sort, filter, "photo_100,online",
                        members_load_more_callback, GroupMembersActivity.this);
            }
        }.start();
    }

    /**
     * Position 1 selects friends, 2 selects unsure, and any other position clears the filter and
     * restores the default title. filter only ever holds null or these literals, which Java
     * interns, so choosing the same option again compares equal and nothing reloads.
     */
    public final void changeFilter(final int filter_pos) {
        int caption_res_id = R.string.title_group_members;
        String filter_ = null;
        switch (filter_pos) {
            case 1:
                caption_res_id = R.string.label_menu_friends;
                filter_ = "friends";
                break;
            case 2:
                caption_res_id = R.string.label_unsure_members;
                filter_ = "unsure";
                break;

            default:
                break;
        }
        if (filter != filter_) {
            filter = filter_;
            // Showing the cleared list first means the old filter's members are not visible while
            // the new first page loads.
            members.clear();
            displayData(members);
            setHeaderTitle(caption_res_id);
            refreshInThread();
        }
    }

    /**
     * Takes the sort value at the same index from a parallel string array and ignores an index
     * past its end. The current members stay on screen until the first page with the new sort
     * replaces them.
     */
    public final void changeSort(final int which_item) {
        String[] values = getResources().getStringArray(R.array.members_sort_value);
        if (which_item < values.length) {
            sort = values[which_item];
            refreshInThread();
        }
    }

    /**
     * The sort item has id 1, and Menu.FIRST + 70 is the filter id; onOptionsItemSelected matches
     * both.
     */
    @Override
    public boolean fillMenuItems(Menu menu) {
        if (is_moder)
            menu.add(Menu.NONE, 1, 1004, R.string.label_sort_by);
        menu.add(Menu.NONE, Menu.FIRST + 70, 7005, R.string.menu_filter);
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members);
        setHeaderTitle(R.string.title_group_members);
        setupSearchButton();
        setupRefreshButton();

        gid = getIntent().getLongExtra("com.zaltatro.app.gid", 0);
        if (gid == 0) {
            finish();
        }
        is_event = getIntent().getBooleanExtra("com.zaltatro.app.is_event", false);

        // Parses the session's member id to check moderator rights in the local database.
        long uid = Long.parseLong(KApplication.session.getMid());
        is_moder = KApplication.db.isModerInGroup(uid, gid);

        setupMenuButton();

        lv_list = (ListView) findViewById(R.id.lv_members_list);
        lv_list.setOnScrollListener(scrollListener);
        lv_list.setOnItemClickListener(onItemClickListener);
        lv_list.setOnItemLongClickListener(onItemLongClickListener);

        // The request runs on its own thread, and state becomes 0 right away, so scrolling may
        // start loading as soon as rows appear.
        this.refreshInThread();
        this.state = 0;
    }

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView parent, final View viewClicked, int position,
                                final long id) {
            // The User comes from the row view's tag, and rows without one are ignored. The user
            // is stored locally before the profile opens.
            User user = (User) viewClicked.getTag();
            if (user != null) {
                KApplication.db.createOrUpdateUser(user, false);
                Helper.ShowProfile(String.valueOf(user.uid), GroupMembersActivity.this);
            }
        }
    };

    /**
     * Builds the action list on each press and checks moderator rights in the database at that
     * moment rather than reading is_moder. The dialog position is mapped back through menuItems to
     * a code, so the codes stay right whether or not the moderator entries are present.
     */
    public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(final AdapterView parent, View view,
                                       int index, final long id) {
            final User user = (User) view.getTag();
            if (user == null)
                return false;
            KApplication.db.createOrUpdateUser(user, false);
            final String user_id = String.valueOf(user.uid);
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
            menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));

            long acc_id = Long.parseLong(KApplication.session.getMid());
            if (KApplication.db.isModerInGroup(acc_id, gid)) {
                menuItems.add(new MenuItemDetails(R.string.label_user_to_ban, 3));
                menuItems.add(new MenuItemDetails(R.string.remove_from_community,
                        4));
            }
            Dialog dialog = new AlertDialog.Builder(Helper.getBaseActivity(GroupMembersActivity.this))
                    .setItems(MenuItemDetails.toArray(menuItems),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    final int which) {
                                    int item_code = menuItems.get(
                                            which).code;
                                    switch (item_code) {
                                        case 1:
                                            Helper.showMessages(
                                                    Long.parseLong(user_id),
                                                    GroupMembersActivity.this);
                                            break;
                                        case 2:
                                            ProfileFragment.showNewMessage(
                                                    user_id,
                                                    GroupMembersActivity.this);
                                            break;
                                        case 3:
                                            Helper.showGroupBlockActivity(
                                                    gid,
                                                    Long.parseLong(user_id),
                                                    GroupMembersActivity.this);
                                            break;
                                        case 4:
                                            removeUserFromGroup(gid,
                                                    Long.parseLong(user_id));
                                            break;
                                    }
                                }
                            }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };

    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        public void onScroll(final AbsListView view,
                             final int firstVisibleItem, final int visibleItemCount,
                             final int totalItemCount) {
            if (totalItemCount == 0)
                return;

            // start loading the next page when close to the end of the list
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount
                    - 2;

            // For example, with 50 rows, first visible 40 and 8 visible, 48 >= 48, so a load
            // starts. Setting state to 1 before the thread starts keeps later scroll events from
            // starting a second request.
            if (loadMore && state == 0) {
                Log.i("Kate.GroupMembersActivi", "Loading more");
                state = 1;
                loadMore();
                showProgressBar(true);
            }
        }

        public void onScrollStateChanged(final AbsListView view,
                                         final int scrollState) {
            // Forwards each scroll state change to the shared pauser.
            pauser.scrollStateChanged(scrollState);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.fillMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The filter item consumes the event, while the sort item falls through to the base
            // class after showing its dialog.
            case Menu.FIRST + 70:
                showFilterDialog();
                return true;
            case 1:
                showSortDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSearchButton() {
        // Opens user search limited to this group's members.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("com.zaltatro.app.search_user", true);
        intent.putExtra("com.zaltatro.app.members_for_group", gid);
        startActivity(intent);
    }

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    /**
     * Always asks for offset 0, so members_callback replaces the list; that callback also hides
     * the progress bar.
     */
    public void refreshInThread() {
        showProgressBar(true);
        new Thread() {

            @Override
            public void run() {
                Session session = KApplication.session;
                if (session == null)
                    return;
                session.getGroupsMembers(gid, user_page_size, 0, sort, filter,
                        "photo_100,online", members_callback,
                        GroupMembersActivity.this);
            }
        }.start();
    }

    public final void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_filter);
        int array_res_id = R.array.group_members_filter;
        // Events show a separate filter list, but its positions still go through changeFilter, so
        // positions 1 and 2 map to the same filter values.
        if (is_event) {
            array_res_id = R.array.group_members_filter2;
        }
        builder.setItems(array_res_id, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                changeFilter(which);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public final void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_sort_by);
        builder.setItems(R.array.members_sort, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                changeSort(which);
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Removes the first member with the given id and redraws the list; an id not in the list
     * changes nothing.
     */
    public final void removeMemberInUI(final long uid) {
        User user = null;
        for (User item : members) {
            if (item.uid == uid) {
                user = item;
                break;
            }
        }
        if (user != null) {
            members.remove(user);
            displayDataInUI(members);
        }
    }

    public void removeUserFromGroup(final long group_id, final long user_id) {
        // Treats the result as a Boolean success flag; only true removes the member from the list.
        final Callback remove_user_callback = new Callback(this) {
            @Override
            public void ready(final Object ret) {
                if ((Boolean) ret)
                    removeMemberInUI(user_id);
            }
        };
        showProgressBar(true);
        new Thread() {

            @Override
            public void run() {
                Session session = KApplication.session;
                if (session == null)
                    return;
                session.removeUserFromGroup(group_id, user_id,
                        remove_user_callback, GroupMembersActivity.this);
                // Hides the progress bar once the session call has returned on this thread.
                showProgressBar(false);
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter from the list before the base class destroys the activity.
        lv_list.setAdapter(null);
        super.onDestroy();
    }
}
