/*
 * Hosts a two-page pager, a friends page and a lists page, for the signed-in user, and routes the
 * activity's refresh button, options menu and progress indicator to whichever page is showing. The
 * tabs object is the shared state: the pager adapter builds its pages from it and records each
 * live fragment back into it, and every routing method looks up the current item's entry there.
 * onCreate must finish wiring mPager before routing works. Until then, and until a page's fragment
 * is recorded, the lookups do nothing or report no refresh.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.zaltatro.app.tabs.TabInfo;
import com.zaltatro.app.tabs.TabsInfo;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;

public class FriendsListsActivity extends BaseActivity {
	public String uid_str;
	public final TabsInfo tabs = new TabsInfo();
	public ViewPager mPager;
	
	/**
	 * Re-evaluates the progress bar on each page switch, because each page's fragment keeps its
	 * own refreshState.
	 */
	public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected (int position) {
			displayRefreshState();
		};
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The session's id is read once here and handed to the friends page through its arguments.
        uid_str = KApplication.session.getMid();
        
        setContentView(R.layout.members_layout);
        
        setHeaderTitle(R.string.lists_and_friends);

        this.setupRefreshButton();

        PagerTitleStrip stripTabs = (PagerTitleStrip)findViewById(R.id.pagerTitleStrip);
        
        // Tab order fixes page positions: friends is page 0 and lists is page 1, and getItem
        // dispatches on these ids.
        tabs.add("friends", R.string.label_menu_friends);
        tabs.add("lists", R.string.lists);
        
        // The strip's text is black for the four listed styles and white for every other theme.
        if (Theme == R.style.KateLight || Theme == R.style.KateOldLight || Theme == R.style.KatePink || Theme == R.style.KateOrange)
        	stripTabs.setTextColor (getResources().getColor(R.color.solid_black));
        else
        	stripTabs.setTextColor (getResources().getColor(R.color.solid_white));
        
        stripTabs.setGravity(Gravity.CENTER_VERTICAL);
        // The header background color goes on the strip only when a custom theme is set and the
        // theme also counts as material.
        if (IsCustomTheme && ThemeColorsHelper.isMaterial(Theme))
        {
        	stripTabs.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());
        }
        
        FriendsListsPagerAdapter adapter = new FriendsListsPagerAdapter(getSupportFragmentManager());

		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter (adapter);
		mPager.setOnPageChangeListener(pageChangeListener);
    }

    public class FriendsListsPagerAdapter extends FragmentPagerAdapter {
        public FriendsListsPagerAdapter(FragmentManager fragmentManager) {
            // With this behavior only the visible page's fragment is resumed; the neighbouring
            // page is kept but held below the resumed state.
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
        	TabInfo tab = tabs.get(position);
            if (tab.id.equals("friends"))
            {
            	BaseFragment fragment = makeFriendsFragment();
            	// FragmentPagerAdapter calls getItem only when the fragment manager holds no
            	// fragment for that position. Restored fragments are recorded in instantiateItem.
            	tab.fragment = fragment;
            	return fragment;
            }
            if (tab.id.equals("lists"))
            {
            	BaseFragment fragment = makeListsFragment();
            	tab.fragment = fragment;
            	return fragment;
            }
            // Any tab id other than the two added in onCreate is rejected.
            throw new IllegalArgumentException();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment returned is either one the fragment manager already holds for this
            // position or a new one from getItem. Recording it in both cases keeps the tabs entry
            // pointing at the live page that the menu, refresh and progress methods use.
            Object item = super.instantiateItem(container, position);
            tabs.get(position).fragment = (BaseFragment)item;
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getText(tabs.get(position).title);
        }
    }
    
    /**
     * The friends page gets the session user id and the select_user flag set to true, under the
     * app's argument keys.
     */
    public final BaseFragment makeFriendsFragment()
    {
        BaseFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putString("com.zaltatro.app.user_id", uid_str);
        args.putBoolean("com.zaltatro.app.select_user", true);
        fragment.setArguments(args);
        return fragment;
    }
    
    public final BaseFragment makeListsFragment()
    {
        BaseFragment fragment = new FriendsListsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    public void displayRefreshState()
    {
    	boolean refreshState = getRefreshState();
        showProgressBar (refreshState);
    }
    
    /**
     * Returns false while the pager is unset or the current page has no recorded fragment;
     * otherwise it reports that fragment's refreshState field.
     */
    public boolean getRefreshState()
    {
        if (mPager == null)
        	return false;
        
    	int pageNum = mPager.getCurrentItem();
    	TabInfo tabInfo = tabs.get(pageNum);
        
        BaseFragment fragment = tabInfo.fragment;
        if (fragment == null)
        	return false;
        
        return fragment.refreshState;
    }
    
    @Override
    public boolean fillMenuItems(Menu menu) {
        // With no pager or no recorded fragment the menu stays empty, and true is returned in
        // every case.
        if (mPager != null)
        {
        	int pageNum = mPager.getCurrentItem();
        	TabInfo tabInfo = tabs.get(pageNum);
            BaseFragment fragment = tabInfo.fragment;
            if (fragment != null)
            	fragment.fillMenuItems(menu);
        }
        
        return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
       	// Clearing first rebuilds the menu from the current page each time it is prepared, so
       	// items from the previously shown page do not remain.
       	menu.clear();
		
		fillMenuItems(menu);
		return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The current page receives the item only when showMenuButton() is true, and the base
		// class result is returned whether or not the page handled it.
		if (showMenuButton())
		{
			if (mPager != null)
			{
	        	int pageNum = mPager.getCurrentItem();
	        	TabInfo tabInfo = tabs.get(pageNum);
	        	Fragment fragment = tabInfo.fragment;
	        	
	        	if (fragment != null)
	        		fragment.onOptionsItemSelected(item);
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    public void onRefreshButton()
    {
    	// Refresh goes only to the visible page's fragment; the other page is not refreshed.
    	if (mPager != null)
    	{
	    	int pageNum = mPager.getCurrentItem();
	    	TabInfo tabInfo = tabs.get(pageNum);
        	Fragment fragment = tabInfo.fragment;
	        	
	        if (fragment != null)
	        		((BaseFragment)fragment).onRefreshButton();
    	}
    }
}
