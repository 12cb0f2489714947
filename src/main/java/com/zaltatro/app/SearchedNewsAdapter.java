/*
 * Shows news search results in a list view. Each Newsfeed passed in adds its items to one flat
 * list, and its profiles and groups go into two caches keyed by id, with groups stored under the
 * negated id. getView inflates or reuses a row and takes the author from the user cache or the
 * group cache, depending on the sign of from_id. It then fills in the text, counters, repost
 * owner, attachments and online state, and writes identifiers into the row's NewsItemTag for click
 * handling. Display settings for big photos and collapsing are read once in the constructor, and
 * destroy clears the activity and releases the attachments helper.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.NewsItem;
import com.zaltatro.app.api.Newsfeed;
import com.zaltatro.app.api.User;

import java.util.ArrayList;
import java.util.HashSet;

public class SearchedNewsAdapter extends BaseAdapter
{
    /**
     * Holds NewsItem objects in the order they arrived, as a raw list; getItemId and getView cast
     * each entry on read.
     */
    public final ArrayList items = new ArrayList();
    public Activity activity;
    /**
     * Holds users from every added feed, keyed by uid, for authors, repost owners, online state
     * and avatar clicks.
     */
    public final com.zaltatro.utils.UserCache user_cache = new com.zaltatro.utils.UserCache();
    /**
     * Holds groups keyed by negated gid, so a negative author or owner id can be passed to get
     * directly.
     */
    public final com.zaltatro.utils.GroupCache group_cache = new com.zaltatro.utils.GroupCache();
    public AttachmentsHelper attachmentsHelper;
    /**
     * The constructor overwrites this from a global setting; when true, long text that is not a
     * reply goes through cropLongText.
     */
    public boolean collapse_news = true;
    /**
     * Passed to NewsCursorAdapter.cropLongText together with each item's date; this class never
     * reads or changes it.
     */
    public final HashSet open_news = new HashSet();

    /**
     * Calls the internal variant, so no change notification is sent while the adapter is still
     * being built.
     */
    public SearchedNewsAdapter (Activity act, Newsfeed news)
    {
        activity = act;

        addDataInternal(news);

        boolean view_big_photos = NewsCursorAdapter.shouldDisplayBigPhotos();
        // The activity must be a BaseActivity or this cast throws; by parameter name the values
        // are padding 0, no_forward false, max width 0, max height 20 and a grid from 3 images.
        attachmentsHelper = new AttachmentsHelper((BaseActivity)act, view_big_photos, 0, false, 0, 20, 3);

        collapse_news = NewsCursorAdapter.isCollapseNewsEnabled();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null on an empty list instead of throwing; once the list has items, a position
        // out of range still throws.
        if (items.isEmpty())
            return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Returns 0 while the list is empty; otherwise the id is the item's post_id.
        if (items.isEmpty())
            return 0;

        return ((NewsItem) items.get(position)).post_id;
    }

    /**
     * Appends a further page and then tells the list view to redraw.
     */
    public void addData(Newsfeed news)
    {
        addDataInternal(news);
        notifyDataSetChanged();
    }

    /**
     * A null feed is ignored, and each of items, profiles and groups is optional. Items are
     * appended without any duplicate check, while a cache entry with a repeated id replaces the
     * earlier one.
     */
    public final void addDataInternal(Newsfeed news)
    {
        if (news == null)
            return;

        if (news.items != null)
            this.items.addAll(news.items);

        if (news.profiles != null)
        {
            for (User u : news.profiles)
            {
                user_cache.user_cache.put(u.uid, u);
            }
        }

        if (news.groups != null)
        {
            // groups are stored under their negative id, like owner ids of group posts
            for (Group g : news.groups)
            {
                // For example, gid 42 is stored as -42, which displayProfile and displayRetweet
                // then find through a from_id of -42.
                group_cache.group_cache.put(-g.gid, g);
            }
        }
    }

    /**
     * Each row carries a NewsItemTag that holds its ViewHolder and the current item's ids; a
     * recycled row's tag is overwritten. Any Throwable raised while binding is reported, and the
     * partly filled row is still returned.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        try
        {
            // A fresh row looks up all its subviews once and stores them in the holder, so
            // recycled rows skip findViewById for these views.
            if (convertView == null)
            {
                LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.posts_news_item, parent, false);

                holder = new ViewHolder();

                NewsItemTag tag = new NewsItemTag();

                holder.tv_posts_news_user_name = (TextView) convertView.findViewById(R.id.tv_posts_news_user_name);
                holder.tv_posts_news_ago = (TextView) convertView.findViewById(R.id.tv_posts_news_ago);
                holder.tv_posts_news_text = (TextView) convertView.findViewById(R.id.tv_posts_news_text);
                holder.img_posts_news_user_photo = (ImageView) convertView.findViewById(R.id.img_posts_news_user_photo);
                holder.tv_posts_news_like_count = (TextView) convertView.findViewById(R.id.tv_posts_news_like_count);
                holder.tv_posts_news_comments_count = (TextView) convertView.findViewById(R.id.tv_posts_news_comments_count);
                holder.comments_view = convertView.findViewById(R.id.comments_view);
                holder.views_container = convertView.findViewById(R.id.views_container);
                holder.views_text = (TextView) convertView.findViewById(R.id.views_text);
                holder.photo_container = (ViewGroup) convertView.findViewById(R.id.photo_attachments);
                holder.links_container = (LinearLayout) convertView.findViewById(R.id.link_attachments);
                holder.likes_view = convertView.findViewById(R.id.likes_view);
                holder.likes_heart = (ImageView) convertView.findViewById(R.id.likes_heart);
                holder.original_name = (TextView) convertView.findViewById(R.id.original_name);
                holder.original_name_layout = convertView.findViewById(R.id.original_name_layout);
                holder.copy_text = (TextView) convertView.findViewById(R.id.copy_text);
                holder.reposts_view = convertView.findViewById(R.id.reposts_view);
                holder.repost_icon = (ImageView) convertView.findViewById(R.id.repost_icon);
                holder.tv_reposts_count = (TextView) convertView.findViewById(R.id.tv_reposts_count);

                tag.view_holder = holder;
                convertView.setTag(tag);
            }
            else
            {
                NewsItemTag tag = (NewsItemTag) convertView.getTag();
                holder = tag.view_holder;
            }

            // This is null only when the list is empty; the recycled or new row is then returned
            // unfilled.
            NewsItem item = (NewsItem) getItem(position);
            if (item == null)
                return convertView;

            NewsItemTag tag = (NewsItemTag) convertView.getTag();

            User u = null;
            // Only positive ids are looked up as users; for zero or negative ids the name and
            // avatar stay null, and displayProfile switches to the group cache.
            if (item.from_id > 0)
                u = user_cache.get(item.from_id);
            String user_name = null;
            String avatar_url = null;

            if (u != null)
            {
                user_name = u.first_name + " " + u.last_name;
                avatar_url = u.photo_medium_rec;
            }

            displayProfile(holder, user_name, item.from_id, user_photo_OnClickListener, avatar_url);

            displayRetweet(holder, item.copy_owner_id, tag, item.copy_text);

            // Hidden first so a recycled row does not keep it; cropLongText may make it visible
            // again.
            final View show_more = convertView.findViewById(R.id.show_more);
            show_more.setVisibility(View.GONE);

            if (item.text != null && !item.text.isEmpty())
            {
                SpannableStringBuilder strB = new SpannableStringBuilder(item.text);
                NewsCursorAdapter.spannableLink(strB, activity, false);

                // Cropping runs before the reply prefix is added. Replies are never cropped; they
                // get a bold localized prefix instead, e.g. a 9-character prefix "Comment: " is
                // bolded over span 0..9.
                if (collapse_news && !item.type.equals("reply"))
                    NewsCursorAdapter.cropLongText(strB, show_more, open_news, item.date, this, tag);

                if (item.type.equals("reply"))
                {
                    String prefix = activity.getString(R.string.text_comment) + ": ";
                    strB.insert(0, prefix);
                    strB.setSpan(new StyleSpan(Typeface.BOLD), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.tv_posts_news_text.setVisibility(View.VISIBLE);
                holder.tv_posts_news_text.setText(strB);
            }
            else
            {
                // Empty or null text hides the text view completely.
                holder.tv_posts_news_text.setVisibility(View.GONE);
            }

            String date = Helper.getAgo(activity, item.date);
            holder.tv_posts_news_ago.setText(date);

            NewsCursorAdapter.displayCommentsCount(holder, item.comment_count, true);
            // The like state is kept on the tag, next to the like count shown in the row.
            tag.i_like = item.user_like;
            NewsCursorAdapter.displayLikeCount(item.like_count, item.user_like, holder.likes_view, holder.tv_posts_news_like_count, holder.likes_heart, true);
            NewsCursorAdapter.displayRepostsCount(holder, item.reposts_count, true, item.user_reposted);

            // Ids are stored as strings; SearchedNewsClickHelper parses post_id, user_id and
            // wall_owner_id back with Long.parseLong.
            tag.user_id = String.valueOf(item.from_id);
            tag.post_id = String.valueOf(item.post_id);
            tag.wall_owner_id = String.valueOf(item.source_id);
            tag.type = item.type;
            tag.text = item.text;

            // _id is the post id for posts and copies and the comment id for anything else; the
            // browser action for replies puts it into the URL.
            if ("post".equals(tag.type) || "copy".equals(tag.type))
                tag._id = item.post_id;
            else
                tag._id = item.comment_id;

            ArrayList attachments = item.attachments;
            ViewGroup ll_audios = (ViewGroup) convertView.findViewById(R.id.audio_attachments);
            ViewGroup ll_gift_attachments = (ViewGroup) convertView.findViewById(R.id.gift_attachments);

            attachmentsHelper.displayAttachments(null, tag, holder, String.valueOf(item.post_id), String.valueOf(item.from_id), attachments, activity, holder.photo_container, holder.links_container, ll_audios, ll_gift_attachments, null);

            TextView tv_source = (TextView)convertView.findViewById(R.id.source);
            NewsCursorAdapter.displaySource(item.copyright_name, tv_source, activity);

            // Group authors have negative ids and no user entry, so displayOnlineState returns
            // without touching the indicator.
            displayOnlineState(convertView, item.from_id);

            // The signer view is hidden on every row.
            View signer = convertView.findViewById(R.id.signer);
            signer.setVisibility(View.GONE);

            NewsCursorAdapter.displayViews(item.views, holder);
        }
        catch (Throwable ex)
        {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
        return convertView;
    }

    /**
     * Clears the activity reference, then destroys the attachments helper and drops it.
     */
    public void destroy()
    {
        activity = null;
        attachmentsHelper.destroy();
        attachmentsHelper = null;
    }

    /**
     * A null online flag counts as offline, and an uncached user leaves the view unchanged.
     */
    public final void displayOnlineState(View layout, long user_id)
    {
        User u = user_cache.get(user_id);
        if (u == null)
            return;

        View iv_online_status = layout.findViewById(R.id.iv_online_status);
        iv_online_status.setVisibility(u.online != null && u.online ? View.VISIBLE : View.GONE);
    }

    /**
     * A positive id uses the name and url passed in, which are null for an uncached user. Other
     * ids go through the group cache, and an unknown group shows an empty name with the stub
     * avatar. The id is stored as a view tag, and the click listener reads it back.
     */
    public void displayProfile(ViewHolder holder, String user_name, long from_post_id, View.OnClickListener listener, String photo_url)
    {
        if (from_post_id > 0)
        {
            holder.tv_posts_news_user_name.setText(user_name);
            KApplication.getImageLoader().DisplayImage(photo_url, holder.img_posts_news_user_photo, true, 90, Helper.getAvaStubId(), true);
        }
        else
        {
            Group g = group_cache.get(from_post_id);
            if (g != null)
            {
                holder.tv_posts_news_user_name.setText(g.name);
                KApplication.getImageLoader().DisplayImage(g.photo_medium, holder.img_posts_news_user_photo, true, 90, Helper.getAvaStubId(), true);
            }
            else
            {
                holder.tv_posts_news_user_name.setText("");
                holder.img_posts_news_user_photo.setImageResource(Helper.getAvaStubId());
            }
        }
        holder.img_posts_news_user_photo.setOnClickListener(listener);
        holder.img_posts_news_user_photo.setTag(R.id.img_posts_news_user_photo, from_post_id);
    }

    public final View.OnClickListener user_photo_OnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // The long stored by displayProfile comes back autoboxed as a Long.
            Long user_id = (Long)v.getTag(R.id.img_posts_news_user_photo);

            // A positive id means a user and any other non-null id means a group, while a null tag
            // does nothing. A cached user or group is written to the database before profileClick,
            // and profileClick runs even when the cache lookup misses.
            if (user_id != null && user_id > 0)
            {
                User u = user_cache.get(user_id);
                if (u != null)
                    KApplication.db.createOrUpdateUser(u, false);
            }
            else if (user_id != null)
            {
                Group g = group_cache.get(user_id);
                if (g != null)
                    KApplication.db.createOrUpdateGroup(g, false);
            }
            else
                return;
            NewsCursorAdapter.profileClick(v, activity);
        }
    };

    /**
     * from_id is the copy owner; null or 0 means the post is not a repost. The tag's owner fields
     * are cleared first so a recycled tag never keeps a previous owner. An unknown owner still
     * shows the layout, with an empty name.
     */
    public void displayRetweet(ViewHolder holder, Long from_id, NewsItemTag tag, String copy_text)
    {
        tag.copy_owner_group = null;
        tag.copy_owner_user = null;

        if (from_id != null && from_id != 0)
        {
            String original_name = "";
            if (from_id < 0)
            {
                Group g = group_cache.get(from_id);
                if (g != null)
                    original_name = g.name;
                tag.copy_owner_group = g;
            }
            else
            {
                User u = user_cache.get(from_id);
                if (u != null)
                    original_name = u.first_name + " " + u.last_name;
                tag.copy_owner_user = u;
            }
            holder.original_name.setText(original_name);
            holder.original_name_layout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.original_name_layout.setVisibility(View.GONE);
        }

        // The copy text is shown or hidden independently of whether an owner is present.
        if (copy_text == null || copy_text.isEmpty())
        {
            holder.copy_text.setVisibility(View.GONE);
        }
        else
        {
            holder.copy_text.setVisibility(View.VISIBLE);
            holder.copy_text.setText(copy_text);
        }
    }

    /**
     * This nested subclass only forwards the constructor; inside the adapter it shadows the outer
     * AttachmentsHelper name, so the field has this type.
     */
    public static class AttachmentsHelper extends com.zaltatro.app.AttachmentsHelper
    {

        public AttachmentsHelper(final BaseActivity act, boolean show_big_photos, int rp_padding_left, boolean no_forward, int max_photo_width, int max_photo_height, int images_count_to_put_grid)
        {
            super(act, show_big_photos, rp_padding_left, no_forward, max_photo_width, max_photo_height, images_count_to_put_grid);
        }

    }
}
