/*
 * Hosts a GiftsFragment for the user id passed in the intent and forwards the header's refresh
 * button to it. On recreation it reuses the fragment the system restored instead of adding a
 * second one.
 */
package com.zaltatro.app;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

public class GiftsActivity extends BaseActivity {
    public GiftsFragment fragment=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gifts_list_activity);
        setHeaderTitle(R.string.label_gifts);
        setupRefreshButton();
        // A missing id reads as 0 and is passed to the fragment unchanged.
        long user_id=getIntent().getLongExtra("com.zaltatro.app.user_id",0);
        if(savedInstanceState!=null){
            fragment=(GiftsFragment)getSupportFragmentManager().findFragmentById(R.id.container);
            // The restored fragment keeps no gifts and does not fetch by itself, so it loads here.
            if(fragment!=null){
                fragment.refreshInThread();
                return;
            }
        }
        FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
        fragment=new GiftsFragment();
        Bundle args=new Bundle();
        args.putLong("com.zaltatro.app.user_id",user_id);
        fragment.setArguments(args);
        ft.add(R.id.container,fragment);
        // Allows the commit even after state was saved, at the cost that this add may be lost if
        // the activity is restored.
        ft.commitAllowingStateLoss();
    }
    @Override
    public void onRefreshButton(){
        if(fragment!=null){
            fragment.onRefreshButton();
        }
    }
}
