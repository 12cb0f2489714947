/*
 * Lets the user edit the custom dashboard links: DashConfigAdapter shows DashboardItems.items plus
 * a trailing Add row, and tapping Add offers a friend or group picker. The picker is started for a
 * result with request code 0 for MembersActivity or 1 for GroupsActivity2. onActivityResult looks
 * up the chosen user or group in the local database, appends a DashboardItem, saves the list and
 * refreshes the adapter. Removing entries is handled inside the adapter.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;

public class DashConfigActivity extends BaseActivity {

	public DashConfigAdapter adapter;
	
	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			// The position equal to the list size is the extra Add row the adapter appends after
			// the stored items; taps on other rows do nothing here.
			if(position == DashboardItems.items.size()){
				// add button pressed
				final CharSequence[] select = { getText(R.string.label_menu_friends), getText(R.string.groups) };
				final Dialog imgDlg = new AlertDialog.Builder(DashConfigActivity.this)
				.setTitle(R.string.add)
				.setItems(select, new DialogInterface.OnClickListener() {

            		@Override
            		public void onClick(DialogInterface dialog, int which) {
                    	// which follows the order of select: 0 for friends, 1 for groups.
                    	switch (which) {
                        case 0:
                        	selectFriend();
                        	break;
                        case 1:
                        	selectGroup();
                            break;
                    	}
            		}
				}).create();

				imgDlg.setCanceledOnTouchOutside(true);
				imgDlg.show();
			}
		}
		
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 0 comes from selectFriend; the member id arrives under
		// "com.zaltatro.app.member_id" and the new item uses type 12 with the user's full name and
		// medium photo.
		if(requestCode==0 && resultCode == RESULT_OK){
			long user_id = data.getLongExtra("com.zaltatro.app.member_id", 0L);
			User u = KApplication.db.fetchUser(user_id);
			DashboardItem ditem = new DashboardItem(12, (int)u.uid, u.first_name+" "+u.last_name, u.photo_medium_rec);
			DashboardItems.items.add(ditem);
			// The list is saved before the adapter redraws it.
			DashboardItems.save();
			adapter.notifyDataSetChanged();
		}
		
		// Request 1 comes from selectGroup, whose result carries "group_id"; group items use type
		// 13 with the group name and photo.
		if(requestCode==1 && resultCode == RESULT_OK){
			long group_id = data.getLongExtra("group_id", 0L);
			Group g = KApplication.db.fetchGroup(group_id);
			DashboardItem ditem = new DashboardItem(13, (int)g.gid, g.name, g.photo_medium);
			DashboardItems.items.add(ditem);
			DashboardItems.save();
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.group_members);
		setHeaderTitle(R.string.links);
		
		final ListView lv = (ListView) findViewById(R.id.lv_members_list);
		lv.setOnItemClickListener(onItemClickListener);
		
		adapter = new DashConfigAdapter(this);		
		lv.setAdapter(adapter);
		
		// Sets the static DashboardFragment.redisplayCustomItems flag each time this screen is
		// created.
		DashboardFragment.redisplayCustomItems = true;
	}
	
	@Override
	public void onDestroy() {
		// Drops the adapter's activity reference before the activity goes away.
		adapter.destroy();
		adapter = null;
		super.onDestroy();
	}
		
	///// Friend selector
	public final void selectFriend(){
		Intent intent = new Intent();
		intent.setClass(this, MembersActivity.class);
		startActivityForResult(intent, 0);
	}
	
	///// Group selector
	public final void selectGroup(){
		Intent intent = new Intent();
		intent.setClass(this, GroupsActivity2.class);
		intent.putExtra("select_group_all", true);
		startActivityForResult(intent, 1);
	}
	
} // DashConfigActivity - class
