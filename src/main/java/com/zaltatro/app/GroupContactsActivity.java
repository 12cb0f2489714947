/*
 * Shows a list of group contacts passed in through the intent and adds profile data from the
 * server for contacts tied to a user account. onCreate reads the contacts, wires the list
 * listeners and calls getProfiles, which gathers user ids on a background thread and requests
 * their profiles. profiles_callback then builds ContactItem entries and posts them to the UI
 * thread for the adapter. A tap opens a profile, dials a phone or composes an email depending on
 * the contact type, and a long tap on a resolved user offers replies or a new message.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.Contact;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class GroupContactsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_members);

        setHeaderTitle(R.string.title_group_contacts);

        // Contacts arrive as a serializable list in the intent; the later loops cast each element
        // to Contact.
        contacts = (ArrayList)getIntent().getSerializableExtra("com.zaltatro.app.contacts");

        lv_list = (ListView) findViewById(R.id.lv_members_list);
        lv_list.setOnItemClickListener(onItemClickListener);
        lv_list.setOnItemLongClickListener(onItemLongClickListener);

        getProfiles();
    }

    /**
     * A raw list of Contact objects from the intent, read both on the background thread and in the
     * callback.
     */
    public ArrayList contacts;
    public ListView lv_list;
    public ContactsListAdapter adapter;
    /**
     * Reused across loads: the callback clears and refills it, then hands this same list to the
     * adapter.
     */
    public final ArrayList<ContactsListAdapter.ContactItem> items = new ArrayList();

    private void displayDataInUI(final ArrayList<ContactsListAdapter.ContactItem> users) {
        // Skips the UI update once the activity is finishing, since the data arrives from a
        // background request.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData(users);
            }
        });
    }

    public final void displayData(ArrayList<ContactsListAdapter.ContactItem> users) {
        try {
            // The adapter is created on the first data and afterwards only refreshed with new
            // items.
            if (adapter == null) {
                adapter = new ContactsListAdapter(this);
                lv_list.setAdapter(adapter);
            }
            adapter.displayData(users);
        } catch (Exception e) {
            Helper.reportError(e);
            displayToast(e.getMessage());
            e.printStackTrace();
        }
    }

    public final void getProfiles() {
        showProgressBar(true);

        Thread t = new Thread() {
            @Override
            public void run() {
                // Only contacts with a user id are requested; phone and email contacts need no
                // profile.
                final ArrayList<Long> ids = new ArrayList<Long>();

                for (Object obj : contacts) {
                    Contact contact = (Contact) obj;
                    if (contact.user_id != null) {
                        ids.add(contact.user_id);
                    }
                }
                Api.tag = "GrCA";
                // Requests the photo_100 and online fields; the result or error arrives in
                // profiles_callback.
                KApplication.session.getProfiles(ids, null, "photo_100,online", "nom", profiles_callback, GroupContactsActivity.this);
            }
        };
        t.start();
    }

    public final Callback profiles_callback = new Callback(this) {
        @Override
        public void ready(Object obj) {
            final ArrayList<User> users = (ArrayList<User>) obj;
            showProgressBar(false);

            // Clearing first makes a repeated load replace the items rather than append to them.
            items.clear();

            ContactsListAdapter.ContactItem contact_item;

            // Each contact becomes one item, in input order. A contact with a user id becomes USER
            // and gets the returned profile with the same uid, if any. Otherwise it becomes PHONE
            // when a phone is set, else EMAIL. Example: contacts [user 5, phone only, neither]
            // give USER, PHONE, EMAIL.
            for (Contact contact: (ArrayList<Contact>)contacts) {
                contact_item = new ContactsListAdapter.ContactItem();
                contact_item.contact = contact;
                if (contact.user_id != null) {
                    contact_item.type = ContactsListAdapter.ContactType.USER;

                    // A null result leaves user unset, so the item still shows but a long press
                    // offers no menu.
                    if (users != null) {
                        for (User user: users) {
                            if (user.uid == contact.user_id) {
                                contact_item.user = user;
                                break;
                            }
                        }
                    }
                } else {
                    if (Helper.isNotEmpty(contact.phone)) {
                        contact_item.type = ContactsListAdapter.ContactType.PHONE;
                    } else {
                        contact_item.type = ContactsListAdapter.ContactType.EMAIL;
                    }
                }
                items.add(contact_item);
            }

            displayDataInUI(items);
        }

        @Override
        public void error(Throwable error) {
            // The parent handles the error; here only the progress bar is hidden, and the list
            // stays as it was.
            super.error(error);

            showProgressBar(false);
        }
    };

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {
            try {
                // The row's tag is read as the ContactItem, so the position arguments go unused.
                ContactsListAdapter.ContactItem contact_item = (ContactsListAdapter.ContactItem) view.getTag();

                if (contact_item.type == ContactsListAdapter.ContactType.USER) {
                    if (contact_item.user != null) {
                        // Stores a fetched profile in the local database, then opens the profile
                        // by the contact's user id, which happens even when no profile was
                        // fetched.
                        KApplication.db.createOrUpdateUser(contact_item.user, false);
                    }

                    Helper.ShowProfile(String.valueOf(contact_item.contact.user_id), GroupContactsActivity.this);
                } else {

                    // Any item that is neither USER nor PHONE is treated as email.
                    if (contact_item.type == ContactsListAdapter.ContactType.PHONE) {
                        Helper.onDial(GroupContactsActivity.this, contact_item.contact.phone);
                    } else {
                        Helper.onEmail(GroupContactsActivity.this, contact_item.contact.email, null, null);
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
        }
    };

    public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView adapterView, View view, int i, final long l) {
            ContactsListAdapter.ContactItem contact_item = (ContactsListAdapter.ContactItem) view.getTag();

            if (contact_item.type == ContactsListAdapter.ContactType.USER) {
                // Returning false marks the long press as unhandled for an unresolved user; phone
                // and email items return true without showing anything.
                if (contact_item.user == null) {
                    return false;
                }
                KApplication.db.createOrUpdateUser(contact_item.user, false);
                final String user_id = String.valueOf(contact_item.user.uid);

                // The switch acts on menu codes rather than positions, so reordering entries keeps
                // each action bound to its label.
                final ArrayList<MenuItemDetails> menuItems = new ArrayList();
                menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
                menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));

                AlertDialog dlg = new AlertDialog.Builder(Helper.getBaseActivity(GroupContactsActivity.this)).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int code = menuItems.get(which).code;

                        switch (code) {
                            case 1:
                                Helper.showMessages(Long.parseLong(user_id), GroupContactsActivity.this);
                                break;
                            case 2:
                                ProfileFragment.showNewMessage(user_id, GroupContactsActivity.this);
                                break;
                        }
                    }
                }).create();
                dlg.setCanceledOnTouchOutside(true);
                dlg.show();
            }
            return true;
        }
    };

    @Override
    public void onDestroy() {
        // Detaches the adapter before the activity is torn down.
        if (lv_list != null) {
            lv_list.setAdapter(null);
        }
        super.onDestroy();
    }
}
