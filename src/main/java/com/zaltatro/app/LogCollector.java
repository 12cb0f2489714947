/*
 * Collects the device log and hands it to an email app together with a diagnostic summary. A
 * caller invokes execute with the user's note. The inner task shows a progress dialog and dumps
 * logcat on a background thread. Back on the main thread, sendLogs writes the dump to a cache
 * file, builds the summary and fires a send intent, then the dialog is dismissed and the hosting
 * activity finished. The dialog and the running task are kept in fields so that cancelling the
 * dialog can stop the task.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.TimeFix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogCollector {
    /**
     * Appended after every logcat line in doInBackground so the dump keeps one entry per line.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public final Context context;
    /**
     * Prefix of the email body, set by execute; if sendLogs runs before execute, String.valueOf
     * turns the null into the text "null".
     */
    public String message_text = null;

    public LogCollector(Context context) {
        this.context = context;
    }

    /**
     * Kept so that cancellCollectTask can reach the task started by the most recent execute call.
     */
    public CollectLogTask mCollectLogTask;

    /**
     * Cancels only while the task is RUNNING. AsyncTask then skips onPostExecute, so no email is
     * sent and the activity is not finished. A task that is pending or already finished is left
     * alone and the field is kept.
     */
    public void cancellCollectTask() {
        if (mCollectLogTask != null && mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCollectLogTask.cancel(true);
            mCollectLogTask = null;
        }
    }

    /**
     * Each call starts a fresh task and replaces the field, so only the latest task can be
     * cancelled from the dialog.
     */
    public void execute(String mTextMessage) {
        message_text = "User message: "+mTextMessage+"\n";
        mCollectLogTask = new CollectLogTask();
        mCollectLogTask.execute();
    }

    public ProgressDialog mProgressDialog;

    /**
     * Clears the field after dismissing, so a second call does nothing.
     */
    public final void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Writes the text to log.txt in the external cache directory, replacing any earlier file, and
     * returns that file. It returns null when external storage is not mounted or writing fails;
     * sendLogs then notes in the body that nothing was attached.
     */
    public File saveLogToFile(String log_text){
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;
        File fileDir = KApplication.current.getExternalCacheDir();
        if(!fileDir.exists())
            fileDir.mkdirs();
        File file = new File(fileDir,"log.txt");
        if(file.exists())
            file.delete();
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(log_text);
            writer.flush();
            writer.close();
            return file;
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        } finally {
            Helper.closeStream(writer);
        }
        return null;
    }

    /**
     * Builds a plain-text body: message_text, then device, version, proxy, cache and settings
     * details. It attaches the saved log file when there is one and starts an ACTION_SEND
     * activity. Every failure is caught here, so the task's cleanup in onPostExecute still runs.
     */
    public void sendLogs(String log_text) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("plain/text");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{"logs@app.example"});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Kate log");

            StringBuilder message = new StringBuilder(String.valueOf(message_text));
            message.append("Device: ").append(Build.MODEL).append("\n");
            message.append("Android Version: ").append(Build.VERSION.RELEASE).append("\n");
            message.append("Application Version: ").append(Helper.getVersion()).append("\n");
            message.append("Package: ").append(context.getPackageName()).append("\n");
            message.append("Proxy enabled: ").append(ProxyManager.getEnabled()).append("\n");
            message.append("Proxy type: ").append(ProxyManager.getProxyType()).append("\n");
            message.append("Log size: ").append(log_text.length()).append("\n");
            // Each optional detail has its own try block, so a failing lookup drops only its own
            // line and the rest of the report is still built.
            try {
                message.append("Image cache dir: ").append(KApplication.getImageLoader().getCacheDir().getAbsolutePath()).append("\n");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                message.append("Free space on external storage: ").append(ImageLoader.getFreeSpace()).append(" MB\n");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Unlike its neighbours, this block writes the exception text in place of the count,
            // for example a NullPointerException when listFiles returns null.
            try {
                message.append("Num files in cache: ").append(KApplication.getImageLoader().getCacheDir().listFiles().length).append("\n");
            } catch (Throwable e) {
                e.printStackTrace();
                message.append("Num files in cache: ").append(e).append("\n");
            }
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The default is 0 when no check was ever stored, which makes the figure the
                // number of hours since the epoch.
                long last_clean = prefs.getLong("last_cache_check_1", 0);
                // Integer division truncates: a difference of 9,000,000 ms gives 9,000,000 / 1000
                // / 60 / 60 = 2 hours.
                long hours = (System.currentTimeMillis() - last_clean) / 1000 / 60 / 60;
                message.append("last clean: ").append(hours).append(" hours ago\n");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                message.append("Download images: ").append(KApplication.getImageLoader().download_images).append("\n");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            message.append("Time fix: ").append(TimeFix.get()).append("\n");
            message.append("sh: ").append(Helper.getSigHash()).append("\n");
            if(PlaybackService.useExo())
                message.append("exo: ").append(PlaybackService.exoEnabled()).append("\n");
            message.append("mic: ").append(Settings.getPrefferedMic()).append("\n");
            message.append("finish: ").append(Helper.isFinishActivitiesOptionEnabled(KApplication.current)).append("\n");
            try{
                // Only from API 19. Each returned directory path is listed on its own line; a null
                // result leaves just the heading.
                if(Build.VERSION.SDK_INT>=19) {
                    message.append("getExternalFilesDirs:\n");
                    File[] dirs = FileManager.getExternalFilesDirsWithReflect(context, null);
                    if(dirs!=null){
                        for(File dir:dirs)
                            message.append(dir.getAbsolutePath()).append("\n");
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
                Helper.reportError(e);
            }
            // When the card is not mounted, saveLogToFile below returns null, so the body carries
            // both this note and the not-attached note.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                message.append("\nНе могу прикрепить файл потому что SD карта не подключена");
            File log_file = saveLogToFile(log_text.toString());
            if(log_file!=null) {
                Uri uri = Uri.fromFile(log_file);
                if (Build.VERSION.SDK_INT >= 24)
                    uri = FileProvider.getUriForFile(context, "com.zaltatro.app.provider", log_file);
                intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            }
            // The closing note depends only on whether saveLogToFile returned a file.
            intent.putExtra(android.content.Intent.EXTRA_TEXT, log_file!=null?message+"\nЛог прикреплён":message+"\nНе удалось прикрепить лог");
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context.getApplicationContext(),
                    R.string.no_email, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Drives the collection in three steps: the dialog appears in onPreExecute, the log is read
     * off the main thread, and sending plus cleanup run back on the main thread.
     */
    public class CollectLogTask extends AsyncTask<Void, Void, StringBuilder> {

        @Override
        public void onPreExecute() {
            showProgressDialog(context.getString(R.string.please_wait));
        }

        @Override
        public StringBuilder doInBackground(Void... params) {
            StringBuilder log = new StringBuilder();
            Process process = null;
            BufferedReader bufferedReader = null;
            try {
                List<String> commandLine = new ArrayList<String>();
                commandLine.add("logcat");
                commandLine.add("-d");
                // logcat -d dumps the current buffer and exits, so the read loop ends at end of
                // stream instead of waiting for new lines.
                process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
                bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()), 8192);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line);
                    log.append(LINE_SEPARATOR);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The reader is closed and the process destroyed even when reading fails.
                Helper.closeStream(bufferedReader);
                if (process != null)
                    process.destroy();
            }
            return log;
        }

        /**
         * The context must be an Activity for the cast below. The dialog is dismissed only after
         * the send intent has been started.
         */
        @Override
        public void onPostExecute(final StringBuilder log) {
            sendLogs(log.toString());
            dismissProgressDialog();
            ((Activity) context).finish();
        }
    }

    /**
     * Shows an indeterminate dialog that the user can cancel; cancelling it stops the collection
     * task through cancellCollectTask.
     */
    public void showProgressDialog(String label) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(label);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancellCollectTask();
            }
        });
        mProgressDialog.show();
    }

}
