/*
 * Shows the account's blacklist and lets the user open a profile or remove an entry, and offers
 * static helpers that add or remove a user from the blacklist from any screen. Loading runs the
 * session call on a new thread; its callback turns the returned User list into the ids list,
 * stores the users in the local database and rebuilds the adapter on the UI thread. The ids field
 * is the shared state: fillItems replaces it, removeItem edits it, and displayData wraps it in a
 * new FriendsListAdapter each time. The static helpers show a progress bar when the host is a
 * BaseActivity, toast the outcome and report success or failure through BlackListCallback.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class BlackListActivity extends BaseActivity {
	public ListView lv_black_list;
	public FriendsListAdapter adapter;
	/**
	 * Holds the blacklisted user ids shown in the list; the adapter is built from this list, not
	 * from User objects.
	 */
	public ArrayList ids = new ArrayList();
	public final long count = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_list);
		setHeaderTitle(R.string.label_black_list);
		setupRefreshButton();
		lv_black_list = (ListView) findViewById(R.id.lv_black_list);
		lv_black_list.setOnItemClickListener(itemClickListener);
		refreshInThread();
	}

	@Override
	public void onRefreshButton() {
		refreshInThread();
	}

	public void refreshInThread() {
		Thread th = new Thread() {
			@Override
			public void run() {
				// Runs on the worker thread before the request; the callback hides the bar again
				// on both success and error.
				showProgressBar(true);
				KApplication.session.getBlackList(null, count, callback, BlackListActivity.this);
			}
		};
		th.start();
	}

	public final Callback callback = new Callback(this) {
		@Override
		public void error(Throwable exception) {
			super.error(exception);
			Helper.reportError(exception);
			showProgressBar(false);
		}

		@Override
		public void ready(Object response) {
			// A null response empties the list so the screen shows nothing rather than stale
			// entries.
			if (response != null) fillItems((ArrayList) response);
			else ids.clear();
			displayData();
			showProgressBar(false);
		}
	};

	public final void fillItems(ArrayList items) {
		// A fresh list is assigned before the null check, so null input leaves an empty list
		// rather than the previous ids.
		ids = new ArrayList();
		if (items == null) return;
		for (Object item : items) {
			User item_user = (User) item;
			ids.add(item_user.uid);
		}
		KApplication.db.createOrUpdateUsers(items);
	}

	public final void notifyDataSetChanged() {
		displayData();
	}


	public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView l, View v, int position, long id) {

			final ArrayList menus = new ArrayList();
			menus.add(new MenuItemDetails(R.string.label_open_profile, 1));
			menus.add(new MenuItemDetails(R.string.label_delete_from_blacklist, 2));
			// The uid and title are read from tags on the clicked row view, and the uid is parsed
			// once so both menu actions reuse the numeric value.
			final String uid = (String) v.getTag();
			final String title = (String) v.getTag(R.id.name);
			final long luid = Long.parseLong(uid);
			AlertDialog alertDialog = new AlertDialog.Builder(BlackListActivity.this)
					.setTitle(title)
					.setItems(MenuItemDetails.toArray(menus),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// whichButton is the index into menus, so the switch keys on
									// the stored code rather than on the position.
									MenuItemDetails item_details = (MenuItemDetails) menus.get(whichButton);
									switch (item_details.code) {
										case 1:
											Helper.ShowProfile(luid, BlackListActivity.this);
											break;
										case 2:
											removeItem(luid);
											break;


									}
								}
							}).create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
		}
	};

	private void displayData() {
		if (isFinishing()) return;
		runOnUiThread(new Runnable() {

			public void run() {
				// A new adapter is created on every refresh instead of notifying the old one, so
				// it wraps whatever ids list object is current.
				adapter = new FriendsListAdapter(ids, BlackListActivity.this);
				if (lv_black_list != null)
					lv_black_list.setAdapter(adapter);

			}
		});
	}

	public final void removeItem(long uid) {
		// Removal is optimistic: the row disappears at once, before the server answers. The Long
		// cast selects the remove(Object) overload, removing the first element equal to the uid.
		ids.remove((Long) uid);
		notifyDataSetChanged();

		// On failure reload the list to restore the removed entry
		removeFromBlackList(String.valueOf(uid), this, new BlackListCallback() {
			@Override
			public void onCompleted(boolean res) {
				if (!res)
					refreshInThread();
			}
		});

	}

	public static void AddToBlackList(String uid, final FragmentActivity a, final BlackListCallback blackListListener) {
		if (uid == null || a == null) return;
		if (a instanceof BaseActivity)
			((BaseActivity) a).showProgressBar(true);
		final long luid = Long.parseLong(uid);
		Callback add_callback = new Callback(a) {
			@Override
			public void error(Throwable exception) {
				if (a != null && a instanceof BaseActivity)
					((BaseActivity) a).showProgressBar(false);


				// A server message containing "already blacklisted" gets its own toast in place of
				// the default error handling; either way the listener is told the add did not
				// succeed.
				if (exception != null && exception.getMessage() != null && exception.getMessage().contains("already blacklisted") && a != null && !a.isFinishing()) {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(a, R.string.label_already_blacklisted, Toast.LENGTH_LONG).show();
						}
					});
				} else
					super.error(exception);

				if (blackListListener != null)
					blackListListener.onCompleted(false);

			}

			@Override
			public void ready(Object response) {
				if (a != null && a instanceof BaseActivity)
					((BaseActivity) a).showProgressBar(false);

				if (a != null && !a.isFinishing()) {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(a, R.string.label_blacklisted, Toast.LENGTH_LONG).show();
						}
					});
				}
				if (blackListListener != null)
					blackListListener.onCompleted(true);

			}
		};
		Thread th = new Thread() {
			@Override
			public void run() {
				KApplication.session.addToBlackList(luid, add_callback, a);
			}
		};
		th.start();
	}

	public static void removeFromBlackList(String uid, final FragmentActivity a, final BlackListCallback blackListListener) {
		if (uid == null || a == null) return;
		if (a instanceof BaseActivity)
			((BaseActivity) a).showProgressBar(true);

		final long luid = Long.parseLong(uid);
		Callback add_callback = new Callback(a) {
			@Override
			public void error(Throwable exception) {
				if (a != null && a instanceof BaseActivity)
					((BaseActivity) a).showProgressBar(false);
				super.error(exception);
				if (blackListListener != null)
					blackListListener.onCompleted(false);
			}

			@Override
			public void ready(Object response) {
				if (a != null && a instanceof BaseActivity)
					((BaseActivity) a).showProgressBar(false);
				if (a != null && !a.isFinishing()) {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(a, R.string.user_unblacklisted, Toast.LENGTH_LONG).show();
						}
					});
				}
				if (blackListListener != null)
					blackListListener.onCompleted(true);

			}
		};
		Thread th = new Thread() {
			@Override
			public void run() {
				KApplication.session.deleteFromBlackList(luid, add_callback, a);
			}
		};
		th.start();

	}

	public interface BlackListCallback {
		public void onCompleted(boolean isSuccess);
	}


}
