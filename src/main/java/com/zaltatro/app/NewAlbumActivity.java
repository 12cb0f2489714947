/*
 * Creates a new photo album or edits an existing one, optionally inside a group, from extras in
 * the starting intent. Two privacy lists, one for viewing the album and one for commenting, are
 * edited in PrivacyItemActivity under request codes 1 and 2 and come back through
 * onActivityResult. Saving joins both lists with commas and calls the session's create or edit
 * method on a background thread. callback_save then writes the result to the local database and
 * closes the activity on the UI thread. For group albums the privacy rows are hidden, so the
 * default "all" lists are sent.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltatro.app.api.Album;
import com.zaltatro.app.api.Privacy;
import com.zaltatro.app.api.PrivacyItem;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.FriendsListsHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class NewAlbumActivity extends BaseActivity {
	public EditText tb_create_album_title;
	public EditText tb_create_album_description;

	/**
	 * Both lists start with the single value "all", which is sent as the string "all" after the
	 * comma join in the save thread.
	 */
	public ArrayList album_privacy = new ArrayList(Arrays.asList("all"));
	public ArrayList comments_privacy = new ArrayList(Arrays.asList("all"));;
	
	/**
	 * Zero means no album id was passed; the edit request is sent only when this is nonzero and
	 * edit_mode is set.
	 */
	public long aid = 0;
	public boolean edit_mode = false;
	
	/**
	 * Stays null for a personal album and is set only when the intent's oid extra is nonzero; null
	 * also decides whether the privacy rows are shown.
	 */
	public Long gid = null;
	
	/**
	 * Request code 1 tells onActivityResult to store the returned list in album_privacy, and code
	 * 2 in comments_privacy.
	 */
	public final View.OnClickListener itemClickListener1 = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {		
			showPrivacyItemActivity(album_privacy, 1);			
		}
	};
	
	public final View.OnClickListener itemClickListener2 = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {		
			showPrivacyItemActivity(comments_privacy, 2);			
		}
	};
	
	/**
	 * The null check matters because onActivityResult assigns whatever getSerializableExtra
	 * returns, and that is null when the result has no "value" extra.
	 */
	public final void displayPrivacy1() {
		if (album_privacy != null) {
			TextView tb_value = (TextView)findViewById(R.id.privacy_value_1);			
				tb_value.setText(PrivacyActivity.getTextByValue(album_privacy));							
		}
	}
	
	public final void displayPrivacy2() {
		if (comments_privacy != null) {
			TextView tb_value = (TextView)findViewById(R.id.privacy_value_2);			
				tb_value.setText(PrivacyActivity.getTextByValue(comments_privacy));					
		}
	}
	
	public final View.OnClickListener save_OnClickListerer = new View.OnClickListener() {
		public void onClick(View v) {
			showProgressBar(true);
			// The session request runs off the main thread; the UI work that follows it is posted
			// back through runOnUiThread in callback_save.
			Thread th = new Thread() {
				public void run() {			
					// For example, ["friends", "only_me"] becomes "friends,only_me".
					String item_privacy = TextUtils.join(",", album_privacy);
					String album_comments = TextUtils.join(",", comments_privacy);
					
						if (edit_mode && aid != 0) {
							
							// The edit call receives the group id negated, so gid 42 is sent as
							// -42, while createAlbum receives it unsigned; a null gid stays null.
							Long edit_gid = (gid != null) ? -gid : null;
							KApplication.session.editAlbum(aid, edit_gid, tb_create_album_title.getText().toString(), item_privacy, album_comments, tb_create_album_description.getText().toString(), callback_save, NewAlbumActivity.this);
							
						} else {
						
							KApplication.session.createAlbum(tb_create_album_title.getText().toString(), gid, item_privacy, album_comments, tb_create_album_description.getText().toString(), callback_save, NewAlbumActivity.this);
												
						}	
					}
				};
				
			th.start();							
		}
	};
		
	public final View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * UI changes in ready are wrapped in runOnUiThread, so they still work if the session invokes
	 * the callback on a worker thread.
	 */
	public final Callback callback_save = new Callback(this) {
		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}

		@Override
		public void ready(Object obj) {
			// In edit mode the session result is cast to String, and only "1" leads to the local
			// update and closing the screen.
			if (edit_mode) {						
				String result = (String)obj;
				if (result != null && result.equals("1")) {					
					
					// Copies the submitted form values into the cached album so the local database
					// matches what was sent.
					Album album = KApplication.db.fetchAlbum(aid);
					if (album != null) {
						album.title = tb_create_album_title.getText().toString();
						album.description = tb_create_album_description.getText().toString();
						// A list replaces the stored one only when the album already has a privacy
						// object to hold it.
						if (album.privacy != null)
							album.privacy.privacy = album_privacy;
						if (album.comment_privacy != null) {
							album.comment_privacy.privacy = comments_privacy;						
						}
						
						KApplication.db.updateAlbum(album);						
					}
					
					NewAlbumActivity.this.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							showProgressBar(false);
							finish();
						}
					});	
				}
				
			} else {
			
				// In create mode the result is the new Album, wrapped in a one-element list
				// because createAlbums takes a list.
				Album album = (Album)obj;
				if (album != null) {
					ArrayList albums = new ArrayList();
					albums.add(album);
					
					KApplication.db.createAlbums(albums);						
									
					NewAlbumActivity.this.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							showProgressBar(false);
							finish();
						}
					});
				}
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data); 

	    // Only RESULT_OK replaces a list, so a cancelled picker keeps the previous selection.
	    if(requestCode == 1) {	  
	    	 if(resultCode == RESULT_OK) {
	    		album_privacy = (ArrayList)data.getSerializableExtra("value");
	    		
	    		displayPrivacy1();
	    	 }
	    }
	    
	    if(requestCode == 2) {	  
	    	 if(resultCode == RESULT_OK) {
	    		comments_privacy = (ArrayList)data.getSerializableExtra("value");
	    		
	    		displayPrivacy2();
	    	 }
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_album_layout);
		
		this.tb_create_album_title = (EditText)findViewById(R.id.tb_create_album_title);
		this.tb_create_album_description = (EditText)findViewById(R.id.tb_create_album_description);
		
		Button btn_done = (Button)findViewById(R.id.btn_done);
		btn_done.setOnClickListener(save_OnClickListerer);
		
		Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancel_OnClickListerer);
		
		// This defaults to 0 when the extra is absent, which leaves the screen in create
		// behaviour.
		aid = getIntent().getLongExtra("com.zaltatro.app.aid", 0);
		
		// If we are creating new album in group
		long bundle_gid = getIntent().getLongExtra("com.zaltatro.app.oid", 0);
		if (bundle_gid != 0)
			gid = bundle_gid;
		
		// Group albums hide both privacy rows, so the user cannot change the lists there.
		if (gid == null) {
			findViewById(R.id.privacy_container_1).setOnClickListener(itemClickListener1);
			findViewById(R.id.privacy_container_2).setOnClickListener(itemClickListener2);
		} else {
			findViewById(R.id.privacy_container_1).setVisibility(View.GONE);
			findViewById(R.id.privacy_container_2).setVisibility(View.GONE);
		}
		
		// In edit mode populateFields loads the stored album and overrides the defaults; otherwise
		// the labels show the defaults.
		edit_mode = getIntent().getBooleanExtra("com.zaltatro.app.edit_mode", false);
		if (edit_mode)  {
			populateFields();
		} else {
			displayPrivacy1();
			displayPrivacy2();
		}
		
		setHeaderTitle((edit_mode) ? R.string.title_edit_photoalbum : R.string.title_new_photoalbum);
		
		// checkFriendsLists runs off the main thread, and both privacy labels are redrawn on the
		// UI thread once it returns.
		Thread th = new Thread() {
			public void run() {
				FriendsListsHelper.checkFriendsLists(NewAlbumActivity.this);
				NewAlbumActivity.this.runOnUiThread(new Runnable() {								
					public void run() {
						displayPrivacy1();
						displayPrivacy2();
					}
				});				
			}
		};
		
		th.start();	
	}
	
	/**
	 * When no album with aid is stored, the form and the default lists stay as they are, and the
	 * labels are redrawn later by the onCreate thread.
	 */
	public final void populateFields() {
		Album album = KApplication.db.fetchAlbum(aid);
		if (album != null) {
			
			tb_create_album_title.setText(album.title);
			tb_create_album_description.setText(album.description);
			
			if (album.privacy != null) {
				album_privacy = album.privacy.privacy;				
			}
			
			if (album.comment_privacy != null) {
				comments_privacy = album.comment_privacy.privacy;
			}
			
			displayPrivacy1();
			displayPrivacy2();
		}
	}	
	
	/**
	 * Both pickers use the same title and the same five supported values. The chosen list comes
	 * back to onActivityResult under the given request code.
	 */
	public final void showPrivacyItemActivity(ArrayList value, int requestCode) {
		PrivacyItem item = new PrivacyItem();
		item.title = getString(R.string.label_album_privacy);
		item.supported_values = new ArrayList(Arrays.asList("all", "friends", "friends_of_friends", "only_me", "some")); 
		item.value = value;
		
		Intent i = new Intent(NewAlbumActivity.this, PrivacyItemActivity.class);	
		i.putExtra("privacy_item", item);
		i.putExtra("save", false);
		
		startActivityForResult(i, requestCode);	
	}
}
