package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Job 13: group management from the group page: settings, token, statistics, managers, bans, requests, links. */
public class GroupAdminJobTest extends AppTest {

    @Test
    public void settingsTokenAndStatistics() {
        signIn(1);
        GroupActivity page = openClub();

        // the token item shows for the club's creator and brings a community token of the stand-in
        waitFor("token item", () -> page.findViewById(R.id.group_token).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.group_token).performClick();
        waitFor("token dialog", () -> dialogText() != null && dialogText().contains(":"));
        String token = dialogText().substring(dialogText().indexOf(':') + 1).trim();
        assertEquals(Long.valueOf(-1), server.store().tokenOwner(token));

        page.onOptionsItemSelected(new RoboMenuItem(10));
        chooseItem(page.getString(R.string.title_community_settings));
        Intent ei = shadowOf(page).getNextStartedActivityForResult().intent;
        EditGroupActivity edit = start(EditGroupActivity.class, ei);
        waitFor("settings", () -> edit.btn_save.isEnabled());
        assertEquals("Photo Club", edit.ed_title.getText().toString());
        assertEquals("photoclub", edit.ed_page_address.getText().toString());
        edit.ed_title.setText("Photo Club Moscow");
        edit.ed_description.setText("Walks and critique");
        edit.btn_save.performClick();
        waitFor("saved", edit::isFinishing);
        JSONObject club = server.store().group(1);
        assertEquals("Photo Club Moscow", club.optString("name"));
        assertEquals("Walks and critique", club.optString("description"));
        shadowOf(page).receiveResult(ei, Activity.RESULT_OK, null);
        waitFor("renamed", () -> shows(page, "Photo Club Moscow"));

        page.onOptionsItemSelected(new RoboMenuItem(16));
        StatsActivity stats = start(StatsActivity.class, nextStarted(page));
        waitFor("chart", () -> stats.ll_visitors_views.getVisibility() == View.VISIBLE);
        // the days run left to right from the first day of the range to the last
        java.util.List<String> labels = texts(stats.visitors_views_chart_view);
        java.util.List<Long> days = new java.util.ArrayList<>();
        for (String l : labels)
            if (l.matches("\\d+ \\D+"))
                days.add(day(l, stats.date_to));
        assertTrue(labels.toString(), days.size() > 2);
        for (int i = 1; i < days.size(); i++)
            assertTrue(labels.toString(), days.get(i - 1) < days.get(i));
        // Galina's five views two days ago are the top of the scale
        assertTrue(labels.toString(), labels.contains("5"));
    }

    @Test
    public void settingsRefuseEmptyTitleAndTakenAddress() {
        signIn(1);
        EditGroupActivity edit = start(EditGroupActivity.class, new Intent()
                .putExtra("com.zaltatro.app.group_id", 1L).putExtra("com.zaltatro.app.group_type", 0));
        waitFor("settings", () -> edit.btn_save.isEnabled());
        edit.ed_title.setText("");
        edit.btn_save.performClick();
        assertEquals(edit.getString(R.string.toast_empty_title), ShadowToast.getTextOfLatestToast());

        edit.ed_title.setText("Photo Club");
        edit.ed_page_address.setText("citynews");
        edit.btn_save.performClick();
        waitFor("taken", () -> edit.getString(R.string.toast_address_is_taken).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertEquals("photoclub", server.store().group(1).optString("screen_name"));
    }

    @Test
    public void pageSettingsSaveTheFirstCategory() throws Exception {
        // comments on (a page's form offers off and on only), in "News and media", "City news"
        server.store().group(2).put("wall", 1).put("public_category", "2").put("public_subcategory", "21");
        signIn(2);
        GroupActivity page = start(GroupActivity.class, new Intent().putExtra("com.zaltatro.app.group_id", 2L));
        waitFor("page", () -> shows(page, "City News"));
        page.onOptionsItemSelected(new RoboMenuItem(10));
        chooseItem(page.getString(R.string.title_community_settings));
        EditGroupActivity edit = start(EditGroupActivity.class, shadowOf(page).getNextStartedActivityForResult().intent);
        waitFor("settings", () -> edit.btn_save.isEnabled());
        assertEquals("News and media", edit.sp_category.getSelectedItem());

        // the first category of the list, and the second of its subcategories
        edit.sp_category.setSelection(0);
        waitFor("subcategories", () -> edit.sp_subcategory.getAdapter() != null
                && "Photography".equals(edit.sp_subcategory.getAdapter().getItem(0)));
        edit.sp_subcategory.setSelection(1);
        edit.btn_save.performClick();
        waitFor("saved", edit::isFinishing);
        assertEquals("1", server.store().group(2).optString("public_category"));
        assertEquals("12", server.store().group(2).optString("public_subcategory"));
    }

    @Test
    public void appointManagerFromMemberSearch() {
        signIn(1);
        GroupActivity page = openClub();
        page.onOptionsItemSelected(new RoboMenuItem(10));
        chooseItem(page.getString(R.string.title_management));
        GroupManagementActivity mg = start(GroupManagementActivity.class, nextStarted(page));
        waitFor("managers", () -> shows(mg, "Anna"));
        assertFalse(shows(mg, "Dmitry"));

        // the last row adds a manager: a search among the club's members picks the user
        clickRow(mg.lv_list, mg.getString(R.string.label_promote_to_manager));
        Intent si = shadowOf(mg).getNextStartedActivityForResult().intent;
        SearchActivity search = start(SearchActivity.class, si);
        search.tb_search.setText("Dmitry");
        search.findViewById(R.id.btn_search).performClick();
        waitFor("found", () -> search.users.size() == 1);
        clickGridRow(search, 0);
        assertTrue(search.isFinishing());
        shadowOf(mg).receiveResult(si, Activity.RESULT_OK, shadowOf(search).getResultIntent());

        Intent ei = shadowOf(mg).getNextStartedActivityForResult().intent;
        EditGroupManagerActivity em = start(EditGroupManagerActivity.class, ei);
        em.rb_editor.performClick();
        em.btn_promote.performClick();
        waitFor("appointed", em::isFinishing);
        JSONObject club = server.store().group(1);
        assertTrue(Store.contains(club.optJSONArray("admins"), 4));
        assertEquals("editor", club.optJSONObject("roles").optString("4"));
        shadowOf(mg).receiveResult(ei, Activity.RESULT_OK, null);
        waitFor("new manager listed", () -> shows(mg, "Dmitry"));
    }

    @Test
    public void blackListUnbanAndBanByLink() {
        signIn(1);
        GroupBannedActivity bans = start(GroupBannedActivity.class, new Intent().putExtra("com.zaltatro.app.group_id", 1L));
        waitFor("banned", () -> shows(bans, "Igor"));
        clickRow(bans.lv_banned_list, "Igor");
        chooseItem(bans.getString(R.string.label_unblock));
        clickYes();
        waitFor("unbanned", () -> server.store().group(1).optJSONArray("banned").length() == 0);
        assertFalse(shows(bans, "Igor"));

        // a ban by the user's link: the short name is resolved by the stand-in
        bans.onAddButton();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_link)).setText("dsokolov");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("ban form", () -> shadowOf(bans).peekNextStartedActivityForResult() != null);
        Intent bi = shadowOf(bans).getNextStartedActivityForResult().intent;
        assertEquals(4L, bi.getLongExtra("com.zaltatro.app.user_id", 0));
        GroupBanActivity ban = start(GroupBanActivity.class, bi);
        ban.ed_comment.setText("flood in comments");
        ban.btn_ban_user.performClick();
        waitFor("banned", ban::isFinishing);
        JSONObject entry = server.store().group(1).optJSONArray("banned").optJSONObject(0);
        assertEquals(4, entry.optLong("user_id"));
        assertEquals("flood in comments", entry.optString("comment"));
        shadowOf(bans).receiveResult(bi, Activity.RESULT_OK, null);
        waitFor("listed", () -> shows(bans, "Dmitry"));
    }

    @Test
    public void joinRequestsAndLinks() throws Exception {
        JSONObject club = server.store().group(1);
        club.put("is_closed", 1).put("requests", new JSONArray().put(7).put(5));
        signIn(1);
        GroupActivity page = openClub();
        page.onOptionsItemSelected(new RoboMenuItem(10));
        chooseItem(page.getString(R.string.label_requests));
        RequestsToGroupActivity req = start(RequestsToGroupActivity.class, nextStarted(page));
        waitFor("requests", () -> shows(req, "Galina") && shows(req, "Elena"));
        ListView lv = req.findViewById(R.id.lv_members_list);
        rowOf(lv, "Galina").findViewById(R.id.btn_add_to_friends).performClick();
        waitFor("approved", () -> Store.contains(club.optJSONArray("members"), 7));
        rowOf(lv, "Elena").findViewById(R.id.btn_keep_subscribers).performClick();
        waitFor("turned down", () -> !Store.contains(club.optJSONArray("requests"), 5));
        assertFalse(Store.contains(club.optJSONArray("members"), 5));

        // links: the admin adds one from the links screen
        waitFor("links count", () -> "1".equals(((TextView) page.findViewById(R.id.tv_links_count)).getText().toString()));
        page.findViewById(R.id.ll_links).performClick();
        Intent li = shadowOf(page).getNextStartedActivityForResult().intent;
        GroupLinksActivity links = start(GroupLinksActivity.class, li);
        waitFor("link", () -> shows(links, "Rules"));
        links.findViewById(R.id.fl_button_add).performClick();
        Intent ai = shadowOf(links).getNextStartedActivityForResult().intent;
        EditGroupLinkActivity add = start(EditGroupLinkActivity.class, ai);
        ((EditText) add.findViewById(R.id.ed_link)).setText("http://127.0.0.1/photoclub-gear");
        ((EditText) add.findViewById(R.id.ed_name)).setText("Gear we use");
        add.findViewById(R.id.btn_done).performClick();
        waitFor("added", add::isFinishing);
        assertEquals(2, club.optJSONArray("links").length());
        shadowOf(links).receiveResult(ai, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        waitFor("listed", () -> shows(links, "Gear we use"));
    }

    private static View rowOf(ListView lv, String text) {
        waitFor("row " + text, () -> position(lv, text) >= 0);
        int pos = position(lv, text);
        for (int i = 0; i < lv.getChildCount(); i++)
            if (texts(lv.getChildAt(i)).stream().anyMatch(t -> t.contains(text)))
                return lv.getChildAt(i);
        return lv.getAdapter().getView(pos, null, lv);
    }

    private static void clickGridRow(SearchActivity a, int pos) {
        android.widget.GridView g = a.lv_search_list;
        View row = g.getAdapter().getView(pos, null, g);
        g.performItemClick(row, pos, g.getAdapter().getItemId(pos));
    }

    private static void clickRow(android.widget.AbsListView lv, String text) {
        waitFor("row " + text, () -> position(lv, text) >= 0);
        int pos = position(lv, text);
        View row = lv.getAdapter().getView(pos, null, lv);
        lv.performItemClick(row, pos, lv.getAdapter().getItemId(pos));
    }

    private static int position(android.widget.AbsListView lv, String text) {
        if (lv.getAdapter() == null)
            return -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (texts(lv.getAdapter().getView(i, null, lv)).stream().anyMatch(t -> t.contains(text)))
                return i;
        return -1;
    }

    private static void clickYes() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A "d MMMM" chart label as a time, in the year that puts it on or before the range's end. */
    private static long day(String label, java.util.Date end) {
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("d MMMM yyyy");
            int year = end.getYear() + 1900;
            java.util.Date d = f.parse(label + " " + year);
            return (d.after(end) ? f.parse(label + " " + (year - 1)) : d).getTime();
        } catch (java.text.ParseException e) {
            throw new AssertionError(label, e);
        }
    }

    private GroupActivity openClub() {
        GroupActivity page = start(GroupActivity.class, new Intent().putExtra("com.zaltatro.app.group_id", 1L));
        waitFor("club page", () -> shows(page, "Weekly photo walks"));
        return page;
    }

    private static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void chooseItem(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(text)) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        fail("no item " + text + " in " + java.util.Arrays.toString(items));
    }
}
