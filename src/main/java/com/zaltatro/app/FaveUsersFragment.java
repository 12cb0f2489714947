/*
 * Lists the account's bookmarked users from a database cursor, with a text filter, paging by
 * offset and a long-press menu. onCreate starts a background cursor load (fetchData) and a
 * first-page network refresh; the refresh callback deletes and recreates the cached rows, then
 * requeries the cursor on the UI thread. onCreateView installs a FriendsCursorAdapter whose filter
 * provider swaps in a filtered cursor as the user types. A full page of 200 leaves state 0, so
 * scrolling to the end fetches more at the current offset, while a shorter page sets state 3 and
 * ends paging.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class FaveUsersFragment extends BaseFragment {

	public ListView lv_user_list;
	public long account_id;
	public Cursor cursor;
	public EditText filterText;
	public ImageButton btn_clear;
	/**
	 * Last constraint handed to the filter; the watcher compares against it to skip repeat
	 * filtering.
	 */
	public CharSequence current_filter = "";
	// -1 not started, 0 idle, 1 loading, 2 error, 3 nothing more to load
	public int state = -1;
	/**
	 * Also the threshold checkStateOnUiThread uses to decide whether more pages may exist.
	 */
	public final int page_size = 200;

	/**
	 * Refresh handler: the first page was requested at offset 0, so offset becomes the list size.
	 * 200 users give offset 200 and state 0; 57 give offset 57 and state 3.
	 */
	public final Callback callback = new Callback(getActivity()) {
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object result) {
			ArrayList list = (ArrayList) result;

			long t1 = System.nanoTime();
			KApplication.db.deleteFaveUsers(account_id);
			KApplication.db.createFaveUsers(list, account_id);
			Helper.reportDbWriteDuration(t1, "fuf_recreateFaveUsers");

			showProgressBar(false);
			requeryOnUiThread();
			offset = list.size();

			checkStateOnUiThread(list.size());
		}

		@Override
		public void error(Throwable t) {
			super.error(t);
			showProgressBar(false);
			state = 2;
		}

	};

	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows carry the user id as their tag; rows without one are ignored.
			String user_id = (String) view.getTag();
			if (user_id != null)
				ShowProfile(user_id);
		}
	};

	public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final String user_id = (String) view.getTag();
			// Returning true consumes the long press even when nothing is shown, so no click
			// follows.
			if (user_id == null)
				return true;

			// The dialog maps the tapped index back through this list, so codes, not positions,
			// pick the action.
			final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
			menuItems.add(new MenuItemDetails(R.string.label_replies, 1));
			menuItems.add(new MenuItemDetails(R.string.label_menu_new_message, 2));
			menuItems.add(new MenuItemDetails(R.string.label_remove_from_bookmarks, 3));

			Dialog dialog = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MenuItemDetails od = menuItems.get(which);
					switch (od.code) {
					case 1: {
						Helper.showMessages(Long.parseLong(user_id), getActivity());
						break;
					}
					case 2: {
						ProfileFragment.showNewMessage(user_id, getActivity());
						break;
					}
					case 3: {
						faveRemoveUser(Long.parseLong(user_id));
						break;
					}
					}
				}
			}).create();

			dialog.setCanceledOnTouchOutside(true);
			dialog.show();

			return true;
		}
	};

	public void ShowProfile(String user_id) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ProfileInfoActivity.class);
		intent.putExtra("com.zaltatro.app.user_id", user_id);
		this.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account_id = Long.parseLong(KApplication.session.getMid());

		// The cached rows appear while the refresh is still in flight.
		fetchData();
		refreshInThread();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fave_users_fragment, container, false);

		lv_user_list = (ListView) view.findViewById(R.id.lv_user_list);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		lv_user_list.setOnItemLongClickListener(onItemLongClickListener);
		lv_user_list.setOnScrollListener(scrollListener);

		filterText = (EditText) view.findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);

		btn_clear = (ImageButton) view.findViewById(R.id.clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Setting empty text fires the watcher, which refilters with an empty constraint
				// and hides this button.
				filterText.setText("");
			}
		});

		displayData();

		return view;
	}

	@Override
	public void onDestroy() {
		if (lv_user_list != null)
			lv_user_list.setAdapter(null);
		// Cleared so fetchData's UI-thread step skips the cursor swap after destruction.
		lv_user_list = null;
		if (filterText != null)
			filterText.removeTextChangedListener(filterTextWatcher);
		super.onDestroy();
	}

	private void fetchData() {
		new Thread(() -> {
			long t1;

			t1 = System.nanoTime();
			// An empty constraint fetches every cached bookmark for the account.
			Cursor new_cursor = KApplication.db.fetchFaveUsers(account_id, "");
			Helper.reportDbReadDuration(t1, "fuf_fetchFaveUsers", new_cursor);
			// Counting here makes the cursor run its query on this background thread instead of on
			// the UI thread.
			new_cursor.getCount();
			startManagingCursor(new_cursor);
			cursor = new_cursor;

			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(() -> {
				if (lv_user_list == null)
					return;
				((CursorAdapter) lv_user_list.getAdapter()).changeCursor(new_cursor);
			});

		}).start();
	}

	private void displayData() {
		// cursor may still be null if fetchData has not finished; the adapter then shows nothing
		// until fetchData swaps in its cursor.
		CursorAdapter adapter = new FriendsCursorAdapter(getActivity(), cursor);

		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			// Runs on the filter's worker thread. The old cursor stops being managed before the
			// new one replaces it.
			public Cursor runQuery(CharSequence constraint) {
				// Runs on the filter's worker thread, like the note below says.
				stopManagingCursor(cursor);
				cursor = KApplication.db.fetchFaveUsers(account_id, constraint.toString());
				startManagingCursor(cursor);
				return cursor;
			}
		});

		lv_user_list.setAdapter(adapter);
	}

	@Override
	public void onRefreshButton() {
		refreshInThread();
	}

	private void requeryOnUiThread() {
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Requeries whichever cursor is current, including a filtered one, so the typed
				// filter stays applied after a refresh or load-more.
				if (cursor != null)
					cursor.requery();
			}
		});
	}

	public void refreshInThread() {
		showProgressBar(true);

		// State 1 blocks scroll paging while the first page is reloaded.
		state = 1;

		new Thread() {
			public void run() {
				KApplication.session.getFaveUsers("photo_100,online", page_size, 0, callback, getActivity());
			}
		}.start();
	}

	public final TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filters only when the text differs from the last requested constraint. The clear
			// button shows only for non-empty text.
			if (s != null && !s.toString().equals(current_filter)) {
				current_filter = s.toString();
				((CursorAdapter) lv_user_list.getAdapter()).getFilter().filter(s);
				if (btn_clear != null)
					btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
		}
	};

	public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Loads when the last visible row is within two of the end and no other load is
			// running.
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 2 && state == 0)
				loadMore();

		}
	};

	public void loadMore() {
		showProgressBar(true);

		// Set before the thread starts so later scroll events cannot start another request.
		state = 1;
		new Thread() {
			@Override
			public void run() {
				KApplication.session.getFaveUsers("photo_100,online", page_size, offset, load_more_callback, getActivity());
			}
		}.start();
	}

	/**
	 * Number of users received so far; it is the next page's offset.
	 */
	public int offset = 0;

	/**
	 * Load-more handler: appends without deleting the cache and advances offset. From 200, a full
	 * page of 200 gives 400 and state 0; a page of 35 gives 235 and state 3.
	 */
	public final Callback load_more_callback = new Callback(getActivity()) {
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object result) {
			ArrayList list = (ArrayList) result;
			KApplication.db.createFaveUsers(list, account_id);
			showProgressBar(false);
			requeryOnUiThread();
			offset += list.size();
			checkStateOnUiThread(list.size());
		}

		@Override
		public void error(Throwable t) {
			super.error(t);
			showProgressBar(false);
			state = 2;
		}

	};

	// a full page means more users may follow
	public final void checkStateOnUiThread(int chunk_size) {
		if (getActivity() == null)
			return;
		// Posts to the UI thread, where the scroll listener reads state.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (chunk_size == page_size) {
					state = 0;
				} else {
					state = 3;
				}
			}
		});
	}

	public final void faveRemoveUser(final long user_id) {
		// On a result of 1 it shows a toast and refreshes the whole list, which resets offset and
		// the cache.
		final Callback fave_remove_user_callback = new Callback(getActivity()) {
			@Override
			public void ready(Object result) {
				if (getActivity() == null)
					return;

				showProgressBar(false);
				Integer res = (Integer) result;
				if (res != null && res == 1) {
					displayToast(R.string.toast_bookmark_removed);
					refreshInThread();
				}

			}

			@Override
			public void error(Throwable t) {
				// Leaves state unchanged.
				super.error(t);
				showProgressBar(false);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The request is sent only after the user confirms; choosing no only closes the dialog.
		builder.setMessage(R.string.label_confirm_delete).setTitle(R.string.label_remove_from_bookmarks).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showProgressBar(true);

				new Thread() {
					public void run() {
						KApplication.session.faveRemovePage(user_id, null, fave_remove_user_callback, getActivity());
					};
				}.start();

			}
		}).setNegativeButton(R.string.no, null);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
