/*
 * Hosts one VideoFragment and forwards the header buttons and the options menu to it. onCreate
 * reads the user, album and selection extras from the intent and hands them to a new fragment as
 * arguments. When the activity is recreated, it reuses the fragment found under the same tag
 * instead. Every forwarding method checks the fragment field for null first.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

public class VideoActivity2 extends BaseActivity {

    public VideoFragment fragment;

	@Override
    public boolean fillMenuItems(Menu menu) {
	    if(fragment != null)
            fragment.fillMenuItems(menu);
        return true;
    }

	@Override
	public void onAlbumsButton() {
		if(fragment != null)
			fragment.onAlbums();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity);
		setHeaderTitle(R.string.title_videos_info);
		setupMenuButton();
		setupRefreshButton();
		setupSearchButton();

        // -2 marks an intent with no album extra, and only then is the albums button shown, so a
        // screen opened on one album has no albums button.
        long album_id = this.getIntent().getLongExtra("album_id", -2L);
        if(album_id == -2L)
		    setupAlbumsButton();

		long user_id = this.getIntent().getLongExtra("com.zaltatro.app.user_id", 0L);
		boolean select_video = this.getIntent().getBooleanExtra("com.zaltatro.app.select_video", false);

        // Looking the tag up first means a recreated activity reuses the restored fragment and its
        // saved arguments instead of adding a second one to the container.
        if((fragment = (VideoFragment) getSupportFragmentManager().findFragmentByTag("video_frag_tag")) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment = new VideoFragment();
            Bundle args = new Bundle();
            args.putLong("com.zaltatro.app.user_id", user_id);
            args.putLong("album_id", album_id);
            args.putBoolean("com.zaltatro.app.select_video", select_video);
            fragment.setArguments(args);
            ft.add(R.id.container, fragment, "video_frag_tag");
            ft.commitAllowingStateLoss();
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The fragment's return value is ignored, and super still decides the result.
        if(fragment != null)
            fragment.onOptionsItemSelected(item);

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onRefreshButton() {
		if(fragment != null)
			fragment.refreshOnUiThread();
	}

    @Override
    public void onSearchButton() {
        if(fragment != null)
            fragment.onVideoSearch();
    }
}
