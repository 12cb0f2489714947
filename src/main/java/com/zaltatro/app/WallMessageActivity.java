/*
 * Shows one wall post on its own screen. The post comes from the local database (by post and owner
 * id, or by news id) or from a serialized object in the launching intent, and is then usually
 * refreshed from the network through the shared `callback`; that callback caches the post, loads
 * missing author and group profiles and redraws on the UI thread. `displayData` builds a fresh
 * post row each time and fills the `NewsItemTag` that the options menu, long-click handlers and
 * reactions dialog later read, so those act only once a post has been displayed. Like, repost,
 * comment, delete, bookmark and comment-closing actions call the session, several on new threads,
 * and update the shared `wall` object before the counters and markers are redrawn. Static helpers
 * turn hashtags into clickable spans that open a news search or a wall search.
 */
package com.zaltatro.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaltatro.app.api.Attachment;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.db.DataHelper;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.utils.AdEvents;
import com.zaltatro.utils.GroupCache;
import com.zaltatro.utils.Linkify;
import com.zaltatro.utils.RepostHelper;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.UserCache;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WallMessageActivity extends BaseActivity {

    // hashtag with an optional @domain suffix
    public static final Pattern pattern = Pattern.compile("(#\\w*)(@[\\w\\.]*)?");

    /**
     * Post currently shown. It is null until a source supplies one, and each database fetch or
     * network result replaces it. Many handlers check it for null before use.
     */
    public WallMessage wall;

    /**
     * Views for the counters and markers, looked up once in `onCreate`. The `update...Marker`
     * methods write to them.
     */
    public TextView tv_likes_count;
    public TextView tv_comments_count;
    public TextView tv_retweets_count;
    public ImageView iv_liked_marker;
    public ImageView iv_retweeted_marker;
    /**
     * Post text view of the most recently built row. `enableCopyPartText` makes it selectable.
     */
    public TextView tv_wall_text;

    /**
     * Tag of the row built by `displayData`, holding the ids and text that menus and long-click
     * handlers read. It stays null until a post has been displayed, and `fillMenuItems` then adds
     * no items.
     */
    public NewsItemTag tag;

    /**
     * Caches read while drawing the group author, the repost owner, the signer and the creator.
     */
    public final GroupCache groupCache = new GroupCache();
    public final UserCache userCache = new UserCache();

    /**
     * Set from intent extras in `onCreate`. `dont_refresh` skips the network reload after a
     * database fetch. `cache_post` decides whether network results are written to the database.
     */
    public boolean dont_refresh = false;
    public boolean cache_post = true;
    /**
     * Set by `displayData` when the post type is 2. Postponed and suggested posts get a reduced
     * menu.
     */
    public boolean is_postponed = false;
    public boolean is_suggested = false;
    /**
     * True when the account owns the wall or the owner id is negative (a group wall). With no
     * owner extra the owner id is 0, so this is true only if `account_id` is also 0.
     */
    public boolean can_remove;
    /**
     * 1 for a post opened on a user wall (positive owner id), 2 for a group wall, 3 when opened by
     * news id or from a serialized post. It feeds the report dialog and the attachment helper.
     */
    public int source;

    /**
     * Id of the first entry in `copy_history`, recorded by `checkOriginalPostIdsAndShow`.
     * `show_original_post` asks for that post to be opened as soon as the ids are known.
     */
    public Long original_owner_id = null;
    public Long original_post_id = null;
    public boolean show_original_post = false;

    public AttachmentsHelper attachmentsHelper;

    /**
     * True once the user chose partial copy. The menu then drops that item.
     */
    public boolean textIsSelectable = false;
    /**
     * Marks an ad post. Link, signer and hashtag clicks then report ad events, and the complaint
     * item opens the ad report dialog.
     */
    public boolean ad = false;

    /**
     * Current account id, parsed from the session id in `onCreate`. It is compared with owner ids
     * to decide ownership.
     */
    public long account_id;
    /**
     * Opens the author's profile or group. `displayData` stores the owner id on the author region
     * under the photo view's id key for this handler.
     */
    public final View.OnClickListener author_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NewsCursorAdapter.profileClick(view, WallMessageActivity.this);
        }
    };

    /**
     * Adds nothing to the base helper. The constructor forwards all seven arguments unchanged.
     */
    public static class AttachmentsHelper extends com.zaltatro.app.AttachmentsHelper {
        public AttachmentsHelper(BaseActivity activity, boolean displayBigPhotos, int placeholderResourceId, boolean scroll, int topPaddingDp, int countWidth, int maxWidth) {
            super(activity, displayBigPhotos, placeholderResourceId, scroll, topPaddingDp, countWidth, maxWidth);
        }
    }

    /**
     * Shared receiver for every wall post request made from this screen.
     */
    public final Callback callback = new Callback(this) {
        @Override
        public void error(Throwable error) {
            // Whatever the base class does with the error, the progress bar is hidden so it does
            // not spin forever.
            super.error(error);
            WallMessageActivity.this.showProgressBar(false);
        }

        @Override
        public void ready(Object response) {
            // The session returns a list of posts. Only the first is used, because each request
            // here asks for a single "owner_post" id.
            @SuppressWarnings("unchecked")
            ArrayList<WallMessage> walls = (ArrayList<WallMessage>) response;
            // An empty result keeps the current post on screen and only stops the progress bar.
            if (walls.isEmpty()) {
                WallMessageActivity.this.showProgressBar(false);
                return;
            }
            wall = walls.get(0);

            // Runs before redrawing so that a pending "show original post" request can open the
            // original as soon as its ids are known.
            checkOriginalPostIdsAndShow();

            DataHelper.repostCompatibilityHack(wall);

            // The whole list is written for the current account when caching is allowed.
            if (cache_post)
                KApplication.db.createOrUpdateWallPosts(walls, account_id);

            // Profile loading happens on the callback's thread. The view work is then handed to
            // the UI thread, because `displayData` touches views.
            getMissingUsersAndGroups(); // load profiles and groups
            displayDataOnUiThread();

            WallMessageActivity.this.showProgressBar(false);
        }
    };

    /**
     * Opens the repost owner, preferring a user over a group. Nothing happens when the tag has
     * neither.
     */
    public final View.OnClickListener retweetClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            User user = tag.copy_owner_user;
            if (user != null) {
                Helper.ShowProfile(Long.toString(user.uid), WallMessageActivity.this);
            } else {
                Group group = tag.copy_owner_group;
                if (group != null)
                    NewsCursorAdapter.ShowGroup(group.gid, WallMessageActivity.this);
            }
        }
    };
    /**
     * Always opens the signer's profile. An ad signer click is also reported when ad data is
     * present, with post ids formed as "to_id_id", for example owner -5 and post 12 give "-5_12".
     */
    public final View.OnClickListener signerClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Helper.ShowProfile(Long.toString(wall.signer_id), WallMessageActivity.this);
            if (!TextUtils.isEmpty(wall.ad_data)) {
                String post_ids = wall.to_id + "_" + wall.id;
                AdEvents.reportSignerClick(post_ids, wall.ad_data, wall.track_code);
            }
        }
    };
    public final View.OnClickListener sourceClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Helper.openUrl(wall.copyright_link, WallMessageActivity.this);
        }
    };
    public final View.OnClickListener createdByClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Helper.ShowProfile(Long.toString(wall.created_by), WallMessageActivity.this);
        }
    };
    /**
     * Sends the opposite of the current like state. It then flips the count and flag locally with
     * `updateLikeCount`, without waiting for a response, and redraws. The order matters because
     * `!wall.user_like` is read before `updateLikeCount` toggles it.
     */
    public final View.OnClickListener likes_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View e) {
            if (wall != null) {
                String post_id = String.valueOf(wall.id);
                String wall_owner_id = String.valueOf(wall.to_id);
                NewsFragment.setLike(post_id, wall_owner_id, !wall.user_like, WallMessageActivity.this, null, account_id, ad);
                updateLikeCount();
                updateLikedMarker();
            }
            Helper.reportItemClick(WallMessageActivity.this.getClass().getSimpleName(), "like");
        }
    };
    /**
     * Opens the comment list. The first argument is passed as 1, and `comment_can_post` tells the
     * comment screen whether posting is allowed.
     */
    public final View.OnClickListener comments_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View e) {
            if (wall != null)
                Helper.ShowComments(1, wall.id, wall.to_id, WallMessageActivity.this, wall.comment_can_post);

            Helper.reportItemClick(WallMessageActivity.this.getClass().getSimpleName(), "comments");
        }
    };
    /**
     * Opens the share dialog, with results going to `repostCallback`.
     */
    public final View.OnClickListener retweets_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View e) {
            if (wall == null)
                return;
            String post_id = String.valueOf(wall.id);
            String wall_owner_id = String.valueOf(wall.to_id);
            boolean my = false;

            boolean doNotShowWallOwner = false;

            // my post
            if (tag != null && tag.wall_owner_id != null) {
                // The post counts as "mine" when its author posted on their own wall (wall owner
                // id equals author id). The wall owner is then hidden from the share targets
                // unless that wall is the current account. For example, group -5 posting on its
                // own wall, seen by account 100: `my` is true and `doNotShowWallOwner` is true
                // because 100 is not -5.
                boolean isMyPost = tag.wall_owner_id.equals(String.valueOf(tag.post_owner_id));
                if (isMyPost) {
                    my = true;
                    doNotShowWallOwner = !(WallMessageActivity.this.account_id == wall.to_id);
                }
            }

            Helper.showShareDialog(
                    WallMessageActivity.this,
                    post_id, wall_owner_id,
                    doNotShowWallOwner,
                    my,
                    repostCallback,
                    null,
                    ad);

            Helper.reportItemClick(WallMessageActivity.this.getClass().getSimpleName(), "repost");
        }
    };

    /**
     * After a repost succeeds, the post is marked both reposted and liked, and the counts are
     * taken from the response. The redraw goes to the UI thread because this may run elsewhere.
     */
    public final RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {
        @Override
        public void success(final WallMessage response) {
            if (wall == null)
                return;
            wall.like_count = response.like_count;
            wall.user_like = true;
            wall.user_reposted = true;
            wall.reposts_count = response.reposts_count;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateLikedMarker();
                    updateRetweetsMarker();
                }
            });
        }
    };
    /**
     * Used for reposts to a group chosen in `onActivityResult`. Only the counts are copied, so the
     * user's own like and repost flags stay as they were.
     */
    public final RepostHelper.RepostCallback groupRepostCallback = new RepostHelper.RepostCallback() {
        @Override
        public void success(final WallMessage response) {
            if (wall == null)
                return;
            wall.reposts_count = response.reposts_count;
            wall.like_count = response.like_count;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRetweetsMarker();
                    updateLikedMarker();
                }
            });
        }
    };
    /**
     * Returning true consumes the long press, so the regular click handler does not also fire.
     */
    public final View.OnLongClickListener likes_OnLongClickListerer = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (tag != null)
                NewsFragment.showLikes(tag.post_id, tag.wall_owner_id, WallMessageActivity.this);

            Helper.reportItemClick(WallMessageActivity.this.getClass().getSimpleName(), "who_like_long");
            return true;
        }
    };
    /**
     * The create-comment screen opens only when the post allows comments and has been displayed.
     * The click is reported either way.
     */
    public final View.OnLongClickListener comments_OnLongClickListerer = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (wall != null && wall.comment_can_post && tag != null)
                Helper.ShowCreateComment(tag.post_id, tag.wall_owner_id, WallMessageActivity.this);

            Helper.reportItemClick(WallMessageActivity.this.getClass().getSimpleName(), "addcomment");
            return true;
        }
    };
    /**
     * Same list screen as the likes long press, with the extra `true` flag used for the repost
     * list.
     */
    public final View.OnLongClickListener retweets_OnLongClickListerer = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View e) {
            if (tag != null)
                NewsFragment.showLikes(tag.post_id, tag.wall_owner_id, true, WallMessageActivity.this);

            Helper.reportItemClick(WallMessageActivity.this.getClass().getSimpleName(), "who_repost");
            return true;
        }
    };

    /**
     * All setup sits in one catch-all block. A failure is reported and the activity stays open
     * with whatever was set up so far.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        try {
            setContentView(R.layout.wall_message);
            setHeaderTitle(R.string.wall_post);

            setupMenuButton();

            ImageButton likes = (ImageButton) findViewById(R.id.btn_likes);
            ImageButton comments = (ImageButton) findViewById(R.id.btn_comments);
            ImageButton retweets = (ImageButton) findViewById(R.id.btn_retweets);

            likes.setOnClickListener(likes_OnClickListerer);
            likes.setOnLongClickListener(likes_OnLongClickListerer);
            comments.setOnClickListener(comments_OnClickListerer);
            comments.setOnLongClickListener(comments_OnLongClickListerer);
            retweets.setOnClickListener(retweets_OnClickListerer);
            retweets.setOnLongClickListener(retweets_OnLongClickListerer);

            tv_likes_count = (TextView) findViewById(R.id.tv_likes_count);
            tv_comments_count = (TextView) findViewById(R.id.tv_comments_count);
            tv_retweets_count = (TextView) findViewById(R.id.tv_retweets_count);
            iv_liked_marker = (ImageView) findViewById(R.id.iv_liked_marker);
            iv_retweeted_marker = (ImageView) findViewById(R.id.iv_retweeted_marker);

            // Throws `NumberFormatException` if the session id is not numeric, which lands in the
            // catch below.
            account_id = Long.parseLong(KApplication.session.getMid());

            dont_refresh = getIntent().getBooleanExtra("dont_refresh", false);
            is_suggested = getIntent().getBooleanExtra("is_suggested", false);
            cache_post = getIntent().getBooleanExtra("cache_post", true);
            ad = getIntent().getBooleanExtra("ad", false);

            // A post is shown by id only when both extras are non-zero. The owner sign picks
            // `source` 1 or 2.
            long post_id = getIntent().getLongExtra("post_id", 0);
            long owner_id = getIntent().getLongExtra("owner_id", 0);
            if (post_id != 0 && owner_id != 0) {
                source = owner_id > 0 ? 1 : 2;
                displayPostById(post_id, owner_id);
            }

            can_remove = account_id == owner_id || owner_id < 0;

            // The three sources are checked in turn and each one present overwrites `wall` and
            // `source`. If an intent carried several, the serialized post would be displayed last.
            long news_id = getIntent().getLongExtra("news_id", 0);
            if (news_id != 0) {
                source = 3;
                displayPostByNewsId(news_id);
            }

            WallMessage postObj = (WallMessage) getIntent().getSerializableExtra("post");
            if (postObj != null) {
                source = 3;
                displaySerializedPost(postObj);
            }

            // Applied after loading because `displayData` may have set the postponed title. For a
            // suggested post this title wins.
            if (is_suggested) {
                setHeaderTitle(R.string.label_suggested_post);
                findViewById(R.id.iv_bottom_buttons_divider).setVisibility(View.GONE);
                findViewById(R.id.ll_footer_placeholder_transparent).setVisibility(View.GONE);
            }
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Releases the attachment helper and clears the field, so a late `displayData` call would
     * build a new helper rather than reuse a destroyed one.
     */
    @Override
    public void onDestroy() {
        if (attachmentsHelper != null)
            attachmentsHelper.destroy();
        attachmentsHelper = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return fillMenuItems(menu);
    }

    /**
     * Builds the overflow menu from the current tag, so it returns false and adds nothing before a
     * post is shown. The first argument of each item is its id, handled in
     * `onOptionsItemSelected`; the third sets its order.
     */
    @Override
    public boolean fillMenuItems(Menu menu) {
        if (tag == null)
            return false;

        // Original post, add comment and the likes and shares lists are offered only for ordinary
        // posts, not postponed or suggested ones.
        if (!is_postponed && !is_suggested) {

            // The "show original post" item appears only when the post is a repost (non-null,
            // non-zero copy owner).
            if (tag.copy_owner_id != null && tag.copy_owner_id != 0)
                menu.add(0, 35, 909, R.string.label_show_original_post);

            if (wall.comment_can_post)
                menu.add(0, 2, 1001, R.string.label_menu_add_comment);

            menu.add(0, 8, 1003, R.string.who_likes);
            menu.add(0, 19, 1005, R.string.who_share_this);

        }

        if (!textIsSelectable)
            menu.add(0, 5, 1006, R.string.label_copy_part_text);

        menu.add(0, 6, 1007, R.string.copy_text);
        menu.add(0, 7, 1009, R.string.label_copy_video_link);

        // Editing also needs the post to have been opened by id, because the intent must carry the
        // "post_id" extra.
        if (getIntent().hasExtra("post_id") && WallFragment.canEdit(String.valueOf(tag.post_owner_id)) && !is_suggested) {
            menu.add(0, 11, 1010, R.string.label_edit);
        }

        if (WallFragment.canEdit(String.valueOf(tag.post_owner_id)) && !is_suggested) {
            menu.add(0, 40, 1020, R.string.close_comments);
        }

        if (can_remove && !is_suggested)
            menu.add(0, 22, 1011, R.string.delete);

        // The complaint item is hidden for posts the account itself wrote.
        if (account_id != tag.post_owner_id && !is_suggested) {
            menu.add(0, 23, 1013, R.string.label_complain_report);
        }

        if (!is_suggested) {
            menu.add(0, 42, 1014, R.string.label_add_to_bookmarks);
        }

        menu.add(0, 43, 1100, R.string.title_wall_info);

        // Offered only when at least one attachment is a photo.
        if (!getPhotos(wall).isEmpty()) {
            menu.add(0, 44, 1200, getText(R.string.label_download) + " " + getString(R.string.str_photo1).toLowerCase());
        }

        menu.add(0, 45, 1300, R.string.reactions);

        return true;
    }

    /**
     * Every action needs a displayed post, because the ids and text come from the tag. Exceptions
     * are reported and the item then falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (tag != null) {
                String post_id = tag.post_id;
                String wall_owner_id = tag.wall_owner_id;
                int id = item.getItemId();
                if (id == 2) {
                    Helper.ShowCreateComment(post_id, wall_owner_id, this);
                    return true;
                } else if (id == 11) {
                    // For a repost the editable text is the repost's own `copy_text`.
                    // `publish_date` is set only for postponed posts, and a positive `signer_id`
                    // is passed as the "signed" flag.
                    String message = tag.text;
                    if (tag.copy_owner_id != null && tag.copy_owner_id != 0)
                        message = tag.copy_text;
                    WallFragment.editPost(post_id, wall_owner_id, message, tag.publish_date, false, false, tag.signer_id > 0, tag.copyright_link, this, null);
                    return true;
                } else if (id == 19) {
                    NewsFragment.showLikes(post_id, wall_owner_id, true, this);
                    return true;
                } else if (id == 35) {
                    // The flag must be set before the call, because `showOriginalPost`, or the
                    // callback it triggers, opens the original only while the flag is true.
                    show_original_post = true;
                    showOriginalPost(post_id, wall_owner_id);
                    return true;
                } else if (id == 40) {
                    // Fetches the current comment setting first and then shows the close-comments
                    // dialog.
                    getCommentCanPost();
                    return true;
                } else if (id == 5) {
                    enableCopyPartText();
                    return true;
                } else if (id == 6) {
                    Helper.copyText(tag.text, this);
                    return true;
                } else if (id == 7) {
                    Helper.copyPostLink(wall_owner_id, post_id, this);
                    return true;
                } else if (id == 8) {
                    NewsFragment.showLikes(post_id, wall_owner_id, this);
                    return true;
                } else if (id == 44) {
                    // Items 44 and 45 have no return here, so after the action control continues
                    // to `super.onOptionsItemSelected`.
                    downloadPhotos(wall);
                } else if (id == 45) {
                    showReactionsDialog();
                } else if (id == 22) {
                    removePost(post_id, wall_owner_id);
                    return true;
                } else if (id == 23) {
                    if (!ad) {
                        ReportHelper reportHelper = new ReportHelper(this, tag.text, tag.copy_text);
                        // The final flag tells the report dialog whether the post was opened from
                        // news or a serialized post (`source` 3).
                        reportHelper.showReportPostDialog(Long.parseLong(tag.post_id), Long.parseLong(wall_owner_id), source == 3);
                    } else {
                        ReportHelper reportHelper = new ReportHelper(this, tag.text, tag.copy_text);
                        reportHelper.showReportAdDialog(wall.ad_data);
                    }
                    return true;
                } else if (id == 42) {
                    addToFaves(post_id, wall_owner_id);
                    return true;
                } else if (id == 43) {
                    // A positive `to_id` is a user wall. A negative one is a group, opened with
                    // the negated id, for example -5 opens group 5.
                    if (wall.to_id > 0) {
                        Helper.ShowProfile(wall.to_id, this);
                    } else {
                        Helper.showGroup(-wall.to_id, this);
                    }
                    return true;
                }
            }
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both ids are parsed on the calling thread, so a non-numeric id throws before any thread
     * starts. The request runs on a new thread, and a toast appears only when the response is
     * true.
     */
    public final void addToFaves(final String post_id, final String wall_owner_id) {
        final Long _post_id = Long.parseLong(post_id);
        final long _owner_id = Long.parseLong(wall_owner_id);

        new Thread(() -> {
            Callback faveCallback = new Callback(WallMessageActivity.this) {
                @Override
                public void ready(Object response) {
                    boolean added = (Boolean) response;
                    if (added)
                        WallMessageActivity.this.displayToast(R.string.done);
                }
            };
            KApplication.session.faveAddPost(_post_id, _owner_id, faveCallback, WallMessageActivity.this);
        }).start();
    }

    /**
     * Request 11 carries a chosen `group_id` and starts a repost of this post into that group;
     * missing extras give 0. Request 0 with a result of OK reloads the post in the background, and
     * the shared callback redraws it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && resultCode == RESULT_OK) {
            long group_id = data.getLongExtra("group_id", 0);
            RepostHelper repostHelper = new RepostHelper(this, groupRepostCallback);
            repostHelper.createRepostDialog(wall.id, wall.to_id, group_id, ad);
        }
        if (requestCode == 0 && resultCode == RESULT_OK) {
            showProgressBar(true);
            new Thread() {
                @Override
                public void run() {
                    refresh(wall.id, wall.to_id);
                }
            }.start();
        }
    }

    /**
     * Updates `wall.comment_can_post` only when the server call reports success through `ready`.
     * The progress bar is hidden from the worker thread as soon as the session call returns.
     */
    public final void closeOpenComments(final boolean open_comments) {
        Callback commentsCallback = new Callback(this) {
            @Override
            public void ready(Object response) {
                wall.comment_can_post = open_comments;
            }
        };

        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                if (open_comments)
                    KApplication.session.wallOpenComments(wall.to_id, wall.id, commentsCallback, WallMessageActivity.this);
                else
                    KApplication.session.wallCloseComments(wall.to_id, wall.id, commentsCallback, WallMessageActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Re-reads the post from the server instead of trusting the local flag. The dialog's checkbox
     * means "comments closed", so it starts checked when posting is not allowed.
     */
    public final void getCommentCanPost() {
        if (wall == null) return;
        Callback commentCallback = new Callback(this) {
            @Override
            public void ready(Object response) {
                ArrayList<WallMessage> walls = (ArrayList<WallMessage>) response;
                final boolean comment_can_post = walls.get(0).comment_can_post;

                wall.comment_can_post = comment_can_post;
                WallMessageActivity.this.runOnUiThread(() -> showCloseCommentsDialog(!comment_can_post));
            }
        };
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.getWallMessage(
                        new ArrayList<>(Arrays.asList(wall.to_id + "_" + wall.id)),
                        commentCallback,
                        WallMessageActivity.this
                );
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Requests a single post as "owner_post", for example owner -5 and post 12 give "-5_12". The
     * answer goes to the shared `callback`, which replaces `wall` and redraws.
     */
    public final void refresh(long post_id, long owner_id) {
        ArrayList<String> posts = new ArrayList<>();
        posts.add(owner_id + "_" + post_id);
        KApplication.session.getWallMessage(posts, callback, this);
    }

    /**
     * Ids follow the sign rule: positive ids are users and negative ids are groups, stored
     * negated. Zero ids go to neither list. For example, `from_id` -5 with signer 42 asks for user
     * 42 and group 5.
     */
    public final void getMissingUsersAndGroups() {
        ArrayList<Long> userIds = new ArrayList<>();
        if (wall.from_id > 0) userIds.add(wall.from_id);
        if (wall.copy_owner_id > 0) userIds.add(wall.copy_owner_id);
        if (wall.signer_id > 0) userIds.add(wall.signer_id);
        KApplication.getMissingUsers(userIds);

        ArrayList<Long> groupIds = new ArrayList<>();
        if (wall.from_id < 0) groupIds.add(-wall.from_id);
        if (wall.copy_owner_id < 0) groupIds.add(-wall.copy_owner_id);
        if (wall.signer_id < 0) groupIds.add(-wall.signer_id);
        KApplication.getMissingGroups(groupIds);
    }

    /**
     * Shows the cached copy at once; if none exists, `wall` is null and nothing is drawn. Unless
     * `dont_refresh` is set, it then reloads from the network on a new thread.
     */
    public final void displayPostById(long post_id, final long owner_id) {
        wall = KApplication.db.fetchWallPostFull(post_id, owner_id, account_id);
        displayData();

        if (dont_refresh)
            return;

        showProgressBar(true);

        new Thread() {
            @Override
            public void run() {
                refresh(post_id, owner_id);
            }
        }.start();
    }

    /**
     * Database only. A news post is never refreshed here, so `dont_refresh` does not apply.
     */
    public final void displayPostByNewsId(long news_id) {
        wall = KApplication.db.fetchWallPostFromNews(news_id, account_id);
        displayData();
    }

    /**
     * Draws the serialized post immediately. A background thread then loads missing profiles,
     * redraws so names and photos appear, and finally reloads the post from the network.
     */
    public final void displaySerializedPost(WallMessage post) {
        wall = post;
        displayData();
        showProgressBar(true);

        new Thread() {
            @Override
            public void run() {
                getMissingUsersAndGroups();
                displayDataOnUiThread();
                // refresh post data
                refresh(wall.id, wall.to_id);
            }
        }.start();
    }

    private void displayDataOnUiThread() {
        runOnUiThread(this::displayData);
    }

    /**
     * On non-scoped storage without write permission, it only requests the permission (request
     * code 3) and returns without downloading.
     */
    public final void downloadPhotos(WallMessage post) {
        if (!PhotoSaver.isScopedStorage()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                return;
            }
        }
        ArrayList<Photo> photos = getPhotos(post);
        PhotosActivity.confirmDownloadAll(this, photos);
    }

    /**
     * Collects the photos of photo attachments in attachment order. A post without attachments
     * gives an empty list.
     */
    public ArrayList<Photo> getPhotos(WallMessage post) {
        ArrayList<Photo> photos = new ArrayList<>();
        if (post.attachments != null) {
            for (Attachment a : post.attachments) {
                if (a.photo != null) {
                    photos.add(a.photo);
                }
            }
        }
        return photos;
    }

    /**
     * Rebuilds the whole post view from `wall` on every call: a fresh row is inflated and replaces
     * anything in the container, and `tag` is taken from the new row. Errors are reported and
     * leave whatever the container holds at that point.
     */
    private void displayData() {
        WallMessage wall_message = this.wall;
        try {
            if (wall_message != null) {
                boolean bigPhotos = NewsCursorAdapter.shouldDisplayBigPhotos();
                View convertView = NewsCursorAdapter.createView(this, null, bigPhotos, R.layout.wall_post_item);

                View ll_author_date_region = convertView.findViewById(R.id.ll_author_date_region);

                ViewGroup container = findViewById(R.id.lv_wall_message_list);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                container.removeAllViews();
                container.addView(convertView, params);

                tag = (NewsItemTag) convertView.getTag();

                if (tag != null && tag.view_holder != null) {
                    ViewHolder view_holder = tag.view_holder;

                    // Hides the row's optional fields first, so the steps below only need to
                    // reveal what this post has.
                    NewsCursorAdapter.hideFields(view_holder);

                    String post_id = Long.toString(wall.id);
                    String wall_owner_id = Long.toString(wall.to_id);
                    String post_text = wall.text;
                    long owner_id = wall.from_id;

                    tag.post_id = post_id;
                    tag.wall_owner_id = wall_owner_id;
                    tag.i_like = wall.user_like;
                    tag.text = post_text;
                    tag.post_owner_id = owner_id;

                    tag.copy_owner_id = wall.copy_owner_id;
                    tag.copy_text = wall.copy_text;
                    // Only postponed posts (type 2) carry a publish date, which the edit action
                    // passes on.
                    if (wall.post_type == 2)
                        tag.publish_date = wall.date;
                    tag.signer_id = wall.signer_id;
                    tag.copyright_link = wall.copyright_link;


                    String user_name = "";
                    String user_photo = "";
                    // User authors come from the database, group authors from the group cache. An
                    // unknown author is shown with an empty name and photo.
                    if (owner_id > 0) {
                        User author = KApplication.db.fetchUser(owner_id);
                        if (author != null) {
                            user_name = author.first_name + " " + author.last_name;
                            user_photo = author.photo_medium_rec;
                        }
                    } else {
                        Group group = groupCache.get(owner_id);
                        if (group != null) {
                            user_name = group.name;
                            user_photo = group.photo_medium;
                        }
                    }
                    NewsCursorAdapter.displayProfile(view_holder, user_name, owner_id, author_OnClickListener, user_photo);
                    if (ll_author_date_region != null) {
                        ll_author_date_region.setTag(R.id.img_posts_news_user_photo, owner_id);
                        ll_author_date_region.setOnClickListener(author_OnClickListener);
                    }

                    // For ads, the full tag is also stored in the plain tag slot of the photo and
                    // author views. This is separate from the keyed owner id set above, so click
                    // code can reach the ad data.
                    if (ad) {
                        tag.statistics = wall.statistics;
                        tag.ad_data = wall.ad_data;
                        tag.track_code = wall.track_code;
                        view_holder.img_posts_news_user_photo.setTag(tag);
                        ll_author_date_region.setTag(tag);
                    }

                    String post_ids = wall.to_id + "_" + wall.id;

                    tv_wall_text = (TextView) convertView.findViewById(R.id.tv_posts_news_text);
                    // Spans are added in order: web links, then the adapter's links, then
                    // hashtags. Smiley conversion follows, and `LinkMovementMethod` is what lets
                    // the clickable spans receive taps.
                    if (post_text != null && !post_text.isEmpty()) {
                        tv_wall_text.setVisibility(View.VISIBLE);
                        SpannableStringBuilder str = new SpannableStringBuilder(post_text);
                        Linkify.addWebLinks(str, ad, wall.statistics, post_ids, wall.ad_data, wall.track_code);
                        NewsCursorAdapter.spannableLink(str, this, true, wall.statistics, post_ids, wall.ad_data, wall.track_code);
                        createHashtagLinks(str, this, true, ad, wall.statistics, post_ids, wall.ad_data, wall.track_code);
                        SpannableStringBuilder temp = SmileHelper.getSmiledText(this, str);
                        tv_wall_text.setText(temp);
                        tv_wall_text.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        tv_wall_text.setVisibility(View.GONE);
                    }

                    Long copy_owner_id = wall.copy_owner_id;
                    String copy_text = wall.copy_text;
                    NewsCursorAdapter.displayRetweet(view_holder, copy_owner_id, groupCache, userCache, tag, copy_text, true, this);

                    String ago = Helper.getAgo(this, wall.date);
                    view_holder.tv_posts_news_ago.setText(ago);

                    // Created once and reused on later redraws. `source` is passed as its last
                    // argument.
                    if (attachmentsHelper == null) {
                        attachmentsHelper = new AttachmentsHelper(this, bigPhotos, 0, false, 0, 0, source);
                    }

                    ViewGroup audio_container = convertView.findViewById(R.id.audio_attachments);
                    ViewGroup gift_container = convertView.findViewById(R.id.gift_attachments);

                    ArrayList<Attachment> postAttachment = wall.attachments;
                    // Attachments are drawn only when the post has a list.
                    if (postAttachment != null) {
                        attachmentsHelper.displayAttachments(null, tag, view_holder, post_id, wall_owner_id, postAttachment, this,
                                view_holder.photo_container, view_holder.links_container, audio_container, gift_container, null);
                    }

                    view_holder.original_name_layout.setOnClickListener(retweetClick);

                    TextView tv_signer = (TextView) convertView.findViewById(R.id.signer);
                    NewsCursorAdapter.displaySigner(wall.signer_id, tv_signer, userCache, post_ids, wall.ad_data, wall.track_code);
                    tv_signer.setOnClickListener(signerClick);

                    TextView tv_source = (TextView) convertView.findViewById(R.id.source);
                    NewsCursorAdapter.displaySource(wall.copyright_name, tv_source, this);
                    tv_source.setOnClickListener(sourceClick);

                    TextView tv_created_by = (TextView) convertView.findViewById(R.id.created_by);
                    displayCreatedBy(wall.created_by, tv_created_by);
                    tv_created_by.setOnClickListener(createdByClick);

                    updateLikedMarker();
                    // The comment counter is set and shown only for a positive count.
                    if (wall.comment_count > 0) {
                        tv_comments_count.setText(String.valueOf(wall.comment_count));
                        tv_comments_count.setVisibility(View.VISIBLE);
                    }
                    updateRetweetsMarker();

                    // Type 2 marks the post as postponed. `is_postponed` then trims the options
                    // menu, and the footer divider and placeholder are hidden.
                    if (wall.post_type == 2) { // postponed post
                        is_postponed = true;
                        setHeaderTitle(R.string.label_postponed_post);
                        findViewById(R.id.iv_bottom_buttons_divider).setVisibility(View.GONE);
                        findViewById(R.id.ll_footer_placeholder_transparent).setVisibility(View.GONE);

                    }

                    View views_container = findViewById(R.id.views_container);
                    // `views` is nullable. With no view count the whole views block is hidden
                    // rather than showing 0.
                    if (wall.views != null) {
                        views_container.setVisibility(View.VISIBLE);
                        TextView views_text = findViewById(R.id.views_text);
                        views_text.setText(Integer.toString(wall.views));
                    } else {
                        views_container.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Only works once a post text view exists. After this call the menu no longer offers partial
     * copy.
     */
    public final void enableCopyPartText() {
        if (tv_wall_text != null) {
            tv_wall_text.setTextIsSelectable(true);
            textIsSelectable = true;
            displayToast(R.string.toast_select_text);
        }
    }

    /**
     * Local toggle only. A liked post loses one like and becomes unliked, for example 5 liked
     * gives 4 unliked, and 4 unliked gives 5 liked.
     */
    public final void updateLikeCount() {
        if (wall == null) return;
        boolean liked = wall.user_like;
        if (liked) {
            wall.like_count--;
        } else {
            wall.like_count++;
        }
        wall.user_like = !liked;
    }

    /**
     * The count is shown only when positive. The marker takes the theme's like color when the user
     * has liked the post, and a fixed color constant otherwise.
     */
    public final void updateLikedMarker() {
        if (wall != null && iv_liked_marker != null) {
            int likes = wall.like_count;
            if (likes > 0) {
                tv_likes_count.setText(String.valueOf(likes));
                tv_likes_count.setVisibility(View.VISIBLE);
            } else {
                tv_likes_count.setVisibility(View.GONE);
            }
            iv_liked_marker.setColorFilter(wall.user_like ?
                    ColorTheme.getColorTheme().getLikeColor()
                    : 0xffbbbbbb);
        }
    }

    /**
     * Same rules as the like marker, applied to the repost count and the user's repost flag.
     */
    public final void updateRetweetsMarker() {
        if (wall != null && iv_retweeted_marker != null) {
            int retweets = wall.reposts_count;
            if (retweets > 0) {
                tv_retweets_count.setText(String.valueOf(retweets));
                tv_retweets_count.setVisibility(View.VISIBLE);
            } else {
                tv_retweets_count.setVisibility(View.GONE);
            }
            iv_retweeted_marker.setColorFilter(wall.user_reposted ?
                    ColorTheme.getColorTheme().getLikeColor()
                    : 0xffbbbbbb);
        }
    }

    /**
     * If the original's ids are already known and requested, it opens that post and clears the
     * request. Otherwise it fetches the given post through the shared callback, whose
     * `checkOriginalPostIdsAndShow` opens the original once `copy_history` provides its ids.
     */
    public final void showOriginalPost(final String retweet_post_id, final String retweet_owner_id) {
        if (original_post_id != null && original_owner_id != null && show_original_post) {
            show_original_post = false;
            Helper.showWallPost(original_post_id, original_owner_id, false, false, this);
        } else if (retweet_post_id != null && retweet_owner_id != null) {
            showProgressBar(true);
            new Thread() {
                @Override
                public void run() {
                    ArrayList<String> posts = new ArrayList<>();
                    posts.add(retweet_owner_id + "_" + retweet_post_id);
                    KApplication.session.getWallMessage(posts, callback, WallMessageActivity.this);
                }
            }.start();
        }
    }

    /**
     * Only the first `copy_history` entry is considered, and only when its `post_type` is 0.
     * Otherwise the stored ids and the pending request stay as they were.
     */
    public final void checkOriginalPostIdsAndShow() {
        if (wall == null)
            return;
        ArrayList<WallMessage> copy_history = wall.copy_history;
        if (copy_history == null || copy_history.isEmpty())
            return;
        WallMessage original = copy_history.get(0);
        if (original != null && original.post_type == 0) {
            original_post_id = original.id;
            original_owner_id = original.to_id;
            if (show_original_post)
                showOriginalPost(null, null);
        }
    }

    /**
     * Asks for confirmation first. After Yes, the removal runs on a new thread; only a true
     * response deletes the local copy and closes the screen, and a false one leaves everything
     * unchanged.
     */
    private void removePost(String post_id_str, String wall_owner_id_str) {
        final Long post_id = Long.parseLong(post_id_str);
        final Long wall_owner_id = Long.parseLong(wall_owner_id_str);
        DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Thread() {
                    @Override
                    public void run() {
                        Callback callback2 = new Callback(WallMessageActivity.this) {
                            @Override
                            public void ready(Object response) {
                                boolean ok = (Boolean) response;
                                if (!ok)
                                    return;
                                KApplication.db.deleteWallPost(post_id, wall_owner_id);
                                WallMessageActivity.this.finish();
                            }
                        };
                        KApplication.session.removeWallPost(post_id, wall_owner_id, callback2, WallMessageActivity.this);
                    }
                }.start();
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, onYes)
                .setNegativeButton(R.string.no, null)
                .create();
        dialog.show();
    }

    /**
     * Does nothing if the activity is finishing, since the dialog is posted from a background
     * callback. `checked` is the initial "comments closed" state.
     */
    public final void showCloseCommentsDialog(boolean checked) {
        if (isFinishing())
            return;

        CharSequence[] items = {getText(R.string.close_comments)};
        boolean[] checkedItems = {checked};
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView listView = ((AlertDialog) dialog).getListView();
                // Acts only when the user changed the checkbox. For example, comments open gives
                // `checked` false; ticking the box makes `check` true, so
                // `closeOpenComments(false)` closes them.
                boolean check = listView.isItemChecked(0);
                if (check != checked)
                    closeOpenComments(!check);
            }
        };

        Dialog pickerDialog = new AlertDialog.Builder(this)
                .setMultiChoiceItems(items, checkedItems, null)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.label_cancel, null)
                .create();
        pickerDialog.setCanceledOnTouchOutside(true);
        pickerDialog.show();
    }

    /**
     * Non-positive ids leave the view untouched. Otherwise the label reads "<created_by>: "
     * followed by the cached user's full name, or the numeric id when the user is not cached.
     */
    public final void displayCreatedBy(long user_id, TextView created_by) {
        if (user_id <= 0)
            return;
        User user = userCache.get(user_id);
        created_by.setVisibility(View.VISIBLE);
        String created_by_text = getString(R.string.created_by) + ": " + (user != null ? (user.first_name + " " + user.last_name) : user_id);
        created_by.setText(created_by_text);
    }

    /**
     * Reads one Java-serialized `WallMessage` from the stream. It returns null on I/O errors or
     * unknown classes and prints the stack trace.
     */
    public static WallMessage deserialize(DataInputStream serializedPostStream) {
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(serializedPostStream);
            WallMessage postObj = (WallMessage) objectInputStream.readObject();
            return postObj;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void createHashtagLinks(SpannableStringBuilder str, Activity activity, boolean clickable, boolean ad,
            List statistics, String post_ids, String ad_data, String track_code) {
        try {
            ArrayList<GroupLink> links = new ArrayList<>();
            Matcher matcher = pattern.matcher(str.toString());
            while (matcher.find()) {
                GroupLink link = new GroupLink();
                link.index = matcher.start();
                link.len = matcher.group(0).length();
                link.link = matcher.group(1);
                link.domain = matcher.group(2);
                links.add(link);
            }
            for (GroupLink link : links) {
                ClickableSpan span = createLinkSpan(activity, link, clickable, ad, statistics, post_ids, ad_data, track_code);
                str.setSpan(span, link.index, link.index + link.len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex, str.toString());
        }
    }

    public static ClickableSpan createLinkSpan(final Activity activity, final GroupLink gl, boolean clickable, final boolean ad,
            final List statistics, final String post_ids, final String ad_data, final String track_code) {
        if (!clickable)
            return new URLSpan("");
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    startNewsSearch(activity, gl);
                    if (ad) {
                        String hashtag = !TextUtils.isEmpty(gl.domain) ? gl.link + gl.domain : gl.link;
                        AdEvents.reportPostLinkClick(statistics, post_ids, ad_data, track_code, hashtag);
                    }
                }
            }
        };
    }

    /**
     * With a suffix, the wall search gets the suffix without its leading '@', for example
     * "club.one". Without one, a news search is opened. Both receive the hashtag with its '#'.
     */
    public static void startNewsSearch(Activity activity, GroupLink link) {
        Intent intent;
        if (!TextUtils.isEmpty(link.domain)) {
            // search within the wall of the given domain, without the leading '@'
            intent = new Intent(activity, SearchWallActivity.class);
            intent.putExtra("com.zaltatro.app.domain", link.domain.substring(1));
        } else {
            intent = new Intent(activity, SearchActivity.class);
            intent.putExtra("com.zaltatro.app.search_news", true);
        }
        intent.putExtra("com.zaltatro.app.hashtag", link.link);
        activity.startActivity(intent);
    }

    /**
     * The column-less cursor serves only as a hook. When `requery` is called on it, the like count
     * rises by one, the post is marked liked and the marker is redrawn.
     */
    public final void showReactionsDialog() {
        MatrixCursor cursor = new MatrixCursor(new String[0]) {
            @Override
            public boolean requery() {
                wall.like_count++;
                wall.user_like = true;
                updateLikedMarker();
                return true;
            }
        };
        NewsCursorAdapter.showReactionsDialog(tag.post_id, tag.wall_owner_id, ad, this, cursor, account_id);
    }
}
