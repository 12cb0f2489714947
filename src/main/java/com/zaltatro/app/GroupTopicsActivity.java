/*
 * Lists the topics of one group from a local database cursor and keeps that cache in step with the
 * server through the session. Network calls run on new threads and report to Callback objects.
 * Those callbacks write the result into the database and then requery the current cursor on the UI
 * thread, so the list re-binds. The integer state gates paging: a first page is fetched on create
 * or refresh, and scrolling near the end fetches the next page from offset only while state is 0.
 * A long press opens a menu whose entries depend on the user's rights, and each entry runs one
 * server action followed by the same database-then-requery step.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zaltatro.app.api.GroupTopic;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;

import java.util.ArrayList;

public class GroupTopicsActivity extends BaseActivity {

    /**
     * Current list cursor, replaced by each filter query; refreshOnUiThread requeries whichever
     * cursor is current, so a filtered list stays filtered after updates.
     */
    public Cursor cursor;
    public long group_id;
    public ListView list;
    public ImageButton btn_clear;
    public final int page_size = 40;
    /**
     * Paging state as the code uses it: -1 before any request, 1 while a request is in flight, 0
     * when more pages may follow, 2 after an error, 3 when there is no more; only 0 lets scrolling
     * load more.
     */
    public int state = -1;
    /**
     * Number of topics already fetched from the server and the offset of the next page; callback
     * resets it to the first page's size and load_more_callback adds to it.
     */
    public int offset = 0;

    /**
     * Builds the adapter from the cached topics with an empty filter, so stored data shows before
     * any network reply; a failure is reported and shown as a toast instead of ending onCreate
     * with an exception.
     */
    private void displayData() {
        try {
            long start = System.nanoTime();
            cursor = KApplication.db.fetchGroupTopics(group_id, "");
            Helper.reportDbReadDuration(start, "gta_fetchGroupTopics", cursor);
            // Handing the cursor to the activity ties its deactivation, requery and closing to the
            // activity's lifecycle.
            startManagingCursor(cursor);
            CursorAdapter adapter = new GroupTopicsAdapter(this, cursor);

            adapter.setFilterQueryProvider(new FilterQueryProvider() {

                public Cursor runQuery(CharSequence constraint) {
                    // Each filter pass replaces the shared cursor field, so the old cursor is
                    // released from lifecycle management before the new one is registered.
                    stopManagingCursor(cursor);
                    cursor = KApplication.db.fetchGroupTopics(group_id, constraint.toString());
                    startManagingCursor(cursor);
                    return cursor;
                }

            });

            list.setAdapter(adapter);
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Wires the list, the filter box and the clear button before reading the group id, then shows
     * cached topics and starts the first network fetch.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_topics);
        setHeaderTitle(R.string.title_wall_topic);
        setupMenuButton();
        setupRefreshButton();

        list = (ListView) findViewById(R.id.lv_topics);

        list.setOnScrollListener(scrollListener);
        list.setOnItemClickListener(onItemClickListener);
        list.setOnItemLongClickListener(long_listener);

        EditText filter = (EditText) findViewById(R.id.filter_box);
        filter.addTextChangedListener(filterTextWatcher);
        btn_clear = (ImageButton) findViewById(R.id.clear);
        // Clearing the text fires filterTextWatcher with an empty string, which resets the filter
        // and hides this button.
        btn_clear.setOnClickListener((View v) -> {
            filter.setText("");
        });

        String gid = getIntent().getStringExtra("com.zaltatro.app.gid");

        // The group id arrives as a decimal string extra; without one there is nothing to show, so
        // the activity closes.
        if (gid == null || gid.isEmpty()) {
            finish();
            return;
        }

        this.group_id = Long.parseLong(gid);

        this.displayData();
        this.getGroupTopics();
    }

    /**
     * Fetches the first page (offset 0, page_size topics) on a new thread; callback then replaces
     * the group's cached topics with it.
     */
    public final void getGroupTopics() {
        new Thread() {

            public void run() {

                // Setting state to 1 before the request keeps the scroll listener from starting a
                // parallel loadMore while this page is pending.
                state = 1;
                showProgressBar(true);
                KApplication.session.getGroupTopics(group_id, null, 0, page_size, 0, callback, GroupTopicsActivity.this);
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.create_topic) {
            ShowNewTopicActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        getMenuInflater().inflate(R.menu.topics_menu, menu);
        return true;
    }

    @Override
    public void onRefreshButton() {
        getGroupTopics();
    }

    public final void ShowNewTopicActivity() {
        Intent intent = new Intent();
        intent.setClass(this, NewGroupTopicActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", group_id);
        startActivity(intent);
    }

    /**
     * Handles the first page. Example with page_size 40: 40 topics give offset 40 and state 0, so
     * scrolling may load more; 25 topics give offset 25 and state 3, so paging stops.
     */
    public final Callback callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            ArrayList<GroupTopic> topics = (ArrayList<GroupTopic>) result;

            // The group's cached topics are deleted before the page is stored, so the cache then
            // holds only this page and an empty reply leaves the list empty.
            KApplication.db.deleteGroupTopics(group_id);

            if (topics != null && !topics.isEmpty()) {
                offset = topics.size();
                state = (topics.size() < page_size) ? 3 : 0;
                KApplication.db.createCroupTopics(topics);
                refreshOnUiThread();
                // The list is requeried once so the topics show at once, and again after getUsers
                // so rows bound afterwards can show any user records that call stored.
                getUsers(topics);
                refreshOnUiThread();
            } else {
                state = 3;
                refreshOnUiThread();
            }

            showProgressBar(false);
        }

        @Override
        public void error(Throwable result) {
            super.error(result);
            showProgressBar(false);
            // State 2 stops scroll paging; the refresh button, through getGroupTopics, is what
            // fetches again.
            state = 2;
        }
    };

    /**
     * Collects the updated_by id of each topic, duplicates included, and passes them to
     * KApplication.getMissingUsers; the adapter looks these users up in the database to label each
     * row.
     */
    private void getUsers(ArrayList<GroupTopic> topics) {
        ArrayList<Long> ids = new ArrayList<>();

        for (GroupTopic t : topics)
            ids.add(t.updated_by);

        KApplication.getMissingUsers(ids);
    }

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The row's plain tag holds the topic id set by GroupTopicsAdapter.bindView.
            Long tid = (Long) view.getTag();
            Helper.ShowComments(4, tid, group_id, GroupTopicsActivity.this);
        }
    };

    /**
     * Reads the values bindView stored as keyed tags on the row and opens the context menu; the
     * press is consumed even when the row has no id tag.
     */
    public final AdapterView.OnItemLongClickListener long_listener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
            Long tid = (Long) v.getTag();

            if (tid != null) {
                // The R.id values serve only as tag keys: created_by is stored as a long, and
                // closed and fixed as ints where 1 means set.
                long created_by = (long) v.getTag(R.id.create_topic);
                boolean closed = 1 == (int) v.getTag(R.id.close);
                boolean fixed = 1 == (int) v.getTag(R.id.topic);
                displayContextMenu(tid, created_by, closed, fixed);
            }

            return true;
        }
    };

    /**
     * Only the yes button calls removeGroupTopic; no just closes the dialog.
     */
    public final void confirmRemoveGroupTopic(long topic_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeGroupTopic(topic_id);
                    }
                }).setNegativeButton(R.string.no, null);

        builder.create().show();
    }

    /**
     * Builds the menu from the user's rights in this group, each check being a database query; any
     * exception, such as a session id that does not parse as a long, is reported and no menu
     * opens.
     */
    public final void displayContextMenu(long topic_id, long created_by, boolean closed, boolean fixed) {
        try {
            final ArrayList<MenuItemDetails> menus = new ArrayList<>();
            menus.add(new MenuItemDetails(R.string.label_copy_video_link, 2));

            long my_id = Long.parseLong(KApplication.session.getMid());

            // Rename goes to the topic's creator or a group admin or editor, the pin and close
            // toggles only to admins or editors, and delete to the creator or a moderator.
            if (my_id == created_by || KApplication.db.isAdminOrEditorInGroup(my_id, this.group_id)) {
                menus.add(new MenuItemDetails(R.string.rename, 4));
            }

            if (KApplication.db.isAdminOrEditorInGroup(my_id, this.group_id)) {
                // Each toggle offers the opposite of the current flag: a pinned topic gets unpin
                // (code 8) and a closed one gets reopen (code 6).
                if (fixed)
                    menus.add(new MenuItemDetails(R.string.label_unpin_post, 8));
                else
                    menus.add(new MenuItemDetails(R.string.label_pin_post, 7));

                if (closed)
                    menus.add(new MenuItemDetails(R.string.make_open, 6));
                else
                    menus.add(new MenuItemDetails(R.string.make_close, 5));

            }

            if (my_id == created_by || KApplication.db.isModerInGroup(my_id, this.group_id)) {
                menus.add(new MenuItemDetails(R.string.delete, 1));
            }

            menus.add(new MenuItemDetails(R.string.open_last_page, 3));

            // Entries are added conditionally, so a position does not map to a fixed action and
            // the click looks up the entry's code. Example: a creator without group rights sees
            // copy, rename, delete, last page, so position 2 holds code 1 and asks to confirm the
            // delete.
            Dialog dialog = new AlertDialog.Builder(this).setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (menus.get(whichButton).code) {
                        case 1:
                            confirmRemoveGroupTopic(topic_id);
                            break;
                        case 2:
                            copyGroupTopicLink(topic_id);
                            break;
                        case 3:
                            Helper.ShowComments(4, topic_id, group_id, true, GroupTopicsActivity.this);
                            break;
                        case 4:
                            showEditTitleDialog(topic_id);
                            break;
                        case 5:
                            closeAndOpenTopic(topic_id, false);
                            break;
                        case 6:
                            closeAndOpenTopic(topic_id, true);
                            break;
                        case 7:
                            fixUnfixTopic(topic_id, true);
                            break;
                        case 8:
                            fixUnfixTopic(topic_id, false);
                            break;
                    }
                }
            }).create();

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    public final void copyGroupTopicLink(long topic_id) {
        Helper.copyGroupTopicLink(topic_id, this.group_id, this);
    }

    /**
     * Uses the add_friend layout's text field as a title editor, prefilled with the cached title
     * and the caret at its end; OK sends the text as typed to editTopicTitle.
     */
    public final void showEditTitleDialog(long topic_id) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.add_friend, null);
        final EditText et_message = view.findViewById(R.id.et_message);
        et_message.setHint(R.string.title);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String _message = et_message.getText().toString();
                editTopicTitle(topic_id, _message);
            }
        }).setNegativeButton(R.string.label_cancel, null);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The text is filled after show(), and the keyboard request is posted 20 ms later so it
        // runs after the dialog has been shown.
        String _old_text = KApplication.db.fetchTopicTitle(topic_id);
        et_message.setText(_old_text);
        et_message.setSelection(_old_text.length());

        et_message.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(et_message, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 20);
    }

    /**
     * Sends the new title from a new thread; the cached title changes only when the server answers
     * true, so a failed call leaves the list as it was.
     */
    public final void editTopicTitle(long topic_id, String title) {
        showProgressBar(true);

        final Callback callback_edit = new Callback(this) {
            @Override
            public void ready(Object result) {
                showProgressBar(false);
                Boolean res = (Boolean) result;

                if (res) {
                    KApplication.db.updateTopicTitle(topic_id, title);
                    refreshOnUiThread();
                }
            }

            @Override
            public void error(Throwable result) {
                super.error(result);
                showProgressBar(false);
            }
        };

        new Thread() {
            public void run() {
                KApplication.session.editTopic(group_id, topic_id, title, callback_edit, GroupTopicsActivity.this);
            }
        }.

                start();
    }

    /**
     * Deletes on the server first and removes the row from the cache only on a true result, the
     * same pattern as editTopicTitle.
     */
    public void removeGroupTopic(long topic_id) {
        showProgressBar(true);

        final Callback callback_delete = new Callback(this) {
            @Override
            public void ready(Object result) {
                showProgressBar(false);
                Boolean res = (Boolean) result;

                if (res) {
                    KApplication.db.deleteGroupTopic(topic_id);
                    refreshOnUiThread();
                }
            }

            @Override
            public void error(Throwable result) {
                super.error(result);
                showProgressBar(false);
            }
        };

        new Thread() {
            public void run() {
                KApplication.session.deleteGroupTopic(group_id, topic_id, callback_delete, GroupTopicsActivity.this);
            }
        }.

                start();
    }

    /**
     * Requests the next page starting at offset; without a session nothing is sent.
     */
    private void loadMore() {
        new Thread() {

            public void run() {

                Session session = KApplication.session;

                if (session == null)
                    return;

                session.getGroupTopics(group_id, null, 0, page_size, offset, load_more_callback, GroupTopicsActivity.this);
            }
        }.start();
    }

    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // Loads when the last visible row reaches the second-to-last item. Example: first 30 plus
        // 10 visible is 40, and with total 41 that meets 41 - 1, so it loads; with total 42 it
        // waits. State becomes 1 before the thread starts, so further scroll events add no
        // requests.
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1)) {
                if (state == 0) {
                    Log.i("Kate.GroupTopicsActivit", "Loading more");
                    state = 1;
                    loadMore();
                    showProgressBar(true);
                }
            }
        }
    };

    /**
     * Pins (opened true) or unpins the topic on the server, then stores that same flag in the
     * cache on a true result; here opened means pinned.
     */
    public final void fixUnfixTopic(long topic_id, boolean opened) {
        showProgressBar(true);

        final Callback callback_fix = new Callback(this) {
            @Override
            public void ready(Object result) {
                showProgressBar(false);
                Boolean res = (Boolean) result;

                if (res) {
                    KApplication.db.updateTopicFixedFlag(topic_id, opened);
                    refreshOnUiThread();
                }
            }

            @Override
            public void error(Throwable result) {
                super.error(result);
                showProgressBar(false);
            }
        };

        new Thread() {
            public void run() {
                if (opened)
                    KApplication.session.fixTopic(group_id, topic_id, callback_fix, GroupTopicsActivity.this);
                else
                    KApplication.session.unfixTopic(group_id, topic_id, callback_fix, GroupTopicsActivity.this);
            }
        }.

                start();
    }

    /**
     * Reopens (opened true) or closes the topic on the server and stores the flag in the cache on
     * success; menu code 5 passes false and code 6 passes true.
     */
    public final void closeAndOpenTopic(long topic_id, boolean opened) {
        showProgressBar(true);

        final Callback callback_close = new Callback(this) {
            @Override
            public void ready(Object result) {
                showProgressBar(false);
                Boolean res = (Boolean) result;

                if (res) {
                    KApplication.db.updateTopicCloseFlag(topic_id, opened);
                    refreshOnUiThread();
                }
            }

            @Override
            public void error(Throwable result) {
                super.error(result);
                showProgressBar(false);
            }
        };

        new Thread() {
            public void run() {
                if (opened)
                    KApplication.session.openTopic(group_id, topic_id, callback_close, GroupTopicsActivity.this);
                else
                    KApplication.session.closeTopic(group_id, topic_id, callback_close, GroupTopicsActivity.this);
            }
        }.

                start();
    }

    /**
     * Handles a later page: it merges with createOrUpdateCroupTopics instead of clearing the
     * cache, and moves offset past it, so offset 40 plus a page of 40 gives 80.
     */
    public final Callback load_more_callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            // Replies that arrive after the activity began finishing are dropped without touching
            // state or the progress bar.
            if (GroupTopicsActivity.this == null || GroupTopicsActivity.this.isFinishing())
                return;

            ArrayList<GroupTopic> topics = (ArrayList<GroupTopic>) result;

            if (topics != null && !topics.isEmpty()) {
                offset += topics.size();
                KApplication.db.createOrUpdateCroupTopics(topics);
                showProgressBar(false);
                // State returns to 0 whatever the page size, so a short page still allows another
                // request; only an empty page sets 3.
                state = 0;
                refreshOnUiThread();
                getUsers(topics);
                refreshOnUiThread();
            } else {
                showProgressBar(false);
                state = 3;
            }
        }

        @Override
        public void error(Throwable result) {
            super.error(result);
            state = 2;
            showProgressBar(false);
        }
    };

    public final TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Each text change filters the adapter, which runs runQuery from displayData with the new
        // text; the clear button is visible only while there is text.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null) {
                return;
            }

            ((CursorAdapter) list.getAdapter()).getFilter().filter(s);

            if (btn_clear != null)
                btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Requeries the current cursor on the UI thread so callbacks on any thread can refresh the
     * list; nothing happens once the activity is finishing.
     */
    private void refreshOnUiThread() {
        if (this.isFinishing())
            return;

        runOnUiThread(new Runnable() {

            public void run() {
                if (cursor != null)
                    cursor.requery();
            }

        });
    }
}
