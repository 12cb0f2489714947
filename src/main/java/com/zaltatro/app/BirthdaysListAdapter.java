/*
 * Feeds a ListView of birthday rows from a list of Object[] entries, where each entry is either a
 * section title or a user with a date text. The list is replaced wholesale by displayNewData, and
 * getView binds one recycled or freshly inflated birthday_item view per row.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.api.User;

import java.util.ArrayList;

public class BirthdaysListAdapter extends BaseAdapter {
	public final Activity activity;
	public ArrayList items;

	public BirthdaysListAdapter(ArrayList items, Activity activity) {
		super();
		this.items = items;
		this.activity = activity;
	}

	public void displayNewData(ArrayList items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		// A position equal to the size, one past the last row, yields null instead of an index
		// error.
		if (position == items.size()) return null;
		return items.get(position);
	}

	public long getItemId(int position) {
		if (position == items.size()) return (long) -1;
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = null;

		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflator.inflate(R.layout.birthday_item, parent, false);
		} else {
			vi = convertView;
		}

		// Each item is an Object[]: {type (0 = title, 1 = user), User, text}
		Integer item_type = (Integer) ((Object[]) items.get(position))[0];
		String title = (String) ((Object[]) items.get(position))[2];
		// Both containers are set on every bind because a recycled view may still be showing the
		// other row type.
		vi.findViewById(R.id.ll_user_place).setVisibility(item_type == 1 ? View.VISIBLE : View.GONE);
		vi.findViewById(R.id.ll_title_place).setVisibility(item_type == 0 ? View.VISIBLE : View.GONE);
		if (item_type == 0) {
			((TextView) vi.findViewById(R.id.tv_title)).setText(title);
			// Title rows carry a null tag while user rows carry the uid as a String, so readers of
			// the tag can tell the two kinds apart.
			vi.setTag(null);
		} else if (item_type == 1) {
			User u = (User) ((Object[]) items.get(position))[1];
			TextView tv_title = (TextView) vi.findViewById(R.id.tv_user_name);
			((TextView) vi.findViewById(R.id.tv_user_birthday)).setText(title);
			ImageView img_photo = (ImageView) vi.findViewById(R.id.img_user_photo);
			tv_title.setText(u.first_name + " " + u.last_name);
			KApplication.getImageLoader().DisplayImage(u.photo_medium_rec, img_photo, true, 90, Helper.getAvaStubId(), true);
			vi.setTag(String.valueOf(u.uid));

		}
		return vi;
	}
}
