package com.zaltatro.app;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.BotButton;
import com.zaltatro.app.api.BotKeyboard;
import com.zaltatro.app.api.ChatMember;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.app.photoupload.DocUploadCallback;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.utils.MessageRefreshDates;
import com.zaltatro.utils.ScrollPauser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Фрагмент диалога.
 */
public class MessageThreadFragment extends BaseFragment {

    //Hashmap реакций, связывающий mid сообщения с данными о реакциях.
    public static final HashMap reactions = new HashMap();

    /**
     * Static map shared by every thread screen: user uid to the System.currentTimeMillis() of the
     * last successful last-activity response for that user.
     */
    public static final HashMap refresh_time = new HashMap();

    //Флаг, показывающий, что сообщения в диалоге следуют от старых к новым.
    public boolean reverse_sort_order = false;

    //Размер страницы.
    public final int page_size = 30;

    //Размер первой страницы.
    public final int first_page_size = 20;
    public long account_id;
    public long group_id;

    //Собеседник в диалоге.
    public User user = null;

    //Экземпляр ScrollPauser, получающий изменения состояния прокрутки списка сообщений.
    public ScrollPauser pauser = new ScrollPauser();

    //Экземпляр ArrayList выбранных сообщений.
    public final ArrayList<Long> selectedMessages = new ArrayList<Long>();

    public boolean read = true;

    //Флаги режимов выбора сообщений: обычного, для ответа и для удаления.
    public boolean selected_mode = false, selected_mode_for_reply = false, selected_mode_for_delete = false;

    /**
     * Флаг, указывающий на то, что следует отображать пузыри в диалоге.
     */
    public boolean showBubbles = true;

    public boolean users_chat_background = false;
    public boolean is_bot_keyboard_shown = false;

    public TextView typingTextView;

    //Строковые идентификаторы вложений сообщения.
    public ArrayList<String> attachments = new ArrayList<String>();

    //Объекты вложений сообщения.
    public ArrayList<Object> attachments_objects = new ArrayList<Object>();

    //Массив экземпляров класса Message с пересылаемыми сообщениями.
    public ArrayList<Message> forward_messages = new ArrayList<Message>();

    //Экземпляр EditText, представляющий поле для ввода сообщения.
    public EditText et_new_message;

    //Состояние загрузки: 0 - можно загружать ещё, 1 - идёт загрузка, 2 - ошибка, 3 - больше сообщений нет.
    public int state = 0;

    //Флаг, указывающий на то, что список сообщений диалога должен быть прокручен к первому не прочитанному.
    public boolean scroll_to_unread = isScrollToUnread();

    public boolean instant_read = false;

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

    public long thread_id;
    public long message_uid;
    public long chat_id;

    //Текущая клавиатура бота.
    public BotKeyboard botKeyboard;

    //Экземпляр интерфейса MentionSelectedListener для последуюшего использования.
    public MentionsAdapter.MentionSelectedListener mentionHintListener = new MentionsAdapter.MentionSelectedListener() {
        @Override
        public void selected(ChatMember member) {
            insertMention(member);
            // Hints are hidden after the mention is inserted into the text.
            hideMentionHints();
        }
    };

    //Экземпляр интерфейса SmileSelectedListener для последуюшего использования.
    public SmilePagerAdapter.SmileSelectedListener stickerHintListener = new SmilePagerAdapter.SmileSelectedListener() {

        @Override
        public void stickerSelected(Integer stickerId) {
            sendSticker(stickerId);
            hideStickerHints();
            // The input is cleared after sending the sticker.
            et_new_message.setText("");
        }
    };

    //Экземпляр Callback для обработки ответа с сообщениями диалога.
    public final Callback callback_messages = new Callback(getActivity()) {
        @Override
        public void error(Throwable throwable) {
            super.error(throwable);
            showProgressBar(false);
            state = 2;
        }

        @Override
        public void ready(final Object object) {
            ArrayList<Message> messages = (ArrayList<Message>) object;
            Integer position = null;

            if (scroll_to_unread) {
                if (reverse_sort_order) {
                    // Диалог следует от старых к новым
                    for (int j = messages.size() - 1; j >= 0; --j) {
                        Message someMessage = messages.get(j);
                        if (!someMessage.read_state && !someMessage.is_out) {
                            // Converts index j into a distance from the end of the page. For
                            // example, with 30 messages and the first unread incoming message
                            // found at j = 25, position is 30 - 1 - 25 = 4. The scan runs from the
                            // end, so the match closest to the end wins.
                            position = messages.size() - 1 - j;
                            break;
                        }
                    }
                }
                // Moves the target back by one row, so 4 becomes 3. A position of 0 is left as is,
                // so it never goes negative. A null position means no unread target, either
                // because nothing matched or because reverse_sort_order is off.
                if (position != null && position > 0) {
                    position--;
                }
            }

            storeInlineButtonsInMemory(messages);
            long start_time = System.nanoTime();
            // The first page goes through recreateMessages, which takes the thread's uid and
            // chat_id. Later pages in callback_load_more only go through createOrUpdateMessages.
            KApplication.db.recreateMessages(messages, MessageThreadFragment.this.message_uid, MessageThreadFragment.this.chat_id, MessageThreadFragment.this.account_id, MessageThreadFragment.this.group_id);
            Helper.reportDbWriteDuration(start_time, "mtf_recreateMessages", 0.1f);
            getMissingUsers(messages);

            // An empty page means the server has nothing older, so state 3 stops further scroll
            // loads. Any non-empty page re-enables loading.
            if (!messages.isEmpty()) state = 0; else state = 3;

            //Сохранение данных о реакциях на полученных сообщениях в HashMap.
            for (Message m: messages) {
                // The map is static and keyed by mid, so a later response for the same message
                // overwrites its entry. This applies to all open threads.
                reactions.put(m.mid, m.reactions);
            }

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
            Long tag = (Long) v.getTag();
            if (tag == null) return;

            // Rows without a Long tag are ignored. The tag is unboxed only after the null check.
            long _id = tag;
            String name = (String) v.getTag(R.id.tv_message_name);
            String body = (String) v.getTag(R.id.tv_message_body);
            Boolean a1 = (Boolean) v.getTag(R.id.fl_button_compose);
            Boolean a2 = (Boolean) v.getTag(R.id.action_faves);
            String audio = (String) v.getTag(R.id.audio);
            Message message = (Message) v.getTag(R.id.iv_ph_tag_border);

            // In the selection modes the body tag must hold a decimal message id, because it is
            // passed to Long.parseLong. Plain selection mode is checked first, so it wins if both
            // flags are set.
            if (MessageThreadFragment.this.selected_mode && (body != null)) {
                MessageThreadFragment.this.selectMessage(Long.parseLong(body));
                return;
            }

            if (MessageThreadFragment.this.selected_mode_for_delete && (body != null)) {
                MessageThreadFragment.this.selectMessageForDelete(Long.parseLong(body));
                return;
            }

            // Outside the selection modes, or when the body tag is null, a tap opens the context
            // menu instead.
            MessageThreadFragment.this.CreateContextMenu(_id, name, body, a1, a2, audio, position, message);
        }
    };

    //Экземпляр Callback для обработки ответов при редактированиии сообщений.
    public final Callback editCallback = new Callback(getActivity()) {

        @Override
        public void ready(Object object) {}

        @Override
        public void error(Throwable throwable) {
            super.error(throwable);
            // After a failed edit the thread is reloaded with refresh(0).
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
            int permissionCheck = ContextCompat.checkSelfPermission(KApplication.current, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Permission to record the audio has not been granted
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            }
            else  showRecordActivity();
            // Reported on every tap, whether or not the permission was granted.
            reportMessageAttachment("voice");
        }
    };

    //Экземпляр BroadcastReceiver, перезапрашивающий сообщения при получении обновлений.
    public final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped when the fragment has no activity.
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
            if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                float distance = sensorEvent.values[0];
                // Readings below 1 count as near and turn the speakerphone off; 1 or more turns it
                // on. For example, 0 means near and 5 means far.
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

            // Scroll state is forwarded before the load check, even when the list is empty.
            if (pauser != null) {
                pauser.scrollStateChanged(scrollState);
            }

            int total = view.getCount();
            int position = view.getFirstVisiblePosition();
            int offset = view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1;
            // With an empty list there is nothing to measure, so no load is started from
            // scrolling.
            if (total == 0) return;

            // True when the last visible row is within two rows of the end. For example, with
            // total 30, first visible 20 and 8 visible rows, 20 + 8 = 28 >= 28, so the next page
            // loads.
            boolean scrolled_to_the_end = position + offset >= total - 2;
            // When messages run from old to new, older history sits at the top, so loading starts
            // at position 0 instead of at the end.
            boolean do_load = reverse_sort_order ? position == 0 : scrolled_to_the_end;

            // Only state 0 may start a load. A running load (1), an error (2) or the end of
            // history (3) ignores further scroll events.
            if (do_load && MessageThreadFragment.this.state == 0) {
                Log.i("Kate.MessageThreadFragm", "Loading more");
                // Set before loadMore() so that scroll events arriving meanwhile fail the state ==
                // 0 check and do not start a second request.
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
            KApplication.db.createOrUpdateMessages(messages, MessageThreadFragment.this.account_id, MessageThreadFragment.this.group_id);
            Helper.reportDbWriteDuration(start_time, "mtf_createOrUpdateMessages");
            getMissingUsers(messages);

            // Same paging rule as the first page: an empty result moves state to 3.
            if (!messages.isEmpty()) state = 0; else state = 3;

            //Сохранение данных о реакциях на полученных сообщениях в HashMap.
            for (Message m: messages) {
                reactions.put(m.mid, m.reactions);
            }

            if (!messages.isEmpty()) {
                // For old-to-new order the number of loaded messages is passed as the position,
                // for example 30 for a full page. Nothing is requeried when the page is empty.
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
            // The check runs once per fragment. A null value means not yet checked, and the result
            // is kept for later broadcasts.
            if (blind == null) blind = PhotoViewerActrivity.isBlind();
            if (blind) return;

            long chatID = intent.getLongExtra("chat_id", -1);
            long userID = intent.getLongExtra("user_id", -1);
            boolean isAudioMessage = intent.getBooleanExtra("audiomessage", false);

            // A broadcast with a chat_id must match this chat. Without one (-1), it must match the
            // user of a one-to-one thread.
            if (!((chatID != -1 && chatID == MessageThreadFragment.this.chat_id)
                    || (chatID == -1 && userID == MessageThreadFragment.this.message_uid)))
                return;

            User u = KApplication.db.fetchUser(userID);
            String postfix = getString(isAudioMessage ? R.string.user_records_voice : R.string.str_user_typing);
            // If the user is not in the database, only the postfix is shown.
            String status_text = (u != null ? u.first_name + " " : "") + postfix;
            typingTextView.setText(status_text);
            typingTextView.setVisibility(View.VISIBLE);

            // Removing the pending hide first means the label disappears 6000 ms after the last
            // typing broadcast, not the first.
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
            // Negates aid. For example, owner_id 5 and aid -12 give "audio_message5_12".
            String b = "audio_message" + audio.owner_id + "_"+(-audio.aid);
            // attachments and attachments_objects are added in pairs, so index i in one matches
            // index i in the other.
            attachments.add(b);
            attachments_objects.add(object);

            if (isVoiceAutoSend()) {
                // Sent with empty text when auto-send is on; the voice message is the only
                // content.
                queue.add("", MessageThreadFragment.this.message_uid, MessageThreadFragment.this.chat_id,
                        attachments, attachments_objects,
                        null, MessageThreadFragment.this.group_id, forward_messages, null);
                requeryOnUiThread();
                // New lists replace the ones handed to queue.add instead of clearing them, so the
                // queued references are left untouched.
                attachments = new ArrayList<String>();
                attachments_objects = new ArrayList<Object>();
                forward_messages = new ArrayList<Message>();
                UpdateAttachmentsCountOnUiThread();
            } else UpdateAttachmentsCountOnUiThread();
        }
    };

    //Экземпляр OnKeyListener, обрабатывающий нажатие на клавиатуру.
    public final View.OnKeyListener onKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            // Only ACTION_DOWN of Enter sends, so one key press sends once. Returning true
            // consumes the key.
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

            if (users==null || users.isEmpty()) return;

            // Stored under the uid of the first returned user. The full user below is read back by
            // message_uid.
            refresh_time.put(users.get(0).uid, System.currentTimeMillis());

            KApplication.db.createOrUpdateUser(users.get(0), false);
            user = KApplication.db.fetchUserFull(message_uid);
            if (getActivity()==null)return;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Checked again because the activity can go away between posting and running.
                    // The host must be a MessageThreadActivity for the cast.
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
            // A null response keeps the current keyboard.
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
    public final Callback callbackConversation = new MessageThreadFragment$53(this, getActivity());

    //Экземпляр PhotoChooser.Callback, вызываемый при выборе файла для вложения.
    public final PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
        @Override
        public void selected(ArrayList<String> selectedPhotos) {
            editPhotoBeforeUpload(selectedPhotos);
        }

        @Override
        public void selectedFromAlbum(ArrayList<String> filenames) {
            for (String s : filenames) {
                // Album files are attached directly by file name, with the string "photo" as their
                // paired object.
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
        public void success(ArrayList<String> uploadedPhoto) {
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

            long userID = intent.getLongExtra("user_id", -1);
            // Unlike the typing broadcast, 0 means no chat here. A matching user_id is accepted
            // even when a chat_id is present.
            long chatID = intent.getLongExtra("chat_id", 0);

            if (!((chatID != 0 && chatID == MessageThreadFragment.this.chat_id)
                    || (userID != -1 && userID == MessageThreadFragment.this.message_uid)))
                return;

            // A broadcast without a keyboard triggers a fresh request through getBotButtons().
            BotKeyboard keyboard = (BotKeyboard) intent.getSerializableExtra("keyboard");
            if (keyboard != null) {

                //Сохранения экземпляра клавиатуры бота, обработка клавиатуры бота
                //и отображение её при условии существования кнопок на ней.
                botKeyboard = keyboard;
                // A keyboard with no buttons is reset instead of shown.
                if (!botKeyboard.buttons.isEmpty()) showBotKeyboardInUiThread();
                else resetBotKeyboardInUiThread();
            } else getBotButtons();//При отсутствии экземпляра клавиатуры бота - её получение
        }
    };

    //Экземпляр OnClickListener для действий с кнопкой бота.
    public final View.OnClickListener botButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
            Document docFile = (Document) object;
            KApplication.db.createDoc(docFile);
            // For example, owner_id 5 and id 7 give "doc5_7". The document is stored in the
            // database before it is attached.
            String b = "doc"+docFile.owner_id+"_"+docFile.id;
            attachments.add(b);
            attachments_objects.add(docFile);
            UpdateAttachmentsCountOnUiThread();
        }
    };

}
