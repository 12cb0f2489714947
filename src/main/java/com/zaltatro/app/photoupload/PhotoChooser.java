/*
 * Offers the user a menu of photo sources, starts the matching screen with one of four request
 * codes (1001 to 1004), and turns the returned result into image URIs or album selections for a
 * Callback. requestPhoto builds the menu and hands each choice to a starter method. Every starter
 * goes through startActivity, so the result reaches the fragment when one is given and the
 * activity otherwise. The host must forward its onActivityResult arguments to
 * PhotoChooser.onActivityResult. For camera capture, the target path is written to shared
 * preferences before the camera starts and read back when the result arrives, so the two calls
 * share no instance state.
 */
package com.zaltatro.app.photoupload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.zaltatro.app.AlbumsActivity2;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.MenuItemDetails;
import com.zaltatro.app.PhotoChooserActivity;
import com.zaltatro.app.PhotoSaver;
import com.zaltatro.app.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class PhotoChooser {

    /**
     * selected gets image URIs, selectedFromAlbum gets the strings the album screen returned under
     * "selected_photos", and canceled is called whenever the result is not RESULT_OK or the camera
     * returned no photo.
     */
    public interface Callback{
        void selected(ArrayList<Uri> selectedImages);
        void selectedFromAlbum(ArrayList<String> sizes);
        void canceled();
    }

    /**
     * Logs the device brand, product and device name plus the returned intent; any exception while
     * logging is printed and swallowed, so it never interrupts result handling.
     */
    public static void printDebugInfo(Intent imageReturnedIntent) {
        try {
            Log.i("Kate.PhotoChooser", "BRAND=" + Build.BRAND);
            Log.i("Kate.PhotoChooser", "PRODUCT=" + Build.PRODUCT);
            Log.i("Kate.PhotoChooser", "DEVICE=" + Build.DEVICE);
            Log.i("Kate.PhotoChooser", "data=" + imageReturnedIntent);
            if (imageReturnedIntent != null) {
                System.out.println("Kate:PhotoChooser:data.getData()=" + imageReturnedIntent.getData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the camera target path under the same name for both the preference file and the key;
     * apply() writes in the background and replaces any earlier path.
     */
    public static void saveUniquePath(String path) {
        KApplication.current.getSharedPreferences("file_for_camera", Context.MODE_PRIVATE)
                .edit().putString("file_for_camera", path).apply();
    }

    /**
     * Returns null when getFromCamera has never stored a path.
     */
    public static String getSavedUniquePath() {
        return KApplication.current.getSharedPreferences("file_for_camera", Context.MODE_PRIVATE)
                .getString("file_for_camera", null);
    }

    /**
     * Casts each element to Uri, so a list holding any other Parcelable throws ClassCastException,
     * and a null list throws NullPointerException in the loop.
     */
    public static ArrayList<Uri> arrayToArray(ArrayList<Parcelable> a) {
        ArrayList<Uri> v = new ArrayList<Uri>();
        for (Parcelable p : a) {
            v.add((Uri) p);
        }
        return v;
    }

    public static ArrayList<Uri> makeArray(Uri uri) {
        ArrayList<Uri> a = new ArrayList<Uri>();
        a.add(uri);
        return a;
    }

    /**
     * A non-null fragment takes priority, so the result is delivered to the fragment's
     * onActivityResult rather than the activity's.
     */
    public static void startActivity(Activity activity, Fragment fragment, Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Multiple selection is requested only on API 18 and later; older pickers return a single
     * image in getData, which onActivityResult also handles. If no app can handle the picker, the
     * error is reported and no callback ever fires.
     */
    public static void chooseFromGallery(Activity activity, Fragment fragment) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivity(activity, fragment, intent, 1001);//ACTIVITY_SELECT_IMAGE
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Defaults to true, so the internal gallery is offered unless the user turned the preference
     * off.
     */
    public static boolean internalGalleryEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_internal_gallery", true);
    }


    /**
     * Needs READ_MEDIA_IMAGES on API 33 and later and READ_EXTERNAL_STORAGE before that. Without
     * the permission it only requests it with code 100 and returns, so the gallery opens only on a
     * later call after the grant.
     */
    public static void chooseFromInternalGallery(final Activity activity, final Fragment fragment) {
        try {
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE;
            int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, 100);
                return;
            }
            Intent intent = new Intent(activity, PhotoChooserActivity.class);
            intent.putExtra("bucket_id", -2);
            startActivity(activity, fragment, intent, 1003);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }


    /**
     * The name comes from the current time down to the second, so two captures within the same
     * second resolve to the same file.
     */
    public static File getUniqueFile() {
        File save_dir = PhotoSaver.getSaveDir();
        String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File file = new File(save_dir, filename);
        return file;
    }

    /**
     * Every call returns the same fixed file under the external cache's uploads directory; mkdirs
     * creates that directory if it is absent.
     */
    public static File getTempFile() {
        File cachePath = new File(KApplication.current.getExternalCacheDir(), "uploads/");
        cachePath.mkdirs();
        File f = new File(cachePath, "image.tmp");
        return f;
    }

    /**
     * Defaults to false, in which case camera photos go to the temp file instead of the save
     * directory.
     */
    public static boolean saveCameraPhotoToGalley() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("camera_save_1", false);
    }

    /**
     * Shows a toast and starts nothing when external storage is not mounted.
     */
    public static void getFromCamera(Activity activity, Fragment fragment) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.toast_insert_sd_card, Toast.LENGTH_SHORT);
            toast.show();
            return;
        } else {
            try {
                File file = getUniqueFile();
                // When camera photos are not kept, the shared temp file is used and any older copy
                // is deleted first, so the exists() check in onActivityResult reflects only this
                // capture.
                if (!saveCameraPhotoToGalley()) {
                    file = getTempFile();
                    file.delete();
                }
                // The path must be stored before the camera starts, because onActivityResult reads
                // it back from preferences to find the photo.
                saveUniquePath(file.getAbsolutePath());
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri outputFileUri = Uri.fromFile(file);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    outputFileUri = FileProvider.getUriForFile(activity, "com.zaltatro.app.provider", file);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                startActivity(activity, fragment, intent, 1002);//ACTIVITY_START_CAMERA_APP
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
        }
    }


    /**
     * With isAction the given owner_id is passed as is, possibly null; otherwise the session's
     * getMid() is parsed with Long.parseLong, which throws NumberFormatException if it is not
     * numeric. Select mode makes the albums screen return its choice under request code 1004.
     */
    public static void startAlbumsActivity(final Activity activity, final Fragment fragment, boolean isAction, Long owner_id){
        Intent myIntent = new Intent(activity, AlbumsActivity2.class);
        if (isAction) {
            myIntent.putExtra("com.zaltatro.app.owner_id", owner_id);
        } else {
            myIntent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(KApplication.session.getMid()));
        }
        myIntent.putExtra("com.zaltatro.app.select_mode", true);
        startActivity(activity, fragment, myIntent, 1004);//ACTIVITY_ALBUMS_REQUEST
    }


    /**
     * The gallery entry is always first, with code 2 for the internal gallery only when both the
     * flag and the preference allow it and code 0 otherwise. The optional album entries follow,
     * then camera and link.
     */
    public static void requestPhoto(final Activity activity, final Fragment fragment, boolean enableInternalGallery, boolean enableVkAlbums, boolean enableUserVkAlbums, Long owner_id) {
        final ArrayList<MenuItemDetails> items = new ArrayList<MenuItemDetails>();
        if (enableInternalGallery && internalGalleryEnabled()) {
            items.add(new MenuItemDetails(R.string.from_gallery, 2));
        } else {
            items.add(new MenuItemDetails(R.string.from_gallery, 0));
        }
        if (enableVkAlbums) {
            items.add(new MenuItemDetails(R.string.photo_from_albums, 3));
        }
        if (enableUserVkAlbums) {
            items.add(new MenuItemDetails(R.string.label_select_from_group, 4));
        }
        items.add(new MenuItemDetails(R.string.from_camera, 1));
        items.add(new MenuItemDetails(R.string.upload_from_site, 5));
        Dialog dialog = new AlertDialog.Builder(activity)
                .setItems(MenuItemDetails.toArray(items), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped index is mapped back through items, so codes stay correct
                        // whichever optional entries were skipped. For example, with
                        // enableVkAlbums false and enableUserVkAlbums true, the list is gallery,
                        // group albums, camera, link, and tapping index 1 yields code 4.
                        int code = items.get(which).code;
                        switch(code){
                            case 0:
                                chooseFromGallery(activity, fragment);
                                break;
                            case 2:
                                chooseFromInternalGallery(activity, fragment);
                                break;
                            case 3:
                                startAlbumsActivity(activity, fragment, false, null);
                                break;
                            case 4:
                                startAlbumsActivity(activity, fragment, true, owner_id);
                                break;
                            case 1:
                                getFromCamera(activity, fragment);
                                break;
                            case 5:
                                Helper.showPhotoLinkDialog(activity, fragment);
                                break;
                        }
                    }
                })
                .create();
        // Dismissing the menu by touching outside it calls no Callback method.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }



    /**
     * Handles all four request codes; any other code returns without calling the callback. On
     * RESULT_OK the intent is read without a null check, except for camera results, so it must be
     * non-null.
     */
    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent imageReturnedIntent, final Callback callback) {
        // Request codes are checked independently rather than as an else-if chain; only one can
        // match, and unknown codes fall through all four checks.
        if (requestCode == 1004/*ACTIVITY_ALBUMS_REQUEST*/){
            if (resultCode == Activity.RESULT_OK)
                callback.selectedFromAlbum(imageReturnedIntent.getStringArrayListExtra("selected_photos"));
            else
                callback.canceled();
        }
        if (requestCode == 1003/*ACTIVITY_SELECT_IMAGE_INTERNAL_GALLERY*/) {
            if (resultCode == Activity.RESULT_OK) {
                // The internal gallery returns Parcelables under the same key the albums screen
                // uses for strings; arrayToArray casts them to Uri.
                ArrayList<Parcelable> a = imageReturnedIntent.getParcelableArrayListExtra("selected_photos");
                callback.selected(arrayToArray(a));
            } else {
                callback.canceled();
            }
        }
        if (requestCode == 1001/*ACTIVITY_SELECT_IMAGE*/) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<Uri> selectedImages = new ArrayList<Uri>();
                // ClipData is present when the picker returned several images; otherwise the
                // single choice is read from getData.
                if (imageReturnedIntent.getClipData() != null) {
                    for (int i=0; i<imageReturnedIntent.getClipData().getItemCount(); i++) {
                        selectedImages.add(imageReturnedIntent.getClipData().getItemAt(i).getUri());
                    }
                } else {
                    selectedImages = makeArray(imageReturnedIntent.getData());
                }
                callback.selected(selectedImages);
            } else {
                callback.canceled();
            }
        }
        if (requestCode == 1002/*ACTIVITY_START_CAMERA_APP*/) {
            if (resultCode == Activity.RESULT_OK) {
                printDebugInfo(imageReturnedIntent);
                // The path saved by getFromCamera decides where to look for the photo; the
                // camera's returned intent is consulted only when that file is missing.
                String path = getSavedUniquePath();
                File saved_file = new File(path);
                if (saved_file.exists()) {
                    try {
                        // The media scan runs only for photos kept in the gallery. If the scan
                        // fails, the error is reported but the photo is still delivered.
                        if (saveCameraPhotoToGalley()){
                            new PhotoSaver.MyMediaScannerClient(KApplication.current, saved_file.getAbsolutePath());
                        }
                    } catch (Throwable e) {
                        Helper.reportError(e);
                        e.printStackTrace();
                    }
                    callback.selected(makeArray(Uri.fromFile(saved_file)));
                } else{
                    //file not saved on camera side, or we cant access its path
                    Uri selectedImage = imageReturnedIntent != null ? imageReturnedIntent.getData() : null;
                    if (selectedImage != null)
                        callback.selected(makeArray(selectedImage));
                    else
                        callback.canceled();
                }
            } else {
                callback.canceled();
            }
        }
    }
}
