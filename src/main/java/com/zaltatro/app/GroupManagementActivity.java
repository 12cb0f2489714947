/*
 * Lists a group's managers and lets the user message, edit, dismiss or add one. refreshInThread
 * asks the session for the group's "managers" on a background thread. members_callback stores the
 * result in members and posts it to the UI thread, where displayData creates the adapter on first
 * use. Tapping a row opens a dialog menu of actions. The edit and search screens report back
 * through onActivityResult with request codes 1 and 2, and a successful dismissal or edit reloads
 * the list.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.Contact;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;

import java.util.ArrayList;

public class GroupManagementActivity extends BaseActivity {

    public final int user_page_size = 50;
    public GroupManagersAdapter adapter;
    public ListView lv_list;
    /**
     * Latest manager list from the server; a null response leaves the previous list in place, and
     * onActivityResult searches it for a picked user's role.
     */
    public ArrayList<User> members = new ArrayList<User>();
    public long group_id;
    /**
     * Contacts passed in by the caller, possibly null; showEditActivity scans them to tell the
     * edit screen whether the user is a contact.
     */
    public ArrayList<Contact> contacts;
    /**
     * Set on every row tap and read later by onComletedDismiss, so the toast names the most
     * recently tapped user.
     */
    public String user_name;
    /**
     * Both outcomes hide the progress bar that refreshInThread showed; errors go to the base
     * Callback handling first.
     */
    public final Callback members_callback = new Callback(this) {

        @Override
        public void error(Throwable ex){
            super.error(ex);
            showProgressBar(false);
        }

        @Override
        public void ready(Object response) {
            BaseActivity a = GroupManagementActivity.this;
            if (a == null)
                return;
            // Unchecked cast: the members request is expected to deliver a list of User. A null
            // list keeps the old members, so the screen is redrawn with the previous data.
            ArrayList<User> items = (ArrayList<User>) response;
            showProgressBar(false);
            if(items!=null)
                members = items;
            displayDataInUI(members);
        }
    };

    /**
     * Must run on the UI thread. The adapter is built and attached to the list only once, and
     * later calls just replace its data. Any failure is reported and toasted rather than thrown.
     */
    private void displayData(ArrayList<User> items) {
        try {
            if (this.adapter == null) {
                this.adapter = new GroupManagersAdapter(this);
                this.lv_list.setAdapter(adapter);
            }           
            this.adapter.displayData(items);
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The callback can arrive off the UI thread, so the redraw is posted there; nothing is posted
     * once the activity is finishing.
     */
    private void displayDataInUI(final ArrayList<User> items) {
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData(items);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_members);
        setHeaderTitle(R.string.title_management);
        
        setupRefreshButton();
        
        // Defaults to 0 when the caller sends no group id.
        group_id = getIntent().getLongExtra("com.zaltatro.app.group_id", 0);
        contacts = (ArrayList<Contact>) getIntent().getSerializableExtra("com.zaltatro.app.contacts");

        lv_list = (ListView) findViewById(R.id.lv_members_list); 
        
        lv_list.setOnItemClickListener(onItemClickListener);

        refreshInThread();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter so the list stops holding it while the activity is destroyed.
        lv_list.setAdapter(null);
        super.onDestroy();
    }
    
    @Override
    public void onRefreshButton() {
        refreshInThread();
    }
    
    /**
     * Shows the progress bar, then requests up to 50 managers from offset 0, with photo and online
     * fields, on a new thread. The result arrives through members_callback.
     */
    public void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                Session session = KApplication.session;
                if (session == null)
                    return;
                session.getGroupsMembers(group_id, 50, 0, null, "managers", "photo_100,online", members_callback, GroupManagementActivity.this);
            }
        }.start();
    }

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The row's User comes from the tag that GroupManagersAdapter.getView sets, not from
            // position.
            final User item = (User) view.getTag();
            if (item == null)
                return;
            
            // the trailing "add" row opens the manager search
            if(item.role!=null && item.role.equals("add")) {
                addNewManager();
                return;
            }
            
            // Stores the tapped user locally before any action uses it.
            KApplication.db.createOrUpdateUser(item, false);

            final String user_id = String.valueOf(item.uid);
            final String role = item.role;          
            user_name = item.first_name + " " + item.last_name;

            // Each entry carries a code handled by the switch below. The dismiss entry (code 3) is
            // added only for a non-null role other than "creator", so creators can only be
            // messaged or edited.
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
            menuItems.add(new MenuItemDetails(R.string.label_edit, 2));
            
            if(item.role!=null && !item.role.equals("creator")) {
                menuItems.add(new MenuItemDetails(R.string.label_dismiss_manager, 3));
            }

            Dialog dialog = new AlertDialog.Builder(Helper.getBaseActivity(GroupManagementActivity.this))
                    .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is an index into menuItems, so it maps to the right code even
                            // when the dismiss entry is absent.
                            int code = menuItems.get(which).code;
                            switch (code) {
                                case 1:
                                    Helper.showMessages(Long.parseLong(user_id), GroupManagementActivity.this);
                                    break;
                                case 2:
                                    showEditActivity(Long.parseLong(user_id), role);
                                    break;
                                case 3:
                                    dismissManager(Long.parseLong(user_id));
                                    break;
                            }
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };
    
    /**
     * Opens the search screen in user-selection mode, limited to this group's members; the pick
     * returns under request code 2.
     */
    public final void addNewManager() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("com.zaltatro.app.search_user", true);
        intent.putExtra("com.zaltatro.app.members_for_group", group_id);
        intent.putExtra("com.zaltatro.app.select_user", true);
        startActivityForResult(intent, 2);
    }
    
    /**
     * A response of Integer 1 counts as success; null or any other value only hides the progress
     * bar.
     */
    public final Callback dismiss_callback = new Callback(this) {

        @Override
        public void error(Throwable ex){
            super.error(ex);
            showProgressBar(false);
        }

        @Override
        public void ready(Object response) {
            showProgressBar(false);
            Integer ret = (Integer) response;
            if (ret!=null && ret == 1) {
                onComletedDismiss();
            }
        }
    };
    
    /**
     * Sends groupsEditManager for the user with null in every slot after the user id, on a
     * background thread; the result goes to dismiss_callback.
     */
    public final void dismissManager(final long user_id) {
        showProgressBar(true);
        new Thread() {
            public void run() {
                Session session = KApplication.session;
                if (session == null)
                    return;
                session.groupsEditManager(group_id, user_id, null, null, null, null, null, dismiss_callback, GroupManagementActivity.this);
            }
        }.start();
    }
    
    /**
     * Toasts using user_name from the last tapped row, then reloads the manager list.
     */
    public final void onComletedDismiss() {
        displayToast(user_name + " " + getString(R.string.toast_demoted));
        refreshInThread();
    }
    
    /**
     * The first contact whose user_id equals the given id sets is_contact and supplies its desc as
     * the position. Both stay false and null when contacts is null or nothing matches. Results
     * come back under request code 1.
     */
    public final void showEditActivity(long user_id, String role) {
        Intent intent = new Intent(this, EditGroupManagerActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", group_id);
        intent.putExtra("com.zaltatro.app.user_id", user_id);
        intent.putExtra("com.zaltatro.app.role", role);
        boolean is_contact = false;
        String contact_position = null;
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact.user_id != null && contact.user_id.equals(user_id)) {
                    is_contact = true;
                    contact_position = contact.desc;
                    break;
                }
            }
        }
        intent.putExtra("com.zaltatro.app.is_contact", is_contact);
        intent.putExtra("com.zaltatro.app.contact_position", contact_position);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed edit may change roles, so the list is reloaded.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            refreshInThread();
        }
        // A user picked in search arrives as a numeric string. Their role is taken from the
        // current members and stays null if they are not yet a manager, so the edit screen opens
        // without a role.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            String user_id = data.getStringExtra("user_id");
            if (user_id != null) {
                long id = Long.parseLong(user_id);
                String role = null;
                for (User user : members) {
                    if (user.uid == id) {
                        role = user.role;
                        break;
                    }
                }
                showEditActivity(id, role);
            }
        }
    }
}
