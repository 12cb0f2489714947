/*
 * Hosts a single MarketItemFragment in R.id.container and passes it the intent's item, item_id and
 * owner_id extras as arguments. Menu building and item selection are forwarded to that fragment.
 * Without a session the activity finishes at once. When recreated from saved state, it reuses the
 * restored fragment instead of adding a second one.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zaltatro.app.api.MarketItem;

public class MarketItemActivity extends BaseActivity
{
    /**
     * Holds either the restored or the newly added fragment, and stays null when onCreate ends
     * early, which is why the menu methods check it.
     */
    public MarketItemFragment fragment;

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

        // Finishes before any layout, menu or fragment setup when no session exists.
        if (KApplication.session == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.market_albums_activity);
        setHeaderTitle(R.string.goods);

        // Missing extras give a null item and ids of 0, and they are passed to the fragment
        // unchanged.
        MarketItem item = (MarketItem)getIntent().getSerializableExtra("item");
        long item_id = getIntent().getLongExtra("item_id", 0);
		long owner_id = getIntent().getLongExtra("owner_id", 0);

        setupMenuButton();

        FragmentManager fmgr = getSupportFragmentManager();
        if (savedInstanceState != null)
        {
            fragment = (MarketItemFragment)fmgr.findFragmentById(R.id.container);
            if (fragment != null)
                return;
        }
        FragmentTransaction t = fmgr.beginTransaction();

        fragment = new MarketItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("item", item);
        args.putLong("item_id", item_id);
		args.putLong("owner_id", owner_id);
        fragment.setArguments(args);
        t.add(R.id.container, fragment);
        // A fragment is added unless one was restored from saved state.
        t.commitAllowingStateLoss();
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

}
