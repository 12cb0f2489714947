/*
 * Writes a new discussion topic for the group whose id comes from the intent. Send requires
 * non-empty text and fills an empty title with the no_name string. It then disables the button and
 * calls the session on a background thread, passing the from_group flag set in the settings
 * dialog. On success the callback stores a GroupTopic built from the local values and closes the
 * screen; on error it re-enables the button. Pressing Back with text entered asks for confirmation
 * before discarding.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zaltatro.app.api.GroupTopic;
import com.zaltatro.app.session.Callback;

public class NewGroupTopicActivity extends BaseActivity {		
	public String title;
	public String text;
	public long group_id;
	
	public EditText tb_title;
	public EditText tb_text;
	
	public Button btn_save;
	
	/**
	 * The callback calls both helpers, and they post to the UI thread so the view changes happen
	 * there whatever thread delivers the result.
	 */
	private void enableButtonOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btn_save.setEnabled(true);				
			}
		});
	}
	
	private void finishOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();				
			}
		});
	}
	
	public final View.OnClickListener send_clickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
				
			text = tb_text.getText().toString();
					
			title = tb_title.getText().toString();
			
			// Only the body is required; an empty title is replaced by the no_name string below.
			boolean empty = text.isEmpty();
			
			if (empty) {
				Toast.makeText(getApplicationContext(), R.string.message_empty, Toast.LENGTH_LONG).show();
				return;
			}
			
			if (title.isEmpty()) {
				title = getText(R.string.no_name).toString();
			}
			
			showProgressBar(true);
			// The button stays disabled while the request is pending and is re-enabled only by the
			// error path, which stops a second submission.
			btn_save.setEnabled(false);
			
			new Thread() {
				@Override
				public void run() {
					// from_group is read when the thread runs, so it carries the dialog's last
					// confirmed choice.
					KApplication.session.createGroupTopic(group_id, title, text, from_group, callback, NewGroupTopicActivity.this);										
				}
			}.start();										
		}
	};
	
	public final Callback callback = new Callback(this) {
		
		@Override
		public void ready(Object response) {
			
			// The response must be the new topic id as a Long. The other fields are filled
			// locally: open, not fixed, creator and updater both the current member. Timestamps
			// are whole seconds, so 1234567 ms becomes 1234.
			Long tid = (Long)response;			
			
			GroupTopic topic = new GroupTopic();
			topic.tid = tid;
			topic.gid = group_id;
			topic.title = title;
			topic.is_closed = 0;
			topic.is_fixed = 0;
			topic.comments = 1;
			topic.created_by = Long.parseLong(KApplication.session.getMid());
			topic.created = System.currentTimeMillis() / 1000L;
			topic.updated_by = Long.parseLong(KApplication.session.getMid());
			topic.updated = System.currentTimeMillis() / 1000L;
			
			KApplication.db.createGroupTopic(topic);
		
			showProgressBar(false);
			finishOnUiThread();
		}
		
		@Override
		public void error(Throwable error) {
			super.error(error);
				
			showProgressBar(false);
			enableButtonOnUiThread();
		}
	};
	
	/**
	 * The dialog has one checkbox, which starts unchecked. OK copies the state of item 0 into
	 * from_group, and Cancel leaves the flag unchanged. Because showDialog reuses the dialog built
	 * for an id, the checkbox keeps its last state on later openings.
	 */
	private Dialog createSettingsDialog() {
	
		CharSequence [] items = { getText(R.string.label_from_group) };
		
		DialogInterface.OnClickListener positive_button_click = new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int which) {						
									
				AbsListView list_view = ((AlertDialog)dialog).getListView();									
				NewGroupTopicActivity.this.from_group = list_view.isItemChecked(0);															
			}
		};
			
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMultiChoiceItems(items, null, null)	
		.setTitle(R.string.title_post_options)
		.setPositiveButton(R.string.ok, positive_button_click)
		.setNegativeButton(R.string.label_cancel, null)
		.create();
		
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Only dialog id 1 is built here; any other id yields null.
		switch (id) {
			case 1: {
				return createSettingsDialog();
			}			
		}
		
		return null;
	}
	
	/**
	 * Returns true after showing the confirmation, so the Back key is consumed. Yes closes the
	 * screen and No only dismisses the dialog. A title with no body text closes the screen without
	 * asking.
	 */
	private boolean onConfirmCancel() {		
		
		if (!tb_text.getText().toString().isEmpty()) {
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.text_confirm)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {			        	  
			        	   finish();
			           }
			       })
			       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               
			           }
			       });
			
			AlertDialog dialog = builder.create();
			dialog.show();
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (onConfirmCancel())
	          return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	public final View.OnClickListener settings_OnClickListerer = new View.OnClickListener() {
 		public void onClick(View v) {									
 			showDialog(1);							
		}
	};
	
	/**
	 * Stays false unless the settings dialog is confirmed with its checkbox ticked.
	 */
	public boolean from_group = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_topic);
		
		setHeaderTitle(R.string.create_topic);
		
		tb_title = (EditText)findViewById(R.id.title);
		tb_text = (EditText)findViewById(R.id.text);
		
		// Defaults to 0 when the intent has no group id extra.
		this.group_id = getIntent().getLongExtra("com.zaltatro.app.group_id", 0);
		
		this.btn_save = (Button)findViewById(R.id.btn_save);
		this.btn_save.setOnClickListener(send_clickListener);
		
		ImageButton btn_settings = (ImageButton)findViewById(R.id.btn_settings);
		btn_settings.setVisibility(View.VISIBLE);
		
		btn_settings.setOnClickListener(settings_OnClickListerer);
		
		tb_title.requestFocus();
	}
}
