/*
 * Builds a grid of image buckets from the media store, each showing its name and a cover
 * thumbnail. onCreate queries every image once, keeps the first row seen for each bucket id, moves
 * a few fixed names to the top, and hands the list to the adapter. Covers load through
 * PhotoChooserActivity's shared thumbnail path and cache. Tapping a cover opens
 * PhotoChooserActivity for that bucket with request code 0, and an OK result's "selected_photos"
 * list is copied into this activity's own result before it finishes.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.utils.LeakDetector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class PhotoChooserBucketsActivity extends Activity {

	/**
	 * One grid entry; image_id and rotate describe the cover image used for its thumbnail.
	 */
	private static class Bucket{
		
		final int id;
		final String name;
		final int image_id;
		final int rotate;
		public Bucket(int id, String name, int image_id, int rotate){
			this.id = id;
			this.name = name;
			this.image_id = image_id;
			this.rotate = rotate;
		}
		
	}
	/**
	 * With rows (id 9, bucket 5), (id 7, bucket 5), (id 6, bucket 2), the result is bucket 5 with
	 * cover 9, then bucket 2 with cover 6. A null cursor gives an empty list.
	 */
	private ArrayList getBuckets(){
		ArrayList data = new ArrayList();
		final String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION };
		final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID + " DESC");
		if(cursor == null) return data;
		java.util.HashSet buckets = new HashSet();
		int id = cursor.getColumnIndex(MediaStore.Images.Media._ID);
		int b_id = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
		int b_name = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		// newest image first, so each bucket keeps its latest image as cover
		while(cursor.moveToNext()){
			int bucket = cursor.getInt(b_id);
			if(buckets.contains(bucket)) continue;
			else buckets.add(bucket);
			// Orientation is read at position 3, which matches its place in the projection.
			data.add(new Bucket(bucket, cursor.getString(b_name), cursor.getInt(id), cursor.getInt(3)));
		}
		cursor.close();
		return data;
	}
	/**
	 * Moves the first bucket whose name equals img_dir to index 0 and leaves the list unchanged if
	 * none match. It returns right after the change, so the iterator is never used after the list
	 * is modified.
	 */
	private static void moveToTop(ArrayList a, String img_dir){
		Iterator it = a.iterator();
		while(it.hasNext()){
			Bucket b = (Bucket) it.next();
			if(b.name != null && b.name.equals(img_dir)){
				a.remove(b);
				a.add(0, b);
				return;
			}
		}
	}
	/**
	 * Each call puts its match above the earlier ones, so the final order is the all-photos name,
	 * then Camera, Screenshots, the first fixed name, and then the rest in query order.
	 */
	private void reorder(final ArrayList a){
		moveToTop(a, "KatePhotos");
		moveToTop(a, "Screenshots");
		moveToTop(a, "Camera");
		moveToTop(a, all_photos_dir_name);
	}
	private class BucketAdapter extends BaseAdapter{
		
		private final LayoutInflater mInflater;
		private final ArrayList buckets;
		public BucketAdapter(ArrayList buckets){
			this.buckets = buckets;
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			return buckets.size();
		}

		@Override
		public Object getItem(int arg0) {
			return buckets.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			// A recycled view is reused, so the listener, tag, text and image are set again on
			// every call.
			if(arg1 == null){
				arg1 = mInflater.inflate(R.layout.photo_chooser_bucket_item, arg2, false);
			}
			final Bucket i = (Bucket) getItem(arg0);
			final ImageView img = (ImageView) arg1.findViewById(R.id.thumbImage);
			final TextView tv = (TextView) arg1.findViewById(R.id.textView);
			img.setOnClickListener(imageClickListener);
			// The bucket id kept here is read back by imageClickListener to open that bucket.
			img.setTag(Integer.valueOf(i.id));
			tv.setText(i.name);
			// The cover uses the same makeKey cache key as the image grid, so a thumbnail loaded
			// in either screen serves both.
			PhotoChooserActivity.displayImageInThread(img, i.image_id, i.rotate, i.name);
			return arg1;
		}
		
	}
	
	private final View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			final int bucket_id = (Integer) arg0.getTag();
			Intent intent = new Intent(PhotoChooserBucketsActivity.this, PhotoChooserActivity.class);
			intent.putExtra("bucket_id", bucket_id);
			startActivityForResult(intent, 0);
		}
	};
	private String all_photos_dir_name;
	public void onActivityResult(int arg0, int arg1, Intent data) {
		if(arg0 == 0 && arg1 == RESULT_OK){
			// Only request code 0 with RESULT_OK reaches here, and that result always comes from
			// PhotoChooserActivity's done button.
			ArrayList sel_photos = (ArrayList) data.getParcelableArrayListExtra("selected_photos");
			Intent intent = new Intent();
			intent.putParcelableArrayListExtra("selected_photos", sel_photos);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	public void onCreate(Bundle b){
		super.onCreate(b);
		LeakDetector.getInstance().monitorObject(this);
		ForceLocale.changeLocale(this);
		setContentView(R.layout.photo_chooser_buckets);
		// Must be set before reorder runs, because reorder uses it as a bucket name to match.
		all_photos_dir_name = getString(R.string.all_photos);
		
		ArrayList return_value = getBuckets();
		
		reorder(return_value);
		
		final GridView glv = (GridView) findViewById(R.id.PhoneImageGrid);
		glv.setAdapter(new BucketAdapter(return_value));
		
		Helper.fixNavBarColor(this, false);
		
	}
	public void onStart() {
		super.onStart();
		ActivityCounter.increment();
	}
	public void onStop() {
		super.onStop();
		ActivityCounter.decrement();
	}
	
}
