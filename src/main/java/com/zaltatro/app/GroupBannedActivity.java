/*
 * Shows a group's ban list and lets an admin open, edit or lift each ban, or add one from a
 * profile link. refreshInThread fetches the list on a worker thread, and its callback replaces
 * items and rebuilds the adapter on the UI thread. Tapping a row opens a menu whose entries carry
 * codes handled in the dialog listener. Edits open GroupBanActivity with request code 1 and patch
 * the matching row from the returned BanInfo, while bans added from a link use code 2 and reload
 * the list. Unblocking removes the row at once and reloads only if the server call fails.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltatro.app.api.BanInfo;
import com.zaltatro.app.api.GroupBanItem;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class GroupBannedActivity extends BaseActivity {

	public long group_id;
	/**
	 * Replaced rather than refilled when a load succeeds, which is why displayData builds a new
	 * adapter instead of notifying the old one.
	 */
	public ArrayList<GroupBanItem> items = new ArrayList<GroupBanItem>();

	public ListView lv_banned_list;
	public GroupBannedAdapter adapter;
	
	/**
	 * A null list clears items, so the view then shows an empty list.
	 */
	public final Callback callback = new Callback(GroupBannedActivity.this) {
		@Override
		public void error(Throwable e) {
			super.error(e);
			Helper.reportError(e);
	    	showProgressBar(false);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {
	    	final ArrayList<GroupBanItem> data_items = (ArrayList<GroupBanItem>) data;
	    	runOnUiThread(new Runnable() {
	    		public void run() {
			    	if (data_items != null) {
			    		items = data_items;
			    	} else {
			    		items.clear();
			    	}
			    	displayData();
	    		}
	    	});
	    	showProgressBar(false);
		}
	};
	
	/**
	 * Does nothing once finishing; each call creates a new adapter over the current items and
	 * attaches it only if the list view exists.
	 */
	private void displayData() {
		if (isFinishing()){
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
		    	adapter = new GroupBannedAdapter(GroupBannedActivity.this, items);
		    	if (lv_banned_list != null){
		    		lv_banned_list.setAdapter(adapter);
		    	}
			}
		});
		
	}

	public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,int position, long id){
        	// position indexes items directly, so the adapter must show items in list order with
        	// no extra rows.
        	final GroupBanItem item = items.get(position);
        	ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
            // Rows with a user offer the profile; the others offer opening the group by
            // item.group.gid.
            if (item.user != null) {
            	menus.add(new MenuItemDetails(R.string.label_open_profile, 1));
            } else {
            	menus.add(new MenuItemDetails(R.string.open, 0));
            }
            menus.add(new MenuItemDetails(R.string.label_menu_settings, 3));
            menus.add(new MenuItemDetails(R.string.label_unblock, 2));
            
            // The row view's tag is cast to String and used as the dialog title, so rows must
            // carry a String tag.
            String name = (String) view.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(GroupBannedActivity.this).setTitle(name)
            		.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(DialogInterface dialog, int which) {
            		// The chosen index is mapped back to its code, so the entries can be reordered
            		// without changing these cases.
            		switch (menus.get(which).code) {
		        	case 0:
		        		Helper.showGroup(item.group.gid, GroupBannedActivity.this);
		        		break;
					case 1:
						simpleSaveUser(item);
						Helper.ShowProfile(item.user.uid, GroupBannedActivity.this);
						break;
					case 2:
						(new AlertDialog.Builder(GroupBannedActivity.this)).setTitle(R.string.please_confirm).setMessage(R.string.label_unblock).setPositiveButton(R.string.yes, (di, i) -> removeItem(item)).setNegativeButton(R.string.no, null).create().show();
						break;
					case 3:
						// Saving first puts the user or group in the local database, where
						// GroupBanActivity.displayInfo looks up its name and photo.
						simpleSaveUser(item);
						showBanSettings(item);
						break;
					}
				}
            });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };
	
	public final void simpleSaveUser(GroupBanItem item) {
		if (item.user != null){
        	KApplication.db.createOrUpdateUser(item.user, false);
        }
        if (item.group != null){
        	KApplication.db.createOrUpdateGroup(item.group, false);
        }
	}

	/**
	 * Removes the row before the server confirms, so the list updates at once; delete_callback
	 * reloads the list on error, bringing the row back.
	 */
	public final void removeItem(GroupBanItem item) {
		items.remove(item);
		if (adapter != null){
			adapter.notifyDataSetChanged();
		}
		deleteInThread(item.getId());
	}
	
	/**
	 * On success nothing more is needed since the row is already gone; on error the refresh
	 * restores the server's list.
	 */
	public final Callback delete_callback = new Callback(GroupBannedActivity.this) {
		@Override
		public void error(Throwable e) {
			super.error(e);
		    showProgressBar(false);
			Helper.reportError(e);
		    refreshInThread();
		}
		@Override
		public void ready(Object data) {
		    showProgressBar(false);
		}
	};
	
	/**
	 * Sends the item's current BanInfo so GroupBanActivity opens in edit mode; request code 1
	 * tells onActivityResult to patch this row.
	 */
	public final void showBanSettings(GroupBanItem item) {
		Intent intent = new Intent();
   	 	intent.setClass(GroupBannedActivity.this, GroupBanActivity.class);
   	 	intent.putExtra("com.zaltatro.app.group_id", group_id);
   	 	intent.putExtra("com.zaltatro.app.user_id", item.getId());
   	 	intent.putExtra("com.zaltatro.app.ban_info", item.banInfo);
		startActivityForResult(intent, 1);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 with a BanInfo patches the row whose id matches the returned user_id; if no row
		// matches, the adapter is still notified. Code 2, a ban added from a link, reloads the
		// whole list since the new row is not in items.
		if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
			long updatedId = data.getLongExtra("com.zaltatro.app.user_id", 0);
			BanInfo data_banInfo = (BanInfo)data.getSerializableExtra("com.zaltatro.app.ban_info");
			if (data_banInfo != null){
				GroupBanItem updatedItem = null;
				for (GroupBanItem item : items) {
					if (item.getId() == updatedId){
		    			updatedItem = item;
		    			break;
		    		}
				}
				if (updatedItem != null) {
					updatedItem.banInfo = data_banInfo;
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
			refreshInThread();
		}
	}
	
	// Asks for a profile link and opens the ban settings for it
	public final void showAddProfileLinkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.user_link);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.add_link, null);
        final EditText input = dialogView.findViewById(R.id.et_link);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	String link = input.getText().toString();
            	if (link.isEmpty()) return;

            	// The callback receives a Long id; a null id opens nothing.
            	Helper.getUserIdFromLink(link, new Callback(null) {
						@Override
						public void ready(Object data) {
							final Long user_id = (Long) data;
							if (user_id != null){
								showGroupBlockActivity(user_id.longValue());
							}
						}
					}, GroupBannedActivity.this
				);
            }
        });
        builder.setNegativeButton(R.string.label_cancel, null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
	}

	/**
	 * Does nothing once finishing and uses runOnUiThread, so it works whichever thread the link
	 * callback runs on. No BanInfo is sent, so GroupBanActivity starts as a new ban and checks for
	 * an existing one itself.
	 */
	public void showGroupBlockActivity(final long user_id) {
		if (isFinishing()){
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent();
		   	 	intent.setClass(GroupBannedActivity.this, GroupBanActivity.class);
		   	 	intent.putExtra("com.zaltatro.app.group_id", group_id);
		   	 	intent.putExtra("com.zaltatro.app.user_id", user_id);
		   	 	startActivityForResult(intent, 2);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.group_banned_layout);
	    setHeaderTitle(R.string.label_black_list);

	    setupRefreshButton();
		setupAddButton();
		View btnView = findViewById(R.id.fl_button_add);
		if (btnView != null){
			btnView.setContentDescription(getText(R.string.add));
		}
	    
	    lv_banned_list = findViewById(R.id.lv_banned_list);
	    lv_banned_list.setOnItemClickListener(itemClickListener);
		
	    // A missing group id closes the screen before any load.
	    group_id = getIntent().getLongExtra("com.zaltatro.app.group_id", 0);
	    
	    if (group_id == 0) {
	    	finish();
	    	return;
	    }
        
	    refreshInThread();
	}

	@Override
	public void onAddButton() {
		showAddProfileLinkDialog();
	}

	@Override
	public void onRefreshButton() {
		refreshInThread();
	}
	
	/**
	 * Reloads the whole list off the UI thread; the null fourth argument is where GroupBanActivity
	 * passes a user id to ask about one user.
	 */
	public void refreshInThread() {
		Thread task = new Thread() {
			public void run() {
				showProgressBar(true);
				KApplication.session.getGroupBannedUsers(group_id, null, 200L, null, callback, GroupBannedActivity.this);
			}
		};
    	task.start();
	}
	
	/**
	 * user_id is the id of the removed item, and the result goes to delete_callback.
	 */
	public void deleteInThread(final Long user_id) {
		Thread task = new Thread() {
			public void run() {
				showProgressBar(true);
				KApplication.session.deleteGroupBanUser(group_id, user_id, delete_callback, GroupBannedActivity.this);
			}
		};
		task.start();
	}

}
