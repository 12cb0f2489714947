/*
 * Shows and edits one group conversation: its member list, its title, its cover photo, and the
 * current account's membership. onCreate reads the chat and group ids, draws the members cached in
 * the local database, then starts background requests for the member list and the chat record.
 * Session requests run on new threads and report back through the Callback fields. Those callbacks
 * write results to KApplication.db, update the shared fields (members, has_chat_photo, is_admin,
 * title), and redraw on the UI thread. Most actions rebuild the list through showMembers, which
 * lazily loads members and applies the filter box text.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.Chat;
import com.zaltatro.app.api.ChatMember;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.KException;
import com.zaltatro.app.api.User;
import com.zaltatro.app.photoupload.AvatarUploader;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ColorTheme;

import java.util.ArrayList;

public class EditChatActivity extends BaseActivity{
	
	/**
	 * ChatMember objects drawn by the list; null until showMembers first loads them from the
	 * database, and replaced wholesale when the server list arrives.
	 */
	public ArrayList members;
	/**
	 * Decides whether the photo dialog offers the delete-cover entry; set from the chat record,
	 * after an upload, and after a delete.
	 */
	public boolean has_chat_photo=false;
	public long chat_id;
	public long account_id;
	public long group_id;
	public TextView header_text;
	public EditText filter_box;
	public ListView lv_members_list;
	public TextView tv_chat_name;
	
	public LinearLayout ll_buttons;		// edit and add members buttons
	public LinearLayout ll_buttons2;		// button for returning back to conversation
	
	/**
	 * Name typed in the edit dialog, kept here so the worker thread in chatEdit and the success
	 * callback both see the same value.
	 */
	public String title;
	/**
	 * True only when the server reports the current account as the chat's admin; gates the
	 * invite-link menu item.
	 */
	public boolean is_admin=false;
	
	/**
	 * Receives the server member list, stores it in the local database, and swaps it in as the
	 * displayed members.
	 */
	public final Callback callback_users=new Callback(this){
		
		@Override
		public void error(Throwable throwable) {
			showProgressBar(false);
		}

		@Override
		public void ready(Object data) {
			showProgressBar(false);
			@SuppressWarnings("unchecked")
			ArrayList<ChatMember> _members=(ArrayList<ChatMember>)data;
			if(_members!=null){
				// Members are split by kind: an entry with no user is taken to be a group.
				ArrayList<User> users=new ArrayList<User>();
				ArrayList<Group> groups=new ArrayList<Group>();
				for(ChatMember chatMember:_members){
					User user=chatMember.user;
					if(user!=null){
						users.add(user);
					} else {
						groups.add(chatMember.group);
					}
				}
				// ids to add as members of the chat
				// we create a list of all ids (positive for users, negative for groups)
				ArrayList<Long> ids=new ArrayList<Long>();
				// The current account is left out of the stored member ids; showMembers adds it
				// back separately when loading from the database.
				for(User user:users){
					if(user.uid!=account_id){
						ids.add(user.uid);
					}
				}
				for(Group group:groups){
					// Groups share one id list with users by sign, e.g. group 42 is stored as -42.
					ids.add(group.gid*-1L);
				}
				KApplication.db.createOrUpdateUsers(users);
				KApplication.db.createOrUpdateGroups(groups);
				KApplication.db.recreateChatMembers(chat_id, ids);
				
				// fetch the users who invited members if they are missing
				final ArrayList<Long> users_to_get=new ArrayList<Long>();	// inviter ids
				// Inviters may not be members themselves, so their ids are passed on to be fetched
				// if they are not stored locally.
				for(User user:users){
					Long invited_by=user.invited_by;
					if(invited_by!=null) users_to_get.add(invited_by);
				}
				KApplication.getMissingUsers(users_to_get);
				// move the current account to the end of the users list
				for(int i=0;i<users.size();++i){
					User user=users.get(i);
					if(user.uid==account_id){
						users.remove(i);
						users.add(user);
						break;
					}
				}
				
				// replace members
				members=_members;
				
				// The adapter must be rebuilt on the UI thread, since this callback can be reached
				// from the worker thread started in refreshInThread.
				requeryOnUiThread();
			}
		}
		
	};
	
	/**
	 * Loads the chat record to learn its cover photo and admin, and switches to the
	 * left-conversation view when access is refused or the account has left or been kicked.
	 */
	public final Callback chat_callback=new Callback(this){

		@Override
		public void error(Throwable throwable) {
			if(throwable instanceof KException){
				KException e=(KException)throwable;
				if(e.error_code==15) showYouAreLeftTheConversation(true);		// access denied
			}
		}

		@Override
		public void ready(Object data) {
			Chat chat=(Chat)data;
			if(chat!=null){
				// An empty or missing photo_100 counts as no cover, which hides the delete option.
				has_chat_photo=Helper.isNotEmpty(chat.photo_100);
				KApplication.db.updateChatPhoto(chat_id, chat.photo_100, account_id);
				// set is_admin flag. It used to display an option to get invitation link
				is_admin=account_id==chat.admin_id;
			}
			if(chat!=null && ( (chat.left!=null && chat.left==1) || (chat.kicked!=null && chat.kicked==1) ) ) {
				showYouAreLeftTheConversation(true);
				return;
			}
		}
		
	};
	
	public final View.OnClickListener chat_edit_click_listener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			showEditDialog();
		}
		
	};
	
	/**
	 * Request code 1 routes the picked member back to the second branch of onActivityResult.
	 */
	public final View.OnClickListener add_member_click_listener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.setClass(EditChatActivity.this, MembersActivity.class);
			startActivityForResult(intent, 1);
		}
		
	};
	
	/**
	 * Confirms a rename; the title is stored locally only when the server answers 1.
	 */
	public final Callback chat_edit_callback=new Callback(this){

		@Override
		public void error(Throwable throwable) {
			errorEditChatName();
			throwable.printStackTrace();
		}

		@Override
		public void ready(Object data) {
			int success=(Integer)data;
			if(success==1){
				// update title in database
				KApplication.db.updateChatTitle(chat_id, title, account_id);
			} else {
				// errorEditChatName reloads the stored name, undoing the name already shown by the
				// edit dialog.
				errorEditChatName();
			}
		}
		
	};
	
	/**
	 * Callback to add new member to the chat
	 */
	public final Callback add_member_listener=new Callback(this){
	
		// Whether it succeeds or fails, the member list is reloaded from the server. On success
		// the normal view is restored, which matters when the current account has just rejoined
		// through the return button.
		@Override
		public void error(Throwable e){
			super.error(e);
			refreshInThread();
		}
		
		@Override
		public void ready(Object data){
			refreshInThread();
			showYouAreLeftTheConversation(false);
		}
	
	};
	
	/**
	 * member click listener
	 * Click on a member opens the user profile or the group
	 */
	public final AdapterView.OnItemClickListener member_click_listener=new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each row's tag holds the signed member id, so a negative tag means a group and its
			// absolute value is the group id.
			long uid=(Long)view.getTag();
			if(uid<0){
				// Group
				Helper.showGroup(uid*-1, EditChatActivity.this);
			} else {
				// User
				Helper.ShowProfile(uid, EditChatActivity.this);
			}
		}
		
	};
	
	public final View.OnClickListener return_to_conversation_click_listener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// register user to the chat
			addMemberToChat(account_id);
		}
		
	};
	
	public final View.OnClickListener change_photo_click_listener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			showRequestPhotoDialog();
		}
		
	};
	
	/**
	 * Callback that we call after selecting photo to use
	 */
	public final PhotoChooser.Callback photoChooserCallback=new PhotoChooser.Callback(){

		@Override
		public void selectedFromAlbum(ArrayList uriList) {
		}

		@Override
		public void selected(ArrayList uriList) {
			// one-photo editing before uploading
			editPhotoBeforeUpload(uriList);
		}

		@Override
		public void canceled() {}
		
	};
	
	public final UploadCallback uploadCallback=new UploadCallback(){

		// The upload result is not read; the chat is fetched again so chat_callback stores the new
		// photo_100.
		@Override
		public void success(ArrayList uploadResponseList) {
			// user successfully uploaded image
			has_chat_photo=true;
			// get chat to grab photo_100 
			getChatInThread();
			displayToast(R.string.toast_conversation_cover_changed);
		}
	
	};
	
	/**
	 * Callback for delete chat photo
	 */
	public final Callback delete_chat_photo_listener=new Callback(this){

		@Override
		public void error(Throwable throwable) {
			super.error(throwable);
			showProgressBar(false);
		}

		@Override
		public void ready(Object data) {
			Long result=(Long)data;
			if(result!=null){
				has_chat_photo=false;
				// update database
				KApplication.db.updateChatPhoto(chat_id, null, account_id);
				displayToast(R.string.toast_conversation_cover_deleted);
			}
			showProgressBar(false);
		}
		
	};
	
	/**
	 * Callback to get chat invite link
	 */
	public final Callback callback_invite_link=new Callback(this){

		@Override
		public void ready(Object data) {
			String link=(String)data;
			if(link!=null) copyInviteLink(link);
		}
		
	};
	
	/**
	 * Runs the request on the calling thread; refreshInThread and the add-member callbacks call it
	 * from a background thread.
	 */
	private void refresh(){
		showProgressBar(true);
		// chat members
		KApplication.getSession(group_id).getChatUsers(chat_id, "online, photo_100", callback_users, EditChatActivity.this);
	}
	
	private void refreshInThread(){
		new Thread(){
			public void run(){
				refresh();
			}
		}.start();
	}
	
	/**
	 * Updates the screen at once instead of waiting for the server. The request runs on its own
	 * thread, while the local database row and list entry are added on the calling thread. members
	 * must already be loaded, since it is appended to directly. add_member_listener later reloads
	 * the full list from the server.
	 */
	public final void addMemberToChat(final long uid){
		new Thread(){
			public void run(){
				KApplication.getSession(group_id).addUserToChat(chat_id, uid, add_member_listener, EditChatActivity.this);
			}
		}.start();
		// add member to database
		KApplication.db.createChatMember(chat_id, uid);
		// add member to members list
		User user=KApplication.db.fetchUser(uid);
		user.invited_by=account_id;		// added member is invited by the current account
		members.add(new ChatMember(user)); 
		// refresh list
		showMembers();
	}
	
	public final void chatEdit(){
		new Thread(){
			public void run(){
				KApplication.getSession(group_id).chatEdit(chat_id, title, chat_edit_callback, EditChatActivity.this);
			}
		}.start();
	}
	
	/**
	 * Clipboard access goes through the UI thread because callback_invite_link may run elsewhere.
	 */
	public final void copyInviteLink(final String link){
		runOnUiThread(new Runnable(){
			public void run(){
				Helper.copyText(link, EditChatActivity.this);
			}
		});
	}
	
	/**
	 * Delete chat photo
	 */
	public final void deleteChatPhoto(){
		showProgressBar(true);
		new Thread(){
			public void run(){
				KApplication.getSession(group_id).deleteChatPhoto(chat_id, delete_chat_photo_listener, EditChatActivity.this);
			}
		}.start();
	}
	
	/**
	 * Request code 0 sends the edited choice back to the first branch of onActivityResult.
	 */
	public final void editPhotoBeforeUpload(ArrayList uriList){
		Intent intent=new Intent(this, PhotoUploadOptionsActivity.class);
		intent.putExtra("uris", uriList);
		startActivityForResult(intent, 0);
	}
	
	public final void errorEditChatName(){
		runOnUiThread(new Runnable(){
			public void run(){
				getChatName();
				Toast toast=Toast.makeText(EditChatActivity.this, R.string.str_error_chat_edit, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	
	@Override
	public boolean fillMenuItems(Menu menu){
		// Item id 1 matches the case handled in onOptionsItemSelected.
		if(is_admin) menu.add(0, 1, 1003, R.string.label_copy_video_link);
		return true;
	}
	
	public final void getChatInThread(){
		new Thread(){
			public void run(){
				KApplication.getSession(group_id).getChat(chat_id, null, chat_callback, EditChatActivity.this);
			}
		}.start();
	}
	
	/**
	 * Function grabs chat name from database and puts it into TextView
	 */
	public final void getChatName(){
		// Reads the name stored under this chat and account; a null result leaves the current text
		// unchanged.
		CharSequence chatName = KApplication.db.fetchChatName(chat_id, account_id);
		if(chatName!=null) tv_chat_name.setText(chatName);
	}
	
	/**
	 * Search members according to the filter criteria
	 */
	public final ArrayList getFilteredMembers(){
		String s_filter=filter_box.getText().toString().toLowerCase();
		if(TextUtils.isEmpty(s_filter)) return members;
		
		ArrayList out=new ArrayList(members.size());
		for(Object o:members){
			ChatMember member=(ChatMember)o;
			User user=member.user;
			if(user!=null && 
					(user.first_name.toLowerCase().contains(s_filter)
					||
					user.last_name.toLowerCase().contains(s_filter))
					){
				out.add(member);
				// A member matched by user name is not tested again as a group, so it is added
				// only once.
				continue;
			}
			Group group=member.group;
			if(group!=null && group.name.toLowerCase().contains(s_filter)){
				out.add(member);
			}
		}
		return out;
	}
	
	/**
	 * Get chat link
	 * you should be an admin of the chat to use this method
	 */
	public final void getInviteLink(){
		new Thread(){
			public void run(){
				// The request uses the chat id plus a fixed offset of 2000000000, not the plain
				// chat id passed to the other requests.
				KApplication.getSession(group_id).getInviteLinkForChat(chat_id+2000000000L, callback_invite_link, EditChatActivity.this);
			}
		}.start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// photo chooser from camera
		PhotoChooser.onActivityResult(this, requestCode, resultCode, data, photoChooserCallback);
		
		// after photo editing
		if(requestCode==0){
			if(resultCode==Activity.RESULT_OK){
				// Only the first chosen URI is uploaded. Without these extras the resize option
				// defaults to 2 and the rotation to 0.
				ArrayList uriList=(ArrayList)data.getSerializableExtra("uris");
				int resize_option=data.getIntExtra("resize_option", 2);
				int rotate=data.getIntExtra("rotate", 0);
				
				// start photo upload
				AvatarUploader uploader=new AvatarUploader(this,
						(Uri)uriList.get(0),
						resize_option,
						uploadCallback,
						rotate);
				uploader.uploadForChat(chat_id);
			}
		} 
		
		// after selecting user to insert into the chat
		if(requestCode==1){
			if(resultCode==Activity.RESULT_OK){
				// An id of 0 (no extra given) or a negative id is ignored, so only user ids are
				// added here.
				long uid=data.getLongExtra("com.zaltatro.app.member_id", 0);
				// add member to the chat
				if(uid>0) addMemberToChat(uid);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.chat_members);
			setTitle(R.string.label_edit_chat);
			setButtonsBg();
			
			setButtonsBg2();
			
			// create custom menu button
			setupMenuButton();
			
			header_text=(TextView)findViewById(R.id.header_text);
			lv_members_list=(ListView)findViewById(R.id.lv_members_list);
			lv_members_list.setOnItemClickListener(member_click_listener);
			
			ll_buttons=(LinearLayout)findViewById(R.id.ll_buttons);
			ll_buttons2=(LinearLayout)findViewById(R.id.ll_buttons2);
			
			tv_chat_name=(TextView)findViewById(R.id.tv_chat_name);
			filter_box=(EditText)findViewById(R.id.filter_box);
			filter_box.addTextChangedListener(filterTextWatcher);
			
			// buttons
			Button btn_chat_edit=(Button)findViewById(R.id.btn_chat_edit);
			Button btn_add_member=(Button)findViewById(R.id.btn_add_member);
			btn_chat_edit.setOnClickListener(chat_edit_click_listener);
			btn_add_member.setOnClickListener(add_member_click_listener);
			Button btn_return_to_conversation=(Button)findViewById(R.id.btn_return_to_conversation);
			btn_return_to_conversation.setOnClickListener(return_to_conversation_click_listener);
			// change photo button
			Button btn_change_photo=(Button)findViewById(R.id.btn_change_photo);
			btn_change_photo.setOnClickListener(change_photo_click_listener);
			
			// Without a chat id there is nothing to show, so the activity closes before any
			// database or network access.
			chat_id=getIntent().getLongExtra("com.zaltatro.app.chat_id", 0);
			group_id=getIntent().getLongExtra("com.zaltatro.app.group_id", 0);
			account_id=Long.parseLong(KApplication.session.getMid());
			if(chat_id==0){ finish(); return; }
			
			// clear header text
			prepareHeader();
			
			// set members
			showMembers();
			// update chat users
			refreshInThread();
			// update chat title and photo
			getChatInThread();
			
		} catch(Throwable e){
			Helper.reportError(e);
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		fillMenuItems(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		switch(id){
			// get chat link
			case 1:
				getInviteLink();
				return true;
			default:
				
		}
		return super.onOptionsItemSelected(item);
	}
	
	public final void prepareHeader(){
		// Any negative count clears the header until real members are counted.
		setHeaderText(-1);
	}
	
	public void requeryOnUiThread(){
		this.runOnUiThread(new Runnable(){
			public void run(){
				showMembers();
			}
		});
	}
	
	public void setButtonsBg2(){
		if(IsCustomTheme){
			View parentView=findViewById(R.id.fl_button_bg5);
			if(parentView!=null) parentView.setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
		}
	}
	
	/**
	 * Chooses among three member-count strings by the last digit, with 5 to 20 always taking the
	 * general form. For example, 12 falls in 5..20 and 21 ends in 1 (members1). 23 ends in 3
	 * (members2), and 0 or 25 take the general form.
	 */
	public void setHeaderText(int num){
		if(num<0){
			header_text.setText("");
			return;
		}
		int postfix=num%10;
		if((num>4)&&(num<21)){
			header_text.setText(num+" "+getText(R.string.str_num_members));
		} else if(postfix==1) {
			header_text.setText(num+" "+getText(R.string.str_num_members1));
		} else if ((postfix>1) && (postfix<5)){
			header_text.setText(num+" "+getText(R.string.str_num_members2));
		} else {
			header_text.setText(num+" "+getText(R.string.str_num_members));
		}
	}
	
	public final void showEditDialog(){
		View edit_dialog=LayoutInflater.from(this).inflate(R.layout.edit_chat, null);
		final EditText et_message=(EditText)edit_dialog.findViewById(R.id.et_chat_name);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.str_chat_name)
			.setView(edit_dialog)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// set new title to textview
					title=et_message.getText().toString();
					tv_chat_name.setText(title);
					// send it to the server
					chatEdit();
				}
				
			})
			.setNegativeButton(R.string.no, null);
		AlertDialog dialog=builder.create();
		dialog.show();
		
		// set current value
		String title=tv_chat_name.getText().toString();
		et_message.setText(title);
		et_message.setSelection(title.length());
		
		// show virtual keyboard for the editText
		et_message.postDelayed(new Runnable(){
			public void run(){
				InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et_message, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 20);
		
	}
	
	/**
	 * Display members in the Users ListView
	 */
	public final void showMembers(){
		try {
			if(members==null) {
				// The local account is not among the stored member ids, so it is appended after
				// them.
				members=KApplication.db.fetchChatFullMembers(chat_id);
				// add local user to the members
				members.add(new ChatMember(KApplication.db.fetchUserFull(account_id)));
			}
			
			// The header counts all members, not only those left after filtering.
			setHeaderText(members.size());
			// set Members list to the adapter
			ChatMembersAdapter adapter=new ChatMembersAdapter(getFilteredMembers(), this, chat_id);
			lv_members_list.setAdapter(adapter);
			// get and set chat name
			getChatName();
		} catch (Exception e) {
			Helper.reportError(e);
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Display select photo source dialog
	 */
	public void showRequestPhotoDialog(){
		// Entries carry a code so the click handler does not depend on position, since the delete
		// entry is present only when a cover exists.
		final ArrayList menuItems=new ArrayList();
		menuItems.add(new MenuItemDetails(R.string.from_gallery, 0));
		menuItems.add(new MenuItemDetails(R.string.from_camera, 1));
		
		if(has_chat_photo) menuItems.add(new MenuItemDetails(R.string.label_delete_cover_photo, 2));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog=builder.setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MenuItemDetails item=(MenuItemDetails)menuItems.get(which);
						switch (item.code) {
							
							case 0:
								// Both chooser results come back through onActivityResult and
								// PhotoChooser.onActivityResult.
								PhotoChooser.chooseFromGallery(EditChatActivity.this, null);
								break;
								
							case 1:
								PhotoChooser.getFromCamera(EditChatActivity.this, null);
								break;
								
							case 2:
								deleteChatPhoto();
								break;
	
							default:
								break;
						}
					}
				}).create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Swaps between the member view and the single return-to-conversation button; passing false
	 * leaves the header text for the next member refresh to set.
	 */
	public final void showYouAreLeftTheConversation(final boolean left){
		runOnUiThread(new Runnable(){
			public void run(){
				if(left) header_text.setText(getString(R.string.toast_you_left_conversation)); 
				lv_members_list.setVisibility(left? View.GONE: View.VISIBLE);
				ll_buttons.setVisibility(left? View.GONE: View.VISIBLE);
				ll_buttons2.setVisibility(left? View.VISIBLE: View.GONE);
				filter_box.setVisibility(left? View.GONE: View.VISIBLE);
			}
		});
	}
	
	public final TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each text change redraws the list through getFilteredMembers, which reads the box
			// directly.
			showMembers();
		}
	};
	
}
