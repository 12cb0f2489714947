/*
 * Shows a list of users by id, reading each user from the local database at bind time, and in its
 * add-region layout offers add and remove buttons per row. Each entry of users is an Object array
 * whose slot 0 is the Long id and slot 1 an optional message. Per-user button visibility lives in
 * add_flags and remove_flags, keyed by the id's decimal string. A click clears that button's flag,
 * runs the friend request on a background thread and rebinds the list.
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
import java.util.HashMap;

public class FriendsListAdapter extends BaseAdapter
{
	public final Activity activity;
	public final ArrayList users;//long uid[, String mes]
	/**
	 * Keyed by the id's decimal string, e.g. "42"; a missing key falls back to show_add_button or
	 * show_remove_button.
	 */
	public final HashMap add_flags = new HashMap();
	public final HashMap remove_flags = new HashMap();
	public final boolean show_add_region;
	public final boolean show_add_button;
	public final boolean show_remove_button;
	
	public FriendsListAdapter(ArrayList user_list, Activity context)
	{
		// Wraps each Long id into {id, null, null}, so rows have no message, and the add region
		// stays off.
		users = new ArrayList();
		if(user_list != null)
		{
			for(Object object : user_list)
			{
				Long uid = (Long) object;
				users.add(new Object[]{uid, null, null});
			}
		}
		activity = context;
		show_add_region = false;
		show_add_button = true;
		show_remove_button = true;
	}
	
	public FriendsListAdapter(ArrayList user_list, Activity context, boolean show_add_button_, boolean show_remove_button_)
	{
		users = new ArrayList();
		if(user_list != null)
		{
			for(Object object : user_list)
			{
				Long uid = (Long) object;
				users.add(new Object[]{uid, null, null});
				// Flags are only seeded for enabled buttons: with add on and remove off, "42" gets
				// an add flag only, and its remove button falls back to show_remove_button, which
				// is false.
				if(show_add_button_)
					add_flags.put(Long.toString(uid), true);
				if(show_remove_button_)
					remove_flags.put(Long.toString(uid), true);
			}
		}
		activity = context;
		show_add_region = show_add_button_ || show_remove_button_;
		show_add_button = show_add_button_;
		show_remove_button = show_remove_button_;
	}
	
	public FriendsListAdapter(ArrayList user_list, Activity context, boolean show_add_region_)
	{
		// This form expects entries already shaped as Object arrays and keeps the given list
		// itself; every user starts with both buttons enabled.
		users = user_list;
		activity = context;
		show_add_region = show_add_region_;
		show_add_button = true;
		show_remove_button = true;
		
		for(Object object : user_list)
		{
			Long uid = (Long) ((Object[])object)[0];
			add_flags.put(Long.toString(uid), true);
			remove_flags.put(Long.toString(uid), true);
		}
	}
	
	public @Override int getCount()
	{
		return users.size();
	}
	
	public @Override Object getItem(int position)
	{
		// A position equal to the size, one past the last row, returns null here and -1 from
		// getItemId.
		if (position == users.size())
			return null;
		return users.get(position);
	}
	
	public @Override long getItemId(int position)
	{
		if (position == users.size())
			return -1;
		return position;
	}
	
	public @Override View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (v == null)
		{ 
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(show_add_region ? R.layout.user_item2 : R.layout.user_item, parent, false);
			if(ImageLoader.roundAvatarsEnabled())
			{
				ImageView ava = v.findViewById(R.id.img_user_photo);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ava.getLayoutParams();
				lp.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
				lp.height = Helper.getDIP(50);
				lp.width = Helper.getDIP(50);
				ava.requestLayout();
			}
		}
		// The user is read from the database on every bind; both branches reset text, photo and
		// tags so a recycled row shows nothing of its previous user.
		User user = KApplication.db.fetchUser((Long) ((Object[])users.get(position))[0]);
		TextView name = (TextView) v.findViewById(R.id.tv_user_name);
		ImageView photo = (ImageView) v.findViewById(R.id.img_user_photo);
		String uid;
		if(user != null)
		{
			String name_str = user.first_name+" "+user.last_name;
			name.setText(name_str);
			KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, photo, true, 90, Helper.getAvaStubId(), true);
			uid = String.valueOf(user.uid);
			v.setTag(uid);
			v.setTag(R.id.name, name_str);
		}
		else
		{
			name.setText("");
			v.setTag(R.id.name, null);
			photo.setImageResource(Helper.getAvaStubId());
			v.setTag(null);
			uid = String.valueOf(((Object[])users.get(position))[0]);
		}
		
		if(show_add_region)
		{
			v.findViewById(R.id.bullet).setVisibility(user != null && user.online ? View.VISIBLE : View.GONE);
			String msg = (String) ((Object[])users.get(position))[1];
			if(msg != null && !msg.isEmpty())
			{
				((TextView)v.findViewById(R.id.tv_user_message)).setText(msg);
				v.findViewById(R.id.tv_user_message).setVisibility(View.VISIBLE);
			}
			else
			{
				v.findViewById(R.id.tv_user_message).setVisibility(View.GONE);
			}
			LinearLayout ll_add_region = (LinearLayout) v.findViewById(R.id.ll_add_region);
			ll_add_region.setVisibility(View.VISIBLE);
			ll_add_region.setTag(uid);
			// Both buttons carry the region and the region carries the id, so the listeners can
			// hide the region and find the user from the clicked view alone.
			v.findViewById(R.id.btn_add_to_friends).setTag(ll_add_region);
			v.findViewById(R.id.btn_keep_subscribers).setTag(ll_add_region);
			v.findViewById(R.id.btn_add_to_friends).setOnClickListener(addClickListener);
			v.findViewById(R.id.btn_keep_subscribers).setOnClickListener(keepClickListener);
			
			// Example: with both flags true the remove button reads as reject; once add is clicked
			// its flag turns false and the same button reads as unfollow.
			boolean add_button_flag = add_flags.containsKey(uid) ? (Boolean)add_flags.get(uid) : show_add_button;
			boolean remove_button_flag = remove_flags.containsKey(uid) ? (Boolean)remove_flags.get(uid) : show_remove_button;
			
			v.findViewById(R.id.fl_add_to_friends).setVisibility(add_button_flag ? View.VISIBLE : View.GONE);
			v.findViewById(R.id.fl_keep_subscribers).setVisibility(remove_button_flag ? View.VISIBLE : View.GONE);
			((TextView)v.findViewById(R.id.btn_keep_subscribers)).setText(add_button_flag && remove_button_flag ? activity.getText(R.string.label_reject) : activity.getText(R.string.label_unfollow));
			
			setButtonsBg(v);
		}
		
		return v;
	}
	
	public final void setButtonsBg(View v)
	{
		if(BaseActivity.IsCustomTheme)
		{
			v.findViewById(R.id.fl_add_to_friends).setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
			v.findViewById(R.id.fl_keep_subscribers).setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
		}
	}
	
	public final View.OnClickListener addClickListener = new View.OnClickListener() {
		public @Override void onClick(View v) {
			
			LinearLayout ll_add_region = (LinearLayout) v.getTag();
			if(ll_add_region == null)
				return;
			String uid = (String) ll_add_region.getTag();
			if(uid != null)
				addFriend(uid);
			// The region is hidden at once; the rebind that follows makes it visible again, now
			// showing only the buttons whose flags remain true.
			ll_add_region.setVisibility(View.GONE);
			// Only ids already in the map are updated, so a user whose button came from the
			// default keeps it after the click.
			if(add_flags.containsKey(uid))
				add_flags.put(uid, false);
			FriendsListAdapter.this.notifyDataSetChanged();
		}
	};
	
	public final View.OnClickListener keepClickListener = new View.OnClickListener() {
		public @Override void onClick(View v) {
			
			LinearLayout ll_add_region = (LinearLayout) v.getTag();
			if(ll_add_region == null)
				return;
			String uid = (String) ll_add_region.getTag();
			if(uid != null)
				deleteFriend(Long.parseLong(uid));
			ll_add_region.setVisibility(View.GONE);
			if(remove_flags.containsKey(uid))
				remove_flags.put(uid, false);
			FriendsListAdapter.this.notifyDataSetChanged();
		}
	};
	
	/**
	 * Runs off the UI thread: sends the request through the session, then records the friendship
	 * locally under the session's own id.
	 */
	public final void addFriend(final String uid_str)
	{
		new Thread(){
			public @Override void run(){
				long uid = Long.parseLong(uid_str);
				KApplication.session.addFriend(uid, null, null, activity);
				long mid = Long.parseLong(KApplication.session.getMid());
				KApplication.db.createFriend(mid, uid);
			}
		}.start();
	}
	
	/**
	 * The id is passed on as a Long to the session on its own thread; no local record is changed.
	 */
	public final void deleteFriend(final Long uid_str)
	{
		new Thread(){
			public @Override void run(){
				KApplication.session.deleteFriend(uid_str, null, activity);
			}
		}.start();
	}
}
