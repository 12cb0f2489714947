/*
 * Lists the pending join requests of one group and pages through them as the list is scrolled. The
 * group id comes from the launching intent. refreshInThread fetches the first page into callback,
 * which replaces members. Scrolling near the end calls loadMore, which requests the next page at
 * offset members.size(). load_more_callback appends that page. The int state controls paging: 0
 * allows another load, 1 means a load is running, 2 means the last load failed or returned null,
 * and 3 means an empty page ended the list. A refresh that succeeds resets 2 and 3 back to 0.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.ScrollPauser;

import java.util.ArrayList;

public class RequestsToGroupActivity extends BaseActivity {
	
	public ListView lv_list;
	public RequestsToGroupListAdapter adapter;
	
	public long group_id;
	
	/**
	 * Used both as the page size and, through members.size(), to advance the offset by one page
	 * per load.
	 */
	public final int user_page_size = 50;
	/**
	 * Starts at -1 so scroll events during setup cannot start paging until onCreate sets 0.
	 */
	public int state = -1;
	public final ScrollPauser pauser = new ScrollPauser();
	public ArrayList members = new ArrayList();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.group_members);
		
		setHeaderTitle(R.string.label_requests);
		
		setupRefreshButton();
		
		// An id of 0 (the extra is missing) makes the activity finish.
		group_id = getIntent().getLongExtra("com.zaltatro.app.group_id", 0);
		if (group_id == 0) finish();
		
		lv_list = (ListView) findViewById(R.id.lv_members_list);
		lv_list.setOnScrollListener(scrollListener);
		lv_list.setOnItemClickListener(onItemClickListener);
		lv_list.setOnItemLongClickListener(onItemLongClickListener);
		
		refreshInThread();
		
		// Setting 0 allows scroll-triggered paging from here on.
		state = 0;

		refreshInThread();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (lv_list != null) lv_list.setAdapter(null);
	}
	
    @Override
    public void onRefreshButton() {
    	refreshInThread();
    }
	
	public void refreshInThread() {
		
		showProgressBar(true);
		
		new Thread() { public void run() {
			Session session = KApplication.session;
			if (session == null) return;
			session.getRequestsGroups(group_id, "photo_100,online", 0,  user_page_size, callback, RequestsToGroupActivity.this);

		} }.start();
	}
	
	
	/**
	 * Skipped once the activity is finishing; otherwise the list is shown on the UI thread,
	 * because callbacks may arrive on other threads.
	 */
	private void displayDataInUI(final ArrayList users) {
		if (isFinishing()) return;
		runOnUiThread(new Runnable() { public void run() {

			displayData(users);

			
		} });
	}
	
	private void displayData(ArrayList users) {

		try {
			// The adapter is created and attached once; later calls only give it new data, and it
			// copies that list.
			if (adapter == null) {
				adapter = new RequestsToGroupListAdapter(group_id, this);
				lv_list.setAdapter(adapter);
			}
			

			adapter.displayData(users);
		} catch(Exception ex) {
			// Any failure while showing the data is reported and shown as a toast instead of
			// ending the activity.
			Helper.reportError(ex);
			displayToast(ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	private void loadMore() {
		new Thread() { public void run() {
			if (KApplication.session == null) return;
			// The offset is the number of rows already held; after one full first page of 50 the
			// next request starts at 50.
			int offset =  members.size();
			KApplication.session.getRequestsGroups(group_id, "photo_100,online", offset,  user_page_size, load_more_callback, RequestsToGroupActivity.this);
		} }.start();
	}
	
	public final Callback callback = new Callback(this) {

		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}

		@Override
		public void ready(Object obj) {
			if (RequestsToGroupActivity.this == null) return;
			
			ArrayList arr = (ArrayList) obj;
			
			showProgressBar(false);
			
			if (arr != null) {
				// A non-null result replaces the list. A state of 2 or 3 is reset to 0 so paging
				// can start again, while a running load (1) is left alone. A null result keeps the
				// old list and still redraws it.
				members = arr;
				if (state > 1) state = 0;
			}
			
			displayDataInUI(members);
		}
	};
	

	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Rows are tagged with their User by RequestsToGroupListAdapter.getView; the user is
			// stored in the local database before the profile opens.
			User user = (User) view.getTag();
			if (user != null) {
				
				KApplication.db.createOrUpdateUser(user, false);
				
				Helper.ShowProfile(String.valueOf(user.uid), RequestsToGroupActivity.this);
			}
		}
	};
	
	public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
			
			User user = (User) view.getTag();
			// Returning false leaves a long press on an untagged row unhandled.
			if (user == null) return false;

			KApplication.db.createOrUpdateUser(user, false);
			
			final String user_id = String.valueOf(user.uid);
			
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>(); 
			menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
			menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
			menuItems.add(new MenuItemDetails(R.string.label_user_to_ban, 3));

        	final Dialog menuDialog = new AlertDialog.Builder(Helper.getBaseActivity(RequestsToGroupActivity.this))
				        			.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
				        				public void onClick(DialogInterface dialog, int which) {
				        					
				        					switch (menuItems.get(which).code) {
												case 1:
													Helper.showMessages(Long.parseLong(user_id), RequestsToGroupActivity.this);
				        							break;
				        						case 2:
				        							ProfileFragment.showNewMessage(user_id, RequestsToGroupActivity.this);
				        							break;
				        						case 3:
				        							// Code 3 opens the group block screen for this group
				        							// and user.
				        							Helper.showGroupBlockActivity(group_id, Long.parseLong(user_id), RequestsToGroupActivity.this);
													break;
				        					}
				        				}
				        			})
					        .create();
	       	menuDialog.setCanceledOnTouchOutside(true);
	       	menuDialog.show();
	       	
			return true;
		}
	};
	
	public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			// Paging starts when the last visible row is within two rows of the end. Example: 50
			// rows, first visible 40, 8 visible gives 48 >= 48, so the next page is loaded once.
			if (totalItemCount == 0) return;
			
			// load the next page when the list is scrolled close to its end
			if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 2 )) {
				
				// Only state 0 starts a load, and setting it to 1 first stops repeated scroll
				// events from starting overlapping loads.
				if (state ==  0 ) {
					state = 1;
					loadMore();
					
					showProgressBar(true);
				}
			}
		}
	};


	public final Callback load_more_callback = new Callback(this) {

		@Override
		public void error(Throwable e) {
			super.error(e);
			// State 2 stops further paging until a refresh succeeds.
			state = 2;
			showProgressBar(false);
		}

		@Override
		public void ready(Object obj) {
			// A null page counts as a failed load, so scrolling requests no more pages.
			if (RequestsToGroupActivity.this ==null) return;
			if (obj == null) {
				state = 2;
				showProgressBar(false);
				return;
			}
			
			ArrayList<User> arr = (ArrayList<User>) obj;
			members.addAll(arr);
			
			displayDataInUI(members);
			
			// A non-empty page allows the next load, and an empty page sets 3 because the list has
			// ended.
			if (!arr.isEmpty()) {
				state = 0;
			} else {
				state = 3;
			}
			
			showProgressBar(false);
		}
	};

}
