package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Reaction;
import com.zaltatro.app.api.User;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.app.smile.StickerAdapter;
import com.zaltatro.utils.DownloadManagerHelper;
import com.zaltatro.utils.PrefsCache;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MessageThreadFragment extends BaseFragment {
    public final ArrayList<Long> selectedMessages;
    public boolean reverse_sort_order = false;
    public long group_id = 0;
    public long account_id;
    public long chat_id;
    public PopupWindow stickerHintsWindow;
    public View stickerHintsView;
    public int messages_in_db;
    public ArrayList attachments;
    public MessageSendQueue queue;
    public boolean selected_mode;
    public boolean selected_mode_for_reply;
    public int state;
    public StickerAdapter stickerHintsAdapter;
    public SmilePagerAdapter.SmileSelectedListener stickerHintListener;
    public TextView tv_attachments_count;

    public static boolean closeUnreadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_close_unread", false);
    }

    private void CreateContextMenu(long message_id, String user, String mid, Boolean read_state, Boolean is_out, String body, final int position, final Message msg) {
        try {
            final ArrayList<MenuItemDetails> details = new ArrayList<MenuItemDetails>();
            boolean isSending = false;
            // Queued (not yet sent) messages share the list with stored ones. In reverse order
            // they follow the messages_in_db stored rows; otherwise they come first.
            if (reverse_sort_order) {
                isSending = position > messages_in_db - 1;
            } else {
                isSending = position < queue.messages.size();
            }
            // Converts the list position into an index in queue.messages. Reverse order: with
            // messages_in_db 50, position 51 gives 1. Normal order lists the queue backwards: with
            // 3 queued, position 0 gives 2. For stored rows the result falls outside the queue.
            final int pos = reverse_sort_order ? position - messages_in_db : queue.messages.size() - 1 - position;

            MessageSendQueue.MessageData.State state = null;
            // The bounds check leaves state null for stored messages and for any position that no
            // longer maps into the queue.
            if (isSending && pos >= 0 && pos < queue.messages.size()) {
                state = queue.messages.get(pos).state;
            }
            if (state == MessageSendQueue.MessageData.State.ERROR || state == MessageSendQueue.MessageData.State.QUEUE)
                details.add(new MenuItemDetails(R.string.retry_send, 104));
            // mid must parse as a decimal number. Only OutOfMemoryError is caught below, so a
            // parse failure leaves this method.
            Long longmessageId = Long.parseLong(mid);
            // Forward selection is offered only outside group conversations and only for messages
            // already stored. Selected messages get a cancel item instead.
            if (group_id == 0 && !isSending) {
                if (selectedMessages.contains(longmessageId)) {
                    details.add(new MenuItemDetails(R.string.label_cancel, 103));
                } else {
                    details.add(new MenuItemDetails(R.string.label_forward, 101));
                }
            }
            String text = "↪\uFE0F " + getText(R.string.label_replay);
            // The span starts after the reply label, so only the appended hint line is shrunk to
            // 80%.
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
            if (!is_out && !read_state)
                details.add(new MenuItemDetails(R.string.mark_as_read, 0));
            // This branch only offers clearing the important flag. Code 8 therefore appears only
            // when msg.important is TRUE.
            if (group_id == 0 && !isSending)
                if (msg != null && msg.important != null && msg.important) {
                    details.add(new MenuItemDetails(R.string.make_not_important, 8));
                }
            ArrayList<String> urls = Helper.extractUrl(body, true);
            if (!urls.isEmpty())
                details.add(new MenuItemDetails(R.string.links, 5));
            details.add(new MenuItemDetails(R.string.copy_text, 6));
            // Read-by details are offered only in chats (chat_id above zero) and only for the
            // user's own outgoing messages.
            if (chat_id > 0) {
                if (is_out) {
                    details.add(new MenuItemDetails(R.string.label_views, 1111));
                }
            }

            details.add(new MenuItemDetails(getText(R.string.more) + "...", 12345));
            details.add(new MenuItemDetails("❤ Нравится", 114));
            details.add(new MenuItemDetails(R.string.reactions, 113));
            if (!getVoice(msg).isEmpty()) {
                details.add(new MenuItemDetails(getText(R.string.label_download) + " " + getString(R.string.record_audio).toLowerCase(), 111));
            }
            if (!getVoice(msg).isEmpty()) {
                details.add(new MenuItemDetails("Расшифровка голосового", 116));
            }

            if (!getPhotos(msg).isEmpty()) {
                details.add(new MenuItemDetails(getText(R.string.label_download) + " " + getString(R.string.str_photo1).toLowerCase(), 112));
            }
            // A queued message can be deleted only while it waits or has failed, not while it is
            // being sent.
            if (!isSending || (isSending && (state == MessageSendQueue.MessageData.State.ERROR || state == MessageSendQueue.MessageData.State.QUEUE))) {
                details.add(new MenuItemDetails(R.string.delete, 4));
            }
            // msg is dereferenced here without a null check, so it must be non-null from this
            // point on.
            boolean isMyMessage = account_id == msg.uid;
            // outgoing messages stay editable for 26.4 hours
            if (((System.currentTimeMillis() / 1000) - msg.date < 95040) && msg.is_out || isMyMessage) {
                details.add(new MenuItemDetails(R.string.label_edit, 106));
            }
            // The final copies let the anonymous click listener capture these values.
            CharSequence[] AdapterItems = MenuItemDetails.toArray(details);
            final ArrayList<String> finalUrls = urls;
            final boolean isSending2 = isSending;
            final Long longmessageId2 = longmessageId;
            final String body2 = body;
            final Message msg2 = msg;
            final String mid2 = mid;
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setItems(AdapterItems, new
                            DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    int messageId = (int) details.get(item).code;
                                    if (item >= details.size())
                                        return;
                                    if (messageId == 104) {
                                        // pos was computed when the menu opened. The queue may
                                        // have changed while the dialog was visible, so it is
                                        // checked again before use.
                                        if (queue == null || pos < 0 || pos >= queue.messages.size()) {
                                            return;
                                        }
                                        MessageSendQueue.MessageData data = queue.messages.get(pos);
                                        // The failed entry is sent again as a new queue entry with
                                        // the same fields, then the old entry is removed.
                                        queue.sendMessage(data.account_id, data.peer_id, data.message, data.attachments, data.is_group, data.replyToMessage);
                                        queue.remove(data);
                                        if (queue.messages.isEmpty())
                                            ((BaseActivity) getActivity()).show_Dialogs2page(true);
                                    } else if (messageId == 105)
                                        replyMessage(msg2);
                                    else if (messageId == 106) {
                                        String message = body2;

                                        // An already edited message gets this marker appended to
                                        // the text handed to the editor.
                                        if (msg2.edited) {
                                            message += "\n(отредактировано)";
                                        }
                                        showEditOptions(account_id, chat_id, message, msg2);
                                    } else if (messageId == 103) {
                                        if (selectedMessages.contains(longmessageId2)) {
                                            // longmessageId2 is a Long, so this calls
                                            // remove(Object) and drops the id. A primitive long
                                            // argument would select remove(int index) instead.
                                            selectedMessages.remove(longmessageId2);
                                        }
                                        checkForwardMessages();
                                        MessageThreadFragment.this.notifyDataSetChanged();
                                    } else if (messageId == 8) {
                                        try {
                                            // Item 8 exists only when important is TRUE, so this
                                            // always sends 0, clearing the flag. A null important
                                            // would throw and be reported.
                                            markAsImportant(account_id, chat_id, msg2.id, (!msg2.important) ? 1 : 0);
                                        } catch (Exception e) {
                                            Helper.reportError(e);
                                        }
                                    } else if (messageId == 12345) {
                                        // Codes 107, 108 and 109 here belong to this sheet only.
                                        // In this sheet 109 means ban, not the outer "forward
                                        // here" item with the same number.
                                        TransparentBottomDialog bottomSheetDialog = new TransparentBottomDialog() {
                                            @Override
                                            protected void createViews() {
                                                addCancel();
                                                addItem(getText(R.string.delete_for_all), 107);
                                                addItem(getText(R.string.delete_for_me), 108);
                                                addItem(getText(R.string.ban), 109);
                                            }

                                            @Override
                                            protected void onSelect(int position) {
                                                try {
                                                    int code = getCode(position);
                                                    if (code == 107) {
                                                        removeMessage(Long.parseLong(mid2), account_id, chat_id, true, isSending2);
                                                    } else if (code == 108) {
                                                        removeMessage(Long.parseLong(mid2), account_id, chat_id, false, isSending2);
                                                    } else if (code == 109) {
                                                        // The ban request is keyed by the message id, not a
                                                        // user id.
                                                        Get.ban(longmessageId2, account_id, null);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Helper.reportError(e);
                                                }
                                            }
                                        };
                                        bottomSheetDialog.show(getFragmentManagerOK(), "removeDialog");
                                    } else if (messageId == 1111) {
                                        // The dialog can outlive the fragment, so nothing is shown
                                        // once it is detached.
                                        if (!isAdded() || getActivity() == null) {
                                            return;
                                        }
                                        String users = "";
                                        if (msg2 != null && msg2.views > 0) {
                                            users += getText(R.string.label_views).toString() + " - " + msg2.views + "\n";
                                        }
                                        if (msg2 != null && msg2.viewedBy != null && !msg2.viewedBy.isEmpty()) {
                                            final String viewsUsers = users;
                                            // viewedBy ids are resolved through the profile cache.
                                            // The dialog is built in the asynchronous callback.
                                            getStringUsersFromCache(msg2.viewedBy, new Get.ProfileLoadCallback2() {
                                                @Override
                                                public void onComplete(List<User> users) {
                                                    String viewsByUsers = " прочитал(а) сообщение\n";
                                                    // An empty user list switches the header to the
                                                    // plural form and lists no names.
                                                    if (users.isEmpty())
                                                        viewsByUsers = " прочитали сообщение\n";
                                                    for (User user : users) {
                                                        viewsByUsers += " " + user.getName(true) + "\n";
                                                    }
                                                    String viewsText = viewsUsers + viewsByUsers;
                                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(viewsText).create();
                                                    alertDialog.setCanceledOnTouchOutside(true);
                                                    alertDialog.show();
                                                }
                                            });
                                        } else {
                                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(users).create();
                                            alertDialog.setCanceledOnTouchOutside(true);
                                            alertDialog.show();
                                            return;
                                        }
                                    } else if (messageId == 0) {
                                        readMessages();
                                        notifyDataSetChanged();
                                    } else if (messageId == 101) {
                                        if (isSending2) {
                                            return;
                                        }
                                        long[] myints = new long[1];
                                        // With nothing selected, only this message is forwarded.
                                        // Otherwise the whole selection is forwarded, whether or
                                        // not it contains this message.
                                        if (selectedMessages.isEmpty()) {
                                            myints[0] = msg2.id;
                                        } else {
                                            myints = new long[selectedMessages.size()];
                                            for (int t = 0; t < selectedMessages.size(); t++) {
                                                myints[t] = selectedMessages.get(t);
                                            }
                                        }
                                        Intent intent = new Intent();
                                        intent.setClass(getActivity(), MembersActivity.class);
                                        intent.putExtra("com.zaltatro.app.only_members", false);
                                        intent.putExtra("com.zaltatro.app.new_message", true);
                                        intent.putExtra("com.zaltatro.app.forward_messages", myints);
                                        getActivity().startActivity(intent);
                                        // The selection is cleared after the members screen is
                                        // started.
                                        selectedMessages.clear();
                                    } else if (messageId == 5) {
                                        if (finalUrls.isEmpty())
                                            return;
                                        if (finalUrls.size() == 1) {
                                            String url = finalUrls.get(0);
                                            // Links containing vk.com, vk.me or messenger.example
                                            // anywhere in the string go through Helper.goToURL.
                                            // All others use this fragment's goToURL.
                                            if (!url.contains("vk.com") && !url.contains("vk.me") && !url.contains("messenger.example")) {
                                                goToURL(url);
                                            } else {
                                                Helper.goToURL(getActivity(), url);
                                            }
                                        } else {
                                            final ArrayList<MenuItemDetails> details2 = new ArrayList<MenuItemDetails>();
                                            for (int i = 0; i < finalUrls.size(); i++) {
                                                String url = finalUrls.get(i);
                                                // Each item's code is its index in finalUrls, so a
                                                // tapped item maps back to its URL.
                                                details2.add(new MenuItemDetails(url, i));
                                            }
                                            new AlertDialog.Builder(getActivity())
                                                    .setItems(MenuItemDetails.toArray(details2), new
                                                            DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int item) {
                                                                    if (item >= details2.size())
                                                                        return;

                                                                    int id = (int) details2.get(item).code;
                                                                    String url = finalUrls.get(id);
                                                                    if (!url.contains("vk.com") && !url.contains("vk.me") && !url.contains("messenger.example")) {
                                                                        goToURL(url);
                                                                    } else {
                                                                        Helper.goToURL(getActivity(), url);
                                                                    }
                                                                }
                                                            }).create().show();

                                        }
                                    } else if (messageId == 6) {
                                        // Queued messages take the text passed into the menu.
                                        // Stored ones take msg2.body.
                                        String text = isSending2 ? body2 : msg2.body;
                                        // ClipData and android.content.ClipboardManager exist from
                                        // API 11. Older systems use the text-only clipboard.
                                        if (Build.VERSION.SDK_INT < 11) {
                                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboard.setText(text);
                                        } else {
                                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                            android.content.ClipData clip = android.content.ClipData.newPlainText("text label", text);
                                            clipboard.setPrimaryClip(clip);
                                        }
                                    } else if (messageId == 111) {
                                        // The voice check repeats because the item's presence was
                                        // decided when the menu opened.
                                        if (!getVoice(msg2).isEmpty()) {
                                            downloadVoice(msg2, getActivity());
                                        }
                                    } else if (messageId == 114) {
                                        addLike(msg2);
                                    } else if (messageId == 113) {
                                        if (isAdded()) {
                                            if (msg2.reactions != null && !msg2.reactions.items.isEmpty()) {
                                                // One row per reaction: id, count and a colon, plus
                                                // a note when the user set it.
                                                String[] items = new String[msg2.reactions.items.size()];
                                                int k = 0;
                                                for (Reaction reaction : msg2.reactions.items) {
                                                    items[k] = reaction.id + " " + reaction.count + ":";
                                                    if (reaction.self)
                                                        items[k] += "вы поставили эту реакцию";
                                                    k++;
                                                }
                                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setItems(items, null).create();
                                                alertDialog.setCanceledOnTouchOutside(true);
                                                alertDialog.show();
                                            } else {
                                                String message = "Вы можете поставить реакцию, чтобы выразить свои эмоции по поводу сообщения";
                                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(message).create();
                                                alertDialog.setCanceledOnTouchOutside(true);
                                                alertDialog.show();
                                            }
                                        }
                                    } else if (messageId == 109) {
                                        // The target message id is kept in a static field before
                                        // the next page loads.
                                        KApplication.forward_here = msg2.id;
                                        load_next_page(false);
                                    } else if (messageId == 116) {
                                        ArrayList<Audio> voices = getVoice(msg2);
                                        if (!voices.isEmpty()) {
                                            // Only the first voice attachment is transcribed. Its
                                            // peer_id and id are overwritten with the message's
                                            // values on the object from getVoice.
                                            Audio voice = voices.get(0);
                                            voice.peer_id = msg2.peer_id;
                                            voice.id = msg2.id;
                                            showVoiceTranscription(voice, msg2);
                                        }
                                    }
                                }
                            }).create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();

        } catch (OutOfMemoryError e) {
            Helper.reportError(e);
            e.printStackTrace();
            KApplication.getImageLoader().clearMemoryCache();
        }
    }

    /**
     * Refreshes the attachment badge; it is hidden when the count is zero. The voice and bot
     * buttons are refreshed even when the badge or the list is null.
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

    private void attachVideo() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), VideoActivity2.class);
        // The session mid must parse as a long, or this throws.
        intent.putExtra("com.zaltatro.app.user_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("com.zaltatro.app.select_video", true);
        // Request codes 3, 7, 8 and 15 in this class tell the results apart and must stay
        // distinct.
        startActivityForResult(intent, 3);
    }

    private void checkForwardMessages() {
        if (getView() == null)
            return;
        // Selection mode follows the selection itself. An empty selection also ends
        // reply-selection mode.
        selected_mode = !selectedMessages.isEmpty();
        if (selectedMessages.isEmpty())
            selected_mode_for_reply = false;
        // While selecting, the forward bar replaces the compose area. The button shows the count,
        // e.g. three selected gives the forward label followed by "(3)".
        getView().findViewById(R.id.ll_forward_region).setVisibility(selected_mode ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.compose).setVisibility(selected_mode ? View.GONE : View.VISIBLE);
        ((TextView) getView().findViewById(R.id.btn_forward)).setText(selected_mode ? getText(R.string.label_forward) + "(" + selectedMessages.size() + ")" : getText(R.string.label_forward));
    }

    /**
     * Shows or hides sticker suggestions for the typed text s. Any failure is reported, never
     * thrown.
     */
    private void checkStickerHints(String s) {
        try {
            if (!StickerHints.getShowStickerHints() || getActivity() == null)
                return;
            // On phones in landscape, hints are neither shown nor hidden.
            if (!KApplication.isTablet && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                return;
            // Hints are looked up by the lowercased, trimmed text for this account. A null or
            // empty result hides the popup.
            int stickerHintIds[] = StickerHints.get(s.toLowerCase().trim(), account_id);
            if (stickerHintIds == null || stickerHintIds.length == 0) {
                hideStickerHints();
            } else {
                showStickerHints(stickerHintIds);
            }
        } catch (Throwable w) {
            w.printStackTrace();
            Helper.reportError(w);
        }
    }

    private void createAddAttachmentDialog() {
        final ArrayList<MenuItemDetails> details = new ArrayList<MenuItemDetails>();

        // attachments must be non-null here. The list item appears only when something is
        // attached.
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
        // Code 2 opens the internal gallery when enabled, code 0 the system gallery. Both report
        // "photo_gallery".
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
                                int code = (int) details.get(item).code;
                                // Viewing the list (106) skips the limit check, so it stays
                                // reachable at the limit. Every other choice stops when
                                // checkLimitAttachments returns true.
                                if (code == 106) {
                                } else if (Helper.checkLimitAttachments(((BaseActivity) getActivity()), attachments.size(), false, true)) {
                                    return;
                                }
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

    private void createAttachAudioDialog() {
        final ArrayList<MenuItemDetails> details = new ArrayList<MenuItemDetails>();
        details.add(new MenuItemDetails(R.string.select_audio, 0));
        details.add(new MenuItemDetails(R.string.select_search_audio, 2));
        CharSequence[] AdapterItems = MenuItemDetails.toArray(details);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setItems(AdapterItems, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                int code = (int) details.get(item).code;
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

    private void createAttachVideoDialog() {
        final ArrayList<MenuItemDetails> details = new ArrayList<MenuItemDetails>();
        details.add(new MenuItemDetails(R.string.select_video, 0));
        // Code 1 opens the search screen in video mode, even though the label is the audio search
        // string.
        details.add(new MenuItemDetails(R.string.select_search_audio, 1));
        details.add(new MenuItemDetails(R.string.from_gallery, 2));
        details.add(new MenuItemDetails(R.string.from_camera, 100));
        CharSequence[] AdapterItems = MenuItemDetails.toArray(details);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setItems(AdapterItems, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                int code = (int) details.get(item).code;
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
        stickerHintsView = getActivity().getLayoutInflater().inflate(R.layout.stickers_grid, null);
        GridView stickers_grid = (GridView) stickerHintsView.findViewById(R.id.emoticons_grid);
        // The adapter holds the listener and activity through weak references, so the popup does
        // not keep them alive. It starts with no stickers.
        stickerHintsAdapter = new StickerAdapter(new WeakReference<SmilePagerAdapter.SmileSelectedListener>(stickerHintListener), new WeakReference<Activity>(getActivity()), new int[0]);
        stickers_grid.setAdapter(stickerHintsAdapter);
        // 75 dp high, full width. focusable false keeps input focus in the compose field while the
        // popup is shown.
        stickerHintsWindow = new PopupWindow(stickerHintsView, ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(75.0), false);
    }

    /**
     * Downloads every voice attachment of msg. All files get the same base name, the record_audio
     * string.
     */
    public static void downloadVoice(Message msg, Activity activity) {
        ArrayList<Audio> voice = getVoice(msg);
        for (Audio audio : voice) {
            String ext = "ogg";
            // The extension comes from a substring test on the whole URL: any URL containing "ogg"
            // is saved as ogg, all others as mp3.
            if (!audio.url.contains("ogg"))
                ext = "mp3";

            String mFileName = activity.getString(R.string.record_audio) + "." + ext;
            DownloadManagerHelper manager = new DownloadManagerHelper();
            manager.downloadDoc(audio.url, mFileName, ext, activity);
        }
    }

    /**
     * Maps the current theme to a message background. KateWhite, KateLight, KateIndigo and
     * KateOldLight share one drawable, KatePink has its own, and all other themes get d_empty.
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

    private void editPhotoBeforeUpload(ArrayList uris) {
        Intent intent = new Intent(getActivity(), PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        PhotoChooser.startActivity(getActivity(), MessageThreadFragment.this, intent, 7);
    }

    /**
     * Unboxes the selected ids into the long[] the members screen expects. An empty selection
     * sends an empty array.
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
        // Without Google Maps support this does nothing.
        if (Helper.isGoogleMapsSupported()) {
            showGoogleMapsActivity();
        }
    }
}
