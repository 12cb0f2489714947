/*
 * Lets the user choose whether contact sync covers all friends or only chosen friend groups, and
 * writes the choice into SyncActivity.syncSettings before finishing. The done button works in two
 * steps tracked by step: first it reads the radio choice, then, in group mode, it requires at
 * least one checked group. Group lists are fetched on a background thread through
 * KApplication.session. The callback builds one checkbox per list, and each box's check listener
 * keeps checkedGroups matched to the boxes.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zaltatro.app.api.FriendsList;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SyncSelectionActivity extends BaseActivity {

    public ArrayList friendsList;
    public LinearLayout ll_checkgroups_placeholder;
    public RadioButton rb_all_friends;
    public RadioGroup rg_radiobuttons_placeholder;
    /**
     * 0 while the radio choice is shown, 1 once the group checkboxes are shown; the done listener
     * branches on it.
     */
    public int step = 0;
    /**
     * Group ids taken from checkbox tags; also handed to syncSettings as the saved selection.
     */
    public final ArrayList<Integer> checkedGroups = new ArrayList<>();


    public final Callback callback_friendsLists = new Callback(this) {

        @Override
        public void error(Throwable th) {
            showProgressBar(false);
            super.error(th);
        }

        @Override
        public void ready(Object obj) {
            // The result is cast to a raw list whose items generateGroupsCheckboxes reads as
            // FriendsList; a null result only hides the progress bar.
            friendsList = (ArrayList) obj;
            showProgressBar(false);
            if (friendsList != null) {
                generateGroupsCheckboxes();
            }
        }
    };

    public final CompoundButton.OnCheckedChangeListener cb_listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            Integer groupID = (Integer) compoundButton.getTag();
            if (groupID == null) {
                return;
            }
            if (isChecked) {
                checkedGroups.add(groupID);
            } else {
                // groupID is an Integer, so this calls remove(Object) and drops the id value, not
                // the element at that index.
                checkedGroups.remove(groupID);
            }
        }
    };

    public final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (step) {
                case 0:
                    // All friends stores type 0 and closes. Groups reveals the checkboxes and
                    // moves to step 1, so the next tap validates the selection.
                    if (rb_all_friends.isChecked()) {
                        finish();
                        SyncActivity.syncSettings.sync_type = 0;
                    } else {
                        showFriendsGroups();
                    }
                    SyncSelectionActivity.this.step = 1;
                    return;
                case 1:
                    // Refuses to finish with no group checked, leaving step at 1 so the user can
                    // pick a group and tap again.
                    if (checkedGroups.isEmpty()) {
                        Toast.makeText(SyncSelectionActivity.this, R.string.sync_select_warning, Toast.LENGTH_LONG).show();
                        return;
                    }
                    finish();
                    SyncActivity.syncSettings.sync_type = 1;
                    SyncActivity.syncSettings.checkedGroups = checkedGroups;
                    return;
            }
        }
    };

    public final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    public final void generateGroupsCheckboxes() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Clears earlier boxes so a repeated load does not duplicate them.
                ll_checkgroups_placeholder.removeAllViews();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                for (int i = 0; i < friendsList.size(); i++) {
                    CheckBox cb = new CheckBox(SyncSelectionActivity.this);
                    cb.setText(((FriendsList) friendsList.get(i)).name);
                    cb.setTag(Integer.valueOf(((FriendsList) friendsList.get(i)).lid));
                    cb.setOnCheckedChangeListener(cb_listener);
                    cb.setLayoutParams(lp);
                    ll_checkgroups_placeholder.addView(cb);
                    // Checked after the listener is attached and the box is added, so
                    // pre-selecting groups saved in syncSettings fires cb_listener and refills
                    // checkedGroups.
                    cb.setChecked(SyncActivity.syncSettings.checkedGroups.contains(((FriendsList) friendsList.get(i)).lid));
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_selection);
        setHeaderTitle(R.string.sync_contacts);
        Button btnDone = (Button) findViewById(R.id.btn_done);
        btnDone.setText(R.string.ok);
        btnDone.setOnClickListener(listener);
        this.rg_radiobuttons_placeholder = (RadioGroup) findViewById(R.id.rg_radiobuttons_placeholder);
        this.rb_all_friends = (RadioButton) findViewById(R.id.rb_all_friends);
        RadioButton rb_friends_groups = (RadioButton) findViewById(R.id.rb_friends_groups);
        // Restores the last saved mode; a sync_type other than 0 or 1 leaves both buttons
        // unchecked.
        this.rb_all_friends.setChecked(SyncActivity.syncSettings.sync_type == 0);
        rb_friends_groups.setChecked(SyncActivity.syncSettings.sync_type == 1);
        this.ll_checkgroups_placeholder = (LinearLayout) findViewById(R.id.ll_checkgroups_placeholder);
        findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);
    }

    public final void showFriendsGroups() {
        ll_checkgroups_placeholder.setVisibility(View.VISIBLE);
        // Loads only when nothing is cached; otherwise the checkboxes built by the earlier load
        // stay in place.
        if (friendsList == null || friendsList.isEmpty()) {
            getFriendsList();
        }
        rg_radiobuttons_placeholder.setVisibility(View.GONE);
    }

    public final void getFriendsList() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.friendsLists(null, false, callback_friendsLists, SyncSelectionActivity.this);
            }
        }.start();
    }
}
