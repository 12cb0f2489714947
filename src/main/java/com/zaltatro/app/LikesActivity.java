/*
 * Shows who reacted to an item, or who viewed a story, and loads more entries as the list scrolls.
 * onCreate reads the target from the intent and calls refreshInThread, which runs a session
 * request on a new thread. The result arrives in callback (reactions) or callbackViewers (story
 * viewers), and each builds a fresh LikesAdapter on the UI thread. After that, the scroll listener
 * calls loadMore, and callback_more appends its page to that adapter. The shared int state gates
 * requests: 0 means more may be loaded, 1 a request is running, 2 the last one failed, and 3 no
 * further pages are requested.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class LikesActivity extends BaseActivity
{
	public ListView lv_user_list;
	public String filter = "";
	public LikesAdapter adapter;
	/**
	 * offset counts the entries already fetched and is passed as the start of the next page
	 * request.
	 */
	public int state = -1, offset = 0;
	public Long item_id, owner_id;
	public long story_id;
	public String item_type;

	/**
	 * Requests the next 100 entries from offset on a new thread. Its reply goes to callback_more,
	 * which appends to adapter, so a first load must already have set adapter.
	 */
	private void loadMore()
	{
		new Thread(){
			public void run()
			{
				KApplication.session.getLikeUsers(item_type, item_id, owner_id, filter, offset, 100, callback_more, LikesActivity.this);
			}
		}.start();
	}
	public final Callback callback = new Callback(this) {
		public void error(Throwable ex)
		{
			super.error(ex);
			showProgressBar(false);
			state = 2;
		}
		public void ready(Object response)
		{
			// The response holds four parallel lists: 0 is ids to show first, 1 is all ids, 2 is
			// the reactions for list 0, and 3 is the reactions for list 1.
			ArrayList<?> result = (ArrayList<?>) response;
			ArrayList<Long> items_ids = (ArrayList<Long>) result.get(1);
			ArrayList<Long> ids = (ArrayList<Long>) result.get(0);
			// offset is taken before duplicates are removed below, so the next page starts after
			// everything the server returned.
			offset = items_ids.size();
			ArrayList<Long>reactions_all = ( ArrayList<Long>) result.get(3);
			ArrayList<Long> reactions = ( ArrayList<Long> ) result.get(2);
		// Each id from the first list is removed from the full list together with the reaction at
		// the same index, which keeps both lists aligned. Example: items_ids [5,7,9],
		// reactions_all [a,b,c], ids [7] gives [5,9] and [a,c]; after prepending, these become
		// [7,5,9] and [r7,a,c].
		for(Long id : ids)
		{
			int index = items_ids.indexOf(id);
			if (index >= 0 && index < reactions_all.size())
			{
				reactions_all.remove(index);
				items_ids.remove(index);
			}
		}
		// Drops any remaining copies of those ids, such as a second occurrence or one whose index
		// lay beyond reactions_all.
		items_ids.removeAll(ids);
			items_ids.addAll(0, ids);
			reactions_all.addAll(0,reactions);
			// LikesAdapter.getView reads users and groups from KApplication.db and treats a
			// negative id as a group. So user ids are passed to getMissingUsers, and negative ids
			// are negated and passed to getMissingGroups.
			KApplication.getMissingUsers(items_ids);
			ArrayList<Long> gids = new ArrayList<Long>();
			for (Long id : items_ids)
				if (id != null && id < 0)
					gids.add(id * -1);
			if (!gids.isEmpty())
				KApplication.getMissingGroups(gids);
			showProgressBar(false);
			runOnUiThread(new Runnable(){
				public void run()
				{
					// setAdapter is called inside runOnUiThread so the list is touched only on the
					// UI thread.
					adapter = new LikesAdapter(items_ids, reactions_all, LikesActivity.this);
					lv_user_list.setAdapter(adapter);
				}
			});
			// A page shorter than 100 is taken as the last one; state 3 stops the scroll listener
			// from loading more.
			if (items_ids.size() < 100)
				state = 3;			
			else			
				state = 0;			
		}
	};
	public final Callback callbackViewers = new Callback(this) {
		public void error(Throwable ex)
		{
			super.error(ex);
			showProgressBar(false);
			state = 2;
		}
		public void ready(Object response)
		{
			// Viewers arrive as one id list with no reactions, so the adapter hides reaction text,
			// and state goes straight to 3 because viewers are never paged.
			ArrayList<Long> items_ids = (ArrayList<Long>) response;
			KApplication.getMissingUsers(items_ids);
			showProgressBar(false);
			runOnUiThread(new Runnable(){
				public void run()
				{
					adapter = new LikesAdapter(items_ids, null, LikesActivity.this);
					lv_user_list.setAdapter(adapter);
				}
			});
			state = 3;
		}
	};
	public final Callback callback_more = new Callback(this) {
		public void error(Throwable ex)
		{
			super.error(ex);
			showProgressBar(false);
			state = 2;
		}

		public void ready(Object response)
		{
			ArrayList<?> result = (ArrayList<?>) response;
			// A follow-up page is [ids, reaction ids], and both are appended to the existing
			// adapter at matching positions.
			final ArrayList<Long> items_ids = (ArrayList<Long>) result.get(0);
			final ArrayList<Long> reaction_ids = (ArrayList<Long>) result.get(1);
			KApplication.getMissingUsers(items_ids);
			ArrayList<Long> gids = new ArrayList<Long>();
			for (Long id : items_ids)
				if (id != null && id < 0)
					gids.add(id * -1);
			if (!gids.isEmpty())
				KApplication.getMissingGroups(gids);
			showProgressBar(false);
			runOnUiThread(new Runnable(){
				public void run()
				{
					adapter.addItems(items_ids, reaction_ids);
				}
			});
			// offset advances by the page size; for example, two full pages give 200 as the next
			// start.
			offset += items_ids.size();
			int len = items_ids.size();
			if (len < 100)
				state = 3;
			else
				state = 0;
		}
	};
	public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
		public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// An empty list never triggers paging.
			if (totalItemCount == 0)
				return;
			// Loads more when the last visible row is within two of the end and no request is
			// open. Example: total 100, first 90, visible 8 gives 98 >= 98. Setting state to 1
			// first keeps later onScroll calls from starting a second load.
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 2 && state == 0)
			{
				state = 1;
				showProgressBar(true);
				loadMore();
			}
		}
	};

	private void refreshInThread()
	{
		// Ignored while a request is running, so repeated refresh taps do not overlap.
		if (state == 1)
			return;
		showProgressBar(true);
		state = 1;
		new Thread()
		{
			public void run()
			{
				// A non-zero story_id switches to the story viewers request and skips the likes
				// request.
				if (story_id != 0)
				{
					KApplication.session.storiesGetViewers(owner_id, story_id, callbackViewers, LikesActivity.this);
					return;
				}
				KApplication.session.getLikeUsersWithExecute(item_type, item_id, owner_id, filter, callback, LikesActivity.this);
			}
		}.start();
	}

	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			// LikesAdapter.getView tags each row with the user id or the negated group id, or null
			// when the entry is not cached; an empty tag makes the click do nothing.
			String str = (String) view.getTag();
			if (Helper.isNotEmpty(str))
			{
				Long uid = Long.parseLong(str);
				if (uid < 0)
				{
					uid = uid * -1;
					Helper.showGroup(uid, LikesActivity.this);
				} else
				{
					Helper.ShowProfile(uid, LikesActivity.this);
				}
			}
		}
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.likes_list);
		setupRefreshButton();
		lv_user_list = (ListView) findViewById(R.id.lv_user_list);
		lv_user_list.setOnItemClickListener(onItemClickListener);
		lv_user_list.setOnScrollListener(scrollListener);
		item_id = getIntent().getLongExtra("com.zaltatro.app.item_id", 0);
		story_id = getIntent().getLongExtra("story_id", 0);
		owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
		item_type = getIntent().getStringExtra("com.zaltatro.app.item_type");
		boolean is_copies = getIntent().getBooleanExtra("com.zaltatro.app.is_copies", false);
		// The copies filter lists who shared the item instead of who liked it, and the header
		// title changes to match.
		if (is_copies)
			filter = "copies";

		if (story_id != 0)
		{
			setHeaderTitle(R.string.label_views);
		} else
		{
			setHeaderTitle(is_copies ? R.string.who_share_this : R.string.who_likes);
		}
		refreshInThread();
	}

	public boolean fillMenuItems(Menu menu)
	{
        // Item id 23 is the one onOptionsItemSelected handles as refresh.
        menu.add(0, 23, 500, R.string.refresh);
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		fillMenuItems(menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onRefreshButton()
	{
		refreshInThread();
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 23:
				refreshInThread();
				return true;
				default:
					return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy()
	{
		lv_user_list.setAdapter(null);
		super.onDestroy();
	}
}
