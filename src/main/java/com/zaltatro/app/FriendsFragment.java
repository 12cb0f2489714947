/*
 * Shows a user's friends from a local database cursor and lets the user filter them by typed text,
 * gender, city, birth year or friend list. Depending on its arguments, a tap opens a profile,
 * returns the chosen user id to the calling activity, or starts a new message. onCreate reads the
 * arguments, loads the cached friends on a background thread (fetchData, then displayData and
 * rememberFetchedFriends), and asks the session for a fresh list. The refresh callback writes that
 * list to the database, requeries the shared cursor and shows which friends were added or removed
 * since the cached snapshot. The cursor field is shared by the adapter, the filter providers and
 * the refresh paths; the paths that replace it stop managing the outgoing cursor before they start
 * managing the new one.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaltatro.app.api.City;
import com.zaltatro.app.api.FriendsList;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.FriendsListsHelper;
import com.zaltatro.utils.ScrollPauser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The select_user and new_message flags together choose what a tap on a row does: return the user,
 * compose to the user, or open the profile.
 */
public class FriendsFragment extends BaseFragment{
	public EditText filterText;
	public FriendsCursorAdapter notes;
    /**
     * Id of the user whose friends are listed, parsed in onCreate from the argument or the
     * session's own id; it stays null if parsing fails.
     */
    public Long user_id = null;
    public FrameLayout ll_friend_search;
    /**
     * This and the other shared-content fields below are read from the arguments and passed
     * unchanged to NewMessageActivity by showCompose.
     */
    public long[] forward_messages;
    public String photo_attachment;
    public Uri shared_photo;
    public ImageButton btn_clear;
    /**
     * Ids read from the first cached cursor; showNewFriends compares the refreshed list against
     * them.
     */
    public ArrayList<Long> friends_fetched;
    public ArrayList uris_shared;
    public String shared_text;

    public ListView lv_user_list;
    public final ScrollPauser pauser = new ScrollPauser();
    public boolean select_user = false;
	public boolean new_message = false;
	/**
	 * enable_me_item asks for an own-user header row; me_item_enabled becomes true only after
	 * addMeItem has actually added it, and the text watcher relies on that to unwrap the list's
	 * adapter.
	 */
	public boolean enable_me_item = false;
	public boolean me_item_enabled = false;
	public boolean online_first = false;
    public boolean isMe = false;
    
	/**
	 * Stays null until the friend lists have been fetched; callback_friendsLists replaces a null
	 * result with an empty list, so one fetch is enough.
	 */
	public ArrayList friendsList = null;
	
	/**
	 * Null means the whole friend list; otherwise the id of the list currently shown.
	 */
	public Integer list_id = null;

	/**
	 * Birth-year text chosen in the filter dialog; null until the dialog is confirmed once.
	 */
	public String year;

	public final Callback callback = new Callback(getActivity()) {
    	
    	public void error(Throwable error) {
    		super.error(error);
    		showProgressBar(false);
    	}
    	
        // Runs when the session returns the friend list: it stores the list, hides the progress
        // bar, requeries, broadcasts "friend_list_updated", rebuilds the lists map for the own
        // list only, then reports differences from the cached snapshot.
        public void ready(Object data) { 
        	ArrayList<User> users = (ArrayList<User>) data;	
			long start_time = System.nanoTime();
			// The database is written before the requery so that the cursor picks up the new rows.
			KApplication.db.createFriends(users, user_id);
			Helper.reportDbWriteDuration(start_time, "ff_createFriends", 0.16f);
        	showProgressBar(false);
        	// The user count is passed only so that a failed requery can be reported with it.
        	requeryInUiThread(users.size());
        	Intent intent = new Intent("friend_list_updated");
        	LocalBroadcastManager.getInstance(KApplication.current).sendBroadcast(intent);
			if (isMe)
				FriendsListsHelper.fillListsMap(users);
        	showNewFriends(users);
        }
    };

	public Cursor cursor = null;
	public CharSequence current_filter = "";
	/**
	 * Passed to the adapter only in the compose mode, where the row checkboxes are clickable.
	 */
	public final HashMap checked = new HashMap();
	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView parent, View view, int position, long id) {
            try{
            	// The own-user header is row 0 only when the header is enabled; selecting it
            	// returns the session's own id.
            	if (enable_me_item && position == 0)
            	{
            		long own_user_id = Long.parseLong(KApplication.session.getMid());
            		selectUserAndFinish(own_user_id);
            		return;
            	}
                
                // the header item shifts cursor positions by one
                if (enable_me_item)
                    position--;
                if (cursor == null)
                	return;
                // After the shift, position indexes the cursor directly; for example, with the
                // header on, list row 3 reads cursor row 2.
                cursor.moveToPosition(position);
                long user_id = cursor.getLong(cursor.getColumnIndex("_id"));
				// Select without compose returns the id to the caller, select with compose opens a
				// message, and any other mode opens the profile.
				if (select_user && !new_message)
                {	
                    selectUserAndFinish(user_id);
                }
                else if (select_user && new_message)
                	showCompose(user_id, null);
				else
					Helper.ShowProfile(user_id, getActivity());
            } catch(Throwable ex) {
            	// Failures are printed and reported rather than rethrown, so a bad row cannot
            	// crash the click handler.
            	ex.printStackTrace();
                Helper.reportError(ex);
            }
		}
	};


	public final TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text equal to the filter last requested is ignored, so it is not queried again. The
            // adapter is null until displayData has run.
            if (s == null || s.toString().equals(current_filter) || lv_user_list.getAdapter() == null)
                return;

            Filter filter;

            // With a header view the ListView wraps the adapter in a HeaderViewListAdapter, so the
            // CursorAdapter has to be unwrapped to reach its filter.
            if (me_item_enabled)
            	filter = ((CursorAdapter)((HeaderViewListAdapter)lv_user_list.getAdapter()).getWrappedAdapter()).getFilter();
            else
            	filter = ((CursorAdapter)lv_user_list.getAdapter()).getFilter();
            // Recorded when requested, so text typed and deleted before its query ran filters again.
            current_filter = s.toString();
            // The filter runs the query provider set in displayData or diplayFriendsList, which
            // replaces the cursor.
            filter.filter(s);
            
            // The watcher is registered in onCreateView before btn_clear is assigned, so the
            // button can still be null here.
            if (btn_clear != null)
            	btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            
        }
    };

	public final View.OnClickListener itemMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // The clicked view's tag is read as the profile id string; codes 1 and 4 parse it as a
            // long.
            final String profile_id = (String)v.getTag();

			// Each entry carries a code, and the dialog looks the entry up by position, so the
			// switch acts on the code even when the delete entry is absent.
			final ArrayList menuItems = new ArrayList();
			menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
			menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
			menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, 3));
			if (isMe)
				menuItems.add(new MenuItemDetails(R.string.label_delete_friend, 4));
			
	        //creates options menu
	        AlertDialog optionsMenu = new AlertDialog.Builder(Helper.getBaseActivity(getActivity()))
	        .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MenuItemDetails menuItem = (MenuItemDetails) menuItems.get(which);

					// Delete, code 4, is only added for the own list and goes through a
					// confirmation dialog before anything is removed.
					switch (menuItem.code) {
					case 1:
						Helper.showMessages(Long.parseLong(profile_id), getActivity());
						break;
						
					case 2:
						ProfileFragment.showNewMessage(profile_id, getActivity());
						break;
						
					case 3:
						Helper.copyProfileLink(profile_id, getActivity());
						break;
					case 4:
						showDeleteDialog(Long.parseLong(profile_id));
						break;
					}
				}
			}).create();
			optionsMenu.setCanceledOnTouchOutside(true);
			optionsMenu.show();
        }
	};

	public int sex_filter = 0;
	public long selected_city = 0;

	/**
	 * Both fetchData, once the cursor is loaded, and onCreateView, once the list exists, call
	 * this; whichever of them runs second finds both non-null and builds the adapter.
	 */
	private void displayData() {
		if (cursor == null || lv_user_list == null) {
			return;
		}
		try {
            if (select_user && new_message)
            {
                // The compose mode gets the shared checked map with clickable checkboxes; the
                // other modes get the per-row menu listener instead.
                notes = new FriendsCursorAdapter(getActivity(), cursor, checked);
                notes.clickable_checkboxes = true;
            }
            else
                notes = new FriendsCursorAdapter(getActivity(), cursor, itemMenuClickListener);
	        notes.setFilterQueryProvider(new FilterQueryProvider() {
	
				@Override
	            public Cursor runQuery(CharSequence constraint) {
	
	        		// The outgoing cursor stops being managed because the adapter closes it when
	        		// it swaps in the filtered one.
	        		stopManagingCursor(cursor);
	            	// Text filtering keeps the gender, city and year filters currently chosen.
	            	cursor = KApplication.db.fetchFriends(user_id, constraint.toString(), online_first, sex_filter, selected_city, year);
	        		startManagingCursor(cursor);
	        		return cursor;
	            }
	        });
	        lv_user_list.setAdapter(notes);
		} catch(Exception error) {
			Helper.reportError(error);
            displayToast(error.getMessage());
			error.printStackTrace();
		}
	}
	
	/**
	 * The key is per account, so each signed-in id keeps its own refresh time; for example, id
	 * "123" gives "last_friends_1_123".
	 */
	public static String getPrefName() {
		String name = "last_friends_1_" + KApplication.session.getMid();
		return name;
	}

	public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Scroll state is forwarded to the shared pauser; scroll positions are not used.
			pauser.scrollStateChanged(scrollState);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Loads the cached friend list without the filter arguments on a background thread, then hands
	 * it to the UI thread.
	 */
	private void fetchData() {
		new Thread(() -> {
			long start_time = System.nanoTime();
			final Cursor cursor = KApplication.db.fetchFriends(user_id, "", online_first);
			Helper.reportDbReadDuration(start_time, "ff_fetchFriends", cursor);
			// Calling getCount makes the query run on this thread instead of on first use in the
			// UI thread.
			cursor.getCount();
			startManagingCursor(cursor);
			// The field is set before the detached check, so a cursor loaded while no activity is
			// attached can still be shown by the displayData call in onCreateView.
			this.cursor = cursor;
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(() -> displayData());
			// Both runnables go to the UI thread in this order, so the adapter is set before the
			// snapshot walks the cursor.
			getActivity().runOnUiThread(() -> rememberFetchedFriends(cursor));
		}).start();
	}
	
	/**
	 * Copies column 0 of every row into a new friends_fetched; a closed cursor leaves the previous
	 * snapshot as it is.
	 */
	public final void rememberFetchedFriends(Cursor cursor) {
		try{
			if (!cursor.isClosed())
			{
				friends_fetched = new ArrayList<>();
				
				// Rewinding to -1 makes the loop start at the first row even if earlier reads
				// moved the cursor.
				cursor.moveToPosition(-1);
			    while (cursor.moveToNext())
			    {
			    	friends_fetched.add(cursor.getLong(0));
				}
			}
		}catch(Throwable ex) {
			ex.printStackTrace();
            Helper.reportError(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a session nothing is read or loaded, and all fields keep their defaults.
		if (KApplication.session != null)
		{
			String user_id = getArguments().getString("com.zaltatro.app.user_id");
			online_first = getArguments().getBoolean("online_first", false);
	        select_user = getArguments().getBoolean("com.zaltatro.app.select_user", false);
	        new_message = getArguments().getBoolean("com.zaltatro.app.new_message", false);
	        forward_messages = getArguments().getLongArray("com.zaltatro.app.forward_messages");
	        photo_attachment = getArguments().getString("com.zaltatro.app.photo_attachment");
			enable_me_item = getArguments().getBoolean("com.zaltatro.app.enable_me", false);
	        shared_photo = getArguments().getParcelable("shared_photo");
	        uris_shared = (ArrayList) getArguments().getSerializable("shared_photos");
	        shared_text = getArguments().getString("shared_text");
	        // A missing user id argument means the own friend list.
	        if (user_id == null)
	            user_id = KApplication.session.getMid();
			try{
		        this.user_id = Long.parseLong(user_id);
	        }catch(Throwable ex) {
	            Helper.reportError(ex, "uid=" + user_id);
	        	ex.printStackTrace();
	        }
	        // The cached list is started first, so the rows on screen can be compared with the
	        // refreshed list when it arrives.
	        fetchData();
			// The own list refreshes at most once per five minutes and enables own-list features;
			// another user's list is refreshed every time.
			if (KApplication.session.getMid().equals(user_id))
            {
                isMe = true;
                refreshInThreadSometimes();
            }
            else
                refreshInThread();
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View out_view = inflater.inflate(R.layout.friends_list, container, false);
		
		
		ll_friend_search = (FrameLayout)out_view.findViewById(R.id.friend_search);

		lv_user_list = (ListView)out_view.findViewById(R.id.lv_user_list);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		// A long press opens the wall of the user whose id is in the row's tag.
		lv_user_list.setOnItemLongClickListener((parent, view1, position, id) -> {
            startActivity(new Intent(getActivity(), WallActivity2.class)
                    .putExtra("com.zaltatro.app.user_id", (String) view1.getTag()));
            Helper.reportItemClick(getActivity().getClass().getSimpleName(), "friend_longclick");
            return true;
        });
		lv_user_list.setOnScrollListener(scrollListener);
		
		filterText = (EditText)out_view.findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);
		
		// The header is added before displayData sets the adapter, so the ListView wraps the
		// adapter, which the text watcher then unwraps.
		if (enable_me_item)
			addMeItem(inflater);
		
		displayData();
		
		btn_clear = (ImageButton) out_view.findViewById(R.id.clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterText.setText("");
			}
		});
		
		return out_view;
	}

	/**
	 * Builds the header row from the own user's record in the local database; any failure is
	 * reported and leaves me_item_enabled false.
	 */
	public final void addMeItem(LayoutInflater inflater) {
		try{
			String own_mid = KApplication.session.getMid();
			User user = KApplication.db.fetchUser(Long.parseLong(own_mid));

			ViewGroup item = (ViewGroup)inflater.inflate(R.layout.user_item, lv_user_list, false);
			TextView tv_user_name = (TextView)item.findViewById(R.id.tv_user_name);
			tv_user_name.setText(R.string.label_i);
			// The tag holds the own id, the same value a long press reads from other rows.
			item.setTag(own_mid);
			
			ImageView img_user_photo = item.findViewById(R.id.img_user_photo);
			KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, img_user_photo, true,
					90, Helper.getAvaStubId(), true);

			View v = item.findViewById(R.id.bullet);
			// The bullet is shown only when the stored user is online.
			v.setVisibility(!user.online ? View.GONE : View.VISIBLE);

			lv_user_list.addHeaderView(item, null, true);
			me_item_enabled = true;
			
			// With round avatars the photo is set to 50 by 50 dip with margins of 16, 5, 15 and 5
			// dip.
			if (ImageLoader.roundAvatarsEnabled()) {
				LinearLayout.LayoutParams ls = (LinearLayout.LayoutParams) img_user_photo.getLayoutParams();
				ls.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
				ls.height = Helper.getDIP(50);
				ls.width = Helper.getDIP(50);
				img_user_photo.requestLayout();
			}
		}catch (Exception ex) { Helper.reportError(ex); }
	}

	@Override
	public void onStart() {
		super.onStart();
       
        // Registered in onStart and unregistered in onStop, so new-message broadcasts requery only
        // while the fragment is started.
        LocalBroadcastManager.getInstance(KApplication.current).registerReceiver(mIntentReceiver, new IntentFilter("com.zaltatro.app.intent.action.new_messages"));
	}
	 public final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            Log.i("Kate.FriendsListActivit", "Broadcast received");
	            requeryInUiThread(null);
	        }
	    };

	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(KApplication.current).unregisterReceiver(mIntentReceiver);
	}
	
	@Override
	public void onDestroy() {
		// The adapter is detached and the watcher removed so that neither keeps calling into this
		// fragment after it is destroyed.
		if (lv_user_list != null)
			lv_user_list.setAdapter(null);
		if (filterText != null)
			filterText.removeTextChangedListener(filterTextWatcher);
		notes = null;
		super.onDestroy();
	}
	
	public final void showHideFilter() {
		if (ll_friend_search != null)
			ll_friend_search.setVisibility(ll_friend_search.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Handles the result of the friend-lists fetch and reopens the lists dialog on the UI thread.
	 */
	public final Callback callback_friendsLists = new Callback(getActivity()) {  
        
		@Override
		public void error(Throwable error) {
			showProgressBar(false);
			super.error(error);
		}
		
		public void ready(Object data) { 
			friendsList = (ArrayList) data;
			showProgressBar(false);
			// An empty list stops showFriendsListsDialog from fetching again on its next call.
			if (friendsList == null)
				friendsList = new ArrayList();
			
			if (!getActivity().isFinishing())
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showFriendsListsDialog();						
					}
				});
		}
    };

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 505 and 506 are added in fillMenuItems; 502 toggles the search box.
		switch (item.getItemId()) {
		case 502:
			showHideFilter();
			return true;
		case 505:
			showFriendsListsDialog();
			return true;
		case 506:
			showFilterDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The first call only starts the fetch; the callback calls this method again once friendsList
	 * is set.
	 */
	public final void showFriendsListsDialog() {
		if (friendsList == null)
		{
			getFriendsList();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.label_friends_lists);
		
		// item 0 is "all friends", items 1-5 are the default lists, user lists start at 6
		String[] default_friend_lists = getResources().getStringArray(R.array.friends_lists_values);
		// Slot 0 is "all friends", slots from 1 take the resource entries, and user lists start at
		// 6, so the array is sized for every list and trimmed later.
		CharSequence[] listNames = new CharSequence[friendsList.size() + 6];
		listNames[0] = getActivity().getString(R.string.label_all_friends);
		
		for (int i = 0; i < default_friend_lists.length; i++) {
			listNames[i + 1] = default_friend_lists[i];
		}
		
		int count = 6;
		if (friendsList != null)
			for (int i = 0; i < friendsList.size(); i++) {
				// Lids 25 to 29 are the fixed entries that changeLists maps to positions 1 to 5,
				// so they are left out of the user part.
				if (((FriendsList)friendsList.get(i)).lid >= 25 && ((FriendsList)friendsList.get(i)).lid <= 29)
					continue;
				// User lists fill the slots from 6 in order; changeLists maps a position back with
				// userListAt, which skips the same lids.
				listNames[count] = ((FriendsList)friendsList.get(i)).name;
				count++;
			}
		
		// Copies only the filled slots; for example, three lists of which one has lid 27 give
		// count 8 and a dialog of 8 items.
		CharSequence[] listNames3 = new CharSequence[count];
		for (int i = 0; i < count; i++) {
			listNames3[i] = listNames[i];
		}
		
	    builder.setItems(listNames3, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				changeLists(which);
			}		
	    });
		
	    AlertDialog alert = builder.create();
	    alert.show();
		
	}

	/**
	 * Maps a dialog position to a list id. 0 gives null (all friends), 1 to 5 give the fixed ids
	 * 28, 29, 27, 25 and 26, and higher positions index the user lists of friendsList, skipping
	 * lids 25 to 29; for example, position 7 gives the second such list.
	 */
	public final void changeLists(int which) {
		Integer new_list_id;
		if (which > 0) {
			switch (which) {
				case 1:
					new_list_id = 28;
					break;
				case 2:
					new_list_id = 29;
					break;
				case 3:
					new_list_id = 27;
					break;
				case 4:
					new_list_id = 25;
					break;
				case 5:
					new_list_id = 26;
					break;
				default:
					// Dialog positions from 6 on are user lists, so 6 is subtracted; a position
					// past the end gives null, the whole list.
					FriendsList user_list = friendsList != null ? userListAt(which - 6) : null;
					if (user_list != null)
						new_list_id = user_list.lid;
					else
						new_list_id = null;
			}
		}
		else
			new_list_id = null;
		
		if (new_list_id != list_id)
		{
			list_id = new_list_id;
			// A concrete list is fetched from the session; null goes back to the whole list from
			// the local database.
			if (list_id != null)
				getByListIdInThread();
			else
				diplayFriendsList(null, true);
		}		
	}


	/**
	 * Counts pos down over the lists that are not fixed and returns the one where it reaches zero,
	 * or null when pos runs past the end.
	 */
	private FriendsList userListAt(int pos) {
		for (Object o : friendsList) {
			FriendsList l = (FriendsList) o;
			if (l.lid >= 25 && l.lid <= 29)
				continue;
			if (pos-- == 0)
				return l;
		}
		return null;
	}

	public final Callback by_ListId_callback = new Callback(getActivity()) {
		
		@Override
		public void error(Throwable error) {
			super.error(error);
			showProgressBar(false);
		}
		
		@Override
		public void ready(Object data) {
			showProgressBar(false);
			ArrayList users = (ArrayList<User>) data;
			diplayListInUiThread(users);
		}
	};

	public final void diplayListInUiThread(final ArrayList users) {
		if (getActivity() == null || getActivity().isFinishing())
			return;
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				diplayFriendsList(users, false);
			}
		});
	}

	/**
	 * Closes the current cursor, then builds the whole list from the database when all is true, or
	 * a UserCursor over the given users otherwise.
	 */
	public final void diplayFriendsList(ArrayList friends, boolean all) {
		
		if (cursor != null) {
			stopManagingCursor(cursor);
			cursor.close();
		}
		
		if (all)
			cursor = KApplication.db.fetchFriends(user_id, "", online_first, sex_filter, selected_city, null);
		else
			cursor = new UserCursor(friends);
		startManagingCursor(cursor);
		
		// Before the adapter exists, the new cursor is only stored in the field.
		if (notes == null)
			return;
		notes.changeCursor(cursor);
        notes.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
            public Cursor runQuery(CharSequence constraint) {

        		// This provider replaces the one set by displayData, so filtering keeps to the
        		// shown list.
        		stopManagingCursor(cursor);
        		
            	if (all)
            		cursor = KApplication.db.fetchFriends(user_id, constraint.toString(), online_first, sex_filter, selected_city, null);
            	else
            	{
            		// List mode filters in memory by a case-insensitive substring of first name,
            		// last name or nickname; for example, "an" matches "Anna" and "Ivanova".
            		String lower_constraint = constraint.toString().toLowerCase();
            		ArrayList users = new ArrayList();
            		for (Object o : friends) {
            			User user = (User) o;
                		if (user.first_name.toLowerCase().contains(lower_constraint) ||
                				user.last_name.toLowerCase().contains(lower_constraint) ||
                				(user.nickname != null && user.nickname.toLowerCase().contains(lower_constraint)))
                		{
                			users.add(user);
                		}
            		}
            		cursor = new UserCursor(users);
            	}
        		startManagingCursor(cursor);
        		return cursor;
        		        		
            }
        });
	}

	/**
	 * Shows the progress bar and asks the session for the friend lists on a new thread;
	 * callback_friendsLists receives the result.
	 */
	private void getFriendsList() {
		showProgressBar(true);
		new Thread() {
        	public void run() {
        		KApplication.session.friendsLists(null, 
        								false,
        								callback_friendsLists, getActivity());
        	}
		}.start();	
	}
	
	@Override
	public void onRefreshButton() {
		// The refresh button always fetches, without the five-minute limit of
		// refreshInThreadSometimes.
		refreshInThread();
	}

	public void getByListIdInThread() {
		new Thread() {
        	public void run() {
        		showProgressBar(true);
        		// Reads list_id when the thread runs, so it uses the value changeLists has just
        		// set.
        		KApplication.session.getFriendsByLid(	user_id, 
        								"first_name,last_name" + ",photo_100,online", 
        								list_id,
        								by_ListId_callback, getActivity());
        	}
		}.start();
		
	}
	
	/**
	 * Asks the session to delete the friend on a new thread; the callback removes the friend
	 * locally only when the result is 1.
	 */
	public final void deleteFriend(final long friend_id) {
		final Callback delete_friend_callback = new Callback(getActivity()) {
			
			@Override
			public void error(Throwable error) {
				showProgressBar(false);
				super.error(error);
			}
			
			@Override
			public void ready(Object data) {
				showProgressBar(false);
				long res = ((Long) data).longValue();
				if (res == 1) {
					long own_mid = Long.parseLong(KApplication.session.getMid());
					KApplication.db.deleteFriend(own_mid, friend_id);
					displayToast(R.string.done);
					// The local row is deleted first, so the requery leaves the friend out of the
					// list.
					requeryInUiThread(null);
				}
			}
		};
		showProgressBar(true);
		new Thread() {
        	public void run() {
        		KApplication.session.deleteFriend(friend_id, 
        								delete_friend_callback, getActivity());
        	}
		}.start();
	}
	
	public final void showDeleteDialog(final long friend_id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.label_confirm_delete)
	       .setTitle(R.string.label_delete_friend)
	       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   deleteFriend(friend_id);
	           }
	       })
	       .setNegativeButton(R.string.no, null);
	    AlertDialog dialog = builder.create();
	    dialog.show();		
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Request code 1 is the compose screen started by showCompose; any result from it finishes
		// the host activity.
		if (requestCode == 1) {
			getActivity().finish();
		}
		
	}

	/**
	 * Returns the chosen id under "com.zaltatro.app.member_id" with RESULT_OK and closes the host.
	 */
	public final void selectUserAndFinish(long user_id) {
		Intent data = new Intent();
		data.putExtra("com.zaltatro.app.member_id", user_id);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
	
	@Override
	public void fillMenuItems(Menu fillMenu) {
		// The lists entry is only offered for the own list; both entries use the same order value.
		if (isMe)
			fillMenu.add(0, 505, 505, R.string.label_friends_lists);
		fillMenu.add(0, 506, 505, R.string.menu_filter);
	}
	
	public final void showCompose(long user_id, Set user_ids) {
		MessagesFragment.reportShare("friends");

		// A set of one id is turned into a single user id; for example, {42} sends user_id "42",
		// while two or more ids go as the serializable set.
		if (user_ids != null)
		{
			if (user_ids.size() == 1) {
				user_id = (Long) user_ids.iterator().next();
				user_ids = null;
			}
		}
		Intent intent = new Intent(getActivity(), NewMessageActivity.class);
		if (user_ids != null)
		    intent.putExtra("com.zaltatro.app.user_ids", (Serializable) user_ids);
		else
		    intent.putExtra("com.zaltatro.app.user_id", String.valueOf(user_id));
		if (forward_messages != null)
		    intent.putExtra("com.zaltatro.app.forward_messages", forward_messages);
		intent.putExtra("com.zaltatro.app.photo_attachment", photo_attachment);
		intent.putExtra("shared_photo", shared_photo);
		intent.putExtra("shared_photos", uris_shared);
		intent.putExtra("shared_text", shared_text);
		startActivityForResult (intent, 1);
	}

	/**
	 * Builds the gender, city and birth-year dialog; city names known locally are read here, and a
	 * background thread loads the missing ones before it fills the city spinner.
	 */
	private void showFilterDialog() {
		final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.friends_filter, null);
		final Spinner spSex = layout.findViewById(R.id.gender);
		final Spinner spCity = layout.findViewById(R.id.city);
		final ArrayList<Long> city_ids = new ArrayList<>();
		final ArrayList<CharSequence> city_fetched = new ArrayList<>();
		final ArrayList<Long> city_need = new ArrayList<>();

		fetchCities(city_ids, city_fetched, city_need);

		new Thread(() -> {
			// cities missing from the local db are loaded first, then the list is rebuilt
			if (!city_need.isEmpty()) {
				// Missing cities are stored in the database, and the lists are rebuilt from it, so
				// the spinner's ids and labels stay aligned.
				KApplication.session.getCities(city_need, new Callback(getActivity()) {
                    @Override
                    public void ready(Object data) {
                        ArrayList<Object> cities = (ArrayList) data;
                        for (Object city: cities) {
                            KApplication.db.createCity(((City)city).cid, ((City)city).name);
                        }
                        fetchCities(city_ids, city_fetched, city_need);
                    }
                }, getActivity());
			}

			// The spinner adapter is posted even when no cities were missing.
			if (getActivity() == null || getActivity().isFinishing())
				return;
			getActivity().runOnUiThread(() -> {
				ArrayAdapter<String> adapterCities = new ArrayAdapter<>(getActivity(),
								android.R.layout.simple_spinner_item,
								city_fetched.toArray(new String[0]));
				adapterCities.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spCity.setAdapter(adapterCities);
			});
		}).start();

		final Spinner sp_birth_year = layout.findViewById(R.id.sp_birth_year);
		// Entry 0 is empty and entries 1 to 99 count down from 2010 to 1912.
		final String[] birth_year_values = new String[100];
		birth_year_values[0] = "";
		for (int i = 0; i < 99; i++) {
			birth_year_values[i + 1] = String.valueOf(2010 - i);
		}

		ArrayAdapter<String> adapterYears = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, birth_year_values);
		adapterYears.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_birth_year.setAdapter(adapterYears);

        new AlertDialog.Builder(getActivity())
				.setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sex_filter = spSex.getSelectedItemPosition();
						int cityPos = spCity.getSelectedItemPosition();
						// Position -1, when nothing is selected, gives city 0; any other position
						// indexes city_ids, which lines up with the spinner labels.
						selected_city = cityPos == -1 ? 0 : city_ids.get(cityPos);
						// The year filter is the text of the chosen entry, so the first entry
						// gives the empty string.
						year = birth_year_values[sp_birth_year.getSelectedItemPosition()];
						refetch();
					}
                })
                .setNegativeButton(R.string.label_cancel, null)
                .create().show();
	}

	/**
	 * Rebuilds ids and labels in step, starting with id 0 and its label; named cities become "name
	 * (count)", for example "Kyiv (14)" for a count of 14, and ids without a name are added to
	 * city_need.
	 */
	public final void fetchCities(ArrayList<Long> city_ids, ArrayList<CharSequence> city_fetched, ArrayList<Long> city_need) {
        city_ids.clear();
        city_fetched.clear();
        city_ids.add(0L);
        city_fetched.add(getText(R.string.str_sex0));
		long time = System.nanoTime();
		Cursor cursor = KApplication.db.fetchFriendCities(user_id);
		while (cursor.moveToNext()) {
			long cid = cursor.getLong(0);
			int friends_count = cursor.getInt(1);
			String city_name = cursor.getString(2);
			if (city_name != null) {
                city_ids.add(cid);
                city_fetched.add(city_name + " (" + friends_count + ")");
            }
			else {
				city_need.add(cid);
			}
		}
		cursor.close();
		Helper.reportDbReadDuration(time, "ff_fetchCities", null);
	}

	public final void refetch() {
		stopManagingCursor(cursor);
		// The refetch keeps the text last typed in the search box together with the new dialog
		// filters.
		cursor = KApplication.db.fetchFriends(user_id, current_filter.toString(), online_first, sex_filter, selected_city, year);
		startManagingCursor(cursor);
		notes.changeCursor(cursor);
	}

    /**
     * Refreshes only when more than 300000 ms, five minutes, have passed since the stored time;
     * with no stored time it reads 0 and always refreshes.
     */
    public void refreshInThreadSometimes() {
		long last_refresh = getLastRefreshDate();
		long now = System.currentTimeMillis();
		if ((now - last_refresh) > 5 * 60 * 1000)
		{
			refreshInThread();
			// The time is saved when the refresh starts, not when it finishes.
			setLastRefreshedDate(now);
		}
	}
	
	public void refreshInThread() {
		new Thread() {
	    	public void run() {
	    		// "lists" is requested so that the callback can feed
	    		// FriendsListsHelper.fillListsMap for the own list.
	    		showProgressBar(true);
	    		// "lists" feeds FriendsListsHelper.fillListsMap in the callback.
	    		KApplication.session.getFriends(user_id, "first_name,last_name" +
	    								",photo_100,online,sex,city,bdate,lists", 
	    								callback, getActivity());
	    	}
		}.start();		
	}


	/**
	 * The cursor field is read again when the runnable runs, so it requeries whichever cursor is
	 * current then, and skips it if it is closed or the activity is finishing.
	 */
	public final void requeryInUiThread(final Integer count) {
		if (getActivity() == null)
			return;
		if (cursor != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (cursor.isClosed())
						return;
					if (getActivity() == null || getActivity().isFinishing())
						return;
					try {
						cursor.requery();
					} catch (Throwable e) {
						e.printStackTrace();
						// The count is only added to the error report.
						if (count != null)
							Helper.reportError(e, "count=" + String.valueOf(count));
						else
							Helper.reportError(e);
					}
				}
			});
		}
	}
	
	public final long getLastRefreshDate() {
		String pref_name = getPrefName();
		long res = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(pref_name, 0);
		return res;
		}

	/**
	 * Static and based on the application context, so it needs no attached activity.
	 */
	public static void setLastRefreshedDate(long now) {
		String name = getPrefName();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(name, now);
		editor.apply();
	}

	/**
	 * Overridden with an empty body; requeries here go through requeryInUiThread.
	 */
	@Override
	public void requeryManagedCursors() {
	}
	
	/**
	 * Compares the refreshed ids with the snapshot; for example, snapshot [1, 2, 3] and refreshed
	 * [2, 3, 4] give "+" for 4 and "-" for 1.
	 */
	public final void showNewFriends(ArrayList users) {
		try{
		// With no snapshot, as when nothing was cached, no differences are shown, so the first
		// load does not list every friend as new.
		if (friends_fetched == null || friends_fetched.isEmpty())
			return;
		ArrayList users_new = new ArrayList();
		for (Object o : users) {
			User u = (User) o;
			users_new.add(u.uid);
		}
		final ArrayList new_ids = new ArrayList(users_new);
		
		new_ids.removeAll(friends_fetched);
		
		ArrayList remove_ids = new ArrayList(friends_fetched);
		remove_ids.removeAll(users_new);
		
			final ArrayList names = new ArrayList();
			final ArrayList new_uids = new ArrayList();
			// Added and removed ids go into new_uids in the same order as their names, so a row's
			// position in the dialog finds its id.
			for (Object o : new_ids) {
				Long uid = (Long)o;
				User u = KApplication.db.fetchUser(uid);
				names.add("+ " + u.first_name + " " + u.last_name);
				new_uids.add(uid);
			}
			for (Object o : remove_ids) {
				Long uid = (Long)o;
				User u = KApplication.db.fetchUser(uid);
				names.add("- " + (u != null ? u.first_name + " " + u.last_name : ""));
				new_uids.add(uid);
			}
			if (names.isEmpty())
				return;
			final CharSequence[] names_c = (CharSequence[]) names.toArray(new CharSequence[0]);
			if (getActivity() != null)
			getActivity().runOnUiThread(() -> {
				// The snackbar lives in the fragment's view, so nothing is shown once that view is
				// gone.
				if (getView() == null)
					return;

				TextView tv_newFriends = getView().findViewById(R.id.snackbar);
				tv_newFriends.setVisibility(View.VISIBLE);
				tv_newFriends.setText("Новые друзья: " + TextUtils.join(", ", names));
				tv_newFriends.setOnClickListener(view1 -> {
                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                            .setItems(names_c, null)
                            .setNegativeButton(R.string.close, null)
                            .create();
                    // The list's own click listener replaces the null one given to setItems, so a
                    // tap opens the matching profile and leaves the dialog open.
                    alert.getListView().setOnItemClickListener((parent, view, position, id) -> {
                        Helper.ShowProfile((long) new_uids.get(position), getActivity());
                    });
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                });
				Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
				tv_newFriends.startAnimation(fadeInAnimation);
			});
		}catch (Throwable ex) {
			ex.printStackTrace();
            Helper.reportError(ex);
		}
	}
}
