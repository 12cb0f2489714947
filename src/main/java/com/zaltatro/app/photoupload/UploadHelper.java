/*
 * Shrinks an image before upload so its longer side fits a cap chosen by resize_option, and
 * returns a URI for the result. It first reads only the image bounds, then decodes with an integer
 * sample size and scales exactly to the cap. The result is written as a JPEG into PhotoChooser's
 * shared temp file. The original URI is returned when the option is 0, the image already fits, or
 * any step fails.
 */
package com.zaltatro.app.photoupload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.zaltatro.app.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class UploadHelper {

    /**
     * Maps option 1 to 1280, 2 to 600 and 3 to 2160 pixels for the longer side; any other value is
     * reported and yields 0. resampleImage handles option 0 itself before calling this.
     */
    public static int getResizeSize(int resize_option){
        int resize_size = 0;
        switch (resize_option){
            case 1:
                resize_size = 1280;
                break;
            case 2:
                resize_size = 600;
                break;
            case 3:
                resize_size = 2160;
                break;
            default:
                Helper.reportError(new Exception("Incorrect resize_option value"));
                break;
        }
        return resize_size;
    }


    public static Uri resampleImage(Context context, Uri uri, int resize_option){
        if (resize_option == 0) {
            return uri;
        }
        InputStream is1 = null;
        InputStream is2 = null;
        Uri result = uri;
        try {
            is1 = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are loaded.
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeStream(is1, null, options);
            Helper.closeStream(is1);
            Log.i("Kate.UploadHelper", "size=" + options.outHeight + " " + options.outWidth);
            double width = (double)options.outWidth;
            double height = (double)options.outHeight;
            double image_max_size = getResizeSize(resize_option);
            if (width > image_max_size || height > image_max_size){
                // For example, with option 2 a 4000x3000 image gives factor 4000/600 ≈ 6.67.
                double size = Math.max(width, height);
                double factor = size / image_max_size;
                try {
                    int scale = (int)Math.floor(factor);
                    // Only the 600 cap is below 800, so for option 2 the sample size drops by one:
                    // 6.67 floors to 6, which becomes 5, and the later exact scaling downsizes
                    // from a larger decode.
                    if (image_max_size < 800 && scale > 1){
                        scale--;// higher quality for small photos
                    }
                    Log.i("Kate.UploadHelper", "factor=" + factor + " scale=" + scale);
                    BitmapFactory.Options options1 = new BitmapFactory.Options();
                    options1.inSampleSize = scale;
                    is2 = context.getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(is2, null, options1);
                    Helper.closeStream(is2);
                    Log.i("Kate.UploadHelper", "after scale width=" + bitmap.getWidth() + " height=" + bitmap.getHeight());
                    // Inside this branch the longer side exceeds the cap, so factor is above 1.
                    // Dividing both sides by it gives exactly the cap: 4000x3000 with factor 6.67
                    // becomes 600x450, and with option 1 (factor 3.125) it becomes 1280x960.
                    if (factor > 1.0) {//sampling alone doesn't reach the target size
                        try {
                            int new_height = (int)(height / factor);
                            int new_width = (int)(width / factor);
                            bitmap = Bitmap.createScaledBitmap(bitmap, new_width, new_height, true);
                        } catch (Throwable ex) {
                            //keep the sampled bitmap if scaling fails
                        }
                    }
                    // This is the same temp file that camera capture uses when photos are not
                    // kept. The source is fully decoded and its stream closed before the file is
                    // opened for writing, which matters when the source is that file.
                    File f = PhotoChooser.getTempFile();
                    OutputStream os = new FileOutputStream(f);
                    try {
                        // Re-encodes as JPEG at quality 90 whatever the source format was.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    } finally {
                        os.close();
                    }
                    // result changes only here, so any failure above leaves the original URI in
                    // place.
                    result = Uri.fromFile(f);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                }
            }
        }catch (Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        } finally {
            Helper.closeStream(is1);
            Helper.closeStream(is2);
        }
        return result;
    }
}
