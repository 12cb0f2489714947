/*
 * Backs a list of users: displayData replaces the whole list and notifies observers, and getView
 * fills one row with the name, avatar and an online marker.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.User;

import java.util.ArrayList;

public class UsersListAdapter extends BaseAdapter {
	ArrayList<User> users = new ArrayList<User>();
	private final Activity activity;

	public UsersListAdapter(Activity activity) {
		this.activity = activity;
	}

	public void displayData(ArrayList<User> am) {
		if (am == null) {
			users.clear();
		} else {
			// Copies the caller's list, so later changes to it do not reach the adapter until
			// displayData is called again; null empties the list instead.
			users = new ArrayList<User>(am);
		}

		notifyDataSetChanged();
	}

	public int getCount() {
		return users.size();
	}

	public Object getItem(int position) {
		// A position equal to the size returns null here and -1 from getItemId, instead of
		// throwing.
		if (position == users.size())
			return null;
		return users.get(position);
	}

	public long getItemId(int position) {
		if (position == users.size())
			return -1;

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		try {
			// Inflated only when there is no view to reuse; the round-avatar sizing is set at
			// inflation, so recycled rows keep it.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.user_item, parent, false);
				if (ImageLoader.roundAvatarsEnabled()) {
					ImageView img = (ImageView) view.findViewById(R.id.img_user_photo);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img.getLayoutParams();
					params.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
					params.height = Helper.getDIP(50);
					params.width = Helper.getDIP(50);
					img.requestLayout();
				}
			}

			final User user = users.get(position);

			TextView text = (TextView) view.findViewById(R.id.tv_user_name);
			text.setText(user.first_name + " " + user.last_name);

			// The tag carries the User, so code handling the row can read it back from the view.
			view.setTag(user);
			ImageView image = (ImageView) view.findViewById(R.id.img_user_photo);
			KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, image, true, 90, Helper.getAvaStubId(), true);

			View bullet = view.findViewById(R.id.bullet);
			// A null online flag counts as offline and hides the marker.
			bullet.setVisibility(user.online != null && user.online ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e);
		}

		return view;
	}

}
