/*
 * Shows the pending attachments of a comment, message, wall post or thread as an editable list,
 * and hands the edited lists back to the screen that opened it. onCreate picks two lists that pair
 * by index: the attachment strings and their objects. The source depends on intent flags: static
 * lists held by the comment, message or wall post screens, or serializable extras for a thread.
 * The adapter holds the same list objects, so each delete or drag changes both lists at one index
 * and then calls notifyDataSetChanged. finish returns the lists, together with the forwarded
 * messages list, as the result.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.zaltatro.app.api.Photo;
import com.zaltatro.utils.SimpleListener;

import java.util.ArrayList;
import java.util.Collections;

public class AttachmentsActivity extends BaseActivity {
	public ListView lv_attachments_list;
	/**
	 * Holds strings such as "photo5_7", with the owner id before the underscore and the item id
	 * after it; the entry at index i belongs to attachments_objects at index i.
	 */
	public ArrayList attachments;
	public ArrayList attachments_objects;
	public ArrayList forward_messages;
	public AttachmentsAdapter adapter;
	/**
	 * Static, so only the most recently created screen gets refreshed; onCreate sets it after
	 * displayData and onDestroy clears it.
	 */
	public static SimpleListener attachmentsListener;
	
	/**
	 * Does nothing when no attachments screen exists, so callers may call it at any time.
	 */
	public static void attachmentsChanged(){
		if(attachmentsListener!=null)
			attachmentsListener.call();
	}
	
	private void displayData(){
		try {
			// The adapter wraps these very lists rather than copies, which is why edits made here
			// only need a notifyDataSetChanged to show.
			adapter = new AttachmentsAdapter(this, attachments, attachments_objects);
			lv_attachments_list.setAdapter(adapter);
		} catch (Exception e) {
			Helper.reportError(e);
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.attachments_list);
        setHeaderTitle(R.string.title_attachments);
        final boolean comment_attachments=getIntent().getBooleanExtra("com.zaltatro.app.comment_attachments", false);
        final boolean is_message_attachments=getIntent().getBooleanExtra("com.zaltatro.app.is_message_attachments", false);
        final boolean is_thread_attachments=getIntent().getBooleanExtra("com.zaltatro.app.is_thread_attachments", false);
        
        // These are assignments of NewCommentActivity's static lists, so deletes and reorders here
        // change that screen's lists directly; comments carry no forwarded messages, so a fresh
        // empty list is used.
        if(comment_attachments){
        	attachments=NewCommentActivity.attachments;
        	attachments_objects=NewCommentActivity.attachments_objects;
			forward_messages = new ArrayList<>();
        }
        else if(is_thread_attachments){
			// Thread attachments come from the intent extras and reach the caller again only
			// through the result intent built in finish.
			attachments = (ArrayList) getIntent().getSerializableExtra("attachments");
			attachments_objects = (ArrayList) getIntent().getSerializableExtra("attachments_objects");
			forward_messages =(ArrayList) getIntent().getSerializableExtra("forward_messages");
		}
        else{
        	// The message flag selects NewMessageActivity's lists; otherwise WallPostActivity's
        	// are used, and wall posts get an empty forwarded list.
        	attachments=is_message_attachments ? NewMessageActivity.attachments : WallPostActivity.attachments;
        	attachments_objects=is_message_attachments ? NewMessageActivity.attachments_objects : WallPostActivity.attachments_objects;
			forward_messages = is_message_attachments ? NewMessageActivity.forward_messages : new ArrayList<>();
        }

        lv_attachments_list = (ListView) findViewById(R.id.lv_attachments_list);
        lv_attachments_list.setOnItemClickListener(listener);
        ((DragSortListView) lv_attachments_list).setDropListener(dropListener);
        displayData();

        attachmentsListener=new SimpleListener() {
			@Override
			public void call() {
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
		};
     }

	@Override
	public void onDestroy() {
		// Clearing the static field stops it from keeping a listener tied to this destroyed
		// activity.
		attachmentsListener=null;
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Every exit, including the back button, reports RESULT_OK with the current lists.
		Intent resultIntent=new Intent();
		resultIntent.putExtra("attachments", attachments);
		resultIntent.putExtra("attachments_objects", attachments_objects);
		resultIntent.putExtra("forward_messages", forward_messages);
		setResult(Activity.RESULT_OK, resultIntent);
		super.finish();
	}
	
	/**
	 * Deleting the forwarded messages item clears forward_messages; other deletes leave it as is.
	 */
	public final void OnDeleteItem(int position, boolean is_forward){
		// Both lists lose the same index so the string-to-object pairing stays aligned.
		attachments.remove(position);
		attachments_objects.remove(position);
		if(is_forward)
			forward_messages.clear();
		if(adapter!=null)
			adapter.notifyDataSetChanged();
	}

	public final void openPhoto(int position){
		try {
			int pos=position;
			// "photo5_7" becomes "5_7", giving owner 5 and photo 7; a malformed string throws, and
			// the catch below reports the error so no viewer opens.
			String photoString=((String)attachments.get(pos)).replace("photo", "");
			String[] photoidowner=photoString.split("_");
			long ownerid=Long.parseLong(photoidowner[0]);
			long photoid=Long.parseLong(photoidowner[1]);

			// The local database copy is preferred; the object stored at the same index is the
			// fallback.
			Photo selected=KApplication.db.fetchPhotoFull(photoid, ownerid);
			if(selected==null)
				selected=(Photo) attachments_objects.get(pos);

			Intent photoIntent = new Intent(AttachmentsActivity.this, PhotoViewerActrivity.class);

			ArrayList photos=new ArrayList<Photo>(Collections.singletonList(selected));
			photoIntent.putExtra("com.zaltatro.app.photos", photos);
			startActivity(photoIntent);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	public final void openPoll(int position){
		// Parses the owner and poll id the same way as openPhoto, but without a catch, so a
		// malformed string throws here.
		String pollString=((String)attachments.get(position)).replace("poll", "");
		String[] pollidowner=pollString.split("_");
		long ownerid=Long.parseLong(pollidowner[0]);
		long pollid=Long.parseLong(pollidowner[1]);

		Intent pollActivity=new Intent();
		pollActivity.setClass(AttachmentsActivity.this, PollActivity.class);
		pollActivity.putExtra("com.zaltatro.app.poll_id",pollid);
		pollActivity.putExtra("com.zaltatro.app.owner_id",ownerid);
		startActivity(pollActivity);
	}

	public final void displayLocation(int position){
		String str = (String)attachments.get(position);
		String [] latlong=Helper.parseLocationString(str);
		Helper.openMap(latlong[0], latlong[1], this);
	}

	public final AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, final int position, long id) {
			// Delete is always offered; each open entry carries a code, and the switch uses that
			// code because which is only the row index in the dialog.
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
			menuItems.add(new MenuItemDetails(R.string.delete, 0));
			if(((String)attachments.get(position)).contains("location:"))
				menuItems.add(new MenuItemDetails(R.string.open, 1));
			if(((String)attachments.get(position)).contains("poll"))
				menuItems.add(new MenuItemDetails(R.string.open, 2));
			if(((String)attachments.get(position)).startsWith("photo"))
				menuItems.add(new MenuItemDetails(R.string.open, 3));

			// Deleting the forwarded messages item also empties forward_messages in OnDeleteItem.
			final boolean is_forward_messages=((String)attachments.get(position)).contains("forward_messages");

			Dialog android_menu = new AlertDialog.Builder(AttachmentsActivity.this)
					.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (menuItems.get(which).code) {
								case 0://delete
									OnDeleteItem(position, is_forward_messages);
									break;
								case 1://open location
									displayLocation(position);
									break;
								case 2://open poll
									openPoll(position);
									break;
								case 3://open photo
									openPhoto(position);
									break;
								default:
									break;
							}
						}
					}).create();
			android_menu.setCanceledOnTouchOutside(true);
			android_menu.show();
		}
	};
	
	public final DragSortListView.DropListener dropListener = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
            // Removes, then inserts at the target index in both lists; [a,b,c] dropped from 0 to 2
            // becomes [b,c,a].
            if (from != to)
            {
            	String at = (String) attachments.get(from);
                attachments.remove(from);
                attachments.add(to, at);
            	
            	Object att = attachments_objects.get(from);
            	attachments_objects.remove(from);
            	attachments_objects.add(to, att);
            	
                if(adapter!=null)
        			adapter.notifyDataSetChanged();
            }
        }
    };
}
