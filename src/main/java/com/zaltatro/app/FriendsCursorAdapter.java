/*
 * Binds friend rows from a cursor into user_item views, showing the full name, the avatar, an
 * online or mobile-online marker, and the user id as the row's tag. The constructor chosen sets
 * the mode. With a selection map, rows show checkboxes whose clicks add ids to or remove them from
 * that map. With a click listener, each row shows a menu icon tagged with the id. The plain form
 * shows neither.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FriendsCursorAdapter extends CursorAdapter
{
	public View.OnClickListener itemMenuClickListener = null;
	/**
	 * Selected user ids, stored as both key and value; this is the map the caller passed in, not a
	 * copy.
	 */
	public final HashMap checked;
	public final boolean use_checks;
	public WeakReference activity;
	public boolean clickable_checkboxes = false;
	
	public FriendsCursorAdapter(Activity context, Cursor c, HashMap selected) {
		// The false argument turns off automatic requery when the cursor's content changes.
		super(context,c, false);
		checked = selected;
		use_checks = true;
		activity = new WeakReference(context);
	}
	
	public FriendsCursorAdapter(Activity context, Cursor c, View.OnClickListener clickListener) {
		super(context,c, false);
		checked = null;
		use_checks = false;
		itemMenuClickListener = clickListener;
	}
	
	public FriendsCursorAdapter(Activity context, Cursor c) {
		super(context,c, false);
		checked = null;
		use_checks = false;
	}
	
	public @Override int getCount()
	{
		return super.getCount();
	}
	
	public @Override View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			// Binding errors are reported and then propagated.
			return super.getView(position, convertView, parent);
		}
		catch (Throwable ex)
		{
			Helper.reportError(ex);
			ex.printStackTrace();
			throw ex;
		}
	}
	
	public @Override View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View ret = LayoutInflater.from(context).inflate(R.layout.user_item, parent, false);
		// Avatar resizing happens here rather than in bindView, so it is done once per inflated
		// row and recycled rows keep it.
		if(ImageLoader.roundAvatarsEnabled())
		{
			ImageView ava = ret.findViewById(R.id.img_user_photo);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ava.getLayoutParams();
			lp.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
			lp.height = Helper.getDIP(50);
			lp.width = Helper.getDIP(50);
			ava.requestLayout();
		}
		return ret;
	}
	
	public @Override void bindView(View view, Context context, Cursor cursor)
	{
		TextView name = view.findViewById(R.id.tv_user_name);
		String name_str = cursor.getString(cursor.getColumnIndex("first_name"))+" "+cursor.getString(cursor.getColumnIndex("last_name"));
		name.setText(name_str);
		String user_id = cursor.getString(cursor.getColumnIndex("_id"));
		view.setTag(user_id);
		
		String photo_link = cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
		ImageView photo = view.findViewById(R.id.img_user_photo);
		KApplication.getImageLoader().DisplayImage(photo_link, photo, true, 90, Helper.getAvaStubId(), true);
		
		// Only the value 1 counts as true; online plus mobile gives the mobile icon, online alone
		// gives the bullet, and offline hides both.
		boolean online = cursor.getLong(cursor.getColumnIndex("online")) == 1;
		boolean online_mobile = cursor.getLong(cursor.getColumnIndex("online_mobile")) == 1;
		view.findViewById(R.id.mobile_online).setVisibility(online && online_mobile ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.bullet).setVisibility(online && !online_mobile ? View.VISIBLE : View.GONE);
		
		if(use_checks)
		{
			CheckBox box = (CheckBox) view.findViewById(R.id.checkbox);
			box.setVisibility(checked == null ? View.GONE : View.VISIBLE);
			box.setChecked(checked != null && checked.containsKey(user_id));
			// The click listener is attached only when clickable_checkboxes was set before
			// binding; otherwise the box only mirrors the map.
			if(clickable_checkboxes)
			{
				box.setTag(user_id);
				box.setClickable(true);
				box.setOnClickListener(checkboxClickListener);
			}
			box.setContentDescription(name_str);
		}
		if(itemMenuClickListener != null)
		{
			ImageView img = view.findViewById(R.id.img_menu_item);
			img.setVisibility(View.VISIBLE);
			img.setOnClickListener(itemMenuClickListener);
			img.setTag(user_id);
		}
	}
	
	public final View.OnClickListener checkboxClickListener = new View.OnClickListener() {
		public @Override void onClick(View v)
		{
			CheckBox checkbox = (CheckBox) v;
			String user_id = (String) v.getTag();
			if(checkbox.isChecked())
			{
				// A check is kept only if the activity's selected() agrees; the rebind from
				// notifyDataSetChanged then redraws the box from the map, so a refused check shows
				// as unchecked again.
				if(activity.get() != null && ((MembersActivity) activity.get()).selected())
					checked.put(user_id, user_id);
			}
			else
			{
				checked.remove(user_id);
			}
			notifyDataSetChanged();
		}
	};
}
