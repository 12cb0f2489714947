/*
 * Shows a paged list of videos for the signed-in account in one of two modes, chosen by the
 * "is_fave" argument. When the view is built, rows cached in the local database are shown first. A
 * background thread then asks the session for the first page, and links_callback replaces both the
 * cache and the list with it. Scrolling near the end calls loadMore, whose callback appends the
 * next page to the in-memory list only. The state field gates paging: 1 while a request runs, 0
 * after a non-empty page, 3 after an empty one, 2 after an error; only state 0 lets scrolling load
 * more.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.Video;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class FaveVideosFragment extends BaseFragment {
	/**
	 * Parsed from the session's mid in onCreate and passed as both account arguments to the
	 * database calls, so cached rows are keyed to the signed-in account.
	 */
	public long account_id;

	public boolean is_fave = false;
	/**
	 * -1 before any request; the scroll listener loads more only at 0, so every other value stops
	 * paging until a refresh succeeds.
	 */
	public int state = -1;

	public VideoListAdapter  videoListAdapter;
	public ListView lv_videos_list;
	/**
	 * Paging token for the non-fave mode, taken from the second element of each response and sent
	 * back by loadMore; a refresh asks with null to start from the first page.
	 */
	public String next_from;


	/**
	 * Shared by both callbacks and the menu callback: a refresh replaces the list, a load-more
	 * appends to it, and the adapter is handed this same list on each requery.
	 */
	public ArrayList videos = new ArrayList();


	/**
	 * Only the fave mode sends offset; it is reset to 0 when a refresh starts and grows by
	 * page_size after each response, e.g. 50 after the refresh and 100 after the first load-more.
	 */
	public int page_size, offset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account_id = Long.parseLong(KApplication.session.getMid());

		if (null != getArguments()){
			is_fave  = getArguments().getBoolean("is_fave", false);

		}

		page_size = 50;

		// Only the fave mode fetches on creation; the other mode shows cached rows until
		// onRefreshButton calls refreshInThread.
		if (is_fave) refreshInThread();


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View v = inflater.inflate(R.layout.fave_links_fragment, container, false);


		lv_videos_list = (ListView) v.findViewById(R.id.lv_groups_list);


		lv_videos_list.setOnItemClickListener(onItemClickListener);
		videoListAdapter = new VideoListAdapter(getActivity());
		lv_videos_list.setAdapter(videoListAdapter);
		lv_videos_list.setOnScrollListener(scrollListener);

		// Fills the list from the database before any network reply, so the cache is visible at
		// once.
		displayData();

		return v;
	}




	@Override
	public void onDestroy() {
		if(lv_videos_list!=null) lv_videos_list.setAdapter(null);

		super.onDestroy();
	}

	@Override
	public void onRefreshButton() {
		refreshInThread();
	}


	public void refreshInThread() {
		// Set before the thread starts so the scroll listener, which needs state 0, cannot start a
		// load-more during the refresh.
		state = 1;
		showProgressBar(true);

		new Thread() {
			public void run() {
				offset = 0;

				if (is_fave) {
					KApplication.session.getFaveVideosNew(page_size, 0, links_callback, getActivity());
				} else {
					KApplication.session.getFaveVideos(page_size, null, links_callback, getActivity());
				}
			}
		}.start();
	}

	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The row's tag must be an Object[] with owner id at 0, video id at 1 and the can-like
			// flag at 4, or these casts throw.
			Object attachmentProps[] = (Object[]) view.getTag();

			long ownerID = (Long) attachmentProps[0];
			long videoID = (Long) attachmentProps[1];
			Boolean can_like_video = (Boolean) attachmentProps[4];

			// videoMenuCallback receives fave and like changes made in the menu, so this list can
			// reload or update itself.
			VideoMenu menu = new VideoMenu((BaseActivity) getActivity(), null, videoMenuCallback);
			menu.display(null, ownerID, videoID, null, false,
					can_like_video, is_fave, Boolean.FALSE,
					null, null, null, null);

		}
	};

	/**
	 * Maps the page size to the paging state, e.g. 50 items gives 0 and paging continues, 0 items
	 * gives 3 and scrolling stops asking for more.
	 */
	private void checkStateOnUiThread(int videoslen) {
		if (videoslen > 0)
			state = 0;
		else
			state = 3;
	}

	public void loadMore() {

		showProgressBar(true);

		state = 1;

		new Thread() {
			public void run() {

				if (is_fave) {
					KApplication.session.getFaveVideosNew(page_size, offset, load_more_callback, getActivity());
				} else {
					KApplication.session.getFaveVideos(page_size, next_from, load_more_callback, getActivity());
				}

				// The progress bar is hidden here for load-more, once the session call returns on
				// this thread, so load_more_callback does not hide it.
				showProgressBar(false);
			}
		}.start();
	}

	private void displayData() {

		// -4L for the fave mode and -3L otherwise, the same keys links_callback writes with, so
		// this reads back what the last refresh stored.
		videos = KApplication.db.fetchVideos(account_id, account_id, is_fave ? -4L : -3L);

		videoListAdapter.displayNewData(videos);


	}

	private void requeryOnUiThread() {
		// getActivity is null once the fragment is detached, and a late response then skips the
		// screen update.
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				// The adapter is null until onCreateView runs, e.g. when the fetch started in
				// onCreate answers first.
				if (videoListAdapter != null)
					videoListAdapter.displayNewData(videos);

			}
		});
	}


	public final Callback links_callback = new Callback(getActivity()) {

		@Override
		public void error(Throwable exception) {
			super.error(exception);
			showProgressBar(false);
			// State 2 blocks scroll-triggered loading until a refresh succeeds.
			state = 2;
		}

		@Override
		public void ready(Object parsedResponse) {

			// The fave mode returns a plain list; the other mode returns an Object[] holding the
			// list and the next_from token.
			if (is_fave) {
				videos = (ArrayList) parsedResponse;

			} else {
				Object[] arr = (Object[]) parsedResponse;

				videos = (ArrayList) arr[0];
				next_from = (String) arr[1];
			}


			Log.i("FaveVideosFragment", "got " + videos.size() + " vodeos");

			// In the non-fave mode every returned video has user_likes forced to true before it is
			// cached and shown.
			if (is_fave == false) {
				for (Object l : videos) {
					((Video) l).user_likes  = true;
				}
			}

			// Replaces this account's cached rows for the mode key with the fresh first page,
			// which is what displayData shows next time.
			KApplication.db.DeleteAndCreateVideos(account_id, is_fave ? -4L : -3L, videos,  account_id);

			showProgressBar(false);

			requeryOnUiThread();
			offset += page_size;
			checkStateOnUiThread(videos.size());
		}

	};

	public final Callback load_more_callback = new Callback(getActivity()) {

		@Override
		public void error(Throwable exception) {
			super.error(exception);

			// The progress bar is not hidden here because loadMore's thread hides it after the
			// call.
			state = 2;
		}

		@Override
		public void ready(Object parsedResponse) {


			ArrayList currentPortionItems = null;
			if (is_fave) {
				currentPortionItems = (ArrayList) parsedResponse;

			} else {
				Object[] arr = (Object[]) parsedResponse;

				currentPortionItems = (ArrayList) arr[0];
				next_from = (String) arr[1];
			}

			Log.i("FaveVideosFragment", "got " + currentPortionItems.size() + " vodeos");
			if (is_fave == false) {
				for (Object l : currentPortionItems) {
					((Video) l).user_likes  = true;
				}
			}

			// Appended pages are not written to the database, so the cache keeps only the first
			// page.
			videos.addAll(currentPortionItems);

			requeryOnUiThread();
			offset += page_size;

			checkStateOnUiThread(currentPortionItems.size());
		}
	};


	public final VideoMenuCallback videoMenuCallback = new VideoMenuCallback() {

		@Override
		public void faveChanged(long oid, long vid, boolean is_faved) {

			// Any fave change reloads the list from the first page.
			refreshInThread();

		}

		@Override
		public void beforeDelete(long vid) {

		}

		@Override
		public void userLikesChanged(long vid, long oid, boolean liked) {
			// Updates only the first video with a matching vid, then redraws the list.
			for (Object o : videos) {
				Video lnk = (Video) o;
				if(lnk.vid == vid) {
					lnk.user_likes = liked;
					break;
				}
			}

			requeryOnUiThread();

		}
	};


	public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Fires within two items of the end, e.g. total 50, first visible 40, 8 visible: 48 >=
			// 48 loads more, but only when state is 0.
			if ((firstVisibleItem + visibleItemCount >= totalItemCount - 2)
					&& (state == 0)) {

				loadMore();

			}
		}
	};


}
