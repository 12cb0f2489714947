/*
 * Binds a list of PageCommentList.CommentData rows to a list view. Comment rows show the author's
 * avatar and name, the text with links and smileys, likes, attachments, age and a reply-to line;
 * the other row types show only a load-page or show-replies label. Author and reply names come
 * from UserCache and GroupCache, with positive ids looked up as users and negative ids as groups.
 * Static helpers match mention markup such as [id5|Bob] or [club7|Team], either replacing it with
 * the display name or filling a Comment's reply fields. Destroy releases the activity and the
 * attachment helper.
 */
package com.zaltatro.app;

import android.app.Activity;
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
import com.zaltatro.app.api.User;
import com.zaltatro.app.data.PageCommentList;
import com.zaltatro.utils.GroupCache;
import com.zaltatro.utils.Linkify;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.UserCache;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentListAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance shares the same user cache, while groupCache below is per
     * instance.
     */
    public static final UserCache userCache = new UserCache();
    public final GroupCache groupCache = new GroupCache();
    public Activity activity;
    /**
     * Elements are cast to PageCommentList.CommentData in getItemViewType and getView.
     */
    public ArrayList list;
    public final String hint;
    public final AttachmentsHelper attachmentsHelper;

    /**
     * Groups: 1 is "id" or "club", 2 the numeric id (may be empty), 3 the optional ":bp-X_Y"
     * suffix, 4 the digits after the underscore, 5 the display name. "[id123:bp-1_456|Ann]" gives
     * "id", "123", ":bp-1_456", "456", "Ann".
     */
    public static final Pattern pattern = Pattern.compile("\\[(id|club)(\\d*)(:bp-\\d*_(\\d*))?\\|(.*?)\\]");
    public static class AttachmentsHelper extends com.zaltatro.app.AttachmentsHelper {
        public AttachmentsHelper(BaseActivity activity, boolean big_photos, int left_pane_offset, boolean hasSidePanel, int side_panel_offset, int main_margin, int source) {
            super(activity, big_photos, left_pane_offset, hasSidePanel, side_panel_offset, main_margin, source);
        }
    }

    /**
     * Matches run over the original text while String.replace swaps every copy of that mention in
     * the result, so "[id5|Bob], hi" becomes "Bob, hi". On an error the text replaced so far is
     * returned.
     */
    public static String parseProfileLinks(String text) {
        String result = text;
        try  {
            if (!TextUtils.isEmpty(text)) {
                Matcher m = pattern.matcher(text);
                while (m.find()) {
                    result = result.replace(m.group(0), m.group(5));
                }
            }
        }
        catch(Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return result;
    }

    // Collects reply targets from mentions like [id123:bp-1_456|Name]; earlier replies go to replyCids/replyUsers.
    public static void parseProfileLinks(Comment comment) {
        try  {
            if (!TextUtils.isEmpty(comment.message)) {
                Matcher m = pattern.matcher(comment.message);
                boolean found = false;
                while (m.find()) {
                    // Only mentions with the bp suffix count as replies; a plain [id5|Bob] is
                    // skipped.
                    if (!TextUtils.isEmpty(m.group(3))) {
                        // From the second reply mention on, the target already stored in the
                        // reply_to fields is pushed onto the lists before being overwritten, so
                        // the last mention wins. "[id1:bp-9_10|A] [id2:bp-9_11|B]" leaves uid 2,
                        // cid 11, name "B", replyCids ["10"] and replyUsers ["A"].
                        if (found == true) {
                            if (comment.replyCids == null) {
                                comment.replyCids = new ArrayList<String>();
                                comment.replyUsers = new ArrayList<String>();
                            }
                            if (comment.reply_to_cid != 0 && comment.reply_to_user_name != null) {
                                comment.replyCids.add(Long.toString(comment.reply_to_cid));
                                comment.replyUsers.add(comment.reply_to_user_name);
                            }
                        }
                        // Group 2 can be empty, in which case parseLong throws; the catch below
                        // reports it and the fields keep what was set before.
                        comment.reply_to_uid = Long.parseLong(m.group(2));
                        // Club ids are stored negative, the same sign convention getView and the
                        // avatar listener use to choose a group.
                        if ("club".equals(m.group(1)))
                            comment.reply_to_uid *= -1;
                        // With no digits after the underscore, reply_to_cid keeps its earlier
                        // value.
                        if (!TextUtils.isEmpty(m.group(4)))
                            comment.reply_to_cid = Long.parseLong(m.group(4));
                        comment.reply_to_user_name = m.group(5);
                        found = true;
                    }
                }
            }
        }
        catch(Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Performs the same replacement as parseProfileLinks(String): each mention becomes its display
     * name.
     */
    public static String removeProfileLinks(String text) {
        String result = text;
        try  {
            if (!TextUtils.isEmpty(text)) {
                Matcher m = pattern.matcher(text);
                while (m.find()) {
                    result = result.replace(m.group(0), m.group(5));
                }
            }
        }
        catch(Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return result;
    }

    public final boolean big_photos;

    public CommentListAdapter(ArrayList list, BaseActivity activity) {
        // Set first because the attachment helper is built with it.
        big_photos = NewsCursorAdapter.shouldDisplayBigPhotos();
        this.activity=activity;
        this.list=list;
        // The helper receives the same grouped offset that getView uses to indent replies.
        attachmentsHelper = new AttachmentsHelper(activity, big_photos, getGroupedOffset(), true, 0, 21, 8);
        attachmentsHelper.linkMargins = false;
        // Prefix for the avatar's content description, followed by the author's name.
        hint = KApplication.current.getString(R.string.label_menu_profile) + " ";
    }

    public void Destroy() {
        activity=null;
        attachmentsHelper.destroy();
    }

    /**
     * The tag holds the author id: positive opens the profile, negative opens the group by its
     * absolute id. Deleted comments clear the listener, so they never get here.
     */
    public final View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Long uid = (Long) view.getTag(R.id.img_posts_news_user_photo);
            if (uid > 0)
                NewsCursorAdapter.ShowProfile(Long.toString(uid), activity);
            else
                NewsCursorAdapter.ShowGroup(-uid, activity);
        }
    };

    @Override
    public int getViewTypeCount() {
        // Type 0 uses comment_item and type 1 uses comment_item_empty for every non-comment row;
        // the list recycles views only within a type, so convertView always has the matching
        // layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        PageCommentList.CommentData cd = (PageCommentList.CommentData) list.get(position);
        if (cd.type == PageCommentList.CommentData.ItemType.COMMENT)
            return 0;
        else return 1;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Value in dp; getView converts it with Helper.getDIP before padding.
     */
    public int getGroupedOffset() {
        if (KApplication.isTablet)
            return 30;
        else
            return 20;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        PageCommentList.CommentData cd = (PageCommentList.CommentData) list.get(position);

        View vi;
        if (convertView == null) {
            Activity act = activity;
            if (type == 0)
                vi = LayoutInflater.from(act).inflate(R.layout.comment_item, parent, false);
            else
                vi = LayoutInflater.from(act).inflate(R.layout.comment_item_empty, parent, false);
        }
        else
            vi = convertView;

        try
        {
            if (((PageCommentList.CommentData) list.get(position)).type == PageCommentList.CommentData.ItemType.COMMENT) {
                Comment message = cd.comment;
                String name = "";
                String user_name = "";
                long uid = message.from_id;

                ImageView imageView=(ImageView) vi.findViewById(R.id.img_comment_photo);
                // Deleted comments get a fixed label and avatar and, further down, no click
                // handling.
                if (!message.deleted) {
                    if (uid > 0) {
                        // On a cache miss the name stays empty and the stub avatar is shown.
                        User user = userCache.get(uid);
                        if (user != null) {
                            KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, imageView, true, 90, Helper.getAvaStubId(), true);
                            name = user.first_name + " " + user.last_name;
                            // Only the first name goes into the row tag, unlike the full name
                            // shown.
                            user_name = user.first_name;
                        } else {
                            imageView.setImageResource(Helper.getAvaStubId());
                        }
                    } else {
                        Group group = groupCache.get(uid);
                        if (group != null) {
                            name = group.name;
                            KApplication.getImageLoader().DisplayImage(group.photo_medium, imageView, true, 90, Helper.getAvaStubId(), true);
                        } else {
                            imageView.setImageResource(Helper.getAvaStubId());
                        }
                    }
                }
                else {
                    name = activity.getString(R.string.comment_has_been_deleted);
                    imageView.setImageBitmap(Helper.getDeletedAva());
                }
                ((TextView) vi.findViewById(R.id.tv_comment_name)).setText(name);
                imageView.setContentDescription(hint + name);

                TextView textView = ((TextView) vi.findViewById(R.id.tv_comment_message));
                String text = message.message;
                SpannableStringBuilder sb = new SpannableStringBuilder(text);
                Linkify.addWebLinks(sb);
                NewsCursorAdapter.spannableLink(sb, activity, false);
                textView.setText(SmileHelper.getSmiledText(activity, sb));

                // Comments with no text hide the message view instead of leaving an empty line.
                if (TextUtils.isEmpty(text))
                    textView.setVisibility(View.GONE);
                else
                    textView.setVisibility(View.VISIBLE);

                // The tag is cleared explicitly because a recycled row may still hold the previous
                // author's id.
                if (message.deleted) {
                    imageView.setOnClickListener(null);
                    imageView.setTag(R.id.img_posts_news_user_photo, null);
                }
                else {
                    imageView.setOnClickListener(user_photo_OnClickListener);
                    imageView.setTag(R.id.img_posts_news_user_photo, uid);
                }

                TextView count = (TextView) vi.findViewById(R.id.tv_posts_news_like_count);
                View like_view = vi.findViewById(R.id.likes_view);
                ImageView heart = vi.findViewById(R.id.likes_heart);
                NewsCursorAdapter.displayLikeCount(message.like_count, message.user_like, like_view, count, heart, true);

                long comment_id = message.cid;
                // Attached to the row so code holding the row view can read the comment's id,
                // author, text and like state.
                CommentTag tag =new CommentTag();
                tag.comment_id= comment_id;
                tag.user_id=uid;
                tag.user_name = user_name;
                tag.message = text;
                tag.like = message.user_like;
                tag.comment = message;

                vi.setTag(tag);

                TextView textView_ago = (TextView) vi.findViewById(R.id.tv_message_ago);
                long date = message.date;
                String date_text = Helper.getAgo(activity, date);
                textView_ago.setText(date_text);

                ViewGroup photo_attachments = (ViewGroup) vi.findViewById(R.id.photo_attachments);
                LinearLayout link_attachments = (LinearLayout) vi.findViewById(R.id.link_attachments);
                ViewGroup audio_attachments = (ViewGroup) vi.findViewById(R.id.audio_attachments);
                ViewGroup gift_attachments = (ViewGroup) vi.findViewById(R.id.gift_attachments);
                attachmentsHelper.displayAttachments(null, null, null, null, null, message.attachments, activity, photo_attachments, link_attachments, audio_attachments, gift_attachments, null);

                TextView reply = ((TextView) vi.findViewById(R.id.reply));
                // Non-zero means a reply target; the sign selects the user or group cache as for
                // authors, and a cache miss leaves only the label.
                if (message.reply_to_uid != 0) {
                    String reply_name = "";
                    if (message.reply_to_uid > 0) {
                        User user = userCache.get(message.reply_to_uid);
                        if (user != null) {
                            reply_name = user.first_name + " " + user.last_name;
                        }
                    }
                    else {
                        Group group = groupCache.get(message.reply_to_uid);
                        if (group != null) {
                            reply_name = group.name;
                        }
                    }
                    reply.setText(activity.getText(R.string.reply_to) + ": " + reply_name);
                    reply.setVisibility(View.VISIBLE);
                }
                else {
                    reply.setVisibility(View.GONE);
                }

                // Rows with a positive offset are indented; the else branch resets padding that a
                // recycled row may still carry.
                if (cd.offset > 0)
                    vi.setPadding(Helper.getDIP(getGroupedOffset()), 0, 0, 0);
                else
                    vi.setPadding(0, 0, 0, 0);
            }
            else if (((PageCommentList.CommentData)list.get(position)).type == PageCommentList.CommentData.ItemType.EMPTY_PAGE) {
                ((TextView)vi.findViewById(R.id.load_more)).setText(activity.getString(R.string.load_page, cd.page_number + 1));
            }
            else if (((PageCommentList.CommentData)list.get(position)).type == PageCommentList.CommentData.ItemType.LOADING_PAGE) {
                ((TextView)vi.findViewById(R.id.load_more)).setText(R.string.loading_page);
            }
            else if (((PageCommentList.CommentData)list.get(position)).type == PageCommentList.CommentData.ItemType.SHOW_ALL_REPLIES) {
                ((TextView)vi.findViewById(R.id.load_more)).setText(R.string.show_all_replies);
            }
        }
        catch(Throwable ex) {
            // Any binding error is reported, and the partly filled view is still returned, so the
            // list keeps drawing.
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return vi;
    }
}
