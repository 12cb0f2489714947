/*
 * Previews one media-store image, chosen by the "id" extra, at full screen. It first shows the
 * grid's cached thumbnail, if one exists, for instant feedback. A background thread then reads the
 * orientation, resamples the image with a target of 600, and swaps the result in on the UI thread.
 */
package com.zaltatro.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.zaltatro.app.imagezoom.ImageViewTouchBase;
import com.zaltatro.utils.PhotoOrientationHelper;

public class PhotoChooserPreviewActivity extends BaseActivity {
	public void onCreate(Bundle b){
		if(Build.VERSION.SDK_INT >= 31) {
			no_wallpaper = true;
		}
		super.onCreate(b);
		try {
			if(!PhotoViewerActrivity.isMeizu()){
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			no_translucent_status = true;
			setContentView(R.layout.photo_chooser_preview);
			setTitle(R.string.label_photo);
			final ImageViewTouchBase imageView = (ImageViewTouchBase) findViewById(R.id.img_photo_view);
			// A missing extra gives id 0, which leads to the key "thumb:0" and a URI ending in the
			// segment "0".
			final int id = getIntent().getIntExtra("id", 0);
			final String key = PhotoChooserActivity.makeKey(id);
			// show the cached thumbnail until the larger image is loaded
			final Bitmap bm = KApplication.getImageLoader().getFromMemoryCache(key);
			if(bm!=null){
				imageView.setImageBitmapReset(bm, true);
			}
			new Thread(){
				public void run(){
					final Uri uri = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
					// Orientation comes from the provider here because this screen has no cursor
					// row to read it from.
					final int orientation = PhotoOrientationHelper.getOrientationFromProvider(KApplication.current, uri);
					final Bitmap resampled = PhotoUploadOptionsActivity.getResampledImage(uri, PhotoChooserPreviewActivity.this, orientation, 600);
					// Views may only be changed on the UI thread, so the bitmap is posted back
					// with runOnUiThread.
					runOnUiThread(new Runnable(){
						public void run(){
							imageView.setImageBitmapReset(resampled, true);
						}
					});
				}
			}.start();
			Helper.fixNavBarColor(this, false);
		} catch (Throwable e) {
			Helper.reportError(e);
			e.printStackTrace();
			// Only an out-of-memory error clears the memory cache; every throwable is reported.
			if(e instanceof OutOfMemoryError){
				KApplication.getImageLoader().clearMemoryCache();
			}
		}
	}
}
