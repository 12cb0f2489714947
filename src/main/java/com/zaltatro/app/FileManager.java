/*
 * Lets the user browse the device file system and returns a chosen path to the calling activity
 * through setResult with a "path" extra. With the "select_folder" extra only directories are
 * listed, and a Done button returns the current folder, with an add button for new subfolders
 * where the folder is writable; otherwise tapping a file returns it. The field root holds the
 * current folder for every method: item taps and the back key move it, and displayFiles rebuilds
 * the sorted files array from it and hands that array to the adapter. When the chosen folder is on
 * a recognised removable card that cannot be written, the user is offered the app's own folder on
 * that card instead.
 */
package com.zaltatro.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileManager extends BaseActivity {
    /**
     * Current folder; each navigation step replaces it before displayFiles runs.
     */
    public File root = new File("/");
    /**
     * Entries currently shown, indexed by list position, so it is replaced together with the
     * adapter data in displayFiles.
     */
    public File[] files = new File[0];
    public ListView list;
    public TextView tv_path;
    public FilesAdapter adapter;
    public boolean select_folder = false;
    public View fl_button_add;

    /**
     * Tapping an entry enters it if it is a folder, or returns its absolute path and finishes if
     * it is a file.
     */
    public final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView arg0, View arg1, int position, long arg3) {
            File selectedFile = files[position];
            // Creates the entry as a directory if it does not exist yet, which matters for the
            // shortcut entries shown at "/" on Android N and later; an existing file or folder is
            // left as it is.
            selectedFile.mkdirs();
            // Unreadable entries are ignored and root stays unchanged.
            if(!selectedFile.canRead()) {
                return;
            }
            root = selectedFile;
            if(root.isDirectory()) {
                displayFiles();
            } else {
                Intent intent = new Intent();
                intent.putExtra("path", root.getAbsolutePath());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_manager);
        select_folder = getIntent().getBooleanExtra("select_folder", false);
        setHeaderTitle(select_folder ? R.string.title_select_folder : R.string.title_select_doc);

        list = findViewById(R.id.list);
        tv_path = findViewById(R.id.tv_path);

        adapter = new FilesAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(listener);

        // Runs before fl_button_add is looked up, so updateAddButton does nothing here and the add
        // button stays hidden until the next listing.
        displayFiles();

        if(select_folder) {
            setupAddButton();
            fl_button_add = findViewById(R.id.fl_button_add);
            if(fl_button_add != null) {
                fl_button_add.setContentDescription(getText(R.string.label_new_folder));
                fl_button_add.setVisibility(View.GONE);
            }
            // Shows the footer whose save button is relabelled Done and returns the current
            // folder.
            findViewById(R.id.footer2_include).setVisibility(View.VISIBLE);
            Button btn_save = findViewById(R.id.btn_save);
            btn_save.setText(R.string.done);
            btn_save.setOnClickListener(selectClickListener);
        }

        // Write access is requested only after the first listing, with request code 0.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter and drops its activity reference so neither outlives this activity.
        list.setAdapter(null);
        list = null;
        adapter.destroy();
        adapter = null;
    }

    /**
     * Refreshes the path label and add button, lists the children of root (folders only in folder
     * mode), sorts them and hands the array to the adapter.
     */
    public final void displayFiles() {
        updatePathLabel();
        updateAddButton();
        File[] data = select_folder ? root.listFiles(new DirectoryFilter()) : root.listFiles();
        adapter.show_path = false;
        // At "/" on Android N and later the real listing is replaced by up to two shortcuts:
        // dirName inside the public Pictures folder, and dirName inside the second external media
        // directory when there is more than one; show_path makes the adapter print their full
        // paths.
        if (root.getAbsolutePath().equals("/") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ArrayList<File> file_list = new ArrayList<>();
            String dirName = getIntent().getStringExtra("default_dir_name");
            file_list.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName));
            if (KApplication.current.getExternalMediaDirs().length > 1) {
                file_list.add(new File(KApplication.current.getExternalMediaDirs()[1], dirName));
            }
            data = file_list.toArray(new File[file_list.size()]);
            adapter.show_path = true;
        }
        // listFiles returns null when root is not a readable directory, so an empty listing is
        // shown instead.
        if(data == null) {
            data = new File[0];
        }
        Arrays.sort(data, comparator);
        files = data;
        adapter.displayNewData(files);
        // Scrolls back to the top for the new folder.
        list.setSelection(0);
    }

    public final void updatePathLabel() {
        String path = root.getAbsolutePath();
        if(tv_path != null) {
            tv_path.setText(path);
        }
    }

    public final void updateAddButton() {
        if(fl_button_add != null && select_folder) {
            int visibility = canWriteToFolder() ? View.VISIBLE : View.GONE;
            fl_button_add.setVisibility(visibility);
        }
    }

    /**
     * False at "/" because it has no parent, so the root itself can never be returned or get new
     * folders.
     */
    public final boolean canWriteToFolder() {
        return root.getParentFile() != null && root.canWrite();
    }

    @Override
    public void onAddButton() {
        showNewFolderDialog();
    }

    /**
     * Folders come before files, and within each group names are ordered by case-sensitive
     * String.compareTo; for example folder "b" precedes file "a.txt", and file "B.txt" precedes
     * "a.txt".
     */
    public final Comparator<File> comparator = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            if (o1.isDirectory() && !o2.isDirectory()) {
                return -1;
            } else if (!o1.isDirectory() && o2.isDirectory()) {
                return 1;
            } else {
                return o1.getName().compareTo(o2.getName());
            }
        }
    };

    /**
     * Accepts only directories; used for the listing in folder mode.
     */
    public static class DirectoryFilter implements FileFilter {

        public DirectoryFilter() {}

        @Override
        public boolean accept(File f) {
            if (f.isDirectory())
                return true;
            return false;
        }
    }

    /**
     * The removable card check runs first and, when it shows its dialog, stops the normal return;
     * otherwise the current folder is returned only if writable, else a toast is shown.
     */
    public final View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(extSdCardCheck()) {
                return;
            }
            if(canWriteToFolder()) {
                Intent intent = new Intent();
                intent.putExtra("path", root.getAbsolutePath());
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                displayToast(R.string.incorrect_path);
            }
        }
    };

    // Known mount points of removable SD cards
    private final static String[] mPaths = {
            "/storage/sdcard1",
            "/storage/extsdcard",
            "/storage/sdcard0/external_sdcard",
            "/mnt/extsdcard",
            "/mnt/sdcard/external_sd",
            "/mnt/external_sd",
            "/mnt/media_rw/sdcard1",
            "/removable/microsd",
            "/mnt/emmc",
            "/storage/external_sd",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/data/sdext",
            "/data/sdext2",
            "/data/sdext3",
            "/sdcard1",
            "/sdcard2",
            "/storage/microsd",
            "/storage/exfat_uuid",
            "/data/sdext4",
    };

    /**
     * Returns true only after showing the alert, when root lies on a recognised removable card and
     * a test write fails; below KitKat, on other paths, on a successful write or on any error it
     * returns false so the normal selection goes on.
     */
    public final boolean extSdCardCheck() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return false;
            }
            String folder = root.getAbsolutePath();
            String ext = extractExtSdRoot(folder);
            if(ext == null) {
                return false;
            }
            if(testWrite(folder)) {
                return false;
            }
            showExtSdAlert(ext);
            return true;

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
            return false;
        }
    }

    /**
     * Returns the known mount point that folder starts with, keeping folder's own letter case; for
     * "/storage/sdcard1/Music" it returns "/storage/sdcard1". With no match it falls back to the
     * volume-ID pattern on Android M and later, otherwise null.
     */
    public final String extractExtSdRoot(String folder) {
        for (int i = 0; i < mPaths.length; i++) {
            String path = mPaths[i];
            if (folder.toLowerCase().startsWith(path)) {
                folder = folder.substring(0, path.length());
                return folder;
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return parseHexPath(folder);
        }
        return null;
    }

    public static String parseHexPath(String path) {
        try {
            // Matches a mount named by two groups of four upper-case hex digits; find searches the
            // whole string, so "/storage/ABCD-1234/Docs" yields "/storage/ABCD-1234".
            Pattern pattern = Pattern.compile("/storage/[0-9A-F]{4}-[0-9A-F]{4}");
            Matcher matcher = pattern.matcher(path);
            if (matcher.find()) {
                return matcher.group(0);
            }
        } catch(Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return null;
    }

    /**
     * Probes writability by writing one byte to test.tmp in folder and deleting it; any exception,
     * such as a refused open, yields false.
     */
    public final boolean testWrite(String folder) {
        try {
            File path = new File(folder, "test.tmp");
            FileOutputStream fw = new FileOutputStream(path);
            try {
                fw.write(1);
            } finally {
                fw.close();
            }
            path.delete();
            return true;
        } catch (Throwable e) {}
        return false;
    }

    /**
     * Calls Context.getExternalFilesDirs(String) by reflection and returns its result, or null if
     * the lookup or the call throws one of the caught exceptions.
     */
    public static File[] getExternalFilesDirsWithReflect(Context context, String s) {
        Class[] paramTypes = new Class[1];
        paramTypes[0] = String.class;
        try {
            Method method = Context.class.getMethod("getExternalFilesDirs", paramTypes);
            return (File[]) method.invoke(context, s);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void showExtSdAlert(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FileManager.this);
        builder.setMessage(R.string.external_sd_warning);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Makes the system create the app's folders on the external card
                getExternalFilesDirsWithReflect(FileManager.this, null);
                Intent intent = new Intent();
                String dirName = getIntent().getStringExtra("default_dir_name");
                // Returns the app-specific folder on the card, for example
                // "/storage/ABCD-1234/Android/data/" plus the package name, "/files/" and the
                // "default_dir_name" extra.
                intent.putExtra("path", path + "/Android/data/" + getPackageName() + "/files/" + dirName);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.label_cancel, null);
        Dialog ad = builder.create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * Prompts for a name and creates it under root; a name containing separators makes mkdirs
     * create each missing level.
     */
    public final void showNewFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_new_folder);

        LayoutInflater inflater = LayoutInflater.from(this);
        View promptView = inflater.inflate(R.layout.audio_cache_dir_dialog, null);
        final EditText input = promptView.findViewById(R.id.editText);

        builder.setView(promptView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                // An empty name closes the dialog without creating anything.
                if (value.isEmpty()) {
                    return;
                }
                String path = root.getAbsolutePath() + File.separator + value;

                File file = new File(path);
                file.mkdirs();
                // Checks exists rather than the mkdirs result, so entering the name of an existing
                // folder simply refreshes the listing.
                if(file.exists()) {
                    displayFiles();
                } else {
                    displayToast(R.string.incorrect_path);
                }
            }
        });
        builder.setNegativeButton(R.string.label_cancel, null);

        Dialog ad = builder.create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * Back moves root up one level and relists; only at "/", which has no parent, does the key
     * reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            File parent = root.getParentFile();
            if(parent != null) {
                root = parent;
                displayFiles();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
