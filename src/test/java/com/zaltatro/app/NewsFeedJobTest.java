package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.Store;

/** Job 3: the news feed (NewsActivity, NewsFragment, NewsCursorAdapter, RepostHelper). */
public class NewsFeedJobTest extends AppTest {

    /** NewsFragment refreshes 500 ms after it is made: let that time pass on the main looper. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The list's row that shows this text, bound by the list's adapter as the list does. */
    private static View row(ListView lv, String text) {
        if (lv.getAdapter() == null)
            return null;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            for (String t : texts(v))
                if (t.contains(text))
                    return v;
        }
        return null;
    }

    private static int likes(Store s, long owner, long id) {
        return s.get("wall", owner, id).optJSONArray("likes").length();
    }

    @Test
    public void readLikeAndRepost() throws Exception {
        signIn(1);
        NewsActivity a = start(NewsActivity.class, null);
        later();
        ListView lv = a.findViewById(R.id.lv_posts_news_list);
        waitFor("news", () -> row(lv, "The river festival starts on Friday") != null);
        assertTrue(shows(a, "City News"));

        // Like the club's post: the stand-in stores the like, the row shows the new count.
        row(lv, "Results of the monthly contest").findViewById(R.id.likes_view).performClick();
        waitFor("like stored", () -> likes(server.store(), -1, 5) == 2);
        waitFor("count shown", () -> texts(row(lv, "Results of the monthly contest").findViewById(R.id.likes_view)).contains("2"));

        // Repost Boris' post to the own wall with a comment.
        row(lv, "New coffee place").findViewById(R.id.reposts_view).performClick();
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), a.getString(R.string.publish_desc));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_message)).setText("Worth a visit");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("repost stored", () -> !server.store().where("wall", p -> p.optLong("owner_id") == 1
                && "Worth a visit".equals(p.optString("text"))).isEmpty());
        JSONObject copy = server.store().where("wall", p -> "Worth a visit".equals(p.optString("text"))).get(0);
        assertEquals(3, copy.getJSONObject("copy_of").getLong("id"));
        waitFor("repost toast", () -> a.getString(R.string.toast_repost_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("repost count", () -> texts(row(lv, "New coffee place").findViewById(R.id.reposts_view)).contains("1"));
    }

    @Test
    public void loadMoreAndHide() throws Exception {
        // 30 fresh posts of Boris: the first page (20) holds none of the seed posts.
        Store st = server.store();
        for (int i = 1; i <= 30; i++)
            st.insert("wall", new JSONObject().put("owner_id", 2).put("from_id", 2).put("date", st.now() - i)
                    .put("text", "Boris note " + i).put("post_type", "post"));
        signIn(1);
        NewsActivity a = start(NewsActivity.class, null);
        later();
        ListView lv = a.findViewById(R.id.lv_posts_news_list);
        waitFor("first page", () -> row(lv, "Boris note 20") != null);
        assertNull(row(lv, "Boris note 21"));

        // Scrolling to the end loads the next page.
        lv.setSelection(lv.getCount() - 1);
        waitFor("next page", () -> row(lv, "The river festival") != null);
        assertNotNull(row(lv, "Boris note 30"));

        // Long press, "hide this post": the stand-in ignores the item and the row goes.
        View r = row(lv, "Boris note 5");
        int pos = -1;
        for (int i = 0; i < lv.getAdapter().getCount() && pos < 0; i++)
            if (texts(lv.getAdapter().getView(i, null, lv)).contains("Boris note 5"))
                pos = i;
        lv.getOnItemLongClickListener().onItemLongClick(lv, r, pos, lv.getAdapter().getItemId(pos));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        clickItem(menu, a.getString(R.string.hide_this_post));
        waitFor("ignored", () -> !st.table("newsfeed_ignored").isEmpty());
        JSONObject ig = st.table("newsfeed_ignored").get(0);
        assertEquals("wall", ig.getString("type"));
        assertEquals(2, ig.getLong("owner_id"));
        waitFor("row gone", () -> row(lv, "Boris note 5") == null);
        assertNotNull(row(lv, "Boris note 4"));
    }

    @Test
    public void repostToGroupAndHideOriginalAuthor() throws Exception {
        signIn(1);
        NewsActivity a = start(NewsActivity.class, null);
        later();
        ListView lv = a.findViewById(R.id.lv_posts_news_list);
        waitFor("news", () -> row(lv, "New coffee place") != null);

        // Share to a community: pick the group, then the repost dialog posts to its wall.
        row(lv, "New coffee place").findViewById(R.id.reposts_view).performClick();
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), a.getString(R.string.publish_to_group));
        Intent pick = nextStarted(a);
        GroupsActivity2 g = start(GroupsActivity2.class, pick);
        ListView groups = g.findViewById(R.id.lv_groups);
        waitFor("my groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() > 0);
        int pos = -1;
        for (int i = 0; i < groups.getAdapter().getCount() && pos < 0; i++)
            if (texts(groups.getAdapter().getView(i, null, groups)).contains("Photo Club"))
                pos = i;
        groups.performItemClick(groups.getAdapter().getView(pos, null, groups), pos, groups.getAdapter().getItemId(pos));
        assertTrue(g.isFinishing());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(g).getResultIntent());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_message)).setText("For the club");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("group repost", () -> !server.store().where("wall", p -> p.optLong("owner_id") == -1
                && "For the club".equals(p.optString("text"))).isEmpty());
        assertEquals(2, server.store().where("wall", p -> "For the club".equals(p.optString("text"))).get(0)
                .getJSONObject("copy_of").getLong("owner_id"));

        // Hide the news of the original author of Clara's repost: the club is banned from the feed.
        View r = row(lv, "Reposting the club news");
        int at = -1;
        for (int i = 0; i < lv.getAdapter().getCount() && at < 0; i++)
            if (texts(lv.getAdapter().getView(i, null, lv)).contains("Reposting the club news"))
                at = i;
        lv.getOnItemLongClickListener().onItemLongClick(lv, r, at, lv.getAdapter().getItemId(at));
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), a.getString(R.string.label_hide_post));
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), "Photo Club");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("banned", () -> !server.store().where("newsfeed_bans", b -> b.optLong("user_id") == 1
                && b.optLong("owner_id") == -1).isEmpty());
        // The club's posts and the reposts of them go; other news stays.
        waitFor("club news gone", () -> row(lv, "Results of the monthly contest") == null);
        assertNull(row(lv, "Reposting the club news"));
        assertNotNull(row(lv, "New coffee place"));
    }

    /** Taps the item of a list dialog that has this text. */
    private static void clickItem(AlertDialog d, String text) {
        ListView items = d.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (String.valueOf(items.getAdapter().getItem(i)).equals(text)) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        fail("no item " + text);
    }
}
