/*
 * Binds rows of a news-feed database cursor to list item views: newView inflates a row and
 * attaches a holder of its child views, and bindView reads the cursor columns and fills that
 * holder. Post text passes through web-link, bracket-link, hashtag, crop and smiley steps in a
 * fixed order. Posts flagged as spam have their attachments cleared and are shown dimmed and
 * shortened. Per-row state travels in view tags: a NewsItemTag on the row, plus keyed tags on the
 * like, comment, repost and read-more views, which the shared click listeners read back. The
 * adapter shares an attachment cache keyed by row id and a set of expanded rows, and
 * notifyDataSetChanged clears the cache before every rebind.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.api.WallResponse;
import com.zaltatro.app.db.DataHelper;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.utils.AdEvents;
import com.zaltatro.utils.GroupCache;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.Linkify;
import com.zaltatro.utils.LocalLinkMovementMethod;
import com.zaltatro.utils.RepostHelper;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.SpamFinder;
import com.zaltatro.utils.SpamFinder2;
import com.zaltatro.utils.SpamHelper;
import com.zaltatro.utils.UserCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rows come from the cursor passed to the constructor, which is not auto-requeried. Each row is
 * rebuilt in bindView from the cursor's current position.
 */
public class NewsCursorAdapter extends CursorAdapter {
    /**
     * Matches "[target|label]", with an optional ":bp-digits_digits" suffix after the target.
     * Group 1 is the target and group 3 is the label, so "[abc|Text]" yields target "abc" and
     * label "Text". The lazy groups and the character class stop a match at the first closing
     * bracket.
     */
    public static final Pattern pattern = Pattern.compile("\\[([^\\]\\[]*?)(:bp-\\d*_\\d*)?\\|(.*?)\\]");
    /**
     * Fixed at construction from the photo-size preference, so later changes to that preference
     * take effect only in a new adapter.
     */
    public final boolean big_photos;
    /**
     * Maps a cursor row _id to its deserialized attachment list, so rebinding a scrolled row skips
     * deserialization. It is emptied in notifyDataSetChanged.
     */
    public final HashMap attachments_cache;
    public boolean collapse_news;
    /**
     * Holds the keys of rows whose long text the user expanded. bindView passes the row _id as the
     * key, so cropLongText skips those rows.
     */
    public final HashSet open_news;
    /**
     * Parsed from the session id string. Construction throws NumberFormatException if that id is
     * not numeric.
     */
    public final long account_id;
    /**
     * Held weakly so the adapter does not keep the fragment alive. get() returns null once the
     * fragment is collected, and that null is what repostsClickListener passes on.
     */
    public final WeakReference fragment;
    public final GroupCache groupCache;
    public final UserCache userCache;
    public boolean old_style_news = false;
    public final boolean is_clickable_count_views = true;
    public boolean card_style_news = false;
    public BaseActivity activity;
    public AttachmentsHelper attachmentsHelper;

    /**
     * Reads every display preference once, here. The flags stay fixed until the next adapter is
     * built, except collapse_news, old_style_news and card_style_news, which are public and can be
     * reassigned.
     */
    public NewsCursorAdapter(BaseActivity activity, Cursor cursor, Fragment fragment) {
        super(activity, cursor, false);
        big_photos = shouldDisplayBigPhotos();
        attachments_cache = new HashMap<>();
        collapse_news = true;
        open_news = new HashSet<>();
        groupCache = new GroupCache();
        userCache = new UserCache();
        LeakDetector.getInstance().monitorObject(this);

        this.activity = activity;
        this.fragment = new WeakReference<>(fragment);
        // KApplication.session must be set before construction, or this line fails.
        account_id = Long.parseLong(KApplication.session.getMid());
        // Only the tablet UI reserves a left-pane width for attachment layout; otherwise the width
        // is 0.
        final int lf_width = KApplication.isTabletUi ? KApplication.LEFT_PANE_NEWS_MIN_WIDTH : 0;
        // The fifth argument is 20 only when card style is on and old style is off, and 0
        // otherwise. The sixth is 12 for old style and 0 otherwise. For example, card on and old
        // off gives 20 and 0, while old on gives 0 and 12.
        attachmentsHelper = new AttachmentsHelper(this.activity, this.big_photos, lf_width, getOldStyleFlag(this.activity), (getCardStyleFlag(activity) ? 20 : 0) * (getOldStyleFlag(this.activity) ? 0 : 1), getOldStyleFlag(this.activity) ? 12 : 0, 3);
        // This overrides the true assigned above with the stored preference.
        collapse_news = isCollapseNewsEnabled();
        old_style_news = getOldStyleFlag(this.activity);
        card_style_news = getCardStyleFlag(this.activity);
    }

    /**
     * Opens GroupActivity for a group. Callers pass the positive group id, so profileClick negates
     * a negative owner id before calling.
     */
    public static void ShowGroup(Long gid, Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", gid);
        activity.startActivity(intent);
    }

    public static void ShowProfile(String uid, Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ProfileInfoActivity.class);
        intent.putExtra("com.zaltatro.app.user_id", uid);
        activity.startActivity(intent);
    }

    /**
     * Builds the click span for one bracket link. When is_clickable is false it returns a URLSpan
     * with an empty URL and no click handler. The ad link-click report is sent only when ad_data
     * is non-empty, and only after the link is opened.
     */
    public static ClickableSpan createLinkSpan(final Activity activity, final GroupLink gl, final boolean is_clickable, final List stats, final String post_key, final String ad_data, final String track_code) {
        if (!is_clickable)
            return new URLSpan("");

        return new ClickableSpan() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    Helper.openVK_COMlink(gl.link, activity);
                    if (!TextUtils.isEmpty(ad_data))
                        AdEvents.reportPostLinkClick(stats, post_key, ad_data, track_code, gl.link);
                }
            }
        };
    }

    /**
     * Inflates the row layout and caches its child views in a ViewHolder, wrapped in a NewsItemTag
     * set as the view tag. bindView depends on this tag and returns early without it. Views absent
     * from a layout stay null, which is why views_container and tv_post_type are null-checked
     * later. The shouldDisplayBigPhotos argument is not read here.
     */
    public static View createView(Context context, ViewGroup parent, boolean shouldDisplayBigPhotos, int layout_id) {
        View v = LayoutInflater.from(context).inflate(layout_id, parent, false);
        ViewHolder holder = new ViewHolder();

        holder.tv_posts_news_user_name = (TextView) v.findViewById(R.id.tv_posts_news_user_name);
        holder.tv_posts_news_ago = (TextView) v.findViewById(R.id.tv_posts_news_ago);
        holder.tv_posts_news_text = (TextView) v.findViewById(R.id.tv_posts_news_text);
        holder.img_posts_news_user_photo = (ImageView) v.findViewById(R.id.img_posts_news_user_photo);
        holder.tv_posts_news_like_count = (TextView) v.findViewById(R.id.tv_posts_news_like_count);
        holder.tv_posts_news_comments_count = (TextView) v.findViewById(R.id.tv_posts_news_comments_count);
        holder.comments_view = v.findViewById(R.id.comments_view);
        holder.views_container = v.findViewById(R.id.views_container);
        holder.views_text = (TextView) v.findViewById(R.id.views_text);
        holder.photo_container = (ViewGroup) v.findViewById(R.id.photo_attachments);
        holder.links_container = (LinearLayout) v.findViewById(R.id.link_attachments);
        holder.likes_view = v.findViewById(R.id.likes_view);
        holder.likes_heart = (ImageView) v.findViewById(R.id.likes_heart);

        holder.original_name = (TextView) v.findViewById(R.id.original_name);
        holder.original_name_layout = v.findViewById(R.id.original_name_layout);
        holder.copy_text = (TextView) v.findViewById(R.id.copy_text);
        holder.reposts_view = v.findViewById(R.id.reposts_view);
        holder.tv_reposts_count = (TextView) v.findViewById(R.id.tv_reposts_count);
        holder.repost_icon = (ImageView) v.findViewById(R.id.repost_icon);
        holder.tv_post_type = (TextView) v.findViewById(R.id.tv_post_type);

        NewsItemTag tag = new NewsItemTag();
        tag.view_holder = holder;

        v.setTag(tag);
        return v;
    }

    /**
     * Shared by every row, because all per-row state arrives through tags set in cropLongText. It
     * marks the row's key as expanded and calls notifyDataSetChanged, so the next bind shows the
     * full text. An expand event is reported only for ad rows, whose tag.ad_data is non-null.
     */
    public static final View.OnClickListener readMoreClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Long post_id = (Long) view.getTag(R.id.action_audio);
            Object v = view.getTag(R.id.accounts);
            BaseAdapter adapter = (BaseAdapter) view.getTag(R.id.action_all);
            NewsItemTag tag = (NewsItemTag) view.getTag(R.id.action_faves);
            HashSet open_news = (HashSet) v;
            open_news.add(post_id);
            adapter.notifyDataSetChanged();
            if (tag.ad_data != null) {
                AdEvents.reportExpand(tag.wall_owner_id + "_" + tag.post_id, tag.ad_data, tag.track_code);
            }
        }
    };

    /**
     * Cuts text longer than 280 characters down to its first 280, unless the key is already in
     * open_news. It then shows the read-more view and stores in its tags everything readMoreClick
     * needs. For example, 500 characters become 280; text of exactly 280 characters is kept whole.
     * Deleting from a SpannableStringBuilder also drops spans that lie wholly in the removed
     * range. Any error is reported and leaves the text uncropped.
     */
    public static void cropLongText(SpannableStringBuilder finalResult, View show_more, HashSet open_news, long post_id, BaseAdapter adapter, NewsItemTag tag) {
        try {
            if (finalResult.length() > 280 && !open_news.contains(post_id)) {
                finalResult.delete(280, finalResult.length());
                show_more.setVisibility(View.VISIBLE);
                show_more.setTag(R.id.action_audio, post_id);
                show_more.setTag(R.id.accounts, open_news);
                show_more.setTag(R.id.action_all, adapter);
                show_more.setTag(R.id.action_faves, tag);
                show_more.setOnClickListener(readMoreClick);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * A positive count shows the view with the number. For zero or less, the view is hidden only
     * when count views are clickable; otherwise it stays visible with empty text. bindView passes
     * false, so a zero-comment row keeps an empty comment view.
     */
    public static void displayCommentsCount(ViewHolder holder, long comments_count, boolean is_clickable_count_views) {
        if (comments_count > 0) {
            holder.comments_view.setVisibility(View.VISIBLE);
            holder.tv_posts_news_comments_count.setText(String.valueOf(comments_count));
        } else {
            holder.comments_view.setVisibility(is_clickable_count_views ? View.GONE : View.VISIBLE);
            holder.tv_posts_news_comments_count.setText("");
        }
    }

    /**
     * Tints the heart with the theme's like color only when the count is positive and the user
     * liked the post; in every other case the heart is grey. Zero-count visibility follows the
     * same rule as displayCommentsCount.
     */
    public static void displayLikeCount(long likes_count, boolean i_like, View likes_view, TextView tv_posts_news_like_count, ImageView likes_heart, boolean is_clickable_count_views) {
        if (likes_count > 0) {
            likes_view.setVisibility(View.VISIBLE);
            tv_posts_news_like_count.setText(String.valueOf(likes_count));
            if (i_like)
                likes_heart.setColorFilter(ColorTheme.getColorTheme().getLikeColor());
            else
                likes_heart.setColorFilter(0xFFBBBBBB);
        } else {
            likes_view.setVisibility(is_clickable_count_views ? View.GONE : View.VISIBLE);
            likes_heart.setColorFilter(0xFFBBBBBB);
            tv_posts_news_like_count.setText("");
        }
    }

    /**
     * Stores the source id under the photo view's own id as a tag. profileClick reads it back to
     * decide between opening a profile and opening a group.
     */
    public static void displayProfile(ViewHolder holder, String real_name, long source_id, View.OnClickListener user_photo_OnClickListener, String photo_medium) {
        String profile_label = KApplication.current.getString(R.string.label_menu_profile) + " ";
        holder.tv_posts_news_user_name.setText(real_name);
        holder.img_posts_news_user_photo.setContentDescription(profile_label + real_name);
        KApplication.getImageLoader().DisplayImage(photo_medium, holder.img_posts_news_user_photo, true, 90, Helper.getAvaStubId(), true);
        holder.img_posts_news_user_photo.setOnClickListener(user_photo_OnClickListener);
        holder.img_posts_news_user_photo.setTag(R.id.img_posts_news_user_photo, source_id);
    }

    /**
     * The repost icon is tinted separately from the count, so a post the user reposted is colored
     * even when its count is zero.
     */
    public static void displayRepostsCount(ViewHolder holder, long reposts_count, boolean is_clickable_count_views, boolean i_reposted) {
        if (reposts_count > 0) {
            holder.reposts_view.setVisibility(View.VISIBLE);
            holder.tv_reposts_count.setText(String.valueOf(reposts_count));
        } else {
            holder.reposts_view.setVisibility(is_clickable_count_views ? View.GONE : View.VISIBLE);
            holder.tv_reposts_count.setText("");
        }
        if (i_reposted)
            holder.repost_icon.setColorFilter(ColorTheme.getColorTheme().getLikeColor(), PorterDuff.Mode.SRC_ATOP);
        else
            holder.repost_icon.setColorFilter(0xFFBBBBBB, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * A negative copy owner id is looked up in the group cache and a positive one in the user
     * cache. A zero or null id hides the original-author line. An owner not found in a cache still
     * shows the line, but with an empty name. The matching cache entry, or null, is stored on the
     * tag.
     */
    public static void displayRetweet(ViewHolder holder, Long copy_owner_id, GroupCache groupCache, UserCache userCache, NewsItemTag tag, String copy_text, boolean repost_mode, Activity activity) {
        tag.copy_owner_group = null;
        tag.copy_owner_user = null;
        if (copy_owner_id != null && copy_owner_id != 0) {
            String repost_name = "";
            if (copy_owner_id < 0) {
                Group g = groupCache.get(copy_owner_id);
                if (g != null)
                    repost_name = g.name;
                tag.copy_owner_group = g;
            } else {
                User u = userCache.get(copy_owner_id);
                if (u != null)
                    repost_name = u.first_name + " " + u.last_name;
                tag.copy_owner_user = u;
            }
            holder.original_name.setText(repost_name);
            holder.original_name_layout.setVisibility(View.VISIBLE);
        } else {
            holder.original_name_layout.setVisibility(View.GONE);
        }

        if (copy_text != null && !copy_text.isEmpty()) {
            holder.copy_text.setVisibility(View.VISIBLE);
            // Repost mode with an activity builds clickable web, bracket and hashtag links and
            // enables link movement. Otherwise only bracket links are converted, as non-clickable
            // spans, and smileys use the application context.
            if (repost_mode && activity != null) {
                SpannableStringBuilder finalResult = new SpannableStringBuilder(copy_text);
                Linkify.addWebLinks(finalResult);
                spannableLink(finalResult, activity, true);
                WallMessageActivity.createHashtagLinks(finalResult, activity, true, false, null, null, null, null);
                finalResult = SmileHelper.getSmiledText(activity, finalResult);
                holder.copy_text.setText(finalResult);
                holder.copy_text.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                SpannableStringBuilder finalResult = new SpannableStringBuilder(copy_text);
                spannableLink(finalResult, activity, false);
                finalResult = SmileHelper.getSmiledText(KApplication.current, finalResult);
                holder.copy_text.setText(finalResult);
            }
        } else {
            holder.copy_text.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive signer id is looked up, and only a cached user shows the line, as "- First
     * Last". A missing or uncached signer hides it.
     */
    public static void displaySigner(long signer_id, TextView is_signed, UserCache userCache, String post_key, String ad_data, String track_code) {
        User user = null;
        if (signer_id > 0) {
            user = userCache.get(signer_id);
        }
        if (user != null) {
            is_signed.setVisibility(View.VISIBLE);
            is_signed.setText("- " + user.first_name + " " + user.last_name);
        } else {
            is_signed.setVisibility(View.GONE);
        }
    }

    public static void displaySource(String copyright, TextView source, Context context) {
        if (source == null)
            return;

        if (!TextUtils.isEmpty(copyright)) {
            source.setText(context.getString(R.string.source) + ": " + copyright);
            source.setVisibility(View.VISIBLE);
        } else {
            source.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when spam hiding is on; with it off, nothing here changes. Spam rows get two faded
     * lines and lose their counts, author, repost, signer, read-more and source views. Non-spam
     * rows get their line limit and opacity restored. Because bindView calls this last, these
     * settings override the visibility set earlier in the bind.
     */
    public static void displaySpam(View v, ViewHolder holder, boolean is_spam, boolean old_style_news, View signed, View source) {
        if (SpamHelper.isHideSpamEnabled()) {
            if (is_spam) {
                holder.tv_posts_news_text.setMaxLines(2);
                holder.tv_posts_news_text.setAlpha(0.5f);
                hideCountViews(holder);
                if (!old_style_news)
                    v.findViewById(R.id.author).setVisibility(View.GONE);
                holder.original_name_layout.setVisibility(View.GONE);
                holder.copy_text.setVisibility(View.GONE);
                signed.setVisibility(View.GONE);
                v.findViewById(R.id.show_more).setVisibility(View.GONE);
                if (source != null)
                    source.setVisibility(View.GONE);
            } else {
                holder.tv_posts_news_text.setMaxLines(Integer.MAX_VALUE);
                holder.tv_posts_news_text.setAlpha(1.f);
                if (!old_style_news)
                    v.findViewById(R.id.author).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A NULL views column becomes a null Integer, which hides the views counter instead of showing
     * 0.
     */
    public static void displayViews(Cursor c, ViewHolder holder) {
        Integer views = null;
        int k = c.getColumnIndex("views");
        if (!c.isNull(k))
            views = c.getInt(k);
        displayViews(views, holder);
    }

    /**
     * Abbreviates by integer division with strict thresholds. For example, 1,500,000 becomes "1M",
     * 2,500 becomes "2K", and exactly 1,000 stays "1000". Layouts without a views container are
     * skipped.
     */
    public static void displayViews(Integer views, ViewHolder holder) {
        if (holder.views_container == null)
            return;

        if (views == null) {
            holder.views_container.setVisibility(View.GONE);
            return;
        }
        holder.views_container.setVisibility(View.VISIBLE);
        String formated;
        if (views > 1000000) {
            formated = (views / 1000000) + "M";
        } else if (views > 1000) {
            formated = (views / 1000) + "K";
        } else {
            formated = Integer.toString(views);
        }
        holder.views_text.setText(formated);
    }

    /**
     * Chooses the card background drawable for the current theme, falling back to the default card
     * background for any theme not listed.
     */
    public static int getCardBgByTheme() {
        if (BaseActivity.Theme == R.style.KateHolo)
            return R.drawable.ds_item_card_bg_holo_dark;
        if (BaseActivity.Theme == R.style.KateMaterialDark)
            return R.drawable.ds_item_card_bg_material_dark;
        if (BaseActivity.Theme == R.style.KateDark)
            return R.drawable.ds_item_card_bg_black;
        if (BaseActivity.Theme == R.style.KateTransparent)
            return R.drawable.ds_item_card_bg_transparent;
        return R.drawable.ds_item_card_bg;
    }

    /**
     * Card style needs both the preference, which defaults to on, and one of the listed themes.
     * Any other theme turns it off whatever the preference says.
     */
    public static boolean getCardStyleFlag(Activity activity) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.key_card_style_news), true);
        boolean themeCheck = BaseActivity.Theme == R.style.KateWhite
                || BaseActivity.Theme == R.style.KateHolo
                || BaseActivity.Theme == R.style.KateLight
                || BaseActivity.Theme == R.style.KateIndigo
                || BaseActivity.Theme == R.style.KateMaterialDark
                || BaseActivity.Theme == R.style.KateDark
                || BaseActivity.Theme == R.style.KateTransparent;
        return enabled & themeCheck;
    }

    public static boolean getOldStyleFlag(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.key_old_style_news), false);
    }

    public static void hideCountViews(ViewHolder holder) {
        holder.comments_view.setVisibility(View.GONE);
        holder.likes_view.setVisibility(View.GONE);
        holder.reposts_view.setVisibility(View.GONE);
        if (holder.views_container != null)
            holder.views_container.setVisibility(View.GONE);
    }

    public static void hideFields(ViewHolder holder) {
        if (holder.tv_post_type != null)
            holder.tv_post_type.setVisibility(View.GONE);
    }

    public static boolean isCollapseNewsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_collapse_news", true);
    }

    /**
     * A positive owner id opens a profile and a negative one opens the group with the negated id;
     * zero does nothing. An owner-click report is sent only when the view's NewsItemTag carries ad
     * data.
     */
    public static void profileClick(View view, Activity activity) {
        Long owner_id = (Long) view.getTag(R.id.img_posts_news_user_photo);
        if (owner_id != 0) {
            if (owner_id > 0)
                ShowProfile(Long.toString(owner_id), activity);
            else
                ShowGroup(-owner_id, activity);
            NewsItemTag tag = (NewsItemTag) view.getTag();
            if (tag != null && !TextUtils.isEmpty(tag.ad_data))
                AdEvents.reportOwnerClick(tag.statistics, tag.wall_owner_id + "_" + tag.post_id, tag.ad_data, tag.track_code);
        }
    }

    /**
     * Preference "0", the default, shows big photos only on Wi-Fi; "2" always shows them; any
     * other value never does.
     */
    public static boolean shouldDisplayBigPhotos() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current.getApplicationContext());
        String not_ask_wall = prefs.getString(KApplication.current.getApplicationContext().getString(R.string.key_photo_size), "0");
        if (not_ask_wall.equals("0"))
            return Helper.isWifi();
        if (not_ask_wall.equals("2"))
            return true;
        return false;
    }

    /**
     * The dialog's list position is mapped through items_ids to the id sent to setLike. The last
     * two positions swap: position 4 sends 5 and position 5 sends 4. Every choice calls setLike
     * with add set to true.
     */
    public static void showReactionsDialog(String post_id, String wall_owner_id, boolean i_like, Activity activity, Cursor c, long aid) {

        CharSequence[] items = {
                SmileHelper.getSmiledText(activity, "❤ Нравится"),
                SmileHelper.getSmiledText(activity, "😂 Смешно"),
                SmileHelper.getSmiledText(activity, "😲 Ого!"),
                SmileHelper.getSmiledText(activity, "😍 Восторг"),
                SmileHelper.getSmiledText(activity, "😢 Печаль"),
                SmileHelper.getSmiledText(activity, "🤬 Ругаюсь"),
        };
        int[] items_ids = {
                0, 1, 2, 3, 5, 4
        };
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
        myAlertDialog.setItems(items, (dialog, which) -> {
            int which_id = items_ids[which];
            NewsFragment.setLike(post_id, wall_owner_id, true, activity, c, aid, i_like, which_id);
        });
        myAlertDialog.create().show();
    }

    public static void spannableLink(SpannableStringBuilder finalResult, final Activity activity, boolean is_clickable) {
        spannableLink(finalResult, activity, is_clickable, null, null, null, null);
    }

    /**
     * Each match is found again by indexOf in the current, already edited text, because earlier
     * replacements shift the positions. The whole match is replaced by its label, and the label's
     * start and length are recorded. For example, "see [abc|Text] now" becomes "see Text now",
     * with index 4 and length 4. A target not starting with "http" gets the fixed site prefix.
     * Spans are attached only after every replacement is done. On error the text is reported and
     * any finished replacements remain.
     */
    public static void spannableLink(SpannableStringBuilder finalResult, final Activity activity, boolean is_clickable, List stats, String post_key, String ad_data, String track_code) {
        try {
            ArrayList<GroupLink> links = new ArrayList<>();
            Matcher matcher = pattern.matcher(finalResult.toString());
            while (matcher.find()) {
                GroupLink gl = new GroupLink();
                gl.index = finalResult.toString().indexOf(matcher.group(0));
                gl.len = matcher.group(3).length();
                finalResult.replace(gl.index, gl.index + (matcher.group(0)).length(), matcher.group(3));
                gl.link = matcher.group(1);
                if (!gl.link.startsWith("http"))
                    gl.link = "https://zaltatro.ru/" + gl.link;

                links.add(gl);
            }
            for (GroupLink gl : links) {
                ClickableSpan clickableSpan = createLinkSpan(activity, gl, is_clickable, stats, post_key, ad_data, track_code);
                finalResult.setSpan(clickableSpan, gl.index, gl.index + gl.len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex, finalResult.toString());
        }
    }

    public final View.OnClickListener user_photo_OnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            profileClick(v, NewsCursorAdapter.this.activity);
        }
    };

    /**
     * Reads the tags bindView set on the like view and sends the opposite of the current like
     * state, so a liked post is unliked.
     */
    public final View.OnClickListener likesClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String post_id = (String) v.getTag(R.id.view1);
            String account_id = (String) v.getTag(R.id.view2);
            boolean i_like = (Boolean) v.getTag(R.id.view3);
            boolean is_ads = (Boolean) v.getTag(R.id.action_audio);
            boolean like_add = !i_like;
            NewsFragment.setLike(post_id, account_id, like_add, NewsCursorAdapter.this.activity, getCursor(), NewsCursorAdapter.this.account_id, is_ads);
        }
    };

    /**
     * Passes the ad flag stored under action_audio as the third argument of showReactionsDialog.
     * Returning true consumes the long press, so no click follows it.
     */
    public final View.OnLongClickListener likesLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            String post_id = (String) view.getTag(R.id.view1);
            String account_id = (String) view.getTag(R.id.view2);
            boolean ads = (Boolean) view.getTag(R.id.action_audio);
            showReactionsDialog(post_id, account_id, ads, NewsCursorAdapter.this.activity, getCursor(), NewsCursorAdapter.this.account_id);
            return true;
        }
    };

    /**
     * For ordinary posts it opens comments using the tagged post and owner ids. The ad branch
     * fetches up to 100 wall posts on a new thread and opens the first one whose date equals the
     * tagged date. When none matches, it falls back to the tagged post id.
     */
    public final View.OnClickListener commentsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final String post_id = (String) v.getTag(R.id.view1);
            final String account_id = (String) v.getTag(R.id.view2);
            final NewsItemTag tag = (NewsItemTag) v.getTag();
            if (tag.type.equals("ads")) {
                // The post id of an ad differs from the wall post, so look the post up by its date
                final Callback callback = new Callback(NewsCursorAdapter.this.activity) {
                    @Override
                    public void ready(final Object response) {
                        ArrayList<WallMessage> items = ((WallResponse) response).items;
                        final long date = (Long) v.getTag(R.id.view3);
                        for (WallMessage item : items) {
                            if (item.date == date) {
                                Helper.ShowComments(1, Long.valueOf(item.id), Long.parseLong(account_id), NewsCursorAdapter.this.activity, item.comment_can_post);
                                return;
                            }
                        }
                        Helper.ShowComments(1, Long.valueOf(Long.parseLong(post_id)), Long.parseLong(account_id), NewsCursorAdapter.this.activity, tag.comment_can_post);
                    }
                };
                new Thread(() -> KApplication.session.getWallMessages(Long.parseLong(tag.wall_owner_id), 100, 0, null, callback, NewsCursorAdapter.this.activity)).start();
            } else
                Helper.ShowComments(1, Long.valueOf(Long.parseLong(post_id)), Long.parseLong(account_id), NewsCursorAdapter.this.activity, tag.comment_can_post);

        }
    };

    /**
     * The fragment may already be collected, in which case null is passed as the fragment.
     */
    public final View.OnClickListener repostsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String post_id = (String) v.getTag(R.id.view1);
            String account_id = (String) v.getTag(R.id.view2);
            boolean ads = (Boolean) v.getTag(R.id.view3);
            Helper.showShareDialog(NewsCursorAdapter.this.activity, post_id, account_id, true, true, repostCallback, (Fragment) NewsCursorAdapter.this.fragment.get(), ads);
        }
    };

    /**
     * After a successful repost, the cursor is requeried on the UI thread so the counts reload.
     * Nothing happens if the adapter has no cursor.
     */
    public final RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {
        @Override
        public void success(WallMessage wallMessage) {
            NewsCursorAdapter.this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getCursor() != null)
                        getCursor().requery();
                }
            });
        }
    };

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        try {
            NewsItemTag tag = (NewsItemTag) view.getTag();
            if (tag == null)
                return;

            final ViewHolder holder = tag.view_holder;
            if (holder == null)
                return;

            String type = cursor.getString(cursor.getColumnIndex("type"));
            hideFields(holder);
            View show_more = view.findViewById(R.id.show_more);
            // Hidden on every bind; cropLongText shows it again only for long text that is not yet
            // expanded.
            show_more.setVisibility(View.GONE);
            ViewGroup audio_attachments_container = (ViewGroup) view.findViewById(R.id.audio_attachments);
            ViewGroup gift_attachments_container = (ViewGroup) view.findViewById(R.id.gift_attachments);
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            String text = cursor.getString(cursor.getColumnIndex("text"));

            boolean should_be_hidden = false;
            boolean is_ads = type.equals("ads");
            // Ad columns are read only for ad rows. Non-ad rows reset only ad_data, and the click
            // handlers and ad reports check ad_data before acting.
            if (is_ads) {
                tag.ad_data = cursor.getString(cursor.getColumnIndex("ad_data"));
                tag.ad_data_impression = cursor.getString(cursor.getColumnIndex("ad_data_impression"));
                tag.statistics = DataHelper.deserializeStats(cursor.getBlob(cursor.getColumnIndex("statistics")));
                tag.track_code = cursor.getString(cursor.getColumnIndex("track_code"));
                tag.ads_id1 = cursor.getInt(cursor.getColumnIndex("ads_id1"));
                tag.ads_id2 = cursor.getInt(cursor.getColumnIndex("ads_id2"));
            } else {
                tag.ad_data = null;
            }
            tag.advertiser_info_url = cursor.getString(cursor.getColumnIndex("advertiser_info_url"));
            String source_id = cursor.getString(cursor.getColumnIndex("source_id"));
            String post_id = String.valueOf(cursor.getLong(cursor.getColumnIndex("post_id")));
            // Joins the source and post ids, so source "-5" and post "10" give "-5_10". This key
            // is passed to the ad reporting calls.
            String post_key = source_id + "_" + post_id;
            Long copy_owner_id = cursor.getLong(cursor.getColumnIndex("copy_owner_id"));
            String copy_text = cursor.getString(cursor.getColumnIndex("copy_text"));
            long source_id_long = Long.parseLong(source_id);

            // Only non-empty text of non-ad posts that are not reposts goes to SpamFinder2.
            if (!TextUtils.isEmpty(text) && !is_ads && copy_owner_id == 0)
                SpamFinder2.add(text, source_id_long); //без учета имени паблика

            boolean is_spam = false;
            boolean is_spam2 = false;
            if (SpamHelper.isHideSpamEnabled() && !is_ads) {
                is_spam = SpamFinder2.check(text);
                is_spam2 = SpamHelper.isSpam(text) || SpamHelper.isSpam(copy_text);
            }
            // A row counts as spam if either check hits. Both checks run only when spam hiding is
            // on and the row is not an ad.
            should_be_hidden = is_spam | is_spam2;

            long _id = cursor.getLong(cursor.getColumnIndex("_id"));
            // The cached list is reused when present. When the session is null, nothing is
            // deserialized and nothing is cached.
            ArrayList<Attachment> attachments = (ArrayList<Attachment>) attachments_cache.get(_id);
            if (attachments == null && KApplication.session != null) {
                attachments = DataHelper.deserializeAttachments(cursor.getBlob(cursor.getColumnIndex("attachments")), account_id);
                attachments_cache.put(_id, attachments);
            }

            // Photo, tag, friend, audio and video rows get fixed text and set is_text_empty. That
            // flag later hides the count views and skips the listener setup.
            boolean is_text_empty = false;
            boolean photo = type.equals("photo");
            if (photo) {
                holder.tv_posts_news_text.setText(R.string.text_photo_added);
                is_text_empty = true;
            } else if (type.equals("wall_photo")) {
                holder.tv_posts_news_text.setText(R.string.added_wall_photo);
                is_text_empty = true;
            } else if (type.equals("photo_tag")) {
                holder.tv_posts_news_text.setText(R.string.text_photo_tagged);
                is_text_empty = true;
            } else if (type.equals("friend")) {
                String friends = "";
                String friend_ids = "";
                // Names are joined with ", " and ids each end with a comma. For example, two
                // friends with ids 1 and 2 give ids "1,2,".
                for (Attachment attachment : attachments) {
                    if (attachment.type.equals("friend")) {
                        if (!TextUtils.isEmpty(friends))
                            friends += ", ";
                        friends += attachment.user.first_name + " " + attachment.user.last_name;
                        friend_ids += attachment.user.uid + ",";
                    }
                }
                holder.tv_posts_news_text.setText(context.getText(R.string.text_added_friends) + ": " + friends);
                is_text_empty = true;
                tag.friends = friends;
                tag.friend_ids = friend_ids;
            } else if (type.equals("audio")) {
                holder.tv_posts_news_text.setText("");
                is_text_empty = true;
            } else if (type.equals("video")) {
                holder.tv_posts_news_text.setText("");
                is_text_empty = true;
            } else {
                // Text already caught by SpamHelper is not added to SpamFinder, and neither is ad
                // text.
                if (!TextUtils.isEmpty(text) && !is_spam2 && !is_ads)
                    SpamFinder.add(text, source_id_long);

                // On API 23 only, soft hyphens (U+00AD) are replaced with "-".
                if (Build.VERSION.SDK_INT == 23) // fix Marshmallow
                    text = text.replace("\u00AD", "-");
                text = Helper.removeBrokenChar(text);
                SpannableStringBuilder finalResult = new SpannableStringBuilder(text);

                // The order matters. Links and hashtags become spans first, cropping then removes
                // spans past 280 characters, and smileys are applied last, to the cropped text
                // only.
                Linkify.addWebLinks(finalResult, is_ads, tag.statistics, post_key, tag.ad_data, tag.track_code);
                spannableLink(finalResult, activity, true, tag.statistics, post_key, tag.ad_data, tag.track_code);
                WallMessageActivity.createHashtagLinks(finalResult, activity, true, is_ads, tag.statistics, post_key, tag.ad_data, tag.track_code);
                if (collapse_news)
                    cropLongText(finalResult, show_more, open_news, _id, NewsCursorAdapter.this, tag);
                finalResult = SmileHelper.getSmiledText(activity, finalResult);

                holder.tv_posts_news_text.setText(finalResult);
                // Spam rows get no movement method, so their links do not react to touches.
                holder.tv_posts_news_text.setMovementMethod(should_be_hidden ? null : LocalLinkMovementMethod.getInstance());
                holder.tv_posts_news_text.setLongClickable(false);
            }

            // Если в посте нечего показывать, то убираем соответствующее поле
            if (holder.tv_posts_news_text.getText().length() == 0) {
                holder.tv_posts_news_text.setVisibility(View.GONE);
            } else {
                holder.tv_posts_news_text.setVisibility(View.VISIBLE);
            }

            String user_name_text, source_photo;
            // A positive source id is a user and reads the name and photo columns; any other id
            // reads the group columns.
            if (source_id_long > 0) {
                String source_fname = cursor.getString(cursor.getColumnIndex("first_name"));
                String source_lname = cursor.getString(cursor.getColumnIndex("last_name"));
                user_name_text = source_fname + " " + source_lname;
                source_photo = cursor.getString(cursor.getColumnIndex("photo"));
            } else {
                user_name_text = cursor.getString(cursor.getColumnIndex("name"));
                source_photo = cursor.getString(cursor.getColumnIndex("photo_medium"));
            }
            displayProfile(holder, user_name_text, source_id_long, user_photo_OnClickListener, source_photo);
            // Reposted text is always drawn in non-clickable mode here, with a null activity.
            displayRetweet(holder, copy_owner_id, groupCache, userCache, tag, copy_text, false, null);

            String ago = Helper.getAgo(activity, date);

            holder.tv_posts_news_ago.setText(ago);

            if (is_text_empty) {
                hideCountViews(holder);
            } else {
                long comments_count = cursor.getLong(cursor.getColumnIndex("comment_count"));
                displayCommentsCount(holder, comments_count, false);
                boolean comment_can_post = cursor.getLong(cursor.getColumnIndex("comment_can_post")) == 1;
                tag.comment_can_post = comment_can_post;
                boolean i_like = cursor.getLong(cursor.getColumnIndex("user_like")) == 1;
                tag.i_like = i_like;
                long likes_count = cursor.getLong(cursor.getColumnIndex("like_count"));
                displayLikeCount(likes_count, i_like, holder.likes_view, holder.tv_posts_news_like_count, holder.likes_heart, false);
                long reposts_count = cursor.getLong(cursor.getColumnIndex("reposts_count"));
                boolean i_reposted = cursor.getLong(cursor.getColumnIndex("user_reposted")) == 1;
                displayRepostsCount(holder, reposts_count, false, i_reposted);
            }

            tag.user_id = source_id;
            // The post and owner ids stay null while displayAttachments runs and are assigned
            // right after it; the click tags set below read them.
            tag.post_id = null;
            tag.wall_owner_id = null;
            tag.type = type;
            tag.text = text;
            tag._id = _id;
            ArrayList<Photo> own = new ArrayList<>();
            // Photo-type rows record the first attachment's photo owner and id when that
            // attachment has a photo; every other type clears both fields.
            if (type.equals("photo") || type.equals("photo_tag") || type.equals("wall_photo")) {
                if (!attachments.isEmpty() && attachments.get(0).photo != null) {
                    Photo p = attachments.get(0).photo;
                    tag.photo_owner_id = p.owner_id;
                    tag.photo_id = p.pid;
                }
            } else {
                tag.photo_owner_id = null;
                tag.photo_id = null;
            }

            // This list is the same object held in attachments_cache. Clearing it keeps the cached
            // entry empty until notifyDataSetChanged clears the cache.
            if (should_be_hidden) {
                attachments.clear();
            }
            holder.img_posts_news_user_photo.setTag(tag);

            attachmentsHelper.displayAttachments(own, tag, holder, post_id, source_id, attachments, activity, holder.photo_container, holder.links_container, audio_attachments_container, gift_attachments_container, null, null, post_key, tag.ad_data, tag.track_code, null);
            try {
                tag.post_id = post_id;
                tag.wall_owner_id = source_id;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            long signer_id = cursor.getLong(cursor.getColumnIndex("signer_id"));
            TextView is_signed = (TextView) view.findViewById(R.id.signer);
            displaySigner(signer_id, is_signed, userCache, post_key, tag.ad_data, tag.track_code);
            String copyright = cursor.getString(cursor.getColumnIndex("copyright_name"));
            TextView source = (TextView) view.findViewById(R.id.source);
            displaySource(copyright, source, context);

            // Only rows with count views get click data. View tag keys are reused: view3 holds the
            // like state on the like view, the date on the comment view, and the ad flag on the
            // repost view.
            if (!is_text_empty) {
                holder.likes_view.setTag(R.id.view1, tag.post_id);
                holder.likes_view.setTag(R.id.view2, tag.wall_owner_id);
                holder.likes_view.setTag(R.id.view3, tag.i_like);
                holder.likes_view.setTag(R.id.action_audio, is_ads);
                holder.likes_view.setOnClickListener(likesClickListener);
                holder.likes_view.setOnLongClickListener(likesLongClickListener);
                holder.comments_view.setTag(tag);
                holder.comments_view.setTag(R.id.view1, tag.post_id);
                holder.comments_view.setTag(R.id.view2, tag.wall_owner_id);
                holder.comments_view.setTag(R.id.view3, date);
                holder.comments_view.setOnClickListener(commentsClickListener);
                holder.reposts_view.setTag(R.id.view1, tag.post_id);
                holder.reposts_view.setTag(R.id.view2, tag.wall_owner_id);
                holder.reposts_view.setTag(R.id.view3, is_ads);
                holder.reposts_view.setOnClickListener(repostsClickListener);
            }

            displayViews(cursor, holder);

            // Runs after every other visibility change so spam hiding wins over them.
            displaySpam(view, holder, should_be_hidden, old_style_news, is_signed, source);

            TextView promo_title = (TextView) view.findViewById(R.id.promo_title);
            if (promo_title != null)
                if (is_ads) {
                    promo_title.setVisibility(View.VISIBLE);
                    String ads_title = cursor.getString(cursor.getColumnIndex("ads_title"));
                    String age_restriction = cursor.getString(cursor.getColumnIndex("age_restriction"));
                    // The age restriction, when present, is appended after a space to the ad
                    // title.
                    promo_title.setText(age_restriction != null ? (ads_title + " " + age_restriction) : ads_title);
                } else
                    promo_title.setVisibility(View.GONE);

        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Releases the helper and the activity. Binding after this fails inside bindView's catch, and
     * listeners would receive a null activity.
     */
    public void destroy() {
        attachmentsHelper.destroy();
        attachmentsHelper = null;
        activity = null;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Reports the failure and then rethrows, so the list still sees the exception.
            return super.getView(position, convertView, parent);
        } catch (Throwable ex) {
            Helper.reportError(ex);
            throw ex;
        }
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        // The old-style preference picks between the two layouts, and the card background applies
        // only to the new style. Descendant focus is blocked so the row takes focus instead of its
        // children. The text view must be a ScaleTextView, because it is cast to set
        // dontConsumeNonUrlClicks.
        View v = createView(context, parent, big_photos, old_style_news ? R.layout.posts_news_item2 : R.layout.posts_news_item);
        if (!old_style_news && card_style_news) {
            View root = v.findViewById(R.id.root_news_item);
            if (root != null)
                root.setBackgroundResource(getCardBgByTheme());
        }
        ((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        ((ScaleTextView)((NewsItemTag) v.getTag()).view_holder.tv_posts_news_text).dontConsumeNonUrlClicks = true;
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing first makes the rebind reread attachments from the cursor, which also refills
        // lists that spam hiding emptied.
        attachments_cache.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Forwards every argument unchanged to the package's AttachmentsHelper.
     */
    public static class AttachmentsHelper extends com.zaltatro.app.AttachmentsHelper {
        public AttachmentsHelper(BaseActivity activity, boolean big_photos, int lf_width, boolean old_style_posts, int card_style_posts, int card_style_padding, int link_attachment_max_size) {
            super(activity, big_photos, lf_width, old_style_posts, card_style_posts, card_style_padding, link_attachment_max_size);
        }

    }
}
