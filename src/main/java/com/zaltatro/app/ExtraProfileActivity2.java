/*
 * Hosts an ExtraProfileFragment for a user whose id arrives as a string extra and is parsed to a
 * long. Menu selections and the refresh button are passed on to that fragment.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ExtraProfileActivity2 extends BaseActivity 
{
    public ExtraProfileFragment fragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.extra_profile_activity2);
		setHeaderTitle(R.string.label_additional_profile_info);
		setupRefreshButton();
		
		/* Instantiate fragment */
		
		long user_id = Long.parseLong(getIntent().getStringExtra("com.zaltatro.app.user_id"));		
		
		FragmentManager manager = getSupportFragmentManager();
		// After the activity is recreated, the fragment manager has already restored the fragment,
		// so that instance is reused and no second one is added.
		fragment = (ExtraProfileFragment) manager.findFragmentById(R.id.container);
		if (fragment != null)
			return;
		FragmentTransaction transaction = manager.beginTransaction();
        fragment = new ExtraProfileFragment();
        Bundle args = new Bundle();
        args.putLong("com.zaltatro.app.user_id", user_id);
        fragment.setArguments(args);
        transaction.add(R.id.container, fragment);
        // Commits even if the activity state was already saved, accepting that this add may be
        // lost on restore.
        transaction.commitAllowingStateLoss();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// The fragment's return value is ignored; the activity's own handling decides the result.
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
