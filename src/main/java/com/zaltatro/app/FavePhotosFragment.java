/*
 * Shows the signed-in account's favourite photos in a grid, fetching pages through the session and
 * caching them in the local database under a fixed pseudo album. refreshInThread requests the
 * first page, and its callback rewrites the cached album rows before displayData reloads them on a
 * background thread and installs a new adapter on the UI thread. Scrolling near the end calls
 * loadMore, which asks for the next page with the next_from cursor from the previous reply; its
 * callback appends to photos, stores the page and notifies the adapter. The state field gates
 * paging: onScroll starts a load only from state 0 and sets 1 first.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zaltatro.app.api.Photo;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class FavePhotosFragment extends BaseFragment {

	/**
	 * Page size sent with both the first request and every load-more request.
	 */
	public final int photos_page_size = 50;
	/**
	 * Holds Photo objects. displayData replaces it with the list it gives the adapter, so
	 * load-more appends reach the adapter; the click handler also slices it for the viewer.
	 */
	public ArrayList photos = new ArrayList();

	public GridView gv_photos;
	/**
	 * First-page handler: res[0] is the photo list and res[1] the paging cursor. A non-null list
	 * replaces the album's rows, so the cache then holds only this page.
	 */
	public final Callback photos_callback = new Callback(getActivity()) {
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object result) {
			Object res[] = (Object[]) result;

			ArrayList list = (ArrayList) res[0];
			next_from = (String) res[1];

			if (list != null) {
				KApplication.db.deleteAlbumPhotos(album_id, album_owner_id);
				KApplication.db.createOrUpdatePhotos(list, account_id);
				KApplication.db.createAlbumPhotos(list, album_id, album_owner_id);
				// A load-more already in flight keeps state 1 so scrolling cannot start a second
				// one; error (2) or end (3) returns to 0, which re-enables paging after a refresh.
				if (state != 1)
					state = 0;

				// Reloads from the database; photos becomes the cached list on the UI thread.
				displayData();
			}

			showProgressBar(false);
		}

		@Override
		public void error(Throwable t) {
			super.error(t);
			showProgressBar(false);
		}

	};

	public long account_id;
	public long album_owner_id;
	// pseudo album id under which favourite photos are cached
	public final long album_id = -1001;
	public String next_from = "";
	// -1 not started, 0 idle, 1 loading, 2 error, 3 nothing more to load
	public int state = -1;

	public PhotoListAdapter photo_list_adapter;

	public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Needed because an empty grid would otherwise pass the check below (0 + 0 >= -2).
			if (totalItemCount == 0)
				return;

			// Triggers within two items of the end, e.g. 50 items, 10 visible from 38: 48 >= 48
			// loads more.
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 2 && state == 0) {
				Log.i("FavePhotosFragment", "Loading more");
				state = 1;
				loadMore();
				showProgressBar(true);
			}

		}
	};

	private void loadMore() {
		new Thread() {
			public void run() {
				if (KApplication.session == null)
					return;
				KApplication.session.getFavePhotos(photos_page_size, null, next_from, callback_load_more, getActivity());
			};
		}.start();
	}

	/**
	 * Load-more handler: a null or empty page sets state 3, which ends paging; a non-empty page
	 * returns it to 0.
	 */
	public final Callback callback_load_more = new Callback(getActivity()) {
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object result) {
			Object res[] = (Object[]) result;

			final ArrayList page = (ArrayList) res[0];
			next_from = (String) res[1];

			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (page != null && !page.isEmpty()) {
						// photos is the same list the adapter was built with, so the notify in
						// requeryOnUiThread shows these items.
						photos.addAll(page);
						KApplication.db.createOrUpdatePhotos(page, account_id);
						KApplication.db.createAlbumPhotos(page, album_id, album_owner_id);
					}

					requeryOnUiThread();

					if (page != null && !page.isEmpty())
						state = 0;
					else
						state = 3;
					showProgressBar(false);
				}
			});

		}

		@Override
		public void error(Throwable t) {
			super.error(t);
			// State 2 stops scroll paging until a refresh reply sets it back to 0.
			state = 2;
			showProgressBar(false);
		}

	};

	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			intent.setClass(FavePhotosFragment.this.getActivity(), PhotoViewerActrivity.class);

			// The viewer gets up to 100 photos on each side of the tapped one. Position 150 of 400
			// gives start 50, end 250, local position 100, offset 50; position 30 of 60 gives
			// start 0, end 60.
			int m1 = 100, m2 = 100;

			int start = position - m1;
			int end = position + m2;
			if (start < 0)
				start = 0;
			if (end > photos.size())
				end = photos.size();

			ArrayList objects = new ArrayList(FavePhotosFragment.this.photos.subList(start, end));

			intent.putExtra("com.zaltatro.app.position", position - start);
			intent.putExtra("com.zaltatro.app.photos", objects);
			intent.putExtra("com.zaltatro.app.info_position_offset", start);
			intent.putExtra("com.zaltatro.app.info_total_count", photos.size());

			FavePhotosFragment.this.startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The owner id equals the account id, so the cache key is the account's own pseudo album.
		account_id = Long.parseLong(KApplication.session.getMid());
		album_owner_id = account_id;
		// Idle from the start, so paging can begin before the first refresh answers.
		state = 0;

		refreshInThread();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fave_photos_fragment, container, false);

		gv_photos = (GridView) view.findViewById(R.id.gv_photos);
		gv_photos.setOnScrollListener(scrollListener);
		gv_photos.setOnItemClickListener(onItemClickListener);
		gv_photos.setColumnWidth(PhotosActivity.getPhotoSize());

		// Shows cached rows at once; the network refresh replaces them when it arrives.
		displayData();

		return view;
	}

	@Override
	public void onDestroy() {
		if (gv_photos != null)
			gv_photos.setAdapter(null);
		super.onDestroy();
	}

	private void displayData() {
		new Thread(() -> {
			long t1;

			t1 = System.nanoTime();
			// Reads the cached pseudo-album rows off the UI thread.
			final ArrayList loaded = KApplication.db.getPhotos(KApplication.db.fetchPhotos(album_id, album_owner_id, account_id));
			Helper.reportDbReadDuration(t1, "fpf_getPhotos", null, 10);

			// every favourite photo is liked by the user
			for (Object obj : loaded) {
				Photo p = (Photo) obj;
				p.user_likes = true;
			}

			// A detached fragment has no activity to post to, so the loaded list is dropped.
			if (getActivity() == null)
				return;
			getActivity().runOnUiThread(() -> {
				photos = loaded;
				photo_list_adapter = new PhotoListAdapter(loaded, getActivity());
				if (gv_photos != null)
					gv_photos.setAdapter(photo_list_adapter);
			});

		}).start();
	}

	private void requeryOnUiThread() {
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				photo_list_adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onRefreshButton() {
		refreshInThread();
	}

	public void refreshInThread() {
		showProgressBar(true);

		new Thread() {
			@Override
			public void run() {
				// A null from value asks for the first page.
				KApplication.session.getFavePhotos(photos_page_size, null, null, photos_callback, getActivity());
			}
		}.start();
	}

}
