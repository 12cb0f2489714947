/*
 * Shows the users who voted for one poll answer, in pages of 50. The poll, answer and owner ids
 * and the board flag come from the intent. refreshInThread loads the first page on a background
 * thread through the session, and voters_callback saves the users to the database and replaces the
 * list. Scrolling near the end calls loadMore, which asks for the next page starting at the
 * current list size and appends it. The int state gates paging: only 0 lets a new page start, 1
 * marks a load in flight, 2 an error and 3 an empty page.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.zaltatro.utils.ScrollPauser;

import java.util.ArrayList;

public class PollVotersActivity extends BaseActivity {

    private ListView lv_user_list;
    private long poll_id, answer_id, owner_id;
    private boolean is_board;
    private UsersListAdapter adapter;

    /**
     * Field list sent with every voters request, so each User comes back with names, online status
     * and photo.
     */
    private final String fields = "first_name,last_name,online,photo_100";

    /**
     * Page size for both the first request at offset 0 and each loadMore request.
     */
    private final long user_page_size = 50;

    /**
     * Stays -1 until onCreate finishes, then becomes 0. Neither 2 nor 3 is set back to 0 by the
     * code here, so once either is reached no further pages are requested.
     */
    int state = -1;

    final ScrollPauser pauser = new ScrollPauser();

    /**
     * Holds every loaded voter in order, and its size is the offset for the next page.
     */
    private ArrayList voters = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friends_list2);
        setupRefreshButton();

        lv_user_list = findViewById(R.id.lv_user_list);
        lv_user_list.setOnScrollListener(scrollListener);
        lv_user_list.setOnItemClickListener(onItemClickListener);
        lv_user_list.setOnItemLongClickListener(onItemLongClickListener);

        answer_id = getIntent().getLongExtra("com.zaltatro.app.answer_id", 0);
        poll_id = getIntent().getLongExtra("com.zaltatro.app.poll_id", 0);
        owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
        is_board = getIntent().getBooleanExtra("com.zaltatro.app.is_board", false);

        String title = getIntent().getStringExtra("com.zaltatro.app.title");

        setHeaderTitle(title);

        refreshInThread();
        // Set only after the first request has started, so from here onScroll may begin paging.
        state = 0;
    }

    @Override
    public void onDestroy(){
        lv_user_list.setAdapter(null); // clear reference
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Item id 23 is the one onOptionsItemSelected maps to refreshInThread, and 500 is its
        // order in the menu.
        menu.add(0, 23, 500, R.string.refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case 23:
                refreshInThread();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    /**
     * Always reloads from offset 0. getPollVoters is given a list that holds just this answer id,
     * and the result arrives through voters_callback.
     */
    public void refreshInThread(){
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                ArrayList ids = new ArrayList();
                ids.add(answer_id);

                KApplication.session.getPollVoters(poll_id, owner_id, ids, user_page_size, 0, fields, is_board, voters_callback, PollVotersActivity.this);
            }
        }.start();
    }

    final Callback voters_callback = new Callback(PollVotersActivity.this) {
        @Override
        public void error(Throwable error) {
            super.error(error);
            showProgressBar(false);
        }

        @Override
        public void ready(Object obj) {
            // A non-null result replaces the whole list, so after a refresh voters holds only the
            // first page. On null the previous list is shown again.
            ArrayList<User> users = (ArrayList<User>) obj;
            if(users != null) {
                KApplication.db.createOrUpdateUsers(users);
                voters = users;
            }
            showProgressBar(false);
            displayDataInUI(voters);
        }
    };

    final private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView l, View v, int position, long id) {
            // The clicked row's User is read from the view tag, not looked up by position.
            User user = (User) v.getTag();

            long uid = user.uid;
            Helper.ShowProfile(uid, PollVotersActivity.this);
        }
    };

    final private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView l, View v, int position, long id) {
            User user = (User) v.getTag();

            final String profile_id = Long.toString(user.uid);

            // Each entry pairs a label with a code, and the click handler switches on the chosen
            // entry's code.
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
            menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
            menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, 3));
            final AlertDialog dlg = new AlertDialog.Builder(PollVotersActivity.this)
                    .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            switch (menuItems.get(item).code) {
                                case 3:
                                    Helper.copyProfileLink(profile_id, PollVotersActivity.this);
                                    break;
                                case 2:
                                    ProfileFragment.showNewMessage(profile_id, PollVotersActivity.this);
                                    break;
                                case 1:
                                    // profile_id holds the uid as text, so it is parsed back to a
                                    // long for this call.
                                    Helper.showMessages(Long.parseLong(profile_id), PollVotersActivity.this);
                                    break;
                            }

                        }
                    })
                    .create();
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
            return true;
        }
    };

    private void displayData(ArrayList users){
        try{
            // The adapter is created and attached once, on the first result, and later calls only
            // hand it the new list.
            if(adapter == null){
                adapter = new UsersListAdapter(this);
                lv_user_list.setAdapter(adapter);
            }
            adapter.displayData(users);

        } catch (Exception e){
            Helper.reportError(e);
            displayToast(e.getMessage());
            e.printStackTrace();
        }
    }

    private void displayDataInUI(final ArrayList users){
        // Skips the UI update when the activity is finishing, since a result can arrive after the
        // user has left.
        if(isFinishing()){
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData(users);
            }
        });
    }

    final private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // With no rows the near-end test below would pass at once (0 + 0 >= -2), so an empty
            // list never triggers paging.
            if(totalItemCount == 0){
                return;
            }
            // Loads when the last visible row is within two of the end. For example, first row 40
            // with 8 visible against 50 total gives 48 >= 48. Setting state to 1 blocks repeat
            // loads until the callback answers.
            if ((firstVisibleItem + visibleItemCount >= totalItemCount - 2) && state == 0) {
                Log.i("Kate.PollVotersActivity", "Loading more");
                state = 1;
                loadMore();
                showProgressBar(true);
            }
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            pauser.scrollStateChanged(scrollState);
        }
    };

    final Callback voters_load_more_callback = new Callback(PollVotersActivity.this) {
        @Override
        public void error(Throwable error) {
            super.error(error);
            state = 2;
            showProgressBar(false);
        }

        @Override
        public void ready(Object obj) {
            if(PollVotersActivity.this == null){
                return;
            }
            ArrayList<User> users = (ArrayList<User>) obj;
            // New users are appended and the whole list is redisplayed. A null or empty page means
            // there are no more voters, so state 3 stops further requests.
            if(users != null && !users.isEmpty()) {
                KApplication.db.createOrUpdateUsers(users);
                for (User user : users) {
                    voters.add(user);
                }
                displayDataInUI(voters);
                state = 0;
            } else {
                state = 3;
            }
            showProgressBar(false);
        }
    };

    private void loadMore(){
        new Thread() {
            @Override
            public void run() {
                if(KApplication.session == null){
                    return;
                }
                // Offset is the number of voters already held, e.g. 50 after the first page, so
                // the request covers the next 50.
                long offset = voters.size();
                ArrayList ids = new ArrayList();
                ids.add(answer_id);

                KApplication.session.getPollVoters(poll_id, owner_id, ids, user_page_size, offset, fields, is_board, voters_load_more_callback, PollVotersActivity.this);
            }
        }.start();
    }
}
