package com.zaltatro.app;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.notifications.PhotoUploadNotification;
import com.zaltatro.app.photoupload.DocUploadCallback;
import com.zaltatro.app.photoupload.DocUploader;
import com.zaltatro.app.photoupload.MessageUploader;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.photoupload.VideoUploadCallback;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.HiddenPinnedMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageThreadFragment extends BaseFragment {
    public boolean reverse_sort_order = false;
    public long thread_id;
    public long chat_id;
    public long account_id;
    public ImageView botKeyboardButton;
    public EditText et_new_message;
    public long group_id;
    public long message_uid;
    public MessageSendQueue queue;
    public LinearLayout view_bot_buttons;
    public boolean is_bot_keyboard_shown;
    public ArrayList attachments;
    public ArrayList attachments_objects;
    public int messages_in_db;
    public ArrayList messages;
    public boolean speakerphone_disabled;
    public final DocUploadCallback voiceUploadCallback;
    public long pinned_message_id;
    public Message pinned_message;

    public static final HashMap inline_bot_buttons = new HashMap();

    public final void showSubmenu() {
        ArrayList arrayList = new ArrayList();
        // Items are added only when they apply, so a dialog position does not match an action. The
        // switch reads the code stored in each item, so codes must stay unique and match the cases
        // below.
        if (this.chat_id > 0 && this.pinned_message_id != 0) {
            arrayList.add(new MenuItemDetails(R.string.unpin_message, 0));
        }
        if (this.pinned_message != null) {
            if (HiddenPinnedMessages.isHidden(this.thread_id, this.pinned_message_id)) {
                arrayList.add(new MenuItemDetails(R.string.show_pinned_message, 2));
            } else {
                arrayList.add(new MenuItemDetails(R.string.hide_pinned_message, 1));
            }
        }

        arrayList.add(new MenuItemDetails(R.string.label_make_screenshot, 3));
        if (this.group_id == 0) {
            arrayList.add(new MenuItemDetails(R.string.label_save, 4));
        }

        MessageThreadFragment fragment = this;

        new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(arrayList),
                (dialogInterface, i) -> {
                    switch (((MenuItemDetails) arrayList.get(i)).code) {
                        case 0:
                            fragment.confirmUnpin();
                            break;
                        case 1:
                            fragment.hidePinned();
                            break;
                        case 2:
                            fragment.showHiddenPinned();
                            break;
                        case 3:
                            fragment.makeSceenshot();
                            break;
                        case 4:
                            Intent intent = new Intent(fragment.getActivity(), MessageSaveActivity.class);
                            intent.putExtra("chat_id", fragment.chat_id);
                            intent.putExtra("user_id", fragment.message_uid);
                            fragment.startActivity(intent);
                            break;
                    }
                    // The click is reported with the item's code, not its position, so reports
                    // stay comparable whichever items were shown.
                    Helper.reportItemClick(fragment.getActivity().getClass().getSimpleName(), "mainmenu_" + ((MenuItemDetails) arrayList.get(i)).code);
                }
        ).create().show();
    }

    public final void showSubmenu(int i, Message message) {
        ArrayList arrayList = new ArrayList();

        // In reverse order the saved messages take positions 0 to messages_in_db-1 and queued ones
        // follow. Otherwise queued ones come first. With messages_in_db = 5 and reverse order,
        // position 5 and higher is queued. Without reverse order and a queue of 2, only positions
        // 0 and 1 are.
        int i2 = 0; // 1 if the position belongs to a message of the send queue
        if (reverse_sort_order) {
            i2 = i > (messages_in_db - 1) ? 1 : 0;
        } else {
            i2 = i < queue.messages.size() ? 1 : 0;
        }

        // Queued messages are not yet saved, so they cannot be marked important. This option also
        // appears only when there is no group_id.
        if (this.group_id == 0 && i2 == 0) {
            Boolean bool = message.important;
            if (bool == null || !bool.booleanValue()) {
                arrayList.add(new MenuItemDetails(R.string.make_important, 7));
            }
        }
        if (Helper.isNotEmpty(message.body)) {
            arrayList.add(new MenuItemDetails(R.string.label_copy_part_text, 110));
        }

        // Pinning exists only in chats. Only messages without a non-zero action can be pinned,
        // while the pinned message itself offers unpin.
        if (this.chat_id > 0) {
            if (message.mid != this.pinned_message_id) {
                Integer num = message.action;
                if (num == null || num.intValue() == 0) {
                    arrayList.add(new MenuItemDetails(R.string.pin_message, 107));
                }
            } else {
                arrayList.add(new MenuItemDetails(R.string.unpin_message, 108));
            }
        }

        MessageThreadFragment fragment = this;

        new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(arrayList),
                (dialogInterface, i3) -> {
                    int i4 = ((MenuItemDetails) arrayList.get(i3)).code;
                    if (i4 == 7) {
                        fragment.markAsImportant(message.mid, message.important, i);
                    } else if (i4 == 107) {
                        fragment.confirmPin(message);
                    } else if (i4 == 108) {
                        fragment.confirmUnpin();
                    } else if (i4 == 110) {
                        Helper.showTextDialogForCopy(getTextToCopy(message.body, message), fragment.getActivity());
                    }
                    Helper.reportItemClick(fragment.getActivity().getClass().getSimpleName(), "contextmenu_" + ((MenuItemDetails) arrayList.get(i3)).code);
                }
        ).create().show();
    }

    public final void showVoiceRecorder(boolean bool) {
        // The compose area and the voice recorder are never visible at the same time.
        getView().findViewById(R.id.compose).setVisibility(bool ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.voice_recorder).setVisibility(bool ? View.VISIBLE : View.GONE);
    }

    public final void speakerphoneReset() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The speakerphone is switched back on only when the speakerphone_disabled flag is set.
        if (speakerphone_disabled) {
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * This map is static, so one copy is shared by every instance of this fragment and lasts for
     * the whole process. Entries are keyed by mid, a later message with the same mid replaces the
     * earlier one, and this class only ever adds entries.
     */
    public final void storeInlineButtonsInMemory(ArrayList arrayList) {
        for (Message message : (ArrayList<Message>) arrayList) {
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
                // The session call finishes before the progress bar is hidden. The conversation is
                // refreshed from the callback, not from here.
                showProgressBar(true);
                KApplication.session.messagesUnpin(getPeerId(), o, getActivity());
                showProgressBar(false);
            }
        }.start();
    }

    public final void updateMessageText() {
        long id1 = getEditedMessageId();
        // An id of 0 means no message is being edited. The text is read here on the calling
        // thread, before the worker thread starts.
        if (id1 != 0 && et_new_message != null) {
            String text = et_new_message.getText().toString();
            new Thread() {
                public void run() {
                    // Empty text is never sent as an edit, and the local copy stays unchanged.
                    if (TextUtils.isEmpty(text)) return;
                    Callback o = new Callback(getActivity()) {
                        @Override
                        public void ready(Object result) {
                            // The local database is changed only after the session reports
                            // success, so a failed edit leaves the old text on screen.
                            KApplication.db.updateMessageText(id1, account_id, group_id, text);
                            requeryOnUiThread();
                        }

                        @Override
                        public void error(Throwable th) {

                        }
                    };
                    KApplication.getSession(MessageThreadFragment.this.group_id).
                            editMessage(id1, text, getPeerId(), attachments, o, getActivity());
                }
            }.start();
        }
    }


    public final void visibleBotKeyboard() {
        // If there is no keyboard view, nothing changes, including is_bot_keyboard_shown.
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
            // The counter starts at -1 so that the first uploadNextPhoto call moves it to index 0.
            i = -1;
            cyclicUploadCallback = new UploadCallback() {
                @Override
                public void success(ArrayList photoDetails) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uploads run one at a time. The next one starts only after this
                            // success callback, on the UI thread.
                            photoAttachmentsUploaded(photoDetails, false);
                            uploadNextPhoto();
                        }
                    });
                }
            };
        }
        public MultiUploader(ArrayList arrayList, int i) {
            this.uris = arrayList;
            this.resizeOption = i;
        }
        public void start() {
            uploadNextPhoto();
        }

        public final void uploadNextPhoto() {
            i++;
            // The chain stops once every uri has been tried or the activity is finishing.
            if (i >= uris.size() || getActivity().isFinishing()) {
                return;
            }
            // With 3 uris and i = 0, the title ends in "1/3".
            String str = getText(R.string.title_uploading_image) + " " + (i + 1) + "/" + uris.size();
            Uri uri = (Uri) uris.get(i);
            String type = getActivity().getContentResolver().getType(uri);
            Log.i("Kate.MessageThreadFragm", "type=" + type);
            // Uris that are not images are skipped by moving straight on to the next index.
            if (type == null || !type.startsWith("image/")) {
                uploadNextPhoto();
            } else {
                new MessageUploader(getActivity(), uri, resizeOption, cyclicUploadCallback, null, str, group_id).upload();
            }
        }
    }

    public final void voiceBackgroundHint() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Shown only once. The "vbh" flag is set after the first showing.
        if (defaultSharedPreferences.getBoolean("vbh", false)) return;
        new AlertDialog.Builder(getActivity()).setMessage("Если приложение свёрнуто или экран выключен, то система прекратит запись через минуту, будет записываться тишина. Поэтому лучше держать приложение активным если записываете длинное голосовое.").create().show();
        defaultSharedPreferences.edit().putBoolean("vbh", true).apply();
    }

    public class MyVideoUploadCallback implements VideoUploadCallback {
        public String name;

        @Override
        public void success(long video_id, String owner_id) {
            VideoUploadActivity.createStubVideo(video_id, this.name);
            displayToast(R.string.toast_video_saved);
            // The attachment id has the form "video" + mid + "_" + video_id. The attachments and
            // attachments_objects lists are added to together, so their entries stay aligned.
            String attachment = "video" + KApplication.session.getMid() + "_" + video_id;
            attachments.add(attachment);
            attachments_objects.add("video");
            UpdateAttachmentsCountOnUiThread();
        }

        @Override
        public void fail() {
            displayToast(R.string.toast_video_saved_error);
        }
    }

    public final void voiceUploadRetry(final File file) {
        Dialog create = new AlertDialog.Builder(getActivity()).setMessage(R.string.voice_upload_failed).setPositiveButton(R.string.retry_send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The retry uploads the same file again as "audio_message" with the same
                // voiceUploadCallback, so success is handled as it would be for a first attempt.
                new DocUploader(getActivity(), file, null, null, 0L, voiceUploadCallback, "audio_message", true).upload();
            }
        }).setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling also removes the upload notification.
                PhotoUploadNotification.cancel();
            }
        }).create();
        create.setCanceledOnTouchOutside(true);
        create.show();
    }

    public final void showReplyHint() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Shown only once. The "mrh" flag is saved right after the dialog is shown.
        if (!defaultSharedPreferences.getBoolean("mrh", false)) {
            new AlertDialog.Builder(getActivity()).setMessage("По долгому нажатию происходит ответ на сообщение. Все остальные действия доступны по обычному нажатию, без удерживания.").setPositiveButton(R.string.close, (DialogInterface.OnClickListener) null).create().show();
            defaultSharedPreferences.edit().putBoolean("mrh", true).apply();
        }
    }
}
