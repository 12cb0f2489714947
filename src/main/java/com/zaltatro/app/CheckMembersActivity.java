/*
 * Lets the user pick friends from a filterable list in one of three modes set by intent extras:
 * new chat, friends invite, or plain browsing where a tap opens a profile. Selected ids are kept
 * in checked, which is shared with FriendsCursorAdapter so rows can be marked. Typing in the
 * search box goes through the adapter's filter to a FilterQueryProvider that swaps in a new
 * managed cursor. The next button returns the ids to the caller in invite mode. Otherwise one id
 * opens its messages and several open CreateChatActivity.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zaltatro.utils.ScrollPauser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CheckMembersActivity extends BaseActivity {

	public EditText filterText = null;
	public ImageButton btn_clear;
	public Button btn_next;
	public ListView lv_user_list;
	public boolean new_chat;
	public boolean friends_invite = false;
	public FriendsCursorAdapter check_members_adapter;
	public long uid;
	public final ScrollPauser pauser = new ScrollPauser();
	public Cursor cursor = null;
	/**
	 * Each selected friend id is stored as both key and value; nextClickListener sends the values.
	 */
	public final HashMap checked = new HashMap();
	/**
	 * The last constraint sent to the filter; it starts as "" to match the unfiltered first query.
	 */
	public CharSequence current_filter = "";

	private void displayData() {
		try {
			// The first query uses an empty filter, and later ones come from runQuery. Any failure
			// is reported and toasted, leaving the list without an adapter.
			cursor = KApplication.db.fetchFriends(uid, "", false);
			startManagingCursor(cursor);
			
			check_members_adapter = new FriendsCursorAdapter(this, cursor, checked);
			check_members_adapter.setFilterQueryProvider(new FilterQueryProvider() {
				
				@Override
				public Cursor runQuery(CharSequence constraint) {
					// The old cursor stops being managed before the field is replaced, so only the
					// current cursor stays managed.
					stopManagingCursor(cursor);
					cursor = KApplication.db.fetchFriends(uid, constraint.toString(), false);
					startManagingCursor(cursor);
					
					return cursor;
				}
			});

			lv_user_list.setAdapter(check_members_adapter);
		} catch(Exception ex) {
			Helper.reportError(ex);
			displayToast(ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	public final void checkTextForNextButton() {
		if (friends_invite) {
			return;
		}
		
		// Exactly one selection gets the go-to-dialog label, while zero or two or more keep the
		// create-chat label; invite mode keeps its select label.
		if (checked.size() == 1) {
			btn_next.setText(getText(R.string.label_go_dialog));
		} else {
			btn_next.setText(getText(R.string.label_create_chat));
		}
	}
	
	public final void checkUser(String id) {
		// Tapping a selected row clears it in any mode.
		if (checked.containsKey(id)) {
			checked.remove(id);
		}
		else
		{
			// new_chat is checked first, so if both extras are true the invite limit does not
			// apply. Example: in invite mode with 15 chosen, a sixteenth tap changes nothing, but
			// unticking one frees a slot.
			if (new_chat) {
				checked.put(id, id);
			} else if (friends_invite) {
				// invites are limited to 15 selected friends
				if (checked.size() < 15) {
					checked.put(id, id);
				}
			}
		}
		
		if (null != check_members_adapter) {
			check_members_adapter.notifyDataSetChanged();
		}
		
		checkTextForNextButton();
	}
	
	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			// The row's tag is read as the friend's id string; outside both selection modes the
			// tap opens that profile.
			String user_id = (String)view.getTag();
			if (new_chat || friends_invite) {
				checkUser(user_id);
			} else {
				Helper.ShowProfile(user_id, CheckMembersActivity.this);
			}
		}
	};
	
	public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView v, int s) {
            pauser.scrollStateChanged(s);
		}
		
		@Override
		public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};
	
	public final View.OnClickListener nextClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Collection selected_ids = checked.values();
			ArrayList uids = new ArrayList(selected_ids);
			// Invite mode returns the selected ids as RESULT_OK, even when none are chosen.
			if (friends_invite) {
				Intent intent = new Intent();
				intent.putExtra("com.zaltatro.app.user_ids", uids);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				if (uids.isEmpty()) {
					Toast.makeText(CheckMembersActivity.this, CheckMembersActivity.this.getString(R.string.toast_please_select_chat_members), Toast.LENGTH_SHORT).show();
					return;
				} else {
					// The picker finishes before the next screen starts, so it is not left on the
					// back stack.
					CheckMembersActivity.this.finish();
				}
				
				if (1 == uids.size()) {
					// Ids are strings in the map, so the single one is parsed to a long for
					// showMessages.
					long id = Long.parseLong((String)uids.get(0));
					Helper.showMessages(id, CheckMembersActivity.this);
				} else {
					Intent intent = new Intent(CheckMembersActivity.this, CreateChatActivity.class);
					intent.putExtra("com.zaltatro.app.chat_members", uids);
					CheckMembersActivity.this.startActivity(intent);
				}
			}
		}
	};

	public final TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Skip when the text equals the last requested constraint, e.g. the initial "".
			if (s == null || s.toString().equals(current_filter)) {
				return;
			}

			// Recording the text before filtering means each distinct text is filtered once.
			current_filter = s.toString();
			((CursorAdapter)lv_user_list.getAdapter()).getFilter().filter(s);

			// Needed because onCreate attaches this watcher before btn_clear is looked up.
			if(btn_clear != null)
				btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The signed-in user's id, used by every fetchFriends call in this screen.
		uid = Long.parseLong(KApplication.session.getMid());
		setContentView(R.layout.check_friends_list);
		friends_invite = getIntent().getBooleanExtra("com.zaltatro.app.friends_invite", false);
		if (friends_invite) {
			setHeaderTitle(R.string.label_invite_friends);
		} else {
			setHeaderTitle(R.string.title_members_select);
		}
		new_chat = getIntent().getBooleanExtra("com.zaltatro.app.new_chat", false);
		lv_user_list = (ListView) findViewById(R.id.lv_user_list);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		lv_user_list.setOnScrollListener(scrollListener);
		btn_next = (Button)findViewById(R.id.btn_save);
		if (friends_invite) {
			btn_next.setText(R.string.label_select);
		} else {
			btn_next.setText(R.string.label_create_chat);
		}
		btn_next.setOnClickListener(nextClickListener);
		// The next button appears only in the two selection modes; browsing needs no confirm step.
		btn_next.setVisibility(new_chat || friends_invite ? View.VISIBLE : View.GONE);
		filterText = (EditText)findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);
		findViewById(R.id.friend_search).setVisibility(View.VISIBLE);
		
		btn_clear = (ImageButton) findViewById(R.id.clear);

		btn_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher, which filters with "" again and hides this
				// button.
				filterText.setText("");
			}
		});
		
		displayData();
	}

	@Override
	public void onDestroy() {
		// The adapter and watcher are detached before super.onDestroy, so the list and search box
		// no longer point back to this screen's listeners.
		if (null != lv_user_list) {
			lv_user_list.setAdapter(null);
		}
		
		if (null != filterText) {
			filterText.removeTextChangedListener(filterTextWatcher);
		}
		
		super.onDestroy();
	}
}
