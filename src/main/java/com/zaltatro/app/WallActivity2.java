/*
 * Screen showing one user's wall, which hosts a WallFragment and forwards menu, refresh, search
 * and compose actions to it. The user id and suggest flags come from intent extras and are handed
 * to the fragment as arguments. When the activity is recreated, the fragment is found again by its
 * tag instead of being rebuilt.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

public class WallActivity2 extends BaseActivity {
    public WallFragment fragment;
    public MiniPlayer player;

    /**
     * Set from the intent in onCreate; it picks the compose button label and is passed to the
     * fragment.
     */
    public boolean is_suggest=false;

    /**
     * Uses a footer button when Helper enables it and the header compose button otherwise; both
     * paths end in onComposeButton.
     */
    public final void checkSetupComposeButton(){
        if(Helper.footerAddButtonEnabled(this)){
            findViewById(R.id.footer2_include).setVisibility(View.VISIBLE);
            Button b=findViewById(R.id.btn_save);
            b.setText(is_suggest?R.string.label_suggest_post:R.string.add_wall_post2);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onComposeButton();
                }
            });
        }else{
            setupComposeButton();
        }
    }

    @Override
    public boolean fillMenuItems(Menu menu){
        WallFragment f=fragment;
        if(f!=null)f.fillMenuItems(menu);
        return true;
    }

    @Override
    public void onRefreshButton(){
        if(fragment!=null)fragment.onRefreshButton();
    }

    @Override
    public void onSearchButton() {

        fragment.showSearchWallActivity();

    }

    @Override
    public void onComposeButton() {
        fragment.onCompose();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared before rebuilding so items added by earlier passes do not pile up when the menu
        // is prepared again.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WallFragment f=fragment;
        if(f!=null) f.onOptionsItemSelected(item);
        // The fragment sees the item first, but the result of super is what is returned.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wall_activity);

        setHeaderTitle(R.string.title_wall_info);

        setupMenuButton();
        setupRefreshButton();
        setupSearchButton();

        is_suggest=getIntent().getBooleanExtra("com.zaltatro.app.is_suggest",false);
        checkSetupComposeButton();

        boolean show_suggested=getIntent().getBooleanExtra("show_suggested",false);

        // The id arrives as a string extra and must parse as a long.
        long id=Long.parseLong(getIntent().getStringExtra("com.zaltatro.app.user_id"));
        fragment=(WallFragment) getSupportFragmentManager().findFragmentByTag("wall_frag_tag");
        // Arguments are only built on first creation; a restored fragment keeps the arguments it
        // already had.
        if(fragment==null){
            FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
            fragment=new WallFragment();
            Bundle args=new Bundle();
            args.putLong("com.zaltatro.app.user_id",id);
            args.putBoolean("com.zaltatro.app.is_suggest",is_suggest);
            args.putBoolean("show_suggested",show_suggested);
            fragment.setArguments(args);
            ft.add(R.id.container,fragment,"wall_frag_tag");
            // Allowing state loss lets the commit go through even after the activity state has
            // been saved.
            ft.commitAllowingStateLoss();
        }

        player=findViewById(R.id.mini_player);
        // The mini player is present in the layout but set inactive on this screen.
        if(player!=null) player.setActive(false);
    }


    @Override
    public void onDestroy(){
        fragment=null;
        // Destroys the mini player before the activity goes away and drops both references.
        if(player!=null) player.destroy();
        player=null;
        super.onDestroy();
    }
}
