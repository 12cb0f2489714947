package com.zaltatro.utils;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.PhotoSaver;
import com.zaltatro.app.R;

import java.io.File;

public class DownloadManagerHelper {

    public void downloadDoc(String url, String name, String ext, Activity activity) {
        try {
            if (!PhotoSaver.isScopedStorage()) {
                int permissionCheck = ContextCompat.checkSelfPermission(KApplication.current,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    return;
                }
            }

            DownloadManager downloadManager = (DownloadManager) KApplication.current.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));

            name = name.replace('/', '-');
            if (Build.VERSION.SDK_INT == 29) name = name.replace("..", ".");

            if (Build.VERSION.SDK_INT >= 29) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "KateDownloads/" + name);
            } else {
                File dir = new File(Environment.getExternalStorageDirectory() + "/KateDownloads");
                if (!dir.exists())
                    dir.mkdirs();
                request.setDestinationInExternalPublicDir("/KateDownloads", name);
            }
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String mime = getMimeType(ext);
            if (mime != null)
                request.setMimeType(mime);

            downloadManager.enqueue(request);
            String folder = KApplication.current.getApplicationContext().getString(R.string.toast_start_download_doc) + " KateDownloads";
            Toast.makeText(KApplication.current.getApplicationContext(), folder, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }

    public final String getMimeType(String extension) {
        if (extension == null || extension.isEmpty()) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
