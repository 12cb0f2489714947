/*
 * Stores and loads a chat's background image. makeLocalCopy copies the content behind a URI into
 * app storage under message_bgs, with one file per chat id. It returns the new file URI, or the
 * input URI if the copy fails. get serves the decoded bitmap from the image loader's memory cache
 * under a key tied to the chat id, and decodes it through decode only on a miss.
 */
package com.zaltatro.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MessageThreadBackground {
	public static Uri makeLocalCopy(Uri uri, Long chat_unique_id) {
		InputStream input = null;
		OutputStream output = null;
		try {
			String filename;
			Context context = KApplication.current;
			if (chat_unique_id != null)
				filename = "message_bg_"+chat_unique_id;
			else
				filename = "message_bg";
			File dir = new File(context.getFilesDir(), "message_bgs");
			dir.mkdirs();
			File file = new File(dir, filename);
			// The copy is written to a .tmp file and then renamed, so a partly written file never
			// sits under the final name.
			File tmp = new File(dir, filename + ".tmp");
			input = context.getContentResolver().openInputStream(uri);
			output = new FileOutputStream(tmp);
			Helper.CopyStream(input, output);
			output.close();
			input.close();
			if (!tmp.renameTo(file))
				throw new IOException("rename failed");
			uri = Uri.fromFile(file);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		} finally {
			Helper.closeStream(output);
			Helper.closeStream(input);
		}
		return uri;
	}
	public static Bitmap get(Uri uri, String chat_unique_id)
	{
		// A null chat id shares the bare prefix key, so all such backgrounds hit the same cache
		// entry.
		String key = "[message_thread_background]";
		if (chat_unique_id != null)
			key = key.concat(chat_unique_id);
		Bitmap b = KApplication.getImageLoader().memoryCache.get(key);
		if (b != null)
			return b;
		b = decode(uri);
		KApplication.getImageLoader().memoryCache.put(key, b);
		return b;
	}
	public static Bitmap decode(Uri uri) {
		Bitmap bitmap = null;
		InputStream i = null;
		InputStream boundsStream = null;
		long ts = System.nanoTime();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image dimensions, without allocating pixels.
			options.inJustDecodeBounds = true;
			boundsStream = KApplication.current.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(boundsStream, null, options);
			Helper.closeStream(boundsStream);
			Display display = ((WindowManager) KApplication.current.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();  // deprecated
			int height = display.getHeight();  // deprecated
			double scale;
			// The target size is the screen divided by 2 on high-density screens, otherwise by
			// 1.5. For a 1080x1920 screen at scale 3 the target is 540x960. A 1600x3000 image
			// gives ratios 2.96 and 3.125, and the smaller ratio, 2.96, keeps both sides at or
			// above the target.
			if (Helper.getScale() >= 2)	scale = 2;
			else scale = 1.5;
			width = (int) (width/scale);
			height = (int)(height/scale);
			double widthTmp = (double)options.outWidth / (double)width;
			double heightTmp = (double)options.outHeight / (double)height;
			double scl = Math.min(widthTmp, heightTmp);
			// Decode bitmap with inSampleSize set
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			
			// Flooring 2.96 gives 2. BitmapFactory treats values below 1 as 1 and rounds other
			// values down to a power of two.
			decodeOptions.inSampleSize = (int) Math.floor(scl);
			// RGB_565 uses two bytes per pixel and drops alpha.
			decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			i = KApplication.current.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(i, null, decodeOptions);
			Helper.closeStream(i);

			// The image is then resized exactly by scl; in the example, 1600x3000 becomes
			// 540x1013. If resizing fails, the sampled bitmap is kept.
			if (scl > 1.0) {
				int destHeight = (int) ((double) options.outHeight / scl);
				int destWidth = (int) ((double) options.outWidth / scl);
				try {
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
					bitmap = scaledBitmap;
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		} catch (OutOfMemoryError e) {
			Helper.reportError(e);
			e.printStackTrace();
			KApplication.getImageLoader().memoryCache.clear();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
			String url_string = "";
			if (uri != null)
				url_string = uri.toString();
			if (!e.getClass().getName().contains("ErrnoException"))
				Helper.reportError(e, url_string);
		} finally {
			Helper.closeStream(i);
			Helper.closeStream(boundsStream);
			ts = System.nanoTime() - ts;
			Log.i("Kate.MessageThreadBackg", "duration="+ts/1000000L+" ms");
		}
		return bitmap;
	}
}
