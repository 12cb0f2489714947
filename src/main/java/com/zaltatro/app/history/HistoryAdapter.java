/*
 * Supplies history rows to a ListView from the adapter's own copy of a list of HistoryItem values.
 * Each row shows the title, an image loaded from image_url and a group or user label. It also
 * carries its item as the view tag for the click handler.
 */
package com.zaltatro.app.history;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {
	public ArrayList items = new ArrayList();
	public final Activity activity;

	public HistoryAdapter(Activity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	public void displayData(ArrayList data) {
		// Copying the list keeps later changes to the caller's list out of the adapter. A null
		// argument empties it.
		if (data == null)
			this.items.clear();
		else
			this.items = new ArrayList(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		// A position equal to the size yields null here, and -1 from getItemId, instead of an
		// out-of-range error.
		if (position == this.items.size())
			return null;
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position == this.items.size())
			return -1L;
		return position;
	}

	/**
	 * Type 0 maps to the group label and 100 to the user label. Any other type gives null, which
	 * leaves the description blank.
	 */
	public final String getStringType(int type) {
		if (type == 0)
			return this.activity.getString(R.string.group);
		if (type == 100)
			return this.activity.getString(R.string.label_user);
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates links_item only when no recycled view is passed in. If inflation throws,
			// the method returns null.
			try {
				LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.links_item, parent, false);
			} catch (Exception e) {
				e.printStackTrace();
				Helper.reportError(e);
				return null;
			}
		}

		try {
			HistoryItem item = (HistoryItem) this.items.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.tv_link_title);
			name.setText(item.title);
			ImageView icon = (ImageView) convertView.findViewById(R.id.iv_link_pic);
			KApplication.getImageLoader().DisplayImage(item.image_url, icon, true, 90, Helper.getAvaStubId(), true);
			TextView text = (TextView) convertView.findViewById(R.id.tv_link_descriptions);
			text.setText(getStringType(item.type));
			// HistoryActivity's click listener reads this tag back.
			convertView.setTag(item);
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
		return convertView;
	}
}
