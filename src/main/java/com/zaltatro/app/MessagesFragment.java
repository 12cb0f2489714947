/*
 * Shows the account's or a group's list of dialogs from the local database and keeps it in step
 * with the server. Server pages arrive through the Callback fields, are written to
 * KApplication.db, and then refetchData swaps a freshly queried cursor into the DialogsAdapter on
 * the UI thread. The int state field coordinates paging: refresh and loadMore set it to 1 while a
 * request runs, callbacks reset it, and scrolling loads more only in state 0. The same fragment
 * doubles as a recipient picker when opened with the new_message argument, and offers long-press
 * actions, multi-select delete, hidden and pinned chats, and live typing indicators fed by local
 * broadcasts.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.app.notifications.MessagesNotification;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.FixedChats;
import com.zaltatro.utils.ScrollPauser;
import com.zaltatro.utils.ShortcutHelper;
import com.zaltatro.utils.StatsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class MessagesFragment extends BaseFragment {

    /**
     * Set in onCreateView and cleared in onDestroy, so background callbacks must check it for null
     * before touching it.
     */
    ListView lv_message_list;
    public DialogsAdapter message_list_adapter;
    /**
     * True when the fragment picks a recipient for a message or share; taps then open compose, and
     * long-press, the header and the menu items are left out.
     */
    boolean new_message = false;
    /**
     * Forwarded message ids, photo attachment and shared content are read from the arguments in
     * onCreate and only handed on to NewMessageActivity by showCompose.
     */
    long[] forward_messages;
    String photo_attachment;
    Uri shared_photo = null;
    String shared_text = null;
    ArrayList uris_shared;
    /**
     * The dialogs cursor currently managed and shown; refetchData replaces it and onItemClick
     * reads rows from it by list position.
     */
    Cursor cursor;
    /**
     * When true, a tap is passed to the host MessageThreadActivity and the row is highlighted
     * instead of opening a new screen; it also makes long-press delete ask for confirmation.
     */
    boolean is_left_pane = false;
    /**
     * Parsed from session.getMid() in onCreate and again before each refresh, and used as the
     * owner key for every database read and write here.
     */
    long account_id = 0;
    private final ScrollPauser pauser = new ScrollPauser();

    /**
     * Read from the "group_id" argument; 0 selects the user's own dialogs, any other value a
     * group's, which turns off offline refresh, hidden chats and the important-messages item.
     */
    private long group_id;

    /**
     * -1 until onStart, 0 when another page may be loaded, 1 while a request runs, 2 after an
     * error or an all-broken page, 3 when the last page held 15 or fewer dialogs or came from the
     * offline search.
     */
    int state = -1;
    private boolean selected_mode_for_delete = false;
    private LinearLayout ll_delete_region;
    private Button btn_delete;
    /**
     * Thread ids picked for bulk delete; the same set is given to DialogsAdapter, so
     * notifyDataSetChanged redraws the checked rows.
     */
    final HashSet selectedDialogs = new HashSet<>();

    /**
     * Static so the cold start is considered once per process, not once per fragment instance.
     */
    public static boolean reported;

    public interface DeleteCallback {
        void deleted();
    }

    /**
     * Deletes the local thread and fires the callback only after the user confirms; the server
     * call then runs on its own thread, so the list updates without waiting for the network. A
     * positive chat_id selects a chat delete, otherwise message_uid is sent as the user id.
     */
    public static void deleteThread(final long message_uid, final long chat_id, final long account_id, final DeleteCallback callback, Activity activity, final long group_id) {

        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                KApplication.db.deleteMessageThread(message_uid, chat_id, account_id, group_id);
                callback.deleted();
                new Thread() {
                    @Override
                    public void run() {
                        Long chat_id_obj = null;
                        Long user_id_obj = null;
                        if (chat_id > 0) {
                            chat_id_obj = chat_id;
                        } else {
                            user_id_obj = message_uid;
                        }
                        KApplication.getSession(group_id).deleteMessageThread(user_id_obj, chat_id_obj, null, activity);
                    }
                }.start();
            }
        };
        AlertDialog d = new AlertDialog.Builder(activity)
                .setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, o).setNegativeButton(R.string.no, null)
                .create();
        d.show();
    }

    /**
     * Lets callers pass receiver flags without checking the platform level themselves; below 26
     * the flags are dropped.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // receiver flags are only accepted from API 26 on
        if (Build.VERSION.SDK_INT >= 26) {
            context.registerReceiver(receiver, filter, flags);
            return;
        }
        context.registerReceiver(receiver, filter);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Item 25 starts a new chat, 63 opens important messages, and 64 flips the unread-only
        // filter, requeries locally, and fetches from the server too when online mode is on.
        int id = item.getItemId();
        switch (id) {
            case 25:
                newChat();
                return true;
            case 63:
                Intent intent = new Intent(getActivity(), DialogAttachmentsActivity.class);
                intent.putExtra("important", true);
                startActivity(intent);
                return true;
            case 64:
                unread = !unread;
                refetchData();
                if (KApplication.online.isEnabled()) {
                    refreshInThread();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The views exist only after onCreateView, so this is a no-op before then. Selection mode is
     * on exactly while the set is non-empty; with 3 picked the button reads the delete label
     * followed by "(3)".
     */
    private void checkDeleteDialogs() {
        if (ll_delete_region == null || btn_delete == null) {
            return;
        }
        selected_mode_for_delete = !selectedDialogs.isEmpty();
        ll_delete_region.setVisibility(selected_mode_for_delete ? View.VISIBLE : View.GONE);
        btn_delete.setText(selected_mode_for_delete ? getText(R.string.delete) + "(" + selectedDialogs.size() + ")" : getText(R.string.delete));
    }

    private void clearSelectedDialogs() {
        selectedDialogs.clear();
        checkDeleteDialogs();
    }

    /**
     * The ids are copied before the set is cleared so the worker thread keeps its own snapshot.
     * Each thread is removed from the database first and split into user peers and chats, the list
     * is requeried, and only then are both lists sent to the server in one call.
     */
    private void deleteSelectedDialogs() {
        final ArrayList ids = new ArrayList<>(selectedDialogs);
        clearSelectedDialogs();
        new Thread() {
            @Override
            public void run() {
                ArrayList peers = new ArrayList<>(), chats = new ArrayList<>();
                for (Object obj : ids) {
                    long id = (Long) obj;
                    KApplication.db.deleteMessageThread(ThreadIdHelper.getUserId(id), ThreadIdHelper.getChatId(id), account_id, group_id);
                    if (ThreadIdHelper.isUser(id)) {
                        peers.add(ThreadIdHelper.getUserId(id));
                    } else {
                        chats.add(ThreadIdHelper.getChatId(id));
                    }
                }
                requeryOnUiThread();
                showProgressBar(true);
                KApplication.getSession(group_id).deleteDialogs(peers, chats, null, getActivity());
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Adds the thread to HiddenChats and requeries; fetchDialogs receives HiddenChats.get(), so
     * the hidden list changes the query result. A notice then explains how to show hidden dialogs.
     */
    private void hideDialog(long id) {
        HiddenChats.add(id);
        refetchData();
        Dialog d = new AlertDialog.Builder(getActivity()).setMessage(R.string.show_hidden_dialog).setPositiveButton("OK", null).create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    @Override
    public void fillMenuItems(Menu menu) {
        // A recipient picker gets no menu entries of its own.
        if (new_message) {
            return;
        }
        if (group_id == 0) {
            menu.add(0, 63, 7300, R.string.important_messages);
        }
        // Checkable so the menu shows whether the unread filter is on; item 64 is handled in
        // onOptionsItemSelected.
        MenuItem item = menu.add(0, 64, 7400, R.string.unread);
        item.setCheckable(true);
        item.setChecked(unread);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshDialogsNow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without a session nothing is read, so account_id and group_id stay 0 and no refresh
        // starts.
        if (KApplication.session == null) {
            return;
        }
        if (getArguments() != null) {
            new_message = getArguments().getBoolean("com.zaltatro.app.new_message", false);
            forward_messages = getArguments().getLongArray("com.zaltatro.app.forward_messages");
            photo_attachment = getArguments().getString("com.zaltatro.app.photo_attachment");
            shared_photo = getArguments().getParcelable("shared_photo");
            uris_shared = (ArrayList) getArguments().getSerializable("shared_photos");
            shared_text = getArguments().getString("shared_text");
        }
        account_id = Long.parseLong(KApplication.session.getMid());
        if (getArguments() != null) {
            group_id = getArguments().getLong("group_id");
        }
        // The picker shows only what is stored locally. Otherwise a server refresh runs when
        // online mode is on; with it off, the user's own list uses the message search path and a
        // group list still uses the normal refresh.
        if (!new_message) {
            if (KApplication.online.isEnabled()) {
                refreshInThread();
            } else {
                if (group_id == 0) {
                    offlineRefreshInThread();
                } else {
                    refreshInThread();
                }
            }
        }
    }

    private long offset = 0;
    private boolean unread = false;

    /**
     * Asks for a PIN before the first hide; an empty entry closes the dialog without setting a PIN
     * or hiding anything, and a non-empty one is stored before the thread is hidden.
     */
    private void askPin(final long thread_id) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.hidden_chat_pin_dialog, null);
        final EditText edittext = view.findViewById(R.id.editText);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.pin_description);
        builder.setView(view);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String pin = edittext.getText().toString();
                if (TextUtils.isEmpty(pin)) {
                    return;
                }
                HiddenChats.setPin(pin);
                hideDialog(thread_id);
            }
        });
        builder.setNegativeButton(R.string.label_cancel, null);
        Dialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Listeners are attached before showMessages starts loading, so the adapter set later by
        // the background load is already wired for taps and scrolling.
        View m = inflater.inflate(R.layout.messages_list, container, false);
        initSwipeRefreshLayout(m);
        lv_message_list = (ListView) m.findViewById(R.id.lv_message_list);
        lv_message_list.setOnItemClickListener(listener);
        // Long-press actions are kept out of the recipient picker.
        if (!new_message) {
            lv_message_list.setOnItemLongClickListener(longClickListener);
        }
        lv_message_list.setOnScrollListener(onScrollListener);
        ll_delete_region = (LinearLayout) m.findViewById(R.id.ll_delete_region);
        View btn = m.findViewById(R.id.btn_delete_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelectedDialogs();
            }
        });
        btn_delete = (Button) m.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedDialogs();
            }
        });
        setButtonsBg(m);
        showMessages();
        reportColdStartTime(m);
        // The header adds a row at the top, so list positions are offset by getHeaderViewsCount in
        // onItemClick.
        if (!MainActivity.profileTabEnabled() && !new_message) {
            View header = inflater.inflate(R.layout.dialogs_header, lv_message_list, false);
            header.findViewById(R.id.friends).setOnClickListener(v -> friendsClick());
            header.findViewById(R.id.groups).setOnClickListener(v -> groupsClick());
            header.findViewById(R.id.more).setOnClickListener(this::showPopupMenu);
            lv_message_list.addHeaderView(header);
        }
        return m;
    }

    /**
     * Runs at most once per process and only on Android N or later, where the process start time
     * is available. The flag is set before sampling, so about 3 in 100,000 phone launches report
     * and the rest skip for good; tablet UI never reports. Times over 60 s are dropped.
     */
    private void reportColdStartTime(View v) {
        if (reported) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        if (!KApplication.isTabletUi) {
            reported = true;
            if (Math.random() > 0.00003d) return;
            v.post(() -> {
                long time = SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis();
                if (time > 60 * 1000) return;
                Throwable t = new StatsException();
                // The stack is replaced with a single fixed frame, so every cold-start report
                // carries the same trace and differs only in the time string.
                t.setStackTrace(new StackTraceElement[]{new StackTraceElement("FakeClass", "coldStart", "FakeClass.java", 1)});
                Helper.reportError(t, String.valueOf(time), true);
            });

        }
    }

    /**
     * Requests the page after offset on a worker thread; it skips when no cursor has been loaded
     * yet or the session is gone. Results land in callback_load_more, which moves offset forward
     * and resets state.
     */
    private void loadMore() {
        new Thread() {
            @Override
            public void run() {
                if (cursor == null || KApplication.session == null) {
                    return;
                }
                account_id = Long.parseLong(KApplication.session.getMid());
                KApplication.getSession(group_id).getMessagesDialogs(offset, page_size, unread, callback_load_more, getActivity());
                if (group_id == 0) {
                    MessageThreadFragment.setOffline();
                }
            }
        }.start();
    }

    /**
     * Number of dialogs asked for per request, used by both the first page and loadMore.
     */
    private final int page_size = 30;

    @Override
    public void onDestroy() {
        if (message_list_adapter != null) {
            message_list_adapter.Destroy();
        }
        message_list_adapter = null;
        if (lv_message_list != null) {
            lv_message_list.setAdapter(null);
        }
        lv_message_list = null;
        listener = null;
        cursor = null;
        handler.removeCallbacksAndMessages(null);
        t = null;
        super.onDestroy();
    }

    /**
     * Handles the first page of a refresh. offset is set to the page size here instead of added,
     * so a refresh restarts paging from what it just received.
     */
    final Callback callback_messages = new Callback(getActivity()) {
        @Override
        public void ready(Object response) {
            Object[] array = (Object[]) response;
            final ArrayList messages = (ArrayList) array[0];
            offset = messages.size();
            // If every dialog in the page is broken, nothing is written and paging stops in the
            // error state; an empty page is not treated as broken.
            if (allMessagesBroken(messages)) {
                state = 2;
                displayToast(R.string.server_error);
                return;
            }
            long s = System.nanoTime();
            // The true flag marks a first-page write, where callback_load_more passes false for
            // later pages.
            KApplication.db.createOrUpdateDialogs(messages, account_id, true, group_id, FixedChats.get());
            Helper.reportDbWriteDuration(s, "mf_createOrUpdateDialogs1", 0.15f);
            ArrayList users = (ArrayList) array[1];
            // Stamping each received user marks their online status as fresh, so
            // refreshOnlineStatus won't ask for them again within four minutes.
            synchronized (refresh_time) {
                for (Object obj : users) {
                    User u = (User) obj;
                    refresh_time.put(u.uid, System.currentTimeMillis());
                }
            }
            s = System.nanoTime();
            KApplication.db.createOrUpdateUsers(users);
            Helper.reportDbWriteDuration(s, "mf_createOrUpdateUsers", 0.15f);
            getUsers(messages);
            refreshOnlineStatus(messages);
            requeryOnUiThread();
            if (getActivity() != null) {
                // state is set on the UI thread, where checkIfLoadMoreRequired reads it. A full
                // 30-item page gives 0 so scrolling can continue; 10 items give 3, which stops
                // paging.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (messages.size() > 15) {
                            state = 0;
                        } else {
                            state = 3;
                        }
                    }
                });
            }
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            state = 2;
        }
    };

    /**
     * Returns true only if the list is non-empty and LongPoll reports every message as broken; one
     * good message is enough to return false.
     */
    public boolean allMessagesBroken(ArrayList messages) {
        if (messages.isEmpty()) {
            return false;
        }
        for (Object aMessage : messages) {
            Message m = (Message) aMessage;
            if (!LongPoll.isMessageBroken(m))
                return false;
        }
        return true;
    }

    /**
     * Receives profiles asked for by refreshOnlineStatus, stamps their refresh time and saves
     * them, without touching the list; later requeries pick up the new data.
     */
    final Callback callback_profiles = new Callback(null) {
        @Override
        public void ready(Object response) {
            ArrayList users = (ArrayList) response;
            synchronized (refresh_time) {
                for (Object obj : users) {
                    User u = (User) obj;
                    refresh_time.put(u.uid, System.currentTimeMillis());
                }
            }
            long s = System.nanoTime();
            KApplication.db.createOrUpdateUsers(users);
            Helper.reportDbWriteDuration(s, "mf_createOrUpdateUsers", 0.15f);
        }
    };

    /**
     * Updates the adapter's own-user record before requerying, so the current user's row data
     * matches the database. Both getActivity checks return early once the fragment is detached.
     */
    private void requeryOnUiThread() {
        if (getActivity() == null) {
            return;
        }
        if (message_list_adapter != null) {
            message_list_adapter.me = KApplication.db.fetchUser(account_id);
        }
        if (getActivity() == null) {
            return;
        }
        refetchData();
    }

    /**
     * Handles the offline search result: messages are stored with createOrUpdateMessages, not as
     * dialogs, and paging ends in state 3.
     */
    final Callback callback_messages_offline = new Callback(getActivity()) {
        @Override
        public void ready(Object response) {
            Object[] array = (Object[]) response;
            final ArrayList messages = (ArrayList) array[0];
            long s = System.nanoTime();
            KApplication.db.createOrUpdateMessages(messages, account_id, true, group_id);
            Helper.reportDbWriteDuration(s, "mf_createOrUpdateMessages", 0.25f);
            ArrayList users = (ArrayList) array[1];
            synchronized (refresh_time) {
                for (Object obj : users) {
                    User u = (User) obj;
                    // Only users that came with an online value get a fresh time stamp, so those
                    // without one are still queued by refreshOnlineStatus.
                    if (u.online != null) {
                        refresh_time.put(u.uid, System.currentTimeMillis());
                    }
                }
            }
            KApplication.db.createOrUpdateUsers(users);
            getUsers(messages);
            refreshOnlineStatus(messages);
            requeryOnUiThread();
            state = 3;
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            state = 2;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from showCompose; once compose returns, the picker's host activity
        // is finished.
        if (requestCode == 1) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the list clears any pending message notification.
        MessagesNotification.cancel(getActivity());
    }

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
            // The tapped position is mapped to a cursor row by subtracting the header count, then
            // the thread id is split into chat and user parts. The branches are checked in order:
            // picker mode composes, left-pane mode notifies the host, selection mode toggles the
            // row, otherwise the thread opens.
            try {
                if (cursor == null) {
                    return;
                }
                if (!cursor.moveToPosition(position - lv_message_list.getHeaderViewsCount())) {
                    return;
                }
                final long thread_id = cursor.getLong(cursor.getColumnIndex("chat_id"));
                long chat_id = ThreadIdHelper.getChatId(thread_id);
                long user_id = ThreadIdHelper.getUserId(thread_id);
                final int unread_count = cursor.getInt(cursor.getColumnIndex("unread_count"));
                if (new_message) {
                    showCompose(user_id, chat_id);
                    return;
                }
                if (is_left_pane) {
                    ((MessageThreadActivity) getActivity()).dialogSelected(user_id, chat_id);
                    message_list_adapter.selected_thread_id = thread_id;
                    message_list_adapter.notifyDataSetChanged();
                    return;
                }
                if (selected_mode_for_delete) {
                    selectDialogForDelete(thread_id);
                    return;
                }
                ShowMessageThread(user_id, chat_id, unread_count, false);
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
        }
    };

    /**
     * Requeries the database on a new-messages broadcast and then fetches any users the stored
     * messages refer to but the database lacks.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Kate.MessagesFragment", "Broadcast received");
            if (cursor == null) {
                return;
            }
            refetchData();
            getMissingUsersInThread();
        }
    };

    /**
     * Every typing broadcast adds an entry, with -1 for a missing id, and restarts a 6 s timer.
     * When no broadcast arrives for 6 s, hideTypingRunnable clears the whole list, not just the
     * entry that expired.
     */
    private final BroadcastReceiver typingBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Kate.MessagesFragment", "Typing broadcast received");
            Activity a = getActivity();
            if (a == null || a.isFinishing()) {
                return;
            }
            long chat_id = intent.getLongExtra("chat_id", -1L);
            long user_id = intent.getLongExtra("user_id", -1L);
            TypingInfo info = new TypingInfo();
            info.chat_id = chat_id;
            info.user_id = user_id;
            typing_users.add(info);
            if (message_list_adapter != null) {
                message_list_adapter.notifyDataSetChanged();
            }
            handler.removeCallbacks(hideTypingRunnable);
            handler.postDelayed(hideTypingRunnable, 6000);
        }
    };

    /**
     * Shared with DialogsAdapter, which reads it when drawing rows.
     */
    private final ArrayList typing_users = new ArrayList<>();
    private final Handler handler = new Handler();
    private final Runnable hideTypingRunnable = new Runnable() {

        @Override
        public void run() {
            Activity a = getActivity();
            if (a == null || a.isFinishing()) {
                return;
            }
            typing_users.clear();
            if (message_list_adapter != null) {
                message_list_adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are registered here and removed in onStop, so broadcasts are handled only
        // while the fragment is started.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(KApplication.current);
        bm.registerReceiver(mIntentReceiver, new IntentFilter("com.zaltatro.app.intent.action.new_messages"));
        bm = LocalBroadcastManager.getInstance(KApplication.current);
        bm.registerReceiver(typingBroadcastReceiver, new IntentFilter("com.zaltatro.app.intent.action.typing"));
        // Resetting state to 0 lets this refresh start even if an earlier request left state at 1.
        state = 0;
        refreshDialogsNow();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(KApplication.current);
        bm.unregisterReceiver(mIntentReceiver);
        bm = LocalBroadcastManager.getInstance(KApplication.current);
        bm.unregisterReceiver(typingBroadcastReceiver);
    }

    /**
     * Row views carry tags set by the adapter: the plain tag holds the message uid, R.id.btn_add
     * the thread id, and R.id.tv_message_body the last message id as a string. Rows without a tag,
     * such as the header, and selection mode get no menu.
     */
    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
            if (selected_mode_for_delete) {
                return false;
            }
            if (arg1.getTag() == null) {
                return false;
            }
            final long message_uid = (Long) arg1.getTag();
            final long thread_id = (Long) arg1.getTag(R.id.btn_add);
            final long chat_id = ThreadIdHelper.getChatId(thread_id);
            // Each entry pairs a label with a code, so the click handler switches on the code and
            // not on the position, which shifts as optional entries are added.
            final ArrayList menuItems = new ArrayList<>();
            menuItems.add(new MenuItemDetails(R.string.add_shortcut_for_dialog, 2));
            menuItems.add(new MenuItemDetails(R.string.delete_thread, 1));
            if (group_id == 0) {
                if (HiddenChats.isHidden(thread_id)) {
                    menuItems.add(new MenuItemDetails(R.string.unhide_dialog, 4));
                } else {
                    menuItems.add(new MenuItemDetails(R.string.hide_dialog, 3));
                }
            }
            if (!FixedChats.isFixed(thread_id)) {
                menuItems.add(new MenuItemDetails(R.string.label_pin_post, 5));
            } else {
                menuItems.add(new MenuItemDetails(R.string.label_unpin_post, 6));
            }
            menuItems.add(new MenuItemDetails(R.string.mark_as_read, 8));
            if (Build.VERSION.SDK_INT >= 21) menuItems.add(new MenuItemDetails(R.string.new_window, 7));
            Dialog dialog = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (((MenuItemDetails) menuItems.get(which)).code) {
                        case 1:
                            // Outside the left pane, delete does not ask at once; it enters
                            // selection mode with this thread picked so more can be added.
                            if (is_left_pane) {
                                deleteThread(message_uid, chat_id, account_id, new DeleteCallback() {
                                    @Override
                                    public void deleted() {
                                        refetchData();
                                    }
                                }, getActivity(), group_id);
                            } else {
                                selectDialogForDelete(thread_id);
                            }
                            break;
                        case 2:
                            ShortcutHelper.createShortcutIcon(getActivity(), message_uid, chat_id, group_id);
                            break;
                        case 3:
                            // The first hide asks for a PIN; once one is set, threads are hidden
                            // straight away.
                            if (TextUtils.isEmpty(HiddenChats.getPin())) {
                                askPin(thread_id);
                                break;
                            }
                            hideDialog(thread_id);
                            break;
                        case 4:
                            HiddenChats.remove(thread_id);
                            displayToast(R.string.done);
                            break;
                        case 5:
                            FixedChats.add(thread_id);
                            refetchData();
                            break;
                        case 6:
                            FixedChats.remove(thread_id);
                            refetchData();
                            break;
                        case 7:
                            ShowMessageThread(message_uid, chat_id, 0, true);
                            break;
                        case 8: {
                            // Parsed from the row tag's string form; markAsRead uses it as the
                            // newest message to mark.
                            long message_id = Long.parseLong((String) arg1.getTag(R.id.tv_message_body));
                            markAsRead(message_id, chat_id, message_uid);
                        }
                    }
                }
            }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return true;
        }
    };


    /**
     * Tapping a picked thread unpicks it; new picks are ignored once 25 are selected.
     */
    private void selectDialogForDelete(long thread_id) {
        if (selectedDialogs.contains(thread_id)) {
            selectedDialogs.remove(thread_id);
        } else {
            if (selectedDialogs.size() < 25)
                selectedDialogs.add(thread_id);
        }
        message_list_adapter.notifyDataSetChanged();
        checkDeleteDialogs();
    }


    /**
     * The database is updated and requeried first so the row loses its unread mark at once; the
     * server call follows on a worker thread. With one id in the list, Collections.max returns
     * message_id itself. The global counter drops by 1 regardless of how many messages were
     * unread.
     */
    private void markAsRead(final long message_id, final long chat_id, final long message_uid) {
        final ArrayList messages_to_mark = new ArrayList<>(Collections.singletonList(message_id));
        KApplication.db.setMessageReadState(messages_to_mark, true, account_id, group_id);
        KApplication.db.setUnreadCountInChat(ThreadIdHelper.makeThreadId(chat_id, message_uid), account_id, 0, group_id);
        refetchData();
        new Thread(() -> {
            long local_id = (Long) Collections.max(messages_to_mark);
            KApplication.getSession(group_id).markAsRead(local_id, getPeerId(message_uid, chat_id), null, getActivity());
        }).start();
        KApplication.newMessageCounter.decrease(1);
    }

    public static long getPeerId(long peer_id, long chat_id) {
        // chat peers are offset by 2000000000
        if (chat_id != 0) {
            return chat_id + 2000000000L;
        }
        return peer_id;
    }

    /**
     * A positive chat_id opens the chat; otherwise the user id is sent as the message uid.
     * separate_window adds FLAG_ACTIVITY_NEW_DOCUMENT so the thread can open as its own task.
     */
    private void ShowMessageThread(long user_id, long chat_id, int unread_count, boolean separate_window) {
        Intent i = new Intent();
        i.setClass(getActivity(), MessageThreadActivity.class);
        if (separate_window) i.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        if (chat_id > 0) {
            i.putExtra("com.zaltatro.app.chat_id", chat_id);
        } else {
            i.putExtra("com.zaltatro.app.message_uid", user_id);
        }
        i.putExtra("unread_count", unread_count);
        i.putExtra("group_id", group_id);
        startActivity(i);
    }

    public static class TypingInfo {
        public long chat_id, user_id;
    }

    /**
     * Errors while requerying are reported and swallowed so the caller is not interrupted.
     */
    @Override
    public void requeryManagedCursors() {
        try {
            refetchData();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Handles later pages: offset grows by each page, e.g. 30 after the first page and 60 after
     * one load-more of 30.
     */
    final Callback callback_load_more = new Callback(getActivity()) {
        @Override
        public void ready(Object response) {
            Object[] array = (Object[]) response;
            final ArrayList messages = (ArrayList) array[0];
            offset += messages.size();
            long s = System.nanoTime();
            KApplication.db.createOrUpdateDialogs(messages, account_id, false, group_id, FixedChats.get());
            Helper.reportDbWriteDuration(s, "mf_createOrUpdateDialogs2");
            ArrayList users = (ArrayList) array[1];
            synchronized (refresh_time) {
                for (Object obj : users) {
                    User u = (User) obj;
                    refresh_time.put(u.uid, System.currentTimeMillis());
                }
            }
            KApplication.db.createOrUpdateUsers(users);
            getUsers(messages);
            refreshOnlineStatus(messages);
            requeryOnUiThread();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (messages.size() > 15) {
                            state = 0;
                        } else {
                            state = 3;
                        }
                    }
                });
            }
            showProgressBar(false);
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            state = 2;
            showProgressBar(false);
        }
    };

    /**
     * The "lmhs" preference is stored app-wide, so the offline paging hint is shown once across
     * all instances and launches.
     */
    public static boolean isHintShown() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return p.getBoolean("lmhs", false);
    }

    private void setHintShown() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        p.edit().putBoolean("lmhs", true).apply();
    }

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            // The index past the last visible row is compared with the total, header included.
            checkIfLoadMoreRequired(firstVisibleItem + visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            pauser.scrollStateChanged(scrollState);
        }
    };

    /**
     * For example, with 30 items and rows 22 to 27 visible, 28 is at least 28, so more are needed.
     * In state 3 with online mode off and over 20 items, a one-time hint is shown instead; only
     * state 0 starts a load, and it switches to 1 first so further scroll events do nothing.
     */
    private void checkIfLoadMoreRequired(int lastVisibleItemIndex, int total_items) {
        if (total_items == 0) {
            return;
        }
        boolean loadMore = lastVisibleItemIndex >= total_items - 2;
        if (loadMore && state == 3 && !KApplication.online.isEnabled() && !isHintShown() && total_items > 20) {
            new AlertDialog.Builder(getActivity()).setMessage("Чтобы подгружать старые диалоги в режиме оффлайн нужно сначала вручную обновить список диалогов.").create().show();
            setHintShown();
        } else if (loadMore && state == 0) {
            Log.i("Kate.MessagesFragment", "Loading more");
            state = 1;
            loadMore();
            showProgressBar(true);
        }
    }

    public void showCompose(long user_id, long chat_id) {
        // The user id goes as a string, and request code 1 makes onActivityResult finish the host
        // when compose returns.
        reportShare("dialogs");
        Intent i = new Intent(getActivity(), NewMessageActivity.class);
        i.putExtra("com.zaltatro.app.chat_id", chat_id);
        i.putExtra("com.zaltatro.app.user_id", String.valueOf(user_id));
        if (forward_messages != null) {
            i.putExtra("com.zaltatro.app.forward_messages", forward_messages);
        }
        i.putExtra("com.zaltatro.app.photo_attachment", photo_attachment);
        i.putExtra("shared_photo", shared_photo);
        i.putExtra("shared_text", shared_text);
        i.putExtra("shared_photos", uris_shared);
        startActivityForResult(i, 1);
    }

    public static void reportShare(String intent) {
        // Reports only when the nanosecond clock ends in 9999 after % 10000, roughly one call in
        // ten thousand.
        if (System.nanoTime() % 10000 < 9999) return;
        Helper.reportStats(intent, "shareReport", null);
    }

    private void newChat() {
        Intent i = new Intent(getActivity(), CheckMembersActivity.class);
        i.putExtra("com.zaltatro.app.new_chat", true);
        startActivity(i);
    }

    /**
     * The first query ignores the unread filter. The adapter is built on the UI thread only if the
     * view still exists, and gets the typing list and selection set so it can draw both; myGroup
     * is loaded for group lists.
     */
    public void showMessages() {
        if (KApplication.session == null) {
            return;
        }
        new Thread(() -> {
            try {
                long s = System.nanoTime();
                cursor = KApplication.db.fetchDialogs(account_id, group_id, HiddenChats.get(), FixedChats.get(), false);
                Helper.reportDbReadDuration(s, "mf_fetchDialogs", cursor);
                startManagingCursor(cursor);
                // runs the query here, off the UI thread
                cursor.getCount();
                User me = KApplication.db.fetchUser(account_id);
                getActivity().runOnUiThread(() -> {
                    if (lv_message_list == null) {
                        return;
                    }
                    message_list_adapter = new DialogsAdapter((BaseActivity) getActivity(), cursor, me, typing_users, selectedDialogs);
                    if (group_id != 0) {
                        message_list_adapter.myGroup = KApplication.db.fetchGroup(group_id);
                    }
                    message_list_adapter.show_checks = new_message;
                    lv_message_list.setAdapter(message_list_adapter);
                });
            } catch (Exception e) {
                Helper.reportError(e);
                displayToast(e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Highlights the given thread, e.g. when the host opens a thread in the other pane; it does
     * nothing until the adapter exists.
     */
    public void selectDialog(long thread_id) {
        if (message_list_adapter == null) {
            return;
        }
        message_list_adapter.selected_thread_id = thread_id;
        message_list_adapter.notifyDataSetChanged();
    }

    /**
     * Holds the most recently started refresh thread; onDestroy drops it.
     */
    private Thread t;

    /**
     * Runs on a worker thread from refreshInThread; returns at once if a request already holds
     * state 1, so overlapping refreshes do not double-fetch. Results go to callback_messages
     * starting from offset 0.
     */
    private void refresh() {
        try {
            if (state == 1) {
                return;
            }
            state = 1;
            showProgressBar(true);
            account_id = Long.parseLong(KApplication.session.getMid());
            KApplication.getSession(group_id).getMessagesDialogs(0, page_size, unread, callback_messages, getActivity());
            showProgressBar(false);
            MessageThreadFragment.onlineWarning(getActivity());
            if (group_id == 0) {
                MessageThreadFragment.setOffline();
            }
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Offline counterpart of refresh: a message search with "*" replaces the dialogs request, and
     * callback_messages_offline stores the result.
     */
    private void offlineRefresh() {
        try {
            if (state == 1) return;
            state = 1;
            showProgressBar(true);
            account_id = Long.parseLong(KApplication.session.getMid());
            KApplication.getSession(group_id).searchMessages("*", null, 0, 10, null, null, callback_messages_offline, getActivity());
            showProgressBar(false);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Resets state so the refresh below is not skipped as already running.
     */
    public void refreshDialogsNow() {
        state = 0;
        if (message_list_adapter != null && message_list_adapter.getCount() > 0) {
        }
        // Called on the UI thread (onStart, onHiddenChanged), where the request may not run.
        refreshInThread();
    }

    private void refetchData() {
        // The adapter is looked at on the UI thread below: showMessages may not have posted it yet,
        // and data written before then would never be shown.
        if (KApplication.session == null) {
            return;
        }
        new Thread(() -> {
            try {
                // Uses the current unread flag, unlike showMessages. The new cursor is closed
                // instead of shown when the activity or adapter is gone, so no query result is
                // left open.
                Cursor new_cursor = KApplication.db.fetchDialogs(account_id, group_id, HiddenChats.get(), FixedChats.get(), unread);
                // runs the query here, off the UI thread
                new_cursor.getCount();
                if (getActivity() == null) {
                    new_cursor.close();
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    if (message_list_adapter == null) {
                        new_cursor.close();
                        return;
                    }
                    // The old cursor is released from management before the swap, and changeCursor
                    // hands the new one to the adapter.
                    if (cursor != null) {
                        stopManagingCursor(cursor);
                    }
                    cursor = new_cursor;
                    startManagingCursor(cursor);
                    message_list_adapter.changeCursor(cursor);
                });
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
        }).start();
    }



    public void refreshInThread() {
        t = new Thread() {
            @Override
            public void run() {
                refresh();
            }
        };
        t.start();
    }

    public void offlineRefreshInThread() {
        t = new Thread() {
            @Override
            public void run() {
                offlineRefresh();
            }
        };
        t.start();
    }

    /**
     * Shared by every instance and written by callbacks on other threads, so each access holds its
     * lock. Maps user id to the last time, in milliseconds, their online status was stored.
     */
    static final HashMap refresh_time = new HashMap<>();
    /**
     * Four minutes, i.e. 240000 ms.
     */
    private static final int MAX_REFRESH_TIME = 1000 * 60 * 4;

    /**
     * Gathers real (non-virtual) senders and chat members and asks the server only for those not
     * stamped in the last four minutes. A user stamped at 12:00 is skipped at 12:03 and asked for
     * again at 12:05.
     */
    private void refreshOnlineStatus(final ArrayList msgs) {
        ArrayList users_with_status = new ArrayList<>();
        for (Object obj : msgs) {
            Message m = (Message) obj;
            if (!User.isVirtualUser(m.uid)) {
                users_with_status.add(m.uid);
            }
            if (m.chat_members != null) {
                for (Object o : m.chat_members) {
                    Long chat_member = (Long) o;
                    if (!User.isVirtualUser(chat_member)) {
                        users_with_status.add(chat_member);
                    }
                }
            }
        }
        ArrayList list_to_refresh = new ArrayList<>(users_with_status.size());
        for (Object obj : users_with_status) {
            Long uid = (Long) obj;
            // refresh user only if his status was more than MAX_REFRESH_TIME old
            Long last_refresh_time;
            synchronized (refresh_time) {
                last_refresh_time = (Long) refresh_time.get(uid);
            }
            if (last_refresh_time == null || last_refresh_time < System.currentTimeMillis() - MAX_REFRESH_TIME) {
                list_to_refresh.add(uid);
            }
        }
        if (!list_to_refresh.isEmpty()) {
            Api.tag = "MesFr";
            if (KApplication.session != null)
                KApplication.session.getProfiles(list_to_refresh, null, "online,last_seen,sex", "nom", callback_profiles, null);
        }
    }

    private void getMissingUsersInThread() {
        new Thread() {
            @Override
            public void run() {
                try {
                    long s = System.nanoTime();
                    ArrayList user_ids_in_db = KApplication.db.getUsersInMessages(account_id, group_id);
                    Helper.reportDbReadDuration(s, "mf_getUsersInMessages", null, 0.1f);
                    // Requeries only when getMissingUsers reports that it fetched users.
                    if (KApplication.getMissingUsers(user_ids_in_db)) {
                        requeryOnUiThread();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                }
            }
        }.start();
    }

    /**
     * Virtual sender ids are turned into group ids and fetched as groups, the rest as users. Chat
     * members are added without that check, and the current user is always added when a session
     * exists, so their own record is fetched when missing.
     */
    public static void getUsers(ArrayList msgs) {
        final ArrayList user_ids = new ArrayList<>();
        final ArrayList group_ids = new ArrayList<>();
        for (Object obj : msgs) {
            Message m = (Message) obj;
            if (!User.isVirtualUser(m.uid)) {
                user_ids.add(m.uid);
            } else {
                group_ids.add(User.virtualUserIdToGroupId(m.uid));
            }
            if (m.chat_members != null) {
                user_ids.addAll(m.chat_members);
            }
        }
        if (KApplication.session != null) {
            long my_uid = Long.parseLong(KApplication.session.getMid());
            user_ids.add(my_uid);
        }
        KApplication.getMissingUsers(user_ids);
        KApplication.getMissingGroups(group_ids);
    }

    private void friendsClick() {
        startActivity(new Intent(getActivity(), FriendsActivity2.class));
        Helper.reportItemClick(getActivity().getClass().getSimpleName(), "messdashmenu_friends");
    }

    private void groupsClick() {
        startActivity(new Intent(getActivity(), GroupsActivity2.class));
        Helper.reportItemClick(getActivity().getClass().getSimpleName(), "messdashmenu_groups");
    }

    /**
     * The news entry is added only when the news tab preference is off, its default being on. The
     * listener returns false after launching the chosen screen and logging the item id.
     */
    public void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        Menu menu = popup.getMenu();
        if (!PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_news_tab", true)) {
            menu.add(0, 0, 5, R.string.news);
        }
        menu.add(0, 6, 60, R.string.replies);
        menu.add(0, 1, 10, R.string.title_wall_info);
        menu.add(0, 2, 20, R.string.title_photos_info);
        menu.add(0, 3, 30, R.string.title_audio_info);
        menu.add(0, 4, 40, R.string.title_videos_info);
        menu.add(0, 7, 70, R.string.stories);
        menu.add(0, 8, 80, R.string.full_profile);
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == 0) {
                startActivity(new Intent(getActivity(), NewsActivity.class));
            } else if (id == 1) {
                DashboardFragment.ShowWallAcivity(getActivity(), account_id);
            } else if (id == 2) {
                DashboardFragment.ShowAlbumsAcivity(getActivity(), account_id);
            } else if (id == 3) {
                DashboardFragment.ShowAudioAcivity(getActivity(), account_id);
            } else if (id == 4) {
                DashboardFragment.ShowVideosAcivity(getActivity(), account_id);
            } else if (id == 5) {
                startActivity(new Intent(getActivity(), FavesActivity2.class));
            } else if (id == 6) {
                startActivity(new Intent(getActivity(), NewsCommentsActivity.class));
            } else if (id == 7) {
                startActivity(new Intent(getActivity(), StoriesActivity.class));
            } else if (id == 8) {
                Helper.ShowProfile(account_id, getActivity());
            }
            Helper.reportItemClick(getActivity().getClass().getSimpleName(), "messdashmenu_" + id);
            return false;
        });
        popup.show();
    }

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

}
