/*
 * Binds each Story to a grid cell showing a preview image and the owner's avatar. The owner's name
 * and avatar are read from the local database, using the sign of owner_id to choose between user
 * and group. The avatar carries the owner id as a view tag so a tap opens either a profile or a
 * group page. Destroy drops the activity reference.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Story;
import com.zaltatro.app.api.User;

import java.util.ArrayList;

public class StoriesAdapter extends BaseAdapter {
	/**
	 * Shared with the activity that created it; a reload replaces the adapter rather than changing
	 * this list.
	 */
	public final ArrayList items;
	public Activity activity;

	public StoriesAdapter(ArrayList items, Activity activity) {
		this.items = items;
		this.activity = activity;
	}

	public void Destroy() {
		this.activity = null;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, since stories are not given stable ids here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		if (view == null) {
			LayoutInflater mInflater = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.story_item, parent, false);
		}

		Story g = (Story) getItem(position);

		ImageView img_game_icon = (ImageView) view
				.findViewById(R.id.img_game_icon);

		// A photo uses its 256 preview, or the big image when that is empty; a video's cover image
		// wins when a video is present.
		String icon = "";
		if (g.photo != null) {
			icon = g.photo.src_256;
			if (TextUtils.isEmpty(icon)) {
				icon = g.photo.src_big;
			}
		}

		if (g.video != null) {
			icon = g.video.image_big;
		}

		KApplication.getImageLoader().DisplayImage(icon, img_game_icon,
				true, Helper.getDIP(100.0), Helper.getDIP(130.0),
				KApplication.STUB_ID, false, false, false);

		String photo_medium = "";
		String grp_name = "";
		String full_name = "";
		// Positive owners are users and negative owners are groups; if the record is not in the
		// database yet, the avatar and name stay empty.
		if (g.owner_id > 0) {
			User u = KApplication.db.fetchUser(g.owner_id);
			if (u != null) {
				photo_medium = u.photo_medium_rec;
				full_name = u.first_name + " " + u.last_name;
			}
		} else {
			Group gr = KApplication.db.fetchGroup(-g.owner_id);
			if (gr != null) {
				photo_medium = gr.photo_medium;
				grp_name = gr.name;
			}
		}

		ImageView user_photo = (ImageView) view.findViewById(R.id.ava);
		KApplication.getImageLoader().DisplayImage(photo_medium, user_photo,
				true, 90, Helper.getAvaStubId(), true);
		user_photo.setOnClickListener(this.user_photo_OnClickListener);
		// The owner id is stored on the view so the shared click listener knows whom to open.
		user_photo.setTag(R.id.img_posts_news_user_photo, g.owner_id);

		// Group stories have no user name, so the group name is used instead.
		full_name = full_name.isEmpty() ? grp_name : full_name;

		user_photo.setContentDescription(this.activity
				.getString(R.string.label_menu_profile) + " " + full_name);
		img_game_icon.setContentDescription("История от " + full_name);

		return view;
	}

	public final View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same sign rule as in getView: positive opens a profile, negative opens the group by
			// its positive id.
			long owner_id = (Long) v.getTag(R.id.img_posts_news_user_photo);
			if (owner_id > 0) {
				NewsCursorAdapter.ShowProfile(Long.toString(owner_id),
						activity);
			} else {
				NewsCursorAdapter.ShowGroup(-(owner_id), activity);
			}
		}
	};
}
