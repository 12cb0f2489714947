/*
 * Shows a paged list of posts for the current account, backed by a local database cursor that is
 * refreshed from the network: the saved-posts list when the "is_fave" argument is true, otherwise
 * the list fetched through getFavePosts. onCreate opens the cursor and, for is_fave, starts a
 * refresh; onCreateView binds the cursor to an adapter; the scroll listener pulls further pages
 * near the end of the list. Network results arrive in callbacks, which rewrite or append database
 * rows and then requery the cursor on the UI thread. The int field state gates paging, and only
 * the value 0 lets a new page start. Post tags are kept in memory, keyed by "ownerId_postId", and
 * the list of all tags is fetched once and cached.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.Linkify;
import com.zaltatro.utils.ScrollPauser;

import java.util.ArrayList;
import java.util.HashMap;

public class FavePostsFragment extends BaseFragment {
	/**
	 * Set from the "is_fave" argument in onCreate; selects the session call, how callback results
	 * are unpacked and which database rows are read and written.
	 */
	public boolean is_fave=false;
	public ListView lv_posts_list;
	public WallMessageListAdapter posts_adapter;
	public Cursor cursor;
	/**
	 * Page size for both session calls; offset grows by this amount after each accepted page.
	 */
	public final int post_page_size = 10;
	/**
	 * -1 until the first refresh finishes, 0 ready for the next page, 1 request in flight, 2 last
	 * page load failed, 3 no more pages.
	 */
	public int state=-1;
	/**
	 * Item offset sent with is_fave requests; refreshInThread resets it to 0.
	 */
	public int offset=0;
	/**
	 * Token returned with each non-fave page and passed back to fetch the next one; a refresh
	 * passes null to start from the beginning.
	 */
	public String next_from;
	public long account_id;
	public boolean card_style_news=false;
	public boolean old_style_news=false;
	
	
	/**
	 * Handles the first page after refreshInThread. For is_fave the result is the list itself,
	 * otherwise an Object[] holding the list and the next_from token.
	 */
	public final Callback posts_callback = new Callback(this.getActivity()){
		@Override
		public void ready(Object result) {
			ArrayList<WallMessage> messages;
			if (is_fave) {
				messages = (ArrayList<WallMessage>)result;
			} else {
				messages = (ArrayList<WallMessage>)((Object[])result)[0];
				next_from = (String)((Object[])result)[1];
			}
			storePostTags(messages);

			// Deleting before inserting makes the stored rows match exactly this first page; the
			// timing covers both writes.
			long dt = System.nanoTime();
			KApplication.db.deleteFavePosts(account_id, is_fave);
			KApplication.db.createFavePosts(messages, account_id, is_fave);
			Helper.reportDbWriteDuration(dt, "fpf_recreateFavePosts");
			requeryOnUiThread();
			
			// When either lookup returns true the cursor is requeried a second time, so the list
			// is redrawn after those lookups.
			boolean got_users = WallFragment.getUsers(messages);
			boolean got_groups = WallFragment.getGroups(messages);
			if (got_users || got_groups) {
				requeryOnUiThread();
			}
			
			// For is_fave, paging is enabled even after an empty first page; for the other list an
			// empty page leaves state unchanged, so no paging starts. Example: 10 posts arrive,
			// offset goes from 0 to 10 and the next is_fave request starts there.
			if (!messages.isEmpty() || is_fave) {
				offset += post_page_size;
				state = 0;
			}
			showProgressBar(false);
		}
		
		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		};
	};

	/**
	 * Rows without a NewsItemTag are ignored; otherwise a tap opens the post when clickOpensNews
	 * is true and shows the action menu when it is false.
	 */
	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView arg0, View view, int pos, long arg3) {
			
			NewsItemTag tag = (NewsItemTag)view.getTag();
			if (tag == null) return;
			
			if (NewsFragment.clickOpensNews()) {
				String post_id = tag.post_id;
				String wall_owner_id = tag.wall_owner_id;
				Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(wall_owner_id), false, true, FavePostsFragment.this.getActivity());
				return;
			}
	
			CreateContextMenu(tag);
		}
	};
	
	/**
	 * Returning false when taps do not open posts leaves the long press unconsumed, since the tap
	 * already shows the menu in that mode.
	 */
	public final AdapterView.OnItemLongClickListener onItemLongClickListener  = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView arg0, View view, int pos, long id) {
			
			if (!NewsFragment.clickOpensNews()) return false;
			
			NewsItemTag tag = (NewsItemTag)view.getTag();
			if (tag != null) {
				CreateContextMenu(tag);
			}
			return true;
		}
	};
	
	public final ScrollPauser pauser = new ScrollPauser();
	
	public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// With no rows there is no end of list to page from.
			if (totalItemCount==0) return;
			
			// load the next page when the list is scrolled close to its end
			if (firstVisibleItem+visibleItemCount >= totalItemCount-2) {
				// Setting state to 1 before loadMore keeps the repeated onScroll calls from
				// starting parallel requests. Example: 20 rows, first visible 15, 3 visible gives
				// 18 >= 18, so a load begins.
				if (state==0) {
		    		Log.i("FavePostsFragment", "Loading more");
		    		
		    		state = 1;
		    		loadMore();
		    		showProgressBar(true);
		    	}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			pauser.scrollStateChanged(scrollState);
		}
	};

	/**
	 * Appends the next page without deleting earlier rows. An empty page sets state 3 and an error
	 * sets 2, and both stop paging because the scroll listener acts only on 0.
	 */
	public final Callback callback_load_more = new Callback(getActivity()){
		
		@Override
		public void ready(Object result) {
			ArrayList<WallMessage> messages;
			if (is_fave) {
				messages = (ArrayList<WallMessage>)result;
			} else {
				messages = (ArrayList<WallMessage>)((Object[])result)[0];
				next_from = (String)((Object[])result)[1];
			}
			
			storePostTags(messages);
			
			KApplication.db.createFavePosts(messages, account_id, is_fave);
			
			WallFragment.getUsers(messages);
			WallFragment.getGroups(messages);

			if (!messages.isEmpty()) {
				offset += post_page_size;
				state = 0;
				showProgressBar(false);
			} else {
				state = 3;
				showProgressBar(false);
			}
			
			// The cursor is requeried only when rows were added.
			boolean got_new_messages = !messages.isEmpty();
			if (got_new_messages)
				requeryOnUiThread();
		}
		
		@Override
		public void error(Throwable e) {
			super.error(e);
			state = 2;
			showProgressBar(false);
		}
	};
	
	/**
	 * Opens the cursor shared by the adapter, requeryOnUiThread and the like actions; it has to
	 * exist before displayData runs.
	 */
	private void fetchData() {
		long dt = System.nanoTime();
		cursor = KApplication.db.fetchFavePosts(account_id, is_fave);
		Helper.reportDbReadDuration(dt, "fpf_fetchFavePosts", cursor, 10);
		startManagingCursor(cursor);
	}
	
	/**
	 * Any previous adapter is destroyed before a new one is bound to the current cursor.
	 */
	private void displayData() {
		if (posts_adapter != null) {
			posts_adapter.destroy();
		}
		
		posts_adapter = new WallMessageListAdapter((BaseActivity)getActivity(), cursor, this, null, 15);
		lv_posts_list.setAdapter(posts_adapter);
	}	
	
    /**
     * Runs the request on a new thread: is_fave pages by offset and tag_id, the other list by
     * next_from, and both deliver to callback_load_more.
     */
    private void loadMore() {
    	// async loader
		Thread th = new Thread(){
			public void run() {
				if (is_fave)
					KApplication.session.getFavePostsNew(post_page_size, offset, tag_id, callback_load_more, getActivity());
				else
					KApplication.session.getFavePosts(post_page_size, next_from, callback_load_more, getActivity());
        	}
    	};
    	th.start();
    }
    
    /**
     * The dialog maps a chosen position back to an action through menus.get(which), so the order
     * of additions fixes the positions. Example: clickOpensNews true, i_like true, is_fave false
     * gives six items, comments, add comment, unlike, who likes, copy text, remove, so position 2
     * runs code 4.
     */
    public void CreateContextMenu(NewsItemTag tag) {
		try {
			String post_id = tag.post_id;
			String wall_owner_id = tag.wall_owner_id;
			boolean i_like = tag.i_like;
	
			final ArrayList<MenuItemDetails> menus = new ArrayList();

			if (!NewsFragment.clickOpensNews()) {			
				String read_more_string = getString(R.string.read_more) + " (" + getString(R.string.links) + ")";
				menus.add(new MenuItemDetails(read_more_string, 11));
			}
			
			menus.add( new MenuItemDetails( R.string.label_menu_comments, 1 ));
			menus.add( new MenuItemDetails( R.string.label_menu_add_comment, 2 ));
			if (!i_like)
				menus.add(new MenuItemDetails( R.string.i_like, 3 ));
			else 
				menus.add(new MenuItemDetails( R.string.i_dont_like, 4 ));
			menus.add( new MenuItemDetails( R.string.who_likes, 8 ));
			menus.add( new MenuItemDetails( R.string.copy_text, 6 ));
			menus.add(new MenuItemDetails( R.string.label_remove_from_bookmarks, 12 ));
			if (is_fave)
				menus.add(new MenuItemDetails( R.string.fave_tags, 13 ));
			
			Dialog dialog=new AlertDialog.Builder(getActivity())
			.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							switch (menus.get(which).code) {
								case 1:
									Helper.ShowComments(1, Long.parseLong(post_id), Long.parseLong(wall_owner_id), FavePostsFragment.this.getActivity());
									break;
								case 3:
									NewsFragment.setLike(post_id, wall_owner_id, true, FavePostsFragment.this.getActivity(), FavePostsFragment.this.cursor, FavePostsFragment.this.account_id, false);
									return;
								case 4:
									NewsFragment.setLike(post_id, wall_owner_id, false, FavePostsFragment.this.getActivity(), FavePostsFragment.this.cursor, FavePostsFragment.this.account_id, false);
									return;
								case 6:
									Helper.copyText(tag.text, FavePostsFragment.this.getActivity());
									break;
								case 8:
									NewsFragment.showLikes(post_id, wall_owner_id, FavePostsFragment.this.getActivity());
									return;
									
								case 2:
									Helper.ShowCreateComment(post_id, wall_owner_id, FavePostsFragment.this.getActivity());
									return;
									
								case 12:
									removeFromFaves(post_id, wall_owner_id);
									break;
								case 11:
									Helper.showWallPost(Long.parseLong(post_id), Long.parseLong(wall_owner_id), false, true, FavePostsFragment.this.getActivity());
									break;
								case 13:
									// Built in the same "ownerId_postId" form as the keys of
									// tags_all.
									FavePostsFragment.this.post_for_tag = wall_owner_id+"_"+post_id;
									FavePostsFragment.this.showTagsForPost();
									break;
							}
						} catch (Throwable e) {
							e.printStackTrace();
							Helper.reportError(e);
						}
					}
				}).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			} catch (Throwable e) {
				Helper.reportError(e);
				e.printStackTrace();
			}
		};
	

    /**
     * Offset is reset inside the worker thread just before the request, and results go to
     * posts_callback, which replaces the stored first page.
     */
    private void refreshInThread() {
		state = 1;
		
		showProgressBar(true);
    	
    	Thread th = new Thread(){
    		public void run() {
				offset=0;
				if (is_fave)
					KApplication.session.getFavePostsNew(post_page_size, offset, tag_id, posts_callback, getActivity());
				else
					KApplication.session.getFavePosts(post_page_size, null, posts_callback, getActivity());
        	}
    	};
    	th.start();
	}
    
	/**
	 * The ids are parsed on the calling thread; the local row is deleted only when the server
	 * result is true.
	 */
	public final void removeFromFaves(final String post_id_in_string, final String wall_owner_id_in_string) {
		final Long post_id = Long.parseLong(post_id_in_string);
		final long wall_owner_id = Long.parseLong(wall_owner_id_in_string);
		Thread th = new Thread(() -> {
			Callback callback  = new Callback(getActivity()){
			@Override
			public void ready(Object result) {
				boolean OK = (Boolean)result;
				if (!OK) return;
					
					KApplication.db.deleteFavePost(account_id,is_fave, post_id, wall_owner_id);
					requeryOnUiThread();
				}
			};
			
			showProgressBar(true);
			KApplication.session.faveRemovePost(post_id, wall_owner_id, callback, getActivity());
			showProgressBar(false);
		} );
		th.start();
	}
	
	/**
	 * Skipped when the fragment has no activity; a null cursor is ignored.
	 */
	public void requeryOnUiThread() {
		if (getActivity() ==null) return;
		
	    getActivity().runOnUiThread(new Runnable() {
	      public void run() {
	      	if (cursor != null) cursor.requery();
          }
        });
	}
	
	/**
	 * Null until a tag is picked in showTagsDialog; sent with every is_fave request.
	 */
	public Integer tag_id=null;
	
	/**
	 * The account id comes from the session's string id. The cursor is opened here, before
	 * onCreateView binds it, and only the is_fave list refreshes automatically; the other waits
	 * for the refresh button.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		this.account_id = Long.parseLong(KApplication.session.getMid());
		old_style_news = NewsCursorAdapter.getOldStyleFlag(getActivity());
		card_style_news  = NewsCursorAdapter.getCardStyleFlag(getActivity());
		
		if (getArguments() != null) {
			is_fave = getArguments().getBoolean("is_fave", false);
		}
		
		fetchData();
		if (is_fave) 
			refreshInThread();
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.fave_posts_fragment, container, false);	
	    
	    lv_posts_list = (ListView) v.findViewById(R.id.lv_posts_list);
	    lv_posts_list.setOnItemClickListener(onItemClickListener);
	    lv_posts_list.setOnItemLongClickListener(onItemLongClickListener);
	    lv_posts_list.setOnScrollListener(scrollListener);
	    // Card style without old style drops the row dividers.
	    if (!old_style_news && card_style_news)
	    	lv_posts_list.setDividerHeight(0);
	    NewsFragment.setupWideDivider(card_style_news, old_style_news, lv_posts_list);	    
	    
	    displayData();
	    
	    return v;
	}
	
	@Override
	public void fillMenuItems(Menu menu) {
		if (is_fave)
			menu.add(0, 1, 500, R.string.fave_tags); 
	}
	
	/**
	 * Maps "ownerId_postId" to a post's tag id list; filled from loaded posts and updated after a
	 * successful setFaveTags.
	 */
	public final HashMap tags_all = new HashMap();

	@Override
    public boolean onOptionsItemSelected(MenuItem item){
    	
    	switch (item.getItemId()) {
	    	case 1:
		    	showAllTags();
		    	return true;
    	}

    	return super.onOptionsItemSelected(item);    	
    }

	/**
	 * Each tag entry is an Object[] with its id at index 0 and title at index 1; titles keep list
	 * order, so dialog positions index tags directly.
	 */
	public final CharSequence[] getTagTitles(ArrayList<Object[]> tags) {
		CharSequence[] tag_names = new CharSequence[tags.size()];
		for(int i=0;i<tags.size();++i) {
			tag_names[i] = (String)tags.get(i)[1];
		}
		return tag_names;
	}
	
	/**
	 * All tags, loaded once by showAllTags or showTagsForPost; null means not yet loaded.
	 */
	public ArrayList tags = null;
	
	/**
	 * Uses the cached list when present; otherwise fetches it on a new thread and opens the dialog
	 * on the UI thread, skipping the dialog if the activity is gone while still caching the
	 * result.
	 */
	public final void showAllTags() {
		if (tags != null) {
			showTagsDialog();
			return;
		}
		
		Thread th = new Thread(() -> {
			Callback callback = new Callback(getActivity()){
				@Override
				public void ready(Object result) {
					tags = (ArrayList)result;
					
					if (FavePostsFragment.this.getActivity()==null || FavePostsFragment.this.getActivity().isFinishing())
						return;
					
					FavePostsFragment.this.getActivity().runOnUiThread(() -> showTagsDialog());
				}
			};
			
			KApplication.session.getFaveTags(callback, getActivity());
		} );
		th.start();
	}

	/**
	 * Picking a tag stores its id and reloads the list from the first page for that tag.
	 */
	public final void showTagsDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity())
		.setItems(getTagTitles(tags), (dialog, which) -> {
			tag_id = (Integer)((Object[])tags.get(which))[0];
			refreshInThread();
		} );
		builder.create().show();
	}

	public String post_for_tag;

	/**
	 * Same load-once pattern as showAllTags, ending in the per-post dialog.
	 */
	public final void showTagsForPost() {
		if (tags != null) {
			showTagsForPostDialog();
			return;
		}
		
		Thread th = new Thread(() -> {
			Callback callback = new Callback(getActivity()){
				@Override
				public void ready(Object result) {
					tags = (ArrayList)result;
					
					if (FavePostsFragment.this.getActivity()==null || FavePostsFragment.this.getActivity().isFinishing())
						return;
					
					FavePostsFragment.this.getActivity().runOnUiThread(() -> showTagsForPostDialog());
				}
			};
					
			KApplication.session.getFaveTags(callback, getActivity());
		} );
		th.start();
	}

	/**
	 * Boxes are pre-checked from tags_all; a post with no entry starts with all unchecked.
	 * Example: tag ids 5, 7, 9 and stored [7] give false, true, false.
	 */
	public final void showTagsForPostDialog() {
		boolean[] checked = new boolean[tags.size()];
		ArrayList tags_selected = (ArrayList)tags_all.get(post_for_tag);
		if (tags_selected != null) {
			for(int i=0;i<tags.size();++i) {
				checked[i] = tags_selected.contains(((Object[])tags.get(i))[0]);
			}
		}
		
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity())
			.setMultiChoiceItems(getTagTitles(tags), checked, null)
			.setPositiveButton("OK", (dialog, which) -> {
				final ArrayList<Integer> selected_tags = new ArrayList<Integer>();

				
				// The multi-choice listener is null, so the choices are read from the dialog's
				// list view when OK is pressed.
				ListView list = ((AlertDialog)dialog).getListView();
				SparseBooleanArray checkedItems = list.getCheckedItemPositions();
				
				for(int i=0;i<tags.size();++i) {
					if (checkedItems.get(i)) 
						selected_tags.add((Integer)((Object[])tags.get(i))[0]);					
				}
				
				Thread th = new Thread(() -> {
					showProgressBar(true);
					
					Callback callback = new Callback(getActivity()){
						@Override
						public void ready(Object result) {
							// tags_all changes only in ready, so a failed request keeps the
							// earlier selection.
							tags_all.put(post_for_tag, selected_tags);
						}
					};
					
					// The key splits at "_" into owner id and post id, each parsed as int; "-5_3"
					// gives owner -5 and post 3.
					KApplication.session.setFaveTags("post", Integer.parseInt(post_for_tag.split("_")[0]), Integer.parseInt(post_for_tag.split("_")[1]), selected_tags, callback, getActivity());
					showProgressBar(false);
				} );
				th.start();
			} );
		builder.create().show();
	}

	/**
	 * Posts with null tags leave any earlier entry for that key in place.
	 */
	public final void storePostTags(ArrayList<WallMessage> messages) {
		for(WallMessage message : messages) {
			if (message.tags!=null) {
				tags_all.put(message.to_id+"_"+message.id, message.tags);
			}
		}
	}
	
	@Override
    public void onDestroy() {
		// The list drops its adapter before the adapter is destroyed.
		if (lv_posts_list != null) {
			lv_posts_list.setAdapter(null);
		}
		if (posts_adapter != null) posts_adapter.destroy();
		posts_adapter = null;
	   	super.onDestroy();
    }
	
	@Override
	public void onRefreshButton() {
		refreshInThread();
	}	
	
	@Override
	public void onResume() {
		// The hint is shown only for the non-fave list.
		if (!is_fave)
			likedPostsHint();
		super.onResume();
	}
	
	public boolean hint_displayed = false;
	
	/**
	 * Shown once per fragment instance. Links in the message are turned into spans, and the
	 * movement method is set after show because the message view exists only once the dialog is
	 * displayed.
	 */
	public final void likedPostsHint() {
		if (hint_displayed) return;
		
		hint_displayed = true;
		SpannableString s = new SpannableString("ВК отключил сторонним приложениям доступ к спискам понравившихся постов и видео.\n"
							 +"\n"
							 +"https://social.example/wall-26062647_933680\n"
	  						 +"\n"+"Пока что эти списки можно открыть на сайт ВК или в официальном приложении ВК - себе они не отключили.\n"
							 +"\n"+"Если для вас это важно, можете попросить техподдержку ВК https://social.example/im?sel=-22884714 чтобы они вернули сторонним приложениям доступ к списку понравившихся постов. Мы им писали, толку пока нет. Но если им разные люди будут жаловаться, может всё-таки обратят внимание.");
		Linkify.addWebLinks(s);
	
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setMessage(s)
		.create();
		
		dialog.show();
		
		((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}	
}
