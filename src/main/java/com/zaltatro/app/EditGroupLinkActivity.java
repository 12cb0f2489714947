/*
 * Adds a new link to a group or renames an existing one, depending on whether a Link arrives in
 * the launching intent, and closes at once when the group id is zero. The save button sends new
 * links to createLink and existing ones to save. Each of these locks the inputs, shows progress
 * and calls the session on a background thread. The matching callback hides progress, re-enables
 * the inputs on the UI thread and, on success, returns the link in the "link" extra with
 * RESULT_OK.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

import com.zaltatro.app.api.Link;
import com.zaltatro.app.session.Callback;

public class EditGroupLinkActivity extends BaseActivity
{
	public long group_id;
	public Link link;

	public Button btn_save;
	public Button btn_cancel;
	public EditText ed_name;
	public EditText ed_link;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.edit_group_link);
		
		/* Either add or edit link */		
		group_id = getIntent().getLongExtra("com.zaltatro.app.group_id", 0);
		if (group_id == 0)
		{
			finish();
			return;
		}
		
		link = (Link)getIntent().getSerializableExtra("com.zaltatro.app.link");
		
		// Whether a serialized link was passed sets the mode for the whole screen: this title,
		// which branch the save listener takes, and whether disableButtons may touch the address
		// field.
		int title = link != null ? R.string.edit_link : R.string.new_link;
		setHeaderTitle(title);
		
		ed_name = findViewById(R.id.ed_name);
		ed_link = findViewById(R.id.ed_link);
		btn_save = findViewById(R.id.btn_done);
		btn_save.setOnClickListener(saveClickListener);
		btn_cancel = findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancelClickListener);
			
		if (link != null)
		{
			ed_name.setText(link.title);
			ed_link.setText(link.url);
			// In edit mode only the title can change, so the URL field stays disabled for good.
			ed_link.setEnabled(false);
			ed_name.requestFocus();
		}
	}

	public final View.OnClickListener saveClickListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			if (link != null)
				save();
			else 
				createLink();
		}
	};
	
	public final View.OnClickListener cancelClickListener = new View.OnClickListener()
	{
		public void onClick(View view) 
		{
			finish();
		}
	};
	
	public final void createLink()
	{
		String url = ed_link.getText().toString();
		if (TextUtils.isEmpty(url))
		{
			ed_link.requestFocus();
			return;
		}
		String lower = url.toLowerCase(Locale.ROOT);
		if (!lower.contains("http://") && !lower.contains("https://"))
			url = "http://" + url;
		
		// Copied into final locals so the anonymous Runnable can capture them.
		final String address = url;
		final String text = ed_name.getText().toString();
		
		disableButtons(true);
		showProgressBar(true);
		
		new Thread(new Runnable()
		{
			public void run()
			{
				KApplication.session.addGroupLink(group_id, address, text, add_callback, EditGroupLinkActivity.this);
			}
		}).start();	
	}
	
	private void save()
	{
		// The title goes into the link before the request and is not restored afterwards, so the
		// in-memory link keeps the new name whatever the reply.
		link.title = ed_name.getText().toString();

		disableButtons(true);
		showProgressBar(true);
		
		new Thread(new Runnable()
		{
			public void run()
			{
				// link.id is held as a string; Long.parseLong throws on a non-numeric id, and it
				// does so on the worker thread.
				KApplication.session.editGroupLink(group_id, Long.parseLong(link.id), link.title, edit_callback, EditGroupLinkActivity.this);
			}
		}).start();		
	}
	
	public final void disableButtons(final boolean value)
	{
		ed_name.setEnabled(!value);
		if (link == null) 
			ed_link.setEnabled(!value);
		btn_save.setEnabled(!value);
		btn_cancel.setEnabled(!value);
	}
	
	public final Callback edit_callback = new Callback(this)
	{
		public void ready(Object obj)
		{
			showProgressBar(false);
			enableButtonsInUiThread();
			// Only a reply of exactly 1 counts as success; null or any other number leaves the
			// screen open with its inputs enabled again.
			Integer n = (Integer)obj;
			if ((n != null) && (n == 1))
				successInUiThread();
		}
		
		public void error(Throwable error)
		{
			showProgressBar(false);
			enableButtonsInUiThread();
			super.error(error);
		}
	};

	public final Callback add_callback = new Callback(this)
	{
		public void ready(Object obj)
		{
			showProgressBar(false);
			enableButtonsInUiThread();
			Link l = (Link)obj;
			if (l != null)
			{
				// The server's returned link replaces the field, so finishWithResultOk hands that
				// object back to the caller.
				link = l;
				successInUiThread();
			}
		}
		
		public void error(Throwable error)
		{
			showProgressBar(false);
			enableButtonsInUiThread();
			super.error(error);
		}
	};

	public final void enableButtonsInUiThread()
	{
		// Does nothing once the activity is finishing.
		if (isFinishing()) 
			return;
		
		runOnUiThread(new Runnable()
		{
			public void run() 
			{
				disableButtons(false);
			}
		});
	}

	public final void successInUiThread()
	{
		if (isFinishing()) 
			return;
		
		runOnUiThread(new Runnable()
		{
			public void run() 
			{
				finishWithResultOk();
			}
		});
	}
	
	public final void finishWithResultOk()
	{
		Intent intent = new Intent();
		intent.putExtra("link", link);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
