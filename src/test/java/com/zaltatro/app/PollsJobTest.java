package com.zaltatro.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

import stubserver.Store;

/** Job 28 (polls): view a poll and vote, see who voted, create a poll. */
public class PollsJobTest extends AppTest {
    @Test
    public void voteSeeVotersAndCreatePoll() {
        signIn(1);
        PollActivity poll = start(PollActivity.class, new Intent()
                .putExtra("com.zaltatro.app.poll_id", 1L)
                .putExtra("com.zaltatro.app.owner_id", -1L)
                .putExtra("com.zaltatro.app.is_board", false));
        waitFor("the poll of the stand-in", () -> shows(poll, "Where should we walk next?") && shows(poll, "Harbour"));

        // Vote for "Harbour".
        RadioGroup group = (RadioGroup) poll.ll_content_placeholder.getChildAt(0);
        RadioButton harbour = null;
        for (int i = 0; i < group.getChildCount(); i++)
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals("Harbour"))
                harbour = (RadioButton) group.getChildAt(i);
        harbour.performClick();
        poll.btn_vote.performClick();
        waitFor("the vote on the stand-in", () -> Store.contains(answer(1, 3).optJSONArray("voters"), 1L));
        // The poll is fetched again and shows the results: 4 voters, one in four for each answer but the first.
        waitFor("the results", () -> shows(poll, "25%") && shows(poll, "4 "));
        assertEquals(View.VISIBLE, poll.fl_vote.getVisibility());

        // Tap the "Old town" result: its voters.
        View row = poll.ll_content_placeholder.getChildAt(1);
        row.performClick();
        PollVotersActivity voters = start(PollVotersActivity.class, nextStarted(poll));
        waitFor("the voters of the stand-in", () -> shows(voters, "Boris") && shows(voters, "Clara"));

        // Create a new poll for the own wall.
        PollCreateActivity create = start(PollCreateActivity.class,
                new Intent().putExtra("com.zaltatro.app.owner_id", 1L));
        ((EditText) create.findViewById(R.id.et_question)).setText("Tea or coffee?");
        create.et_answers.get(0).setText("Tea");
        create.et_answers.get(1).setText("Coffee");
        create.btn_create_poll.performClick();
        waitFor("the poll created", create::isFinishing);
        JSONObject made = server.store().table("polls").stream()
                .filter(p -> p.optString("question").equals("Tea or coffee?")).findFirst().orElse(null);
        assertNotNull(made);
        assertEquals(2, made.optJSONArray("answers").length());
        Intent result = Shadows.shadowOf(create).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(create).getResultCode());
        assertEquals(made.optLong("id"), result.getLongExtra("poll_id", 0));
    }

    @Test
    public void takeBackAVoteAndRefuseAPollWithoutAnswers() {
        signIn(4);
        // Dmitry voted for "Botanical garden": his poll shows results and offers to take it back.
        PollActivity poll = start(PollActivity.class, new Intent()
                .putExtra("com.zaltatro.app.poll_id", 1L)
                .putExtra("com.zaltatro.app.owner_id", -1L));
        waitFor("the results", () -> shows(poll, "Botanical garden") && shows(poll, "33"));
        assertEquals(poll.getString(R.string.label_remove_vote), poll.btn_vote.getText().toString());
        poll.btn_vote.performClick();
        waitFor("the vote taken back on the stand-in", () -> !Store.contains(answer(1, 2).optJSONArray("voters"), 4L));
        waitFor("the choices again", () -> poll.ll_content_placeholder.getChildAt(0) instanceof RadioGroup);
        assertEquals(poll.getString(R.string.label_vote), poll.btn_vote.getText().toString());

        PollCreateActivity create = start(PollCreateActivity.class, new Intent());
        ((EditText) create.findViewById(R.id.et_question)).setText("Anything?");
        create.btn_create_poll.performClick();
        assertEquals(create.getString(R.string.toast_poll_text_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertEquals(1, server.store().table("polls").size());
    }

    private JSONObject answer(long pollId, long answerId) {
        JSONArray answers = server.store().get("polls", -1, pollId).optJSONArray("answers");
        for (int i = 0; i < answers.length(); i++)
            if (answers.optJSONObject(i).optLong("id") == answerId)
                return answers.optJSONObject(i);
        return null;
    }
}
