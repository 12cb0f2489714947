/*
 * Screen for composing a new poll or editing an existing one, chosen by whether a serialized
 * "poll" extra arrives. onCreate wires the views, then either fills them from that poll or adds
 * two empty answer rows. The answer rows are built at runtime and tracked in et_answers, while
 * deleted rows record their server ids in delete_answers. Pressing the done button gathers the
 * fields and runs the session's create or edit call on a new thread, and the matching Callback
 * sets the activity result and finishes on the UI thread. The end date is held in end_date in
 * seconds and is picked through PublishDateActivity.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.StrPair;
import com.zaltatro.app.api.VkPoll;
import com.zaltatro.app.api.VkPollAnswer;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.TimeFix;

import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Poll editor activity whose public fields hold both the form widgets and the values gathered from
 * them just before sending.
 */
public class PollCreateActivity extends BaseActivity {
	
	public boolean is_anonymous = false;
	public boolean is_multiple = false;
	/**
	 * End of voting in seconds, or null when voting time is unlimited; null is passed straight to
	 * the session calls.
	 */
	public Long end_date = null;
	public Button btn_create_poll;
    public String question;
	public long owner_id;
	public final ArrayList<EditText> et_answers = new ArrayList<>();
    public final ArrayList<String> answers = new ArrayList<>();
    /**
     * Answers that already exist on the server and whose text is re-sent, each paired with its id
     * as a string.
     */
    public final ArrayList<StrPair> edit_answers = new ArrayList<>();
    /**
     * Ids of server answers whose rows were removed; this list only grows during the activity's
     * life and is sent with an edit.
     */
    public final ArrayList<Long> delete_answers = new ArrayList<>();
	public EditText et_question;
	public LinearLayout answer_placeholder;
	public View fr_add_answer;
    public CheckBox cb_anonymous_voting;
    public CheckBox cb_multiple_options;
    public CheckBox cb_limited_voting_time;
    public TextView tv_end_date;
    /**
     * Layout params for the answer field (ll) and the delete button (ll2), created once on the
     * first row and shared by every later row.
     */
    public LinearLayout.LayoutParams ll, ll2;
    /**
     * When set, a newly created poll is also written to the local database.
     */
    public boolean save;

    public boolean edit_mode;
    public VkPoll poll;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_poll);
		
		setHeaderTitle(R.string.poll);

		// An owner id of 0 means none was given, and it is replaced below by the current session's
		// id.
		owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
        save = getIntent().getBooleanExtra("save", false);

        poll = (VkPoll) getIntent().getSerializableExtra("poll");
        // Edit mode depends only on the presence of the poll extra and changes the done button
        // label, how fields are filled and which session call is made.
        edit_mode = poll != null;
       
		
		if(owner_id==0)
			owner_id = Long.parseLong(KApplication.session.getMid());
		
		et_question = (EditText) findViewById(R.id.et_question);
        btn_create_poll = (Button) findViewById(R.id.btn_done);
        btn_create_poll.setText(edit_mode ? R.string.label_save : R.string.label_create_poll);
        btn_create_poll.setOnClickListener(send_clickListener);
                
		Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_OnClickListerer);
		
		Button btn_add_answer = (Button)findViewById(R.id.btn_add_answer);
        btn_add_answer.setOnClickListener(addAnswer_OnClickListerer);
		fr_add_answer = findViewById(R.id.fl_button_bg);
        answer_placeholder = (LinearLayout)findViewById(R.id.answer_placeholder);

        cb_anonymous_voting = (CheckBox)findViewById(R.id.cb_anonymous_voting);
        cb_multiple_options = (CheckBox)findViewById(R.id.cb_multiple_options);
        cb_limited_voting_time = (CheckBox)findViewById(R.id.cb_limited_voting_time);
        cb_limited_voting_time.setOnCheckedChangeListener(limitedTimeCheckedChangeListener);
        tv_end_date = (TextView) findViewById(R.id.tv_end_date);
        tv_end_date.setOnClickListener(endDateClickListener);

        et_question.requestFocus();
        
        setButtonsBg();
        
        if (edit_mode) {
            // answers_json is cached JSON; if it can't be read the editor stays open with what it has.
            try {
                displayData();
            } catch (JSONException ex) {
                Helper.reportError(ex);
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        } else {
            // A new poll starts with two empty answer rows.
            createAnswerEditText();
            createAnswerEditText();
        }
    }

    /**
     * Fills the form from poll. Each answer row's EditText is tagged with the answer id, which
     * later sorts its text into edit_answers or delete_answers. When answers_json is null, only
     * the question is filled.
     */
    private void displayData() throws JSONException {
        et_question.setText(poll.question);
        String a_json = poll.answers_json;
        if (a_json != null) {
            ArrayList<VkPollAnswer> answers = VkPoll.getPollAnswers(a_json);
            for (int i = 0; i < answers.size(); i++) {
                createAnswerEditText();
                EditText et = et_answers.get(i);
                et.setText(answers.get(i).text);
                et.setTag(Long.valueOf(answers.get(i).id));
            }

            cb_anonymous_voting.setChecked(poll.anonymous);
            // The anonymous and multiple flags are shown but locked, since editPoll receives
            // neither of them.
            cb_anonymous_voting.setEnabled(false);

            cb_multiple_options.setChecked(poll.multiple);
            cb_multiple_options.setEnabled(false);

            if (poll.end_date > 0) {
                // Checking the box runs limitedTimeCheckedChangeListener, which may first set
                // end_date to tomorrow and hide the keyboard. The poll's own date is assigned
                // after that so it wins, and updateEndDate is called again to display it.
                cb_limited_voting_time.setChecked(true);
                end_date = poll.end_date;
                tv_end_date.setVisibility(View.VISIBLE);
                updateEndDate();
            }
        }

    }

    public final View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // onConfirmCancel returns true when it has opened a confirmation dialog, so the screen
            // closes here only when the question is empty.
            if (!onConfirmCancel())
                finish();
        }
    };

    /**
     * Asks for confirmation only if the question has text; the Yes button finishes the activity.
     * Returns whether the dialog was shown, so callers know not to close the screen themselves.
     */
    private boolean onConfirmCancel() {
        question = et_question.getText().toString();
        if (!question.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.text_confirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            PollCreateActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        return false;
    }

    public final View.OnClickListener send_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            question = et_question.getText().toString();
            is_anonymous = cb_anonymous_voting.isChecked();
            is_multiple = cb_multiple_options.isChecked();
            if (question.isEmpty()) {
                // An empty question is replaced by the no_name string before validation.
                question = getText(R.string.no_name).toString();
            }

            answers.clear();
            edit_answers.clear();
            // Blank answer fields are skipped. A field tagged with a positive id is an existing
            // answer whose text is updated; any other field is a new answer.
            for (EditText et : et_answers) {
                String text = et.getText().toString();
                if (!text.isEmpty()) {
                    Long id = (Long) et.getTag();
                    if (id != null && id > 0) {
                        StrPair edit_answer = new StrPair();
                        edit_answer.id = Long.toString(id);
                        edit_answer.name = text;
                        edit_answers.add(edit_answer);
                    } else {
                        answers.add(text);
                    }
                }
            }

            // At least one non-empty answer, new or existing, is required before anything is sent.
            if (question.isEmpty() || (answers.isEmpty() && edit_answers.isEmpty())) {
                Toast.makeText(getApplicationContext(), R.string.toast_poll_text_empty, Toast.LENGTH_LONG).show();
                return;
            }

            showProgressBar(true);
            // The button stays disabled while the request runs, so repeated taps cannot send
            // twice; only the error paths enable it again.
            btn_create_poll.setEnabled(false);
            // The session call runs off the main thread and reports through callback or
            // edit_callback, so UI changes made from those go through runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    if (edit_mode) {
                        KApplication.session.editPoll(poll.id, owner_id, question, end_date, answers, edit_answers, delete_answers, PollCreateActivity.this.edit_callback, PollCreateActivity.this);
                    } else {
                        KApplication.session.createPoll(question, is_anonymous, is_multiple, end_date, owner_id, answers, callback, PollCreateActivity.this);
                    }
                }
            }.start();

        }
    };

    /**
     * Result handler for editPoll. The ready value is a Boolean: true sets RESULT_OK with no data,
     * false leaves the result unset, and the activity finishes in both cases.
     */
    public final Callback edit_callback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            enableButtonOnUiThread();
        }

        @Override
        public void ready(Object obj) {
            boolean add = (Boolean) obj;

            if (add) {
                PollCreateActivity.this.setResult(Activity.RESULT_OK);
            }

            showProgressBar(false);
            finishOnUiThread();
        }
    };

    /**
     * Result handler for createPoll. A non-null VkPoll is optionally saved locally under the
     * current user, and its poll_id and owner_id are returned with RESULT_OK. A null poll finishes
     * the activity without setting a result.
     */
    public final Callback callback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            enableButtonOnUiThread();
        }

        @Override
        public void ready(Object obj) {
            VkPoll poll = (VkPoll) obj;
            if (poll != null) {
                if (save) {
                    KApplication.db.createPoll(poll, Long.parseLong(KApplication.session.getMid()));
                }
                Intent i = new Intent();
                i.putExtra("poll_id", poll.id);
                i.putExtra("owner_id", poll.owner_id);
                PollCreateActivity.this.setResult(Activity.RESULT_OK, i);
            }

            showProgressBar(false);
            finishOnUiThread();
        }
    };

    private void enableButtonOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_create_poll.setEnabled(true);
            }
        });
    }

    private void finishOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PollCreateActivity.this.finish();
            }
        });
    }
	
	public final View.OnClickListener addAnswer_OnClickListerer = new View.OnClickListener() {
		public void onClick(View v) {
			createAnswerEditText();
		}
	};

    public final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The delete button's tag is the whole row, set in createAnswerEditText.
            LinearLayout view = (LinearLayout) v.getTag();
            if (view != null)
                deleteAnswerItem(view);
        }
    };

	/**
	 * Adds one answer row: a horizontal layout holding the text field and a delete button. The
	 * button's tag points to the row and the row's tag points to the field, which lets the delete
	 * path find both. Once ten fields exist, the add-answer button is hidden.
	 */
	public final void createAnswerEditText() {
        EditText et = getAnswerEditText();

        if (ll == null) {
            ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.setMargins(Helper.getDIP(12), Helper.getDIP(5), Helper.getDIP(5), Helper.getDIP(5));
            ll.weight = 1;
        }

        if (ll2 == null) {
            ll2 = new LinearLayout.LayoutParams(Helper.getDIP(42), Helper.getDIP(42));
            ll2.setMargins(0, 0, Helper.getDIP(12), 0);
            ll2.gravity = Gravity.CENTER_VERTICAL;
        }

        LinearLayout ln = getHLinearLayout();
        ImageButton ib = getDeleteButton();
        ib.setOnClickListener(deleteClickListener);
        ln.addView(et, ll);
        ln.addView(ib, ll2);
        ib.setTag(ln);
        ln.setTag(et);

        answer_placeholder.addView(ln);
        et_answers.add(et);
		if(et_answers.size()>9)
			fr_add_answer.setVisibility(View.GONE);
	}

    /**
     * Removes one answer row, but never the last remaining one: with fewer than two rows it does
     * nothing. A removed field tagged with an id adds that id to delete_answers. The add button is
     * shown again because the count is now below the limit.
     */
    public final void deleteAnswerItem(LinearLayout view) {
        if(et_answers.size()<2)
            return;

        EditText et = (EditText) view.getTag();
        if (et != null) {
            et_answers.remove(et);

            Long edit_answer_id = (Long) et.getTag();
            if (edit_answer_id != null) delete_answers.add(edit_answer_id);

            view.setTag(null);
        }

        answer_placeholder.removeView(view);
        fr_add_answer.setVisibility(View.VISIBLE);
        view.setTag(null);
    }


    public final EditText getAnswerEditText(){
        EditText et = new EditText(this);
        et.setHint(R.string.hint_answer);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)getResources().getDimension(R.dimen.text_size_normal));
        return et;
    }

    public final ImageButton getDeleteButton(){
        ImageButton ib = new ImageButton(this);
        ib.setContentDescription(getText(R.string.delete));
        // The icon variant follows the current theme so it contrasts with the background.
        ib.setImageResource(ThemeColorsHelper.isLightTheme() ? R.drawable.close_mini_player : R.drawable.close_mini_player_white);
        ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ib.setPadding(Helper.getDIP(8),Helper.getDIP(8),Helper.getDIP(8),Helper.getDIP(8));
        ib.setBackgroundResource(MessageAdapterCore.getBgByTheme(false));
        return ib;
    }

    public final LinearLayout getHLinearLayout() {
        LinearLayout ln = new LinearLayout(this);
        ln.setOrientation(LinearLayout.HORIZONTAL);
        return ln;
    }

    /**
     * Sets end_date to the same clock time tomorrow with seconds dropped, in seconds since the
     * epoch. For example, a call at 14:37:52 gives tomorrow at 14:37:00. The deprecated Date
     * constructor takes the year offset by 1900.
     */
    public final void initEndDate() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day_of_month = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        Date d = new Date(year - 1900, month, day_of_month);
        d.setHours(hour);
        d.setMinutes(minute);
        end_date = d.getTime() / 1000;
    }

    public final CompoundButton.OnCheckedChangeListener limitedTimeCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking the box shows the date and fills in a default if none is set; unchecking
            // clears end_date so no limit is sent.
            tv_end_date.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (isChecked) {
                updateEndDate();
                Helper.hideKeyboard(PollCreateActivity.this);
            } else {
                end_date = null;
            }
        }
    };

    public final View.OnClickListener endDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSelectDateActivity();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 11 is the date picker started by showSelectDateActivity. A returned
            // time replaces end_date only when it is positive, and the label is refreshed either
            // way.
            case 11:
                if (resultCode == Activity.RESULT_OK) try {
                    long t = data.getLongExtra("publish_date", 0);
                    if(t>0)
                        end_date = t;
                    updateEndDate();
                } catch (Throwable e) {
                    e.printStackTrace();
                    Helper.reportError(e);
                }
        }
    }

    /**
     * Opens the date picker with the current end_date, which may be null, so it can start from
     * that value; the result arrives in onActivityResult under request code 11.
     */
    public final void showSelectDateActivity() {
        Intent intent = new Intent();
        intent.setClass(this, PublishDateActivity.class);
        intent.putExtra("com.zaltatro.app.publish_date", end_date);
        startActivityForResult(intent, 11);
    }

    /**
     * Displays end_date, first falling back to tomorrow via initEndDate when it is null or 0. The
     * seconds value passes through TimeFix.fix and is multiplied by 1000 for Date.
     */
    public final void updateEndDate() {
        if (end_date == null || end_date == 0) {
            initEndDate();
        }
        String date = new SimpleDateFormat("d MMMM yyyy HH:mm").format(new Date(TimeFix.fix(end_date) * 1000));
        tv_end_date.setText(date);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    // The Back key is consumed while the confirmation dialog is open; otherwise it falls
		    // through to the default handling.
		    if (onConfirmCancel())
                return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
