package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 14: discussions (GroupTopicsActivity, NewGroupTopicActivity, CommentsActivity of a topic). */
public class DiscussionsJobTest extends AppTest {

    /** The group page loads the group (and the account's role in it), then its topics button. */
    static GroupTopicsActivity topics(long gid) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class);
        i.putExtra("com.zaltatro.app.group_id", gid);
        GroupActivity g = start(GroupActivity.class, i);
        waitFor("group page", () -> shows(g, "Photo Club"));
        g.findViewById(R.id.topic).performClick();
        return start(GroupTopicsActivity.class, nextStarted(g));
    }

    @Test
    public void topicsNewTopicAndComment() throws Exception {
        signIn(1);
        GroupTopicsActivity a = topics(1);
        ListView lv = a.findViewById(R.id.lv_topics);
        waitFor("topics", () -> CommentsJobTest.position(lv, "Walk routes") >= 0);
        assertTrue(CommentsJobTest.position(lv, "Gear talk") >= 0);

        // New topic from the menu.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.create_topic));
        NewGroupTopicActivity n = start(NewGroupTopicActivity.class, nextStarted(a));
        ((EditText) n.findViewById(R.id.title)).setText("Night shots");
        ((EditText) n.findViewById(R.id.text)).setText("Share your tripod tips");
        n.findViewById(R.id.btn_save).performClick();
        waitFor("topic created", n::isFinishing);
        List<JSONObject> t = server.store().where("topics", x -> "Night shots".equals(x.optString("title")));
        assertEquals(1, t.size());
        long tid = t.get(0).getLong("id");
        assertEquals(1, server.store().where("topic_comments", c -> c.optLong("topic_id") == tid
                && "Share your tripod tips".equals(c.optString("text"))).size());
        a.onRefreshButton();
        waitFor("new topic listed", () -> CommentsJobTest.position(lv, "Night shots") >= 0);

        // Open a topic and write in it.
        int pos = CommentsJobTest.position(lv, "Gear talk");
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        CommentsActivity c = start(CommentsActivity.class, nextStarted(a));
        ListView clv = c.findViewById(R.id.lv_comment_list);
        waitFor("topic comments", () -> CommentsJobTest.position(clv, "A 35 mm prime, always.") >= 0);
        ((EditText) c.findViewById(R.id.et_new_message)).setText("A 50 mm here");
        c.findViewById(R.id.btn_new_message).performClick();
        waitFor("comment stored", () -> !server.store().where("topic_comments", x -> x.optLong("topic_id") == 1
                && "A 50 mm here".equals(x.optString("text"))).isEmpty());
        waitFor("comment shown", () -> CommentsJobTest.position(clv, "A 50 mm here") >= 0);
    }

    @Test
    public void refreshDropsTopicsDeletedElsewhere() throws Exception {
        signIn(1);
        GroupTopicsActivity a = topics(1);
        ListView lv = a.findViewById(R.id.lv_topics);
        waitFor("topics", () -> CommentsJobTest.position(lv, "Walk routes") >= 0);

        // another manager deletes every topic of the club
        for (JSONObject t : server.store().where("topics", x -> x.optLong("group_id") == 1))
            server.store().remove("topics", t);
        a.onRefreshButton();
        waitFor("topics gone", () -> lv.getAdapter().getCount() == 0);
        assertFalse(shows(a, "Gear talk"));
    }

    /** Long press on the topic row with this text: the items of its menu. */
    static List<String> topicMenu(ListView lv, String title) {
        int pos = CommentsJobTest.position(lv, title);
        android.view.View v = lv.getAdapter().getView(pos, null, lv);
        lv.getOnItemLongClickListener().onItemLongClick(lv, v, pos, lv.getAdapter().getItemId(pos));
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            out.add(String.valueOf(items.getAdapter().getItem(i)));
        return out;
    }

    @Test
    public void adminClosesAndRenames() throws Exception {
        signIn(1);
        GroupTopicsActivity a = topics(1);
        ListView lv = a.findViewById(R.id.lv_topics);
        waitFor("topics", () -> CommentsJobTest.position(lv, "Walk routes") >= 0);

        // Anna runs the club: she may close Clara's topic.
        List<String> items = topicMenu(lv, "Walk routes");
        assertTrue(items.toString(), items.contains(a.getString(R.string.make_close)));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(a.getString(R.string.make_close)));
        waitFor("closed", () -> server.store().get("topics", 2).optInt("is_closed") == 1);

        // Rename her own topic.
        items = topicMenu(lv, "Gear talk");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(a.getString(R.string.rename)));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText et = d.findViewById(R.id.et_message);
        assertEquals("Gear talk", et.getText().toString());
        et.setText("Gear and lenses");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("renamed", () -> "Gear and lenses".equals(server.store().get("topics", 1).optString("title")));
        waitFor("new title shown", () -> CommentsJobTest.position(lv, "Gear and lenses") >= 0);
    }

    @Test
    public void memberCannotWriteInClosedTopic() throws Exception {
        server.store().get("topics", 2).put("is_closed", 1);
        signIn(2);
        GroupTopicsActivity a = topics(1);
        ListView lv = a.findViewById(R.id.lv_topics);
        waitFor("topics", () -> CommentsJobTest.position(lv, "Walk routes") >= 0);
        // Boris neither made the topic nor runs the club.
        List<String> items = topicMenu(lv, "Walk routes");
        assertFalse(items.contains(a.getString(R.string.make_open)));
        assertFalse(items.contains(a.getString(R.string.rename)));
        assertFalse(items.contains(a.getString(R.string.delete)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        int pos = CommentsJobTest.position(lv, "Walk routes");
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        CommentsActivity c = start(CommentsActivity.class, nextStarted(a));
        ListView clv = c.findViewById(R.id.lv_comment_list);
        waitFor("topic comments", () -> CommentsJobTest.position(clv, "The embankment at sunrise") >= 0);
        ((EditText) c.findViewById(R.id.et_new_message)).setText("Me too");
        c.findViewById(R.id.btn_new_message).performClick();
        waitFor("refused", () -> c.getString(R.string.access_denied).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        waitFor("can retry", () -> c.findViewById(R.id.btn_new_message).isEnabled());
        assertTrue(server.store().where("topic_comments", x -> "Me too".equals(x.optString("text"))).isEmpty());
    }
}
