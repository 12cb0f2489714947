/*
 * Lists the mutual friends of the user whose id arrives in the fragment arguments. onCreate starts
 * a worker thread that calls session.getMutual with callback; ready stores the returned ids, asks
 * KApplication to load any missing users, hides the progress bar and builds the adapter on the UI
 * thread. The result may come before or after onCreateView, so both places call
 * displayDataOnUiThread, and whichever runs once both the ids and the list exist attaches the
 * adapter. Tapping a row opens that user's profile.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class MutualFriendsFragment extends BaseFragment {

    public ListView lv_user_list;
    public FriendsListAdapter friends_list_adapter;
    public String target_uid;
    /**
     * Ids exactly as handed to ready; stays null until the first result arrives.
     */
    public ArrayList users_ids;

    public final Callback callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            // On failure only the progress bar is cleared; the old list stays.
            showProgressBar(false);
        }

        @Override
        public void ready(Object obj) {
            users_ids = (ArrayList)obj;
            KApplication.getMissingUsers(users_ids);

            showProgressBar(false);
            // The fragment may already be detached when the network result comes back.
            if (getActivity()==null)
                return;
            displayDataOnUiThread();
        }
    };

    private void displayDataOnUiThread() {
        // No result yet; ready will call again once the ids arrive.
        if (users_ids == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                friends_list_adapter = new FriendsListAdapter(users_ids, getActivity());
                // The view may not be created yet, in which case onCreateView attaches the adapter
                // later.
                if (lv_user_list!=null)
                    lv_user_list.setAdapter(friends_list_adapter);
            }
        });
    }

    private void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                // target_uid must be a decimal string; Long.parseLong throws on anything else, and
                // it would throw on this worker thread.
                KApplication.session.getMutual(Long.parseLong(target_uid), null, callback, getActivity());
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        target_uid = args.getString("com.zaltatro.app.user_id");
        refreshInThread();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.friends_list, container, false);

        lv_user_list = (ListView) v.findViewById(R.id.lv_user_list);
        lv_user_list.setOnItemClickListener(onItemClickListener);
        ((FrameLayout) v.findViewById(R.id.friend_search)).setVisibility(View.GONE);

        displayDataOnUiThread();

        return v;
    }

    @Override
    public void onDestroy() {
        if (lv_user_list!=null) {
            // Detaches the adapter from the list before the fragment is torn down.
            lv_user_list.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The row view's tag is read as the user id string.
            final String user_id = (String) view.getTag();

            Helper.ShowProfile(user_id, getActivity());
        }
    };
}
