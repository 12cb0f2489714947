/*
 * Saves the current window as a JPEG in the photo save folder. It grabs the decor view's drawing
 * cache, crops off the status bar, writes the image at quality 90 and registers the file with the
 * media scanner. Each outcome is reported to the user with a toast.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public abstract class ScreenshotHelper {

    public static int getStatusBarHeight(Activity act) {
        int result = 0;
        // Looks up the system status bar height resource; when it is missing the height is 0 and
        // nothing is cropped.
        int resourceId = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = act.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

	public static void makeScreenshot(final Activity act) {
    	File outDir = PhotoSaver.getSaveDir();
    	
		if (!outDir.exists()) outDir.mkdirs();
		
		// Checked again after mkdirs so a folder that cannot be created ends with a failure toast.
		if (!outDir.exists()) {
			
			Toast.makeText(act, act.getText(R.string.failed_to_save) + " " + outDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Named by the time in seconds, so two screenshots in the same second use the same file
		// name.
		String name = "screenshot_" + System.currentTimeMillis()/1000 + ".jpg";
		
		File outFile = new File(outDir, name);
		
		View view_top = act.getWindow().getDecorView();
		view_top.setDrawingCacheEnabled(true);
		Bitmap bmp = view_top.getDrawingCache();
		
        // cut off the status bar area
        int topPadding = getStatusBarHeight(act);
        // Makes a separate cropped bitmap before the cache is turned off; for example a
        // 1920-pixel-high window with a 63-pixel bar gives 1857 rows starting at y = 63.
        bmp = Bitmap.createBitmap(bmp, 0, topPadding, bmp.getWidth(), bmp.getHeight() - topPadding, null, true);
        
        view_top.setDrawingCacheEnabled(false);
        
    	FileOutputStream fos = null;
    	try {
    		
    		fos = new FileOutputStream(outFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			
			Toast.makeText(act,act.getText(R.string.toast_screenshot_saved) + "\n" + outFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
			
			new PhotoSaver.MyMediaScannerClient(act, outFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file is deleted after a failure; the stream is closed in finally in
			// both cases.
			outFile.delete();
			Toast.makeText(act, act.getText(R.string.failed_to_save) + " " + outFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
		} finally {
			Helper.closeStream(fos);
		}
	}

}
