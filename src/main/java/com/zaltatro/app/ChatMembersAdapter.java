/*
 * Shows a chat's members, each either a user or a group, as rows with name, photo, online marker
 * and a status line, and lets the viewer delete a member or toggle its admin role. Every row's
 * delete icon carries the member id as its plain tag and the ChatMember under R.id.accounts.
 * delete_member_click_listener reads both tags to build a two-item dialog. Removal drops the item
 * from the shared members list at once and then calls the session on a background thread. A role
 * change updates the local flag only when the session callback reports ready.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.ChatMember;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class ChatMembersAdapter extends BaseAdapter {

	/**
	 * Kept by reference from the constructor, so removals made here are seen by whoever passed the
	 * list in.
	 */
	public final ArrayList members;
	public final Activity activity;
	public final long chat_id;
	
	public ChatMembersAdapter(ArrayList members, Activity activity, long id) {
		this.members = members;
		this.activity = activity;
		chat_id = id;
	}
	
	@Override
	public int getCount() {
		return members.size();
	}
	
	@Override
	public Object getItem(int position) {
		// A position equal to the size gives null here and -1 from getItemId; every other position
		// goes straight to the list.
		if (position == members.size()) {
			return null;
		} else {
			return members.get(position);
		}
	}
	
	@Override
	public long getItemId(int position) {
		if (position == members.size()) {
			return -1;
		} else {
			return position;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Tags and texts below are set on every call because convertView may be a recycled row
		// still holding an earlier member's values.
		final ChatMember member = (ChatMember)members.get(position);
		User user = member.user;
		Group group = member.group;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.chat_member, parent, false);
		}
		
		TextView user_name = (TextView)row.findViewById(R.id.tv_user_name);
		ImageView user_photo = (ImageView)row.findViewById(R.id.img_user_photo);

		if (null != user) {
			user_name.setText(user.first_name + " " + user.last_name);
			KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, user_photo, true, 90, Helper.getAvaStubId(), true);
			// Users are tagged with their positive uid, and groups below with the negated gid, so
			// both share one id space; gid 42 becomes -42.
			row.setTag(user.uid);
			row.findViewById(R.id.iv_online).setVisibility((null != user.online && user.online) ? View.VISIBLE : View.GONE);
			
			row.findViewById(R.id.iv_delete_member).setOnClickListener(delete_member_click_listener);
			row.findViewById(R.id.iv_delete_member).setTag(user.uid);
			
			TextView tv_invited_by = (TextView)row.findViewById(R.id.tv_invited_by);
			String status = "";
			if (null != user.invited_by) {
				User invited_by_user = KApplication.db.fetchUser(user.invited_by);
				// A user who invited themselves is shown only as the creator, with no inviter or
				// admin text added.
				if (user.uid == user.invited_by) {
					status += activity.getString(R.string.label_creator);
				} else {
					if (null != invited_by_user) {
						// Example: if the inviter is in the db and is_admin is true, the text is
						// the invited-by label, the inviter's first and last name, a comma, then
						// the administrator label; without the inviter row only the administrator
						// label remains.
						status += activity.getString(R.string.invited_by) + " " + invited_by_user.first_name + " " + invited_by_user.last_name;
					}
					
					if (null != user.is_admin && user.is_admin) {
						if (!status.isEmpty()) {
							status += ", ";
						}
						
						status += activity.getString(R.string.label_administrator);
					}
				}
			} 
			
			// Set even when empty, so a recycled row never keeps an earlier member's status.
			tv_invited_by.setText(status);
		} else if (null != group) {
			user_name.setText(group.name);
			KApplication.getImageLoader().DisplayImage(group.photo_medium, user_photo, true, 90, Helper.getAvaStubId(), true);
			row.setTag(-1L * group.gid);
			row.findViewById(R.id.iv_online).setVisibility(View.GONE);
			
			row.findViewById(R.id.iv_delete_member).setOnClickListener(delete_member_click_listener);
			row.findViewById(R.id.iv_delete_member).setTag(-1L * group.gid);
			
			String status = "";
			TextView tv_invited_by = (TextView)row.findViewById(R.id.tv_invited_by);
			// Groups have no creator case; inviter and admin text are joined the same way as for
			// users.
			if (null != group.invited_by) {
				User invited_by_user = KApplication.db.fetchUser(group.invited_by);
				if (null != invited_by_user) {
					status += activity.getString(R.string.invited_by) + " " + invited_by_user.first_name + " " + invited_by_user.last_name;
				}
				
				if (null != group.is_admin && group.is_admin) {
					if (!status.isEmpty()) {
						status += ", ";
					}
					
					status += activity.getString(R.string.label_administrator);
				}
			} 
			
			tv_invited_by.setText(status);
		} else {
			// Neither user nor group: name, photo and tags are cleared so a recycled row shows a
			// blank stub.
			user_name.setText("");
			user_photo.setImageResource(Helper.getAvaStubId());
			row.setTag(null);
			row.setTag(R.id.user1, null);
			row.findViewById(R.id.iv_delete_member).setTag(null);
		}

		// Set for every member, including the blank case, so the dialog can read and update the
		// ChatMember itself.
		row.findViewById(R.id.iv_delete_member).setTag(R.id.accounts, member);
		
		return row;
	}
	
	public final View.OnClickListener delete_member_click_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Long member_id = (Long)v.getTag();
			final ChatMember member = (ChatMember)v.getTag(R.id.accounts);
			final ArrayList menuItems = new ArrayList();
			menuItems.add(new MenuItemDetails(R.string.delete, 1));
			// The second item's label follows the current admin flag, and choosing it sends the
			// opposite value.
			final boolean is_admin = getIsAdmin(member);
			
			if (!is_admin) {
				menuItems.add(new MenuItemDetails(R.string.promote_to_admin, 2));
			} else {
				menuItems.add(new MenuItemDetails(R.string.dismiss_admin, 2));
			}

			AlertDialog dialog = null;
			AlertDialog.Builder albumDialogBuilder = new AlertDialog.Builder(Helper.getBaseActivity(activity)).setItems(
					MenuItemDetails.toArray(menuItems),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indexes menuItems, so code 1 always means delete and code 2
							// the role toggle, whatever the labels read.
							int code = ((MenuItemDetails)menuItems.get(which)).code;
							switch (code) {
								case 1: {
									removeMemberFromChat(member_id);
								} break;
								case 2: {
									setRole(member_id, !is_admin, member);
								} break;
							}
						}
					});

			dialog = albumDialogBuilder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	};

	/**
	 * The user flag wins over the group flag; a null flag, or a member with neither user nor
	 * group, counts as not admin.
	 */
	public final boolean getIsAdmin(ChatMember member) {
		if (null != member.user && null != member.user.is_admin) {
			return member.user.is_admin;
		} else if (null != member.group && null != member.group.is_admin) {
			return member.group.is_admin;
		}

		return false;
	}

	/**
	 * Mirrors getIsAdmin: writes the user's flag if there is a user, otherwise the group's,
	 * otherwise nothing.
	 */
	public final void setIsAdmin(ChatMember member, boolean value) {
		if (null != member.user) {
			member.user.is_admin = value;
		} else if (null != member.group) {
			member.group.is_admin = value;
		}
	}
	
	public final void setRole(final long member_id, final boolean is_admin, final ChatMember member) {
		Callback remove_member_callback = new Callback(activity) {

			@Override
			public void ready(Object result) {
				// The flag changes only after the session reports success, and the redraw is
				// posted with runOnUiThread so it happens on the UI thread.
				setIsAdmin(member, is_admin);
				activity.runOnUiThread(() -> notifyDataSetChanged());
			}
		};
		
		Thread remove_user_from_chat_thread = new Thread() {
			// The progress bar is shown before the session call on this worker thread and hidden
			// once the call returns.
			public void run() {
				((BaseActivity)activity).showProgressBar(true);
				KApplication.session.setChatMemberRole(chat_id, member_id, is_admin, remove_member_callback, activity);
				((BaseActivity)activity).showProgressBar(false);
			};
		};
		
		remove_user_from_chat_thread.start();		
	}
	
	public final void removeMemberFromChat(final long member_id) {
		ChatMember temp = null;
		// After the loop temp is the match or null, since each non-match resets it and a break
		// keeps it. Example: member_id -42 matches the group whose gid is 42.
		for (Object m1 : members) {
			temp = (ChatMember)m1;
			if (null != temp.user && temp.user.uid == member_id) {
				break;
			}
			
			// group members are identified by the negated group id
			if (null != temp.group && temp.group.gid == -1 * member_id) {
				break;
			}
			
			temp = null;
		}
		
		// The item leaves the list before the server answers; on failure errorDeleteChatMember
		// asks EditChatActivity to requery rather than re-adding it.
		if (null != temp) {
			members.remove(temp);
			notifyDataSetChanged();
		}
		
		// The header follows the new size, so five members shown become four.
		if (activity instanceof EditChatActivity) {
			((EditChatActivity)activity).setHeaderText(members.size());
		}
		
		Callback remove_member_callback = new Callback(activity) {

			@Override
			public void error(Throwable e) {
				errorDeleteChatMember();
				e.printStackTrace();
			}
			
			@Override
			public void ready(Object result) {
				// The current user's own cached membership row is kept; any other removed member
				// is deleted from the local database.
				long my_id = Long.parseLong(KApplication.session.getMid());
				if (member_id != my_id) {
					KApplication.db.deleteChatMember(chat_id, member_id);
				}
			}
		};
		
		Thread remove_user_from_chat_thread = new Thread() {
			public void run() {
				// The session call runs on its own thread, and its result comes back only through
				// remove_member_callback.
				KApplication.session.removeUserFromChat(chat_id, member_id, remove_member_callback, activity);
			};
		};
		
		remove_user_from_chat_thread.start();
	}
	
	public final void errorDeleteChatMember() {
		// Nothing happens once the activity is gone or finishing; the toast is posted to the UI
		// thread because this runs from the session callback.
		if (null != activity && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, R.string.str_error_remove_member, Toast.LENGTH_LONG).show();
				};
			});
			
			if (activity instanceof EditChatActivity) {
				((EditChatActivity)activity).requeryOnUiThread();
			}
		}
	}

}
