/*
 * Hosts a single FavesActivity fragment in R.id.container and forwards menu building, menu
 * selection and the refresh button to it. After recreation the fragment manager has already
 * restored the fragment, so it is found by its tag and reused instead of being added a second
 * time.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

public class FavesActivity2 extends BaseActivity {

	public FavesActivity fragment;

	@Override
	public boolean fillMenuItems(Menu menu) {

		if(fragment!=null) fragment.fillMenuItems(menu);

		return true;

	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faves_activity);

		setHeaderTitle(R.string.label_faves);

		setupMenuButton();

		setupRefreshButton();

		// The same tag is used when adding the fragment below, which is what lets this lookup find
		// it after recreation.
		fragment = (FavesActivity) getSupportFragmentManager().findFragmentByTag("THREAD_FRAGMENT_TAG");

		if (fragment == null) {
			FragmentTransaction fm = getSupportFragmentManager()
					.beginTransaction();


			fragment = new FavesActivity();
			fm.add(R.id.container, fragment, "THREAD_FRAGMENT_TAG");
			// Unlike commit, this does not throw if the activity state was already saved, but the
			// add may then be lost.
			fm.commitAllowingStateLoss();

		}


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {

		// The base class is called whether or not the fragment handled the item.
		if (fragment != null)
			fragment.onOptionsItemSelected(mi);

		return super.onOptionsItemSelected(mi);
	}

	@Override
	public void onRefreshButton() {
		if (fragment != null)
			fragment.onRefreshButton();


	}
}
