/*
 * Shows AlbumsFragment.AlbumData items as rows of album_item. A full album gets its title, size
 * text and a cover loaded at 130 px. A simple one gets its title and the stub image, with the size
 * hidden. The activity is held weakly and used only to get a LayoutInflater. Each row is tagged
 * with its album id.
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AlbumListAdapter extends BaseAdapter {

	/**
	 * Held weakly, so get() returns null once the activity has been collected.
	 */
	public final WeakReference activity;
	public ArrayList<AlbumsFragment.AlbumData> albums;
	
	
	public AlbumListAdapter(Activity activity) 
	{
		albums = new ArrayList();
		
		this.activity = new WeakReference(activity);
	}
	
	public void displayNewData(ArrayList albums)
	{
		// The caller's list is kept as is, without copying. It must not be null, since getCount
		// calls size on it.
		this.albums = albums;
		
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
		// The id is the position, not the album id; the album id goes into the row tag.
		return position;
	}
	
	
	
	@Override
	public View getView(int position, View row, ViewGroup viewgroup) {
		
		if (row == null)
		{
			LayoutInflater inflater = LayoutInflater.from((Activity)activity.get());
			row = inflater.inflate(R.layout.album_item, viewgroup, false);
		}
		
		try
		{
			
			AlbumsFragment.AlbumData album = albums.get(position);

			
			ImageView img = (ImageView)row.findViewById(R.id.img_album_photo);
			TextView tv_name = (TextView)row.findViewById(R.id.tv_album_name);
			TextView tv_size = (TextView)row.findViewById(R.id.tv_album_size);
			LinearLayout texts =  (LinearLayout)row.findViewById(R.id.ll_texts_content);
			
			
			String title = album.title;
			
			// Simple albums skip the image loader and show the stub directly.
			if (!album.is_simple)
			{
			
				tv_name.setText(title);
				
				tv_size.setVisibility(View.VISIBLE);
				tv_size.setText(album.size);
				
				
				
				img.setVisibility(View.VISIBLE);
				KApplication.getImageLoader().DisplayImage(album.photo, img, true, 130, KApplication.STUB_ID, false);
				
				
				texts.setVisibility(View.VISIBLE);
				
			}
			else 	
			{
				tv_name.setText(title);
				
				tv_size.setVisibility(View.GONE);
				
				img.setImageResource(KApplication.STUB_ID);

				
				
			}
			
			
			
			// Stores the album id as a Long on the row for code that reads the row's tag.
			row.setTag(Long.valueOf(album.id));
			
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	
		return row;
	}
	
	

	

}
