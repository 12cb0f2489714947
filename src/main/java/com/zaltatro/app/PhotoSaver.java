/*
 * Saves photos to a folder on external storage, either by copying the image loader's cached file
 * or by downloading the chosen size over HTTP. savePhoto handles one photo and savePhotos a batch
 * on one background thread; both pick the largest allowed source URL, resolve the folder through
 * getSaveDir, and download whenever the cache has no file. downloadImage and copyImage do the
 * writing, report through toasts or a PhotoSaverCallback, and hand finished files to the media
 * scanner so they show up in galleries. saveTempPhoto reuses downloadImage to fetch one image into
 * the app cache.
 */
package com.zaltatro.app;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zaltatro.app.api.Photo;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.UserAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public abstract class PhotoSaver {
	
	/**
	 * Uses the public Pictures directory under scoped storage and on API 31 and 33, otherwise the
	 * root of external storage; either way a fixed subfolder is appended.
	 */
	public static String getDefaultPath(){
		if (isScopedStorage() || Build.VERSION.SDK_INT ==Build.VERSION_CODES.S || Build.VERSION.SDK_INT ==Build.VERSION_CODES.TIRAMISU){
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/KatePhotos";
		}
		else {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/KatePhotos";
		}
	}

	/**
	 * Scoped storage applies from Android 11 (API 30) unless the app still runs with legacy
	 * external storage.
	 */
	public static boolean isScopedStorage() {
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.R) {
			 return false;
		}
		return !Environment.isExternalStorageLegacy();
	}

	/**
	 * A saved photo_save_dir preference wins, and null or empty falls back to the default; mkdirs
	 * can fail, so callers check exists() again before writing.
	 */
	public static File getSaveDir(){
		String dir=PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("photo_save_dir", null);
		if(TextUtils.isEmpty(dir)) dir=getDefaultPath();
		File outDir = new File(dir);
		if(!outDir.exists()) outDir.mkdirs();
		return outDir;
	}
	
	public static void savePhoto(final Context activity, Photo photo, final int photo_size){
		final File outDir = getSaveDir();
		if(!outDir.exists()){
			Toast.makeText(activity, activity.getText(R.string.failed_to_save)+" "+outDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
			return;
		}
		// The file name is seconds since the epoch plus .jpg.
		String name = (System.currentTimeMillis() / 1000L) + ".jpg";
		final File destination_file = new File(outDir, name);

		String photosrc;
		boolean loadPhoto = false;
		// photo_size 3 prefers src_xxxbig, 2 and up src_xxbig, 1 and up src_xbig, and each empty
		// URL falls through to the next; e.g. size 3 with an empty src_xxxbig but a set src_xxbig
		// takes src_xxbig. Only the src_big fallback can come from the cache.
		if(photo_size == 3 && photo.src_xxxbig != null && !photo.src_xxxbig.isEmpty()){
			photosrc = photo.src_xxxbig;
			loadPhoto = true;
		} else if(photo_size > 1 && photo.src_xxbig != null && !photo.src_xxbig.isEmpty()){
			photosrc = photo.src_xxbig;
			loadPhoto = true;
		} else if(photo_size > 0 && photo.src_xbig != null && !photo.src_xbig.isEmpty()){
			photosrc = photo.src_xbig;
			loadPhoto = true;
		} else{
			photosrc = photo.src_big;
		}
		// Reports the error and stops when even src_big is null or empty.
		if(TextUtils.isEmpty(photosrc)) {
			Helper.reportError(new Exception("Empty url"), "src_big="+photo.src_big+";src_xbig="+photo.src_xbig+";src_xxbig="+photo.src_xxbig+";src_xxxbig="+photo.src_xxxbig);
			return;
		}
		final String url = photosrc;
		File cacheFile = KApplication.getImageLoader().getCacheFile(photosrc);

		// A cache miss forces a download, even for src_big.
		if(!cacheFile.exists()) loadPhoto = true;

		if (loadPhoto){
			Toast.makeText(activity, activity.getText(R.string.photo_will_saved), Toast.LENGTH_LONG).show();
			// The download runs off the calling thread, and the caller sees only the starting
			// toast; the copy below runs on the caller's thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					downloadImage(activity, url, destination_file, true, null);
				}
			}).start();
		} else {
			copyImage(activity, cacheFile, destination_file, true);
		}
	}

	public static void savePhotos(final BaseActivity baseActivity, final ArrayList photos, final int photo_size){
		if(baseActivity==null || photos==null || photos.isEmpty()) return;
		final File outDir = getSaveDir();
		if(!outDir.exists()){
			baseActivity.displayToast(baseActivity.getString(R.string.failed_to_save)+" "+outDir.getAbsolutePath());
			return;
		}
		baseActivity.displayToast(baseActivity.getString(photos.size()==1?R.string.photo_will_saved:R.string.toast_start_download_all_photos));
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> file_list=new ArrayList<>();
				boolean failed = false;
				for(Object o : photos){
					Photo photo = (Photo) o;
					// Names use milliseconds; if a name is taken, the loop tries the current time
					// plus 1, plus 2 and so on until it finds a free one.
					String name = System.currentTimeMillis() + ".jpg";
					File destination_file = new File(outDir, name);
					for(int n = 1; destination_file.exists(); ++n) destination_file = new File(outDir, (System.currentTimeMillis() + n) + ".jpg");

					boolean loadPhoto = false;
					String photoSrc;
					if(photo_size == 3 && photo.src_xxxbig != null && !photo.src_xxxbig.isEmpty()){
						photoSrc = photo.src_xxxbig;
						loadPhoto = true;
					} else if(photo_size > 1 && photo.src_xxbig != null && !photo.src_xxbig.isEmpty()){
						photoSrc = photo.src_xxbig;
						loadPhoto = true;
					} else if(photo_size > 0 && photo.src_xbig != null && !photo.src_xbig.isEmpty()){
						photoSrc = photo.src_xbig;
						loadPhoto = true;
					} else {
						photoSrc = photo.src_big;
					}
					// A photo with an empty URL is reported and skipped without setting failed.
					if(TextUtils.isEmpty(photoSrc)) {
						Helper.reportError(new Exception("Empty url"), "src_big="+photo.src_big+";src_xbig="+photo.src_xbig+";src_xxbig="+photo.src_xxbig+";src_xxxbig="+photo.src_xxxbig);
						continue;
					}
					File cacheFile = KApplication.getImageLoader().getCacheFile(photoSrc);
					if (!cacheFile.exists()) loadPhoto = true;

					boolean saved;
					if (loadPhoto){
						// downloadImage runs synchronously on this thread, so the callback has
						// already set result[0] when it is read.
						final boolean[] result = {false};
						downloadImage(null, photoSrc, destination_file, false, new PhotoSaverCallback() {
							@Override
							public void completed(Uri uri) { result[0] = true; }
							@Override
							public void error() { }
						});
						saved = result[0];
					} else {
						copyImage(null, cacheFile, destination_file, false);
						// copyImage catches its own errors, so a copy counts as saved only when
						// the output length equals the cached file's length.
						saved = destination_file.length() == cacheFile.length();
					}
					if (saved) file_list.add(destination_file.getAbsolutePath());
					else failed = true;
				}
				int size=file_list.size();
				String[] paths=new String[size];
				for(int i=0;i<file_list.size();++i){
					paths[i]=file_list.get(i);
				}
				// Scans all saved files in one batch so they appear in the gallery.
				if(size>0){
					new PhotoSaver.MyMediaScannerClient2().scanFiles(baseActivity.getApplicationContext(), paths);
				}
				// Any failed save replaces the success text with the failure message naming the
				// folder.
				final String msg = failed ? baseActivity.getString(R.string.failed_to_save) + " " + outDir.getAbsolutePath() : baseActivity.getString(photos.size()==1 ? R.string.photo_saved : R.string.toast_photos_saved) + "\n" + outDir.getAbsolutePath();
				if(baseActivity!=null) {
					baseActivity.displayToast(msg);
				}
			}
		}).start();
	}

	public interface PhotoSaverCallback{
		void completed(Uri uri);
		void error();
	}
	
	/**
	 * Every call writes to the same uploads/image_from_site.tmp in the app cache, overwriting the
	 * previous file; the callback fires on the download thread.
	 */
	public static void saveTempPhoto(final Context context, final String photo_url, final PhotoSaverCallback callback){
		final File outDir = new File(context.getCacheDir(), "uploads/");
		if(!outDir.exists()) outDir.mkdirs();
		final File destination_file = new File(outDir, "image_from_site.tmp");
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadImage(context, photo_url, destination_file, false, callback);
			}
		}).start();
	}
	
	public static void copyImage(Context context, File sourceFile, File destinationFile, boolean showToast){
		InputStream is = null;
		FileOutputStream os = null;
		try {
			is = new FileInputStream(sourceFile);
			os = new FileOutputStream(destinationFile);
			// Copies in 1 KB chunks until read returns no more bytes.
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			// Closed here so the file is complete before the toast and media scan; the finally
			// block closes both streams again on every path.
			os.close();
			// Shows the toast directly, unlike downloadImage, which posts through showToast.
			if (showToast) {
				final String msg = context.getText(R.string.photo_saved) + "\n" + destinationFile.getAbsolutePath();
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				new MyMediaScannerClient(context, destinationFile.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (showToast) Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		} finally {
			Helper.closeStream(is);
			Helper.closeStream(os);
		}
	}
	
	public static void downloadImage(Context context, String photo_url, File destinationFile, boolean showToasts, PhotoSaverCallback callback){
		InputStream is;
		FileOutputStream os = null;
		HttpURLConnection c = null;
		try {
			Log.i("PhotoSaver", "downloading "+photo_url);
			URL url = new URL(photo_url);
			c = ProxyManager.getConnection(url);
			// Connecting and reading each time out after 30 seconds.
			c.setConnectTimeout(30000);
			c.setReadTimeout(30000);
			UserAgent.set(c);
			is = new BufferedInputStream(c.getInputStream(), 8192);
			os = new FileOutputStream(destinationFile);
			Helper.CopyStream(is, os);
			// With showToasts on, context must be non-null; savePhotos passes null with showToasts
			// off.
			if(showToasts){
				final String msg = context.getText(R.string.photo_saved) + "\n" + destinationFile.getAbsolutePath();
				showToast(context, msg);
				new MyMediaScannerClient(context, destinationFile.getAbsolutePath());
			}
			// The callback gets a file URI to the written image; on any exception it gets error()
			// instead.
			if(callback!=null) {
				callback.completed(Uri.fromFile(destinationFile));
			}
		} catch (Exception e) {
			if (showToasts) showToast(context, e.getMessage());
			if(callback!=null) callback.error();
			e.printStackTrace();
		} finally {
			if(c != null) c.disconnect();
			Helper.closeStream(os);
		}
	}

	public static void showToast(final Context context, final String msg){
		// Called on the download thread; a toast needs the main thread.
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
	}
	
	/**
	 * Scans one file: the constructor connects, onMediaScannerConnected scans mPath, and
	 * onScanCompleted disconnects. mPath is set before connect() because the connected callback
	 * reads it.
	 */
	public static class MyMediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
		public final MediaScannerConnection mConnection;
		public final String mPath;

		public MyMediaScannerClient(Context ctx, String p) {
			mPath = p;
			mConnection = new MediaScannerConnection(ctx, this);
			mConnection.connect();
		}
		
		@Override
		public void onMediaScannerConnected() {
			mConnection.scanFile(mPath, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mConnection.disconnect();
		}
	}

	/**
	 * Batch scan through the static MediaScannerConnection.scanFile, with no MIME types and no
	 * completion listener.
	 */
	public static class MyMediaScannerClient2 {

		public void scanFiles(Context ctx, String[] p) {
			MediaScannerConnection.scanFile(ctx, p, null, null);
		}

	}
}
