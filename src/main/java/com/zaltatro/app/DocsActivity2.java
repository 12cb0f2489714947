/*
 * Hosts the documents list. It reads the owner, selection mode and any shared file from the
 * launching intent and passes them to a single fragment as arguments. Refresh and options-menu
 * events are forwarded to that fragment.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

public class DocsActivity2 extends BaseActivity {
    public DocsFragment fragment;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session the owner id below cannot be read, so the activity closes at once.
        if (KApplication.session == null) {
            finish();
            return;
        }
        setContentView(R.layout.docs_activity);
        setHeaderTitle(R.string.docs);
        setupMenuButton();
        setupRefreshButton();
        long owner_id = getIntent().getLongExtra("owner_id",0);
        boolean select = getIntent().getBooleanExtra("select", false);
        // An owner id of 0, the default when the extra is absent, is replaced by the signed-in
        // user's id.
        if(owner_id == 0&&KApplication.session != null)
            owner_id = Long.parseLong(KApplication.session.getMid());
        Uri share_uri = null;
        // A file shared to the app through ACTION_SEND is passed on only when blocked is false.
        if(!blocked){
            Intent i = getIntent();
            String action = i.getAction();
            if (action != null)
                if(action.equals(Intent.ACTION_SEND)) {
                    if (i.hasExtra(Intent.EXTRA_STREAM))
                           share_uri = (Uri)i.getExtras().get(Intent.EXTRA_STREAM);
                }
        }
        // The fragment is looked up by tag first, so a recreated activity keeps the existing one
        // and does not apply the new intent's arguments again.
        fragment = (DocsFragment) getSupportFragmentManager().findFragmentByTag("docs_frag_tag");
        if(fragment == null){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            fragment = new DocsFragment();
            Bundle args = new Bundle();
            args.putLong("owner_id", owner_id);
            args.putBoolean("select", select);
            if(share_uri != null)
                args.putParcelable("shared_content_uri", share_uri);
            fragment.setArguments(args);
            ft.add(R.id.container, fragment, "docs_frag_tag");
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onRefreshButton() {
        if(fragment != null)
            fragment.onRefreshButton();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    public boolean fillMenuItems(Menu menu) {
        if(fragment != null)
            fragment.fillMenuItems(menu);
        return true;
    }

    /**
     * The fragment's result is ignored; the value returned always comes from the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if(fragment != null)
            fragment.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }
}
