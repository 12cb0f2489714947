/*
 * Lists the documents of one owner from the local database and lets the user filter, open, manage
 * and upload them. Pages arrive from the session on background threads: the first page goes
 * through callback and later pages through load_more_callback. Each one stores the documents in
 * the database and then requeries the shared cursor on the UI thread. The state field gates paging
 * and is checked by the scroll listener. An upload starts from the menu, from an activity result
 * or from a shared URI in the arguments, and runs through uploadConfirm to DocUploader; on success
 * the list is requeried again.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zaltatro.app.api.Document;
import com.zaltatro.app.photoupload.DocUploadCallback;
import com.zaltatro.app.photoupload.DocUploader;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.session.Callback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DocsFragment extends BaseFragment {

    public ListView list;
    public EditText filterText;
    public ImageButton btn_clear;

    /**
     * Comes from the "owner_id" argument. The long-click handler treats values below -1 as groups
     * and negates them into the group id for its admin check.
     */
    public Long owner_id = (long) 0;

    /**
     * When true, tapping a row sends the document back to the calling activity as a result instead
     * of opening it.
     */
    public boolean select_mode ;

    /**
     * Set by callback when the load error message contains "is disabled". The upload item is
     * hidden only for menus built after that point.
     */
    public boolean docsIsDisabled = false;

    public void fillMenuItems(Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.docs_menu, menu);
        if(docsIsDisabled)
            menu.findItem(R.id.upload_doc).setVisible(false);
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.upload_doc){
            uploadDoc();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // callback is built during field initialisation, when getActivity() still returns null, so
        // the activity is handed to it here.
        this.callback.setActivity(activity);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.owner_id = getArguments().getLong("owner_id", 0);
        this.select_mode = getArguments().getBoolean("select", false);
        Uri uri = (Uri) getArguments().getParcelable("shared_content_uri");
        // Loads from the network only on first creation, not when state is being restored.
        if (null == savedInstanceState) {
            this.refreshInThread();
        }
        // Content shared into the app arrives as this argument and goes straight to the upload
        // confirmation.
        if (uri != null) {
            this.uploadConfirm(uri);
        }
    }

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.docs, container, false);
        filterText = (EditText) layout.findViewById(R.id.filter_box);
        filterText.addTextChangedListener(filterTextWatcher);
        btn_clear = (ImageButton) layout.findViewById(R.id.clear);
        btn_clear.setOnClickListener(new AdapterView.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterText.setText("");
            }
        });
        list = (ListView) layout.findViewById(R.id.docs);
        list.setOnItemClickListener(this.onItemClickListener);
        list.setOnItemLongClickListener(this.onItemLongClickListener);
        list.setOnScrollListener(scrollListener);

        // Must run after list is assigned, because displayData sets the adapter on it.
        displayData();

        return layout;
    }


    /**
     * Holds the cursor currently shown. The filter provider swaps in a new cursor, so
     * requeryOnUiThread always refreshes the latest filtered query.
     */
    public Cursor cursor = null;

    public CharSequence current_filter = "";

    private void displayData(){
        Cursor cursorNew;
        try {
            long startTime = System.nanoTime();
            // The first query is unfiltered. Filtered queries go through the provider below.
            cursorNew = KApplication.db.fetchDocs(this.owner_id, "");
            cursor = cursorNew;
            Helper.reportDbReadDuration(startTime, "df_fetchDocs", cursorNew);
            startManagingCursor(cursor);
            CursorAdapter albumsAdapter = new DocsAdapter(getActivity(), cursor);
            albumsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                // Runs for each filter request. It releases the previous cursor from management
                // and stores the new one in the field, so later requeries hit the filtered result.
                public Cursor runQuery(CharSequence current_filter) {
                    stopManagingCursor(cursor);
                    Cursor cursor1 = KApplication.db.fetchDocs(owner_id, current_filter.toString());;
                    cursor = cursor1;
                    startManagingCursor(cursor);
                    return cursor;
                }
            });
            list.setAdapter(albumsAdapter);
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(KApplication.current, e.getMessage(),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Each row view carries the document id and its action strings as tags, keyed by these
            // resource ids.
            Long doc_id = (Long)view.getTag(R.id.accounts);
            String action_all = (String) view.getTag(R.id.action_all);
            String action_comments = (String) view.getTag(R.id.action_comments);
            String action_audio = (String) view.getTag(R.id.action_audio);
            String action_faves = (String) view.getTag(R.id.action_faves);
            if(select_mode) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("doc_id", doc_id);
                returnIntent.putExtra("owner_id", owner_id);
                getActivity().setResult(Activity.RESULT_OK, returnIntent);
                getActivity().finish();
            } else {
                new DocClickHelper((BaseActivity) getActivity(), null).click(action_all, action_comments, action_audio, doc_id, owner_id, action_faves);
            }
        }
    };

    public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Long doc_id = (Long)view.getTag(R.id.accounts);
            String action_all = (String) view.getTag(R.id.action_all);
            String action_comments = (String) view.getTag(R.id.action_comments);
            String action_audio = (String) view.getTag(R.id.action_audio);
            String action_faves = (String) view.getTag(R.id.action_faves);
            long current_user_mid = Long.parseLong(KApplication.session.getMid());
            // && binds tighter than ||, so the user counts as admin either by owning the documents
            // or, for owner -42, by being admin or editor of group 42.
            boolean is_admin = owner_id == current_user_mid || owner_id < -1 && KApplication.db.isAdminOrEditorInGroup(current_user_mid, owner_id * -1);
            return new DocClickHelper((BaseActivity) getActivity(), docClickHelperCallback).createContextMenu(doc_id, owner_id, action_all, action_comments, action_audio, is_admin, null, action_faves);
        }
    };

    /**
     * Request codes that tell onActivityResult whether to read a "path" extra or the returned data
     * URI.
     */
    public final int REQUEST_FROM_INTERNAL_FILEMANAGER = 0;
    public final int REQUEST_FROM_EXTERNAL_FILEMANAGER = 1;

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (requestCode == REQUEST_FROM_INTERNAL_FILEMANAGER) {
                // The in-app file manager returns a plain filesystem path, which is wrapped as a
                // file URI.
                uri = Uri.fromFile((new File(intent.getStringExtra("path"))));
            } else if (requestCode == REQUEST_FROM_EXTERNAL_FILEMANAGER) {
                uri = intent.getData();
            }
            if (uri != null) {
                uploadConfirm(uri);
            }
        }
    }

    /**
     * Always false from Android N on. Before that it follows the "key_internal_filemanager"
     * preference, which defaults to true.
     */
    public static boolean internalFileManagerEnabled() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return pref.getBoolean("key_internal_filemanager", true);
    }

    public final void uploadDoc() {

        // The fallback asks any installed app for content of any MIME type. When no app can handle
        // it, the error is only reported.
        if(internalFileManagerEnabled()) {
            Intent photoPickerIntent = new Intent(getActivity(), FileManager.class);
            PhotoChooser.startActivity(getActivity(), this, photoPickerIntent, REQUEST_FROM_INTERNAL_FILEMANAGER);
        } else {
            try {
                Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.setType("*/*");
                startActivityForResult(photoPickerIntent, REQUEST_FROM_EXTERNAL_FILEMANAGER);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
        }
    }

    public final DocClickHelper.DocClickHelperCallback docClickHelperCallback = new DocClickHelper.DocClickHelperCallback() {
        @Override
        public void docDeleted() {
            requeryOnUiThread();
        }

        @Override
        public void docEdited() {
            requeryOnUiThread();
        }
    };

    public final DocUploadCallback uploadCallback = new DocUploadCallback() {
        public void success(Object doc) {
            // The uploaded document is stored locally before requerying, so it appears in the
            // list.
            KApplication.db.createDoc((Document) doc);
            displayToast(getString(R.string.upload_complete));
            requeryOnUiThread();
        }
    };

    /**
     * Gets the display name and size from the content provider's OpenableColumns. When there is no
     * provider cursor, or the columns are missing, it reads them from the URI path as a File
     * instead. With a name and a positive size it asks for confirmation; otherwise it reports the
     * failure and uploads at once under a fallback name.
     */
    public void uploadConfirm(Uri uri) {
        boolean fileScheme = false;
        String fileName = null;
        File file = null;
        long size = 0;
        Cursor cursor = null;
        try {
            if ("file".equals(uri.getScheme())) {
                fileScheme = true;
            } else {
                cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            }
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                if (sizeIndex > -1 && nameIndex > -1) {
                    size = cursor.getLong(sizeIndex);
                    fileName = cursor.getString(nameIndex);
                } else{
                    fileScheme = true;
                }
            } else {
                fileScheme = true;
            }
            // Without name and size from the provider, read them from the path itself
            if (fileScheme) {
                // Files inside the app's own data directories are refused silently: no dialog and
                // no upload.
                if (isInsideAppDataDir(uri.getPath())) {
                    return;
                }
                file = new File(uri.getPath());
                size = file.length();
                fileName = file.getName();
            }
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        // Used both in the dialog text and as the upload name when the provider gave no name.
        String real_file_name = fileName != null ? fileName  : "file1.bin";

        // A File is passed only for the path-based case; content URIs upload from the URI alone.
        File file_doc = fileScheme && file != null ? file : null;

        // For example, a provider reporting size 0 skips the dialog and goes to the direct upload
        // branch.
        if(fileName != null && size > 0) {
            String size_str = Helper.getDocumentDisplaySize(size);

            String message = getString(R.string.upload_doc_message, real_file_name, size_str);
            final Uri uri_final = uri;
            final String filename_final = real_file_name;
            final File dialogFile = file_doc;
            new AlertDialog.Builder(getActivity()).setTitle(R.string.uploading_doc).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DocUploader doc_upoader = new DocUploader(getActivity(), dialogFile, uri_final, filename_final, owner_id, uploadCallback, null, false);
                    doc_upoader.upload();
                    displayToast(R.string.upload_started);
                }
            }).setNegativeButton(R.string.no, null).create().show();
        } else {
            Helper.reportError(new RuntimeException("can't get name and size file"), uri.toString());
            DocUploader doc_upoader = new DocUploader(getActivity(), file_doc, uri, real_file_name, owner_id, uploadCallback, null, false);
            doc_upoader.upload();
            displayToast(R.string.upload_started);
        }
    }

    /**
     * Compares canonical paths, so symlinks and ".." segments cannot hide the real location.
     * Adding the separator keeps a base of /data/data/app from matching /data/data/app2/x.
     */
    private boolean isInsideAppDataDir(String path) {
        if (path == null) return false;
        try {
            String target = new File(path).getCanonicalPath();
            ArrayList<String> dirs = new ArrayList<String>();
            dirs.add(getActivity().getApplicationInfo().dataDir);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dirs.add(getActivity().getApplicationInfo().deviceProtectedDataDir);
            }
            for (String dir : dirs) {
                if (dir == null) continue;
                String base = new File(dir).getCanonicalPath();
                if (target.equals(base) || target.startsWith(base + File.separator)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            // A path that cannot be canonicalised is treated as inside, which makes uploadConfirm
            // skip the upload.
            return true;
        }
    }

    public final TextWatcher filterTextWatcher =  new TextWatcher() {

        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filtering runs only when the text differs from the last requested filter.
            if (s != null && !s.toString().equals(current_filter)) {
                current_filter = s.toString();
                ((CursorAdapter) list.getAdapter()).getFilter().filter(s);
                if (btn_clear != null)
                    btn_clear.setVisibility( s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    };

    public void onDestroy() {
        // Detaching the adapter and the watcher drops their references to this fragment's list and
        // filter.
        if (this.list != null)
            this.list.setAdapter(null);
        if (this.filterText != null) {
            this.filterText.removeTextChangedListener(this.filterTextWatcher);
        }
        super.onDestroy();
    }

    /**
     * -1 means not loaded yet, 1 a load is running, 0 more pages may exist, 2 the last load
     * failed, 3 the final page has arrived. Only 0 allows loadMore.
     */
    public int state = -1;
    public final long page_size = 100;
    /**
     * Number of documents fetched so far, sent as the offset of the next page request.
     */
    public long offset = 0;

    public final Callback callback = new Callback(getActivity()) {
        public void error(Throwable e) {
            // The message check relies on text from the session error. The menu hides upload only
            // when it is built after this.
            if(e.getMessage()!=null && e.getMessage().contains("is disabled")){
                docsIsDisabled = true;
            }
            super.error(e);
            showProgressBar(false);
            state = 2;
        }

        @SuppressWarnings("unchecked")
        public void ready(Object docs_array_raw) {

            ArrayList<Document> docs = ((ArrayList<Document>) docs_array_raw);

            Log.i("Kate.DocsFragment", "Prsed docs " + docs.size());

            // A refresh restarts paging, so the offset becomes the size of the first page rather
            // than being added to.
            offset = docs.size();

            KApplication.db.createUserDocs(docs, owner_id, true);
            showProgressBar(false);
            requeryOnUiThread();
            // With page_size 100, a full page of 100 sets 0 so scrolling can fetch more; 37
            // documents set 3 and stop paging.
            state = docs.size() != page_size ? 3 : 0;
        }
    };

    /**
     * Sets state to 1 before the thread starts, so further scroll events do not queue extra loads
     * while this one runs.
     */
    private void loadMore(){
        state = 1;
        new Thread(){
            public void run() {
                showProgressBar(true);
                // The current offset selects the next page, and load_more_callback adds that
                // page's size to it.
                KApplication.session.getDocs(owner_id, page_size, offset, load_more_callback, getActivity());
                showProgressBar(false);
            }
        }.start();
    }

    private void refreshInThread() {
        // A load already running would write offset and state alongside this one.
        if (state == 1) return;
        state = 1;
        new Thread() {
            public void run() {
                showProgressBar(true);
                // A null offset asks for the first page; callback then resets offset from its
                // size.
                KApplication.session.getDocs(owner_id, page_size, null, callback, getActivity());
            }
        }.start();
    }

    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) { }
        public void onScroll(AbsListView av, int first, int visible, int total) {
            // Fires near the end of the list. For example, first 90, visible 8 and total 100 give
            // 98 >= 98.
            if( first + visible >= total - 2 && state == 0) loadMore();
        }
    };


    public final Callback load_more_callback = new Callback(getActivity()) {
        public void error(Throwable e) {
            super.error(e);
            state = 2;
        }
        @SuppressWarnings("unchecked")
        public void ready(Object docs_array_raw) {
            ArrayList<Document> docs = ((ArrayList<Document> ) docs_array_raw);
            // Adds to the offset rather than replacing it, so each page continues after the
            // previous ones.
            offset += docs.size();
            KApplication.db.createUserDocs(docs, owner_id, false);
            requeryOnUiThread();
            state = docs.size() != page_size ? 3 : 0;
        }
    };

    private void requeryOnUiThread(){
        // Callbacks can arrive after the activity has gone or is finishing; then the requery is
        // skipped.
        if (null == this.getActivity() || this.getActivity().isFinishing()) return;
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(cursor!=null) cursor.requery();
            }
        });
    }

    /**
     * Reloads the first page unless a load is already running.
     */
    public void onRefreshButton() {
        this.refreshInThread();
    }
}
