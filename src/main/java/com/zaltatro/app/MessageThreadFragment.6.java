package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.zaltatro.app.api.ChatMember;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.app.photoupload.DocUploadCallback;
import com.zaltatro.app.photoupload.DocUploader;
import com.zaltatro.app.photoupload.MessageUploader;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.photoupload.VideoUploadCallback;
import com.zaltatro.app.photoupload.VideoUploader;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.MessageRefreshDates;
import com.zaltatro.utils.PrefsCache;
import com.zaltatro.utils.SmileHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MessageThreadFragment extends BaseFragment {
    public boolean selected_mode;
    public final ArrayList selectedMessages;
    public boolean selected_mode_for_delete;
    public boolean selected_mode_for_reply;
    public LinearLayout view_bot_buttons;

    public long message_uid;
    public long thread_id;
    public long chat_id;
    public long account_id;
    public long group_id;
    public String mentionReplaceStr;

    public User user;
    public boolean reverse_sort_order = false;
    public boolean rtt;
    public ListView lv_message_thread;
    public ImageView image_background;
    public TextView tv_attachments_count;
    public TextView typingTextView;
    public EditText et_new_message;
    public View pinned_container;
    public ImageView botKeyboardButton;
    public boolean instant_read;
    public boolean showBubbles;
    public boolean read;

    /**
     * attachments and attachments_objects are parallel lists. Every add to one is paired with an
     * add to the other, so index i describes the same attachment in both. Keep them in step when
     * adding new kinds.
     */
    public ArrayList attachments;
    public ArrayList attachments_objects;
    public ArrayList forward_messages;
    public ImageView voiceButton;
    public View sendButton;

    public SensorManager mSensorManager;
    public Sensor mProximity;
    /**
     * Static, so it is shared by every thread fragment in the process and outlives any one
     * instance. It is keyed by message mid.
     */
    public static final HashMap reactions = new HashMap<>();

    public final Callback callback_messages;
    public final AdapterView.OnItemClickListener listener;
    public final Callback editCallback;
    public final View.OnFocusChangeListener onFocusChangeListener;
    public final View.OnClickListener newMessageClick;
    public final View.OnClickListener voiceClick;
    public final View.OnClickListener addAttachmentClick;
    public final AbsListView.OnScrollListener scrollListener;
    public final Callback callback_load_more;
    public final View.OnKeyListener onKeyListener;
    public final TextView.OnEditorActionListener onEditorActionListener;
    public final Callback callbackLastActivity;
    public final PhotoChooser.Callback photoChooserCallback;
    public final UploadCallback uploadCallback;
    public final View.OnClickListener botKeyboardButtonClick;
    public final DocUploadCallback gifUploadCallback;

    /**
     * Any reaction this account already left on the message is dropped first, so one account holds
     * at most one reaction per message. If the same reaction id is already present, its count and
     * user list are bumped. Otherwise a new entry is put at the front of the list.
     */
    public final void incrementReaction(Message message, int reaction_id) {
        decrementReaction(message.mid);
        ArrayList<Message.Reaction> list = (ArrayList<Message.Reaction>) reactions.get(message.mid);
        if (list != null) {
            for (Message.Reaction reaction : list) {
                if (reaction.id == reaction_id) {
                    reaction.count++;
                    reaction.users.add(Long.valueOf(account_id));
                    return;
                }
            }
            list.add(0, new Message.Reaction(reaction_id, 1, Long.valueOf(account_id)));
            return;
        }
        // This wraps the singleton list in an ArrayList because the singleton is immutable.
        // Without the wrap, a later add(0, ...) on this message's list would throw.
        reactions.put(message.mid,
                new ArrayList<>(Collections.singletonList(new Message.Reaction(reaction_id, 1, Long.valueOf(account_id)))));
    }

    public final void insertMention(ChatMember member) {
        User user = member.user;
        String mention;
        if (user != null)
            mention = user.uid == 0 ? user.domain : "id" + user.uid + " (" + user.first_name + ") ";
        else
            mention = "club" + member.group.gid + " (" + member.group.name + ") ";
        // replace the already typed part of the mention, keeping its first character
        int replace_length = mentionReplaceStr.length();
        // The typed part is assumed to sit at the end of the text. Example: text "hi @jo" with
        // mentionReplaceStr "@jo" deletes 4..6, leaving "hi @" before the mention is appended. A
        // length of 0 or 1 deletes nothing.
        if (replace_length > 1) {
            int text_length = et_new_message.getText().length();
            et_new_message.getText().delete(text_length - replace_length + 1, text_length);
        }
        et_new_message.getText().append(mention);
    }

    public boolean isReverseOrder() {
        try {
            // The pref is stored as a string. A missing value means reverse order ("1"), while any
            // failure reading prefs falls back to normal order.
            return PrefsCache.getPrefs().getString("key_messages_reverse_2", "1").equals("1");
        } catch (Throwable e) {
            return false;
        }
    }

    public final boolean isVoiceAutoSend() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getBoolean("voice_auto_send", true);
    }

    public final void leaveConversation() {
        DialogInterface.OnClickListener onLeave = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Callback removeMemberCallback = new Callback(getActivity()) {
                    @Override
                    public void ready(Object result) {
                        Integer code = (Integer) result;
                        if (code != null && code == 1)
                            MessageThreadFragment.this.displayToast(R.string.toast_you_left_conversation);
                    }
                };
                // The membership change runs off the UI thread. The toast appears only when the
                // callback result is the Integer 1.
                new Thread() {
                    @Override
                    public void run() {
                        Session session = KApplication.session;
                        session.removeUserFromChat(chat_id, account_id, removeMemberCallback,
                                MessageThreadFragment.this.getActivity());
                    }
                }.start();
            }
        };
        new AlertDialog.Builder(getActivity()).setMessage(R.string.confirm_left_conversation)
                .setPositiveButton(R.string.label_leave_conversation, onLeave).setNegativeButton(R.string.no, null).create()
                .show();
    }

    public final void makeSceenshot() {
        ScreenshotHelper.makeScreenshot(getActivity());
    }

    public void markAllAsRead() {
        // read is false when the close-unread option is on. Then nothing is marked read here, not
        // even while typing.
        if (!read)
            return;
        ArrayList unread = getUnreadIncomingMessages(Long.MAX_VALUE);
        // The widget is refreshed only when something was actually marked read.
        if (!unread.isEmpty()) {
            setAsRead(unread);
            KateWidgetMessages.displayNewData(KApplication.current);
        }
    }

    public final void markAsImportant(final long message_id, final Boolean important, final int position) {
        new Thread() {
            @Override
            public void run() {
                KApplication.session.markAsImportant(message_id, important, position,
                        MessageThreadFragment.this.getActivity());
            }
        }.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The callbacks are rebound to the current activity on every attach, so results after
        // recreation reach the live activity.
        callback_messages.setActivity(activity);
        callback_load_more.setActivity(activity);
        callbackLastActivity.setActivity(activity);
        editCallback.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session the fragment is left with all ids at 0, and onCreateView still runs.
        if (KApplication.session == null)
            return;

        // Pending attachments and forwards are cleared on every create.
        attachments.clear();
        attachments_objects.clear();
        forward_messages.clear();

        Bundle b = getArguments();
        chat_id = b.getLong("com.zaltatro.app.chat_id", 0);
        message_uid = b.getLong("com.zaltatro.app.message_uid", 0);
        Helper.setOpenChatId(message_uid);
        thread_id = ThreadIdHelper.makeThreadId(chat_id, message_uid);
        group_id = b.getLong("group_id", 0);
        initQueue();
        // The session mid must be numeric, or parseLong throws here.
        account_id = Long.parseLong(KApplication.session.getMid());
        int unread_count = b.getInt("unread_count", 0);

        // Network refreshes run only on first creation. After recreation from saved state they are
        // skipped.
        if (savedInstanceState == null) {
            if (MessageRefreshDates.shouldRefresh(thread_id))
                refreshInThread(unread_count);
            if (message_uid != 0)
                refreshOnlineStatusInThread();
            // A positive chat_id means a multi-user conversation. A negative message_uid is
            // treated as a bot and loads its keyboard buttons.
            if (chat_id > 0)
                refreshConversation();
            else if (message_uid < 0) // bot
                getBotButtons();

        }
        if (group_id == 0) {
            StickerHints.initIfRequired(account_id, getActivity());
        }
        // The proximity sensor is looked up only when voice over speakerphone is enabled.
        // Otherwise mSensorManager and mProximity stay null.
        if (AttachmentsHelper.voiceOverSpeakerphoneEnabled()) {
            mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        instant_read = isInstantRead();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_thread_list, container, false);
        // All view setup shares one try. A failure part way through leaves later fields such as
        // lv_message_thread or sendButton unset, but the view is still returned.
        try {
            et_new_message = v.findViewById(R.id.et_new_message);
            // The layout's et_new_message must be a GifEditText, or this cast throws and the rest
            // of setup is skipped.
            GifEditText t = (GifEditText) et_new_message;
            t.setBaseFragment(this);
            et_new_message.setOnFocusChangeListener(onFocusChangeListener);

            if (BaseActivity.Theme == R.style.KateTransparent)
                et_new_message.setBackgroundResource(R.drawable.d_empty);

            if (sendOnEnterEnabled()) {
                et_new_message.setOnKeyListener(onKeyListener);
                et_new_message.setImeOptions(EditorInfo.IME_ACTION_SEND);
                // The raw input type has no multi-line flag, so Enter reaches the key and
                // editor-action listeners as a send instead of inserting a newline.
                et_new_message.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                et_new_message.setOnEditorActionListener(onEditorActionListener);
            }

            // This must be set before the text watcher below, since beforeTextChanged calls
            // markAllAsRead, which reads this flag.
            read = !closeUnreadEnabled();

            typingTextView = v.findViewById(R.id.typing);

            lv_message_thread = v.findViewById(R.id.lv_message_thread);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
            showBubbles = prefs.getBoolean("key_messages_in_bubbles_2", true);
            if (showBubbles) {
                v.findViewById(R.id.root_message_thread).setBackgroundResource(getBgByTheme());
                lv_message_thread.setDividerHeight(0);
                image_background = v.findViewById(R.id.image_background);
                checkChatBackground();
            }

            user = KApplication.db.fetchUserFull(message_uid);
            reverse_sort_order = isReverseOrder();
            if (reverse_sort_order) {
                // In reverse order the newest messages sit at the bottom. Transcript mode keeps
                // the list pinned there only while it is already scrolled to the end.
                lv_message_thread.setStackFromBottom(true);
                lv_message_thread.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            }
            lv_message_thread.setOnItemClickListener(listener);
            lv_message_thread.setOnScrollListener(scrollListener);
            boolean longReply = PrefsCache.getPrefs().getBoolean("longclick_reply", false);
            if (longReply) {
                // Each row's view must carry its Integer position under the R.id.tv_ph_tag_name
                // tag. Returning true consumes the long click so the normal item click does not
                // also fire.
                lv_message_thread.setOnItemLongClickListener((parent, view, position, id) -> {
                    reply((int)view.getTag(R.id.tv_ph_tag_name));
                    Helper.reportItemClick(getActivity().getClass().getSimpleName(), "reply_long");
                    showReplyHint();
                    return true;
                });
            }

            sendButton = v.findViewById(R.id.btn_new_message);
            sendButton.setOnClickListener(newMessageClick);
            v.findViewById(R.id.btn_add_attachment).setOnClickListener(addAttachmentClick);
            v.findViewById(R.id.btn_add_attachment).setOnLongClickListener(v1 -> attachLongClick(v1));
            voiceButton = v.findViewById(R.id.voice);
            voiceButton.setOnClickListener(voiceClick);
            // When the voice button is hidden, the send button is forced visible because nothing
            // else would toggle it.
            if (!isVoiceButtonEnabled()) {
                voiceButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
            pinned_container = v.findViewById(R.id.pinned_container);
            // The draft is restored before the text watcher is attached. That way restoring it
            // does not send a typing status or mark messages read.
            displayDraft();

            et_new_message.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Typing status is sent only for non-empty text.
                    if (s.length() > 0 && NewMessageActivity.allowSendTypingStatus())
                        setMessageActivity();

                    checkStickerHints(s.toString());
                    checkMentionHints(s.toString());
                    setVoiceButtonVisibility();
                    setBotButtonsVisibility();
                    rtt(s);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    markAllAsRead();
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

            if (getActivity() != null)
                ((MessageThreadActivity)getActivity()).registerEditText(et_new_message);

            showMessages();
            displayLastSeen();

            v.findViewById(R.id.btn_frwrd_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clearSelectedMessages();
                }
            });
            v.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The checks run in priority order: reply mode, then forward, then delete.
                    if (selected_mode_for_reply) {
                        // The selection is copied before clearSelectedMessages runs. The
                        // attachment label carries the count, e.g. "forward_messages3" for three
                        // messages.
                        forward_messages = new ArrayList<>(MessageThreadFragment.this.selectedMessages);
                        attachments.add("forward_messages" + forward_messages.size());
                        attachments_objects.add("forward_messages");
                        UpdateAttachmentsCount();
                        clearSelectedMessages();
                        showKeyboard();
                    } else if (selected_mode) {
                        forwardSelectedMessages();
                    } else if (selected_mode_for_delete) {
                        showConfirmDeleteMessagesDialog();
                    }
                }
            });

            tv_attachments_count = v.findViewById(R.id.tv_attachments_count);
            tv_attachments_count.setBackground(ColorTheme.getColorTheme().getNotifyBg(BaseActivity.IsCustomTheme, false));

            v.findViewById(R.id.smile_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideBotKeyboard();
                    ((MessageThreadActivity)getActivity()).onSmileButton();
                }
            });
            setButtonsBg(v);
            rtt = prefs.getBoolean("rtt", false);
            if (isVoiceButtonEnabled()) {
                int icon = ThemeColorsHelper.isLightTheme() ? R.drawable.mic_gray : R.drawable.mic_white;
                voiceButton.setImageResource(icon);
            }
            botKeyboardButton = v.findViewById(R.id.bot_keyboard);
            botKeyboardButton.setOnClickListener(botKeyboardButtonClick);
            view_bot_buttons = v.findViewById(R.id.ll_bot_buttons);
            if (!isVoiceAutoSend()) {
                Button button = v.findViewById(R.id.voice_send);
                button.setText(R.string.done);
            }
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
            // On OutOfMemoryError the image cache is dropped and the activity is closed. Other
            // errors are only reported.
            if (e instanceof OutOfMemoryError) {
                KApplication.getImageLoader().clearMemoryCache();
                getActivity().finish();
            }
        }

        return v;
    }

    @Override
    public void onCommitContent(Uri content) {
        String name = getExtFromUri(content);
        // JPEG content goes to the photo editor first. Anything else is uploaded as a document.
        if (name.endsWith("jpg") || name.endsWith("jpeg")) {
            ArrayList<Uri> uris = new ArrayList<>(Collections.singletonList(content));
            editPhotoBeforeUpload(uris);
        } else {
            // The current time in milliseconds is prefixed to the name to keep repeated uploads
            // from colliding.
            name = System.currentTimeMillis() + name;
            new DocUploader(getActivity(), null, content, name, 0, gifUploadCallback, null, true).upload();
            displayToast(R.string.uploading_doc);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // PhotoChooser gets every result first and handles its own request codes. The checks
            // below then also run for the same result.
            PhotoChooser.onActivityResult(getActivity(), requestCode, resultCode, data, photoChooserCallback);
            if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                clearNewMessageEditText();
            }
            if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
                refreshInThread(0);
            }
            if ((requestCode == 0 || requestCode == 4) && resultCode == Activity.RESULT_OK) {
                String ids = data.getStringExtra("audios");
                // The extra is a comma-separated id list. The toast is shown even when no ids came
                // back.
                if (ids != null && !ids.isEmpty()) {
                    String[] audios = ids.split(",");
                    for (String aid: audios) {
                        attachments.add(aid);
                        attachments_objects.add("audio");
                    }
                }

                Toast.makeText(getActivity().getApplicationContext(), R.string.audio_attached, Toast.LENGTH_LONG).show();
            }
            if ((requestCode == 6 || requestCode == 3) && resultCode == Activity.RESULT_OK) {
                long attached_video_id = data.getLongExtra("video_id", 0);
                long attached_video_owner_id = data.getLongExtra("owner_id", 0);

                Log.i("Kate.MessageThreadFragm", "attached_video_id=" + attached_video_id + " attached_video_owner_id=" + attached_video_owner_id);
                // Example: owner_id -5 and video_id 42 give "video-5_42". Missing extras default
                // to 0.
                String attach = "video"+attached_video_owner_id+"_"+attached_video_id;

                attachments.add(attach);
                attachments_objects.add("video");

                Toast.makeText(getActivity().getApplicationContext(), R.string.video_attached, Toast.LENGTH_LONG).show();
            }
            if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra("uri");
                String name = data.getStringExtra("name");
                String description =  data.getStringExtra("desc");

                MyVideoUploadCallback callback = new MyVideoUploadCallback();
                callback.name = name;
                VideoUploader u = new VideoUploader(getActivity(), uri, null, callback);
                u.upload(name, description, null, null, null, true, null);
                displayToast(R.string.upload_started);
            }

            if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();

                MyVideoUploadCallback callback = new MyVideoUploadCallback();
                VideoUploader u = new VideoUploader(getActivity(), uri, null, callback);
                // Videos picked through request 15 upload with no name or description, so the
                // callback's name stays null.
                u.upload("", "", null, null, null, true, null);
                displayToast(R.string.upload_started);
            }

            if (Helper.isGoogleMapsSupported() && requestCode == 1501 && resultCode == Activity.RESULT_OK) {
                String latitude = data.getStringExtra("latitude");
                String longitude = data.getStringExtra("longitude");
                updateLocation(latitude, longitude);
            }
            if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
                ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
                int resize_option = data.getIntExtra("resize_option", 2);
                int rotate = data.getIntExtra("rotate", 0);
                // A single image uses MessageUploader directly, while several go through
                // MultiUploader. Resize defaults to option 2 and rotation to 0.
                if (uris.size() == 1) {
                    MessageUploader messageUploader = new MessageUploader(getActivity(), uris.get(0), resize_option, uploadCallback, rotate, null, group_id);
                    messageUploader.upload();
                } else {
                    MultiUploader multiUploader = new MultiUploader(uris, resize_option);
                    multiUploader.start();
                }
            }

            if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
                Uri uri = Uri.parse(data.getStringExtra("uri"));
                MessageUploader messageUploader = new MessageUploader(getActivity(), uri, 0, uploadCallback, 0, null, group_id);
                messageUploader.upload();
            }

            if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
                long doc_id = data.getLongExtra("doc_id", 0);
                long doc_owner_id = data.getLongExtra("owner_id", 0);
                Log.i("Kate.MessageThreadFragm", "attached_doc_id=" + doc_id + " attached_doc_owner_id=" + doc_owner_id);
                String attach = "doc"+doc_owner_id+"_"+doc_id;
                attachments.add(attach);
                attachments_objects.add("doc");
            }

            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                Uri selectedImageUri = data.getData();

                showVideoUploadActivity(selectedImageUri);
            }

            if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
                long poll_id = data.getLongExtra("poll_id", 0);
                long owner_id = data.getLongExtra("owner_id", 0);
                attachments.add("poll"+owner_id+"_"+poll_id);
                attachments_objects.add("poll");
            }

            // This branch runs for any result code and replaces all three lists with the ones
            // returned in the extras.
            if (requestCode == 14) {
                attachments = (ArrayList) data.getSerializableExtra("attachments");
                attachments_objects = (ArrayList) data.getSerializableExtra("attachments_objects");
                forward_messages = (ArrayList) data.getSerializableExtra("forward_messages");
            }

            // The counter is refreshed after every result, whichever branch ran.
            UpdateAttachmentsCount();

            if (requestCode == 2004 && resultCode == Activity.RESULT_OK) {
                setCutomBackground(data.getData());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Successful uploads are attached as "video<own mid>_<vid>".
     */
    public class MyVideoUploadCallback implements VideoUploadCallback {
        public String name;
        @Override
        public void success(long vid, String player) {
            VideoUploadActivity.createStubVideo(vid, name);

            displayToast(R.string.toast_video_saved);

            String attach = "video"+KApplication.session.getMid()+"_"+vid;
            attachments.add(attach);
            attachments_objects.add("video");
            // success may be called off the UI thread, so the count is updated through the
            // UI-thread variant.
            UpdateAttachmentsCountOnUiThread();
        }

        @Override
        public void fail() {
            displayToast(R.string.toast_video_saved_error);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Sticker hints, mention hints and the bot keyboard are closed whenever the configuration
        // changes.
        super.onConfigurationChanged(newConfig);
        hideStickerHints();
        hideMentionHints();
        hideBotKeyboard();
    }

    public void onBackspace() {
        SmileHelper.sendBackspace(et_new_message);
    }

}
