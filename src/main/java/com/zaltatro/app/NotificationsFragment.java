/*
 * Shows a paged list of notifications: a cached copy is shown first, then the first page of 30 is
 * fetched from the session, and further pages are appended as the user scrolls near the end. The
 * int field state controls paging. onScroll starts a load only at 0, loading sets 1, errors set 2,
 * and an empty list or an empty next_from cursor sets 3. Network replies arrive through the two
 * Callback fields, which replace or extend the notifications field and push it to the adapter on
 * the UI thread. Tapping a row builds a menu that depends on the notification type, and each
 * choice is routed again by type to reply, comments, post or comment screens.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.GroupTopic;
import com.zaltatro.app.api.MarketItem;
import com.zaltatro.app.api.Notification;
import com.zaltatro.app.api.Notifications;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.notifications.RepliesNotification;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class NotificationsFragment extends BaseFragment {

	public ListView lv_posts_news_list;
	public NotificationsAdapter adapter;
	/**
	 * Current result set. The cache read and each first-page reply replace it wholesale, and later
	 * pages append to its lists. Clicks use the row position as an index into its notifications
	 * list.
	 */
	public Notifications notifications;

	/**
	 * Paging state: -1 before the view is created, 0 idle with more pages allowed, 1 loading, 2
	 * last request failed, 3 nothing more to load. Only 0 lets onScroll start a page load, so
	 * states 2 and 3 stop paging until a refresh sets 1 again.
	 */
	public int state =-1;

	/**
	 * Handles the first-page reply. It replaces the whole notifications object instead of merging,
	 * so a refresh discards any pages loaded earlier.
	 */
	public final Callback callback=new Callback(getActivity())
	{
		@Override
		public void error(Throwable e) {
			super.error(e);
			NotificationsFragment.this.showProgressBar(false);
			NotificationsFragment.this.state=2;
		}

		@Override
		public void ready(Object result) {
			NotificationsFragment.this.notifications=(Notifications) result;
			NotificationsFragment.this.showProgressBar(false);
			NotificationsFragment.this.requeryOnUiThread();
			// Saves the fresh first page as the cache that readCacheAndRefreshInThread shows the
			// next time the view is created.
			RepliesLogic.saveCache(NotificationsFragment.this.notifications);
			KApplication.session.markNotificationsAsViewed(null,NotificationsFragment.this.getActivity());
			// Paging is re-enabled only when the page has items. An empty first page leaves state
			// at 3, so scrolling never asks for more.
			if (NotificationsFragment.this.notifications.notifications.isEmpty()==false){
			 NotificationsFragment.this.state=0;
			}
			else NotificationsFragment.this.state=3;
			
			if (NotificationsFragment.this.notifications.notifications.size()>0)
			{
				// Stores the date of the item at index 0 through MainActivity; this happens only
				// when the list is non-empty, so get(0) cannot fail here.
				MainActivity.setLastNotificationDate(NotificationsFragment.this.notifications.notifications.get(0).date);
			}
		}
	};
	
	/**
	 * Handles a follow-up page. Its notifications, profiles and groups are appended with no
	 * de-duplication, and its next_from replaces the stored cursor. If that cursor is empty, the
	 * next loadMore call sets state 3.
	 */
	public final Callback callback_more=new Callback(getActivity())
	{
		@Override
		public void error(Throwable e) {
			super.error(e);
			NotificationsFragment.this.showProgressBar(false);
			NotificationsFragment.this.state=2;
		}

		@Override
		public void ready(Object result) {

			Notifications temp=(Notifications) result;
			NotificationsFragment.this.notifications.notifications.addAll(temp.notifications);
			NotificationsFragment.this.notifications.profiles.addAll(temp.profiles);
			NotificationsFragment.this.notifications.groups.addAll(temp.groups);
			NotificationsFragment.this.notifications.next_from=temp.next_from;

			NotificationsFragment.this.showProgressBar(false);
			NotificationsFragment.this.requeryOnUiThread();
			// The check runs on the merged list, so a page that adds nothing still returns state
			// to 0 when earlier items exist. The cursor check in loadMore then ends paging.
			if (NotificationsFragment.this.notifications.notifications.isEmpty()==false){
				NotificationsFragment.this.state=0;
			}
			else NotificationsFragment.this.state=3;
		}
	};

	/**
	 * Called from worker threads and callbacks that may finish after the fragment is detached. The
	 * activity checks skip the post, and the inner null checks cover onDestroy clearing the
	 * adapter and a cache read that returned null.
	 */
	private void requeryOnUiThread()
	{
		if (getActivity()==null) return;
		if (getActivity().isFinishing()) return;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (NotificationsFragment.this.adapter!=null && NotificationsFragment.this.notifications!=null)
					NotificationsFragment.this.adapter.displayNewData(NotificationsFragment.this.notifications);
			}

		});
	}
	
	/**
	 * Requests the first page of 30 with no cursor, passing 1L as the second argument. The reply
	 * goes to callback, not callback_more.
	 */
	public void Refresh(){
			KApplication.session.getNotifications(null, 1L, null, 30, null, callback, getActivity());
	}
	/**
	 * Example for the end-of-list test: totalItemCount 30, firstVisibleItem 20 and
	 * visibleItemCount 8 give 28 >= 28, so a load starts.
	 */
	public final AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener(){

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			// An empty adapter gives 0 + 0 >= -2, which is true, so without this return an empty
			// list would keep trying to page.
			if (totalItemCount==0) return;
			// start loading the next page when the list is two items from the end
			boolean loadMore   = firstVisibleItem + visibleItemCount >= totalItemCount-2;

			if (loadMore && NotificationsFragment.this.state==0)
			{
				Log.i("NotificationsFragment", "Loading more");
				// State moves to 1 before the load so the many onScroll calls fired during one
				// scroll start only one request.
				state=1;
				NotificationsFragment.this.showProgressBar(true);
				NotificationsFragment.this.loadMore();
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

	};

	public final AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick (final AdapterView parent, final View view, final int position, final long id) {
			if (NotificationsFragment.this.notifications==null) return;

			// The row position is used directly as an index into the notifications list.
			final Notification notification=NotificationsFragment.this.notifications.notifications.get(position);
			NotificationsFragment.this.displayContextMenu(notification);
		}
	};

	/**
	 * Stops paging when there is nothing loaded or no cursor. Setting state 3 keeps onScroll from
	 * calling again until a refresh resets the state.
	 */
	public void loadMore(){
		if (notifications==null || TextUtils.isEmpty(notifications.next_from))
		{
			Log.i("NotificationsFragment","loadMore canceled because next_from empty");
			state=3;
			showProgressBar(false);
			return;
		}
		// The session call runs on a new thread, and its result comes back through callback_more.
		new Thread() {

			@Override
			public void run() {
				KApplication.session.getNotifications(null, null, null, 30, NotificationsFragment.this.notifications.next_from, callback_more, getActivity());
			}

		}.start();
	}
	
	@Override
	public void fillMenuItems(Menu menu) {
		// Item id 23 is the one onOptionsItemSelected maps to onRefresh; 500 is its order in the
		// menu.
		menu.add(0, 23, 500, R.string.refresh);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (KApplication.session==null) return;
		
		// Clears the system replies notification when the list is opened. This is skipped when
		// there is no session.
		RepliesNotification.cancel(getActivity());
	}
	
	
	@Override
	public void onDestroy() {
		// Clearing the adapter makes late replies passed to requeryOnUiThread skip the display
		// step.
		adapter=null;
		lv_posts_news_list.setAdapter(null);
		super.onDestroy();
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		  View v=inflater.inflate(R.layout.notifications_fragment, container, false);

		initSwipeRefreshLayout(v);
		lv_posts_news_list=(ListView)v.findViewById(R.id.lv_posts_news_list2); 
		lv_posts_news_list.setOnItemClickListener(onItemClickListener);
		lv_posts_news_list.setOnScrollListener(scrollListener);
		// The adapter is created before any data exists; it receives data only through
		// displayNewData.
		adapter=new NotificationsAdapter((BaseActivity) getActivity());
		lv_posts_news_list.setAdapter(adapter);
		// State 1 is set before the cache read and refresh begin, so paging stays blocked until
		// the first page arrives.
		state=1;
		
		if (KApplication.session!=null)
			readCacheAndRefreshInThread();
		return v;
	}

	/**
	 * On one worker thread, reads the cache, shows it, then starts the network refresh. The cached
	 * list is visible until the first page replaces it.
	 */
	public final void readCacheAndRefreshInThread()
	{
		showProgressBar(true);
		new Thread()
		{

			@Override
			public void run() {
				// This overwrites notifications with whatever the cache holds, possibly null.
				// requeryOnUiThread then skips the display, and loadMore treats null as having no
				// cursor.
				NotificationsFragment.this.notifications=RepliesLogic.readCache();
				NotificationsFragment.this.requeryOnUiThread();
				NotificationsFragment.this.refreshInThread();
				

			}

		}.start();

	}

	/**
	 * Sets state 1 right away on the calling thread so scrolling cannot start a page load while
	 * the first page is being fetched. callback later sets 0 or 3.
	 */
	public void refreshInThread()
	{
		state=1;
		new Thread()
		{
			@Override
			public void run() {
				NotificationsFragment.this.showProgressBar(true);
				NotificationsFragment.this.Refresh();
			}
		}.start();
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		fillMenuItems(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 23:
			onRefresh();
			return true;
		}
		return super.onOptionsItemSelected(item);
		
	}
	
	/**
	 * Shared by the menu item and the refresh button, so both follow the same refresh path.
	 */
	public final void onRefresh()
	{
		refreshInThread();
	}
	
	@Override
	public void onRefreshButton()
	{
		onRefresh();
	}
	

	/**
	 * Builds a list of (label, code) entries from the notification type. Code 3 opens the post, 4
	 * opens the comment, 1 replies and 2 shows the comments. For example, reply_comment gets 3, 4,
	 * 1, 2 in that order, wall gets 3 then 1, and like_comment gets 3, 4, 2.
	 */
	private void displayContextMenu(final Notification notification)
	{
		try {
			final ArrayList<MenuItemDetails> menus=new ArrayList<MenuItemDetails>();
			final String type=notification.type;
			if (type.equals("like_post") || type.equals("comment_post")  || type.equals("mention") || type.equals("like_comment") || type.equals("wall")  || type.equals("wall_publish") || type.equals("copy_post")  || type.equals("reply_comment") || type.equals("mention_comments") )
			{
				menus.add(new MenuItemDetails(R.string.open_wall_post, 3));
			}

			if (type.equals("reply_comment") || type.equals("reply_topic") || type.equals("like_comment_topic") ){
				menus.add(new MenuItemDetails(R.string.text_comment, 4));
			}

			if (type.equals("reply_topic") || type.equals("wall") || type.equals("wall_publish") || type.equals("comment_post") || type.equals("reply_comment") || type.equals("comment_photo") || type.equals("comment_video") || type.equals("mention_comment_photo") || type.equals("mention_comment_video") || type.equals("mention_comments") || type.equals("reply_comment_video") || type.equals("reply_comment_photo") || type.equals("reply_comment_market"))
			{
				menus.add(new MenuItemDetails(R.string.label_replay, 1));
				// Wall notifications get reply but not a comments entry.
				if (type.equals("wall")==false && type.equals("wall_publish")==false)
					menus.add(new MenuItemDetails(R.string.label_menu_comments, 2));
			}
			else if (type.equals("like_comment"))
			{
				menus.add(new MenuItemDetails(R.string.text_comment, 4));
				menus.add(new MenuItemDetails(R.string.label_menu_comments, 2));
			}

			// Types in none of the lists show no dialog at all.
			if (menus.isEmpty())
				return;

			// The dialog labels come from the same list in the same order, so which indexes menus
			// directly.
			final AlertDialog alertDialog=new AlertDialog.Builder(getActivity()).setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						switch (menus.get(which).code) {
						case 1:
							replyNotification(notification);
							return;
							
						case 2:
							commentsNotification(notification);
							return;
							
						case 3:
							openNotification(notification);
							return;
							
						case 4:
							openCommentNotification(notification);
							return;
						}
					} catch (Throwable e) {
						e.printStackTrace();
                        Helper.reportError(e, "type="+notification.type);
					}

				}
			}).create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
		} catch (Throwable e) {
            Helper.reportError(e);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Opens NewCommentActivity to reply to a comment. Ids are passed as strings and comment_type
	 * as an int: this class uses 0 photo, 1 wall post, 2 video, 4 topic and 5 market item. The
	 * reply-to name comes from a user for a positive from_id, otherwise from a group with the
	 * negated id, so -42 looks up group 42. If the database has no match, the name extra is left
	 * out.
	 */
	public final void replyForComment(final long oid, final long owner_id, final int comment_type, final Comment comment)
	{
		final Intent intent=new Intent();
		intent.setClass(getActivity(), NewCommentActivity.class);
		intent.putExtra("com.zaltatro.app.pid", String.valueOf(oid));
		intent.putExtra("com.zaltatro.app.owner_id", String.valueOf(owner_id));
		intent.putExtra("com.zaltatro.app.comment_type", comment_type);
		intent.putExtra("com.zaltatro.app.reply_to_cid", String.valueOf(comment.cid));
		
		if (comment.from_id>0)
		{
			User p=KApplication.db.fetchUser(comment.from_id);
			if (p!=null)
				intent.putExtra("com.zaltatro.app.reply_to_user_name", p.first_name);
		}
		else
		{
			Group p=KApplication.db.fetchGroup(-comment.from_id);
			if (p!=null)
				intent.putExtra("com.zaltatro.app.reply_to_user_name", p.name);
		}
		startActivity(intent);
	}
	
	/**
	 * Reply types take the photo from the notification's photo field, while mention and comment
	 * types take it from parent. owner_id is a string that Long.parseLong must parse.
	 */
	public final void replyPhotoCommentClick(final Notification notification) {
		final Photo photo=notification.photo;
		final Comment comment=(Comment) notification.feedback;
		replyForComment(photo.pid, Long.parseLong(photo.owner_id), 0, comment);
	}
	
	public final void replyCommentClick(final Notification notification) {
		final Comment comment=(Comment) notification.parent;
		final Comment reply=(Comment) notification.feedback;
		// The target is the wall post the parent comment belongs to, and the reply goes to the
		// feedback comment.
		replyForComment(comment.post.id,comment.post.to_id,1,reply);
	}

	public final void commentPostClick(final Notification notification) {
		final WallMessage wm=(WallMessage) notification.parent;
		final Comment comment=(Comment) notification.feedback;
		replyForComment(wm.id,wm.to_id,1,comment);
	}

    public final void replyTopicClick(final Notification notification) {
        final GroupTopic topic=(GroupTopic) notification.parent;
        final Comment comment=(Comment) notification.feedback;
        // The owner id is passed as the negated group id.
        replyForComment(topic.tid,-topic.gid,4,comment);
    }

	
	public final void replyVideoCommentClick(final Notification notification)
	{
		final Video video=notification.video;
		final Comment comment=(Comment) notification.feedback;
		replyForComment(video.vid, video.owner_id, 2, comment);
	}
	
	public final void replyMentionPhotoCommentClick(final Notification notification) {
		final Photo photo=((Photo)notification.parent);
		final Comment comment=(Comment) notification.feedback;
		replyForComment(photo.pid, Long.parseLong(photo.owner_id), 0, comment);

	}

	public final void replyMentionVideoCommentClick(final Notification notification)
	{
		final Video video=(Video)notification.parent;
		final Comment comment=(Comment) notification.feedback;
		replyForComment(video.vid, video.owner_id, 2, comment);
	}
	
	public final void replyMarketCommentClick(final Notification notification)
	{
		final MarketItem item=notification.market;
		final Comment comment=(Comment) notification.feedback;
		replyForComment(item.id, item.owner_id, 5, comment);
	}
	
	/**
	 * Picks the reply action by type. wall and wall_publish open the current user's wall, and
	 * unlisted types do nothing.
	 */
	public void replyNotification(final Notification notification)
	{
		if (notification.type.equals("reply_comment")){
			replyCommentClick(notification);
			return;
		}
		if (notification.type.equals("reply_topic")){
			replyTopicClick(notification);
			return;
		}
		else if (notification.type.equals("wall"))
		{
			wallClick();
			return;
		}
		else if (notification.type.equals("wall_publish"))
		{
			wallClick();
			return;
		}
		else if (notification.type.equals("comment_post"))
		{
			commentPostClick(notification);
			return;
		}
		else if (notification.type.equals("mention_comments"))
		{
			commentPostClick(notification);
			return;
		}
		else if (notification.type.equals("comment_photo"))
		{
			photoCommentClick(notification);
			return;
		}
		else if (notification.type.equals("comment_video"))
		{
			videoCommentClick(notification);
			return;
		}
		else if (notification.type.equals("reply_comment_video"))
		{
			replyVideoCommentClick(notification);
			return;
		}
		else if (notification.type.equals("reply_comment_market"))
		{
			replyMarketCommentClick(notification);
			return;
		}
		else if (notification.type.equals("reply_comment_photo"))
		{
			replyPhotoCommentClick(notification);
			return;
		}
		else if (notification.type.equals("mention_comment_photo"))
		{
			replyMentionPhotoCommentClick(notification);
			return;
		}
		else if (notification.type.equals("mention_comment_video"))
		{
			replyMentionVideoCommentClick(notification);
			return;
		}		
	}
	
	public final void wallClick()
	{
		// The session's mid is parsed as the user id of the wall to show.
		final long uid=Long.parseLong(KApplication.session.getMid());
		ProfileFragment.ShowWallAcivity(getActivity(), uid);
	}

    /**
     * Opens a topic's comments (type 4) starting at comment cid, passing gid without negation.
     */
    public final void openBoardComment(long cid, long gid, long tid)
    {
        getActivity().startActivity(new Intent(getActivity(),CommentsActivity.class)
                .putExtra("com.zaltatro.app.current_photo_pid", tid)
                .putExtra("com.zaltatro.app.current_owner_id", gid)
                .putExtra("com.zaltatro.app.comment_type", 4)
                .putExtra("can_post", true)
                .putExtra("start_comment_id",cid));
    }
	
	
	/**
	 * like_comment and reply_comment open the parent comment inside its post. reply_topic opens
	 * the feedback comment within the parent topic. like_comment_topic takes the comment from
	 * parent and the topic from the topic field.
	 */
	private void openCommentNotification(final Notification notification)
	{
        if (notification.type.equals("like_comment") || notification.type.equals("reply_comment"))
        {
            final Comment comment=(Comment) notification.parent;
            final Intent intent=new Intent();
            intent.setClass(getActivity(), CommentsActivity.class);
            intent.putExtra("com.zaltatro.app.current_photo_pid", comment.post.id);
            intent.putExtra("com.zaltatro.app.current_owner_id", comment.post.to_id);
            intent.putExtra("com.zaltatro.app.comment_type", 1);
            intent.putExtra("last_page", true);
            intent.putExtra("can_post", true);
            intent.putExtra("start_comment_id", comment.cid);
            getActivity().startActivity(intent);
        }
        if (notification.type.equals("reply_topic"))
        {
            final Comment comment=(Comment)notification.feedback;
            final GroupTopic topic=(GroupTopic)notification.parent;
            openBoardComment(comment.cid,topic.gid, topic.tid);
        }
        //like
        if (notification.type.equals("like_comment_topic"))
        {
            final Comment comment=(Comment)notification.parent;
            final GroupTopic topic=notification.topic;
            openBoardComment(comment.cid,topic.gid, topic.tid);
        }

	}

	/**
	 * Chooses where the wall post comes from by type. Post-level types use parent, comment types
	 * use the parent comment's post, and any other type, such as mention, wall or wall_publish,
	 * casts feedback to a post.
	 */
	private void openNotification(final Notification notification)
	{
		WallMessage wm;
		if (notification.type.equals("like_post") || notification.type.equals("comment_post") || notification.type.equals("copy_post") || notification.type.equals("mention_comments"))
			wm=(WallMessage) notification.parent;
		else
			if (notification.type.equals("like_comment") || notification.type.equals("reply_comment"))
				wm=((Comment)notification.parent).post;
			else wm=(WallMessage) notification.feedback;
		final Intent s=new Intent(getActivity(),WallMessageActivity.class);
		s.putExtra("post_id", wm.id);
		s.putExtra("owner_id", wm.to_id);
		startActivity(s);
	}
	
	public final void photoCommentClick(final Notification notification) {
		final Photo photo=(Photo) notification.parent;
		final Comment comment=(Comment) notification.feedback;
		replyForComment(photo.pid, Long.parseLong(photo.owner_id), 0, comment);

	}

	public final void videoCommentClick(final Notification notification)
	{
		final Video video=(Video) notification.parent;
		final Comment comment=(Comment) notification.feedback;
		replyForComment(video.vid, video.owner_id, 2, comment);

	}

    /**
     * Shows the comment list for the object the notification refers to. Topic, post and comment
     * types use the overload with an extra true argument; photo, video and market types use the
     * shorter one. Unlisted types do nothing.
     */
    private void commentsNotification(final Notification notification)
    {
        if (notification.type.equals("reply_topic")){
            final GroupTopic topic=(GroupTopic) notification.parent;
            Helper.ShowComments(4,topic.tid,topic.gid,true,getActivity());
            return;
        }
        else if (notification.type.equals("comment_post") || notification.type.equals("mention_comments")){
            final WallMessage wm=(WallMessage) notification.parent;
            Helper.ShowComments(1,wm.id,wm.to_id,true,getActivity());
            return;
        }
        else if (notification.type.equals("reply_comment"))
        {
            final Comment comment=(Comment) notification.parent;
            Helper.ShowComments(1,comment.post.id,comment.post.to_id,true,getActivity());
            return;
        }
        else if (notification.type.equals("comment_photo"))
        {
            final Photo photo=(Photo) notification.parent;
            Helper.ShowComments(0, photo.pid, Long.parseLong(photo.owner_id), getActivity());
            return;
        }
        else if (notification.type.equals("mention_comment_photo"))
        {
            final Photo photo=(Photo) notification.parent;
            Helper.ShowComments(0, photo.pid, Long.parseLong(photo.owner_id), getActivity());
            return;
        }
        else if (notification.type.equals("mention_comment_video"))
        {
            final Video video=(Video) notification.parent;
            Helper.ShowComments(2, video.vid, video.owner_id, getActivity());
            return;
        }
        else if (notification.type.equals("comment_video"))
        {
            final Video video=(Video) notification.parent;
            Helper.ShowComments(2, video.vid, video.owner_id, getActivity());
            return;
        }
        else if (notification.type.equals("reply_comment_video"))
        {
            // Reply types read the video, market item or photo from their own fields rather than
            // from parent.
            final Video video=notification.video;
            Helper.ShowComments(2, video.vid, video.owner_id, getActivity());
            return;
        }
        else if (notification.type.equals("reply_comment_market"))
        {
            final MarketItem item=notification.market;
            Helper.ShowComments(5, item.id, item.owner_id, getActivity());
            return;
        }
        else if (notification.type.equals("reply_comment_photo"))
        {
            final Photo photo=notification.photo;
            Helper.ShowComments(0, photo.pid, Long.parseLong(photo.owner_id), getActivity());
            return;
        }
        else if (notification.type.equals("like_comment"))
        {
            final Comment comment=(Comment)notification.parent;
            Helper.ShowComments(1,comment.post.id,comment.post.to_id,true,getActivity());
            return;
        }
    }


}
