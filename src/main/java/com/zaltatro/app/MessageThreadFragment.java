/*
 * Runs one conversation screen. It fetches pages of history through the account or group Session
 * and writes them into the local database. It then rebuilds the visible list by rereading that
 * database on a worker thread and swapping the result in on the UI thread. Outgoing text,
 * stickers, voice and bot commands go into a MessageSendQueue obtained per peer, and the list
 * shows those queued entries next to the stored ones. The composer state is three lists kept side
 * by side: attachment strings for the API, matching attachment objects or marker strings, and
 * forwarded or replied message ids; picker results, uploads and send actions add to them or
 * replace them. Broadcast receivers for new messages, typing and bot keyboards live from onStart
 * to onStop, and reactions and inline keyboards sit in static maps shared by every instance.
 */
package com.zaltatro.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.BotButton;
import com.zaltatro.app.api.BotKeyboard;
import com.zaltatro.app.api.ChatMember;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.db.DataHelper;
import com.zaltatro.app.notifications.MessagesNotification;
import com.zaltatro.app.notifications.PhotoUploadNotification;
import com.zaltatro.app.photoupload.DocUploadCallback;
import com.zaltatro.app.photoupload.DocUploader;
import com.zaltatro.app.photoupload.MessageUploader;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.photoupload.VideoUploadCallback;
import com.zaltatro.app.photoupload.VideoUploader;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.app.smile.StickerAdapter;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.ChatNotificationsHelper;
import com.zaltatro.utils.DownloadManagerHelper;
import com.zaltatro.utils.HiddenPinnedMessages;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.MessageRefreshDates;
import com.zaltatro.utils.MessageThreadBgHelper;
import com.zaltatro.utils.PrefsCache;
import com.zaltatro.utils.ScrollPauser;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.TempMessages;
import com.zaltatro.utils.TimerTextView;

import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Фрагмент диалога.
 * Shows one conversation thread, addressed by message_uid or chat_id under account_id and
 * group_id, and sends through a MessageSendQueue.
 */
public class MessageThreadFragment extends BaseFragment {

    /**
     * This handler is static and shared by all instances, unlike the per-instance handler and
     * edit_handler fields.
     */
    public static Handler h1;
    /**
     * Static, so it outlives the fragment and is shared by every open thread. It is keyed by
     * message id, holds that message's inline BotKeyboard, and is filled only by
     * storeInlineButtonsInMemory when a page arrives from the server.
     */
    public static final HashMap inline_bot_buttons = new HashMap<>();
    /**
     * Toggle for the reply keyboard. Its click shows or hides view_bot_buttons, and its icon
     * follows is_bot_keyboard_shown. setBotButtonsVisibility hides it whenever the composer has
     * text or attachments, or when there is no keyboard with buttons.
     */
    public ImageView botKeyboardButton;
    /**
     * Created lazily by rtt() and used only to post the delayed live-typing update.
     */
    public Handler edit_handler;
    public ImageView image_background;
    public ListView lv_message_thread;
    /**
     * The sensor and its manager are set only when voice over the speakerphone is enabled.
     * onResume registers proximityListener on them and onPause unregisters it, so the listener
     * runs only while the fragment is resumed.
     */
    public Sensor mProximity;
    public SensorManager mSensorManager;
    public MentionsAdapter mentionHintsAdapter;
    public View mentionHintsView;
    public PopupWindow mentionHintsWindow;
    public String mentionReplaceStr;
    public View pinned_container;
    /**
     * Non-null from showRecordActivity until sendVoice or cancelVoice, which both stop it, release
     * its player and drop it. onStop checks it to warn about recording in the background.
     */
    public VoiceRecorder rec;
    public View sendButton;
    public StickerAdapter stickerHintsAdapter;
    public View stickerHintsView;
    public PopupWindow stickerHintsWindow;
    /**
     * Built by showMessages over the current messages list and linked back to this fragment
     * through its core; onDestroy destroys it and nulls it.
     */
    public MessageAdapter thread_list_adapter;
    /**
     * Badge with the number of pending attachments; UpdateAttachmentsCount hides it when the list
     * is empty.
     */
    public TextView tv_attachments_count;
    public LinearLayout view_bot_buttons;
    public ImageView voiceButton;

    /**
     * Static map from user id to the System.currentTimeMillis of the last online-status fetch,
     * written by callbackLastActivity. refreshOnlineStatusInThread skips a new fetch for five
     * minutes after that time.
     */
    public static final HashMap refresh_time = new HashMap();

    //Флаг, показывающий, что сообщения в диалоге следуют от старых к новым.
    public boolean reverse_sort_order = false;

    //Размер страницы.
    public final int page_size = 30;

    //Размер первой страницы.
    public final int first_page_size = 20;
    /**
     * Id of the logged-in account, parsed from the session in onCreate. Messages with this uid
     * count as own in the context menu, and the account is left out of stored chat members.
     */
    public long account_id;
    /**
     * 0 for the personal account. Any other value picks a group session through
     * KApplication.getSession and hides forwarding, importance, saving and several menu items.
     */
    public long group_id;

    //Собеседник в диалоге.
    public User user = null;

    //Экземпляр ScrollPauser, получающий изменения состояния прокрутки списка сообщений.
    public ScrollPauser pauser = new ScrollPauser();

    //Экземпляр ArrayList выбранных сообщений.
    public final ArrayList<Long> selectedMessages = new ArrayList<Long>();

    /**
     * Gate for automatic read marking: markAllAsRead returns at once while it is false.
     * onCreateView sets it from the close-unread preference, and the close_thread menu item clears
     * it before finishing, so the markAllAsRead in onPause does nothing on that exit.
     */
    public boolean read = true;

    //Флаги режимов выбора сообщений: обычного, для ответа и для удаления.
    public boolean selected_mode = false, selected_mode_for_reply = false, selected_mode_for_delete = false;

    /**
     * Флаг, указывающий на то, что следует отображать пузыри в диалоге.
     */
    public boolean showBubbles = true;

    /**
     * True when this peer has its own stored background. The set_background menu item then opens a
     * choose-or-delete dialog instead of the gallery.
     */
    public boolean users_chat_background = false;
    /**
     * Whether view_bot_buttons is on screen; hideBotKeyboard and visibleBotKeyboard keep it in
     * step with that view and with the toggle icon.
     */
    public boolean is_bot_keyboard_shown = false;

    /**
     * Status line shared by two writers: typing broadcasts put a typing text there for six
     * seconds, and displayLastSeen shows the last-seen text or hides the line.
     */
    public TextView typingTextView;

    //Строковые идентификаторы вложений сообщения.
    public ArrayList<String> attachments = new ArrayList<String>();

    //Объекты вложений сообщения.
    public ArrayList<Object> attachments_objects = new ArrayList<Object>();

    //Идентификаторы пересылаемых сообщений; отрицательный идентификатор - ответ на сообщение.
    public ArrayList<Long> forward_messages = new ArrayList<Long>();

    //Экземпляр EditText, представляющий поле для ввода сообщения.
    public EditText et_new_message;

    //Состояние загрузки: 0 - можно загружать ещё, 1 - идёт загрузка, 2 - ошибка, 3 - больше сообщений нет.
    public int state = 0;

    //Флаг, указывающий на то, что список сообщений диалога должен быть прокручен к первому не прочитанному.
    public boolean scroll_to_unread = isScrollToUnread();

    public boolean instant_read = false;

    /**
     * Live-typing mode, read from the "rtt" preference in onCreateView. With it on, rtt() queues
     * the text once three characters are typed and then keeps editing that sent message as typing
     * goes on. While is_editting is true, sendClicked only sends a final edit and attaching is
     * refused.
     */
    public boolean rtt = false;

    //Флаг, указываюший на то, что идет редактирование сообщения.
    public boolean is_editting = false;

    //Флаг, указывающий, что сообщение является запланированным.
    public boolean sheduled = false;

    //Паттерн для последнего упоминания в тексте сообщения.
    public final Pattern LAST_MENTION_PATTERN = Pattern.compile("\\B(@\\w*)$");

    //Экземпляр очереди отправки сообщений.
    public MessageSendQueue queue;

    //Флаг, указывающий, что для диалога получены данные участников беседы.
    public boolean members_downloaded = false;

    /**
     * Key built by ThreadIdHelper from chat_id and message_uid. Refresh dates, notifications,
     * unread counts and hidden pinned messages are stored under it.
     */
    public long thread_id;
    /**
     * Other party of a one-to-one dialog, 0 when the thread is a group chat. onCreate and
     * displayThread treat a negative value as a bot and fetch its keyboard.
     */
    public long message_uid;
    /**
     * Group chat id, 0 for a one-to-one dialog. Only values above 0 enable chat features such as
     * pinning, mentions, read receipts and members.
     */
    public long chat_id;

    //Текущая клавиатура бота.
    public BotKeyboard botKeyboard;

    //Экземпляр интерфейса MentionSelectedListener для последуюшего использования.
    public MentionsAdapter.MentionSelectedListener mentionHintListener = new MentionsAdapter.MentionSelectedListener() {
        @Override
        public void selected(ChatMember member) {
            // insertMention must run before hideMentionHints, because hiding resets
            // mentionReplaceStr to null and insertMention reads its length.
            insertMention(member);
            hideMentionHints();
        }
    };

    //Экземпляр интерфейса SmileSelectedListener для последуюшего использования.
    public SmilePagerAdapter.SmileSelectedListener stickerHintListener = new SmilePagerAdapter.SmileSelectedListener() {

        @Override
        public void stickerSelected(Integer stickerId) {
            // The typed text that produced the hint is cleared after the sticker is queued, so it
            // is not left in the field to be sent as well.
            sendSticker(stickerId);
            hideStickerHints();
            et_new_message.setText("");
        }
    };

    //Экземпляр Callback для обработки ответа с сообщениями диалога.
    public final Callback callback_messages = new Callback(getActivity()) {
        @Override
        public void error(Throwable throwable) {
            super.error(throwable);
            showProgressBar(false);
            // State 2 stops the scroll loader, which only starts a load from state 0; the next
            // refresh sets the state again.
            state = 2;
        }

        @Override
        public void ready(final Object object) {
            ArrayList<Message> messages = (ArrayList<Message>) object;
            Integer position = null;

            if (scroll_to_unread) {
                // Only the old-to-new layout computes a position; otherwise position stays null.
                // The loop walks from the end of the page back to the start, and the first unread
                // incoming message met gives position = size - 1 - j. With 20 messages and the
                // match at j = 15, position is 4.
                if (reverse_sort_order) {
                    // Диалог следует от старых к новым
                    for (int j = messages.size() - 1; j >= 0; --j) {
                        Message someMessage = messages.get(j);
                        if (!someMessage.read_state && !someMessage.is_out) {
                            position = messages.size() - 1 - j;
                            break;
                        }
                    }
                }
                if (position != null && position > 0) {
                    // Steps one row back, so the message before the first unread one is targeted;
                    // 4 becomes 3, while 0 stays 0.
                    position--;
                }
            }

            // Inline keyboards go into the static map. The page then replaces this thread's stored
            // messages through recreateMessages, and the write time is reported against a 0.1
            // threshold.
            storeInlineButtonsInMemory(messages);
            long start_time = System.nanoTime();
            KApplication.db.recreateMessages(messages, MessageThreadFragment.this.message_uid, MessageThreadFragment.this.chat_id, MessageThreadFragment.this.account_id, MessageThreadFragment.this.group_id);
            Helper.reportDbWriteDuration(start_time, "mtf_recreateMessages", 0.1f);
            // Ids of authors, authors of forwarded messages and action targets are handed on so
            // that missing users and groups get fetched.
            getMissingUsers(messages);

            // An empty page means there is nothing older; state 3 keeps the scroll loader from
            // asking again.
            if (!messages.isEmpty()) state = 0; else state = 3;

            //Сохранение данных о реакциях на полученных сообщениях в HashMap.
            synchronized (reactions) {
                // The map is static and also changed by incrementReaction and decrementReaction,
                // so every access locks it. Each message's reaction list is replaced by the
                // server's list.
                for (Message m: messages) {
                    reactions.put(m.mid, m.reactions);
                }
            }

            // The requery scrolls to the bottom and uses position when it is set.
            // MessageRefreshDates then records the refresh that onCreate checks with
            // shouldRefresh.
            requeryOnUiThread(position, true);
            MessageRefreshDates.put(MessageThreadFragment.this.thread_id);
        }
    };

    //Количество сообщений в базе данных.
    public int messages_in_db = 0;

    //Экземпляр ArrayList сообщений в диалоге.
    public ArrayList<Message> messages = new ArrayList<Message>();

    //Экземпляр OnItemClickListener, предназначнный для определения действий при нажатии в ListView.
    public final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            // Row views carry their data as tags: the plain tag is the message id. Tags under
            // unrelated view ids hold the name, a string parsed as the message id, the read flag,
            // the direction, an audio string and the Message itself. A row without the plain tag
            // is not a message and is ignored.
            Long tag = (Long) v.getTag();
            if (tag == null) return;

            long _id = tag;
            String name = (String) v.getTag(R.id.tv_message_name);
            String body = (String) v.getTag(R.id.tv_message_body);
            Boolean read_state = (Boolean) v.getTag(R.id.fl_button_compose);
            Boolean is_out = (Boolean) v.getTag(R.id.action_faves);
            String audio = (String) v.getTag(R.id.audio);
            Message message = (Message) v.getTag(R.id.iv_ph_tag_border);

            // While a selection mode is on, a tap toggles the message instead of opening the menu.
            // The string under the body tag is parsed as the message id, and rows without that tag
            // fall through to the menu.
            if (MessageThreadFragment.this.selected_mode && (body != null)) {
                MessageThreadFragment.this.selectMessage(Long.parseLong(body));
                return;
            }

            if (MessageThreadFragment.this.selected_mode_for_delete && (body != null)) {
                MessageThreadFragment.this.selectMessageForDelete(Long.parseLong(body));
                return;
            }

            // Arguments pass by position: the body-tag string lands in CreateContextMenu's mid
            // parameter, and the audio tag in its body parameter.
            MessageThreadFragment.this.CreateContextMenu(_id, name, body, read_state, is_out, audio, position, message);
        }
    };

    //Экземпляр Callback для обработки ответов при редактированиии сообщений.
    public final Callback editCallback = new Callback(getActivity()) {

        @Override
        public void ready(Object object) {}

        @Override
        public void error(Throwable throwable) {
            super.error(throwable);
            // A failed edit reloads the newest page from the server, and recreateMessages then
            // replaces the locally stored edited text.
            refresh(0);
        }
    };

    //Флаг, показывающий, доступен ли громкоговоритель.
    public boolean speakerphone_disabled = false;

    //Переменная времени последнего вызова.
    public long lastCall = 0L;

    //Экземпляр OnFocusChangeListener, обрабатывающий получение фокуса EditText.
    public final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focusing the input counts as reading: incoming unread messages are marked read,
            // unless read is false.
            if (hasFocus) markAllAsRead();
        }
    };

    //Экземпляр OnClickListener на отправку сообщения.
    public final View.OnClickListener newMessageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendClicked();
        }
    };

    //Экземпляр OnCLickListener, обрабатывающий нажатие на кнопку записи голосового сообщения.
    public final View.OnClickListener voiceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 2 ties the permission answer to onRequestPermissionsResult, which opens
            // the recorder once access is granted. The click is reported in both cases.
            int permissionCheck = ContextCompat.checkSelfPermission(KApplication.current, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Permission to record the audio has not been granted
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            }
            else  showRecordActivity();
            reportMessageAttachment("voice");
        }
    };

    //Экземпляр BroadcastReceiver, перезапрашивающий сообщения при получении обновлений.
    public final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any new-messages broadcast triggers a full requery scrolled to the bottom, without
            // checking which thread it concerns. A detached fragment ignores it.
            if (getActivity() == null) return;
            MessageThreadFragment.this.requeryOnUiThread(null, true);
        }
    };

    //Экземпляр SensorEventListener, обрабатывающий объект, считывающий информацию о расстоянии до устройства.
    public SensorEventListener proximityListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {}

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Readings of 1 or more count as far. A near reading turns the speakerphone off. A far
            // reading turns it back on only if a near reading turned it off, since
            // setSpeakerphoneEnabled(true) returns early otherwise.
            if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                float distance = sensorEvent.values[0];
                boolean far = distance >= 1;
                MessageThreadFragment.this.setSpeakerphoneEnabled(far);
            }
        }
    };

    //Флаг, указывающий, зарегистрированы ли BroadcastReceivers.
    public boolean receivers_registered = false;

    //Экземпляр OnClickListener обработчика кнопки добавления вложения к сообщению.
    public final View.OnClickListener addAttachmentClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Once rtt mode has already sent the typed text, attachments can no longer join it, so
            // the dialog is refused with a toast.
            if (is_editting) {
                displayToast("В режиме мгновенной отпрвки прикреплять фото можно только до того, как вы начали набирать текст сообщения.");
                return;
            }

            createAddAttachmentDialog();
        }
    };

    //Экземпляр OnScrollListener, подгружающий сообщения при прокрутке к концу списка.
    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // pauser is nulled in onDestroy, hence the check.
            if (pauser != null) {
                pauser.scrollStateChanged(scrollState);
            }

            // offset is the number of visible rows. The loader fires when the last visible row is
            // within two of the end: total 30, first 20 and last 27 give offset 8, and 20 + 8 = 28
            // >= 28. In the old-to-new layout it fires instead when the first row is visible.
            int total = view.getCount();
            int position = view.getFirstVisiblePosition();
            int offset = view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1;
            if (total == 0) return;

            boolean scrolled_to_the_end = position + offset >= total - 2;
            boolean do_load = reverse_sort_order ? position == 0 : scrolled_to_the_end;

            // Only state 0 may start a load. Switching to 1 blocks repeat loads from further
            // scroll events until callback_load_more sets 0, 2 or 3.
            if (do_load && MessageThreadFragment.this.state == 0) {
                Log.i("Kate.MessageThreadFragm", "Loading more");
                state = 1;
                loadMore();
                showProgressBar(true);
            }
        }
    };

    //Экземпляр Callback обработчика ответов на вызов loadMore().
    public final Callback callback_load_more = new Callback(getActivity()) {

        @Override
        public void ready(Object object) {
            ArrayList<Message> messages = (ArrayList<Message>) object;
            storeInlineButtonsInMemory(messages);
            long start_time = System.nanoTime();
            // Older pages are merged with createOrUpdateMessages, so rows already stored stay,
            // unlike callback_messages, which replaces the thread.
            KApplication.db.createOrUpdateMessages(messages, MessageThreadFragment.this.account_id, MessageThreadFragment.this.group_id);
            Helper.reportDbWriteDuration(start_time, "mtf_createOrUpdateMessages");
            getMissingUsers(messages);

            if (!messages.isEmpty()) state = 0; else state = 3;

            //Сохранение данных о реакциях на полученных сообщениях в HashMap.
            synchronized (reactions) {
                for (Message m: messages) {
                    reactions.put(m.mid, m.reactions);
                }
            }

            if (!messages.isEmpty()) {
                // In the old-to-new layout the older rows land above the visible ones, and the
                // page size is passed as item_count; in the other order a plain requery follows.
                // An empty page triggers no requery.
                if (reverse_sort_order) MessageThreadFragment.this.requeryOnUiThread(messages.size(), false);
                else MessageThreadFragment.this.requeryOnUiThread();
            }

            showProgressBar(false);
        }

        @Override
        public void error(Throwable throwable) {
            super.error(throwable);
            state = 2;
            showProgressBar(false);
        }
    };

    //Хендлер пользовательского интерфейса диалога.
    public Handler handler = new Handler();

    //Поле, показывающее, что пользователь незрячий.
    public Boolean blind = null;

    //Экземпляр BroadcastReceiver, обрабатывающий уведомления о наборе текста собеседником.
    public final BroadcastReceiver typingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Kate.MessageThreadFragm", "Typing broadcast received");
            if (getActivity()==null || getActivity().isFinishing()) return;
            // The result is cached in blind after the first broadcast. When true, typing notices
            // are never shown.
            if (blind == null) blind = PhotoViewerActrivity.isBlind();
            if (blind) return;

            // A chat event matches by chat_id, and an event without chat_id (-1) matches a dialog
            // by user_id. For example, chat_id 5 matches only this.chat_id 5, and chat_id -1 with
            // user_id 42 matches message_uid 42.
            long chatID = intent.getLongExtra("chat_id", -1);
            long userID = intent.getLongExtra("user_id", -1);
            boolean isAudioMessage = intent.getBooleanExtra("audiomessage", false);

            if (!((chatID != -1 && chatID == MessageThreadFragment.this.chat_id)
                    || (chatID == -1 && userID == MessageThreadFragment.this.message_uid)))
                return;

            // The user's first name is prefixed when the user is in the database; otherwise only
            // the typing or recording text shows.
            User u = KApplication.db.fetchUser(userID);
            String postfix = getString(isAudioMessage ? R.string.user_records_voice : R.string.str_user_typing);
            String status_text = (u != null ? u.first_name + " " : "") + postfix;
            typingTextView.setText(status_text);
            typingTextView.setVisibility(View.VISIBLE);

            // handler was created with the looper of the thread that built the fragment. Removing
            // first makes each broadcast restart the 6-second window, instead of letting an
            // earlier timer hide the newer notice.
            handler.removeCallbacks(hideTypingRunnable);
            handler.postDelayed(hideTypingRunnable, 6000);
        }
    };

    //Экземпляр Runnable, убирающий надпись о вводе текста пользователем после таймаута.
    public final Runnable hideTypingRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity()==null || getActivity().isFinishing()) return;
            typingTextView.setText("");
            typingTextView.setVisibility(View.GONE);
        }
    };

    //Время последней активности.
    public long last_activity = 0L;

    //Экземпляр DocUploadCallback для загрузки голосового сообщения на сервер.
    public final DocUploadCallback voiceUploadCallback = new DocUploadCallback() {

        // The retry dialog is posted to the UI thread; a finishing activity gets no retry.
        @Override
        public void error(final File file) {
            if (getActivity()==null || getActivity().isFinishing()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    voiceUploadRetry(file);
                }
            });
        }

        @Override
        public void success(Object object) {
            Audio audio = (Audio) object;
            // aid is negative for voice messages, so negating it gives a positive id in the
            // attachment string: owner 10 and aid -77 give "audio_message10_77".
            String b = "audio_message" + audio.owner_id + "_"+(-audio.aid);
            attachments.add(b);
            attachments_objects.add(object);

            // With auto-send, the recording goes out at once together with the other pending
            // attachments and forwards. The three lists are then replaced by new ones instead of
            // cleared, which leaves the lists given to the queue untouched. Without auto-send, the
            // voice waits in the composer.
            if (isVoiceAutoSend()) {
                queue.add("", MessageThreadFragment.this.message_uid, MessageThreadFragment.this.chat_id,
                        attachments, attachments_objects,
                        null, MessageThreadFragment.this.group_id, forward_messages, null);
                requeryOnUiThread();
                attachments = new ArrayList<String>();
                attachments_objects = new ArrayList<Object>();
                forward_messages = new ArrayList<Long>();
                UpdateAttachmentsCountOnUiThread();
            } else UpdateAttachmentsCountOnUiThread();
        }
    };

    //Экземпляр OnKeyListener, обрабатывающий нажатие на клавиатуру.
    public final View.OnKeyListener onKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            // Only a key-down Enter sends; the matching key-up and other keys return false and
            // keep their normal handling.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                sendClicked();
                return true;
            }
            return false;
        }
    };

    //Экземпляр OnEditorActionListener, обрабатывающий действие, произошедшее на клавиатуре.
    public final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // Only IME_ACTION_SEND is consumed; onCreateView sets it as the input's action when
            // send-on-enter is on.
            if (i == EditorInfo.IME_ACTION_SEND) {
                sendClicked();
                return true;
            } else return false;
        }
    };

    //Экземпляр Callback для обработки ответа на запрос о последней активности пользователя.
    public final Callback callbackLastActivity = new Callback(getActivity()) {
        @Override
        public void ready(final Object object) {
            ArrayList<User> users = (ArrayList<User>) object;

            // Only the first returned user is used, since refreshOnlineStatusInThread asks for
            // message_uid alone.
            if (users==null || users.isEmpty()) return;

            refresh_time.put(users.get(0).uid, System.currentTimeMillis());

            // The fetched profile is stored first, and the full user is then reread from the
            // database, so user holds the stored record.
            KApplication.db.createOrUpdateUser(users.get(0), false);
            user = KApplication.db.fetchUserFull(message_uid);
            if (getActivity()==null)return;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Checked again on the UI thread because the activity may be gone by the time
                    // this runs; the host must be a MessageThreadActivity.
                    if (getActivity() == null) return;
                    displayLastSeen();
                    ((MessageThreadActivity) getActivity()).displayOnlineState(user);
                }
            });
        }
    };

    //Экземпляр Callback, обрабатывающий ответы на запрос клавиатуры ботов.
    public final Callback buttonCallback = new Callback(getActivity()) {

        @Override
        public void ready(Object object) {
            BotKeyboard botKeyboard = (BotKeyboard) object;
            // A null keyboard leaves the current one in place.
            if (botKeyboard==null) return;
            MessageThreadFragment.this.botKeyboard = botKeyboard;

            showBotKeyboardInUiThread();
        }
    };

    //ID закрепленного сообщения в диалоге.
    public long pinned_message_id = 0;
    //Экземпляр объекта закрепленного сообщения.
    public Message pinned_message = null;

    //Экземпляр Callback для обработки ответов API.
    public final Callback callbackConversation = new MessageThreadFragment$ConversationCallback(this, getActivity());

    //Экземпляр PhotoChooser.Callback, вызываемый при выборе файла для вложения.
    public final PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
        @Override
        public void selected(ArrayList<Uri> selectedPhotos) {
            // Picked photos go through PhotoUploadOptionsActivity first (request 7), and its
            // result starts the upload.
            editPhotoBeforeUpload(selectedPhotos);
        }

        @Override
        public void selectedFromAlbum(ArrayList<String> filenames) {
            // Album picks arrive as attachment strings and are added directly, each with the
            // "photo" marker.
            for (String s : filenames) {
                attachments.add(s);
                attachments_objects.add("photo");
            }
            Toast.makeText(getActivity().getApplicationContext(), R.string.image_attached, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void canceled() {}
    };

    //Экземпляр UploadCallback для загрузки фотографии на сервер.
    public final UploadCallback uploadCallback = new UploadCallback() {

        @Override
        public void success(ArrayList uploadedPhoto) {
            // Uploads started from requests 7 and 8 report here; photoAttachmentsUploaded attaches
            // only the first photo of the result.
            photoAttachmentsUploaded(uploadedPhoto, false);
        }
    };

    //Экземпляр OnClickListener для кнопки клавиатуры бота.
    public final View.OnClickListener botKeyboardButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (is_bot_keyboard_shown) hideBotKeyboard();
            else showBotKeyboard(false);
        }
    };

    //Экземпляр BroadcastReceiver, обрабатывающий обновления клавиатуры бота.
    public final BroadcastReceiver botButtonsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Kate.MessageThreadFragm", "bot buttons broadcast received");
            if (getActivity()==null || getActivity().isFinishing()) return;

            // Unlike the typing receiver, chat_id defaults to 0 here; a matching chat id or a
            // matching user id is enough.
            long userID = intent.getLongExtra("user_id", -1);
            long chatID = intent.getLongExtra("chat_id", 0);

            if (!((chatID != 0 && chatID == MessageThreadFragment.this.chat_id)
                    || (userID != -1 && userID == MessageThreadFragment.this.message_uid)))
                return;

            BotKeyboard keyboard = (BotKeyboard) intent.getSerializableExtra("keyboard");
            if (keyboard != null) {

                //Сохранения экземпляра клавиатуры бота, обработка клавиатуры бота
                //и отображение её при условии существования кнопок на ней.
                botKeyboard = keyboard;
                if (!botKeyboard.buttons.isEmpty()) showBotKeyboardInUiThread();
                else resetBotKeyboardInUiThread();
            } else getBotButtons();//При отсутствии экземпляра клавиатуры бота - её получение
        }
    };

    //Экземпляр OnClickListener для действий с кнопкой бота.
    public final View.OnClickListener botButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The BotButton is read from the view tag; views without one do nothing.
            BotButton button = (BotButton) v.getTag();
            if (button != null) MessageThreadFragment.this.actionBotButton(button);
        }
    };

    //Экземпляр DocUploadCallback для загрузки файла на сервер.
    public final DocUploadCallback gifUploadCallback = new DocUploadCallback() {
        @Override
        public void error(File file) {
            MessageThreadFragment.this.displayToast(R.string.server_error);
        }

        @Override
        public void success(Object object) {
            // Used by onCommitContent for content that is not JPEG. The document is stored locally
            // and attached as "doc{owner}_{id}".
            Document docFile = (Document) object;
            KApplication.db.createDoc(docFile);
            String b = "doc"+docFile.owner_id+"_"+docFile.id;
            attachments.add(b);
            attachments_objects.add(docFile);
            UpdateAttachmentsCountOnUiThread();
        }
    };
    /**
     * Main-looper handler created lazily by setOffline and shared by all instances, so each new
     * call cancels the offline request that an earlier call scheduled.
     */
    public static Handler mainHandler;

    /**
     * Request code for the storage permission that downloadPhotos asks for.
     */
    private static final int WRITE_EXTERNAL_STORAGE_RESULT = 3;

    /**
     * Static map from message id to its reactions, shared by every instance; the reads and writes
     * here lock the map itself.
     */
    public final static HashMap<Long, ArrayList<Message.Reaction>> reactions = new HashMap<Long, ArrayList<Message.Reaction>>();

    // Sends the bot button's payload as a message event for the given message
    public static void sendBotButtonEvent(MessageThreadFragment fragment, long message_id, BotButton button) {
        KApplication.session.sendMessageEvent(message_id, fragment.getPeerId(), button.action_payload,
                new BotButtonEventCallback(fragment, fragment.getActivity()), fragment.getActivity());
        // sendBotCommand showed the progress bar before starting the thread that calls this; it is
        // hidden as soon as sendMessageEvent returns.
        fragment.showProgressBar(false);
    }

    // Opens the message with the edited text in the new message screen
    public static void openMessageEditor(MessageThreadFragment fragment, Message message,
            EditText text, DialogInterface dialog, int which) {
        Intent intent = new Intent(fragment.getActivity(), NewMessageActivity.class);
        // The Message is changed in place so the editor opens with the dialog's text. Request 13
        // with RESULT_OK then triggers refreshInThread(0).
        message.body = text.getText().toString();
        intent.putExtra("message", message);
        intent.putExtra("peer_id", fragment.getPeerId());
        fragment.startActivityForResult(intent, 13);
    }

    /**
     * When true, onCreateView sets read to false, which stops automatic read marking for the
     * thread.
     */
    public static boolean closeUnreadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_close_unread", false);
    }

    /**
     * Builds the tap menu as MenuItemDetails pairs of label and code in display order; codes, not
     * positions, identify the action. An OutOfMemoryError is caught and reported and clears the
     * image memory cache; other exceptions propagate.
     */
    private void CreateContextMenu(long message_id, String user, String mid, Boolean read_state, Boolean is_out, String body, final int position, final Message msg) {
        try {
            final ArrayList<MenuItemDetails> details = new ArrayList<MenuItemDetails>();
            boolean isSending = false;
            // In the old-to-new layout the stored rows come first and queued messages after them,
            // so with messages_in_db 25 a tap on position 27 is a queued message at pos 2. In the
            // other layout queued messages come first in reverse, so with 3 queued a tap on
            // position 0 gives pos 2.
            if (reverse_sort_order) {
                isSending = position > messages_in_db - 1;
            } else {
                isSending = position < queue.messages.size();
            }
            final int pos = reverse_sort_order ? position - messages_in_db : queue.messages.size() - 1 - position;

            MessageSendQueue.MessageData.State state = null;
            // state stays null unless pos indexes the queue, which keeps the ERROR and QUEUE
            // checks below false for other rows.
            if (isSending && pos >= 0 && pos < queue.messages.size()) {
                state = queue.messages.get(pos).state;
            }
            // Retry is offered only for queued messages that failed or are still waiting.
            if (state == MessageSendQueue.MessageData.State.ERROR || state == MessageSendQueue.MessageData.State.QUEUE)
                details.add(new MenuItemDetails(R.string.retry_send, 104));
            // Parsed without its own catch, so a non-numeric mid throws NumberFormatException out
            // of the method.
            Long longmessageId = Long.parseLong(mid);
            // Forwarding is offered only in the personal account and only for delivered messages;
            // a message that is already selected offers cancel (103) instead.
            if (group_id == 0 && !isSending) {
                if (selectedMessages.contains(longmessageId)) {
                    details.add(new MenuItemDetails(R.string.label_cancel, 103));
                } else {
                    details.add(new MenuItemDetails(R.string.label_forward, 101));
                }
            }
            // When long-click reply is off, a second line is appended and drawn at 0.8 size; start
            // and end mark exactly that appended text.
            String text = "↪\uFE0F " + getText(R.string.label_replay);
            int start = text.length();
            boolean longclickReply = PrefsCache.getPrefs().getBoolean("longclick_reply", false);
            if (!longclickReply) {
                text += "\nможно включить ответ долгим нажатием";
            }
            int end = text.length();
            SpannableString ss = new SpannableString(text);
            if (!longclickReply) {
                RelativeSizeSpan span = new RelativeSizeSpan(0.8f);
                ss.setSpan(span, start, end, 0);
            }
            details.add(new MenuItemDetails(ss, 105));
            if (!isSending)
                details.add(new MenuItemDetails(getString(R.string.forward_here), 109));
            // Offered only for incoming messages that are still unread.
            if (!is_out && !read_state)
                details.add(new MenuItemDetails(R.string.mark_as_read, 0));
            if (group_id == 0 && !isSending)
                if (msg != null && msg.important != null && msg.important) {
                    details.add(new MenuItemDetails(R.string.make_not_important, 8));
                }
            // Links come from the text passed as body, which the click listener fills from the
            // row's audio tag.
            ArrayList<String> urls = Helper.extractUrl(body, true);
            if (!urls.isEmpty())
                details.add(new MenuItemDetails(R.string.links, 5));
            details.add(new MenuItemDetails(R.string.copy_text, 6));
            // Read receipts (1111) apply to own messages in group chats.
            if (chat_id > 0) {
                if (is_out) {
                    details.add(new MenuItemDetails(R.string.label_views, 1111));
                }
            }

            details.add(new MenuItemDetails(getText(R.string.more) + "...", 12345));
            details.add(new MenuItemDetails("❤ Нравится", 114));
            details.add(new MenuItemDetails(R.string.reactions, 113));
            // Download (111) and transcription (116) appear only for messages with voice
            // attachments, meaning audio with a negative aid.
            if (!getVoice(msg).isEmpty()) {
                details.add(new MenuItemDetails(getText(R.string.label_download) + " " + getString(R.string.record_audio).toLowerCase(), 111));
            }
            if (!getVoice(msg).isEmpty()) {
                details.add(new MenuItemDetails("Расшифровка голосового", 116));
            }

            // Offered when the message has at least one photo attachment.
            if (!getPhotos(msg).isEmpty()) {
                details.add(new MenuItemDetails(getText(R.string.label_download) + " " + getString(R.string.str_photo1).toLowerCase(), 112));
            }
            // Delivered messages, and queued ones that failed or are waiting, can be deleted; a
            // queued message in any other state cannot.
            if (!isSending || (isSending && (state == MessageSendQueue.MessageData.State.ERROR || state == MessageSendQueue.MessageData.State.QUEUE))) {
                details.add(new MenuItemDetails(R.string.delete, 4));
            }
            // Own messages are matched by direction or by author. msg must be non-null here, since
            // its fields are read directly.
            boolean isMyMessage = account_id == msg.uid;
            // outgoing messages stay editable for 26.4 hours
            if (((System.currentTimeMillis() / 1000) - msg.date < 95040) && (msg.is_out || isMyMessage)) {
                details.add(new MenuItemDetails(R.string.label_edit, 106));
            }
            CharSequence[] AdapterItems = MenuItemDetails.toArray(details);
            // The chosen item's code is handled by MessageThreadFragment$ContextMenuClick.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setItems(AdapterItems, new MessageThreadFragment$ContextMenuClick(this, details, msg, mid, isSending, pos,
                            longmessageId, urls, body, position)).create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();

        } catch (OutOfMemoryError e) {
            Helper.reportError(e);
            e.printStackTrace();
            KApplication.getImageLoader().clearMemoryCache();
        }
    }

    /**
     * Touches views, so it must run on the UI thread; callers on other threads use
     * UpdateAttachmentsCountOnUiThread. Besides the badge, it recomputes the voice and
     * bot-keyboard buttons and closes the bot keyboard.
     */
    private void UpdateAttachmentsCount() {
        if (tv_attachments_count != null && attachments != null) {
            tv_attachments_count.setText(String.valueOf(attachments.size()));
            tv_attachments_count.setVisibility(!attachments.isEmpty() ? View.VISIBLE : View.GONE);
            Helper.checkLimitAttachments(((BaseActivity) getActivity()), attachments.size(), false, false);
        }
        setVoiceButtonVisibility();
        setBotButtonsVisibility();
        hideBotKeyboard();
    }

    /**
     * Request code 3 is handled together with 6 in onActivityResult, where the chosen video
     * becomes a "video{owner}_{id}" attachment.
     */
    private void attachVideo() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), VideoActivity2.class);
        intent.putExtra("com.zaltatro.app.user_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("com.zaltatro.app.select_video", true);
        startActivityForResult(intent, 3);
    }

    private void checkForwardMessages() {
        if (getView() == null)
            return;
        // Selection mode follows the list, and an empty selection also ends reply mode. The
        // forward bar replaces the compose row, and its button shows the count; three selected
        // messages give the label plus "(3)".
        selected_mode = !selectedMessages.isEmpty();
        if (selectedMessages.isEmpty())
            selected_mode_for_reply = false;
        getView().findViewById(R.id.ll_forward_region).setVisibility(selected_mode ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.compose).setVisibility(selected_mode ? View.GONE : View.VISIBLE);
        ((TextView) getView().findViewById(R.id.btn_forward)).setText(selected_mode ? getText(R.string.label_forward) + "(" + selectedMessages.size() + ")" : getText(R.string.label_forward));
    }

    private void checkStickerHints(String s) {
        try {
            // Hints are skipped when they are turned off, when the fragment is detached, and on
            // phones in landscape. The lookup uses the trimmed lower-case text.
            if (!StickerHints.getShowStickerHints() || getActivity() == null)
                return;
            if (!KApplication.isTablet && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                return;
            int stickerHintIds[] = StickerHints.get(s.toLowerCase().trim(), account_id);
            // No match hides the popup; any match replaces its sticker ids.
            if (stickerHintIds == null || stickerHintIds.length == 0) {
                hideStickerHints();
            } else {
                showStickerHints(stickerHintIds);
            }
        } catch (Throwable w) {
            // Errors are reported and swallowed, so a failing lookup does not throw into the
            // TextWatcher.
            w.printStackTrace();
            Helper.reportError(w);
        }
    }

    /**
     * Builds the attachment menu from coded items. The gallery item uses code 2 when the internal
     * gallery is enabled and 0 otherwise, and the record item appears only when the separate voice
     * button is off.
     */
    private void createAddAttachmentDialog() {
        final ArrayList<MenuItemDetails> details = new ArrayList<MenuItemDetails>();

        if (!attachments.isEmpty()) {
            details.add(new MenuItemDetails(R.string.attachments_list, 106));
        }
        String text = getText(R.string.photo_from_gallery).toString();
        int start = text.length();
        text += "\nможно долгим нажатием на Плюс";
        int end = text.length();
        SpannableString ss = new SpannableString(text);
        RelativeSizeSpan span = new RelativeSizeSpan(0.8f);
        ss.setSpan(span, start, end, 0);
        details.add(new MenuItemDetails(ss, PhotoChooser.internalGalleryEnabled() ? 2 : 0));

        details.add(new MenuItemDetails(R.string.photo_from_camera, 1));
        details.add(new MenuItemDetails(R.string.photo_from_my_albums, 3));
        details.add(new MenuItemDetails(R.string.photo_by_link, 5));
        if (!isVoiceButtonEnabled())
            details.add(new MenuItemDetails(R.string.record_audio, 107));
        details.add(new MenuItemDetails(R.string.title_audio_info, 101));
        details.add(new MenuItemDetails(R.string.title_videos_info, 102));
        details.add(new MenuItemDetails(R.string.label_attach_geo, 104));
        if (chat_id > 0) {
        }
        details.add(new MenuItemDetails(R.string.str_document, 105));
        CharSequence[] AdapterItems = MenuItemDetails.toArray(details);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setItems(AdapterItems, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                int code = details.get(item).code;
                                // The empty branch lets the attachments list (106) open even at
                                // the limit. Every other choice stops when checkLimitAttachments,
                                // called with its last argument true, returns true.
                                if (code == 106) {
                                } else if (Helper.checkLimitAttachments(((BaseActivity) getActivity()), attachments.size(), false, true)) {
                                    return;
                                }
                                // Each code starts a picker whose result comes back through
                                // onActivityResult or a PhotoChooser callback. The choice is
                                // reported through reportMessageAttachment, and attachGeo reports
                                // itself.
                                if (code == 0) {
                                    PhotoChooser.chooseFromGallery(getActivity(), MessageThreadFragment.this);
                                    reportMessageAttachment("photo_gallery");
                                } else if (code == 1) {
                                    PhotoChooser.getFromCamera(getActivity(), MessageThreadFragment.this);
                                    reportMessageAttachment("photo_camera");
                                } else if (code == 2) {
                                    PhotoChooser.chooseFromInternalGallery(getActivity(), MessageThreadFragment.this);
                                    reportMessageAttachment("photo_gallery");
                                } else if (code == 3) {
                                    PhotoChooser.startAlbumsActivity(getActivity(), MessageThreadFragment.this, false, null);
                                    reportMessageAttachment("photo_albums");
                                } else if (code == 5) {
                                    Helper.showPhotoLinkDialog(getActivity(), MessageThreadFragment.this);
                                    reportMessageAttachment("photo_link");
                                } else if (code == 101) {
                                    createAttachAudioDialog();
                                    reportMessageAttachment("audio");
                                } else if (code == 102) {
                                    createAttachVideoDialog();
                                    reportMessageAttachment("video");
                                } else if (code == 103) {
                                    Intent intent = new Intent(getActivity(), PaintActivity.class);
                                    startActivityForResult(intent, 8);
                                    reportMessageAttachment("graffiti");
                                } else if (code == 104) {
                                    attachGeo();
                                } else if (code == 105) {
                                    showDocsActivity();
                                    reportMessageAttachment("doc");
                                } else if (code == 106) {
                                    showAttachments();
                                    reportMessageAttachment("list");
                                } else if (code == 107) {
                                    showRecordActivity();
                                    reportMessageAttachment("voice");
                                } else if (code == 108) {
                                    showCreatePollActivity();
                                    reportMessageAttachment("poll");
                                }
                            }
                        }).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Code 0 opens the own audio list (request 0) and code 2 the search (request 4). Both results
     * add the returned ids with the "audio" marker.
     */
    private void createAttachAudioDialog() {
        final ArrayList<MenuItemDetails> details = new ArrayList<MenuItemDetails>();
        details.add(new MenuItemDetails(R.string.select_audio, 0));
        details.add(new MenuItemDetails(R.string.select_search_audio, 2));
        CharSequence[] AdapterItems = MenuItemDetails.toArray(details);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setItems(AdapterItems, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                int code = details.get(item).code;
                                if (code == 0) {
                                    showAudioActivity();
                                } else if (code == 2) {
                                    showSearchActivity(false);
                                }
                            }
                        }).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Codes: 0 opens own videos (request 3), 1 the search (request 6), 2 a gallery file through
     * VideoUploadActivity, and 100 the camera (request 15, whose recording is uploaded directly).
     */
    private void createAttachVideoDialog() {
        final ArrayList<MenuItemDetails> details = new ArrayList<MenuItemDetails>();
        details.add(new MenuItemDetails(R.string.select_video, 0));
        details.add(new MenuItemDetails(R.string.select_search_audio, 1));
        details.add(new MenuItemDetails(R.string.from_gallery, 2));
        details.add(new MenuItemDetails(R.string.from_camera, 100));
        CharSequence[] AdapterItems = MenuItemDetails.toArray(details);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setItems(AdapterItems, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                int code = details.get(item).code;
                                if (code == 0) {
                                    attachVideo();
                                } else if (code == 1) {
                                    showSearchActivity(true);
                                } else if (code == 2) {
                                    VideoUploadActivity.getUriFromGallery(getActivity(), MessageThreadFragment.this);
                                } else if (code == 100) {
                                    Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
                                    startActivityForResult(intent, 15);
                                }
                            }
                        }).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private void createStickerHintsPopup() {
        // The popup is not focusable, so typing continues in the input. Listener and activity are
        // passed as weak references, and the adapter starts with no ids until showStickerHints
        // fills them.
        stickerHintsView = getActivity().getLayoutInflater().inflate(R.layout.stickers_grid, null);
        GridView stickers_grid = (GridView) stickerHintsView.findViewById(R.id.emoticons_grid);
        stickerHintsAdapter = new StickerAdapter(new WeakReference<SmilePagerAdapter.SmileSelectedListener>(stickerHintListener), new WeakReference<Activity>(getActivity()), new int[0]);
        stickers_grid.setAdapter(stickerHintsAdapter);
        stickerHintsWindow = new PopupWindow(stickerHintsView, ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(75.0), false);
    }

    /**
     * Downloads each voice attachment of msg. The extension is "ogg" when the URL contains "ogg"
     * and "mp3" otherwise, and every file gets the same name: the record_audio string plus that
     * extension.
     */
    public static void downloadVoice(Message msg, Activity activity) {
        ArrayList<Audio> voice = getVoice(msg);
        for (Audio audio : voice) {
            String ext = "ogg";
            if (!audio.url.contains("ogg"))
                ext = "mp3";

            String mFileName = activity.getString(R.string.record_audio) + "." + ext;
            DownloadManagerHelper manager = new DownloadManagerHelper();
            manager.downloadDoc(audio.url, mFileName, ext, activity);
        }
    }

    /**
     * White, light, indigo and old-light themes use the bubble background, pink uses its own
     * variant, and every other theme gets an empty drawable.
     */
    public static int getBgByTheme() {
        if (com.zaltatro.app.BaseActivity.Theme == R.style.KateWhite || com.zaltatro.app.BaseActivity.Theme == R.style.KateLight || com.zaltatro.app.BaseActivity.Theme == R.style.KateIndigo) {
            return R.drawable.d_message_bg_for_bubbles;
        } else if (com.zaltatro.app.BaseActivity.Theme == R.style.KateOldLight) {
            return R.drawable.d_message_bg_for_bubbles;
        } else if (com.zaltatro.app.BaseActivity.Theme == R.style.KatePink) {
            return R.drawable.d_message_bg_for_bubbles_pink;
        } else {
            return R.drawable.d_empty;
        }
    }

    /**
     * Request 7 returns the URIs with resize and rotate options. onActivityResult then uploads one
     * photo directly, or several through MultiUploader.
     */
    private void editPhotoBeforeUpload(ArrayList uris) {
        Intent intent = new Intent(getActivity(), PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        PhotoChooser.startActivity(getActivity(), MessageThreadFragment.this, intent, 7);
    }

    /**
     * The selected ids go as a long array to MembersActivity, which picks the recipient; the
     * selection is cleared right after that activity starts.
     */
    private void forwardSelectedMessages() {
        long[] myints = new long[selectedMessages.size()];
        for (int t = 0; t < selectedMessages.size(); t++) {
            myints[t] = selectedMessages.get(t);
        }
        Intent intent = new Intent();
        intent.setClass(getActivity(), MembersActivity.class);
        intent.putExtra("com.zaltatro.app.only_members", false);
        intent.putExtra("com.zaltatro.app.new_message", true);
        intent.putExtra("com.zaltatro.app.forward_messages", myints);
        getActivity().startActivity(intent);
        clearSelectedMessages();
    }

    private void getLocationWithCheck() {
        // Without maps support nothing opens, though attachGeo still reports the click.
        if (Helper.isGoogleMapsSupported()) {
            showGoogleMapsActivity();
        }
    }

    /**
     * Called from requeryOnUiThread's worker thread, which passes the sort flag and the group id
     * as the last two arguments. Column indexes are looked up once, then each row becomes a
     * Message. Integer flags equal to 1 mean true, important defaults to FALSE when NULL, and
     * nullable action fields stay unset. Attachments are deserialized only when have_attachments
     * is 1. Any error is reported and the rows read so far are returned; the cursor is closed in
     * every case.
     */
    public static ArrayList getMessagesFromDb(long uid, long chat_id, long account_id, boolean flag, long extra) {
        long start = System.nanoTime();
        ArrayList<Message> res = new ArrayList<Message>();
        Cursor c = null;
        try {
            long fetchStart = System.nanoTime();
            c = KApplication.db.fetchMessagesThread(uid, chat_id, account_id, flag, extra);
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
                if (c.getLong(have_attachments_idx) == 1)
                    m.attachments = DataHelper.deserializeAttachments(c.getBlob(attachments_idx), account_id);
                m.is_out = c.getLong(is_out_idx) == 1;
                m.read_state = c.getLong(read_state_idx) == 1;
                m.date = c.getLong(date_idx);
                m.body = c.getString(body_idx);
                m.mid = c.getLong(message_id_idx);
                m.uid = c.getLong(uid_idx);
                if (c.isNull(important_idx))
                    m.important = Boolean.FALSE;
                else
                    m.important = c.getLong(important_idx) == 1;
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
        Log.i("Raiden.MessageThreadFragm", "getMessagesFromDb took " + (System.nanoTime() - start) / 1000000L + " ms");
        return res;
    }

    /**
     * At most one location is attached, and a second pick is ignored while the "location" marker
     * is present. The string form is "location:" followed by latitude and longitude separated by a
     * semicolon.
     */
    private void updateLocation(Location l) {
        if (l == null)
            return;
        if (!attachments_objects.contains("location")) {
            String url = "location:" + l.getLatitude() + ";" + l.getLongitude();
            attachments.add(url);
            attachments_objects.add("location");
            UpdateAttachmentsCountOnUiThread();
        }
    }

    private void updateLocation(String lat, String lon) {
        // The coordinates arrive as strings from GoogleMapsActivity, and a value Double cannot
        // parse throws into onActivityResult's catch. The provider name only labels the Location.
        Location l = new Location("network");
        l.setLatitude(Double.parseDouble(lat));
        l.setLongitude(Double.parseDouble(lon));
        updateLocation(l);
    }

    /**
     * n is a reaction code from showReactionsMenu, and the message is addressed by cmid within the
     * peer. This is called on the reactionPerformer worker thread.
     */
    public final void addReaction(int n, Message m) {
        showProgressBar(true);
        long peer_id = getPeerId();

        // MessageThreadFragment$AddReactionCallback counts the reaction locally and redraws the list.
        KApplication.getSession(group_id).messagesSendReaction(peer_id, m.cmid, n,
                new MessageThreadFragment$AddReactionCallback(this, getActivity(), m, n), getActivity());
        showProgressBar(false);
    }

    private void prepareHeader() {
        MessageThreadActivity mta = (MessageThreadActivity) getActivity();
        // The host activity must be a MessageThreadActivity.
        mta.prepareHeader(user);
    }

    private void loadMore() {
        new Thread() {
            public void run() {
                // The offset is the number of messages already in the list, and 30 more are
                // requested; the answer lands in callback_load_more.
                long c = messages.size();
                Session s = KApplication.getSession(group_id);
                s.getMessagesHistory(message_uid, chat_id, c, 30, null, null, callback_load_more, getActivity());
            }
        }.start();
    }

    // chats are addressed by peer ids shifted by 2000000000
    private long getPeerId() {
        long peer_id = message_uid != 0 ? message_uid : 2000000000L + chat_id;
        return peer_id;
    }

    /**
     * Request code 0: the selected audio ids come back comma-separated in the "audios" extra.
     */
    private void showAudioActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), AudioActivity2.class);
        intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("com.zaltatro.app.select_audio", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Request 12 returns a poll, which is attached as "poll{owner}_{id}".
     */
    private void showCreatePollActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PollCreateActivity.class);
        intent.putExtra("save", true);
        startActivityForResult(intent, 12);
    }

    /**
     * Request 10 returns a document, which is attached as "doc{owner}_{id}".
     */
    private void showDocsActivity() {
        Intent intent = new Intent(getActivity(), DocsActivity2.class);
        intent.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("select", true);
        startActivityForResult(intent, 10);
    }

    /**
     * Request 1501 returns latitude and longitude strings for updateLocation.
     */
    private void showGoogleMapsActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), GoogleMapsActivity.class);
        startActivityForResult(intent, 1501);
    }

    /**
     * Video search returns through request 6 and audio search through request 4, and each is
     * handled together with its own-list picker.
     */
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

    /**
     * Opened for a video picked from the gallery. Request 5 returns its uri, name and description
     * for VideoUploader.
     */
    private void showVideoUploadActivity(final Uri data) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), VideoUploadActivity.class);
        intent.putExtra("com.zaltatro.app.is_private",true);

        intent.setData(data);
        startActivityForResult(intent, 5);
    }

    /**
     * Read on each call and false by default; onCreateView uses it to make Enter and the IME send
     * action send the message.
     */
    public static boolean sendOnEnterEnabled() {
        boolean res = PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getBoolean("key_send_on_enter", false);
        return res;
    }

    public static boolean isInstantRead() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getBoolean("instant_read", false);
    }

    /**
     * Defaults to true; the scroll_to_unread field is initialised from it.
     */
    public static boolean isScrollToUnread() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getBoolean("key_messages_scroll_to_unread", true);
    }

    /**
     * Samsung devices on API 21 and 22 get the date picker wrapped in a Holo light dialog theme in
     * showMessageDatePicker.
     */
    public static boolean isBrokenSamsungDevice() {
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 22)
                return true;
        }
        return false;
    }

    /**
     * Defaults to true. When false, the send button stays visible and recording moves into the
     * attachment menu.
     */
    public static boolean isVoiceButtonEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current)
                .getBoolean("voice_button", true);
    }

    /**
     * Cuts the text into pieces of at most 4096 chars, so 9000 chars give 4096, 4096 and 808.
     * Empty text gives an empty list, which sendClicked turns into one empty message carrying the
     * attachments.
     */
    public static ArrayList split(String message) {
        final int chunkSize = 4096;
        ArrayList parts = new ArrayList(1);
        for (int i = 0; i < message.length(); i += chunkSize) {
            parts.add(message.substring(i, Math.min(message.length(), i + chunkSize)));
        }
        return parts;
    }

    /**
     * For callbacks that may run off the UI thread; it does nothing once the fragment is detached.
     */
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

    /**
     * Also used as a reset when nothing is recording: with rec null it only hides the recorder.
     */
    public final void cancelVoice() {
        if (rec != null) {
            if (rec.isRecord) {
                rec.stop(getActivity());
            }

            rec.releasePlayer();
        }
        showVoiceRecorder(false);
        rec = null;
    }

    /**
     * A long press on the attach button skips the menu and opens the internal gallery.
     */
    public final boolean attachLongClick(View view) {
        PhotoChooser.chooseFromInternalGallery(getActivity(), this);
        reportMessageAttachment("photo_gallery_longclick");
        return true;
    }

    /**
     * Collects authors, authors of forwarded messages and action targets, splits them into users
     * and groups by User.isVirtualUser, and lets the sets remove duplicates. The ids then go to
     * KApplication.getMissingUsers and getMissingGroups. Action targets go to users without the
     * virtual check, and every m.attachments must be non-null.
     */
    public static void getMissingUsers(final ArrayList<Message> messages) {
        HashSet<Long> missing_users = new HashSet<Long>();
        HashSet<Long> missing_groups = new HashSet<Long>();
        for (Message m : messages) {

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
        // Dialogs are keyed by the negated user id and chats by the chat id, so user 42 gives -42
        // and chat 7 gives 7. The queue gets only a weak reference to the activity, and its
        // session follows group_id.
        queue = MessageSendQueueManager.getQueue(message_uid != 0 ? -message_uid : chat_id, group_id);
        queue.activity = new WeakReference<Activity>(getActivity());
        queue.session = KApplication.getSession(group_id);
    }

    public static void onlineWarning(Activity a) {
    }

    /**
     * Appends each voice transcript to the text, with a blank line in between when text is already
     * present: "hi" plus the transcript "ok" gives "hi\n\nok", and empty text gives just "ok".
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

    /**
     * Needs the input attached to a window and is skipped in fullscreen mode. The popup is created
     * once and reused; on tablet UI it takes the input's width, and it is shown 130 dp up from its
     * drop-down position.
     */
    private void showStickerHints(int[] ids) {
        if (et_new_message.getWindowToken() == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean fullscreen = prefs.getBoolean("key_fullscreen", false);
        if (fullscreen)
            return;

        if (stickerHintsWindow == null) {
            createStickerHintsPopup();
        }
        if (!stickerHintsWindow.isShowing()) {
            if (KApplication.isTabletUi)
                stickerHintsWindow.setWidth(et_new_message.getWidth());
            stickerHintsWindow.showAsDropDown(et_new_message, 0, - Helper.getDIP(130));
        }

        // New ids replace the old ones even while the popup is already showing.
        stickerHintsAdapter.ids = ids;
        stickerHintsAdapter.notifyDataSetChanged();
    }

    /**
     * Smile spans are built for the inserted text only, which goes in at the cursor end rather
     * than being appended.
     */
    public void addSmile(String smile) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(smile);
        SmileHelper.insertSmiles(getActivity(), smile, ssb,false);
        et_new_message.getText().insert(et_new_message.getSelectionEnd(), ssb);
    }

    public static void setOffline() {
        // Runs only when the online setting is "1". Each call cancels whatever the main handler
        // still has pending and schedules a new request 600 ms later, so calls in quick succession
        // send a single setOffline, made on a new thread.
        if (!KApplication.online.getValue().equals("1")) return;

        if (KApplication.session == null) return;
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(() -> new Thread(() -> KApplication.session.setOffline(null, null)).start(), 600);

    }

    /**
     * A location-type payload attaches the position instead of sending anything; any other press
     * sends the label with the payload. A one-time keyboard is dropped after the press either way.
     */
    public final void actionBotButton(BotButton button) {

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

    /**
     * Typing status goes out only for the personal account and at most every 15 seconds. Because
     * last_activity starts at 0, the first keystroke sends; one 10 s later does not, and one at 16
     * s does. The request runs on a new thread, addressed by user or by chat.
     */
    private void setMessageActivity() {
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


    /**
     * Toggles the id in the selection, redraws the rows so they show their selected state, and
     * updates the forward bar.
     */
    final void selectMessage(long mid) {
        if (selectedMessages.contains(mid)) {
            selectedMessages.remove((Long) mid);
        } else {
            selectedMessages.add((Long) mid);
        }

        thread_list_adapter.notifyDataSetChanged();

        checkForwardMessages();
    }

    /**
     * Spam reports need a non-empty selection of incoming messages only. Any selected own message,
     * or any failed lookup including a missing message, makes the result false.
     */
    public final boolean canReportSpam() {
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

    /**
     * Deleting for everyone is never offered in the dialog with oneself. In a chat, incoming
     * messages are skipped over; in a dialog, a single incoming message makes the result false, as
     * do an empty selection or a failed lookup.
     */
    public final boolean canDeleteForAll() {
        if (message_uid == account_id) {
            return false;
        }

        boolean can_report = !selectedMessages.isEmpty();
        for (Object selected : selectedMessages) {
            Long selected_message = (Long) selected;
            Message m = null;
            try {
                m = KApplication.db.fetchMessage(account_id, selected_message, group_id);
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
     * A background stored for this peer wins; otherwise the global background applies when its
     * preference is on. The per-peer image is loaded under the peer id string and the global one
     * under null, and the view is left as it was when no bitmap loads.
     */
    public final void checkChatBackground() {
        try {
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

    /**
     * After the per-peer image is removed, checkChatBackground may put the global background back.
     */
    public final void clearBackground() {
        long target_id = message_uid == 0 ? chat_id : message_uid;
        MessageThreadBgHelper.clear(target_id);
        if (image_background != null) {
            image_background.setImageDrawable(null);
            image_background.setVisibility(View.VISIBLE);
        }
        checkChatBackground();
    }

    /**
     * Clears the input, the saved draft and all three composer lists. The lists are replaced with
     * new ones, so lists already handed to the queue keep their contents.
     */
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
        // Before scoped storage, a missing write permission is requested with code 3 and the
        // method returns without downloading.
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
        for (Attachment a : msg.attachments) {
            Photo p = a.photo;
            if (p != null) photos.add(p);
        }
        return photos;
    }

    public void clearSelectedMessages() {
        // Both checks run, so whichever mode was active ends. The delete check runs last and hides
        // the shared bar.
        selectedMessages.clear();
        checkForwardMessages();
        checkDeleteMessages();
    }

    /**
     * Shares the forward bar with checkForwardMessages and labels its button with the delete text
     * and count; two selected messages give "(2)". Unlike that method, it does not toggle the
     * compose row.
     */
    public final void checkDeleteMessages() {
        if (getView() == null) return;
        selected_mode_for_delete = !selectedMessages.isEmpty();
        View container = getView().findViewById(R.id.ll_forward_region);
        container.setVisibility(selected_mode_for_delete ? View.VISIBLE : View.GONE);
        TextView btn_forward = (TextView) getView().findViewById(R.id.btn_forward);
        btn_forward.setText(selected_mode_for_delete ? getText(R.string.delete) + "(" + selectedMessages.size() + ")" : getText(R.string.delete));
    }

    public final void downloadChatMembers() {
        // Runs once per displayed thread. The flag is set before the request starts, so a failed
        // request is not repeated until displayThread resets it.
        if (members_downloaded) return;
        members_downloaded = true;
        new Thread() {
            @Override
            public void run() {
                // The returned users (except the account itself) and the returned groups are
                // stored, and the chat's member list is replaced by their ids, with group ids
                // negated, so group 5 becomes -5.
                Callback callback = new Callback(getActivity()) {
                    public void ready(Object obj) {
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

    /**
     * Marks only incoming messages in the current list, in memory; setAsRead writes the database
     * itself.
     */
    public final void displayAsRead(ArrayList<Long> mids) {
        ArrayList<Message> msgs = messages;
        for (Message msg : msgs) {
            if (!msg.is_out && mids.contains(msg.mid)) {
                msg.read_state = true;
            }
        }
        thread_list_adapter.notifyDataSetChanged();
    }

    /**
     * Restores the saved draft for the peer (the user id, or the chat id for chats), puts the
     * cursor at its end and redraws smiles in it. Without a draft the input is cleared.
     */
    public final void displayDraft() {
        long target_id = message_uid == 0 ? chat_id : message_uid;
        String draft = TempMessages.take(target_id);
        if (Helper.isNotEmpty(draft)) {
            et_new_message.setText(draft);
            et_new_message.setSelection(draft.length());
            Editable text = et_new_message.getText();
            SmileHelper.insertSmiles(getActivity(), text.toString(), text, false);
        } else {
            et_new_message.getEditableText().clear();
        }
    }

    /**
     * Shows last-seen text only when the user is offline and last_seen is known. online_mobile
     * must be non-null in that case.
     */
    public final void displayLastSeen() {
        if (typingTextView == null) return;
        if (user == null) {
            typingTextView.setVisibility(View.GONE);
            return;
        }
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

    /**
     * Switches this fragment to another peer without recreating it. The ids and thread_id are set
     * first because the draft, user, queue and requests depend on them. Then the send queue is
     * swapped, the bot keyboard reset, history reloaded, and chat info or bot buttons fetched
     * according to the peer type. A running recording is cancelled.
     */
    public void displayThread(long message_uid, long chat_id) {
        this.message_uid = message_uid;
        this.chat_id = chat_id;
        thread_id = ThreadIdHelper.makeThreadId(this.chat_id, this.message_uid);
        members_downloaded = false;
        displayDraft();
        user = KApplication.db.fetchUserFull(this.message_uid);
        requeryOnUiThread(null, true);
        displayLastSeen();
        initQueue();
        resetBotKeyboard();
        refreshInThread(0);
        if (this.message_uid != 0)
            refreshOnlineStatusInThread();
        if (this.chat_id > 0) {
            refreshConversation();
        } else {
            pinned_container.setVisibility(View.GONE);
            if (this.message_uid < 0)
                getBotButtons();
        }
        cancelVoice();
    }

    /**
     * Flips the per-thread notification setting and shows a toast with the new state.
     */
    public final void disableNotifications() {
        long target_id = this.message_uid;
        boolean is_saved = ChatNotificationsHelper.isDisabledChat(getActivity(), target_id, chat_id);
        ChatNotificationsHelper.setDisabledChat(getActivity(), target_id, chat_id, !is_saved);
        String msg = getString(!is_saved ? R.string.toast_disabled_notification_this_chat : R.string.toast_enabled_notification_this_chat);
        displayToast(msg);
    }

    /**
     * Walks from the newest message toward older ones in either layout, skipping own messages and
     * stopping at the first incoming one already read; ids above max_mid are left out. Newest
     * first, with incoming 105 unread, own 104, incoming 103 unread and incoming 102 read, max_mid
     * 104 gives [103].
     */
    public final ArrayList<Long> getUnreadIncomingMessages(long max_mid) {
        ArrayList<Long> ids = new ArrayList<Long>();
        int start = reverse_sort_order ? messages.size() - 1 : 0;
        for (int i = start; reverse_sort_order ? i >= 0 : i < messages.size(); i += reverse_sort_order ? -1 : 1) {
            Message msg = messages.get(i);
            if (msg.is_out) continue;
            if (msg.read_state) break;
            if (msg.mid <= max_mid)
                ids.add(msg.mid);
        }
        return ids;
    }

    /**
     * Newest own message in either layout, or 0 when there is none; live-typing updates edit that
     * message.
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
            String s = uri.getLastPathSegment();
            // The result keeps the dot, e.g. "file.png" gives ".png". Without a dot in the last
            // path segment the content type is used. A null uri or no extension found either way
            // throws, and the fallback "gif" is returned.
            if (s.lastIndexOf(".") < 0) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getActivity().getContentResolver().getType(uri));
                if (ext != null) return "." + ext;
            }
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
                // Uses the main session whatever group_id is; the keyboard arrives in
                // buttonCallback.
                KApplication.session.getBotButtons(message_uid,
                        buttonCallback, getActivity());
            }
        }.start();
    }

    /**
     * Edits through a dialog. On save, empty text is ignored; otherwise the database gets the new
     * text first and the list redraws. The server edit then runs on a worker thread with the
     * message's current attachments as strings, and a failure reaches editCallback, which reloads
     * the thread.
     */
    public final void editMessage(final long message_id, final String text, final Message message) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_friend, null);
        final EditText et_message = (EditText) view.findViewById(R.id.et_message);
        et_message.setText(text);
        et_message.setSelection(text.length());
        et_message.requestFocus();
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(view).
                setPositiveButton(R.string.label_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final String text = et_message.getText().toString();
                        if (TextUtils.isEmpty(text)) return;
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
        // The full editor is offered only in the personal account.
        if (group_id == 0)
            b.setNegativeButton(R.string.label_additional_parameters,
                (dialogInterface, i) -> openMessageEditor(this, message,
                    et_message, dialogInterface, i));
        Dialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(true);
        // The soft keyboard opens together with the dialog.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    /**
     * Pinning happens only after the user confirms, and pinMessage then refreshes the
     * conversation.
     */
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

    /**
     * Hides items that do not fit the thread: chat-only items in dialogs, close when read marking
     * is off, background without bubbles, and several items for group accounts. The notification
     * item takes its title from the current setting. Voice speed needs API 23 and is checked when
     * the speed is not 1.0.
     */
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

        if (group_id != 0) {
            menu.findItem(R.id.new_message).setVisible(false);
            menu.findItem(R.id.search_by_user).setVisible(false);
            menu.findItem(R.id.attachments).setVisible(false);
            menu.findItem(R.id.set_background).setVisible(false);
            menu.findItem(R.id.disable_notifications).setVisible(false);
        }

        long target_id = this.message_uid;
        boolean is_saved = ChatNotificationsHelper.isDisabledChat(getActivity(), target_id, chat_id);
        int title = is_saved ? R.string.label_enable_notification_this_chat : R.string.label_disable_notification_this_chat;
        menu.findItem(R.id.disable_notifications).setTitle(title);

        MenuItem mi = menu.findItem(R.id.voice_speed);
        if (Build.VERSION.SDK_INT < 23)
            mi.setVisible(false);
        else {
            mi.setCheckable(true);
            mi.setChecked(AttachmentsHelper.getVoiceSpeed() != 1.0f);
        }
    }

    /**
     * Local rows go first and the list redraws at once. The server call gets a copy of the ids,
     * because clearSelectedMessages empties the selection right after the thread starts.
     */
    public final void deleteSelectedMessages(final boolean delete_for_all,
                                        final boolean report_spam) {
        for (Long mid : selectedMessages) {
            KApplication.db.deleteMessage(mid, account_id, group_id);
        }
        requeryOnUiThread();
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
                session.deleteMessage(message_ids, delete_for_all ? 1 : 0, report_spam,
                        callback, getActivity());
            }
        }.start();
        clearSelectedMessages();
    }

    /**
     * Takes this account out of every reaction on the message and lowers the count of each
     * reaction it was in; unknown messages are ignored.
     */
    public final void decrementReaction(long message_id) {
        synchronized (reactions) {
            ArrayList<Message.Reaction> list = reactions.get(message_id);
            if (list != null) {
                for (Message.Reaction reaction : list) {
                    if (reaction.users.remove(Long.valueOf(account_id)))
                        reaction.count--;
                }
            }
        }
    }

    /**
     * Built once, on first use; listener and activity are held weakly and the list starts empty.
     */
    public final void createMentionHintsPopup() {
        mentionHintsView = getActivity().getLayoutInflater().inflate(R.layout.mentions_list, null);
        ListView mentionsList = (ListView) mentionHintsView.findViewById(R.id.lv_mentions_list);
        mentionsList.setVerticalFadingEdgeEnabled(false);
        mentionHintsAdapter = new MentionsAdapter(new WeakReference<>(mentionHintListener),
                new WeakReference<>(getActivity()), new ArrayList<>());
        mentionsList.setAdapter(mentionHintsAdapter);
        // The window is not focusable, so typing stays in the message field.
        mentionHintsWindow = new PopupWindow(mentionHintsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }

    public final void hideMentionHints() {
        mentionReplaceStr = null;
        if (mentionHintsWindow != null && mentionHintsWindow.isShowing()) {
            mentionHintsWindow.dismiss();
        }
    }

    /**
     * Expects lower-case text. With text after the @, it returns members whose first name, last
     * name, domain or group name contains that text. A bare "@" starts the member download and
     * returns all stored members plus an entry named "all" with domain "all". Returns null when
     * the text does not end in a mention.
     */
    public final ArrayList<ChatMember> getChatMentionHints(String mentionText) {
        // The \B before @ requires that no word character precedes the @, and $ ties the match to
        // the end. "hi @iv" matches "@iv" and filters by "iv", while "mail@iv" has a word boundary
        // before @ and gives no match.
        Matcher matcher = LAST_MENTION_PATTERN.matcher(mentionText);
        boolean found = matcher.find();
        if (found) {
            mentionReplaceStr = matcher.group();
            Log.d("MENTION", mentionReplaceStr);
            long time = System.nanoTime();
            ArrayList<ChatMember> mentionUsers = KApplication.db.fetchChatFullMembers(chat_id);
            Helper.reportDbReadDuration(time, "mtf_fetchChatFullMembers", null);
            ArrayList<ChatMember> filteredMembers = new ArrayList<ChatMember>();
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
                downloadChatMembers();
                User everyone = new User();
                everyone.first_name = getString(R.string.all);
                everyone.last_name = "";
                everyone.domain = "all";
                ChatMember m = new ChatMember(everyone);
                mentionUsers.add(m);
                return mentionUsers;
            }
        }
        return null;
    }

    /**
     * Only chats show mention hints, and never on phones in landscape; any error is reported and
     * swallowed.
     */
    public final void checkMentionHints(String messageText) {
        try {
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
        if (view_bot_buttons != null && is_bot_keyboard_shown) {
            view_bot_buttons.setVisibility(View.GONE);
            is_bot_keyboard_shown = false;
            botKeyboardButton.setImageResource(
                    BotKeyboardHelper.getImageBotKeyboard(is_bot_keyboard_shown));
        }
    }

    public final void hidePinned() {
        // Hiding is remembered per thread and pinned message id, and showSubmenu checks the same
        // pair.
        HiddenPinnedMessages.hide(thread_id, pinned_message_id);
        pinned_container.setVisibility(View.GONE);
    }

    /**
     * Returns true when the payload was handled locally; only a location button is handled this
     * way, by attaching the position.
     */
    public final boolean checkPayload(final String payload) {
        if (payload != null && !payload.isEmpty()) {
            String buttonType = BotButton.parseButtonTypeFromPayload(payload);
            if ("location".equals(buttonType)) {
                attachGeo();
                return true;
            }
        }
        return false;
    }

    /**
     * One reaction per account: the old one is removed first, then the chosen one is counted. If a
     * message has reaction 3 at count 5 including this account, choosing 7 leaves 3 at 4 and puts
     * 7 with count 1 at the front. A message with no list gets a new one. decrementReaction locks
     * the same map again, which Java's reentrant monitors allow.
     */
    public final void incrementReaction(Message message, int reaction_id) {
        synchronized (reactions) {
            decrementReaction(message.mid);
            ArrayList<Message.Reaction> list = reactions.get(message.mid);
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
            reactions.put(message.mid,
                    new ArrayList<>(Collections.singletonList(new Message.Reaction(reaction_id, 1, Long.valueOf(account_id)))));
        }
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
        if (replace_length > 1) {
            int text_length = et_new_message.getText().length();
            et_new_message.getText().delete(text_length - replace_length + 1, text_length);
        }
        et_new_message.getText().append(mention);
    }

    /**
     * Old-to-new order is the default ("1"); a failure reading the preference gives false.
     */
    public boolean isReverseOrder() {
        try {
            return PrefsCache.getPrefs().getString("key_messages_reverse_2", "1").equals("1");
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Defaults to true. When false, the recorder's send button reads done and the voice waits in
     * the composer.
     */
    public final boolean isVoiceAutoSend() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getBoolean("voice_auto_send", true);
    }

    /**
     * Asks first, then removes the account from the chat on a worker thread and shows a toast when
     * the server returns 1.
     */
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

    /**
     * Long.MAX_VALUE puts no upper bound on the ids. The widget is refreshed only when something
     * was marked.
     */
    public void markAllAsRead() {
        if (!read)
            return;
        ArrayList unread = getUnreadIncomingMessages(Long.MAX_VALUE);
        if (!unread.isEmpty()) {
            setAsRead(unread);
            KateWidgetMessages.displayNewData(KApplication.current);
        }
    }

    public final void markAsImportant(final long message_id, final Boolean important, final int position) {
        new MessageThreadFragment$ImportantToggle(this, message_id, important, position).start();
    }

    /**
     * These four field callbacks are constructed before the fragment is attached, when
     * getActivity() is still null, so they receive the activity here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        callback_messages.setActivity(activity);
        callback_load_more.setActivity(activity);
        callbackLastActivity.setActivity(activity);
        editCallback.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (KApplication.session == null)
            return;

        attachments.clear();
        attachments_objects.clear();
        forward_messages.clear();

        Bundle b = getArguments();
        chat_id = b.getLong("com.zaltatro.app.chat_id", 0);
        message_uid = b.getLong("com.zaltatro.app.message_uid", 0);
        // initQueue runs before account_id is read; it needs only the peer ids and group_id.
        Helper.setOpenChatId(message_uid);
        thread_id = ThreadIdHelper.makeThreadId(chat_id, message_uid);
        group_id = b.getLong("group_id", 0);
        initQueue();
        account_id = Long.parseLong(KApplication.session.getMid());
        int unread_count = b.getInt("unread_count", 0);

        // Network fetches run only on first creation, not after a restore, and history only when
        // MessageRefreshDates says the thread is due. unread_count sizes the first page in
        // refresh.
        if (savedInstanceState == null) {
            if (MessageRefreshDates.shouldRefresh(thread_id))
                refreshInThread(unread_count);
            if (message_uid != 0)
                refreshOnlineStatusInThread();
            if (chat_id > 0)
                refreshConversation();
            else if (message_uid < 0) // bot
                getBotButtons();

        }
        if (group_id == 0) {
            StickerHints.initIfRequired(account_id, getActivity());
        }
        // The proximity sensor is prepared only when voice over the speakerphone is enabled.
        if (AttachmentsHelper.voiceOverSpeakerphoneEnabled()) {
            mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        instant_read = isInstantRead();
    }

    /**
     * Inflates the screen and wires the input, list, buttons and watchers. Everything after
     * inflation sits in one try, so a failure leaves the rest unwired but still returns the view;
     * an OutOfMemoryError also clears image memory and finishes the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_thread_list, container, false);
        try {
            et_new_message = v.findViewById(R.id.et_new_message);
            // The layout's input must be a GifEditText. It is given this fragment here, and
            // onDestroy detaches it again.
            GifEditText t = (GifEditText) et_new_message;
            t.setBaseFragment(this);
            et_new_message.setOnFocusChangeListener(onFocusChangeListener);

            if (BaseActivity.Theme == R.style.KateTransparent)
                et_new_message.setBackgroundResource(R.drawable.d_empty);

            // With send-on-enter, Enter and the IME send action both send, and the input type has
            // no multi-line flag.
            if (sendOnEnterEnabled()) {
                et_new_message.setOnKeyListener(onKeyListener);
                et_new_message.setImeOptions(EditorInfo.IME_ACTION_SEND);
                et_new_message.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                et_new_message.setOnEditorActionListener(onEditorActionListener);
            }

            read = !closeUnreadEnabled();

            typingTextView = v.findViewById(R.id.typing);

            lv_message_thread = v.findViewById(R.id.lv_message_thread);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
            showBubbles = prefs.getBoolean("key_messages_in_bubbles_2", true);
            // Bubbles bring the themed background, no dividers, and the optional chat background
            // image.
            if (showBubbles) {
                v.findViewById(R.id.root_message_thread).setBackgroundResource(getBgByTheme());
                lv_message_thread.setDividerHeight(0);
                image_background = v.findViewById(R.id.image_background);
                checkChatBackground();
            }

            user = KApplication.db.fetchUserFull(message_uid);
            reverse_sort_order = isReverseOrder();
            // Old-to-new lists stack from the bottom and follow new rows while the list is
            // scrolled to the end.
            if (reverse_sort_order) {
                lv_message_thread.setStackFromBottom(true);
                lv_message_thread.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            }
            lv_message_thread.setOnItemClickListener(listener);
            lv_message_thread.setOnScrollListener(scrollListener);
            boolean longReply = PrefsCache.getPrefs().getBoolean("longclick_reply", false);
            if (longReply) {
                // The long-click reply reads the message id as an int under the tv_ph_tag_name tag
                // and shows a one-time hint.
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
            // With the voice button off, the send button stays visible.
            if (!isVoiceButtonEnabled()) {
                voiceButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
            pinned_container = v.findViewById(R.id.pinned_container);
            displayDraft();

            // Every edit marks the thread read before the change. After it, typing status is sent
            // for non-empty text, the sticker and mention hints and the voice and bot buttons are
            // refreshed, and rtt gets the text.
            et_new_message.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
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

            // showMessages needs lv_message_thread, which was set above, because it attaches the
            // adapter to it.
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
                    // The bar's button serves three modes: reply turns the selection into
                    // forward_messages with a placeholder attachment, plain selection forwards to
                    // another peer, and delete mode asks for confirmation.
                    if (selected_mode_for_reply) {
                        // A copy is taken because clearSelectedMessages empties the selection a
                        // few steps later.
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
            // Read here, so live typing follows the preference each time the view is created.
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
            if (e instanceof OutOfMemoryError) {
                KApplication.getImageLoader().clearMemoryCache();
                getActivity().finish();
            }
        }

        return v;
    }

    /**
     * Content from the keyboard. JPEG goes through the photo options screen; anything else is
     * uploaded as a document named by the current time in ms plus the extension, for example
     * "12345.gif".
     */
    @Override
    public void onCommitContent(Uri content) {
        String name = getExtFromUri(content);
        if (name.endsWith("jpg") || name.endsWith("jpeg")) {
            ArrayList<Uri> uris = new ArrayList<>(Collections.singletonList(content));
            editPhotoBeforeUpload(uris);
        } else {
            name = System.currentTimeMillis() + name;
            new DocUploader(getActivity(), null, content, name, 0, gifUploadCallback, null, true).upload();
            displayToast(R.string.uploading_doc);
        }
    }

    /**
     * PhotoChooser sees every result first, and the branches below then handle this fragment's own
     * request codes. The attachment badge is updated after all of them, whatever the code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            PhotoChooser.onActivityResult(getActivity(), requestCode, resultCode, data, photoChooserCallback);
            if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                clearNewMessageEditText();
            }
            if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
                refreshInThread(0);
            }
            // Audio picks from the own list (0) and from search (4) arrive comma-separated, and
            // each id becomes an attachment with the "audio" marker.
            if ((requestCode == 0 || requestCode == 4) && resultCode == Activity.RESULT_OK) {
                String ids = data.getStringExtra("audios");
                if (ids != null && !ids.isEmpty()) {
                    String[] audios = ids.split(",");
                    for (String aid: audios) {
                        attachments.add(aid);
                        attachments_objects.add("audio");
                    }
                }

                Toast.makeText(getActivity().getApplicationContext(), R.string.audio_attached, Toast.LENGTH_LONG).show();
            }
            // Videos from the own list (3) and from search (6); missing extras give 0.
            if ((requestCode == 6 || requestCode == 3) && resultCode == Activity.RESULT_OK) {
                long attached_video_id = data.getLongExtra("video_id", 0);
                long attached_video_owner_id = data.getLongExtra("owner_id", 0);

                Log.i("Kate.MessageThreadFragm", "attached_video_id=" + attached_video_id + " attached_video_owner_id=" + attached_video_owner_id);
                String attach = "video"+attached_video_owner_id+"_"+attached_video_id;

                attachments.add(attach);
                attachments_objects.add("video");

                Toast.makeText(getActivity().getApplicationContext(), R.string.video_attached, Toast.LENGTH_LONG).show();
            }
            // Request 5 uploads a gallery video with its name and description; request 15 below
            // uploads a camera recording without them.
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
                u.upload("", "", null, null, null, true, null);
                displayToast(R.string.upload_started);
            }

            if (Helper.isGoogleMapsSupported() && requestCode == 1501 && resultCode == Activity.RESULT_OK) {
                String latitude = data.getStringExtra("latitude");
                String longitude = data.getStringExtra("longitude");
                updateLocation(latitude, longitude);
            }
            // One photo is uploaded directly; several are uploaded one after another by
            // MultiUploader. Resize defaults to 2 and rotation to 0.
            if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
                ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
                int resize_option = data.getIntExtra("resize_option", 2);
                int rotate = data.getIntExtra("rotate", 0);
                if (uris.size() == 1) {
                    MessageUploader messageUploader = new MessageUploader(getActivity(), uris.get(0), resize_option, uploadCallback, rotate, null, group_id);
                    messageUploader.upload();
                } else {
                    MultiUploader multiUploader = new MultiUploader(uris, resize_option);
                    multiUploader.start();
                }
            }

            // Request 8 returns a drawing as a uri string, which is uploaded with resize option 0.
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

            // Request 14 replaces all three lists with the ones returned by AttachmentsActivity
            // without checking resultCode; a result with no data throws into the catch.
            if (requestCode == 14) {
                attachments = (ArrayList) data.getSerializableExtra("attachments");
                attachments_objects = (ArrayList) data.getSerializableExtra("attachments_objects");
                forward_messages = (ArrayList) data.getSerializableExtra("forward_messages");
            }

            UpdateAttachmentsCount();

            // Request 2004 carries the picked chat background.
            if (requestCode == 2004 && resultCode == Activity.RESULT_OK) {
                setCutomBackground(data.getData());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Adds an uploaded video as "video{account}_{vid}" after creating a local stub for it under
     * the given name.
     */
    public class MyVideoUploadCallback implements VideoUploadCallback {
        public String name;
        @Override
        public void success(long vid, String player) {
            VideoUploadActivity.createStubVideo(vid, name);

            displayToast(R.string.toast_video_saved);

            String attach = "video"+KApplication.session.getMid()+"_"+vid;
            if (getActivity() == null)
                return;
            // success may be called off the UI thread, so the lists and the count change on the
            // UI thread.
            getActivity().runOnUiThread(() -> {
                attachments.add(attach);
                attachments_objects.add("video");
                UpdateAttachmentsCount();
            });
        }

        @Override
        public void fail() {
            displayToast(R.string.toast_video_saved_error);
        }
    }

    /**
     * Popups and the bot keyboard are laid out for the old configuration, so they are closed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideStickerHints();
        hideMentionHints();
        hideBotKeyboard();
    }

    public void onBackspace() {
        SmileHelper.sendBackspace(et_new_message);
    }

    /**
     * Drops views, popups, listeners and the sensor. Handler callbacks are removed before the
     * handler is nulled, so a pending hide of the typing text cannot run afterwards.
     */
    @Override
    public void onDestroy() {
        if (thread_list_adapter != null) thread_list_adapter.destroy();
        thread_list_adapter = null;
        clearSelectedMessages();
        if (lv_message_thread != null) lv_message_thread.setAdapter(null);
        lv_message_thread = null;
        if (et_new_message != null) ((GifEditText) et_new_message).setBaseFragment(null);
        et_new_message = null;
        typingTextView = null;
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

    /**
     * Lets the activity's back handling close the bot keyboard first; returns true when it did.
     */
    public boolean onKeyDown() {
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
            // Arrays.binarySearch needs float_values sorted and finds the current speed's index
            // for the check mark; a speed outside the three gives a negative index.
            String[] values = new String[]{"1", "1.5", "2"};
            float[] float_values = new float[]{1.0f, 1.5f, 2.0f};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.voice_speed);
            float cur = AttachmentsHelper.getVoiceSpeed();
            DialogInterface.OnClickListener listener = (di, i) -> {
                thread_list_adapter.core.attachmentsHelper.setVoiceSpeed(float_values[i]);
                di.dismiss();
            };
            builder.setSingleChoiceItems(values, Arrays.binarySearch(float_values, cur), listener);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else if (id == R.id.more) {
            showSubmenu();
        }
        // Checked outside the else-if chain, so it is tested even when an earlier branch ran.
        if (id == R.id.call_user) {
            openCallPage();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the open-thread markers. Unread messages are marked read, the speakerphone is
     * restored and a recording is cancelled only when the activity is finishing; the proximity
     * listener is unregistered on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        KApplication.user_in_dialog = 0;
        KApplication.chat_in_dialog = 0;
        Helper.setOpenChatId(0);
        if (getActivity().isFinishing()) {
            markAllAsRead();
        }

        if (AttachmentsHelper.voiceOverSpeakerphoneEnabled()) {
            if (getActivity().isFinishing()) speakerphoneReset();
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
        // Marks this thread as the open one and cancels its notification.
        KApplication.user_in_dialog = message_uid;
        Helper.setOpenChatId(message_uid);
        KApplication.chat_in_dialog = chat_id;
        MessagesNotification.cancel(getActivity(),
                ThreadIdHelper.makeThreadId(chat_id,message_uid));

        // The sensor is looked up here when onCreate did not set it.
        if (AttachmentsHelper.voiceOverSpeakerphoneEnabled()) {
            if (mSensorManager == null) {
                mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
                mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            }
            mSensorManager.registerListener(proximityListener, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Returns early without a session. Otherwise the header is prepared, the list is reloaded and
     * scrolled to the bottom, and receivers for new messages, typing and bot buttons stay
     * registered until onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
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

    /**
     * Unregisters the receivers from onStart and reports errors instead of throwing. On API 28 and
     * later, a recording still running when the fragment stops without the activity finishing
     * shows a one-time hint.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            // The flag makes unregistering happen only after onStart registered them, and only
            // once.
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
        if (Build.VERSION.SDK_INT >= 28 && !getActivity().isFinishing()) {
            if (rec != null && rec.isRecord) voiceBackgroundHint();
        }
    }

    /**
     * On API 23 and later, asks the activity for microphone and camera permissions. Then, without
     * waiting for the answer, it opens the call page in WebActivity2 with the session's access
     * token and the peer id as query parameters.
     */
    public void openCallPage() {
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

    /**
     * Only the first photo of the upload result is attached, and the lists change on the UI
     * thread.
     */
    public final void photoAttachmentsUploaded(ArrayList<Photo> photos, boolean gallery) {
        if (!photos.isEmpty()) {
            final Photo photo = photos.get(0);
            final String attachment = "photo" + photo.owner_id + "_" + photo.pid;
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    attachments.add(attachment);
                    attachments_objects.add(photos.get(0));
                    UpdateAttachmentsCount();
                }
            });
        }
    }

    /**
     * Pins on a worker thread and refreshes the conversation on success.
     */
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
                showProgressBar(true);
                KApplication.session.messagesPin(getPeerId(), message.mid, cb, getActivity());
                showProgressBar(false);
            }
        };
        th.start();
    }

    /**
     * Transcribes the first voice attachment, which belongs to the account for own messages and to
     * the author otherwise: author 42 with aid -77 gives "42_77". When the server answers 1, the
     * id is queued in CoreService and MessageAdapter reloads that voice item.
     */
    public final void recogniseVoice(Message message) {
        new Thread(() -> {
            long user_id = message.is_out ? account_id : message.uid;
            long voice_id = getVoice(message).get(0).aid;
            String voice_owner_id = user_id + "_" + -voice_id;
            KApplication.getSession(group_id).recogniseAudioMessage(getPeerId(), voice_owner_id, message.cmid,
                    new AbstractCallback(getActivity()) {
                        @Override
                        public void success(JSONObject obj) {
                            if (obj.optInt("response") == 1) {
                                CoreService.audioIds.add(voice_owner_id);
                                CoreService.audioIdsCounts.add(0);
                                MessageAdapter.retryVoiceLoad(voice_id);
                            }
                        }
                    }, getActivity());
        }).start();
    }

    /**
     * Requests the newest page, with no offset.
     */
    public final void refresh(int item_count) {
        showProgressBar(true);
        int count=20;
        // Without scroll-to-unread the page is 20 messages. With it, an item_count above 20 adds
        // 10, capped at 200: 50 gives 60, 5 gives 20 and 300 gives 200.
        if(scroll_to_unread) {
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
                // Chats are addressed by chat_id + 2000000000, as in getPeerId.
                KApplication.session.getConversationsById(chat_id + 2000000000, callbackConversation, getActivity());
            }
        }.start();
    }

    /**
     * state is set to 1 on the calling thread before the worker starts, so the scroll loader and
     * requeryOnUiThread do not start another load meanwhile.
     */
    public final void refreshInThread(final int unread_count) {
        state = 1;
        new Thread() {
            @Override
            public void run() {
                MessageThreadFragment.this.refresh(unread_count);
            }
        }.start();
    }

    /**
     * Skips virtual users, and any user fetched within the last five minutes by this class or by
     * MessagesFragment, whose map is read under its own lock.
     */
    public final void refreshOnlineStatusInThread() {
        // virtual users are not refreshed
        if (User.isVirtualUser(message_uid)) return;
        Long t = (Long) refresh_time.get(message_uid);
        long time = System.currentTimeMillis();
        if (t != null && t > time - 5 * 60 * 1000) {
            return;
        }
        synchronized (MessagesFragment.refresh_time) {
            t = (Long) MessagesFragment.refresh_time.get(message_uid);
        }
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

    /**
     * Called on the reactionPerformer worker thread.
     */
    public final void removeReaction(final Message message) {
        showProgressBar(true);
        // MessageThreadFragment$RemoveReactionCallback takes this account's reaction off locally and redraws the list.
        KApplication.getSession(group_id).messagesDeleteReaction(getPeerId(), message.cmid,
                new MessageThreadFragment$RemoveReactionCallback(this, getActivity(), message), getActivity());
        showProgressBar(false);
    }

    /**
     * Only one reply at a time: old forwards and every forward placeholder are removed, then the
     * id goes in negated. Replying to 55 leaves forward_messages as [-55] and one
     * "forward_messages1" entry.
     */
    public final void reply(long mid) {
        forward_messages.clear();
        int idx;
        // Removing from both lists at the same index relies on attachments and attachments_objects
        // staying index-aligned; the loop removes any number of placeholders.
        while ((idx = attachments_objects.indexOf("forward_messages")) >= 0) {
            attachments.remove(idx);
            attachments_objects.remove(idx);
        }
        forward_messages.add(-mid);
        attachments.add("forward_messages" + forward_messages.size());
        attachments_objects.add("forward_messages");
        UpdateAttachmentsCount();
        showKeyboard();
    }

    /**
     * Runs on the UI thread and needs botKeyboardButton; the UiThread variant also empties the
     * buttons and tolerates missing views.
     */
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
                if(botKeyboardButton!=null) botKeyboardButton.setVisibility(View.GONE);
                if(view_bot_buttons!=null) view_bot_buttons.removeAllViews();
            }
        });
    }

    /**
     * Rereads the thread from the database on a new thread and applies it on the UI thread. When
     * the database is empty and item_count is positive, a server refresh starts unless one is
     * running; otherwise ShowMessages takes over. A detached fragment drops the result.
     */
    public final void requeryOnUiThread(final Integer item_count, final boolean scroll_to_bottom) {
        Thread th = new Thread(() -> {
            ArrayList<Message> from_db = getMessagesFromDb(message_uid, chat_id, account_id, reverse_sort_order, group_id);
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Taken on the UI thread: a second requery must not swap the list while the
                    // first one is adding the queued messages to it.
                    messages = from_db;
                    thread_list_adapter.notifyDataSetChanged();
                    if (messages.size() == 0 && item_count != null && item_count > 0) {
                        // state 1: a refresh is already running
                        if (state != 1) refreshInThread(item_count);
                    } else {
                        // MessageThreadFragment$ShowMessages adds the send queue, shows the list and scrolls.
                        new MessageThreadFragment$ShowMessages(MessageThreadFragment.this, item_count, scroll_to_bottom).run();
                    }
                }
            });
        });
        th.start();
    }

    /**
     * Live typing: once three characters are typed, the text is queued as a message and
     * is_editting is set. Later edits post at most one update per 3 seconds, which edits the
     * newest own message with the current text. Typing "hel" sends "hel", and what is typed after
     * that goes out as edits.
     */
    public final void rtt(Editable ss) {
        if (rtt) {
            // sheduled stays true until the posted update runs, so typing during the 3-second
            // delay does not stack more updates.
            if (is_editting && !sheduled) {
                sheduled = true;
                if (edit_handler == null) edit_handler = new Handler();
                edit_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sheduled = false;
                        MessageThreadFragment.this.updateMessageText();
                    }
                }, 3000);
            }
            if (!is_editting && ss.length() >= 3) {
                String text = ss.toString();
                queue.add(text, message_uid, chat_id, attachments, attachments_objects, null, group_id, forward_messages, null);
                requeryOnUiThread();
                is_editting = true;
            }
        }
    }

    /**
     * Keyed by the user id, or by the chat id for chats, matching displayDraft; empty text removes
     * the draft.
     */
    public void saveDraft() {
        if (et_new_message == null || et_new_message.getText() == null) return;
        String message = et_new_message.getText().toString();
        long user_id = message_uid;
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

    /**
     * Toggles the id in delete mode and refreshes the delete bar.
     */
    public final void selectMessageForDelete(long mid) {
        if (selectedMessages.contains(mid)) selectedMessages.remove(Long.valueOf(mid));
        else selectedMessages.add(mid);
        thread_list_adapter.notifyDataSetChanged();
        checkDeleteMessages();
    }

    /**
     * By position, url is the text to send, type the payload, message_id the keyboard author, uri
     * a link and cmid the message for callback buttons. In chats a negative author gets its full
     * mention prefixed. A link opens and sends nothing, a callback button sends an event on a
     * worker thread, and anything else is queued as text with the payload for group 0.
     */
    public void sendBotCommand(String url, String type, Long message_id, String uri, BotButton button, long cmid) {
        String msgText = url;
        if (chat_id > 0) {
            if (message_id != null && message_id < 0) {
                msgText = KApplication.db.getFullMentionForBot(message_id) + " " + url;
            }
        }
        if (!TextUtils.isEmpty(uri)) {
            Helper.openUrl(uri, getActivity());
            return;
        }
        if (button.action_type.equals("callback")) {
            showProgressBar(true);
            new Thread(() -> sendBotButtonEvent(this, cmid, button)).start();
            return;
        }
        queue.add(msgText, message_uid, chat_id, null, null, null, 0, null, type);
        requeryOnUiThread();
    }

    /**
     * In rtt mode with text already sent, only a final edit goes out. Otherwise the text is split
     * into 4096-char parts, and each part is queued with the same attachment and forward lists.
     * The composer is cleared after that.
     */
    public final void sendClicked() {
        if(!is_editting || !rtt) {
            ArrayList<String> parts = split(et_new_message.getText().toString());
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

    /**
     * A pending reply (first forward id negative) goes out with the sticker together with the
     * other composer attachments, and the lists are then reset. Without a reply the sticker goes
     * alone and the composer keeps its attachments.
     */
    public void sendSticker(Integer sticker_id) {
        boolean draft = false;
        if (forward_messages != null && !forward_messages.isEmpty() && forward_messages.get(0) < 0) {
            draft = true;
        }
        ArrayList<String> p_attachments = draft ? attachments : null;
        ArrayList<Object> p_attach_objects = draft ? attachments_objects : null;
        ArrayList<Long> p_forward = draft ? forward_messages : null;
        queue.add("",
                message_uid, chat_id, p_attachments, p_attach_objects, sticker_id, group_id, p_forward, null);
        if (draft) {
            attachments = new ArrayList<String>();
            attachments_objects = new ArrayList<Object>();
            forward_messages = new ArrayList<Long>();
            UpdateAttachmentsCount();
        }
        requeryOnUiThread();
    }

    /**
     * Stops and releases the recorder. Only a successful stop uploads the file as an audio message
     * to voiceUploadCallback, and the recorder is hidden and dropped either way.
     */
    public final void sendVoice() {
        if (rec == null) {
            return;
        }
        boolean res = rec.stop(getActivity());
        rec.releasePlayer();
        if (res) {
            File file;
            file = new File(rec.filepath);
            DocUploader up = new DocUploader(getActivity(), file, null, null, 0, voiceUploadCallback, "audio_message", true);
            up.upload();
        }
        showVoiceRecorder(false);
        rec = null;
    }

	/**
	 * The string is parsed as the highest message id to mark; nothing happens when no unread
	 * incoming message is at or below it.
	 */
	public void setAsRead(String peer){
		long mid=Long.parseLong(peer);

		ArrayList<Long> ids=getUnreadIncomingMessages(mid);
		if (ids.isEmpty()) return;
		setAsRead(ids);
	}
	/**
	 * The local database and the UI are marked read before the server request, so the message
	 * shows as read even while the throttle delays the request. Collections.max throws on an empty
	 * list, so ids must hold at least one id; the String overload returns early when the list is
	 * empty.
	 */
	public final void setAsRead(final ArrayList<Long> ids){
		KApplication.db.setMessageReadState(ids, true, account_id, group_id);
		displayAsRead(ids);
		Thread marker=new Thread(){
			@Override
			public void run() {
				if (KApplication.session == null) return;
				// send at most one mark-as-read request per 0.5 s
				synchronized (MessageThreadFragment.this) {
					// lastCall holds the nanoTime of the last request. The wait is what remains of
					// 0.5 s since then, rounded up to whole ms, so a call 0.2 s after the last one
					// sleeps 300 ms. An interrupted wait sends nothing.
					long wait = 500000000 - (System.nanoTime() - lastCall);
					if (wait > 0) {
						try {
							Thread.sleep((wait + 999999) / 1000000);
						} catch (InterruptedException e) {
							return;
						}
					}
					lastCall = System.nanoTime();
					KApplication.getSession(group_id).markAsRead(Collections.max(ids), getPeerId(), null, getActivity());
				}
			}
		};
		marker.start();
		// The global counter drops by one per call, whatever the number of ids, and the thread's
		// stored unread count is set to 0.
		KApplication.newMessageCounter.decrease(1);

		long threadId=ThreadIdHelper.makeThreadId(chat_id, message_uid);
		KApplication.db.setUnreadCountInChat(threadId, account_id, 0, group_id);

	}

	/**
	 * Shown only when the input is empty, no attachments are pending, and the keyboard has
	 * buttons.
	 */
	public final void setBotButtonsVisibility() {
		boolean show=et_new_message!=null && et_new_message.getText().length()>0 ? false : true;
		if (attachments.isEmpty()==false) show=false;
		if (botKeyboard==null || botKeyboard.buttons.isEmpty()) show=false;
		if (botKeyboardButton!=null) botKeyboardButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The image is copied locally and stored for the peer. Removing its memory-cache entry makes
	 * checkChatBackground load the new copy.
	 */
	public final void setCutomBackground(Uri uri) {
		long thread_id=message_uid;
		if (thread_id==0) thread_id=chat_id;
		MessageThreadBgHelper.put(thread_id, MessageThreadBackground.makeLocalCopy(uri,thread_id).toString());

		KApplication.getImageLoader().memoryCache.remove("[message_thread_background]"+thread_id);
		checkChatBackground();

	}

	/**
	 * speakerphone_disabled records that this class turned the speaker off. Turning on is ignored
	 * unless that flag is set, while turning off always applies and sets the flag, so a later far
	 * reading restores the speaker.
	 */
	public final void setSpeakerphoneEnabled(boolean value){
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		if (!speakerphone_disabled) {
			if (value) return;
		}
		audioManager.setSpeakerphoneOn(value);
		speakerphone_disabled=!value;
	}

	public void setVoiceButtonVisibility(){
		if (!isVoiceButtonEnabled()) return;
		if (et_new_message==null) return;
		boolean showVoice=et_new_message.getText().length()==0;
		// a forwarded dialog (negative id) counts as one attachment
		boolean hideSendFwd=forward_messages!=null && !forward_messages.isEmpty() && forward_messages.get(0)<0;
		// A pending reply's placeholder does not count: with a reply and no other attachment, 1 >
		// 1 is false and the voice button stays.
		if (attachments.size()>(hideSendFwd ? 1 : 0)) showVoice=false;
		voiceButton.setVisibility(showVoice ? View.VISIBLE : View.GONE);
		sendButton.setVisibility(showVoice ? View.GONE : View.VISIBLE);
	}

	/**
	 * Request 14 returns the edited lists, which replace the composer's.
	 */
	public final void showAttachments() {
		Intent intent=new Intent();
		intent.setClass(getActivity(), AttachmentsActivity.class);
		intent.putExtra("com.zaltatro.app.is_thread_attachments",true);
		intent.putExtra("attachments",attachments);
		intent.putExtra("attachments_objects",attachments_objects);
		intent.putExtra("forward_messages",forward_messages);
		startActivityForResult(intent, 14);
	}
	public final void showBackgroundDialog(){

		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		CharSequence[] items={
				getString(R.string.label_select_another),
				getString(R.string.delete)
		};
		// Item 0 picks another image; item 1 removes the per-peer background.
		builder.setTitle(R.string.title_chat_background).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which==0){
					showGallery();
				}else
					clearBackground();

			}
		});

		builder.create().show();

	}

	/**
	 * Inline keyboards are not shown here, and the soft and smile keyboards are closed first. With
	 * update, the buttons are rebuilt and shown only if the composer is empty; without it, the
	 * existing buttons appear after 200 ms.
	 */
	public final void showBotKeyboard(boolean update){
		if (view_bot_buttons==null) return;
		if (botKeyboard==null || botKeyboard.buttons.isEmpty() || botKeyboard.inline ) return;
		Helper.hideKeyboard(getActivity());
		((MessageThreadActivity)getActivity()).smileKeyboard.onKeyDown();
		if (update) {
			view_bot_buttons.removeAllViews();
			BotKeyboardHelper.fillKeyboard(this.botKeyboard,view_bot_buttons,getContext(),this.botButtonClickListener,0L);
			if (et_new_message.getText().length()==0 && attachments.isEmpty()) {
				visibleBotKeyboard();
			}
		}else view_bot_buttons.postDelayed(new Runnable() {
			@Override
			public void run() {
				visibleBotKeyboard();
			}
		}, 200);
	}

	public final void showBotKeyboardInUiThread(){
		if (getActivity()==null) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showBotKeyboard(true);
				setBotButtonsVisibility();
			}
		});

	}

	/**
	 * Each checkbox shows only when its option is allowed, and an option that is not allowed is
	 * sent as false whatever its box says. Cancelling clears the selection.
	 */
	public final void showConfirmDeleteMessagesDialog() {
		final boolean can_delete_for_all=canDeleteForAll();
		final boolean can_report_spam=canReportSpam();
		View customView= LayoutInflater.from(getActivity()).inflate(R.layout.delete_for_all_checkbox,null);
		final CheckBox cb_delete_for_all= (CheckBox) customView.findViewById(R.id.cb_delete_for_all);
		final CheckBox cb_report_spam= (CheckBox) customView.findViewById(R.id.report_spam);
		
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean delete_for_all=can_delete_for_all ? cb_delete_for_all.isChecked() : false;
				boolean report_spam=can_report_spam ? cb_report_spam.isChecked() : false;
				deleteSelectedMessages(delete_for_all, report_spam);
			}
		};
		DialogInterface.OnClickListener cancelListener=new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearSelectedMessages();
			}
		};
		AlertDialog.Builder builder= new AlertDialog.Builder(getActivity()).setMessage(R.string.label_confirm_delete);
		if (can_delete_for_all || can_report_spam) {
			builder.setView(customView);
			if (can_delete_for_all==false) cb_delete_for_all.setVisibility(View.GONE);
			if (can_report_spam==false) cb_report_spam.setVisibility(View.GONE);
		}
		builder.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, cancelListener)
				.create().show();
	}
	/**
	 * Request 2004 returns the image for setCutomBackground; a failure to start the picker is
	 * reported instead of thrown.
	 */
	public final void showGallery(){
		try {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, 2004);
		}catch (Throwable e){
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	public final void showHiddenPinned() {
		HiddenPinnedMessages.show(thread_id);
		pinned_container.setVisibility(View.VISIBLE);
	}

	/**
	 * The soft keyboard opens 200 ms after focus, and only while the fragment is attached.
	 */
	public void showKeyboard(){
		et_new_message.requestFocus();
		et_new_message.postDelayed(() -> {

			if (getActivity()==null) return;
			InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(et_new_message, 0);
		},200);

	}

	public final void showMentionHints(ArrayList<ChatMember> members){


		if (et_new_message.getWindowToken()==null) return;

		if (mentionHintsWindow==null) createMentionHintsPopup();
		// Rows are counted as 42 dp each, at most four: 3 members give 126 dp, and the popup moves
		// up by the input height plus 127 dp.
		final int listHeight=members.size()>4 ? 168 : members.size()*42;
		// show the popup above the input field
		int offset=-(et_new_message.getHeight()+Helper.getDIP(listHeight+1));

		// A popup that is already showing is moved and resized with update instead of being shown
		// again.
		if (!mentionHintsWindow.isShowing()) {
			if (KApplication.isTabletUi) mentionHintsWindow.setWidth(et_new_message.getWidth());
			mentionHintsWindow.showAsDropDown(et_new_message,0,offset);
		}else {
			if (KApplication.isTabletUi)
				mentionHintsWindow.update(et_new_message,0,offset,et_new_message.getWidth(),-2);
			else mentionHintsWindow.update(et_new_message, 0, offset, -1, -2);
		}
		mentionHintsAdapter.members=members;
		mentionHintsAdapter.notifyDataSetChanged();
	}
	public final void showMessageDatePicker(){
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		Context ctx=getActivity();

		if (isBrokenSamsungDevice()) {
			ctx = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
		}
		final DatePickerDialog mDatePicker=new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Dates reported while the picker is not shown are ignored. The date is sent as
				// ddMM followed by the year, so day 5 and monthOfYear 2 give "0503" plus the year.
				if (!view.isShown()) return;
				Intent intent=new Intent(getActivity(), DialogAttachmentsActivity.class);
				intent.putExtra("chat_id",chat_id);
				intent.putExtra("user_id",message_uid);
				String str=String.format("%02d%02d%d",dayOfMonth,monthOfYear+1,year);

				intent.putExtra("date",str);
				startActivity(intent);
			}
		},year,month,day);
		mDatePicker.setCanceledOnTouchOutside(true);
		mDatePicker.show();
	}
	/**
	 * Creates the adapter over the current messages list with the account's own user and a flag
	 * for chats, links it to this fragment and the selection, and attaches it. Errors show as a
	 * toast.
	 */
	public void showMessages(){
		try {

			User fromUser = KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()));
			thread_list_adapter = new MessageAdapter(messages, (BaseActivity) getActivity(), fromUser,chat_id>0);
			thread_list_adapter.core.setMessageThreadFragment(this);
			if (group_id!=0) thread_list_adapter.core.group1= KApplication.db.fetchGroup(group_id);
			thread_list_adapter.setSelectedMessages(selectedMessages);
			lv_message_thread.setAdapter(thread_list_adapter);
		} catch (Exception e) {
			Helper.reportError(e);
			Toast.makeText(KApplication.current,e.getMessage(),Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	public void showMyStickersActivity() {
		Intent intent=new Intent();
		intent.setClass(getActivity(),MyStickersActivity.class);
		getActivity().startActivityForResult(intent, 0);
	}
	/**
	 * Passes the typed text along; request 2 with RESULT_OK clears the composer.
	 */
	public final void showNewMessagesAcivity(boolean for_forward){
		Intent intent=new Intent();
		intent.setClass(getActivity(), NewMessageActivity.class);
		intent.putExtra("com.zaltatro.app.user_id", Long.toString(message_uid));
		intent.putExtra("com.zaltatro.app.chat_id", chat_id);
		if (et_new_message!=null && et_new_message.getText().length()>0)
			intent.putExtra("com.zaltatro.app.message_text", et_new_message.getText().toString());
		startActivityForResult(intent, 2);
		clearSelectedMessages();
	}
	/**
	 * Menu positions: 0 shows who reacted, 1 to 40 add a reaction and 41 deletes. codes holds 40
	 * values, and position which sends codes[which - 1]. The report uses which - 1, so the
	 * who-reacted item reports -1.
	 */
	public final void showReactionsMenu(final Message m){
		CharSequence[] items={
		getText(R.string.who_likes),
				"❤ Нравится",//0
				"\uD83D\uDD25 Огонь",//1
				"\ud83d\ude02 Смеюсь до слёз",//2
				"\ud83d\udc4d Класс",//3
				"\ud83d\udca9 Какашка",//4
				"❓ Что?",//5
				"\ud83d\ude2d Реву",//6
				"\ud83d\ude21 Злой",//7
				"\ud83d\udc4e Палец вниз",//8
				"\ud83d\udc4c Окей",//9
				"\uD83D\uDE04 Смеюсь",//10
				"\uD83E\uDD14 Думаю",//11
				"\uD83D\uDE4F Сложенные ладони",//12
				"\uD83D\uDE18 Воздушный поцелуй",//13
				"\uD83D\uDE0D Влюблён",//14
				"\uD83C\uDF89 Хлопушка",//15
				"\uD83E\uDD21 Клоун",//16
				"\uD83E\uDD1D Рукопожатие",//17
				"\uD83D\uDE31 Испуг",//18
				"\uD83E\uDD2C Злой",//19
				"\uD83D\uDE10 Нейтральный",//20
				"\uD83D\uDDFF Каменное лицо",//21
				"\uD83D\uDE08 Чёртик",//22
				Build.VERSION.SDK_INT >=Build.VERSION_CODES.S ? "\uD83E\uDEE1  Респект" : "\uD83D\uDC4D  Респект", //23
				"\uD83D\uDE44 Вращаю глазами",//24
				"\uD83D\uDC94 Разбитое сердце",//25
				"\uD83D\uDE0E Крутой",//26
				"\u26A1 Молния",//27
				"\uD83D\uDC4F Хлопаю",//28
				"\ud83e\udd22 Тошнит",//29
				"\ud83d\ude22 Плачу",//30
				"\ud83d\ude32 Удивление",//31
				"\uD83D\uDC40 Глаза",//32
				"\uD83C\uDF1A Луна",//33
				"\uD83D\uDCAF 100",//34
				"\uD83D\uDC85 Маникюр",//35
				"\uD83E\uDD2F Взрыв мозга",//36
				"\uD83D\uDE34 Сон",//37
				"\u2705 Галочка",//38
				"\uD83C\uDFC6 Кубок",//39
				getText(R.string.delete)//40
		};
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());

		final  int[] codes={
				0b000001,
				0b000010,
				0b0000011,
				0b0000100,
				0b0000101,
				0b0000110,
				0b0000111,
				0b0001000,
				0b0001001,
				0b0001010,
				0b0001011,
				0b0001100,
				0b0001101,
				0b0001110,
				0b0001111,
				0b0010000,
				0b0010001,
				0b0010010,
				0b0011110,
				0b0011111,
				0b0010100,
				0b0010101,
				0b0100111,
				0b101000,
				0b0010110,
				0b0010111,
				0b0011000,
				0b1000000,
				0b11010,
				0b101010,
				0b11011,
				0b010011,
				0b100000,
				0b100010,
				0b100011,
				0b100100,
				0b100101,
				0b100110,
				0b11100,
				0b11101
		};

		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// The work runs on a new thread, and addReaction and removeReaction start their
				// requests from there.
				final Thread reactionPerformer=new Thread(){
					@Override
					public void run() {
						// last item removes the reaction, first item shows who reacted
						if (which==41) {
							removeReaction(m);
							return;
						}
						if (which==0){
							showReactors(m);
							return;
						}
						addReaction(codes[which-1],m);

					}

				};
				reactionPerformer.start();
				Helper.reportItemClick(getActivity().getClass().getSimpleName(),"reactionsmenu_"+(which-1));

			}
		}).create().show();
	}
	public final void showReactors(Message message){
		showProgressBar(true);
		// MessageThreadFragment$ReactorsCallback lists the users with their reactions.
		KApplication.getSession(group_id).messagesGetReactedPeers(getPeerId(), message.cmid,
				new MessageThreadFragment$ReactorsCallback(this, getActivity()), getActivity());
		showProgressBar(false);
	}
	/**
	 * Runs on a worker thread and hides the progress bar once the request call returns.
	 */
	public final void showReaders(final Message message){
		showProgressBar(true);
		Thread readersGetter=new Thread(){
			@Override
			public void run() {
				// MessageThreadFragment$ReadersCallback lists the users who read the message.
				KApplication.session.messagesGetMessageReadPeers(getPeerId(), message.cmid,
						new MessageThreadFragment$ReadersCallback(MessageThreadFragment.this, getActivity()), getActivity());
				showProgressBar(false);
			}
		};
		readersGetter.start();

	}
	/**
	 * Returns without showing the recorder when init or start fails. The send, cancel and listen
	 * buttons are wired each time it opens.
	 */
	public final void showRecordActivity(){
		rec=new VoiceRecorder();
		LeakDetector.getInstance().monitorObject(rec);
		if (!rec.init((TimerTextView) getView().findViewById(R.id.current_time))) return;
		if (!rec.start(getActivity())) return;
		showVoiceRecorder(true);
		View send=getView().findViewById(R.id.voice_send);
		if (BaseActivity.IsCustomTheme) send.setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
		send.setOnClickListener(view -> sendVoice());
		getView().findViewById(R.id.cancel_action).setOnClickListener(view -> cancelVoice());
		getView().findViewById(R.id.listenButton).setOnClickListener(view -> {
			if (rec!=null) rec.play(getActivity());
		});
	}

    /**
     * Codes: 0 unpins (chats with a pinned message), 1 hides or 2 shows the pinned message, 3
     * takes a screenshot and 4 saves the thread (personal account only).
     */
    public final void showSubmenu() {
        ArrayList details = new ArrayList();
        if (this.chat_id > 0 && this.pinned_message_id != 0) {
            details.add(new MenuItemDetails(R.string.unpin_message, 0));
        }
        if (this.pinned_message != null) {
            if (HiddenPinnedMessages.isHidden(this.thread_id, this.pinned_message_id)) {
                details.add(new MenuItemDetails(R.string.show_pinned_message, 2));
            } else {
                details.add(new MenuItemDetails(R.string.hide_pinned_message, 1));
            }
        }

        details.add(new MenuItemDetails(R.string.label_make_screenshot, 3));
        if (this.group_id == 0) {
            details.add(new MenuItemDetails(R.string.label_save, 4));
        }

        new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(details),
                (dialogInterface, i) -> {
                    switch (((MenuItemDetails) details.get(i)).code) {
                        case 0:
                            confirmUnpin();
                            break;
                        case 1:
                            hidePinned();
                            break;
                        case 2:
                            showHiddenPinned();
                            break;
                        case 3:
                            makeSceenshot();
                            break;
                        case 4:
                            Intent intent = new Intent(getActivity(), MessageSaveActivity.class);
                            intent.putExtra("chat_id", chat_id);
                            intent.putExtra("user_id", message_uid);
                            startActivity(intent);
                            break;
                    }
                    Helper.reportItemClick(getActivity().getClass().getSimpleName(), "mainmenu_" + ((MenuItemDetails) details.get(i)).code);
                }
        ).create().show();
    }

    public final void showSubmenu(int i, Message message) {
        ArrayList details = new ArrayList();

        int from_queue = 0; // 1 if the position belongs to a message of the send queue
        // Same row rule as CreateContextMenu: a position past the stored rows (old-to-new) or
        // below the queue size (other order) is a queued message.
        if (reverse_sort_order) {
            from_queue = i > (messages_in_db - 1) ? 1 : 0;
        } else {
            from_queue = i < queue.messages.size() ? 1 : 0;
        }

        if (this.group_id == 0 && from_queue == 0) {
            Boolean important = message.important;
            if (important == null || !important.booleanValue()) {
                details.add(new MenuItemDetails(R.string.make_important, 7));
            }
        }
        if (Helper.isNotEmpty(message.body)) {
            details.add(new MenuItemDetails(R.string.label_copy_part_text, 110));
        }

        if (this.chat_id > 0) {
            if (message.mid != this.pinned_message_id) {
                Integer action = message.action;
                // Pinning is offered for messages whose action is null or 0; the pinned message
                // offers unpin instead.
                if (action == null || action.intValue() == 0) {
                    details.add(new MenuItemDetails(R.string.pin_message, 107));
                }
            } else {
                details.add(new MenuItemDetails(R.string.unpin_message, 108));
            }
        }

        new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(details),
                (dialogInterface, which) -> {
                    int code = ((MenuItemDetails) details.get(which)).code;
                    if (code == 7) {
                        markAsImportant(message.mid, message.important, i);
                    } else if (code == 107) {
                        confirmPin(message);
                    } else if (code == 108) {
                        confirmUnpin();
                    } else if (code == 110) {
                        Helper.showTextDialogForCopy(getTextToCopy(message.body, message), getActivity());
                    }
                    Helper.reportItemClick(getActivity().getClass().getSimpleName(), "contextmenu_" + ((MenuItemDetails) details.get(which)).code);
                }
        ).create().show();
    }

    /**
     * Swaps the compose row for the recorder panel.
     */
    public final void showVoiceRecorder(boolean show) {
        getView().findViewById(R.id.compose).setVisibility(show ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.voice_recorder).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns the speaker back on if the proximity sensor turned it off.
     */
    public final void speakerphoneReset() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (speakerphone_disabled) {
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Keeps only inline keyboards; a later page overwrites a message's entry.
     */
    public final void storeInlineButtonsInMemory(ArrayList messages) {
        for (Message message : (ArrayList<Message>) messages) {
            if (message.keyboard != null && message.keyboard.inline) {
                inline_bot_buttons.put(message.mid, message.keyboard);
            }
        }
    }

    public final void unpinMessage() {
        new Thread() {
            @Override
            public void run() {
                Callback o = new Callback(getActivity()) {
                    @Override
                    public void ready(Object result) {
                        refreshConversation();
                    }
                };
                showProgressBar(true);
                KApplication.session.messagesUnpin(getPeerId(), o, getActivity());
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Edits the newest own message to the input's text. The text is read on the calling thread,
     * empty text is not sent, the database changes only after the server confirms, and errors are
     * ignored.
     */
    public final void updateMessageText() {
        long edited_id = getEditedMessageId();
        if (edited_id != 0 && et_new_message != null) {
            String text = et_new_message.getText().toString();
            new Thread() {
                public void run() {
                    if (TextUtils.isEmpty(text)) return;
                    Callback o = new Callback(getActivity()) {
                        @Override
                        public void ready(Object result) {
                            KApplication.db.updateMessageText(edited_id, account_id, group_id, text);
                            requeryOnUiThread();
                        }

                        @Override
                        public void error(Throwable th) {

                        }
                    };
                    KApplication.getSession(MessageThreadFragment.this.group_id).
                            editMessage(edited_id, text, getPeerId(), attachments, o, getActivity());
                }
            }.start();
        }
    }


    public final void visibleBotKeyboard() {
        if (view_bot_buttons == null) return;
        view_bot_buttons.setVisibility(View.VISIBLE);
        is_bot_keyboard_shown = true;

        botKeyboardButton.setImageResource(BotKeyboardHelper.getImageBotKeyboardActive());
    }


    public class MultiUploader {
        public final ArrayList uris;
        public int i;
        public final int resizeOption;

        public final UploadCallback cyclicUploadCallback;
        {
            // i starts at -1 because uploadNextPhoto increments it before use.
            i = -1;
            cyclicUploadCallback = new UploadCallback() {
                @Override
                public void success(ArrayList photoDetails) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            photoAttachmentsUploaded(photoDetails, false);
                            uploadNextPhoto();
                        }
                    });
                }
            };
        }
        public MultiUploader(ArrayList uris, int resizeOption) {
            this.uris = uris;
            this.resizeOption = resizeOption;
        }
        public void start() {
            uploadNextPhoto();
        }

        public final void uploadNextPhoto() {
            i++;
            if (i >= uris.size() || getActivity().isFinishing()) {
                return;
            }
            String str = getText(R.string.title_uploading_image) + " " + (i + 1) + "/" + uris.size();
            Uri uri = (Uri) uris.get(i);
            String type = getActivity().getContentResolver().getType(uri);
            Log.i("Kate.MessageThreadFragm", "type=" + type);
            if (type == null || !type.startsWith("image/")) {
                uploadNextPhoto();
            } else {
                new MessageUploader(getActivity(), uri, resizeOption, cyclicUploadCallback, null, str, group_id).upload();
            }
        }
    }

    /**
     * Shown once; the "vbh" flag records that it has been seen.
     */
    public final void voiceBackgroundHint() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (defaultSharedPreferences.getBoolean("vbh", false)) return;
        new AlertDialog.Builder(getActivity()).setMessage("Если приложение свёрнуто или экран выключен, то система прекратит запись через минуту, будет записываться тишина. Поэтому лучше держать приложение активным если записываете длинное голосовое.").create().show();
        defaultSharedPreferences.edit().putBoolean("vbh", true).apply();
    }

    /**
     * Retry uploads the same file with the same callback, so a second failure asks again; cancel
     * only removes the upload notification.
     */
    public final void voiceUploadRetry(final File file) {
        Dialog dialog = new AlertDialog.Builder(getActivity()).setMessage(R.string.voice_upload_failed).setPositiveButton(R.string.retry_send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new DocUploader(getActivity(), file, null, null, 0L, voiceUploadCallback, "audio_message", true).upload();
            }
        }).setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PhotoUploadNotification.cancel();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shown once; the "mrh" flag records that it has been seen.
     */
    public final void showReplyHint() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (!defaultSharedPreferences.getBoolean("mrh", false)) {
            new AlertDialog.Builder(getActivity()).setMessage("По долгому нажатию происходит ответ на сообщение. Все остальные действия доступны по обычному нажатию, без удерживания.").setPositiveButton(R.string.close, (DialogInterface.OnClickListener) null).create().show();
            defaultSharedPreferences.edit().putBoolean("mrh", true).apply();
        }
    }
}
