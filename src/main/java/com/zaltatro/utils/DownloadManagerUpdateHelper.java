package com.zaltatro.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.MessagesFragment;

import java.io.File;

public class DownloadManagerUpdateHelper {

    public long download_id;

    public void downloadDoc(String url, String name) {
        try {
            if (KApplication.isPackageNew()) return;

            DownloadManager downloadManager = (DownloadManager) KApplication.current.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(dir, name);
            file.delete();

            String uniqueName = name;
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uniqueName);

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/vnd.android.package-archive");

            download_id = downloadManager.enqueue(request);
            MessagesFragment.registerReceiver(KApplication.current, receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    boolean done = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == download_id;

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(download_id);
                    Cursor c = ((DownloadManager) KApplication.current.getSystemService(Context.DOWNLOAD_SERVICE)).query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            startInstallation(uriString);
                            done = true;
                        }
                    }
                    c.close();
                    if (done) {
                        KApplication.current.unregisterReceiver(receiver);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                Helper.reportError(t);
            }
        }
    };

    public final void startInstallation(String uriString) {
        if (KApplication.isPackageNew()) return;
        Uri apkUri = Uri.parse(uriString);
        Uri downloadedApk = apkUri;

        // file:// URIs can't be shared with other apps on API 24+, so go through the FileProvider
        if (ContentResolver.SCHEME_FILE.equals(apkUri.getScheme()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File downloadedFile = new File(apkUri.getPath());
            downloadedApk = FileProvider.getUriForFile(KApplication.current, "com.zaltatro.app.provider", downloadedFile);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(downloadedApk, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        KApplication.current.startActivity(intent);
    }
}
