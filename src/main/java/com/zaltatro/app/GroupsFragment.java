/*
 * Shows a user's communities from the local database and fills that database from the server in
 * pages of up to page_size groups. refreshInThread requests the first page into callback, and
 * scrolling near the end of the list makes loadMoreIfReqired request later pages into
 * callback_load_more. Both callbacks store the rows, advance offset, set state and requery the
 * shared cursor. displayData builds the cursor off the UI thread and installs an adapter whose
 * filter re-runs the query with the typed text; changeSource and reFetchData swap the cursor when
 * the source filter changes. A tap returns the group to the calling activity in selection mode,
 * toggles it for leaving, or opens it. Groups chosen for leaving are deleted locally first and
 * then on the server.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.GroupInvite;

import java.util.ArrayList;
import java.util.HashSet;

public class GroupsFragment extends BaseFragment {
    /**
     * Whose groups are listed; it is also the owner key for every database read and write here.
     */
    Long user_id = null;
    /**
     * Either null or 2; toSortByDate treats 2 as sorting by date, and only changeSource assigns
     * it.
     */
    Integer type = null;
    boolean show_my_groups = false;
    /**
     * Last text handed to the adapter filter, so the watcher can skip text that has not changed.
     */
    CharSequence current_filter = "";
    ListView group_list;
    /**
     * Cursor currently bound to the list. The filter provider and reFetchData replace it, so the
     * click listeners always read rows through this field.
     */
    Cursor cursor;
    GroupsAdapter notes;
    String wall_object = null;

    EditText filterText;
    ImageButton btn_clear;
    /**
     * In either selection mode a tap returns the group to the caller instead of opening it.
     */
    boolean select_group = false;
    boolean select_group_all = false;
    /**
     * Not used for loading; they are passed back unchanged in the result intent.
     */
    long repost_post_id = 0;
    long repost_post_owner_id = 0;
    boolean isMe = false;
    /**
     * Only state 0 lets loadMoreIfReqired start a request. States 2 and 3 stop automatic paging
     * until refreshInThread resets it.
     */
    int state = 0; //( 0 - can load more, 1 - loading now, 2 - failed, 3 - all loaded, no more)
    /**
     * A page counts as full when it returns at least page_size - 100 = 900 groups.
     */
    final int page_size = 1000;
    /**
     * Derived in checkDeleteGroups from whether selectedGroups is non-empty; it switches taps to
     * toggling selection.
     */
    boolean selected_mode_for_delete = false;
    /**
     * Ids chosen for leaving, capped at 25, and shared with the adapter so rows can show their
     * selection.
     */
    final HashSet selectedGroups = new HashSet();
    LinearLayout ll_delete_region;
    Button btn_delete;
    /**
     * Number of groups received since the last refresh; loadMore sends it as the server offset.
     */
    int offset = 0;

    /**
     * Handles the first page; unlike callback_load_more it passes true to createUserGroups.
     */
    final Callback callback = new Callback(getActivity()) {
        public void ready(Object obj) {
            final ArrayList groups = (ArrayList) obj;
            offset += groups.size();
            // Computed from the received list before it is written to the database.
            final boolean group_invites = GroupInvite.alreadyInGroup(groups);
            long start_time = System.nanoTime();
            KApplication.db.createUserGroups(groups, user_id, true);
            Helper.reportDbWriteDuration(start_time, "gf_createUserGroups");

            // For example, 1000 groups give state 0 (more may exist), while 850 give state 3 and
            // paging stops.
            if (groups.size() >= page_size - 100) {
                state = 0;
            } else {
                state = 3;
            }

            requeryOnUiThread();
            showProgressBar(false);
            showInviteDialogMaybeInUiThread(group_invites);
            // A short first page might not fill the screen, so it checks right away whether
            // another page is needed.
            loadMoreIfReqired();

        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            // Failure sets state 2, which blocks automatic paging until the next refresh.
            state = 2;
            showProgressBar(false);
        }
    };

    final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {

            // The cursor is null until displayData installs it, so early taps are ignored.
            if (cursor == null) return;
            cursor.moveToPosition(position);
            Long group_id = cursor.getLong(cursor.getColumnIndex("_id"));

            // Selection mode takes precedence over leave mode. The chosen id and the repost values
            // go back as the result and the host activity closes.
            if (select_group || select_group_all) {
                Intent intent = new Intent();
                intent.putExtra("group_id", group_id);
                intent.putExtra("repost_post_id", repost_post_id);
                intent.putExtra("repost_post_owner_id", repost_post_owner_id);
                intent.putExtra("wall_object", wall_object);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return;
            }

            // Once any group is selected, taps toggle selection instead of opening the group.
            if (selected_mode_for_delete) {
                selectGroupForDelete(group_id);
            } else {
                NewsCursorAdapter.ShowGroup(group_id, getActivity());
            }
        }
    };

    private final DialogInterface.OnClickListener joinKateGroupClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            joinKateGroup();
        }
    };

    /**
     * The join request runs on a background thread, and its outcome arrives in join_callback.
     */
    private void joinKateGroup() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.joinGroup((long) 26062647, null, join_callback, getActivity());
            }
        }.start();
    }

    final Callback join_callback = new Callback(getActivity()) {
        public void ready(Object obj) {
            showProgressBar(false);

            String result = (String) obj;
            // Only the result "1" counts as success and triggers a full reload; any other result
            // just hides the progress bar.
            if (result != null && result.equals("1")) {
                displayToast(R.string.toast_group_joined);
                refreshInThread();
            }
        }

        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
        }
    };

    private final TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null) return;
            if (!s.toString().equals(current_filter)) {
                // The adapter is missing until displayData finishes. Until then the text is not
                // recorded in current_filter, so a later change still gets filtered.
                if (group_list.getAdapter() != null) {
                    // Remembers the requested filter so the text watcher skips re-filtering
                    // identical text.
                    current_filter = s.toString();
                    ((CursorAdapter) group_list.getAdapter()).getFilter().filter(s);
                }
                // The clear button is visible only while the box holds text.
                if (btn_clear != null)
                    btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }

    };

    private final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Long press is not consumed while leave selection is active.
            if (selected_mode_for_delete) return false;


            if (cursor == null) return false;
            cursor.moveToPosition(position);
            final Long group_id = cursor.getLong(cursor.getColumnIndex("_id"));

            // Items are kept with their codes so the dialog index maps to the right action even
            // when one is omitted; for example, when not isMe, index 1 is code 3.
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();

            menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, 1));
            if (isMe) {
                // Leaving is offered only on the user's own list, and it goes through the same
                // selection as tap-to-leave.
                menuItems.add(new MenuItemDetails(R.string.label_leave_group, 2));
            }
            menuItems.add(new MenuItemDetails(R.string.title_wall_info, 3));

            AlertDialog dialog = (
                    new AlertDialog.Builder(getActivity())
                            .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int itemIndex) {
                                    switch (menuItems.get(itemIndex).code) {
                                        case 1:
                                            Helper.copyGroupLink(group_id, null, getActivity());
                                            break;
                                        case 2:
                                            selectGroupForDelete(group_id);
                                            break;
                                        case 3:
                                            // The wall is opened with the negated group id.
                                            ProfileFragment.ShowWallAcivity(getActivity(), -group_id);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }))
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            return true;
        }
    };

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // An empty list has nothing to measure, so no load is attempted.
            if (totalItemCount == 0) {
                return;
            }

            loadMoreIfReqired();
        }
    };

    private void loadMoreIfReqired() {
        if (group_list != null) {
            int lastInScreen = group_list.getCount();
            // This is the index just past the last visible row. For example, with 50 rows where
            // rows 40 to 48 are visible, lastVisible is 49, which is at least 48, so a page is
            // requested.
            final int lastVisible = group_list.getFirstVisiblePosition() + (group_list.getLastVisiblePosition() - group_list.getFirstVisiblePosition() + 1);


            if (lastVisible >= lastInScreen - 2) {
                if (state == 0) {
                    Log.i("Kate.GroupsFragment", "Loading more");
                    // State is set to 1 before the request so that repeated scroll events cannot
                    // start duplicate loads.
                    state = 1;
                    loadMore();
                    showProgressBar(true);
                }
            }
        }
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user_id = getArguments().getLong("com.zaltatro.app.user_id");
        long my_id = Long.parseLong(KApplication.session.getMid());
        // isMe controls the extra fields requested, the leave option, the create menu item and
        // which filter array is used.
        isMe = (user_id) == my_id;
        select_group = getArguments().getBoolean("com.zaltatro.app.select_group", false);
        select_group_all = getArguments().getBoolean("select_group_all", false);
        repost_post_id = getArguments().getLong("repost_post_id", 0);
        repost_post_owner_id = getArguments().getLong("repost_post_owner_id", 0);
        wall_object = getArguments().getString("com.zaltatro.app.wall_object");

        // load from the server only on first creation, not when restored
        if (savedInstanceState == null)
            refreshInThread();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.groups, root, false);

        setupFilterSpinner();

        filterText = (EditText) layout.findViewById(R.id.filter_box);
        filterText.addTextChangedListener(filterTextWatcher);

        btn_clear = (ImageButton) layout.findViewById(R.id.clear);
        // Clearing the text fires the watcher, which filters with "" and hides this button.
        btn_clear.setOnClickListener(v -> filterText.setText(""));

        group_list = (ListView) layout.findViewById(R.id.lv_groups);
        group_list.setOnItemClickListener(onItemClickListener);
        group_list.setOnItemLongClickListener(onItemLongClickListener);
        group_list.setOnScrollListener(scrollListener);

        ll_delete_region = (LinearLayout) layout.findViewById(R.id.ll_delete_region);
        layout.findViewById(R.id.btn_delete_cancel).setOnClickListener(v -> clearSelectedGroups());

        btn_delete = (Button) layout.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(v -> deleteSelectedGroups());

        // displayData runs last, so the adapter is attached only after every listener is in place.
        setButtonsBg(layout);

        displayData();

        return layout;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The callbacks are built during field initialisation, before any activity is attached, so
        // the activity is set here.
        callback.setActivity(activity);
        join_callback.setActivity(activity);
        callback_load_more.setActivity(activity);
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter and drops the cursor references so nothing uses them after
        // destruction.
        group_list.setAdapter(null);
        notes = null;
        cursor = null;

        super.onDestroy();
    }

    void deleteSelectedGroups() {
        // The ids are copied first because clearSelectedGroups empties the set. Local rows are
        // deleted and requeried before the server call so the list updates at once.
        final ArrayList<Long> ids = new ArrayList<Long>(selectedGroups);
        clearSelectedGroups();
        new Thread() {
            public void run() {
                for (final long group_id : ids) {
                    KApplication.db.deleteUserGroup(user_id, group_id);
                }
                requeryOnUiThread();
                showProgressBar(true);
                KApplication.session.deleteGroups(ids, null, getActivity());
                showProgressBar(false);
            }
        }.start();
    }

    private void clearSelectedGroups() {
        selectedGroups.clear();
        checkDeleteGroups();
    }

    /**
     * Tapping a selected group removes it. A new id is added only while fewer than 25 are
     * selected; beyond that it is silently ignored.
     */
    private void selectGroupForDelete(long group_id) {
        if (selectedGroups.contains(group_id)) {
            selectedGroups.remove(group_id);
        } else {
            if (selectedGroups.size() < 25) {
                selectedGroups.add(group_id);
            }
        }
        // Redraws the rows so they show the new selection state.
        notes.notifyDataSetChanged();
        checkDeleteGroups();
    }


    private void checkDeleteGroups() {
        // The views are null before onCreateView, so the update is skipped.
        if (ll_delete_region == null || btn_delete == null) return;

        selected_mode_for_delete = !selectedGroups.isEmpty();
        ll_delete_region.setVisibility(selected_mode_for_delete ? View.VISIBLE : View.GONE);


        if (selected_mode_for_delete) {
            // The label shows the count, for example three selected groups give the leave label
            // followed by (3).
            btn_delete.setText(
                    getText(R.string.label_leave_group)
                            + "(" + selectedGroups.size() + ")");
        } else {
            btn_delete.setText(getText(R.string.delete));
        }

    }

    /**
     * Handles later pages. It applies the same 900-item full-page rule but passes false to
     * createUserGroups.
     */
    final Callback callback_load_more = new Callback(getActivity()) {
        public void ready(Object obj) {
            final ArrayList groups = (ArrayList) obj;
            offset += groups.size();
            KApplication.db.createUserGroups(groups, user_id, false);

            if (groups.size() >= page_size - 100) {
                state = 0;
            } else {
                state = 3;
            }

            requeryOnUiThread();
            showProgressBar(false);
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            state = 2;
            showProgressBar(false);
        }

    };

    private void requeryOnUiThread() {
        // With no activity there is no UI thread to post to, so the requery is skipped.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Requery errors are reported instead of being thrown on the UI thread.
                try {
                    if (cursor != null)
                        cursor.requery();
                } catch (Throwable e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                }
            }
        });
    }

    private boolean toSortByDate() {
        // The null check comes first so that comparing with 2 never unboxes null.
        return type != null && type == 2;
    }

    private void displayData() {
        new Thread(() -> {
            try {
                long start_time = System.nanoTime();
                // The query runs on a worker thread with an empty filter. getCount is called here
                // so row counting happens on this thread and inside the timed span.
                Cursor cursor = KApplication.db.fetchUserGroups(user_id, type, "", select_group, show_my_groups, toSortByDate(),null);
                cursor.getCount();
                Helper.reportDbReadDuration(start_time, "gf_fetchUserGroups", cursor);

                // If the fragment lost its activity meanwhile, the cursor is closed and nothing is
                // installed.
                if ( getActivity() == null ) {
                    cursor.close();
                    return;
                }

                getActivity().runOnUiThread(() -> {
                    GroupsFragment.this.cursor = cursor;
                    startManagingCursor(GroupsFragment.this.cursor);
                    notes = new GroupsAdapter(getActivity(), GroupsFragment.this.cursor, selectedGroups);

                    // Filtering re-runs the query with the typed text and stores the result in the
                    // cursor field, so clicks read from the filtered rows.
                    notes.setFilterQueryProvider(new FilterQueryProvider() {
                        @Override
                        public Cursor runQuery(CharSequence constraint) {
                            stopManagingCursor(GroupsFragment.this.cursor);
                            GroupsFragment.this.cursor = KApplication.db.fetchUserGroups(user_id, type, constraint.toString(), select_group, show_my_groups, toSortByDate(), null);
                            startManagingCursor(GroupsFragment.this.cursor);
                            return GroupsFragment.this.cursor;
                        }
                    });

                    GroupsFragment.this.group_list.setAdapter(notes);
                });
            } catch (Exception e) {
                Helper.reportError(e);
                displayToast(e.getMessage());
                e.printStackTrace();
            }
        }).start();

    }

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    public void refreshInThread() {
        // A refresh restarts paging at offset 0 and sets state 1, so scrolling cannot call
        // loadMore while the first page is pending.
        state = 1;
        offset = 0;
        new Thread() {
            public void run() {
                showProgressBar(true);
                // The extra fields are requested only for the user's own list.
                String fields = isMe ? "groups,publics,events" : null;
                KApplication.session.getUserGroups(user_id, "start_date", page_size, null, fields, callback, getActivity());
            }
        }.start();
    }

    private void loadMore() {
        new Thread() {
            public void run() {
                String fields = isMe ? "groups,publics,events" : null;
                // The current offset selects the next page.
                KApplication.session.getUserGroups(user_id, "start_date", page_size, offset, fields, callback_load_more, getActivity());
            }
        }.start();
    }

    private void showInviteDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon).setTitle(R.string.invite)
                .setMessage(R.string.join_kate_group_text)
                .setPositiveButton(R.string.label_join_group, joinKateGroupClick)
                .setNegativeButton(R.string.no, null)
                .create();

        dialog.show();
    }

    private void showInviteDialogMaybeInUiThread(final boolean group_invites) {
        // The dialog is posted only while an activity exists and is not finishing.
        if (getActivity() != null && !getActivity().isFinishing())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInviteDialogMaybe(group_invites);
                }
            });
    }

    private void showInviteDialogMaybe(boolean group_invites) {
        try {
            String my_id = KApplication.session.getMid();
            boolean is_my = Long.parseLong(my_id) == user_id;
            // When group_invites is true, the dialog is only marked as shown. Otherwise it appears
            // on the user's own list, at most once per account id, and only when randomRatio
            // returns true.
            if (group_invites) GroupInvite.setShown(my_id);

            if (
                    is_my
                            && !group_invites
                            && !GroupInvite.getShown(my_id)
                            && GroupInvite.randomRatio()
            ) {
                GroupInvite.setShown(my_id);
                showInviteDialog();
            }
        } catch (Throwable e) {
            // Any failure, including an unparsable id, is reported and swallowed.
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // These ids match fillMenuItems: 2 is always added, 71 only in tablet UI and 72 only
            // for the user's own list.
            case 2:
                showInvitesActivity();
                return true;
            case 71:
                showFilterDialog();
                return true;
            case 72:
                showNewGroupActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onGroupSearch() {
        final Intent intent = new Intent(getActivity(), com.zaltatro.app.SearchActivity.class);
        intent.putExtra("com.zaltatro.app.search_group", true);

        startActivity(intent);
    }

    private void showNewGroupActivity() {
        startActivity(new Intent(getActivity(), NewGroupActivity.class));
    }

    private void showFilterDialog() {
        int filter_list_array = getFilterItemsArrayId();
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(R.string.menu_filter);
        ad.setItems(filter_list_array, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                changeSource(item);
            }
        });
        ad.create().show();
    }

    private void changeSource(int item) {
        Integer new_type = null;
        boolean new_show_my = false;

        // Index 0 shows all groups, 1 sorts by date with type 2, and 2 shows show_my_groups. Any
        // other index behaves like 0.
        switch (item) {
            case 0:
                break;
            case 1:
                new_type = 2;
                break;
            case 2:
                new_type = null;
                new_show_my = true;
                break;
        }

        // The data is re-fetched only when the source actually changes.
        if (new_type != type || new_show_my != show_my_groups) {
            type = new_type;
            show_my_groups = new_show_my;
            reFetchData();
        }
    }

    private int getFilterItemsArrayId() {
        return isMe
                ? R.array.groups_filter2
                : R.array.groups_filter;
    }

    private void reFetchData() {
        // The old cursor is released and closed before the new query, which runs on the calling
        // thread.
        if (cursor != null) {
            stopManagingCursor(cursor);
            cursor.close();
        }

        cursor = KApplication.db.fetchUserGroups(user_id, type, "", select_group, show_my_groups, toSortByDate(), null);

        startManagingCursor(cursor);

        // The adapter takes the new cursor only if displayData has already created it.
        if (notes != null) {
            notes.changeCursor(cursor);
        }
    }

    private void setupFilterSpinner() {
        // Tablet UI skips the spinner and uses menu item 71 instead.
        if (getActivity() == null || KApplication.isTabletUi) return;

        final String[] source_array = getResources().getStringArray(getFilterItemsArrayId());
        ArrayList<String> sources_spinner_list = new ArrayList<String>();
        for (String v : source_array) {
            sources_spinner_list.add(v);
        }

        AdapterView.OnItemSelectedListener sourceItemSelectedListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                changeSource(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };


        ((BaseActivity) getActivity()).setupFilterSpinner(sources_spinner_list, sourceItemSelectedListener, 0);
    }

    @Override
    public void fillMenuItems(Menu menu) {
        // base menu
        if (KApplication.isTabletUi) {
            // Tablet UI offers the filter here because the spinner is skipped there.
            menu.add(0, 71, 7005, R.string.menu_filter);
        }


        if (isMe) {
            menu.add(0, 72, 7007, R.string.label_create_community);
        }

        menu.add(0, 2, 1001, R.string.title_groups_invites);
    }

    private void showInvitesActivity() {
        final Intent intent = new Intent();
        intent.setClass(getActivity(), GroupsInvitesActivity.class);
        startActivity(intent);
    }


}
