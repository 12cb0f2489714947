/*
 * Lets the user write a new comment or edit an existing one on the kind of content chosen by
 * comment_type, collect attachments, and submit it. Attachments are kept in two static lists that
 * stay index-aligned. The two lists are cleared in onCreate, onDestroy and after a successful
 * save. Pickers and uploaders are started with request codes; onActivityResult turns each result
 * into list entries and refreshes the counter badge. Saving goes from SaveOnClickListener to send,
 * which runs createComment or editComment on a background thread. The callback_save or
 * callback_save2 callback then finishes the screen with RESULT_OK or re-enables the form.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.photoupload.VideoUploadCallback;
import com.zaltatro.app.photoupload.VideoUploader;
import com.zaltatro.app.photoupload.WallUploader;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.smile.SmileKeyboard;
import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.utils.AnswerParser;
import com.zaltatro.utils.AnswerType;
import com.zaltatro.utils.SimpleListener;
import com.zaltatro.utils.SmileHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewCommentActivity extends BaseActivity {
    public ImageButton btn_add_attachment;
    public ImageButton btn_attachments;
    public ImageButton btn_post_settings;
    /**
     * Attachment id strings such as "photo<owner>_<id>", passed as is to the session create and
     * edit calls. Being static, the list is shared by all instances and outlives each one, so it
     * is cleared at start and end of each screen.
     */
    public final static ArrayList attachments = new ArrayList();
    /**
     * Same index as attachments, holding a kind label ("photo", "audio", "video", "doc") or, for
     * uploaded photos, the Photo object itself; the session calls here never receive it.
     */
    public final static ArrayList attachments_objects = new ArrayList();
    /**
     * Negative for group-owned content; the code negates it to get a group id, e.g. -123 becomes
     * 123 for group topics and video uploads.
     */
    public Long owner_id;
    public Long content_id;
    // 0 photo, 1 wall post, 2 video, 3 note, 4 group topic, 5 market
    public int comment_type;
    /**
     * Null unless the starting intent carries a reply id string.
     */
    public Long reply_to_cid;
    /**
     * For group topics only (type 4): comment ids of extra reply targets, read in parallel with
     * replyUsers by index.
     */
    public ArrayList replyCids = null;
    public String reply_to_user_name;
    public ArrayList replyUsers = null;
    /**
     * Snapshot of the text field taken at save time; send rewrites reply names in it before the
     * background thread reads it.
     */
    public String text = "";
    /**
     * Meaning depends on comment_type: for wall comments the groups dialog stores a chosen group
     * gid or null (post as the user); for other types the settings dialog stores 1L or 0L and
     * createComment treats only 1L as posting as the group.
     */
    public Long from_group = null;
    public Button btn_new_comment_save;
    public TextView tv_attachments_count;
    public View ff_attachments_count_placeholder;
    /**
     * Picks editComment with callback_save2 over createComment with callback_save in send.
     */
    public boolean edit;
    public EditText tb_new_comment_text;
    /**
     * Id of the comment being edited; 0 when the intent lacks it.
     */
    public long cid;
    public ImageButton add_smile;

    public final View.OnClickListener save_OnClickListerer = new SaveOnClickListener(this);

    /**
     * Edit-path callback: data is a Boolean. True posts a runnable that finishes with RESULT_OK
     * and clears both lists; false or an error hides progress and re-enables the form so the user
     * can retry.
     */
    public final Callback callback_save2 = new Callback(this) {
        @Override
        public void error(final Throwable e) {
            super.error(e);
            showProgressBar(false);
            disableFieldAndButtonsInUI(false);
        }

        @Override
        public void ready(Object data) {
            boolean res = (Boolean) data;
            if (res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressBar(false);
                        setResult(RESULT_OK);
                        finish();
                        // Clearing after finish() is fine because finish only schedules
                        // destruction; the next comment screen then starts with empty lists.
                        attachments.clear();
                        attachments_objects.clear();
                    }
                });
            } else {
                showProgressBar(false);
                disableFieldAndButtonsInUI(false);
            }
        }
    };

    /**
     * Routes an edit to the session method for comment_type; note comments (3) are edited without
     * attachments, and group topics (4) pass the group id as -owner_id. For a type outside 0..5 no
     * call is made, so the callback never fires.
     */
    public static void editComment(int comment_type, final Long owner_id, Long content_id, String msg,
                                   Long reply_to_cid, final Long fromGroup, final Callback callback_save, final Activity activity,
                                   long cid) {
        if (comment_type == 1) {
            KApplication.session.editWallComment(cid, owner_id, msg, attachments, callback_save, activity);
        } else if (comment_type == 0) {
            KApplication.session.editPhotoComment(cid, content_id, owner_id, msg, attachments, callback_save, activity);
        } else if (comment_type == 3) {
            KApplication.session.editNoteComment(cid, owner_id, msg, callback_save, activity);
        } else if (comment_type == 2) {
            KApplication.session.editVideoComment(cid, owner_id, msg, attachments, callback_save, activity);
        } else if (comment_type == 4) {
            KApplication.session.editGroupTopicComment(cid, -owner_id, content_id, msg, attachments, callback_save, activity);
        } else if (comment_type == 5) {
            KApplication.session.editMarketComment(cid, owner_id, msg, attachments, callback_save, activity);
        }
    }

    /**
     * Create-path callback: data is either a list of ids or one Long. A two-element list, e.g.
     * [555, 42], becomes result extras comment_id=555 and parent_comment_id=42; one element gives
     * a plain RESULT_OK. An empty list re-enables the form.
     */
    public final Callback callback_save = new Callback(this) {
        @Override
        public void error(final Throwable e) {
            super.error(e);
            showProgressBar(false);
            disableFieldAndButtonsInUI(false);
        }

        @Override
        public void ready(Object data) {
            final ArrayList res = new ArrayList();
            if (data instanceof ArrayList) {
                res.addAll((ArrayList) data);
            } else {
                res.add((Long) data);
            }
            if (!res.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressBar(false);
                        if (res.size() == 2) {
                            Intent intent = new Intent();
                            intent.putExtra("comment_id", (Serializable) res.get(0));
                            intent.putExtra("parent_comment_id", (Serializable) res.get(1));
                            setResult(RESULT_OK, intent);
                        } else {
                            setResult(RESULT_OK);
                        }
                        finish();
                        attachments.clear();
                        attachments_objects.clear();
                    }
                });
            } else {
                showProgressBar(false);
                disableFieldAndButtonsInUI(false);
            }
        }
    };

    public final View.OnClickListener add_attachment_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createAddAttachmentDialog();
        }
    };

    /**
     * Opens the attachments screen; it receives no list in the intent, only a flag.
     */
    public final View.OnClickListener attachments_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(NewCommentActivity.this, AttachmentsActivity.class);
            intent.putExtra("com.zaltatro.app.comment_attachments", true);
            startActivity(intent);
        }
    };

    /**
     * Photos picked as files go through the upload options screen (request 7) before upload;
     * photos picked from an album are already on the server, so their ids are attached directly.
     * onActivityResult refreshes the counter after PhotoChooser.onActivityResult returns.
     */
    public final PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback(){
        @Override
        public void canceled(){

        }

        @Override
        public void selected(ArrayList uris){
            editPhotoBeforeUpload(uris);
        }

        @Override
        public void selectedFromAlbum(ArrayList photo_ids){
            for(Object photo_id : photo_ids){
                attachments.add((String) photo_id);
                attachments_objects.add("photo");
            }
            Toast.makeText(getApplicationContext(), R.string.image_attached, Toast.LENGTH_SHORT).show();
        }
    };

    public final UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(ArrayList photos) {
            photoAttachmentsUploaded(photos);
        }
    };

    /**
     * Uses the managed dialog API: showDialog(1) reaches onCreateDialog once, and the framework
     * reuses the created dialog on later clicks.
     */
    public final View.OnClickListener settings_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialog(1);
        }
    };

    /**
     * Wraps the smile code in a spannable, lets SmileHelper swap the code for its image span, and
     * inserts the result at the cursor end.
     */
    private void addSmile(String smile) {
        SpannableStringBuilder smileStr = new SpannableStringBuilder(smile);
        SmileHelper.insertSmiles(this, smile, smileStr, false);
        tb_new_comment_text.getText().insert(tb_new_comment_text.getSelectionEnd(), smileStr);
    }

    public final SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
        @Override
        public void selected(String smile) {
            addSmile(smile);
        }

        @Override
        public void backspace() {
            SmileHelper.sendBackspace(tb_new_comment_text);
        }

        // A sticker sends the comment at once through send, together with whatever text is in the
        // field.
        @Override
        public void stickerSelected(Integer sticker_id) {
            send(sticker_id);
        }

        @Override
        public void stickersConfigure() {
            showMyStickersActivity();
        }
    };

    /**
     * Routes a new comment to the session method for comment_type. Wall comments get fromGroup as
     * is, since there it may hold a group gid; the others get the asGroup flag. Notes (3) take
     * only the text. Group topics (4) pass -owner_id as the group id.
     */
    public static void createComment(int comment_type, final Long owner_id, Long content_id, String msg,
                                     Long reply_to_cid, final Long fromGroup, Integer sticker_id,
                                     final Callback callback_save, final Activity activity) {
        // Example: fromGroup 1L gives true; null, 0L or a gid such as 5L give false.
        boolean asGroup = fromGroup != null && fromGroup == 1L;

        if (comment_type == 1) {
            KApplication.session.createWallComment(owner_id, content_id, msg, reply_to_cid, attachments, fromGroup, sticker_id, callback_save, activity);
        } else if (comment_type == 0) {
            KApplication.session.createPhotoComment(content_id, owner_id, msg, reply_to_cid, attachments, asGroup, sticker_id, callback_save, activity);
        } else if (comment_type == 3) {
            KApplication.session.createNoteComment(content_id, owner_id, msg, callback_save, activity);
        } else if (comment_type == 2) {
            KApplication.session.createVideoComment(content_id, owner_id, msg, reply_to_cid, attachments, asGroup, sticker_id, callback_save, activity);
        } else if (comment_type == 4) {
            KApplication.session.createGroupTopicComment(-owner_id, content_id, msg, attachments, asGroup, sticker_id, callback_save, activity);
        } else if (comment_type == 5) {
            KApplication.session.createMarketComment(owner_id, content_id, msg, reply_to_cid, attachments, asGroup, sticker_id, callback_save, activity);
        }
    }

    /**
     * Returns false for an empty field so the back key proceeds normally. Otherwise it shows a
     * yes/no dialog and returns true to consume the key; only "yes" finishes the screen.
     */
    private boolean onConfirmCancel() {
        String msg = tb_new_comment_text.getText().toString();
        if (msg.isEmpty()) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        builder.create().show();
        return true;
    }

    /**
     * For group-topic replies, turns each "Name," into "[post<cid>|Name],". Example:
     * reply_to_user_name "Ann", reply_to_cid 77, text "Ann, hi" gives "[post77|Ann], hi". It then
     * locks the form and runs the session call off the UI thread.
     */
    final void send(Integer sticker_id) {
        text = tb_new_comment_text.getText().toString();
        if (comment_type == 4 && reply_to_cid != null
                && reply_to_user_name != null && !reply_to_user_name.isEmpty()) {
            if (replyCids != null && replyUsers != null) {
                // Iterates by replyUsers' size and reads replyCids at the same index, so replyCids
                // must be at least as long.
                for (int i = 0; i < replyUsers.size(); i++) {
                    String replyCid = (String) replyCids.get(i);
                    String replyUser = (String) replyUsers.get(i);
                    // String.replace rewrites every occurrence of "Name," in the text, not just
                    // the first.
                    text = text.replace(replyUser + ",", "[post" + replyCid + "|" + replyUser + "],");
                }
            }
            text = text.replace(reply_to_user_name + ",", "[post" + reply_to_cid + "|" + reply_to_user_name + "],");
        }
        // The form is disabled before the thread starts so the text and buttons cannot change or
        // submit again while the request runs.
        disableFieldAndButtonsInUI(true);
        showProgressBar(true);
        Thread thread = new Thread() {

            @Override
            public void run() {
                // The edit path ignores sticker_id and uses the Boolean-based callback_save2.
                if (edit) {
                    editComment(comment_type, owner_id, content_id,
                            text, reply_to_cid,
                            from_group, callback_save2, NewCommentActivity.this, cid);

                } else {
                    createComment(comment_type, owner_id, content_id,
                            text, reply_to_cid,
                            from_group, sticker_id, callback_save, NewCommentActivity.this);
                }
            }
        };
        thread.start();
    }

    /**
     * Shows the prepared answer text with web URLs turned into links. The positive button only
     * dismisses. The negative button runs ok, which sends the comment. The message view is looked
     * up after show(), since an AlertDialog creates its views then; LinkMovementMethod makes the
     * links tappable.
     */
    public static void showAnswer(AnswerType type, SimpleListener ok, Context context) {
        String answer = AnswerParser.getAnswer(type);
        SpannableString s = new SpannableString(answer);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(s)
                .setPositiveButton("Да, ответ понятен, вопрос можно не отправлять.", null)
                .setNegativeButton("Нет, ответ не понятен, хочу отправить вопрос в группу.",
                        (dialog2, which) -> ok.call())
                .show();
        ((TextView) (dialog.findViewById(android.R.id.message))).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Request 10; its result refreshes the sticker pages in onActivityResult.
     */
    private void showMyStickersActivity() {
        final Intent intent = new Intent();
        intent.setClass(this, MyStickersActivity.class);
        startActivityForResult(intent, 10);

    }

    /**
     * Does nothing until the counter view is bound in onCreate. It shows the count, hides the
     * badge when the list is empty, and calls Helper.checkLimitAttachments with the count. The
     * last argument is false here, unlike in the attach dialog.
     */
    public final void UpdateAttachmentsCount() {
        if (tv_attachments_count == null || attachments == null) {
            return;
        }
        tv_attachments_count.setText(String.valueOf(attachments.size()));
        if (attachments.isEmpty()) {
            ff_attachments_count_placeholder.setVisibility(View.GONE);
        } else {
            ff_attachments_count_placeholder.setVisibility(View.VISIBLE);
        }
        Helper.checkLimitAttachments(this, attachments.size(), comment_type != 4, false);
    }

    /**
     * Request 7; the chosen resize and rotate options come back with the uris.
     */
    private void editPhotoBeforeUpload(ArrayList uris) {
        Intent photoIntent = new Intent(this, PhotoUploadOptionsActivity.class);
        photoIntent.putExtra("uris", uris);
        startActivityForResult(photoIntent, 7);
    }

    /**
     * When the comment target is a group the user administers or edits, moves that group to the
     * front of the list. Example: this.owner_id -42, groups [7, 42, 9] becomes [42, 7, 9]. The
     * parameter owner_id is the user's id and shadows the field, hence this.owner_id.
     */
    public final void addCurrentGroup(long owner_id, ArrayList<Group> groups) {
        if (this.owner_id < 0 && KApplication.db.isAdminOrEditorInGroup(owner_id, -this.owner_id)) {
            groups.add(0, KApplication.db.fetchGroup(-this.owner_id));
            // Starts at 1 to skip the entry just inserted, and stops after the first duplicate.
            for (int i = 1; i < groups.size(); i++) {
                if (groups.get(i).gid == -this.owner_id) {
                    groups.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Menu codes are matched through MenuItemDetails.code, not list position, so items can be
     * added conditionally without breaking the switch.
     */
    private static final int ADD_PHOTO_ITEM = 100;

    private static final int ADD_AUDIO_ITEM = 101;

    private static final int ADD_VIDEO_ITEM = 102;

    private static final int ADD_DOC_ITEM = 106;

    private static final int ADD_MENTION_ITEM = 107;

    /**
     * Builds the attach menu. Every choice except mention first checks the attachment limit and
     * stops when Helper.checkLimitAttachments returns true. Documents offer a personal/group
     * choice only when the owner is a group.
     */
    public final void createAddAttachmentDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();

        menuItems.add(new MenuItemDetails(R.string.label_photo, ADD_PHOTO_ITEM));
        menuItems.add(new MenuItemDetails(R.string.title_audio_info, ADD_AUDIO_ITEM));
        menuItems.add(new MenuItemDetails(R.string.title_videos_info, ADD_VIDEO_ITEM));
        menuItems.add(new MenuItemDetails(R.string.str_document, ADD_DOC_ITEM));
        menuItems.add(new MenuItemDetails(R.string.label_mention, ADD_MENTION_ITEM));

        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.attach)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        if (menuItems.get(item).code != ADD_MENTION_ITEM && Helper.checkLimitAttachments(NewCommentActivity.this, attachments.size(),
                                comment_type != 4, true)) {
                            return;
                        }
                        int code = menuItems.get(item).code;
                        switch (code) {
                            case ADD_PHOTO_ITEM:
                                PhotoChooser.requestPhoto(NewCommentActivity.this, null, true, true, owner_id < 0, owner_id);
                                break;
                            case ADD_AUDIO_ITEM:
                                createAttachAudioDialog();
                                break;
                            case ADD_VIDEO_ITEM:
                                createAttachVideoDialog();
                                break;
                            case ADD_DOC_ITEM:
                                if (owner_id < 0) {
                                    createAttachDocsDialog();
                                } else {
                                    showDocsActivity(false);
                                }
                                break;
                            case ADD_MENTION_ITEM:
                                showFriendsActivityForSelect();
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Code 1 is not used; the switch reads codes, so the gap does not matter.
     */
    private static final int ATTACH_AUDIO_ITEM = 0;

    private static final int ATTACH_SEARCH_AUDIO_ITEM = 2;

    private static final int ATTACH_GROUP_AUDIO_ITEM = 3;

    /**
     * The group option is added only for group-owned content, so the third row exists only when
     * owner_id is negative.
     */
    public final void createAttachAudioDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();

        menuItems.add(new MenuItemDetails(R.string.select_audio, ATTACH_AUDIO_ITEM));
        menuItems.add(new MenuItemDetails(R.string.select_search_audio, ATTACH_SEARCH_AUDIO_ITEM));
        if (owner_id < 0) {
            menuItems.add(new MenuItemDetails(R.string.label_select_from_group, ATTACH_GROUP_AUDIO_ITEM));
        }

        Dialog dialog = new AlertDialog.Builder(this)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        int code = menuItems.get(item).code;
                        switch (code) {
                            case ATTACH_AUDIO_ITEM:
                                showAudioActivity(false);
                                break;
                            case ATTACH_SEARCH_AUDIO_ITEM:
                                showSearchActivity(false);
                                break;
                            case ATTACH_GROUP_AUDIO_ITEM:
                                showAudioActivity(true);
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private static final int ATTACH_DOC_ITEM = 0;

    private static final int ATTACH_GROUP_DOC_ITEM = 1;

    public final void createAttachDocsDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();

        menuItems.add(new MenuItemDetails(R.string.str_document, ATTACH_DOC_ITEM));
        menuItems.add(new MenuItemDetails(R.string.label_select_from_group, ATTACH_GROUP_DOC_ITEM));

        Dialog dialog = new AlertDialog.Builder(this)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        int code = menuItems.get(item).code;
                        switch (code) {
                            case ATTACH_DOC_ITEM:
                                showDocsActivity(false);
                                break;
                            case ATTACH_GROUP_DOC_ITEM:
                                showDocsActivity(true);
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private static final int ATTACH_VIDEO_ITEM = 0;

    private static final int ATTACH_SEARCH_VIDEO_ITEM = 1;

    private static final int ATTACH_GROUP_VIDEO_ITEM = 2;

    private static final int ATTACH_GALLERY_VIDEO_ITEM = 3;

    /**
     * The group option appears only for group-owned content, and the gallery upload only for wall
     * comments (type 1). The gallery result arrives in onActivityResult as request 1 with a
     * content Uri.
     */
    public final void createAttachVideoDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();

        menuItems.add(new MenuItemDetails(R.string.select_video, ATTACH_VIDEO_ITEM));
        menuItems.add(new MenuItemDetails(R.string.select_search_audio, ATTACH_SEARCH_VIDEO_ITEM));
        if (owner_id < 0) {
            menuItems.add(new MenuItemDetails(R.string.label_select_from_group, ATTACH_GROUP_VIDEO_ITEM));
        }
        if (comment_type == 1) {
            menuItems.add(new MenuItemDetails(R.string.from_gallery, ATTACH_GALLERY_VIDEO_ITEM));
        }

        Dialog dialog = new AlertDialog.Builder(this)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        int code = menuItems.get(item).code;
                        switch (code) {
                            case ATTACH_VIDEO_ITEM:
                                attachVideo(false);
                                break;
                            case ATTACH_SEARCH_VIDEO_ITEM:
                                showSearchActivity(true);
                                break;
                            case ATTACH_GROUP_VIDEO_ITEM:
                                attachVideo(true);
                                break;
                            case ATTACH_GALLERY_VIDEO_ITEM:
                                VideoUploadActivity.getUriFromGallery(NewCommentActivity.this, null);
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Lists either the group's documents or the user's own, using the session's string id parsed
     * to long; request 9.
     */
    public final void showDocsActivity(boolean useGroup) {
        Intent intent = new Intent(this, DocsActivity2.class);
        if (useGroup) {
            intent.putExtra("owner_id", owner_id);
        } else {
            intent.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
        }
        intent.putExtra("select", true);
        startActivityForResult(intent, 9);
    }

    /**
     * Request 12; the chosen member becomes a mention in the text.
     */
    public final void showFriendsActivityForSelect() {
        Intent intent = new Intent(this, MembersActivity.class);
        intent.putExtra("com.zaltatro.app.only_members", true);
        startActivityForResult(intent, 12);
    }

    /**
     * Request 3, handled in onActivityResult together with video search (6).
     */
    public final void attachVideo(boolean useGroup) {
        Intent intent = new Intent();
        intent.setClass(this, VideoActivity2.class);
        if (useGroup) {
            intent.putExtra("com.zaltatro.app.user_id", owner_id);
        } else {
            intent.putExtra("com.zaltatro.app.user_id", Long.parseLong(KApplication.session.getMid()));
        }
        intent.putExtra("com.zaltatro.app.select_video", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Video search uses request 6 and audio search request 4; each shares its result branch with
     * the matching picker (3 and 0).
     */
    public final void showSearchActivity(boolean video) {
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);
        if (video) {
            intent.putExtra("com.zaltatro.app.select_video", true);
            startActivityForResult(intent, 6);
        } else {
            intent.putExtra("com.zaltatro.app.select_audio", true);
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Request 0, handled with audio search (4).
     */
    public final void showAudioActivity(boolean useGroup) {
        Intent intent = new Intent();
        intent.setClass(this, AudioActivity2.class);
        if (useGroup) {
            intent.putExtra("com.zaltatro.app.owner_id", owner_id);
        } else {
            intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(KApplication.session.getMid()));
        }
        intent.putExtra("com.zaltatro.app.select_audio", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Index 0, the user's own row, is the default. Otherwise it takes the index of the group whose
     * gid matches from_group; if several match, the last one wins. Example: from_group 42, groups
     * [me, 42, 7] gives 1.
     */
    public final int getSelectedIndex(ArrayList groups) {
        int selectedIndex = 0;
        if (from_group != null) {
            for (Object o1 : groups) {
                Group g = (Group) o1;
                if (g.gid == from_group) {
                    selectedIndex = groups.indexOf(g);
                }
            }
        }
        return selectedIndex;
    }

    /**
     * Builds a single-choice list: the user's name at row 0, then the current group if
     * addCurrentGroup moves it in, then the managed groups. Row 0 sets from_group to null; any
     * other row stores that group's gid and closes the dialog.
     */
    public final Dialog createGroupsDialog() {
        long mid = Long.parseLong(KApplication.session.getMid());
        ArrayList<Group> groups = KApplication.db.fetchManagedGroups(Long.parseLong(KApplication.session.getMid()), 50L);
        addCurrentGroup(mid, groups);
        Group group = new Group();
        User user = KApplication.db.fetchUser(mid);
        group.name = user.first_name + " " + user.last_name;
        // This placeholder Group only supplies the row label; choosing row 0 maps to null, so its
        // gid is never used.
        groups.add(0, group);
        CharSequence[] items = new CharSequence[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            items[i] = groups.get(i).name;
        }
        AlertDialog dialog = new AlertDialog.Builder(NewCommentActivity.this)
                .setTitle(R.string.label_from_group)
                .setSingleChoiceItems(items, getSelectedIndex(groups),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int item) {
                                from_group = (item == 0) ? null : groups.get(item).gid;
                                dialog.dismiss();
                            }
                        }).create();
        return dialog;
    }

    /**
     * Wall comments get the groups list instead. Other types get one "from group" checkbox: OK
     * stores 1L when checked and 0L otherwise, and cancel leaves from_group unchanged.
     */
    public final Dialog createSettingsDialog() {
        if (comment_type == 1) {
            return createGroupsDialog();
        }
        CharSequence[] items = {getText(R.string.label_from_group)};
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int item) {
                AlertDialog adlg = (AlertDialog) dlg;
                AbsListView lv = adlg.getListView();
                from_group = lv.isItemChecked(0) ? 1L : (long) 0;
            }
        };
        Dialog dialog = new AlertDialog.Builder(NewCommentActivity.this)
                .setMultiChoiceItems(items, null, null)
                .setTitle(R.string.title_post_options)
                .setPositiveButton(R.string.ok, positiveListener)
                .setNegativeButton(R.string.label_cancel, null).create();
        return dialog;
    }

    /**
     * Returns early before the views are bound or while finishing. Otherwise it posts the change
     * to the UI thread, so callbacks from any thread can call it.
     */
    public final void disableFieldAndButtonsInUI(final boolean disable) {
        if (btn_new_comment_save == null || isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_new_comment_save.setEnabled(!disable);
                btn_post_settings.setEnabled(!disable);
                btn_attachments.setEnabled(!disable);
                btn_add_attachment.setEnabled(!disable);
                tb_new_comment_text.setEnabled(!disable);
                add_smile.setEnabled(!disable);
            }
        });
    }

    /**
     * Runs only in edit mode with a Comment extra. For group-topic replies it rewrites mentions
     * with replaceFirst, once per name. Pattern.quote and Matcher.quoteReplacement keep names that
     * contain regex characters literal. Example: "[club12:bp-12_77|Ann], hi" with cid 77 and name
     * Ann becomes "[post77|Ann], hi", which send later turns back.
     */
    public final void fillForEdit() {
        if (!edit) {
            return;
        }
        Comment comment = (Comment) getIntent().getSerializableExtra("com.zaltatro.app.comment");
        if (comment == null) {
            return;
        }
        // Turn server mention markup back into the short [post...] form used while typing
        if (comment_type == 4 && comment.reply_to_uid > 0) {
            if (comment.replyCids != null && !comment.replyCids.isEmpty()) {
                // Reads replyUsers and replyCids in parallel, bounded by replyUsers' size.
                for (int i = 0; i < comment.replyUsers.size(); i++) {
                    String replyCid = comment.replyCids.get(i);
                    String replyUser = comment.replyUsers.get(i);
                    comment.message = comment.message.replaceFirst("\\[(id|club)\\d*:bp-\\d*_"
                                    + Pattern.quote(replyCid) + "\\|" + Pattern.quote(replyUser) + "\\],",
                            Matcher.quoteReplacement("[post" + replyCid + "|" + replyUser + "],"));
                }
            }
            comment.message = comment.message.replaceFirst("\\[(id|club)\\d*:bp-\\d*_"
                            + Pattern.quote(String.valueOf(comment.reply_to_cid)) + "\\|"
                            + Pattern.quote(String.valueOf(comment.reply_to_user_name)) + "\\],",
                    Matcher.quoteReplacement("[post" + comment.reply_to_cid + "|" + comment.reply_to_user_name + "],"));
        }
        // The message replaces the prefilled reply names set in onCreate, and the cursor moves to
        // its end.
        SpannableStringBuilder messageText = new SpannableStringBuilder(comment.message);
        SmileHelper.insertSmiles(this, comment.message, messageText, false);
        tb_new_comment_text.setText(messageText);
        tb_new_comment_text.setSelection(tb_new_comment_text.length());
        if (comment.attachments != null && !comment.attachments.isEmpty()) {
            // The comment's own attachments are loaded into the static lists, so an edit keeps
            // them unless they are removed.
            WallPostActivity.attachmentsToStrings(comment.attachments, attachments, attachments_objects);
            UpdateAttachmentsCount();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_comment_layout);
        setHeaderTitle(R.string.title_new_comment);

        // Clears leftovers a previous instance may have left in the static lists.
        attachments.clear();
        attachments_objects.clear();

        tb_new_comment_text = (EditText) findViewById(R.id.tb_new_comment_text);
        btn_new_comment_save = (Button) findViewById(R.id.btn_new_comment_save);
        btn_new_comment_save.setOnClickListener(save_OnClickListerer);

        tv_attachments_count = (TextView) findViewById(R.id.tv_attachments_count);
        ff_attachments_count_placeholder = findViewById(R.id.ff_attachments_count_placeholder);

        btn_add_attachment = (ImageButton) findViewById(R.id.btn_add_attachment);
        btn_add_attachment.setOnClickListener(add_attachment_OnClickListerer);
        btn_attachments = (ImageButton) findViewById(R.id.btn_attachments);
        btn_attachments.setOnClickListener(attachments_OnClickListerer);
        btn_post_settings = (ImageButton) findViewById(R.id.btn_post_settings);
        add_smile = (ImageButton) findViewById(R.id.add_smile);
        // The ids arrive as strings; Long.parseLong throws NumberFormatException if one is missing
        // or not numeric.
        content_id = Long.parseLong(getIntent().getStringExtra("com.zaltatro.app.pid"));
        owner_id = Long.parseLong(getIntent().getStringExtra("com.zaltatro.app.owner_id"));
        // Defaults to 0 (photo) when the extra is absent.
        comment_type = getIntent().getIntExtra("com.zaltatro.app.comment_type", 0);
        String reply_to_cid = getIntent().getStringExtra("com.zaltatro.app.reply_to_cid");
        if (reply_to_cid != null) {
            this.reply_to_cid = Long.parseLong(reply_to_cid);
        }
        this.reply_to_user_name = getIntent().getStringExtra("com.zaltatro.app.reply_to_user_name");
        if (comment_type == 4) {
            replyCids = getIntent().getStringArrayListExtra("com.zaltatro.app.replyCids");
            replyUsers = getIntent().getStringArrayListExtra("com.zaltatro.app.replyUsers");
        }
        String text = getIntent().getStringExtra("text");
        if (text == null) {
            text = "";
        }
        // Prefills the reply names followed by ", ". Example: replyUsers ["Bob"],
        // reply_to_user_name "Ann", text "" gives "Bob, Ann, ". These are the "Name," forms send
        // rewrites into post links.
        if (this.reply_to_user_name != null) {
            StringBuilder replyUsersStr = new StringBuilder();
            if (replyUsers != null) {
                for (Object replyUser : replyUsers) {
                    String replyUser_s = (String) replyUser;
                    if (replyUser_s != null && !replyUser_s.isEmpty()) {
                        replyUsersStr.append(replyUser_s).append(", ");
                    }
                }
            }
            replyUsersStr.append(this.reply_to_user_name).append(", ");
            text = String.valueOf(replyUsersStr) + text;
        }
        tb_new_comment_text.setText(text);
        tb_new_comment_text.setSelection(text.length());
        // Runs on the editor's own Editable after setText, so smile codes in the prefilled text
        // show as images.
        SmileHelper.insertSmiles(this, text, tb_new_comment_text.getText(), false);
        edit = getIntent().getBooleanExtra("com.zaltatro.app.edit", false);
        cid = getIntent().getLongExtra("com.zaltatro.app.cid", 0);
        if (edit) {
            setHeaderTitle(R.string.title_edit_comment);
        }
        // Type 3 (note) is not listed, so its button keeps the layout's visibility.
        if (comment_type == 4 || comment_type == 1 ||
                comment_type == 0 || comment_type == 2 || comment_type == 5) {
            btn_add_attachment.setVisibility(View.VISIBLE);
        }
        // Net effect: the settings button is wired up only for new comments that are not notes,
        // and then only when the owner is a group or the type is wall (1) or group topic (4).
        if (comment_type == 3 || edit || owner_id >= 0) {
            if ((comment_type == 4 && !edit) || (comment_type == 1 && !edit)) {
                btn_post_settings.setVisibility(View.VISIBLE);
                btn_post_settings.setOnClickListener(settings_OnClickListerer);
            }
        } else {
            btn_post_settings.setVisibility(View.VISIBLE);
            btn_post_settings.setOnClickListener(settings_OnClickListerer);
        }
        // Must come after the prefill above so that, in edit mode, the stored message replaces it.
        fillForEdit();
        smileKeyboard = new SmileKeyboard();
        smileKeyboard.init(this, add_smile, listener, comment_type != 3);
        smileKeyboard.registerEditText(tb_new_comment_text);
    }

    /**
     * Only dialog id 1 exists; showDialog(1) comes from the settings button.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return createSettingsDialog();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Keeps attachments from this screen out of the next comment screen, since the lists are
        // static.
        attachments.clear();
        attachments_objects.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed only when the confirm dialog is showing; with an empty field, back
        // works normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && onConfirmCancel()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // PhotoChooser sees every result first and acts on its own request codes; the branches
        // below handle the rest.
        PhotoChooser.onActivityResult(this, requestCode, resultCode, intent, photoChooserCallback);
        // The picker returns comma-separated ids, e.g. "a,b" adds two entries, both tagged
        // "audio". The toast appears even when nothing was added.
        if ((requestCode == 0 || requestCode == 4) && resultCode == RESULT_OK) {
            // audio attached
            String audios = intent.getStringExtra("audios");
            if (audios != null && !audios.isEmpty()) {
                String[] audios_arr = audios.split(",");
                for (String s : audios_arr) {
                    attachments.add(s);
                    attachments_objects.add("audio");
                }
            }
            Toast.makeText(getApplicationContext(), R.string.audio_attached, Toast.LENGTH_LONG).show();
        }

        if ((requestCode == 6 || requestCode == 3) && resultCode == RESULT_OK) {
            // Missing extras default to 0, giving e.g. "video0_0".
            long attached_video_id = intent.getLongExtra("video_id", 0);
            long attached_video_owner_id = intent.getLongExtra("owner_id", 0);
            Log.i("Kate.NewCommentActivity", "attached_video_id=" + attached_video_id + " attached_video_owner_id=" + attached_video_owner_id);
            String video_str = "video" + attached_video_owner_id + "_" + attached_video_id;
            attachments.add(video_str);
            attachments_objects.add("video");

            Toast.makeText(getApplicationContext(), R.string.video_attached, Toast.LENGTH_LONG).show();
        }

        // One uri uploads directly with the chosen rotation. Several uris go through MultiUploader
        // one at a time, without rotation. Defaults: resize option 2, rotate 0.
        if (requestCode == 7 && resultCode == RESULT_OK) {
            final ArrayList uris = (ArrayList) intent.getSerializableExtra("uris");
            int resize_option = intent.getIntExtra("resize_option", 2);
            int rotate = intent.getIntExtra("rotate", 0);

            displayToast(R.string.photo_upload_started);
            if (uris.size() == 1) {
                new WallUploader(this, (Uri) uris.get(0), owner_id, resize_option, uploadCallback, rotate, null).upload();
            } else {
                MultiUploader multi_uploader = new MultiUploader(uris, resize_option);
                multi_uploader.start();
            }
        }

        if (requestCode == 9 && resultCode == RESULT_OK) {
            long attached_doc_id = intent.getLongExtra("doc_id", 0);
            long attached_doc_owner_id = intent.getLongExtra("owner_id", 0);
            String video_str = "doc" + attached_doc_owner_id + "_" + attached_doc_id;
            attachments.add(video_str);
            attachments_objects.add("doc");
        }
        // Handled for any result code; on cancel the intent can be null, and index -1 is passed.
        if (requestCode == 10) {
            int downloaded_index = -1;
            if (intent != null) {
                downloaded_index = intent.getIntExtra("index", -1);
            }
            smileKeyboard.updatePages(downloaded_index);
        }

        // загрузка видео -----------------
        if (1 == requestCode) {
            // The gallery Uri goes on to the upload details screen (request 11).
            if (Activity.RESULT_OK == resultCode) {
                Uri uri = intent.getData();
                showVideoUploadActivity(uri);
            }
        }

        // Starts the upload; the group id is passed as -owner_id for group-owned content, and null
        // otherwise. The attachment is added later, in MyVideoUploadCallback.success.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            Uri uri = (Uri) intent.getParcelableExtra("uri");
            String name = intent.getStringExtra("name");
            String desc = intent.getStringExtra("desc");
            MyVideoUploadCallback callback = new MyVideoUploadCallback();
            callback.name = name;
            VideoUploader uploader = new VideoUploader(this, uri, null, callback);
            uploader.upload(name, desc, owner_id < 0 ? -owner_id : null, null, null, false, "comment");
            displayToast(R.string.upload_started);
        }
        // Inserts a mention at the cursor, with a space before it unless the text is empty, the
        // cursor is at 0 or a space precedes it. Example: "hi", cursor 2, uid 5 for Ann Lee gives
        // "hi *id5 (Ann Lee) ". uid 0 returns early and skips the counter update at the end.
        if (requestCode == 12 && resultCode == RESULT_OK) {
            long uid = intent.getLongExtra("com.zaltatro.app.member_id", 0);
            if (uid == 0) {
                return;
            }
            Editable text = tb_new_comment_text.getText();
            int cursor = tb_new_comment_text.getSelectionEnd();
            String mention = "*id" + uid;
            if (text.length() != 0 && cursor > 0 && text.charAt(cursor - 1) != ' ') {
                mention = " " + mention;
            }
            User user = KApplication.db.fetchUser(uid);
            if (user != null) {
                mention += " (" + user.first_name + " " + user.last_name + ") ";
            } else {
                mention += " ";
            }
            text.insert(cursor, mention);
        }
        // Runs after every branch above, including results PhotoChooser handled, so the badge
        // matches the lists.
        UpdateAttachmentsCount();
    }

    /**
     * Only the first Photo in the list is attached, as "photo<owner>_<pid>" with the Photo itself
     * as its object. The list changes are posted to the UI thread, and AttachmentsActivity is told
     * they changed.
     */
    public final void photoAttachmentsUploaded(final ArrayList photos) {
        if (photos.isEmpty()) {
            return;
        }
        final Photo uploaded_photo = (Photo) photos.get(0);
        final String attachment = "photo" + uploaded_photo.owner_id + "_" + uploaded_photo.pid;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                attachments.add(attachment);
                attachments_objects.add(uploaded_photo);
                AttachmentsActivity.attachmentsChanged();

                UpdateAttachmentsCount();
                Toast.makeText(getApplicationContext(), R.string.image_attached, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Holds the video name for the stub record. On success it attaches
     * "video<owner>_<vid>_<remixhash>", where owner is the group id (negative) or the user's id,
     * and updates the lists on the UI thread. Failure only shows a toast.
     */
    public class MyVideoUploadCallback implements VideoUploadCallback {
        public String name;

        public void success(final long vid, String remixhash) {
            VideoUploadActivity.createStubVideo(vid, name);
            displayToast(R.string.toast_video_saved);

            long owner_id = (NewCommentActivity.this.owner_id < 0) ? NewCommentActivity.this.owner_id :
                    Long.parseLong(KApplication.session.getMid());
            String attachment = "video" + owner_id + "_" + vid + "_" + remixhash;
            runOnUiThread(() -> {
                attachments.add(attachment);
                attachments_objects.add("video");
                UpdateAttachmentsCount();
            });
        }

        public void fail() {
            displayToast(R.string.toast_video_saved_error);
        }
    }

    /**
     * Request 11 returns the uri plus name and description for the upload.
     */
    public final void showVideoUploadActivity(Uri uri) {
        Intent intent = new Intent();
        intent.setClass(this, VideoUploadActivity.class);
        intent.putExtra("com.zaltatro.app.is_private", true);
        intent.setData(uri);
        startActivityForResult(intent, 11);
    }

    /**
     * Uploads photos in sequence. i starts at -1, so start() moves it to 0. Each successful upload
     * attaches its photo and then starts the next one on the UI thread.
     */
    public class MultiUploader {
        public int i = -1;
        public final ArrayList uris;
        public final int resizeOption;

        public MultiUploader(ArrayList uris, int resizeOption) {
            this.uris = uris;
            this.resizeOption = resizeOption;
        }

        public void start() {
            uploadNextPhoto();
        }

        public final UploadCallback cyclicUploadCallback = new UploadCallback() {
            @Override
            public void success(final ArrayList new_photos) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoAttachmentsUploaded(new_photos);
                        uploadNextPhoto();
                    }
                });
            }
        };

        public final void uploadNextPhoto() {
            i++;
            // Stops at the end of the list or once the screen is finishing, so no uploads start
            // after the user leaves.
            if (i >= uris.size() || isFinishing()) {
                return;
            }
            // Example: the second of five photos shows "<title> 2/5".
            String progress_message = getText(R.string.title_uploading_image) + " " + (i + 1) + "/" + uris.size();
            Uri uri = (Uri) uris.get(i);
            String type = getContentResolver().getType(uri);
            Log.i("Kate.NewCommentActivity", "type=" + type);
            // Uris whose content type is missing or not an image are skipped by recursion.
            // Example: [image, pdf, image] uploads indices 0 and 2.
            if (type == null || !type.startsWith("image/")) {
                uploadNextPhoto();
                return;
            }
            new WallUploader(NewCommentActivity.this, uri, owner_id, resizeOption, cyclicUploadCallback, null, progress_message).upload();
        }
    }
}
