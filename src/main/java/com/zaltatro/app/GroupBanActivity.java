/*
 * Lets an admin create or edit the ban of one user or community in a group. onCreate reads the
 * group id, the target id and an optional BanInfo from the intent. It fills the form from that
 * BanInfo, or else asks the server whether the target is already banned and fills the form from
 * the answer. Pressing the ban button reads the spinners, comment field and checkbox into nullable
 * values and runs addGroupBanUser on a worker thread. The shared callback then either finishes
 * with RESULT_OK, handing the edited BanInfo back, or re-enables the buttons. hasEndDate marks an
 * extra first entry in the end-date spinner, and every position read from that spinner is shifted
 * by it.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaltatro.app.api.BanInfo;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.GroupBanItem;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GroupBanActivity extends BaseActivity{
	public long group_id;
	/**
	 * A positive value is looked up as a user and a negative one as the group with its absolute
	 * value in displayInfo; zero closes the screen in onCreate.
	 */
	public long user_id;
	
	/**
	 * Only used on the UI thread, because SimpleDateFormat is not thread-safe. "HH" is a 00–23
	 * hour.
	 */
	public final SimpleDateFormat df = new SimpleDateFormat("d MMMM yyyy HH:mm");
	
	/**
	 * Non-null when an existing ban is being edited, set from the intent or from
	 * getBannedStatusForUser. Its end_date is in seconds, and the ban click stores 0 there when no
	 * end date was chosen.
	 */
	public BanInfo banInfo;
	
	public TextView tv_end_date;
	/**
	 * True once fillEndDateSpinner has put the existing end date at position 0, so spinner
	 * positions are one higher than the cases in getEndDateByPos.
	 */
	public boolean hasEndDate = false;
	public ImageView img_user_photo;
	public TextView tv_user_name;
	public TextView tv_group_text;
	public Spinner sp_end_date;
	public Spinner sp_ban_reason;
	public EditText ed_comment;
	public CheckBox cb_comment_visible;
	public Button btn_ban_user;
	public Button btn_cancel;
	
	public final AdapterView.OnItemSelectedListener end_date_listener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			updateEndDateLabel(position);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	public final View.OnClickListener ban_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v){
        	
        	
        	// All form values are read here on the UI thread and captured as finals, so the worker
        	// thread below never reads views.
        	final Long end_date = getEndDate();
        	final Integer reason = getReason();
        	final String comment = getComment();
        	final boolean comment_visible = getCommentVisible();
        	
        	showProgressBar(true);
        	// Both buttons stay disabled until the callback reports failure, so a second tap
        	// cannot send a second request or leave while one is pending.
        	btn_cancel.setEnabled(false);
        	btn_ban_user.setEnabled(false);

        	// When editing, the local BanInfo is updated to match what is sent so finishOnUiThread
        	// can return it; a null end date or reason is stored as 0.
        	if (banInfo != null) {
                banInfo.end_date = (end_date != null ? end_date.longValue() : 0);
                banInfo.reason = (reason != null ? reason.intValue() : 0);
                banInfo.comment = comment;
                banInfo.comment_visible = comment_visible;
                banInfo.admin_id = Long.parseLong(KApplication.session.getMid());
        	}
        	
        	Thread task = new Thread() {
        		public void run() {
        			KApplication.session.addGroupBanUser(GroupBanActivity.this.group_id, GroupBanActivity.this.user_id, end_date, reason, comment, comment_visible, callback, GroupBanActivity.this);
				}
			};
			task.start();
        }
    };
    
    /**
     * Handles the result of addGroupBanUser: a true Boolean closes the screen, while false or an
     * error re-enables the buttons so the admin can retry.
     */
    public final Callback callback = new Callback(GroupBanActivity.this) {
		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
			enableButtonOnUiThread();
		}
		@Override
		public void ready(Object data) {
			final Boolean success = (Boolean) data;
			showProgressBar(false);
			if (success){
				finishOnUiThread();
			} else {
				enableButtonOnUiThread();
			}
		}
	};
    
    public final View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v){
        	finish();
        }
    };
    
    /**
     * Uses runOnUiThread so it can be called from the callback whichever thread that runs on.
     */
    public final void enableButtonOnUiThread() {
	    runOnUiThread(new Runnable() {
	    	public void run() {
	    		btn_cancel.setEnabled(true);
	        	btn_ban_user.setEnabled(true);
	        }
	    }); 
	}
	
	/**
	 * Does nothing if the activity is already closing. With a BanInfo it returns user_id and the
	 * edited BanInfo so the caller can patch its row; without one it returns RESULT_OK with no
	 * extras.
	 */
	private void finishOnUiThread() {
		if (isFinishing()) return;
		
	    runOnUiThread(new Runnable() {
	    	public void run() {
		    	if (banInfo != null) {
		    		Intent intent = new Intent();
		        	intent.putExtra("com.zaltatro.app.user_id", user_id);
		        	intent.putExtra("com.zaltatro.app.ban_info", banInfo);
		    		setResult(Activity.RESULT_OK, intent);
		    	} else {
		    		setResult(Activity.RESULT_OK);
		    	}
		    	finish();
	        }
	    }); 
	}

	/**
	 * Returns the end date in seconds, or null for no end date. After the hasEndDate shift is
	 * undone, -1 keeps the existing date, 0 means none, and 1 to 5 are computed from the current
	 * time. Example: with no existing date, position 3 gives now plus 604,800,000 ms, divided by
	 * 1000 into seconds; with an existing date the same choice sits at position 4.
	 */
	public final Long getEndDate() {
		int tmp_pos = sp_end_date.getSelectedItemPosition();
		if (hasEndDate){
			tmp_pos = tmp_pos - 1;
		}
		
		if (tmp_pos == -1 && banInfo != null){
			return banInfo.end_date;
		} else if (sp_end_date != null && tmp_pos > 0) {

			long currentDate = getEndDateByPos(tmp_pos);
		    return currentDate / 1000;
		} else {
		    return null;
		}
	}

	/**
	 * Adds the offset for a choice to the current time in milliseconds; any other position,
	 * including 0, returns the current time. The year and month products need long, since
	 * 365*86,400,000 is 31,536,000,000 and 31*86,400,000 is 2,678,400,000, both past the int
	 * limit; the day and hour products fit in int.
	 */
	public final long getEndDateByPos(int pos) {
		long currentDate = System.currentTimeMillis();
		switch (pos) {
		case 1:
			currentDate += 365l*24*3600*1000; // 1 year
			break;
		case 2:
			currentDate += 31l*24*3600*1000; // 1 month
			break;
		case 3:
			currentDate += 7l*24*3600*1000; // 1 week
			break;
		case 4:
			currentDate += 1*24*3600*1000; // 1 day
			break;
		case 5:
			currentDate += 1*3600*1000; // 1 hour
			break;
		}
		return currentDate;
	}

	/**
	 * The reason code is the spinner position itself; position 0 counts as no reason and gives
	 * null.
	 */
	public final Integer getReason() {
		if (sp_ban_reason != null && sp_ban_reason.getSelectedItemPosition() > 0) {

		    return sp_ban_reason.getSelectedItemPosition();
		} else {
		    return null;
		}
	}
    
	/**
	 * Empty text gives null rather than an empty string.
	 */
	public final String getComment() {
		if (ed_comment != null && ed_comment.getText().length() > 0) {
		    return ed_comment.getText().toString();
		} else {
		    return null;
		}
	}
	
	public final boolean getCommentVisible() {
		if (cb_comment_visible != null && cb_comment_visible.isChecked()) {
		    return cb_comment_visible.isChecked();
		} else {
		    return false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.group_ban);
	    setHeaderTitle(R.string.label_block_settings);

		img_user_photo = findViewById(R.id.img_user_photo);
		tv_user_name = findViewById(R.id.tv_user_name);
		tv_group_text = findViewById(R.id.tv_group_text);
		
		sp_end_date = findViewById(R.id.sp_end_date);
		sp_end_date.setOnItemSelectedListener(end_date_listener);
		tv_end_date = findViewById(R.id.tv_end_date);
		sp_ban_reason = findViewById(R.id.sp_ban_reason);
		ed_comment = findViewById(R.id.ed_comment);
		cb_comment_visible = findViewById(R.id.cb_comment_visible);
		
		btn_ban_user = findViewById(R.id.btn_done);
		btn_ban_user.setOnClickListener(ban_clickListener);
		btn_cancel = findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancel_OnClickListerer);
		
		// Both ids are required; a missing extra defaults to 0 and closes the screen before any
		// request is made.
		user_id = getIntent().getLongExtra("com.zaltatro.app.user_id", 0);
		group_id = getIntent().getLongExtra("com.zaltatro.app.group_id", 0);
		if (user_id == 0 || group_id == 0){
			finish();
			return;
		}
        
        // With a BanInfo the screen edits that ban. Without one it starts as a new ban with a
        // one-week default and asks the server for an existing ban, which can switch it into edit
        // mode.
        banInfo = (BanInfo)getIntent().getSerializableExtra("com.zaltatro.app.ban_info");
        
        if (banInfo != null){
        	fillFields();
        } else {
        	btn_ban_user.setText(R.string.label_block);
        	sp_end_date.setSelection(3); // 1 week
        	getBannedStatusForUser();
        }
        
        displayInfo();
	}
	
	/**
	 * Adds the extra date entry only when end_date is positive; selecting position 0 then keeps
	 * that date, or picks the first resource entry when there is none. The reason code is used as
	 * the spinner position, the reverse of getReason.
	 */
	public final void fillFields() {
		if (banInfo.end_date > 0) {
    		fillEndDateSpinner();
    		hasEndDate = true;
    	}
    	sp_end_date.setSelection(0);
    	sp_ban_reason.setSelection(banInfo.reason);
    	ed_comment.setText(banInfo.comment);
    	cb_comment_visible.setChecked(banInfo.comment_visible);
	}
	
	/**
	 * Builds the end-date choices as the existing date, formatted with df after converting
	 * end_date from seconds to milliseconds, followed by every entry of ban_end_date_values, each
	 * moved down one position.
	 */
	public final void fillEndDateSpinner() {
		String[] sp_values = getResources().getStringArray(R.array.ban_end_date_values);
    	String[] values = new String[sp_values.length + 1];
    	Date date = new Date(banInfo.end_date*1000);
    	values[0] = df.format(date);
    	for (int i = 0; i < sp_values.length;i++){
    		values[i+1] = sp_values[i];
    	}
    	ArrayAdapter<String> adapter;
    	adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	sp_end_date.setAdapter(adapter);
	}

	/**
	 * Fills the header only from the local database; a negative user_id is fetched as the group
	 * -user_id, and 0 matches neither branch. Rows that are not found leave the views unchanged.
	 */
	public final void displayInfo() {
    	if (user_id > 0){
	    	User user = KApplication.db.fetchUser(user_id);
			if ( user != null ) {
			    final String name = user.first_name + " " + user.last_name;
			    tv_user_name.setText(name);
			    KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, img_user_photo, true, 90, Helper.getAvaStubId(), true);
			}
    	}
		if (user_id < 0){
	    	Group group = KApplication.db.fetchGroup(-user_id);
			if ( group != null ) {
			    final String name = group.name;
			    tv_user_name.setText(name);
				KApplication.getImageLoader().DisplayImage(group.photo_medium, img_user_photo, true, 90, Helper.getAvaStubId(), true);
			}
    	}
		Group group = KApplication.db.fetchGroup(group_id);
		if (group != null){
			tv_group_text.setText(group.name);
		}

    }

	/**
	 * Asks the server for the group's ban list filtered by user_id on a worker thread. Exactly one
	 * returned item is taken as an existing ban and loaded into the form; any other count leaves
	 * the new-ban form as it is, and an error only hides the progress bar.
	 */
	public void getBannedStatusForUser() {
		
		Callback banned_status_callback = new Callback(GroupBanActivity.this) {
			@Override
			public void error(Throwable e) {
		    	showProgressBar(false);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void ready(Object data) {
				showProgressBar(false);
		    	ArrayList<GroupBanItem> items = (ArrayList<GroupBanItem>) data;
		    	if (items != null && items.size() == 1) {
		    		displayBanInfoInUi(items.get(0));
		    	}
			}
		};
		  
	    Thread task = new Thread() {
			public void run() {
				showProgressBar(true);
				KApplication.session.getGroupBannedUsers(group_id, null, null, user_id, banned_status_callback, GroupBanActivity.this);
			}
		};

		task.start();
		
	}

	/**
	 * Ignored once the activity is finishing; otherwise displayBanInfo runs on the UI thread
	 * because it changes views.
	 */
	public final void displayBanInfoInUi(final GroupBanItem banInfo) {
		if (isFinishing()){
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				displayBanInfo(banInfo);
			}
		});
		
	}
	
	/**
	 * Switches to editing: the button becomes Save, and banInfo is taken from the item so the ban
	 * click updates it and finishOnUiThread returns it.
	 */
	public final void displayBanInfo(GroupBanItem bansInfo) {
		btn_ban_user.setText(R.string.label_save);
		banInfo = bansInfo.banInfo;
    	fillFields();
		displayToast(R.string.already_blacklisted);
	}
	
	/**
	 * Shows the date a choice would end at, with the same shift as getEndDate; the kept existing
	 * date and position 0 hide the label. The time is taken when the choice is made, while
	 * getEndDate recomputes it on press, so the saved date can be slightly later than the one
	 * shown.
	 */
	public final void updateEndDateLabel(int position) {
		if (hasEndDate){
			position = position - 1;
		}
		if (position > 0) {
			long currentDate = getEndDateByPos(position);
		    tv_end_date.setText(df.format(new Date(currentDate)));
		    tv_end_date.setVisibility(View.VISIBLE);
		} else {
		    tv_end_date.setVisibility(View.INVISIBLE);
		}
	}

}
