/*
 * Adapter for the join-request rows of a group. It shows name, photo and online dot from a private
 * copy of the list. When group_id is positive, each row also shows approve and remove buttons.
 * Each button is tagged with the row's ll_add_region view, and that view is tagged with the User.
 * A click therefore finds its user through two tags, and those tags are refreshed whenever a
 * recycled row is bound again. A click sends the request on a new thread, removes the user from
 * this adapter's copy at once and does not wait for the result.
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
import com.zaltatro.app.theme.ColorTheme;

import java.util.ArrayList;

public class RequestsToGroupListAdapter extends BaseAdapter {
	
	public ArrayList users = new ArrayList();
	public final Activity activity;
	public final long group_id;
	
	public RequestsToGroupListAdapter(long group_id, Activity activity) {
		super();
	
		this.group_id = group_id;
		this.activity = activity;
	}
	
	public void displayData(ArrayList users)  {
		
		// null empties the list; otherwise the list is copied, so later changes to the caller's
		// list (such as appending a new page) only appear on the next call.
		if (users == null)  this.users.clear();
		else this.users = new ArrayList(users);
		notifyDataSetChanged();
	}

	public int getCount() {
		return users.size();
	}

	public Object getItem(int position) {
		// A position equal to the size yields null here and -1 from getItemId.
		if (position == users.size()) return null;
		return users.get(position);
	}

	public long getItemId(int position) {
		if (position == users.size()) return -1;
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			try {
				LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.user_item2, parent, false);
			} catch (Exception e) {
				e.printStackTrace();
				Helper.reportError(e);
				return convertView;
			}
		}
		
		
		try {
			User user = (User) users.get(position);
			
			((TextView) convertView.findViewById(R.id.tv_user_name)).setText(user.first_name + " " + user.last_name);

			convertView.setTag(user);
			
			ImageView photo = (ImageView) convertView.findViewById(R.id.img_user_photo);
			KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, photo, true, 90, Helper.getAvaStubId(), true);
			
			// A null online value counts as offline.
			convertView.findViewById(R.id.bullet).setVisibility(user.online != null && user.online ? View.VISIBLE : View.GONE);
			

			LinearLayout ll_add_region = (LinearLayout) convertView.findViewById(R.id.ll_add_region);
			// The approve and remove controls are only set up when a real group id was given.
			if (group_id > 0 ) {
				ll_add_region.setVisibility(View.VISIBLE);
				ll_add_region.setTag(user);
				
				// The buttons carry the region view, not the User, so they stay valid when the row
				// is reused for another user.
				convertView.findViewById(R.id.btn_add_to_friends).setTag(ll_add_region);
				convertView.findViewById(R.id.btn_keep_subscribers).setTag(ll_add_region);
				convertView.findViewById(R.id.btn_add_to_friends).setOnClickListener(addClickListener);
				convertView.findViewById(R.id.btn_keep_subscribers).setOnClickListener(keepClickListener);
				
				convertView.findViewById(R.id.btn_add_to_friends).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.btn_keep_subscribers).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.fl_add_to_friends).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.fl_keep_subscribers).setVisibility(View.VISIBLE);
				
				setButtonsBg(convertView);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
		
		return convertView;
	}

	public final View.OnClickListener addClickListener = new	View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LinearLayout ll_add_region = (LinearLayout) v.getTag();
			if (ll_add_region == null) return;
			User user = (User) ll_add_region.getTag();
			if (user == null) return;
			
			groupsApproveRequest(user.uid);
			
			// Only this adapter's copy loses the user; the caller's list is unchanged.
			users.remove(user);
			notifyDataSetChanged();
		}
		
	};

	public final View.OnClickListener keepClickListener = new	View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			LinearLayout ll_add_region = (LinearLayout) v.getTag();
			if (ll_add_region == null) return;
			User user = (User) ll_add_region.getTag();
			if (user == null) return;
			
			groupsRemoveUser(user.uid);
			users.remove(user);
			notifyDataSetChanged();
		}
	};
	
	public final void groupsApproveRequest(final long user_id) {
		new Thread() { public void run() {
			// No callback is passed, so the result of the request is not used.
			KApplication.session.groupsApproveRequest(group_id, user_id, null, activity);
		}}.start();
	}
	
	public final void groupsRemoveUser(final long user_id) {
		new Thread() { public void run() {
			KApplication.session.groupsRemoveUser(group_id, user_id, null, activity);
		}}.start();
	}
	
	public final void setButtonsBg(View v) {
		// Without a custom theme the backgrounds from the layout stay in place.
		if (BaseActivity.IsCustomTheme) {
			
			v.findViewById(R.id.fl_add_to_friends).setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
			v.findViewById(R.id.fl_keep_subscribers).setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
		}
	}
}
