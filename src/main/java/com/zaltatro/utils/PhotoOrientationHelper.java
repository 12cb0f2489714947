/*
 * Reads a photo's rotation in degrees and bakes that rotation into the pixels. getOrientation
 * reads EXIF data for file Uris or the MediaStore orientation column for content Uris. The Uri
 * variant of fixOrientation decodes the image, rotates it with the Bitmap variant and writes it as
 * a JPEG to PhotoChooser's temp file. Both fixOrientation variants and getOrientation report
 * failures through Helper and fall back to their input or to 0.
 */
package com.zaltatro.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.photoupload.PhotoChooser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class PhotoOrientationHelper {
    /**
     * Rotates clockwise by orientation degrees with filtering. An orientation of 0, or a failed
     * createBitmap, returns the same bitmap, so callers cannot assume they get a new object.
     */
    public static Bitmap fixOrientation(Bitmap bitmap, int orientation) {
        if (orientation != 0) {
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // For 90 or 270 the new bitmap swaps width and height, so 4000x3000 becomes
                // 3000x4000.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
        return bitmap;
    }

    /**
     * Returns a file Uri for the rotated copy, or the original uri when decoding or writing fails.
     * The whole image is decoded at full size.
     */
    public static Uri fixOrientation(Uri uri, int orientation) {
        InputStream inputStream = null;
        try {
            inputStream = KApplication.current.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, null);
            if (bitmap == null) {
                Helper.reportError(new Exception(uri != null ? uri.toString() : "uri is null"));
                return uri;
            }
            // The input is closed as soon as decoding ends, before the rotated copy is written.
            Helper.closeStream(inputStream);

            bitmap = fixOrientation(bitmap, orientation);

            File file = PhotoChooser.getTempFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Re-encodes as JPEG at quality 90 whatever the source format was, replacing the temp
            // file's contents.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.close();
            return Uri.fromFile(file);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        } finally {
            Helper.closeStream(inputStream);
        }
        return uri;
    }

    public static int getOrientation(Uri uri) {
        try {
            // Any scheme other than file or content yields 0. A null uri or scheme throws, and the
            // error is reported together with the uri text.
            if (uri.getScheme().equals("file"))
                return getOrientationFromFile(uri);
            if (uri.getScheme().equals("content"))
                return getOrientationFromProvider(KApplication.current, uri);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex, uri != null ? uri.toString() : "null");
        }
        return 0;
    }

    public static int getOrientationFromFile(Uri uri) throws IOException {
        File file = new File(uri.getPath());
        String absolutePath = file.getAbsolutePath();
        ExifInterface exif = new ExifInterface(absolutePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Log.i("Kate.PhotoOrientationHe", "Orientation from file=" + orientation);
        // Only the three pure rotations are mapped. Normal, mirrored and transposed EXIF values
        // all yield 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }

    /**
     * Returns the column value as stored, in degrees. A result with no columns or no rows yields
     * 0.
     */
    public static int getOrientationFromProvider(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, new String[]{android.provider.MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            // A null cursor makes getColumnCount throw; getOrientation catches that and returns 0.
            if (cursor.getColumnCount() == 0)
                return 0;

            int result = 0;
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            Log.i("Kate.PhotoOrientationHe", "Orientation from ContentProvider=" + result);
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
