/*
 * Lists the video albums of a user, or of a group given as a negative owner id, with a text filter
 * and paging on scroll. refresh fetches the first page into loaded_albums, and scrolling near the
 * end calls loadMore, which appends further pages. The state field allows one load-more request at
 * a time and stops paging once a short page or an error arrives. Every display goes through
 * onFilterAlbums, which shows the whole list headed by the uploaded-videos entry when the filter
 * is empty. Owners and group admins or editors also get create, edit and delete actions, and a
 * successful create, edit or delete reloads the list.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zaltatro.app.api.AudioAlbum;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.VideoAlbumsHelper;

import java.util.ArrayList;

public class VideoAlbumsActivity extends BaseActivity {

    public ListView lv_audio_list;

    public AudioAlbumsAdapter adapter;
    public EditText filterText;
    public ImageButton btn_clear;
    // 0 - start state
    // 1 - loading
    // 2 - error state
    // 3 - all albums loaded
    public int state = -1;
    public long owner_id;
    /**
     * Page size, and also a threshold: a first page of more than half of it (over 25 albums)
     * enables paging.
     */
    public final int count = 50;
    public ArrayList<AudioAlbum> loaded_albums = new ArrayList<AudioAlbum>();
    public boolean can_edit = false;
    public boolean select_video = false;
    // The list a pending load-more page belongs to; a refresh sets it to null.
    private volatile ArrayList<AudioAlbum> loadmore_albums = null;

    /**
     * Handles the first page from refresh. The list is replaced wholesale, then filtered and
     * displayed on the UI thread. A first page of 30 sets state 0, so scrolling may fetch more,
     * while a first page of 20 sets state 3 and no further page is requested.
     */
    public final Callback callback = new Callback(this) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            loaded_albums = (ArrayList<AudioAlbum>) result;

            showProgressBar(false);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // filterText is nulled in onDestroy, so a result arriving after destruction
                    // changes nothing on screen.
                    if (filterText == null)
                        return;

                    onFilterAlbums(filterText.getText().toString());

                    if (loaded_albums.size() > (count / 2))
                        state = 0;
                    else
                        state = 3;
                }
            });
        }
    };

    public final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The album is read from the row view's tag, not from the list position.
            AudioAlbum entry = (AudioAlbum) view.getTag();

            long album_id = entry.album_id;

            Helper.openVideoAlbum(album_id, owner_id, select_video, VideoAlbumsActivity.this);
        }
    };

    public final AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            AudioAlbum entry = (AudioAlbum) view.getTag();

            if (entry == null)
                return false;

            final long album_id = entry.album_id;
            // reserved album ids cannot be edited or deleted
            if (album_id == -2L || album_id == -1L)
                return false;
            final String album_title = entry.title;

            // The action is chosen by these codes, not by dialog position, so the switch stays
            // correct if the items are reordered.
            final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
            menuItems.add(new MenuItemDetails(R.string.label_edit, 0));
            menuItems.add(new MenuItemDetails(R.string.delete, 1));

            AlertDialog dialog = new AlertDialog.Builder(VideoAlbumsActivity.this)
                    .setItems(MenuItemDetails.toArray(menuItems),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    int code = menuItems.get(which).code;
                                    switch (code) {
                                        case 0:
                                            showVideoAlbumActivity(album_id, album_title);
                                            break;

                                        case 1:
                                            deleteVideoAlbum(album_id);
                                            break;
                                    }
                                }
                            }).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            return true;
        }

    };

    /**
     * Deletes on a new thread. A group list passes the positive group id, and a user's list passes
     * null. delete_callback reloads the list on success.
     */
    public final void deleteVideoAlbum(final long album_id) {
        new Thread() {

            @Override
            public void run() {
                showProgressBar(true);
                Long group_id = null;
                if (owner_id < 0)
                    group_id = owner_id * -1L;
                KApplication.session.deleteVideoAlbum(album_id, group_id, delete_callback, VideoAlbumsActivity.this);
                showProgressBar(false);
            }

        }.start();
    }

    /**
     * Reloads only when the API returns 1; other results leave the list as it is.
     */
    public final Callback delete_callback = new Callback(this) {

        @Override
        public void ready(Object result) {
            Integer res = (Integer) result;
            if (res != null && res == 1)
                refresh();
        }
    };

    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Passes the index just past the last visible row, then the total row count.
            checkIfLoadMoreRequired(firstVisibleItem + visibleItemCount, totalItemCount);
        }
    };

    /**
     * Handles a further page. An error sets state 2, after which scrolling requests nothing more.
     * A page is appended only if loaded_albums is still the list it was requested for. Then a page
     * smaller than count, e.g. 12 of 50, sets state 3, and a full page sets state 0.
     */
    public final Callback loadmore_callback = new Callback(this) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            state = 2;
        }

        @Override
        public void ready(Object result) {
            final ArrayList<AudioAlbum> albums = (ArrayList<AudioAlbum>) result;

            showProgressBar(false);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A page requested before a refresh does not belong to the current list.
                    if (loadmore_albums != loaded_albums)
                        return;
                    loaded_albums.addAll(albums);

                    if (filterText == null)
                        return;

                    onFilterAlbums(filterText.getText().toString());

                    if (albums.isEmpty() || albums.size() < count)
                        state = 3;
                    else
                        state = 0;
                }
            });
        }
    };

    public final TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // onFilterAlbums lowercases both sides itself; this lowercasing only shapes the
            // argument.
            String filter_text = s.toString().toLowerCase();
            onFilterAlbums(filter_text);

            if (btn_clear != null)
                btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }

    };

    /**
     * An empty filter shows the complete list with the uploaded entry first. Otherwise it does a
     * case-insensitive substring match over loaded_albums alone, so the uploaded entry never
     * appears among the matches. For example, "vac" matches "Vacation".
     */
    private void onFilterAlbums(String text) {
        if (adapter == null || loaded_albums == null || text == null)
            return;

        if (text.isEmpty()) {
            adapter.displayData(makeCompleteAlbumList(loaded_albums));
            return;
        }

        ArrayList<AudioAlbum> filteredValues = new ArrayList<AudioAlbum>();

        for (AudioAlbum value : loaded_albums) {
            if (value.title.toLowerCase().contains(text.toLowerCase()))
                filteredValues.add(value);

        }

        adapter.displayData(filteredValues);
    }

    /**
     * Fires only in state 0, when the first argument is at least the second minus two. With 52
     * rows, showing rows up to index 49 gives 50 >= 50 and starts a load.
     */
    private void checkIfLoadMoreRequired(int totalItemCount, int visibleCount) {
        if (totalItemCount >= visibleCount - 2)
            if (state == 0)
                loadMore();
    }

    /**
     * State 1 stops further scroll events from starting another request. loadmore_albums records
     * which list the page will be appended to.
     */
    private void loadMore() {
        state = 1;
        loadmore_albums = loaded_albums;
        showProgressBar(true);
        new Thread() {

            @Override
            public void run() {
                // The offset is the number of albums loaded so far, so after 50 albums the next
                // request starts at 50.
                int offset = loaded_albums.size();

                KApplication.session.getVideoAlbums(owner_id, offset, count, false, loadmore_callback, VideoAlbumsActivity.this);
            }

        }.start();
    }

    /**
     * Shows only the uploaded-videos entry until the first page arrives; any failure is reported
     * and shown as a toast.
     */
    private void displayInitialData() {
        try {
            adapter = new AudioAlbumsAdapter(this);
            lv_audio_list.setAdapter(adapter);

            ArrayList<AudioAlbum> new_scheme = makeCompleteAlbumList(null);
            adapter.displayData(new_scheme);
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Clears the list in place and drops loadmore_albums, so a page requested earlier fails the
     * identity check and is discarded. State 1 blocks scroll paging until the first page arrives,
     * and the null offset asks for the list from its start.
     */
    private void refresh() {
        loaded_albums.clear();
        loadmore_albums = null;
        state = 1;

        new Thread() {

            @Override
            public void run() {
                showProgressBar(true);

                KApplication.session.getVideoAlbums(owner_id, null, count, false, callback, VideoAlbumsActivity.this);

            }

        }.start();
    }

    /**
     * Returns a new list each time, holding the uploaded-videos album from VideoAlbumsHelper
     * followed by the given albums, if any.
     */
    private ArrayList<AudioAlbum> makeCompleteAlbumList(ArrayList<AudioAlbum> audioAlbums) {
        ArrayList<AudioAlbum> scheme = new ArrayList<AudioAlbum>();

        AudioAlbum uploadedAlbum = VideoAlbumsHelper.getUploadedAlbum(this);

        scheme.add(uploadedAlbum);

        if (audioAlbums != null) {
            scheme.addAll(audioAlbums);
        }

        return scheme;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 10 is the create or edit form started by showVideoAlbumActivity. A successful
        // request 11 is passed on with its data to this activity's caller, and this screen closes.
        if (resultCode == RESULT_OK && 10 == requestCode) {
            refresh();
        }
        if (resultCode == RESULT_OK && requestCode == 11) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        if (can_edit)
            menu.add(0, 1, 500, R.string.label_create_album);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_album_list);
        setHeaderTitle(R.string.albums);

        owner_id = this.getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
        select_video = this.getIntent().getBooleanExtra("select_video", false);

        lv_audio_list = (ListView) this.findViewById(R.id.lv_audio_list);

        lv_audio_list.setOnItemClickListener(listener);
        lv_audio_list.setOnScrollListener(scrollListener);

        filterText = (EditText) findViewById(R.id.filter_box);
        filterText.addTextChangedListener(filterTextWatcher);

        btn_clear = (ImageButton) findViewById(R.id.clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                filterText.setText("");
            }

        });

        // Long.parseLong throws NumberFormatException if getMid is not numeric. For a group,
        // editing needs an admin or editor record in the local database; for a user, the owner
        // must be the signed-in user.
        long user_id = Long.parseLong(KApplication.session.getMid());
        if (owner_id < 0) {
            long group_id = owner_id * -1;
            can_edit = KApplication.db.isAdminOrEditorInGroup(user_id, group_id);
        } else {
            if (owner_id == user_id)
                can_edit = true;
        }

        // Only editors get the create menu and the long-press edit and delete menu.
        if (can_edit) {
            setupMenuButton();
            lv_audio_list.setOnItemLongClickListener(longClickListener);
        }

        // The initial display comes before refresh, so the uploaded entry is shown while the first
        // page loads.
        displayInitialData();
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return fillMenuItems(menu);
    }

    @Override
    public void onDestroy() {
        // Pending callbacks test filterText and adapter, so nulling them makes late results skip
        // screen updates.
        lv_audio_list = null;
        filterText = null;
        btn_clear = null;
        adapter = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                break;

            // Item id 1 is the create entry added in fillMenuItems. Passing no extras opens the
            // form in create mode.
            case 1:
                showVideoAlbumActivity(null, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void showVideoAlbumActivity(Long id, String album_title) {
        Intent intent = new Intent(this, VideoAlbumActivity.class);
        if (id != null) {
            intent.putExtra("com.zaltatro.app.album_id", id);
            intent.putExtra("com.zaltatro.app.album_title", album_title);
            intent.putExtra("com.zaltatro.app.is_edit", true);
        }

        // Only a group owner is passed, as the negative id that the form turns into a positive
        // group id.
        if (owner_id < 0)
            intent.putExtra("com.zaltatro.app.owner_id", owner_id);

        this.startActivityForResult(intent, 10);
    }

}
