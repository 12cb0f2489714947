/*
 * Hosts an AlbumsFragment and copies the owner id and two selection flags from the launching
 * intent into the fragment's arguments. It relays menu filling, item selection and the refresh
 * button to that fragment. The activity finishes at once when there is no session. On recreation
 * the fragment is found again by its tag, so a second one is not added.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

public class AlbumsActivity2 extends BaseActivity
{
	public AlbumsFragment fragment;
	
	@Override
	public boolean fillMenuItems(Menu menu)
	{
		if (fragment != null)
			fragment.fillMenuItems(menu);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Finishing before setContentView leaves fragment null, so the menu and refresh forwarders
		// do nothing.
		if (KApplication.session == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.albums_activity);
		setHeaderTitle(R.string.title_photo_albums);
		setupMenuButton();
		setupRefreshButton();
		
		long owner_id;
		// Defaults to 0 when the intent has no owner id.
		owner_id = getIntent().getLongExtra(
				"com.zaltatro.app.owner_id", 0);

		boolean select_mode, select_for_move;

		select_mode = getIntent().getBooleanExtra(
				"com.zaltatro.app.select_mode", false);
		select_for_move = getIntent().getBooleanExtra(
				"com.zaltatro.app.select_for_move", false);
		
		
		
		
		

		// After recreation the restored fragment keeps its original arguments, and the intent
		// extras are not applied again.
		fragment = (AlbumsFragment) getSupportFragmentManager().findFragmentByTag("albums_frag_tag");
		
		if (fragment == null)
		{

			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();

			// Create Fragment
			fragment = new AlbumsFragment();

			Bundle data = new Bundle();

			data.putLong("com.zaltatro.app.owner_id", owner_id);
			
			data.putBoolean("com.zaltatro.app.select_mode", select_mode);
			data.putBoolean("com.zaltatro.app.select_for_move", select_for_move);

			fragment.setArguments(data);

			transaction.add(R.id.container, fragment, "albums_frag_tag"); // add the first fragment.
			// Allows the commit even if the state has already been saved, at the risk of losing
			// this transaction on restore.
			transaction.commitAllowingStateLoss();
			
		
			
			
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (fragment != null)
			fragment.onOptionsItemSelected(item);

		return super.onOptionsItemSelected(item);

	}
	
	@Override
	public void onRefreshButton() 
	{
		if (fragment != null)
			fragment.onRefreshButton();
		
	}

	
	
	
	
	

	
	
}
