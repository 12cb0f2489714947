/*
 * Shows one of three lists for a profile in a single ListView: friend requests, followers, or
 * subscriptions made of users and groups. refreshInThread picks the request from the argument
 * flags and runs it on a background thread. The matching callback stores the result and hands it
 * to createAdapter or displayInterestingPages, which set a new adapter on the UI thread. The three
 * callbacks are built before the fragment is attached, so onAttach gives each its activity.
 * users_ids is shared between the followers and requests callbacks and createAdapter, which is
 * also called from onCreateView.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.InterestingPages;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

/**
 * @brief Фрагмент для подписчиков
 */
public class FollowersFragment extends BaseFragment {
    /**
     * True selects the followers request; when this and friend_requests are both false,
     * subscriptions are loaded.
     */
    public boolean is_followers = false;
    /**
     * Falls back to 0 when the argument is missing.
     */
    public long owner_id;
    /**
     * True when owner_id, as decimal text, equals the session's own id; it is passed to the
     * adapter only together with is_followers.
     */
    public boolean is_me;
    public ListView lv_user_list;
    /**
     * Replaced as a whole by each followers or requests load; createAdapter does nothing while it
     * is still null.
     */
    public ArrayList users_ids;
    public FriendsListAdapter friends_list_adapter;
    public boolean friend_requests = false;
    /**
     * getActivity() is still null when field initialisers run, so the real activity is set on each
     * callback in onAttach.
     */
    public final Callback follow_callback = new Callback(getActivity()) {
        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object obj) {
            showProgressBar(false);
            final ArrayList<User> users = (ArrayList<User>) obj;
            // A null result keeps the previous ids and adapter; only the progress bar is hidden.
            if (users != null) {
                // Full user records go to the database, and only their uids are kept for the
                // adapter.
                KApplication.db.createOrUpdateUsers(users);
                users_ids = new ArrayList();
                for (User user : users)
                    users_ids.add(user.uid);

                createAdapter();
            }
        }

        @Override
        public void error(Throwable obj) {
            super.error(obj);
            showProgressBar(false);
        }
    };

    /**
     * Коллбэк на получение пользователей для заявок в друзья
     */
    public final Callback requests_callback = new Callback(getActivity()) {
        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object obj) {
            // Each entry is an array whose first element is the requesting user's id as a Long.
            ArrayList<Object[]> users = (ArrayList<Object[]>) obj;
            users_ids = new ArrayList();
            if (users != null) {
                for (Object[] user : users)
                    users_ids.add((Long) user[0]);
            }
            showProgressBar(false);
            if (users_ids != null) {
                // Asks for records of the listed users that are not yet known, before the adapter
                // is built.
                KApplication.getMissingUsers(users_ids);
                createAdapter();
            }
        }

        @Override
        public void error(Throwable obj) {
            super.error(obj);
            showProgressBar(false);
        }
    };
    public final Callback callback = new Callback(getActivity()) {
        @Override
        public void ready(Object obj) {
            // Subscriptions hold both users and groups, so they bypass users_ids and get their own
            // adapter.
            InterestingPages usersAndgroups = (InterestingPages) obj;
            showProgressBar(false);
            if (usersAndgroups != null) {
                KApplication.getMissingUsers(usersAndgroups.users);
                KApplication.getMissingGroups(usersAndgroups.groups);
                displayInterestingPages(usersAndgroups);
            }
        }

        @Override
        public void error(Throwable obj) {
            super.error(obj);
            showProgressBar(false);
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The callbacks were created with no activity, and they need one to report errors and run
        // UI work.
        callback.setActivity(activity);
        requests_callback.setActivity(activity);
        follow_callback.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        owner_id = getArguments().getLong("com.zaltatro.app.user_id", 0);
        is_followers = getArguments().getBoolean("com.zaltatro.app.followers", false);
        is_me = String.valueOf(owner_id).equals(KApplication.session.getMid());
        friend_requests = getArguments().getBoolean("friend_requests", false);
        // A recreated fragment holds no list and its host keeps it, so it loads as well.
        refreshInThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.followers, container, false);
        lv_user_list = (ListView) v.findViewById(R.id.lv_user_list);
        lv_user_list.setOnItemClickListener(onItemClickListener);
        lv_user_list.setOnItemLongClickListener(onItemLongClickListener);
        createAdapter();
        return v;
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter so the list no longer references it after the fragment is
        // destroyed.
        if (lv_user_list != null)
            lv_user_list.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Создаёт и запускает новый поток для получения данных
     */
    public void refreshInThread() {
        showProgressBar(true);
        // Network calls run off the UI thread; the callbacks hide the progress bar and post list
        // changes back through runOnUiThread.
        new Thread() {
            public void run() {
                // friend_requests takes priority over is_followers; followers are requested with
                // name, photo and online fields, and both followers and subscriptions fetch up to
                // 200 entries from offset 0.
                if (friend_requests)
                    KApplication.session.getRequestsFriends(1, false, requests_callback, getActivity());
                else {
                    if (is_followers)
                        KApplication.session.getFollowers(owner_id, 0, 200, "first_name,last_name,photo_100,online", null, follow_callback, getActivity());
                    else
                        KApplication.session.getSubscriptions(owner_id, 0, 200, null, callback, getActivity());
                }
            }
        }.start();
    }

    @Override
    public void fillMenuItems(Menu menu) {
        // Item id 23 must match the case in onOptionsItemSelected.
        menu.add(0, 23, 500, R.string.refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 23:
                refreshInThread();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int index, long id) {
            // Rows tag themselves with the id as a string; positive ids are users, and any other
            // value is a group whose id is the negated value, so "-42" opens group 42.
            String userId = (String) view.getTag();
            if (userId != null) {
                long longId = Long.parseLong(userId);
                if (longId > 0)
                    ShowProfile(userId);
                else
                    Helper.showGroup(-longId, getActivity());
            }
        }
    };

    public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int index, long id) {
            final String profile_id = (String) view.getTag();
            // Only users get this menu; for groups false is returned, so the long press is not
            // consumed.
            if (profile_id != null && Long.parseLong(profile_id) > 0) {
                ArrayList<MenuItemDetails> menuItems = new ArrayList();
                menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
                menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
                menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, 3));

                Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Dispatches on each entry's code rather than its position, so the
                                // switch stays correct if entries change order.
                                switch (menuItems.get(item).code) {
                                    case 1:
                                        Helper.showMessages(Long.parseLong(profile_id), getActivity());
                                        break;
                                    case 2:
                                        ProfileFragment.showNewMessage(profile_id, getActivity());
                                        break;
                                    case 3:
                                        Helper.copyProfileLink(profile_id, getActivity());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                return true;
            }
            return false;
        }
    };

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    public void ShowProfile(String currentUserId) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ProfileInfoActivity.class);
        // The user id travels as a string extra, not a long.
        intent.putExtra("com.zaltatro.app.user_id", currentUserId);
        startActivity(intent);
    }

    public final void createAdapter() {
        // Nothing is shown until a followers or requests load has filled users_ids.
        if (users_ids == null)
            return;
        // A load can finish after the activity has gone or is finishing; its result is then
        // dropped.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter treats the list as the user's own followers only when both flags
                // hold. Each load replaces the previous adapter.
                friends_list_adapter = new FriendsListAdapter(users_ids, getActivity(), is_me && is_followers, friend_requests);
                lv_user_list.setAdapter(friends_list_adapter);
            }
        });
    }

    public final void displayInterestingPages(final InterestingPages ip) {
        // Subscription results that arrive after the activity has gone are dropped here.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterestingPagesAdapter adapter = new InterestingPagesAdapter(ip, getActivity());
                lv_user_list.setAdapter(adapter);
            }
        });
    }
}
