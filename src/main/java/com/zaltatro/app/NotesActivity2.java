/*
 * Hosts a NotesFragment for the user id taken from the intent, and reuses a NotesFragment already
 * in the container after recreation. Menu, refresh and compose events are handed to that fragment.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class NotesActivity2 extends BaseActivity {
    public NotesFragment fragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_activity);
        setHeaderTitle(R.string.notes);
        setupMenuButton();
        setupRefreshButton();
        setupComposeButton();

        Intent intent = getIntent();
        // The id is 0 when the extra is missing, and the new fragment gets that 0 in its
        // arguments.
        long user_id = intent.getLongExtra("com.zaltatro.app.user_id", 0);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // instanceof is false for null, so a first launch falls to the else branch and creates the
        // fragment.
        if (fragmentManager.findFragmentById(R.id.container) instanceof NotesFragment) {
            fragment = (NotesFragment) fragmentManager.findFragmentById(R.id.container);
        } else {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            fragment = new NotesFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("com.zaltatro.app.user_id", user_id);
            fragment.setArguments(bundle);
            ft.add(R.id.container, fragment);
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
        if(fragment != null){
            // The fragment's result is not used, and the item is always passed on to the base
            // class as well.
            fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshButton() {
        if(fragment != null)
            fragment.onRefreshButton();
    }

    @Override
    public void onComposeButton() {
        // Both branches of onCreate assign the fragment, so it is set by the time the compose
        // button can be pressed.
        fragment.onComposeButton();
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        if(fragment != null) {
            fragment.fillMenuItems(menu);
        }
        return true;
    }
}
