package com.zaltatro.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows MarketAlbumsFragment for the group given by the "group_id" extra.
 */
public class MarketAlbumsActivity extends BaseActivity {
    public MarketAlbumsFragment fragment;

    @Override
    public boolean fillMenuItems(Menu menu) {
        if (fragment != null)
            fragment.fillMenuItems(menu);
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no session the activity finishes before any layout is set.
        if (KApplication.session == null) {
            finish();
            return;
        }
        setContentView(R.layout.market_albums_activity);

        setHeaderTitle(getString(R.string.market_albums));

        // A missing extra yields 0, which is passed to both the admin check and the fragment.
        long groupId = getIntent().getLongExtra("group_id", 0);

        boolean isAdmin = Helper.isAdminOrEditorInGroup(groupId);

        // The menu button is only set up for group admins or editors.
        if (isAdmin)
            setupMenuButton();

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.container) instanceof MarketAlbumsFragment) {
            fragment = (MarketAlbumsFragment) fm.findFragmentById(R.id.container);
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        fragment = new MarketAlbumsFragment();
        Bundle args = new Bundle();

        args.putLong("group_id", groupId);

        fragment.setArguments(args);
        ft.add(R.id.container, fragment);


        // Does not throw if state has already been saved, but the added fragment can then be lost
        // on restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment sees every item first. Its result is ignored and super decides the return
        // value.
        if (this.fragment != null)
            this.fragment.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }
}
