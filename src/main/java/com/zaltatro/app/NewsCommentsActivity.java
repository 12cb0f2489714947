/*
 * Shows two tabbed pages in a ViewPager: "All" uses NotificationsFragment and "Online" uses
 * NewsCommentsFragment. `tabs` holds the page order and a link from each tab to its live fragment.
 * The refresh button and the progress bar read that link for the current page. Swiping highlights
 * the matching tab through the TabSelector fragment in R.id.tabs, and onTabSelected moves the
 * pager the other way.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zaltatro.app.tabs.TabInfo;
import com.zaltatro.app.tabs.TabsInfo;

public class NewsCommentsActivity extends BaseActivity implements TabListener, KTabActivity {
    public ViewPager mPager;

    public final TabsInfo tabs = new TabsInfo();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session the activity closes before any layout or pager is set up.
        if (KApplication.session == null) {
            finish();
            return;
        }

        setContentView(R.layout.news_comments_activity);
        setHeaderTitle(R.string.replies);
        setupRefreshButton();
        // The order of these calls sets the page positions, "All" at 0 and "Online" at 1, and
        // getItem matches on the same ids.
        tabs.add("All");
        tabs.add("Online");

        MyAdapter mAdapter = new MyAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setOnPageChangeListener(pageChangeListener);
        mPager.setAdapter(mAdapter);
    }

    @Override
    public void onRefreshButton() {
        int current_id = mPager.getCurrentItem();
        TabInfo tab_info = tabs.get(current_id);
        BaseFragment fragment = tab_info.fragment;
        if (fragment != null)
            fragment.onRefreshButton();
    }

    @Override
    public void onTabSelected(String id) {
        int index = tabs.getTabIndex(id);
        // The page changes without animation, and the progress bar is then updated for the newly
        // shown page.
        mPager.setCurrentItem(index, false);
        displayRefreshState();
    }

    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            // With this behaviour only the current page reaches the resumed state, so a page's
            // onResume work runs when the user turns to it.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = tabs.get(position);
            if (info.id.equals("All")) {
                info.fragment = new NotificationsFragment();
                return info.fragment;
            }

            if (info.id.equals("Online")) {
                info.fragment = new NewsCommentsFragment();
                return info.fragment;
            }
            // Any tab id other than the two above throws here.
            throw new IllegalArgumentException();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored fragments skip getItem, so the TabInfo link is also set here.
            Object item = super.instantiateItem(container, position);
            // Each page fragment must be a BaseFragment, or this cast throws.
            tabs.get(position).fragment = (BaseFragment) item;
            return item;
        }
    }

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            String id = tabs.get(position).id;
            highlightTab(id);
            displayRefreshState();
        }
    };

    private void highlightTab(String id) {
        // When no fragment occupies R.id.tabs the highlight is skipped; one that does must
        // implement TabSelector.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tabs);
        if (fragment != null) {
            TabSelector tab_selector = (TabSelector) fragment;
            tab_selector.selectTab(id);
        }
    }

    @Override
    public void displayRefreshState() {
        showProgressBar(getRefreshState());
    }

    /**
     * Reports the current page fragment's refreshState, and false while no fragment is linked to
     * that tab yet.
     */
    public boolean getRefreshState() {
        int current_id = mPager.getCurrentItem();
        TabInfo tab_info = tabs.get(current_id);
        BaseFragment fragment = tab_info.fragment;
        if (fragment != null)
            return fragment.refreshState;
        return false;
    }
}
