/*
 * Backs the dashboard links editor list: one row per entry of the shared static
 * DashboardItems.items plus one trailing Add row. Item rows show a title, an avatar and a remove
 * control; tapping remove deletes that entry from the shared list, redraws and saves. destroy
 * drops the activity reference, which getView needs to inflate new rows.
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

public class DashConfigAdapter extends BaseAdapter {

	public Activity activity;
	
	public DashConfigAdapter(Activity act) {
		activity = act;
	}
	
	public void destroy(){
		activity = null;
	}

	@Override
	public int getCount() {
		// Example: three stored items give four rows, positions 0 to 2 for items and 3 for Add.
		return DashboardItems.items.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// The Add row has no backing item.
		if(position == DashboardItems.items.size()) return null;
		return DashboardItems.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		View view = null;
		try{
			if(v == null){
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.dash_config_item, parent, false);
				// With round avatars on, newly inflated rows get a 50 dip square avatar with a
				// wider right margin; recycled rows keep that sizing.
				if(ImageLoader.roundAvatarsEnabled()) {
					final ImageView ava = (ImageView)view.findViewById(R.id.img_user_photo);
					final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ava.getLayoutParams();
					lp.setMargins( Helper.getDIP(5) , Helper.getDIP(5) , Helper.getDIP(15) , Helper.getDIP(5));
					lp.height=Helper.getDIP(50);
					lp.width=Helper.getDIP(50);
					ava.requestLayout();
				}
			} else {
				view = v;
			}
		
			final TextView name = (TextView)view.findViewById(R.id.tv_user_name);
			final ImageView avatar = (ImageView)view.findViewById(R.id.img_user_photo);
			final View remove = view.findViewById(R.id.remove);

			if(position >= DashboardItems.items.size()){
				name.setText(R.string.add);
				avatar.setImageResource(R.drawable.ic_action_new);
				// A recycled view may still carry an older remove listener and tag, but a view set
				// to GONE cannot be clicked.
				remove.setVisibility(View.GONE);
				return view;
			}
			
			remove.setVisibility(View.VISIBLE);
			final DashboardItem item = DashboardItems.items.get(position);
			name.setText(item.title);
			
			final ImageLoader il = KApplication.getImageLoader();
			il.DisplayImage(item.img, avatar, true, 90, Helper.getAvaStubId(), true);

			remove.setOnClickListener(removeClick);
			// The tag carries the row's item, so the one shared removeClick knows which entry to
			// delete.
			remove.setTag(item);			
	
		} catch(Exception e){
			// Failures are logged and reported; if inflation failed, the returned view is null.
			e.printStackTrace();
			Helper.reportError(e);
		}
		return view;
	} // getView
	
	public final View.OnClickListener removeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			DashboardItem item = (DashboardItem)v.getTag();
			// Removes the first entry equal to the tagged item, then redraws and persists the
			// list.
			DashboardItems.items.remove(item);
			notifyDataSetChanged();
			DashboardItems.save();
       }
	};	
	

} // DashConfigAdapter - class
