/*
 * Loads the pending friend requests and lists them. onCreate starts a background fetch through the
 * shared session. The callback stores the returned list, asks the application to load any user
 * records it lacks, and then rebuilds the list adapter on the UI thread. Tapping a row opens that
 * profile, and a long press offers three actions for the same id. The refresh menu item and the
 * refresh button both start the same fetch again.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;

import java.util.ArrayList;

public class RequestsFriendsFragment extends BaseFragment {
	public ListView lv_user_list;
	public FriendsListAdapter friends_list_adapter;
	/**
	 * Raw list from the session; checkMissingUsers reads each element as an Object[] whose first
	 * slot is a Long user id.
	 */
	public ArrayList users;

	
	/**
	 * ready calls checkMissingUsers before displayData, so the missing ids are requested and the
	 * progress bar is hidden before the adapter is rebuilt.
	 */
	public final Callback callback = new Callback(getActivity()) {

		@Override
		public void error(Throwable e) {
			super.error(e);
			// Only the error path needs to hide the progress bar here; on success
			// checkMissingUsers hides it.
			showProgressBar(false);
		}

		@Override
		public void ready(Object obj) {
			RequestsFriendsFragment.this.users =  (ArrayList) obj;
			checkMissingUsers();
			displayData();
		}
	};

	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// The row view's tag is read as a String id; rows with no tag are ignored.
			String user_id = (String) view.getTag();
			if (user_id != null) {
				Helper.ShowProfile(user_id, getActivity());
			}
		}
	};

	public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Case 1 passes this tag to Long.parseLong, so that choice needs a numeric id.
			final String profile_id = (String) view.getTag();
			
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>(); 
			menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
			menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
			menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, 3));
        	final Dialog menuDialog = new AlertDialog.Builder(getActivity())
						        			.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
						        				public void onClick(DialogInterface dialog, int which) {
						        					// Each choice is matched by its code, not by its
						        					// position, so entries can be reordered without
						        					// changing what they do; for example which 2 maps to
						        					// code 3, which copies the link.
						        					switch (menuItems.get(which).code) {
						        						case 1: 
						        							Helper.showMessages(Long.parseLong(profile_id), getActivity());
						        							break;
						        						case 2:
						        							ProfileFragment.showNewMessage(profile_id, getActivity());
						        							break;
						        						case 3:
						        							Helper.copyProfileLink(profile_id, getActivity());
						        							break;
						        					}
						        				}
						        			})
													        .create();
	        	menuDialog.setCanceledOnTouchOutside(true);
	        	menuDialog.show();
	        	
			// Returning true marks the long press as handled, so the row's click listener does not
			// also open the profile.
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setHasOptionsMenu(true);
		
		refreshInThread();
	}
	
	@Override
	public void fillMenuItems(Menu menu) {
		// Item id 23 is the value onOptionsItemSelected checks to start a refresh.
		menu.add(0, 23, 500, R.string.refresh);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
        
        switch (item.getItemId()) {

        	case 23:
			refreshInThread();
            	return true;
        	
            default:
            	return super.onOptionsItemSelected(item);
        }
    }
	
	
    @Override
    public void onRefreshButton() {
    	refreshInThread();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.friends_list, container, false);
		
		v.findViewById(R.id.friend_search).setVisibility(View.GONE);
		
		lv_user_list = (ListView) v.findViewById(R.id.lv_user_list);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		lv_user_list.setOnItemLongClickListener(onItemLongClickListener);

		// A list fetched before the view existed is shown here; displayData skips setting the
		// adapter while lv_user_list is still null.
		displayData();
		
		return v;
	}
	
	@Override
	public void onDestroy() {

		if (lv_user_list != null) {
			// Detaching the adapter on destroy drops the list's link to the adapter and its data.
			lv_user_list.setAdapter(null);
		}
		
		super.onDestroy();
	}
	
	/**
	 * The progress bar is shown first, and the session call then runs on a new thread; when no
	 * session exists the thread returns without fetching.
	 */
	public void refreshInThread() {
		showProgressBar(true);
		
		new Thread() {
			public void run() {
				Session session = KApplication.session;
				if (session == null) return;
				session.getRequestsFriends(null, false, callback, getActivity());
			}
		}.start();
	}
	
	private void displayData() {
		
		// A null list becomes empty so the adapter always gets a list; the adapter is then set on
		// the UI thread, whichever thread called this.
		if (users == null) {
			users = new ArrayList();
		}
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					
					// Each call builds a new adapter over the current list instead of updating the
					// old one.
					friends_list_adapter = new FriendsListAdapter(users, getActivity(), true);
					if (lv_user_list != null) lv_user_list.setAdapter(friends_list_adapter);
				}
			});
		}
		
	}

	
	public final void checkMissingUsers() {
		// Collects the id at index 0 of every row; an empty or null list still sends an empty id
		// list.
		final ArrayList uids = new ArrayList();
		if (users != null) {
			for (Object obj : users ) {
				Object[] arr = (Object[]) obj;
				uids.add( (Long) arr[0]);
			}
		}
		KApplication.getMissingUsers(uids);
		showProgressBar(false);
	}

}
