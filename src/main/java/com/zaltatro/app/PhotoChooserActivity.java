/*
 * Shows a grid of media-store images and lets the user tick several, returning their content URIs
 * under "selected_photos". The "bucket_id" extra picks the images: -2 means every image, another
 * value means one bucket, and -1 or a missing extra closes the screen at once. An adapter binds
 * each cursor row to a recycled cell and requests its thumbnail through the shared image loader,
 * keyed by makeKey. The selection set is shared by bind, which restores ticks on recycled cells,
 * by the check listener and by the done button. The activity owns the cursor and closes it in
 * onDestroy.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaltatro.utils.LeakDetector;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class PhotoChooserActivity extends Activity {
	
	private static class ViewHolder{
		
		public ImageView imageview;
		public CheckBox checkbox;
	}
	
	/**
	 * Grid, bucket list and preview all use this key, so the preview can reuse a grid thumbnail;
	 * for example, id 42 gives "thumb:42".
	 */
	public static String makeKey(int thumbId){
		return "thumb:"+thumbId;
	}

	Cursor cursor=null;
	/**
	 * Holds ticked media ids as Integer in tick order, so the returned URI list follows that order
	 * and an id is never listed twice.
	 */
	private final LinkedHashSet thumbnailsselection = new LinkedHashSet();
	Button selectBtn;
	
	/**
	 * Request code 0 is the bucket list opened from the all-photos button. Its OK result already
	 * carries "selected_photos", so it is forwarded unchanged and this screen closes too.
	 */
	public void onActivityResult(int arg0, int arg1, Intent data) {
		if(arg0 == 0 && arg1 == RESULT_OK){
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	public void onCreate(Bundle b){
		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated layout.
		if(Build.VERSION.SDK_INT >= 21) {
			setTheme(android.R.style.Theme_Material_NoActionBar);
		} else setTheme(android.R.style.Theme_Holo_NoActionBar);
		super.onCreate(b);
		LeakDetector.getInstance().monitorObject(this);
		ForceLocale.changeLocale(this);
		setContentView(R.layout.photo_chooser);
		try {
			final int bucket_id = getIntent().getIntExtra("bucket_id", -1);
			if(bucket_id == -1){finish(); return;}
			final View btn_all = findViewById(R.id.button1);
			// -2 means all photos; the button then opens the bucket list
			if(bucket_id == -2){
				btn_all.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						startActivityForResult(new Intent(PhotoChooserActivity.this, PhotoChooserBucketsActivity.class), 0);
					}
				});
			} else btn_all.setVisibility(View.GONE);
			// Column order matters: bindView reads orientation at index 1 and bucket name at index
			// 2 by position.
			final String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
			final String[] param_arr;
			final String selection;
			// -2 leaves out the WHERE clause so every image is listed; otherwise the bucket id is
			// passed as a bound argument.
			if(bucket_id == -2){
				selection = null;
				param_arr = null;
			} else {
				selection = MediaStore.Images.Media.BUCKET_ID + "=?";
				param_arr = new String[] {Integer.toString(bucket_id)};
			}
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, param_arr, MediaStore.Images.Media._ID + " DESC");
			// On a null cursor the error is reported and the screen stays open with no adapter and
			// no done listener.
			if(cursor == null){
				Helper.reportError(new Throwable("Cursor=null")); return;
			}
			GridView glv = (GridView) findViewById(R.id.PhoneImageGrid);
			glv.setAdapter(new ImageAdapter(this, cursor));
			selectBtn = (Button) (findViewById(R.id.btn_done));
			selectBtn.setOnClickListener(selectClickListener);
			Helper.fixNavBarColor(this, false);
		} catch (Throwable e) {
			e.printStackTrace(); Helper.reportError(e);
		}
	}
	/**
	 * The adapter reads this cursor for as long as the grid is shown, so it is closed only here.
	 */
	public void onDestroy(){
		if(cursor!=null)
			cursor.close();
		cursor=null;
		super.onDestroy();
	}
	private class ImageAdapter extends CursorAdapter{

		private final LayoutInflater mInflater;
		private final int id_column_index;
		public ImageAdapter(Activity context, Cursor c) {
			super(context, c, 0);
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only the id column is found by name; the other two columns rely on their fixed
			// projection positions.
			id_column_index = c.getColumnIndex(MediaStore.Images.Media._ID);
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			final int image_id = cursor.getInt(id_column_index);
			final int orientation = cursor.getInt(1);
			String b_name = cursor.getString(2);
			displayImageInThread(holder.imageview, image_id, orientation, b_name);
			// A recycled cell may still show the previous row's tick, so the state is reset from
			// the selection set on every bind.
			if(thumbnailsselection.contains(image_id))
				holder.checkbox.setChecked(true);
			else
				holder.checkbox.setChecked(false);
			// Both click listeners learn which image a cell shows from this tag.
			holder.checkbox.setTag(Integer.valueOf(image_id));
			// The position is zero-based, so the first cell reads as the label followed by " 1".
			String desc = KApplication.current.getText(R.string.label_photo)+" "+String.valueOf(cursor.getPosition()+1);
			holder.checkbox.setContentDescription(desc);
			holder.imageview.setContentDescription(desc);
		}
		@Override
		public View newView(Context arg0, Cursor c, ViewGroup arg2) {
			View view = mInflater.inflate(R.layout.photo_chooser_item, arg2, false);
			ViewHolder holder = new ViewHolder();
			holder.imageview = view.findViewById(R.id.thumbImage);
			holder.checkbox = view.findViewById(R.id.itemCheckBox);
			view.setTag(holder);
			
			// A click on the checkbox's parent toggles selection, and a click anywhere else on the
			// cell opens the preview. The holder tag lets the toggle listener reach the checkbox.
			view.findViewById(R.id.checkBoxParent).setOnClickListener(checkClickListener);
			view.findViewById(R.id.checkBoxParent).setTag(holder);
			view.setOnClickListener(openClickListener);
			return view;
		}
		
		
		
	}
	
	private static class ThumbTask extends ImageLoader.PhotoToLoad {
		
		private final static Object syncObj = new Object(); //для Android 10 
		/**
		 * Target edge in pixels, from 106 dp; the same value is used for both width and height.
		 */
		public final static int need_px = Helper.getDIP(106.0);
		private final int thumb_id;
		private final int rotate;
		private final String bucket;
		/**
		 * A weak reference, so a queued task does not keep a scrolled-away cell alive. setView
		 * replaces it when the loader assigns another view.
		 */
		private WeakReference imageView;
		public ThumbTask(ImageView iv, int thumb_id, final int rotate, final String bucket){
			
			super(makeKey(thumb_id), 3);
			imageView = new WeakReference(iv);
			this.thumb_id = thumb_id;
			this.rotate = rotate;
			this.bucket = bucket;
		}
		public void clear(){
			super.clear();
			imageView.clear();
		}
		
		@Override
		public void display() {
			if(bmp!=null)
				((ImageView)imageView.get()).setImageBitmap(bmp);
			
		}

		@Override
		public void load() {
			// If the view has been collected, nobody will show the result, so nothing is loaded or
			// cached.
			if(imageView.get() == null) return;
			try {
				Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(thumb_id));
				// On API 29 and later the content resolver supplies a thumbnail, and calls are
				// made one at a time under syncObj. Older versions resample the image here and
				// apply the row's orientation as rotation.
				if(Build.VERSION.SDK_INT >= 29){
					synchronized (syncObj) {
						bmp = KApplication.current.getContentResolver().loadThumbnail(uri, new Size(need_px, need_px), null);
					}
				} else {
					bmp = PhotoUploadOptionsActivity.getResampledImage(uri, KApplication.current, rotate, need_px);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				Helper.reportError(e);
				// Out of memory drops the whole memory cache to free space.
				KApplication.getImageLoader().memoryCache.clear();
			} catch (FileNotFoundException e) {
				// A missing file is only logged and not reported.
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
				Helper.reportError(e, bucket);
			}
			// Runs after every attempt, failed ones included, so the cache receives whatever bmp
			// holds.
			KApplication.getImageLoader().putToMemoryCache(key, bmp);
		}
		@Override
		public View getView() {
			return (View)imageView.get();
		}
		@Override
		public void setView(View view) {
			imageView = new WeakReference((ImageView) view);
		}
		
	}
	/**
	 * On a cache hit, this records the key as the view's current one and sets the bitmap right
	 * away. On a miss, it shows a placeholder and queues a task that fills the view later.
	 */
	public static void displayImageInThread(ImageView iv, int thumb_id, final int rotate, final String bucket){
		final String key = makeKey(thumb_id);
		if(KApplication.getImageLoader().isCachedInMemory(key)){
			KApplication.getImageLoader().imageViews.put(iv, key);
			iv.setImageBitmap(KApplication.getImageLoader().getFromMemoryCache(key));
		} else {
			iv.setImageResource(R.drawable.no_photo2);
			KApplication.getImageLoader().displayImage(new ThumbTask(iv, thumb_id, rotate, bucket));
		}
	}
	
	private final View.OnClickListener checkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ViewHolder holder = (ViewHolder) arg0.getTag();
			CheckBox openCheckBox = holder.checkbox;
			int image_id = (Integer)openCheckBox.getTag();
			
			// Toggles the tick and the set together, so the checkbox and the selection stay in
			// step.
			if (thumbnailsselection.contains(image_id)) {
				
				openCheckBox.setChecked(false);
				thumbnailsselection.remove(image_id);
				
			} else {
				openCheckBox.setChecked(true);
				thumbnailsselection.add(image_id);
			}
			// For example, three ticked images give the upload label plus " (3)", and an empty
			// selection shows the label alone.
			String upload_count = getString(R.string.upload);
			if(!thumbnailsselection.isEmpty()) upload_count+=" ("+thumbnailsselection.size()+")";
			selectBtn.setText(upload_count);
		}
	};
	private final View.OnClickListener openClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			int image_id = (Integer)arg0.findViewById(R.id.itemCheckBox).getTag();
			Intent intent = new Intent(PhotoChooserActivity.this, PhotoChooserPreviewActivity.class);
			intent.putExtra("id", image_id);
			startActivity(intent);
		}
	};
	private final View.OnClickListener selectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Each id becomes the external images URI with the id appended; id 42, for example,
			// adds the segment "42".
			ArrayList result = new ArrayList();
			for(Iterator it = thumbnailsselection.iterator(); it.hasNext();){
				result.add(android.net.Uri.withAppendedPath( android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString((Integer) it.next())));
			}
			// With nothing ticked, a toast is shown and the screen stays open with no result.
			if(thumbnailsselection.size() == 0){
				Toast.makeText(getApplicationContext(), R.string.please_select_at_least_one_image, Toast.LENGTH_LONG).show();
			} else {
				Log.d("SelectedImages", result.toString());
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("selected_photos", result);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	};
	/**
	 * Each start is paired with a decrement in onStop, so the counter goes up and down once per
	 * visible period.
	 */
	public void onStart() {
		super.onStart();
		ActivityCounter.increment();
	}
	public void onStop() {
		super.onStop();
		ActivityCounter.decrement();
	}

}
