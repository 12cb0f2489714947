package com.zaltatro.app;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.BotButton;
import com.zaltatro.app.api.ChatMember;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.ChatNotificationsHelper;
import com.zaltatro.utils.HiddenPinnedMessages;
import com.zaltatro.utils.MessageThreadBgHelper;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.TempMessages;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageThreadFragment extends BaseFragment {
    public EditText et_new_message;
    public TextView typingTextView;

    private static final int WRITE_EXTERNAL_STORAGE_RESULT = 3;

    /**
     * Shared by all fragment instances and keyed by message id.
     */
    public final static HashMap<Long, ArrayList<Message.Reaction>> reactions = new HashMap<Long, ArrayList<Message.Reaction>>();

    public ImageView image_background;

    public final void clearBackground() {
        // A one-to-one thread is keyed by message_uid and a conversation (message_uid 0) by
        // chat_id. Drafts and backgrounds use the same key.
        long target_id = message_uid == 0 ? chat_id : message_uid;
        MessageThreadBgHelper.clear(target_id);
        if (image_background != null) {
            image_background.setImageDrawable(null);
            image_background.setVisibility(View.VISIBLE);
        }
        checkChatBackground();
    }

    public final void clearNewMessageEditText() {
        if (et_new_message == null) return;
        et_new_message.setText("");
        long target_id = message_uid == 0 ? chat_id : message_uid;
        TempMessages.clear(target_id);
        attachments = new ArrayList();
        attachments_objects = new ArrayList();
        forward_messages = new ArrayList();
        UpdateAttachmentsCount();
    }

    public final void downloadPhotos(Message msg) {
        // Under scoped storage no permission is needed. Otherwise the permission is requested and
        // this call returns without downloading, so the user has to start the download again.
        if (!PhotoSaver.isScopedStorage())
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_RESULT);
                return;
            }

        ArrayList<Photo> photos = getPhotos(msg);
        PhotosActivity.confirmDownloadAll((BaseActivity) getActivity(), photos);
    }

    public ArrayList<Photo> getPhotos(Message msg) {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        // msg.attachments must not be null.
        for (Attachment a : msg.attachments) {
            Photo p = a.photo;
            if (p != null) photos.add(p);
        }
        return photos;
    }

    public boolean reverse_sort_order = false;

    public ArrayList<Message> messages;

    public ArrayList attachments;

    public ArrayList attachments_objects;

    public User user;

    public ArrayList forward_messages;

    public long message_uid;

    public long account_id;

    public long chat_id;

    public long group_id;

    public boolean read;

    public boolean showBubbles;

    public long thread_id;

    public boolean is_bot_keyboard_shown;

    public MessageAdapter thread_list_adapter;

    public MentionsAdapter mentionHintsAdapter;

    public MentionsAdapter.MentionSelectedListener mentionHintListener;

    public View mentionHintsView;

    public PopupWindow mentionHintsWindow;

    public View pinned_container;

    public long pinned_message_id;

    public ImageView botKeyboardButton;

    public LinearLayout view_bot_buttons;

    public void clearSelectedMessages() {
        selectedMessages.clear();
        checkForwardMessages();
        checkDeleteMessages();
    }

    public final ArrayList<Long> selectedMessages;

    public boolean selected_mode_for_delete = false;

    public final void checkDeleteMessages() {
        if (getView() == null) return;
        // Delete mode is on exactly while at least one message is selected.
        selected_mode_for_delete = !selectedMessages.isEmpty();
        View container = getView().findViewById(R.id.ll_forward_region);
        container.setVisibility(selected_mode_for_delete ? View.VISIBLE : View.GONE);
        TextView btn_forward = (TextView) getView().findViewById(R.id.btn_forward);
        // With a selection the label carries the count, e.g. three selected shows "Delete(3)".
        btn_forward.setText(selected_mode_for_delete ? getText(R.string.delete) + "(" + selectedMessages.size() + ")" : getText(R.string.delete));
    }

    public boolean members_downloaded = false;

    public final void downloadChatMembers() {
        if (members_downloaded) return;
        // The flag is set before the request, so concurrent or repeated calls start only one
        // download; nothing here resets it, even when the result is null.
        members_downloaded = true;
        new Thread() {
            @Override
            public void run() {
                Callback callback = new Callback(getActivity()) {
                    public void ready(Object obj) {
                        // A null result leaves members_downloaded set, so the download is not
                        // retried.
                        ArrayList<ChatMember> objs = (ArrayList<ChatMember>) obj;
                        if (objs == null) return;
                        ArrayList<User> users = new ArrayList<User>();
                        ArrayList<Group> groups = new ArrayList<Group>();
                        for (ChatMember cm : objs) {
                            if (cm.user != null)
                                users.add(cm.user);
                            else
                                groups.add(cm.group);
                        }

                        ArrayList<Long> ids = new ArrayList<Long>();
                        // The own account is left out of the stored member list.
                        for (User u : users)
                            if (u.uid != account_id)
                                ids.add(u.uid);
                        for (Group g : groups)
                            ids.add(g.gid * -1L);

                        KApplication.db.createOrUpdateUsers(users);
                        KApplication.db.createOrUpdateGroups(groups);

                        long time = System.nanoTime();
                        KApplication.db.recreateChatMembers(chat_id, ids);
                        Helper.reportDbWriteDuration(time, "mtf_recreateChatMembers", 10);
                    }
                };
                KApplication.session.getChatUsers(chat_id, "online, photo_100", callback, getActivity());
            }
        }.start();
    }

    public final void displayAsRead(ArrayList<Long> mids) {
        ArrayList<Message> msgs = messages;
        for (Message msg : msgs) {
            // Only incoming messages are marked, and only those whose mid is in mids.
            if (!msg.is_out && mids.contains(msg.mid)) {
                msg.read_state = true;
            }
        }
        // Adapter notifications must run on the UI thread, so callers must be on it.
        thread_list_adapter.notifyDataSetChanged();
    }

    public final void displayDraft() {
        // Uses the same key as clearNewMessageEditText, so a stored draft is taken back into the
        // field for this thread only.
        long target_id = message_uid == 0 ? chat_id : message_uid;
        String draft = TempMessages.take(target_id);
        if (Helper.isNotEmpty(draft)) {
            et_new_message.setText(draft);
            et_new_message.setSelection(draft.length());
            Editable text = et_new_message.getText();
            // setText inserts plain text, so smileys are applied again over the restored draft.
            SmileHelper.insertSmiles(getActivity(), text.toString(), text, false);
        } else {
            et_new_message.getEditableText().clear();
        }
    }

    public final void displayLastSeen() {
        if (typingTextView == null) return;
        if (user == null) {
            typingTextView.setVisibility(View.GONE);
            return;
        }
        // Nothing is shown while the user is online or when last_seen is 0.
        if (!user.online && user.last_seen != 0) {
            // Unknown sex is shown in the same form as sex == 2
            boolean masculine = user.sex == null || user.sex.intValue() == 2;
            typingTextView.setText(Helper.getLastSee(KApplication.current, user.last_seen, masculine,
                    user.online_mobile.booleanValue()));
            typingTextView.setVisibility(View.VISIBLE);
            return;
        }
        typingTextView.setVisibility(View.GONE);
    }

    public void displayThread(long message_uid, long chat_id) {
        this.message_uid = message_uid;
        this.chat_id = chat_id;
        displayDraft();
        user = KApplication.db.fetchUserFull(this.message_uid);
        requeryOnUiThread(null, true);
        displayLastSeen();
        initQueue();
        resetBotKeyboard();
        refreshInThread(0);
        // Online status is refreshed only for one-to-one threads.
        if (this.message_uid != 0)
            refreshOnlineStatusInThread();
        // A positive chat_id is a conversation. Otherwise the pinned bar is hidden, and a negative
        // message_uid loads bot buttons.
        if (this.chat_id > 0) {
            refreshConversation();
        } else {
            pinned_container.setVisibility(View.GONE);
            if (this.message_uid < 0)
                getBotButtons();
        }
        cancelVoice();
    }

    public final Callback editCallback;

    public final void disableNotifications() {
        long target_id = this.message_uid;
        boolean is_saved = ChatNotificationsHelper.isDisabledChat(getActivity(), target_id, chat_id);
        ChatNotificationsHelper.setDisabledChat(getActivity(), target_id, chat_id, !is_saved);
        // is_saved is the state before the toggle, so !is_saved means notifications are now
        // disabled.
        String msg = getString(!is_saved ? R.string.toast_disabled_notification_this_chat : R.string.toast_enabled_notification_this_chat);
        displayToast(msg);
    }

    public final ArrayList<Long> getUnreadIncomingMessages(long max_mid) {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Walks the list in the order set by reverse_sort_order. Outgoing messages are skipped,
        // and the walk stops at the first incoming message already read.
        int start = reverse_sort_order ? messages.size() - 1 : 0;
        for (int i = start; reverse_sort_order ? i >= 0 : i < messages.size(); i += reverse_sort_order ? -1 : 1) {
            Message msg = messages.get(i);
            if (msg.is_out) continue;
            if (msg.read_state) break;
            // Only ids up to max_mid are collected, so unread messages newer than max_mid are left
            // out.
            if (msg.mid <= max_mid)
                ids.add(msg.mid);
        }
        return ids;
    }

    /**
     * Returns the mid of the first outgoing message in that order, or 0 when there is none.
     */
    public final long getEditedMessageId() {
        ArrayList<Message> msgs = new ArrayList<Message>(messages);
        if (reverse_sort_order)
            Collections.reverse(msgs);
        for (Message msg : msgs) {
            if (msg.is_out)
                return msg.mid;
        }
        return 0;
    }

    public final String getExtFromUri(Uri uri) {
        try {
            String s = uri.toString();
            // The result keeps the dot, e.g. "file.png" gives ".png". A null uri or a string with
            // no dot throws, and the fallback "gif" is returned.
            return s.substring(s.lastIndexOf("."));
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e, uri != null ? uri.toString() : "null");
            return "gif";
        }
    }

    public final void getBotButtons() {
        new Thread() {
            @Override
            public void run() {
                KApplication.session.getBotButtons(message_uid,
                        buttonCallback, getActivity());
            }
        }.start();
    }

    public final void editMessage(final long message_id, final String text, final Message message) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_friend, null);
        final EditText et_message = (EditText) view.findViewById(R.id.et_message);
        et_message.setText(text);
        // text must not be null. The cursor goes to its end.
        et_message.setSelection(text.length());
        et_message.requestFocus();
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(view).
                setPositiveButton(R.string.label_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final String text = et_message.getText().toString();
                        // Empty text saves nothing, but the dialog still closes because
                        // AlertDialog buttons dismiss it.
                        if (TextUtils.isEmpty(text)) return;
                        // The local copy is updated and shown before the server edit is sent.
                        KApplication.db.updateMessageText(message_id, account_id, group_id, text);
                        requeryOnUiThread();
                        showProgressBar(true);
                        new Thread() {
                            @Override
                            public void run() {
                                ArrayList<String> attachments = new ArrayList<String>();
                                ArrayList<String> forward_messages = new ArrayList<String>();
                                WallPostActivity.attachmentsToStrings(message.attachments,
                                        attachments, forward_messages);
                                Session session = KApplication.getSession(group_id);
                                session.editMessage(message_id, text, getPeerId(),
                                        attachments, editCallback, getActivity());
                                showProgressBar(false);
                            }
                        }.start();
                    }
                });
        // Additional parameters are offered only when group_id is 0.
        if (group_id == 0)
            b.setNegativeButton(R.string.label_additional_parameters,
                (dialogInterface, i) -> handleAdditionalParameters(this, message,
                    et_message, dialogInterface, i));
        Dialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(true);
        // Opens the soft keyboard together with the dialog.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    public final void confirmPin(final Message msg) {
        AlertDialog.Builder b = new android.app.AlertDialog.Builder(getActivity());
        b.setTitle(R.string.please_confirm);
        b.setMessage(R.string.pin_message);
        b.setPositiveButton(R.string.yes,
                (dialog, which) -> pinMessage(msg));
        b.setNegativeButton(R.string.no, null);
        Dialog d = b.create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    public final void confirmUnpin() {
        AlertDialog.Builder b = new android.app.AlertDialog.Builder(getActivity());
        b.setTitle(R.string.please_confirm);
        b.setMessage(R.string.unpin_message);
        b.setPositiveButton(R.string.yes,
                (dialog, which) -> unpinMessage());
        b.setNegativeButton(R.string.no, null);
        Dialog d = b.create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    public void editChat() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), EditChatActivity.class);
        intent.putExtra("com.zaltatro.app.chat_id", chat_id);
        intent.putExtra("com.zaltatro.app.group_id", group_id);
        startActivity(intent);
    }

    @Override
    public void fillMenuItems(Menu menu) {
        MenuInflater inflater = this.getActivity().getMenuInflater();
        inflater.inflate(R.menu.message_thread_menu, menu);

        if (message_uid != 0) {
            menu.findItem(R.id.edit_chat).setVisible(false);
            menu.findItem(R.id.leave_conversation).setVisible(false);
        }

        if (!read)
            menu.findItem(R.id.close_thread).setVisible(false);

        if (!showBubbles)
            menu.findItem(R.id.set_background).setVisible(false);

        // Group accounts lose the per-user actions, background and notification toggle.
        if (group_id != 0) {
            menu.findItem(R.id.new_message).setVisible(false);
            menu.findItem(R.id.search_by_user).setVisible(false);
            menu.findItem(R.id.attachments).setVisible(false);
            menu.findItem(R.id.set_background).setVisible(false);
            menu.findItem(R.id.disable_notifications).setVisible(false);
        }

        long target_id = this.message_uid;
        boolean is_saved = ChatNotificationsHelper.isDisabledChat(getActivity(), target_id, chat_id);
        // The title offers the opposite of the current state.
        int title = is_saved ? R.string.label_enable_notification_this_chat : R.string.label_disable_notification_this_chat;
        menu.findItem(R.id.disable_notifications).setTitle(title);

        MenuItem mi = menu.findItem(R.id.voice_speed);
        // Voice speed is hidden below API 23. Otherwise it shows as checked whenever the speed
        // differs from 1.0.
        if (Build.VERSION.SDK_INT < 23)
            mi.setVisible(false);
        else {
            mi.setCheckable(true);
            mi.setChecked(AttachmentsHelper.getVoiceSpeed() != 1.0f);
        }
    }

    public final void deleteSelectedMessages(final boolean delete_for_all,
                                        final boolean report_spam) {
        // Messages are removed from the local database and the list is re-queried before the
        // server request runs, so they vanish at once whatever the request returns.
        for (Long mid : selectedMessages) {
            KApplication.db.deleteMessage(mid, account_id, group_id);
        }
        requeryOnUiThread();
        // The ids are copied because clearSelectedMessages below empties selectedMessages, which
        // can happen before the background thread reads the list.
        final ArrayList<Long> message_ids = new ArrayList<Long>(selectedMessages);
        new Thread() {
            @Override
            public void run() {
                Callback callback = new Callback(getActivity()) {
                    @Override
                    public void ready(Object data) {
                    }
                };
                Session session = KApplication.getSession(group_id);
                // delete_for_all is sent as 1 or 0.
                session.deleteMessage(message_ids, delete_for_all ? 1 : 0, report_spam,
                        callback, getActivity());
            }
        }.start();
        clearSelectedMessages();
    }

    public final void decrementReaction(long message_id) {
        ArrayList<Message.Reaction> list = reactions.get(message_id);
        if (list != null) {
            for (Message.Reaction reaction : list) {
                // Long.valueOf makes this remove by value. The count drops only when this account
                // was listed, so a repeated call does not decrement twice.
                if (reaction.users.remove(Long.valueOf(account_id)))
                    reaction.count--;
            }
        }
    }

    public String mentionReplaceStr;

    public final Pattern LAST_MENTION_PATTERN;

    public final void createMentionHintsPopup() {
        mentionHintsView = getActivity().getLayoutInflater().inflate(R.layout.mentions_list, null);
        ListView mentionsList = (ListView) mentionHintsView.findViewById(R.id.lv_mentions_list);
        mentionsList.setVerticalFadingEdgeEnabled(false);
        // The listener and activity are held weakly, so the adapter does not keep them alive.
        mentionHintsAdapter = new MentionsAdapter(new WeakReference<>(mentionHintListener),
                new WeakReference<>(getActivity()), new ArrayList<>());
        mentionsList.setAdapter(mentionHintsAdapter);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. The window is not focusable,
        // so typing stays in the message field.
        mentionHintsWindow = new PopupWindow(mentionHintsView, -1, -2, false);
    }

    public final void hideMentionHints() {
        mentionReplaceStr = null;
        if (mentionHintsWindow != null && mentionHintsWindow.isShowing()) {
            mentionHintsWindow.dismiss();
        }
    }

    public final ArrayList<ChatMember> getChatMentionHints(String mentionText) {
        Matcher matcher = LAST_MENTION_PATTERN.matcher(mentionText);
        boolean found = matcher.find();
        if (found) {
            mentionReplaceStr = matcher.group();
            Log.d("MENTION", mentionReplaceStr);
            long time = System.nanoTime();
            ArrayList<ChatMember> mentionUsers = KApplication.db.fetchChatFullMembers(chat_id);
            Helper.reportDbReadDuration(time, "mtf_fetchChatFullMembers", null);
            ArrayList<ChatMember> filteredMembers = new ArrayList<ChatMember>();
            // "@" plus at least one character filters members. A lone "@" lists everyone.
            if (mentionReplaceStr.length() > 1) {
                // Filter members by a string after mention character.
                String filterStr = mentionReplaceStr.substring(1);
                for (ChatMember m : mentionUsers) {
                    if (m.user != null) {
                        if (m.user.first_name.toLowerCase().contains(filterStr) ||
                                m.user.last_name.toLowerCase().contains(filterStr) ||
                                (m.user.domain != null &&
                                        m.user.domain.toLowerCase().contains(filterStr))) {
                            filteredMembers.add(m);
                            Log.d("MENTION", m.user.first_name + " " + m.user.last_name);
                        }
                    }
                    else if (m.group != null && m.group.name.toLowerCase().contains(filterStr)) {
                        filteredMembers.add(m);
                        Log.d("MENTION", m.group.name);
                    }
                }
                return filteredMembers;
            }
            else  { // only '@' symbol
                // Starts the one-time member download. The list returned here is the one read from
                // the database before that download finishes.
                downloadChatMembers();
                // A pseudo-member with domain "all" is appended as the mention for everyone.
                User everyone = new User();
                everyone.first_name = getString(R.string.all);
                everyone.last_name = "";
                everyone.domain = "all";
                ChatMember m = new ChatMember(everyone);
                mentionUsers.add(m);
                return mentionUsers;
            }
        }
        // Null means no mention at the end of the text, and the caller then hides the popup.
        return null;
    }

    public final void checkMentionHints(String messageText) {
        try {
            // No hints outside conversations, when detached, or on a phone in landscape.
            if (chat_id == 0 || getActivity() == null ||
                    (!KApplication.isTablet &&
                    getActivity().getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE))
                return;
            ArrayList<ChatMember> mentionHints =
                getChatMentionHints(messageText.toLowerCase());
            if (mentionHints == null || mentionHints.isEmpty())
                hideMentionHints();
            else
                showMentionHints(mentionHints);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public void hideBotKeyboard() {
        // Does nothing unless the keyboard is currently shown.
        if (view_bot_buttons != null && is_bot_keyboard_shown) {
            view_bot_buttons.setVisibility(View.GONE);
            is_bot_keyboard_shown = false;
            botKeyboardButton.setImageResource(
                    BotKeyboardHelper.getImageBotKeyboard(is_bot_keyboard_shown));
        }
    }

    public final void hidePinned() {
        // The hidden state is keyed by both thread and message id.
        HiddenPinnedMessages.hide(thread_id, pinned_message_id);
        pinned_container.setVisibility(View.GONE);
    }

    public final Callback buttonCallback;

    public final boolean checkPayload(final String payload) {
        // A null or empty payload returns false. Only "location" is handled here; any other type
        // returns false.
        if (payload != null && !payload.isEmpty()) {
            String buttonType = BotButton.parseButtonTypeFromPayload(payload);
            if ("location".equals(buttonType)) {
                attachGeo();
                return true;
            }
        }
        return false;
    }
}
