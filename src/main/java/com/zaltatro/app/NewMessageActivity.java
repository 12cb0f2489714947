/*
 * Composes and sends a new message to one user, a chat or a set of conversation threads, or edits
 * an existing message. Attachments live in three static lists that are cleared when the screen is
 * created and after sending, and AttachmentsActivity works on the same lists. Each picker is
 * started with startActivityForResult, and onActivityResult turns its result into an attachment
 * string plus a matching entry in attachments_objects. The typed text is mirrored into MessageText
 * and kept as a draft in TempMessages, keyed by user_id or, when that is 0, by chat_id. The send
 * button goes through MessageSender for one target, through per-thread send queues when user_ids
 * is set, or through session.editMessage when editing.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.photoupload.MessageUploader;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.smile.SmileKeyboard;
import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.TempMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class NewMessageActivity
  extends BaseActivity
{
  /**
   * Copy of the text box, written by the second watcher added in onCreate; onCreate puts it back
   * into the box when UserID matches the current user_id. Both are reset to empty strings after
   * sending.
   */
  public static String MessageText = "";
  /**
   * Decimal form of the user_id from the last onCreate, for example "0" when only a chat is
   * targeted. It tells onCreate whether MessageText belongs to the current conversation.
   */
  public static String UserID = "";
  /**
   * Attachment strings handed to MessageSender, the send queues or editMessage, such as "video5_9"
   * or "location:1.5;2.5". The code in this class adds to this list and to attachments_objects
   * together, so the two stay index-aligned.
   */
  public static final ArrayList attachments = new ArrayList();
  /**
   * Kind tag for each entry of attachments ("audio", "video", "doc", "poll", "photo", "location",
   * "forward_messages"), or the Photo object itself for uploaded photos. updateLocation uses
   * contains("location") here to allow only one location.
   */
  public static final ArrayList attachments_objects = new ArrayList();
  /**
   * Ids of messages to forward. They appear in attachments as one entry, "forward_messages"
   * followed by their count.
   */
  public static final ArrayList forward_messages = new ArrayList();
  public Button btn_new_message_send;
  /**
   * Chat target taken from the intent, 0 when absent. A value above 0 picks the chat hint and the
   * chat form of the typing status, and it is the draft key whenever user_id is 0.
   */
  public long chat_id;
  public TextView counter;
  /**
   * A non-null value switches the screen to edit mode: editing title, body prefilled, Save label,
   * and the send button calls editMessage instead of sending.
   */
  public Message edit_message;
  public View ff_attachments_count_placeholder;
  public String message_type;
  /**
   * Used only as the peer argument of editMessage.
   */
  public long peer_id;
  public EditText tb_new_message_text;
  public TextView tv_attachments_count;
  /**
   * Parsed from a string extra, or 0 when the extra is absent.
   */
  public Long user_id;
  /**
   * Thread ids (Longs) for sending to several recipients; ThreadIdHelper splits each one into a
   * user id or a chat id. While this is set, no typing status is sent and the send button uses the
   * send queues.
   */
  public Set user_ids;

  /**
   * Shows the attachment count and hides the badge when the list is empty. The null check makes
   * calls that come before onCreate has looked up tv_attachments_count do nothing.
   */
  private void UpdateAttachmentsCount() {
    if ((this.tv_attachments_count != null) && (attachments != null)) {
      tv_attachments_count.setText(String.valueOf(attachments.size()));
      if (!attachments.isEmpty()) {
          ff_attachments_count_placeholder.setVisibility(View.VISIBLE);
      } else {
          ff_attachments_count_placeholder.setVisibility(View.GONE);
      }
      // The result is ignored here; in the attach dialog the same check with the last flag true
      // decides whether a picker may open.
      Helper.checkLimitAttachments(this, attachments.size(), false, false);
    }
  }

  /**
   * Wraps the smile code in a spannable so SmileHelper can put its images in, then inserts it at
   * the selection end. Selected text is therefore kept and the smile is added after it.
   */
  private void addSmile(String smile) {
      SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(smile);
      SmileHelper.insertSmiles(this, smile, spannableStringBuilder, false);
      tb_new_message_text.getText().insert(tb_new_message_text.getSelectionEnd(), spannableStringBuilder);
  }

  /**
   * Reads the "key_typing_status" preference, true when it is unset. It is static so the text
   * watcher can call it.
   */
  public static boolean allowSendTypingStatus() {
    return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_typing_status", true);
  }

  /**
   * Builds the attach menu from MenuItemDetails entries with codes 100 to 105. The listener gets a
   * row position, so it looks the code up in the items list instead of switching on the position.
   */
  private void createAddAttachmentDialog() {
    final ArrayList items = new ArrayList();
    items.add(new MenuItemDetails(R.string.label_photo, 100));
    items.add(new MenuItemDetails(R.string.title_audio_info, 101));
    items.add(new MenuItemDetails(R.string.title_videos_info, 102));
    items.add(new MenuItemDetails(R.string.label_attach_graffiti, 103));
    items.add(new MenuItemDetails(R.string.label_attach_geo, 104));
    if (this.chat_id > 0L) {}
    items.add(new MenuItemDetails(R.string.str_document, 105));
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
      .setTitle(R.string.attach)
      .setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialogInterface, int which)
        {
          // When the limit check returns true, the choice is dropped and no picker opens.
          if (!Helper.checkLimitAttachments(NewMessageActivity.this, NewMessageActivity.attachments.size(), false, true))
            switch (((MenuItemDetails)items.get(which)).code)
            {
            default:
              return;
            case 100:
              // The photo result is handled by PhotoChooser.onActivityResult at the top of
              // onActivityResult, which reports back through photoChooserCallback.
              PhotoChooser.requestPhoto(NewMessageActivity.this, null, true, true, false, null);
              return;
            case 101:
              NewMessageActivity.this.createAttachAudioDialog();
              return;
            case 102:
              NewMessageActivity.this.createAttachVideoDialog();
              return;
            case 103:
              Intent intent = new Intent(NewMessageActivity.this, PaintActivity.class);
              // Request code 8 returns a "uri" extra, which is uploaded straight away without the
              // upload options screen.
              NewMessageActivity.this.startActivityForResult(intent, 8);
              return;
            case 104:
              // Location is added only on devices where Google Maps is supported, through
              // GoogleMapsActivity.
              NewMessageActivity.this.getLocationWithCheck();
              return;
            case 105:
              NewMessageActivity.this.showDocsActivity();
              return;
            case 108:
              NewMessageActivity.this.showCreatePollActivity();
              return;
            }
        }
      });
    android.app.Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Two choices: code 0 opens the user's audio list (request 0) and code 2 opens audio search
   * (request 4). Both come back to the same branch of onActivityResult.
   */
  private void createAttachAudioDialog() {
    final ArrayList items = new ArrayList();
    items.add(new MenuItemDetails(R.string.select_audio, 0));
    items.add(new MenuItemDetails(R.string.select_search_audio, 2));
    android.app.Dialog dialog = new AlertDialog.Builder(this)
      .setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialogInterface, int which)
        {
          // The case for code 2 has no return, so it leaves the switch and reaches the search
          // call; every other case returns first.
          switch (((MenuItemDetails)items.get(which)).code)
          {
          case 1:
          default:
            return;
          case 0:
            NewMessageActivity.this.showAudioActivity();
            return;
          case 2:
          }
          NewMessageActivity.this.showSearchActivity(false);
        }
      })
      .create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Code 0 opens the user's videos (request 3) and code 1 falls out of the switch into video
   * search (request 6).
   */
  private void createAttachVideoDialog() {
    final ArrayList items = new ArrayList();
    items.add(new MenuItemDetails(R.string.select_video, 0));
    items.add(new MenuItemDetails(R.string.select_search_audio, 1));
    android.app.Dialog dialog = new AlertDialog.Builder(this)
      .setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialogInterface, int which)
        {
          switch (((MenuItemDetails)items.get(which)).code)
          {
          default:
            return;
          case 0:
            NewMessageActivity.this.attachVideo();
            return;
          case 1:
          }
          NewMessageActivity.this.showSearchActivity(true);
        }
      })
      .create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Request 7 returns the uris together with "resize_option" and "rotate", and onActivityResult
   * then uploads them.
   */
  private void editPhotoBeforeUpload(ArrayList uris) {
    Intent intent = new Intent(this, PhotoUploadOptionsActivity.class);
    intent.putExtra("uris", uris);
    startActivityForResult(intent, 7);
  }

  /**
   * Undoes the disabling done in callback3.start. It posts to the UI thread so it can be called
   * from any thread.
   */
  private void enableButtonOnUiThread() {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        NewMessageActivity.this.btn_new_message_send.setEnabled(true);
        NewMessageActivity.this.findViewById(R.id.btn_add_attachment).setEnabled(true);
        NewMessageActivity.this.findViewById(R.id.add_smile).setEnabled(true);
        NewMessageActivity.this.findViewById(R.id.btn_attachments).setEnabled(true);
      }
    });
  }

  /**
   * Uses only the first Photo of the list and does nothing for an empty list. Owner 12 and pid 34
   * give "photo12_34".
   */
  private void photoAttachmentsUploaded(ArrayList photos) {
    if (photos.isEmpty())
      return;
    Photo photo = (Photo)photos.get(0);
    final String str = "photo" + new StringBuilder().append(photo.owner_id).append("_").append(photo.pid).toString();
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        // The shared lists and the badge are changed on the UI thread, paired as in every other
        // add.
        NewMessageActivity.attachments.add(str);
        NewMessageActivity.attachments_objects.add(photos.get(0));
        AttachmentsActivity.attachmentsChanged();
        NewMessageActivity.this.UpdateAttachmentsCount();
      }
    });
  }

  /**
   * The extra picks video or audio mode, and the request code, 6 or 4, tells onActivityResult
   * which branch handles the result.
   */
  private void showSearchActivity(boolean selectVideo) {
    Intent intent = new Intent();
    intent.setClass(this, SearchActivity.class);
    if (selectVideo) {
      intent.putExtra("com.zaltatro.app.select_video", true);
      startActivityForResult(intent, 6);
      return;
    }
    intent.putExtra("com.zaltatro.app.select_audio", true);
    startActivityForResult(intent, 4);
  }

  public final void attachVideo() {
    Intent intent = new Intent();
    intent.setClass(this, VideoActivity2.class);
    // The current account id comes from the session as a string; parseLong throws
    // NumberFormatException if it is not numeric.
    intent.putExtra("com.zaltatro.app.user_id", Long.parseLong(KApplication.session.getMid()));
    intent.putExtra("com.zaltatro.app.select_video", true);
    startActivityForResult(intent, 3);
  }

  public final void getLocationWithCheck() {
    // Also called from onRequestPermissionsResult once location permission is granted. Without
    // Maps support nothing happens.
    if (Helper.isGoogleMapsSupported())
      showGoogleMapsActivity();
  }

  @Override
  public void onActivityResult(final int requestCode, int resultCode, Intent data) {
    // The branches below are independent if blocks, each checking its own request code and
    // RESULT_OK. The count is refreshed at the end even when no branch matched.
    super.onActivityResult(requestCode, resultCode, data);
    PhotoChooser.onActivityResult(this, requestCode, resultCode, data, this.photoChooserCallback);
    // Request codes come from the launchers: 0 is showAudioActivity, 4 is audio search, 3 is
    // VideoActivity2, 6 is video search, 7 is PhotoUploadOptionsActivity, 8 is PaintActivity, 10
    // is docs, 12 is the poll and 1501 is maps.
    if (((requestCode == 0) || (requestCode == 4)) && (resultCode == RESULT_OK)) {
      // Each comma-separated piece is added as is with the tag "audio", so "a,b" adds two entries.
      // The toast is shown even when the extra is empty.
      String audios = data.getStringExtra("audios");
      if ((audios != null) && (!audios.isEmpty())) {
        String[] audioIds = audios.split(",");
        int i = audioIds.length;
        for (int j = 0; j < i; j++) {
          String audioId = audioIds[j];
          attachments.add(audioId);
          attachments_objects.add("audio");
        }
      }
      Toast.makeText(getApplicationContext(), R.string.audio_attached, Toast.LENGTH_LONG).show();
    }
    if (((requestCode == 6) || (requestCode == 3)) && (resultCode == RESULT_OK)) {
      long videoId = data.getLongExtra("video_id", 0L);
      long ownerId = data.getLongExtra("owner_id", 0L);
      Log.i("Kate.NewMessageActivity", "attached_video_id=" + videoId + " attached_video_owner_id=" + ownerId);
      // Owner 5 and video 9 give "video5_9"; absent extras read as 0.
      String attachment = "video" + ownerId + "_" + videoId;
      attachments.add(attachment);
      attachments_objects.add("video");
      Toast.makeText(getApplicationContext(), R.string.video_attached, Toast.LENGTH_LONG).show();
    }
    // The maps screen returns the coordinates as strings, and updateLocation parses them.
    if ((Helper.isGoogleMapsSupported()) && (requestCode == 1501) && (resultCode == RESULT_OK)) {
      String latitude = data.getStringExtra("latitude");
      String longitude = data.getStringExtra("longitude");
      updateLocation(latitude, longitude);
    }
    if ((requestCode == 7) && (resultCode == RESULT_OK)) {
      // One uri is uploaded with uploadCallback and the chosen rotation. Several uris go to
      // MultiUploader, which uploads them one after another and is not given the rotation.
      ArrayList uris = (ArrayList)data.getSerializableExtra("uris");
      int resizeOption = data.getIntExtra("resize_option", 2);
      int rotate = data.getIntExtra("rotate", 0);
      if (uris.size() == 1) {
        new MessageUploader(this, (Uri)uris.get(0), resizeOption, this.uploadCallback, rotate, null, 0L).upload();
      } else {
          new MultiUploader(uris, resizeOption).start();
      }
    }
    if ((requestCode == 8) && (resultCode == RESULT_OK)) {
        // Paint output is uploaded with resize option 0 and no rotation.
        Uri uri = Uri.parse(data.getStringExtra("uri"));
        new MessageUploader(this, uri, 0, this.uploadCallback, 0, null, 0L).upload();
    }
    if ((requestCode == 10) && (resultCode == RESULT_OK)) {
      long docId = data.getLongExtra("doc_id", 0L);
      long ownerId = data.getLongExtra("owner_id", 0L);
      Log.i("Kate.NewMessageActivity", "attached_doc_id=" + docId + " attached_doc_owner_id=" + ownerId);
      // Same owner-then-id form as video, for example "doc5_9".
      String attachment = "doc" + ownerId + "_" + docId;
      attachments.add(attachment);
      attachments_objects.add("doc");
    }
    if ((requestCode == 12) && (resultCode == RESULT_OK)) {
      long pollId = data.getLongExtra("poll_id", 0L);
      long ownerId = data.getLongExtra("owner_id", 0L);
      // Same form again, for example "poll5_9", tagged "poll".
      String attachment = "poll" + ownerId + "_" + pollId;
      attachments.add(attachment);
      attachments_objects.add("poll");
    }
    UpdateAttachmentsCount();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_message_layout);
    setHeaderTitle(R.string.label_menu_new_message);
    // The extra is read as a string and parsed, so a non-numeric value throws
    // NumberFormatException.
    if (getIntent().hasExtra("com.zaltatro.app.user_id"))
      this.user_id = Long.parseLong(getIntent().getStringExtra("com.zaltatro.app.user_id"));
    else
      this.user_id = Long.valueOf(0L);
    this.user_ids = ((HashSet)getIntent().getSerializableExtra("com.zaltatro.app.user_ids"));
    this.edit_message = ((Message)getIntent().getSerializableExtra("message"));
    this.peer_id = getIntent().getLongExtra("peer_id", 0L);
    if (this.edit_message != null)
      setHeaderTitle(R.string.label_editing_profile);
    this.chat_id = getIntent().getLongExtra("com.zaltatro.app.chat_id", 0L);
    if ((this.user_id == null) && (this.chat_id <= 0L) && (this.user_ids == null) && (this.edit_message == null)) {
        finish();
    }
    // Clearing here keeps attachments from an earlier compose out of this one. The lists are then
    // refilled from the intent extras and from the edited message.
    attachments.clear();
    attachments_objects.clear();
    forward_messages.clear();
    User user;
    String userName;
    // Name comes from the local database; it stays empty when user_id is 0 or the user is not
    // stored.
    if ((this.user_id != null) && (this.user_id.longValue() != 0L) && ((user = KApplication.db.fetchUser(this.user_id)) != null)) {
      userName = user.first_name + " " + user.last_name;
    } else {
      userName = "";
    }
    long accountId = Long.parseLong(KApplication.session.getMid());
    // Build the list of recipient names for the hint
    String names = userName;
    if (this.user_ids != null)
    {
      Iterator iterator = this.user_ids.iterator();
      while (iterator.hasNext())
      {
        // User threads add "first last" and other threads add the chat name, each joined with ",
        // ". A user followed by a chat gives "first last, chat name".
        long threadId = ((Long)iterator.next()).longValue();
        if (ThreadIdHelper.isUser(threadId)) {
          long userId = ThreadIdHelper.getUserId(threadId);
          User recipient = KApplication.db.fetchUser(userId);
          if (recipient != null) {
            if (!names.isEmpty())
              names = names + ", ";
            names = names + recipient.first_name + " " + recipient.last_name;
          }
        } else {
          if (!names.isEmpty())
            names = names + ", ";
          names = names + KApplication.db.fetchChatName(ThreadIdHelper.getChatId(threadId), accountId);
        }
      }
    }
    String text;
    this.message_type = getIntent().getStringExtra("com.zaltatro.app.message_type");
    this.counter = ((TextView)findViewById(R.id.counter));
    this.tb_new_message_text = ((EditText)findViewById(R.id.tb_new_message_text));
    // The hint is set only when not editing. A chat target uses the chat name, and anything else
    // uses the joined names.
    if (this.edit_message == null) {
      if (this.chat_id > 0L) {
        this.tb_new_message_text.setHint(getText(R.string.new_message_for) + " " + KApplication.db.fetchChatName(this.chat_id, accountId));
      } else {
        this.tb_new_message_text.setHint(getText(R.string.new_message_for) + " " + names);
      }
    }
    // Keeps the over-limit counter current; a second watcher added below mirrors the text and
    // sends typing status.
    this.tb_new_message_text.addTextChangedListener(new TextChangedListener());
    String extraText = getIntent().getStringExtra("com.zaltatro.app.message_text");
    // Restores the unsent text when the screen is reopened for the same user_id.
    if ((UserID.equals(Long.toString(this.user_id.longValue()))) && (!MessageText.isEmpty()))
      this.tb_new_message_text.setText(MessageText);
    // A message_text extra takes priority over the saved draft and is rendered with smiles.
    if ((extraText != null) && (!extraText.isEmpty())) {
      MessageText = extraText;
      this.tb_new_message_text.setText(MessageText);
      SmileHelper.insertSmiles(this, MessageText, this.tb_new_message_text.getText(), false);
    }  else {
      long l = 0L;
      if (this.user_id.longValue() != 0L) {
        l = this.user_id.longValue();
      } else {
        l = this.chat_id;
      }
      // Draft saved by onKeyDown under the same key, user_id when non-zero and chat_id otherwise.
      // The cursor is placed at its end before smiles are rendered.
      text = TempMessages.take(l);
      if (Helper.isNotEmpty(text)) {
        this.tb_new_message_text.setText(text);
        this.tb_new_message_text.setSelection(text.length());
        text = this.tb_new_message_text.getText().toString();
        Editable editable = this.tb_new_message_text.getText();
        SmileHelper.insertSmiles(this, text, editable, false);
      }
    }
    String photoAttachment = getIntent().getStringExtra("com.zaltatro.app.photo_attachment");
    if ((photoAttachment != null) && (!photoAttachment.isEmpty())) {
      // The extra is already in attachment form and is tagged "photo".
      attachments.add(photoAttachment);
      attachments_objects.add("photo");
    }
    long[] forwardIds = getIntent().getLongArrayExtra("com.zaltatro.app.forward_messages");
    if ((forwardIds != null) && (forwardIds.length > 0)) {
      int i = forwardIds.length;
      for (int j = 0; j < i; j++) {
        long forwardId = forwardIds[j];
        forward_messages.add(Long.valueOf(forwardId));
      }
      // Three forwarded ids add the single entry "forward_messages3".
      attachments.add("forward_messages" + forward_messages.size());
      attachments_objects.add("forward_messages");
    }
    // Records which user MessageText now belongs to, for the next onCreate.
    this.UserID = Long.toString(this.user_id.longValue());
    this.btn_new_message_send = ((Button)findViewById(R.id.btn_new_message_send));
    this.btn_new_message_send.setOnClickListener(send_clickListener);
    this.tb_new_message_text.requestFocus();
    this.tb_new_message_text.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        NewMessageActivity.MessageText = editable.toString();
        if (!NewMessageActivity.MessageText.isEmpty()) {
          if (NewMessageActivity.allowSendTypingStatus()) {
            NewMessageActivity.this.setMessageActivity();
          }
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    ((ImageButton)findViewById(R.id.btn_add_attachment)).setOnClickListener(this.add_attachment_OnClickListerer);
    ((ImageButton)findViewById(R.id.btn_attachments)).setOnClickListener(this.attachments_OnClickListerer);
    if (this.edit_message != null) {
      // Edit mode replaces any text set above with the message body, cursor at its end.
      this.tb_new_message_text.setText(this.edit_message.body);
      this.tb_new_message_text.setSelection(this.edit_message.body.length(), this.edit_message.body.length());
      this.btn_new_message_send.setText(R.string.label_save);
      // Turns the message's attachments into entries in the two shared lists.
      WallPostActivity.attachmentsToStrings(this.edit_message.attachments, attachments, attachments_objects);
    }
    this.tv_attachments_count = ((TextView)findViewById(R.id.tv_attachments_count));
    this.ff_attachments_count_placeholder = findViewById(R.id.ff_attachments_count_placeholder);
    // Runs after the views are looked up, so the badge reflects everything added so far.
    UpdateAttachmentsCount();
    // Shared photos go through the upload options screen (request 7) before any upload.
    Uri sharedPhoto = (Uri)getIntent().getParcelableExtra("shared_photo");
    if (sharedPhoto != null)
      editPhotoBeforeUpload(Helper.makeUriList(sharedPhoto));
    ArrayList sharedPhotos = (ArrayList)getIntent().getSerializableExtra("shared_photos");
    if (sharedPhotos != null)
      editPhotoBeforeUpload(sharedPhotos);
    // Shared text replaces the box content without smile rendering.
    text = getIntent().getStringExtra("shared_text");
    if (Helper.isNotEmpty(text)) {
      MessageText = text;
      this.tb_new_message_text.setText(MessageText);
    }
    // Connects the smile keyboard to the add_smile button and the text box; choices come back
    // through listener.
    this.smileKeyboard = new SmileKeyboard();
    this.smileKeyboard.init(this, findViewById(R.id.add_smile), this.listener);
    this.smileKeyboard.registerEditText(this.tb_new_message_text);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Keep the unsent text as a draft when leaving with the back key
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      String message = tb_new_message_text.getText().toString();
      if (!message.isEmpty()) {
        // Same key rule as onCreate and callback3: user_id when non-zero, otherwise chat_id.
        TempMessages.put(user_id != 0 ? user_id : chat_id, message);
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions,
        grantResults);
    // Request code 1 is location.
    if ((requestCode == 1) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      getLocationWithCheck();
  }

  @Override
  public void onResume() {
    super.onResume();
    UpdateAttachmentsCount();
  }

  // Sends the typing status at most once every 15 seconds
  public final void setMessageActivity() {
    // Not sent while editing or when sending to several recipients. The seconds are divided as
    // whole numbers: with the last send at 0 ms, 15999 ms gives 15 and is skipped, while 16000 ms
    // gives 16 and sends. Since last_activity starts at 0, the first call sends.
    if ((this.edit_message == null) && (this.user_ids == null)) {
      long l = System.currentTimeMillis();
      if ((l - this.last_activity) / 1000L > 15L) {
        this.last_activity = l;
        // The session call runs on a new thread. A chat_id of 0 or less reports typing to user_id,
        // otherwise to the chat.
        new Thread() {
          public void run() {
            if (NewMessageActivity.this.chat_id <= 0L)
              KApplication.session.setMessageActivity(NewMessageActivity.this.user_id,
                  null, true, null, NewMessageActivity.this);
            else {
              KApplication.session.setMessageActivity(null, NewMessageActivity.this.chat_id, true, null, NewMessageActivity.this);
            }
          }
        }
        .start();
      }
    }
  }

  public final void showAudioActivity() {
    Intent intent = new Intent();
    intent.setClass(this, AudioActivity2.class);
    intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(KApplication.session.getMid()));
    intent.putExtra("com.zaltatro.app.select_audio", true);
    // Request 0 returns an "audios" extra, handled by the same branch as audio search.
    startActivityForResult(intent, 0);
  }

  public final void showCreatePollActivity() {
    Intent intent = new Intent();
    intent.setClass(this, PollCreateActivity.class);
    // Request 12 returns "poll_id" and "owner_id".
    intent.putExtra("save", true);
    startActivityForResult(intent, 12);
  }

  public final void showDocsActivity() {
    Intent intent = new Intent(this, DocsActivity2.class);
    intent.putExtra("owner_id", Long.parseLong(KApplication.session.getMid()));
    // Request 10 returns "doc_id" and "owner_id".
    intent.putExtra("select", true);
    this.startActivityForResult(intent, 10);
  }

  public final void showGoogleMapsActivity() {
    Intent intent = new Intent();
    intent.setClass(this, GoogleMapsActivity.class);
    // Request 1501 returns "latitude" and "longitude" strings.
    startActivityForResult(intent, 1501);
  }

  public final void updateLocation(Location location) {
    // Only one location is allowed: a null location, or an existing "location" tag, adds nothing.
    // Latitude 1.5 and longitude 2.5 give "location:1.5;2.5".
    if ((location != null) && (!attachments_objects.contains("location"))) {
        String str = "location:" + location.getLatitude() + ";" + location.getLongitude();
        attachments.add(str);
        attachments_objects.add("location");
        AttachmentsActivity.attachmentsChanged();
        // The lists change on the calling thread, and only the badge update is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
          public void run() {
            NewMessageActivity.this.UpdateAttachmentsCount();
          }
        });
    }
  }

  public final void updateLocation(String latitude, String longitude) {
    // Double.parseDouble throws NumberFormatException on text that is not a number and
    // NullPointerException on a null string.
    Location location = new Location("network");
    location.setLatitude(Double.parseDouble(latitude));
    location.setLongitude(Double.parseDouble(longitude));
    updateLocation(location);
  }

  /**
   * Opens the attachment list, which shares the static lists; onResume refreshes the count when
   * the user returns.
   */
  public final View.OnClickListener attachments_OnClickListerer = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      Intent intent = new Intent();
      intent.setClass(NewMessageActivity.this, AttachmentsActivity.class);
      intent.putExtra("com.zaltatro.app.is_message_attachments", true);
      NewMessageActivity.this.startActivity(intent);
    }
  };
  public final View.OnClickListener add_attachment_OnClickListerer = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      NewMessageActivity.this.createAddAttachmentDialog();
    }
  };
  /**
   * Time in milliseconds of the last typing status sent; 0 means none yet.
   */
  public long last_activity = 0L;
  /**
   * Callbacks for a single-target send: start shows progress and locks the controls, and error
   * unlocks them while keeping the text and attachments so the user can retry.
   */
  public final MessageSender.MessageSenderCallback callback3 = new MessageSender.MessageSenderCallback(){

    @Override
    public void ready() {
      // On success the saved text, the draft under the same key and all three lists are cleared,
      // so the next compose starts empty.
      MessageText = "";
      UserID = "";
      TempMessages.clear(user_id != (long) 0 ? user_id : chat_id);
      NewMessageActivity.this.setResult(RESULT_OK);
      NewMessageActivity.this.finish();
      forward_messages.clear();
      attachments.clear();
      attachments_objects.clear();
    }

    @Override
    public void error(Throwable e, String message, ArrayList att, ArrayList att_objects) {
      NewMessageActivity.this.enableButtonOnUiThread();
      NewMessageActivity.this.showProgressBar(false);
    }

    @Override
    public void refreshed() {}

    @Override
    public void start() {
      NewMessageActivity.this.showProgressBar(true);
      NewMessageActivity.this.btn_new_message_send.setEnabled(false);
      NewMessageActivity.this.findViewById(R.id.btn_add_attachment).setEnabled(false);
      NewMessageActivity.this.findViewById(R.id.add_smile).setEnabled(false);
      NewMessageActivity.this.findViewById(R.id.btn_attachments).setEnabled(false);
    }
      
  };
  public class TextChangedListener
    implements TextWatcher
  {
    // Shows how many characters are over the 4096 limit
    @Override
	public void afterTextChanged(Editable s) {
        if (counter == null) {
            return;
        }
        // Counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as two.
        int i = s.toString().length();
        // For example, 4100 characters show "-4".
        if (i > 4096) {
        	counter.setVisibility(View.VISIBLE);
            counter.setText(Integer.toString(4096 - i));
        } else {
        	counter.setVisibility(View.GONE);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

  /**
   * On a successful edit, shows "done", clears the attachment lists and closes the screen with
   * RESULT_OK.
   */
  public final Callback editCallback = new Callback(this)
  {
    public void ready(Object object)
    {
      displayToast(R.string.done);
      attachments.clear();
      attachments_objects.clear();
      setResult(RESULT_OK);
      finish();
    }
  };

  public final View.OnClickListener send_clickListener = new View.OnClickListener()
  {
    public void onClick(View view)
    {
      // Neither a recipient set nor an edited message: a single send to user_id or chat_id through
      // MessageSender.
      if ((NewMessageActivity.this.user_ids == null) && (NewMessageActivity.this.edit_message == null))
      {
          new MessageSender(NewMessageActivity.this, NewMessageActivity.this.tb_new_message_text.getText().toString(), NewMessageActivity.this.user_id, NewMessageActivity.this.chat_id, NewMessageActivity.this.message_type, 
        		  NewMessageActivity.this.callback3, NewMessageActivity.attachments, NewMessageActivity.attachments_objects, NewMessageActivity.forward_messages, null, 0L, null)
          	.sendMessage(KApplication.session);
        return;
      }
      if (NewMessageActivity.this.edit_message == null)
      {
    	  // Copies are taken because the shared lists are cleared just below while the thread is
    	  // still queueing.
    	  ArrayList attachments_tmp = new ArrayList(NewMessageActivity.attachments);
    	  ArrayList attachments_objects_tmp = new ArrayList(NewMessageActivity.attachments_objects);
    	  ArrayList forward_messages_tmp = new ArrayList(NewMessageActivity.forward_messages);
          // Queue the message for every selected recipient, one after another
          new Thread() {

            @Override
			public void run() {
              try {
                Iterator iterator = NewMessageActivity.this.user_ids.iterator();
                while (true) {
                  if (!iterator.hasNext())	return;
                  long l = ((Long)iterator.next()).longValue();
                  // Each thread id gets its own queue, and ThreadIdHelper splits the id into the
                  // user id and chat id the queue needs.
                  MessageSendQueue queue = MessageSendQueueManager.getQueue(l, 0L);
                  long userId = ThreadIdHelper.getUserId(l);
                  long chatId = ThreadIdHelper.getChatId(l);
                  queue.add(NewMessageActivity.this.tb_new_message_text.getText().toString(), userId, chatId, attachments_tmp, attachments_objects_tmp, null, 0L, forward_messages_tmp, null);
                  try {
                    // Waits 500 ms between recipients.
                    Thread.sleep(500L);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  } 
                } 
              } catch(Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
              } 
            } 
          }.start();
        // The screen closes right after the thread starts, without waiting for the queues to
        // finish.
        MessageText = "";
        UserID = "";
        TempMessages.clear(user_id != (long) 0 ? user_id : chat_id);
        NewMessageActivity.this.setResult(RESULT_OK);
        NewMessageActivity.this.finish();
        forward_messages.clear();
        NewMessageActivity.attachments.clear();
        NewMessageActivity.attachments_objects.clear();
        return;
      }
      // Edit path: editMessage runs on a background thread, and editCallback closes the screen on
      // success.
      new Thread() {
        public void run() {
          showProgressBar(true);
          KApplication.session.editMessage(edit_message.mid, tb_new_message_text.getText().toString(), peer_id, attachments, editCallback, NewMessageActivity.this);
          showProgressBar(false);
        }
      }
      .start();
    }
  };

  /**
   * Uploads several images one at a time: each success adds the photo on the UI thread and then
   * starts the next. index starts at -1 so the first call moves it to 0.
   */
  public class MultiUploader {

    public final int resizeOption;
    public final ArrayList uris;
    public int index = -1;

    public MultiUploader(ArrayList uris, int resizeOption) {
      this.uris = uris;
      this.resizeOption = resizeOption;
    }

    public final UploadCallback cyclicUploadCallback = new UploadCallback() {
      @Override
      public void success(ArrayList photos) {
        final ArrayList newPhotos = photos;
        runOnUiThread(new Runnable() {
          public void run() {
            photoAttachmentsUploaded(newPhotos);
            uploadNextPhoto();
          }
        });
      }
    };

    public void start() {
      uploadNextPhoto();
    }

    // Uploads the next image in the list, skipping non-image files
    public final void uploadNextPhoto() {
      index++;
      // Stops after the last uri, or early when the activity is finishing.
      if (index >= uris.size()) return;
      if (isFinishing()) return;
      // With three uris, the second upload shows the uploading title followed by "2/3".
      String progress = getText(R.string.title_uploading_image) + " " + (index + 1) + "/" + uris.size();
      Uri imageUri = (Uri) uris.get(index);
      // A MIME type that is null or not image/ skips the uri and moves straight to the next one.
      String type = getContentResolver().getType(imageUri);
      Log.i("Kate.NewMessageActivity", "type=" + type);
      if (type != null && type.startsWith("image/")) {
        new MessageUploader(NewMessageActivity.this, imageUri, resizeOption, cyclicUploadCallback,
            null, progress, 0L).upload();
      } else {
        uploadNextPhoto();
      }
    }
  }

  /**
   * Used for single uploads from the options screen and from paint.
   */
  public final UploadCallback uploadCallback = new UploadCallback() {
    @Override
    public void success(ArrayList photos) {
      photoAttachmentsUploaded(photos);
    }
  };

  /**
   * Chosen files go through the options screen first. Album picks are already attachment strings
   * and are added directly with the "photo" tag.
   */
  public final PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
    @Override
    public void canceled() {}

    @Override
    public void selected(ArrayList uris) {
      editPhotoBeforeUpload(uris);
    }

    @Override
    public void selectedFromAlbum(ArrayList photos) {
      for (Object object : photos) {
        String photo = (String) object;
        attachments.add(photo);
        attachments_objects.add("photo");
      }
      Toast.makeText(getApplicationContext(), R.string.image_attached,
          Toast.LENGTH_SHORT).show();
    }
  };

  /**
   * Connects smile keyboard events to the text box: backspace deletes through SmileHelper, and a
   * chosen smile is inserted at the cursor.
   */
  public final SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
    @Override
    public void backspace() {
        SmileHelper.sendBackspace(tb_new_message_text);
    }

    @Override
    public void selected(String text) {
      addSmile(text);
    }
  };

}
