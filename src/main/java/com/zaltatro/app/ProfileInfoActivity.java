/*
 * Shows a user's profile, taking the user id from an intent extra or from the first row of the
 * intent's data URI, and closes at once when no id is found. On phones a single ProfileFragment
 * fills news_container. On tablets a ProfileLeftFragment fills that pane, and tab fragments are
 * created only when first selected. Each tab is added to R.id.container under its tab name, and
 * switching tabs hides the visible one and shows or adds the chosen one. Menu building, option
 * handling and refresh requests go to both the field fragment and currentFragment. After
 * recreation, tab fields are looked up by tag before the info tab is selected.
 */
package com.zaltatro.app;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zaltatro.app.api.User;
import com.zaltatro.utils.ScreenOrientationHelper;

public class ProfileInfoActivity extends BaseActivity implements ProfileActivityCallback, KTabActivity {

    /**
     * User id as a string. onCreate finishes when it is null or empty, and most tab factories pass
     * it through Long.parseLong, so a non-numeric value such as "abc" throws NumberFormatException
     * when such a tab is opened.
     */
    public String uid_str;
    /**
     * Main-pane fragment: a ProfileFragment on phones, a ProfileLeftFragment on tablets. It is
     * assigned only when savedInstanceState is null and restoreFragmentReferences does not look it
     * up, so after recreation it stays null.
     */
    public BaseFragment fragment;
    /**
     * Each tab field stays null until that tab is first selected or is found by its tag in
     * restoreFragmentReferences.
     */
    public BaseFragment infoFragment;
    public BaseFragment wallFragment;
    public BaseFragment notesFragment;
    public BaseFragment extraFragment;
    public BaseFragment groupsFragment;
    public BaseFragment photoAlbumsFragment;
    public BaseFragment audioFragment;
    public BaseFragment videoFragment;
    public BaseFragment docsFragment;
    public BaseFragment friendsFragment;
    public BaseFragment followersFragment;
    public BaseFragment subscriptionsFragment;
    public BaseFragment giftsFragment;

    /**
     * Tab currently visible in R.id.container. showFragment updates it and uses it to decide what
     * to hide.
     */
    public BaseFragment currentFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only OutOfMemoryError is caught. Any other exception thrown during setup propagates.
        try {
            /*
             * Working with the intent
             */
            uid_str = getIntent().getStringExtra("com.zaltatro.app.user_id");

            // the user id may also be read from the intent's data URI
            if (getIntent().getData() != null) {
                // A null projection, selection and sort order returns every column of every row.
                // Only the first row is read.
                Cursor c = getContentResolver().query(getIntent().getData(), null, null, null, null);
                if (c != null) {
                    if (c.moveToNext()) {
                        // getColumnIndex returns -1 when the cursor has no "DATA1" column, and in
                        // that case the id from the extra is kept.
                        int colIndex = c.getColumnIndex("DATA1");
                        if (colIndex != -1) {
                            uid_str = c.getString(colIndex);
                        }
                    }
                }
                // The cursor is closed whether or not a row or the column was found.
                if (c != null) {
                    c.close();
                }
            }

            // Checked before setContentView, so an activity without an id never inflates its
            // layout.
            if (TextUtils.isEmpty(this.uid_str)) {
                finish();
                return;
            }

            setContentView(KApplication.isTabletUi ? R.layout.tablet_profile_activity : R.layout.profile_activity);

            /*
             * Setup additional buttons
             */
            this.setupMenuButton();
            this.setupRefreshButton();

            // A transparent header gets an empty title, keeps its content without the top margin,
            // has its background mutated and has its bottom line hidden.
            if (ProfileFragment.isTransparentHeader()) {
                setHeaderTitle("");
            } else {
                setHeaderTitle(R.string.label_menu_profile);
            }
            // Only phones with an opaque header push the content down by the header height.
            if (!ProfileFragment.isTransparentHeader()) {
                if (!KApplication.isTabletUi) {
                    setContainerMargin();
                }
            }

            if (ProfileFragment.isTransparentHeader()) {
                View llHeader = findViewById(R.id.ll_header);
                Drawable headerDraw = llHeader.getBackground();
                // mutate gives this view its own drawable state, so later changes to this
                // background do not reach other views that load the same resource.
                headerDraw = headerDraw.mutate();
                llHeader.setBackground(headerDraw);
            }
            if (ProfileFragment.isTransparentHeader()) {
                findViewById(R.id.iv_header_bottom_line).setVisibility(View.GONE);
            }

            // On recreation the fragment manager re-adds the earlier main fragment itself. Adding
            // another one here would stack two in news_container.
            if (savedInstanceState == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (KApplication.isTabletUi) {
                    fragment = new ProfileLeftFragment();
                } else {
                    fragment = new ProfileFragment();
                }
                Bundle arguments = new Bundle();
                arguments.putString("com.zaltatro.app.user_id", this.uid_str);
                fragment.setArguments(arguments);

                transaction.add(R.id.news_container, fragment);
                transaction.commitAllowingStateLoss();
            }

            // Must run before onTabSelected. Otherwise showFragment would see null fields, create
            // new tab fragments and add them a second time under the same tags.
            if (KApplication.isTabletUi) {
                restoreFragmentReferences();
            }

            if (KApplication.isTabletUi) {
                // Tablets always open on the info tab. currentFragment is null on a fresh start;
                // after recreation it holds the restored visible tab, which showFragment hides.
                onTabSelected("info");
            }

            // Sets the starting width of the left pane. Later rotations reach the same method
            // through onConfigurationChanged.
            setLeftPaneWidthByOrientation(new ScreenOrientationHelper().getOrientation(KApplication.current));

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Helper.reportError(e);

            KApplication.getImageLoader().memoryCache.clear();
            finish();
        }
    }

    /**
     * Uses the same tag strings that onTabSelected passes to showFragment. A tab that was never
     * opened before recreation stays null. If more than one fragment in R.id.container is not
     * hidden, the last one returned becomes currentFragment.
     */
    private void restoreFragmentReferences() {
        infoFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("info");
        wallFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("wall");
        notesFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("notes");
        extraFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("extra");
        groupsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("groups");
        photoAlbumsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("photoalbums");
        audioFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("audio");
        videoFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("video");
        docsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("docs");
        friendsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("friends");
        followersFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("followers");
        subscriptionsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("subscriptions");
        giftsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("gifts");
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.container && !f.isHidden()) {
                currentFragment = (BaseFragment) f;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Drops the reference to the main fragment before the base teardown.
        fragment = null;

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setLeftPaneWidthByOrientation(newConfig.orientation);
    }

    /**
     * Does nothing on phones. On tablets, landscape gets the MAX width constant and every other
     * orientation value gets the MIN one, each passed through Helper.getDIP before it is written
     * into the existing layout params.
     */
    private void setLeftPaneWidthByOrientation(int orientation) {
        // don't apply for phone version
        if (KApplication.isTabletUi) {
            View member = findViewById(R.id.news_container);
            if (member != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) member.getLayoutParams();
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    params.width = Helper.getDIP(KApplication.LEFT_PANE_PROFILE_MAX_WIDTH);
                } else {
                    params.width = Helper.getDIP(KApplication.LEFT_PANE_PROFILE_MIN_WIDTH);
                }
            }
        }
    }

    /**
     * The main fragment adds its items first, then the visible tab. Returns true even when neither
     * fragment exists.
     */
    @Override
    public boolean fillMenuItems(Menu menu) {
        if (fragment != null) {
            fragment.fillMenuItems(menu);
        }
        if (currentFragment != null) {
            currentFragment.fillMenuItems(menu);
        }

        return true;
    }

    /**
     * On phones the ProfileFragment handles every refresh. On tablets the info tab has no refresh
     * of its own, so it is refreshed through the left pane, while any other visible tab refreshes
     * itself. For example, with the wall tab showing, wallFragment.onRefreshButton runs.
     */
    @Override
    public void onRefreshButton() {
        if (this.fragment != null && this.fragment instanceof ProfileFragment) {
            this.fragment.onRefreshButton();
            return;
        }

        if (currentFragment == infoFragment) {
            if (fragment != null) {
                fragment.onRefreshButton();
            }
        } else {
            if (currentFragment != null) {
                currentFragment.onRefreshButton();
            }
        }
    }

    /**
     * Follows the same routing as onRefreshButton, so the state reported matches the fragment that
     * a refresh would reach. Returns false when no fragment is available, including the info tab
     * while fragment is null.
     */
    public boolean getRefreshState() {
        if (this.fragment != null && this.fragment instanceof ProfileFragment) {
            return this.fragment.refreshState;
        } else if (currentFragment == null) {
            return false;
        } else if (currentFragment == infoFragment) {
            if (fragment != null) {
                return fragment.refreshState;
            }
        } else {
            return currentFragment.refreshState;
        }

        return false;
    }

    /**
     * Shows or hides the progress bar according to getRefreshState.
     */
    @Override
    public void displayRefreshState() {
        boolean refreshState = getRefreshState();
        showProgressBar(refreshState);
    }

    @Override
    public void onAvatarChanged() {
        // Casts to ProfileLeftFragment, the class assigned to fragment only when
        // KApplication.isTabletUi is true.
        if (fragment != null) {
            ((ProfileLeftFragment) fragment).refreshInThread();
        }
    }

    /**
     * Sets the content container's top margin to the header_layout_height dimension, so content
     * starts below the header. The params object is changed in place, and this runs in onCreate
     * before the first layout.
     */
    public final void setContainerMargin() {
        int dimensionField = R.dimen.header_layout_height;
        int topMargin = (int) getResources().getDimension(dimensionField);
        FrameLayout.LayoutParams paramsStarter = (FrameLayout.LayoutParams) findViewById(R.id.news_container).getLayoutParams();
        paramsStarter.topMargin = topMargin;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared on every prepare so that fillMenuItems does not add the same items
        // again each time the menu opens.
        menu.clear();
        super.onPrepareOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    /**
     * The main fragment gets the first chance to consume the item, then the visible tab, then the
     * base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = this.fragment;
        if (fragment != null) {
            if (fragment.onOptionsItemSelected(item)) {
                return true;
            }
        }
        Fragment currentFragment = this.currentFragment;
        if (currentFragment != null) {
            if (currentFragment.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each known name creates its fragment on first use and then shows it. Followers and
     * subscriptions are both FollowersFragment instances, told apart by the boolean flag. An
     * unknown name changes no tab and only updates the progress bar.
     */
    @Override
    public void onTabSelected(String name) {
        if (name.equals("info")) {
            if (infoFragment == null) {
                infoFragment = createInfoFragment();
            }
            showFragment(infoFragment, "info");
        } else if (name.equals("wall")) {
            if (wallFragment == null) {
                wallFragment = createWallFragment();
            }
            showFragment(wallFragment, "wall");
        } else if (name.equals("notes")) {
            if (notesFragment == null) {
                notesFragment = createNotesFragment();
            }
            showFragment(notesFragment, "notes");
        } else if (name.equals("extra")) {
            if (extraFragment == null) {
                extraFragment = createExtraFragment();
            }
            showFragment(extraFragment, "extra");
        } else if (name.equals("groups")) {
            if (groupsFragment == null) {
                groupsFragment = createGroupsFragment();
            }
            showFragment(groupsFragment, "groups");
        } else if (name.equals("photoalbums")) {
            if (photoAlbumsFragment == null) {
                photoAlbumsFragment = createPhotoAlbumsFragment();
            }
            showFragment(photoAlbumsFragment, "photoalbums");
        } else if (name.equals("audio")) {
            if (audioFragment == null) {
                audioFragment = createAudioFragment();
            }
            showFragment(audioFragment, "audio");
        } else if (name.equals("video")) {
            if (videoFragment == null) {
                videoFragment = createVideoFragment();
            }
            showFragment(videoFragment, "video");
        } else if (name.equals("docs")) {
            if (docsFragment == null) {
                docsFragment = createDocsFragment();
            }
            showFragment(docsFragment, "docs");
        } else if (name.equals("friends")) {
            if (friendsFragment == null) {
                friendsFragment = createFriendsFragment();
            }
            showFragment(friendsFragment, "friends");
        } else if (name.equals("followers")) {
            if (followersFragment == null) {
                followersFragment = createFollowersFragment(true);
            }
            showFragment(followersFragment, "followers");
        } else if (name.equals("subscriptions")) {
            if (subscriptionsFragment == null) {
                subscriptionsFragment = createFollowersFragment(false);
            }
            showFragment(subscriptionsFragment, "subscriptions");
        } else if (name.equals("gifts")) {
            if (giftsFragment == null) {
                giftsFragment = createGiftsFragment();
            }
            showFragment(giftsFragment, "gifts");
        }

        // Runs after the switch, so the progress bar reflects the tab that is now visible.
        displayRefreshState();
    }

    /**
     * Selecting the visible tab again does nothing. The previous tab is hidden rather than
     * removed, so its state survives. The first show adds the fragment with its tag so that
     * restoreFragmentReferences can find it, and later shows only unhide it. currentFragment is
     * updated right away, although the transaction itself runs later.
     */
    private void showFragment(BaseFragment fragment, String tag) {
        if (currentFragment == fragment) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.hide( currentFragment);
        }
        if (!fragment.isAdded()) {
            transaction.add(R.id.container, fragment, tag);
        } else {
            transaction.show( fragment);
        }

        transaction.commitAllowingStateLoss();
        currentFragment = fragment;
    }

    /**
     * Unlike the other factories, this one also stores the new instance in infoFragment. It passes
     * the id as a string rather than as a long.
     */
    public final BaseFragment createInfoFragment() {
        infoFragment = new ProfileInfoFragment();
        Bundle arguments = new Bundle();
        arguments.putString("com.zaltatro.app.user_id", this.uid_str);
        infoFragment.setArguments(arguments);

        return infoFragment;
    }

    /**
     * The wall, notes, extra, groups, video, followers and gifts factories put the id under the
     * user_id key as a long.
     */
    public final BaseFragment createWallFragment() {
        WallFragment wallFragment = new WallFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("com.zaltatro.app.user_id", Long.parseLong(uid_str));
        wallFragment.setArguments(arguments);

        return wallFragment;
    }

    public final BaseFragment createNotesFragment() {
        NotesFragment notesFragment = new NotesFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("com.zaltatro.app.user_id", Long.parseLong(uid_str));
        notesFragment.setArguments(arguments);

        return notesFragment;
    }

    public final BaseFragment createExtraFragment() {
        ExtraProfileFragment extraFragment = new ExtraProfileFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("com.zaltatro.app.user_id", Long.parseLong(uid_str));
        extraFragment.setArguments(arguments);

        return extraFragment;
    }

    private BaseFragment createGroupsFragment() {
        GroupsFragment groupsFragment = new GroupsFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("com.zaltatro.app.user_id", Long.parseLong(uid_str));
        groupsFragment.setArguments(arguments);

        return groupsFragment;
    }

    /**
     * Photo albums and audio put the id under the owner_id key instead of user_id.
     */
    public final BaseFragment createPhotoAlbumsFragment() {
        AlbumsFragment albumsFragment = new AlbumsFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("com.zaltatro.app.owner_id", Long.parseLong(uid_str));
        albumsFragment.setArguments(arguments);

        return albumsFragment;
    }

    private BaseFragment createAudioFragment() {
        AudioFragment audioFragment = new AudioFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("com.zaltatro.app.owner_id", Long.parseLong(uid_str));
        audioFragment.setArguments(arguments);

        return audioFragment;
    }

    private BaseFragment createVideoFragment() {
        VideoFragment videoFragment = new VideoFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("com.zaltatro.app.user_id", Long.parseLong(uid_str));
        videoFragment.setArguments(arguments);

        return videoFragment;
    }

    public final BaseFragment createDocsFragment() {
        DocsFragment docsFragment = new DocsFragment();

        Bundle arguments = new Bundle();
        // The docs tab uses the bare key "owner_id", without the package prefix the other tabs
        // use.
        arguments.putLong("owner_id", Long.parseLong(uid_str));
        docsFragment.setArguments(arguments);

        return docsFragment;
    }

    /**
     * The friends tab receives the id as a string, like the info tab, and is built from the
     * FriendsActivity class.
     */
    public final BaseFragment createFriendsFragment() {
        FriendsActivity friendsFragment = new FriendsActivity();

        Bundle arguments = new Bundle();
        arguments.putString("com.zaltatro.app.user_id", uid_str);
        friendsFragment.setArguments(arguments);

        return friendsFragment;
    }

    public final BaseFragment createFollowersFragment(boolean followers) {
        FollowersFragment friendsFragment = new FollowersFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("com.zaltatro.app.user_id", Long.parseLong(uid_str));
        // true produces the followers list, and false the subscriptions list that onTabSelected
        // stores in subscriptionsFragment.
        arguments.putBoolean("com.zaltatro.app.followers", followers);
        friendsFragment.setArguments(arguments);

        return friendsFragment;
    }

    public final BaseFragment createGiftsFragment() {
        GiftsFragment giftsFragment = new GiftsFragment();

        Bundle arguments = new Bundle();
        arguments.putLong("com.zaltatro.app.user_id", Long.parseLong(uid_str));
        giftsFragment.setArguments(arguments);

        return giftsFragment;
    }

    /**
     * Passes the freshly loaded user to the info tab if that tab has been created. Otherwise the
     * update is dropped.
     */
    @Override
    public void onUserRefreshed(User user) {
        if (infoFragment != null) {
            ((ProfileInfoFragment) infoFragment).userRefreshed(user);
        }
    }
}
