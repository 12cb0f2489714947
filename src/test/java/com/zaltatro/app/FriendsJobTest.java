package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: friends, online, requests, suggestions, mutual, followers, friend lists, add and remove. */
public class FriendsJobTest extends AppTest {
    /** The friend lists are cached for the process, which outlives each test's Application. */
    @Before
    @After
    public void forgetLists() {
        com.zaltatro.utils.FriendsListsHelper.friendsList = null;
        com.zaltatro.utils.FriendsListsHelper.listsMap.clear();
        com.zaltatro.utils.FriendsListsHelper.checked = false;
        ProfileFragment.refresh_time = null;
    }

    @Test
    public void ownFriendsListedAndOneRemoved() {
        signIn(1);
        FriendsActivity2 a = start(FriendsActivity2.class, new Intent());
        waitFor("friends", () -> shows(a, "Boris Ivanov") && shows(a, "Clara Smirnova") && shows(a, "Dmitry Sokolov") && shows(a, "Elena Kuznetsova"));

        row(a, "Clara Smirnova").findViewById(R.id.img_menu_item).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(3); // delete the friend
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("removed", () -> !server.store().areFriends(1, 3));
        waitFor("list", () -> !shows(a, "Clara Smirnova"));
        assertTrue(shows(a, "Boris Ivanov"));
    }

    @Test
    public void tabsShowOnlineRequestsAndSuggestionsAndAddFriends() {
        signIn(4); // Dmitry: Anna is online, Fedor asks to be friends, Boris and Elena are friends of friends
        FriendsActivity2 a = start(FriendsActivity2.class, new Intent());
        waitFor("friends", () -> rows(page(a, 0)).contains("Clara Smirnova"));

        a.findViewById(R.id.action_online).performClick();
        a.findViewById(R.id.fl_refresh_button).performClick(); // who is online now
        waitFor("online", () -> rows(page(a, 1)).contains("Anna Petrova"));
        assertFalse(rows(page(a, 1)).contains("Clara Smirnova"));

        a.findViewById(R.id.action_requests).performClick();
        waitFor("requests", () -> rows(page(a, 2)).contains("Fedor Volkov"));
        ListView requests = page(a, 2);
        requests.getChildAt(0).findViewById(R.id.btn_add_to_friends).performClick();
        waitFor("accepted", () -> server.store().areFriends(4, 6));

        a.findViewById(R.id.action_suggestions).performClick();
        waitFor("suggestions", () -> rows(page(a, 4)).containsAll(java.util.List.of("Boris Ivanov", "Elena Kuznetsova")));
        ListView suggestions = page(a, 4);
        int boris = rowIndex(suggestions, "Boris Ivanov");
        suggestions.performItemClick(suggestions.getChildAt(boris), boris, boris);
        Intent profile = nextStarted(a);
        ProfileInfoActivity p = start(ProfileInfoActivity.class, profile);
        waitFor("profile", () -> shows(p, "Boris Ivanov") && p.findViewById(R.id.add_friend_region).getVisibility() == View.VISIBLE);
        p.findViewById(R.id.add_friend_region).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("request sent", () -> server.store().friendRequest(4, 2) != null);
        waitFor("toast", () -> "Friend request sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anotherUsersFriendsAndMutualOnes() {
        signIn(1);
        FriendsActivity2 a = start(FriendsActivity2.class, new Intent().putExtra("com.zaltatro.app.user_id", "2"));
        waitFor("Boris's friends", () -> rows(page(a, 0)).containsAll(List.of("Anna Petrova", "Clara Smirnova", "Fedor Volkov")));
        assertEquals(View.GONE, a.findViewById(R.id.action_requests).getVisibility());
        a.findViewById(R.id.action_mutual).performClick();
        waitFor("mutual", () -> rows(page(a, 2)).contains("Clara Smirnova"));
        assertEquals(List.of("Clara Smirnova"), rows(page(a, 2)).stream().filter(t -> t.contains(" ")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void followersAcceptedAndOutgoingRequestCancelled() {
        signIn(1);
        FollowersActivity2 f = start(FollowersActivity2.class, new Intent()
                .putExtra("com.zaltatro.app.user_id", 1L).putExtra("com.zaltatro.app.followers", true));
        ListView followers = f.findViewById(R.id.lv_user_list);
        waitFor("followers", () -> rows(followers).contains("Galina Orlova"));
        followers.getChildAt(0).findViewById(R.id.btn_add_to_friends).performClick();
        waitFor("accepted", () -> server.store().areFriends(1, 7));

        FriendsActivity2 a = start(FriendsActivity2.class, new Intent().putExtra("current_tab", "RequestsOutgoing"));
        waitFor("outgoing", () -> rows(page(a, 3)).contains("Fedor Volkov"));
        page(a, 3).getChildAt(0).findViewById(R.id.btn_keep_subscribers).performClick();
        waitFor("cancelled", () -> server.store().friendRequest(1, 6) == null);
    }

    @Test
    public void friendListsFilterFriendsAndKeepTheirMembers() {
        signIn(1);
        // A friend's lists, from the profile menu: Boris is a hiker.
        ProfileInfoActivity p = start(ProfileInfoActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", "2"));
        waitFor("profile", () -> shows(p, "Boris Ivanov"));
        shadowOf(p).clickMenuItem(1021);
        waitFor("lists", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(List.of("Hikers"), checked(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The friends screen shows one list's members.
        FriendsActivity2 a = start(FriendsActivity2.class, new Intent());
        waitFor("friends", () -> rows(page(a, 0)).contains("Elena Kuznetsova"));
        shadowOf(a).clickMenuItem(505);
        waitFor("lists dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog lists = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hikers", lists.getListView().getAdapter().getItem(6).toString());
        shadowOf(lists).clickOnItem(6);
        waitFor("hikers", () -> !rows(page(a, 0)).contains("Elena Kuznetsova"));
        assertTrue(rows(page(a, 0)).containsAll(List.of("Boris Ivanov", "Dmitry Sokolov")));
        assertFalse(rows(page(a, 0)).contains("Clara Smirnova"));

        // Back on Boris's profile his lists are still known, and Clara joins the hikers.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(p).clickMenuItem(1021);
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(List.of("Hikers"), checked(ShadowAlertDialog.getLatestAlertDialog()));
        ProfileInfoActivity clara = start(ProfileInfoActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", "3"));
        waitFor("clara", () -> shows(clara, "Clara Smirnova"));
        shadowOf(clara).clickMenuItem(1021);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of(), checked(edit));
        shadowOf(edit).clickOnItem(0);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("edited", () -> stubserver.Store.contains(server.store().get("friend_lists", 1).optJSONArray("user_ids"), 3));
    }

    @Test
    public void listsOpenedAgainWhileMembersLoadShowTheMembers() {
        signIn(1);
        // The privacy screen loads the lists but not who is in them.
        start(PrivacyActivity.class, null);
        waitFor("lists", () -> com.zaltatro.utils.FriendsListsHelper.friendsList != null);
        ProfileInfoActivity p = start(ProfileInfoActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", "2"));
        waitFor("profile", () -> shows(p, "Boris Ivanov"));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The stand-in answers nothing while its store is held, so the members are still loading.
        synchronized (server.store()) {
            shadowOf(p).clickMenuItem(1021);
            shadowOf(p).clickMenuItem(1021);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        }
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(List.of("Hikers"), checked(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void friendsAndListsPickedForAPrivacySetting() {
        signIn(1);
        PrivacyItemActivity edit = start(PrivacyItemActivity.class, privacyItem("groups"));
        Spinner sp = edit.findViewById(R.id.sp_privacy_value);
        sp.setSelection(4); // some friends
        waitFor("some", () -> edit.findViewById(R.id.btn_pick_friends_lists).isShown());

        // A friend from the first page of the picker, then a list from the second.
        edit.findViewById(R.id.btn_pick_friends_lists).performClick();
        Intent pick = nextStarted(edit);
        FriendsListsActivity picker = start(FriendsListsActivity.class, pick);
        ListView friends = pickerPage(picker, 0);
        waitFor("friends", () -> rows(friends).contains("Boris Ivanov"));
        int boris = rowIndex(friends, "Boris Ivanov");
        friends.performItemClick(friends.getChildAt(boris), boris, boris);
        assertTrue(picker.isFinishing());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        edit.findViewById(R.id.btn_pick_friends_lists).performClick();
        pick = nextStarted(edit);
        FriendsListsActivity picker2 = start(FriendsListsActivity.class, pick);
        picker2.mPager.setCurrentItem(1);
        waitFor("lists", () -> pickerPage(picker2, 1) != null && rows(pickerPage(picker2, 1)).contains("Hikers"));
        ListView lists = pickerPage(picker2, 1);
        int hikers = rowIndex(lists, "Hikers");
        lists.performItemClick(lists.getChildAt(hikers), hikers, hikers);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker2).getResultIntent());
        assertTrue(texts(edit.findViewById(R.id.friends_container)).containsAll(List.of("Boris Ivanov", "Hikers")));

        edit.findViewById(R.id.btn_done).performClick();
        waitFor("saved", edit::isFinishing);
        JSONObject v = server.store().user(1).optJSONObject("privacy").optJSONObject("groups");
        assertEquals("[2]", v.optJSONObject("owners").optJSONArray("allowed").toString());
        assertEquals("[1]", v.optJSONObject("lists").optJSONArray("allowed").toString());
    }

    /** The privacy setting key as PrivacyActivity hands it to PrivacyItemActivity. */
    private Intent privacyItem(String key) {
        PrivacyActivity a = start(PrivacyActivity.class, null);
        waitFor("settings", () -> a.items_container.getChildCount() > 0);
        for (int j = 0; j < a.items_container.getChildCount(); j++) {
            View item = a.items_container.getChildAt(j);
            if (item.getTag() instanceof com.zaltatro.app.api.PrivacyItem && key.equals(((com.zaltatro.app.api.PrivacyItem) item.getTag()).key))
                item.performClick();
        }
        return nextStarted(a);
    }

    private static ListView pickerPage(FriendsListsActivity a, int index) {
        BaseFragment f = a.tabs.get(index).fragment;
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.lv_user_list) != null
                ? f.getView().findViewById(R.id.lv_user_list) : firstList(f.getView());
    }

    private static ListView firstList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = firstList(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    private static List<String> checked(AlertDialog d) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < d.getListView().getCount(); i++)
            if (d.getListView().isItemChecked(i))
                out.add(d.getListView().getAdapter().getItem(i).toString());
        return out;
    }

    /** The list of the friends screen's page at index. */
    static ListView page(FriendsActivity2 a, int index) {
        BaseFragment f = a.fragment.tabs.get(index).fragment;
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.lv_user_list);
    }

    /** Texts of every row of the list, scrolled into view or not. */
    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter ad = lv == null ? null : lv.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++)
            out.addAll(texts(ad.getView(i, null, lv)));
        return out;
    }

    /** Position of the row that shows text. */
    static int rowIndex(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (texts(lv.getAdapter().getView(i, null, lv)).contains(text))
                return i;
        return -1;
    }

    /** The visible row of the list that shows name. */
    static View row(android.app.Activity a, String name) {
        return find(a.getWindow().getDecorView(), name);
    }

    private static View find(View v, String name) {
        if (v.getParent() instanceof ListView && texts(v).contains(name))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), name);
                if (r != null)
                    return r;
            }
        return null;
    }
}
