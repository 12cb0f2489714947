/*
 * Feeds market items to a list view: displayNewData replaces the whole list and triggers a redraw,
 * and getView binds each row's title, price and picture, reusing recycled rows.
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

import com.zaltatro.app.api.MarketItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MarketItemsAdapter extends BaseAdapter {

	
	/**
	 * The list is expected to hold MarketItem objects; getView casts each element and reports a
	 * failed cast instead of crashing.
	 */
	public ArrayList albums = new ArrayList();
	/**
	 * Held weakly so that the adapter does not keep a closed activity alive.
	 */
	public final WeakReference<Activity> activity;
	
	public MarketItemsAdapter(Activity activity_) {
		activity = new WeakReference<Activity>(activity_);
	}
	
	public void displayNewData(ArrayList albums_) {
		albums = albums_;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Positions stand in as ids, so the item's own id is stored in the row's tag instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {



		View view = convertView;
		if (view == null) {

			view = LayoutInflater.from(activity.get()).inflate(R.layout.market_list_item, parent, false);

		}
		
		try{
			//display item data
			
			MarketItem item = (MarketItem)albums.get(position);
			ImageView album_photo = (ImageView)view.findViewById(R.id.img_album_photo);
			LinearLayout ll_texts_content = (LinearLayout)view.findViewById(R.id.ll_texts_content);
			TextView album_name_view = (TextView) view.findViewById(R.id.tv_album_name);
			album_name_view.setText(item.title);
			TextView price = (TextView)view.findViewById(R.id.price);
			price.setText(item.price_text);

			String src = item.thumb_photo;
			
			// Uses the same picture choice as the detail screen: the first photo's large source,
			// or else the thumbnail.
			if (item.photos != null && !item.photos.isEmpty())
				src = item.photos.get(0).src_big; 
			
			KApplication.getImageLoader().DisplayImage(src, album_photo, true, 200, AttachmentsHelper.getResIdForNoPhoto4(), false);
			
			ll_texts_content.setVisibility(View.VISIBLE);
			
			view.setTag(item.id);
			
		}catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
		return view;
	}




}
