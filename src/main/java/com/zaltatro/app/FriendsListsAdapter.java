/*
 * Backs a list view with a copy of a list of FriendsList entries, showing each as a row with its
 * name and a fixed group icon and tagging the row with the list's lid. setData replaces the whole
 * copy and notifies observers, so callers refresh the view by passing in the new list.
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

import com.zaltatro.app.api.FriendsList;

import java.util.ArrayList;

public class FriendsListsAdapter extends BaseAdapter
{
	/**
	 * Refilled by setData rather than replaced, so later changes to the caller's list do not reach
	 * the adapter.
	 */
	public final ArrayList mLists = new ArrayList();
	public final Activity mActivity;

	public FriendsListsAdapter(ArrayList lists, Activity activity)
	{
		mActivity = activity;
		setData(lists);
	}

	public void setData(ArrayList data)
	{
		mLists.clear();

		// A null argument leaves the adapter empty rather than failing.
		if (data != null)
			mLists.addAll(data);
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mLists.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null, which getView renders as a blank row.
		if (position < mLists.size())
			return mLists.get(position);

		return null;
	}

	@Override
	public long getItemId(int position) {
		if (position < mLists.size())
		{
			FriendsList list = (FriendsList)mLists.get(position);
			return list.lid;
		}

		// -1 marks a position past the end.
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
        if (row == null)
        {
        	final LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// Rows are inflated only when no recycled row is offered; a recycled row has its text,
        	// tag and image overwritten below.
        	row = inflater.inflate(R.layout.user_item, parent, false);
        }
        
    	final TextView tv_user_name = (TextView)row.findViewById(R.id.tv_user_name);
    	FriendsList list = (FriendsList)getItem (position);
    	final ImageView img_user_photo = (ImageView)row.findViewById(R.id.img_user_photo);
    	
    	if (list != null)
        {
    		tv_user_name.setText (list.name);
    		// The tag carries the list id that the fragment's click listener reads back.
    		row.setTag(list.lid);
    		img_user_photo.setImageResource (R.drawable.ic_chat_multi);
   		}
    	else
    	{
    		tv_user_name.setText ("");
    		// A null tag makes a click on this blank row do nothing in the fragment's listener.
    		row.setTag(null);
    		img_user_photo.setImageResource(0);
    	}
		  
	   	return row;
	}
}
