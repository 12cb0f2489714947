/*
 * Shows the account's news feed in a list backed by a local database cursor: pages come from the
 * session's getNews call on background threads, are written to the database, and the cursor is
 * then requeried on the UI thread. The state field gates paging. onScroll starts loadMore only
 * while it is 0, and the refresh, load-more and error paths move it between 0 (idle), 1 (loading),
 * 2 (failed refresh) and 3 (nothing more to load). The paging token from is taken from each
 * response, saved to preferences in onStop and read back in onCreate. Fresh results either replace
 * the stored feed at once or wait behind a snackbar, depending on the key_show_new_posts
 * preference and whether the refresh was manual. Ad items are thinned by checkAdCount, and item
 * clicks open posts or build a context menu whose entries dispatch by numeric code.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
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
import android.widget.ListView;
import android.widget.Toast;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.KException;
import com.zaltatro.app.api.NewsItem;
import com.zaltatro.app.api.Newsfeed;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.AdEvents;
import com.zaltatro.utils.PrefsCache;
import com.zaltatro.utils.RepostHelper;

import java.util.ArrayList;

public class NewsFragment extends BaseFragment
{
	/**
	 * Paging gate read by onScroll. It starts at -1 until onCreate sets it to 0, and any value
	 * other than 0 stops scroll-triggered loading.
	 */
	public int state = -1;
	/**
	 * List position passed in the fragment arguments; displayData applies it once and resets it to
	 * -1, which means no position is pending.
	 */
	public int scroll_to_pos = -1;
	/**
	 * Cursor over the stored news rows for account_id, replaced by fetchData on a background
	 * thread and closed in fetchData and onDestroy.
	 */
	public Cursor cursor;
	public NewsCursorAdapter notes;
	/**
	 * Comma-separated item types sent to getNews, built by initFilterParams; every case that sets
	 * it ends the list with ads_post.
	 */
	public String filter;
	public long account_id;
	/**
	 * Paging token copied from each response's new_from; loadMore stops when it is null or empty.
	 */
	public String from=null;
	/**
	 * Source list sent to getNews; initFilterParams sets it to null for the All and video filters.
	 */
	public String source_ids = null;
	public boolean card_style_news = false;
	public boolean old_style_news = false;

	/**
	 * Passed to getNews; only the photo filter sets it, to 20.
	 */
	public Integer max_photos = null;
	/**
	 * Whether the current refresh was started by the user. The refresh callback reads it to choose
	 * between writing results at once and offering a snackbar.
	 */
	public boolean manual = true;
	public ListView lv_posts_news_list;
	public MiniPlayer player;

	/**
	 * Page size for getNews, static so every instance shares it. callback_load_more raises it in
	 * steps of 20 after empty pages, and refreshInThread resets it to 20.
	 */
	public static int count = 20;
	/**
	 * Minimum number of non-ad items that must separate two kept ads, read once per instance from
	 * the cached preference mna. The default 0 lets every ad through.
	 */
	public final short min_non_ad_count = (short) PrefsCache.getPrefs().getInt("mna", 0);
	/**
	 * Non-ad items seen since the last kept ad. It persists between checkAdCount calls, so a
	 * load-more page continues the count from the previous page.
	 */
	public short non_ad_count;

	/**
	 * Static flag read and cleared in onStart to force a full refresh with the saved filter;
	 * onCreate also clears it.
	 */
	public static boolean redisplay_data= false;

    public final int type = 0; //0 - новостная лента

	/**
	 * Runs on the calling thread, which refreshInThread makes a worker. It passes null where
	 * loadMore passes from, so the request starts a new sequence instead of continuing one; the
	 * result arrives in callback.
	 */
	public void Refresh(boolean manual)
	{
		this.manual=manual;
		KApplication.session.getNews(null, (long) count, null, null,source_ids, filter, max_photos, callback, getActivity());
	}

	public final Callback callback = new Callback(getActivity()) //обновление ленты
	{
		@Override
		public void error(Throwable ex)
		{
            // After the base handling, the progress bar is cleared and state becomes 2, so
            // scrolling does not start load-more after a failed refresh.
            super.error(ex);
            showProgressBar(false);
			state = 2;
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		public void ready(Object o)
		{
            try
            {
                final Newsfeed ns = (Newsfeed) o;

                // An empty or missing page sets state 3, which blocks load-more; the finally block
                // still hides the progress bar.
                if (ns.items == null || ns.items.isEmpty()) {
                    state = 3;
                    return;
                }

                AdEvents.reportLoad(ns.items);

                // Setting the gap counter to 1000 lets the first ad of a fresh feed survive
                // checkAdCount whenever mna is at most 1000.
                non_ad_count = (short) 1000;
                ns.items = checkAdCount(ns.items);
                state = 0;

                // Results wait behind a snackbar only for automatic refreshes when auto-show is
                // off and the stored list is not known to be empty. For example, a startup refresh
                // over a 30-row cursor shows the snackbar, while a manual refresh or a 0-row
                // cursor writes the feed at once.
                if (!manual && (cursor == null || cursor.getCount() != 0) && !NewsFragment.shouldDisplayNewPosts()) {
                    displaySnackBar(ns);
                } else {
                    displayNewPosts(ns, true);
                }
            } finally {
                showProgressBar(false);
            }
		}
	};


	public NewsFragment()
	{
		super();
	}


	/**
	 * Adds the filter entry at order 7000; onOptionsItemSelected opens the source dialog when it
	 * is chosen.
	 */
	@Override
	public void fillMenuItems(Menu menu)
	{
        menu.add(0, MENU_FILTER, 7000, R.string.menu_filter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id=item.getItemId();

        if(id==MENU_FILTER)
        {
   			showSourcesDialog();
        	return true;
        }

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Opens the stored post by its news row id with dont_refresh set. For ads, it reports the open
	 * with the owner_post id string after the activity is started.
	 */
	public final void showWallPostFromNews(Long _id, boolean ad, String string_post_id, String ad_data, String ad_track_code)
	{
   	 	Intent intent = new Intent();
   	  	intent.setClass(getActivity(), com.zaltatro.app.WallMessageActivity.class);
   	  	intent.putExtra("news_id", _id);
   	  	intent.putExtra("dont_refresh", true);
   	  	intent.putExtra("ad", ad);
   	  	startActivity(intent);
   	  	if(ad)
   	  		AdEvents.reportOpen(string_post_id, ad_data, ad_track_code);
	}

	/**
	 * Closes the previous cursor and queries on a new thread. The fresh cursor goes to displayData
	 * on the UI thread only if the fragment is still attached to an activity.
	 */
	private void fetchData()
	{
		if(cursor!=null)
			cursor.close();

		new Thread(() -> {
            try {
                long nano = System.nanoTime();
                NewsFragment.this.cursor = KApplication.db.fetchPostNews(NewsFragment.this.account_id, type);
                Helper.reportDbReadDuration(nano, "nf_fetchPostNews", NewsFragment.this.cursor);

                if (NewsFragment.this.cursor != null && cursor.getCount() >= 0 && getActivity() != null)
                    NewsFragment.this.getActivity().runOnUiThread(() -> NewsFragment.this.displayData());
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }).start();
	}

	// Обработчик нажатия на элемент ленты
	public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			try {
				// The adapter sets a tag on each row that carries the ids and flags used below;
				// rows without a tag are ignored.
				NewsItemTag tag = (NewsItemTag) view.getTag();
				if (tag == null) {
					return;
				}

				// When clicks open posts, post and ad rows open the post screen and every other
				// type gets the context menu. When they do not, every click gets the menu.
				if (clickOpensNews()) {
					boolean ad = tag.type.equals("ads");
					if (tag.type.equals("post") || ad) {
						showWallPostFromNews(tag._id, ad, tag.wall_owner_id + "_" + tag.post_id, tag.ad_data, tag.track_code);
					} else {
						CreateContextMenu(tag);
					}
				} else {
					CreateContextMenu(tag);
				}
			} catch(Throwable ex) {
				Helper.reportError(ex);
				ex.printStackTrace();
				// On OutOfMemoryError the image loader's memory cache is cleared to free space.
				if(ex instanceof OutOfMemoryError)
					KApplication.getImageLoader().clearMemoryCache();
			}
		}
	};

	/**
	 * True when the news_click_key_4 preference holds its default value 0.
	 */
	public static boolean clickOpensNews()
	{
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext()).getString("news_click_key_4", "0").equals("0");
	}

	public final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener()
	{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			try {
				// When a normal click already shows the menu, returning false leaves the long
				// press unconsumed. Otherwise the menu is shown, and true is returned even after
				// an error.
				if (!clickOpensNews()) {
					return false;
				}

				NewsItemTag tag = (NewsItemTag) view.getTag();
				if (tag != null) {
					CreateContextMenu(tag);
				}
			} catch(Throwable ex) {
				Helper.reportError(ex);
				ex.printStackTrace();
				if(ex instanceof OutOfMemoryError)
					KApplication.getImageLoader().clearMemoryCache();
			}
			return true;
		}
	};

	public void CreateContextMenu(final NewsItemTag tag)//создает контекстное меню для элемента ленты
	{
    	// Entries are added per tag type, each paired with a numeric action code. The dialog index
    	// matches the list index, so the click handler looks the code up in menus.
    	final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
    	final String photo_owner_id = tag.photo_owner_id;
    	Photo photo = null;
    	// The album entry needs the album id of the stored photo row. Without a stored photo,
    	// album_id stays null and the album entry is left out.
    	if(photo_owner_id!=null)
    		photo=KApplication.db.fetchPhoto(tag.photo_id, Long.parseLong(tag.photo_owner_id), account_id);
		final String	album_id =photo != null ? Long.toString(photo.aid) : null;
    	final String post_id=tag.post_id;
    	final String post_owner_id=tag.wall_owner_id;
    	final String friends = tag.friends;
    	final String  friend_ids = tag.friend_ids;

    	if(tag.type.equals("post") || tag.type.equals("ads"))
    	{
    		if (!clickOpensNews()) { //если в настройках нажатие не открывает пост
				menus.add(new MenuItemDetails(getString(R.string.read_more) + " (" + getString(R.string.links) + ")", 11));
			}
    		if(tag.comment_can_post)
    			menus.add(new MenuItemDetails(R.string.label_menu_add_comment, 2));
    		menus.add(new MenuItemDetails(R.string.who_likes, 8));
    		menus.add(new MenuItemDetails(R.string.who_share_this, 18));
    	}
    	if(album_id!=null && !album_id.isEmpty())
    		menus.add(new MenuItemDetails(R.string.label_menu_photoalbum, 3));
    	if(tag.type.equals("post") || tag.type.equals("ads"))
    		menus.add(new MenuItemDetails(R.string.label_copy, 7));
    	// Friend rows get one entry per name, coded 100 plus its index. The handler maps the code
    	// back to the same index in friend_ids, so names split on comma-space must line up with
    	// ids split on comma. For example, names A, B and ids 5,7 give codes 100 and 101, and
    	// tapping B opens profile 7.
    	if(tag.type.equals("friend"))
    	{
    		String fns[] = friends.split(", ");
    		if(fns!=null && fns.length>0)
    			for(int i=0; i<fns.length; i++)
    				menus.add(new MenuItemDetails(fns[i],  100+i));
    	}
    	// Code 24 hides this single item through ignoreItem, while code 14 below hides everything
    	// from its source through hidePost.
    	if(tag.type.equals("post") || tag.type.equals("photo") || tag.type.equals("ads") || tag.type.equals("wall_photo") || tag.type.equals("photo_tag"))
    		menus.add(new MenuItemDetails(R.string.hide_this_post, 24));
    	if(tag.type.equals("post") || (album_id!=null && !album_id.isEmpty()) || tag.type.equals("ads"))
    		menus.add(new MenuItemDetails(R.string.label_hide_post, 14));
    	// Reporting is offered only for posts on a wall other than the current account's own.
    	if((tag.type.equals("post") || tag.type.equals("ads")) && !KApplication.session.getMid().equals(post_owner_id))
    		menus.add(new MenuItemDetails(R.string.label_complain_report, 23));
    	if(tag.type.equals("post") || tag.type.equals("ads")) {
			menus.add(new MenuItemDetails(R.string.label_add_to_bookmarks, 25));
		}

    	if (!TextUtils.isEmpty(tag.advertiser_info_url)) {
    		menus.add(new MenuItemDetails("О рекламодателе", 26));
		}

    	// With no applicable entries, no dialog is shown.
    	if(menus.isEmpty())
    		return;

    	final boolean is_ad = tag.type.equals("ads");

    	AlertDialog mc = new AlertDialog.Builder(getActivity())
		    .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					try {
						if (menus.get(item).code == 1) {
							Helper.ShowComments(1, Long.valueOf(Long.parseLong(post_id)), Long.parseLong(post_owner_id), getActivity());
						} else if (menus.get(item).code == 2) {
							Helper.ShowCreateComment(post_id, post_owner_id, getActivity());
						} else if (menus.get(item).code == 3) {
							Helper.ShowAlbum(photo_owner_id, Long.parseLong(album_id), getActivity());
						} else if (menus.get(item).code == 7) {
							Helper.createCopyContextMenu(tag.text, tag.wall_owner_id, tag.post_id, getActivity());
						} else if (menus.get(item).code == 8) {
							showLikes(post_id, post_owner_id, getActivity());
						} else if (menus.get(item).code == 11) {
							showWallPostFromNews(tag._id, is_ad, tag.wall_owner_id + "_" + tag.post_id, tag.ad_data, tag.track_code);
						} else {
							// For ads, code 14 goes to the ad_data overload, which skips the owner
							// choice. Other posts pass their copy owners, so a repost can offer
							// its original author.
							if (menus.get(item).code == 14) {
								if (!is_ad)
									hidePost(Long.parseLong(post_owner_id), tag.copy_owner_group, tag.copy_owner_user);
								else
									hidePost(Long.parseLong(post_owner_id), tag.ad_data);
							} else if (menus.get(item).code == 24) {
								// Parsing throws for a missing id; the catch below reports the
								// error instead of letting it escape the dialog.
								long wall_owner_id = Long.parseLong(post_owner_id);
								long wall_post_id = Long.parseLong(tag.post_id);

								ignoreItem(tag.type, wall_owner_id, wall_post_id, tag._id, tag.ad_data);
							} else if (menus.get(item).code == 18) {
								showLikes(post_id, post_owner_id, true, getActivity());
							} else if (menus.get(item).code == 23) {
								if (!is_ad) {
									new ReportHelper(getActivity(), tag.text, tag.copy_text).showReportPostDialog(Long.parseLong(post_id), Long.parseLong(post_owner_id), true);
								} else {
									new ReportHelper(getActivity(), tag.text, tag.copy_text).showReportAdDialog(tag.ad_data);
								}
							} else if (menus.get(item).code == 25) {
								addToFaves(Long.parseLong(post_id), Long.parseLong(post_owner_id));
							} else if (menus.get(item).code == 26) {
								Helper.openUrlInBrowser(tag.advertiser_info_url, getActivity());
							}
						}

						// Checked after the chain above, which handles no code of 100 or more. The
						// range check on num keeps an index past the end of the id list from
						// opening a profile.
						if(menus.get(item).code>=100 && friend_ids!=null)
						{
							String frids[] = friend_ids.split(",");
							int num = menus.get(item).code-100;
							if(num>=0 && frids!=null && num<frids.length)
								Helper.ShowProfile(frids[num], getActivity());
						}
					} catch(Throwable ex) {
						ex.printStackTrace();
						Helper.reportError(ex);
					}
			}
		}).create();
		mc.setCanceledOnTouchOutside(true);
		mc.show();
    }

	/**
	 * Overload without a reaction id.
	 */
	public static void setLike(final String post_id_str, final String owner_id_str, final boolean like, final Activity activity, final Cursor cursor, final long account_id, boolean ad)
	{
		setLike(post_id_str, owner_id_str, like, activity, cursor, account_id, ad, null);
	}

	/**
	 * Parses both ids up front, so a non-numeric id throws before any request. The callback
	 * updates the stored like state and requeries the caller's cursor on that activity's UI
	 * thread.
	 */
	public static void setLike(final String post_id_str, final String owner_id_str, final boolean like, final Activity activity,
								final Cursor cursor, final long account_id, boolean ad, final Integer reaction_id)
	{
		final Long owner_id=Long.parseLong(owner_id_str);
		final Long post_id=Long.parseLong(post_id_str);

		Callback callback = new Callback(activity)
		{
			@Override
			public void error(Throwable ex)
			{
				super.error(ex);
				if(ex instanceof KException)
				{
				    int error_code = ((KException) ex).error_code;
					// For KException codes 215 and 216, the stored like flag is still set to the
					// requested value, with a null count.
					if(error_code == 215 || error_code == 216)
					{
						KApplication.db.updatePostLikes(post_id, owner_id, null, like, account_id, null, null);
						requeryOnUiThread(activity, cursor);
					}
				}
			}

			@Override
			public void ready(Object o)
			{
				Long likes_count = (Long) o;
				KApplication.db.updatePostLikes(post_id, owner_id, likes_count, like, account_id, null, null);
				requeryOnUiThread(activity, cursor);
			}

			public final void requeryOnUiThread(final Activity activity, final Cursor cursor)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(cursor!=null)
							cursor.requery();
					}
				});
			}
		};

		// The request runs on its own thread, so the click report below does not wait for it. A
		// non-zero reaction_id is reported as a reaction, and anything else as a like.
		setLikeInternal(like, owner_id, post_id, callback, activity, ad, reaction_id);

		String adRef = activity.getClass().getSimpleName();
		if (reaction_id != null && reaction_id != 0) {
			Helper.reportItemClick(adRef, "reaction");
		} else {
			Helper.reportItemClick(adRef, "like");
		}
	}

	public static void setLikeInternal(final boolean like, final Long owner_id, final Long post_id, final Callback callback_like, final Activity activity, final boolean ad)
	{
		setLikeInternal(like, owner_id, post_id, callback_like, activity, ad, null);
	}

	/**
	 * Ads are liked and unliked under the item type post_ads, other posts under post; reaction_id
	 * is sent only with addLike.
	 */
	public static void setLikeInternal(final boolean like, final Long owner_id, final Long post_id, final Callback callback_like, final Activity activity, final boolean ad, final Integer reaction_id)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				if(like)
					KApplication.session.addLike(owner_id, post_id, ad ? "post_ads" : "post", null, reaction_id, callback_like, activity);
				else
					KApplication.session.deleteLike(owner_id, ad ? "post_ads" : "post", post_id, callback_like, activity);
			}
		}.start();
	}

	public static void setupWideDivider(boolean card_style_news, boolean old_style_news, ListView lv_posts_news_list)
    {
        // The 13 dip themed separator applies only with the light theme or KateMaterialDark, when
        // neither card nor old style is on and the theme is not KateTransparent; otherwise the
        // list keeps its divider.
        if((ThemeColorsHelper.isLightTheme() || BaseActivity.Theme==R.style.KateMaterialDark) && !card_style_news && !old_style_news && BaseActivity.Theme != R.style.KateTransparent)
        {
            int res_divider = ThemeColorsHelper.isLightTheme() ? R.drawable.card_separator : R.drawable.card_separator_dark;
            lv_posts_news_list.setDivider(KApplication.current.getResources().getDrawable(res_divider));
            lv_posts_news_list.setDividerHeight(Helper.getDIP(13.0));
        }
    }

    private final static int MENU_FILTER = 61;

    /**
     * Negative codes pick a source filter and 0 shows everything. initFilterParams switches on
     * these same values, so a code changed here needs the matching case there.
     */
    public final void showSourcesDialog() {
        final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
        AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.news_sources);

		final int FILTER_ALL = 0;
		final int FILTER_FRIENDS_ONLY = -1;
		final int FILTER_GROUPS_ONLY = -2;
        final int FILTER_PHOTOS = -3;
        final int FILTER_AUDIO = -5;
        final int FILTER_VIDEO = -6;

        menus.add(new MenuItemDetails(R.string.all, FILTER_ALL));
        menus.add(new MenuItemDetails(R.string.label_menu_friends, FILTER_FRIENDS_ONLY));
        menus.add(new MenuItemDetails(R.string.communities, FILTER_GROUPS_ONLY));
        menus.add(new MenuItemDetails(R.string.str_title_photos, FILTER_PHOTOS));
        menus.add(new MenuItemDetails(R.string.title_audio_info, FILTER_AUDIO));
        menus.add(new MenuItemDetails(R.string.title_videos_info, FILTER_VIDEO));

        // Preselects the saved filter; a saved code not in this list falls back to position 0,
        // All.
        final int checked_pos = getSelectedFilterPos(menus);
        adb.setSingleChoiceItems(MenuItemDetails.toArray(menus), checked_pos, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					changeSource(menus.get(which).code);
					dialog.dismiss();
				}
		});

        AlertDialog ad=adb.create();
        ad.show();

    }

    /**
     * Parameters are set before the refresh thread starts, because Refresh reads filter,
     * source_ids and max_photos. The code is then persisted for the next onCreate and onStart.
     */
    private void changeSource(int selected_data) {
		initFilterParams(selected_data);
        refreshInThread(true);
	    reportNewsApi("changeSource");
		saveSelectedFilterId(selected_data);
	}

    /**
     * The stored value is the filter code chosen in showSourcesDialog, kept under news_filter.
     */
    public final void saveSelectedFilterId(int max_photos) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit();
        editor.putInt("news_filter", max_photos);
        editor.apply();
    }

    public final int getSelectedFilterId() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sharedPreferences.getInt("news_filter", 0);
    }

    public final int getSelectedFilterPos(ArrayList<MenuItemDetails> menu_items) {
        int filter_id = getSelectedFilterId();

        for (int i = 0; i < menu_items.size(); i++) {
            MenuItemDetails item = menu_items.get(i);
            if (item.code == filter_id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds the item type list from four preferences, each on by default, then picks source_ids,
     * filter and max_photos for the code. Unknown codes leave all three unchanged.
     */
    public final void initFilterParams(int selected_data) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		boolean only_post = sp.getBoolean(getString(R.string.key_news_post), true);
		boolean only_photo = sp.getBoolean(getString(R.string.key_news_photo), true);
		boolean only_photo_tag = sp.getBoolean(getString(R.string.key_news_photo_tag), true);
		boolean only_friends = sp.getBoolean(getString(R.string.key_news_friend), true);

		String news = "";
		if (only_post) news += ",post";
		if (only_photo) news += ",photo";
		if (only_photo_tag) news += ",photo_tag";
		if (only_friends) news += ",friend";

        // Each enabled type was appended with a leading comma, so the first character is dropped.
        // For example, with only post and friend on, ",post,friend" becomes "post,friend", and the
        // All case sends post,friend,ads_post.
        if (!news.isEmpty())
            news = news.substring(1);

        switch (selected_data) {

            case -6:
                source_ids = null;
                filter = "video" + ",ads_post";
                max_photos = null;
                break;
            case -5:
                source_ids = "friends,following";
                filter = "audio" + ",ads_post";
                max_photos = null;
                break;
            case -3:
                source_ids = "friends,following";
                filter = "photo,photo_tag,wall_photo" + ",ads_post";
                max_photos = 20;
                break;
            case -2:
                source_ids = "groups,pages";
                filter = news + ",ads_post";
                max_photos = null;
                break;
            case -1:
                source_ids = "friends";
                filter = news + ",ads_post";
                max_photos = null;
                break;
            case 0:
                source_ids = null;
                filter = news + ",ads_post";
                max_photos = null;
                break;
            default:
                break;
        }
    }

	/**
	 * Does nothing before a session exists or the list is inflated. Otherwise the old adapter is
	 * destroyed before a new one wraps the current cursor.
	 */
	private void displayData() {

		if (KApplication.session == null || lv_posts_news_list == null)
			return;

		try {
			if (notes != null) {
				notes.destroy();
				notes = null;
			}
	        notes = new NewsCursorAdapter((BaseActivity)getActivity(), cursor, this);

	        lv_posts_news_list.setAdapter(notes);
	        // A position from the arguments is applied once, then cleared so later redisplays do
	        // not jump back to it.
	        if(scroll_to_pos!=-1)
			{
				lv_posts_news_list.setSelection(scroll_to_pos);
				scroll_to_pos=-1;
			}

			// The saved position is restored only when new posts are not shown automatically, the
			// same mode in which onStop saves it.
			if (!shouldDisplayNewPosts()) {
				restoreScrollPos();
			}
		} catch (Exception ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the per-account position and pixel offset written by saveScrollPos; both default to 0,
	 * the top of the list.
	 */
	public final void restoreScrollPos() {
		try {
			int pos = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("news_pos_" + account_id, 0);
			int offset = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("news_offset_" + account_id, 0);
			lv_posts_news_list.setSelectionFromTop(pos, offset);
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	/**
	 * Stores the first visible position and the top of its view, which is 0 or negative when the
	 * row is partly scrolled off. For example, row 12 with 40 px hidden saves 12 and -40, and
	 * setSelectionFromTop(12, -40) brings it back.
	 */
	public final void saveScrollPos() {

		try {
			int pos = lv_posts_news_list.getFirstVisiblePosition();
			int offset = 0;
			if(lv_posts_news_list.getChildAt(0)!=null) {
				offset = lv_posts_news_list.getChildAt(0).getTop();
			}

			PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit()
					.putInt("news_pos_" + account_id, pos)
					.putInt("news_offset_" + account_id, offset)
					.apply();
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	/**
	 * Callable from any thread. Requerying the cursor lets the adapter pick up rows written by the
	 * database calls, and scrollTop moves the list to the first row. Nothing happens once the
	 * fragment has no activity.
	 */
	public void requeryOnUiThread(final boolean scrollTop)
	{
		if(getActivity()==null)
			return;

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(cursor!=null)
					cursor.requery();

				if (scrollTop && lv_posts_news_list != null) {
					lv_posts_news_list.setSelection(0);
				}
			}
		});
	}



	/**
	 * Preference key_show_new_posts, off by default. When it is on, automatic refreshes replace
	 * the feed at once, and scroll positions are neither saved nor restored.
	 */
	public static boolean shouldDisplayNewPosts() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		return sharedPreferences.getBoolean("key_show_new_posts", false);
	}

	/**
	 * Listeners are attached before fetchData, so they are in place when displayData sets the
	 * adapter. Card style without old style sets the divider height to 0, after setupWideDivider
	 * has applied the wide divider where its conditions hold.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.posts_news_list, container, false);

		initSwipeRefreshLayout(view);

		lv_posts_news_list = (ListView) view.findViewById(R.id.lv_posts_news_list);
        lv_posts_news_list.setOnItemClickListener(onItemClickListener);
        lv_posts_news_list.setOnItemLongClickListener(onItemLongClickListener);
        lv_posts_news_list.setOnScrollListener(scrollListener);


        setupWideDivider(card_style_news, old_style_news, lv_posts_news_list);

        if(!old_style_news && card_style_news)
		    lv_posts_news_list.setDividerHeight(0);

        fetchData();

		player = (MiniPlayer) view.findViewById(R.id.mini_player);
		if (player != null) {
			player.setActive(false);
		}

		return view;
	}

	/**
	 * Everything after the session check needs a logged-in session, because the account id is
	 * parsed from its mid.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		if(KApplication.session==null)
			return;


		account_id=Long.parseLong(KApplication.session.getMid());

		if(getArguments()!=null)
			scroll_to_pos=getArguments().getInt("com.zaltatro.app.post_cursor_position",-1);

		redisplay_data=false;

		state=0;

		// Restores the paging token saved by storeFrom, so load-more can continue from where the
		// previous instance stopped.
		restoreFrom();

		old_style_news = NewsCursorAdapter.getOldStyleFlag(getActivity());
		card_style_news = NewsCursorAdapter.getCardStyleFlag(getActivity());

		// Filter parameters are set from the saved code before any refresh can read them.
		initFilterParams(getSelectedFilterId());

		// Only a fresh start, not a recreation with saved state, schedules the startup refresh,
		// 500 ms later on a Handler of the creating thread.
		if (savedInstanceState == null) {

			if (isRefreshNewsOnStartEnabled()) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

						// If a previous run already flagged unseen news and auto-show is off, only
						// the snackbar appears and no request is made. Clicking it later starts a
						// manual refresh.
						if (getHasNews() && !NewsFragment.shouldDisplayNewPosts()) {
							displaySnackBar(null);
							state = 0;
							reportNewsApi("snackWithoutRefresh");
						} else {
							refreshInThread(false);
							reportNewsApi(shouldDisplayNewPosts() ? "shouldDisplayNewPosts" : "!getHasNews");
						}

					}
				}, 500);
				// The refresh path later sets state to 1, and its callback to 0 or 3; the snackbar
				// path above sets it back to 0.
				state=3; //иначе в onScroll начнётся подгрузка новых
			}
		}
	}

	/**
	 * Sampled report: it is sent only when System.nanoTime() modulo 100000 is 99998 or 99999,
	 * about two calls in a hundred thousand.
	 */
	public static void reportNewsApi(String from) {
		if (System.nanoTime() % 100_000 < (100_000 - 2)) {
			return;
		}

		Helper.reportStats(from, "newsApi", null);
	}

	/**
	 * Request code 11 with RESULT_OK carries the post to repost and a target group id, each 0 when
	 * absent. The repost dialog's success callback requeries the list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {

            long group_id = data.getLongExtra("group_id", 0);

            long repost_post_id = data.getLongExtra("repost_post_id", 0);
            long repost_post_owner_id = data.getLongExtra("repost_post_owner_id", 0);

            RepostHelper impl = new RepostHelper((BaseActivity) getActivity(), repostCallback);
            impl.createRepostDialog(repost_post_id, repost_post_owner_id, group_id, false);
        }

	}

	public final RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {

		@Override
		public void success(final WallMessage message) {
			requeryOnUiThread(false);
		}
	};

	/**
	 * With a newsfeed, the snackbar appears only if its first item is newer than the last stored
	 * news date. With null, as from onCreate, it always appears. Whenever it appears, the has_news
	 * flag is set first.
	 */
	public final void displaySnackBar(final Newsfeed ns) {

        long last_news_date = ns != null ? KApplication.db.getLastNewsDate2(account_id, type) : 0;

		// The items list is non-empty here, because the refresh callback returns earlier on an
		// empty page.
		if (ns == null || ns.items.get(0).date > last_news_date) {
            setHasNews(true);

            Activity a = getActivity();
			if (a == null || a.isFinishing())
				return;

			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					View layout;
					// The view may be gone by the time this runs on the UI thread.
					if (getView() == null) {
						return;
					}

					layout = getView().findViewById(R.id.snackbar);
					layout.setVisibility(View.VISIBLE);

					layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// A held newsfeed is written directly; without one, a manual refresh
							// is started.
							if (ns != null) {
								displayNewPosts(ns, true);
							} else {
								refreshInThread(true);
	                            reportNewsApi("snackClick");
							}

							v.setVisibility(View.GONE);
						}
					});

					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					layout.startAnimation(anim);

					// Hides the snackbar after 15 seconds; onDestroy removes this pending callback
					// through the shared handler.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							hideSnackbar();
						}
					}, 15000);
				}
			});
		}
	}

	public final void hideSnackbar() {
		if(getView()==null)
			return;

		View layout = getView().findViewById(R.id.snackbar);
		layout.setVisibility(View.GONE);
	}

	public final Handler handler = new Handler();

	/**
	 * Replaces the stored feed with this page instead of appending to it, clears the has_news flag
	 * and takes the page's paging token. The database write runs on the caller's thread, and only
	 * the requery moves to the UI thread; KateWidgetMed is refreshed afterwards.
	 */
	public final void displayNewPosts(Newsfeed ns, boolean scrollToTop) {
		setHasNews(false);

        from = ns.new_from;
        Log.i("NewsFragment", "from=" + from);

		long nano = System.nanoTime();
		KApplication.db.deleteAndCreateNews(ns, account_id, type);
		Helper.reportDbWriteDuration(nano, "nf_deleteAndCreateNews", 0.33f);
		requeryOnUiThread(scrollToTop);

		KateWidgetMed.refresh(KApplication.current);

	}

	/**
	 * Marks a request in flight and resets the page size before the worker starts. A manual
	 * refresh also hides any snackbar, since its results are written directly.
	 */
	public void refreshInThread(final boolean manual)
	{
		state=1;

		count=20;

		new Thread() {
			@Override
			public void run() {
				showProgressBar(true);
				Refresh(manual);
			}
		}.start();

		if (manual) {
			hideSnackbar();
		}
	}

    public final Callback callback_load_more=new Callback(getActivity())
	{
		@Override
		public void error(Throwable ex)
		{
            super.error(ex);
			// A failed page returns state to 0, so the next scroll near the end retries.
			state = 0;
			showProgressBar(false);
		}

		@Override
		public void ready(Object o)
		{
			final Newsfeed ns = (Newsfeed) o;

			AdEvents.reportLoad(ns.items);

			// A non-empty page after one or more empty retries is reported with the page size that
			// finally returned items.
			if(!ns.items.isEmpty() && count>20)
				Helper.reportStats("", "newsLoadMoreRepeat", Integer.toString(count));

            from = ns.new_from;
            Log.i("NewsFragment", "from=" + from);

			// Empty pages retry with a larger page: count goes 20, 40, 60, 80, and at 80 the empty
			// page falls through and state becomes 3. The paging token was advanced above, so each
			// retry continues from the new position.
			if(ns.items.isEmpty())
			{
				if(count<20*4)
				{
					count+=20;
					loadMore();
					return;
				}
			}
			else
				count=20;

            // Ads are thinned using the gap count left over from the previous page.
            ns.items = checkAdCount(ns.items);


			long nano = System.nanoTime();
			// Appends to the stored feed, unlike displayNewPosts, which replaces it.
			KApplication.db.createNews(ns, account_id, type);
			Helper.reportDbWriteDuration(nano, "af_createNews", 0.1f);

			if(getActivity()!=null)
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// An empty final page leaves the cursor as it is and sets state 3, which
						// stops further scroll-triggered loading.
						if(!ns.items.isEmpty() && cursor!=null)
							cursor.requery();
						if(!ns.items.isEmpty())
							state=0;
						else
							state=3;
					}
				});
			showProgressBar(false);
		}
	};


    /**
     * Without a paging token there is nothing to continue from, so paging stops with state 3 and
     * the progress bar hidden. Otherwise the request runs on a new thread with the current count
     * and from.
     */
    private void loadMore()
	{
	    if (TextUtils.isEmpty(from)) {
            Log.i("NewsFragment", "loadMore canceled because from = " + from + ". Refresh enabled = " + isRefreshNewsOnStartEnabled());
	        state = 3;
            showProgressBar(false);
	        return;
        }

		new Thread()
		{
			@Override
			public void run()
			{
				Session session = KApplication.session;
				if(session==null)
					return;
                session.getNews(null, (long) count, null, from,source_ids, filter, max_photos, callback_load_more, getActivity());
				reportNewsApi("loadMore");
			}
		}.start();
	}


	@Override
	public void jumpTop()
	{
		if(lv_posts_news_list!=null)
			lv_posts_news_list.setSelection(0);
	}


	/**
	 * A pending redisplay reloads the saved filter and starts a manual refresh, whose results
	 * replace the feed and scroll to the top.
	 */
	@Override
	public void onStart()
	{

		super.onStart();
		if (redisplay_data) {
			redisplay_data=false;
            initFilterParams(getSelectedFilterId());
			refreshInThread(true);
			reportNewsApi("redisplay_data");
			notes.changeCursor(cursor);
		}
	}

    public final AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount)
		{

			if(totalItemCount==0)
				return;

			// Loading starts when the last visible row is within two of the end. For example, with
			// 20 rows, first visible 15 and 4 visible, 19 is at least 18, so state goes to 1 and
			// loadMore runs.
			if ((state==0) && firstVisibleItem + visibleItemCount >= totalItemCount - 2) //если необходимо, будем загружать больше
			{
		        Log.i("NewsFragment","Loading more");
				state=1;
				showProgressBar(true);
				loadMore();
			}

			// Impressions are checked on every scroll callback, regardless of paging.
			reportAdImpressionIfRequired(view);
        }
	};

	/**
	 * Finds the visible row whose vertical span crosses the middle of the list and reports an
	 * impression if its tag carries ad data. The loop stops at that row whether or not it is an
	 * ad, so each call reports at most one impression.
	 */
	public final void reportAdImpressionIfRequired(AbsListView view) {
		try {
			final int midPoint = view.getHeight() / 2;

			for (int i = view.getFirstVisiblePosition(); i <= view.getLastVisiblePosition(); i++) {
				// Child indexes count from the first visible position, so the list position is
				// converted before getChildAt.
				View listItem = view.getChildAt(i - view.getFirstVisiblePosition());

				if (listItem != null) {
					NewsItemTag tag = (NewsItemTag) listItem.getTag();

					// With a 1000 px list, the midpoint is 500; a row at top 420 with height 200
					// spans 420 to 620 and crosses it.
					if (listItem.getTop() < midPoint && listItem.getTop() + listItem.getHeight() > midPoint) {
						if (tag.ad_data != null) {
							AdEvents.reportImpression(tag.ad_data_impression, tag.statistics, tag.wall_owner_id + "_" + tag.post_id, tag.track_code, tag.ads_id1, tag.ads_id2);
						}
						break;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	/**
	 * Pending handler callbacks, such as the snackbar timeout, are removed first. The adapter is
	 * detached and destroyed before the cursor it wraps is closed.
	 */
	@Override
	public void onDestroy()
	{
		handler.removeCallbacksAndMessages(null);

		if(lv_posts_news_list!=null)
			lv_posts_news_list.setAdapter(null);
		if(notes!=null)
			notes.destroy();
		notes = null;

		if (player != null) {
			player.destroy();
		}
		player = null;


		super.onDestroy();
		if(cursor!=null)
			cursor.close();
		cursor=null;
	}

    @Override
	public void onRefreshButton()
	{
		refreshInThread(true);
        reportNewsApi("onRefreshButton");
	}

	/**
	 * Persists the paging token, and also the scroll position unless new posts are shown
	 * automatically.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		storeFrom();

		if (!shouldDisplayNewPosts()) {
			saveScrollPos();
		}
	}

	// хранение from
    public final void restoreFrom() {
        // Read by onCreate; when nothing was stored, from is null and loadMore stops at once.
        from = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("news_from", null);
    }

    public final void storeFrom() {

        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putString("news_from", from).apply();
    }


	public static void showLikes(String item_id, String owner_id, Activity activity)
	{
		showLikes(item_id, owner_id, false, activity);
	}

    /**
     * Parses both ids as longs, so a non-numeric id throws. The context menu passes copies true
     * for its who_share_this entry and false for who_likes.
     */
    public static void showLikes(String item_id, String owner_id, boolean copies, Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, com.zaltatro.app.LikesActivity.class);
        intent.putExtra("com.zaltatro.app.item_id", Long.parseLong(item_id));
        intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(owner_id));
        intent.putExtra("com.zaltatro.app.item_type", "post");
        intent.putExtra("com.zaltatro.app.is_copies", copies);
        activity.startActivity(intent);
    }

	/**
	 * Per-account flag keyed by the session's mid; it is set when a snackbar appears and cleared
	 * by displayNewPosts.
	 */
	public boolean getHasNews() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("has_news_" + KApplication.session.getMid(), false);
	}

	public void setHasNews(boolean hasNews) {

		PreferenceManager.getDefaultSharedPreferences(KApplication.current)
				.edit().putBoolean("has_news_" + KApplication.session.getMid(), hasNews)
				.apply();
	}

    //вернули, возможно, не все новости!
    public final ArrayList<NewsItem> checkAdCount(ArrayList<NewsItem> feed) {
        // Example with mna 3 and the counter at 1000, for the items ad, post, ad, post, post,
        // post, ad. The first ad is kept and the counter drops to 0. The post counts to 1, so the
        // second ad is dropped. Three posts count to 4, so the last ad is kept. On any error, the
        // unfiltered feed is returned.
        try {
            ArrayList<NewsItem> outList = new ArrayList<NewsItem>(feed.size());

            for (NewsItem item: feed) {

                boolean is_ad = "ads".equals(item.type);

                if (is_ad && non_ad_count < min_non_ad_count) {
                    continue;
                }

                outList.add(item);
                if (is_ad) {
                    non_ad_count = 0;
                } else {
                    non_ad_count++;
                }
            }
            return outList;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
            return feed;
        }
    }

	/**
	 * Preference key_refresh_news, on by default; onCreate schedules the startup refresh only when
	 * it is on.
	 */
	public boolean isRefreshNewsOnStartEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_refresh_news", true);
	}

	/**
	 * Maps feed item types to the types sent to ignoreItem: post becomes wall, wall_photo becomes
	 * photo and photo_tag becomes tag. Any other type, such as photo, passes through unchanged.
	 */
	public final String getTypeFromPostType(String postType) {

		return "post".equals(postType) ? "wall" : "wall_photo".equals(postType) ? "photo" : "photo_tag".equals(postType) ? "tag" : postType;
	}

	/**
	 * Hides a single item. Ads go through ignoreAd with their reference and false, and other items
	 * through ignoreItem with the mapped type. Only a true result deletes the local row by its
	 * news id and requeries without scrolling.
	 */
	public final void ignoreItem(final String string_item_type, final long wall_owner_id, final long wall_post_id, final long _id, final String ads_item_ref) {

		final Callback ignore_item_callback = new Callback(getActivity()) {
				@Override
				public void error(Throwable ex) {
					super.error(ex);
					showProgressBar(false);
				}

				@Override
				public void ready(Object o)
				{
					showProgressBar(false);
					boolean success = (Boolean) o;
					if (success) {
						KApplication.db.deleteNewsItem(_id, account_id);
						requeryOnUiThread(false);
						displayToast(R.string.toast_hidden_post);
					}
				}
			};

		showProgressBar(true);

		new Thread() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(ads_item_ref)) {

					String type = getTypeFromPostType(string_item_type);

					KApplication.session.ignoreItem(type, wall_owner_id, wall_post_id, ignore_item_callback, getActivity());

				} else {

					KApplication.session.ignoreAd(ads_item_ref, false, ignore_item_callback, getActivity());
				}
			}
		}.start();
	}

	/**
	 * Shows a toast only when the session reports true. No error override is given, so failures
	 * get only the base Callback handling.
	 */
	public final void addToFaves(final long wall_post_id, final long wall_post_owner_id) {

		new Thread(() -> {
            KApplication.session.faveAddPost(wall_post_id, wall_post_owner_id, new Callback(getActivity()) {
                @Override
                public void ready(Object o) {
                    if ((boolean) o) {
	                    displayToast(R.string.done);
                    }
                }
            }, getActivity());
        }).start();
	}

	/**
	 * After confirmation, a positive owner id is banned as a user, and a negative one as a group
	 * with its sign removed: -123 becomes gid 123.
	 */
	public final void hidePost(final Long owner_or_group_id, final String ads_item_ref) {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.please_confirm)
				.setMessage(R.string.label_hide_post)
				.setPositiveButton(R.string.yes, (dialog, which) -> {
                    if (owner_or_group_id > 0)
                        addBanInThread(owner_or_group_id, null, ads_item_ref);
                    else
                        addBanInThread(null, owner_or_group_id*-1, ads_item_ref);
                })
				.create()
				.show();
	}

	/**
	 * hidePost passes exactly one of uid and gid. The owner id is rebuilt with the sign
	 * convention, so gid 123 becomes -123, and that owner's stored news is deleted and requeried
	 * before the server call.
	 */
	public final void addBanInThread(final Long uid, final Long gid, final String ads_item_ref)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				showProgressBar(true);
				long owner_id = (uid!=null) ? uid : (gid * -1);
				long nano = System.nanoTime();
				KApplication.db.deleteNewsFromOwnerId(account_id, owner_id);
				Helper.reportDbWriteDuration(nano, "af_deleteNewsFromOwnerId");
				requeryOnUiThread(false);

				ArrayList<Long> uids = new ArrayList<Long>();
				ArrayList<Long> gids = new ArrayList<Long>();
				if(uid!=null)
					uids.add(uid);
				if(gid!=null)
					gids.add(gid);

				// Ads are hidden through ignoreAd with true, where ignoreItem passes false. Other
				// sources are banned through addBan with one-element lists.
				if (TextUtils.isEmpty(ads_item_ref)) {
					KApplication.session.addBan(uids, gids, add_callback, getActivity());
				} else {
					KApplication.session.ignoreAd(ads_item_ref, true, add_callback, getActivity());
				}
			}
		}.start();
		// The toast is shown on the calling thread right after the worker starts, before the
		// server answers.
		Toast.makeText(getActivity(), getString(R.string.toast_hidded_post), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only hides the progress bar; the local rows were already removed in addBanInThread.
	 */
	public final Callback add_callback=new Callback(getActivity())
	{
		@Override
		public void error(Throwable ex)
		{
            super.error(ex);
            showProgressBar(false);
		}

		@Override
		public void ready(Object o)
		{
			showProgressBar(false);
		}
	};

    /**
     * For a reposted item, offers a choice between hiding the wall owner (code 0) and the original
     * author (code 1). Without copy owners, it goes straight to confirmation.
     */
    public final void hidePost(final Long owner_id, final Group owner_group, final User owner_user)
    {
    	if(owner_group==null && owner_user==null)
    	{
    		hidePost(owner_id, null);
    		return;
    	}
    	ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
    	final long hide_owner_id;
    	String owner=null;
    	// Positive ids are users and negative ids groups. The label comes from the stored user or
    	// group and stays null when neither is stored.
    	if(owner_id>0)
    	{
    		User user = KApplication.db.fetchUser(owner_id);
    		if(user!=null)
    			owner=user.first_name+" "+user.last_name;
    	}
    	else
    	{
    		Group group = KApplication.db.fetchGroup(owner_id*-1);
    		if(group!=null)
    			owner=group.name;
    	}
    	menus.add(new MenuItemDetails(owner, 0));

    	// The copy owner's id follows the same sign convention, so group gid 45 becomes -45, and
    	// the later confirmation routes it to a group ban.
    	if(owner_group!=null)
    	{
    		hide_owner_id=owner_group.gid*(-1);
   	 		menus.add(new MenuItemDetails(owner_group.name, 1));
    	}
    	else
    	{
    		hide_owner_id=owner_user.uid;
   	 		menus.add(new MenuItemDetails(owner_user.first_name+" "+owner_user.last_name, 1));
    	}

        final ArrayList<MenuItemDetails> sub_menus = menus;

    	AlertDialog mc = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.label_hide_post)
		.setItems(MenuItemDetails.toArray(sub_menus), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				if(sub_menus.get(item).code==0)// владелец стены
					hidePost(owner_id, null);
				else if(sub_menus.get(item).code==1) // автор оригинальной записи
					hidePost(hide_owner_id, null);
			}
		}).create();
		mc.setCanceledOnTouchOutside(true);
	    mc.show();
    }
}
