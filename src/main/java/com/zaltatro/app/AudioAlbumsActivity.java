/*
 * Shows one owner's audio albums with paging, a text filter, and edit, delete and move actions.
 * onCreate starts a network fetch of the first page through refresh, then displayInitialData shows
 * albums cached in the database until that fetch answers. Fetch callbacks update the database and
 * the in-memory loaded_albums, then reapply the current filter to the adapter. The scroll listener
 * calls loadMore near the end of the list, guarded by the state field so only one page is
 * requested at a time. Tapping an album either opens its playlist or, in move mode, moves the
 * passed audio ids into it.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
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

import java.util.ArrayList;

public class AudioAlbumsActivity extends BaseActivity {

    /**
     * Page size and paging state live in count and state; loaded_albums is the unfiltered list
     * that every filter pass starts from.
     */
    public ListView             lv_audio_list;
    public AudioAlbumsAdapter   adapter;
    public Long                 owner_id;
    public int                  state = -1; // 0 more, 1 loading, 2 error, 3 full
    public ArrayList            audio_ids;

    /**
     * Page size sent to the session; the callbacks treat a page of more than count / 2 = 25 albums
     * as a sign more may follow.
     */
    public final int count = 50;

    public ArrayList loaded_albums = new ArrayList();

    public EditText filterText;
    public ImageButton btn_clear;

    public boolean select_audio = false;
    public boolean is_move      = false;

    public AudioAlbumsActivity() {
    }

    /**
     * Handles the first page. It replaces this owner's cached rows with the fetched list and then
     * swaps loaded_albums on the UI thread. For example, 30 albums set state 0 so scrolling can
     * load more, while 20 set state 3.
     */
    public final Callback callback = new Callback(this) {

        @Override
        public void error(Throwable e) {

            super.error(e);
            showProgressBar(false);
            // State 2 stops scroll-driven loading; only refresh, which sets state 1, starts a new
            // fetch.
            state = 2;
        }

        @Override
        public void ready(Object data) {
            final ArrayList albums = (ArrayList) data;

            KApplication.db.deleteAudioAlbums(owner_id);
            KApplication.db.createAudioAlbums(albums);

            showProgressBar(false);

            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {

                                  loaded_albums = albums;

                                  // After onDestroy the views are null, so the update stops here
                                  // and state stays 1, which keeps loadMore from firing.
                                  if (filterText == null) {
                                      return;
                                  }

                                  onFilterAlbums(filterText.getText().toString());

                                  if (loaded_albums.size() > count / 2) {
                                      state = 0; // have more
                                      return;
                                  }
                                  state = 3; // full
                              }
                          }
            );
        }
    };

    public final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            // The adapter tags each row with its AudioAlbum in getView, so the tag is the album
            // shown on that row, filtered or not.
            AudioAlbum album = (AudioAlbum) view.getTag();

            if (!is_move) {

                Helper.openAudioPlaylist(album.album_id, owner_id, album.access_key, AudioAlbumsActivity.this, select_audio);
                return;
            }

            // Move mode sends the audio ids from the launching intent to the tapped album; the
            // synthetic entries are not listed in this mode.
            moveToAlbum(audio_ids, owner_id, album.album_id);
        }
    };

    public final AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView parent, View v, int static_position, long id) {

            final AudioAlbum album = (AudioAlbum) v.getTag();
            // Returning false leaves the long press unconsumed when the row carries no album.
            if (album == null) {
                return false;
            }

            final long album_id = album.album_id;

            final String album_title = album.title;

            // Actions are picked by code, not by position, so items can be reordered without
            // changing the switch.
            final ArrayList<MenuItemDetails> list = new ArrayList<>();
            list.add(new MenuItemDetails(R.string.label_edit, 0));
            list.add(new MenuItemDetails(R.string.delete, 1));

            Dialog dialog = new AlertDialog.Builder(AudioAlbumsActivity.this).setItems(
                    MenuItemDetails.toArray(list),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item_index) {
                            final MenuItemDetails item = list.get(item_index);
                            switch (item.code) {
                                case 0: // edit
                                    showAudioAlbumActivity(album_id, album_title);
                                    break;
                                // Deletion asks for a second confirmation before any request is
                                // sent.
                                case 1:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioAlbumsActivity.this);
                                    builder.setTitle(R.string.please_confirm)
                                            .setMessage(R.string.delete)
                                            .setPositiveButton(R.string.yes, (dialog1, which) -> {
                                                deleteAudioAlbum(album_id);
                                            })
                                            .setNegativeButton(R.string.no, null)
                                            .create()
                                            .show();
                                    break;
                            }
                        }
                    }
            ).create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            return true;
        }
    };


    /**
     * Reloads from the first page when the reply is 1; other replies and errors leave the list
     * unchanged.
     */
    public final Callback delete_callback = new Callback(this) {

        @Override
        public void ready(Object data) {
            Integer result = (Integer) data;
            if (result != null && result == 1) {
                refresh();
            }
        }

    };

    public final void deleteAudioAlbum(final long album_id) {
        new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.deleteAudioAlbum(album_id, owner_id, delete_callback, AudioAlbumsActivity.this);
                // Progress is hidden as soon as the session call returns, not when delete_callback
                // runs.
                showProgressBar(false);
            }
        }.start();
    }

    private void refresh() {
        // Clearing first means a filter pass before the reply shows only the synthetic entries.
        loaded_albums.clear();

        // State 1 stops the scroll listener from starting loadMore while the first page is in
        // flight; a null offset asks for the start.
        state = 1;
        new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.getAudioAlbums(owner_id, null, count, callback, AudioAlbumsActivity.this);
            }
        }.start();
    }

    private void loadMore() {
        state = 1;
        showProgressBar(true);
        new Thread() {

            @Override
            public void run() {

                // The offset is the number of albums already held, so after one full page of 50
                // the next request starts at 50.
                final int offset = loaded_albums.size();
                KApplication.session.getAudioAlbums(owner_id, offset, count, loadmore_callback, AudioAlbumsActivity.this);
            }
        }.start();
    }

    public final AbsListView.OnScrollListener scrollListener =
            new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    checkIfLoadMoreRequired(firstVisibleItem + visibleItemCount, totalItemCount);
                }
            };

    /**
     * The count parameter is the list's item total, not the page size. With 50 albums plus 2
     * synthetic rows the total is 52, so a load starts once first plus visible items reach 50, and
     * only while state is 0.
     */
    public final void checkIfLoadMoreRequired(int last_item, int count) {
        if (last_item < count - 2 || state != 0) {
            return;
        }
        loadMore();
    }

    /**
     * Handles later pages: rows are added to the cache without deleting, and the page is appended
     * to loaded_albums.
     */
    public final Callback loadmore_callback = new Callback(this) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            state = 2;
        }

        @Override
        public void ready(Object data) {
            final ArrayList albums = (ArrayList) data;

            KApplication.db.createAudioAlbums(albums);

            showProgressBar(false);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loaded_albums.addAll(albums);

                    if (filterText == null) {
                        return;
                    }

                    onFilterAlbums(filterText.getText().toString());

                    // A page under 25 albums, including an empty one, marks the list as full; for
                    // example 10 returned albums set state 3.
                    if (albums.isEmpty() || albums.size() < count / 2) {
                        state = 3; // full
                        return;
                    }
                    state = 0; // have more
                }
            });
        }
    };

    @Override
    public boolean fillMenuItems(Menu menu) {
        // Item id 1 is matched in onOptionsItemSelected; 500 is its order in the menu.
        menu.add(0, 1, 500, R.string.title_new_audio_album);
        return true;
    }

    /**
     * Fills the list from the database right away so something shows before the network reply;
     * loaded_albums is set to the cached list so filtering works at once. Any failure is reported
     * and shown as a toast instead of crashing onCreate.
     */
    public final void displayInitialData() {

        try {

            adapter = new AudioAlbumsAdapter(this);
            adapter.show_ava = true;

            lv_audio_list.setAdapter(adapter);

            final long st = System.nanoTime();

            ArrayList<AudioAlbum> stored_albums = KApplication.db.fetchAudioAlbums(owner_id);
            loaded_albums = stored_albums;

            Helper.reportDbReadDuration(st, "aaa_fetchAudioAlbums", null);

            ArrayList completeAlbums = makeCompleteAlbumList(stored_albums);

            adapter.displayData(completeAlbums);

        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    public final TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Lowercases the query; the clear button shows only while there is text.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onFilterAlbums(s.toString().toLowerCase());

            if (btn_clear != null) {
                btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    };


    /**
     * An empty query shows the full list with the synthetic entries. Any other query keeps albums
     * whose lowercased title contains the lowercased query, so "rock" matches "Classic Rock", and
     * the synthetic entries are left out. It returns early while the adapter or list is null,
     * which covers callbacks arriving after onDestroy.
     */
    public final void onFilterAlbums(String text) {

        if (adapter == null || loaded_albums == null || text == null) {
            return;
        }

        if (text.isEmpty()) {

            adapter.displayData(makeCompleteAlbumList(loaded_albums));
            return;
        }


        ArrayList<AudioAlbum> filteredAlbums = new ArrayList<>();

        for (Object obj : loaded_albums) {
            AudioAlbum album = (AudioAlbum) obj;
            if (album.title.toLowerCase().contains(text.toLowerCase())) {
                filteredAlbums.add(album);
            }
        }

        adapter.displayData(filteredAlbums);
    }

    /**
     * For the signed-in user's own albums outside move mode, puts two synthetic entries with ids
     * -2 and -3 for recommendations and popular before the real albums. The owner_id comparison
     * unboxes to a numeric compare; Long.parseLong throws if getMid is not numeric.
     */
    public final ArrayList makeCompleteAlbumList(ArrayList albums) {

        ArrayList completeAlbums = new ArrayList();

        final long my_id = Long.parseLong(KApplication.session.getMid());
        if (owner_id == my_id && !is_move) {

            AudioAlbum album = new AudioAlbum();

            album.album_id = -2;
            album.title = getString(R.string.recommendations);

            completeAlbums.add(album);

            album = new AudioAlbum();

            album.album_id = -3;
            album.title = getString(R.string.label_popuplar);

            completeAlbums.add(album);
        }

        if (albums != null) {
            completeAlbums.addAll(albums);
        }

        return completeAlbums;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {

        super.onActivityResult(requestCode, responseCode, data);

        // Request code 10 is the create or edit form, and a saved change reloads the list.
        if (responseCode == RESULT_OK && 10 == requestCode) {
            refresh();
        }
            
        // For request code 11, the returned intent is passed back to this activity's caller and
        // the activity closes.
        if (responseCode == RESULT_OK && 11 == requestCode) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * A null album_id opens the form in create mode; otherwise it gets the id, current title and
     * edit flag. The owner is always sent.
     */
    public final void showAudioAlbumActivity(final Long album_id, final String album_title) {
        final Intent intent = new Intent(this, AudioAlbumActivity.class);
        if (album_id != null) {
            intent.putExtra("com.zaltatro.app.album_id", album_id);
            intent.putExtra("com.zaltatro.app.album_title", album_title);
            intent.putExtra("com.zaltatro.app.is_edit", true);
        }
        intent.putExtra("com.zaltatro.app.owner_id", owner_id);
        startActivityForResult(intent, 10);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case 1: // new audio album

                showAudioAlbumActivity(null, null);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_album_list);
        setHeaderTitle(R.string.albums);
        setupMenuButton();

        owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
        // audio_ids and is_move are only used in move mode, where a tap moves audio instead of
        // opening a playlist.
        audio_ids = (ArrayList) getIntent().getSerializableExtra("audio_ids");
        is_move = getIntent().getBooleanExtra("com.zaltatro.app.is_move", false);
        select_audio = getIntent().getBooleanExtra("select_audio", false);

        lv_audio_list = (ListView) findViewById(R.id.lv_audio_list);
        lv_audio_list.setOnItemClickListener(listener);
        lv_audio_list.setOnItemLongClickListener(longClickListener);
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

        // refresh starts first; its reply is posted to the UI thread, so it runs after onCreate
        // has built the adapter in displayInitialData.
        refresh();

        displayInitialData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    /**
     * The parameters shadow the fields of the same name. On a reply it shows a done toast and
     * closes the activity; errors fall to the base Callback.
     */
    public void moveToAlbum(final ArrayList audio_ids, final Long owner_id, final Long id) {
        new Thread(() -> {
            Callback callback = new Callback(AudioAlbumsActivity.this) {

                @Override
                public void ready(Object data) {
                    AudioAlbumsActivity.this.displayToast(R.string.done);
                    AudioAlbumsActivity.this.finish();
                }
            };
            showProgressBar(true);
            KApplication.session.moveToAudioAlbum(audio_ids, id, owner_id, callback, AudioAlbumsActivity.this);
            showProgressBar(false);
        }).start();
    }

    @Override
    public void onDestroy() {
        // Nulling views and the adapter makes the pending callbacks' null checks stop any later UI
        // update.
        lv_audio_list = null;
        filterText = null;
        btn_clear = null;

        adapter = null;
        super.onDestroy();
    }
}
