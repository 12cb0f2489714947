/*
 * Shows the stored accounts, lets the user switch the active session, add an account through the
 * login screen, reorder rows by dragging, and delete, hide, unhide or export an account from a
 * per-row menu. Two shared static lists are kept in step by index:
 * KApplication.accountManager.accounts and KApplication.sessions. Every reorder or removal here
 * edits both at the same positions, because a tap looks up the session by the row's position. A
 * successful login result triggers a cache check, a background group fetch and a RESULT_OK reply
 * carrying a "login" extra.
 */
package com.zaltatro.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.mobeta.android.dslv.DragSortListView;
import com.zaltatro.app.account.Account;
import com.zaltatro.app.account.AccountManager;
import com.zaltatro.app.audio_cache.AudioCache;
import com.zaltatro.app.push.Push;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.video_cache.VideoCache;

import java.util.ArrayList;

public class AccountsActivity extends BaseActivity {
    /**
     * Cast to DragSortListView in onCreate, so the layout's accounts view must be that type.
     */
    public ListView list;

    /**
     * Request code that onActivityResult matches to recognise the login screen's reply.
     */
    public final int REQUEST_LOGIN = 1;
    public final View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            startLoginActivity();
        }
    };

    public final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // Tapping the account that is already active only closes the screen and sets no
            // result.
            if (KApplication.session != null && KApplication.session.getMid().equals(KApplication.accountManager.accounts.get(position).mid)) {
                finish();
                return;
            }
            // Picks the session at the tapped position, which relies on sessions having the same
            // order as accounts.
            KApplication.session = KApplication.sessions.get(position);
            KApplication.saveActiveSession();
            AccountsActivity.this.setResult(Activity.RESULT_OK);
            KateWidgetMessages.updateAll(AccountsActivity.this);
            finish();
        }
    };

    public final View.OnClickListener itemMenuCLick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter stores the row position as the tag of each menu button.
            final int position = (Integer) v.getTag();
            AccountsActivity.this.showAccountMenu(position);
        }
    };

    public final DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            {
                // Remove-then-insert moves an element. For example, with [A,B,C] and a drop from 0
                // to 2, removal gives [B,C] and insertion gives [B,C,A]. Only the account order is
                // saved.
                AccountManager manager = KApplication.accountManager;
                Account acc = manager.accounts.get(from);
                manager.accounts.remove(from);
                manager.accounts.add(to, acc);
                manager.saveAccounts();
            }
            {
                // Sessions get the same move in memory, so that position lookups in clickListener
                // still match the accounts.
                ArrayList<Session> sessions = KApplication.sessions;
                Session session = sessions.get(from);
                sessions.remove(from);
                sessions.add(to, session);
            }

            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts);
        setHeaderTitle(R.string.accounts);
        Button add = (Button) findViewById(R.id.btn_add);
        add.setOnClickListener(listener);
        list = (ListView) findViewById(R.id.accounts);
        list.setAdapter(new AccountsAdapter(this, itemMenuCLick));
        list.setOnItemClickListener(clickListener);
        ((DragSortListView) list).setDropListener(dropListener);
        // With no accounts stored, the login screen opens at once.
        if (KApplication.accountManager.accounts.isEmpty())
            startLoginActivity();
        setButtonsBg();
    }

    public final void startLoginActivity() {
        final Intent intent = new Intent();
        intent.setClass(AccountsActivity.this, Helper.getLoginActivity());
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled login or another request code leaves this screen open.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            // The cache fixes run only when external storage write permission is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                AudioCache.fixCacheIfRequired(false);
                VideoCache.fixCacheIfRequired(false);
            }
            // Relies on KApplication.session having been set by the login flow, because getGroups
            // reads it on its thread.
            getGroups();
            setResult(Activity.RESULT_OK, new Intent().putExtra("login", true));
            KateWidgetMessages.updateAll(this);
            finish();
        }
    }

    /**
     * Removes the account and its session at the same position, then persists the list, refreshes
     * the rows and the widgets. If the removed account was active, long polling and online status
     * stop and the active session is cleared first.
     */
    public final void removeAccount(int position) {
        final AccountManager manager = KApplication.accountManager;
        Account acc = manager.accounts.get(position);

        final Session session = KApplication.session;
        if (session != null && session.getMid().equals(acc.mid)) {
            KApplication.longPoll.stop();
            KApplication.online.stop(true);
            KApplication.session = null;
        }
        manager.accounts.remove(position);
        manager.saveAccounts();
        // The session is captured before removal so the background thread below can still use it
        // to unregister push.
        Session s = KApplication.sessions.get(position);
        KApplication.sessions.remove(position);

        KApplication.removeGroupSessions(acc.mid);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        KateWidgetMessages.updateAll(this);
        // Push unregistration is attempted only when the account was registered and a push token
        // exists, and it runs off the UI thread.
        if (acc.push_registered && Push.token != null) {
            final Session sesFinal = s;
            new Thread() {
                public void run() {
                    sesFinal.unregisterDevice(Helper.installation_id(), null, AccountsActivity.this);
                }
            }.start();
        }
    }

    /**
     * Fetches the active user's groups on a new thread, asking for up to 1000 with the
     * members_count field. The callback stores the result in the database under the user's numeric
     * id, so the session's mid must parse as a long.
     */
    public final void getGroups() {
        new Thread() {
            public void run() {
                final Long me = Long.parseLong(KApplication.session.getMid());
                KApplication.session.getUserGroups(me, "members_count", 1000, null, null, new Callback(AccountsActivity.this) {
                    public void ready(Object object) {
                        final ArrayList groups = (ArrayList) object;
                        KApplication.db.createUserGroups(groups, me, true);
                    }
                }, AccountsActivity.this);
            }
        }.start();
    }

    /**
     * Builds the menu as a list of (label, code) pairs and dispatches on the code rather than the
     * index. This is because the second item is either hide (2) or unhide (3), depending on the
     * account. Delete is 1 and the literal-labelled fourth item is export, code 1000.
     */
    public final void showAccountMenu(final int position) {
        final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
        menus.add(new MenuItemDetails(R.string.delete, 1));
        final Account account = KApplication.accountManager.accounts.get(position);
        if (account.hidden) {
            menus.add(new MenuItemDetails(R.string.unhide_dialog, 3));
        } else {
            menus.add(new MenuItemDetails(R.string.label_hide, 2));
        }
        menus.add(new MenuItemDetails("\u042d\u043a\u0441\u043f\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442", 1000));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(account.user_name)
                .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (menus.get(which).code) {
                            case 1:
                                removeAccount(position);
                                break;
                            case 2:
                                // Hiding needs a PIN. When none is set, the user is asked for one
                                // before the account is hidden.
                                if (TextUtils.isEmpty(HiddenChats.getPin()))
                                    askPin(position);
                                else
                                    hideDialog(position);
                                break;
                            case 3:
                                // Unhiding asks for no PIN and just clears the flag and refreshes
                                // the rows.
                                KApplication.accountManager.hideAccount(position, false);
                                ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                                break;
                            case 1000:
                                exportAccount(position);
                                break;
                        }
                    }
                }).create();
        // Touching outside the dialog dismisses it without any action.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Copies the account's tokens, joined by ':', to the clipboard.
    public void exportAccount(int position) {
        Account account = KApplication.accountManager.accounts.get(position);
        StringBuilder text = new StringBuilder();
        text.append(account.access_token);
        // The status token is appended only when a likes token is present. Tokens "a", "b", "c"
        // give "a:b:c", but an empty likes token gives just "a", even if a status token exists.
        if (!TextUtils.isEmpty(account.access_token_likes)) {
            text.append(":");
            text.append(account.access_token_likes);
            if (!TextUtils.isEmpty(account.access_token_status)) {
                text.append(":");
                text.append(account.access_token_status);
            }
        }
        Helper.copyText(text.toString(), this);
    }

    /**
     * Marks the account hidden, refreshes the rows so the adapter can collapse it, then shows an
     * explanatory message.
     */
    public final void hideDialog(int position) {
        KApplication.accountManager.hideAccount(position, true);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        new AlertDialog.Builder(AccountsActivity.this).setMessage(R.string.show_hidden_dialog).setPositiveButton("OK", null).create().show();
    }

    public final void askPin(final int position) {
        View content = LayoutInflater.from(this).inflate(R.layout.hidden_chat_pin_dialog, null);
        final EditText edittext = (EditText) content.findViewById(R.id.editText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.pin_description);
        builder.setView(content);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String pin = edittext.getText().toString();
                        // An empty PIN closes the dialog without storing a PIN or hiding the
                        // account.
                        if (TextUtils.isEmpty(pin))
                            return;
                        HiddenChats.setPin(pin);
                        hideDialog(position);
                    }
                }

        ).setNegativeButton(R.string.label_cancel, null);

        builder.create().show();
    }
}
