/*
 * Shows a grid of photo albums for a user, or for a group when the owner id is negative. It reads
 * them from the local database and refreshes them from the server on a worker thread. onCreate
 * reads the arguments and starts refreshOnThread. The callback replaces the owner's albums in the
 * database and then posts requery, which rebuilds the list from a cursor with the filter and mode
 * exclusions applied and hands it to the adapter. A tap opens PhotosActivity or, in the select,
 * share or move modes, returns a result; a long press opens a context menu whose Move item sets
 * album_move, so that the next tap reorders through reorderPhoto on a worker thread.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class AlbumsFragment extends BaseFragment {

    /**
     * Negative values mean a group, whose positive id goes into gid; a missing or zero argument
     * falls back to the session user's id.
     */
    public Long owner_id;
    public boolean is_me;
    /**
     * When set, a tapped album opens PhotosActivity for a result, and a RESULT_OK from it is
     * passed straight back to this activity's caller.
     */
    public boolean select_mode=false;
    public GridView lv_album_list;
    public ImageButton btn_clear;
    public EditText filterText;
    /**
     * One grid cell; is_simple is true only for the synthetic "all photos" entry built in requery
     * with id -1000.
     */
    public static class AlbumData {
        public String photo;
        public String title;
        public String size;
        public long id;
        public boolean is_simple;
    }
    /**
     * Lets worker-thread callbacks rebuild the list; does nothing once the fragment is detached,
     * because getActivity() is null then.
     */
    private void requeryOnUiThread() {
        if (getActivity()==null) {
            return;
        }
        getActivity().runOnUiThread(this::requery);
    }


    public final TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        // Every keystroke rebuilds the list from the database, and the clear button is shown only
        // while the filter is non-empty.
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            requery();
            btn_clear.setVisibility(TextUtils.isEmpty(s) ? View.GONE
                    : View.VISIBLE);
        }
    };
    /**
     * Set by the Move menu item; while non-null, the next tap picks the album's new position
     * instead of opening an album, and every reorder attempt clears it.
     */
    public AlbumData album_move;
    /**
     * A fresh adapter is attached before the first requery because requery casts the grid's
     * adapter and calls displayNewData on it.
     */
    private void displayData()
    {
        try {
            AlbumListAdapter adapter = new AlbumListAdapter(getActivity());
            lv_album_list.setAdapter(adapter);
            requeryOnUiThread();
        } catch (Exception ex)
        {
            Helper.reportError(ex);
            Toast.makeText(KApplication.current, ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long mid = Long.parseLong(KApplication.session.getMid());
        // A missing argument yields 0, which the next check turns into the session user's id.
        this.owner_id = getArguments().getLong("com.zaltatro.app.owner_id", 0);
        if (this.owner_id == 0) {
            this.owner_id = mid;
        }
        this.is_me = mid == this.owner_id;
        // For example, owner_id -42 gives gid 42; for users gid stays null.
        if (this.owner_id != null && this.owner_id < 0) {
            this.gid = this.owner_id * -1;
        }
        this.select_mode = getArguments().getBoolean("com.zaltatro.app.select_mode", false);
        this.select_for_move = getArguments().getBoolean("com.zaltatro.app.select_for_move", false);
        // Only a first creation fetches from the server; a recreated fragment shows what the
        // database already holds.
        if (savedInstanceState==null) {
            refreshOnThread();
        }
    }
    public boolean select_for_move = false;
    /**
     * Runs on a worker thread. The album at the tapped position is the target and the one before
     * it is after_id, which is null when the first cell is tapped. Example: in [A,B,C,D], moving A
     * (index 0) and tapping index 2 sends target C and after B, and locally A is removed and
     * reinserted at 2-1=1, giving [B,A,C,D].
     */
    private void reorderPhoto(int position)
    {
        try {
            ArrayList<AlbumData> albums = ((AlbumListAdapter)lv_album_list.getAdapter()).albums;
            // A requery replaces the adapter's objects, so the moved album is looked up by id.
            int from_position = indexOfAlbum(albums, album_move.id);
            final AlbumData moved = from_position<0 ? null : albums.get(from_position);
            long target_id = albums.get(position).id;
            Long after_id = position==0 ? null : albums.get(position-1).id;
            // A negative target, such as the "all photos" entry at -1000, cancels the move without
            // contacting the server.
            if (target_id<0) {
                album_move = null;
                return;
            }
            // This runs on a worker thread, so the list is changed and the adapter notified only
            // on the UI thread.
            this.getActivity().runOnUiThread(()->{
                // An album that the filter hides is moved on the server only.
                if (moved==null)
                    return;
                albums.remove(moved);
                albums.add(position>from_position ? position-1 : position, moved);
                ((AlbumListAdapter)lv_album_list.getAdapter()).notifyDataSetChanged();
            });
            // The id is captured before clearing album_move so that later taps open albums
            // normally while the request runs.
            long album_id = album_move.id;
            album_move = null;

            showProgressBar(true);
            // The result is ignored; the grid already shows the new order from the local change
            // above.
            Callback c = new Callback(getActivity()) {
                @Override
                public void ready(Object data) {
                }
            };

            KApplication.session.reorderAlbums(owner_id, album_id, target_id, after_id, c, getActivity());
            showProgressBar(false);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex, "album_move="+album_move);
            album_move = null;
            return;
        }
    }
    /**
     * Linear search by id that returns -1 when the album is absent, for example because the filter
     * hides it.
     */
    private static int indexOfAlbum(ArrayList<AlbumData> albums, long id)
    {
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).id == id)
                return i;
        }
        return -1;
    }
    private void reorderPhotoInThread(final int position)
    {
        new Thread(() -> reorderPhoto(position)).start();
    }
    public final AdapterView.OnItemClickListener album_click_listener = new AdapterView.OnItemClickListener() {

        // Modes are checked in a fixed order: pending move, select_mode, share, select_for_move,
        // and otherwise plain viewing.
        public void onItemClick(@SuppressWarnings("rawtypes") AdapterView adapter, View view, int position, long id) {
            // while an album is being moved, a tap picks its new position
            if (album_move!=null) {
                reorderPhotoInThread(position);
                return;
            }
            Intent intent = new Intent();
            intent.setClass(getActivity(), PhotosActivity.class);
            // The album id comes from the cell's tag, not from the position.
            intent.putExtra("com.zaltatro.app.aid",(Long)view.getTag());
            intent.putExtra("com.zaltatro.app.uid", Long.toString(owner_id));
            intent.putExtra("com.zaltatro.app.select_mode", AlbumsFragment.this.select_mode);
            if  (AlbumsFragment.this.select_mode) {
                // The result of request 1 is handled in onActivityResult and forwarded to the
                // caller.
                startActivityForResult(intent, 1);
                return;
            }
            if (select_for_share)
            {
                intent.putExtra("photo_to_upload", uri_shared);
                intent.putExtra("photos_to_upload", uris_shared);
                intent.putExtra("upload_from_share", true);
                // When request 2 returns, this activity finishes whatever the result was.
                startActivityForResult(intent, 2);
                return;
            }
            if (AlbumsFragment.this.select_for_move)
            {
                // The chosen album id goes straight back to the calling activity without opening
                // the album.
                Intent data = new Intent();
                data.putExtra("com.zaltatro.app.aid", (Long) view.getTag());
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
                return;
            }
            startActivity(intent);
        }

    };

    public final AdapterView.OnItemLongClickListener album_long_click_listener = new AdapterView.OnItemLongClickListener()  {

        @Override
        public boolean onItemLongClick(@SuppressWarnings("rawtypes") AdapterView adapter, View view, int position,
                                       long id) {
            Long aid = (Long)view.getTag();
            // A cell without a tag gets no menu, and the long press is left unconsumed.
            if (aid == null)
                return false;
            AlbumData album = ((AlbumListAdapter)lv_album_list.getAdapter()).albums.get(position);
            showAlbumContextMenu(aid, album);
            return true;
        }

    };
    /**
     * Positive group id when the owner is a group, otherwise null; it is passed as the owner to
     * the delete, create and edit calls.
     */
    public Long gid = null;

    @Override
    public void fillMenuItems(Menu menu) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.albums_menu, menu);

        String sowner_id =Long.toString(owner_id);
        // Create album stays visible for the user's own albums and for groups, and is hidden only
        // for other users.
        if (KApplication.session!=null && ((owner_id==null)|| (owner_id<=0) || sowner_id.equals(KApplication.session.getMid())))
            return;
        // hide create album for foreign users
        menu.findItem(R.id.create_album).setVisible(false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.create_album) {
            showCreateAlbumAcivity();
            return true;
        }
        if (itemId == R.id.albums_comments) {
            // Uses -1000, the same id that the "all photos" entry carries.
            albumCommentsClick(-1000);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Ignores the result; it gets its activity in onAttach, because the fragment has no activity
     * while its fields are initialised.
     */
    public final Callback callback_delete = new Callback(getActivity()) {

        @Override
        public void ready(Object data) {
        }
    };

    /**
     * The local rows go first and the list refreshes at once; the server delete runs in the
     * background, and nothing here restores the rows if it fails.
     */
    public final void deleteAlbum(final long aid) {
        KApplication.db.deleteAlbumPhotos(aid, owner_id);
        KApplication.db.deleteAlbum(aid);
        requeryOnUiThread();
        new Thread(){
            public void run()
            {
                KApplication.session.deleteAlbum(aid, gid, callback_delete, getActivity());
            };
        }.start();
    }

    public final void showConfirmDeleteDialog(final long aid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.label_confirm_delete)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteAlbum(aid);
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();

    }
    /**
     * Items are added conditionally, so the dialog's index selects from menuItems and the stored
     * code picks the action. Edit and delete are offered for the user's own albums with positive
     * ids or for any group album; move is offered for non-negative ids when the user owns the list
     * or is an admin or editor of the group.
     */
    public final void showAlbumContextMenu(final long aid, final AlbumData album)
    {
        ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, 1));
        if (aid>0) {
            menuItems.add(new MenuItemDetails(R.string.album_comments, 4));
        }
        // && binds tighter than ||, so the group case holds for any aid.
        if (is_me && aid>0 || owner_id!=null && owner_id<0) {
            menuItems.add(new MenuItemDetails(R.string.label_edit, 2));
            menuItems.add(new MenuItemDetails(R.string.delete, 3));
        }
        long mid = Long.parseLong(KApplication.session.getMid());
        boolean canMove = is_me || owner_id<0 && KApplication.db.isAdminOrEditorInGroup(mid, -owner_id);
        if (aid>=0 && canMove)
            menuItems.add(new MenuItemDetails(R.string.move, 5));
        Dialog alert = new AlertDialog.Builder(getActivity())
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (menuItems.get(which).code)
                        {
                            case 1: copyPhotoAlbumLink(aid); break;
                            case 2: showEditActivity(aid); break;
                            case 3: showConfirmDeleteDialog(aid); break;
                            case 4: albumCommentsClick(aid); break;
                            case 5:
                                // The AlbumData is kept; reorderPhoto later finds the album again
                                // by its id in the current list.
                                album_move = album;
                                displayToast(R.string.reorder_toast);
                                break;
                        }
                    }
                }).create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
    public void albumCommentsClick(long aid)
    {
        Intent intent = new Intent();
        intent.setClass(getActivity(), AlbumCommentsActivity.class);
        intent.putExtra("com.zaltatro.app.album_id", aid);
        intent.putExtra("com.zaltatro.app.owner_id", owner_id);
        startActivity(intent);
    }
    public final void copyPhotoAlbumLink(long aid)
    {
        Helper.copyPhotoAlbumLink(aid, owner_id, getActivity());
    }

    public final void showEditActivity(long aid) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), NewAlbumActivity.class);
        intent.putExtra("com.zaltatro.app.aid", aid);
        intent.putExtra("com.zaltatro.app.oid", gid);
        intent.putExtra("com.zaltatro.app.edit_mode", true);
        startActivity(intent);
    }

    public final void showCreateAlbumAcivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), NewAlbumActivity.class);
        intent.putExtra("com.zaltatro.app.oid", gid);
        startActivity(intent);
    }

    /**
     * Callbacks built before attachment receive the activity here, and the launching intent is
     * checked for shared content on every attach.
     */
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        callback.setActivity(activity);
        callback_delete.setActivity(activity);
        processSharedContent();
    }
    public Uri uri_shared;
    public ArrayList<Uri> uris_shared;
    /**
     * ACTION_SEND with an image/ type stores one uri, and ACTION_SEND_MULTIPLE stores a list
     * without checking the type. Either one sets select_for_share, which removes the special
     * entries from the list and sends taps to the upload path. Any exception, such as a missing
     * type, is reported and swallowed.
     */
    public final void processSharedContent()
    {
        try {
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        if (action != null)
        {
            if (     action.equals(Intent.ACTION_SEND)) {
                String type = intent.getType();
                if (type.startsWith("image/"))
                {
                    select_for_share = true;
                    Bundle extras = intent.getExtras();
                    uri_shared = (Uri)extras.get(Intent.EXTRA_STREAM);
                }

            }
            if (action.equals(Intent.ACTION_SEND_MULTIPLE))
            {
                Log.i("Kate.AlbumsFragment", "intent.getType() "+intent.getType());
                select_for_share = true;
                uris_shared = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }
        }
        } catch (Throwable th)
        {
            th.printStackTrace();
            Helper.reportError(th);
        }
    }
    public boolean select_for_share = false;
    /**
     * Null passes through; only the exact prefix with its trailing space is shortened.
     */
    public static String shorten(String text)
    {
        if (text==null) return text;
        return text.replace("Фотографии ", "Фото ");
    }
    /**
     * Builds a new list on each call and must run on the UI thread, since it reads filterText and
     * updates the adapter.
     */
    private void requery() {
        if (getActivity()==null || getActivity().isFinishing()) {
            return;
        }
        ArrayList<AlbumData> albums = new ArrayList<>();

        String filter = filterText.getText().toString();
        String lowCaseFilter = filter.toLowerCase();
        boolean filterIsEmpty = TextUtils.isEmpty(filter);
        AlbumData all_photos = new AlbumData();
        all_photos.photo = null;
        all_photos.title = getString(R.string.all_photos);
        all_photos.id = -1000;
        all_photos.is_simple = true;
        // The "all photos" entry appears only in plain browsing with an empty filter.
        if (!select_for_share && !select_for_move   && filterIsEmpty)
            albums.add(all_photos);
        long start = System.nanoTime();
        Cursor newcursor = KApplication.db.fetchAlbums(owner_id);
        while (newcursor.moveToNext()) {
            long album_id = newcursor.getLong(newcursor.getColumnIndex("album_id"));
            // In share or move mode, albums with these ids are skipped.
            if ((select_for_share || select_for_move) && (album_id == -7 || album_id == -6 || album_id==-15 || album_id==-9000))
                continue;
            AlbumData album = new AlbumData();
            album.photo = newcursor.getString(newcursor.getColumnIndex("thumb_src"));
            album.title = shorten(newcursor.getString(newcursor.getColumnIndex("title")));
            album.size = newcursor.getString(newcursor.getColumnIndex("size"));
            album.id = album_id;
            if (album_id==-7 && owner_id<0)//wall photos in the group rename
                album.title = getString(R.string.title_wall_photos_info);
            album.is_simple = false;
            // Case-insensitive substring match; for example, the filter "sea" keeps "Seaside".
            if (filterIsEmpty || album.title.toLowerCase().contains(lowCaseFilter))
                albums.add(album);
        }
        newcursor.close();
        Helper.reportDbReadDuration(start, "af_fetchAlbums", null);

        AlbumListAdapter adapter = (AlbumListAdapter) lv_album_list.getAdapter();
        adapter.displayNewData(albums);
    }
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The result is forwarded only in select_mode; the other request codes fall through to the
        // checks below.
        if (requestCode==1)
            if (resultCode==Activity.RESULT_OK && select_mode) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        if (requestCode==2)
        {
            getActivity().finish();
        }
    }
    /**
     * Deletes and then recreates all of the owner's album rows on whichever thread delivers ready,
     * then posts requery to the UI thread; on error it only hides the progress bar.
     */
    public final Callback callback = new Callback(getActivity()) {
        public void ready(final Object data) {
            ArrayList<com.zaltatro.app.api.Album> albums = (ArrayList<com.zaltatro.app.api.Album>)data;
            long start = System.nanoTime();
            KApplication.db.deleteUserAlbums(owner_id);
            KApplication.db.createAlbums(albums);
            Helper.reportDbWriteDuration(start, "alf_recreateAlbums");

            showProgressBar(false);
            requeryOnUiThread();
        }
        public void error(Throwable ex)
        {
            super.error(ex);
            showProgressBar(false);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The listeners are attached and the views assigned before displayData, because its
        // requery reads filterText and the grid's adapter.
        View view = inflater.inflate(R.layout.albums_list, container, false);
        this.lv_album_list = (GridView) view.findViewById(R.id.lv_album_list);
        this.lv_album_list.setOnItemClickListener(album_click_listener);
        this.lv_album_list.setOnItemLongClickListener(album_long_click_listener);

        this.filterText = (EditText) view.findViewById(R.id.filter_box);
        filterText.addTextChangedListener(filterTextWatcher);

        btn_clear = (ImageButton) view.findViewById(R.id.clear);
        btn_clear.setOnClickListener(arg -> filterText.setText(""));
        displayData();
        return view;
    }

    public void onRefreshButton() {
        refreshOnThread();
    }
    /**
     * The progress bar shown here is hidden by callback on both success and error.
     */
    public final void refreshOnThread()
    {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.getAlbums(owner_id, null, 1, 1, null, callback, getActivity());
            }
        }.start();
    }


}
