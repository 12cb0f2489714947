/*
 * Hosts a single AudioFragment and passes the header buttons, refresh, search and albums, and the
 * options menu on to it. onCreate finishes at once when there is no session. Otherwise it copies
 * owner, playlist, selection mode, target audio and access key from the intent into the fragment's
 * arguments. The fragment is looked up by tag first, so a recreated activity reuses the restored
 * one instead of adding a second.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

public class AudioActivity2 extends BaseActivity {

    public AudioFragment fragment;

    @Override
    public void onRefreshButton() {
        if(fragment!=null)
            fragment.onRefreshButton();
    }

    @Override
    public void onSearchButton() {
        if(fragment!=null)
            fragment.onAudioSearch();
    }

    @Override
    public void onAlbumsButton() {
        if(fragment!=null)
            fragment.onAlbums();
    }

    @Override
    public boolean fillMenuItems(Menu menu){
        if(fragment!=null)
            fragment.fillMenuItems(menu);
        // Reports the menu as handled even when no fragment exists yet.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(KApplication.session==null){
            finish();
            return;
        }
        setContentView(R.layout.audio_activity);
        setHeaderTitle(R.string.title_audio_info);
        setupMenuButton();
        setupRefreshButton();
        setupSearchButton();
        setupPlayerButton();

        long owner_id=getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
        // -1 means no playlist was requested; together with an empty target_audio it decides
        // whether the albums button is shown.
        long u_playlist_id=getIntent().getLongExtra("playlist_id", -1);
        boolean select_audio=getIntent().getBooleanExtra("com.zaltatro.app.select_audio", false);
        String target_audio=getIntent().getStringExtra("target_audio");

        if(TextUtils.isEmpty(target_audio) && u_playlist_id==-1)
            setupAlbumsButton();

        fragment= (AudioFragment) getSupportFragmentManager().findFragmentByTag("audio_frag_tag");
        if(fragment==null){//if fragment is null we create it first time
            FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
            fragment=new AudioFragment();
            Bundle args=new Bundle();
            args.putLong("com.zaltatro.app.owner_id", owner_id);
            args.putBoolean("com.zaltatro.app.select_audio", select_audio);
            args.putString("target_audio",target_audio);
            args.putLong("playlist_id", u_playlist_id);
            args.putString("access_key",getIntent().getStringExtra("access_key"));
            fragment.setArguments(args);
            fragmentTransaction.add(R.id.container, fragment, "audio_frag_tag");
            // Commits even if the activity state was already saved, accepting that this
            // transaction may be lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Nulling the reference makes any later button or menu callback skip the fragment.
        fragment =null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(fragment!=null)
            fragment.onOptionsItemSelected(item);
        // The fragment sees the item first, but the result always comes from the base class.
        return super.onOptionsItemSelected(item);
    }
}
