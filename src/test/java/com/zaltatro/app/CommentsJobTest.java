package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 16: comments of posts, photos and videos (CommentsActivity, CommentRepliesActivity, ...). */
public class CommentsJobTest extends AppTest {

    static Intent comments(int type, long id, long owner) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class);
        i.putExtra("com.zaltatro.app.current_photo_pid", id);
        i.putExtra("com.zaltatro.app.current_owner_id", owner);
        i.putExtra("com.zaltatro.app.comment_type", type);
        return i;
    }

    /** The position of the list's row that shows this text, or -1. */
    static int position(ListView lv, String text) {
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            for (String t : texts(lv.getAdapter().getView(i, null, lv)))
                if (t.contains(text))
                    return i;
        return -1;
    }

    /** Taps the row with this text and then the item of its menu. */
    static void menu(ListView lv, String row, String item) {
        int pos = position(lv, row);
        assertTrue("no row " + row, pos >= 0);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = d.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (String.valueOf(items.getAdapter().getItem(i)).equals(item)) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        fail("no item " + item);
    }

    static JSONObject comment(stubserver.Store s, String text) {
        List<JSONObject> l = s.where("comments", c -> text.equals(c.optString("text")));
        return l.isEmpty() ? null : l.get(0);
    }

    @Test
    public void readWriteLikeDelete() throws Exception {
        signIn(1);
        CommentsActivity a = start(CommentsActivity.class, comments(1, 1, 1));
        ListView lv = a.findViewById(R.id.lv_comment_list);
        waitFor("comments", () -> position(lv, "Beautiful light!") >= 0);

        // Write a comment.
        ((EditText) a.findViewById(R.id.et_new_message)).setText("Who took it?");
        a.findViewById(R.id.btn_new_message).performClick();
        waitFor("stored", () -> comment(server.store(), "Who took it?") != null);
        assertEquals(1, comment(server.store(), "Who took it?").getLong("item_id"));
        waitFor("shown", () -> position(lv, "Who took it?") >= 0);

        // Like Clara's reply.
        menu(lv, "Same here, so cold", a.getString(R.string.i_like));
        waitFor("liked", () -> comment(server.store(), "Same here, so cold").optJSONArray("likes").length() == 1);

        // Delete the own comment.
        menu(lv, "Who took it?", a.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> { JSONObject c = comment(server.store(), "Who took it?"); return c == null || c.optBoolean("deleted"); });
        waitFor("gone", () -> position(lv, "Who took it?") < 0);
    }

    @Test
    public void photoReplySearchAndThread() throws Exception {
        signIn(1);
        CommentsActivity v = start(CommentsActivity.class, comments(2, 1, 1));
        waitFor("video comments", () -> position(v.findViewById(R.id.lv_comment_list), "Nice timelapse") >= 0);

        // Photo comments: reply to Dmitry's comment.
        CommentsActivity a = start(CommentsActivity.class, comments(0, 1, 1));
        ListView lv = a.findViewById(R.id.lv_comment_list);
        waitFor("photo comments", () -> position(lv, "Is this the north shore?") >= 0);
        menu(lv, "Is this the north shore?", a.getString(R.string.label_replay));
        EditText et = a.findViewById(R.id.et_new_message);
        assertTrue(et.getText().toString().startsWith("Dmitry"));
        et.append("yes, the north one");
        a.findViewById(R.id.btn_new_message).performClick();
        waitFor("reply stored", () -> comment(server.store(), "Dmitry, yes, the north one") != null);
        JSONObject reply = comment(server.store(), "Dmitry, yes, the north one");
        assertEquals("photo", reply.getString("type"));
        assertEquals(4, reply.getLong("reply_to_comment"));
        waitFor("reply shown", () -> position(lv, "yes, the north one") >= 0);

        // Search the comments of the photo.
        a.onSearchButton();
        CommentsSearchActivity s = start(CommentsSearchActivity.class, nextStarted(a));
        ((EditText) s.findViewById(R.id.tb_search)).setText("NORTH SHORE");
        s.findViewById(R.id.btn_search).performClick();
        ListView found = s.findViewById(R.id.lv_comment_list);
        waitFor("found", () -> position(found, "Is this the north shore?") >= 0);
        assertEquals(-1, position(found, "yes, the north one"));

        // A reply of the post's comments opens the comment it answers.
        CommentsActivity p = start(CommentsActivity.class, comments(1, 1, 1));
        ListView plv = p.findViewById(R.id.lv_comment_list);
        waitFor("post comments", () -> position(plv, "Same here, so cold") >= 0);
        menu(plv, "Same here, so cold", p.getString(R.string.reply_to_who));
        CommentRepliesActivity r = start(CommentRepliesActivity.class, nextStarted(p));
        ListView rlv = r.findViewById(R.id.lv_comment_list);
        waitFor("answered comment", () -> position(rlv, "Thanks, it was freezing though") >= 0);
    }

    @Test
    public void deleteFoundComment() throws Exception {
        signIn(1);
        CommentsActivity a = start(CommentsActivity.class, comments(1, 1, 1));
        waitFor("comments", () -> position(a.findViewById(R.id.lv_comment_list), "Beautiful light!") >= 0);
        a.onSearchButton();
        CommentsSearchActivity s = start(CommentsSearchActivity.class, nextStarted(a));
        ((EditText) s.findViewById(R.id.tb_search)).setText("freezing");
        s.findViewById(R.id.btn_search).performClick();
        ListView found = s.findViewById(R.id.lv_comment_list);
        waitFor("found on the stand-in", () -> s.state == 3 && position(found, "Thanks, it was freezing though") >= 0);

        // Delete the own comment from the results: it leaves the stand-in and the results.
        menu(found, "Thanks, it was freezing though", s.getString(R.string.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> { JSONObject c = comment(server.store(), "Thanks, it was freezing though"); return c == null || c.optBoolean("deleted"); });
        waitFor("gone", () -> position(found, "Thanks, it was freezing though") < 0);
    }

    /** Reads the captcha picture as a person would: four seven-segment digits. */
    private static String readCaptcha(AlertDialog d) {
        Bitmap b = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.img_captcha)).getDrawable()).getBitmap();
        int[] segments = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
        int[][] probes = { { 9, 1 }, { 16, 9 }, { 16, 27 }, { 9, 35 }, { 1, 27 }, { 1, 9 }, { 9, 18 } };
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int lit = 0;
            for (int s = 0; s < 7; s++)
                if ((b.getPixel(12 + i * 30 + probes[s][0], 10 + probes[s][1]) & 0xFF) < 0x99)
                    lit |= 1 << s;
            for (int n = 0; n < 10; n++)
                if (segments[n] == lit)
                    digits.append(n);
        }
        return digits.toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void captchaThenEdit() throws Exception {
        signIn(1);
        CommentsActivity a = start(CommentsActivity.class, comments(1, 1, 1));
        ListView lv = a.findViewById(R.id.lv_comment_list);
        waitFor("comments", () -> position(lv, "Beautiful light!") >= 0);

        // The stand-in asks for a captcha; the answer sends the comment.
        ((EditText) a.findViewById(R.id.et_new_message)).setText("no captcha needed, I hope");
        a.findViewById(R.id.btn_new_message).performClick();
        waitFor("captcha", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.img_captcha) != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.et_captcha)).setText(readCaptcha(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("stored", () -> comment(server.store(), "no captcha needed, I hope") != null);
        waitFor("shown", () -> position(lv, "no captcha needed, I hope") >= 0);

        // Edit the own comment in the editor.
        menu(lv, "Thanks, it was freezing though", a.getString(R.string.label_edit));
        Intent e = nextStarted(a);
        NewCommentActivity n = start(NewCommentActivity.class, e);
        EditText et = n.findViewById(R.id.tb_new_comment_text);
        assertEquals("Thanks, it was freezing though", et.getText().toString());
        et.setText("Thanks, it was freezing and windy");
        n.findViewById(R.id.btn_new_comment_save).performClick();
        waitFor("saved", n::isFinishing);
        assertEquals(2, comment(server.store(), "Thanks, it was freezing and windy").getLong("id"));
        shadowOf(a).receiveResult(e, android.app.Activity.RESULT_OK, shadowOf(n).getResultIntent());
        waitFor("edit shown", () -> position(lv, "freezing and windy") >= 0);
    }
}
