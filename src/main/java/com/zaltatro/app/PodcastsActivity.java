/*
 * Shows a filterable list of podcast episodes for the owner passed in the intent, loading them
 * page by page. onCreate wires up the list and the filter box and calls refresh, whose callback
 * replaces podcasts with the first page. Scrolling near the bottom calls loadMore, whose callback
 * appends the next page at an offset equal to the current unfiltered count. The state field gates
 * this: scrolling requests a page only while it is 0, and a page shorter than page_size sets it to
 * 3 so paging stops. Display always goes through filter, so the adapter receives podcasts narrowed
 * by the current filter text.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zaltatro.app.api.Audio;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class PodcastsActivity extends BaseActivity {
    public long owner_id;
    public EditText filterText;
    public ImageButton btn_clear;
    public AudioListAdapter adapter;
    public ArrayList podcasts;
    public MiniPlayer player;
    public final int page_size = 50;
    public int state = -1; // 0 - ready, 1 - loading, 2 - error, 3 - end of list, -1 - initial state
    public Audio podcast;
    /**
     * First-page result replaces the whole list, so a refresh discards pages loaded earlier. A
     * page of 50 leaves state 0 so scrolling can fetch more; a page of 30 sets state 3 and no
     * further page is requested.
     */
    public final Callback callback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            // State 2 stops scroll-triggered loading until a later first-page result resets it.
            state = 2;
        }

        @Override
        public void ready(Object data) {
            podcasts = (ArrayList) data;
            showProgressBar(false);
            state = podcasts.size() < page_size ? 3 : 0;
            displayDataInUiThread();
        }
    };
    public final TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke re-filters the full list, and the clear button is visible only while
            // the box holds text.
            if(s != null){
                displayData();
                if(btn_clear != null) {
                    btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Triggers once the visible rows reach the second-to-last item: with first 40, visible
            // 9 and total 50, 49 >= 49 starts a load.
            if(firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
                if(state == 0) {
                    Log.i("Kate.PodcastsActivity", "Loading more");
                    // State becomes 1 before the request starts, so further scroll events during
                    // the load fail the state check and do not queue duplicate requests.
                    state = 1;
                    loadMore();
                    showProgressBar(true);
                }
            }
        }
    };
    public AudioClickHelper audioHelper = new AudioClickHelper(this, null);
    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row is read from the adapter rather than from podcasts because the shown rows
            // may be filtered, so a position need not match the full list.
            Audio audio = (Audio) adapter.audios.get(position);
            // Kept in podcast so onActivityResult can pass it to sendToWall later.
            podcast = audio;
            KApplication.db.createAudio(podcast);
            audioHelper.createPodcastMenu(audio, filter(podcasts), PlaybackService.source, null, null, null);
        }
    };
    public final Callback load_more_callback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            state = 2;
            showProgressBar(false);
        }

        @Override
        public void ready(Object data) {
            // Results that arrive after the activity has begun finishing are dropped.
            if(PodcastsActivity.this != null && !PodcastsActivity.this.isFinishing()){
                ArrayList list = (ArrayList) data;
                showProgressBar(false);
                state = list.size() < page_size ? 3 : 0;
                // An empty page only updates state; nothing is appended or redrawn.
                if(!list.isEmpty()){
                    podcasts.addAll(list);
                    displayDataInUiThread();
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 12 returns a group id, which is negated before sendToWall, so group 5 becomes
        // owner -5.
        if(resultCode == RESULT_OK && requestCode == 12){
            long group_id = data.getLongExtra("group_id", 0L);
            audioHelper.sendToWall(podcast, -1L * group_id);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcasts_activity);
        setHeaderTitle(R.string.podcasts);
        setupRefreshButton();
        // Created before refresh so filter and loadMore have a list before the first page arrives.
        podcasts = new ArrayList();
        ListView lv = (ListView) findViewById(R.id.lv_audio_list);
        lv.setOnScrollListener(scrollListener);
        lv.setOnItemClickListener(onItemClickListener);
        filterText = (EditText) findViewById(R.id.filter_box);
        filterText.addTextChangedListener(filterTextWatcher);
        btn_clear = (ImageButton) findViewById(R.id.clear);
        btn_clear.setOnClickListener(v -> filterText.setText(""));
        player = (MiniPlayer) findViewById(R.id.mini_player);

        // Defaults to 0 when the extra is missing.
        owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
        adapter = new AudioListAdapter(this, 0);
        lv.setAdapter(adapter);
        refresh();
    }

    @Override
    public void onRefreshButton() {
        refresh();
    }

    private void displayData() {
        adapter.displayNewData(filter(podcasts));
    }

    private void displayDataInUiThread() {
        // No redraw is posted once the activity is finishing.
        if(this.isFinishing()){
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData();
            }
        });
    }

    private ArrayList filter(ArrayList data) {
        // Case-insensitive substring match on titles, so "te" keeps "Tech Talk" and drops "News".
        // An empty filter returns the same list object unfiltered.
        String filter = filterText.getText().toString().toLowerCase();
        if (!filter.isEmpty()) {
            ArrayList<Audio> filtered_list = new ArrayList<Audio>();
            for (Object o : data) {
                Audio audio = (Audio) o;
                if (audio.title.toLowerCase().contains(filter)) {
                    filtered_list.add(audio);
                }
            }
            return filtered_list;
        } else {
            return data;
        }
    }

    private void loadMore(){
        new Thread(){
            @Override
            public void run() {
                if(KApplication.session == null){
                    return;
                }
                // The offset counts the unfiltered list: after two full pages it is 100, whatever
                // the filter currently shows.
                long offset = podcasts.size();
                KApplication.session.getPodcasts(owner_id, page_size, offset, load_more_callback, PodcastsActivity.this);
            }
        }.start();
    }

    private void refresh() {
        // A refresh is skipped only while a next-page load is in flight. It does not change state
        // itself; its callback sets state when the result arrives.
        if(state == 1) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.getPodcasts(owner_id, page_size, 0, callback, PodcastsActivity.this);
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // Helper and mini player are released and nulled before the base teardown runs.
        audioHelper.destroy();
        audioHelper = null;
        if(player != null){
            player.destroy();
        }
        player = null;
        super.onDestroy();
    }

    /**
     * Nested subclass that only forwards its constructor; the audioHelper field is declared with
     * this type.
     */
    public static class AudioClickHelper extends com.zaltatro.app.AudioClickHelper {

        public AudioClickHelper(BaseActivity context, AudioClickHelperCallback callback) {
            super(context, callback);
        }
    }
}
