/*
 * Cursor-backed adapter for saved links. newView inflates a links_item row, and bindView fills its
 * title, description and picture from the cursor columns. bindView tags the row with the url, and
 * under tv_link_descriptions with the link_id. An empty or missing image_src shows
 * Helper.getLinksAvatar instead of loading an image.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LinksAdapter extends CursorAdapter
{
	public LinksAdapter(Activity act, Cursor cursor)
    {
		// Passing false turns off automatic requery, so the owner must supply a new or changed
		// cursor to refresh the rows.
		super(act, cursor, false);
    }

	public void bindView(View view, Context context, Cursor cursor)
	{
		((TextView) view.findViewById(R.id.tv_link_title)).setText(cursor.getString(cursor.getColumnIndex("title")));
		((TextView) view.findViewById(R.id.tv_link_descriptions)).setText(cursor.getString(cursor.getColumnIndex("description")));
		view.setTag(cursor.getString(cursor.getColumnIndex("url")));
		String image_src = cursor.getString(cursor.getColumnIndex("image_src"));
		// A second tag keyed by tv_link_descriptions carries the link_id alongside the url tag, so
		// both can be read from the row.
		view.setTag(R.id.tv_link_descriptions, cursor.getString(cursor.getColumnIndex("link_id")));
		ImageView picture = (ImageView) view.findViewById(R.id.iv_link_pic);
		if (image_src == null || image_src.isEmpty())
		{
			picture.setImageBitmap(Helper.getLinksAvatar());
		}
		else {
			ImageLoader imageLoader = KApplication.getImageLoader();
			imageLoader.DisplayImage(image_src, picture, true, 90, Helper.getAvaStubId(), true);
		}
	}
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			return super.getView(position, convertView, parent);
		} catch (Throwable ex)
		{
			// Binding errors are reported and then rethrown wrapped in RuntimeException, so the
			// failure is not swallowed.
			Helper.reportError(ex);
			throw new RuntimeException(ex);
		}
	}

	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.links_item, parent, false);	
		return v;
	}
}
