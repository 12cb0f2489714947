/*
 * Lets the user compose a wall post, edit an existing or suggested one, or post content shared
 * from another app, then sends it through the session on a background thread. Attachments live in
 * two static parallel lists: identifier strings and, at the same index, a type tag or the attached
 * object. They are filled from child activities started for a result, from photo and video
 * uploads, from link lookups and from the post loaded from the local database. onActivityResult
 * dispatches on request codes, checkAttachments validates the combination before saving, and
 * callback_save finishes the activity and empties both lists.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.notifications.PhotoUploadNotification;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.photoupload.VideoUploadCallback;
import com.zaltatro.app.photoupload.VideoUploader;
import com.zaltatro.app.photoupload.WallUploader;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.smile.SmileKeyboard;
import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.TimeFix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The attachment lists are static, so they outlive any single instance; onCreate clears them on
 * entry and callback_save clears them after a successful save.
 */
public class WallPostActivity extends BaseActivity {

    /**
     * Identifier strings sent with the post, such as "photo<owner>_<id>", "video<owner>_<id>",
     * "doc<owner>_<id>", "poll<owner>_<id>", "location:<lat>;<lon>" or a bare link URL. Every add
     * here is paired with an add to attachments_objects, so index i in both lists describes one
     * attachment. numberOfAtts casts every element to String, so only strings may be stored here.
     */
    public static final ArrayList attachments = new ArrayList();
    /**
     * Parallel to attachments: a type tag string ("audio", "video", "doc", "poll", "link",
     * "location", "album", "audio_playlist", "photo") or the Photo or WallMessage object itself.
     * updateLocation looks for the "location" tag here to allow only one location.
     */
    public static final ArrayList attachments_objects = new ArrayList();

    public EditText tb_new_post_text;
    public Button btn_save;
    public ImageButton btn_post_settings;
    public LinearLayout ll_publish_date;

    /**
     * Wall owner: a negative value is a group whose id is -owner_id, a positive value is a user.
     * onCreate replaces 0 with the session user's id.
     */
    public long owner_id;
    /**
     * Boxed so that null means "publish now". The value is in seconds (updatePublishDateLayout
     * multiplies it by 1000), and it is only ever set from positive values.
     */
    public Long publish_date;
    /**
     * A value above 0 means an existing post is being edited (see edit_post); it is also passed to
     * createWallPost when a suggested post is published.
     */
    public long post_id;
    public String post_text;
    /**
     * Post options chosen in the settings dialog. is_suggest only selects the success toast, while
     * is_suggested routes an edit through createWallPost instead of editWallPost.
     */
    public boolean only_friends = false;
    public boolean from_group = false;
    public boolean signed = false;
    public boolean edit_post = false;
    public boolean is_suggest = false;
    public boolean is_suggested = false;
    public String copyright_link;
    public ImageButton add_smile;
    public TextView tv_attachments_count;
    public View ff_attachments_count_placeholder;
    public TextView counter;
    public TextView tb_publish_date;
    public ImageButton btn_attachments;
    public ImageButton btn_add_attachment;
    /**
     * Result of session.parseAttachedLink, written by getLinkPhoto and passed to createWallPost.
     * It is null when the link was not recognised or no link was resolved.
     */
    public String link_photo_id;

    /**
     * Uploads several picked images one after another. Each upload's success callback starts the
     * next one, so only one upload runs at a time. The progress title carries the item's position,
     * and a single final toast plus notification cancel mark the end of the chain.
     */
    public class MultiUploader {

        public final ArrayList uris;
        /**
         * Starts at -1 because uploadNextPhoto increments before using it, so the first call
         * handles item 0.
         */
        public int index = -1;
        public final int resizeOption;

        public MultiUploader(ArrayList uris, int resizeOption) {
            this.uris = uris;
            this.resizeOption = resizeOption;
        }

        public void start() {
            displayToast(R.string.photo_upload_started);
            uploadNextPhoto();
        }

        public final void uploadNextPhoto() {
            ++index;
            if (index >= uris.size()) {
                displayToast(R.string.image_attached);
                PhotoUploadNotification.cancel();
                return;
            }
            if (isFinishing())
                return;
            String progress_title_prefix = getText(R.string.title_uploading_image)
                    + " " + (index + 1) + "/" + uris.size();
            Uri uri = (Uri) uris.get(index);
            String fileType;
            fileType = getContentResolver().getType(uri);
            Log.i("Kate.WallPostActivity", "type=" + fileType);
            if (fileType != null && fileType.startsWith("image/")) {
                WallUploader uploader = new WallUploader(
                        WallPostActivity.this,
                        uri,
                        owner_id,
                        resizeOption,
                        cyclicUploadCallback,
                        null,
                        progress_title_prefix);
                // Keeps the shared progress notification alive between items; it is cancelled only
                // once, when the chain passes the last URI.
                uploader.cancel_notification = false;
                uploader.upload();
            }
            else
                // not an image, skip it
                uploadNextPhoto();
        }

        /**
         * Only success is overridden. It hops to the UI thread so that recording the photo and
         * starting the next upload happen there, in that order.
         */
        public final UploadCallback cyclicUploadCallback = new UploadCallback() {

            @Override
            public void success(final ArrayList newPhotos) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoAttachmentsUploaded(newPhotos);
                        uploadNextPhoto();
                    }
                });
            }
        };

    }

    /**
     * Order matters: the session check comes before any use of KApplication.session; owner_id and
     * the flags are set before checkForMyWall, displaySharedContent and showPost read them; and
     * the publish-date views are looked up before updatePublishDateLayout touches them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wall_post);
        setHeaderTitle(R.string.title_new_post);
        setupMenuButton();

        // Without a session there is no user id to post as, so the screen closes at once. btn_save
        // then stays null, which disableFieldAndButtonsInUI checks for.
        if (KApplication.session==null)
        {
            finish();
            return;
        }

        // Leftovers from an earlier compose screen would otherwise be posted again, because the
        // lists are static.
        attachments.clear();
        attachments_objects.clear();

        tb_new_post_text = ((EditText) findViewById(R.id.tb_text));
        tb_new_post_text.addTextChangedListener(new TextChangedListener());
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_post_settings = (ImageButton) findViewById(R.id.btn_post_settings);

        btn_save.setOnClickListener(save_OnClickListerer);
        btn_post_settings.setOnClickListener(settings_OnClickListerer);

        add_smile = (ImageButton) findViewById(R.id.add_smile);

        tv_attachments_count = (TextView) findViewById(R.id.tv_attachments_count);
        ff_attachments_count_placeholder = findViewById(R.id.ff_attachments_count_placeholder);

        // A missing owner extra means the current user's own wall.
        owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
        if (owner_id==0)
            owner_id = Long.parseLong(KApplication.session.getMid());

        post_id = getIntent().getLongExtra("com.zaltatro.app.post_id", 0);
        post_text = getIntent().getStringExtra("com.zaltatro.app.post_text");

        // Only a positive extra sets publish_date; 0 leaves it null, so the post is published
        // immediately.
        long publish_date_tmp = getIntent().getLongExtra("com.zaltatro.app.publish_date", 0);
        if (publish_date_tmp>0)
            publish_date = publish_date_tmp;

        edit_post = post_id>0;
        is_suggest = getIntent().getBooleanExtra("com.zaltatro.app.is_suggest", false);
        is_suggested = getIntent().getBooleanExtra("com.zaltatro.app.is_suggested", false);

        signed = getIntent().getBooleanExtra("signed", false);
        copyright_link = getIntent().getStringExtra("copyright_link");

        // Posting as the group is preselected only when the local database lists the user as admin
        // or editor. For example, owner_id -42 checks group 42.
        if (owner_id<0) {
            long mid = Long.parseLong(KApplication.session.getMid());
            if (KApplication.db.isAdminOrEditorInGroup(mid, -owner_id)) {
                from_group = true;
            }
        }

        btn_add_attachment = (ImageButton) findViewById(R.id.btn_add_attachment);
        btn_add_attachment.setOnClickListener(add_attachment_OnClickListerer);

        btn_attachments = (ImageButton) findViewById(R.id.btn_attachments);
        btn_attachments.setOnClickListener(attachments_OnClickListerer);

        // displaySharedContent may fill the text box or start a photo upload flow for an incoming
        // share. UpdateAttachmentsCount then shows the badge for the still-empty lists.
        checkForMyWall();
        displaySharedContent();
        UpdateAttachmentsCount();

        // When editing a post on a user wall, the settings button is hidden, which overrides the
        // visibility checkForMyWall just set. A suggested post is always signed and gets its own
        // header.
        if (edit_post) {
            if (!is_suggested) {
                if (owner_id > 0) {
                    findViewById(R.id.btn_post_settings).setVisibility(View.GONE);
                }
            } else {
                signed = true;
                setHeaderTitle(R.string.label_suggested_post);
            }

            showPost();
        }

        // counter is looked up only after showPost and displaySharedContent may already have set
        // text. That is why TextChangedListener returns early while counter is null.
        counter = (TextView) findViewById(R.id.counter);

        ll_publish_date = (LinearLayout) findViewById(R.id.ll_publish_date);
        ll_publish_date.setOnClickListener(publish_dater_OnClickListerer);
        tb_publish_date = (TextView) findViewById(R.id.tb_publish_date);
        ((ImageButton) findViewById(R.id.ib_publish_date_clear)).setOnClickListener(publish_date_clear_OnClickListerer);
        updatePublishDateLayout();

        // Attachments passed in the intent are appended after any loaded from an edited post. A
        // photo is stored as "photo<owner>_<pid>" together with its Photo object.
        Photo photo = (Photo) getIntent().getSerializableExtra("com.zaltatro.app.photo");
        if (photo!=null) {
            String attached_photo_id = String.valueOf(photo.pid);
            Log.i("Kate.WallPostActivity", "attached_photo_id="+attached_photo_id+" owner_id="+photo.owner_id);
            attachments.add("photo"+photo.owner_id+"_"+attached_photo_id);
            attachments_objects.add(photo);
        }

        // An audio playlist or audio identifier arrives as a ready-made string and is stored
        // unchanged.
        String intent_audio = getIntent().getStringExtra("com.zaltatro.app.audio_playlist");
        if (!TextUtils.isEmpty(intent_audio)) {
            attachments.add(intent_audio);
            attachments_objects.add("audio_playlist");
        }

        String intent_audio_attachment = getIntent().getStringExtra("com.zaltatro.app.audio_attachment");
        if (!TextUtils.isEmpty(intent_audio_attachment)) {
            attachments.add(intent_audio_attachment);
            attachments_objects.add("audio");
        }

        // The smile keyboard is bound to the add_smile button and to the listener field, which
        // inserts smiles or sends backspace into the post text.
        smileKeyboard = new SmileKeyboard();
        smileKeyboard.init(this, add_smile, listener);
        smileKeyboard.registerEditText(tb_new_post_text);
    }

    public final void getLinkPhoto(final String link) {
        new Thread(() -> {
            showProgressBar(true);
            KApplication.session.parseAttachedLink(link, new Callback(WallPostActivity.this) {
                @Override
                public void ready(Object result) {
                    link_photo_id = (String) result;
                    if (link_photo_id != null) {
                        runOnUiThread(() -> {
                            attachments.add(fixHttpString(link));
                            attachments_objects.add("link");
                            UpdateAttachmentsCount();
                        });
                    } else {
                        runOnUiThread(() -> {
                            tb_new_post_text.getText().append(" ").append(link);
                        });
                    }
                }
            }, WallPostActivity.this);
            showProgressBar(false);
        }).start();
    }

	/**
	 * Enables or disables every input during a save. The btn_save check covers an onCreate that
	 * returned early before the views were found. The toggle is posted to the UI thread, so the
	 * method can be called from the save callback's thread.
	 */
	private void disableFieldAndButtonsInUI(final boolean disabled)
	{
        if (btn_save==null) return;
		if (isFinishing())
			return;

        runOnUiThread(new Runnable() {

			@Override
			public void run() {
				btn_save.setEnabled(!disabled);
				btn_post_settings.setEnabled(!disabled);
				btn_attachments.setEnabled(!disabled);
				btn_add_attachment.setEnabled(!disabled);
				add_smile.setEnabled(!disabled);
				tb_new_post_text.setEnabled(!disabled);
				}
		});

	}

    /**
     * Save runs these steps in order: reject empty content, validate the attachment mix, lock the
     * UI, then send on a worker thread. The network call stays off the UI thread, and the UI is
     * unlocked again only by callback_save.error.
     */
    public final View.OnClickListener save_OnClickListerer = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            final String text = tb_new_post_text.getText().toString();
			// A post needs either text or at least one attachment; only if both are empty does a
			// toast appear and save stop.
			if (text.isEmpty() && attachments.isEmpty())
			{
				Toast.makeText(getApplicationContext(), R.string.message_empty, Toast.LENGTH_LONG).show();
				return;
			}

            // checkAttachments returns the first broken rule as a message, and the dialog shows it
            // as is.
            final String error = checkAttachments(text);
            if (!TextUtils.isEmpty(error)) {
                new AlertDialog.Builder(WallPostActivity.this).setMessage(error).create().show();
                return;
            }

            disableFieldAndButtonsInUI(true);
			showProgressBar(true);

			Thread contactSaveThread = new Thread() {

				public void run() {

                    // This refers to the same static list, not a copy, so later edits to
                    // attachments are seen here.
                    ArrayList _attachments = attachments;

                    // The first and second elements of the returned array are passed as the two
                    // location arguments of the session call.
                    String _location[] = Helper.extractLocationFromAttachments(_attachments);

					// Only a normal edit uses editWallPost. New posts and the publishing of a
					// suggested post (which keeps its post_id) both go through createWallPost.
					if (edit_post && !is_suggested)
						KApplication.session.editWallPost(owner_id, post_id, text, _attachments, _location[0], _location[1], 0L, publish_date, signed, copyright_link, callback_save, WallPostActivity.this);
					else
					{
						// The export argument is computed only when posting to the user's own
						// wall; elsewhere it stays null.
						String export = null;
						if (isMe())
							export = getExportString();
						KApplication.session.createWallPost(    owner_id,
                                                                text,
                                                                _attachments,
                                                                export,
                                                                only_friends,
                                                                from_group,
                                                                signed,
                                                                _location[0],
                                                                _location[1],
                                                                publish_date,
                                                                post_id,
                                                                copyright_link,
                                                                link_photo_id,
                                                                callback_save,
                                                                WallPostActivity.this);
						MessageThreadFragment.onlineWarning(WallPostActivity.this);
						MessageThreadFragment.setOffline();
					}
				}
			};
            contactSaveThread.start();
		}
	};

	/**
	 * Receives the session's answer to a save. On error it unlocks the UI so the user can retry,
	 * and the lists are kept. On success it finishes the activity with RESULT_OK.
	 */
	public final Callback callback_save = new Callback(this) {

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
            disableFieldAndButtonsInUI(false);
        }

        @Override
        public void ready(Object obj) {
			showProgressBar(false);
			runOnUiThread(new Runnable() {

				public void run() {
                    // Toast choice: a normal edit shows done, otherwise is_suggest shows the
                    // suggested toast, otherwise the created toast.
                    if (edit_post && !is_suggested)
                        Toast.makeText(getApplicationContext(), R.string.done, Toast.LENGTH_LONG).show();
                    else if (is_suggest)
                        Toast.makeText(getApplicationContext(), R.string.toast_wall_post_suggested, Toast.LENGTH_LONG).show();
					else
                        Toast.makeText(getApplicationContext(), R.string.wall_post_created, Toast.LENGTH_LONG).show();

                    WallPostActivity.this.setResult(RESULT_OK);
                    WallPostActivity.this.finish();
                    // The lists are emptied after finish() is requested so that the next compose
                    // screen starts clean.
                    attachments.clear();
                    attachments_objects.clear();
                }
			});
		}
	};

    public final View.OnClickListener add_attachment_OnClickListerer = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            createAddAttachmentDialog();
        }
    };

	/**
	 * Returns the two export flags in the fixed order [export_twitter, export_facebook], which
	 * matches rows 0 and 1 of the export dialog. Both default to true when they were never saved.
	 */
	public final boolean[] getExportValues()
	{
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WallPostActivity.this);
        boolean twitter = preferences.getBoolean("export_twitter", true);
        boolean facebook = preferences.getBoolean("export_facebook", true);

		return new boolean[]{twitter,facebook};
	}

	/**
	 * apply() stores the flags asynchronously; getExportValues reads them back through the same
	 * default preferences.
	 */
	public final void saveExportValues(boolean twitter, boolean facebook)
	{
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WallPostActivity.this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("export_twitter", twitter);
        editor.putBoolean("export_facebook", facebook);
        editor.apply();
	}

    public final String getExportString() {
        getExportValues();
        return "";
    }

    /**
     * Opens the attachment list screen. onResume recomputes the badge when this screen comes back
     * to the front.
     */
    public final View.OnClickListener attachments_OnClickListerer = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(WallPostActivity.this, AttachmentsActivity.class);
            intent.putExtra("com.zaltatro.app.is_message_attachments", false);
			startActivity(intent);
		}
	};

	/**
	 * Shows the attachment count in the badge, hides the badge placeholder when the list is empty
	 * and runs the limit check. Here the last argument of checkLimitAttachments is false, while
	 * the attach dialog passes true and treats a true result as a block.
	 */
	final void UpdateAttachmentsCount() {
        if (tv_attachments_count!=null && attachments!=null) {
		    tv_attachments_count.setText(String.valueOf(attachments.size()));
		    ff_attachments_count_placeholder.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
            Helper.checkLimitAttachments(this, attachments.size(), false, false);
        }
	}

    /**
     * Dialog id 1 is built by createSettingsDialog through onCreateDialog, and onPrepareDialog
     * refreshes its checkboxes before each showing.
     */
    public final View.OnClickListener settings_OnClickListerer = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog(1);
        }
    };

    /**
     * Renders the smile code into spans and inserts it at the cursor's selection end without
     * replacing any selected text.
     */
    private void addSmile(String smile) {
        SpannableStringBuilder sb = new SpannableStringBuilder(smile);
        SmileHelper.insertSmiles(WallPostActivity.this, smile, sb, false);
        tb_new_post_text.getText().insert(tb_new_post_text.getSelectionEnd(), sb);
    }

	/**
	 * True when owner_id is 0 or, as a string, equals the session user id. For example, owner_id
	 * 123 with session id "123" gives true.
	 */
	public final boolean isMe() {
		return owner_id == 0 || Long.toString(owner_id).equals(KApplication.session.getMid());
	}

    /**
     * Only user walls are handled: the settings button is shown on the user's own wall and hidden
     * on another user's wall. For groups, the layout's visibility is kept.
     */
    public final void checkForMyWall() {
        if (owner_id > 0) {
            if (isMe())
                btn_post_settings.setVisibility(View.VISIBLE);
            else
                btn_post_settings.setVisibility(View.GONE);
        }
    }

    /**
     * Counts attachment strings that start with the given prefix. For example, "photo-5_9" counts
     * toward "photo". Every element is cast to String.
     */
    public int numberOfAtts(String type) {
			int count = 0;
			for (Object att : attachments)
				if (((String) att).startsWith(type))
					count++;
			return count;
		}

    /**
     * Checks the rules from top to bottom and returns the message of the first one broken, or null
     * if all pass. A poll or a document alone with empty text is rejected (size < 2). Photos plus
     * videos may not exceed 10, so 7 photos and 4 videos fail. Audio needs at least one photo and
     * may not be combined with video. At most one document and at most 10 audio are allowed.
     */
    public final String checkAttachments(String text) {
        int photo = numberOfAtts("photo");
        int video = numberOfAtts("video");

        if (numberOfAtts("poll") > 0 && TextUtils.isEmpty(text) && attachments.size()<2)
            return "Опрос не может быть единственным вложением — нужен текст, фото или видео";
        if (numberOfAtts("doc") > 0 && TextUtils.isEmpty(text) && attachments.size()<2)
            return "Документ не может быть единственным вложением — нужен текст, фото или видео";
        if (photo+video>10)
            return "К посту можно прикрепить до 10 медиавложений: фото или видео";
        if (numberOfAtts("audio") > 0 && numberOfAtts("photo") == 0)
            return "Прикрепить аудио можно только если к посту прикреплено ещё и фото";
        if (numberOfAtts("audio") > 0 && numberOfAtts("video") > 0)
            return "Аудио не может сочетаться с видео";
        if (numberOfAtts("doc")>1)
            return "К посту можно прикрепить не более одного документа";
        if (numberOfAtts("audio")>10)
            return "Прикрепить можно не более 10 аудио";

        return null;
    }

	/**
	 * Fills the editor for an edit: the text goes in with smiles rendered and the cursor at the
	 * end, then the post's attachments are loaded from the local database into the shared lists.
	 * If the post is not in the database, the screen closes. Any exception is reported, and the
	 * badge is still updated afterwards.
	 */
	public final void showPost() {

		try {
			if (post_text == null)
				post_text = "";
            SpannableStringBuilder sb = new SpannableStringBuilder(post_text);
            SmileHelper.insertSmiles(this, post_text, sb, false);
            tb_new_post_text.setText(sb);
            tb_new_post_text.setSelection(post_text.length(), post_text.length());

			long mid = Long.parseLong(KApplication.session.getMid());

			WallMessage post = KApplication.db.fetchWallPostFull(post_id, owner_id, mid);
			if (post == null)
			{
				finish();
				return;
			}

            attachmentsToStrings(post.attachments, attachments, attachments_objects);
		}
		catch (Exception e) {
			e.printStackTrace();
            Helper.reportError(e);
		}

        UpdateAttachmentsCount();
	}

    /**
     * Leaving with text in the editor first asks for confirmation; thereIsText shows that dialog
     * itself.
     */
    @Override
    public void onGoHome() {
        if (thereIsText()) return;
        super.onGoHome();
    }

    /**
     * Only text counts: attachments alone do not trigger the confirmation. When it returns true,
     * it has already opened the cancel confirmation dialog.
     */
    public final boolean thereIsText() {
        if (!tb_new_post_text.getText().toString().isEmpty()) {
            showCancelConfirmDialog();
            return true;
        }
        return false;
    }

    /**
     * Back is consumed while text is present, so the confirmation dialog decides whether to close.
     */
    @Override
	public boolean onKeyDown(int i, KeyEvent keyevent) {
		if (i == KeyEvent.KEYCODE_BACK && thereIsText())
				return true;
		return super.onKeyDown(i, keyevent);
	}

	/**
	 * Every result is first offered to PhotoChooser, then matched by request code: 0 and 4 are
	 * audio, 3 and 6 video, 7 photo upload options, 8 a drawn image, 9 a document, 1501 the map,
	 * 11 the publish date, 12 a poll, 13 a mention, 1 a gallery video and 14 video upload details.
	 * Only RESULT_OK results are used. Any Throwable is reported instead of crashing, and the
	 * badge is refreshed at the end.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            PhotoChooser.onActivityResult(this, requestCode, resultCode, data, photoChooserCallback);

            if ((requestCode == 0 || requestCode == 4) && resultCode == RESULT_OK) {

                // The audio picker returns a comma-separated list, and each piece becomes its own
                // "audio" attachment: "a,b" adds two entries.
                String audios = data.getStringExtra("audios");
                if (audios != null && !audios.isEmpty()) {
                    String audio[] = audios.split(",");
                    for (String aid : audio) {
                        attachments.add(aid);
                        attachments_objects.add("audio");
                    }
                }

                Toast.makeText(getApplicationContext(), R.string.audio_attached, Toast.LENGTH_LONG).show();
            }

            if ((requestCode == 6 || requestCode == 3) && resultCode == RESULT_OK) {
                // Missing extras default to 0. For example, owner -5 and id 77 produce
                // "video-5_77".
                long attached_video_id = data.getLongExtra("video_id", 0);
                long attached_video_owner_id = data.getLongExtra("owner_id", 0);

                Log.i("Kate.WallPostActivity", "attached_video_id="+attached_video_id+" attached_video_owner_id="+attached_video_owner_id);

                String attchment = "video" + attached_video_owner_id + "_" + attached_video_id;
                attachments.add(attchment);
                attachments_objects.add("video");

                Toast.makeText(getApplicationContext(), R.string.video_attached, Toast.LENGTH_LONG).show();
            }

            if (requestCode == 7 && resultCode == RESULT_OK) {

                // A single image goes straight to WallUploader together with the chosen rotation.
                // Several images go to MultiUploader, which passes no rotation per item.
                ArrayList uris = (ArrayList) data.getSerializableExtra("uris");
                int resize_option=data.getIntExtra("resize_option", 2);
                int rotate=data.getIntExtra("rotate", 0);

                displayToast(R.string.photo_upload_started);

                if (uris.size() == 1) {
                    new WallUploader(this, (Uri) uris.get(0), owner_id, resize_option, uploadCallback, rotate, null).upload();
                }
                else {
                    new MultiUploader(uris, resize_option).start();
                }
            }

            if (requestCode == 8 && resultCode == RESULT_OK) {
                Uri uri = Uri.parse(data.getStringExtra("uri"));

                displayToast(R.string.photo_upload_started);

                // A drawn image is uploaded with resize option 0 and no rotation.
                new WallUploader(this, uri, owner_id, 0, uploadCallback, 0, null).upload();
            }

            if (requestCode == 9 && resultCode == RESULT_OK) {
                long doc_id = data.getLongExtra("doc_id", 0);
                long doc_owner_id = data.getLongExtra("owner_id", 0);
                String attchment = "doc" + doc_owner_id + "_" + doc_id;
                attachments.add(attchment);
                attachments_objects.add("doc");
            }

            if (Helper.isGoogleMapsSupported() && requestCode == 1501 && resultCode == RESULT_OK) {
                String latitude = data.getStringExtra("latitude");
                String longitude = data.getStringExtra("longitude");

                updateLocation(latitude, longitude);
            }
            // Only a positive date replaces publish_date, but the layout is refreshed in either
            // case.
            if (requestCode == 11 && resultCode == RESULT_OK) {
                long publish_date_tmp = data.getLongExtra("publish_date", 0);
                if (publish_date_tmp>0)
                    publish_date = publish_date_tmp;

                updatePublishDateLayout();
            }
            if (requestCode == 12 && resultCode == RESULT_OK) {
                long poll_id = data.getLongExtra("poll_id", 0);
                long poll_owner_id = data.getLongExtra("owner_id", 0);

                String attchment = "poll" + poll_owner_id + "_" + poll_id;
                attachments.add(attchment);
                attachments_objects.add("poll");
            }
            // Inserts a mention at the cursor, with a space in front when the previous character
            // is not a space. For example, text "Hi" with the cursor at 2 and member 5 named Ann
            // Lee becomes "Hi *id5 (Ann Lee) ". If the member is not in the local database, only
            // "*id5 " is inserted.
            if (requestCode == 13 && resultCode == RESULT_OK) {
                long member_id = data.getLongExtra("com.zaltatro.app.member_id", 0);

                if (member_id>0) {
                    Editable message = tb_new_post_text.getText();
                    int selectionEnd = tb_new_post_text.getSelectionEnd();

                    String prefix = "";
                    if (message.length()!=0 && selectionEnd>0 && message.charAt(selectionEnd - 1) != ' ')
                        prefix = " ";

                    String mention = prefix+"*id"+member_id;
                    User user = KApplication.db.fetchUser(member_id);
                    if (user!=null)
                        mention+=" ("+user.first_name+" "+user.last_name+") ";
                    else
                        mention+=" ";

                    message.insert(selectionEnd, mention);
                }
		    }

            // A video picked from the gallery is not uploaded yet; VideoUploadActivity first
            // collects the name and description, which come back as request code 14.
            if (1 == requestCode && resultCode == RESULT_OK) {
                Uri selectedVideo = data.getData();
                showVideoUploadActivity(selectedVideo);
            }
            if (requestCode == 14 && resultCode == RESULT_OK) {
                Uri videoUri = data.getParcelableExtra("uri");
                String name = data.getStringExtra("name");
                String desc = data.getStringExtra("desc");
                final VideoUploader uploader = new VideoUploader(this, videoUri, null, new MyVideoUploadCallback());
                // On a group wall the video is uploaded into group -owner_id; otherwise no group
                // is given.
                uploader.upload(name, desc, owner_id<0 ? Long.valueOf(-owner_id) : null, null, null, false, "post");
                displayToast(R.string.upload_started);
            }

            UpdateAttachmentsCount();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Turns a finished video upload into an attachment. The owner part is owner_id for group walls
     * and the session user otherwise, so owner -42, id 9 and key "k" give "video-42_9_k".
     */
    public class MyVideoUploadCallback implements VideoUploadCallback {
        @Override
        public void fail() {
            displayToast(R.string.toast_video_saved_error);
        }

        @Override
        public void success(final long videoId, final String accessKey) {
            displayToast(R.string.toast_video_saved);
            StringBuilder sb = new StringBuilder();
            sb.append("video");
            sb.append(owner_id < 0 ? owner_id : Long.parseLong(KApplication.session.getMid()));
            sb.append("_");
            sb.append(videoId);
            sb.append("_");
            sb.append(accessKey);
            final String attchment = sb.toString();
            // The callback thread is not assumed to be the UI thread, so the list and badge
            // updates are posted.
            runOnUiThread(() -> {
                attachments.add(attchment);
                attachments_objects.add("video");
                UpdateAttachmentsCount();
            });
        }
    }

	/**
	 * Converts API Attachment objects into identifier strings plus tags, appending to the given
	 * lists. Each recognised type with a non-null payload adds exactly one entry to each list,
	 * which keeps them aligned; any other item is skipped. Audio and photo get a trailing
	 * "_<access_key>" only when the key is non-empty, so photo owner 10, pid 20 and no key gives
	 * "photo10_20". Geo uses the same "location:" format as updateLocation, and wall posts keep
	 * the WallMessage object as their tag.
	 */
	public static void attachmentsToStrings(final ArrayList source, final ArrayList strings, final ArrayList objects) {
		for (Object item_object : source)
        {
            Attachment item = (Attachment)item_object;

            if (item.type.equals("audio") && item.audio!=null) {
                StringBuilder sb = new StringBuilder();
                sb.append("audio");
                sb.append(item.audio.owner_id);
                sb.append("_");
                sb.append(item.audio.aid);
                if (!TextUtils.isEmpty(item.audio.access_key)) {
                    sb.append("_");
                    sb.append(item.audio.access_key);
                }
                strings.add(sb.toString());
                objects.add("audio");
            }
            else if (item.type.equals("video") && item.video!=null) {
                StringBuilder sb = new StringBuilder();
                sb.append("video");
                sb.append(item.video.owner_id);
                sb.append("_");
                sb.append(item.video.vid);
                strings.add(sb.toString());
                objects.add("video");
            }
            else if (item.type.equals("photo") && item.photo!=null) {
                StringBuilder sb = new StringBuilder();
                sb.append("photo");
                sb.append(item.photo.owner_id);
                sb.append("_");
                sb.append(item.photo.pid);
                if (!TextUtils.isEmpty(item.photo.access_key)) {
                    sb.append("_");
                    sb.append(item.photo.access_key);
                }
                strings.add(sb.toString());
                objects.add("photo");
            }
            else if (item.type.equals("geo") && item.geo!=null) {
                strings.add("location:"+item.geo.lat+";"+item.geo.lon);
                objects.add("location");
            }
            else if (item.type.equals("link") && item.link!=null) {
                strings.add(item.link.url);
                objects.add("link");
            }
            else if (item.type.equals("doc") && item.document!=null) {
                StringBuilder sb = new StringBuilder();
                sb.append("doc");
                sb.append(item.document.owner_id);
                sb.append("_");
                sb.append(item.document.id);
                strings.add(sb.toString());
                objects.add("doc");
            }
            else if (item.type.equals("poll") && item.poll!=null) {
                StringBuilder sb = new StringBuilder();
                sb.append("poll");
                sb.append(item.poll.owner_id);
                sb.append("_");
                sb.append(item.poll.id);
                strings.add(sb.toString());
                objects.add("poll");
            }
            else if (item.type.equals("album") && item.album!=null) {
                StringBuilder sb = new StringBuilder();
                sb.append("album");
                sb.append(item.album.owner_id);
                sb.append("_");
                sb.append(item.album.aid);
                strings.add(sb.toString());
                objects.add("album");
            }
            else if (item.type.equals("wall") && item.wallMessage!=null) {
                StringBuilder sb = new StringBuilder();
                sb.append("wall");
                sb.append(item.wallMessage.to_id);
                sb.append("_");
                sb.append(item.wallMessage.id);
                strings.add(sb.toString());
                objects.add(item.wallMessage);
            }
        }
	}

    public final String fixHttpString(String link) {
        if (!link.startsWith("http"))
            return "http://"+link;
        return link;
    }

    /**
     * The map screen returns the coordinates as strings. The "network" provider label is just what
     * the Location constructor needs.
     */
    private void updateLocation(final String latitude, final String longitude) {
        Location myLocation = new Location("network");
        myLocation.setLatitude(Double.parseDouble(latitude));
        myLocation.setLongitude(Double.parseDouble(longitude));
        updateLocation(myLocation);
    }

    /**
     * At most one location is kept: the call is ignored when a "location" tag is already present
     * or the location is null. The add is posted to the UI thread and skipped while finishing.
     */
    private void updateLocation(final Location loc) {
        if (loc!=null && !attachments_objects.contains("location")) {
            final String attchment="location:"+loc.getLatitude()+";"+loc.getLongitude();
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        attachments.add(attchment);
                        attachments_objects.add("location");
                        AttachmentsActivity.attachmentsChanged();
                        UpdateAttachmentsCount();
                    }
                });
            }
        }
    }

    private void showCreatePollActivity() {
        Intent intent = new Intent();
        intent.setClass(this, PollCreateActivity.class);
        intent.putExtra("com.zaltatro.app.owner_id", owner_id);
        startActivityForResult(intent, 12);
    }

    /**
     * Request code 13; the result inserts a mention into the text.
     */
    private void showFriendsActivityForSelect() {

        Intent intent = new Intent();
        intent.setClass(this, MembersActivity.class);
        intent.putExtra("com.zaltatro.app.only_members", true);
        startActivityForResult(intent, 13);
    }

    /**
     * Without map support this does nothing, so the location menu entry has no effect.
     */
    private void getLocationWithCheck() {
        if (Helper.isGoogleMapsSupported())
            showGoogleMapsActivity();
    }
    
    /**
     * other=true browses the wall owner's audio (the group on group walls); false browses the
     * current user's. The result comes back as request code 0.
     */
    private void showAudioActivity(boolean other) {
        Intent intent = new Intent();
        intent.setClass(this, AudioActivity2.class);
        if (other)
            intent.putExtra("com.zaltatro.app.owner_id", owner_id);
        else
            intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("com.zaltatro.app.select_audio", true);
        startActivityForResult(intent, 0);
    }

    /**
     * Same owner choice as showAudioActivity; the selected document comes back as request code 9.
     */
    private void showDocsActivity(boolean other) {
        Intent intent = new Intent(this, DocsActivity2.class);
        if (other)
            intent.putExtra("owner_id", owner_id);
        else
            intent.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("select", true);
        startActivityForResult(intent, 9);
    }

    /**
     * The search screen serves both kinds: video selection returns code 6 and audio selection
     * returns code 4, which onActivityResult handles as video and audio respectively.
     */
    private void showSearchActivity(boolean isVideo) {
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);

        if (isVideo) {
            intent.putExtra("com.zaltatro.app.select_video", true);
            startActivityForResult(intent, 6);
        }
        else {
            intent.putExtra("com.zaltatro.app.select_audio", true);
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Builds the attach menu from code-tagged items and maps the tapped row back through its code
     * rather than its position. The timer entry appears only for group walls or the user's own
     * wall, and only while no publish date is set.
     */
    private void createAddAttachmentDialog() {

        final ArrayList menuItems = new ArrayList();
        menuItems.add(new MenuItemDetails(R.string.label_photo, 100));
        menuItems.add(new MenuItemDetails(R.string.title_audio_info, 101));
        menuItems.add(new MenuItemDetails(R.string.title_videos_info, 102));
        menuItems.add(new MenuItemDetails(R.string.label_mention, 109));
        menuItems.add(new MenuItemDetails(R.string.label_attach_geo, 104));
        menuItems.add(new MenuItemDetails(R.string.str_document, 106));
        if ((owner_id<0 || isMe()) && publish_date==null) menuItems.add(new MenuItemDetails(R.string.label_timer, 107));
        menuItems.add(new MenuItemDetails(R.string.link, 110));

        Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.attach)
            .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    int code = ((MenuItemDetails) menuItems.get(which)).code;
                    // Every entry except the timer and the mention adds an attachment, so only
                    // those go through the limit check, which blocks the action when it returns
                    // true.
                    if (code!=107 && code!=109) {
                        if (Helper.checkLimitAttachments(WallPostActivity.this, attachments.size(), false, true))
                            return;
                    }
                    switch (code) {
                        case 100:
                            PhotoChooser.requestPhoto(WallPostActivity.this, null, true, true, owner_id<0, owner_id);
                            break;
                        case 101:
                            createAttachAudioDialog();
                            break;
                        case 102:
                            createAttachVideoDialog();
                            break;
                        case 103:
                            Intent intent = new Intent(WallPostActivity.this, PaintActivity.class);
                            startActivityForResult(intent, 8);
                            break;
                        case 104:
                            getLocationWithCheck();
                            break;
                        // On group walls the user picks between personal and group documents; on
                        // user walls personal documents open directly.
                        case 106:
                            if (owner_id<0)
                                createAttachDocsDialog();
                            else
                                showDocsActivity(false);
                            break;
                        case 107:
                            showPublishDateActivity();
                            break;
                        case 108:
                            showCreatePollActivity();
                            break;
                        case 109:
                            showFriendsActivityForSelect();
                            break;
                        case 110:
                            showAttachLinkDialog();
                        default:
                    }
                }

            })
            .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Audio source menu; the "from group" choice is offered only on group walls and browses the
     * group's audio.
     */
    private void createAttachAudioDialog() {

        final ArrayList menuItems = new ArrayList();
        menuItems.add(new MenuItemDetails(R.string.select_audio, 0));
        menuItems.add(new MenuItemDetails(R.string.select_search_audio, 2));
        if (owner_id<0)
            menuItems.add(new MenuItemDetails(R.string.label_select_from_group, 3));

        Dialog dialog = new AlertDialog.Builder(this)
            .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (((MenuItemDetails) menuItems.get(which)).code) {
                        case 0:
                            showAudioActivity(false);
                            break;
                        case 2:
                            showSearchActivity(false);
                            break;
                        case 3:
                            showAudioActivity(true);
                            break;
                    }
                }

            })
            .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows the scheduled date row and changes the save button label when publish_date is set. The
     * seconds are adjusted by the time helper, converted to milliseconds and formatted with the
     * default locale. With no date, the row is hidden and the normal send label is restored.
     */
    public final void updatePublishDateLayout() {
        if (publish_date!=null) {
            SimpleDateFormat formatter = new SimpleDateFormat("d MMMM yyyy HH:mm");
            String date = formatter.format(new Date(TimeFix.fix(publish_date)*1000L));
            String publish_date_string = getString(R.string.label_publish_date)+": "+date;
            tb_publish_date.setText(publish_date_string);
            ll_publish_date.setVisibility(View.VISIBLE);
            btn_save.setText(R.string.label_in_query);
        }
        else {
            ll_publish_date.setVisibility(View.GONE);
            btn_save.setText(R.string.label_new_message_send);
        }
    }

    /**
     * The current publish_date, possibly null, is passed so the picker can start from it; the
     * answer returns as request code 11.
     */
    public final void showPublishDateActivity() {
        Intent intent = new Intent();
        intent.setClass(this, PublishDateActivity.class);
        intent.putExtra("com.zaltatro.app.publish_date", publish_date);
        startActivityForResult(intent, 11);
    }

    public final View.OnClickListener publish_dater_OnClickListerer = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showPublishDateActivity();
        }
    };

    /**
     * Clearing makes the next save publish immediately.
     */
    public final View.OnClickListener publish_date_clear_OnClickListerer = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            publish_date = null;
            updatePublishDateLayout();
        }
    };

    /**
     * Rows depend on the wall: a group edit shows [signed], a new group post shows [from group,
     * signed] and a user wall shows [only friends]. The OK listener reads the same positions back
     * into the fields, and onPrepareDialog sets them from the fields, so these three places must
     * stay in step. Cancel leaves the fields unchanged.
     */
    private Dialog createSettingsDialog() {

        CharSequence items[];

        if (owner_id<0) {
            if (edit_post)
                items = new CharSequence[]{getText(R.string.label_signed)};
            else
                items = new CharSequence[]{getText(R.string.label_from_group), getText(R.string.label_signed)};
        }
        else {
            items = new CharSequence[]{getText(R.string.label_only_friends)};
        }

        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                AlertDialog dlg = (AlertDialog) dialog;
                AbsListView lv = dlg.getListView();
                if (owner_id<0) {
                    if (edit_post) {
                        signed = lv.isItemChecked(0);
                    }
                    else {
                        from_group = lv.isItemChecked(0);
                        signed = lv.isItemChecked(1);
                    }
                }
                else {
                    only_friends = lv.isItemChecked(0);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMultiChoiceItems(items, null, null)
            .setTitle(R.string.title_post_options)
            .setPositiveButton(R.string.ok, listener1)
            .setNegativeButton(R.string.label_cancel, null);

        Dialog dlg = builder.create();
        return dlg;
    }

    /**
     * Rows 0 and 1 map to the two export preferences and are saved only on the Save button;
     * onPrepareDialog checks them from the stored values.
     */
    public final Dialog createExportDialog() {

        CharSequence items[];

        items = new CharSequence[]{"Twitter", "Facebook"};

        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener()
            {

                public void onClick(DialogInterface dialog, int which)
                {
                    AlertDialog dlg = (AlertDialog) dialog;
                    AbsListView lv = dlg.getListView();
                    saveExportValues(lv.isItemChecked(0), lv.isItemChecked(1));
                }
            };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
            .setTitle(R.string.export)
            .setMultiChoiceItems(items, null, null)
            .setPositiveButton(R.string.label_save, listener1)
            .setNegativeButton(R.string.label_cancel, null);

        Dialog dlg = builder.create();
        return dlg;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        fillMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * The export item (id 1) is added only on the user's own wall; the source item (id 2) is
	 * always added. onOptionsItemSelected handles these ids.
	 */
	@Override
    public boolean fillMenuItems(Menu menu)
    {
		if (isMe())
			menu.add(0, 1, 1003, R.string.export).setIcon(android.R.drawable.ic_menu_upload);
        menu.add(0, 2, 1005, R.string.source);
        return true;
    }

    private void showGoogleMapsActivity() {
        Intent intent = new Intent();
        intent.setClass(this, GoogleMapsActivity.class);
        startActivityForResult(intent, 1501);
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {

            case 1:
                showDialog(0);
                return true;

            case 2:
                showCopyrightLinkDialog();
                return true;

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Ids match showDialog calls: 0 is export and 1 is settings. Any other id gets no dialog.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                return createExportDialog();
            case 1:
                return createSettingsDialog();
        }
        return null;
    }

    /**
     * Runs before every showing of a cached dialog, so the checkboxes reflect the current
     * preferences or fields rather than the state left from the last showing.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (id==0)
        {
            AlertDialog dlg = (AlertDialog) dialog;
            AbsListView lv = dlg.getListView();
            boolean[] export_values = getExportValues();
            lv.setItemChecked(0, export_values[0]);
            lv.setItemChecked(1, export_values[1]);
        }
        if (id==1)
        {
            AlertDialog dlg = (AlertDialog) dialog;
            AbsListView lv = dlg.getListView();
            if (owner_id<0) {
                if (edit_post) {
                    lv.setItemChecked(0, signed);
                }
                else {
                    lv.setItemChecked(0, from_group);
                    lv.setItemChecked(1, signed);
                }
            }
            else {
                lv.setItemChecked(0, only_friends);
            }
        }
    }

    /**
     * When permission request 1 is granted, the location attempt is retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            getLocationWithCheck();
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateAttachmentsCount();
    }

	/**
	 * Handles only ACTION_SEND intents and does nothing when blocked is set. Text (or a missing
	 * type) fills the editor, and image types start the upload options flow; other types are
	 * ignored.
	 */
	public final void displaySharedContent() {
		try {
            if (blocked) return;

            Intent intent = getIntent();
            String action = intent.getAction();
            if (action == null || !action.equals(Intent.ACTION_SEND))
                return;

            String type = intent.getType();
            Bundle extras = intent.getExtras();

            // no type is treated as text
            if (type == null || type.startsWith("text/"))
                displaySharedText(extras);
            else if (type.startsWith("image/"))
                displaySharedImage(extras);
		} catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
	}

	/**
	 * The single EXTRA_STREAM URI is wrapped in a list and goes through the same options screen
	 * (request code 7) as picked photos.
	 */
	public final void displaySharedImage(Bundle extras) {
		Uri picture_uri = (Uri)extras.get(Intent.EXTRA_STREAM);
		editPhotoBeforeUpload(Helper.makeUriList(picture_uri));
	}

	/**
	 * For a shared link, the subject (if any) becomes the post text and the link is resolved
	 * through getLinkPhoto, which may attach it or append it to the text. Plain text is placed in
	 * the editor as is. Null extras or a missing EXTRA_TEXT leave the editor untouched.
	 */
	public final void displaySharedText(Bundle extras) {

		String text=null;

		Object text_object=extras!=null ? extras.get(Intent.EXTRA_TEXT) : null;
		if (text_object!=null)
			text=text_object.toString();

		if (text!=null)
		{
            if (Helper.isLink(text)) {
                Object subject_object = (extras!=null) ? extras.get(Intent.EXTRA_SUBJECT) : null;
                String subject = null;
                if (subject_object != null)
                    subject = subject_object.toString();
                tb_new_post_text.setText(subject == null ? text : subject);
                getLinkPhoto(text);
            }
            else {
                tb_new_post_text.setText(text);
            }
		}
	}

    /**
     * The counter is shown only after the text exceeds the limit, and it shows how far over it is
     * as a negative number: length 29040 shows "-5".
     */
    public class TextChangedListener implements TextWatcher
    {

        @Override
        public void afterTextChanged(Editable et)
        {
            if (counter==null) return;
            final int MAX_TEXT_LENGTH=29035;
            int len= et.toString().length();
            if (len>MAX_TEXT_LENGTH)
            {
                counter.setVisibility(View.VISIBLE);
                counter.setText(java.lang.Integer.toString(MAX_TEXT_LENGTH-len));
            }
            else
            {
                counter.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    }

    /**
     * Yes closes the screen without clearing the attachment lists; the next onCreate clears them.
     */
    public final void showCancelConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(R.string.text_confirm)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        }).setNegativeButton(R.string.no, null).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

	/**
	 * OK stores the field's text, which may be an empty string; Clear sets the link to null;
	 * Cancel keeps the previous value.
	 */
	public final void showCopyrightLinkDialog (){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.source);
	    LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.add_link, null);
        final EditText et = (EditText)textEntryView.findViewById(R.id.et_link);

		if (copyright_link!=null)
            et.setText(copyright_link);

	    builder.setView(textEntryView);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				copyright_link = et.getText().toString();
			}
		});
		builder.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				copyright_link = null;
			}
		});
		builder.setNegativeButton(R.string.label_cancel, null);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

    /**
     * Request code 7; the options screen returns the URIs with resize and rotate choices for
     * upload.
     */
    private void editPhotoBeforeUpload(ArrayList uris) {
        Intent intent = new Intent(this, PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 7);
    }

    /**
     * The picked video is passed as data; name and description come back as request code 14.
     */
    private void showVideoUploadActivity(Uri uri) {
        Intent intent = new Intent();
        intent.setClass(this, VideoUploadActivity.class);
        intent.putExtra("com.zaltatro.app.is_private", true);
        intent.setData(uri);
        startActivityForResult(intent, 14);
    }

    /**
     * An empty entry is ignored; anything else is resolved through getLinkPhoto.
     */
    public final void showAttachLinkDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.add_link, null);
        final EditText et = (EditText)textEntryView.findViewById(R.id.et_link);
        AlertDialog link_dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.label_add_link)
                .setView(textEntryView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final String link = et.getText().toString();
                        if (TextUtils.isEmpty(link)) return;
                        getLinkPhoto(link);
                    }
                }).setNegativeButton(R.string.label_cancel, null)
                .create();
        link_dialog.show();
    }

	/**
	 * Freshly picked files go through the upload options screen first, while album picks are
	 * already identifiers and are added directly as "photo" attachments.
	 */
	public final PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {

		@Override
		public void canceled() {
		}

		@Override
		public void selected(ArrayList uris) {
			editPhotoBeforeUpload(uris);
		}

		@Override
		public void selectedFromAlbum(ArrayList photo) {
			for (String s : (ArrayList<String>)photo) {
                attachments.add(s);
                attachments_objects.add("photo");
            }
			Toast.makeText(getApplicationContext(), R.string.image_attached, Toast.LENGTH_SHORT).show();
		}
	};

    /**
     * Only the first photo of an upload result is attached, with the Photo object as its tag. For
     * example, owner 7 and pid 3 give "photo7_3". The list changes happen on the UI thread.
     */
    private void photoAttachmentsUploaded(ArrayList uploadedPhotos) {
        if (!uploadedPhotos.isEmpty()) {
            final Photo uploaded_photo = (Photo) uploadedPhotos.get(0);
            final String attchment="photo"+uploaded_photo.owner_id+"_"+uploaded_photo.pid;
            runOnUiThread(() -> {
                attachments.add(attchment);
                attachments_objects.add(uploaded_photo);
                AttachmentsActivity.attachmentsChanged();
                UpdateAttachmentsCount();
            });
        }
    }

	/**
	 * Used for single-image and drawn-image uploads, which have no follow-up upload, unlike
	 * MultiUploader's callback.
	 */
	public final UploadCallback uploadCallback = new UploadCallback() {

		@Override
		public void success(ArrayList uploadedPhotos) {
			photoAttachmentsUploaded(uploadedPhotos);
			displayToast(R.string.image_attached);
		}
	};

	public final SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {

		@Override
		public void backspace() {
			SmileHelper.sendBackspace(tb_new_post_text);
		}

		@Override
		public void selected(String smile) {
			addSmile(smile);
		}
	};

    /**
     * Video source menu: personal videos, search (request code 6), group videos only on group
     * walls, and the gallery upload flow.
     */
    private void createAttachVideoDialog() {

        final ArrayList menuItems = new ArrayList();
        menuItems.add(new MenuItemDetails(R.string.select_video, 0));
        menuItems.add(new MenuItemDetails(R.string.select_search_audio, 1));
        if (owner_id<0)
            menuItems.add(new MenuItemDetails(R.string.label_select_from_group, 2));
        menuItems.add(new MenuItemDetails(R.string.from_gallery, 3));

        Dialog dialog = new AlertDialog.Builder(this)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (((MenuItemDetails) menuItems.get(which)).code) {
                            case 0:
                                attachVideo(false);
                                break;
                            case 1:
                                showSearchActivity(true);
                                break;
                            case 2:
                                attachVideo(true);
                                break;
                            case 3:
                                VideoUploadActivity.getUriFromGallery(WallPostActivity.this, null);
                                break;
                        }
                    }

                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * isOwner=true lists the wall owner's videos; false lists the current user's. The choice
     * returns as request code 3.
     */
    private void attachVideo(boolean isOwner) {
        Intent intent = new Intent();
        intent.setClass(this, VideoActivity2.class);
        if (isOwner)
            intent.putExtra("com.zaltatro.app.user_id", owner_id);
        else
            intent.putExtra("com.zaltatro.app.user_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("com.zaltatro.app.select_video", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Shown only on group walls, so the user can choose between personal documents and the group's
     * documents.
     */
    private void createAttachDocsDialog() {

        final ArrayList menuItems = new ArrayList();
        menuItems.add(new MenuItemDetails(R.string.str_document, 0));
        menuItems.add(new MenuItemDetails(R.string.label_select_from_group, 1));

        Dialog dialog = new AlertDialog.Builder(this)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (((MenuItemDetails) menuItems.get(which)).code) {
                            case 0:
                                showDocsActivity(false);
                                break;
                            case 1:
                                showDocsActivity(true);
                                break;
                        }
                    }

                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
