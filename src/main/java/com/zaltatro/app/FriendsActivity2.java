/*
 * Hosts the friends fragment for the user id passed in the intent, and finishes at once when no
 * session exists. The fragment is looked up by tag before one is created, so recreation reuses the
 * restored fragment instead of adding a second. Menu, options and refresh calls are forwarded to
 * it, and the search button opens SearchActivity in user-search mode.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.zaltatro.app.theme.ThemeColorsHelper;

import fr.nicolaspomepuy.discreetapprate.AppRate;
import fr.nicolaspomepuy.discreetapprate.AppRateTheme;

public class FriendsActivity2 extends BaseActivity
{
	public FriendsActivity fragment;
	
	public @Override void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(KApplication.session == null)
		{
			finish();
			return;
		}
		
		setContentView(R.layout.friends_activity);
		
		setHeaderTitle(R.string.label_menu_friends);
		setupMenuButton();
		setupRefreshButton();
		setupSearchButton();
		
		// May be null; the fragment then shows the session user's friends.
		String uid = getIntent().getStringExtra("com.zaltatro.app.user_id");
		
		fragment = (FriendsActivity) getSupportFragmentManager().findFragmentByTag("friends_frag_tag");
		if(fragment == null)
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			fragment = new FriendsActivity();
			Bundle args = new Bundle();
			args.putString("com.zaltatro.app.user_id", uid);
			fragment.setArguments(args);
			transaction.add(R.id.container, fragment, "friends_frag_tag");
			transaction.commitAllowingStateLoss();
		}
		
		try
		{
			// The rating prompt is only considered when KApplication.isPackageNew() is true, and
			// its theme is the opposite of the app's light-theme flag; any failure is logged and
			// reported instead of breaking startup.
			if(KApplication.isPackageNew())
				AppRate.with(this).initialLaunchCount(11).theme(ThemeColorsHelper.isLightTheme() ? AppRateTheme.DARK : AppRateTheme.LIGHT).checkAndShow();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	
	public @Override boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		fillMenuItems(menu);
		
		return true;
	}
	
	public @Override boolean fillMenuItems(Menu menu)
	{
		if(fragment != null)
			fragment.fillMenuItems(menu);
		
		return true;
	}
	
	public @Override boolean onOptionsItemSelected(MenuItem item)
	{
		if(fragment != null)
			fragment.onOptionsItemSelected(item);
		
		return super.onOptionsItemSelected(item);
	}
	
	public @Override void onRefreshButton()
	{
		if(fragment != null)
			fragment.onRefreshButton();
	}
	
	public @Override void onSearchButton()
	{
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("com.zaltatro.app.search_user", true);
		startActivity(intent);
	}
}
