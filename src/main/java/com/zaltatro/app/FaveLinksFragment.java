/*
 * Shows the account's bookmarked links from a local database cursor and syncs them with the
 * server. onCreate reads the account id, loads the cursor synchronously and starts a network
 * refresh of up to 100 links. links_callback then replaces the stored links and requeries that
 * same cursor on the UI thread. The options menu adds links through a dialog and faveAddLink, and
 * a long press on a row can remove a link after confirmation. Both edits reload the list through
 * refreshInThread when the server replies 1.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class FaveLinksFragment extends BaseFragment {
	public ListView lv_groups_list;
	public Cursor cursor;

	public long account_id;


	/**
	 * Replaces all stored links for this account with the downloaded list, then requeries the
	 * displayed cursor.
	 */
	public final Callback links_callback = new Callback(getActivity()) {
		@Override
		public void error(Throwable t) {
			super.error(t);
			showProgressBar(false);
		}

		@Override
		public void ready(Object data) {
			ArrayList<com.zaltatro.app.api.Link> links = (ArrayList<com.zaltatro.app.api.Link>) data;

			KApplication.db.deleteFaveLinks(account_id);
			KApplication.db.createFaveLinks(links, account_id);

			showProgressBar(false);

			requeryOnUiThread();
		}
	};

	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row view's default tag holds the URL that is opened.
			Helper.openUrl((String) view.getTag(), getActivity());
		}
	};

	public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final String url = (String) view.getTag();
			// The link id is stored under a second tag keyed by the descriptions view id; rows
			// without it get no menu, and returning false leaves the long press unconsumed.
			final String link_id = (String) view.getTag(R.id.tv_link_descriptions);

			if (link_id == null) return false;

			final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();

			// The list order is open, copy, remove, so which = 0 maps to Menu.FIRST + 3 and opens
			// the URL in the browser.
			menuItems.add(new MenuItemDetails(R.string.open_link, Menu.FIRST+3));
			menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, Menu.FIRST+1));
			menuItems.add(new MenuItemDetails(R.string.label_remove_from_bookmarks, Menu.FIRST + 2));

			Dialog opt_menu = new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int code = menuItems.get(which).code;

					switch (code) {
						case Menu.FIRST + 1:
							Helper.copyText(url, getContext());
							break;
						case Menu.FIRST + 2:
							faveRemoveLink(link_id);
							break;
						case Menu.FIRST + 3:
							Helper.openUrlInBrowser(url, getContext());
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


	/**
	 * Binds the adapter to the cursor that fetchData loaded in onCreate, which runs before the
	 * view is created.
	 */
	private void displayData() {
		LinksAdapter adapter = new LinksAdapter(getActivity(), this.cursor);
		lv_groups_list.setAdapter(adapter);
	}

	private void fetchData() {
		// The cursor is queried on the calling thread and is later requeried in place rather than
		// replaced.
		this.cursor = KApplication.db.fetchFaveLinks(account_id);
		startManagingCursor(this.cursor);
	}

	private void requeryOnUiThread() {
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
	 * Sends the link to the session on a worker thread. On a reply of exactly 1 it shows a toast
	 * and refreshes; errors only hide the progress bar.
	 */
	public final void faveAddLink(final String link) {
		final Callback fave_add_link_callback = new Callback(getActivity()) {
			@Override
			public void error(Throwable t) {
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

				displayToast(R.string.toast_bookmark_added);

				refreshInThread();
			}
		};

		showProgressBar(true);

		new Thread() {
			public void run() {
				KApplication.session.faveAddLink(link, fave_add_link_callback, getActivity());
			}
		}.start();
	}

	/**
	 * Confirms with the user, then removes the link by id on a worker thread, and refreshes the
	 * list only when the reply is exactly 1.
	 */
	public final void faveRemoveLink(final String link_id) {
		final Callback fave_remove_link_callback = new Callback(getActivity()) {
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
								KApplication.session.faveRemoveLink(link_id, fave_remove_link_callback, getActivity());
							}
						}.start();
					}
				})
				.setNegativeButton(R.string.no, null);

		Dialog confirm_delete = builder.create();
		confirm_delete.setCanceledOnTouchOutside(true);
		confirm_delete.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		account_id = Long.parseLong(KApplication.session.getMid());

		fetchData();
		// The cached rows are shown immediately, and the refresh replaces them when the server
		// answers.
		refreshInThread();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fave_links_fragment, container, false);

		lv_groups_list = (ListView) root.findViewById(R.id.lv_groups_list);
		lv_groups_list.setOnItemClickListener(onItemClickListener);
		lv_groups_list.setOnItemLongClickListener(onItemLongClickListener);

		displayData();

		return root;
	}

	@Override
	public void onDestroy() {
		// Detaching the adapter stops the list from reading the cursor after destruction.
		if (lv_groups_list != null) {
			lv_groups_list.setAdapter(null);
		}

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
				// Requests at most 100 links from offset 0.
				KApplication.session.getFaveLinks(100, 0, links_callback, getActivity());
			}
		}.start();
	}

	@Override
	public void fillMenuItems(Menu menu) {
		// Menu id 1000 is the id that onOptionsItemSelected matches to open the add-link dialog.
		menu.add(0, 1000, 505, R.string.label_add_link);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1000:
				showAddLinkDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public final void showAddLinkDialog() {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View view = factory.inflate(R.layout.add_link, null);

		final EditText et_link = (EditText) view.findViewById(R.id.et_link);
		et_link.setHint("");

		final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setTitle(R.string.label_add_link)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The entered text is passed on as typed, including an empty string.
						faveAddLink(et_link.getText().toString());
					}
				})
				.setNegativeButton(R.string.label_cancel, null);

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
