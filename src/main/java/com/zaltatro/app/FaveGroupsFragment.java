/*
 * Shows the account's bookmarked groups as a filterable list backed by a local database cursor
 * that is refreshed from the network. onCreate reads the account id and starts two background
 * jobs: fetchData loads the cached rows and swaps them into the adapter on the UI thread, while
 * refreshInThread asks the session for up to 500 groups. When those arrive, callback replaces the
 * stored rows and requeries the shared cursor. The cursor field is shared by the adapter, the
 * filter provider, the refresh path and onDestroy, so whichever of them last assigned it owns what
 * gets requeried or closed.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class FaveGroupsFragment extends BaseFragment {
	public ListView lv_group_list;
	public Cursor cursor;

	public EditText filterText;
	public ImageButton btn_clear;
	public CharSequence current_filter = "";

	public long account_id;


	/**
	 * Receives the server's group list, replaces every stored group for this account with it, then
	 * requeries the cursor the list shows.
	 */
	public final Callback callback = new Callback(getActivity()) {
		@Override
		public void error(Throwable t) {
			super.error(t);
			showProgressBar(false);
		}

		@Override
		public void ready(Object data) {
			ArrayList<com.zaltatro.app.api.Group> groups = (ArrayList<com.zaltatro.app.api.Group>) data;

			long started = System.nanoTime();

			// Rows are deleted before the new list is inserted, so the table ends up holding
			// exactly the latest list for this account.
			KApplication.db.deleteFaveGroups(account_id);
			KApplication.db.createFaveGroups(groups, account_id);

			Helper.reportDbWriteDuration(started, "af_recreateFaveGroups");

			showProgressBar(false);

			// The requery is posted to the UI thread because it makes the adapter redraw the list.
			requeryOnUiThread();
		}
	};

	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row view's tag is read as the group id.
			Helper.showGroup((Long) view.getTag(), getActivity());
		}
	};

	public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Menu codes are looked up by the tapped index, so the list order decides the mapping:
			// which = 1 gives Menu.FIRST + 2, which removes the bookmark.
			final long group_id = (Long) view.getTag();

			final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();

			menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, Menu.FIRST+1));
			menuItems.add(new MenuItemDetails(R.string.label_remove_from_bookmarks, Menu.FIRST + 2));

			Dialog opt_menu = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int code = menuItems.get(which).code;

					switch (code) {
						case Menu.FIRST + 1:
							Helper.copyGroupLink(group_id, null, getContext());
							break;
						case Menu.FIRST + 2:
							faveRemoveGroup(group_id);
							break;
						default:
							return;
					}
				}
			}).create();

			opt_menu.setCanceledOnTouchOutside(true);
			opt_menu.show();
			return true;
		}
	};

	public final TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The last requested filter is recorded, so a text change that matches it does not
			// run the same query again.
			if (s.toString().contentEquals(current_filter)) {
				return;
			}

			// The new filter is saved before filtering starts, so the next identical change
			// returns early.
			current_filter = s.toString();
			((CursorAdapter) lv_group_list.getAdapter()).getFilter().filter(s);

			// The clear button is shown only while the box has text.
			btn_clear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
		}
	};


	/**
	 * The adapter starts with whatever cursor is current, possibly null until fetchData delivers
	 * one.
	 */
	private void displayData() {
		CursorAdapter adapter = new GroupsAdapter(getActivity(), cursor, null);

		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			public Cursor runQuery(CharSequence filter) {
				// Each filter query also becomes the cursor field, so later requeries and
				// onDestroy act on the filtered result.
				cursor = KApplication.db.fetchFaveGroups(account_id, filter.toString());

				return cursor;
			}
		});

		lv_group_list.setAdapter(adapter);
	}

	private void requeryOnUiThread() {
		// Does nothing once the fragment is detached, since there is no activity to post to.
		if (getActivity() == null) return;

		getActivity().runOnUiThread(new Runnable()	{
			public void run() {
				if (cursor != null) {
					cursor.requery();
				}
			}
		});
	}

	/**
	 * Asks for confirmation, then removes the group bookmark through the session on a worker
	 * thread. A reply of exactly 1 shows a toast and reloads the list; null or any other value
	 * only hides the progress bar.
	 */
	public final void faveRemoveGroup(final long group_id) {
		final Callback fave_remove_user_callback = new Callback(getActivity()) {
			@Override
			public void error(Throwable t) {
				super.error(t);
				showProgressBar(false);
			}

			@Override
			public void ready(Object data) {
				if (getActivity() == null) return;

				showProgressBar(false);

				Integer response = (Integer) data;

				if (response == null || response != 1) {
					return;
				}

				displayToast(R.string.toast_bookmark_removed);

				refreshInThread();
			}
		};

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.label_confirm_delete)
			.setTitle(R.string.label_remove_from_bookmarks)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showProgressBar(true);

					new Thread() {
						public void run() {
							KApplication.session.faveRemovePage(null, group_id, fave_remove_user_callback, getActivity());
						}
					}.start();
				}
			})
			.setNegativeButton(R.string.no, null);

		Dialog confirm_delete = builder.create();
		confirm_delete.setCanceledOnTouchOutside(true);
		confirm_delete.show();
	}

	public final void fetchData() {
		new Thread(() -> {
			// Loads the cached groups with an empty filter, times the read, and hands the cursor
			// to the UI thread.
			final long started = System.nanoTime();
			final Cursor cursor = KApplication.db.fetchFaveGroups(account_id, "");
			Helper.reportDbReadDuration(started, "fgf_fetchFaveGroups", cursor);

			// runs the query here, off the UI thread
			cursor.getCount();

			// With no activity nothing can display the cursor, so it is closed here.
			if (FaveGroupsFragment.this.getActivity() == null) {
				cursor.close();
				return;
			}

			FaveGroupsFragment.this.getActivity().runOnUiThread(() -> {
				// A null list means there is no adapter to take the cursor, so it is closed.
				if (lv_group_list == null) {
					cursor.close();
					return;
				}

				FaveGroupsFragment.this.cursor = cursor;
				((CursorAdapter) lv_group_list.getAdapter()).changeCursor(cursor);
			});

		}).start();
	}

	@Override
		public void onCreate(Bundle savedInstanceState)	{
			super.onCreate(savedInstanceState);

			// The session id is parsed as a long, so a non-numeric value throws here.
			account_id = Long.parseLong(KApplication.session.getMid());

			fetchData();
			// The cached rows are shown first and then replaced once the network reply arrives.
			refreshInThread();
	}

	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.fave_users_fragment, container, false);

			filterText = (EditText) root.findViewById(R.id.search_box);
			filterText.addTextChangedListener(filterTextWatcher);

			btn_clear = (ImageButton) root.findViewById(R.id.clear);
			btn_clear.setOnClickListener(view -> filterText.setText(""));

			lv_group_list = (ListView) root.findViewById(R.id.lv_user_list);

			lv_group_list.setOnItemClickListener(onItemClickListener);
			lv_group_list.setOnItemLongClickListener(onItemLongClickListener);

			displayData();

			return root;
		}

	@Override
	public void onDestroy() {
		// The adapter is detached before the cursor is closed so the list stops reading it, and
		// the field is nulled so a late requery does nothing.
		if (lv_group_list != null) {
			lv_group_list.setAdapter(null);
			lv_group_list = null;
		}

		if (cursor != null) {
			cursor.close();
		}

		cursor = null;

		super.onDestroy();
	}

	@Override
	public void onRefreshButton() {
		refreshInThread();
	}

	public void refreshInThread() {
		showProgressBar(true);

		new Thread() {
			public void run() {
				// Requests at most 500 groups starting at offset 0; the reply goes to callback.
				KApplication.session.getFaveGroups(null, 500, 0, callback, getActivity());
			}
		}.start();
	}

}
