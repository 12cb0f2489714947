/*
 * Shows a filterable list of suggested users for the signed-in account and lets the user open,
 * message, copy a link to or hide each one. refreshInThread fetches suggestions on a background
 * thread, and callback drops users recorded as hidden for account_id and stores the rest in
 * suggestions. Filtering, hiding and fresh results all pass through displayData, which rebinds the
 * shared adapter to lv_user_list. A fetch starts in onCreate, before onCreateView builds the
 * views, so displayData must cope with an absent list view.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.RecommendationsHelper;
import com.zaltatro.utils.ScrollPauser;

import java.util.ArrayList;

public class SuggestionsFriendsFragment extends BaseFragment {
    public final ScrollPauser pauser = new ScrollPauser();
    public ListView lv_user_list;
    public UsersListAdapter adapter;
    /**
     * Receives the result of session.getSuggestions; it may run off the UI thread, so list updates
     * are posted through displayDataInUI.
     */
    public final Callback callback = new Callback(getActivity()) {

        @Override
        public void ready(Object data) {
            // The fragment may already be detached when the response arrives, and displayDataInUI
            // needs an activity to post to.
            if (getActivity() == null) {
                return;
            }
            ArrayList<User> suggestions = (ArrayList<User>) data;
            showProgressBar(false);

            // A null result keeps the previous suggestions, which are displayed again below, so a
            // failed payload does not empty the list.
            if (suggestions != null) {
                ArrayList<User> visible = new ArrayList<>();
                for (User user: suggestions) {
                    // Hidden state is looked up per account, so a user hidden under one account
                    // still appears for another.
                    if (!RecommendationsHelper.isHiddenUser(account_id, user.uid)) {
                        visible.add(user);
                    }
                }
                SuggestionsFriendsFragment.this.suggestions = visible;
            }

            displayDataInUI(SuggestionsFriendsFragment.this.suggestions);
        }

        @Override
        public void error(Throwable error) {
            super.error(error);
            showProgressBar(false);
        }
    };
    public EditText filterText;
    public ArrayList<User> suggestions = new ArrayList<>();
    public long account_id;
    /**
     * Re-filters on every keystroke and shows the clear button only while the box holds text.
     */
    public final TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filter(s);
            if (btn_clear != null) {
                btn_clear.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }

    };
    public ImageButton btn_clear;

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked row's User is read from the view tag rather than by position, so rows
            // without a tag are ignored.
            User user = (User) view.getTag();

            if (user != null) {
                // Stores the user locally before the profile screen opens.
                KApplication.db.createOrUpdateUser(user, false);

                Helper.ShowProfile(String.valueOf(user.uid), getActivity());
            }
        }
    };
    public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            User user = (User) view.getTag();

            if (user == null)
                return false;

            final String profile_id = String.valueOf(user.uid);
            final User u = user;

            // Each entry carries its own action code, and the dialog indexes this list with which,
            // so reordering entries keeps each action bound to its label.
            final ArrayList<MenuItemDetails> items = new ArrayList<>();

            items.add(new MenuItemDetails(R.string.label_replies, 1));
            items.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
            items.add(new MenuItemDetails(R.string.label_copy_video_link, 3));
            items.add(new MenuItemDetails(R.string.delete, 4));

            AlertDialog dlg = new AlertDialog.Builder(Helper.getBaseActivity(getActivity())).setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (items.get(which).code) {
                        case 1:
                            Helper.showMessages(Long.parseLong(profile_id), getActivity());
                            break;

                        case 2:
                            ProfileFragment.showNewMessage(profile_id, getActivity());
                            break;

                        case 3: {
                            Helper.copyProfileLink(profile_id, getActivity());
                            break;
                        }

                        case 4: {
                            hideUser(u);
                            break;
                        }
                    }
                }
            }).create();
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();

            return true;
        }
    };

    /**
     * Builds the adapter on first use and reuses it afterwards; the list view is null until
     * onCreateView runs, so early results only fill the adapter and are attached later.
     */
    private void displayData(ArrayList<User> data) {
        try {
            if (adapter == null) {
                adapter = new UsersListAdapter(getActivity());
            }

            adapter.displayData(data);
            
            if (lv_user_list != null) {
                lv_user_list.setAdapter(adapter);
            }
        }
        catch (Exception e) {
            Helper.reportError(e);
            displayToast(e.getMessage());
            e.printStackTrace();
        }
    }

    private void displayDataInUI(final ArrayList <User> data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData(data);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The session id is parsed as a number; a non-numeric id throws here.
        account_id = Long.parseLong(KApplication.session.getMid());

        // Fetching starts before the view exists; displayData tolerates the missing list view.
        refreshInThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.friends_list, container, false);

        lv_user_list = (ListView) root.findViewById(R.id.lv_user_list);
        lv_user_list.setOnItemClickListener(onItemClickListener);
        lv_user_list.setOnItemLongClickListener(onItemLongClickListener);
        lv_user_list.setOnScrollListener(scrollListener);

        filterText = (EditText) root.findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);

        btn_clear = (ImageButton) root.findViewById(R.id.clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterText.setText("");
                hideSoftKeyboard();
            }
        });

        return root;
    }

    @Override
    public void onDestroy() {
        if (lv_user_list != null)
            lv_user_list.setAdapter(null);

        if (filterText != null) {
            filterText.removeTextChangedListener(filterTextWatcher);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Matches the id given to the refresh entry in fillMenuItems.
            case 23:
                refreshInThread();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void fillMenuItems(Menu menu) {
        menu.add(0, 23, 500, R.string.refresh);
    }

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    /**
     * Shows the progress bar on the calling thread, then runs the network request on a new thread;
     * callback hides the bar when the request ends, whether it succeeds or fails.
     */
    public void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                Session session = KApplication.session;
                if (session == null)
                    return;

                // No tag is passed; only the online status and the 100-pixel photo fields are
                // requested.
                String utag = null;

                String fields = "online, photo_100";
                session.getSuggestions(utag, fields, callback, getActivity());
            }
        }.start();
    }

    /**
     * An empty filter shows every suggestion; otherwise a user is kept when either name contains
     * the text. String.contains is case-sensitive, so "an" matches "Anna" through its "an" but
     * "An" does not match "anna".
     */
    public final void filter(CharSequence filterStr) {
        ArrayList<User> filtered;

        if(filterStr.length() == 0){
            displayData(suggestions);
        } else{
            filtered = new ArrayList<>();
            for (User u : suggestions) {
                if(u.last_name.contains(filterStr) || u.first_name.contains(filterStr)) {
                    filtered.add(u);
                }
            }
            displayData(filtered);
        }
    }

    public final void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
    }

    public final void hideUser(User user) {
        RecommendationsHelper.hideUser(account_id, user.uid);
        // Removes the user from the stored suggestions and redraws the full list, not the filtered
        // view.
        suggestions.remove(user);
        displayData(suggestions);
    }

    /**
     * Only scroll-state changes are forwarded to pauser; per-frame scroll positions are ignored.
     */
    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            pauser.scrollStateChanged(scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };
}
