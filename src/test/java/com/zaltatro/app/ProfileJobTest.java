package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.Store;

/** Job 9: a profile, its details, status, editing, privacy, the black list and the app lock. */
public class ProfileJobTest extends AppTest {
    /** Process-wide caches outlive the Application of a test: no test sees another's. */
    @Before
    @After
    public void forgetCaches() {
        ProfileFragment.refresh_time = null;
        com.zaltatro.utils.PrefsCache.prefs = null;
    }

    private boolean banned(long owner, long uid) {
        return Store.contains(server.store().user(owner).optJSONArray("banned"), uid);
    }

    @Test
    public void profileShowsUserAndBlackListAddsAndRemoves() {
        signIn(1);
        ProfileInfoActivity a = start(ProfileInfoActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", "2"));
        waitFor("profile", () -> shows(a, "Boris Ivanov") && shows(a, "Coffee first") && shows(a, "Saint Petersburg"));

        shadowOf(a).clickMenuItem(36);
        waitFor("blacklisted", () -> banned(1, 2));
        waitFor("toast", () -> "User added to your blacklist".equals(ShadowToast.getTextOfLatestToast()));

        BlackListActivity list = start(BlackListActivity.class, null);
        ListView lv = list.findViewById(R.id.lv_black_list);
        waitFor("black list", () -> shows(list, "Boris Ivanov") && shows(list, "Igor Lebedev"));
        int row = texts(lv.getChildAt(0)).contains("Boris Ivanov") ? 0 : 1;
        lv.performItemClick(lv.getChildAt(row), row, row);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(1); // remove from the black list
        waitFor("removed", () -> !banned(1, 2));
        waitFor("list", () -> !shows(list, "Boris Ivanov"));
        assertTrue(shows(list, "Igor Lebedev"));
    }

    @Test
    public void ownProfileOpensDetailsAndChangesStatus() {
        signIn(1);
        ProfileInfoActivity a = start(ProfileInfoActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", "1"));
        waitFor("profile", () -> shows(a, "Anna Petrova") && shows(a, "Back from the mountains"));

        a.findViewById(R.id.ll_profile_additional_info).performClick();
        Intent extra = nextStarted(a);
        ExtraProfileActivity2 details = start(ExtraProfileActivity2.class, extra);
        waitFor("details", () -> shows(details, "Photographer and hiker") && shows(details, "jazz"));

        a.findViewById(R.id.ll_profile_status_region).performClick();
        Intent statusIntent = nextStarted(a);
        StatusActivity status = start(StatusActivity.class, statusIntent);
        EditText tb = status.findViewById(R.id.tb_status);
        waitFor("status", () -> "Back from the mountains".equals(tb.getText().toString()));
        tb.setText("Out of office");
        status.findViewById(R.id.btn_status_save).performClick();
        waitFor("saved", status::isFinishing);
        assertEquals("Out of office", server.store().user(1).optString("status"));

        // The profile offers to publish the new status on the wall.
        shadowOf(a).receiveResult(statusIntent, Activity.RESULT_OK, shadowOf(status).getResultIntent());
        AlertDialog publish = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Out of office", shadowOf(publish).getMessage().toString());
    }

    @Test
    public void editProfileSavesAndTheProfileShowsIt() {
        signIn(1);
        ProfileInfoActivity a = start(ProfileInfoActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", "1"));
        waitFor("profile", () -> shows(a, "Anna Petrova"));
        shadowOf(a).clickMenuItem(1014);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // edit profile
        Intent editIntent = nextStarted(a);
        EditProfileActivity edit = start(EditProfileActivity.class, editIntent);
        EditText last = edit.findViewById(R.id.ed_last_name), town = edit.findViewById(R.id.ed_hometown);
        waitFor("form", () -> "Petrova".equals(last.getText().toString()) && "Tver".equals(town.getText().toString()));
        waitFor("cities of the country", () -> !edit.cities.isEmpty());
        last.setText("Orlova");
        town.setText("Kazan");
        edit.findViewById(R.id.btn_done).performClick();
        waitFor("saved", edit::isFinishing);
        assertEquals("Orlova", server.store().user(1).optString("last_name"));
        assertEquals("Kazan", server.store().user(1).optString("home_town"));
        // What the form didn't touch stays as it was.
        assertEquals("Moscow", server.store().user(1).optJSONObject("city").optString("title"));
        assertEquals(1, server.store().user(1).optInt("sex"));
        assertEquals("14.3.1995", server.store().user(1).optString("bdate"));

        shadowOf(a).receiveResult(editIntent, Activity.RESULT_OK, null);
        waitFor("new name", () -> shows(a, "Anna Orlova"));
    }

    @Test
    public void privacySettingChangesOnTheStandIn() {
        signIn(1);
        PrivacyActivity a = start(PrivacyActivity.class, null);
        waitFor("settings", () -> shows(a, "Who can message me") && shows(a, "Contact me"));
        View item = itemOf(a.items_container, "mail_send");
        assertTrue(texts(item).contains("All users"));
        item.performClick();
        Intent i = nextStarted(a);
        PrivacyItemActivity edit = start(PrivacyItemActivity.class, i);
        Spinner sp = edit.findViewById(R.id.sp_privacy_value);
        assertEquals("All users", sp.getSelectedItem());
        sp.setSelection(1); // friends
        waitFor("choice", () -> "Friends".equals(sp.getSelectedItem()));
        edit.findViewById(R.id.btn_done).performClick();
        waitFor("saved", edit::isFinishing);
        assertEquals("friends", server.store().user(1).optJSONObject("privacy").optJSONObject("mail_send").optString("category"));

        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        waitFor("new value", () -> itemOf(a.items_container, "mail_send") != null
                && texts(itemOf(a.items_container, "mail_send")).contains("Friends"));
    }

    private static View itemOf(ViewGroup container, String key) {
        for (int j = 0; j < container.getChildCount(); j++) {
            Object tag = container.getChildAt(j).getTag();
            if (tag instanceof com.zaltatro.app.api.PrivacyItem && key.equals(((com.zaltatro.app.api.PrivacyItem) tag).key))
                return container.getChildAt(j);
        }
        return null;
    }

    @Test
    public void blockTheAppWithAPasswordAndUnblock() {
        signIn(1);
        BlockActivity block = start(BlockActivity.class, new Intent().putExtra("block", true));
        ((EditText) block.findViewById(R.id.block_password1)).setText("1234");
        ((EditText) block.findViewById(R.id.block_password2)).setText("4321");
        block.findViewById(R.id.block_btn).performClick();
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        ((EditText) block.findViewById(R.id.block_password2)).setText("1234");
        block.findViewById(R.id.block_btn).performClick();
        assertTrue(block.isFinishing());

        // Any screen now gives way to the lock screen, which keeps the screen asked for.
        Intent profile = new Intent(block, ProfileInfoActivity.class).putExtra("com.zaltatro.app.user_id", "2");
        ProfileInfoActivity blocked = start(ProfileInfoActivity.class, profile);
        assertTrue(blocked.isFinishing());
        Intent lock = nextStarted(blocked);
        assertEquals(BlockActivity.class.getName(), lock.getComponent().getClassName());
        BlockActivity unblock = start(BlockActivity.class, lock);
        EditText pass = unblock.findViewById(R.id.unblock_password);
        pass.setText("1111");
        unblock.findViewById(R.id.unblock_btn).performClick();
        assertEquals("", pass.getText().toString());
        assertFalse(unblock.isFinishing());
        pass.setText("1234");
        assertTrue(unblock.isFinishing());
        Intent back = nextStarted(unblock);
        assertEquals("2", back.getStringExtra("com.zaltatro.app.user_id"));
        ProfileInfoActivity p = start(ProfileInfoActivity.class, back);
        waitFor("profile", () -> shows(p, "Boris Ivanov"));
    }

    @Test
    public void deactivatedAccountIsNotifiedAndTheNoticeOpens() {
        signIn(8); // Igor's account is deleted
        BlackListActivity a = start(BlackListActivity.class, null);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Your account has been deactivated", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        DeactivatedActivity d = start(DeactivatedActivity.class, open);
        d.findViewById(R.id.btn_market).performClick();
        Intent site = nextStarted(d);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getDataString().startsWith("https://app-site.example"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletProfileShowsTheInfoPane() {
        signIn(1);
        ProfileInfoActivity a = start(ProfileInfoActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", "2"));
        assertTrue(a.currentFragment instanceof ProfileInfoFragment);
        // The left pane starts its refresh half a second after it is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor("info", () -> shows(a, "Boris Ivanov") && shows(a, "Coffee first") && shows(a, "Saint Petersburg"));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletMentionsOpenBeforeTheProfileHasLoaded() {
        signIn(1);
        ProfileInfoActivity a = start(ProfileInfoActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", "2"));
        shadowOf(a).clickMenuItem(1029);
        Intent search = nextStarted(a);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("mentions", false));
        assertEquals("2", search.getStringExtra("com.zaltatro.app.hashtag"));
    }

    @Test
    public void hiddenFromNewsListFiltersAndShowsAgain() throws Exception {
        signIn(1);
        server.store().insert("newsfeed_bans", new JSONObject().put("user_id", 1).put("owner_id", 6));
        server.store().insert("newsfeed_bans", new JSONObject().put("user_id", 1).put("owner_id", -2));
        BannedActivity a = start(BannedActivity.class, null);
        waitFor("hidden", () -> shows(a, "Fedor Volkov") && shows(a, "City News"));
        ((EditText) a.findViewById(R.id.filter_box)).setText("vol");
        waitFor("filtered", () -> !shows(a, "City News"));
        ListView lv = a.findViewById(R.id.lv_banned_list);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
        waitFor("shown again", () -> server.store().where("newsfeed_bans", b -> b.optLong("owner_id") == 6).isEmpty());
        assertFalse(shows(a, "Fedor Volkov"));
        assertEquals(1, server.store().table("newsfeed_bans").size());
    }

    @Test
    public void blacklistingTwiceTellsTheUserSo() {
        signIn(1);
        ProfileInfoActivity a = start(ProfileInfoActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", "2"));
        waitFor("profile", () -> shows(a, "Boris Ivanov"));
        Store.addTo(server.store().user(1), "banned", 2L); // meanwhile, from another device
        shadowOf(a).clickMenuItem(36);
        waitFor("toast", () -> "This user is already in your blacklist".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Store.ids(server.store().user(1).optJSONArray("banned")).stream().filter(x -> x == 2).count());
    }
}
