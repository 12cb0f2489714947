package com.zaltatro.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

/**
 * Storage access for the save and cache folders the user picks. From API 30 that takes the
 * all-files access screen; before it, the storage runtime permissions.
 */
public abstract class PermissionUtils {

    /**
     * True when storage access is still missing, i.e. when the caller has to ask for it before
     * writing to a chosen folder.
     */
    public static boolean hasPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= 30)
            return !Environment.isExternalStorageManager();
        if (Build.VERSION.SDK_INT >= 23)
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        return false;
    }

    /**
     * From API 30 the answer comes back through onActivityResult with requestCode, before it
     * through onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= 30) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, requestCode);
            return;
        }
        if (Build.VERSION.SDK_INT >= 23)
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }
}
