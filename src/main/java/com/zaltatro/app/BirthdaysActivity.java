/*
 * Screen listing the signed-in user's friends grouped by birthday month. It draws the list from
 * the local database at once, then fetches friends from the server on a background thread when the
 * last fetch is more than a day old, or when the refresh button or menu item is used. The shared
 * callback stores the fetched friends and redraws the list on the UI thread. Tapping a row opens
 * the friend's profile, and a long press offers the profile or a new message.
 */
package com.zaltatro.app;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class BirthdaysActivity extends BaseActivity {
	public Long user_id=null;
	public ListView lv_user_list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a session there is no account id to read, so the screen closes.
		if( KApplication.session==null ){
			finish();
			return;
		}
		
		setContentView(R.layout.friends_list2);
		setHeaderTitle(R.string.label_birthdays);
		setupRefreshButton();

		lv_user_list=(ListView)findViewById(R.id.lv_user_list);		
		lv_user_list.setOnItemLongClickListener( onItemLongClickListener );
		lv_user_list.setOnItemClickListener( onItemClickListener );

        user_id=Long.parseLong(KApplication.session.getMid());

        displayData();

        refreshInThreadSometimes();
	}


	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	int group = Menu.NONE;
        // Item id 23 is the one onOptionsItemSelected maps to refreshInThread.
        menu.add(group, 23, 500, R.string.refresh);
    	return super.onCreateOptionsMenu(menu);        
    }



	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
		case 23:
			refreshInThread();
		break;
    	}
    	return super.onOptionsItemSelected(item);
    }

	@Override
	public void onRefreshButton() {
		refreshInThread();
	}

    public final AdapterView.OnItemLongClickListener onItemLongClickListener=new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
			// Rows carry the friend's uid as a String tag; rows without one are ignored.
			final String str_uid=(String)view.getTag();
			if(str_uid==null) return false;
			
			final ArrayList items=new ArrayList();
	        // The numeric codes, not dialog positions, choose the action in the click handler
	        // below.
	        items.add( new MenuItemDetails( R.string.label_open_profile, 1 ) );
	        items.add( new MenuItemDetails( R.string.label_menu_new_message, 2 ) );

	        Dialog dialog=new AlertDialog.Builder(Helper.getBaseActivity(BirthdaysActivity.this))
	        .setItems(MenuItemDetails.toArray(items) , new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	int code=((MenuItemDetails)items.get(which)).code;

	            	switch( code ){
	            	case 1: Helper.ShowProfile(str_uid, BirthdaysActivity.this); break;
	            	case 2:
	            		ProfileFragment.showNewMessage(str_uid, BirthdaysActivity.this);
	            	break;
	            	}
	            }
	        }).create();
	        
	        dialog.setCanceledOnTouchOutside(true);
	        dialog.show();	        
			
	        return true;
		}	    
	};


    public final AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			final String str_uid=(String)view.getTag();
			if(str_uid==null) return;
			Helper.ShowProfile(str_uid, BirthdaysActivity.this);
    	}
    };
		
	/**
	 * The request runs off the UI thread; callback receives the result or error and turns the
	 * progress bar off.
	 */
	public void refreshInThread(){
		Thread thread=new Thread(){
			@Override
			public void run() {				
				showProgressBar(true);
				KApplication.session.getFriends(user_id, "first_name,last_name,photo_100,bdate", callback, BirthdaysActivity.this);
			}
		};
		
		thread.start();
	}
	
	/**
	 * Refreshes only when more than max_period, one day, has passed since the stored time; a
	 * never-refreshed account has 0 and always refreshes. The time is stored as soon as the
	 * request starts, not when it succeeds.
	 */
	public void refreshInThreadSometimes(){
        long this_refresh_time= System.currentTimeMillis();
        long last_refresh= BirthdayHelper.getLastRefresh(this, user_id);
        if( (this_refresh_time-last_refresh)>max_period ){
            refreshInThread();
            BirthdayHelper.updateLastRefresh(this, user_id);
        }
	}


    public final BirthdayHelper birthdayHelper=new BirthdayHelper();


	/**
	 * The first call creates the adapter and scrolls to the next upcoming birthday; later calls
	 * only swap the data, keeping the scroll position. Failures are reported and shown as a long
	 * toast.
	 */
	private void displayData() {
    	try{
            ArrayList tree=birthdayHelper.buildBirthdayTree(user_id, this);        

            BirthdaysListAdapter adapter=(BirthdaysListAdapter)lv_user_list.getAdapter();
            if( adapter==null ){
                adapter=new BirthdaysListAdapter(tree, this);
                lv_user_list.setAdapter(adapter);
                lv_user_list.setSelection(BirthdayHelper.getDayToSelect(tree));
            } else {
                adapter.displayNewData(tree);
            }
    	}catch(Exception e){
            Helper.reportError(e);
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    public final long max_period= AlarmManager.INTERVAL_DAY;

    public final Callback callback=new Callback(this) {
		@Override
		public void error(Throwable th) {
			super.error(th);			
			showProgressBar(false);
		}

		@Override
		public void ready(Object response) {
			// Friends are saved on the callback's thread; the list is then rebuilt from the
			// database on the UI thread, skipped when the activity is finishing.
			ArrayList<User> users=(ArrayList<User>)response;			
			KApplication.db.createFriends(users, user_id);
			if( !isFinishing() )
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayData();
					showProgressBar(false);
				}
			});
		}			
		
	};

}
