/*
 * Shows, as a cursor-backed list, the online friends of the user whose id comes in the fragment
 * arguments. onCreate starts a background query that stores the cursor in a shared field;
 * displayData attaches it to the list only when both the cursor and the list view exist, so the
 * later of fetchData and onCreateView fills the list. A refresh, from the menu or the refresh
 * button, asks the session for online friend ids off the UI thread, and the callback writes their
 * status to the database and requeries the shared cursor. Between onStart and onStop, a local
 * "friend_list_updated" broadcast also triggers a requery.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class OnlineFriendsFragment extends BaseFragment{
	
	public long user_id;
	public ListView lv_user_list;
	public Cursor cursor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = this.getArguments();
		// The id arrives as a decimal string; a missing or non-numeric value throws here and stops
		// creation.
		user_id = Long.parseLong(args.getString("com.zaltatro.app.user_id"));
		fetchData();
	}//onCreate
	
	@Override
	public void requeryManagedCursors(){//not used
		
	}//requeryManagedCursors
	
	@Override
	public void fillMenuItems(Menu menu){
		// Item id 23 is the value onOptionsItemSelected matches to start a refresh; 500 sets its
		// order among the menu items.
		menu.add(0, 23, 500, R.string.refresh);
	}//fillMenuItems
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
		case 23://refresh
			refreshInThread();
	        return true;
		default:
		    return super.onOptionsItemSelected(item);
		}
    }//onOptionsItemSelected
	
	@Override
	public void onRefreshButton(){
		refreshInThread();
	}//onRefreshButton
	
	/**
	 * The progress bar shown here is hidden again only by callback's error or ready methods.
	 */
	public void refreshInThread(){
		showProgressBar(true);
		new Thread() {  
    		public void run() {
    			KApplication.session.getOnlineFriends(user_id, callback, getActivity());
    		}
    	}.start();
	}//refreshInThread
	
	/**
	 * ready expects a list of user ids: it loads any missing users, marks those users online for
	 * user_id in the database, reports how long that write took, and requeries the cursor so the
	 * list redraws.
	 */
	public final Callback callback = new Callback(getActivity()){
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);			
		}
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object obj) {
			ArrayList<Long> users = (ArrayList<Long>) obj;
			KApplication.getMissingUsers(users);
			// The nanoTime start value is handed to reportDbWriteDuration along with a label for
			// this write.
			long time = System.nanoTime();
			KApplication.db.updateUsersOnlineStatus(users, user_id);
			Helper.reportDbWriteDuration(time, "off_updateUsersOnlineStatus");
			showProgressBar(false);
			requeryInUiThread();
		}
	};//end getOnlineFriendsCallback
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.friends_list, container, false);
		View Media = v.findViewById(R.id.friend_search);
		Media.setVisibility(View.GONE);
		lv_user_list = (ListView) v.findViewById(R.id.lv_user_list);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		// This covers the case where fetchData finished before the view existed; otherwise
		// displayData returns early and fetchData fills the list later.
		displayData();
		return v;
	}//onCreateView
	
	@Override
	public void onDestroy() {
		if(lv_user_list != null){
			// Detaching the adapter releases the list's hold on the cursor-backed adapter before
			// the fragment is destroyed.
			lv_user_list.setAdapter(null);
		}
		super.onDestroy();
	}//onDestroy
	
	private void displayData(){
		// Called from both fetchData and onCreateView, whichever finishes first finds one of the
		// two missing and does nothing.
		if(cursor == null || lv_user_list == null){
			return;
		}
		try{
			FriendsCursorAdapter adapter = new FriendsCursorAdapter(getActivity(), cursor, itemMenuClickListener);
			lv_user_list.setAdapter(adapter);
		}catch(Exception ex){
			Helper.reportError(ex);
			displayToast(ex.getMessage());
			ex.printStackTrace();
		}
	}//displayData
	
	private void fetchData(){
		new Thread(()->{
			Cursor cursor = KApplication.db.fetchOnlineFriends(user_id);
			//load the rows in the background thread
			cursor.getCount();
			startManagingCursor(cursor);
			// The cursor is stored before the activity check, so even if the fragment is detached
			// now, a later onCreateView can still display it.
			this.cursor = cursor;
			if(getActivity() == null)return;
			getActivity().runOnUiThread(()->displayData());
		}).start();
	}//fetchData
	
	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each row's tag carries the friend's profile id as a string; rows without a tag
			// ignore the click.
			String profile_id = (String)view.getTag();
			if(profile_id == null){
				return;
			}
			Helper.ShowProfile(profile_id, getActivity());
		}
	};//end onItemClickListener
	
	public final View.OnClickListener itemMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String profile_id = (String)v.getTag();
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
			menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
			menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
			menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, 3));
			// The logged-in user's id is parsed from the session's string form to compare with the
			// list owner.
			long mid = Long.parseLong(KApplication.session.getMid());
			//deleting is offered only in the current user's own list
			if(user_id == mid){
				menuItems.add(new MenuItemDetails(R.string.label_delete_friend, 4));
			}
			
			AlertDialog alert = new AlertDialog.Builder(Helper.getBaseActivity(getActivity()))
					.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is a position in menuItems, so it is mapped to the item's
							// code; the optional delete entry then cannot shift the other actions.
							int code = menuItems.get(which).code;
							switch (code) {
								case 1:
									Helper.showMessages(Long.parseLong(profile_id), getActivity());
								    break;
								case 2:
									ProfileFragment.showNewMessage(profile_id, getActivity());
								    break;
								case 3: //copy link
									Helper.copyProfileLink(profile_id, getActivity());
									break;
								case 4:
									// Deletion goes through a confirmation dialog rather than
									// happening at once.
									showDeleteDialog(Long.parseLong(profile_id));
									break;
							}//switch
						}//onClick
					}).create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}//onClick
	};//itemMenuClickListener
	
	private void showDeleteDialog(final long friend_id){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.label_confirm_delete).setTitle(R.string.label_delete_friend)
		 .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   deleteFriend(friend_id);
	           }
	       })
		.setNegativeButton(R.string.no, null);
		AlertDialog dialog = builder.create();
	    dialog.show();
	}//showDeleteDialog
	
	private void deleteFriend(final long friend_id){
		final Callback delete_friend_callback = new Callback(getActivity()){
			public void error(Throwable e) {
				showProgressBar(false);
				super.error(e);
			}
			@Override
			public void ready(Object obj) {
				showProgressBar(false);
				// Only a response of 1 updates the local data; any other value just hides the
				// progress bar.
				long resp = (Long) obj;
				if(resp == 1L){
					long mid = Long.parseLong(KApplication.session.getMid());
					// The row is removed under the logged-in user's id, which matches user_id
					// because delete is offered only in the user's own list.
					KApplication.db.deleteFriend(mid, friend_id);
					displayToast(R.string.done);
					requeryInUiThread();
					return;
				}
			}
		};
		showProgressBar(true);
		new Thread() {  
    		public void run() {
    			KApplication.session.deleteFriend(friend_id, delete_friend_callback , getActivity());
    		}
    	}.start();
	}//deleteFriend
	
	final public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  requeryInUiThread();
		  }
	};//end mMessageReceiver
	
	public final void requeryInUiThread(){
		// The cursor can be null before fetchData finishes, and the activity null once the
		// fragment is detached.
		if(getActivity() == null || cursor == null)return;
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Checked again inside the runnable, because the cursor may close or the activity
				// start finishing between posting and running.
				if(cursor.isClosed())return;
				if(getActivity() == null || getActivity().isFinishing()) return;
				cursor.requery();
			}
	    });
	}//requeryInUiThread
	
	@Override
	public void onStart() {
		super.onStart();
		// Registration here is paired with unregistering in onStop, so broadcasts are handled only
		// while the fragment is started.
		LocalBroadcastManager.getInstance(KApplication.current).registerReceiver(mMessageReceiver, new IntentFilter("friend_list_updated"));
	}//onStart
	
	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(KApplication.current).unregisterReceiver(mMessageReceiver);
	}//onStop
	
	
}//OnlineFriendsFragment
