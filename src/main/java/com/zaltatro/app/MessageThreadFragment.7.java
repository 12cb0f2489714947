package com.zaltatro.app;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.BotButton;
import com.zaltatro.app.api.BotKeyboard;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.notifications.MessagesNotification;
import com.zaltatro.app.photoupload.DocUploadCallback;
import com.zaltatro.app.photoupload.DocUploader;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.app.smile.StickerAdapter;
import com.zaltatro.utils.ScrollPauser;
import com.zaltatro.utils.TempMessages;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Shows one conversation thread, addressed by message_uid or chat_id under account_id and
 * group_id, and sends through a MessageSendQueue.
 */
public class MessageThreadFragment extends BaseFragment {
    public ArrayList forward_messages;
    public ArrayList attachments;
    public ArrayList attachments_objects;
    public static final HashMap refresh_time = new HashMap<>();
    public Handler handler;
    public long message_uid;


    public ArrayList messages;
    public MessageAdapter thread_list_adapter;
    public TextView typingTextView;
    public ScrollPauser pauser;
    public EditText et_new_message;
    public ListView lv_message_thread;
    public ImageView botKeyboardButton;
    public boolean reverse_sort_order = false;
    public int state;

    public long chat_id;
    public long account_id;
    public long group_id;

    public MessageSendQueue queue;
    public boolean is_editting;
    public VoiceRecorder rec;
    public Sensor mProximity;
    public SensorManager mSensorManager;

    public boolean rtt;
    public boolean sheduled;
    public LinearLayout view_bot_buttons;
    public BotKeyboard botKeyboard;
    public boolean is_bot_keyboard_shown;
    public SensorEventListener proximityListener;

    public final ArrayList selectedMessages;
    public Handler handler1;
    public boolean users_chat_background;
    public boolean read;
    public boolean scroll_to_unread;

    public View stickerHintsView;
    public View mentionHintsView;
    public PopupWindow stickerHintsWindow;
    public PopupWindow mentionHintsWindow;
    public StickerAdapter stickerHintsAdapter;
    public MentionsAdapter mentionHintsAdapter;
    public SmilePagerAdapter.SmileSelectedListener stickerHintListener;
    public MentionsAdapter.MentionSelectedListener mentionHintListener;

    public final Callback callback_messages;
    public final BroadcastReceiver mIntentReceiver;
    public boolean receivers_registered;
    public final BroadcastReceiver typingBroadcastReceiver;
    public final DocUploadCallback voiceUploadCallback;
    public final Callback callbackLastActivity;
    public final Callback callbackConversation;
    public final BroadcastReceiver botButtonsBroadcastReceiver;

    @Override
    public void onDestroy() {
        if (thread_list_adapter != null) thread_list_adapter.destroy();
        thread_list_adapter = null;
        clearSelectedMessages();
        if (lv_message_thread != null) lv_message_thread.setAdapter(null);
        lv_message_thread = null;
        // The edit text's back-reference to this fragment is cleared before the field is dropped.
        if (et_new_message != null) ((GifEditText) et_new_message).setBaseFragment(null);
        et_new_message = null;
        typingTextView = null;
        // Pending posts are removed before the handler is dropped so none run after destroy.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        pauser = null;
        if(stickerHintsWindow!=null) stickerHintsWindow.dismiss();
        stickerHintsWindow = null;
        stickerHintsView = null;
        stickerHintListener = null;
        stickerHintsAdapter = null;
        if(mentionHintsWindow!=null) mentionHintsWindow.dismiss();
        mentionHintsWindow = null;
        mentionHintsView = null;
        mentionHintListener = null;
        mentionHintsAdapter = null;
        view_bot_buttons = null;
        botKeyboard = null;
        mSensorManager = null;
        mProximity = null;
        proximityListener = null;
        super.onDestroy();
    }

    public boolean onKeyDown() {
        // Returning true consumes the key, so it only closes the bot keyboard.
        if (is_bot_keyboard_shown) {
            hideBotKeyboard();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if (id == R.id.new_message) {
            showNewMessagesAcivity(false);
        } else if (id == R.id.edit_chat) {
            editChat();
        } else if (id == R.id.delete_thread) {
            MessagesFragment.DeleteCallback cb = new MessagesFragment.DeleteCallback() {
                @Override
                public void deleted() {
                    MessageThreadFragment.this.requeryOnUiThread();
                }
            };
            MessagesFragment.deleteThread(message_uid, chat_id, account_id, cb, getActivity(), group_id);
        } else if (id == R.id.close_thread) {
            read = false;
            getActivity().finish();
        } else if (id == R.id.attachments) {
            Intent intent = new Intent(getActivity(), DialogAttachmentsActivity.class);
            intent.putExtra("chat_id", chat_id);
            intent.putExtra("user_id", message_uid);
            startActivity(intent);
        } else if (id == R.id.thread_start) {
            Intent intent = new Intent(getActivity(), DialogAttachmentsActivity.class);
            intent.putExtra("chat_id", chat_id);
            intent.putExtra("user_id", message_uid);
            intent.putExtra("thread_start", true);
            startActivity(intent);
        } else if (id == R.id.leave_conversation) {
            leaveConversation();
        } else if (id == R.id.set_background) {
            if (users_chat_background) {
                showBackgroundDialog();
            } else {
                showGallery();
            }
        } else if (id == R.id.search_by_user) {
            searchByUser();
        } else if (id == R.id.disable_notifications) {
            disableNotifications();
        } else if (id == R.id.messages_on_date) {
            showMessageDatePicker();
        } else if (id == R.id.voice_speed) {
            String[] values = new String[]{"1", "1.5", "2"};
            float[] float_values = new float[]{1.0f, 1.5f, 2.0f};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.voice_speed);
            float cur = AttachmentsHelper.getVoiceSpeed();
            DialogInterface.OnClickListener listener = (di, i) -> {
                thread_list_adapter.core.attachmentsHelper.setVoiceSpeed(float_values[i]);
                di.dismiss();
            };
            // binarySearch needs float_values sorted ascending. A speed not in the list gives a
            // negative index, for example 1.25 gives -2, so no item starts checked.
            builder.setSingleChoiceItems(values, Arrays.binarySearch(float_values, cur), listener);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else if (id == R.id.more) {
            showSubmenu();
        }
        // This check sits outside the chain above. Every item, handled or not, still reaches
        // super.onOptionsItemSelected.
        if (id == R.id.call_user) {
            openCallPage();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The open-dialog markers are zeroed while paused. onResume sets them back.
        KApplication.user_in_dialog = 0;
        KApplication.chat_in_dialog = 0;
        Helper.setOpenChatId(0);
        // Messages are marked read only when the activity is closing, not on every pause.
        if (getActivity().isFinishing()) {
            markAllAsRead();
        }

        if (AttachmentsHelper.voiceOverSpeakerphoneEnabled()) {
            if (getActivity().isFinishing()) speakerphoneReset();
            // Unregistering mirrors the registration in onResume under the same setting.
            mSensorManager.unregisterListener(proximityListener);
        }
        if (getActivity().isFinishing()) {
            cancelVoice();
        }
    }

    @Override
    public void onRefreshButton() {
        refreshInThread(0);
    }

    @Override
    public void onRequestPermissionsResult(int code, String perm[], int result[]) {
        // 2: voice recording permission request
        if (code == 2 && result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
            showRecordActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        KApplication.user_in_dialog = message_uid;
        Helper.setOpenChatId(message_uid);
        KApplication.chat_in_dialog = chat_id;
        // Opening the thread cancels its pending notification.
        MessagesNotification.cancel(getActivity(),
                ThreadIdHelper.makeThreadId(chat_id,message_uid));

        if (AttachmentsHelper.voiceOverSpeakerphoneEnabled()) {
            mSensorManager.registerListener(proximityListener, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a session nothing is registered. receivers_registered stays false, so onStop
        // skips unregistering.
        if (KApplication.session == null) return;
        prepareHeader();
        requeryOnUiThread(null,true);
        LocalBroadcastManager.getInstance(KApplication.current).registerReceiver((mIntentReceiver),
                new IntentFilter("com.zaltatro.app.intent.action.new_messages"));

        LocalBroadcastManager.getInstance(KApplication.current).registerReceiver((typingBroadcastReceiver),
                new IntentFilter("com.zaltatro.app.intent.action.typing"));
        LocalBroadcastManager.getInstance(KApplication.current).registerReceiver((botButtonsBroadcastReceiver),
                new IntentFilter("com.zaltatro.app.intent.action.bot_buttons"));
        receivers_registered = true;
        UpdateAttachmentsCount();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The flag keeps unregister calls matched to registrations made in onStart.
            if (receivers_registered) {
                LocalBroadcastManager.getInstance(KApplication.current).unregisterReceiver(mIntentReceiver);
                LocalBroadcastManager.getInstance(KApplication.current).unregisterReceiver(typingBroadcastReceiver);
                LocalBroadcastManager.getInstance(KApplication.current).unregisterReceiver(botButtonsBroadcastReceiver);
                receivers_registered = false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        // This runs only on SDK 28 and up while the activity stays alive. A recording still in
        // progress gets a hint that it continues in the background.
        if (Build.VERSION.SDK_INT >= 28 && !getActivity().isFinishing()) {
            if (rec != null && rec.isRecord) voiceBackgroundHint();
        }
    }

    public void openCallPage() {
        // This request uses code 0x1234, not 2, so the result does not open the voice recorder.
        if (Build.VERSION.SDK_INT >= 23)
            getActivity().requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }, 0x1234);
        try {
            if (KApplication.session != null) {
                Session s = KApplication.session;
                String url = "https://app.example/calls_app/?token=" + s.getAccount().access_token + "&peer=" + this.getPeerId();
                Intent intent = new Intent(getActivity(), WebActivity2.class).putExtra("url", url);
                startActivity(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void photoAttachmentsUploaded(ArrayList<Photo> photos, boolean gallery) {
        if (!photos.isEmpty()) {
            final Photo photo = photos.get(0);
            // Only the first uploaded photo is attached. Owner 12 with pid 34 gives "photo12_34".
            final String attachment = "photo" + photo.owner_id + "_" + photo.pid;
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The lists are changed on the UI thread, where the rest of the fragment reads
                    // them.
                    attachments.add(attachment);
                    attachments_objects.add(photos.get(0));
                    UpdateAttachmentsCount();
                }
            });
        }
    }

    public final void pinMessage(final Message message) {
        Thread th = new Thread() {
            @Override
            public void run() {
                Callback cb = new Callback(getActivity()) {
                    @Override
                    public void ready(Object obj) {
                        MessageThreadFragment.this.refreshConversation();
                    }
                };
                // The progress bar is hidden once messagesPin returns on this worker thread.
                showProgressBar(true);
                KApplication.session.messagesPin(getPeerId(), message.mid, cb, getActivity());
                showProgressBar(false);
            }
        };
        th.start();
    }

    public final void recogniseVoice(Message message1) {
        new Thread(() -> {
            long user_id = message1.is_out ? account_id : message1.uid;
            long voice_id = ((Audio) getVoice(message1).get(0)).aid;
            // Owner id is the author's id, then "_", then the negated audio id. User 10 with aid 5
            // gives "10_-5".
            String voice_owner_id = user_id + "_" + -voice_id;
            KApplication.getSession(group_id).recogniseAudioMessage(getPeerId(), voice_owner_id, message1.cmid,
                    new AbstractCallback(getActivity()) {
                        @Override
                        public void success(JSONObject obj) {
                            if (obj.optInt("response") == 1) {
                                // audioIds and audioIdsCounts are appended together so their
                                // indexes stay paired. A new entry starts at count 0.
                                CoreService.audioIds.add(voice_owner_id);
                                CoreService.audioIdsCounts.add(0);
                                MessageAdapter.retryVoiceLoad(voice_id);
                            }
                        }
                    }, getActivity());
        }).start();
    }

    public final void refresh(int item_count) {
        showProgressBar(true);
        int count=20;
        if(scroll_to_unread) {
            // By default 20 messages are fetched. When jumping to unread, 10 extra are fetched
            // once the count passes 20, capped at 200. So 15 gives 20, 50 gives 60, and 195 gives
            // 200.
            count=item_count>20 ? item_count+10 : 20;
            if(count>200) count=200;
        }
        KApplication.getSession(group_id).getMessagesHistory(message_uid, chat_id, null, count, null, null, callback_messages, getActivity());
        showProgressBar(false);
    }

    public final void refreshConversation() {
        new Thread() {
            @Override
            public void run() {
                // Conversations are queried with chat_id offset by 2000000000, so chat 5 is
                // requested as 2000000005.
                KApplication.session.getConversationsById(chat_id + 2000000000, callbackConversation, getActivity());
            }
        }.start();
    }

    public final void refreshInThread(final int unread_count) {
        // state is set before the thread starts so requeryOnUiThread already sees a refresh in
        // progress and does not start another.
        state = 1;
        new Thread() {
            @Override
            public void run() {
                MessageThreadFragment.this.refresh(unread_count);
            }
        }.start();
    }

    public final void refreshOnlineStatusInThread() {
        // virtual users are not refreshed
        if (User.isVirtualUser(message_uid)) return;
        Long t = (Long) refresh_time.get(message_uid);
        long time = System.currentTimeMillis();
        // A refresh is skipped if this thread, or the messages list, fetched this user within the
        // last 5 minutes (300000 ms). refresh_time is static, so it is shared by every instance.
        if (t != null && t > time - 5 * 60 * 1000) {
            return;
        }
        t = (Long) MessagesFragment.refresh_time.get(message_uid);
        if (t != null && t > time - 5 * 60 * 1000) {
            return;
        }
        Thread th = new Thread() {
            @Override
            public void run() {
                ArrayList<Long> uids = new ArrayList<Long>();
                uids.add(message_uid);
                Api.tag = "MTF";
                KApplication.session.getProfiles(uids, null, "online,last_seen,sex", null, callbackLastActivity, getActivity());
            }
        };
        th.start();
    }

    public final void reportMessageAttachment(String attachment) {
        Helper.reportItemClick(getActivity().getClass().getSimpleName(), attachment);
    }

    public final void removeReaction(final Message message) {
        showProgressBar(true);
        KApplication.getSession(group_id).messagesDeleteReaction(getPeerId(), message.cmid, new AbstractCallback(getActivity()) {
            @Override
            public void success(JSONObject obj) {
                if (obj.optInt("response") == 0) {
                    Toast.makeText(getActivity(), "An error occurred", Toast.LENGTH_LONG).show();
                    return;
                }
                long message_id = message.cmid;
                long peer_id = getPeerId();
                ReactionsInfo info = KApplication.db.getReactionInfo(peer_id, message_id);
                if (info != null && info.data.contains(KApplication.account.uid)) {
                    Long test = KApplication.account.uid;
                    String id = test.toString();
                    info.data.remove(id);
                    SQLiteDatabase db = KApplication.db.db();
                    // CONFLICT_REPLACE overwrites the stored reactions row for this message.
                    db.insertWithOnConflict("reactions", null, info.getContent(), SQLiteDatabase.CONFLICT_REPLACE);
                }
                // -1 and 0 mark the message as having no reaction.
                message.reaction = -1;
                message.reaction_id = 0;
                MessageThreadFragment.this.updateMessageText();
                requeryOnUiThread();
            }

            public void always() {
                showProgressBar(false);
            }
        }, getActivity());
        // always() hides the bar again once the request completes, whatever its result.
        showProgressBar(false);
    }

    public final void reply(long mid) {
        forward_messages.clear();
        // A reply is stored as the negated message id, so mid 123 becomes -123. sendSticker reads
        // a negative first entry as a pending reply. The label becomes "forward_messages1" because
        // the list was just cleared.
        forward_messages.add(-mid);
        attachments.add("forward_messages" + forward_messages.size());
        attachments_objects.add("forward_messages");
        UpdateAttachmentsCount();
        showKeyboard();
    }

    public final void resetBotKeyboard() {
        hideBotKeyboard();
        botKeyboard = null;
        botKeyboardButton.setVisibility(View.GONE);
    }

    public final void resetBotKeyboardInUiThread() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideBotKeyboard();
                botKeyboard = null;
                // These null checks let this run even after onDestroy has cleared the views.
                if(botKeyboardButton!=null) botKeyboardButton.setVisibility(View.GONE);
                if(view_bot_buttons!=null) view_bot_buttons.removeAllViews();
            }
        });
    }

    public final void requeryOnUiThread(final Integer item_count, final boolean scroll_to_bottom) {
        Thread th = new Thread(() -> {
            messages = getMessagesFromDb(message_uid, chat_id, account_id, reverse_sort_order, group_id);
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thread_list_adapter.notifyDataSetChanged();
                    // When the database has nothing but the caller expects items, the history is
                    // fetched from the server. That is skipped while state 1 shows a refresh
                    // already running.
                    if (messages.size() == 0 && item_count != null && item_count > 0) {
                        // state 1: a refresh is already running
                        if (state != 1) refreshInThread(item_count);
                    } else {
                        scrollToFirstUnread(scroll_to_bottom);
                    }
                }
            });
        });
        th.start();
    }

    public final void rtt(Editable ss) {
        if (rtt) {
            // While editing, text changes are batched. At most one updateMessageText runs per 3000
            // ms, because sheduled stays true until the posted task fires.
            if (is_editting && !sheduled) {
                sheduled = true;
                if (handler1 == null) handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sheduled = false;
                        MessageThreadFragment.this.updateMessageText();
                    }
                }, 3000);
            }
            // In real-time mode the first text of 3 or more characters is sent at once. Later
            // keystrokes then edit that message instead of sending new ones.
            if (!is_editting && ss.length() >= 3) {
                String text = ss.toString();
                queue.add(text, message_uid, chat_id, attachments, attachments_objects, null, group_id, forward_messages, null);
                requeryOnUiThread();
                is_editting = true;
            }
        }
    }

    public void saveDraft() {
        if (et_new_message == null || et_new_message.getText() == null) return;
        String message = et_new_message.getText().toString();
        long user_id = message_uid;
        // Drafts are keyed by chat_id when there is no user id.
        if (user_id == 0) user_id = chat_id;
        if (!message.isEmpty()) {
            TempMessages.put(user_id, message);
        } else {
            TempMessages.clear(user_id);
        }
    }

    public final void searchByUser() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("com.zaltatro.app.search_messages", true);
        intent.putExtra("com.zaltatro.app.peer_id", getPeerId());
        startActivity(intent);
    }

    public final void selectMessageForDelete(long mid) {
        // Boxing with Long.valueOf makes this call remove(Object); a bare long would widen to the
        // remove(int) index overload.
        if (selectedMessages.contains(mid)) selectedMessages.remove(Long.valueOf(mid));
        else selectedMessages.add(mid);
        thread_list_adapter.notifyDataSetChanged();
        checkDeleteMessages();
    }

    public void sendBotCommand(String url, String type, Long message_id, String uri, BotButton button, long cmid) {
        String msgText = url;
        if (chat_id > 0) {
            // The bot mention is prefixed only in group chats and only for a negative message_id.
            if (message_id != null && message_id < 0) {
                msgText = KApplication.db.getFullMentionForBot(message_id) + " " + url;
            }
        }
        // A non-empty uri opens the link and returns before any callback or message is sent.
        if (!TextUtils.isEmpty(uri)) {
            Helper.openUrl(uri, getActivity());
            return;
        }
        // Callback buttons run on a worker thread and send no chat message.
        if (button.action_type.equals("callback")) {
            showProgressBar(true);
            new Thread(() -> runBotCallback(this, cmid, button)).start();
            return;
        }
        // Bot commands go out with no attachments or forwards and with group id 0.
        queue.add(msgText, message_uid, chat_id, null, null, null, 0, null, type);
        requeryOnUiThread();
    }

    public final void sendClicked() {
        // When a real-time message is already being edited, nothing new is queued. The final text
        // only goes out through updateMessageText.
        if(!is_editting || !rtt) {
            ArrayList<String> parts = split(et_new_message.getText().toString());
             // Each split part is queued as its own message with the same attachments and forward
             // lists. Empty text still queues one message with "".
             queue.add(!parts.isEmpty() ? parts.get(0) : "",
                    message_uid, chat_id, attachments, attachments_objects, null, group_id, forward_messages,null);
            for(int i=1;i<parts.size();i++) {
                queue.add(parts.get(i),
                        message_uid, chat_id, attachments, attachments_objects, null, group_id, forward_messages, null);
            }
        }
        if (is_editting) {
            updateMessageText();
            is_editting = false;
        }
        clearNewMessageEditText();
        requeryOnUiThread();
        onlineWarning(getActivity());
    }

    public void sendSticker(Integer sticker_id) {
        boolean draft = false;
        // A sticker carries the draft attachments only when a reply is pending, meaning the first
        // forward entry is negative. Otherwise they stay for the next text message.
        if (forward_messages != null && !forward_messages.isEmpty() && ((Long) forward_messages.get(0)) < 0) {
            draft = true;
        }
        ArrayList<String> p_attachments = draft ? attachments : null;
        ArrayList<Object> p_attach_objects = draft ? attachments_objects : null;
        ArrayList<Long> p_forward = draft ? forward_messages : null;
        queue.add("",
                message_uid, chat_id, p_attachments, p_attach_objects, sticker_id, group_id, p_forward, null);
        if (draft) {
            // The lists are replaced rather than cleared, which leaves the ones handed to the
            // queue untouched.
            attachments = new ArrayList<String>();
            attachments_objects = new ArrayList<Object>();
            forward_messages = new ArrayList<Long>();
            UpdateAttachmentsCount();
        }
        requeryOnUiThread();
    }

    public final void sendVoice() {
        if (rec == null) {
            return;
        }
        // Upload happens only when stop reports a usable recording. The player is released and the
        // UI reset either way.
        boolean res = rec.stop(getActivity());
        rec.releasePlayer();
        if (res) {
            File file;
            file = new File(rec.filepath);
            DocUploader up = new DocUploader(getActivity(), file, null, null, 0, voiceUploadCallback, "audio_message", true);
            up.upload();
        }
        showVoiceRecorder(false);
        // Clearing rec makes a second call return early.
        rec = null;
    }

}
