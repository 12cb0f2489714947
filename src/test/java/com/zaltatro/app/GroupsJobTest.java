package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Job 12: my groups, the group page, leave and join, members, invites, contacts and links. */
public class GroupsJobTest extends AppTest {

    @Test
    public void myGroupsOpenGroupLeaveAndJoin() {
        signIn(1);
        GroupsActivity2 list = start(GroupsActivity2.class, new Intent());
        waitFor("my groups", () -> shows(list, "City News"));
        assertTrue(shows(list, "Photo Club"));
        assertFalse(shows(list, "Board Games Night"));

        ListView lv = list.findViewById(R.id.lv_groups);
        clickRow(lv, "City News");
        Intent open = nextStarted(list);
        assertEquals(GroupActivity.class.getName(), open.getComponent().getClassName());
        GroupActivity page = start(GroupActivity.class, open);
        waitFor("group page", () -> shows(page, "What happens in the city"));
        waitFor("podcasts", () -> "2".equals(text(page, R.id.tv_podcasts_count)));
        assertEquals(View.GONE, page.findViewById(R.id.services).getVisibility());

        page.onPrepareOptionsMenu(new org.robolectric.fakes.RoboMenu(page));
        page.onOptionsItemSelected(new RoboMenuItem(2));
        clickYes();
        waitFor("left", () -> !Store.contains(server.store().group(2).optJSONArray("members"), 1));
        waitFor("join button", () -> page.findViewById(R.id.fl_button_bg2).getVisibility() == View.VISIBLE);

        page.findViewById(R.id.join_group_text).performClick();
        clickYes();
        waitFor("joined", () -> Store.contains(server.store().group(2).optJSONArray("members"), 1));
        waitFor("join button hidden", () -> page.findViewById(R.id.fl_button_bg2).getVisibility() == View.GONE);
    }

    @Test
    public void groupPageMembersContactsLinks() {
        signIn(1);
        GroupActivity page = start(GroupActivity.class, new Intent().putExtra("com.zaltatro.app.group_id", 1L));
        waitFor("group page", () -> shows(page, "Weekly photo walks"));
        waitFor("contacts count", () -> "1".equals(text(page, R.id.tv_contacts_count)));
        assertEquals("4", text(page, R.id.tv_members_count));
        assertEquals("1", text(page, R.id.tv_links_count));
        // the counters of the stand-in: two articles and one service of the club
        assertEquals(View.VISIBLE, page.findViewById(R.id.articles).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.services).getVisibility());

        page.findViewById(R.id.ll_members).performClick();
        Intent mi = nextStarted(page);
        assertEquals(1L, mi.getLongExtra("com.zaltatro.app.gid", 0));
        GroupMembersActivity members = start(GroupMembersActivity.class, mi);
        waitFor("members", () -> shows(members, "Dmitry"));
        assertTrue(shows(members, "Boris"));

        page.findViewById(R.id.ll_contacts).performClick();
        GroupContactsActivity contacts = start(GroupContactsActivity.class, nextStarted(page));
        waitFor("contact", () -> shows(contacts, "Organiser"));
        assertTrue(shows(contacts, "Anna"));

        page.findViewById(R.id.ll_links).performClick();
        GroupLinksActivity links = start(GroupLinksActivity.class, shadowOf(page).getNextStartedActivityForResult().intent);
        waitFor("link", () -> shows(links, "Rules"));
    }

    @Test
    public void invitesAndNewGroup() {
        signIn(1);
        GroupsActivity2 list = start(GroupsActivity2.class, new Intent());
        waitFor("my groups", () -> shows(list, "Photo Club"));
        list.onOptionsItemSelected(new RoboMenuItem(2));
        GroupsInvitesActivity invites = start(GroupsInvitesActivity.class, nextStarted(list));
        waitFor("invite", () -> shows(invites, "Board Games Night"));
        waitFor("inviter", () -> shows(invites, "Clara"));
        invites.findViewById(R.id.btn_accept).performClick();
        waitFor("accepted", () -> Store.contains(server.store().group(3).optJSONArray("members"), 1));
        assertFalse(shows(invites, "Board Games Night"));

        list.onOptionsItemSelected(new RoboMenuItem(72));
        NewGroupActivity form = start(NewGroupActivity.class, nextStarted(list));
        ((EditText) form.findViewById(R.id.ed_title)).setText("Night Sky Club");
        ((EditText) form.findViewById(R.id.ed_description)).setText("Stars and telescopes");
        form.findViewById(R.id.btn_done).performClick();
        waitFor("created", form::isFinishing);
        JSONObject created = server.store().where("groups", g -> "Night Sky Club".equals(g.optString("name"))).get(0);
        assertEquals("Stars and telescopes", created.optString("description"));
        assertTrue(Store.contains(created.optJSONArray("admins"), 1));
        assertEquals("group", created.optString("type"));
        list.onRefreshButton();
        waitFor("new group listed", () -> shows(list, "Night Sky Club"));

        // An event, then a public page of the third page type (subtype 3).
        assertEquals("event", newCommunity(list, "Star Party", 1, -1).optString("type"));
        JSONObject page = newCommunity(list, "Sky Shop", 2, 2);
        assertEquals("page", page.optString("type"));
        assertEquals(3, page.optInt("subtype"));
    }

    /** Fills the new community form with the type (and page type) at these positions and sends it. */
    private JSONObject newCommunity(GroupsActivity2 list, String title, int type, int pageType) {
        list.onOptionsItemSelected(new RoboMenuItem(72));
        NewGroupActivity form = start(NewGroupActivity.class, nextStarted(list));
        ((EditText) form.findViewById(R.id.ed_title)).setText(title);
        ((Spinner) form.findViewById(R.id.sp_communities_type)).setSelection(type);
        waitFor("page type shown", () -> (form.sp_public_page_type.getVisibility() == View.VISIBLE) == (pageType >= 0));
        if (pageType >= 0)
            form.sp_public_page_type.setSelection(pageType);
        shadowOf(form.getMainLooper()).idle();
        form.findViewById(R.id.btn_done).performClick();
        waitFor("created " + title, form::isFinishing);
        return server.store().where("groups", g -> title.equals(g.optString("name"))).get(0);
    }

    @Test
    public void joinClosedGroupSendsRequestAndBannedUserIsDenied() throws Exception {
        signIn(5);
        GroupActivity closed = start(GroupActivity.class, new Intent().putExtra("com.zaltatro.app.group_id", 3L));
        waitFor("closed event", () -> shows(closed, "Board games every Friday"));
        assertEquals(closed.getString(R.string.label_request_for_join_group), text(closed, R.id.join_group_text));
        closed.findViewById(R.id.join_group_text).performClick();
        clickYes();
        waitFor("request sent", () -> closed.getString(R.string.toast_group_request_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Store.contains(server.store().group(3).optJSONArray("requests"), 5));
        assertFalse(Store.contains(server.store().group(3).optJSONArray("members"), 5));
        assertEquals(View.VISIBLE, closed.findViewById(R.id.fl_button_bg2).getVisibility());

        // a user in the club's black list is refused: the error reaches the user, nothing is stored
        server.store().group(1).optJSONArray("banned").put(new JSONObject().put("user_id", 5).put("end_date", 0).put("comment", "flood"));
        GroupActivity club = start(GroupActivity.class, new Intent().putExtra("com.zaltatro.app.group_id", 1L));
        waitFor("club", () -> shows(club, "Weekly photo walks"));
        club.findViewById(R.id.join_group_text).performClick();
        clickYes();
        waitFor("denied", () -> club.getString(R.string.access_denied).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Store.contains(server.store().group(1).optJSONArray("members"), 5));
        assertEquals(View.VISIBLE, club.findViewById(R.id.fl_button_bg2).getVisibility());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void clickYes() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void clickRow(ListView lv, String text) {
        waitFor("row " + text, () -> position(lv, text) >= 0);
        int pos = position(lv, text);
        View row = lv.getAdapter().getView(pos, null, lv);
        lv.performItemClick(row, pos, lv.getAdapter().getItemId(pos));
    }

    private static int position(ListView lv, String text) {
        if (lv.getAdapter() == null)
            return -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (texts(lv.getAdapter().getView(i, null, lv)).stream().anyMatch(t -> t.contains(text)))
                return i;
        return -1;
    }
}
