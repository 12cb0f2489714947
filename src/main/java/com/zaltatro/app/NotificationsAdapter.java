/*
 * Feeds a list view with notification rows built from a Notifications object: its notifications
 * list supplies the rows, and its profiles and groups lists supply names and avatars. getView
 * inflates one of two row layouts, picked through getItemViewType and getLayoutByViewType. It then
 * dispatches on the notification's type string to a display method that fills the type label, a
 * photo, video or market thumbnail, the quoted original text, the actors or author, and a relative
 * time. Positive ids resolve as users, and other ids resolve as groups after negation. Thumbnails
 * and avatars carry tags that shared click listeners read back, and openned_items records which
 * rows have their actor strip expanded across rebinds.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.GroupTopic;
import com.zaltatro.app.api.IdsPair;
import com.zaltatro.app.api.MarketItem;
import com.zaltatro.app.api.Notification;
import com.zaltatro.app.api.Notifications;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.db.DataHelper;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.SmileHelper;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps the owning activity for inflation, time formatting, smiley conversion and as the context
 * for every screen the click listeners open.
 */
public class NotificationsAdapter extends BaseAdapter {
	/**
	 * Stores the activity first, then registers the adapter with the LeakDetector singleton. The
	 * data starts as a freshly constructed Notifications until displayNewData is called.
	 */
	public NotificationsAdapter(BaseActivity context) {
		super();
		activity = context;
		LeakDetector.getInstance().monitorObject(this);
	}

	/**
	 * displayNewData replaces this reference wholesale. getCount, getItem, getItemViewType,
	 * getUser and getGroup all read whichever instance is current, so rows and their name lookups
	 * come from the same response.
	 */
	public Notifications notifications = new Notifications();
	public final BaseActivity activity;

	/**
	 * Stores the passed response as is and asks the list to rebind every visible row.
	 * openned_items is not touched here, so its entries carry over to the new data.
	 */
	public void displayNewData(Notifications _notifications) {
		notifications = _notifications;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The count is the raw list size with no filtering, so a notification of an unhandled type
		// still takes a row.
		return notifications.notifications.size();
	}

	/**
	 * Holds the notifications whose actor strip the user expanded by tapping the "+N" item.
	 * displayUsers both reads and adds to it, and membership follows the Notification's equals and
	 * hashCode.
	 */
	public final HashSet openned_items = new HashSet();

	/**
	 * Opens the photo viewer on a one-element album made from the Photo in the view's tag,
	 * starting at position 0. The view must carry a Photo tag, as displayPhoto sets; any other tag
	 * fails the cast.
	 */
	public static void photoClick(View v, Activity activity) {
		final ArrayList<Photo> album;
		Photo ph = (Photo) v.getTag();
		album = new ArrayList<Photo>();
		album.add(ph);
		Intent pv = new Intent(activity, PhotoViewerActrivity.class);
		pv.putExtra("com.zaltatro.app.position", 0);
		pv.putExtra("com.zaltatro.app.photos", album);
		activity.startActivity(pv);
	}

	/**
	 * One listener instance per adapter is shared by every photo thumbnail and routes to
	 * photoClick with this adapter's activity.
	 */
	public final View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			photoClick(v, activity);
		}
	};
	/**
	 * Expects a Long id in the view's tag, as the display methods and displayUsers set. It opens
	 * that profile by the id's decimal string, so tag 42 becomes "42".
	 */
	public final View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Helper.ShowProfile(Long.toString((Long) view.getTag()), activity);

		}
	};
	/**
	 * Expects a Video tag set by displayVideo and hands the video, with its vid, owner_id and
	 * access_key, to a new VideoMenu bound to the activity.
	 */
	public final View.OnClickListener videoClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Video vid = (Video) v.getTag();
			VideoMenu m = new VideoMenu(activity, null, null);

			Boolean ns = Boolean.FALSE;
			m.display(null, vid.vid, vid.owner_id, vid.access_key, false, ns,
					false, ns, vid, null, null, null);
		}
	};
	/**
	 * Expects a MarketItem tag set by displayMarketItem and opens the item by its id and owner_id.
	 */
	public final View.OnClickListener marketClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MarketItem item = (MarketItem) view.getTag();
			Helper.openMarketItem(item.id, item.owner_id, activity);

		}
	};
	/**
	 * Expects a group id as a Long tag. Callers negate negative owner ids before tagging, so owner
	 * -15 is tagged 15.
	 */
	public final View.OnClickListener groupClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Helper.showGroup((Long) v.getTag(), activity);

		}
	};

	/**
	 * Reuses convertView when the list supplies one. The list only passes back a view of the same
	 * view type, so the recycled layout matches what getLayoutByViewType would inflate. Inflating
	 * with attachToRoot false keeps the row's layout params without adding it to the parent.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(activity);
			v = vi.inflate(getLayoutByViewType(getItemViewType(position)),
					parent, false);

		}
		// If binding a row fails, for example on a failed cast of parent or feedback, the error is
		// printed and reported. The partly filled view is still returned, so the list keeps
		// drawing.
		try {
			Notification item = notifications.notifications.get(position);
			// Dispatch uses the exact type string. A type that matches no branch leaves the
			// widgets as inflation or the previous row left them. Each handler looks up views by
			// id in the layout that getItemViewType chose for the same type, so the two mappings
			// must stay in step.
			if (item.type.equals("like_photo")) {
				displayLikePhoto(v, item);
			} else if (item.type.equals("copy_photo")) {
				displayCopyPhoto(v, item);
			} else if (item.type.equals("copy_video")) {
				displayCopyVideo(v, item);
			} else if (item.type.equals("like_post")) {
				displayLikePost(v, item);
			} else if (item.type.equals("copy_post")) {
				displayCopyPost(v, item);
			} else if (item.type.equals("follow")) {
				displayFollow(v, item);
			} else if (item.type.equals("friend_accepted")) {
				displayFriendAccepted(v, item);
			} else if (item.type.equals("comment_photo")) {
				displayCommentPhoto(v, item);
			} else if (item.type.equals("comment_post")) {
				displayCommentPost(v, item);
			} else if (item.type.equals("wall")) {
				displayWall(v, item);
			} else if (item.type.equals("wall_publish")) {
				displayWallPublish(v, item);
			} else if (item.type.equals("comment_video")) {
				displayCommentVideo(v, item);
			} else if (item.type.equals("reply_comment")) {
				displayReplyComment(v, item);
			} else if (item.type.equals("reply_comment_photo")) {
				displayReplyCommentPhoto(v, item);
			} else if (item.type.equals("mention_comment_photo")) {
				displayMentionCommentPhoto(v, item);
			} else if(item.type.equals("mention_comment_video")){
				displayMentionCommentVideo(v, item);
			} else if (item.type.equals("reply_comment_video")) {
				displayReplyCommentVideo(v, item);
			} else if (item.type.equals("reply_comment_market")) {
				displayReplyCommentMarket(v, item);
			} else if (item.type.equals("reply_topic")) {
				displayReplyTopic(v, item);
			} else if (item.type.equals("like_comment")) {
				displayLikeComment(v, item);
			} else if(item.type.equals("like_comment_photo")){
				displayLikeCommentPhoto(v, item);
			} else if (item.type.equals("like_comment_video")) {
				displayLikeCommentVideo(v, item);
			} else if(item.type.equals("like_comment_topic")){
				displayLikeCommentTopic(v, item);
			} else if (item.type.equals("like_video")){
				displayLikeVideo(v, item);
			} else if(item.type.equals("mention")) {
				displayMention(v, item);
			}else if(item.type.equals("mention_comments")){
				displayMentionInComment(v, item);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
		return v;
	}

	/**
	 * Feedback here is the list of actor ids itself. There is no thumbnail or quoted text, so both
	 * are hidden by passing null, which also clears them on recycled rows.
	 */
	public final void displayFriendAccepted(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.accepted_friend);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.friend_icon);
		displayPhoto(v, null);
		displayOriginalText(v, null);
		// displayUsers casts this object again to a list of Long, so each element must be a user
		// id or a negative group id.
		ArrayList<Long> feedbacks = (ArrayList<Long>) item.feedback;

		displayUsers(v, feedbacks, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}

	/**
	 * Fills the row exactly as displayFriendAccepted does; only the label resource differs.
	 */
	public final void displayFollow(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.subscribed_you);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.friend_icon);
		displayPhoto(v, null);
		displayOriginalText(v, null);
		ArrayList<Long> feedbacks = (ArrayList<Long>) item.feedback;

		displayUsers(v, feedbacks, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}

	/**
	 * For copies, feedback is a list of IdsPair, and only each pair's owner_id is kept to give
	 * displayUsers the id list it expects. The first photo attachment, if any, becomes the
	 * thumbnail, and the post text is quoted after cropLongText.
	 */
	public final void displayCopyPost(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.copied_post);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.retweeted_icon);
		WallMessage post = (WallMessage) item.parent;

		// Runs on the post before its attachments and text are read, so whatever it changes on the
		// post is what gets shown.
		DataHelper.repostCompatibilityHack(post);
		Photo photo = getAttachedPhoto(post.attachments);

		displayPhoto(v, photo);
		displayOriginalText(v, cropLongText(post.text));
		ArrayList<Long> ownerIds = new ArrayList<Long>();
		ArrayList<IdsPair> feedbacks = (ArrayList<IdsPair>) item.feedback;

		for (IdsPair id : feedbacks) {
			ownerIds.add(id.owner_id);
		}
		displayUsers(v, ownerIds, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}

	/**
	 * The copied photo is item.parent and becomes the thumbnail. The copiers come from the owner
	 * ids of the IdsPair feedback list.
	 */
	public final void displayCopyPhoto(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.copied_photo);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.retweeted_icon);
		Photo photo = (Photo) item.parent;

		displayPhoto(v, photo);
		displayOriginalText(v, null);
		ArrayList<Long> ownerIds = new ArrayList<Long>();
		ArrayList<IdsPair> feedbacks = (ArrayList<IdsPair>) item.feedback;

		for (IdsPair id : feedbacks) {
			ownerIds.add(id.owner_id);
		}
		displayUsers(v, ownerIds, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}

	/**
	 * Feedback is a single Comment. Its author is resolved as a user when from_id is positive and
	 * as a group through -from_id otherwise, and the avatar is tagged for the matching click
	 * listener.
	 */
	public final void displayCommentPhoto(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.commented_your_photo);
		Photo photo = (Photo) item.parent;
		displayPhoto(v, photo);
		displayOriginalText(v, null);
		displayOriginalText(v, null);
		Comment c = (Comment) item.feedback;
		ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
		// Both start empty, so an author missing from profiles or groups shows a blank name. In
		// that case the avatar's click listener and tag stay as the recycled view had them.
		String name = "";
		String avaUrl = "";
		if (c.from_id > 0) {

			User user = getUser(c.from_id);

			if (user!=null) {
				name = user.first_name + " " + user.last_name;
				avaUrl = user.photo;
				avatar.setOnClickListener(user_photo_OnClickListener);
				avatar.setTag(user.uid);
			}
		} else {
			// A non-positive from_id marks a group author, and negating it gives the id stored in
			// groups, so -77 looks up group 77. A from_id of 0 also takes this branch.
			long gid = -c.from_id;
			Group group = getGroup(gid);
			if (group != null) {
				name = group.name;
				avaUrl = group.photo;
				avatar.setOnClickListener(groupClickListener);
				avatar.setTag(group.gid);
			}
		}

		TextView tv_posts_news_user_name = (TextView) v
				.findViewById(R.id.tv_posts_news_user_name);
		tv_posts_news_user_name.setText(name);
		KApplication.getImageLoader().DisplayImage(avaUrl, avatar, true, 90,
				Helper.getAvaStubId(), true);
		avatar.setContentDescription(name);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		// The comment view is made visible here, and no display method shown hides it again. Rows
		// of this layout therefore rely on their handler to set its text.
		TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
		tv_server_comment.setVisibility(View.VISIBLE);

		// The comment text gets attachment names appended in parentheses, then passes through
		// SmileHelper before display.
		String commentText = attachmentsToText(c.attachments, c.message);
		tv_server_comment.setText(SmileHelper.getSmiledText(activity, commentText));
	}

	/**
	 * Only user authors are looked up here. from_id is passed straight to getUser, so an author
	 * with no matching profile leaves the name, avatar, tag and listener as they were.
	 */
	public final void displayCommentVideo(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.commented_your_video);

		displayVideo(v, (Video) item.parent);

		displayOriginalText(v, null);
		Comment c = (Comment) item.feedback;
		User user = getUser(c.from_id);
		if (user != null) {
			TextView tv_posts_news_user_name = (TextView) v
					.findViewById(R.id.tv_posts_news_user_name);
			tv_posts_news_user_name.setText(user.first_name + " "
					+ user.last_name);
			ImageView avatar = (ImageView) v
					.findViewById(R.id.img_posts_news_user_photo);
			KApplication.getImageLoader().DisplayImage(user.photo, avatar, true,
					90, Helper.getAvaStubId(), true);
			avatar.setOnClickListener(user_photo_OnClickListener);
			avatar.setTag(user.uid);
			avatar.setContentDescription(user.first_name + " " + user.last_name);

		}
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
		tv_server_comment.setVisibility(View.VISIBLE);

		String commentText = attachmentsToText(c.attachments, c.message);
		tv_server_comment.setText(SmileHelper.getSmiledText(activity, commentText));
	}

	/**
	 * A null video hides the shared thumbnail view and returns before any tag or listener is set.
	 * Otherwise the image at vid.image is loaded and the Video is stored as the tag videoClick
	 * reads. Visibility is set in both branches because the view may be recycled.
	 */
	public final void displayVideo(View v, Video vid) {
		ImageView photoImg = (ImageView) v.findViewById(R.id.photo);
		if (vid == null) {
			photoImg.setVisibility(View.GONE);
			return;
		} else {
			photoImg.setVisibility(View.VISIBLE);
		}
		KApplication.getImageLoader().DisplayImage(vid.image, photoImg, true,
				130, R.drawable.no_photo2, false);
		photoImg.setTag(vid);
		photoImg.setOnClickListener(videoClick);
	}

	/**
	 * The liked video is item.parent, and the likers come as an id list in feedback.
	 */
	public final void displayLikeVideo(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.liked_your_video);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.heart_icon);
		displayVideo(v, (Video) item.parent);
		displayOriginalText(v, null);
		ArrayList<Long> feedbacks = (ArrayList<Long>) item.feedback;

		displayUsers(v, feedbacks, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}

	/**
	 * Shows the commented post's first photo and its cropped text, then the commenter, resolved as
	 * a user or a group.
	 */
	public final void displayCommentPost(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.commented_your_post);

		WallMessage post = (WallMessage) item.parent;

		DataHelper.repostCompatibilityHack(post);
		Photo photo = getAttachedPhoto(post.attachments);

		displayPhoto(v, photo);
		// The text is cropped once and reused for both the quoted-text view and the avatar's
		// content description.
		String origPostText = cropLongText(post.text);

		displayOriginalText(v, origPostText);

		Comment c = (Comment) item.feedback;
		ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
		String name = "";
		String avaUrl = "";
		if (c.from_id > 0) {

			User user = getUser(c.from_id);

			if (user != null) {
				name = user.first_name + " " + user.last_name;
				avaUrl = user.photo;
				avatar.setOnClickListener(user_photo_OnClickListener);
				avatar.setTag(user.uid);
			}
		} else {
			long gid = -c.from_id;
			Group group = getGroup(gid);
			if (group != null){
				name = group.name;
				avaUrl = group.photo;
				avatar.setOnClickListener(groupClickListener);
				avatar.setTag(group.gid);
			}
		}

		TextView tv_posts_news_user_name = (TextView) v
				.findViewById(R.id.tv_posts_news_user_name);
		tv_posts_news_user_name.setText(name);
		KApplication.getImageLoader().DisplayImage(avaUrl, avatar, true, 90,
				Helper.getAvaStubId(), true);
		avatar.setContentDescription(origPostText);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
		tv_server_comment.setVisibility(View.VISIBLE);

		String commentText = attachmentsToText(c.attachments, c.message);
		tv_server_comment.setText(SmileHelper.getSmiledText(activity, commentText));
	}

	/**
	 * Feedback is the published WallMessage. Its author is looked up only as a group through
	 * -from_id, so from_id -30 looks up group 30.
	 */
	public final void displayWallPublish(View v, Notification item) {
		WallMessage comment = (WallMessage) item.feedback;
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.approved_wall_post);

		// A photo attachment takes precedence over a video. With neither, displayPhoto(null) hides
		// the thumbnail. Both helpers target the same photo view id, so only one of them fills it.
		Photo photo = getAttachedPhoto(comment.attachments);
		Video video = getAttachedVideo(comment.attachments);
		if (photo != null)
			displayPhoto(v, photo);
		else if (video != null)
			displayVideo(v, video);
		else
			displayPhoto(v, null);

		displayOriginalText(v, null);
		Group group = getGroup(-comment.from_id);
		if (group != null) {
			TextView tv_posts_news_user_name = (TextView) v
					.findViewById(R.id.tv_posts_news_user_name);
			tv_posts_news_user_name.setText(group.name);
			ImageView avatar = (ImageView) v
					.findViewById(R.id.img_posts_news_user_photo);
			KApplication.getImageLoader().DisplayImage(group.photo, avatar,
					true, 90, Helper.getAvaStubId(), true);
			avatar.setOnClickListener(groupClickListener);
			avatar.setTag(group.gid);
			avatar.setContentDescription(group.name);

		}

		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
		tv_server_comment.setVisibility(View.VISIBLE);

		// The post text, cropped to at most 202 characters, goes into the comment view, while the
		// quoted-text view stays hidden.
		String text = cropLongText(comment.text);
		tv_server_comment.setText(SmileHelper.getSmiledText(activity, text));
	}

	/**
	 * Has the same shape as displayWallPublish, but the author is looked up as a user by from_id.
	 */
	public final void displayWall(View v, Notification item) {
		WallMessage comment = (WallMessage) item.feedback;
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.added_post_to_your_wall);

		Photo photo = getAttachedPhoto(comment.attachments);
		Video video = getAttachedVideo(comment.attachments);
		if (photo != null)
			displayPhoto(v, photo);
		else if (video != null)
			displayVideo(v, video);
		else
			displayPhoto(v, null);

		displayOriginalText(v, null);
		User user = getUser(comment.from_id);
		if (user != null) {
			TextView tv_posts_news_user_name = (TextView) v
					.findViewById(R.id.tv_posts_news_user_name);
			tv_posts_news_user_name.setText(user.first_name + " "
					+ user.last_name);
			ImageView avatar = (ImageView) v
					.findViewById(R.id.img_posts_news_user_photo);
			KApplication.getImageLoader().DisplayImage(user.photo, avatar, true,
					90, Helper.getAvaStubId(), true);
			avatar.setOnClickListener(user_photo_OnClickListener);
			avatar.setTag(user.uid);
			avatar.setContentDescription(user.first_name + " " + user.last_name);

		}

		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);

		String text = cropLongText(comment.text);
		tv_server_comment.setText(SmileHelper.getSmiledText(activity, text));
		tv_server_comment.setVisibility(View.VISIBLE);
	}

	/**
	 * item.parent is the original comment and may be null, in which case an empty string is quoted
	 * and displayOriginalText hides the text view. The thumbnail comes from item.photo, not from
	 * the parent.
	 */
	public final void displayReplyCommentPhoto(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.replied_comment_photo);

		Comment my_comment = (Comment) item.parent;
		String msg=my_comment==null?"":my_comment.message;
		Photo photo = item.photo;

		displayPhoto(v, photo);
		// CommentListAdapter strips profile-link markup before the text is shown.
		String origCommentText = CommentListAdapter.removeProfileLinks(msg);

		displayOriginalText(v, origCommentText);

		Comment c = (Comment) item.feedback;
		if (c != null) {
			ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
			String name = "";
			String avaUrl = "";
			if (c.from_id > 0) {

				User user = getUser(c.from_id);

				if (user != null) {
					name = user.first_name + " " + user.last_name;
					avaUrl = user.photo;
					avatar.setOnClickListener(user_photo_OnClickListener);
					avatar.setTag(user.uid);
				}
			} else {
				long gid = -c.from_id;
				Group group = getGroup(gid);
				if (group != null) {
					name = group.name;
					avaUrl = group.photo;
					avatar.setOnClickListener(groupClickListener);
					avatar.setTag(group.gid);
				}
			}

			TextView tv_posts_news_user_name = (TextView) v
					.findViewById(R.id.tv_posts_news_user_name);
			tv_posts_news_user_name.setText(name);
			KApplication.getImageLoader().DisplayImage(avaUrl, avatar, true, 90,
					Helper.getAvaStubId(), true);
			avatar.setContentDescription(name);
		}

		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		// With no reply comment there is nothing to put in the comment view, so the method stops
		// once the time is set.
		if (c == null) {
			return;
		} else {
			TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
			tv_server_comment.setVisibility(View.VISIBLE);

			String msg_text = attachmentsToText(c.attachments, c.message);
			tv_server_comment.setText(SmileHelper.getSmiledText(activity,
					CommentListAdapter.removeProfileLinks(msg_text)));
		}
	}
	/**
	 * The label is a fixed literal rather than a string resource. The video is item.parent. The
	 * mentioning comment in feedback may be null, in which case both the author block and the
	 * comment text are skipped.
	 */
	public final void displayMentionCommentVideo(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText("Упомянул(а) вас в комментарии");

		Video video = (Video)item.parent;

		displayVideo(v, video);
		displayOriginalText(v, null);

		Comment c = (Comment) item.feedback;
		if (c != null) {
			ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
			String name = "";
			String avaUrl = "";
			if (c.from_id > 0) {
				User user = getUser(c.from_id);
				if (user != null) {
					name = user.first_name + " " + user.last_name;
					avaUrl = user.photo;
					avatar.setOnClickListener(user_photo_OnClickListener);
					avatar.setTag(user.uid);
				}
			} else {
				long gid = -c.from_id;
				Group group = getGroup(gid);
				if (group != null) {
					name = group.name;
					avaUrl = group.photo;
					avatar.setOnClickListener(groupClickListener);
					avatar.setTag(group.gid);
				}
			}
			TextView tv_posts_news_user_name = (TextView) v.findViewById(R.id.tv_posts_news_user_name);
			tv_posts_news_user_name.setText(name);
			KApplication.getImageLoader().DisplayImage(avaUrl, avatar, true, 90,
					Helper.getAvaStubId(), true);
			avatar.setContentDescription(name);
		}

		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		if (c != null) {
			TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
			tv_server_comment.setVisibility(View.VISIBLE);

			String msg_text = attachmentsToText(c.attachments, c.message);
			tv_server_comment.setText(SmileHelper.getSmiledText(activity,
					CommentListAdapter.removeProfileLinks(msg_text)));
		}
	}
	/**
	 * Mirrors displayMentionCommentVideo, with a Photo parent shown through displayPhoto.
	 */
	public final void displayMentionCommentPhoto(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText("Упомянул(а) вас в комментарии");

		Photo photo = (Photo)item.parent;

		displayPhoto(v, photo);
		displayOriginalText(v, null);

		Comment c = (Comment) item.feedback;
		if (c != null) {
			ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
			String name = "";
			String avaUrl = "";
			if (c.from_id > 0) {
				User user = getUser(c.from_id);
				if (user != null) {
					name = user.first_name + " " + user.last_name;
					avaUrl = user.photo;
					avatar.setOnClickListener(user_photo_OnClickListener);
					avatar.setTag(user.uid);
				}
			} else {
				long gid = -c.from_id;
				Group group = getGroup(gid);
				if (group != null) {
					name = group.name;
					avaUrl = group.photo;
					avatar.setOnClickListener(groupClickListener);
					avatar.setTag(group.gid);
				}
			}
			TextView tv_posts_news_user_name = (TextView) v.findViewById(R.id.tv_posts_news_user_name);
			tv_posts_news_user_name.setText(name);
			KApplication.getImageLoader().DisplayImage(avaUrl, avatar, true, 90,
					Helper.getAvaStubId(), true);
			avatar.setContentDescription(name);
		}

		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		if (c!=null) {
			TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
			tv_server_comment.setVisibility(View.VISIBLE);

			String msg_text = attachmentsToText(c.attachments, c.message);
			tv_server_comment.setText(SmileHelper.getSmiledText(activity,
					CommentListAdapter.removeProfileLinks(msg_text)));
		}
	}

	/**
	 * Plain comment replies get no thumbnail, because photo is null and displayPhoto hides the
	 * view. Both parent and feedback are dereferenced without null checks, so both must be
	 * non-null Comments.
	 */
	public final void displayReplyComment(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.replied_comment);

		Comment my_comment = (Comment) item.parent;

		Photo photo =  null;

		displayPhoto(v, photo);
		String origCommentText = CommentListAdapter.removeProfileLinks(my_comment.message);

		displayOriginalText(v, origCommentText);

		Comment c = (Comment) item.feedback;
		ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
		String name = "";
		String avaUrl = "";
		if (c.from_id > 0) {

			User user = getUser(c.from_id);

			if (user != null) {
				name = user.first_name + " " + user.last_name;
				avaUrl = user.photo;
				avatar.setOnClickListener(user_photo_OnClickListener);
				avatar.setTag(user.uid);
			}
		} else {
			long gid = -c.from_id;
			Group group = getGroup(gid);
			if (group != null) {
				name = group.name;
				avaUrl = group.photo;
				avatar.setOnClickListener(groupClickListener);
				avatar.setTag(group.gid);
			}
		}

		TextView tv_posts_news_user_name = (TextView) v
				.findViewById(R.id.tv_posts_news_user_name);
		tv_posts_news_user_name.setText(name);
		KApplication.getImageLoader().DisplayImage(avaUrl, avatar, true, 90,
				Helper.getAvaStubId(), true);
		avatar.setContentDescription(name);

		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
		tv_server_comment.setVisibility(View.VISIBLE);

		String commentText = attachmentsToText(c.attachments, c.message);

		tv_server_comment.setText(SmileHelper.getSmiledText(activity,
				CommentListAdapter.removeProfileLinks(commentText)));

	}


	/**
	 * The video comes from item.video. The quoted text is the parent comment's message as is,
	 * without profile-link stripping, so parent must be a non-null Comment.
	 */
	public final void displayReplyCommentVideo(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.replied_comment_video);

		Video video = item.video;
		Comment my_comment = (Comment) item.parent;

		displayVideo(v, video);
		String origCommentText = my_comment.message;

		displayOriginalText(v, origCommentText);

		Comment c = (Comment) item.feedback;
		if (c != null) {
			ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
			String name = "";
			String avaUrl = "";
			if (c.from_id > 0) {
				User user = getUser(c.from_id);
				if (user != null) {
					name = user.first_name + " " + user.last_name;
					avaUrl = user.photo;
					avatar.setOnClickListener(user_photo_OnClickListener);
					avatar.setTag(user.uid);
				}
			} else {
				long gid = -c.from_id;
				Group group = getGroup(gid);
				if (group != null) {
					name = group.name;
					avaUrl = group.photo;
					avatar.setOnClickListener(groupClickListener);
					avatar.setTag(group.gid);
				}
			}

			((TextView)v.findViewById(R.id.tv_posts_news_user_name)).setText(name);
			KApplication.getImageLoader().DisplayImage(avaUrl, avatar, true, 90, Helper.getAvaStubId(), true);
			avatar.setContentDescription(name);
		}

		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		if (c != null) {
			TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
			tv_server_comment.setVisibility(View.VISIBLE);

			String commentText = attachmentsToText(c.attachments, c.message);

			tv_server_comment.setText(SmileHelper.getSmiledText(activity,
					CommentListAdapter.removeProfileLinks(commentText)));
		}

	}
	/**
	 * Returns the text unchanged when there are no attachments. Otherwise it appends a space only
	 * if the text is non-empty, then the DialogsAdapter attachment summary in parentheses. So
	 * "nice" becomes "nice (" + summary + ")", while an empty text gives "(" + summary + ")".
	 */
	public final String attachmentsToText(ArrayList<Attachment> attachments, String text){
		if (attachments==null || attachments.isEmpty())
			return text;
		boolean isTextEmpty=TextUtils.isEmpty(text);
		if (!isTextEmpty) {
			text+=" ";
		}
		return text+="("+DialogsAdapter.getAttachmnetsText(activity,attachments)+")";
	}

	/**
	 * The market item comes from item.market, and its thumbnail opens the item through
	 * marketClick. The quoted text is the parent's message, so item.parent must be a Comment.
	 */
	public final void displayReplyCommentMarket(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.replied_comment);

		MarketItem my_comment = item.market;

		displayMarketItem(v, my_comment);
		String origCommentText = ((Comment)item.parent).message;

		displayOriginalText(v, origCommentText);

		Comment c = (Comment) item.feedback;
		if (c != null) {
			ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
			String name = "";
			String avaUrl = "";
			if (c.from_id > 0) {

				User user = getUser(c.from_id);

				if (user != null) {
					name = user.first_name + " " + user.last_name;
					avaUrl = user.photo;
					avatar.setOnClickListener(user_photo_OnClickListener);
					avatar.setTag(user.uid);
				}
			} else {
				long gid = -c.from_id;
				Group group = getGroup(gid);
				if (group != null) {
					name = group.name;
					avaUrl = group.photo;
					avatar.setOnClickListener(groupClickListener);
					avatar.setTag(group.gid);
				}
			}

			((TextView)v.findViewById(R.id.tv_posts_news_user_name)).setText(name);
			KApplication.getImageLoader().DisplayImage(avaUrl, avatar, true, 90, Helper.getAvaStubId(), true);
			avatar.setContentDescription(name);
		}

		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		if (c != null) {
			TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
			tv_server_comment.setVisibility(View.VISIBLE);

			String commentText = attachmentsToText(c.attachments, c.message);

			tv_server_comment.setText(SmileHelper.getSmiledText(activity,
					CommentListAdapter.removeProfileLinks(commentText)));
		}

	}

	/**
	 * Follows the same pattern as displayPhoto and displayVideo on the shared photo view. A null
	 * item hides the view; otherwise thumb_photo is loaded and the MarketItem becomes the tag that
	 * marketClick reads.
	 */
	public final void displayMarketItem(View v, MarketItem my_comment) {
		ImageView photoImg = (ImageView) v.findViewById(R.id.photo);
		if (my_comment == null) {
			photoImg.setVisibility(View.GONE);
			return;
		} else {
			photoImg.setVisibility(View.VISIBLE);
		}
		KApplication.getImageLoader().DisplayImage(my_comment.thumb_photo, photoImg, true, 130, R.drawable.no_photo2, false);
		photoImg.setTag(my_comment);
		photoImg.setOnClickListener(marketClick);
	}

	/**
	 * Quotes the title of the GroupTopic parent and shows no thumbnail. The reply Comment in
	 * feedback is dereferenced without a check, so it must be non-null.
	 */
	public final void displayReplyTopic(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.replied_topic);

		GroupTopic my_comment = (GroupTopic) item.parent;

		Photo photo = null;

		displayPhoto(v, photo);
		String origCommentText = my_comment.title;

		displayOriginalText(v, origCommentText);

		Comment c = (Comment) item.feedback;
		ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
		String name = "";
		String avaUrl = "";
		if (c.from_id > 0) {

			User user = getUser(c.from_id);

			if (user != null) {
				name = user.first_name + " " + user.last_name;
				avaUrl = user.photo;
				avatar.setOnClickListener(user_photo_OnClickListener);
				avatar.setTag(user.uid);
			}
		} else {
			long gid = -c.from_id;
			Group group = getGroup(gid);
			if (group != null) {
				name = group.name;
				avaUrl = group.photo;
				avatar.setOnClickListener(groupClickListener);
				avatar.setTag(group.gid);
			}
		}

		TextView tv_posts_news_user_name = (TextView) v.findViewById(R.id.tv_posts_news_user_name);
		tv_posts_news_user_name.setText(name);
		KApplication.getImageLoader().DisplayImage(avaUrl, avatar, true, 90, Helper.getAvaStubId(), true);
		avatar.setContentDescription(name);

		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView)v.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
		tv_server_comment.setVisibility(View.VISIBLE);

		String commentText = attachmentsToText(c.attachments, c.message);

		tv_server_comment.setText(SmileHelper.getSmiledText(activity, CommentListAdapter.removeProfileLinks(commentText)));

	}

	/**
	 * Returns the first attachment whose type is "photo", or null for a null list or no match;
	 * later photos are ignored. Each attachment's type must be non-null, because equals is called
	 * on it.
	 */
	public final Photo getAttachedPhoto(ArrayList<Attachment> attachments) {
		if (attachments != null)
			for (Attachment a : attachments)
				if (a.type.equals("photo"))
					return a.photo;
		return null;
	}

	/**
	 * Works like getAttachedPhoto but matches type "video" and returns that attachment's Video.
	 */
	public final Video getAttachedVideo(ArrayList<Attachment> attachments) {
		if (attachments != null)
			for (Attachment a : attachments)
				if (a.type.equals("video"))
					return a.video;
		return null;
	}

	/**
	 * The liked photo is item.parent and becomes the thumbnail; the likers are the id list in
	 * feedback.
	 */
	public final void displayLikePhoto(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.liked_photo);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.heart_icon);
		Photo photo = (Photo) item.parent;

		displayPhoto(v, photo);
		displayOriginalText(v, null);
		ArrayList<Long> feedbacks = (ArrayList<Long>) item.feedback;

		displayUsers(v, feedbacks, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}

	/**
	 * The thumbnail prefers an attached photo, then an attached video, and is hidden when the post
	 * has neither.
	 */
	public final void displayLikePost(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.liked_post);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.heart_icon);
		WallMessage post = (WallMessage) item.parent;

		DataHelper.repostCompatibilityHack(post);
		Photo photo = getAttachedPhoto(post.attachments);

		Video video = getAttachedVideo(post.attachments);
		if (photo != null)
			displayPhoto(v, photo);
		else if (video != null)
			displayVideo(v, video);
		else
			displayPhoto(v, null);

		// When the post has no text but has a titled video, the title is quoted instead, so empty
		// text with a video titled "Trip" shows "Trip". cropLongText needs a non-null string, so
		// post.text must be non-null whenever that fallback does not apply.
		String dispText = post.text;
		if (video != null && !TextUtils.isEmpty(video.title) && TextUtils.isEmpty(dispText))
			dispText = video.title;
		displayOriginalText(v, cropLongText(dispText));

		ArrayList<Long> feedbacks = (ArrayList<Long>) item.feedback;

		displayUsers(v, feedbacks, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}

	/**
	 * The liked comment is item.parent. Its first photo attachment, if any, is the thumbnail, and
	 * its message without profile links is quoted.
	 */
	public final void displayLikeComment(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.liked_your_comment);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.heart_icon);

		Comment post = (Comment) item.parent;

		Photo photo = getAttachedPhoto(post.attachments);

		displayPhoto(v, photo);

		displayOriginalText(v, CommentListAdapter.removeProfileLinks(post.message));

		ArrayList<Long> feedbacks = (ArrayList<Long>) item.feedback;

		displayUsers(v, feedbacks, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}
	/**
	 * A null parent comment is handled by quoting an empty string, which hides the text view. The
	 * thumbnail comes from item.photo.
	 */
	public final void displayLikeCommentPhoto(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.liked_your_photo_comment);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.heart_icon);

		Comment my_comment = (Comment) item.parent;
		Photo photo = item.photo;

		String origCommenttext=my_comment==null?"":my_comment.message;

		displayPhoto(v, photo);
		displayOriginalText(v, CommentListAdapter.removeProfileLinks(origCommenttext));
		ArrayList<Long> feedbacks = (ArrayList<Long>) item.feedback;

		displayUsers(v, feedbacks, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}

	/**
	 * The video comes from item.video. The parent comment's message is quoted without link
	 * stripping, so parent must be non-null.
	 */
	public final void displayLikeCommentVideo(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.liked_your_video_comment);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.heart_icon);
		Video video = item.video;

		Comment my_comment = (Comment) item.parent;

		displayVideo(v, video);
		displayOriginalText(v, my_comment.message);

		ArrayList<Long> feedbacks = (ArrayList<Long>) item.feedback;

		displayUsers(v, feedbacks, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}

	/**
	 * Topic comments get no thumbnail. The quoted text is the liked comment's message with profile
	 * links removed.
	 */
	public final void displayLikeCommentTopic(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.liked_your_topic_comment);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.heart_icon);

		Comment post = (Comment) item.parent;

		Photo photo = null;

		displayPhoto(v, photo);

		displayOriginalText(v, CommentListAdapter.removeProfileLinks(post.message));

		ArrayList<Long> feedbacks = (ArrayList<Long>) item.feedback;

		displayUsers(v, feedbacks, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}

	/**
	 * A string longer than 200 characters keeps its first 199 and gains "...", so a 250-character
	 * text becomes 199 + 3 = 202 characters. Strings of 200 or fewer characters are returned as
	 * is. str must be non-null.
	 */
	public final String cropLongText(String str) {
		if (str.length() > 200) {
			str = str.substring(0, 199).concat("...");
		}
		return str;
	}

	/**
	 * Null or empty text hides the quoted-text view, so callers pass null to clear it on recycled
	 * rows. Any other text is shown with smileys applied.
	 */
	public final void displayOriginalText(View v, String text) {
		TextView tv = (TextView) v.findViewById(R.id.tv_posts_news_text);
		if (!TextUtils.isEmpty(text)) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(SmileHelper.getSmiledText(activity, text));
		} else {
			tv.setVisibility(View.GONE);
		}

	}

	/**
	 * Loads photo.src into the shared photo view and tags the view with the Photo for
	 * photoClickListener. A null photo hides the view and sets nothing else.
	 */
	public final void displayPhoto(View v, Photo photo) {
		ImageView photoImg = (ImageView) v.findViewById(R.id.photo);
		if (photo == null) {
			photoImg.setVisibility(View.GONE);
			return;
		} else {
			photoImg.setVisibility(View.VISIBLE);
		}
		KApplication.getImageLoader().DisplayImage(photo.src, photoImg, true,
				130, R.drawable.no_photo2, false);
		photoImg.setTag(photo);
		photoImg.setOnClickListener(photoClickListener);
	}

	/**
	 * Rebuilds the actor strip on every bind by removing all children, then adds one inflated
	 * user_in_notification entry per id. A null list leaves the strip empty.
	 */
	public final void displayUsers(View v, Object feedback, Notification item) {
		ArrayList<Long> users = (ArrayList<Long>) feedback;
		ViewGroup cont = (ViewGroup) v.findViewById(R.id.user_container);
		cont.removeAllViews();
		if (users != null) {
			int i = 0;

			for (Long uid : users) {
				// Long lists show two users and a "+N" item that expands the list when tapped
				if (i == 2 && !openned_items.contains(item) && users.size() > 3) {
					ViewGroup tv = (ViewGroup) LayoutInflater.from(activity)
							.inflate(R.layout.user_in_notification, cont, false);
					ImageView img_user = (ImageView) tv.findViewById(R.id.user1);
					TextView tv_name = (TextView) tv.findViewById(R.id.tv_posts_news_user_name);
					// This is the number of hidden actors. With 5 ids, two are drawn and the label
					// reads "+3". With exactly 3 ids the size check fails and all three are drawn,
					// so a "+1" item never appears.
					tv_name.setText("+" + Long.toString(users.size() - 2));
					img_user.setImageResource(Helper.getAvaStubId());
					// Tapping records the notification as expanded and rebinds, so the next call
					// skips this branch for it and draws every id.
					tv.setOnClickListener((View vv) -> {
						openned_items.add(item);
						this.notifyDataSetChanged();
					});
					cont.addView(tv);
					// Returning ends the loop, so the remaining ids are not drawn.
					return;
				}
				ViewGroup tv = (ViewGroup) LayoutInflater.from(activity)
						.inflate(R.layout.user_in_notification, cont, false);
				ImageView img_user = (ImageView) tv.findViewById(R.id.user1);
				String name = "";

				TextView tv_name = (TextView) tv
						.findViewById(R.id.tv_posts_news_user_name);
				String url = "";
				// Positive ids are users, tagged with the id itself. Any other id is a group,
				// tagged with its negation. The tag and listener are set even when the lookup
				// fails, so a tap still opens the profile or group by id.
				if (uid > 0) {
					User user = getUser(uid);
					if (user != null) {
						name = user.first_name + " " + user.last_name;
						url = user.photo;
					}
					img_user.setTag(uid);
					img_user.setOnClickListener(user_photo_OnClickListener);
				} else {
					Group group = getGroup(-uid);
					if (group != null) {
						name = group.name;
						url = group.photo;
					}
					img_user.setTag(-uid);
					img_user.setOnClickListener(groupClickListener);
				}
				tv_name.setText(name);

				KApplication.getImageLoader().DisplayImage(url, img_user, true,
						90, Helper.getAvaStubId(), true);
				img_user.setContentDescription(name);
				cont.addView(tv);
				i++;
			}
		}
	}

	/**
	 * Scans the current response's profiles in order and returns the first match, or null. Every
	 * call in this adapter checks for null before reading fields.
	 */
	public final User getUser(Long uid) {
		for (User user : notifications.profiles) {
			if (user.uid == uid) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Scans the current response's groups the same way getUser scans profiles. It expects an
	 * already negated, positive group id.
	 */
	public final Group getGroup(Long gid) {
		for (Group g : notifications.groups) {
			if (g.gid == gid) {
				return g;
			}
		}
		return null;
	}

	@Override
	public Object getItem(int position) {
		return notifications.notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids refer to slots rather than to particular
		// notifications across displayNewData.
		return position;
	}

	/**
	 * Maps each type to a layout group. Group 0 covers likes, copies, follows and accepted
	 * friends, whose handlers fill an actor strip. Group 1 covers comments, replies, mentions and
	 * wall posts, whose handlers fill a single author and the comment view. Unknown types fall
	 * back to 0.
	 */
	@Override
	public int getItemViewType(int position) {
		Notification n = notifications.notifications.get(position);
		if (n.type.equals("like_photo"))
			return 0;
		if (n.type.equals("copy_photo"))
			return 0;
		if(n.type.equals("copy_video"))
			return 0;
		if (n.type.equals("like_post"))
			return 0;
		if (n.type.equals("copy_post"))
			return 0;
		if (n.type.equals("follow"))
			return 0;
		if (n.type.equals("friend_accepted"))
			return 0;
		if (n.type.equals("like_comment"))
			return 0;
		if(n.type.equals("like_comment_photo"))
			return 0;
		if(n.type.equals("like_comment_video"))
			return 0;
		if(n.type.equals("like_comment_topic"))
			return 0;
		if(n.type.equals("like_video"))
			return 0;

		if (n.type.equals("comment_photo"))
			return 1;
		if (n.type.equals("comment_video"))
			return 1;
		if (n.type.equals("comment_post"))
			return 1;
		if (n.type.equals("reply_comment"))
			return 1;
		if(n.type.equals("reply_comment_photo"))
			return 1;
		if(n.type.equals("mention_comment_photo"))
			return 1;
		if(n.type.equals("mention_comment_video"))
			return 1;
		if(n.type.equals("reply_comment_video"))
			return 1;
		if(n.type.equals("reply_comment_market"))
			return 1;
		if (n.type.equals("wall"))
			return 1;
		if (n.type.equals("wall_publish"))
			return 1;
		if (n.type.equals("mention"))
			return 1;
		if(n.type.equals("mention_comments"))
			return 1;
		if (n.type.equals("reply_topic"))
			return 1;
		return 0;
	}

	/**
	 * Turns a view type into its layout; any value other than 1 gets notification_item_0.
	 */
	public final int getLayoutByViewType(int viewType) {
		switch (viewType) {
		case 0:
			return R.layout.notification_item_0;
		case 1:
			return R.layout.notification_item_1;

		default:
			return R.layout.notification_item_0;

		}
	}

	/**
	 * Must equal the number of distinct values getItemViewType returns, here 0 and 1, so the list
	 * can keep a separate recycle pool for each.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	/**
	 * The copied video is item.parent. The copiers come as IdsPair owner ids, as in
	 * displayCopyPhoto.
	 */
	public final void displayCopyVideo(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.copied_video);
		ImageView icon = (ImageView) v.findViewById(R.id.left_icon);

		icon.setImageResource(R.drawable.retweeted_icon);
		Video video = (Video) item.parent;

		displayVideo(v, video);
		displayOriginalText(v, null);
		ArrayList<Long> ownerIds = new ArrayList<Long>();
		ArrayList<IdsPair> feedbacks = (ArrayList<IdsPair>) item.feedback;

		for (IdsPair id : feedbacks) {
			ownerIds.add(id.owner_id);
		}
		displayUsers(v, ownerIds, item);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);
	}
	/**
	 * The mentioning post is the feedback WallMessage, and its author is a user for a positive
	 * from_id and a group otherwise. Its text, stripped of profile links and cropped, fills the
	 * comment view without smiley conversion.
	 */
	public final void displayMention(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText(R.string.mentioned_you);
		WallMessage p = (WallMessage) item.feedback;
		Photo photo = getAttachedPhoto(p.attachments);

		displayPhoto(v, photo);
		displayOriginalText(v, null);
		if (p.from_id > 0) {

			User user = getUser(p.from_id);
			if(user!=null) {
				TextView tv_name = (TextView) v.findViewById(R.id.tv_posts_news_user_name);
				tv_name.setText(user.first_name + " " + user.last_name);
				ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
				KApplication.getImageLoader().DisplayImage(user.photo, avatar, true, 90, Helper.getAvaStubId(), true);
				avatar.setOnClickListener(user_photo_OnClickListener);
				avatar.setTag(user.uid);
				avatar.setContentDescription(user.first_name + " " + user.last_name);
			}
		} else {
			Group group = getGroup(-p.from_id);
			if(group!=null) {
				TextView tv_name = (TextView) v.findViewById(R.id.tv_posts_news_user_name);
				tv_name.setText(group.name);
				ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
				KApplication.getImageLoader().DisplayImage(group.photo, avatar, true, 90, Helper.getAvaStubId(), true);
				avatar.setOnClickListener(groupClickListener);
				avatar.setTag(group.gid);
				avatar.setContentDescription(group.name);
			}
		}

		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		TextView comment=(TextView)v.findViewById(R.id.comment);
		comment.setText(cropLongText(CommentListAdapter.removeProfileLinks(p.text)));
		comment.setVisibility(View.VISIBLE);
	}
	/**
	 * The post under which the mention was made is item.parent, and its cropped text is quoted.
	 * The mentioning Comment in feedback supplies the author and the comment text, with attachment
	 * names appended and profile links removed.
	 */
	public final void displayMentionInComment(View v, Notification item) {
		TextView notif_type = (TextView) v.findViewById(R.id.notification_type);
		notif_type.setText("Упомянул(а) вас в комментарии");

		WallMessage post = (WallMessage) item.parent;

		DataHelper.repostCompatibilityHack(post);
		Photo photo = getAttachedPhoto(post.attachments);

		displayPhoto(v, photo);
		String origPostText = cropLongText(post.text);

		displayOriginalText(v, origPostText);

		Comment c = (Comment) item.feedback;
		ImageView avatar = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
		String name = "";
		String avaUrl = "";
		if (c.from_id > 0) {

			User user = getUser(c.from_id);

			if (user != null) {
				name = user.first_name + " " + user.last_name;
				avaUrl = user.photo;
				avatar.setOnClickListener(user_photo_OnClickListener);
				avatar.setTag(user.uid);
			}
		} else {
			long gid = -c.from_id;
			Group group = getGroup(gid);
			if (group != null) {
				name = group.name;
				avaUrl = group.photo;
				avatar.setOnClickListener(groupClickListener);
				avatar.setTag(group.gid);
			}
		}

		TextView tv_posts_news_user_name = (TextView) v
				.findViewById(R.id.tv_posts_news_user_name);
		tv_posts_news_user_name.setText(name);
		KApplication.getImageLoader().DisplayImage(avaUrl, avatar, true, 90,
				Helper.getAvaStubId(), true);
		avatar.setContentDescription(origPostText);
		String ago = Helper.getAgo(activity, item.date);
		TextView tv_posts_news_ago = (TextView) v
				.findViewById(R.id.tv_posts_news_ago);
		tv_posts_news_ago.setText(ago);

		TextView tv_server_comment = (TextView) v.findViewById(R.id.comment);
		tv_server_comment.setVisibility(View.VISIBLE);

		String commentText = attachmentsToText(c.attachments, c.message);
		tv_server_comment.setText(SmileHelper.getSmiledText(activity,CommentListAdapter.removeProfileLinks(commentText)));
	}
}
