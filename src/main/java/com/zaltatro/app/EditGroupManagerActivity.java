/*
 * Promotes a group member to a manager role, or edits only the contact settings when the member is
 * the group creator. onCreate reads the user, group, role and contact extras and closes if either
 * id is zero. displayData then shows the name and photo from the local database and checks the
 * radio button for the role. The radio and checkbox listeners keep role and is_contact in step
 * with the widgets. The promote button sends these values through the session on a background
 * thread, and a reply of 1 shows a toast and finishes with RESULT_OK.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;

public class EditGroupManagerActivity extends BaseActivity 
{
	public ImageView img_user_photo;
	public TextView tv_user_name;
	public RadioButton rb_moderator;
	public RadioButton rb_editor;
	public RadioButton rb_administrator;
	public RadioGroup rdgroup_manager_level;
	public CheckBox cb_is_contact;
	public EditText ed_contact_position;
	public Button btn_promote;
		
	public long user_id;
	public String user_name;
	public long group_id;
	public String role;
	public boolean is_contact;
	public String contact_position;
	/**
	 * True only when the role extra is exactly "creator"; in that case no role is sent on save.
	 */
	public boolean is_creator = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_group_manager);
		
		setHeaderTitle(R.string.label_promote_to_manager);
		
		img_user_photo = findViewById(R.id.img_user_photo);
		tv_user_name = findViewById(R.id.tv_user_name);
		rb_moderator = findViewById(R.id.rb_moderator);
		rb_editor = findViewById(R.id.rb_editor);
		rb_administrator = findViewById(R.id.rb_administrator);
		// Checked before the group listener is attached at the next step, so this does not change
		// role.
		rb_moderator.setChecked(true);
		rdgroup_manager_level = findViewById(R.id.rdgroup_manager_level);
		rdgroup_manager_level.setOnCheckedChangeListener(radiogroup_listener);
		cb_is_contact = findViewById(R.id.cb_is_contact);
		ed_contact_position = findViewById(R.id.ed_contact_position);
		cb_is_contact.setOnCheckedChangeListener(checkbox_listener);
		btn_promote = findViewById(R.id.btn_save);
		btn_promote.setText(R.string.label_promote);
		btn_promote.setOnClickListener(button_listener);
		
		user_id = getIntent().getLongExtra("com.zaltatro.app.user_id", 0);
		group_id = getIntent().getLongExtra("com.zaltatro.app.group_id", 0);
		role = getIntent().getStringExtra("com.zaltatro.app.role");
		is_contact = getIntent().getBooleanExtra("com.zaltatro.app.is_contact", false);
		contact_position = getIntent().getStringExtra("com.zaltatro.app.contact_position");
		if ((user_id == 0) || (group_id == 0))
		{
			finish();
			return;
		}
		is_creator = ((role != null) && role.equals("creator"));
		displayData();
	}
	
	private void displayData()
	{
		User user_info = KApplication.db.fetchUser(user_id);
		if (user_info != null)
		{
			user_name = user_info.first_name + " " + user_info.last_name;
			tv_user_name.setText(user_name);
			KApplication.getImageLoader().DisplayImage(user_info.photo_medium_rec, img_user_photo, true, 90, KApplication.STUB_ID, false);
		}
		if (role != null)
		{
			if (is_creator)
			{
				rdgroup_manager_level.setVisibility(View.GONE);
				setHeaderTitle(R.string.label_creator);
				btn_promote.setText(R.string.label_save);
			}
			else
			{
				// Any role other than "administrator" or "editor" shows as moderator. Because
				// moderator is already checked, no change event fires and role keeps the string it
				// came with.
				if (role.equals("administrator")) 
					rb_administrator.setChecked(true);
				else if (role.equals("editor")) 
					rb_editor.setChecked(true);
				else
					rb_moderator.setChecked(true);
			}
		}
		else
		{
			// With no role extra, moderator becomes the role sent on promote.
			role = "moderator";
			rb_moderator.setChecked(true);
		}
		// The checkbox listener runs only if this changes the checked state. Otherwise the
		// position field keeps the visibility set in the layout.
		cb_is_contact.setChecked(is_contact);
		if (contact_position != null)
			ed_contact_position.setText(contact_position);
	}
	
	public final RadioGroup.OnCheckedChangeListener radiogroup_listener = new RadioGroup.OnCheckedChangeListener()
	{
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			if (checkedId == R.id.rb_administrator)
				role = "administrator";
			else if (checkedId == R.id.rb_editor)
				role = "editor";
			else
				role = "moderator";
		}
	};
	
	public final CompoundButton.OnCheckedChangeListener checkbox_listener = new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			is_contact = isChecked;
			ed_contact_position.setVisibility(is_contact ? View.VISIBLE : View.GONE);
		}
	};
	
	public final View.OnClickListener button_listener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			doGroupsEditManager();			
		}
	};
	
	public final void doGroupsEditManager()
	{
		// The position text is sent only while the contact box is ticked; otherwise null is
		// passed.
		contact_position = null;
		if (is_contact)
			contact_position = ed_contact_position.getText().toString();

		showProgressBar(true);
		
		new Thread()
		{
			public void run()
			{
				Session s = KApplication.session;
				// Without a session the request is skipped and no callback runs.
				if (s == null)
					return;
				// For the creator the role argument is null, so only the contact flag, sent as 1
				// or 0, and the position change.
				s.groupsEditManager(group_id, user_id, !is_creator ? role : null, is_contact ? 1 : 0, contact_position, null, null, callback, EditGroupManagerActivity.this);
			}
		}.start();
	}
	
	public final Callback callback = new Callback(this) 
	{
		public void ready(Object obj)
		{
			showProgressBar(false);
			Integer n = (Integer)obj;
			// Only a reply of exactly 1 counts as success; other replies just hide the progress
			// bar.
			if ((n != null) && (n == 1))
				onCompleted();
		}
		
		public void error(Throwable error)
		{
			super.error(error);
			showProgressBar(false);
		}
	};
	
	public final void onCompleted()
	{
		if (is_creator)
			displayToast(R.string.toast_changes_saved);
		else
			displayToast(user_name + " " + getString(R.string.toast_appointed_as_manager));

		// The result is set and the activity finished only if it is not already finishing.
		if (!isFinishing())
		{
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
}
