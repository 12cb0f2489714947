/*
 * Array-backed adapter that shows Link objects in the same links_item rows as LinksAdapter.
 * displayData replaces the contents and refreshes the list. getView fills the title, description
 * and image, and tags the row with the Link itself.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.api.Link;

import java.util.ArrayList;

public class LinksListAdapter extends BaseAdapter
{
	public ArrayList items;
	public final Activity activity;
	public LinksListAdapter(Activity act)
	{
		activity = act;
		items = new ArrayList();
	}
	public void displayData(ArrayList data)
	{
		if (data == null)
			items.clear();
		else {
			// A copy is made so later changes to the caller's list do not change the rows; passing
			// null empties the list instead.
			items = new ArrayList(data);
		}
		notifyDataSetChanged();
	}
	public Object getItem(int position)
	{
		if(position == items.size()) return null;
		return items.get(position);
	}
	public long getItemId(int position)
	{
		if(position == items.size())return -1;
		return position;
	}
	public int getCount()
	{
		return items.size();
	}
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		if (convertView == null)
			try
			{
				vi = ((LayoutInflater)activity.getSystemService("layout_inflater")).inflate(R.layout.links_item, parent, false);
			} catch (Exception ex)
			{
				ex.printStackTrace();Helper.reportError(ex, null);
				return vi;
			}
		try
		{
			// Errors while filling the row are reported, and the partly filled view is still
			// returned.
			Link link = (Link) items.get(position);
			((TextView)vi.findViewById(R.id.tv_link_title)).setText(link.title);
			((TextView)vi.findViewById(R.id.tv_link_descriptions)).setText(link.description);
			ImageView picture = (ImageView) vi.findViewById(R.id.iv_link_pic);
			// Unlike LinksAdapter, a missing image_src goes straight to the image loader, with
			// KApplication.STUB_ID as the stub.
			KApplication.getImageLoader().DisplayImage(link.image_src, picture, true, 90, KApplication.STUB_ID, false);
			vi.setTag(link);
		} catch (Exception ex)
		{ ex.printStackTrace();Helper.reportError(ex, null);}
		return vi;
	}
}
