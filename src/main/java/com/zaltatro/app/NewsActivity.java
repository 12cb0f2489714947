/*
 * Hosts a single NewsFragment in R.id.container and hands the menu, refresh and options-item
 * events to it. The fragment is added once under the tag "news_frag_tag" and found again by that
 * tag after the activity is recreated. Search opens SearchActivity with a news flag.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

public class NewsActivity extends BaseActivity {
    public NewsFragment fragment;

    @Override
    public boolean fillMenuItems(Menu menu) {
        if(fragment != null)
            fragment.fillMenuItems(menu);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_activity);
        setHeaderTitle(R.string.news);
        setupMenuButton();
        setupRefreshButton();
        setupSearchButton();
        setupComposeButton();

        // Looking the fragment up by tag reuses the one the fragment manager restored, so
        // recreation does not stack a second NewsFragment in the container.
        fragment = (NewsFragment) getSupportFragmentManager().findFragmentByTag("news_frag_tag");
        if (fragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment = new NewsFragment();
            ft.add(R.id.container, fragment, "news_frag_tag");
            // commitAllowingStateLoss commits even if the activity state has already been saved.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onSearchButton() {
        Intent intent = new Intent(this, SearchActivity.class);
        // The boolean extra is set to true to start SearchActivity in its news mode.
        intent.putExtra("com.zaltatro.app.search_news", true);
        startActivity(intent);
    }

    @Override
    public void onRefreshButton() {
        if(fragment != null)
            fragment.onRefreshButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment gets the item first, and the base class sees it only when the fragment
        // returns false or no fragment exists.
        boolean was_handled = false;
        if (fragment != null) {
            was_handled = fragment.onOptionsItemSelected(item);
        }

        if (was_handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first and then refilling rebuilds the menu on every prepare, so items are not
        // added twice.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }
}
