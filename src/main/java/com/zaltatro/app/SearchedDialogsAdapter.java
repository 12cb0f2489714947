/*
 * Shows dialog search results in a list, one row of the user_item layout per SearchDialogItem. The
 * item's type chooses how the row is filled: a user, a group, a chat, or otherwise just the item's
 * email. The list passed in is held by reference, so the caller's changes show up once the adapter
 * is notified. Each row stores its type under R.id.action_all and, for users, groups and chats, an
 * id as the plain view tag.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.SearchDialogItem;

import java.util.ArrayList;

public class SearchedDialogsAdapter extends BaseAdapter {
	public final Activity activity;
	public final ArrayList items;

	public SearchedDialogsAdapter(Activity activity, ArrayList items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, or -1 when there is no list.
		return items == null ? -1 : position;
	}

	public final View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Reads the uid that the user branch of getView stores on the avatar. Groups and chats
			// clear this listener, so it only fires for users.
			Long uid = (Long) view.getTag();
			NewsCursorAdapter.ShowProfile(Long.toString(uid), activity);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchDialogItem item;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.user_item, parent,
					false);
			// The avatar is resized only when the row is first inflated, so recycled rows keep the
			// 50dp square with margins of 16, 5, 15 and 5dp.
			if (ImageLoader.roundAvatarsEnabled()) {
				// resize avatar for round look
				final ImageView iv = (ImageView) convertView.findViewById(R.id.img_user_photo);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv.getLayoutParams();
				params.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
				params.height = Helper.getDIP(50);
				params.width = Helper.getDIP(50);
				iv.requestLayout();
			}
		}
		item = (SearchDialogItem) items.get(position);
		if (item.type == SearchDialogItem.SDIType.USER) {
			final TextView tv_user_name = (TextView) convertView.findViewById(R.id.tv_user_name);
			final ImageView user_photo = (ImageView) convertView.findViewById(R.id.img_user_photo);
			// Set visible again because a recycled row may come from the email branch, which hides
			// the avatar.
			user_photo.setVisibility(View.VISIBLE);
			user_photo.setOnClickListener(user_photo_OnClickListener);
			user_photo.setTag(item.user.uid);
			tv_user_name.setText(item.user.first_name + " " + item.user.last_name);
			KApplication.getImageLoader().DisplayImage(item.user.photo_medium_rec, user_photo, true, 90, Helper.getAvaStubId(), true);
			convertView.setTag(item.user.uid);
			// online is a nullable Boolean, and null counts as offline.
			convertView.findViewById(R.id.bullet).setVisibility(item.user.online != null && item.user.online ? View.VISIBLE : View.GONE);
		} else if (item.type == SearchDialogItem.SDIType.GROUP) {
			final TextView tv_user_name = (TextView) convertView.findViewById(R.id.tv_user_name);
			final ImageView user_photo = (ImageView) convertView.findViewById(R.id.img_user_photo);
			user_photo.setVisibility(View.VISIBLE);
			user_photo.setOnClickListener(null);
			tv_user_name.setText(item.group.name);
			KApplication.getImageLoader().DisplayImage(item.group.photo_medium, user_photo, true, 90, Helper.getAvaStubId(), true);
			convertView.setTag(item.group.gid);
			convertView.findViewById(R.id.bullet).setVisibility(View.GONE);
		} else if (item.type == SearchDialogItem.SDIType.CHAT) {
			final TextView tv_dialog_name = (TextView) convertView.findViewById(R.id.tv_user_name);
			final ImageView user_photo = (ImageView) convertView.findViewById(R.id.img_user_photo);
			user_photo.setVisibility(View.VISIBLE);
			user_photo.setOnClickListener(null);
			user_photo.setImageResource(R.drawable.ic_chat_multi);
			tv_dialog_name.setText(item.chat.title);
			convertView.findViewById(R.id.bullet).setVisibility(View.GONE);
			convertView.setTag(item.chat.chat_id);
		} else {
			// The fallback shows the email in the name field and hides the avatar and the online
			// bullet.
			final TextView tv_user_name = (TextView) convertView.findViewById(R.id.tv_user_name);
			tv_user_name.setText(item.email);
			convertView.findViewById(R.id.img_user_photo).setVisibility(View.GONE);
			convertView.findViewById(R.id.bullet).setVisibility(View.GONE);
		}
		// Set after every branch, so each row, including email rows, carries its type.
		convertView.setTag(R.id.action_all, item.type);
		return convertView;
	}
}
