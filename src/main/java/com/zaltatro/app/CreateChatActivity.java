/*
 * Collects a list of member ids passed in the intent and an optional chat name, asks the session
 * to create the chat on a background thread, and reacts through the shared callback. On success,
 * ready stores the chat and its members in the local database, opens the message thread and
 * finishes this screen; on error it shows a failure toast. When the name field was left empty,
 * chat_name stays null and ready builds a name from the members' first names before saving.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class CreateChatActivity extends BaseActivity {

	public EditText et_chat_name;
	/**
	 * Member user ids parsed from the intent's string list in onCreate; after that it is never
	 * null but may be empty.
	 */
	public ArrayList<Long> chat_members;
	/**
	 * Null means no name was typed; ready then fills it from member first names before the chat is
	 * saved locally.
	 */
	public String chat_name=null;

	public final Callback callback = new Callback(this) {
		
		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
			failedToastInUIThread();
		}
		
		@Override
		public void ready(Object data) {
			showProgressBar(false);
			final Long chat_id = (Long)data;
			// A null or non-positive id counts as failure and only shows the toast.
			if (chat_id != null && chat_id > 0) {
				// saving a chat locally
				if(chat_name == null) getLocalChatName();			
				long mid = Long.parseLong(KApplication.session.getMid());
				KApplication.db.createChat(chat_id, chat_name, null, mid, 0, 0L);			
				KApplication.db.createChatMembers(chat_id, chat_members);
				
				// finish this activity and open the MessageThreadActivity
				Intent intent = new Intent();
				intent.setClass(CreateChatActivity.this, MessageThreadActivity.class);
				intent.putExtra("com.zaltatro.app.chat_id", chat_id);
				startActivity(intent);
				// Finishing after starting the thread screen keeps Back from returning to this
				// form.
				finish();
			} else failedToastInUIThread();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		Intent intent = getIntent();
        ArrayList<String> members = intent.getStringArrayListExtra("com.zaltatro.app.chat_members");
        chat_members = new ArrayList<Long>();
        // Each entry must be a decimal number, otherwise Long.parseLong throws
        // NumberFormatException.
        if(members != null) for(String id : members)
        	chat_members.add(Long.parseLong(id));
		
		setContentView(R.layout.create_chat_layout);
		setHeaderTitle(R.string.label_create_chat);
		
		et_chat_name = (EditText) findViewById(R.id.et_chat_name);
		
		final Button saveButton = (Button) findViewById(R.id.btn_save);
		saveButton.setText(R.string.label_create_chat);
		saveButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createChat();
			} // onClick
		});
	} // onCreate
	
	// creates a chat, when done finishes this activity and shows the MessageThreadActivity
	public final void createChat() {	
		if (chat_members == null || chat_members.isEmpty()) {
			Toast.makeText(CreateChatActivity.this, getString(R.string.toast_donot_selected_chat_members), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// An empty field leaves chat_name as it was, null on the first tap, so the name is derived
		// after creation.
		if(et_chat_name.getText().length() > 0){
			chat_name = et_chat_name.getText().toString();
		}
		
		// chatCreate runs off the UI thread, which is why the failure toast is posted through
		// runOnUiThread.
		new Thread(){
			@Override
			public void run() {
				showProgressBar(true);
				KApplication.session.chatCreate(chat_members, chat_name, callback, CreateChatActivity.this);
			}
		}.start();
	} // createChat
	
	//
	// Toast "Failed to create chat" - UI thread
	//
	public final void failedToastInUIThread(){
		// No toast once the activity is already finishing.
		if (isFinishing()) return;
		this.runOnUiThread(new Runnable() {
		    public void run() {
		    	Toast.makeText(CreateChatActivity.this, CreateChatActivity.this.getString(R.string.toast_failed_create_chat), Toast.LENGTH_SHORT).show();
		    }
		});
	}
	
	// builds a chat name from the first names of the chat members
	public final void getLocalChatName(){
		User u;
		// Example: members whose first names are Ann and Bob give "Ann, Bob, ", trimmed below to
		// "Ann, Bob"; members missing from the database are skipped.
		chat_name = "";
		for (Long md_uid : chat_members) {
			u = KApplication.db.fetchUser(md_uid);
			if(u != null) chat_name += u.first_name + ", ";
		}
		// The trailing ", " is cut only if at least one name was appended; with none found the
		// name stays "".
		if(chat_name.length() > 2)
			chat_name = chat_name.substring(0, chat_name.length()-2);
	}
}
