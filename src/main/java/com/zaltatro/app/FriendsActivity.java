/*
 * Shows a user's friends as swipeable pages, one per tab id held in tabs. onCreateView decides
 * whether the shown user is the session user and builds the tab list for that case. It then wires
 * a ViewPager whose adapter creates one child fragment per id and records it in that tab's
 * TabInfo. Menu, options, refresh and refresh-state calls all go through that record to the
 * current page's fragment. The tab strip fragment in R.id.tabs is kept in step: page swipes
 * highlight it, and its selections arrive through onTabSelected to move the pager.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.text.TextUtils;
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

public class FriendsActivity extends BaseFragment implements TabListener
{
	public TabsInfo tabs = new TabsInfo();
	public ViewPager mPager;
	public String uid;
	
	public @Override View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.friends, container, false);
		
		// A missing or empty user id falls back to the session's own id, so the page then shows
		// the session user's lists.
		uid = getArguments().getString("com.zaltatro.app.user_id");
		if(TextUtils.isEmpty(uid))
			uid = KApplication.session.getMid();
		boolean is_me = uid.equals(KApplication.session.getMid());
		hideUnusedTabs(is_me);
		
		// Page order follows add order: the session user gets All, Online, Requests,
		// RequestsOutgoing, Suggestions (five pages), and any other user gets All, Online, Mutual
		// (three).
		tabs = new TabsInfo();
		tabs.add("All");
		tabs.add("Online");
		if(!is_me)
			tabs.add("Mutual");
		if(is_me)
			tabs.add("Requests");
		if(is_me)
			tabs.add("RequestsOutgoing");
		if(is_me)
			tabs.add("Suggestions");
		
		MyAdapter mAdapter = new MyAdapter(getChildFragmentManager());
		mPager = v.findViewById(R.id.pager1);
		mPager.setOnPageChangeListener(pageChangeListener);
		mPager.setAdapter(mAdapter);
		selectInitialTab();
		
		return v;
	}
	
	/**
	 * Runs on every page change, highlighting the tab with the new page's id and updating the
	 * progress bar from that page's fragment.
	 */
	public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		public @Override void onPageSelected(int position) {
			String id = tabs.get(position).id;
			highlightTab(id);
			displayRefreshState();
		}
	};
	
	public @Override void onDestroy()
	{
		mPager = null;
		tabs = null;
		
		super.onDestroy();
	}
	
	private void selectInitialTab()
	{
		// The tab id comes from the hosting activity's intent extra; without it the pager stays on
		// its first page.
		String selected_tab = getActivity().getIntent().getStringExtra("current_tab");
		if(selected_tab == null)
			return;
		selectTab(selected_tab);
	}
	
	private void selectTab(String id)
	{
		onTabSelected(id);
		highlightTab(id);
	}
	
	private void highlightTab(String id)
	{
		Fragment f = getChildFragmentManager().findFragmentById(R.id.tabs);
		if(f != null)
		{
			TabSelector tabSelector = (TabSelector)f;
			tabSelector.selectTab(id);
		}
	}
	
	public void displayRefreshState()
	{
		showProgressBar(getRefreshState());
	}
	
	public @Override void fillMenuItems(Menu menu)
	{
		if(mPager != null)
		{
			int position = mPager.getCurrentItem();
			TabInfo tabInfo = tabs.get(position);
			BaseFragment f = tabInfo.fragment;
			if(f != null)
				f.fillMenuItems(menu);
		}
	}
	
	/**
	 * Reports false while the pager is gone or the current page's fragment has not been created
	 * yet.
	 */
	public @Override boolean getRefreshState()
	{
		if(mPager == null)
			return false;
		int position = mPager.getCurrentItem();
		
		TabInfo tabInfo = tabs.get(position);
		BaseFragment f = tabInfo.fragment;
		
		if(f != null)
		{
			return f.refreshState;
		}
		else
		{
			return false;
		}
	}
	
	public final void hideUnusedTabs(boolean is_me)
	{
		// Passes the self-or-other decision to the tab strip fragment in R.id.tabs so it can match
		// the tab list built in onCreateView.
		FriendsTabsFragment fragment = (FriendsTabsFragment) getChildFragmentManager().findFragmentById(R.id.tabs);
		fragment.setIsMe(is_me);
	}
	
	public @Override boolean onOptionsItemSelected(MenuItem item)
	{
		int position = mPager.getCurrentItem();
		TabInfo tabInfo = tabs.get(position);
		BaseFragment f = tabInfo.fragment;
		
		if(((f != null) && f.onOptionsItemSelected(item)))
			return true;
		
		return super.onOptionsItemSelected(item);
	}
	
	public @Override void onRefreshButton()
	{
		int position = mPager.getCurrentItem();
		TabInfo tabInfo = tabs.get(position);
		BaseFragment f = tabInfo.fragment;
		
		if(f != null)
			f.onRefreshButton();
	}
	
	public class MyAdapter extends FragmentPagerAdapter {
		
		public MyAdapter(FragmentManager fm) {
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}
		
		public @Override int getCount() {
			return tabs.size();
		}
		
		/**
		 * Called only when the fragment manager holds no fragment for the position. All, Online
		 * and Mutual receive the shown user's id, Requests and Suggestions get no arguments, and
		 * an unknown id throws.
		 */
		public @Override Fragment getItem(int position) {
			TabInfo tabInfo = tabs.get(position);
			if(tabInfo.id.equals("All"))
			{
				tabInfo.fragment = new FriendsFragment();
				Bundle args = new Bundle();
				args.putString("com.zaltatro.app.user_id", uid);
				tabInfo.fragment.setArguments(args);
				return tabInfo.fragment;
			}
			else if(tabInfo.id.equals("Online"))
			{
				tabInfo.fragment = new OnlineFriendsFragment();
				Bundle args = new Bundle();
				args.putString("com.zaltatro.app.user_id", uid);
				tabInfo.fragment.setArguments(args);
				return tabInfo.fragment;
			}
			else if(tabInfo.id.equals("Mutual"))
			{
				tabInfo.fragment = new MutualFriendsFragment();
				Bundle args = new Bundle();
				args.putString("com.zaltatro.app.user_id", uid);
				tabInfo.fragment.setArguments(args);
				return tabInfo.fragment;
			}
			else if(tabInfo.id.equals("Requests"))
			{
				tabInfo.fragment = new RequestsFriendsFragment();
				return tabInfo.fragment;
			}
			else if(tabInfo.id.equals("RequestsOutgoing"))
			{
				tabInfo.fragment = new FollowersFragment();
				Bundle args = new Bundle();
				args.putBoolean("friend_requests", true);
				tabInfo.fragment.setArguments(args);
				return tabInfo.fragment;
			}
			else if(tabInfo.id.equals("Suggestions"))
			{
				tabInfo.fragment = new SuggestionsFriendsFragment();
				return tabInfo.fragment;
			}
			throw new IllegalArgumentException();
		}
		
		/**
		 * After recreation the pager reuses restored fragments without calling getItem, so the
		 * record is refreshed here to keep delegation pointing at the live fragment.
		 */
		public @Override Object instantiateItem(ViewGroup container, int position)
		{
        	Object obj = super.instantiateItem(container, position);
        	TabInfo tabInfo = tabs.get(position);
        	tabInfo.fragment = (BaseFragment)obj;
			return obj;
    	}
	}

	public @Override void onTabSelected(String tabId)
	{
		// An id not in the list gives -1 and is ignored, for example Mutual while viewing one's
		// own friends; otherwise the pager jumps without animation.
		int tabIndex = tabs.getTabIndex(tabId);
		if(tabIndex == -1)
			return;
		mPager.setCurrentItem(tabIndex, false);
		displayRefreshState();
	}
}
