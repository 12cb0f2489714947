/*
 * Shows one wall (a user's when uid is positive, a group's when negative) as a ListView backed by
 * a database cursor, and pages through it with background requests. Worker threads call the
 * session API, and the Callback fields write each returned page to the local database and then
 * requery the cursor on the UI thread. The fields state, offset_requested, offset_shift,
 * post_count and direct_order are shared by refresh, loadMore, the scroll listener and the
 * callbacks. Together they decide which window of posts is requested next. Per-post actions are
 * built as numbered menu entries and dispatched by code in one switch.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.api.WallResponse;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.RepostHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class WallFragment extends BaseFragment {
    // Loading states of the wall list
    private static final int READY = 0;
    private static final int LOADING = 1;
    private static final int ERROR = 2;
    /**
     * Set when a page comes back empty. The scroll listener only pages while state is READY, so
     * this stops further loadMore calls until refresh or a filter change starts over.
     */
    private static final int NO_MORE_POSTS = 3;

    /**
     * Static, so it outlives this fragment and is shared by all instances. It maps a wall uid to
     * an Integer absolute list index, written in onStop and read back by menu item 1015.
     */
    public static final HashMap positions = new HashMap();
    /**
     * Posts asked for per request, and also the amount offset_requested grows by for each
     * response, even when fewer posts came back.
     */
    public final int page_size = 20;
    public PostFilter filter = WallFragment.PostFilter.ALL;
    public long account_id;
    /**
     * Wall owner id from the fragment arguments; the code negates negative values (uid * -1)
     * wherever it needs a group id.
     */
    public Long uid;
    public ListView lv_wall_message_list;
    /**
     * Cursor over the locally stored posts of this wall for this account. The adapter reads it,
     * and requeryOnUiThread reloads it after each database write.
     */
    public Cursor cursor;
    public WallMessageListAdapter wall_message_list_adapter;
    public boolean is_suggest = false;
    public boolean is_me = false;
    public boolean is_editor = false;
    public boolean is_moder = false;
    public boolean card_style_news = false;
    public boolean old_style_news = false;
    /**
     * One of READY, LOADING, ERROR or NO_MORE_POSTS. Worker-thread callbacks write it and the
     * UI-thread scroll listener reads it to gate paging.
     */
    public int state = 0;
    /**
     * Id of the pinned post taken from the first page of the last refresh, or 0; passed on to the
     * wall search screen.
     */
    public long pinned_post_id = 0;
    /**
     * True shows the wall in the server's order. False reverses it: requests are counted back from
     * post_count and every page is reversed before it is stored.
     */
    public boolean direct_order = true;
    /**
     * Total post count reported with the first page. It is null until a refresh answers and again
     * after a filter change, and the reverse-order offsets and the date search rely on it.
     */
    public Integer post_count = null;
    /**
     * Receives the first page requested by refresh. getActivity() is evaluated while the fragment
     * is being constructed, so onAttach later hands the activity to this callback and to
     * callback_load_more.
     */
    public final Callback callback = new Callback(getActivity()) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            state = ERROR;
        }

        @Override
        public void ready(Object result) {
            WallResponse wall = (WallResponse) result;
            post_count = wall.total_count;
            ArrayList<WallMessage> messages = wall.items;
            // refresh zeroes offset_requested before requesting, so after this line it is 20, the
            // direct-order offset loadMore asks for next.
            offset_requested += page_size;
            if (!direct_order) {
                // Reversal happens before the database write and before the pin check below, so
                // both see the page in the order it will be shown.
                Collections.reverse(messages);
            }
            long start = System.currentTimeMillis();
            long start2 = System.nanoTime();
            // Unlike callback_load_more, which merges pages through createOrUpdateWallPosts, the
            // first page goes through recreateWallPosts for this wall.
            KApplication.db.recreateWallPosts(uid, messages, account_id);
            Helper.reportDbWriteDuration(start2, "wf_recreateWallPosts", 0.25f);
            Log.i("Kate.WallFragment", "Recreate wall duration " + (System.currentTimeMillis() - start) + " ms");
            if (!messages.isEmpty()) {
                WallMessage first = direct_order ? messages.get(0) : messages.get(messages.size() - 1);
                pinned_post_id = first.is_pinned ? first.id : 0;
            }
            // The first requery shows the stored posts at once. The user and group lookups below
            // can take time, and a second requery runs only if they report missing profiles.
            requeryOnUiThread();
            if (!messages.isEmpty()) {
                state = READY;
            } else {
                state = NO_MORE_POSTS;
            }
            boolean is_there_unknown_users = getUsers(messages);
            boolean is_there_unknown_groups = getGroups(messages);
            if (is_there_unknown_users || is_there_unknown_groups) {
                requeryOnUiThread();
            }
            showProgressBar(false);
        }
    };
    /**
     * Receives the pages requested by loadMore. Unlike the first-page callback, it does not update
     * post_count or pinned_post_id, and it requeries only when the page has items.
     */
    public final Callback callback_load_more = new Callback(getActivity()) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            state = ERROR;
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            WallResponse wall = (WallResponse) result;
            ArrayList<WallMessage> messages = wall.items;
            // In reverse order this counter is ignored: loadMore computes its offset from
            // post_count and the cursor size instead.
            offset_requested += page_size;
            if (!direct_order) {
                Collections.reverse(messages);
            }
            long start = System.nanoTime();
            KApplication.db.createOrUpdateWallPosts(messages, account_id);
            Helper.reportDbWriteDuration(start, "wf_createOrUpdateWallPosts");
            if (!messages.isEmpty()) {
                requeryOnUiThread();
            }
            boolean is_there_unknown_users = getUsers(messages);
            boolean is_there_unknown_groups = getGroups(messages);
            if (!messages.isEmpty()) {
                state = READY;
            } else {
                state = NO_MORE_POSTS;
            }
            if (is_there_unknown_users || is_there_unknown_groups) {

                requeryOnUiThread();
            }
            showProgressBar(false);
        }
    };
    /**
     * Only a result of exactly 1 reloads the wall so the pin change shows. A null or any other
     * value just hides the progress bar.
     */
    public final Callback pin_callback = new Callback(getActivity()) {

        @Override
        public void ready(Object result) {
            showProgressBar(false);
            Integer pin_result = (Integer) result;
            if (pin_result != null && pin_result == 1) {
                refresh();
            }
        }
    };
    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The adapter stores a NewsItemTag on each row view; rows without one do nothing. The
            // clickOpensNews setting decides whether a tap opens the post or shows the action
            // menu.
            NewsItemTag tag = (NewsItemTag) view.getTag();
            if (tag == null) {
                return;
            }
            if (NewsFragment.clickOpensNews()) {
                String post_id = tag.post_id;
                String wall_owner_id = tag.wall_owner_id;
                Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(wall_owner_id), tag.is_suggested, true, getActivity());
            } else {
                CreateContextMenu(tag);
            }
        }
    };
    public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
            // When a tap opens the post, a long press shows the menu. Otherwise it returns false,
            // because a tap already shows the menu and the list handles the long press itself.
            if (NewsFragment.clickOpensNews()) {
                itemMenuCLick.onClick(view);
                return true;
            }
            return false;
        }
    };
    /**
     * Passed to RepostHelper from onActivityResult; after a successful repost the list is
     * requeried.
     */
    public final RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {

        @Override
        public void success(WallMessage wallMessage) {
            requeryOnUiThread();
        }
    };
    public boolean show_suggested;
    /**
     * Also handed to the adapter in displayData, so a row control can open the same menu as a row
     * tap.
     */
    public final View.OnClickListener itemMenuCLick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewsItemTag tag = (NewsItemTag) v.getTag();
            if (tag != null) {
                CreateContextMenu(tag);
            }
        }
    };
    /**
     * Number of posts skipped before the first page in direct order. getOffsetByDate or a restored
     * position sets it, every direct-order request adds it, and a direction toggle or filter
     * change resets it to 0.
     */
    public int offset_shift = 0;
    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (totalItemCount == 0) {
                return;
            }
            // Loads only when the last visible row is within two of the end. With 20 rows: first
            // 15 and 4 visible gives 19, which is not below 18, so it loads; first 14 and 3
            // visible gives 17, so it returns.
            if (firstVisibleItem + visibleItemCount < totalItemCount - 2) {
                return;
            }
            if (state != READY)
                return;
            Log.i("Kate.WallFragment", "Loading more");
            // state becomes LOADING here on the UI thread before the worker starts. Further scroll
            // events therefore return at the check above until a callback sets READY again.
            state = LOADING;
            WallFragment.this.loadMore();
            showProgressBar(true);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };
    /**
     * Posts requested so far in direct order, counted from offset_shift. refresh zeroes it, and
     * both page callbacks raise it by page_size.
     */
    public int offset_requested = 0;

    /**
     * True when the post owner id equals the signed-in account id, or when it is negative (a
     * group). A non-numeric id throws, which the menu builder's catch absorbs.
     */
    public static boolean canEdit(String post_owner_id0) {
        if (KApplication.session.getMid().equals(post_owner_id0))
            return true;
        return Long.parseLong(post_owner_id0) < 0;
    }

    /**
     * Runs on the UI thread from onCreateView. The adapter mode is 1 for a user wall (uid > 0) and
     * 2 otherwise. On any failure the error is reported and shown as a toast, and the list is left
     * without an adapter.
     */
    private void displayData() {
        try {
            long start = System.nanoTime();
            cursor = KApplication.db.fetchWallPosts(uid, account_id);
            Helper.reportDbReadDuration(start, "wf_fetchWallPosts", cursor);
            startManagingCursor(cursor);
            int mode = uid > 0 ? 1 : 2;
            wall_message_list_adapter = new WallMessageListAdapter((BaseActivity) getActivity(), cursor, this, itemMenuCLick, mode);
            lv_wall_message_list.setAdapter(wall_message_list_adapter);
        } catch (final Exception ex) {
            Helper.reportError(ex);
            Toast.makeText(KApplication.current, ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * Static so other screens can open the editor too. It uses request code 0, which
     * onActivityResult in this class turns into a refresh. Starting through the fragment, when one
     * is given, routes the result to that fragment.
     */
    public static void editPost(String post_id, String owner_id, String text, Long publish_date, boolean is_suggested, boolean is_editor, boolean signed, String copyright_link, Activity parent, BaseFragment parentFragment) {
        Long post_id0 = Long.parseLong(post_id);
        Long owner_id0 = Long.parseLong(owner_id);
        Intent intent = new Intent();
        intent.setClass(parent, WallPostActivity.class);
        intent.putExtra("com.zaltatro.app.owner_id", owner_id0);
        intent.putExtra("com.zaltatro.app.post_id", post_id0);
        intent.putExtra("com.zaltatro.app.post_text", text);
        intent.putExtra("com.zaltatro.app.publish_date", publish_date);
        // The suggested flag goes into the Intent only for editors.
        if (is_editor) {
            intent.putExtra("com.zaltatro.app.is_suggested", is_suggested);
        }
        intent.putExtra("signed", signed);
        intent.putExtra("copyright_link", copyright_link);
        if (parentFragment != null) {
            parentFragment.startActivityForResult(intent, 0);
        } else {
            parent.startActivityForResult(intent, 0);
        }
    }

    /**
     * Negative author and repost-owner ids are groups, so they are negated: from_id -123 asks for
     * group 123. The list can hold repeats, unlike getUsers, which gathers ids in a set. Callers
     * requery when the result is true.
     */
    public static boolean getGroups(ArrayList<WallMessage> messages) {
        ArrayList<Long> to_fetch = new ArrayList<Long>();
        for (WallMessage m : messages) {
            if (m.from_id < 0) {
                to_fetch.add(-m.from_id);
            }
            if (m.copy_owner_id < 0) {
                to_fetch.add(-m.copy_owner_id);
            }
        }
        return KApplication.getMissingGroups(to_fetch);
    }

    /**
     * Gathers positive ids from the author, repost owner, signer and creator fields into a set, so
     * each user is asked for once, then copies them to a list for getMissingUsers.
     */
    public static boolean getUsers(ArrayList<WallMessage> list) {
        HashSet<Long> users_id = new HashSet<Long>();
        for (WallMessage p : list) {
            if (p.from_id > 0) {
                users_id.add(p.from_id);
            }
            if (p.copy_owner_id > 0) {
                users_id.add(p.copy_owner_id);
            }
            if (p.signer_id > 0) {
                users_id.add(p.signer_id);
            }
            if (p.created_by > 0) {
                users_id.add(p.created_by);
            }
        }
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Long l : users_id) {
            ids.add(l);
        }
        return KApplication.getMissingUsers(ids);
    }

    private void loadMore() {
        // The cursor size is read on the calling thread, before the worker starts, and is what
        // reverse-order paging counts from.
        final int cursor_count = cursor.getCount();
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    int offset = offset_requested;
                    int count = page_size;
                    if (!direct_order) {
                        // Counts back from the end: with post_count 50 and 20 rows loaded, the
                        // offset is 10 and the page is items 10..29. With 40 rows it clamps to 0
                        // and asks for the remaining 10. With 50 rows the count is 0, so paging
                        // stops without a request.
                        offset = post_count - cursor_count - page_size;
                        if (offset < 0) {
                            offset = 0;
                            count = post_count - cursor_count;
                            if (count == 0) {
                                state = NO_MORE_POSTS;
                                showProgressBar(false);
                                return;
                            }
                        }
                    }
                    // offset_shift applies only in direct order; reverse paging is measured from
                    // post_count alone.
                    if (direct_order) {
                        offset = offset + offset_shift;
                    }
                    KApplication.session.getWallMessages(uid, count, offset, getStringByFilter(), callback_load_more, getActivity());
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        };
        t.start();

    }

    /**
     * The progress bar is shown on the calling thread. pin_callback hides it and reloads the wall
     * on success. Callers pass uid as the wall owner.
     */
    private void pinUnpinPost(final long wall_owner_id, final long post_id, final boolean pin) {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                if (pin) {
                    KApplication.session.pinPost(wall_owner_id, post_id, pin_callback, getActivity());
                } else {
                    KApplication.session.unpinPost(wall_owner_id, post_id, pin_callback, getActivity());
                }
            }
        }.start();

    }

    private void refresh() {

        // Setting LOADING before the worker runs keeps the scroll listener from starting loadMore
        // while the first page is still pending.
        state = LOADING;
        Thread t = new Thread() {

            @Override
            public void run() {
                showProgressBar(true);
                offset_requested = 0;
                int offset = 0;
                // Reverse order begins at the last window: post_count 50 gives offset 30, and a
                // count under 20 clamps to 0. Reverse order is only reachable from the menu once
                // post_count is known.
                if (!direct_order) {
                    offset = post_count - page_size;
                    if (offset < 0) {
                        offset = 0;
                    }
                }
                if (direct_order) {
                    offset = offset + offset_shift;
                }
                KApplication.session.getWallMessages(uid, page_size, offset, getStringByFilter(), callback, getActivity());

            }
        };

        t.start();
    }

    /**
     * Skipped when there is no activity, and on the tablet layout inside the profile screen.
     * Spinner positions map back to codes through the same menus list.
     */
    private void setupFilterSpinner() {
        try {
            if (getActivity() == null)
                return;
            if (KApplication.isTabletUi && getActivity() instanceof ProfileInfoActivity)
                return;
            final ArrayList<MenuItemDetails> menus = getFilterItems();

            CharSequence[] filters = MenuItemDetails.toArray(menus);
            ArrayList<String> spinner_elements = new ArrayList<String>();
            for (int i = 0; i < filters.length; i++) {
                spinner_elements.add((String) filters[i]);
            }
            int element_selected = 0;
            // Index 3 is the suggested-posts entry in getFilterItems when postponed and suggested
            // are both listed, that is on group walls and on the user's own wall.
            if (show_suggested)
                element_selected = 3;
            AdapterView.OnItemSelectedListener filterListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // doFilterOption returns early when the chosen filter equals the current one,
                    // so reselecting an entry does not reload.
                    int filter = menus.get(position).code;
                    doFilterOption(filter);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            ((BaseActivity) getActivity()).setupFilterSpinner(spinner_elements, filterListener, element_selected);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Offers the same entries as the spinner; opened from options item 1000.
     */
    private void showFilterDialog() {
        final ArrayList<MenuItemDetails> menus = getFilterItems();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_filter)
                .setItems(MenuItemDetails.toArray(menus),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                int filter = menus.get(item).code;
                                doFilterOption(filter);
                            }
                        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Builds the action list from the row's tag as text plus numeric code pairs, and the dialog's
     * click handler dispatches on that code. Any failure while building is reported and no dialog
     * appears.
     */
    public void CreateContextMenu(final NewsItemTag tag) {
        try {
            final String post_id = tag.post_id;
            final String wall_owner_id = tag.wall_owner_id;
            final String post_owner_id = String.valueOf(tag.post_owner_id);

            boolean can_remove = true;
            // Removal is denied only when the account is neither the post author nor the wall
            // owner and the wall id is not negative, i.e. a stranger's post on a user wall. On
            // group walls delete is always listed.
            if (!KApplication.session.getMid().equals(Long.toString(tag.post_owner_id)) && !KApplication.session.getMid().equals(wall_owner_id)) {
                if (Long.parseLong(wall_owner_id) >= 0) {
                    can_remove = false;
                }

            }
            boolean isCanEdit = canEdit(post_owner_id);
            final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
            if (!NewsFragment.clickOpensNews()) {
                String string = getString(R.string.read_more) + " (" + getString(R.string.links) + ")";
                menus.add(new MenuItemDetails(string, 13));
            }
            // Suggested or scheduled posts (publish_date set) get a short menu. Editors see
            // publish and reject for suggested posts, which map to the edit (11) and delete (7)
            // codes; everyone else sees edit and delete.
            if (tag.is_suggested || tag.publish_date != null) {
                if (is_editor && tag.is_suggested) {
                    menus.add(new MenuItemDetails(R.string.label_post_news, 11));
                    menus.add(new MenuItemDetails(R.string.label_reject, 7));
                    // The ban entry needs a group wall and an author who is neither the group
                    // itself nor the signed-in account. In the published-post branch below,
                    // moderator rights in the group are also required.
                    if (uid < 0 && tag.post_owner_id != null && tag.post_owner_id.longValue() != uid.longValue() && tag.post_owner_id != account_id) {
                        menus.add(new MenuItemDetails(R.string.label_user_to_ban, 21));
                    }
                } else {
                    menus.add(new MenuItemDetails(R.string.label_edit, 11));
                    menus.add(new MenuItemDetails(R.string.delete, 7));
                }
            } else {
                menus.add(new MenuItemDetails(R.string.who_likes, 8));
                menus.add(new MenuItemDetails(R.string.who_share_this, 18));
                menus.add(new MenuItemDetails(R.string.label_copy, 6));
                if (isCanEdit)
                    menus.add(new MenuItemDetails(R.string.label_edit, 11));
                if (uid < 0 && tag.post_owner_id != null && tag.post_owner_id.longValue() != uid.longValue() && tag.post_owner_id != account_id) {
                    if (KApplication.db.isModerInGroup(account_id, uid * (-1))) {
                        menus.add(new MenuItemDetails(R.string.label_user_to_ban, 21));
                    }
                }
                if (can_remove) {
                    menus.add(new MenuItemDetails(R.string.delete, 7));
                }
                // Pin or unpin is offered on a user wall when the account both wrote the post and
                // owns the wall. On a group wall it is offered when the group itself wrote the
                // post and the account is admin or editor there.
                if ((uid > 0 && KApplication.session.getMid().equals(Long.toString(tag.post_owner_id)) && KApplication.session.getMid().equals(wall_owner_id))
                        || (uid < 0 && (wall_owner_id.equals(post_owner_id) && KApplication.db.isAdminOrEditorInGroup(account_id, uid * (-1))))) {
                    if (tag.is_pinned) {
                        menus.add(new MenuItemDetails(R.string.label_unpin_post, 26));
                    } else {
                        menus.add(new MenuItemDetails(R.string.label_pin_post, 25));
                    }

                }
                if (account_id != tag.post_owner_id) {
                    menus.add(new MenuItemDetails(R.string.label_complain_report, 23));
                }
            }
            // On the user's own wall, the archived filter offers reveal (29) and any other filter
            // offers archive (28).
            if (is_me) {
                if (filter == PostFilter.ARCHIVED) {
                    menus.add(new MenuItemDetails(R.string.reveal_post, 29));
                } else {
                    menus.add(new MenuItemDetails(R.string.archive_post, 28));
                }
            }
            if (filter == PostFilter.POSTPONED) {
                menus.add(new MenuItemDetails("Опубликовать сейчас", 30));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setItems(MenuItemDetails.toArray(menus),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int item) {
                                    try {
                                        switch (menus.get(item).code) {
                                            case 30:
                                                publishNow(post_id);
                                                break;
                                            case 29:
                                                archiveRevealPost(Long.parseLong(tag.post_id), false);
                                                break;
                                            case 28:
                                                archiveRevealPost(Long.parseLong(tag.post_id), true);
                                                break;
                                            case 1: {
                                                Helper.ShowComments(1, Long.valueOf(Long.parseLong(post_id)), Long.parseLong(wall_owner_id), getActivity());
                                            }
                                            break;
                                            case 2:
                                                Helper.ShowCreateComment(post_id, wall_owner_id, getActivity());
                                                break;
                                            case 3:
                                                NewsFragment.setLike(post_id, wall_owner_id, true, getActivity(), cursor, account_id, false);
                                                break;
                                            case 4:
                                                NewsFragment.setLike(post_id, wall_owner_id, false, getActivity(), cursor, account_id, false);
                                                break;
                                            case 6:
                                                Helper.createCopyContextMenu(tag.text, tag.wall_owner_id, tag.post_id, getActivity());
                                                break;
                                            case 7:
                                                removePost(post_id, wall_owner_id);
                                                break;
                                            case 8:
                                                NewsFragment.showLikes(post_id, wall_owner_id, getActivity());
                                                break;
                                            case 11:
                                                String post_text = tag.text;
                                                // For a repost (copy_owner_id set and non-zero) the
                                                // editor receives the copied text instead of the
                                                // post's own text. The signed flag comes from
                                                // signer_id being positive.
                                                if (tag.copy_owner_id != null && tag.copy_owner_id != 0) {
                                                    post_text = tag.copy_text;
                                                }
                                                editPost(post_id, wall_owner_id, post_text, tag.publish_date, tag.is_suggested,
                                                        is_editor, tag.signer_id > 0, tag.copyright_link, getActivity(), WallFragment.this);
                                                break;
                                            case 13:
                                                Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(wall_owner_id), false, true, getActivity());
                                                break;
                                            case 23:
                                                ReportHelper reportHelper = new ReportHelper(
                                                        getActivity(), tag.text,
                                                        tag.copy_text);
                                                reportHelper.showReportPostDialog(Long.parseLong(post_id),
                                                        Long.parseLong(wall_owner_id), false);
                                                break;
                                            case 18:
                                                NewsFragment.showLikes(post_id, wall_owner_id, true, getActivity());
                                                break;
                                            case 25:
                                                // Pinning always targets the wall being shown (uid),
                                                // not the wall id stored in the tag.
                                                pinUnpinPost(uid, Long.parseLong(tag.post_id), true);
                                                break;
                                            case 26:
                                                pinUnpinPost(uid, Long.parseLong(tag.post_id), false);
                                                break;
                                            case 21:
                                                Helper.showGroupBlockActivity(uid * (-1), tag.post_owner_id, getActivity());
                                                break;
                                            default:
                                                break;
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                        Helper.reportError(ex);

                                    }
                                }
                            });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
            return;
        }
    }

    /**
     * On a true result the post's local row for this wall is deleted and the list requeried, so it
     * drops out of the current filter's list. A false result leaves the row in place.
     */
    public final void archiveRevealPost(final long post_id, final boolean is_archive) {
        Thread t = new Thread() {

            @Override
            public void run() {
                Callback callback = new Callback(getActivity()) {

                    @Override
                    public void ready(Object result) {
                        Boolean ok = (Boolean) result;
                        if (!ok) {
                            return;
                        }
                        KApplication.db.deleteWallPost(post_id, uid);
                        requeryOnUiThread();
                    }
                };
                showProgressBar(true);
                if (is_archive) {
                    KApplication.session.archiveWallPost(post_id, callback, getActivity());
                } else {
                    KApplication.session.revealWallPost(post_id, callback, getActivity());
                }
                showProgressBar(false);
            }
        };
        t.start();
    }

    public final void confirmClearWall() {
        // The same constant fills the confirmation text through String.format and is passed to the
        // delete call.
        final int COUNT = 20;
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteLastWallPosts(COUNT);
            }
        };
        AlertDialog d = b.setMessage(String.format(getString(R.string.confirm_delete_last_posts), COUNT))
                .setPositiveButton(R.string.yes, okListener)
                .setNegativeButton(R.string.no, null).create();
        d.show();
    }

    /**
     * The request carries the current filter string. deleteWallCallback reloads the wall when the
     * result arrives, whatever its value.
     */
    public final void deleteLastWallPosts(final int COUNT) {
        Thread t = new Thread() {

            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.deleteLastWallPosts(uid, COUNT, getStringByFilter(), deleteWallCallback, getActivity());
            }
        };
        t.start();
    }

    public final Callback deleteWallCallback = new Callback(getActivity()) {

        @Override
        public void ready(Object result) {
            refresh();
        }
    };

    /**
     * Codes 1001..1006 are the ones getFilterItems assigns, and an unknown code falls back to ALL.
     * Choosing a different filter resets the direction to direct order, forgets post_count (hiding
     * reverse order and date search until refresh answers), clears offset_shift and reloads.
     */
    public final void doFilterOption(int option) {
        try {
            WallFragment.PostFilter new_filter = PostFilter.ALL;
            switch (option) {
                case 1001:
                    new_filter = PostFilter.ALL;
                    break;
                case 1002:
                    new_filter = PostFilter.OWNER;
                    break;
                case 1003:
                    new_filter = PostFilter.POSTPONED;
                    break;
                case 1004:
                    new_filter = PostFilter.SUGGESTS;
                    break;
                case 1005:
                    new_filter = PostFilter.ARCHIVED;
                    break;
                case 1006:
                    new_filter = PostFilter.DONUT;
                    break;
            }
            if (filter == new_filter)
                return;
            filter = new_filter;
            direct_order = true;
            post_count = null;
            offset_shift = 0;
            refresh();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
            return;
        }
    }

    /**
     * Ids here match the cases in onOptionsItemSelected. Id 1013 carries either direction label,
     * so one handler toggles both ways. The hide_reposts line reads the adapter, so this must run
     * after displayData has created it.
     */
    @Override
    public void fillMenuItems(Menu menu) {
        menu.add(Menu.NONE, 23, 500, R.string.refresh);
        menu.add(Menu.NONE, 58, 1003, is_suggest ? R.string.label_suggest_post : R.string.add_wall_post2);
        menu.add(Menu.NONE, 1000, 1005, R.string.menu_filter);
        menu.add(Menu.NONE, 1007, 1009, R.string.label_search_wall);
        if (is_me || is_moder)
            menu.add(Menu.NONE, 1011, 1011, R.string.label_clear_wall);
        menu.add(Menu.NONE, 1012, 1012, R.string.label_menu_messages);
        menu.add(Menu.NONE, 1016, 1012, R.string.title_audio_info);
        if (post_count != null && direct_order)
            menu.add(Menu.NONE, 1013, 1013, R.string.start_with_old);
        if (!direct_order)
            menu.add(Menu.NONE, 1013, 1013, R.string.start_with_new);
        // Date search needs post_count, which getOffsetByDate passes to the server, and it applies
        // only to the unfiltered list in direct order.
        if (post_count != null && filter == PostFilter.ALL && direct_order)
            menu.add(Menu.NONE, 1014, 1013, R.string.search_by_date);
        if (positions.containsKey(uid))
            menu.add(Menu.NONE, 1015, 1013, R.string.restore_position);
        MenuItem hide_reposts = menu.add(Menu.NONE, 1017, 2000, R.string.hide_reposts);
        hide_reposts.setCheckable(true);
        hide_reposts.setChecked(wall_message_list_adapter.hide_reposts);
    }

    /**
     * Codes must stay in step with doFilterOption, and entry order with the index set in
     * setupFilterSpinner. The list is empty when uid is null.
     */
    public final ArrayList<MenuItemDetails> getFilterItems() {
        ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
        if (uid != null) {
            menus.add(new MenuItemDetails(R.string.menu_all_posts, 1001));
            menus.add(new MenuItemDetails(uid > 0 ? R.string.menu_owner_posts : R.string.menu_groups_posts, 1002));
            // Postponed and suggested entries appear on group walls and on the wall of the
            // signed-in account; the archive entry only on one's own wall.
            if (uid < 0 || KApplication.session.getMid().equals(String.valueOf(uid))) {
                menus.add(new MenuItemDetails(
                        R.string.menu_postponed_posts,
                        1003));
                menus.add(new MenuItemDetails(
                        R.string.menu_suggested_posts,
                        1004));
            }
            if (is_me)
                menus.add(new MenuItemDetails(R.string.archived_posts,
                        1005));
            if (uid < 0) {
                menus.add(new MenuItemDetails("VK Donut", 1006));
            }
        }
        return menus;
    }

    /**
     * The session turns a Unix time in seconds into a wall offset. The result becomes
     * offset_shift, and refresh then starts its first page there.
     */
    public final void getOffsetByDate(final long unixtime) {
        showProgressBar(true);
        new Thread() {

            @Override
            public void run() {
                Callback callback = new Callback(getActivity()) {
                    @Override
                    public void ready(Object result) {
                        offset_shift = (Integer) result;
                        refresh();
                    }
                };
                KApplication.session.getWallOffsetByDate(uid, unixtime, post_count, callback, getActivity());
            }
        }.start();


    }

    /**
     * ALL maps to null, meaning no filter value is sent; every other constant maps to its own
     * lower-case keyword.
     */
    public final String getStringByFilter() {
        switch (filter) {
            case ALL:
                return null;
            case DONUT:

                return "donut";
            case OWNER:
                return "owner";
            case ARCHIVED:
                return "archived";
            case SUGGESTS:
                return "suggests";
            case POSTPONED:
                return "postponed";
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 0 comes from compose and edit, and 101 from wall search; a RESULT_OK from
        // either reloads the wall.
        if ((requestCode == 0 || requestCode == 101) && resultCode == Activity.RESULT_OK) {
            refresh();
        }
        // Request 11 returns a chosen target group and the post to repost. Missing extras read as
        // 0.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            long group_id = data.getLongExtra("group_id", 0);
            long post_id = data.getLongExtra("repost_post_id", 0);
            long post_owner_id = data.getLongExtra("repost_post_owner_id", 0);
            RepostHelper repostHelper = new RepostHelper((BaseActivity) getActivity(), repostCallback);
            repostHelper.createRepostDialog(post_id, post_owner_id, group_id, false);
        }
    }

    /**
     * The page callbacks were built before the fragment had an activity, so they receive it here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback.setActivity(activity);
        callback_load_more.setActivity(activity);
    }

    /**
     * Request code 0, so saving the new post refreshes the wall through onActivityResult.
     */
    public void onCompose() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WallPostActivity.class);
        intent.putExtra("com.zaltatro.app.owner_id", uid);
        if (is_suggest) {
            intent.putExtra("com.zaltatro.app.is_suggest", is_suggest);
        }
        startActivityForResult(intent, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session nothing is set up and no request is made.
        if (KApplication.session == null)
            return;
        // A missing user_id argument reads as 0. A negative value marks a group, and its positive
        // id (uid * -1) is used to check the account's editor and moderator roles.
        uid = getArguments().getLong("com.zaltatro.app.user_id");
        show_suggested = getArguments().getBoolean("show_suggested", false);
        is_suggest = getArguments().getBoolean("com.zaltatro.app.is_suggest", false);
        account_id = Long.parseLong(KApplication.session.getMid());
        is_me = uid == account_id;
        if (uid < 0) {
            is_editor = KApplication.db.isAdminOrEditorInGroup(account_id, uid * (-1));
            is_moder = KApplication.db.isModerInGroup(account_id, uid * (-1));
        }
        old_style_news = NewsCursorAdapter.getOldStyleFlag(getActivity());
        card_style_news = NewsCursorAdapter.getCardStyleFlag(getActivity());
        // Only a fresh start fetches from the server. After recreation, displayData shows the
        // posts already stored for this wall.
        if (savedInstanceState == null) {
            refresh();
        }
        showFilterHint();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.wall_messages_list, container, false);
        initSwipeRefreshLayout(view);
        setupFilterSpinner();
        // Listeners are attached before displayData sets the adapter, so paging and item clicks
        // work from the first rows shown.
        lv_wall_message_list = (ListView) view.findViewById(R.id.lv_wall_message_list);
        lv_wall_message_list.setOnItemClickListener(onItemClickListener);
        lv_wall_message_list.setOnItemLongClickListener(onItemLongClickListener);
        lv_wall_message_list.setOnScrollListener(scrollListener);
        NewsFragment.setupWideDivider(card_style_news, old_style_news, lv_wall_message_list);
        // Card style without the old style removes dividers entirely; setupWideDivider has already
        // set the other combinations.
        if (!old_style_news && card_style_news) {
            lv_wall_message_list.setDividerHeight(0);
        }
        displayData();
        return view;
    }

    @Override
    public void onDestroy() {
        // The adapter is released and detached from the list before the base class finishes, so no
        // row outlives the fragment.
        if (wall_message_list_adapter != null) {
            wall_message_list_adapter.destroy();
        }
        wall_message_list_adapter = null;
        if (lv_wall_message_list != null)
            lv_wall_message_list.setAdapter(null);
        lv_wall_message_list = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 23:
                // Unlike the other cases this breaks instead of returning true, so the result
                // comes from the base class handler.
                refresh();
                break;
            case 58:
                onCompose();
                return true;
            case 1011:
                confirmClearWall();
                return true;
            case 1000:
                showFilterDialog();
                return true;
            case 1017:
                wall_message_list_adapter.hide_reposts = !wall_message_list_adapter.hide_reposts;
                wall_message_list_adapter.notifyDataSetChanged();
                return true;
            case 1013:
                // Flipping the direction clears offset_shift, because the shift is only meaningful
                // in direct order.
                direct_order = !direct_order;
                offset_shift = 0;
                refresh();
                return true;
            case 1014:
                showDatePicker();
                return true;
            case 1015:
                // The saved value is an absolute index, so the refresh starts its first page at
                // the remembered post.
                offset_shift = (Integer) positions.get(uid);
                refresh();
                return true;
            case 1012:
                Intent intent = new Intent(getActivity(), DialogsActivity.class);
                startActivity(intent);
                return true;
            case 1016:
                DashboardFragment.ShowAudioAcivity(getActivity(), account_id);
                return true;
            case 1007:
                showSearchWallActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshButton() {
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The position is saved only when the activity is finishing and the wall is shown newest
        // first. A stop caused by recreation
        // or backgrounding leaves the stored value alone. The value includes offset_shift, so it
        // is absolute within the wall.
        if (getActivity() != null && getActivity().isFinishing() && direct_order)
            positions.put(uid, offset_shift + lv_wall_message_list.getFirstVisiblePosition());
    }

    /**
     * Sends the session's create-post call with this post's id and every content argument null,
     * and shows a toast when it answers. The list is not requeried.
     */
    public final void publishNow(final String post_id) {
        new Thread(() -> {
            showProgressBar(true);
            KApplication.session.createWallPost(uid, null, null, null, false, false, false, null, null, null, Long.parseLong(post_id), null, null, new Callback(getActivity()) {
                @Override
                public void ready(Object result) {
                    displayToast(R.string.done);
                }
            }, getActivity());
            showProgressBar(false);
        }).start();
    }

    public void removePost(final String s_post_id, final String s_wall_owner_id) {
        // The ids are parsed before the dialog opens, so a malformed id throws here rather than
        // after confirmation.
        final Long post_id = Long.parseLong(s_post_id);
        final Long wall_owner_id = Long.parseLong(s_wall_owner_id);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Only a true result removes the local row and requeries; a false result
                        // changes nothing.
                        Callback callback = new Callback(getActivity()) {

                            @Override
                            public void ready(Object result) {
                                Boolean ok = (Boolean) result;
                                if (!ok) {
                                    return;
                                }
                                KApplication.db.deleteWallPost(post_id, wall_owner_id);
                                requeryOnUiThread();
                            }
                        };
                        KApplication.session.removeWallPost(post_id, wall_owner_id, callback, getActivity());

                    }
                });
                t.start();
            }
        };
        AlertDialog d = b.setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, okListener)
                .setNegativeButton(R.string.no, null).create();
        d.show();

    }

    /**
     * Safe to call from worker threads because the work is posted to the UI thread. It does
     * nothing when the activity is gone or finishing. The attachment cache is cleared before the
     * requery so rows are rebuilt from the new data.
     */
    public void requeryOnUiThread() {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (wall_message_list_adapter != null)
                        wall_message_list_adapter.clearAttachmentsCache();
                    if (cursor != null) {
                        cursor.requery();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex, "uid=" + uid);
                }
            }
        });
    }

    /**
     * Opens a date picker on today's date and turns the chosen day into a wall offset. A themed
     * context is used on devices that MessageThreadFragment.isBrokenSamsungDevice flags.
     */
    public final void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day_of_month = cal.get(Calendar.DAY_OF_MONTH);
        Context context = getActivity();
        if (MessageThreadFragment.isBrokenSamsungDevice())
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        DatePickerDialog dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i_year, int i_month, int i_day) {
                // Callbacks from a picker that is no longer shown are ignored.
                if (!datePicker.isShown())
                    return;
                @SuppressWarnings("deprecation")
                Calendar calendar = Calendar.getInstance();
                // Only the date is set, so the time of day stays at the current clock time.
                // Dividing by 1000 gives the Unix seconds that getOffsetByDate expects.
                calendar.set(i_year, i_month, i_day);
                long unixtime = calendar.getTimeInMillis() / 1000;
                getOffsetByDate(unixtime);
            }
        }, year, month, day_of_month);
        dateDialog.setCanceledOnTouchOutside(true);
        dateDialog.show();
    }

    public final void showFilterHint() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is stored before the dialog is shown, so the hint appears once per
        // installation, even if it is dismissed at once.
        if (sp.getBoolean("wms", false))
            return;
        sp.edit().putBoolean("wms", true).apply();
        String message = "Чтобы увидеть предложенные/отложенные/архивные посты достаточно нажать на \"Все записи\" в шапке приложения.";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request code 101, so a RESULT_OK return reloads the wall. The pinned post id is sent along
     * with the owner id.
     */
    public void showSearchWallActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), SearchWallActivity.class);
        intent.putExtra("com.zaltatro.app.owner_id", uid);
        intent.putExtra("pinned_post_id", pinned_post_id);
        startActivityForResult(intent, 101);
    }

    /**
     * Each constant except ALL has a matching server keyword in getStringByFilter.
     */
    public enum PostFilter {
        ALL, OWNER, POSTPONED, SUGGESTS, ARCHIVED, DONUT
    }


}
