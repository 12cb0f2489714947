/*
 * Keeps a long-poll connection open for one account, or for one group when group_id is non-zero,
 * and turns each batch of server events into local database changes, broadcasts, sounds and
 * notifications. start() sets the account id and calls requestServer(), which either reuses the
 * key, server and ts stored in preferences or asks the session for fresh ones on a
 * RequestServerThread. Its callback then launches a PollThread, which loops on HTTP requests and
 * hands each successful response to parseUpdates(). Messages needing full data are queued and
 * fetched in batches on a single-thread executor. stop() flags both threads, clears the inline
 * keyboard cache and shuts the executor down.
 */
package com.zaltatro.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.BotKeyboard;
import com.zaltatro.app.api.KException;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.notifications.MessagesNotification;
import com.zaltatro.app.notifications.RunningNotification;
import com.zaltatro.app.notifications.UserOnlineNotification;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.MessageRefreshDates;
import com.zaltatro.utils.OnlineNotificationsHelper;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.SilentMode;
import com.zaltatro.utils.SleepModeHelper;
import com.zaltatro.utils.UserAgent;
import com.zaltatro.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongPoll {

    /**
     * Started is set by start() before any thread exists; Stopped is set by stop(), by a failed
     * server request and when PollThread leaves its loop.
     */
    private enum PollState {
        Started,
        Stopped
    }

    private PollState state = PollState.Stopped;
    /**
     * Created with no explicit Looper, so it posts retries to the looper of the thread that
     * constructed this LongPoll.
     */
    private final Handler handler = new Handler();
    /**
     * Posted by RequestServerThread's error callback to retry the server request after a delay;
     * removed again whenever a new request starts or the request thread is stopped.
     */
    private final Runnable requestServerRunnable = new Runnable() {
        @Override
        public void run() {
            requestServer();
        }
    };
    private PollThread pollThread;
    private RequestServerThread requestServerThread;
    /**
     * Working copies of the poll credentials that PollThread reads when building each URL; they
     * mirror the per-account preference entries and are refreshed by the request callback.
     */
    private String key, server;
    /**
     * Event cursor sent as the ts parameter; updated after every successful or failed-1 response
     * so the next request continues from there.
     */
    private Long ts;
    /**
     * Only assigned in start(), so the preference key names are built with 0 before the first
     * start.
     */
    private long account_id;
    /**
     * Zero for the user session; any other value selects a group session, which plays a sound for
     * each new incoming message and shows no running or message notifications.
     */
    private final long group_id;
    /**
     * Message ids waiting for a full fetch; wrapped as synchronized, and the drain in the executor
     * task also locks it explicitly so the copy and clear happen as one step.
     */
    private final List messages_to_refresh = Collections.synchronizedList(new LinkedList());
    private ExecutorService executor;
    /**
     * Inline bot keyboards keyed by message id, capped at 50 entries with least-recently-used
     * eviction and emptied by stop().
     */
    final LruCache inline_bot_buttons = new LruCache<>(50);




    public LongPoll(long group_id) {
        this.group_id = group_id;
    }

    public LongPoll() {
        this.group_id = 0;

    }

    /**
     * Reacts to a preference change: start() is a no-op when already running and stop() is allowed
     * when nothing runs.
     */
    public void checkSettings() {
        if(isLongPullEnabled())
            start();
        else
            stop();
    }

    private boolean isLongPullEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext());
        // The list preference stores a string, so it is parsed; a value that is not an integer
        // makes parseInt throw NumberFormatException.
        String lp_select = sharedPreferences.getString((String) KApplication.current.getApplicationContext().getText(R.string.key_long_pull), "0");
        int lp = Integer.parseInt(lp_select);
        // Only the value 1 disables polling; the default "0" and every other number keep it
        // enabled.
        return lp != 1;
    }


    public boolean isStarted() {
        return state == PollState.Started;
    }

    /**
     * Preference names are scoped by account and group, for example account 42 with group 0 gives
     * "lpkey_42_0", "lps_42_0" and "ts_42_0", so sessions do not overwrite each other's
     * credentials.
     */
    private String getKeyKey(){
        return "lpkey_" + account_id + "_" + group_id;
    }

    private String getServerKey(){
        return "lps_" + account_id + "_" + group_id;
    }

    private String getTsKey(){
        return "ts_" + account_id + "_" + group_id;
    }

    /**
     * The empty string and 0 returned by these getters mean nothing is stored, which
     * needCallGetLongPollServer() treats as a reason to fetch new credentials.
     */
    public String getSavedKey(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getString(getKeyKey(), "");
    }

    public String getSavedServer(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getString(getServerKey(), "");
    }

    public long getSavedTs(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getLong(getTsKey(), 0);
    }

    /**
     * Writes use apply(), so they are saved asynchronously while the in-memory preference values
     * update at once and later getters see them.
     */
    public void saveKey(String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        prefs.edit().putString(getKeyKey(), key).apply();
    }

    public void saveServer(String server){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        prefs.edit().putString(getServerKey(), server).apply();
    }

    public void saveTs(long ts){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        prefs.edit().putLong(getTsKey(), ts).apply();
    }

    /**
     * Returns true when any of the three stored values is missing; a fresh server request is
     * needed only then, otherwise the stored values are reused.
     */
    private boolean needCallGetLongPollServer() {
        if(TextUtils.isEmpty(getSavedServer()))
            return true;
        if(TextUtils.isEmpty(getSavedKey()))
            return true;
        if(getSavedTs() == 0)
            return true;
        return false;
    }

    /**
     * Requires polling enabled in settings, a non-null session and the Stopped state; the account
     * id must be set before requestServer() because every preference key depends on it.
     */
    public void start() {
        if(!isLongPullEnabled())
            return;
        if(KApplication.session == null)
            return;
        if(state == PollState.Started)
            return;

        Log.i("Kate.LongPoll", "Starting LongPoll");

        // The session's mid is parsed as a long; a non-numeric value throws here before state
        // changes.
        account_id = Long.parseLong(KApplication.session.getMid());
        // State is set before requesting the server so that a second start() call returns early
        // while the request is still in flight.
        state = PollState.Started;
        requestServer();

        if(PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("running_notification", false))
            RunningNotification.display();
    }

    /**
     * The threads are only flagged and interrupted, not joined, so a thread may still be finishing
     * its current step after this returns.
     */
    public void stop() {
        Log.i("Kate.LongPoll", "Stopping LongPoll");
        stopPollThread();
        stopRequestServerThread();

        state = PollState.Stopped;

        if(group_id == 0)
            RunningNotification.cancel();

        inline_bot_buttons.evictAll();

        // Locks the same monitor as addToRefreshQueue(), so an executor cannot be created and shut
        // down at the same time; setting it to null makes the next queued id create a new one.
        synchronized (this) {
            if(executor != null)
                executor.shutdownNow();

            executor = null;
        }
    }

    /**
     * Cancels any earlier request and pending retry first, so only one RequestServerThread's
     * callback is ever acted on.
     */
    private void requestServer() {
        stopRequestServerThread();
        handler.removeCallbacks(requestServerRunnable);
        requestServerThread = new RequestServerThread();
        // With complete stored credentials no network call is made and the callback runs directly
        // on this thread; its empty key, empty server and zero ts make it keep every stored value,
        // and since the stored ts is non-zero here the third element is never read.
        if(needCallGetLongPollServer())
            requestServerThread.start();
        else
            requestServerThread.callback.ready(new Object[]{"", "",0});
    }

    /**
     * Only sets the flag; the thread checks it before calling the API and again at the start of
     * both callbacks, so a late response is ignored.
     */
    private void stopRequestServerThread() {
        if(requestServerThread != null && requestServerThread.getState() != Thread.State.TERMINATED)
            requestServerThread.shouldStop = true;
        handler.removeCallbacks(requestServerRunnable);
    }

    private void stopPollThread() {
        if (pollThread != null && pollThread.getState() != Thread.State.TERMINATED) {
            pollThread.shouldStop = true;
            // The interrupt wakes a thread that is sleeping between retries; its
            // InterruptedException handler returns to the top of the loop, where shouldStop ends
            // it.
            pollThread.interrupt();
        }
    }

    /**
     * Decides whether a new message must be fetched in full: true for any attachment type, a reply
     * or forward marker in the extra data at index 7, or a service action at index 6. Reply and
     * forward markers are ignored when recreateReply() already attached the quoted message.
     */
    private boolean hasAttachments(JSONArray arr, Message message, boolean recreated) {
        try {
            JSONObject attachData = arr.optJSONObject(7);
            if (attachData != null) {
                if (!TextUtils.isEmpty(attachData.optString("attach1_type"))) {
                    reportAttachType("a:" + attachData.optString("attach1_type"));
                    return true;
                } else if (!TextUtils.isEmpty(attachData.optString("reply")) && !recreated) {
                    reportAttachType("r");
                    return true;
                } else if (!TextUtils.isEmpty(attachData.optString("fwd")) && !recreated) {
                    reportAttachType("f");
                    return true;
                }
            }

            JSONObject sourceData = arr.optJSONObject(6);
            if (sourceData != null && !TextUtils.isEmpty(sourceData.optString("source_act"))) {
                reportAttachType("s:" + sourceData.optString("source_act"));
                return true;
            }


        } catch(Throwable e) {
            e.printStackTrace();
            Helper.reportError(e, arr.toString());
            reportAttachType("c");
            return true;
        }

        return false;
    }

    /**
     * Matches entries returned by getMessagesById that have no date, body or sender;
     * refreshMessageInThread() skips them so they do not overwrite the stored message.
     */
    static boolean isMessageBroken(Message message) {
        return  message.date == 0 &&
                TextUtils.isEmpty(message.body) &&
                message.uid == 0;
    }

    /**
     * A single broadcast with no extras; parseUpdates() sends at most one per batch of updates
     * however many events changed data.
     */
    private void sendMessagesBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.zaltatro.app.intent.action.new_messages");
        LocalBroadcastManager.getInstance(KApplication.current).sendBroadcast(intent);
    }

    /**
     * chat_id is added only for chat conversations, so receivers see a missing extra for a direct
     * dialog.
     */
    private void sendTypingBroadcast(long user_id, Long chat_id, boolean audiomessage) {

        Intent intent = new Intent();
        intent.setAction("com.zaltatro.app.intent.action.typing");
        intent.putExtra("user_id", user_id);
        if (chat_id != null)
            intent.putExtra("chat_id", chat_id);

        intent.putExtra("audiomessage", audiomessage);

        LocalBroadcastManager.getInstance(KApplication.current).sendBroadcast(intent);
    }

    private void sendBotButtonsBroadcast(long user_id, Long chat_id, BotKeyboard keyboard) {
        Intent intent = new Intent();
        intent.setAction("com.zaltatro.app.intent.action.bot_buttons");
        intent.putExtra("user_id", user_id);

        if (chat_id != null)
            intent.putExtra("chat_id", chat_id);

        intent.putExtra("keyboard", keyboard);

        LocalBroadcastManager.getInstance(KApplication.current).sendBroadcast(intent);
    }

    private static boolean longPollNotificationsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getBoolean("longpoll_notifications", true);
    }

    /**
     * Walks the updates array and dispatches on the first element of each event. first is true
     * only for the first successful response of a PollThread; it suppresses unread counter
     * increases, sounds, typing broadcasts and message notifications for events that may already
     * have been seen. Every event has its own try/catch, so one malformed event is reported and
     * the rest still run.
     */
    private void parseUpdates(JSONObject data, boolean first) {
        try {
            JSONArray updates = data.getJSONArray("updates");
            boolean changed = false;
            boolean show_message_notification = false;
            // Overwritten by each incoming message, so a notification shown after the loop
            // describes only the last one in the batch.
            Message new_message_from_notification = null;
            boolean show_online_notification = false;
            Long online_user_id = null;
            for (int i = 0; i < updates.length(); ++i) {
                try {
                    final JSONArray event_data = updates.getJSONArray(i);

                    switch (event_data.getInt(0)) {
                        case 0: {
                            //удаление сообщения
                            Log.i("Kate.LongPoll", "message deleted");
                            break;
                        }
                        case 1: {
                            //замена флагов сообщения
                            Log.i("Kate.LongPoll", "message flags replaced");
                            break;
                        }
                        case 2: {
                            //установка флагов сообщения
                            //sample: [2, 45340, 4, 2000000002]
                            Log.i("Kate.LongPoll", "message flags changed");

                            // Tested bit by bit; with the sample above the flags value 4 has
                            // neither bit 1 nor bit 128 set, so the event changes nothing.
                            int flags = event_data.getInt(2);

                            if ((flags & 1) != 0) {
                                ArrayList<Long> ids = new ArrayList<>();
                                ids.add(event_data.getLong(1));
                                // Bit 1 being set stores the message as unread here; the reset
                                // event below stores it as read.
                                KApplication.db.setMessageReadState(ids, false, this.account_id, this.group_id);
                                changed = true;
                            }

                            if ((flags & 128) != 0) {
                                KApplication.db.deleteMessage(event_data.getLong(1), this.account_id, this.group_id);
                                changed = true;
                            }

                            break;
                        }
                        case 3: {
                            //сброс флагов сообщений
                            Log.i("Kate.LongPoll", "message flags reset");

                            int flags = event_data.getInt(2);
                            if ((flags & 1) != 0) {
                                ArrayList<Long> ids = new ArrayList<Long>();
                                ids.add(event_data.getLong(1));
                                KApplication.db.setMessageReadState(ids, true, this.account_id, this.group_id);
                                changed = true;
                            }

                            break;


                        }
                        case 4: {
                            //добавление нового сообщения
                            Log.i("Kate.LongPoll", "message created");
                            // Events with five or fewer elements are logged and otherwise ignored.
                            if (event_data.length() > 4) {

                                final Message msg = Message.parse(event_data);

                                // Runs before hasAttachments() because its result decides whether
                                // a reply marker alone still triggers a refresh.
                                boolean recreated = recreateReply(msg, event_data.optJSONObject(7));

                                // Only incoming unread messages from a live batch raise the chat's
                                // unread counter; the first batch is skipped.
                                if (!msg.is_out && !msg.read_state && !first)
                                    KApplication.db.increaseUnreadCountInChat(ThreadIdHelper.makeThreadId(msg.chat_id, msg.uid), account_id, 1, group_id);

                                KApplication.db.createOrUpdateMessage(msg, account_id, true, group_id);

                                if (hasAttachments(event_data, msg, recreated))
                                    addToRefreshQueue(msg.mid);

                                changed = true;

                                if (msg.keyboard != null) {
                                    // Non-inline keyboards go straight to the open screen via
                                    // broadcast; inline ones are only cached until the message is
                                    // shown.
                                    if (!msg.keyboard.inline) {
                                        sendBotButtonsBroadcast(msg.uid, msg.chat_id != null ? msg.chat_id : null, msg.keyboard);
                                    } else {
                                        inline_bot_buttons.put(msg.mid, msg.keyboard);
                                    }
                                }

                                if (!msg.is_out) {
                                    if (!first) {
                                        // Group sessions play the sound unconditionally with
                                        // respect to the open-dialog preference; the user session
                                        // only plays it for the open dialog below.
                                        if (group_id != 0L)
                                            playDefaultNotificationSound(true);

                                        // When the message belongs to the chat or dialog currently
                                        // open, a sound may play and break leaves the switch, so
                                        // no notification is prepared for it.
                                        if (KApplication.chat_in_dialog != 0 && msg.chat_id != null && KApplication.chat_in_dialog == msg.chat_id) {
                                            playDefaultNotificationSound(false);
                                            break;
                                        }
                                        if (KApplication.user_in_dialog != 0 && KApplication.user_in_dialog == msg.uid && msg.chat_id == null) {
                                            playDefaultNotificationSound(false);
                                            break;
                                        }
                                    }

                                    if (group_id == 0 && !first)
                                        show_message_notification = true;

                                    new_message_from_notification = msg;

                                    // Replaces the list after the database write; this list is
                                    // what the notification text below is built from.
                                    msg.attachments = Message.parseLongpollAttachments(event_data);
                                }
                            }
                            break;
                        }
                        case 5: {
                            //редактирование сообщения
                            if (event_data.length() > 4) {
                                // Edits are applied only to incoming messages, yet an inline
                                // keyboard is cached for any edited message that has one.
                                Message msg = Message.parse(event_data);


                                if (!msg.is_out) {
                                    KApplication.db.updateMessageText(msg.mid, this.account_id, this.group_id, msg.body);
                                    changed = true;
                                }

                                if (msg.keyboard != null && msg.keyboard.inline)
                                    inline_bot_buttons.put(msg.mid, msg.keyboard);
                            }
                            break;
                        }
                        case 7: {
                            //пользователь прочитал чат
                            long messageThreadId = 0;
                            long userId = event_data.getLong(1);
                            long chat_id = 0;
                            // A peer id between 2000000000 and 200000000000 denotes a chat: for
                            // example 2000000005 becomes chat 5 with user id 0, while a plain user
                            // id keeps chat_id 0.
                            if (userId > 2000000000 && userId < 200000000000L) {
                                chat_id = userId - 2000000000;
                                userId = 0;
                            }
                            Helper.readMessageToast(userId);
                            messageThreadId = ThreadIdHelper.makeThreadId(chat_id, userId);
                            KApplication.db.setMessagesReadState(messageThreadId, this.account_id, this.group_id);
                            changed = true;
                            break;
                        }
                        case 8 : {
                            //пользователь онлайн
                            Log.i("Kate.LongPoll", "user online");
                            long uid = event_data.getLong(1);
                            // A negative id is made positive before the status update, so -7 and 7
                            // mark the same user online.
                            if (uid < 0)
                                uid *= -1;
                            KApplication.db.updateUserOnlineStatus(uid, true);
                            changed = true;
                            if (OnlineNotificationsHelper.isEnabledUser(KApplication.current.getApplicationContext(), uid)) {
                                show_online_notification = true;
                                online_user_id = uid;
                            }
                            break;
                        }

                        case 9 : {
                            //пользователь оффлайн
                            Log.i("Kate.LongPoll", "user offline");
                            int flags = event_data.getInt(2);
                            // Any flags value other than 0 or 1 leaves the user's status
                            // unchanged.
                            if(flags != 0 && flags != 1)
                                break;

                            long uid = event_data.getLong(1);
                            if(uid < 0)
                                uid *= -1;

                            KApplication.db.updateUserOnlineStatus(uid, false);
                            changed = true;
                            break;
                        }

                        case 63: {
                            //пользователь набирает сообщение
                            long cid = event_data.getLong(1);

                            JSONArray fl = event_data.getJSONArray(2);
                            // Takes the first typing user that is not the current account; 0 means
                            // the list is empty or holds only this account, and nothing is
                            // broadcast.
                            long first_uid = getFirstNotMe(fl);
                            if(first_uid == 0)
                                break;

                            Long chat_id = null;
                            if(cid > 2000000000 && cid < 200000000000L)
                                chat_id = cid - 2000000000;

                            if(!first)
                                sendTypingBroadcast(first_uid, chat_id, false);

                            break;
                        }

                        case 64 : {
                            //пользователь записывает аудио
                            Log.i("Kate.LongPoll", "user start audiomessage in peer_id " );
                            long peer_id = event_data.getLong(1);

                            JSONArray user = event_data.getJSONArray(2);
                            // Unlike typing, the first listed user is taken without skipping the
                            // current account.
                            long user_id = user.getInt(0);

                            Long chat_id = null;
                            if(peer_id > 2000000000 && peer_id < 200000000000L)
                                chat_id = peer_id - 2000000000;

                            if(!first)
                                sendTypingBroadcast(user_id, chat_id, true);

                            break;
                        }

                        case 70 : {
                            CallIncoming.onLongPollUpdate(event_data);
                            break;
                        }

                        case 80 : {
                            int count = event_data.getInt(1);
                            KApplication.newMessageCounter.setValue(count);
                            break;
                        }

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Helper.reportError(e, data.toString());
                }
            }
            if (changed)
                sendMessagesBroadcast();

            // Both the per-batch flag and the longpoll_notifications preference, default true,
            // must allow it before the system notification and popup are shown.
            if (show_message_notification && longPollNotificationsEnabled()) {
                String body = "";
                Long user_id = null, chat_id = null;

                if (new_message_from_notification != null) {
                    body = new_message_from_notification.body;
                    user_id = new_message_from_notification.uid;
                    chat_id = new_message_from_notification.chat_id;

                    // Builds text like "hello (photo)" when the message has both text and
                    // attachments, or just "(photo)" when the body is empty.
                    if(new_message_from_notification.attachments != null && !new_message_from_notification.attachments.isEmpty()) {
                        if (!TextUtils.isEmpty(body))
                            body += " ";

                        body += "("+ DialogsAdapter.getAttachmnetsText(KApplication.current, new_message_from_notification.attachments)+")";
                    }
                }

                MessagesNotification.display(KApplication.current.getApplicationContext(), body,user_id, chat_id);

                PopupActivity.startPopupActivity(KApplication.current.getApplicationContext(), body, user_id, chat_id);


            }

            if(show_online_notification)
                UserOnlineNotification.display(KApplication.current.getApplicationContext(), online_user_id, false);

        } catch (Throwable e) {
            Helper.reportError(e, data.toString());
            e.printStackTrace();
        }
    }



    /**
     * Returns the first id in the array that differs from this.account_id, or 0 if there is none.
     */
    private long getFirstNotMe(JSONArray fl) throws JSONException {
        for(int i = 0 ; i < fl.length() ; i++){
            long first = fl.getLong(i);
            if(first != this.account_id){
                return first;
            }
        }
        return 0;
    }

    /**
     * Fetches long poll credentials on a background thread. Its callback merges them with the
     * stored ones and starts a new PollThread, or schedules a retry on failure.
     */
    class RequestServerThread extends Thread {
        boolean shouldStop = false;
        RequestServerThread() {
            super("Kate.RequestServerThread");
        }

        @Override
        public void run() {
            try {
                if (shouldStop)
                    return;

                KApplication.getSession(group_id).getLongPollServer(callback, null);
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e, Long.toString(group_id));
                // An exception thrown while calling the API marks the poll stopped without a retry
                // being scheduled, so only a later start() or checkSettings() resumes it.
                state = PollState.Stopped;
            }
        }

        private final Callback callback = new Callback(null) {

            @Override
            public void ready(Object obj) {
                if (shouldStop)
                    return;

                Object []data = (Object[])obj;

                // A non-empty value from the response replaces and overwrites the stored one; an
                // empty value keeps what is stored.
                key = getSavedKey();
                if(!TextUtils.isEmpty((String)data[0])){
                    key = (String) data[0];
                    saveKey(key);
                }
                server = getSavedServer();
                if(!TextUtils.isEmpty((String)data[1])){
                    server = (String) data[1];
                    saveServer(server);
                }
                ts = getSavedTs();
                // The stored ts wins whenever it is non-zero, so polling resumes from the saved
                // cursor even when new key and server values arrive.
                if(ts == 0){
                    ts = (Long) data[2];
                    saveTs(ts);
                }

                Log.i("Kate.LongPoll", server + " " + ts);

                // Any previous poll thread is flagged and interrupted before the replacement
                // starts, so only one loop issues requests.
                stopPollThread();
                pollThread = new PollThread();
                pollThread.start();
            }

            @Override
            public void error(Throwable e) {
                if (shouldStop)
                    return;

                Log.i("Kate.LongPoll", "Failed to get long poll server, will retry later. " + e.toString());
                handler.removeCallbacks(requestServerRunnable);
                // Retries after 60 seconds on network and other errors and after 120 seconds when
                // the API returned a KException.
                long timeout = 60000;
                if (e instanceof KException)
                    timeout = 120000;
                handler.postDelayed(requestServerRunnable, timeout);
            }
        };

    }

    /**
     * Runs the request loop until stopped or until an unrecoverable response. failed codes 2 and 3
     * hand control back to requestServer() and end this thread, since a new PollThread will be
     * created from the callback.
     */
    class PollThread extends Thread {

        boolean shouldStop = false;

        PollThread() {
            super("Kate.LongPollThread");
        }

        @Override
        public void run() {
            long wait = 25;

            boolean first = true, redirected = false;
            while (true) {
                if(shouldStop)
                    return;

                HttpURLConnection request = null;

                // The server is asked to hold the request up to wait = 25 seconds, so the
                // 30-second timeouts below are long enough for an empty response.
                String url = "https://" + server + "?act=a_check&key=" + key + "&ts=" + ts + "&wait=" + wait + "&mode=2&version=10";

                String data = null;

                try {
                    URL test_url = new URL(url);
                    request = ProxyManager.getConnection(test_url);
                    request.setUseCaches(false);
                    request.setConnectTimeout(30000);
                    request.setReadTimeout(30000);
                    UserAgent.set(request);

                    int code = request.getResponseCode();

                    if(shouldStop)
                        return;

                    Log.i("Kate.LongPoll", "code=" + code);

                    // -1 means no valid HTTP response; the loop waits 30 seconds and retries with
                    // the same ts.
                    if(code == -1) {
                        Thread.sleep(30000);
                        continue;
                    }

                    BufferedInputStream in = new BufferedInputStream(request.getInputStream(), 8192);

                    if(shouldStop)
                        return;


                    // When no proxy is used, or the proxy type is 1, a final host different from
                    // the requested one means the response did not come from the poll server. It
                    // is reported once per thread and retried after 30 seconds without parsing the
                    // body.
                    if((!ProxyManager.getEnabled() || ProxyManager.getProxyType() == 1) && !test_url.getHost().equals(request.getURL().getHost())) {
                        Log.i("Kate.LongPoll", "Redirected to "+ request.getURL().getHost());

                        if(!redirected) {
                            Helper.reportError(new Exception(request.getURL().getHost()));
                            redirected = true;
                        }

                        Thread.sleep(30000);

                        continue;
                    }

                    data = Utils.convertStreamToString(in);

                    request.disconnect();


                    JSONObject response = new JSONObject(data);
                    int failed = response.optInt("failed");

                    if(failed != 0){
                        Log.i("Kate.LongPoll", "error=" + data);

                        // failed 1 supplies a new ts to continue from; the loop resumes at once
                        // and the per-message refresh dates are reset.
                        if(failed == 1){
                            ts = response.getLong("ts");
                            saveTs(ts);

                            MessageRefreshDates.reset();

                            continue;
                        }
                        // failed 2 clears only the key, which forces requestServer() to fetch new
                        // credentials while the stored ts is kept.
                        if(failed == 2){
                            Thread.sleep(3000);
                            saveKey("");
                            requestServer();
                            return;
                        }
                        // failed 3 clears both ts and key, so the callback takes the ts from the
                        // server response as well.
                        if(failed == 3){
                            saveTs(0);
                            saveKey("");

                            MessageRefreshDates.reset();

                            requestServer();
                            return;
                        }
                        // Any other failed value leaves the loop and marks the poll stopped.
                        break;
                    }else{
                        // The ts is saved before parsing, so a crash in parseUpdates() does not
                        // replay the same batch on the next request.
                        ts = response.getLong("ts");
                        saveTs(ts);
                        parseUpdates(response, first);
                        first = false;
                    }
                } catch (MalformedURLException e) {
                    Helper.reportError(e, url);
                    e.printStackTrace();
                    break;
                } catch (InterruptedException e) {
                    Log.i("Kate.LongPoll", "PollThread interrupted");
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e1) {
                        Log.i("Kate.LongPoll", "PollThread interrupted");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Helper.reportError(e, data);
                    try {
                        Thread.sleep(90000);
                    } catch (InterruptedException e1) {
                        Log.i("Kate.LongPoll", "PollThread interrupted");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    Helper.reportError(e, data);
                    break;
                } finally {
                    // Runs on every exit path, including continue and return, so the connection is
                    // always released even when the body was never read.
                    if(request != null)
                        request.disconnect();
                }
            }
            state = PollState.Stopped;
        }
    }

    /**
     * Looks up the replied-to message by its conversation_message_id in the local database and
     * appends it to msg as a "message" attachment. Returns true only when that attachment was
     * added; a missing reply, a zero id, no local copy or any exception returns false.
     */
    private boolean recreateReply(Message msg, JSONObject replyData) {
        if(replyData == null)
            return false;

        try {
            String json = replyData.optString("reply");
            if(TextUtils.isEmpty(json)) {
                return false;
            }
            int cmid = new JSONObject(json).optInt("conversation_message_id");
            if(cmid == 0) {
                return false;
            }

            Message reply = KApplication.db.fetchMessageByCmid(msg.uid, msg.chat_id, this.account_id, this.group_id, cmid);
            if(reply == null) {
                return false;
            }

            Attachment att = new Attachment();
            att.type = "message";
            att.message = reply;
            msg.attachments.add(att);


        } catch(Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
            return false;
        }

        return true;
    }

    /**
     * Synchronized on this, matching stop(), so the executor is created once and never used after
     * shutdown in the same critical section.
     */
    private synchronized void addToRefreshQueue(long mid) {
        messages_to_refresh.add(mid);
        if(executor == null)
            executor = Executors.newSingleThreadExecutor();
        // One task is submitted per id but each drains the whole queue, so ids that arrive while a
        // task runs or sleeps are sent in one batch and the remaining tasks find the list empty.
        executor.submit(() -> {
            if(messages_to_refresh.isEmpty())
                return;

            ArrayList<Long> copy;
            // Copy and clear happen under the list's own lock so an id added by another thread
            // lands either in this batch or in the next one.
            synchronized (messages_to_refresh) {
                copy = new ArrayList<>(messages_to_refresh);
                messages_to_refresh.clear();
            }

            refreshMessageInThread(copy);


            try {
                // The pause after each fetch keeps batches at least 400 ms apart, letting more ids
                // collect before the next request.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns without fetching when the session for this group is null; otherwise the callback
     * stores the fetched messages, skipping broken ones, and sends one broadcast.
     */
    private void refreshMessageInThread(ArrayList<Long> mids) {
        if(KApplication.getSession(this.group_id) == null)
            return;

        Callback callback = new Callback(null) {
            @Override
            public void ready(Object obj) {
                for(Message msg : (ArrayList<Message>)obj) {
                    if(isMessageBroken(msg))
                        continue;

                    // The account id is read again from KApplication.session rather than from
                    // this.account_id.
                    KApplication.db.createOrUpdateMessage(msg, Long.parseLong(KApplication.session.getMid()), true, group_id);
                }
                sendMessagesBroadcast();
            }
        };

        KApplication.getSession(this.group_id).getMessagesById(mids, callback, null);
    }


    /**
     * Reports only when System.nanoTime() modulo 100000 is exactly 99999, so only a small sample
     * of calls reach reportStats; a negative remainder also returns early.
     */
    public void reportAttachType(String type) {
        if(System.nanoTime() % 100000L  < 99999L) {
            return;
        }
        Helper.reportStats(type, "longPollAttType", null);
    }

    /**
     * no_relations true skips the open_dialog_notification preference check; silent mode and
     * active sleep mode suppress the sound in both cases.
     */
    private void playDefaultNotificationSound(boolean no_relations) {
        try {
            if (!no_relations && !PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("open_dialog_notification", false))
                return;

            if(SilentMode.isEnabled())
                return;

            if(SleepModeHelper.isActiveSleepMode(KApplication.current))
                return;

            Context context = KApplication.current;
            // Plays the bundled raw sound through a ringtone URI built from the package name; any
            // failure is reported and swallowed so event parsing continues.
            RingtoneManager.getRingtone(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_sound)).play();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }
}
