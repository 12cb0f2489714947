/*
 * Binds rows of a wall-posts database cursor into news-style item views. newView picks one of two
 * layouts and may add a card background. bindView then copies the current row's columns into the
 * view's NewsItemTag and ViewHolder, handing most of the drawing to static NewsCursorAdapter
 * helpers. Attachments decoded from each row's blob are kept in a map keyed by the row's _id,
 * which notifyDataSetChanged empties before the list redraws. The like, comment and repost
 * listeners are shared by every row and learn which post to act on from view tags that bindView
 * writes.
 */
package com.zaltatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.db.DataHelper;
import com.zaltatro.utils.GroupCache;
import com.zaltatro.utils.RepostHelper;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.SpamHelper;
import com.zaltatro.utils.UserCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class WallMessageListAdapter extends CursorAdapter {

    /**
     * Forwards every constructor argument unchanged to the shared AttachmentsHelper, giving this
     * adapter its own nested type of that name.
     */
    public static class AttachmentsHelper extends com.zaltatro.app.AttachmentsHelper {

        public AttachmentsHelper(BaseActivity activity, boolean bigPhotos, int leftPaneWidth, boolean oldStyleNews, int paddingEndH, int paddingEndV, int uiFlags) {
            super(activity, bigPhotos, leftPaneWidth, oldStyleNews, paddingEndH, paddingEndV, uiFlags);
        }
    }

    public final BaseActivity activity;
    public final long account_id;
    /**
     * Maps a row's _id (boxed long) to its decoded attachment list, so a row that is bound again
     * skips decoding the blob; emptied by clearAttachmentsCache and therefore by every
     * notifyDataSetChanged.
     */
    public final HashMap attachments_cache = new HashMap();
    public final GroupCache groupCache = new GroupCache();
    public final UserCache userCache = new UserCache();
    public final boolean big_photos = NewsCursorAdapter.shouldDisplayBigPhotos();
    /**
     * Held weakly so the adapter does not keep the fragment alive; the share dialog receives
     * whatever get() returns at click time, which is null once the fragment has been collected.
     */
    public final WeakReference fragment;
    public AttachmentsHelper attachmentsHelper;
    public boolean collapse_news = true;
    /**
     * Handed, with the post date, to cropLongText on each bind while collapsing is on; it lives on
     * the adapter so its contents outlive recycled row views.
     */
    public final HashSet open_news = new HashSet();
    public boolean old_style_news = false;
    public boolean card_style_news = false;
    public View.OnClickListener itemMenuClickListener = null;
    /**
     * When true, bindView treats any row with a non-zero copy_owner_id like spam, so its
     * attachments are emptied and displaySpam is told the row is spam.
     */
    public boolean hide_reposts = false;
    public final View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NewsCursorAdapter.profileClick(v, activity);
        }
    };
    /**
     * Reads the tags bindView puts on the likes view: view1 is the post id, view2 the wall owner
     * id, view3 the current like state. It requests the opposite state, so a post tagged true is
     * sent false.
     */
    public final View.OnClickListener likesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String post_id = (String) v.getTag(R.id.view1);
            String wall_owner_id = (String) v.getTag(R.id.view2);
            boolean i_like = ((Boolean) v.getTag(R.id.view3)).booleanValue();
            NewsFragment.setLike(post_id, wall_owner_id, !i_like, activity, getCursor(), account_id, false);
        }
    };
    public final View.OnLongClickListener likesLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            String post_id = (String) v.getTag(R.id.view1);
            String wall_owner_id = (String) v.getTag(R.id.view2);
            NewsCursorAdapter.showReactionsDialog(post_id, wall_owner_id, false, activity, getCursor(), account_id);
            return true;
        }
    };
    /**
     * Both tags come from Long.toString in bindView, so parsing them back yields the original post
     * and wall owner ids; the leading 1 is passed through to ShowComments unchanged.
     */
    public final View.OnClickListener commentsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String post_id = (String) v.getTag(R.id.view1);
            String wall_owner_id = (String) v.getTag(R.id.view2);
            Helper.ShowComments(1, Long.valueOf(Long.parseLong(post_id)), Long.parseLong(wall_owner_id), activity);
        }
    };
    public final View.OnClickListener repostsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String post_id = (String) v.getTag(R.id.view1);
            String wall_owner_id = (String) v.getTag(R.id.view2);
            // The version_text tag holds the post author's id as a string, written by bindView
            // next to the post and wall ids.
            String post_owner_id = (String) v.getTag(R.id.version_text);
            // Example with account 5: author 5 on wall 5 gives is_my_post and is_not_my_wall true,
            // so is_foreign_wall is false; author 7 on wall 7 gives is_foreign_wall true; author 7
            // on wall -3 leaves both of the last two flags false.
            boolean is_my_post = String.valueOf(account_id).equals(post_owner_id);
            boolean is_not_my_wall = post_owner_id.equals(wall_owner_id);
            boolean is_foreign_wall = is_not_my_wall && !is_my_post;
            Helper.showShareDialog(activity, post_id, wall_owner_id, is_foreign_wall, is_not_my_wall, repostCallback, (Fragment) fragment.get(), false);
        }
    };
    /**
     * After a successful repost, the requery runs through runOnUiThread so the cursor behind the
     * list changes on the thread that draws it; the null check skips the refresh when no cursor is
     * attached.
     */
    public final RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {

        @Override
        public void success(WallMessage message) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (getCursor() != null) {
                        getCursor().requery();
                    }
                }
            });
        }
    };

    public WallMessageListAdapter(BaseActivity activity, Cursor cursor, Fragment fragment, View.OnClickListener itemMenuClickListener, int uiFlags) {
        // autoRequery is false, so the base class does not requery on content changes; refreshes
        // come from explicit calls such as the repost callback.
        super(activity, cursor, false);
        this.activity = activity;
        this.itemMenuClickListener = itemMenuClickListener;
        this.fragment = new WeakReference(fragment);
        // Needs KApplication.session to be set and its mid to be numeric, otherwise construction
        // throws.
        this.account_id = Long.parseLong(KApplication.session.getMid());
        int pane = KApplication.isTabletUi ? KApplication.LEFT_PANE_PROFILE_MIN_WIDTH : 0;
        boolean cardStyle = NewsCursorAdapter.getCardStyleFlag(activity);
        // End padding works out as follows. Card style alone gives a horizontal value of 20 (4 ×
        // 5) and a vertical value of 0. Old style forces the horizontal value to 0 and sets the
        // vertical value to 12 (4 × 3), whatever the card flag says.
        int paddingEndH = cardStyle ? (int) (4.0f * 5.0f) : 0;
        boolean oldStyle = NewsCursorAdapter.getOldStyleFlag(activity);
        if (oldStyle) {
            paddingEndH = 0;
        }
        int paddingEndV = NewsCursorAdapter.getOldStyleFlag(activity) ? (int) (4.0f * 3.0f) : 0;
        this.attachmentsHelper = new AttachmentsHelper(activity, this.big_photos, pane, NewsCursorAdapter.getOldStyleFlag(activity), paddingEndH, paddingEndV, uiFlags);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // Collapsing of long texts is on unless the user turned the preference off.
        this.collapse_news = pref.getBoolean("key_collapse_news", true);
        this.old_style_news = NewsCursorAdapter.getOldStyleFlag(activity);
        this.card_style_news = NewsCursorAdapter.getCardStyleFlag(activity);
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        int layoutId;
        if (this.old_style_news) {
            layoutId = R.layout.posts_news_item2;
        } else {
            layoutId = R.layout.posts_news_item;
        }
        View ret = NewsCursorAdapter.createView(context, parent, this.big_photos, layoutId);
        // Both negations together mean the card background is applied only when card style is on
        // and old style is off.
        if (!(this.old_style_news || !this.card_style_news)) {
            View card_root = ret.findViewById(R.id.root_news_item);
            if (card_root != null) {
                card_root.setBackgroundResource(NewsCursorAdapter.getCardBgByTheme());
            }
        }
        return ret;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        boolean is_spam;
        ArrayList attachments;
        try {
            NewsItemTag newsItemTag = (NewsItemTag) view.getTag();
            if (newsItemTag != null) {
                ViewHolder holder = newsItemTag.view_holder;
                if (holder != null) {
                    ImageView iv;
                    long likesCount;
                    // Resets the recycled view first, because the later steps only switch on the
                    // parts the current row needs.
                    NewsCursorAdapter.hideFields(holder);
                    long id = cursor.getLong(cursor.getColumnIndex("post_id"));
                    String post_id = Long.toString(id);
                    id = cursor.getLong(cursor.getColumnIndex("to_id"));
                    String wall_owner_id = Long.toString(id);
                    String text = cursor.getString(cursor.getColumnIndex("text"));
                    // From here id holds the author (from_id), which decides the user-or-community
                    // branch below; later it is reused for the row's _id.
                    id = cursor.getLong(cursor.getColumnIndex("from_id"));
                    long publish_date = cursor.getLong(cursor.getColumnIndex("date"));
                    Long copy_owner_id = Long.valueOf(cursor.getLong(cursor.getColumnIndex("copy_owner_id")));
                    String copy_text = cursor.getString(cursor.getColumnIndex("copy_text"));
                    // Checks both the post's own text and the reposted text, and only when
                    // hide-spam is switched on.
                    boolean is_spam2 = SpamHelper.isHideSpamEnabled() && (SpamHelper.isSpam(text) || SpamHelper.isSpam(copy_text));
                    boolean i_like = cursor.getLong(cursor.getColumnIndex("like")) == 1 ? true : false;
                    is_spam = is_spam2;
                    // Reposts are hidden the same way as spam
                    if (this.hide_reposts && copy_owner_id.longValue() != 0) {
                        is_spam = true;
                    }
                    newsItemTag.post_id = post_id;
                    newsItemTag.wall_owner_id = wall_owner_id;
                    newsItemTag.i_like = i_like;
                    newsItemTag.text = text;
                    newsItemTag.post_owner_id = id;
                    // getColumnIndex returns -1 when the query lacks the column, so the pinned
                    // flag is read only from cursors that carry it.
                    int pinIndex = cursor.getColumnIndex("is_pinned");
                    if (pinIndex != -1) {
                        boolean is_pinned = cursor.getInt(pinIndex) == 1;
                        newsItemTag.is_pinned = is_pinned;
                    }
                    String str = "";
                    String photo = null;
                    String firstname;
                    String lastname;
                    // A positive author id reads user columns (first_name, last_name,
                    // photo_medium_rec); zero or negative reads the community's name and
                    // photo_medium. A first name alone is shown as is, and a last name is appended
                    // after a space.
                    if (id > 0) {
                        firstname = cursor.getString(cursor.getColumnIndex("first_name"));
                        lastname = cursor.getString(cursor.getColumnIndex("last_name"));
                        if (firstname != null) {
                            str = firstname;
                        }
                        if (lastname != null) {
                            str = str + " " + lastname;
                        }
                        photo = cursor.getString(cursor.getColumnIndex("photo_medium_rec"));
                    } else {
                        str = cursor.getString(cursor.getColumnIndex("name"));
                        photo = cursor.getString(cursor.getColumnIndex("photo_medium"));
                    }
                    NewsCursorAdapter.displayProfile(holder, str, id, this.user_photo_OnClickListener, photo);
                    // Hidden on every bind; cropLongText may show it again for a long text when
                    // collapsing is on.
                    View show_more = view.findViewById(R.id.show_more);
                    show_more.setVisibility(View.GONE);
                    TextView tv_news_text = (TextView) view.findViewById(R.id.tv_posts_news_text);
                    if (text == null || text.isEmpty()) {
                        tv_news_text.setVisibility(View.GONE);
                    } else {
                        tv_news_text.setVisibility(View.VISIBLE);
                        // The text passes through removeBrokenChar, link spans, optional cropping,
                        // and finally smiley replacement before it is shown.
                        String helper = Helper.removeBrokenChar(text);
                        SpannableStringBuilder ss = new SpannableStringBuilder(helper);
                        NewsCursorAdapter.spannableLink(ss, this.activity, false);
                        if (this.collapse_news) {
                            NewsCursorAdapter.cropLongText(ss, show_more, this.open_news, publish_date, this, newsItemTag);
                        }
                        tv_news_text.setText(SmileHelper.getSmiledText(this.activity, ss));
                    }
                    NewsCursorAdapter.displayRetweet(holder, copy_owner_id, this.groupCache, this.userCache, newsItemTag, copy_text, false, null);
                    newsItemTag.copy_owner_id = copy_owner_id;
                    newsItemTag.copy_text = copy_text;
                    String ago = Helper.getAgo(this.activity, publish_date);
                    if (newsItemTag.is_pinned) {
                        ago = ago + " " + context.getString(R.string.label_pinned_post);
                    }
                    holder.tv_posts_news_ago.setText(ago);
                    // post_type stays -1 when the column is absent. Values below 2 (including -1)
                    // show counters and get click tags; 2 marks a postponed post and 3 a suggested
                    // one.
                    int post_type = -1;
                    int post_type_i = cursor.getColumnIndex("post_type");
                    if (post_type_i != -1) {
                        post_type = cursor.getInt(post_type_i);
                    }
                    if (post_type < 2) {
                        long count = cursor.getLong(cursor.getColumnIndex("comments_count"));
                        NewsCursorAdapter.displayCommentsCount(holder, count, false);
                        likesCount = cursor.getLong(cursor.getColumnIndex("likes_count"));
                        NewsCursorAdapter.displayLikeCount(likesCount, newsItemTag.i_like, holder.likes_view, holder.tv_posts_news_like_count, holder.likes_heart, false);
                        long reposts = cursor.getLong(cursor.getColumnIndex("reposts_count"));
                        // A NULL reposted value counts as not reposted; only a stored 1 marks the
                        // post as reposted by the user.
                        boolean is_reposted = !cursor.isNull(cursor.getColumnIndex("reposted")) && cursor.getLong(cursor.getColumnIndex("reposted")) == 1;
                        NewsCursorAdapter.displayRepostsCount(holder, reposts, false, is_reposted);
                    } else {
                        NewsCursorAdapter.hideCountViews(holder);
                    }
                    // id now holds the row's _id, the key for attachments_cache.
                    id = cursor.getLong(cursor.getColumnIndex("_id"));
                    attachments = (ArrayList) this.attachments_cache.get(id);
                    if (attachments == null) {
                        attachments = DataHelper.deserializeAttachments(cursor.getBlob(cursor.getColumnIndex("attachments")), Long.parseLong(KApplication.session.getMid()));
                        this.attachments_cache.put(id, attachments);
                    }
                    // clear() empties the very list stored in attachments_cache, so this row shows
                    // no attachments on later binds too until the cache is cleared.
                    if (is_spam) {
                        attachments.clear();
                    }
                    ViewGroup audio_container = (ViewGroup) view.findViewById(R.id.audio_attachments);
                    ViewGroup gift_container = (ViewGroup) view.findViewById(R.id.gift_attachments);
                    this.attachmentsHelper.displayAttachments(null, newsItemTag, holder, post_id, wall_owner_id, attachments, this.activity, holder.photo_container, holder.links_container, audio_container, gift_container, null, Long.valueOf(Long.parseLong(wall_owner_id)), null, null, null, null);
                    long signer_id = cursor.getLong(cursor.getColumnIndex("signer_id"));
                    TextView tv_signer = (TextView) view.findViewById(R.id.signer);
                    NewsCursorAdapter.displaySigner(signer_id, tv_signer, this.userCache, null, null, null);
                    newsItemTag.signer_id = signer_id;
                    String source_name = cursor.getString(cursor.getColumnIndex("copyright_name"));
                    TextView tv_source = (TextView) view.findViewById(R.id.source);
                    NewsCursorAdapter.displaySource(source_name, tv_source, context);
                    int link_index = cursor.getColumnIndex("copyright_link");
                    if (link_index != -1) {
                        newsItemTag.copyright_link = cursor.getString(link_index);
                    }
                    // Every branch writes both publish_date and is_suggested, so a recycled tag
                    // never keeps values from an earlier row. Only postponed posts (type 2) keep
                    // their date on the tag.
                    if (post_type != -1) {
                        if (post_type != 2) {
                            if (post_type == 3) {
                                if (holder.tv_post_type != null) {
                                    holder.tv_post_type.setVisibility(View.VISIBLE);
                                    holder.tv_post_type.setText(R.string.label_suggested_post);
                                }
                                newsItemTag.publish_date = null;
                                newsItemTag.is_suggested = true;
                            } else {
                                if (holder.tv_post_type != null) {
                                    holder.tv_post_type.setVisibility(View.GONE);
                                }
                                newsItemTag.publish_date = null;
                                newsItemTag.is_suggested = false;
                            }
                        } else {
                            if (holder.tv_post_type != null) {
                                holder.tv_post_type.setVisibility(View.VISIBLE);
                                holder.tv_post_type.setText(R.string.label_postponed_post);
                            }
                            newsItemTag.publish_date = Long.valueOf(publish_date);
                            newsItemTag.is_suggested = false;
                        }
                    } else {
                        if (holder.tv_post_type != null) {
                            holder.tv_post_type.setVisibility(View.GONE);
                        }
                        newsItemTag.publish_date = null;
                        newsItemTag.is_suggested = false;
                    }
                    // Counter views get their string tags and shared listeners only for types
                    // below 2, matching the branch that displayed the counters.
                    if (post_type < 2) {
                        holder.likes_view.setTag(R.id.view1, newsItemTag.post_id);
                        holder.likes_view.setTag(R.id.view2, String.valueOf(newsItemTag.wall_owner_id));
                        holder.likes_view.setTag(R.id.view3, Boolean.valueOf(newsItemTag.i_like));
                        holder.likes_view.setOnClickListener(this.likesClickListener);
                        holder.likes_view.setOnLongClickListener(this.likesLongClickListener);
                        holder.comments_view.setTag(R.id.view1, newsItemTag.post_id);
                        holder.comments_view.setTag(R.id.view2, String.valueOf(newsItemTag.wall_owner_id));
                        holder.comments_view.setOnClickListener(this.commentsClickListener);
                        holder.reposts_view.setTag(R.id.view1, newsItemTag.post_id);
                        holder.reposts_view.setTag(R.id.view2, newsItemTag.wall_owner_id);
                        holder.reposts_view.setTag(R.id.version_text, String.valueOf(newsItemTag.post_owner_id));
                        holder.reposts_view.setOnClickListener(this.repostsClickListener);
                    }
                    // The menu icon is shown only when a listener was supplied; its tag carries
                    // the whole NewsItemTag so that listener can tell which post was tapped.
                    if (this.itemMenuClickListener != null) {
                        iv = (ImageView) view.findViewById(R.id.img_menu_item);
                        if (iv != null) {
                            iv.setVisibility(View.VISIBLE);
                            iv.setOnClickListener(this.itemMenuClickListener);
                            iv.setTag(newsItemTag);
                        }
                    }
                    NewsCursorAdapter.displayViews(cursor, holder);
                    // Runs last, after signer and source are bound, so the spam display can act on
                    // everything already filled in.
                    NewsCursorAdapter.displaySpam(view, holder, is_spam, this.old_style_news, tv_signer, tv_source);
                    return;
                }
            }
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    public void clearAttachmentsCache() {
        this.attachments_cache.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            return super.getView(position, convertView, parent);
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public void notifyDataSetChanged() {
        clearAttachmentsCache();
        super.notifyDataSetChanged();
    }

    /**
     * Meant for the end of the adapter's life: bindView uses attachmentsHelper for every row it
     * binds.
     */
    public void destroy() {
        this.attachmentsHelper.destroy();
        this.attachmentsHelper = null;
    }
}
