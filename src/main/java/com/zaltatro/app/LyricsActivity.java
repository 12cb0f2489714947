/*
 * Shows the lyrics of one audio item chosen by audio_id and owner_id. If a cache file exists, its
 * text is loaded and shown from a background thread while a fresh copy is requested from the
 * session. Whichever arrives last stays on screen, and it is also what the copy item copies.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zaltatro.app.audio_cache.LyricsCache;
import com.zaltatro.app.session.Callback;

public class LyricsActivity extends BaseActivity {

    public long audio_id, owner_id;
    public String lyrics_text;
    /**
     * True when the cache lookup returns a non-empty path; it also turns off the default error
     * handling in callback.
     */
    public boolean has_cache;
    public TextView tv_lyrics_text;

    @Override
    public boolean fillMenuItems(Menu menu) {
        menu.add(0, 6, 1000, R.string.copy_text);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyrics_layout);
        setHeaderTitle(R.string.title_audio_text);
        setupMenuButton();
        tv_lyrics_text = (TextView) findViewById(R.id.tv_lyrics_text);
        audio_id = getIntent().getLongExtra("audio_id", 0);
        owner_id = getIntent().getLongExtra("owner_id", 0);
        has_cache = !TextUtils.isEmpty(LyricsCache.getCacheFileIfExists(audio_id));
        checkCache();
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return fillMenuItems(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Copies whatever lyrics_text holds at that moment, which may still be null if neither
        // source has delivered.
        if (id == 6) {
            Helper.copyText(lyrics_text, this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkCache(){
        if(!has_cache)
            return;
        new Thread(){
            @Override
            public void run() {
                lyrics_text = LyricsCache.getLyricsTextFromFile(audio_id);
                displayOnUiThread();
            }
        }.start();
    }

    private void refresh(){
        new Thread(){
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.getLyrics(audio_id, owner_id, callback, LyricsActivity.this);
            }
        }.start();
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it posts the text to the main thread,
     * because checkCache calls it from a background thread.
     */
    private void displayOnUiThread(){
        if(isFinishing())return;
        runOnUiThread(() -> tv_lyrics_text.setText(lyrics_text));
    }

    public final Callback callback = new Callback(this) {
        @Override
        public void ready(Object result) {
            String text = (String) result;
            lyrics_text = text;
            showProgressBar(false);
            displayOnUiThread();
        }

        // When cached text exists, the network error skips the default handler and only the
        // progress bar is hidden.
        @Override
        public void error(Throwable ex) {
            if(!has_cache)
                super.error(ex);
            showProgressBar(false);
        }
    };
}
