/*
 * Binds a list of contact rows, where each item is a ContactItem that is either an app user (name,
 * avatar, online bullet) or a plain phone or email contact. displayData swaps in the backing list
 * and triggers a redraw. getView inflates a row or reuses a recycled one, resizes the photo once
 * when round avatars are on, then fills the fields and tags the row with its item.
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

import com.zaltatro.app.api.Contact;
import com.zaltatro.app.api.User;

import java.util.ArrayList;

public class ContactsListAdapter extends BaseAdapter {
	public final Activity activity;
	public ContactsListAdapter(Activity a) {
		activity = a;
	}

	public ArrayList items = new ArrayList();
	/**
	 * A null argument empties the current list in place. Otherwise the list is replaced by a new
	 * ArrayList built from the data, so later edits to the caller's list are not seen until
	 * displayData runs again.
	 */
	public void displayData(ArrayList data) {
		if (data == null) {
			items.clear();		
		} else {
			items = new ArrayList(data); 
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		// A position equal to the size returns null instead of indexing; any other position goes
		// straight to ArrayList.get.
		return position == items.size() ? null : items.get(position);
	}

	public long getItemId(int position) {
		// The id is the position itself, or -1 for the position equal to the size.
		return position == items.size() ? -1 : position;
	}

	public enum ContactType {EMAIL,USER,PHONE};
	
	public static class ContactItem {
		public ContactType type;
		public User user;
		public Contact contact;		
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		try {
			// Only freshly inflated rows are resized, because a recycled convertView already
			// carries the adjusted layout params.
			if(convertView == null) { vi=((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_item, parent, false);
				if(ImageLoader.roundAvatarsEnabled()) {			
					ImageView img_user_photo=(ImageView)vi.findViewById(R.id.img_user_photo);
					// The cast requires the photo's parent to be a LinearLayout. The result is a
					// 50x50 dip photo with margins of 5, 5, 15 and 5 dip.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img_user_photo.getLayoutParams();
					lp.setMargins(Helper.getDIP(5), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
					lp.height = Helper.getDIP(50);
					lp.width = Helper.getDIP(50);
					img_user_photo.requestLayout();
				}
			}
			TextView tv_user_name=(TextView)vi.findViewById(R.id.tv_user_name);
			TextView tv_description=(TextView)vi.findViewById(R.id.tv_description);
			ImageView img_user_photo=(ImageView)vi.findViewById(R.id.img_user_photo);
			ImageView bullet=(ImageView)vi.findViewById(R.id.bullet);
			ContactItem ci = (ContactItem) items.get(position);
			// A USER item whose user is null falls through to the else branch, which shows the
			// contact's phone or email.
			if(ci.type == ContactType.USER && ci.user != null) {
				User user=ci.user;
				tv_user_name.setText(user.first_name+" "+user.last_name);
				KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, img_user_photo, true, 90, Helper.getAvaStubId(), true);
				// online is tested for null first, so an unknown status hides the bullet just like
				// false.
				bullet.setVisibility(ci.user.online != null && ci.user.online ? View.VISIBLE : View.GONE);
			} else {
				// Every type other than PHONE, including EMAIL, shows the email.
				if(ci.type == ContactType.PHONE) tv_user_name.setText(ci.contact.phone); else tv_user_name.setText(ci.contact.email);
				img_user_photo.setImageResource(R.drawable.contact_info);
				bullet.setVisibility(View.GONE);	
			}
			// ci.contact is read here for every type, so USER items must carry a contact as well.
			if(Helper.isNotEmpty(ci.contact.desc)) {
				tv_description.setText(ci.contact.desc);
				tv_description.setVisibility(View.VISIBLE);
			} else tv_description.setVisibility(View.GONE);			
			vi.setTag(ci);
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e, null);
		}
		return vi;
	}
}
