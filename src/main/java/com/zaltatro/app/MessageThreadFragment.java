package com.zaltatro.app;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.zaltatro.app.api.BotButton;
import com.zaltatro.app.api.BotKeyboard;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.app.photoupload.DocUploadCallback;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.app.smile.StickerAdapter;
import com.zaltatro.utils.ScrollPauser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class MessageThreadFragment  extends BaseFragment {

    /**
     * This handler is static and shared by all instances, unlike the per-instance handler and
     * handler1 fields.
     */
    public static Handler h1;
    /**
     * These maps are static, so one instance is shared by every open thread and outlives any
     * single fragment. Entries from one chat stay visible to the next.
     */
    public static final HashMap reactions = new HashMap<>();
    public static final HashMap inline_bot_buttons = new HashMap<>();
    public static final HashMap refresh_time = new HashMap<>();
    public long account_id;
    public BotKeyboard botKeyboard;
    public ImageView botKeyboardButton;
    public long chat_id;
    public EditText et_new_message;
    public long group_id;
    public Handler handler1;
    public ImageView image_background;
    public ListView lv_message_thread;
    public Sensor mProximity;
    public SensorManager mSensorManager;
    public MentionsAdapter mentionHintsAdapter;
    public View mentionHintsView;
    public PopupWindow mentionHintsWindow;
    public String mentionReplaceStr;
    public long message_uid;
    public View pinned_container;
    public MessageSendQueue queue;
    public VoiceRecorder rec;
    public View sendButton;
    public StickerAdapter stickerHintsAdapter;
    public View stickerHintsView;
    public PopupWindow stickerHintsWindow;
    public long thread_id;
    public MessageAdapter thread_list_adapter;
    public TextView tv_attachments_count;
    public TextView typingTextView;
    public LinearLayout view_bot_buttons;
    public ImageView voiceButton;
    /**
     * False by default, so messages keep their normal order unless something sets this flag.
     */
    public boolean reverse_sort_order = false;
    /**
     * Both page sizes are final, so every constructor has to assign them exactly once.
     */
    public final int page_size;
    public final int first_page_size;
    public User user;
    public ScrollPauser pauser;
    public final ArrayList selectedMessages;
    public boolean read;
    public boolean selected_mode;
    public boolean selected_mode_for_reply;
    public boolean selected_mode_for_delete;
    public boolean showBubbles;
    public boolean users_chat_background;
    public boolean is_bot_keyboard_shown;
    public ArrayList attachments;
    public ArrayList attachments_objects;
    public ArrayList forward_messages;
    public int state;
    public boolean scroll_to_unread;
    public boolean instant_read;
    public boolean rtt;
    public boolean is_editting;
    public boolean sheduled;
    public final Pattern LAST_MENTION_PATTERN;
    public boolean members_downloaded;
    public MentionsAdapter.MentionSelectedListener mentionHintListener;
    public SmilePagerAdapter.SmileSelectedListener stickerHintListener;
    public final Callback callback_messages;
    public int messages_in_db;
    public ArrayList messages;
    public final AdapterView.OnItemClickListener listener;
    public final Callback editCallback;
    public boolean speakerphone_disabled;
    public long lastCall;
    public final View.OnFocusChangeListener onFocusChangeListener;
    public final View.OnClickListener newMessageClick;
    public final View.OnClickListener voiceClick;
    public final BroadcastReceiver mIntentReceiver;
    public SensorEventListener proximityListener;
    public boolean receivers_registered;
    public final View.OnClickListener addAttachmentClick;
    public final AbsListView.OnScrollListener scrollListener;
    public final Callback callback_load_more;
    public Handler handler;
    public Boolean blind;
    public final BroadcastReceiver typingBroadcastReceiver;
    public final Runnable hideTypingRunnable;
    public long last_activity;
    public final DocUploadCallback voiceUploadCallback;
    public final View.OnKeyListener onKeyListener;
    public final TextView.OnEditorActionListener onEditorActionListener;
    public final Callback callbackLastActivity;
    public final Callback buttonCallback;
    public long pinned_message_id;
    public Message pinned_message;
    public final Callback callbackConversation;
    public final PhotoChooser.Callback photoChooserCallback;
    public final UploadCallback uploadCallback;
    public final View.OnClickListener botKeyboardButtonClick;
    public final BroadcastReceiver botButtonsBroadcastReceiver;
    public final View.OnClickListener botButtonClickListener;
    public final DocUploadCallback gifUploadCallback;

    // Sends the bot button's payload as a message event for the given message
    public static void sendBotButtonEvent(MessageThreadFragment fragment, long message_id, BotButton button) {
        // The peer id is read from the fragment at call time, so the event goes to whichever chat
        // the fragment currently shows.
        KApplication.session.sendMessageEvent(message_id, fragment.getPeerId(), button.action_payload,
                new BotButtonEventCallback(fragment, fragment.getActivity()), fragment.getActivity());
        // This runs right after sendMessageEvent returns, without waiting for
        // BotButtonEventCallback to be called.
        fragment.showProgressBar(false);
    }

    // Opens the message with the edited text in the new message screen
    public static void openMessageEditor(MessageThreadFragment fragment, Message message,
            EditText text, DialogInterface dialog, int which) {
        Intent intent = new Intent(fragment.getActivity(), NewMessageActivity.class);
        // This writes the edited text into the caller's Message object itself, so that object
        // keeps the new body even if the editor is then closed without saving.
        message.body = text.getText().toString();
        // The keys "message" and "peer_id" have to match the names NewMessageActivity reads its
        // extras under.
        intent.putExtra("message", message);
        intent.putExtra("peer_id", fragment.getPeerId());
        // The result comes back through onActivityResult under request code 13, so the code
        // checked there has to stay in step with this value.
        fragment.startActivityForResult(intent, 13);
    }

}
