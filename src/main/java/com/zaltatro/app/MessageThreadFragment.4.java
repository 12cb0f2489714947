package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.BotButton;
import com.zaltatro.app.api.BotKeyboard;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.app.db.DataHelper;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.smile.StickerAdapter;
import com.zaltatro.utils.MessageThreadBgHelper;
import com.zaltatro.utils.PrefsCache;
import com.zaltatro.utils.SmileHelper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public class MessageThreadFragment extends BaseFragment {
    public long account_id;
    public long chat_id;
    public long message_uid;
    public ArrayList messages;
    public ArrayList attachments;
    public ArrayList attachments_objects;
    public BotKeyboard botKeyboard;
    public StickerAdapter stickerHintsAdapter;
    public PopupWindow stickerHintsWindow;
    public long last_activity;
    public long group_id;
    public boolean users_chat_background;
    public User user;
    public VoiceRecorder rec;
    public MessageAdapter thread_list_adapter;
    public ImageView image_background;
    public MessageSendQueue queue;
    public final ArrayList selectedMessages;
    public final Callback callback_load_more;

    public EditText et_new_message;
    public static Handler mainHandler;

    /**
     * Reads one page of a thread from the local database into Message objects. Any failure is
     * reported and swallowed, so the caller gets the messages built so far, possibly an empty
     * list, and never null. The cursor is always closed.
     */
    public static ArrayList getMessagesFromDb(long uid, long chat_id, long account_id, boolean flag, long extra) {
        long start = System.nanoTime();
        ArrayList<Message> res = new ArrayList<Message>();
        Cursor c = null;
        try {
            long fetchStart = System.nanoTime();
            c = KApplication.db.fetchMessagesThread(uid, chat_id, account_id, flag, extra);
            // Column indexes are looked up once, before the loop, instead of once per row.
            int have_attachments_idx = c.getColumnIndex("have_attachments");
            int is_out_idx = c.getColumnIndex("is_out");
            int read_state_idx = c.getColumnIndex("read_state");
            int date_idx = c.getColumnIndex("date");
            int body_idx = c.getColumnIndex("body");
            int message_id_idx = c.getColumnIndex("message_id");
            int uid_idx = c.getColumnIndex("uid");
            int important_idx = c.getColumnIndex("important");
            int action_idx = c.getColumnIndex("action");
            int action_mid_idx = c.getColumnIndex("action_mid");
            int action_text_idx = c.getColumnIndex("action_text");
            int update_time_idx = c.getColumnIndex("update_time");
            int attachments_idx = c.getColumnIndex("attachments");
            int cmid_idx = c.getColumnIndex("cmid");
            while (c.moveToNext()) {
                Message m = new Message();
                // The attachments blob is deserialized only when the row flags it; otherwise
                // m.attachments keeps the value Message starts with.
                if (c.getLong(have_attachments_idx) == 1)
                    m.attachments = DataHelper.deserializeAttachments(c.getBlob(attachments_idx), account_id);
                m.is_out = c.getLong(is_out_idx) == 1;
                m.read_state = c.getLong(read_state_idx) == 1;
                m.date = c.getLong(date_idx);
                m.body = c.getString(body_idx);
                m.mid = c.getLong(message_id_idx);
                m.uid = c.getLong(uid_idx);
                // A NULL importance becomes false instead of staying unset.
                if (c.isNull(important_idx))
                    m.important = Boolean.FALSE;
                else
                    m.important = c.getLong(important_idx) == 1;
                // Action fields stay unset when the column is NULL, so later code can test them
                // for null, as getMissingUsers does with action_mid.
                if (!c.isNull(action_idx))
                    m.action = c.getInt(action_idx);
                if (!c.isNull(action_mid_idx))
                    m.action_mid = c.getLong(action_mid_idx);
                if (!c.isNull(action_text_idx))
                    m.action_text = c.getString(action_text_idx);
                if (!c.isNull(update_time_idx))
                    m.update_time = c.getLong(update_time_idx);
                m.cmid = c.getInt(cmid_idx);
                res.add(m);
            }
            Helper.reportDbReadDuration(fetchStart, "mtf_getMessagesFromDb", null, 0.03F);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        } finally {
            if (c != null)
                c.close();
        }
        // Nanoseconds divided by 1,000,000 give milliseconds, so 45,000,000 ns logs as 45 ms. This
        // total also covers closing the cursor, unlike the timing reported above.
        Log.i("Raiden.MessageThreadFragm", "getMessagesFromDb took " + (System.nanoTime() - start) / 1000000L + " ms");
        return res;
    }

    private void updateLocation(Location l) {
        if (l == null)
            return;
        // Only one location attachment is kept; a later fix is ignored while "location" is listed.
        // attachments and attachments_objects are appended together so their positions stay
        // aligned.
        if (!attachments_objects.contains("location")) {
            // Latitude 55.75 and longitude 37.61 give "location:55.75;37.61".
            String url = "location:" + l.getLatitude() + ";" + l.getLongitude();
            attachments.add(url);
            attachments_objects.add("location");
            UpdateAttachmentsCountOnUiThread();
        }
    }

    /**
     * Non-numeric text makes parseDouble throw NumberFormatException.
     */
    private void updateLocation(String lat, String lon) {
        Location l = new Location("network");
        l.setLatitude(Double.parseDouble(lat));
        l.setLongitude(Double.parseDouble(lon));
        updateLocation(l);
    }

    public final void addReaction(int n, Message m) {
        showProgressBar(true);
        long peer_id = getPeerId();

        KApplication.getSession(group_id).messagesSendReaction(peer_id, m.cmid, n, new Callback() {
            @Override
            public void ok(Object result) {
                Activity activity = getActivity();
                if (activity == null)
                    return;
                // The reply can arrive after the fragment is detached, so a null activity ends it
                // here. The refresh is posted to the UI thread.
                activity.runOnUiThread(() -> thread_list_adapter.notifyDataSetChanged());
            }

            @Override
            public void fail(int ernum, String emsg) {
            }
        }, getActivity());
        showProgressBar(false);
    }

    private void prepareHeader() {
        MessageThreadActivity mta = (MessageThreadActivity) getActivity();
        mta.prepareHeader(user);
    }

    private void loadMore() {
        // History is fetched off the main thread. The offset is the number of messages already
        // loaded and 30 more are requested, so with 60 loaded the request is offset 60, count 30.
        new Thread() {
            public void run() {
                long c = messages.size();
                Session s = KApplication.getSession(group_id);
                s.getMessagesHistory(message_uid, chat_id, c, 30, null, null, callback_load_more, getActivity());
            }
        }.start();
    }

    // chats are addressed by peer ids shifted by 2000000000
    private long getPeerId() {
        // For chat_id 5 with no user, the peer id is 2000000005.
        long peer_id = message_uid != 0 ? message_uid : 2000000000L + chat_id;
        return peer_id;
    }

    private void showAudioActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), AudioActivity2.class);
        intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("com.zaltatro.app.select_audio", true);
        startActivityForResult(intent, 0);
    }

    private void showCreatePollActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PollCreateActivity.class);
        intent.putExtra("save", true);
        startActivityForResult(intent, 12);
    }

    private void showDocsActivity() {
        Intent intent = new Intent(getActivity(), DocsActivity2.class);
        intent.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("select", true);
        startActivityForResult(intent, 10);
    }

    private void showGoogleMapsActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), GoogleMapsActivity.class);
        startActivityForResult(intent, 1501);
    }

    private void showSearchActivity(boolean select_video) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), SearchActivity.class);

        if (select_video) {
            intent.putExtra("com.zaltatro.app.select_video", true);
            startActivityForResult(intent, 6);
        } else {
            intent.putExtra("com.zaltatro.app.select_audio", true);
            startActivityForResult(intent, 4);
        }
    }

    private void showVideoUploadActivity(final Uri data) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), VideoUploadActivity.class);
        intent.putExtra("com.zaltatro.app.is_private",true);

        intent.setData(data);
        startActivityForResult(intent, 5);
    }

    public static boolean sendOnEnterEnabled() {
        boolean res = PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getBoolean("key_send_on_enter", false);
        return res;
    }

    public static boolean isInstantRead() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getBoolean("instant_read", false);
    }

    public static boolean isScrollToUnread() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getBoolean("key_messages_scroll_to_unread", true);
    }

    public static boolean isBrokenSamsungDevice() {
        // True only for Samsung devices on API levels 21 and 22.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 22)
                return true;
        }
        return false;
    }

    public static boolean isVoiceButtonEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getBoolean("voice_button", true);
    }

    /**
     * Cuts text into pieces of at most 4096 chars, so 10000 chars give 4096, 4096 and 1808. An
     * empty string gives an empty list.
     */
    public static ArrayList split(String message) {
        final int chunkSize = 4096;
        ArrayList parts = new ArrayList(1);
        for (int i = 0; i < message.length(); i += chunkSize) {
            parts.add(message.substring(i, Math.min(message.length(), i + chunkSize)));
        }
        return parts;
    }

    public final void UpdateAttachmentsCountOnUiThread() {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                UpdateAttachmentsCount();
            }
        });
    }

    public final void attachGeo() {
        getLocationWithCheck();
        reportMessageAttachment("geo");
    }

    public final void cancelVoice() {
        // An active recording is stopped before the player is released. Dropping rec afterwards
        // makes the next voice attempt start with a new recorder.
        if (rec != null) {
            if (rec.isRecord) {
                rec.stop(getActivity());
            }

            rec.releasePlayer();
        }
        showVoiceRecorder(false);
        rec = null;
    }

    public final boolean attachLongClick(View view) {
        PhotoChooser.chooseFromInternalGallery(getActivity(), this);
        reportMessageAttachment("photo_gallery_longclick");
        return true;
    }

    /**
     * Collects distinct author ids, including authors of messages attached as "message", and asks
     * the application to load them. Virtual user ids are converted to group ids and requested as
     * groups. Every message needs a non-null attachments list.
     */
    public static void getMissingUsers(final ArrayList<Message> messages2) {
        HashSet<Long> missing_users = new HashSet<Long>();
        HashSet<Long> missing_groups = new HashSet<Long>();
        for (Message m : messages2) {

            if (!User.isVirtualUser(m.uid))
                missing_users.add(m.uid);
            else missing_groups.add(User.virtualUserIdToGroupId(m.uid));

            ArrayList<Attachment> attachments = m.attachments;
            for (Attachment a : attachments) {
                if (a.type.equals("message")) {
                    if (!User.isVirtualUser(a.message.uid))
                        missing_users.add(a.message.uid);
                    else missing_groups.add(User.virtualUserIdToGroupId(a.message.uid));
                }
            }

            // action_mid goes into the user set as is, without the virtual-user conversion.
            if (m.action_mid != null) {
                missing_users.add(m.action_mid);
            }
        }

        ArrayList<Long> missing_users2 = new ArrayList<Long>(missing_users);
        KApplication.getMissingUsers(missing_users2);

        ArrayList<Long> missing_groups2 = new ArrayList<Long>(missing_groups);
        KApplication.getMissingGroups(missing_groups2);
    }

    private void initQueue() {
        // Dialogs use the negated user id as the queue key and chats use the chat id, so user 42
        // maps to -42 and chat 42 to 42.
        queue = MessageSendQueueManager.getQueue(message_uid != 0 ? -message_uid : chat_id, group_id);
        // The queue holds the activity only weakly.
        queue.activity = new WeakReference<Activity>(getActivity());
        queue.session = KApplication.getSession(group_id);
    }

    public static void onlineWarning(Activity a) {
    }

    /**
     * Appends each non-empty audio transcript, with a blank line before it only when text already
     * precedes it: "hi" plus transcript "ok" gives "hi\n\nok".
     */
    public static String getTextToCopy(String inputtext, Message m) {
        String text_to_copy = inputtext;
        ArrayList<Attachment> a = m.attachments;
        for (Attachment at : a) {
            if (at.audio != null && !TextUtils.isEmpty(at.audio.transcript)) {
                if (!TextUtils.isEmpty(text_to_copy))
                    text_to_copy += "\n\n";
                text_to_copy += at.audio.transcript;
            }
        }
        return text_to_copy;
    }

    public static ArrayList<Audio> getVoice(Message m) {
        ArrayList<Audio> res = new ArrayList<Audio>();
        for (Attachment a : m.attachments) {
            if (a.audio != null) {
                if (a.audio.aid < 0) { // voice message
                    res.add(a.audio);
                }
            }
        }
        return res;
    }

    private void hideStickerHints() {
        if (stickerHintsWindow != null && stickerHintsWindow.isShowing())
            stickerHintsWindow.dismiss();
    }

    private void showStickerHints(int[] ids) {
        // Without a window token the popup has nothing to anchor to, so no hints are shown.
        if (et_new_message.getWindowToken() == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean fullscreen = prefs.getBoolean("key_fullscreen", false);
        if (fullscreen)
            return;

        if (stickerHintsWindow == null) {
            createStickerHintsPopup();
        }
        // The width is set only on tablets and only when the window is about to be shown. The
        // negative offset lifts the popup 130 dip from its default place below the input field.
        if (!stickerHintsWindow.isShowing()) {
            if (KApplication.isTabletUi)
                stickerHintsWindow.setWidth(et_new_message.getWidth());
            stickerHintsWindow.showAsDropDown(et_new_message, 0, - Helper.getDIP(130));
        }

        // The ids are replaced on every call, also while the window is already showing.
        stickerHintsAdapter.ids = ids;
        stickerHintsAdapter.notifyDataSetChanged();
    }

    public void addSmile(String smile) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(smile);
        SmileHelper.insertSmiles(getActivity(), smile, ssb,false);
        et_new_message.getText().insert(et_new_message.getSelectionEnd(), ssb);
    }

    public static void setOffline() {
        // Runs only while the app is marked online ("1"). Clearing everything pending on
        // mainHandler before posting means repeated calls within 600 ms send setOffline once, on a
        // background thread.
        if (!KApplication.online.getValue().equals("1")) return;

        if (KApplication.session == null) return;
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(() -> new Thread(() -> KApplication.session.setOffline(null, null)).start(), 600);

    }

    public final void actionBotButton(BotButton button) {

        // The command is sent only when checkPayload returns false; a one-time keyboard is reset
        // in either case.
        if (!checkPayload(button.action_payload))
        {
            sendBotCommand(button.action_label, button.action_payload,
                    botKeyboard != null ? botKeyboard.author_id : null,
                            button.link, button, 0);
        }

        if (botKeyboard != null && botKeyboard.one_time) {
            resetBotKeyboard();
        }
    }

    private void setMessageActivity() {
        // Typing activity is sent only when group_id is 0, and at most once per 15 seconds. The
        // division truncates, so 15999 ms counts as 15 s and sends nothing; more than 15 whole
        // seconds must pass.
        if (group_id == 0) {
            long tm = System.currentTimeMillis();
            if ((tm - last_activity) / 1000 > 15) { // 15 seconds
                last_activity = tm;
                new Thread() {
                    public void run() {
                        if (chat_id == 0) {
                            KApplication.getSession(group_id).setMessageActivity(message_uid, null, true, null, getActivity());
                        } else {
                            KApplication.getSession(group_id).setMessageActivity(null, chat_id, true, null, getActivity());
                        }
                    }
                }.start();
            }
        }
    }


    final void selectMessage(long mid) {
        // Casting to Long makes remove take the value as an object instead of an index.
        if (selectedMessages.contains(mid)) {
            selectedMessages.remove((Long) mid);
        } else {
            selectedMessages.add((Long) mid);
        }

        thread_list_adapter.notifyDataSetChanged();

        checkForwardMessages();
    }

    public final boolean canReportSpam() {
        // True only when at least one message is selected and none is outgoing. A failed lookup of
        // any selected message turns it off.
        boolean can_report = !selectedMessages.isEmpty();
        for (Object selected : selectedMessages) {
            Long selected_message = (Long) selected;
            Message m = null;
            try {
                m = KApplication.db.fetchMessage(account_id, selected_message, group_id);
                if (m.is_out) {
                    can_report = false;
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                can_report = false;
                Helper.reportError(e, "mid=" + selected_message);
                break;
            }
        }
        return can_report;
    }

    public final boolean canDeleteForAll() {
        // Never allowed in a dialog with the account's own id.
        if (message_uid == account_id) {
            return false;
        }

        boolean can_report = !selectedMessages.isEmpty();
        for (Object selected : selectedMessages) {
            Long selected_message = (Long) selected;
            Message m = null;
            try {
                m = KApplication.db.fetchMessage(account_id, selected_message, group_id);
                // In chats, incoming messages are skipped; in dialogs, any incoming message turns
                // it off.
                if (!m.is_out) {
                    if (chat_id != 0)
                        continue;
                    can_report = false;
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                can_report = false;
                Helper.reportError(e, "mid=" + selected_message);
                break;
            }
        }
        return can_report;
    }

    /**
     * A background stored for this peer takes precedence over the global one, which applies only
     * when key_use_chat_background is on. The peer string goes to MessageThreadBackground only for
     * per-peer images. Errors are reported, not thrown.
     */
    public final void checkChatBackground() {
        try {
            // A chat is looked up by its raw chat_id here, not by the shifted id from getPeerId.
            long peer = message_uid;
            if (peer == 0)
                peer = chat_id;
            String uri = MessageThreadBgHelper.take(peer);
            users_chat_background = !TextUtils.isEmpty(uri);
            SharedPreferences prefs = PrefsCache.getPrefs();
            if (prefs.getBoolean("key_use_chat_background", false) || users_chat_background) {
                if (!users_chat_background)
                    uri = prefs.getString("key_chat_background", null);
                if (!TextUtils.isEmpty(uri)) {
                    Bitmap bitmap = MessageThreadBackground.get(Uri.parse(uri),
                            users_chat_background ? Long.toString(peer) : null);
                    if (bitmap != null && image_background != null) {
                        image_background.setImageBitmap(bitmap);
                        image_background.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e, "user=" + users_chat_background);
        }
    }

    final void requeryOnUiThread() {
        requeryOnUiThread(null, false);
    }

}
