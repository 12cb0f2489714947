/*
 * Hosts the favourites screen as a ViewPager with eight tabs, whose order is set by the add calls
 * in onCreateView. MyAdapter builds the child fragment for each tab id and stores it in that tab's
 * TabInfo. The menu, refresh and progress-bar methods forward through that stored fragment to the
 * current page. Selection syncs both ways: a page change highlights the button in the
 * FavesTabsFragment found at R.id.tabs, and a tap there calls onTabSelected, which moves the
 * pager.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zaltatro.app.tabs.TabInfo;
import com.zaltatro.app.tabs.TabsInfo;

public class FavesActivity extends BaseFragment implements TabListener{
	public final TabsInfo tabs=new TabsInfo();

	public ViewPager mPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.faves_layout, container, false);


		// The order of these calls fixes each tab's pager position, and every id must also be
		// handled in getItem and in FavesTabsFragment.selectTab.
		tabs.add("people", R.string.str_title_users);
		tabs.add("groups", R.string.groups);

		tabs.add("photos", R.string.str_title_photos);
		tabs.add("fave_posts", R.string.str_title_posts);
		tabs.add("posts", R.string.str_title_posts);

		tabs.add("fave_videos", R.string.title_videos_info);
		tabs.add("videos", R.string.title_videos_info);
		tabs.add("links", R.string.str_title_links);



		MyAdapter adapter = new MyAdapter(getChildFragmentManager());

		mPager = (ViewPager)v.findViewById(R.id.pager2);
		mPager.setAdapter(adapter);

		mPager.setOnPageChangeListener( pageChangeListener );
		return v;
	}

	public class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager childFragmentManager) {
			// With this behavior only the visible page is resumed; the other created pages stop at
			// started.
			super(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public int getCount() {
			return tabs.size();
		}


		@Override
		public Fragment getItem(int position) {

			TabInfo tab= tabs.get(position);

			// Ids are checked in turn, and an id that matches none throws
			// IllegalArgumentException.
			if(tab.id.equals("people"))
			{
				tab.fragment= new FaveUsersFragment();
				return tab.fragment;
			}

			if(tab.id.equals("groups"))
			{
				tab.fragment= new FaveGroupsFragment();
				return tab.fragment;
			}

			if(tab.id.equals("videos"))
			{
				tab.fragment=new FaveVideosFragment();
				return tab.fragment;
			}




			if(tab.id.equals("photos"))
			{
				tab.fragment=new FavePhotosFragment();
				return tab.fragment;
			}

			if(tab.id.equals("links"))
			{
				tab.fragment=new FaveLinksFragment();
				return tab.fragment;
			}

			if(tab.id.equals("posts"))
			{
				tab.fragment=new FavePostsFragment();
				return tab.fragment;
			}

			// "fave_posts" and "fave_videos" reuse the posts and videos fragment classes with
			// "is_fave" set to true, which FaveVideosFragment reads in onCreate.
			if(tab.id.equals("fave_posts"))
			{
				tab.fragment=new FavePostsFragment();
				Bundle arguments=new Bundle();
				arguments.putBoolean("is_fave", true);
				tab.fragment.setArguments(arguments);
				return tab.fragment;
			}


			if(tab.id.equals("fave_videos"))
			{
				tab.fragment=new FaveVideosFragment();
				Bundle arguments=new Bundle();
				arguments.putBoolean("is_fave", true);
				tab.fragment.setArguments(arguments);
				return tab.fragment;
			}

			throw new IllegalArgumentException();

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages the manager restored skip getItem, so they are recorded here too.
			Object item=super.instantiateItem(container, position);
			// The cast requires every page fragment to be a BaseFragment.
			tabs.get(position).fragment=(BaseFragment)item;
			return item;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return FavesActivity.this.getText(tabs.get(position).title);
		}
	}

	public final ViewPager.OnPageChangeListener pageChangeListener=new ViewPager.SimpleOnPageChangeListener(){
		@Override
		public void onPageSelected(int position) {
			String id=tabs.get(position).id;

			// After the button is highlighted, the progress bar is redrawn from the new page's
			// refresh state.
			highlightTab(id);

			displayRefreshState();
		}
	};

	private void highlightTab(String pageId) {
		// Returns null when the tab strip is absent; when present it must implement TabSelector or
		// the cast throws.
		Fragment fragment=getChildFragmentManager().findFragmentById(R.id.tabs);
		if(null!=fragment){
			((TabSelector)fragment).selectTab(pageId);
		}
	}

	@Override
	public void onTabSelected(String pageId) {

		int indexOf=tabs.getTabIndex(pageId);
		// Unknown ids are ignored and the pager stays where it is.
		if(-1==indexOf){
			return;
		}

		// Passing false jumps to the page without the scroll animation.
		mPager.setCurrentItem(indexOf, false);

		displayRefreshState();

	}

	public void displayRefreshState() {
		showProgressBar(getRefreshState());

	}


	@Override
	public boolean getRefreshState() {
		// mPager is null before onCreateView, so no refresh is reported.
		if(mPager==null) return false;

		int position=mPager.getCurrentItem();

		TabInfo tab=tabs.get(position);
		if(null!=tab.fragment){
			// A page whose fragment has not been created yet reports false.
			return tab.fragment.refreshState;
		}


		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int position=mPager.getCurrentItem();

		TabInfo tab=tabs.get(position);
		if(null!=tab.fragment){
			// The current page handles the item first, and the base class gets it only when the
			// page returns false.
			boolean result= tab.fragment.onOptionsItemSelected(item);
			if(result==true){
				return true;
			}
		}

		return super.onOptionsItemSelected(item);

	}

	@Override
	public void fillMenuItems(Menu menu) {
		if(mPager==null) return;

		int position=mPager.getCurrentItem();

		TabInfo tab=tabs.get(position);
		if(null!=tab.fragment){
			tab.fragment.fillMenuItems(menu);
		}
	}

	@Override
	public void onRefreshButton() {
		if(mPager==null) return;

		int position=mPager.getCurrentItem();

		TabInfo tab=tabs.get(position);
		if(null!=tab.fragment){
			tab.fragment.onRefreshButton();
		}
	}



}
