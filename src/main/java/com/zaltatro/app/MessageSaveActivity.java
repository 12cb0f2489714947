/*
 * Exports one conversation, with a user, a group or a chat, to a UTF-8 text file. The screen has
 * three panels, the form, progress and the final state, and showView makes exactly one visible.
 * Start checks storage permission, then start() opens the file on a worker thread and keeps
 * requesting history pages of 200 from offset. callback_messages writes each page, advances
 * offset, and on a short page or any failure sets stop and closes the writer. saveMessage writes
 * each message's sender and date, body and attachment lines, and writes forwarded messages nested,
 * indented three spaces per level.
 */
package com.zaltatro.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.TimeFix;
import com.zaltatro.utils.UserCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class MessageSaveActivity extends BaseActivity {

	public View view1, view2, view3;
	public EditText pathEditText, fileEditText;
	/**
	 * Count of messages received so far; it is both the next request's offset and the number shown
	 * as progress.
	 */
	public long offset;
	public long chat_id;
	public long user_id;
	public final int page_size = 200;
	/**
	 * Set by callback_messages to end the request loop in start().
	 */
	public boolean stop;
	/**
	 * Opened in start() and closed by callback_messages when the export ends or fails.
	 */
	public Writer out;
	public final UserCache userCache = new UserCache();
	/**
	 * Fetched once when the activity is built; used as the author of every outgoing message.
	 */
	public final User me = KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()));
	public final DateFormat format = DateFormat.getDateTimeInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_save);
		setHeaderTitle(R.string.label_save);
		// A chat_id above 0 selects a chat; otherwise user_id names the peer, and a virtual user
		// id there maps to a group.
		chat_id = getIntent().getLongExtra("chat_id", 0);
		user_id = getIntent().getLongExtra("user_id", 0);
		findViewById(R.id.start).setOnClickListener(startClick);
		findViewById(R.id.close).setOnClickListener(closeClick);

		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KateMessages";
		// With scoped storage the public Documents folder is used instead of the storage root.
		if(PhotoSaver.isScopedStorage()) {
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/KateMessages";
		}

		pathEditText = findViewById(R.id.path);
		pathEditText.setText(path);

		fileEditText = findViewById(R.id.filename);
		fileEditText.setText(getDefaultFileName());
		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);
		view3 = findViewById(R.id.view3);
		showView(view1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 1 matches the request made in startClick; only a grant starts the export, a denial
		// leaves the form on screen.
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			start();
			showView(view2);
		}
	}

	/**
	 * Builds the name from the chat name, the user's first and last name joined by a space, or the
	 * group name. Any exception, or a group not found, keeps "messages"; ".txt" is always
	 * appended.
	 */
	public final String getDefaultFileName(){
		String filename = "messages";
		try {
			if (chat_id > 0) {
				long uid = Long.parseLong(KApplication.session.getMid());
				filename = KApplication.db.fetchChatName(chat_id, uid);
			} else {
				if (!User.isVirtualUser(user_id)) {
					User u = userCache.get(user_id);
					filename = u.first_name + " " + u.last_name;
				} else {
					Group g = KApplication.db.fetchGroup(User.virtualUserIdToGroupId(user_id));
					if (g != null) {
						filename = g.name;
					}
				}
			}
		}catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return filename + ".txt";
	}

	public void start() {
		new Thread(){
			@Override
			public void run() {
				String path = pathEditText.getText().toString();
				String filename = fileEditText.getText().toString();
				// The result is ignored; if the folder cannot be made, opening the file throws and
				// the catch shows the failed state.
				new File(path).mkdirs();
				try {
					out = new OutputStreamWriter(new FileOutputStream(path + "/" + filename), "utf-8");
					// Reset so a repeated start begins again at the newest page.
					offset = 0;
					stop = false;
					displayProgressText();
					// Requests page_size messages from the current offset again and again until
					// the callback sets stop.
					do {
						KApplication.session.getMessagesHistory(user_id, chat_id, offset, page_size, null, 1, callback_messages, MessageSaveActivity.this);
					} while (!stop);
				} catch (Throwable ex) {
					ex.printStackTrace();
					Helper.reportError(ex);
					displayErrorState();
					showView(view3);
					Helper.closeStream(out);
				}
			}
		}.start();
	}

	/**
	 * Flushes after each page so the file holds every page written so far.
	 */
	public final void saveMessages(ArrayList<Message> messages) throws IOException {
		for(Message m : messages){
			saveMessage(m, "");
		}
		out.flush();
	}

	public final void displayErrorState(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)findViewById(R.id.ready)).setText(R.string.message_save_failed);
			}
		});
	}

	public void displayProgressText(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String text = getString(R.string.message_save_progress, offset);
				((TextView)findViewById(R.id.progress_text)).setText(text);
				((TextView)findViewById(R.id.progress_text_2)).setText(text);
			}
		});
	}
	/**
	 * The set drops duplicate authors, so each missing user id is requested once before the
	 * forwarded messages are written.
	 */
	public final void getMissingUsersFromForwardedMessages(Message message){
		Set<Long> user_ids_set = new HashSet<>();
		for(Attachment att : message.attachments){
			if(att.message != null){
				user_ids_set.add(att.message.uid);
			}
		}
		ArrayList<Long> users = new ArrayList<>(user_ids_set);
		KApplication.getMissingUsers(users);

	}
	public final void saveMessage(Message message, String padding) throws IOException {
		User user = null;
		// A null user writes no name, only the date.
		if(message.is_out) user = me;
		else user = userCache.get(message.uid);
		out.write(padding);
		if(user != null) out.write(user.first_name + " " + user.last_name);
		// The date is in seconds; after TimeFix.fix it is multiplied by 1000 for Date and
		// formatted in the device's default date-time style.
		out.write(" (" + format.format(new Date(TimeFix.fix(message.date) * 1000L)) + "):");
		out.write("\n");
		if(!TextUtils.isEmpty(message.body)){
			out.write(padding + message.body);
			out.write("\n");
		}

		getMissingUsersFromForwardedMessages(message);

		// The header is written only when there is at least one attachment.
		if(!message.attachments.isEmpty()){
			out.write(padding + getText(R.string.title_attachments) + ":\n");
		}
		for(Attachment att : message.attachments){
			if(att.type.equals("photo") || att.type.equals("posted_photo")){
				String photo_path = att.photo.src_big;
				// src_xbig is preferred when it is not empty, otherwise src_big is kept.
				if(!TextUtils.isEmpty(att.photo.src_xbig)){
					photo_path = att.photo.src_xbig;
				}
				// Each link joins owner id and item id with an underscore, followed by " : " and
				// the file path or title.
				out.write(padding + "https://social.example/photo" + att.photo.owner_id + "_" + att.photo.pid + " : " + photo_path);
				out.write("\n");
			} else if(att.type.equals("video")){
				out.write(padding + "https://social.example/video" + att.video.owner_id + "_" + att.video.vid
						+ " : " + att.video.title);
				out.write("\n");
			} else if(att.type.equals("doc")){
				out.write(padding + "https://social.example/doc" + att.document.owner_id + "_" + att.document.id
						+ " : " + att.document.title);
				out.write("\n");
			} else if(att.type.equals("audio")){
				out.write(padding + "https://social.example/audio?id=" + att.audio.owner_id + "&audio_id=" + att.audio.aid
						+ " : " + att.audio.artist + " - " + att.audio.title);
				out.write("\n");
			} else if(att.type.equals("gift")){
				out.write(padding + "Подарок " + att.gift.thumb_256);
				out.write("\n");
			} else if(att.type.equals("geo")){
				out.write(padding + getText(R.string.place));
				out.write("\n");
			} else if(att.type.equals("wall")){
				out.write(padding + "https://social.example/wall" + att.wallMessage.to_id + "_" + att.wallMessage.id);
				out.write("\n");
			} else if(att.type.equals("message")){
				// Nests a forwarded message three spaces deeper, so a message forwarded inside a
				// forwarded one gets six spaces.
				saveMessage(att.message, padding + "   ");
			}
		}

		// Only top-level messages are followed by a blank line; nested ones are not.
		if(TextUtils.isEmpty(padding)) {
			out.write("\n");
		}
	}

	/**
	 * Posts to the UI thread, so the worker thread and the callback can call it too.
	 */
	public void showView(View view){
		final View view_d = view;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view1.setVisibility(view_d == view1 ? View.VISIBLE : View.GONE);
				view2.setVisibility(view_d == view2 ? View.VISIBLE : View.GONE);
				view3.setVisibility(view_d == view3 ? View.VISIBLE : View.GONE);
			}
		});
	}

	public final View.OnClickListener startClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Below scoped storage, a missing write permission is requested first and
			// onRequestPermissionsResult starts the export once it is granted.
			if(!PhotoSaver.isScopedStorage() && ContextCompat.checkSelfPermission(MessageSaveActivity.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				ActivityCompat.requestPermissions(MessageSaveActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				return;
			}
			start();
			showView(view2);
		}
	};

	public final View.OnClickListener closeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	public final Callback callback_messages = new Callback(this){
		@Override
		public void ready(Object result) {
			ArrayList<Message> messages = (ArrayList<Message>)result;
			// Advanced before writing, so the progress text counts this page too.
			offset += messages.size();
			MessageThreadFragment.getMissingUsers(messages);
			try {
				saveMessages(messages);
				displayProgressText();
				// A page of at most 100 messages, half of page_size, ends the export: 200 or 150
				// continue, 100 or 0 stop.
				if(messages.size() <= page_size / 2) {
					stop = true;
					showView(view3);
					Helper.closeStream(out);
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.closeStream(out);
				displayErrorState();
				Helper.reportError(ex);
				showView(view3);
				stop = true;
			}
		}

		@Override
		public void error(Throwable ex) {
			super.error(ex);
			displayErrorState();
			Helper.closeStream(out);
			showView(view3);
			stop = true;
		}
	};
}
