package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 25: the replies and notifications feed (NewsCommentsActivity, NotificationsFragment). */
public class RepliesFeedJobTest extends AppTest {

    @Test
    public void readAndReply() throws Exception {
        signIn(1);
        NewsCommentsActivity a = start(NewsCommentsActivity.class, null);
        ListView lv = a.findViewById(R.id.lv_posts_news_list2);
        waitFor("replies", () -> position(lv, "Beautiful light!") >= 0);
        assertTrue(texts(lv.getAdapter().getView(position(lv, "Beautiful light!"), null, lv)).contains("Boris Ivanov"));
        // Opening the feed marks it viewed on the stand-in.
        waitFor("viewed", () -> server.store().user(1).optLong("notifications_viewed") > 0);

        // Tap Boris' comment, "reply": the comment editor opens for a reply to it.
        int pos = position(lv, "Beautiful light!");
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        clickItem(ShadowAlertDialog.getLatestAlertDialog(), a.getString(R.string.label_replay));
        Intent i = nextStarted(a);
        assertEquals(NewCommentActivity.class.getName(), i.getComponent().getClassName());
        NewCommentActivity c = start(NewCommentActivity.class, i);
        ((EditText) c.findViewById(R.id.tb_new_comment_text)).setText("Thank you, Boris");
        c.findViewById(R.id.btn_new_comment_save).performClick();
        waitFor("reply sent", c::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(c).getResultCode());

        // The second tab: the pager turns to it and its page explains the section is off.
        a.findViewById(R.id.action_online).performClick();
        assertEquals(1, a.mPager.getCurrentItem());
        assertTrue(a.findViewById(R.id.action_online).isSelected());
        assertFalse(a.findViewById(R.id.action_all).isSelected());
        waitFor("hint", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        List<JSONObject> mine = server.store().where("comments", x -> "Thank you, Boris".equals(x.optString("text")));
        assertEquals(1, mine.size());
        assertEquals(1, mine.get(0).getLong("reply_to_comment"));
        assertEquals(1, mine.get(0).getLong("item_id"));
    }

    @Test
    public void loadMoreOnScroll() throws Exception {
        // 30 fresh comments of Boris fill the first page (30); the seeded entries come next.
        stubserver.Store st = server.store();
        for (int i = 1; i <= 30; i++)
            st.insert("comments", new JSONObject().put("type", "post").put("owner_id", 1).put("item_id", 1)
                    .put("from_id", 2).put("date", st.now() - i).put("text", "Remark " + i).put("likes", new org.json.JSONArray()));
        signIn(1);
        NewsCommentsActivity a = start(NewsCommentsActivity.class, null);
        ListView lv = a.findViewById(R.id.lv_posts_news_list2);
        waitFor("first page", () -> position(lv, "Remark 30") >= 0);
        assertEquals(30, lv.getAdapter().getCount());
        assertEquals(-1, position(lv, "Beautiful light!"));

        lv.setSelection(lv.getCount() - 1);
        waitFor("next page", () -> position(lv, "Beautiful light!") >= 0);
        assertEquals(38, lv.getAdapter().getCount());
        assertTrue(position(lv, "Remark 1") < position(lv, "Beautiful light!"));
    }

    /** The position of the list's row that shows this text, or -1. */
    private static int position(ListView lv, String text) {
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            if (texts(lv.getAdapter().getView(i, null, lv)).contains(text))
                return i;
        return -1;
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
