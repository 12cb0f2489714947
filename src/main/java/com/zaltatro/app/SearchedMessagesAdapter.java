/*
 * Shows message search results in a list. Each row holds the companion's or chat's avatar, a name,
 * a time, the message body, an attachments summary and unread highlighting. View holders are kept
 * in a WeakHashMap keyed by the row view. Every newly inflated row is put there, so recycled rows
 * find their holder, and entries can go once a row view is no longer referenced. Users, groups and
 * chat avatars are read from the app database each time a row is filled.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.User;
import com.zaltatro.utils.SmileHelper;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class SearchedMessagesAdapter extends BaseAdapter {
	public Activity activity;
	/**
	 * Maps each inflated row view to its ViewHolderDialogs. Weak keys let unused rows be
	 * collected.
	 */
	public final WeakHashMap map = new WeakHashMap();
	public final ArrayList messages;
	public final User me;

	public SearchedMessagesAdapter(Activity activity, ArrayList messages, User me) {
		this.activity = activity;
		this.messages = messages;
		this.me = me;
	}

	public void Destroy() {
		activity = null;
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages == null ? null : messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the message's mid, not the position.
		return messages == null ? 0 : ((Message) messages.get(position)).mid;
	}

	public final View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final Long uid = (Long) view.getTag(R.id.img_posts_news_user_photo);
			// A negative id is a group shown as a virtual user, so it is converted to a group id
			// and opens the group instead of a profile.
			if (uid < 0) {
				Helper.showGroup(User.virtualUserIdToGroupId(uid), activity);
				return;
			}
			NewsCursorAdapter.ShowProfile(Long.toString(uid), activity);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DialogsAdapter.ViewHolderDialogs vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.searched_messages_item,
					parent, false);
			vh = new DialogsAdapter.ViewHolderDialogs();
			map.put(convertView, vh);
			vh.messageBody = (TextView) convertView.findViewById(R.id.tv_message_body);
			vh.photo = (ImageView) convertView.findViewById(R.id.img_message_photo);
			vh.photoMe = (ImageView) convertView.findViewById(R.id.me_photo);
			vh.layoutTextMe = (LinearLayout) convertView.findViewById(R.id.me_text);
			vh.name = (TextView) convertView.findViewById(R.id.tv_message_name);
			vh.ago = (TextView) convertView.findViewById(R.id.tv_message_ago);
			vh.bullet = convertView.findViewById(R.id.bullet);
			vh.attachmentsText = (TextView) convertView.findViewById(R.id.tv_message_attachment);
		} else
			vh = (DialogsAdapter.ViewHolderDialogs) map.get(convertView);
		Message m;
		m = (Message) messages.get(position);
		try {
			final boolean is_out = m.is_out;
			final boolean read_state = m.read_state;
			// Read or outgoing messages get the normal background. Unread incoming ones get the
			// highlighted one.
			if (read_state || is_out) {
				convertView.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));
			} else {
				convertView.setBackgroundResource(MessageAdapterCore.getBgByTheme(true));
			}
			convertView.setTag(R.id.fl_button_compose, read_state);
			// A null chat_id becomes 0, which every later check treats as a one-to-one dialog.
			final long chat_id = m.chat_id != null ? m.chat_id : 0;
			convertView.setTag(R.id.btn_add, chat_id);
			User user = null;
			Group group = null;
			if (User.isVirtualUser(m.uid))
				group = KApplication.db.fetchGroup(User.virtualUserIdToGroupId(m.uid));
			else {
				user = KApplication.db.fetchUser(m.uid);
				// An unknown user is replaced by a placeholder with empty names and photo, so the
				// name and photo code below never meets a null user. Its name then shows as a
				// single space.
				if (user == null) {
					user = new User();
					user.uid = m.uid;
					user.photo_medium_rec = "";
					user.first_name = "";
					user.last_name = "";
					user.online = false;
				}
			}
			// Chats show a combined image built from the avatars of their members.
			if (chat_id > 0) {
				// Avatars of users in chat
				ArrayList<String> photos = KApplication.db.fetchChatAvatars(chat_id);
				KApplication.getImageLoader().DisplayMultiImage(photos, vh.photo,
						80, 80, Helper.getSquareStubId());
			} else {
				// Or avatar of dialog companion
				String photo_url = null;
				// For a group that is not in the database, the photo URL stays null and the image
				// loader gets the stub id.
				if (User.isVirtualUser(m.uid))
					if (group != null)
						photo_url = group.photo_medium;
					else
						photo_url = null;
				else
					photo_url = user.photo_medium_rec;
				KApplication.getImageLoader().DisplayImage(photo_url, vh.photo,
						true, 80, Helper.getAvaStubId(), true);
			}
			// Your own avatar is shown only on outgoing messages, and only when a user was passed
			// in.
			if (is_out && me != null) {
				// Show avatar of me
				vh.photoMe.setVisibility(View.VISIBLE);
				KApplication.getImageLoader().DisplayImage(me.photo_medium_rec,
						vh.photoMe, true, 80, Helper.getAvaStubId(), true);
				vh.layoutTextMe.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				vh.photoMe.setVisibility(View.GONE);
				vh.layoutTextMe.setGravity(Gravity.TOP);
			}
			// Outgoing messages not yet read highlight only the text block, separately from the
			// row background above.
			if (is_out && !read_state) {
				vh.layoutTextMe.setBackgroundResource(MessageAdapterCore.getBgByTheme(true));
			} else {
				vh.layoutTextMe.setBackground(null);
			}
			String name = null;
			// name stays null for a group that is not in the database.
			if (User.isVirtualUser(m.uid))
				name = group != null ? group.name : null;
			else
				name = user.first_name + " " + user.last_name;
			String ago;
			// Chats show their title instead of the sender's name.
			if (chat_id > 0) {
				String tn = m.title;
				vh.name.setText(tn);
			} else
				vh.name.setText(name);
			ago = Helper.getAgo(null, m.date);
			vh.ago.setText(ago);
			final String body = m.body;
			vh.messageBody.setText(SmileHelper.getSmiledText(KApplication.current, body));
			convertView.setTag(R.id.audio, body);
			final Long uid = m.uid;
			// The row carries its uid, name, body and the whole message as tags, for code that
			// reads them from the view.
			convertView.setTag(uid);
			convertView.setTag(R.id.tv_message_name, name);
			vh.photo.setOnClickListener(user_photo_OnClickListener);
			vh.photo.setTag(R.id.img_posts_news_user_photo, uid);
			convertView.setTag(R.id.tv_message_body, m);
			if (chat_id > 0) {
				vh.bullet.setVisibility(View.GONE);
			} else {
				// Only one-to-one dialogs show the online bullet. A null online value counts as
				// offline.
				final boolean user_online = user != null && Boolean.TRUE.equals(user.online);
				vh.bullet.setVisibility(user_online ? View.VISIBLE : View.GONE);
			}
			ArrayList<Attachment> attachments = m.attachments;
			String at = DialogsAdapter.getAttachmnetsText(KApplication.current, attachments);
			// at is used without a null check. With both body and attachments, each is limited to
			// one line. With attachments only, the body is hidden and the attachment text may take
			// two lines. Without attachments, the body may take two lines.
			if (!at.isEmpty()) {
				vh.attachmentsText.setVisibility(View.VISIBLE);
				if (body != null && !body.isEmpty()) {
					vh.messageBody.setVisibility(View.VISIBLE);
					vh.attachmentsText.setMaxLines(1);
					vh.attachmentsText.setSingleLine(true);
					vh.messageBody.setMaxLines(1);
					vh.messageBody.setSingleLine(true);
				} else {
					vh.messageBody.setVisibility(View.GONE);
					vh.attachmentsText.setSingleLine(false);
					vh.attachmentsText.setMaxLines(2);
				}
				vh.attachmentsText.setText(at);
			} else {
				vh.attachmentsText.setVisibility(View.GONE);
				vh.messageBody.setVisibility(View.VISIBLE);
				vh.messageBody.setSingleLine(false);
				vh.messageBody.setMaxLines(2);
			}
		} catch (Throwable ex) {
			// Errors are printed, reported and shown as a short toast, and the partly filled row
			// is still returned.
			ex.printStackTrace();
			Helper.reportError(ex);
			Toast.makeText(activity.getApplicationContext(), ex.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
		return convertView;
	}
}
