/*
 * Hosts a single FollowersFragment showing a user's followers or subscribers, passing it the user
 * id and the followers flag read from the launching intent. The activity's menu items, option
 * selections and refresh button are forwarded to that fragment whenever it exists.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

public class FollowersActivity2 extends BaseActivity {

    public FollowersFragment fragment;

    public FollowersActivity2() {
        super();
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        if(fragment != null) {
            fragment.fillMenuItems(menu);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.followers_activity);

        // The user id defaults to 0 when the extra is missing; the followers flag picks both the
        // header title and the fragment's mode.
        long user_id = getIntent().getLongExtra("com.zaltatro.app.user_id", 0);
        boolean followers = getIntent().getBooleanExtra("com.zaltatro.app.followers", false);
        setHeaderTitle(followers ? R.string.label_followers : R.string.label_subscribers);

        setupMenuButton();
        setupRefreshButton();

        // After recreation the fragment manager has already restored the fragment in the
        // container, so it is reused rather than added a second time.
        if(savedInstanceState != null) {
            fragment = (FollowersFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if(fragment != null) {
                return;
            }
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragment = new FollowersFragment();
        Bundle args = new Bundle();
        args.putLong("com.zaltatro.app.user_id", user_id);
        args.putBoolean("com.zaltatro.app.followers", followers);
        fragment.setArguments(args);
        fragmentTransaction.add(R.id.container, fragment);
        // Allowing state loss lets the commit proceed even when the activity state has already
        // been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(fragment != null) {
            // The fragment's return value is ignored and the base class still handles the item.
            fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshButton() {
        if(fragment != null) {
            fragment.onRefreshButton();
        }
    }
}
