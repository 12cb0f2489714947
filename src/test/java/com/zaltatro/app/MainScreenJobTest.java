package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the main screen: tabs on phone and tablet, dashboard, counters, tab and dashboard setup. */
public class MainScreenJobTest extends AppTest {

    @Test
    public void phoneTabsDashboardAndCounters() {
        signIn(1);
        MainActivity main = start(MainActivity.class, null);
        // The counters are asked for a moment after the start.
        later(500);
        // The counters: the badge on the messages tab, and a notification for the friend request.
        TextView badge = main.findViewById(R.id.messages_counter);
        waitFor("badge", () -> badge.isShown() && badge.getText().length() > 0);
        assertEquals("1", badge.getText().toString());
        // The friend request and the unseen replies bring their notifications.
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        waitFor("notifications", () -> opens(nm, FriendsActivity2.class) && opens(nm, NewsCommentsActivity.class));

        // The profile tab holds the dashboard with the account's name.
        main.findViewById(R.id.action_profile).performClick();
        waitFor("dashboard", () -> shows(main, "Anna Petrova"));
        assertTrue(main.findViewById(R.id.action_profile).isSelected());

        // The online mode chosen on the dashboard reaches the stand-in.
        server.store().setOffline(1);
        main.findViewById(R.id.btn_online_state).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("online", () -> server.store().isOnline(1));
        View state = main.findViewById(R.id.mobile_online);
        assertEquals(main.getString(R.string.online), state.getContentDescription());
        main.findViewById(R.id.btn_online_state).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("offline", () -> !server.store().isOnline(1));
        assertEquals(main.getString(R.string.offline), state.getContentDescription());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletTabsAndProfilePane() {
        signIn(1);
        MainActivity main = start(MainActivity.class, null);
        assertTrue(main.isTabletUi);
        // The tablet column opens the dialogs beside it, then the friends.
        waitFor("dialogs", () -> shows(main, "Dmitry Sokolov"));
        assertTrue(main.findViewById(R.id.action_messages).isActivated());
        main.findViewById(R.id.action_friends).performClick();
        waitFor("friends", () -> shows(main, "Clara Smirnova"));
        assertTrue(main.findViewById(R.id.action_friends).isActivated());

        // Profile opens the profile screen with its left pane of counts.
        main.findViewById(R.id.action_profile).performClick();
        Intent profile = nextStarted(main);
        ProfileInfoActivity info = start(ProfileInfoActivity.class, profile);
        later(500);
        waitFor("profile pane", () -> shows(info, "Anna Petrova"));
        ProfileLeftFragment left = null;
        for (androidx.fragment.app.Fragment f : info.getSupportFragmentManager().getFragments())
            if (f instanceof ProfileLeftFragment)
                left = (ProfileLeftFragment) f;
        assertNotNull(left);
        ProfileLeftFragment pane = left;
        // Four friends, one of them (dmitry) online.
        waitFor("friends count", () -> "4 (1)".equals(pane.tv_friends_count.getText().toString()));
    }

    @Test
    public void tabAndDashboardSetup() {
        signIn(1);
        Settings settings = start(Settings.class, null);
        // The admin entries stay or go once the stand-in has answered; then the list is stable.
        waitFor("admin check", () -> settings.findPreference("admin_panel") == null || settings.findPreference("admin_panel").isEnabled());
        tapPreference(settings.getListView(), "key_main_tabs");
        android.widget.ListView tabsScreen = subScreen();
        // A friends tab, opened first.
        tapPreference(tabsScreen, settings.getString(R.string.key_friends_button));
        tapPreference(tabsScreen, settings.getString(R.string.key_first_tab));
        AlertDialog firstTab = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(firstTab).clickOnItem(1);
        // The choice closes the dialog on its next frame, which the test host never draws.
        firstTab.dismiss();
        // A dashboard link to a friend picked from the stand-in's friends list.
        tapPreference(tabsScreen, "dash_links");
        DashConfigActivity dash = start(DashConfigActivity.class, nextStarted(settings));
        android.widget.ListView links = dash.findViewById(R.id.lv_members_list);
        links.performItemClick(null, links.getAdapter().getCount() - 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = nextStarted(dash);
        MembersActivity members = start(MembersActivity.class, pick);
        android.widget.ListView friends = members.findViewById(R.id.lv_user_list);
        waitFor("friends", () -> rowWith(friends, "Boris Ivanov") >= 0);
        int row = rowWith(friends, "Boris Ivanov");
        friends.performItemClick(friends.getChildAt(row - friends.getFirstVisiblePosition()), row, 0);
        assertTrue(members.isFinishing());
        shadowOf(dash).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(members).getResultIntent());
        waitFor("link row", () -> shows(dash, "Boris Ivanov"));

        // The main screen opens on the friends tab, and the dashboard holds the link.
        MainActivity main = start(MainActivity.class, null);
        assertTrue(main.findViewById(R.id.action_friends).isShown());
        assertTrue(main.findViewById(R.id.action_friends).isSelected());
        waitFor("friends tab", () -> shows(main, "Clara Smirnova"));
        main.findViewById(R.id.action_profile).performClick();
        waitFor("dashboard link", () -> shows(main, "Boris Ivanov"));
        View link = ((android.view.ViewGroup) main.findViewById(R.id.linearlayout)).getChildAt(0);
        link.performClick();
        Intent profile = nextStarted(main);
        assertEquals("2", String.valueOf(profile.getExtras().get("com.zaltatro.app.user_id")));
    }

    /** The position of the list row that shows text, or -1. */
    static int rowWith(android.widget.ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).stream().anyMatch(t -> t.contains(text)))
                return list.getFirstVisiblePosition() + i;
        return -1;
    }

    /** Whether a notification is shown that opens the screen cls. */
    static boolean opens(NotificationManager nm, Class<?> cls) {
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            Intent i = n.contentIntent == null ? null : shadowOf(n.contentIntent).getSavedIntent();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return true;
        }
        return false;
    }

    /** Lets the app's delayed work come due (the main looper's clock only moves when told). */
    static void later(long ms) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Taps the row of the preference named key in a preference list (the screen's or a sub-screen's). */
    static void tapPreference(android.widget.ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail("no preference " + key);
    }

    /** The list of the sub-screen that a tap opened (a dialog). */
    static android.widget.ListView subScreen() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    }
}
