/*
 * Backs the pages of a photo viewer. Each position inflates a fresh page, shows any memory-cached
 * smaller bitmap as a placeholder, and queues a PhotoTask on the shared ImageLoader. That task
 * loads the image at the chosen quality while a ProgressDisplayer writes percentages into the
 * page's progress text. Pages are held through weak references, so discarded views can be
 * collected while loads are pending. Zoom changes from ImageViewTouchBase go to an optional
 * listener and trigger a hint dialog that is shown only once.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.api.Photo;
import com.zaltatro.app.imagezoom.ImageViewTouchBase;
import com.zaltatro.utils.UploadProgressListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PhotoViewerAdapter extends BaseAdapter {

	/**
	 * Receives the zoomed state (true at scale 1.1 or more) and single taps forwarded from each
	 * page.
	 */
	public interface OnPhotoZoomingListener {
		void onPhotoZoomed(boolean zoomed);

		void onSingleTap();
	}

	/**
	 * Receives progress callbacks from the loader and posts each update to the TextView's thread,
	 * so callers need not be on the UI thread.
	 */
	public static class ProgressDisplayer implements UploadProgressListener {

		private WeakReference textView = null;
		// total is an estimate until setTotalAmount reports the real size
		private long total = 50000, value = 0;

		public ProgressDisplayer(View root) {
			setView(root);
		}

		private void displayProgress() {
			((TextView) textView.get()).post(new ProgressDisplayRunnable(total, value, textView));
		}

		@Override
		public void publishProgress(final long progress) {
			// The value is stored even when no view is bound, so a later setView can show it.
			value = progress;
			if (textView == null || textView.get() == null)
				return;
			displayProgress();
		}

		@Override
		public void setTotalAmount(final long amount) {
			// Non-positive totals are ignored, keeping the 50000 estimate.
			if (amount > 0)
				total = amount;
		}

		/**
		 * Rebinds to a recreated page and redisplays the last known value.
		 */
		public void setView(View root) {
			if (root != null)
				this.textView = new WeakReference((TextView) root.findViewById(R.id.progress));
			if (value != 0)
				displayProgress();
		}

	}

	private static class ProgressDisplayRunnable implements Runnable {
		private final WeakReference textView;
		private final long total, current;

		public ProgressDisplayRunnable(long total, long current, WeakReference textView) {
			this.total = total;
			this.current = current;
			this.textView = textView;
		}

		@Override
		public void run() {
			try {
				// For example, total 200000 and current 50000 give 50000/2000 = 25%. While still
				// on the 50000 estimate, a current of 80000 gives 160, which is clamped to 100.
				long percent = (long) ((double) current / (total / 100.));
				if (percent > 100)
					percent = 100;
				String progress = KApplication.current.getText(R.string.photo_progress) + " " + percent + "%";
				if (textView == null || textView.get() == null)
					return;
				((TextView) textView.get()).setText(progress);
			} catch (Throwable e) {
				e.printStackTrace();
				Helper.reportError(e);
			}

		}

	}

	/**
	 * One image load bound to one page view.
	 */
	private static class PhotoTask extends ImageLoader.PhotoToLoad {
		final String url;
		WeakReference root;
		ProgressDisplayer pd;

		public PhotoTask(View root, final String url) {
			super(url, 1);
			this.root = new WeakReference(root);
			this.url = url;
			mergeable = true;
		}

		@Override
		public void clear() {
			super.clear();
			root.clear();
		}

		@Override
		public void display() {
			ImageLoader loader = KApplication.getImageLoader();
			ImageView iphoto = (ImageView) ((View) root.get()).findViewById(R.id.img_photo_view);
			TextView progress = (TextView) ((View) root.get()).findViewById(R.id.progress);
			ImageView preview = (ImageView) ((View) root.get()).findViewById(R.id.preview);
			if (bmp != null) {
				iphoto.setVisibility(View.VISIBLE);
				loader.displayBitmap(iphoto, bmp);
				progress.setVisibility(View.GONE);
				preview.setVisibility(View.GONE);
			} else
				progress.setText(R.string.failed_to_load_photo);
		}

		@Override
		public View getView() {
			return (View) root.get();
		}

		@Override
		public void load() {
			ImageLoader loader = KApplication.getImageLoader();
			if (root.get() != null) {
				pd = new ProgressDisplayer((View) root.get());
				bmp = loader.getBitmap(url, 800, 800, true, pd, true, true);
			}
		}

		@Override
		public void setView(View root) {
			this.root = new WeakReference(root);
			pd.setView(root);
		}

	}

	private Activity activity;
	ArrayList photos;
	private OnPhotoZoomingListener mZoomingListener;
	/**
	 * Read once at construction; later preference changes affect only new adapters.
	 */
	private int quality = getQualityPreference();

	// quality: 0 - big, 1 - xbig, 2 - xxbig; falls back to smaller sizes when missing
	public static String getPhotoUrl(Photo photo, int quality) {
		// For example, quality 2 with an empty src_xxbig but a non-empty src_xbig returns
		// src_xbig.
		if (quality >= 2 && !TextUtils.isEmpty(photo.src_xxbig))
			return photo.src_xxbig;
		if (quality >= 1 && !TextUtils.isEmpty(photo.src_xbig))
			return photo.src_xbig;
		return photo.src_big;
	}

	/**
	 * The preference is stored as a string and parsed, so a non-numeric value throws
	 * NumberFormatException. The default "0" selects src_big.
	 */
	static int getQualityPreference() {
		Context ctx = KApplication.current;
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				ctx.getString(R.string.key_photo_view_quality), "0"));
	}


	private final ImageViewTouchBase.OnZoomChangedListener listener = new ImageViewTouchBase.OnZoomChangedListener() {
		@Override
		public void onSingleTap() {
			if (mZoomingListener != null)
				mZoomingListener.onSingleTap();
		}

		@Override
		public void onZoomChanged(final float scale) {
			System.out.println("---------------------- scale = " + scale);
			// Shown the first time the scale reaches 2, then suppressed permanently through the
			// "ohs" flag.
			if (scale >= 2f && !isHintShown()) {
				new AlertDialog.Builder(activity)
						.setMessage(
								"Чтобы разглядеть фото более детально можно нажать Меню - Оригинал. Тогда фото откроется в более высоком качестве и можно будет увеличить сильнее. При условии, что фото было загружено в высоком качестве.")
						.create().show();
				setHintShown();
			}
			if (mZoomingListener != null)
				mZoomingListener.onPhotoZoomed(scale < 1.1 ? false : true);
		}
	};

	public PhotoViewerAdapter(ArrayList photos, Activity activity) {
		this.photos = photos;
		this.activity = activity;
	}

	/**
	 * getView needs activity, so call this only after the adapter is no longer used.
	 */
	public void Destroy() {
		activity = null;
		mZoomingListener = null;
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		// Position equal to size yields null (and -1 in getItemId); other out-of-range positions
		// throw from the list.
		return position == photos.size() ? null : photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position == photos.size() ? -1 : ((Photo) photos.get(position)).pid;
	}

	/**
	 * Checks only the memory cache, trying src_big before src, so the placeholder never triggers a
	 * load.
	 */
	private Bitmap getPreviewFromMemory(Photo photo) {
		Bitmap bmp = KApplication.getImageLoader().getFromMemoryCache(photo.src_big);
		if (bmp == null)
			return KApplication.getImageLoader().getFromMemoryCache(photo.src);
		return bmp;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused, so every call builds a new page with its own task.
		View root = inflater.inflate(R.layout.photo_view, parent, false);
		root.setClickable(true);
		Photo photo = (Photo) photos.get(position);
		root.setTag(photo);
		ImageView iphoto = (ImageView) root.findViewById(R.id.img_photo_view);
		ImageView preview = (ImageView) root.findViewById(R.id.preview);
		Bitmap bmp = getPreviewFromMemory(photo);
		if (bmp != null)
			preview.setImageBitmap(bmp);
		PhotoTask task = new PhotoTask(root, getPhotoUrl(photo, quality));
		iphoto.setVisibility(View.GONE);
		((TextView) root.findViewById(R.id.progress)).setText(R.string.wait);
		KApplication.getImageLoader().displayImage(task);
		if (iphoto instanceof ImageViewTouchBase)
			((ImageViewTouchBase) iphoto).setOnZoomChangedListener(listener);
		return root;
	}

	/**
	 * Raises quality for pages created afterwards; pages already built keep their loaded images.
	 */
	public void setHighQuality() {
		quality = 2;
	}

	private static boolean isHintShown() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("ohs", false);
	}

	private void setHintShown() {
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean("ohs", true).apply();
	}


	public void setOnZoomingListener(OnPhotoZoomingListener onZoomingListener) {
		mZoomingListener = onZoomingListener;
	}

	/**
	 * Replaces the list reference and asks the view to rebuild its pages.
	 */
	public void setPhotos(ArrayList photos) {
		this.photos = photos;
		notifyDataSetChanged();
	}

}
