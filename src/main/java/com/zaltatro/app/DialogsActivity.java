/*
 * Hosts the message list, either for the user's own dialogs or, when a nonzero group_id extra is
 * given, for that group. onCreate adds a MessagesFragment unless one was restored and starts
 * either the shared online updates or a private LongPoll for the group. Menu and refresh events go
 * to the fragment, and the pollers stop once the activity finishes.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class DialogsActivity extends BaseActivity {
    public BaseFragment fragment;
    public LongPoll group_longpoll;
    /**
     * True only when this instance started the shared online updates, so closing it stops them
     * only then and leaves updates started elsewhere running.
     */
    public boolean i_started_longpoll = false;
    @Override
    public boolean fillMenuItems(Menu menu) {
        if(fragment!=null)
            fragment.fillMenuItems(menu);
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without a session there is nothing to show, so the activity closes before any layout or
        // fragment is set up.
        if(KApplication.session==null){
            finish();
            return;
        }

        long group_id = getIntent().getLongExtra("group_id", 0);

        setContentView(R.layout.dialogs_activity);

        if(group_id==0)
            setupMenuButton();
        setupRefreshButton();
        setHeaderTitle(R.string.dialogs);

        fragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag("THREAD_FRAGMENT_TAG");
        if(fragment==null){
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragment = new MessagesFragment();
            Bundle args = new Bundle();
            args.putLong("group_id", group_id);

            fragment.setArguments(args);
            fragmentTransaction.add(R.id.news_container, fragment, "THREAD_FRAGMENT_TAG");
            fragmentTransaction.commitAllowingStateLoss();
        }
        if(group_id==0) {
            if(!KApplication.longPoll.isStarted()) {
                KApplication.online.start();
                i_started_longpoll = true;
            }
        }
        if(group_id!=0){
            group_longpoll = new LongPoll(group_id);
            group_longpoll.start();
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
        Fragment fragment = this.fragment;
        if(fragment!=null)
            return fragment.onOptionsItemSelected(item);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshButton() {
        if(fragment!=null)
            fragment.onRefreshButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleanup runs only when the activity is finishing, so a plain pause keeps polling.
        // Clearing fragment makes later menu and refresh calls skip the fragment.
        if(isFinishing()){
            if(i_started_longpoll)
                KApplication.online.stop(false);
            if(group_longpoll!=null)
                group_longpoll.stop();
            fragment = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroy without finishing, such as a recreation, still releases this screen's poller.
        if(group_longpoll!=null && !isFinishing())
            group_longpoll.stop();
    }
}
