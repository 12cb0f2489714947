/*
 * Builds the app's main screen, which has two layouts: on phones a ViewPager shows one fragment
 * per tab, and on tablets tab fragments are added lazily into one container and switched by hiding
 * and showing them. The tab list in tabs is built once in onCreate from preferences, and the pager
 * adapter, the page listener and the menu and refresh handlers all find the active fragment
 * through it. Account switches and returns from the accounts screen go through onActivityResult
 * with request code 2, which removes every fragment, rebuilds the pages and restarts polling and
 * counters. Background threads fetch counters, group unread counts and stickers, and their
 * callbacks raise notifications or store results.
 */
package com.zaltatro.app;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zaltatro.app.account.Account;
import com.zaltatro.app.api.Counters;
import com.zaltatro.app.history.History;
import com.zaltatro.app.history.HistoryActivity;
import com.zaltatro.app.notifications.FriendNotification;
import com.zaltatro.app.notifications.GroupMessagesNotification;
import com.zaltatro.app.notifications.GroupsInvitesNotification;
import com.zaltatro.app.notifications.PhotosNotification;
import com.zaltatro.app.notifications.RepliesNotification;
import com.zaltatro.app.push.Push;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.smile.StickerConfig;
import com.zaltatro.app.sync.SyncLogic;
import com.zaltatro.app.tabs.TabInfo;
import com.zaltatro.app.tabs.TabsInfo;
import com.zaltatro.utils.OnlineFriends;
import com.zaltatro.utils.ProxyManager;
import com.zaltatro.utils.ScreenOrientationHelper;
import com.zaltatro.utils.UpdateChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity implements KTabActivity, TabListener {
    /**
     * Ordered tab ids, filled in onCreate. Its index matches the pager position, and
     * MyAdapter.instantiateItem stores each page's fragment back into it.
     */
    public final TabsInfo tabs = new TabsInfo();
    /**
     * Runs the delayed start-up tasks. onPause sets it to null when the activity is finishing, so
     * nothing may post to it after that.
     */
    public Handler handler = new Handler();
    /**
     * Stays null in tablet mode. fillMenuItems, onRefreshButton and onOptionsItemSelected test it
     * instead of isTabletUi to pick pager or container mode.
     */
    public ViewPager mPager;
    public boolean isTabletUi;

    public MessagesFragment messagesFragment;
    public NewsFragment newsFragment;
    public BaseFragment profileFragment;
    public BaseFragment friendsFragment;
    public NewsCommentsFragment newsCommentsFragment;
    public NotificationsFragment repliesFragment;
    public BaseFragment groupsFragment;
    public BaseFragment favesFragment;
    public BaseFragment videoFragment;
    public BaseFragment audioFragment;

    /**
     * The fragment visible in the tablet container. showFragment compares against it to skip
     * redundant transactions and to hide the previous fragment.
     */
    public BaseFragment currentFragment = null;

    public MainActivity(){
// Set in the constructor so the inherited flag is already false before any BaseActivity code reads
// it.
goHomeOnHeaderClick = false;
    }


    /**
     * Finishes the activity first either way. With no block password stored it opens BlockActivity
     * with the "block" extra. Otherwise it sets the block flag, shows a toast and refreshes the
     * messages widgets.
     */
    public final void blockClick() {
        finish();
        if (!BlockActivity.hasBlockPassword(this)) {
            Intent intent = new Intent(this, BlockActivity.class);
            intent.putExtra("block", true);
            startActivity(intent);
        } else {
            BlockActivity.setBlockFlag(this, true);
            Toast.makeText(this, getText(R.string.toast_application_blocked), Toast.LENGTH_SHORT).show();
            KateWidgetMessages.updateAll(this);
        }
    }

    /**
     * Fetches the unread dialog count for each group session that belongs to the current user and
     * shows a notification for each group whose count is above zero. It does nothing when the
     * preference is off or there is no session.
     */
    public final void checkGroupMessages() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        if(!sharedPreferences.getBoolean("key_group_message_notif", true)) return;
        
        if(KApplication.session==null) return;
        final String mid = KApplication.session.getMid();
        // A copy of the shared map, so the background thread iterates a snapshot while other code
        // may change KApplication.group_sessions.
        final Map<String, Session> group_sessions = new HashMap<String, Session>(KApplication.group_sessions);
        new Thread(){
            @Override
            public void run() {
                for(Map.Entry<String, Session> entry:group_sessions.entrySet()){
                    // Keys have the form "<mid>_<groupId>". For example, "123_456" is kept only
                    // when the active mid is "123", and then 456 is parsed as the group id. A key
                    // without an underscore would throw here.
                    String[] split = (entry.getKey()).split("_");
                    
                    if(!mid.equals(split[0])) continue;
                    
                    final long group_id = Long.parseLong(split[1]);
                    Callback callback = new Callback(null) {
                        @Override public void ready(Object result) {
                            int count = (Integer)result;
                            if(count>0) GroupMessagesNotification.display(MainActivity.this, count, group_id);
                        }
                    };
                    
                    // Each request reports back through its own callback, which keeps its
                    // group_id. A count of 0 raises no notification.
                    entry.getValue().getUnreadDialogsCount(callback, null);
                }
            }
        }.start();
    }

    /**
     * Shows the horizontal divider under the tabs only for the five themes listed, and hides it
     * with GONE for every other theme. Null is accepted because tablet layouts may not contain the
     * view.
     */
    public final void checkVisibleByThemeTHD(View tabsHorDivider) {
        if(tabsHorDivider==null) return;
        int theme = Theme;
        if(theme==R.style.KateLight || theme==R.style.KateOldLight || theme==R.style.KateDark || theme==R.style.KatePink || theme==R.style.KateOrange) tabsHorDivider.setVisibility(View.VISIBLE);
        else tabsHorDivider.setVisibility(View.GONE);
    }

    /**
     * Drops every cached fragment reference without touching the FragmentManager. onPause calls it
     * when the activity is finishing so nothing outlives the activity.
     */
    public final void clearFragmentReferences() {
        messagesFragment = null;
        newsFragment = null;
        profileFragment = null;
        friendsFragment = null;
        newsCommentsFragment = null;
        repliesFragment = null;
        groupsFragment = null;
        favesFragment = null;
        videoFragment = null;
        audioFragment = null;
        currentFragment = null;
    }

    /**
     * Only after the user confirms, all accounts are logged out and the activity finishes.
     * Choosing "no" just closes the dialog.
     */
    public final void confirmLogout(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.confirm_delete_all_accounts).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                logoutAllAccounts();
                finish();
            }
        }).setNegativeButton(R.string.no, null).create().show();
    }

    /**
     * Passes the current user's mid as a long owner id. This needs a non-null session with a
     * numeric mid, or parseLong throws.
     */
    public final BaseFragment createAudioFragment() {
        BaseFragment audio = new AudioFragment();
        Bundle args = new Bundle();
        args.putLong("com.zaltatro.app.owner_id", Long.parseLong(KApplication.session.getMid()));
        audio.setArguments(args);
        return audio;
    }

    /**
     * Same pattern as createAudioFragment, but the mid is passed under the user_id key.
     */
    public final BaseFragment createGroupsFragment() {
        BaseFragment fragment = new GroupsFragment();
        Bundle args = new Bundle();
        args.putLong("com.zaltatro.app.user_id", Long.parseLong(KApplication.session.getMid()));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes the post cursor position from the launching intent only when one was given. With no
     * extra, -1 comes back and the fragment gets no arguments at all.
     */
    public final NewsFragment createNewsFragment() {
        NewsFragment fragment = new NewsFragment();
        int pos = getIntent().getIntExtra("com.zaltatro.app.post_cursor_position", -1);
        if(pos!=-1){
            Bundle args = new Bundle();
            args.putInt("com.zaltatro.app.post_cursor_position", pos);
            fragment.setArguments(args);
        }
        return fragment;
    }

    public final BaseFragment createVideoFragment() {
        BaseFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putLong("com.zaltatro.app.user_id", Long.parseLong(KApplication.session.getMid()));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Menu item ids are indexes into the accounts list. Accounts that are hidden while
     * HiddenChats.locked is true are skipped, but their index is still used up, so ids may have
     * gaps. The current account is shown checked.
     */
    public final void displayAccountsMenu(View button) {
        PopupMenu popupMenu = new PopupMenu(this, button);
        Menu menu = popupMenu.getMenu();
        int number = 0;
        ArrayList<Account> accounts = KApplication.accountManager.accounts;
        int size = accounts.size();
        for (int i = 0; i < size; i++) {
            Account account = accounts.get(i);
            number++;
            if (!account.hidden || !HiddenChats.locked) {
                MenuItem item = menu.add(0, i, number, account.user_name);
                if (account.mid.equals(KApplication.session.getMid())) {
                    item.setChecked(true).setCheckable(true);
                }
            }
        }
        // The item id is also used to index KApplication.sessions, so that list must line up with
        // accountManager.accounts. Picking the current account does nothing.
        popupMenu.setOnMenuItemClickListener(item -> {
            int account_index = item.getItemId();

            if (KApplication.session!=null && KApplication.session.getMid().equals(KApplication.accountManager.accounts.get(account_index).mid)) return false;
            KApplication.session = KApplication.sessions.get(account_index);
            KApplication.saveActiveSession();
            // Calls onActivityResult with the accounts request code so an in-place switch takes
            // the same reload path as returning from AccountsActivity. Null data means
            // quick_logout stays false, so online status and counters restart.
            onActivityResult(2, RESULT_OK, null);
            return false;
        });
        popupMenu.show();
        Helper.reportItemClick(getClass().getSimpleName(), "accounts");
    }

    /**
     * The four display...Once helpers pass true, which the notification classes take as a
     * display-once flag. The replies variant also passes null for its optional details.
     */
    public final void displayFriendNotificationOnce(int count) {
        FriendNotification.display(this, count, true);
    }

    public final void displayGroupsNotificationOnce(int count) {
        GroupsInvitesNotification.display(this, count, true);
    }

    public final void displayPhotosNotificationOnce(int count) {
        PhotosNotification.display(this, count, true);
    }

    @Override
    public void displayRefreshState() {
        // Shows the progress bar when the visible tab's fragment is refreshing. Tab switches and
        // page changes call this so the bar follows the active fragment.
        showProgressBar(getRefreshState());
    }

    public final void displayRepliesNotificationOnce(int count) {
        RepliesNotification.display(this, count, true, true, null, null, null, null, null);
    }

    /**
     * Two choices: index 0 closes the app, and index 1 asks for confirmation before logging out
     * every account.
     */
    public final void exitClick() {
        CharSequence[] items = {getText(R.string.close_app), getText(R.string.logout)};
        AlertDialog.Builder titleBuilder = new AlertDialog.Builder(this);
        titleBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                if (position == 0) {
                    finish();
                }
                if (position == 1) {
                    confirmLogout();
                }
            }
        });
        AlertDialog dialog = titleBuilder.create();
        dialog.show();
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        if(mPager !=null){
            int pos = mPager.getCurrentItem();
            TabInfo tabInfo = tabs.get(pos);
            BaseFragment fragment = tabInfo.fragment;
            if(fragment !=null) fragment.fillMenuItems(menu);
        }
        else if(currentFragment !=null) currentFragment.fillMenuItems(menu);
        
        if(KApplication.isTabletUi) menu.findItem(R.id.comments).setVisible(false);
        if(!History.enabled()) menu.findItem(R.id.history).setVisible(false);
        return true;
    }

    /**
     * Handles the counters result. The message count always updates the shared counter. Each other
     * counter raises a notification only when it is above zero and its preference is on. Errors
     * are ignored.
     */
    public final Callback counterCallback = new Callback(this) {
        @Override public void error(Throwable error) {

        }
        
        @Override public void ready(Object result) {
            Counters counters = (Counters) result;
            KApplication.newMessageCounter.setValue(counters.messages);
            if (counters.friends > 0) {
                if (friendsNotificationsEnabled()) {
                    displayFriendNotificationOnce(counters.friends);
                }
            }
            if (counters.notifications > 0) {
                // Replies notify only when the counters' date is newer than the stored "lnf"
                // value. For example, a stored 1000 with counters.date 1000 shows nothing, while
                // 1001 does.
                if (counters.date > getLastNotificationDate()) {
                    if (replesNotificationsEnabled()) {
                        displayRepliesNotificationOnce(counters.notifications);
                    }
                }
            }
            if(counters.groups>0){
                if(groupsInvitesNotificationsEnabled()) displayGroupsNotificationOnce(counters.groups);
            }
            if(counters.photos>0){
                if(photoTagNotificationsEnabled()) displayPhotosNotificationOnce(counters.photos);
            }
        }
    };

    /**
     * Runs the counters request on a new thread. Its result goes to counterCallback. Nothing
     * happens without a session.
     */
    public final void getCounters() {
        if(KApplication.session==null) return;
        
        new Thread(){
            @Override
            public void run() {
                KApplication.session.getCounters(counterCallback, MainActivity.this);
            }
        }.start();
    }

    /**
     * Maps the stored first-tab index to a tab id. The default "3" gives MessagesTab, and any
     * other number outside 0 to 3 falls back to the news tab. A stored value that is not a number
     * makes parseInt throw.
     */
    public final String getDefaultTab() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        String firstTabKey = (String)getText(R.string.key_first_tab);
        int firstTabIndex = Integer.parseInt(shared.getString(firstTabKey, "3"));
        if(firstTabIndex==0) return "PostsNewsActivityTab";
        if(firstTabIndex==1) return "FriendsTab";
        if(firstTabIndex==2) return "ProfileTab";
        if(firstTabIndex==3) return "MessagesTab";
        return "PostsNewsActivityTab";
    }
    
    /**
     * In tablet mode it asks currentFragment. In pager mode it reads the refreshState field of the
     * fragment at the current page. Both return false when there is no fragment yet.
     */
    public boolean getRefreshState(){
        if(isTabletUi){
            if(currentFragment==null) return false;
            return currentFragment.getRefreshState();
        }
        else{
            if(mPager ==null) return false;
            int pos = mPager.getCurrentItem();
            TabInfo tabInfo = tabs.get(pos);
            BaseFragment fragment = tabInfo.fragment;
            return fragment !=null && fragment.refreshState;
        }
    }

    /**
     * Used after restoreFragmentReferences on tablets. After recreation the FragmentManager may
     * still hold fragments that are shown while currentFragment is null, so showFragment would
     * never hide them. Hiding them all first leaves only the selected one visible.
     */
    public final void hideAllFragments() {
        BaseFragment[] fragments = {newsFragment, profileFragment, messagesFragment, friendsFragment, newsCommentsFragment, repliesFragment, groupsFragment, audioFragment, favesFragment, videoFragment};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        
        for(int j=0; j<fragments.length; j++){
            BaseFragment fragment = fragments[j];
            if(fragment!=null) transaction.hide(fragment);
        }
        
        transaction.commitAllowingStateLoss();
    }

    /**
     * Only the phone layout can hide its tab strip. The tablet left pane stays visible whatever
     * the preference says.
     */
    public final void hideTabs() {
        if(!isTabletUi) {
            boolean showTabs = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_show_tabs", true);
            if (!showTabs) findViewById(R.id.tabs1).setVisibility(View.GONE);
        }
    }

    /**
     * Updates the highlighted tab in the tab strip fragment without changing the page. It does
     * nothing if the fragment is not attached yet.
     */
    public final void highlightTab(String tabid) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.tabs1);
        if(fragment!=null) {
            TabSelector selector = (TabSelector) fragment;
            selector.selectTab(tabid);
        }
    }

    public final boolean isCloseConfirmEnabled() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getBoolean("key_confirm_close", false);
    }

    /**
     * Removes every fragment and stops long polling and online status. The caller restarts them
     * once the new account's pages are built.
     */
    public final void logOut() {
        removeAllFragments();
        KApplication.longPoll.stop();
        KApplication.online.stop(false);
    }

    /**
     * Push unregistration starts first, because it works from its own copy of sessions, which are
     * cleared a few lines later. The session becomes null and the stored account list is saved
     * empty.
     */
    public final void logoutAllAccounts() {
        unregisterPushForAllAccounts();
        KApplication.longPoll.stop();
        KApplication.online.stop(true);
        KApplication.session = null;
        KApplication.accountManager.accounts.clear();
        KApplication.accountManager.saveAccounts();
        KApplication.sessions.clear();
        KApplication.group_sessions.clear();
    }

    /**
     * Tablets use FriendsActivity and phones use FriendsFragment. Both get the current mid as a
     * string and the online_first flag. The pager passes true, and tablet tab selection passes
     * false.
     */
    public final BaseFragment makeFriendsFragment(boolean showOnlineFirst) {
        BaseFragment fragment = isTabletUi? new FriendsActivity() : new FriendsFragment();
        Bundle args = new Bundle();
        args.putString("com.zaltatro.app.user_id", KApplication.session.getMid());
        args.putBoolean("online_first", showOnlineFirst);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tablets always get ProfileFragment. Phones get it only when key_profile_tab is "1", and
     * otherwise get DashboardFragment.
     */
    public final BaseFragment makeProfileFragment() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        String prefProfileType = shared.getString("key_profile_tab", "0");

        BaseFragment newFragment;
        if(isTabletUi || prefProfileType.equals("1")) newFragment = new ProfileFragment();
        else newFragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putString("com.zaltatro.app.user_id", KApplication.session.getMid());
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is used by startAccountsActivity and by the in-place account switch in
        // displayAccountsMenu. With no session left after the accounts screen, the activity just
        // finishes.
        if (requestCode == 2) {
            if(KApplication.session==null) {
                finish();
                return;
            }

            if (resultCode == RESULT_OK) {
                try {
                    boolean quick_logout = false;
                    if (data != null) {
                        // A true "login" extra marks a quick logout. Online status and the counter
                        // fetch are then left off for the new account.
                        quick_logout = data.getBooleanExtra("login", false);
                    }

                    logOut();

                    // The adapter returns POSITION_NONE for every page, so notifyDataSetChanged
                    // makes the pager recreate all pages for the new account. A missing adapter
                    // means none was set in onCreate because there was no session then.
                    if (!isTabletUi) {
                        PagerAdapter pagerAdapter = mPager.getAdapter();
                        if (pagerAdapter != null) {
                            mPager.getAdapter().notifyDataSetChanged();
                        } else {
                            mPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
                        }
                    }

                    selectInitialTab();
                    KApplication.longPoll.start();
                    if (!quick_logout) KApplication.online.start();

                    KateWidgetMed.refresh(this);

                    // Birthday and sticker checks wait 5 seconds so they do not compete with the
                    // reload. The cached vmoji images and recent stickers are reset because they
                    // belong to the previous account.
                    handler.postDelayed(() -> BirthdayHelper.checkBirthdaysIfRequired(this), 5000L);
                    handler.postDelayed(() -> refreshStickers(), 5000L);

                    if (!quick_logout) getCounters();

                    Vmoji.images = null;
                    RecentStickers.reset();
                } catch (Exception e) {
                    Helper.reportError(e);
                    e.printStackTrace();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // From Android 12 (S) the activity is finished explicitly before the default back handling
        // runs.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) finish();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets change the left pane width. The call returns at once on phones.
        setLeftPaneWidthByOrientation( newConfig.orientation );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KApplication.initIsTabletUi();
        isTabletUi = KApplication.isTabletUi;

        if(isTabletUi) setContentView(R.layout.tablet_main);
        else if(isTabsBottom()) setContentView(R.layout.main_botom);
        else setContentView(R.layout.main);

        // With default preferences (profile on, messages center on, news on, friends off) the
        // order is ProfileTab, MessagesTab, PostsNewsActivityTab. With messages_center off,
        // MessagesTab moves after the news tab instead.
        if(profileTabEnabled()) tabs.add("ProfileTab");
        if(isMessagesCenter()) tabs.add("MessagesTab");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        boolean newsTabEnabled = sp.getBoolean("key_news_tab", true);
        if(newsTabEnabled) tabs.add("PostsNewsActivityTab");

        if(!isMessagesCenter()) tabs.add("MessagesTab");

        String key_friends_button = getString(R.string.key_friends_button);
        boolean friendsEnabled = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean(key_friends_button, false);
        if(friendsEnabled) tabs.add("FriendsTab");

        if(!isTabletUi) {
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setOnPageChangeListener(pageChangeListener);
            // Keeps two pages on each side of the current one alive, so switching between nearby
            // tabs does not recreate them.
            mPager.setOffscreenPageLimit(2);
            checkVisibleByThemeTHD(findViewById(R.id.iv_tabs_hor_divider));
        }

        // On tablets, fragments that survived recreation are found by their tags, then hidden so
        // that only the tab chosen next is shown.
        if(isTabletUi) restoreFragmentReferences();
        if(isTabletUi) hideAllFragments();

        BirthdayService.schedule( this );
        BirthdayHelper.checkBirthdaysIfRequired( this );

        hideHomeButton();
        setupMenuButton();
        // show accounts button only if there is more than one account
        if(KApplication.accountManager.accounts.size()>1) setupAccountsButton();
        setupSearchButton();
        setupRefreshButton();

        boolean session_not_null = KApplication.session!=null;
        // The adapter and initial tab are set only when a session exists. Without one, the
        // accounts screen opens, and its result later builds the pages through onActivityResult.
        if(session_not_null){
            if(!isTabletUi) mPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
            selectInitialTab();
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    KApplication.online.start();
                    checkGroupMessages();
                    new TimezoneChecker().checkServerTime();
                }
            }, 2000);

            requestNotificationsPermission();
        }
        else startAccountsActivity();

        // Copied into a final variable so the delayed runnable can use it.
        final boolean have_session = session_not_null;
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                UpdateChecker.checkSometimes(MainActivity.this, have_session);
                UpdateService.runIfRequired();
            }
        },4000);

        handler.postDelayed(()->getCounters(), 300);

        ReleaseNotes.display(this, session_not_null);

        hideTabs();

        ScreenOrientationHelper screenOrientationHelper = new ScreenOrientationHelper();
        int orientation = screenOrientationHelper.getOrientation(KApplication.current);
        // Applies the left pane width for the starting orientation. Later changes come through
        // onConfigurationChanged.
        setLeftPaneWidthByOrientation(orientation);

        reportOptions();

        KApplication.startPushService();

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        String headerTitle = shared.getString("header_title", null);
        // A stored header title overrides the default one. Both null and empty are ignored.
        if(!TextUtils.isEmpty(headerTitle)) setHeaderTitle(headerTitle);
        
        OnlineFriends.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Updates the progress bar each time the menu is built, then fills items from the active
        // fragment.
        displayRefreshState();
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With close confirmation on, the back key is consumed and a dialog decides whether to
        // finish. Otherwise normal back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && isCloseConfirmEnabled()) {
            showCloseConfirmDialog();
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent){
       super.onNewIntent( intent );
       // Lets a new intent switch tabs. Intents without a current_tab extra leave the current tab
       // as it is.
       String current_tab = intent.getStringExtra("current_tab");
       if(current_tab!=null) selectTab(current_tab);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Search and accounts return true at once. Settings, comments, birthdays, history and
            // the open-link dialog fall through to super after they are handled. Ids not matched
            // here go to the active fragment.
            int mid = item.getItemId();
            if (mid == R.id.search) {
                onSearch();
                return true;
            }
            if (mid == R.id.settings) {
                Intent settings = new Intent();
                settings.setClass(this, Settings.class);
                startActivity(settings);
            } else if (mid == R.id.accounts) {
                startAccountsActivity();
                return true;
            } else if (mid == R.id.comments) {
                Intent commentsIntent = new Intent("android.intent.action.VIEW");
                commentsIntent.setClass(this, NewsCommentsActivity.class);
                startActivity(commentsIntent);
            } else if (mid == R.id.exit) exitClick();
            else if (mid == R.id.birthdays) {
                Intent birthdays = new Intent();
                birthdays.setClass(this, BirthdaysActivity.class);
                startActivity(birthdays);
            } else if (mid == R.id.block) blockClick(); 
            else if(mid==R.id.history){
                Intent intent = new Intent(this, HistoryActivity.class);
                startActivity(intent);
            }
            else if(mid == R.id.open_link) showOpenLinkDialog();
            else {
                boolean handled = false;
                if(mPager !=null){
                    int pos = mPager.getCurrentItem();
                    TabInfo tabInfo = tabs.get(pos);
                    Fragment fragment = tabInfo.fragment;
                    if(fragment!=null) handled = fragment.onOptionsItemSelected(item);
                }
                else{
                    if(currentFragment!=null) handled = currentFragment.onOptionsItemSelected(item);
                }
                
                if(handled) return true;
            }
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
            if(e instanceof OutOfMemoryError) KApplication.getImageLoader().clearMemoryCache();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleanup runs only when the activity is really finishing, not on an ordinary pause.
        // Notifications are cancelled, pending handler tasks are dropped, and hidden chats are
        // locked again so they need unlocking on the next start.
        if (isFinishing()) {
            KApplication.online.stop(false);
            KApplication.accountManager.refreshAccounts();
            
            FriendNotification.cancel(this);
            RepliesNotification.cancel(this);
            GroupsInvitesNotification.cancel(this);
            PhotosNotification.cancel(this);
            GroupMessagesNotification.cancel(this);
            
            clearFragmentReferences();
            mPager =null;
            handler.removeCallbacksAndMessages(null);
            handler =null;
            HiddenChats.locked = true;
            tabs.clear();
        }
    }

    @Override
    public void onRefreshButton(){
        if(mPager !=null){
            int pos = mPager.getCurrentItem();
            TabInfo tabInfo = tabs.get(pos);
            BaseFragment fragment = tabInfo.fragment;
            if(fragment !=null) fragment.onRefreshButton();
        }
        else{
            if(currentFragment !=null) currentFragment.onRefreshButton();
        }
    }

    public void onSearch() {
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onSearchRequested() {
        onSearch();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onTabSelected(String tabFragmentId) {
        if(!isTabletUi) {
            int index = tabs.getTabIndex(tabFragmentId);
            scrollToTop(tabFragmentId, index);
            
            if( mPager !=null) mPager.setCurrentItem(index, false);
        } else {
            // In tablet mode, fragments are created on first use and cached in their fields. A
            // repeat tap on the news tab while it is showing scrolls it to the top. ProfileTab and
            // StoriesTab open screens instead of using the container.
            if (tabFragmentId.equals("PostsNewsActivityTab")) {
                if (newsFragment == null) {
                    newsFragment = createNewsFragment();
                } else if (currentFragment == newsFragment) newsFragment.jumpTop();
                showFragment(newsFragment, "PostsNewsActivityTab");
            }
            if (tabFragmentId.equals("ProfileTab"))
                Helper.ShowProfile(KApplication.session.getMid(), this);

            if (tabFragmentId.equals("StoriesTab")) {
                Intent storiesIntent = new Intent(this, StoriesActivity.class);
                startActivity(storiesIntent);
            }

            if (tabFragmentId.equals("MessagesTab")) {
                if (messagesFragment == null) messagesFragment = new MessagesFragment();
                showFragment(messagesFragment, "MessagesTab");
            }
            if (tabFragmentId.equals("FriendsTab")) {
                if (friendsFragment == null) friendsFragment = makeFriendsFragment(false);
                showFragment(friendsFragment, "FriendsTab");
            }
            if (tabFragmentId.equals("CommentsTab")) {
                if (newsCommentsFragment == null) newsCommentsFragment = new NewsCommentsFragment();
                showFragment(newsCommentsFragment, "CommentsTab");
            }
            if (tabFragmentId.equals("RepliesTab")) {
                if (repliesFragment == null) repliesFragment = new NotificationsFragment();
                showFragment(repliesFragment, "RepliesTab");
            }
            if (tabFragmentId.equals("FavesTab")) {
                if (favesFragment == null) favesFragment = new FavesActivity();
                showFragment(favesFragment, "FavesTab");
            }
            if(tabFragmentId.equals("VideoTab")){
                if(videoFragment==null) videoFragment = createVideoFragment();
                showFragment(videoFragment, "VideoTab");
            }
            if(tabFragmentId.equals("GroupsTab")){
                if(groupsFragment==null) groupsFragment = createGroupsFragment();
                showFragment(groupsFragment, "GroupsTab");
            }
            if(tabFragmentId.equals("AudioTab")){
                if(audioFragment==null) audioFragment = createAudioFragment();
                showFragment(audioFragment, "AudioTab");
            }
        }
        // Runs after either mode so the progress bar matches the newly selected fragment.
        displayRefreshState();
    }

    /**
     * Runs at minimum priority and fetches the active sticker set only when none has been
     * downloaded yet. The account id is read before the request, so the result is stored for the
     * account that asked for it even if the session changes meanwhile.
     */
    public final void refreshStickers() {
        Thread requestThread = new Thread(){
            @Override
            public void run() {
                if(KApplication.session!=null && !StickerConfig.stickersDownloaded()){
                    final long acc_id = Long.parseLong(KApplication.session.getMid());
                    Callback stickers_callback = new Callback(MainActivity.this) {
                        @Override public void ready(Object result) {
                            ArrayList stickers = (ArrayList)result;
                            StickerConfig.moveSmilesToTop(stickers);
                            StickerConfig.setStickers(stickers, acc_id);
                        }
                    };
                    KApplication.session.getStockItems(null, "stickers", false, "active", false, null, stickers_callback, MainActivity.this);
                }
            }
        };
        requestThread.setPriority(Thread.MIN_PRIORITY);
        requestThread.start();
    }

    /**
     * Removes every cached tablet fragment and every pager page fragment in one transaction and
     * clears their references. tabs keeps its ids, so the pager can rebuild the same tab list.
     */
    public final void removeAllFragments() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (newsFragment != null) {
            transaction.remove(newsFragment);
            newsFragment = null;
        }
        if (profileFragment != null) {
            transaction.remove(profileFragment);
            profileFragment = null;
        }
        if (messagesFragment != null) {
            transaction.remove(messagesFragment);
            messagesFragment = null;
        }
        if (friendsFragment != null) {
            transaction.remove(friendsFragment);
            friendsFragment = null;
        }
        if (newsCommentsFragment != null) {
            transaction.remove(newsCommentsFragment);
            newsCommentsFragment = null;
        }
        if (repliesFragment != null) {
            transaction.remove(repliesFragment);
            repliesFragment = null;
        }
        if(groupsFragment!=null){
            transaction.remove(groupsFragment);
            groupsFragment = null;
        }
        if(favesFragment!=null){
            transaction.remove(favesFragment);
            favesFragment = null;
        }
        if(videoFragment!=null){
            transaction.remove(videoFragment);
            videoFragment = null;
        }
        if(audioFragment!=null){
            transaction.remove(audioFragment);
            audioFragment = null;
        }

        for(int i=0; i<tabs.size(); i++){
            TabInfo tabInfo = tabs.get(i);
            BaseFragment fragment = tabInfo.fragment;
            if(fragment!=null){
                transaction.remove(fragment);
                tabInfo.fragment = null;
            }
        }
        
        // The commit allows state loss so it can run from onActivityResult after the state has
        // been saved.
        transaction.commitAllowingStateLoss();
        currentFragment = null;
    }

    /**
     * Reports one settings value for about 8 in 100000 launches: it goes on only when nanoTime %
     * 100000 is 99992 to 99999. A second nanoTime reading then picks which of the fifteen settings
     * to report. Errors are logged and reported and never reach the caller.
     */
    public final void reportOptions() {
        try {
            if(System.nanoTime() % 100000 < 99992) return;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            int testIndex = (int)System.nanoTime() % 15;
            if(testIndex==0) Helper.reportStats("profileTabEnabled", "settingsValue", Boolean.toString(profileTabEnabled()));
            else if(testIndex==1) Helper.reportStats("closeUnread", "settingsValue", Boolean.toString( MessageThreadFragment.closeUnreadEnabled() ));
            else if(testIndex==2) Helper.reportStats("photoSize", "settingsValue", sp.getString(getString(R.string.key_photo_size), "0"));
            else if(testIndex==3) Helper.reportStats("header_scroll", "settingsValue", Boolean.toString(isHeaderScrollEnabled()));
            else if(testIndex==4) Helper.reportStats("tabs_bottom", "settingsValue", Boolean.toString(isTabsBottom()));
            else if(testIndex==5) Helper.reportStats("messages_center", "settingsValue", Boolean.toString(isMessagesCenter()));
            else if(testIndex==6) Helper.reportStats("online", "settingsValue", KApplication.online.getValue());
            else if(testIndex==7) Helper.reportStats("key_secret2", "settingsValue", Boolean.toString(Helper.footerAddButtonEnabled(this)));
            else if(testIndex==8) Helper.reportStats("sync", "settingsValue", Boolean.toString(SyncLogic.accountExists(KApplication.session.getMid(), this)));
            else if(testIndex==9) Helper.reportStats("popup_reply", "settingsValue", Boolean.toString( sp.getBoolean("key_popup_reply1", false) ));

            else if(testIndex==10) Helper.reportStats("KateWidgetMini", "settingsValue", Integer.toString(AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, KateWidgetMini.class)).length));
            else if(testIndex==11) Helper.reportStats("KateWidgetMed", "settingsValue", Integer.toString(AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, KateWidgetMed.class)).length));
            else if(testIndex==12) Helper.reportStats("KateWidgetAudio", "settingsValue", Integer.toString(AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, KateWidgetAudio.class)).length));
            else if(testIndex==13) Helper.reportStats("KateWidgetMessages", "settingsValue", Integer.toString(AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, KateWidgetMessages.class)).length));
            
            else if(testIndex==14) Helper.reportStats("proxy", "settingsValue", Boolean.toString(ProxyManager.getEnabled()));
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public final void requestNotificationsPermission() {
        // Notification permission is requested only from Android 13 (TIRAMISU) on, and only when
        // it is not granted yet. Request code 100 is not handled in this class.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) return;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS }, 100);
        }
    }

    /**
     * Looks fragments up by the tags showFragment gave them, so fragments kept by the
     * FragmentManager across recreation are reused instead of duplicated. Each lookup is null when
     * that tab was never shown.
     */
    public final void restoreFragmentReferences() {
        newsFragment = (NewsFragment) getSupportFragmentManager().findFragmentByTag("PostsNewsActivityTab");
        profileFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("ProfileTab");
        messagesFragment = (MessagesFragment) getSupportFragmentManager().findFragmentByTag("MessagesTab");
        friendsFragment = (FriendsActivity) getSupportFragmentManager().findFragmentByTag("FriendsTab");
        newsCommentsFragment = (NewsCommentsFragment) getSupportFragmentManager().findFragmentByTag("CommentsTab");
        repliesFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag("RepliesTab");
        groupsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("GroupsTab");
        favesFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("FavesTab");
        videoFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("VideoTab");
        audioFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("AudioTab");
    }

    /**
     * Only the news tab scrolls to top, and only when its index is already the current page.
     */
    public final void scrollToTop(String tabId, int index) {
        if(tabId.equals("PostsNewsActivityTab")){
            if(mPager !=null && index==mPager.getCurrentItem()){
                TabInfo tabInfo = tabs.get(index);
                BaseFragment fragment = tabInfo.fragment;
                if(fragment!=null) fragment.jumpTop();
            }
        }
    }

    /**
     * An explicit current_tab extra wins over the default tab. Disabled tabs then fall back in a
     * chain: news to profile, then profile to messages. For example, a request for news with news
     * and profile both off ends on MessagesTab.
     */
    public final void selectInitialTab() {
        Intent intent = getIntent();
        String current_tab = intent.getStringExtra("current_tab");
        if(current_tab==null) current_tab = getDefaultTab();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        boolean newsTabEnabled = sp.getBoolean("key_news_tab", true);
        if (current_tab.equals("PostsNewsActivityTab") && !newsTabEnabled) current_tab = "ProfileTab";

        if (current_tab.equals("ProfileTab") && !profileTabEnabled()) current_tab = "MessagesTab";
        selectTab(current_tab);
    }

    /**
     * Landscape gets the maximum news pane width, and every other orientation gets the minimum. It
     * needs the tabs1 view to sit in a LinearLayout, because of the cast to its layout params.
     */
    public final void setLeftPaneWidthByOrientation(int orientation) {
        if(!isTabletUi) return;

        View leftPane = findViewById(R.id.tabs1);
        if(leftPane==null) return;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftPane.getLayoutParams();
        if(orientation==Configuration.ORIENTATION_LANDSCAPE) layoutParams.width = Helper.getDIP(KApplication.LEFT_PANE_NEWS_MAX_WIDTH);
        else layoutParams.width = Helper.getDIP(KApplication.LEFT_PANE_NEWS_MIN_WIDTH);
    }

    /**
     * onCreate calls this only when there is more than one account. The account_button preference
     * can still keep the header button hidden.
     */
    public void setupAccountsButton() {
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("account_button", true)) return;
        
        View accountsButton = findViewById(R.id.header_accounts);
        accountsButton.setVisibility(View.VISIBLE);
        accountsButton.setOnClickListener(v->displayAccountsMenu(v));
    }

    public final void showCloseConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Choosing yes finishes the activity. Choosing no, or touching outside the dialog, just
        // dismisses it.
        builder.setMessage(R.string.close_confirm_message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        }).setNegativeButton(R.string.no, null);
        AlertDialog yesNoDialog = builder.create();
        yesNoDialog.setCanceledOnTouchOutside(true);
        yesNoDialog.show();
    }

    /**
     * Hides the previous fragment and adds the new one with its tag on first use, or shows it
     * again later. The tag is what restoreFragmentReferences uses to find it after recreation.
     */
    public final void showFragment(BaseFragment fragment, String tag) {
        if(currentFragment==fragment) return;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if(currentFragment!=null) transaction.hide(currentFragment);
        if(!fragment.isAdded()) transaction.add(R.id.container, fragment, tag);
        else transaction.show(fragment);

        transaction.commitAllowingStateLoss();

        // Set only after the commit is queued, so the next call hides this fragment.
        currentFragment = fragment;
    }

    public final void showOpenLinkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.open_link);
        View open_link_view = LayoutInflater.from(this).inflate(R.layout.add_link, null);
        final EditText input = (EditText) open_link_view.findViewById(R.id.et_link);

        builder.setView(open_link_view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Empty input is ignored. Text without "vk.com" or "vkontakte.ru" (ignoring case)
                // gets "vk.com/" added first, so "example" becomes "vk.com/example". A toast
                // appears when the link cannot be opened.
                String text = input.getText().toString();
                if(!text.isEmpty()){
                    if(!text.toLowerCase().contains("vk.com") && !text.toLowerCase().contains("vkontakte.ru")) text = "vk.com/" + text;
                    if(!Helper.openVK_COMlink(text, MainActivity.this)){
                        Toast.makeText(getApplicationContext(), R.string.open_link_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.label_cancel, null);

        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    public final void startAccountsActivity() {
        Intent intent = new Intent();
        intent.setClass(this, AccountsActivity.class);
        // Request code 2 sends the result to the reload branch of onActivityResult.
        startActivityForResult(intent, 2);
    }

    public final void unregisterPushForAllAccounts() {
        // With no push token there is nothing to unregister. Only sessions whose account is marked
        // push-registered get an unregister call, one after another on a background thread.
        if(Push.token == null) return;

        final ArrayList<Session> sessions_copy = new ArrayList<Session>(KApplication.sessions);
        Thread unregister_thread = new Thread(){
            @Override public void run() {
                for(Session session:sessions_copy){
                    if(session.account.push_registered) session.unregisterDevice(Helper.installation_id(), null, MainActivity.this);
                }
            }
        };
        unregister_thread.start();
    }

    /**
     * Dragging the pager is reported for usage stats. Selecting a page highlights its tab and
     * updates the progress bar for the fragment now shown.
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener(){
        @Override
        public void onPageScrollStateChanged(int state) {
            if(state == ViewPager.SCROLL_STATE_DRAGGING) Helper.reportItemClick(MainActivity.this.getClass().getSimpleName(), "viewpager_dragging");
        }

        @Override
        public void onPageSelected(int position) {
            String tabId = tabs.get(position).id;
            highlightTab(tabId);
            displayRefreshState();
        }
    };

    /**
     * Shows the tab, then highlights it, so the tab strip matches even when the selection did not
     * come from the strip.
     */
    private void selectTab(String id) {
        onTabSelected(id);
        highlightTab(id);
    }

    /**
     * Builds pager pages from tabs. News, profile and friends ids get their own fragments, and any
     * other id, including MessagesTab, gets a MessagesFragment. Only the current page is resumed.
     */
    public class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo tabInfo = tabs.get(position);
            Fragment fragment;
            if(tabInfo.id.equals("PostsNewsActivityTab")) fragment = createNewsFragment();
            else if(tabInfo.id.equals("ProfileTab")) fragment = makeProfileFragment();
            else if(tabInfo.id.equals("FriendsTab")) fragment = makeFriendsFragment(true);
            else fragment = new MessagesFragment();
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE for every page makes notifyDataSetChanged destroy and recreate all
            // pages, which the account switch needs.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records the fragment in its TabInfo, whether it was just created or restored, so
            // code that looks up the current page's fragment finds it.
            Object object = super.instantiateItem(container, position);
            BaseFragment fragment = (BaseFragment)object;
            TabInfo tabInfo = tabs.get(position);
            tabInfo.fragment = fragment;
            return object;
        }
    }

    /**
     * These static helpers read the default preferences. Every notification switch defaults to
     * true, header scroll and bottom tabs default to false, and messages_center defaults to true.
     */
    public static boolean friendsNotificationsEnabled() {
        SharedPreferences sqrSp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        boolean key_push_friends = sqrSp.getBoolean("key_push_friends", true);
        return key_push_friends;
    }

    public static long getLastNotificationDate() {
        SharedPreferences sqrSp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // Returns 0 when nothing has been stored, so any positive counters date is treated as
        // newer.
        return sqrSp.getLong("lnf", 0);
    }

    public static boolean groupsInvitesNotificationsEnabled(){
        SharedPreferences sq = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sq.getBoolean("key_start_groups_invites_notifications", true);
    }

    public static boolean isHeaderScrollEnabled() {
        SharedPreferences sqrSp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        boolean key_header_scroll = sqrSp.getBoolean("key_header_scroll1", false);
        return key_header_scroll;
    }

    public static boolean isMessagesCenter() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sp.getBoolean("messages_center", true);
    }

    public static boolean isTabsBottom() {
        SharedPreferences sqrSp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        boolean key_tabs_bottom = sqrSp.getBoolean("tabs_bottom", false);
        return key_tabs_bottom;
    }

    public static boolean photoTagNotificationsEnabled(){
        SharedPreferences sq = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sq.getBoolean("key_start_photo_tag_notifications", true);
    }

    public static boolean profileTabEnabled(){
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return shared.getBoolean("key_profile_tab_enabled", true);
    }

    public static boolean replesNotificationsEnabled() {
        SharedPreferences sqrSp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sqrSp.getBoolean("key_push_comments", true);
    }

    public static void setLastNotificationDate(long lnf) {
        SharedPreferences sqrSp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // apply writes asynchronously, so a read right after sees the new value in memory, but the
        // disk write may not be finished.
        sqrSp.edit().putLong("lnf", lnf).apply();
    }
}
