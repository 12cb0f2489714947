/*
 * Shows wall search results in a list view. It does this by reusing the static rendering helpers
 * of NewsCursorAdapter and an attachments helper sized to the screen. The constructor reads the
 * layout flags once. displayNewData replaces the item list. getView builds a row through
 * getNewView when no recycled view is given, then hands it to fillView. fillView reads a
 * NewsItemTag and its ViewHolder from the row's tag and fills every part of the post from one
 * WallMessage. The group cache, user cache and open_news set are shared by all rows. destroy must
 * be the last call, because fillView uses attachmentsHelper.
 */
package com.zaltatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.db.DataHelper;
import com.zaltatro.utils.GroupCache;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.UserCache;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Handles showing search wall results
 */
public class SearchWallAdapter extends BaseAdapter {
	/**
	 * Only forwards its arguments to the app-level AttachmentsHelper constructor, unchanged.
	 */
	public static class AttachmentsHelper extends com.zaltatro.app.AttachmentsHelper {
		public AttachmentsHelper(BaseActivity activity, boolean big_photos,
				int ProfileWidth, boolean old_style_news,
				int left_pane_vertical_padding, int horizontal_padding, int screen_width) {
			super(activity, big_photos, ProfileWidth, old_style_news,
					left_pane_vertical_padding, horizontal_padding, screen_width);
		}
	}

	public final BaseActivity activity;
	public AttachmentsHelper attachmentsHelper;
	public final GroupCache groupCache = new GroupCache();
	public final UserCache userCache = new UserCache();
	public final ArrayList items;
	/**
	 * Field initializers run before the constructor body, so this value is already set when the
	 * constructor passes it to the attachments helper.
	 */
	public final boolean big_photos = NewsCursorAdapter.shouldDisplayBigPhotos();
	/**
	 * Whether long texts are collapsed
	 */
	public boolean collapse_news = true;
	/**
	 * Passed to cropLongText on every fill, so it is shared across rows. displayNewData does not
	 * clear it, so it also outlives data reloads.
	 */
	public final HashSet open_news = new HashSet();
	public boolean old_style_news = false;
	public boolean card_style_news = false;

	public SearchWallAdapter(BaseActivity activity, int screen_width) {
		super();
		this.activity = activity;
		// Profile width is only reserved on the tablet UI and is 0 otherwise.
		final int ProfileWidth = KApplication.isTabletUi ? KApplication.LEFT_PANE_PROFILE_MIN_WIDTH : 0;
		// Example: with card style on and old style off, horizontal and vertical padding are both
		// 20. With old style on as well, vertical padding drops to 0.
		final int horizontal_padding = NewsCursorAdapter.getCardStyleFlag(activity) ? 20 : 0;
		final int left_pane_vertical_padding = NewsCursorAdapter.getOldStyleFlag(activity) ? 0 : horizontal_padding;
		attachmentsHelper = new AttachmentsHelper(activity, big_photos,
				ProfileWidth, NewsCursorAdapter.getOldStyleFlag(activity), left_pane_vertical_padding, horizontal_padding, screen_width);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(KApplication.current);
		// Defaults to collapsing when the preference was never saved.
		collapse_news = prefs.getBoolean("key_collapse_news", true);
		old_style_news = NewsCursorAdapter.getOldStyleFlag(activity);
		card_style_news = NewsCursorAdapter.getCardStyleFlag(activity);
		// Starts empty, so getCount is 0 until displayNewData is called.
		items = new ArrayList();
	}

	public void destroy() {
		attachmentsHelper.destroy();
		attachmentsHelper = null;
	}

	/**
	 * @param data list of wall messages to show
	 */
	public void displayNewData(ArrayList data) {
		// Clearing first means null data leaves an empty list. Each element is cast to
		// WallMessage, and any other type throws to the caller, since there is no catch here.
		items.clear();
		if (data != null) {
			for (Object item : data) {
				items.add((WallMessage) item);
			}
		}
		// Needed so the list view asks for the count and rows again.
		notifyDataSetChanged();
	}

	/**
	 * Fill view which created with getNewView
	 * 
	 * @param retView
	 * @param context
	 * @param msg
	 */
	public void fillView(View retView, Context context,
			final WallMessage msg) {
		try {
			// Initialize tag data for filling another one item
			final NewsItemTag tag = (NewsItemTag) retView.getTag();
			// Rows without a tag or holder are left untouched and nothing is reported.
			if (tag == null)
				return;
			final ViewHolder h = tag.view_holder;
			if (h == null)
				return;
			// Runs before anything is shown, so every later display step starts from the state it
			// leaves on the recycled holder.
			NewsCursorAdapter.hideFields(h);
			// Runs before any field of msg is read, so the values below reflect whatever it
			// changes.
			DataHelper.repostCompatibilityHack(msg);
			// Prepare data for filling view
			final String post_id = Long.toString(msg.id);
			final String wall_owner_id = Long.toString(msg.to_id);
			final String text = msg.text;
			final long id = msg.from_id;
			final long post_date = msg.date;
			tag.post_id = post_id;
			tag.wall_owner_id = wall_owner_id;
			tag.i_like = msg.user_like;
			tag.text = text;
			tag.post_owner_id = msg.from_id;
			// Show main title of news
			String title = "";
			String photo_medium_rec = "";
			// A positive from_id is looked up as a user in the database, and zero or below is
			// looked up as a group in the cache. If the lookup fails, the title and photo stay
			// empty strings.
			if (msg.from_id > 0) {
				User user = KApplication.db.fetchUser(msg.from_id);
				if (user != null) {
					title = user.first_name + " " + user.last_name;
					photo_medium_rec = user.photo_medium_rec;
				}
			} else {
				Group group = groupCache.get(msg.from_id);
				if (group != null) {
					title = group.name;
					photo_medium_rec = group.photo_medium;
				}
			}
			NewsCursorAdapter.displayProfile(h, title, id, user_photo_OnClickListener,
					photo_medium_rec);
			// Hide more button
			final View show_more = retView.findViewById(R.id.show_more);
			show_more.setVisibility(View.GONE);
			// Display text of feed
			TextView message_text = (TextView) retView
					.findViewById(R.id.tv_posts_news_text);
			if (text != null && !text.isEmpty()) {
				message_text.setVisibility(View.VISIBLE);
				SpannableStringBuilder body = new SpannableStringBuilder(text);
				NewsCursorAdapter.spannableLink(body, activity, false);
				// Cropping happens before smiles are substituted, so it works on the raw linked
				// text and may show the show_more view it was given.
				if (collapse_news)
					NewsCursorAdapter.cropLongText(body, show_more, open_news, post_date, this, tag);
				body = SmileHelper.getSmiledText(activity, body);
				// Replies get the comment label plus ": " in bold at the start. The bold span
				// covers exactly that prefix, e.g. a 7-character label gives a span from 0 to 9.
				if (msg.post_type == 4) {
					String commentStr = activity.getString(R.string.text_comment) + ": ";
					body.insert(0, commentStr);
					body.setSpan(new StyleSpan(
							android.graphics.Typeface.BOLD), 0, commentStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				message_text.setText(body);
			} else
				message_text.setVisibility(View.GONE);
			// III PART. display repost
			final Long copy_owner_id;
			final String copy_text;
			copy_owner_id = msg.copy_owner_id;
			copy_text = msg.copy_text;
			// The repost fields are also copied onto the tag, so handlers reading the tag see the
			// same values shown.
			NewsCursorAdapter.displayRetweet(h, copy_owner_id, groupCache, userCache, tag, copy_text, false, null);
			tag.copy_owner_id = copy_owner_id;
			tag.copy_text = copy_text;
			// Display ago text
			final String ago = Helper.getAgo(activity, post_date);
			h.tv_posts_news_ago.setText(ago);
			// Display counters of comments, likes and reposts
			int post_type = msg.post_type;
			// Only post types below 2 (e.g. -1, 0, 1) show comment, like and repost counters.
			// Types 2, 3 and 4 hide them.
			if (post_type < 2) {
				NewsCursorAdapter.displayCommentsCount(h, msg.comment_count, false);
				NewsCursorAdapter.displayLikeCount(msg.like_count, tag.i_like, h.likes_view,
						h.tv_posts_news_like_count, h.likes_heart, false);
				NewsCursorAdapter.displayRepostsCount(h, msg.reposts_count, false, msg.user_reposted);
			} else
				NewsCursorAdapter.hideCountViews(h);
			tag._id = msg.id;
			tag.comment_id = msg.comment_id;
			// Attachments
			final ViewGroup audio_attachments = (ViewGroup) retView
					.findViewById(R.id.audio_attachments);
			final ViewGroup gift_attachments = (ViewGroup) retView
					.findViewById(R.id.gift_attachments);
			attachmentsHelper.displayAttachments(null, tag, h, post_id, wall_owner_id,
					msg.attachments, activity, h.photo_container, h.links_container, audio_attachments, gift_attachments, null);
			NewsCursorAdapter.displaySigner(msg.signer_id, (TextView) retView
					.findViewById(R.id.signer), userCache, null, null, null);
			// source of media
			TextView tv = (TextView) retView.findViewById(R.id.source);
			NewsCursorAdapter.displaySource(msg.copyright_name, tv, context);
			// post type
			// IV part. display planned post
			if (post_type == -1) {
				if (h.tv_post_type != null)
					h.tv_post_type.setVisibility(View.GONE);
				tag.publish_date = null;
				tag.is_suggested = false;
			} else if (post_type == 2) {
				if (h.tv_post_type != null) {
					h.tv_post_type.setVisibility(View.VISIBLE);
					h.tv_post_type.setText(R.string.label_postponed_post);
				}
				tag.publish_date = msg.date;
				tag.is_suggested = false;
			} else if (post_type == 3) {
				if (h.tv_post_type != null) {
					h.tv_post_type.setVisibility(View.VISIBLE);
					h.tv_post_type.setText(R.string.label_suggested_post);
				}
				tag.publish_date = null;
				tag.is_suggested = true;
			} else {
				if (h.tv_post_type != null) {
					h.tv_post_type.setVisibility(View.GONE);
				}
				tag.publish_date = null;
				tag.is_suggested = false;
			}
			// The action views get post and owner ids only when their counters are shown, matching
			// the check above.
			if (post_type < 2) {
				h.likes_view.setTag(R.id.view1, tag.post_id);
				h.likes_view.setTag(R.id.view2, String.valueOf(tag.wall_owner_id));
				h.likes_view.setTag(R.id.view3, tag.i_like);
				h.comments_view.setTag(R.id.view1, tag.post_id);
				h.comments_view.setTag(R.id.view2, String.valueOf(tag.wall_owner_id));
				h.reposts_view.setTag(R.id.view1, tag.post_id);
				h.reposts_view.setTag(R.id.view2, tag.wall_owner_id);
				h.reposts_view.setTag(R.id.version_text, String.valueOf(tag.post_owner_id));
			}
			// Type 4 is the same type that got the comment prefix on its text.
			if (post_type == 4) // reply
				tag.type = "reply";
			else
				tag.type = "post";
			// Displays views of post
			NewsCursorAdapter.displayViews(msg.views, h);
		} catch (Throwable ex) {
			// Any failure is reported and swallowed, so a row may be left partly filled rather
			// than crashing the list.
			Helper.reportError(ex);
			ex.printStackTrace();
		}
	}

	public final View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			NewsCursorAdapter.profileClick(view, activity);
		}
	};

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions out of range return null instead of throwing.
		if (position > -1 && items.size() > position)
			return items.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions get id 0.
		if (position > -1 && items.size() > position) {
			WallMessage msg = (WallMessage) items.get(position);
			return msg.id;
		} else
			return 0;
	}

	/**
	 * Create view for a wall item
	 * 
	 * @param context
	 * @param parent
	 * @return created view
	 */
	public View getNewView(Context context, ViewGroup parent) {
		// The card background is applied only to the new-style layout, never to the old-style one.
		int resourceId = old_style_news ? R.layout.posts_news_item2 : R.layout.posts_news_item;
		final View retView = NewsCursorAdapter.createView(context, parent,
				big_photos, resourceId);
		if (!old_style_news && card_style_news) {
			View content = retView.findViewById(R.id.root_news_item);
			if (content != null)
				content.setBackgroundResource(NewsCursorAdapter
						.getCardBgByTheme());
		}
		return retView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = convertView;
		try {
			if (retView == null) {
				retView = getNewView(activity, parent);
			}
			// Reads items directly, without the range check used by getItem. A bad position is
			// caught below and the view is returned as is.
			final WallMessage msg = (WallMessage) items.get(position);
			fillView(retView, activity, msg);
		} catch (Throwable ex) {
			Helper.reportError(ex);
		}
		return retView;
	}
}
