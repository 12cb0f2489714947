/*
 * Shows one poll and lets the user vote, withdraw a vote, open per-answer voter lists or open an
 * editor. onCreate reads ids from the intent, draws the poll cached in the database at once, then
 * fetches it on a background thread. The fetch callback saves the poll to the database and redraws
 * on the UI thread. displayData picks the view: checkboxes or radio buttons when the user has not
 * voted, can vote and has not toggled results, otherwise result bars. Vote and remove-vote
 * requests report to callback2, which on success fetches the poll again so the redraw shows the
 * new state; the editor, started with request 10, triggers the same refetch on an OK result.
 */
package com.zaltatro.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.VkPoll;
import com.zaltatro.app.api.VkPollAnswer;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ThemeColorsHelper;

import java.util.ArrayList;

public class PollActivity extends BaseActivity {
    public long account_id;
    public VkPoll poll;
    public long poll_id;
    public long owner_id;
    public boolean is_board;
    /**
     * Toggled by the Results menu item; while true, result bars are shown even when the user could
     * still vote.
     */
    public boolean show_results = false;

    /**
     * Shared footer button whose text, enabled state and click listener are reset by each generate
     * method.
     */
    public Button btn_vote;
    public LinearLayout ll_content_placeholder;
    public View fl_vote;

    public final Callback callback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        // Caching here means the next onCreate shows this poll before the network responds.
        @Override
        public void ready(Object data) {
            poll = (VkPoll) data;
            KApplication.db.updatePoll(poll, account_id);
            displayDataOnUiThread();
            showProgressBar(false);
        }
    };
    public final Callback callback2 = new Callback(this) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            // Vote buttons disable themselves on click, so on failure the button is re-enabled on
            // the UI thread to allow a retry.
            enableButtonOnUiThread();
            showProgressBar(false);
        }

        // Success does not redraw directly; it refetches the poll, and the fetch callback redraws
        // and hides the progress bar.
        @Override
        public void ready(Object data) {
            refreshInThread();
        }
    };

    /**
     * Attached only to result rows of non-anonymous polls. The row's tags carry the answer id and,
     * under R.id.text, the answer text used as the voters screen title.
     */
    public final View.OnClickListener answerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long answer_id = (Long) v.getTag();
            String title = (String) v.getTag(R.id.text);
            Intent intent = new Intent(PollActivity.this, PollVotersActivity.class);
            intent.putExtra("com.zaltatro.app.answer_id", answer_id);
            intent.putExtra("com.zaltatro.app.poll_id", poll_id);
            intent.putExtra("com.zaltatro.app.owner_id", owner_id);
            intent.putExtra("com.zaltatro.app.is_board", is_board);
            intent.putExtra("com.zaltatro.app.title", title);
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poll);
        setHeaderTitle(R.string.poll);
        setupRefreshButton();
        setupMenuButton();
        ll_content_placeholder = (LinearLayout) findViewById(R.id.ll_content_placeholder);
        btn_vote = (Button) findViewById(R.id.btn_save);
        btn_vote.setText(R.string.label_vote);
        fl_vote = findViewById(R.id.footer2_include);

        poll_id = getIntent().getLongExtra("com.zaltatro.app.poll_id", 0);
        owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
        is_board = getIntent().getBooleanExtra("com.zaltatro.app.is_board", false);
        // Long.parseLong throws if the session id is null or not numeric.
        String str_account_id = KApplication.session.getMid();
        account_id = Long.parseLong(str_account_id);

        // load data from cache
        poll = KApplication.db.fetchPoll(poll_id, account_id);
        // A null cached poll leaves the screen empty until the fetch returns.
        displayData();
        // load data from the Web
        refreshInThread();
    }

    private void displayData() {
        // Any failure while building the views is reported and shown as a toast instead of
        // propagating out of the activity.
        try {
            if (poll == null) {
                return;
            }
            TextView tv = (TextView) findViewById(R.id.tv_poll_question);
            tv.setText(poll.question);
            tv = (TextView) findViewById(R.id.tv_poll_anonymous);
            tv.setText((poll.anonymous ? getString(R.string.label_anonymous_poll) : getString(R.string.label_open_poll)) + getTotalVotesString(poll.votes));
            // Without answers, only the question and the anonymous/open header with the vote total
            // are shown.
            if(poll.answers_json == null){
                return;
            }
            ArrayList answers = VkPoll.getPollAnswers(poll.answers_json);
            ArrayList answer_ids = VkPoll.getAnswerIds(poll.answer_ids_json);
            if(answers != null){
                // Voting controls appear only when the user has no chosen answers, the poll allows
                // voting and results are not toggled. An answer_ids list of [7] instead shows bars
                // with answer 7 in bold.
                if(answer_ids.isEmpty() && poll.can_vote && !show_results){
                    if(poll.multiple){
                        generateCheckBoxes(answers);
                    } else {
                        generateRadioButtons(answers);
                    }
                } else {
                    generateProgressBars(answers, answer_ids, poll.anonymous);
                }
            }
        } catch (Exception ex){
            Helper.reportError(ex);
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    private void refresh() {
        // Runs on the caller's thread; refreshInThread is the wrapper that moves it onto a new
        // thread.
        KApplication.session.getPoll(poll_id, owner_id, is_board, callback, this);
    }

    private void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                refresh();
            }
        }.start();
    }

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    private void displayDataOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData();
            }
        });
    }

    private void enableButtonOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_vote.setEnabled(true);
            }
        });
    }

    public final void addVoteInThread(final ArrayList answer_ids) {
        // The progress bar is shown before the thread starts. callback2 hides it only on error;
        // otherwise the fetch callback that follows does.
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.addPollVote(poll_id, answer_ids, owner_id, is_board, callback2, PollActivity.this);
            }
        }.start();
    }

    public void deleteVoteInThread(final long answer_id) {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.deletePollVote(poll_id, answer_id, owner_id, is_board, callback2, PollActivity.this);
            }
        }.start();
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        // Results toggle is offered once any poll is loaded; editing also needs can_edit and is
        // not offered for board polls.
        if (poll != null) {
            menu.add(0, 1, 500, R.string.results);
        }
        if (poll != null && poll.can_edit && !poll.is_board) {
            menu.add(0, 2, 505, R.string.label_edit);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case 1:
                // Flips between voting controls and result bars. This only matters when the user
                // could vote, since bars are shown anyway after voting or when voting is closed.
                show_results = !show_results;
                displayData();
                return true;
            case 2:
                showEditActivity();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public final void showEditActivity() {
        Intent intent = new Intent(this, PollCreateActivity.class);
        intent.putExtra("com.zaltatro.app.owner_id", owner_id);
        intent.putExtra("save", true);
        intent.putExtra("poll", poll);
        // Request 10 is matched in onActivityResult to refetch after a saved edit.
        startActivityForResult(intent, 10);
    }

    public final void generateCheckBoxes(ArrayList answers) {
        ll_content_placeholder.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Helper.getDIP(3), Helper.getDIP(2), Helper.getDIP(3), 3);
        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        for(Object o : answers){
            VkPollAnswer answer = (VkPollAnswer) o;
            CheckBox cb = new CheckBox(this);
            cb.setText(answer.text);
            // Answer id kept as the tag so the click handler can collect the ids of ticked boxes.
            cb.setTag(answer.id);
            cb.setBackgroundResource(getCheckBoxBg());
            ll.addView(cb, lp);
        }
        ll_content_placeholder.addView(ll, lp);
        // Re-enabled on every redraw, undoing the disable from an earlier click.
        btn_vote.setEnabled(true);
        fl_vote.setVisibility(View.VISIBLE);
        btn_vote.setText(R.string.label_vote);
        btn_vote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList answer_ids = new ArrayList();
                for(int i = 0; i < ll.getChildCount(); i++){
                    CheckBox cb = (CheckBox) ll.getChildAt(i);
                    if(cb != null && cb.isChecked()){
                        answer_ids.add(cb.getTag());
                    }
                }
                // With nothing ticked the click does nothing; otherwise the button stays disabled
                // until a redraw or an error re-enables it.
                if(!answer_ids.isEmpty()){
                    addVoteInThread(answer_ids);
                    v.setEnabled(false);
                }
            }
        });
    }

    public final void generateProgressBars(ArrayList answers, final ArrayList answer_ids, boolean anonymous) {
        ll_content_placeholder.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the bar take the width left beside the fixed-width percentage label laid
        // out with lp4.
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(Helper.getDIP(75), LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(Helper.getDIP(10), Helper.getDIP(5), Helper.getDIP(10), 0);
        lp2.setMargins(Helper.getDIP(10), 0, Helper.getDIP(10), 0);
        lp3.setMargins(0, Helper.getDIP(5), 0, 0);
        lp4.setMargins(Helper.getDIP(10), 0, 0, 0);
        for(Object o : answers){
            VkPollAnswer answer = (VkPollAnswer) o;
            TextView tv = new TextView(this);
            tv.setText(answer.text);
            ll_content_placeholder.addView(tv, lp);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            pb.setMax(100);
            // answer.rate is used directly as a percentage of the maximum of 100, and the label
            // shows it with the vote count, for example "40% (12)".
            pb.setProgress(answer.rate);
            ll.addView(pb, lp3);
            TextView tv2 = new TextView(this);
            tv2.setGravity(Gravity.RIGHT);
            tv2.setText(Html.fromHtml(answer.rate + "% (" + answer.votes + ")"));
            ll.addView(tv2, lp4);
            ll_content_placeholder.addView(ll, lp2);

            if(!anonymous){
                ll.setTag(answer.id);
                ll.setTag(R.id.text, answer.text);
                ll.setOnClickListener(answerClickListener);
            }
            // The user's own answers are bolded in both the answer text and the percentage label.
            if(answer_ids.contains(answer.id)){
                tv.setTypeface(null, Typeface.BOLD);
                tv2.setTypeface(null, Typeface.BOLD);
            }
        }
        btn_vote.setEnabled(true);
        // Remove-vote footer only if the user voted and the poll still allows voting; otherwise
        // the footer is hidden.
        if(!answer_ids.isEmpty() && poll.can_vote){
            fl_vote.setVisibility(View.VISIBLE);
            btn_vote.setText(R.string.label_remove_vote);
            btn_vote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first chosen answer id is sent. show_results is cleared so that,
                    // once the refetch shows no chosen answers, the voting controls return.
                    deleteVoteInThread((long)answer_ids.get(0));
                    v.setEnabled(false);
                    show_results = false;
                }
            });
        } else {
            fl_vote.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of three plural labels from the count's last digits. 12 and 111 fall in 5–20 mod
     * 100 and get label_votes0; 21 gets label_votes1; 23 gets label_votes2; 25 or 30 keep
     * label_votes0. The count is read from poll.votes, and a null argument yields an empty string.
     */
    public final String getTotalVotesString(Long votes){
        if(votes != null){
            int str_id = R.string.label_votes0;
            if((poll.votes % 100) >= 5 && (poll.votes % 100) <= 20){
                str_id = R.string.label_votes0;
            } else if((poll.votes % 10) == 1){
                str_id = R.string.label_votes1;
            } else if((poll.votes % 10) >= 2 && (poll.votes % 10) <= 4){
                str_id = R.string.label_votes2;
            }

            return ", " + poll.votes + " " + getString(str_id);
        } else {
            return "";
        }
    }

    public final void generateRadioButtons(ArrayList answers) {
        ll_content_placeholder.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Helper.getDIP(3), Helper.getDIP(2), Helper.getDIP(3), 3);
        final RadioGroup rg = new RadioGroup(this);
        rg.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(Object o : answers){
            VkPollAnswer answer = (VkPollAnswer) o;
            // The group is passed only so the inflated button gets matching layout params; the
            // button is attached by the addView below.
            RadioButton rb = (RadioButton)li.inflate(R.layout.radiobutton, rg, false);
            rb.setText(answer.text);
            rb.setTag(answer.id);
            rb.setBackgroundResource(getCheckBoxBg());
            rg.addView(rb, lp);
        }
        ll_content_placeholder.addView(rg, lp);
        btn_vote.setEnabled(true);
        fl_vote.setVisibility(View.VISIBLE);
        btn_vote.setText(R.string.label_vote);
        btn_vote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of -1 means no button is selected, so the click is ignored.
                int selected_id = rg.getCheckedRadioButtonId();
                if(selected_id != -1){
                    // The selected button is found by the id the group reports, and its tag gives
                    // the answer id; a missing tag also leaves the click ignored.
                    RadioButton rb = (RadioButton) PollActivity.this.findViewById(selected_id);
                    Long answer_id = (Long) rb.getTag();
                    if(answer_id != null){
                        ArrayList answer_ids = new ArrayList();
                        answer_ids.add(answer_id);
                        addVoteInThread(answer_ids);
                        v.setEnabled(false);
                    }
                }
            }
        });
    }

    public final int getCheckBoxBg() {
        // A light theme selects d_poll_cb_bg; any other theme selects the dark variant.
        String theme = ThemeColorsHelper.isLightTheme() ? "light" : "dark";
        return theme.equals("light") ? R.drawable.d_poll_cb_bg : R.drawable.d_poll_cb_bg_dark;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the editor refetches the poll so the edits appear.
        if(requestCode == 10 && resultCode == RESULT_OK) {
            refreshInThread();
        }
    }
}
