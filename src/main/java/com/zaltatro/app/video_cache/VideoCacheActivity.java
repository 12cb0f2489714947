/*
 * Shows the cached and queued videos with their download states, with a search box to filter them,
 * per-item play, retry and remove actions, and a menu entry that clears everything. onCreate
 * builds the adapter, loads rows from the database through displayNewData and registers
 * serviceCallback with VideoCacheService; onDestroy unregisters it. Service events are moved onto
 * the UI thread: a list change reloads from the database, while progress events only redraw, at
 * most about once a second. videos holds the full unfiltered list, and filtering hands the adapter
 * a separate list built from it.
 */
package com.zaltatro.app.video_cache;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.MenuItemDetails;
import com.zaltatro.app.R;
import com.zaltatro.app.VideoListAdapter;
import com.zaltatro.app.VideoLogic;
import com.zaltatro.app.api.Video;

import java.util.ArrayList;

public class VideoCacheActivity extends BaseActivity {
    public VideoListAdapter adapter;
    public ArrayList<Video> videos = new ArrayList<>();
    public EditText filterText;
    public ImageButton btn_clear;

    /**
     * Item id 1 is the clear action handled in onOptionsItemSelected; it is added only when there
     * is something to clear.
     */
    @Override
    public boolean fillMenuItems(Menu menu) {
        if (!videos.isEmpty())
            menu.add(0, 1, 500, R.string.label_clear);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_cache);
        setHeaderTitle(R.string.title_video_cache);
        setupMenuButton();
        final ListView lv = findViewById(R.id.lv_video_list);
        filterText = findViewById(R.id.filter_box);
        // The watcher is attached before the adapter exists; onFilterVideos returns early while
        // adapter is null.
        filterText.addTextChangedListener(filterTextWatcher);
        btn_clear = findViewById(R.id.clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterText.setText("");
            }
        });
        adapter = new VideoListAdapter(this);
        adapter.displayDownloadStates = true;
        lv.setAdapter(adapter);
        displayNewData();
        lv.setOnItemClickListener(listener);
        // The service keeps only a weak reference, so registering does not keep this activity
        // alive; onDestroy removes it.
        VideoCacheService.addCallback(serviceCallback);
    }

    @Override
    public void onDestroy() {
        VideoCacheService.removeCallback(serviceCallback);
        super.onDestroy();
    }

    public final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long _id) {
            // The adapter's tag is an Object[] with the vid at index 0 and the owner id at index
            // 1; rows whose tag is missing or not five long are ignored.
            Object[] tag = (Object[]) v.getTag();
            // Only rows carrying a full video tag open the menu
            if (tag == null || tag.length != 5)
                return;
            long video_id = (long) tag[0];
            long owner_id = (long) tag[1];
            displayContextMenu(video_id, owner_id);
        }
    };

    // Shows the actions available for a cached video
    public final void displayContextMenu(final long video_id, final long owner_id) {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
        menuItems.add(new MenuItemDetails(R.string.play_video, 1));
        // Codes 1, 2 and 3 mean play, retry and remove; retry is offered only for status 3, which
        // the service writes when a download fails.
        int status = KApplication.db.getDownloadVideoStatus(video_id, owner_id);
        if (status == 3)
            menuItems.add(new MenuItemDetails(R.string.retry_cache, 2));
        menuItems.add(new MenuItemDetails(R.string.remove_from_cache, 3));
        Dialog dialog = new AlertDialog.Builder(this)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item's code, not its position, picks the action, since positions
                        // shift when retry is absent.
                        MenuItemDetails item = menuItems.get(which);
                        switch (item.code) {
                            case 1: {
                                VideoLogic.fetchAndPlay(video_id, owner_id, null, VideoCacheActivity.this);
                                break;
                            }
                            case 2: {
                                VideoCache.retry(video_id, owner_id);
                                break;
                            }
                            case 3: {
                                // Removes the database row and the file first, then drops the row
                                // from the shown list without reloading from the database.
                                VideoCache.remove(video_id, owner_id);
                                removeFromLocalListAndNotify(video_id, owner_id);
                                break;
                            }
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public final void removeFromLocalListAndNotify(long video_id, long owner_id) {
        // Only the first match is removed; the break is required because the for-each would throw
        // ConcurrentModificationException if it went on after the list changed.
        for (Video v : videos)
            if (v.vid == video_id && v.owner_id == owner_id) {
                videos.remove(v);
                break;
            }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Time of the last progress redraw in milliseconds; it is read and written only on the UI
     * thread.
     */
    public long last_notify = 0;

    public final VideoCacheService.Callback serviceCallback = new VideoCacheService.Callback() {
        @Override
        public void onListChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayNewData();
                }
            });
        }

        @Override
        public void onProgressChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long ts = System.currentTimeMillis();
                    // Starting at 0, the first event always redraws; after a redraw at time T,
                    // events at T+400 and T+1200 redraw only at T+1200.
                    if (ts - last_notify > 1000) {
                        adapter.notifyDataSetChanged();
                        last_notify = ts;
                    }
                }
            });
        }
    };

    public final void displayNewData() {
        // States are set before the rows so new rows are drawn with current states. This shows the
        // full list without applying the current filter text.
        adapter.downloadStates = KApplication.db.getDownloadVideoStates();
        videos = KApplication.db.getVideoDownloads();
        adapter.displayNewData(videos);
    }
    /**
     * The watcher passes search already lowercased, and titles and descriptions are lowercased
     * here, so "cat" matches the title "My Cat". An empty search restores the full list.
     */
    public final void onFilterVideos(String search) {
        if (adapter == null || videos == null || search == null)
            return;
        if (search.isEmpty()) {
            adapter.displayNewData(videos);
            return;
        }
        ArrayList<Video> list = new ArrayList<>();
        synchronized (videos) {
            for (Video v : videos)
                if (v.title != null && v.title.toLowerCase().contains(search)
                        || v.description != null && v.description.toLowerCase().contains(search))
                    list.add(v);
        }
        adapter.displayNewData(list);
    }

    public final TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Lowercased here to match the lowercase comparison in onFilterVideos; the clear
            // button shows only while the box has text.
            onFilterVideos(s.toString().toLowerCase());
            if (btn_clear != null)
                btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                confirmClearCache();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final void confirmClearCache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.label_clear)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearCache();
                    }
                })
                .setTitle(R.string.please_confirm)
                .setNegativeButton(R.string.no, null);
        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    public final void clearCache() {
        // The shown list is emptied and redrawn at once, while database rows and files are removed
        // on a background thread.
        videos.clear();
        adapter.notifyDataSetChanged();
        VideoCache.clearInThread();
    }
}
