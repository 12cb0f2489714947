/*
 * Hosts a group's market items list, closing at once without a session and otherwise passing the
 * group id, album id and services flag from the intent to the list fragment.
 */
package com.zaltatro.app;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

public class MarketItemsActivity extends BaseActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (KApplication.session==null){
			finish();
			return;
		}
		
		setContentView(R.layout.market_albums_activity);
		setHeaderTitle(R.string.goods);
		
		long group_id = getIntent().getLongExtra("group_id", 0);
		long album_id = getIntent().getLongExtra("album_id", 0);
		boolean is_services = getIntent().getBooleanExtra("is_services", false);
		
		// After a restore the fragment manager has already re-added the fragment, so adding
		// another would stack a duplicate.
		if (savedInstanceState != null && getSupportFragmentManager().findFragmentById(R.id.container) != null)
			return;
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		MarketItemsFragment fragment = new MarketItemsFragment();
		Bundle b = new Bundle();
		b.putLong("group_id", group_id);
		b.putLong("album_id", album_id);
		b.putBoolean("is_services", is_services);
		fragment.setArguments(b);
		t.add(R.id.container, fragment);
		
		t.commitAllowingStateLoss();
	}
	
	
	
}
