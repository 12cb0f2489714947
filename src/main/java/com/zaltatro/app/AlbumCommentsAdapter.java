/*
 * Binds a list of Comment objects to rows of the album_comment_item layout. Each row shows the
 * author's avatar and name from the user or group cache, the message with links and smileys, the
 * like count, the age, attachments, an optional reply-to line and a thumbnail of the commented
 * photo. That photo is looked up by pid in a map the caller supplies. displayData replaces the
 * rows, and getView fills a recycled or new row and stores a CommentTag on it. Author ids are
 * signed: positive ids are read from the user cache and all others from the group cache. The
 * avatar click follows the same rule.
 */
package com.zaltatro.app;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.utils.GroupCache;
import com.zaltatro.utils.Linkify;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.UserCache;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumCommentsAdapter extends BaseAdapter{
	public BaseActivity mActivity;
	/**
	 * Holds Comment objects, since getItemId and getView cast each entry to Comment. The field is
	 * final, so displayData refills this list rather than replacing it.
	 */
	public final ArrayList mItems; 
	/**
	 * Keyed by a comment's pid, with values cast to Photo; the caller's map is kept as given.
	 */
	public final HashMap mPhotos;
	public final UserCache userCache = new UserCache();
	public final GroupCache groupCache = new GroupCache();
	
	
	
	public AlbumCommentsAdapter(BaseActivity activity, HashMap photos) 
	{
		mActivity = activity;
		mItems = new ArrayList();
		mPhotos = photos; 
		
		// Attachment thumbnail width is 155 on tablets and 95 otherwise; it is passed as
		// photoWidth, with 8 attachments per row.
		int photoSize = KApplication.isTablet ? 155 : 95;
		
		boolean showBigPhoto = NewsCursorAdapter.shouldDisplayBigPhotos();
		attachmentsHelper = new AttachmentsHelper(mActivity, showBigPhoto, 0, true, 0, photoSize, 8);
		attachmentsHelper.linkMargins = false ;
		
		String p = KApplication.current.getString(R.string.label_menu_profile);
		// Prefix for the avatar's content description: the profile label plus a space, followed in
		// getView by the author's name.
		hint = p + " ";
		
		
	}
	
	/**
	 * After this, getView and both click listeners would dereference a null mActivity, so the
	 * adapter must not be used again.
	 */
	public void Destroy()
	{
		mActivity = null;
		attachmentsHelper.destroy();
	}
	
	public void displayData(ArrayList data)
	{
		mItems.clear();
		// A null argument leaves the adapter empty rather than failing.
		if (data != null) mItems.addAll(data);
		
		
		notifyDataSetChanged();
		
	}

	
	
	@Override
	public int getCount() {
		
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		
		// Positions at or past the end give null; getView then fails on c and reports through its
		// catch block.
		if (position < mItems.size())
			return mItems.get(position);
		else return null;
	}

	@Override
	public long getItemId(int position) {
		
		// The row id is the comment's cid, or -1 past the end.
		if (position < mItems.size())
			return ((Comment)mItems.get(position)).cid;
		else return -1;
	}
	
	public final AttachmentsHelper attachmentsHelper;
	public final String hint;
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		
		// Recycled rows keep their old content, so every branch below sets or resets each view it
		// touches.
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.album_comment_item, parent, false);
			
			
			
		}
		
		// Any binding failure is logged and reported, and the row is still returned, possibly
		// showing a recycled row's old content.
		try
		{
			 
			ImageView img_photo = (ImageView)row.findViewById(R.id.img_comment_photo);
			TextView tv_name = (TextView)row.findViewById(R.id.tv_comment_name);
			TextView tv_message = (TextView)row.findViewById(R.id.tv_comment_message);

			
			Comment c = (Comment)getItem(position);
		

			String name = "";
			User user;
			Group group;
			
			// A zero id takes the group branch. On a cache miss the name stays empty and the stub
			// avatar is shown.
			if (c.from_id > 0)
			{
				
				user = userCache.get(c.from_id);
				if (user != null)
				{
					name = user.first_name + " " + user.last_name;
					KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, img_photo, true, 90, Helper.getAvaStubId(),true);
				}
				else {
					img_photo.setImageResource(Helper.getAvaStubId());
				}
			}
			else {
				group = groupCache.get(c.from_id);
				if (group != null)
				{
					name = group.name;
					KApplication.getImageLoader().DisplayImage(group.photo_medium, img_photo, true, 90, Helper.getAvaStubId(),true);
				}
				else {
					img_photo.setImageResource(Helper.getAvaStubId());
				}
			}
			
			tv_name.setText(name);
			img_photo.setContentDescription(hint + name);
			
			
			String message = c.message;
			
			// Links are added first and spannableLink runs on the same builder; the smiley pass
			// then wraps the result.
			SpannableStringBuilder spannedText = new SpannableStringBuilder(c.message);
			Linkify.addWebLinks(spannedText);
			NewsCursorAdapter.spannableLink(spannedText, mActivity, false);
			tv_message.setText(SmileHelper.getSmiledText(mActivity, spannedText));

			
	
			if (TextUtils.isEmpty(c.message)) tv_message.setVisibility(View.GONE);
			else tv_message.setVisibility(View.VISIBLE);
			
			img_photo.setOnClickListener(user_photo_OnClickListener);
			// The author id is kept under this key, and user_photo_OnClickListener reads it back
			// as a Long.
			img_photo.setTag(R.id.img_posts_news_user_photo, c.from_id);
			
			
			
			
			TextView likeCountLabel = (TextView)row.findViewById(R.id.tv_posts_news_like_count);
			View likes = row.findViewById(R.id.likes_view);
			ImageView imgLike = (ImageView)row.findViewById(R.id.likes_heart);

			NewsCursorAdapter.displayLikeCount(c.like_count, c.user_like, likes, likeCountLabel,imgLike, true);

			long comment_id = c.cid;
			
			// Bundles the id, raw message, like state and the comment itself as the row tag, for
			// code that reads the tag from a row.
			CommentTag comment_tag = new CommentTag();
			comment_tag.comment_id = comment_id;
			comment_tag.message = message;
			comment_tag.like = c.user_like;
			comment_tag.comment = c;
			
			row.setTag(comment_tag);
			
			
			TextView tv_message_ago = (TextView)row.findViewById(R.id.tv_message_ago);
			tv_message_ago.setText(Helper.getAgo(mActivity, c.date));
			
			
			ViewGroup va = (ViewGroup)row.findViewById(R.id.photo_attachments);
			LinearLayout la = (LinearLayout)row.findViewById(R.id.link_attachments);
			ViewGroup aa = (ViewGroup)row.findViewById(R.id.audio_attachments);
			ViewGroup pa = (ViewGroup)row.findViewById(R.id.gift_attachments);
			
			// Only the comment's own attachments are shown; the other source slots are null.
			attachmentsHelper.displayAttachments(null, null, null, null, null, c.attachments, mActivity, va, la, aa, pa, null);
			
			TextView tv_reply  = (TextView)row.findViewById(R.id.reply);
			
			// The reply target follows the same sign rule as the author. An uncached target leaves
			// just the label, a colon and a space.
			if (c.reply_to_uid != 0)
			{
			
				String userName = "";
				if (c.reply_to_uid > 0)
				{
					user = userCache.get(c.reply_to_uid);
					if (user != null)
					{
						userName = user.first_name + " " + user.last_name;
						
					}
				}
				else
				{
					group = groupCache.get(c.reply_to_uid);
					if (group != null)
						userName = group.name;
					
				}
				
				tv_reply.setText(mActivity.getText(R.string.reply_to) + ": " + userName);
				tv_reply.setVisibility(View.VISIBLE);
			}
			else {
				tv_reply.setVisibility(View.GONE);
			}
			
			
			ImageView img_photo2 = (ImageView)row.findViewById(R.id.photo);
			Photo p = null;
			
			// The photo is found by the comment's pid; if none is found, the branch below clears
			// the tag and listener, so a recycled row cannot open an earlier photo.
			if (mPhotos.containsKey(c.pid))
			{
				p = (Photo)mPhotos.get(c.pid);
			}
			
			if (p != null)
			{
				// Thumbnail size is 260 on tablets and 130 otherwise, with no_photo2 as the
				// placeholder.
				int size = KApplication.isTablet ? 260 : 130;
				KApplication.getImageLoader().DisplayImage(p.src_big, img_photo2, true, size, R.drawable.no_photo2,false);
				
				img_photo2.setTag(p);
				img_photo2.setOnClickListener(photoClickListener);
			}
			else {
				img_photo2.setImageResource(R.drawable.no_photo2);
				
				img_photo2.setTag(null);
				img_photo2.setOnClickListener(null);
			}
			
			
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		
		
		return row;
			
	}
	
	// Positive ids are users, negative ids are groups
	public final View.OnClickListener user_photo_OnClickListener  = new View.OnClickListener()
	{
		@Override
		public void onClick(View v1) 
		{
			// A negative id is negated for the group, so -25 opens group 25; zero also takes the
			// group path.
			Long uid = (Long)v1.getTag(R.id.img_posts_news_user_photo);
			if (uid > 0)
				NewsCursorAdapter.ShowProfile(Long.toString(uid), mActivity);
			else 
				NewsCursorAdapter.ShowGroup(-uid, mActivity);
		}
	};
	
	
	public final View.OnClickListener photoClickListener  = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The clicked view's tag is the Photo set in getView.
			NotificationsAdapter.photoClick(v, mActivity);
		}
		
	};
	
	/**
	 * Adds nothing to the base helper and only forwards the constructor arguments.
	 */
	public static class AttachmentsHelper extends com.zaltatro.app.AttachmentsHelper
	{
		public AttachmentsHelper(BaseActivity activity, boolean showBigPhotoSetting,
				int margine, boolean useThumb, int notDisplayNum,
				int photoWidth, int numOfAttachmentsInRow) {
			
			super(activity, showBigPhotoSetting, margine, useThumb, notDisplayNum,
					photoWidth, numOfAttachmentsInRow);
			
		}
		
		
		
	}
	
	
	
	
	
}
