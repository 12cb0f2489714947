/*
 * Shows a group's market albums in a grid whose first cell is a synthetic "all goods" entry,
 * followed by the albums the session returns. Loads run on a background thread and report to the
 * shared callback, which stores the list and posts requery to the UI thread to rebuild the adapter
 * data. A tap opens the items screen for that album, and a long press offers edit or delete.
 * Adding or editing an album uses request code 10, and a successful result triggers a reload.
 * Session calls get the group id negated, while started activities get it unchanged.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.zaltatro.app.api.MarketAlbum;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class MarketAlbumsFragment extends BaseFragment {

	/**
	 * Read from the "group_id" argument, defaulting to 0.
	 */
	public long group_id;

	/**
	 * Holds only the albums from the last successful load, without the synthetic entry, so grid
	 * position p maps to index p - 1 here.
	 */
	public ArrayList<MarketAlbum> albums = new ArrayList<MarketAlbum>();

	public GridView lv_album_list;

	/**
	 * Shared by every reload, and onAttach points it at the current activity. ready replaces the
	 * list, hides the progress bar and redisplays; error hides the bar after the base handling.
	 */
	public final Callback callback = new Callback(getActivity())
	{
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object result)
		{
			albums = (ArrayList<MarketAlbum>)result;
			showProgressBar(false);
			requeryOnUiThread();
		}

		@Override
		public void error(Throwable e)
		{
			super.error(e);
			showProgressBar(false);
		}
	};

	public final AdapterView.OnItemClickListener album_click_listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			Intent i = new Intent();
			i.setClass(getActivity(), MarketItemsActivity.class);
			i.putExtra("group_id", group_id);
			// Position 0 is the "all goods" cell and sends -1; position 3 sends albums.get(2).id.
			i.putExtra("album_id", position > 0 ? albums.get(position - 1).id : -1L);
			startActivity(i);
		}
	};

	public final AdapterView.OnItemLongClickListener album_long_click_listener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
		{
			// The first cell has no album, so returning false skips the menu and leaves the long
			// press unhandled.
			if (position == 0)
				return false;

			final MarketAlbum album = albums.get(position - 1);

			final ArrayList<MenuItemDetails> list = new ArrayList<MenuItemDetails>();
			list.add(new MenuItemDetails(R.string.label_edit, 0));
			list.add(new MenuItemDetails(R.string.delete, 1));

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setItems(MenuItemDetails.toArray(list), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int id) {
						// The chosen index is mapped back through the codes in list, so reordering
						// the entries keeps each action tied to its label.
						switch (list.get(id).code) {
							case 0: {
								showEditAlbumActivity(album);
								break;
							}
							case 1: {
								// Deleting needs a second confirmation; only the yes button calls
								// deleteMarketAlbum.
								new AlertDialog.Builder(getActivity())
									.setTitle(R.string.please_confirm)
									.setMessage(R.string.delete)
									.setPositiveButton(R.string.yes, (p1, p2) -> deleteMarketAlbum(album.id))
									.setNegativeButton(R.string.no, null)
									.create().show();
								break;
							}
						}
					}
				})
				.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		 
		Bundle args = getArguments();
		// Arguments must be set before creation; a missing key gives 0.
		group_id = args.getLong("group_id", 0);

		// A fresh load happens on first creation and whenever a restored instance holds no albums.
		if (savedInstanceState == null || albums.isEmpty())
			refreshOnThread();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Rebinds the shared callback to the newly attached activity, so later results go to it.
		callback.setActivity(activity);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.market_albums_list, container, false);

		lv_album_list = (GridView)view.findViewById(R.id.lv_album_list);
		lv_album_list.setOnItemClickListener(album_click_listener);
		lv_album_list.setOnItemLongClickListener(album_long_click_listener);

		// Installs an empty adapter and fills it from the current list, which always yields at
		// least the "all goods" cell.
		displayData();

		return view;
	}

	private void displayData()
	{
		try
		{
			MarketAlbumsAdapter adapter = new MarketAlbumsAdapter(getActivity());
			lv_album_list.setAdapter(adapter);
			requeryOnUiThread();
		}
		catch (Exception e)
		{
			Helper.reportError(e);
			Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	private void refreshOnThread()
	{
		showProgressBar(true);
		new Thread()
		{
			@Override
			public void run()
			{
				// Runs off the UI thread; the result arrives through the shared callback, which
				// also hides the progress bar.
				KApplication.session.getMarketAlbums(-group_id, null, 100, callback, getActivity());
			}
		}.start();
	}

	private void requery()
	{
		// Skips the update when a late result arrives after the fragment is detached or its
		// activity is finishing.
		if (getActivity() == null || getActivity().isFinishing())
			return;

		// Builds a new list on each call: the synthetic id -1 entry first, then every album, so 3
		// loaded albums give the adapter 4 items.
		ArrayList<MarketAlbum> all = new ArrayList<MarketAlbum>();
		MarketAlbum aa = new MarketAlbum();
		aa.title = getString(R.string.all_goods);
		aa.id = -1;
		all.add(aa);
		all.addAll(albums);

		MarketAlbumsAdapter adapter = (MarketAlbumsAdapter)lv_album_list.getAdapter();
		adapter.displayNewData(all);
	}

	private void requeryOnUiThread()
	{	
		if (getActivity() == null)
			return;

		// Results arrive through a callback fed by a worker thread, so the adapter update is
		// posted to the UI thread.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				requery();
			}
		});
	}

	@Override
	public void fillMenuItems(Menu menu)
	{
		// Item ids 2 and 3 are matched in onOptionsItemSelected; 1001 and 1003 set their menu
		// order.
		menu.add(Menu.NONE, 2, 1001, R.string.add_market);
		menu.add(Menu.NONE, 3, 1003, R.string.add_market_album);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
			case 2:
				showNewMarketActivity();
				return true;
			case 3:
				showNewMarketAlbumActivity();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			// Both the new-album and edit-album screens use request code 10, so a successful save
			// from either reloads the list.
			if (10 == requestCode)
			{
				refreshOnThread();
			}
		}
	}

	public final void showNewMarketAlbumActivity()
	{
		Intent i = new Intent();
		i.setClass(getActivity(), NewMarketAlbumActivity.class);
		i.putExtra("group_id", group_id);
		startActivityForResult(i, 10);
	}

	public final void showEditAlbumActivity(MarketAlbum album)
	{
		Intent i = new Intent();
		i.setClass(getActivity(), NewMarketAlbumActivity.class);
		i.putExtra("group_id", group_id);
		i.putExtra("album", album);
		startActivityForResult(i, 10);
	}

	public final void showNewMarketActivity()
	{
		Intent i = new Intent();
		i.setClass(getActivity(), NewMarketActivity.class);
		i.putExtra("group_id", group_id);
		// Started without a result, so nothing reloads on return.
		startActivity(i);
	}

	public final void deleteMarketAlbum(final long album_id)
	{
		// Only a true result shows a toast and reloads the list; any other result does nothing
		// here.
		final Callback callback_delete = new Callback(getActivity()) {
			@Override
			public void ready(Object result)
			{
				if ((Boolean)result)
				{
					displayToast(R.string.done);
					refreshOnThread();
				}
			}
		};

		new Thread()
		{
			@Override
			public void run()
			{
				// The progress bar is shown and hidden around the session call, all on this worker
				// thread.
				showProgressBar(true);
				KApplication.session.deleteMarketAlbum(-group_id, album_id, callback_delete, getActivity());
				showProgressBar(false);
			}
		}.start();
 	}
}
