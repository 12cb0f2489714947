/*
 * Hosts a GroupsFragment that shows a user's groups, and closes at once when there is no session.
 * onCreate reads the intent extras (user id, the two selection flags, repost post and owner ids,
 * wall object) and copies them into the fragment's arguments under the same keys. A fragment
 * restored under the "groups_frag_tag" tag is reused instead of creating a new one. Menu filling,
 * option items, refresh and search are then forwarded to that fragment.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

public class GroupsActivity2 extends BaseActivity {
    
    
    public GroupsFragment fragment;
    
    @Override
    public boolean fillMenuItems(Menu menu){
        if(fragment!=null)
            fragment.fillMenuItems(menu);
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the activity finishes before inflating anything, so later steps such
        // as getMid are only reached with a session present.
        if(KApplication.session==null) {
            finish();
            return;
        }
        setContentView(R.layout.groups_activity);
        setHeaderTitle(R.string.groups);
        setupMenuButton();
        setupRefreshButton();
        // A user id of 0 means none was passed, so the signed-in user's own id, parsed from the
        // session's string id, is used instead.
        long user_id = getIntent().getLongExtra("com.zaltatro.app.user_id", 0);
        if(user_id == 0)
            user_id = Long.parseLong(KApplication.session.getMid());
        boolean is_select = getIntent().getBooleanExtra("com.zaltatro.app.select_group", false);
        boolean is_select_all = getIntent().getBooleanExtra("select_group_all", false);
        long repost_post_id = getIntent().getLongExtra("repost_post_id", 0);
        long repost_post_owner_id = getIntent().getLongExtra("repost_post_owner_id", 0);
        String wall_object = getIntent().getStringExtra("com.zaltatro.app.wall_object");
        // The search button is added only in browsing mode, not when the screen is opened to pick
        // a group.
        if(!is_select && !is_select_all)
            setupSearchButton();
        // After recreation the fragment manager has already restored the tagged fragment with its
        // original arguments, so looking it up first keeps a second copy from being added to the
        // container.
        fragment = ((GroupsFragment) getSupportFragmentManager().findFragmentByTag("groups_frag_tag"));
        if (fragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction(); 
            fragment = new GroupsFragment();
            Bundle args = new Bundle();
            args.putLong("com.zaltatro.app.user_id", user_id);
            args.putBoolean("com.zaltatro.app.select_group", is_select);
            args.putBoolean("select_group_all", is_select_all);
            args.putLong("repost_post_id", repost_post_id);
            args.putLong("repost_post_owner_id", repost_post_owner_id);
            args.putString("com.zaltatro.app.wall_object", wall_object);
            fragment.setArguments(args);
            ft.add(R.id.container, fragment, "groups_frag_tag");
            // This commit goes through even if the activity state was already saved, at the price
            // of the transaction possibly not surviving a later restore.
            ft.commitAllowingStateLoss();
        }
    }

   

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment gets the item first, but its result is ignored and the base class decides
        // the return value.
        if(fragment!=null)
            fragment.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onRefreshButton(){
        if(fragment!=null)
            fragment.refreshInThread();
    }
    
    @Override
    public void onSearchButton(){
        fragment.onGroupSearch();
    }  
}
