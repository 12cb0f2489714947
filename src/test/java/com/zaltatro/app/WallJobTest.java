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

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 15: the wall (WallActivity2, WallFragment, WallPostActivity, WallMessageActivity, ...). */
public class WallJobTest extends AppTest {

    private static WallActivity2 openWall(long owner) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WallActivity2.class);
        i.putExtra("com.zaltatro.app.user_id", Long.toString(owner));
        return start(WallActivity2.class, i);
    }

    /** The position of the list's row that shows this text, or -1. */
    private static int position(ListView lv, String text) {
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            for (String t : texts(lv.getAdapter().getView(i, null, lv)))
                if (t.contains(text))
                    return i;
        return -1;
    }

    private static List<JSONObject> posts(stubserver.Store s, String text) {
        return s.where("wall", p -> text.equals(p.optString("text")));
    }

    @Test
    public void readWallAndPost() throws Exception {
        signIn(1);
        WallActivity2 w = openWall(1);
        ListView lv = w.findViewById(R.id.lv_wall_message_list);
        waitFor("wall", () -> position(lv, "Sunrise over the lake this morning") >= 0);
        assertTrue(position(lv, "Happy to have you in the club, Anna!") >= 0);

        // Compose: the editor opens for this wall, the post reaches the stand-in, the wall shows it.
        w.onComposeButton();
        Intent i = nextStarted(w);
        WallPostActivity p = start(WallPostActivity.class, i);
        ((EditText) p.findViewById(R.id.tb_text)).setText("First snow today");
        p.findViewById(R.id.btn_save).performClick();
        waitFor("posted", p::isFinishing);
        assertEquals(1, posts(server.store(), "First snow today").size());
        assertEquals(1, posts(server.store(), "First snow today").get(0).getLong("owner_id"));
        assertEquals(p.getString(R.string.wall_post_created), ShadowToast.getTextOfLatestToast());
        shadowOf(w).receiveResult(i, Activity.RESULT_OK, null);
        waitFor("new post shown", () -> position(lv, "First snow today") >= 0);
    }

    /** Long press on the wall's row with this text, then the item of the menu. */
    private static void menu(ListView lv, String row, String item) {
        int pos = position(lv, row);
        assertTrue("no row " + row, pos >= 0);
        View v = lv.getAdapter().getView(pos, null, lv);
        lv.getOnItemLongClickListener().onItemLongClick(lv, v, pos, lv.getAdapter().getItemId(pos));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = d.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (String.valueOf(items.getAdapter().getItem(i)).equals(item)) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        fail("no item " + item);
    }

    @Test
    public void pinEditDelete() throws Exception {
        signIn(1);
        WallActivity2 w = openWall(1);
        ListView lv = w.findViewById(R.id.lv_wall_message_list);
        waitFor("wall", () -> position(lv, "Sunrise over the lake this morning") >= 0);
        stubserver.Store st = server.store();

        menu(lv, "Sunrise over the lake", w.getString(R.string.label_pin_post));
        waitFor("pinned", () -> st.get("wall", 1, 1).optInt("is_pinned") == 1);
        waitFor("pin shown", () -> position(lv, w.getString(R.string.label_pinned_post)) >= 0);

        // Edit: the editor opens with the text, the change reaches the stand-in and the wall.
        menu(lv, "Sunrise over the lake", w.getString(R.string.label_edit));
        Intent i = nextStarted(w);
        WallPostActivity p = start(WallPostActivity.class, i);
        EditText et = p.findViewById(R.id.tb_text);
        assertEquals("Sunrise over the lake this morning", et.getText().toString());
        et.setText("Sunrise over the frozen lake");
        p.findViewById(R.id.btn_save).performClick();
        waitFor("edited", () -> "Sunrise over the frozen lake".equals(st.get("wall", 1, 1).optString("text")));
        shadowOf(w).receiveResult(i, Activity.RESULT_OK, null);
        waitFor("edit shown", () -> position(lv, "Sunrise over the frozen lake") >= 0);

        // Delete Boris' post on Anna's wall: the wall owner may.
        menu(lv, "Happy to have you in the club", w.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> { JSONObject d = st.get("wall", 1, 2); return d == null || d.optBoolean("deleted"); });
        waitFor("gone", () -> position(lv, "Happy to have you in the club") < 0);
    }

    @Test
    public void scheduledPost() throws Exception {
        signIn(1);
        WallActivity2 w = openWall(1);
        w.onComposeButton();
        WallPostActivity p = start(WallPostActivity.class, nextStarted(w));
        ((EditText) p.findViewById(R.id.tb_text)).setText("See you tomorrow");
        p.findViewById(R.id.btn_add_attachment).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = d.getListView();
        int timer = -1;
        for (int k = 0; k < items.getAdapter().getCount(); k++)
            if (String.valueOf(items.getAdapter().getItem(k)).equals(p.getString(R.string.label_timer)))
                timer = k;
        shadowOf(d).clickOnItem(timer);
        Intent di = nextStarted(p);
        PublishDateActivity pd = start(PublishDateActivity.class, di);
        pd.findViewById(R.id.btn_done).performClick();
        assertTrue(pd.isFinishing());
        long when = shadowOf(pd).getResultIntent().getLongExtra("publish_date", 0);
        assertTrue(when > System.currentTimeMillis() / 1000 + 3 * 3600);
        shadowOf(p).receiveResult(di, Activity.RESULT_OK, shadowOf(pd).getResultIntent());
        assertTrue(texts(p.findViewById(R.id.ll_publish_date)).toString().contains(p.getString(R.string.label_publish_date)));

        p.findViewById(R.id.btn_save).performClick();
        waitFor("scheduled", p::isFinishing);
        List<JSONObject> l = posts(server.store(), "See you tomorrow");
        assertEquals(1, l.size());
        assertEquals("postpone", l.get(0).getString("post_type"));
        assertEquals(when, l.get(0).getLong("date"));
    }

    @Test
    public void postViewLikesAndSearch() throws Exception {
        signIn(1);
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WallMessageActivity.class);
        i.putExtra("post_id", 1L);
        i.putExtra("owner_id", 1L);
        WallMessageActivity m = start(WallMessageActivity.class, i);
        waitFor("post", () -> shows(m, "Sunrise over the lake this morning"));
        TextView likes = m.findViewById(R.id.tv_likes_count);
        waitFor("likes count", () -> "3".equals(likes.getText().toString()));

        // Like the post from its page.
        m.findViewById(R.id.btn_likes).performClick();
        waitFor("like stored", () -> server.store().get("wall", 1, 1).optJSONArray("likes").length() == 4);
        waitFor("like shown", () -> "4".equals(likes.getText().toString()));

        // Who likes it.
        m.onOptionsItemSelected(new RoboMenuItem(8));
        LikesActivity l = start(LikesActivity.class, nextStarted(m));
        ListView users = l.findViewById(R.id.lv_user_list);
        waitFor("likers", () -> position(users, "Clara Smirnova") >= 0);
        assertTrue(position(users, "Dmitry Sokolov") >= 0);
        assertTrue(position(users, "Anna Petrova") >= 0);

        // Search Boris' wall.
        WallActivity2 w = openWall(2);
        w.onSearchButton();
        SearchWallActivity s = start(SearchWallActivity.class, nextStarted(w));
        ((EditText) s.findViewById(R.id.tb_search)).setText("coffee");
        s.findViewById(R.id.btn_search).performClick();
        ListView found = s.findViewById(R.id.lv_search_list);
        waitFor("found", () -> position(found, "New coffee place on the corner") >= 0);
        assertEquals(-1, position(found, "Great walk with"));
    }

    /** The items of the menu a long press on the row with this text shows. */
    private static List<String> menuItems(ListView lv, String row) {
        int pos = position(lv, row);
        View v = lv.getAdapter().getView(pos, null, lv);
        lv.getOnItemLongClickListener().onItemLongClick(lv, v, pos, lv.getAdapter().getItemId(pos));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            out.add(String.valueOf(items.getAdapter().getItem(i)));
        return out;
    }

    @Test
    public void deniedPostAndForeignPostMenu() throws Exception {
        signIn(1);
        // A closed event Anna is not in: the stand-in refuses the post, the editor says why and
        // stays open for another try.
        WallActivity2 w = openWall(-3);
        w.onComposeButton();
        WallPostActivity p = start(WallPostActivity.class, nextStarted(w));
        ((EditText) p.findViewById(R.id.tb_text)).setText("Can I come?");
        p.findViewById(R.id.btn_save).performClick();
        waitFor("error shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("only for members"));
        waitFor("editor enabled again", () -> p.findViewById(R.id.btn_save).isEnabled());
        assertFalse(p.isFinishing());
        assertTrue(posts(server.store(), "Can I come?").isEmpty());

        // On Boris' wall his post offers neither edit nor delete to Anna.
        WallActivity2 b = openWall(2);
        ListView lv = b.findViewById(R.id.lv_wall_message_list);
        waitFor("Boris' wall", () -> position(lv, "New coffee place on the corner") >= 0);
        List<String> items = menuItems(lv, "New coffee place on the corner");
        assertTrue(items.contains(b.getString(R.string.who_likes)));
        assertFalse(items.contains(b.getString(R.string.delete)));
        assertFalse(items.contains(b.getString(R.string.label_edit)));
        assertFalse(items.contains(b.getString(R.string.label_pin_post)));
    }

    @Test
    public void sharesOfForeignPost() throws Exception {
        signIn(1);
        // Clara shared Boris' post on Anna's wall: its shares list names her.
        server.store().get("wall", 1, 2).put("reposts", new org.json.JSONArray().put(3));
        WallActivity2 w = openWall(1);
        ListView lv = w.findViewById(R.id.lv_wall_message_list);
        waitFor("wall", () -> position(lv, "Happy to have you in the club") >= 0);
        menu(lv, "Happy to have you in the club", w.getString(R.string.who_share_this));
        LikesActivity l = start(LikesActivity.class, nextStarted(w));
        ListView users = l.findViewById(R.id.lv_user_list);
        waitFor("sharers", () -> position(users, "Clara Smirnova") >= 0);
    }

    /** The group page, then its wall button, as the program opens a community wall. */
    private static WallActivity2 groupWall(long gid, String name) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupActivity.class);
        i.putExtra("com.zaltatro.app.group_id", gid);
        GroupActivity g = start(GroupActivity.class, i);
        waitFor("group page", () -> shows(g, name));
        g.findViewById(R.id.wall).performClick();
        return start(WallActivity2.class, nextStarted(g));
    }

    @Test
    public void groupWallPinAndSuggest() throws Exception {
        signIn(1);
        // Anna runs the club: she pins a club post, the pinned one moves.
        WallActivity2 w = groupWall(1, "Photo Club");
        ListView lv = w.findViewById(R.id.lv_wall_message_list);
        waitFor("club wall", () -> position(lv, "Results of the monthly contest") >= 0);
        menu(lv, "Results of the monthly contest", w.getString(R.string.label_pin_post));
        waitFor("pinned", () -> server.store().get("wall", -1, 5).optInt("is_pinned") == 1);
        assertEquals(0, server.store().get("wall", -1, 4).optInt("is_pinned"));
        waitFor("pinned first", () -> position(lv, "Results of the monthly contest") == 0);

        // On a page she only follows, her post goes to the editors as a suggestion.
        WallActivity2 page = groupWall(2, "City News");
        page.onComposeButton();
        WallPostActivity p = start(WallPostActivity.class, nextStarted(page));
        ((EditText) p.findViewById(R.id.tb_text)).setText("A new bike lane on Main street");
        p.findViewById(R.id.btn_save).performClick();
        waitFor("suggested", p::isFinishing);
        assertEquals("suggest", posts(server.store(), "A new bike lane on Main street").get(0).getString("post_type"));
        assertEquals(p.getString(R.string.toast_wall_post_suggested), ShadowToast.getTextOfLatestToast());
    }
}
