/*
 * Form for creating a video album or renaming an existing one, chosen by the is_edit extra. save
 * checks the title and calls the session's add or edit method on a new thread. The matching
 * callback sets RESULT_OK only on a success result, hides the progress bar and closes the screen
 * on the UI thread. Cancel and the back key ask for confirmation whenever the title field holds
 * text.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zaltatro.app.api.Privacy;
import com.zaltatro.app.session.Callback;

public class VideoAlbumActivity extends BaseActivity {
	
	public EditText tb_title;
	public String privacy;
	public String title;
	public Long album_id;
	public Long group_id;
	public boolean is_edit;
    public Spinner sp_privacy;

	/**
	 * Used in edit mode: an Integer result of 1 counts as success. A null or other result still
	 * closes the form but leaves the result unset, so the list screen does not reload.
	 */
	public final Callback edit_callback = new Callback(this) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            Integer res = (Integer) result;
            if (res != null && res == 1)
                setResult(RESULT_OK);
            showProgressBar(false);
            finishOnUiThread();
        }
	};
	
	/**
	 * Used when creating: the result is the new album id, and only a positive id sets RESULT_OK.
	 */
	public final Callback callback = new Callback(this) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            Long album_id = (Long) result;
            if (album_id != null && album_id > 0) {
                setResult(RESULT_OK);
            }
            showProgressBar(false);
            finishOnUiThread();
        }
	};
	
	private void finishOnUiThread() {
		
		// Returns early once finishing has begun, so no further finish is posted.
		if(isFinishing())
			return;
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		});
	}
	
	public final View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			save();
		}
	};
	
	public final View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            // onConfirmCancel returns true when it showed the dialog, and then the dialog's yes
            // button does the finishing. With an empty title the form closes at once.
            if(onConfirmCancel())
				return;
            else
				VideoAlbumActivity.this.finish();
		}
	};
	
	/**
	 * Returns whether a confirmation dialog was shown, and callers use that to decide whether to
	 * finish themselves.
	 */
	private boolean onConfirmCancel() {
		String title = tb_title.getText().toString();
		
		if(!title.isEmpty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.text_confirm)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				VideoAlbumActivity.this.finish();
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
		else
			return false;
	}
	
	private void save() {
		title = tb_title.getText().toString();
    	
    	if(title.isEmpty())
    	{
    		Toast.makeText(getApplicationContext(), R.string.message_empty, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// The spinner position is mapped to the API privacy value. In edit mode the spinner is
    	// hidden and this value is not sent, because the edit call passes null in its place.
    	privacy = Privacy.getPrivacyValueFromInt(sp_privacy.getSelectedItemPosition());
    	
    	// The session calls run off the UI thread, and their callbacks hand closing back through
    	// finishOnUiThread.
    	new Thread() {

    		@Override
    		public void run() {
    			showProgressBar(true);
    			if(is_edit)
    				KApplication.session.editVideoAlbum(album_id, group_id, title, null, edit_callback, VideoAlbumActivity.this);
    			else
    				KApplication.session.addVideoAlbum(group_id, title, privacy, callback, VideoAlbumActivity.this);
    		}

    	}.start();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_album_layout);
        setHeaderTitle(R.string.title_new_video_album);
        tb_title = (EditText)findViewById(R.id.title);
        Button btnDone = (Button)findViewById(R.id.btn_done);
        Button btnCancel = (Button)findViewById(R.id.btn_cancel);
        
        btnDone.setOnClickListener(saveClickListener);
        btnCancel.setOnClickListener(cancelClickListener);

		sp_privacy = (Spinner) this.findViewById(R.id.sp_privacy);
        
        // A nonzero owner id is taken as a negated group id, so -42 gives group_id 42. Otherwise
        // group_id stays null and the album is the user's own.
        long owner_id = this.getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
        if(owner_id != 0)
        	group_id = owner_id * -1;
        
        album_id = this.getIntent().getLongExtra("com.zaltatro.app.album_id", 0);
        String title = this.getIntent().getStringExtra("com.zaltatro.app.album_title");
        is_edit = this.getIntent().getBooleanExtra("com.zaltatro.app.is_edit", false);
        // Edit mode prefills the title with the cursor at its end and hides the privacy label and
        // spinner.
        if(this.is_edit)
		{
			this.setHeaderTitle(R.string.label_edit);
			tb_title.setText(title);
			tb_title.setSelection(tb_title.getText().length());
			
			this.findViewById(R.id.tv_privacy).setVisibility(View.GONE);
			sp_privacy.setVisibility(View.GONE);
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed only when the confirmation dialog appeared; otherwise default handling
	    // closes the form.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if(onConfirmCancel())
	    		return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
}
