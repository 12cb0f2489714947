/*
 * Collects a title, a description and a community type, then creates the community through the
 * session on a background thread. The type spinner's position picks a key from the
 * communities_types_keys array. Position 2 also shows a second spinner whose 1-based position
 * becomes public_page_type. On success the callback stores the group and the current user's
 * membership in the local database, shows a toast and closes the screen.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.session.Callback;

public class NewGroupActivity extends BaseActivity {	
	public EditText ed_title;
	public EditText ed_description;
	public Spinner sp_public_page_type;
	
	public String title = null;
	public String description = null;
	/**
	 * Defaults used until a spinner reports a selection; public_page_type is 1-based, matching the
	 * listener's pos + 1.
	 */
	public String type = "group";
	public Integer public_page_type = 1;
	
	public final AdapterView.OnItemSelectedListener type_SelectedListener = new AdapterView.OnItemSelectedListener() {
	    public void onItemSelected(AdapterView parent, View view, int pos, long id) {        	
	        String [] communities_types_keys = getResources().getStringArray(R.array.communities_types_keys); 
        
	        // The bounds check keeps the previous type when a position falls outside the key
	        // array.
	        if (pos > -1 && pos < communities_types_keys.length) {
	        	type = communities_types_keys[pos];
	        }
	        	        
        	// The page-type spinner is shown only for position 2 and hidden for every other
        	// position, even one that failed the bounds check.
        	sp_public_page_type.setVisibility((pos == 2) ? View.VISIBLE : View.GONE);
	    }

	    public void onNothingSelected(AdapterView parent) {
	      
	    }
	};
	
	public final AdapterView.OnItemSelectedListener public_page_type_SelectedListener = new AdapterView.OnItemSelectedListener() {
	    public void onItemSelected(AdapterView parent, View view, int pos, long id) {        	
	     
	    	// Position 0 maps to 1, position 1 to 2, and so on.
	    	public_page_type = (pos + 1);
	    }

	    public void onNothingSelected(AdapterView parent) {
	      
	    }
	};
	
	public final View.OnClickListener save_ClickListener = new View.OnClickListener() {        	
        public void onClick(View v) {
        	createGroup();
        }
    };
    
    public final View.OnClickListener cancel_ClickListener = new View.OnClickListener() {        	
        public void onClick(View v) {
        	finish();
        }
    };
    
    /**
     * The response is cast to Group. The member id from the session is parsed to a long so the
     * membership row can link the user to group.gid with the admin flag and level. A null group
     * hides the progress bar but leaves the screen open.
     */
    public final Callback callback = new Callback(this) {
    	
        public void ready(Object object) {           
            
            showProgressBar(false);
            
            Group group = (Group)object;
            if (group != null) {
            	
            	KApplication.db.createGroup(group);
            	
            	long mid = Long.parseLong(KApplication.session.getMid());
            	KApplication.db.createUserGroup(mid, group.gid, group.is_admin, group.admin_level);
            	
            	displayToast(R.string.toast_community_created);
            	
            	finish();
            }
        }
        
        public void error(Throwable e) {
        	showProgressBar(false);
        	super.error(e);
        }
    };
	
	/**
	 * Title and description are copied into fields before the thread starts, so the request sends
	 * the text as it was when Save was tapped.
	 */
	public final void createGroup() {
		this.title = ed_title.getText().toString();      
		this.description = ed_description.getText().toString();      
		
		// An empty title stops the request with a toast, and no progress bar is shown.
		if (Helper.empty(title)) {
			displayToast(R.string.toast_empty_title);
			return;
        }
		
		Thread th = new Thread() {
			public void run() {
				NewGroupActivity.this.showProgressBar(true);
				KApplication.session.createGroup(title, description, type, public_page_type, callback, NewGroupActivity.this);
			}
		};
		
		th.start();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_group);
		
		setHeaderTitle(R.string.label_create_community);	
		
		this.ed_title = (EditText)findViewById(R.id.ed_title);
		
		Spinner sp_communities_type = (Spinner)findViewById(R.id.sp_communities_type);
		sp_communities_type.setOnItemSelectedListener(this.type_SelectedListener);
		
		this.sp_public_page_type = (Spinner)findViewById(R.id.sp_public_page_type);
		this.sp_public_page_type.setOnItemSelectedListener(this.public_page_type_SelectedListener);
		
		this.ed_description = (EditText)findViewById(R.id.ed_description);
		
		Button btn_done = (Button)findViewById(R.id.btn_done);
		btn_done.setOnClickListener(save_ClickListener);
		
		Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancel_ClickListener);
		
		// Focus starts in the title field, the only required input.
		ed_title.requestFocus();
	}
}
