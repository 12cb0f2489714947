/*
 * Shows one community's profile screen. It first draws what the local database has cached for the
 * group id from the launching intent, then fetches fresh data on a background thread, stores it
 * and redraws through displayDataOnUiThread. Session callbacks run off the UI thread and set
 * shared fields (contacts, links, is_favorite, is_messages_blocked, article_count and others).
 * displayData and fillMenuItems read those fields on the next draw or menu preparation. The cover
 * flag decides whether a picked photo goes to the cover or the avatar upload, so it must be set
 * before PhotoChooser is called.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.Contact;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.history.History;
import com.zaltatro.app.photoupload.AvatarUploader;
import com.zaltatro.app.photoupload.CoverUploader;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.Linkify;
import com.zaltatro.utils.ShortcutHelper;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.WallSubscriptions;

import java.net.URLEncoder;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class GroupActivity extends BaseActivity {
    /**
     * Community id from the launching intent, or 0 when the extra is absent. It is positive here
     * and negated wherever an owner id is passed (wall, stories, audio, docs, uploads,
     * subscriptions), so group 42 becomes owner -42.
     */
    public Long group_id = null;
    /**
     * Group as last read from the local database by displayData. It stays null until a cached row
     * exists, which is why most handlers that read it after onCreate check for null.
     */
    public Group g;
    public ImageView photo;
    public ImageView coverView;
    /**
     * contacts and links are filled only by the network callback, never from the cached row. Until
     * the first refresh completes, their counts show 0 and their click handlers do nothing for
     * non-admins.
     */
    public ArrayList contacts;
    public ArrayList links;
    /**
     * Non-null when the group status carries an audio track. It changes both the status label
     * prefix and what a tap on the status does.
     */
    public Audio status_audio;
    public String screen_name;
    public View docs;
    public View docs_separator;
    /**
     * Account id parsed from the session in onCreate. It is paired with group_id in every role and
     * membership lookup against the database.
     */
    public Long user_id = null;
    /**
     * Null until the network callback reports it. While it is null, fillMenuItems adds no bookmark
     * item; a value of 1 selects the remove item, anything else selects the add item.
     */
    public Integer is_favorite;
    /**
     * Set to true by getIsSuggest for public pages where the account is neither admin nor editor,
     * then handed to the wall screen.
     */
    public boolean is_suggest;
    public TextView tv_members_count, tv_wall_count, tv_contacts_count, tv_videos_count,
            tv_topics_count, tv_photos_count, tv_albums_count, tv_audios_count,
            tv_docs_count, tv_links_count, label_status, tv_podcasts_count;
    /**
     * Null until a refresh reports it. A value of 1 means messages from the group are blocked,
     * which puts the allow item in the menu instead of the deny item.
     */
    public Integer is_messages_blocked = null;
    public Integer market_services;
    /**
     * Membership as recorded in the local user-group table, re-read on every displayData. The join
     * and leave callbacks change that table and then redraw.
     */
    public boolean is_join_group = false;
    /**
     * True for is_closed 1 or 2. It turns the join button into a join request and makes
     * join_callback skip recording membership.
     */
    public boolean is_closed = false;
    /**
     * Filled only from the network callback, so the articles row can appear only after a refresh.
     */
    public int article_count = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session nothing can be loaded or looked up, so the screen closes before any
        // layout is inflated.
        if (KApplication.session == null) {
            finish();
            return;
        }

        // The preference read by isOldUI picks one of two layouts. Several later visibility
        // changes touch separators only when the old layout is in use.
        setContentView(isOldUI() ? R.layout.group_old : R.layout.group);
        setHeaderTitle(R.string.group);
        setupMenuButton();
        setupRefreshButton();

        group_id = getIntent().getLongExtra("com.zaltatro.app.group_id", 0);
        // parseLong throws NumberFormatException if the session id is not numeric.
        user_id = Long.parseLong(KApplication.session.getMid());

        findViewById(R.id.topic).setOnClickListener(topicClickListener);
        findViewById(R.id.goods).setOnClickListener(goodsClickListener);
        // Views fetched with a null check may be absent from the inflated layout, so their
        // listeners and visibility are set only when findViewById finds them.
        View servicesView = findViewById(R.id.services);
        if (servicesView != null) {
            servicesView.setOnClickListener(view -> startActivity(new Intent(GroupActivity.this, MarketItemsActivity.class)
                    .putExtra("group_id", GroupActivity.this.group_id)
                    .putExtra("album_id", -1L)
                    .putExtra("is_services", true)));
        }
        findViewById(R.id.wall).setOnClickListener(wallClickListener);
        findViewById(R.id.audio).setOnClickListener(audioClickListener);
        findViewById(R.id.albums).setOnClickListener(albumsClickListener);
        findViewById(R.id.all_photos).setOnClickListener(allPhotosClickListener);
        findViewById(R.id.video).setOnClickListener(videoClickListener);
        findViewById(R.id.join_group_text).setOnClickListener(joinClickListener);
        findViewById(R.id.ll_members).setOnClickListener(membersClickListener);
        findViewById(R.id.ll_contacts).setOnClickListener(contactsClickListener);
        findViewById(R.id.ll_links).setOnClickListener(linksClickListener);
        findViewById(R.id.podcasts).setOnClickListener(podcastsClickListener);
        docs = findViewById(R.id.docs);
        docs.setOnClickListener(docsClickListener);
        docs_separator = findViewById(R.id.docs_separator);
        findViewById(R.id.group_menu).setOnClickListener(groupMenuClickListener);
        // The token view starts hidden; displayData shows it only when the account is an admin of
        // a cached group.
        View tokenView = findViewById(R.id.group_token);
        if (tokenView != null) {
            tokenView.setOnClickListener(new GroupTokenClickListener(this));
            tokenView.setVisibility(View.GONE);
        }

        photo = (ImageView) findViewById(R.id.photo);
        photo.setOnClickListener(photoClickListener);
        tv_members_count = (TextView) findViewById(R.id.tv_members_count);
        tv_contacts_count = (TextView) findViewById(R.id.tv_contacts_count);
        tv_links_count = (TextView) findViewById(R.id.tv_links_count);
        label_status = (TextView) findViewById(R.id.label_status);
        label_status.setOnClickListener(statusClickListener);
        tv_videos_count = (TextView) findViewById(R.id.tv_videos_count);
        tv_topics_count = (TextView) findViewById(R.id.tv_topics_count);
        tv_photos_count = (TextView) findViewById(R.id.tv_photos_count);
        tv_albums_count = (TextView) findViewById(R.id.tv_albums_count);
        tv_audios_count = (TextView) findViewById(R.id.tv_audios_count);
        tv_docs_count = (TextView) findViewById(R.id.tv_docs_count);
        tv_wall_count = (TextView) findViewById(R.id.tv_wall_count);
        tv_podcasts_count = (TextView) findViewById(R.id.tv_podcasts_count);

        coverView = (ImageView) findViewById(R.id.cover);

        View storiesView = findViewById(R.id.stories);
        if (storiesView != null) {
            storiesView.setOnClickListener(storiesClickListener);
        }

        // The order matters. The cover height is set before the first draw, displayData shows
        // cached data at once and sets g, and only then does the network refresh start.
        // setButtonsBg and History.addGroup run after displayData, so they see the cached g, which
        // is null for a group never cached before.
        adjustCoverViewSize();
        displayData();
        refreshInThread();

        setButtonsBg();
        History.addGroup(g);

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupActivity.this.coverClick();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // PhotoChooser sees every result first and calls photoChooserCallback for its own
        // requests. The checks below then handle this screen's codes: 0 upload options, 6 crop, 2
        // settings, 1 invite, 3 status, 4 links, 5 group login.
        PhotoChooser.onActivityResult(this, requestCode, resultCode, intent, photoChooserCallback);
        // Code 0 comes from PhotoUploadOptionsActivity on the avatar path. Only the first chosen
        // uri goes on to cropping, with the chosen resize option (default 2) and rotation (default
        // 0).
        if (requestCode == 0  && resultCode == RESULT_OK) {
            ArrayList photos = (ArrayList) intent.getSerializableExtra("uris");
            int resizeOption = intent.getIntExtra("resize_option", 2);
            int rotation = intent.getIntExtra("rotate", 0);
            Uri uri = (Uri) photos.get(0);
            startSquareCrop(uri, resizeOption, rotation);
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            Uri imageUri = (Uri) intent.getParcelableExtra("uri");
            int resizeOption = intent.getIntExtra("resize_option", 2);
            int rotation = intent.getIntExtra("rotate", 0);
            String x_y_w = intent.getStringExtra("x_y_w");
            int x = intent.getIntExtra("x", 0);
            int y = intent.getIntExtra("y", 0);
            int w = intent.getIntExtra("w", 0);
            int h = intent.getIntExtra("h", 0);
            if (cover) {
                new CoverUploader(this, imageUri, resizeOption, uploadCallback, rotation)
                        .setSquareCrop(x, y, w, h)
                        .setGroupId(group_id)
                        .upload();
            } else {
                new AvatarUploader(this, imageUri, resizeOption, uploadCallback, rotation)
                        .setSquareCrop(x_y_w)
                        .upload(-group_id);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // The settings screen returned OK, so group data is fetched again to show the edits.
            refreshInThread();
        }
        if (requestCode == 1 && resultCode == RESULT_OK && intent != null) {
            // Ids arrive as strings and each is parsed to Long before inviting; a null list sends
            // no invitation.
            ArrayList<String> user_ids = intent.getStringArrayListExtra("com.zaltatro.app.user_ids");
            ArrayList<Long> invite_user_ids = new ArrayList<>();
            if (user_ids != null) {
                for (String str : user_ids) {
                    invite_user_ids.add(Long.parseLong(str));
                }
                groupsInvite(invite_user_ids);
            }
        }
        if (requestCode == 3 && resultCode == RESULT_OK && intent != null) {
            // A new status from StatusActivity is shown at once without a refresh. A non-empty one
            // also offers to publish it for owner -group_id.
            g.status = intent.getStringExtra("new_status");
            updateLabelStatus(g.status);
            if (Helper.isNotEmpty(g.status)) {
                Helper.showPublishStatusDialog(GroupActivity.this, group_id * -1, g.status, true);
            }
        }
        if (requestCode == 4 && resultCode == RESULT_OK) {
            if (intent != null) {
                // GroupLinksActivity may return its edited list, which replaces links and the
                // count directly. With no intent data, the list is fetched again instead.
                ArrayList serializable = (ArrayList) intent.getSerializableExtra("links");
                if (serializable != null) {
                    links = serializable;
                    tv_links_count.setText(String.valueOf(serializable.size()));
                }
            } else {
                refreshInThread();
            }
        }
        if (requestCode == 5 && resultCode == RESULT_OK) {
            // The group login returns the group's access token, which is stored under group_id
            // before the dialogs screen opens.
            KApplication.addGroupToken(intent.getStringExtra("access_token"), group_id);
            startDialogs();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sends invitations on a background thread and hides the progress bar once the session call
     * returns. On an error with a single invitee, the base error handling runs. With several
     * invitees, the success toast is shown even on error.
     */
    public final void groupsInvite(ArrayList user_ids) {
        Callback invite_callback = new Callback(this) {

            @Override
            public void ready(Object response) {
                displayToast(R.string.toast_invite_sent);
            }

            @Override
            public void error(Throwable e) {
                if (user_ids.size() == 1) {
                    super.error(e);
                } else {
                    displayToast(R.string.toast_invite_sent);
                }
            }
        };
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.groupsInvite(group_id, user_ids, invite_callback, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Maps type and is_closed to a label. Type 1 is a public page whatever is_closed holds. Type 2
     * is an event: open for 0, closed for 1, plain otherwise. Any other type is a group: open 0,
     * closed 1, private 2, plain otherwise. Example: type 0 with is_closed 2 gives the private
     * group label, and a null type gives an empty string.
     */
    public static String getStringTypeGroup(Activity activity, Integer type, Integer is_closed) {
        String result = "";
        if (type == null)
            return result;
        if (type == 1)
            return activity.getString(R.string.label_public);
        else if (type == 2) {
            if (is_closed != null && is_closed == 0)
                return activity.getString(R.string.label_open_event);
            else if (is_closed != null && is_closed == 1)
                return activity.getString(R.string.label_closed_event);
            else
                return activity.getString(R.string.label_event);
        } else {
            if (is_closed != null && is_closed == 0)
                return activity.getString(R.string.label_open_group);
            else if (is_closed != null && is_closed == 1)
                return activity.getString(R.string.label_closed_group);
            else if (is_closed != null && is_closed == 2)
                return activity.getString(R.string.label_private_group);
            else
                return activity.getString(R.string.group);
        }
    }

    /**
     * Opens the stories of owner -group_id.
     */
    public final View.OnClickListener storiesClickListener = v -> {
        final Intent intent = new Intent(GroupActivity.this, StoriesActivity.class);
        intent.putExtra("owner_id", -group_id);
        GroupActivity.this.startActivity(intent);
    };

    /**
     * Opens the photo viewer with one synthetic Photo built from the two cover sizes. It does
     * nothing before any group data has loaded.
     */
    public final void coverClick() {
        if (g == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, PhotoViewerActrivity.class);
        ArrayList<Photo> photos = new ArrayList<>();
        Photo photo = new Photo();
        photo.src_big = g.cover_800;
        photo.src = g.cover_400;
        photos.add(photo);
        intent.putExtra("com.zaltatro.app.photos", photos);
        GroupActivity.this.startActivity(intent);
    }

    /**
     * Sends the picked image to SinglePhotoViewer in crop mode together with the current cover
     * flag. The crop returns as code 6 to onActivityResult.
     */
    public final void startSquareCrop(Uri imageToUpload, int resizeOption, int rotation) {
        final Intent intent = new Intent(this, SinglePhotoViewer.class);
        intent.putExtra("uri", imageToUpload);
        intent.putExtra("resize_option", resizeOption);
        intent.putExtra("rotate", rotation);
        intent.putExtra("crop", true);
        intent.putExtra("cover", cover);
        startActivityForResult(intent, 6);
    }

    /**
     * Rebuilds the whole screen from the cached row plus the fields set by the last network
     * callback. It runs on the UI thread, from onCreate and through displayDataOnUiThread. Any
     * exception is reported and printed, which can leave the screen partly updated.
     */
    private void displayData() {
        try {
            g = KApplication.db.fetchGroupFull(group_id);
            // A group opened before it was ever cached has no row yet: g stays null until the refresh.
            // The cached row carries no admin flag; the account's admin level is in user_group.
            if (g != null && KApplication.db.isAdminInGroup(user_id, group_id)) {
                View tokenView = findViewById(R.id.group_token);
                if (tokenView != null) {
                    tokenView.setVisibility(View.VISIBLE);
                }
            } else {
                View tokenView = findViewById(R.id.group_token);
                if (tokenView != null) {
                    tokenView.setVisibility(View.GONE);
                }
            }
            // Every step below needs the cached row.
            if (g == null) {
                return;
            }
            getIsSuggest();
            // Both closed (1) and private (2) count as closed for the join wording and for
            // join_callback.
            is_closed = g.is_closed == 1 || g.is_closed == 2;
            TextView tv_name = (TextView) findViewById(R.id.name);
            // For verified groups two spaces follow the name, and the badge image span covers only
            // the last of them, leaving one as the gap. Example: a 5-character name gives length
            // 7, so the span runs from 6 to 7. A spoken description marking the page as verified
            // replaces the image for accessibility services.
            if (g.verified != null && g.verified == 1) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(g.name).append("  ");
                int icon = ThemeColorsHelper.isLightTheme() ? R.drawable.ic_verified : R.drawable.ic_verified2;
                builder.setSpan(new ImageSpan(this, icon, ImageSpan.ALIGN_BASELINE), builder.length()-1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_name.setText(builder);
                tv_name.setContentDescription(g.name + ", страница подтверждена");
            } else {
                tv_name.setText(g.name);
            }
            TextView tv_group_type = (TextView) findViewById(R.id.tv_group_type);
            tv_group_type.setText(getStringTypeGroup(this, g.type, g.is_closed));
            TextView tv_start_date = (TextView) findViewById(R.id.tv_start_date);
            // The start date row is shown only for events with a positive start_date; this method
            // never hides it again.
            if (g.type != null && g.type == 2 && g.start_date != null && g.start_date > 0) {
                tv_start_date.setVisibility(View.VISIBLE);
                tv_start_date.setText(Helper.getStringDate(g.start_date,this));
            }
            is_join_group = KApplication.db.isJoinGroup(group_id, user_id);

            View buttonsBg2 = findViewById(R.id.fl_button_bg2);
            // The join button container hides once the local table records membership.
            buttonsBg2.setVisibility(is_join_group ? View.GONE : View.VISIBLE);

            TextView join_group_text = (TextView) findViewById(R.id.join_group_text);
            join_group_text.setText(is_closed ? R.string.label_request_for_join_group : R.string.label_join_group);

            KApplication.getImageLoader().DisplayImage(g.photo_medium, photo, true, 90,
                    Helper.getAvaStubId(), true);

            // Only on API level 23, soft hyphens in the description become plain hyphens before
            // display.
            if (Build.VERSION.SDK_INT == 23) {
                if (g.description != null)
                    g.description = g.description.replace("\u00ad", "-");
            }
            // Web links and the app's own link spans are added to the description.
            // LinkMovementMethod makes them tappable, and a long press offers to copy the plain
            // text.
            if (g.description != null && !g.description.isEmpty()) {
                findViewById(R.id.ll_description).setVisibility(View.VISIBLE);
                findViewById(R.id.group_separator).setVisibility(View.VISIBLE);
                SpannableStringBuilder builder = new SpannableStringBuilder(g.description);
                Linkify.addWebLinks(builder);
                NewsCursorAdapter.spannableLink(builder, GroupActivity.this, true);
                ((TextView) findViewById(R.id.tv_description)).setText(builder);
                ((TextView) findViewById(R.id.tv_description)).setMovementMethod(LinkMovementMethod.getInstance());
                findViewById(R.id.tv_description).setOnLongClickListener(descriptionLongClickListener);
            }
            // The group menu row exists only when the group has a wiki page, since
            // groupMenuClickListener builds its address from that page name.
            if (g.wiki_page == null) {
                findViewById(R.id.group_menu).setVisibility(View.GONE);
                if (isOldUI()) {
                    findViewById(R.id.group_separator).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.group_menu).setVisibility(View.VISIBLE);
                if (isOldUI()) {
                    findViewById(R.id.group_separator).setVisibility(View.VISIBLE);
                }
            }
            // Without contacts from a refresh the count reads 0, but the row stays visible.
            tv_contacts_count.setText(contacts != null && !contacts.isEmpty() ? String.valueOf(contacts.size()) : "0");
            tv_contacts_count.setVisibility(View.VISIBLE);
            if (g.members_count != null && tv_members_count != null) {
                tv_members_count.setText(String.valueOf(g.members_count));
                tv_members_count.setVisibility(View.VISIBLE);
            }
            tv_links_count.setText(links != null && !links.isEmpty() ? String.valueOf(links.size()) : "0");
            tv_links_count.setVisibility(View.VISIBLE);
            updateLabelStatus(g.status);
            if (g.videos_count != null) {
                tv_videos_count.setText(String.valueOf(g.videos_count));
                tv_videos_count.setVisibility(View.VISIBLE);
            }
            if (g.topics_count != null) {
                tv_topics_count.setText(String.valueOf(g.topics_count));
                tv_topics_count.setVisibility(View.VISIBLE);
            }
            if (g.photos_count != null) {
                tv_photos_count.setText(String.valueOf(g.photos_count));
                tv_photos_count.setVisibility(View.VISIBLE);
            }
            if (g.albums_count != null) {
                tv_albums_count.setText(String.valueOf(g.albums_count));
                tv_albums_count.setVisibility(View.VISIBLE);
            }
            if (g.audios_count != null) {
                tv_audios_count.setText(String.valueOf(g.audios_count));
                tv_audios_count.setVisibility(View.VISIBLE);
            }
            // Public pages (type 1) hide the docs row entirely. Other types, including a null
            // type, show a count only when docs_count is present.
            if ((g.type == null || g.type != 1) && g.docs_count != null) {
                tv_docs_count.setText(String.valueOf(g.docs_count));
                tv_docs_count.setVisibility(View.VISIBLE);
            } else if (g.type != null && g.type == 1) {
                docs.setVisibility(View.GONE);
                if (isOldUI()) {
                    docs_separator.setVisibility(View.GONE);
                }
            }
            // The podcasts row appears only for a positive count and is not hidden again here.
            if (g.podcasts_count != null && g.podcasts_count > 0) {
                findViewById(R.id.podcasts).setVisibility(View.VISIBLE);
                tv_podcasts_count.setText(String.valueOf(g.podcasts_count));
                View podcasts_separator = findViewById(R.id.podcasts_separator);
                if (podcasts_separator != null) {
                    podcasts_separator.setVisibility(View.VISIBLE);
                }
            }
            // article_count comes only from the network callback, so this row appears after the
            // first refresh.
            if (article_count > 0) {
                View articlesView = findViewById(R.id.articles);
                if (articlesView != null) {
                    articlesView.setVisibility(View.VISIBLE);
                    articlesView.setOnClickListener(view -> startActivity(new Intent(GroupActivity.this, ArticlesActivity.class)
                            .putExtra("owner_id", -GroupActivity.this.group_id)));
                }
            }

            displayWallCount(g.posts_count);

            // fl_button_bg holds the message button. When it is shown, the join container gets an
            // 8 dip right margin to keep the two apart; otherwise the margin is reset to 0. The
            // whole buttons row hides when the account is a member and cannot message.
            View buttonsBg = findViewById(R.id.fl_button_bg);
            boolean can_message = g.can_message != null && g.can_message;
            if (can_message) {
                buttonsBg.setVisibility(View.VISIBLE);
                ((ViewGroup) buttonsBg).getChildAt(0).setOnClickListener(messageClick);
                ((LinearLayout.LayoutParams) buttonsBg2.getLayoutParams()).rightMargin = Helper.getDIP(8.0);
            } else {
                buttonsBg.setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) buttonsBg2.getLayoutParams()).rightMargin = 0;
            }
            View buttons = findViewById(R.id.buttons);
            if (is_join_group && !can_message) {
                buttons.setVisibility(View.GONE);
            } else {
                buttons.setVisibility(View.VISIBLE);
            }
            View messagesRead = findViewById(R.id.messages_read);
            View read_messages_separator = findViewById(R.id.read_messages_separator);
            // Reading the group's messages is offered only to admins or editors of a group that
            // accepts messages.
            if (g.can_message != null && g.can_message && KApplication.db.isAdminOrEditorInGroup(user_id, group_id)) {
                messagesRead.setOnClickListener(messagesReadClick);
                messagesRead.setVisibility(View.VISIBLE);
                if (isOldUI()) {
                    read_messages_separator.setVisibility(View.VISIBLE);
                }
            } else {
                messagesRead.setVisibility(View.GONE);
                if (isOldUI()) {
                    read_messages_separator.setVisibility(View.GONE);
                }
            }
            if (g.market_enabled != null && g.market_enabled) {
                findViewById(R.id.goods).setVisibility(View.VISIBLE);
                if (isOldUI()) {
                    findViewById(R.id.goods_separator).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.goods).setVisibility(View.GONE);
                if (isOldUI()) {
                    findViewById(R.id.goods_separator).setVisibility(View.GONE);
                }
            }
            View servicesView = findViewById(R.id.services);
            if (servicesView != null) {
                // Services show only after a refresh reports a positive market_services count.
                servicesView.setVisibility(market_services != null && market_services > 0 ? View.VISIBLE : View.GONE);
            }

            // The cover loads only when a URL exists. It is visible only when the user preference
            // allows it and the URL is non-empty.
            String coverUrl = getCoverUrl();
            if (!TextUtils.isEmpty(coverUrl)) {
                KApplication.getImageLoader().DisplayImage(coverUrl, coverView, true, 800, Helper.getSquareStubId(), false);
            }
            coverView.setVisibility(getCoverEnabled() && !TextUtils.isEmpty(coverUrl) ? View.VISIBLE : View.GONE);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Sets the cover height from the screen's short side on phones, divided by 3, or its long side
     * on tablets, divided by 6. Example: a 1080x1920 phone gives 1080 / 3 = 360 px, and a
     * 1600x2560 tablet gives 2560 / 6 = 426 px.
     */
    public final void adjustCoverViewSize() {
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = KApplication.isTablet ? Math.max(display.getWidth(), display.getHeight()) :
                Math.min(display.getWidth(), display.getHeight());
        final int height = screenWidth / (KApplication.isTablet ? 6 : 3);
        coverView.getLayoutParams().height = height;
    }

    /**
     * Picks the cover size from screenWidth / 3, without the tablet divisor, choosing cover_800
     * above 400 px and cover_400 otherwise. Example: width 1080 gives 360, so cover_400; width
     * 1440 gives 480, so cover_800; a 2560 tablet side gives 853, so cover_800.
     */
    public final String getCoverUrl() {
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = KApplication.isTablet ? Math.max(display.getWidth(), display.getHeight()) :
                Math.min(display.getWidth(), display.getHeight());
        final int height = screenWidth / 3;
        if (g == null) {
            return null;
        }
        return height > 400 ? g.cover_800 : g.cover_400;
    }

    public final View.OnLongClickListener descriptionLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press copies the displayed text, span markup excluded, through the copy
            // context menu.
            TextView textView = (TextView) v;
            if (textView != null) {
                Helper.createCopyTextContextMenu(textView.getText().toString(), GroupActivity.this);
                return true;
            }
            return false;
        }
    };

    public final View.OnClickListener messageClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showMessageThread();
        }
    };

    /**
     * The session calls in refresh block, so they run on a new thread. Their results come back
     * through callback and callback_wall_count.
     */
    private void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                refresh();
            }
        }.start();
    }

    /**
     * Requests the group with the listed extra fields, which callback saves and copies into the
     * shared fields. It then requests the wall post count for owner -group_id, with a flag that is
     * true only for one fixed group id.
     */
    private void refresh() {
        showProgressBar(true);
        ArrayList<Long> gids = new ArrayList<>();
        gids.add(group_id);
        KApplication.session.getGroups(gids, "description,wiki_page,can_see_all_posts,contacts,members_count,links,start_date,status,counters,is_favorite,ban_info,verified,can_message,market,cover,is_messages_blocked", callback, this);

        if (KApplication.session == null) {
            return;
        }
        boolean is_special_group = group_id == 26062647L;
        KApplication.session.getWallCount(group_id * -1, is_special_group, callback_wall_count, this);
    }

    /**
     * Saves the count in the cached row before showing it on the UI thread. Errors are ignored,
     * leaving the previous count on screen.
     */
    public final Callback callback_wall_count = new Callback(this) {

        @Override
        public void ready(Object response) {
            Integer wall_count = (Integer) response;

            KApplication.db.updateGroupWallCount(group_id, wall_count);

            displayWallCountInUiThread(wall_count);
        }

        @Override
        public void error(Throwable e) {
        }
    };

    /**
     * Bookmarks the group off the UI thread. Only a response of 1 sets is_favorite to 1, which
     * makes the next menu offer removal. If the activity is finishing, the callback returns before
     * hiding the progress bar.
     */
    public final void faveAddGroup() {
        Callback fave_add_group_callback = new Callback(this) {

            @Override
            public void ready(Object response) {
                if (isFinishing()) {
                    return;
                }
                showProgressBar(false);
                Integer result = (Integer) response;
                if (result == null || result != 1) {
                    return;
                }
                is_favorite = 1;
                displayToast(R.string.toast_bookmark_added);
            }

            @Override
            public void error(Throwable e) {
                showProgressBar(false);
            }
        };
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.faveAddPage(null, group_id, fave_add_group_callback, GroupActivity.this);
            }
        }.start();
    }

    /**
     * Mirror of faveAddGroup: only a response of 1 sets is_favorite to 0, so the next menu offers
     * adding the bookmark again.
     */
    public final void faveRemoveGroup() {
        Callback fave_remove_group_callback = new Callback(this) {

            @Override
            public void ready(Object response) {
                if (isFinishing()) {
                    return;
                }
                showProgressBar(false);
                Integer result = (Integer) response;
                if (result == null || result != 1) {
                    return;
                }
                is_favorite = 0;
                displayToast(R.string.toast_bookmark_removed);
            }

            @Override
            public void error(Throwable e) {
                showProgressBar(false);
            }
        };
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.faveRemovePage(null, group_id, fave_remove_group_callback, GroupActivity.this);
            }
        }.start();
    }

    /**
     * Handles the group fetch in a fixed order. It syncs membership in the local table, saves the
     * group, copies the fields that displayData reads from this activity rather than the row,
     * redraws, and shows ban details when an end date is present.
     */
    public final Callback callback = new Callback(this) {

        @Override
        public void ready(Object response) {
            showProgressBar(false);
            ArrayList groups = (ArrayList) response;
            if (groups == null) {
                return;
            }
            if (groups.isEmpty()) {
                return;
            }
            Group group = (Group) groups.get(0);

            // A member not yet recorded gets a row with its admin flag and level. A non-member's
            // row is removed. A member already recorded keeps the existing row unchanged.
            if (group.is_member && !is_join_group) {
                KApplication.db.createUserGroup(user_id, group_id, group.is_admin, group.admin_level);
            } else if (!group.is_member) {
                KApplication.db.deleteUserGroup(user_id, group_id);
            }
            // The row is saved before displayDataOnUiThread, because displayData reads g back from
            // the database.
            KApplication.db.createOrUpdateGroup(group, true);

            contacts = group.contacts;
            links = group.links;
            status_audio = group.status_audio;
            is_favorite = group.is_favorite;
            is_messages_blocked = group.is_messages_blocked;
            screen_name = group.screen_name;
            // A missing article count becomes 0, which keeps the articles row hidden.
            article_count = group.article_count != null ? group.article_count : 0;
            market_services = group.market_services;
            displayDataOnUiThread();
            if(group.ban_info_end_date != null)
                displayBanInfoInUiThread(group.ban_info_end_date, group.ban_info_comment, group.ban_info_reason);
        }

        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
        }

    };

    /**
     * Flags public pages (type 1) where the account is neither admin nor editor. It only ever sets
     * the flag to true, never back to false.
     */
    public final void getIsSuggest() {
        if(g.type != null && 1 == g.type && !KApplication.db.isAdminOrEditorInGroup(user_id, group_id))
            is_suggest = true;
    }

    /**
     * Callbacks arrive off the UI thread, so the view update is posted to it; nothing is posted
     * once the activity is finishing.
     */
    public final void displayWallCountInUiThread(final Integer wall_count) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayWallCount(wall_count);
            }
        });
    }

    /**
     * A null count leaves the view unchanged, so a cached value stays visible.
     */
    public final void displayWallCount(Integer wall_count) {
        if (wall_count != null) {
            tv_wall_count.setText(Integer.toString(wall_count));
            tv_wall_count.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by the network callbacks to redraw on the UI thread; it is skipped once the activity is
     * finishing.
     */
    public final void displayDataOnUiThread() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData();
            }
        });
    }


    public final View.OnClickListener topicClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, GroupTopicsActivity.class);
            // The topics screen takes the group id as a positive number in string form.
            intent.putExtra("com.zaltatro.app.gid", Long.toString(group_id));
            GroupActivity.this.startActivity(intent);
        }
    };

    public final View.OnClickListener goodsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, MarketAlbumsActivity.class);
            intent.putExtra("group_id", group_id);
            GroupActivity.this.startActivity(intent);
        }
    };

    public final View.OnClickListener wallClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, WallActivity2.class);
            // The wall takes the owner id as a string, negative for the group, plus the suggest
            // flag from getIsSuggest.
            intent.putExtra("com.zaltatro.app.user_id", Long.toString(group_id * -1));
            intent.putExtra("com.zaltatro.app.is_suggest", is_suggest);
            GroupActivity.this.startActivity(intent);
        }
    };

    public final View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProfileFragment.ShowAudioAcivity(GroupActivity.this, -group_id);
        }
    };

    public final View.OnClickListener albumsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProfileFragment.ShowAlbumsAcivity(GroupActivity.this, -group_id);
        }
    };

    public final View.OnClickListener allPhotosClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Helper.showAllPhotos(GroupActivity.this, Long.toString(-group_id));
        }
    };

    public final View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ProfileFragment.ShowVideosAcivity(GroupActivity.this, -group_id);
        }
    };

    public final View.OnClickListener groupMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the group menu page address from the group id and the URL-encoded wiki page
            // name, then opens it in the in-app web screen.
            if (g == null || g.wiki_page == null) {
                return;
            }
            String url = "https://zaltatro.ru/pages?oid=-" + g.gid + "&p=" + URLEncoder.encode(g.wiki_page);
            Helper.showWebActivity(url, getString(R.string.group_menu), GroupActivity.this);
        }
    };

    public final View.OnClickListener joinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showJoinDialog();
        }
    };

    /**
     * Asks for confirmation; only the positive button starts joinGroup.
     */
    public final void showJoinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.join_group_confirm)
                .setTitle(R.string.label_join_group)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        joinGroup();
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public final void joinGroup() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.joinGroup(group_id, null, join_callback, GroupActivity.this);
            }
        }.start();
    }

    /**
     * Success is the string "1". For closed groups only a request was sent, so no membership is
     * recorded. For open groups a plain member row (not admin, level 0) is inserted and the screen
     * redraws, which hides the join button.
     */
    public final Callback join_callback = new Callback(this) {

        @Override
        public void ready(Object response) {
            showProgressBar(false);
            String result = (String) response;
            if (result == null || !result.equals("1")) {
                return;
            }
            if (is_closed) {
                displayToast(R.string.toast_group_request_sent);
            } else {
                displayToast(R.string.toast_group_joined);
                KApplication.db.createUserGroup(user_id, group_id, false, 0);
                displayDataOnUiThread();
            }
        }

        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
        }
    };

    public final void showLeaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.leave_group_confirm)
                .setTitle(R.string.label_leave_group)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        leaveGroup();
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public final void leaveGroup() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.leaveGroup(group_id, leave_callback, GroupActivity.this);
            }
        }.start();
    }

    /**
     * On "1", the local membership row is removed and the redraw shows the join button again.
     */
    public final Callback leave_callback = new Callback(this) {

        @Override
        public void ready(Object response) {
            showProgressBar(false);
            String result = (String) response;
            if (result == null || !result.equals("1")) {
                return;
            }
            displayToast(R.string.toast_group_leaved);
            KApplication.db.deleteUserGroup(user_id, group_id);
            displayDataOnUiThread();
        }

        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
        }
    };

    public final View.OnClickListener membersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showGroupMembers();
        }
    };

    public final View.OnClickListener contactsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Contacts open only when a refresh has supplied a non-empty list.
            if (contacts != null && !contacts.isEmpty()) {
                showGroupContacts();
            }
        }
    };

    public final View.OnClickListener linksClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Links open when there are any, and for admins even when the list is empty.
            if ((links != null && !links.isEmpty())
                    || KApplication.db.isAdminInGroup(user_id, group_id)) {
                showGroupLinks();
            }
        }
    };

    public final View.OnClickListener podcastsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPodcasts();
        }
    };

    public final View.OnClickListener docsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(GroupActivity.this, DocsActivity2.class);
            intent.putExtra("owner_id", -group_id);
            startActivity(intent);
        }
    };

    public final void showGroupMembers() {
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, GroupMembersActivity.class);
        intent.putExtra("com.zaltatro.app.gid", group_id);
        // Events (type 2) pass an extra flag to the members screen.
        if(g != null && g.type != null && g.type == 2)
            intent.putExtra("com.zaltatro.app.is_event", true);
        GroupActivity.this.startActivity(intent);
    }

    public final void showRequestsToGroupActivity() {
        Intent intent = new Intent(GroupActivity.this, RequestsToGroupActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", group_id);
        GroupActivity.this.startActivity(intent);
    }

    /**
     * Passes only the contacts that have a user_id; contacts without one are dropped from the list
     * sent to management.
     */
    public final void showManagementActivity() {
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, GroupManagementActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", group_id);
        if (contacts != null) {
            ArrayList<Contact> allowedContacts = new ArrayList<>();
            for (Contact contact : (ArrayList<Contact>) contacts) {
                if (contact.user_id != null) {
                    allowedContacts.add(contact);
                }
            }
            intent.putExtra("com.zaltatro.app.contacts", allowedContacts);
        }
        GroupActivity.this.startActivity(intent);
    }

    public final void showStatusAcivity() {
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, StatusActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", group_id);
        // Result code 3 brings the new status back to onActivityResult.
        GroupActivity.this.startActivityForResult(intent, 3);
    }

    public final void showGroupSettingsActivity() {
        Intent intent = new Intent(GroupActivity.this, EditGroupActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", group_id);
        if (g != null && g.type != null) {
            intent.putExtra("com.zaltatro.app.group_type", g.type.intValue());
        }
        // Result code 2 triggers a refresh when the settings screen returns OK.
        startActivityForResult(intent, 2);
    }

    public final void showGroupBlackList() {
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, GroupBannedActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", group_id);
        GroupActivity.this.startActivity(intent);
    }

    public final void showStatsActivity() {
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, StatsActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", group_id);
        GroupActivity.this.startActivity(intent);
    }

    public final void showPodcasts() {
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, PodcastsActivity.class);
        // Podcasts are listed for owner -group_id.
        intent.putExtra("com.zaltatro.app.owner_id", group_id * -1);
        GroupActivity.this.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids match those added in fillMenuItems.
        switch (item.getItemId()) {
            case 3: {
                refreshInThread();
                return true;
            }
            case 4: {
                copyGroupLink();
                return true;
            }
            case 2: {
                showLeaveDialog();
                return true;
            }
            case 14: {
                showMembersActivity();
                return true;
            }
            case 1000: {
                Helper.openUrlInBrowser("https://zaltatro.ru/club" + group_id, this);
                return true;
            }
            case 16: {
                showStatsActivity();
                return true;
            }
            case 10: {
                showEditOptionsDialog();
                return true;
            }
            case 1024: {
                faveRemoveGroup();
                return true;
            }
            case 1023: {
                faveAddGroup();
                return true;
            }
            case 1029: {
                // After creating the shortcut, this case still passes the item on to the base
                // class.
                ShortcutHelper.createGroupShortcutIcon(this, group_id);
                return super.onOptionsItemSelected(item);
            }
            case 1025: {
                // Admins or editors of a public page choose between all posts (0) and suggested
                // posts (1); everyone else subscribes with type 0.
                if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id) &&
                        g.type != null && g.type == 1) {
                    choseSubscriptionType();
                } else {
                    subscribe(0);
                }
                return true;
            }
            case 1026: {
                // After removing the subscription, the regular refresh may be turned off,
                // depending on WallSubscriptions.
                WallSubscriptions.getInstance().unsubscribe(-group_id);
                WallSubscriptions.disableRegularRefreshIfRequired();
                displayToast(R.string.wal_notifications_disabled);
                return true;
            }
            case 1027: {
                allowMessages();
                return true;
            }
            case 1028: {
                denyMessages();
                return true;
            }
            case 1030: {
                // Flips the stored preference, then re-applies cover visibility with the same rule
                // displayData uses.
                setCoverEnabled(!getCoverEnabled());
                coverView.setVisibility(getCoverEnabled() && !TextUtils.isEmpty(getCoverUrl()) ? View.VISIBLE : View.GONE);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dialog positions 0 and 1 pass directly to subscribe as the post type.
     */
    public final void choseSubscriptionType() {
        CharSequence[] items;
        items = new CharSequence[]{getText(R.string.menu_all_posts),
                getText(R.string.menu_suggested_posts)};
        final Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.wall_notify_enable)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                subscribe(0);
                                break;
                            case 1:
                                subscribe(1);
                                break;
                            default:
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public final void subscribe(int post_type) {
        // Subscribes owner -group_id and makes sure the regular refresh is on, which fillMenuItems
        // checks before offering to disable notifications.
        WallSubscriptions.getInstance().subscribe(-group_id.longValue(), post_type);
        WallSubscriptions.ensureRegularRefreshEnabled();
        displayToast(R.string.wall_notifications_enabled);
    }

    /**
     * When the group has a screen name that differs from "club" plus the id, both forms are
     * offered. The first choice copies the link with the screen name, the second without it.
     * Example: group 42 named news offers both forms, while a screen name of club42, or none,
     * copies the id form directly.
     */
    public final void copyGroupLink() {
        final String screen_name_gid = "club" + group_id;
        boolean complex = !TextUtils.isEmpty(screen_name) && !screen_name_gid.equals(screen_name);
        if (complex) {
            CharSequence[] items = new CharSequence[]{
                    "https://zaltatro.ru/" + screen_name,
                    "https://zaltatro.ru/" + screen_name_gid
            };
            new AlertDialog.Builder(this).setItems(items, (dialog, position) -> {
                if (position == 0) {
                    Helper.copyGroupLink(group_id, screen_name, this);
                }
                if (position == 1) {
                    Helper.copyGroupLink(group_id, null, this);
                }
            }).create().show();
        } else {
            Helper.copyGroupLink(group_id, null, this);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing and refilling on every preparation keeps the items in step with is_join_group,
        // is_favorite, is_messages_blocked and the roles.
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        // The third argument is the sort order, so items appear by that value rather than by the
        // order they are added.
        menu.add(0, 3, 1001, R.string.refresh);
        menu.add(0, 4, 1002, R.string.label_copy_video_link);
        if (is_join_group) {
            menu.add(0, 2, 1003, R.string.label_leave_group);
        }
        menu.add(0, 1000, 1005, R.string.label_open_profile_web);
        // inviting is offered in groups and in events that have not started yet
        if (is_join_group && (
                g.type == null || g.type == 0 || (g.type == 2 && (g.start_date != null && g.start_date > System.currentTimeMillis() / 1000L))
        )) {
            // Moderators can always invite; other members can invite only in open groups.
            if(KApplication.db.isModerInGroup(user_id, group_id) || !is_closed) {
                menu.add(0, 14, 1015, R.string.label_invite_friends);
            }
        }
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id)) {
            menu.add(0, 16, 1017, R.string.title_community_statistics);
        }
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id) ||
                KApplication.db.isModerInGroup(user_id, group_id)) {
            menu.add(0, 10, 1111, R.string.label_my_groups);
        }

        if (is_favorite != null) {
            if (is_favorite == 1) {
                menu.add(0, 1024, 7023, R.string.label_remove_from_bookmarks);
            } else {
                menu.add(0, 1023, 7023, R.string.label_add_to_bookmarks);
            }
        }

        // Disable is offered only when subscribed and the regular refresh is enabled. Otherwise
        // enable appears, even when a subscription exists but the refresh is off.
        if (WallSubscriptions.getInstance().subscribed(-group_id) && UpdateService.regularRefreshEnabled()) {
            menu.add(0, 1026, 7024, R.string.wall_notify_disable);
        } else {
            menu.add(0, 1025, 7024, R.string.wall_notify_enable);
        }
        // Allow and deny appear only after a refresh has reported is_messages_blocked for a group
        // that accepts messages.
        if(g != null && (g.can_message != null && g.can_message) && is_messages_blocked != null) {
            if (is_messages_blocked == 1) {
                menu.add(0, 1027, 7030, R.string.allow_messages);
            } else {
                menu.add(0, 1028, 7030, R.string.deny_messages);
            }
        }
        menu.add(0, 1029, 7040, R.string.add_shortcut_for_group);
        // The check mark mirrors the stored cover preference that the toggle case flips.
        menu.add(0, 1030, 8000, R.string.cover).setCheckable(true).setChecked(getCoverEnabled());
        return true;
    }

    /**
     * Blocks messages from the group off the UI thread. A response of 1 sets is_messages_blocked
     * to 1, so the next menu shows the allow item.
     */
    public final void denyMessages() {
        new Thread() {
            public void run() {
                showProgressBar(true);
                KApplication.session.denyMessagesFromGroup(group_id, new Callback(GroupActivity.this) {
                    @Override
                    public void ready(Object response) {
                        if((Integer)response == 1)
                            is_messages_blocked = 1;
                    }
                }, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * Mirror of denyMessages: a response of 1 sets is_messages_blocked to 0, so the next menu
     * shows the deny item.
     */
    public final void allowMessages() {
        new Thread() {
            public void run() {
                showProgressBar(true);
                KApplication.session.allowMessagesFromGroup(group_id, new Callback(GroupActivity.this) {
                    @Override
                    public void ready(Object response) {
                        if((Integer)response == 1)
                            is_messages_blocked = 0;
                    }
                }, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    public final void showGroupContacts() {
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, GroupContactsActivity.class);
        intent.putExtra("com.zaltatro.app.contacts", contacts);
        GroupActivity.this.startActivity(intent);
    }

    /**
     * Admins open the links for a result (code 4), so their edits come back to onActivityResult;
     * other users only view them.
     */
    public final void showGroupLinks() {
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, GroupLinksActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", group_id);
        intent.putExtra("com.zaltatro.app.links", links);
        if (KApplication.db.isAdminInGroup(user_id, group_id)) {
            startActivityForResult(intent, 4);
        } else {
            GroupActivity.this.startActivity(intent);
        }
    }

    /**
     * Shows the status with smileys rendered, prefixed with a fixed symbol when status_audio is
     * set. An empty status hides the label.
     */
    public final void updateLabelStatus(String status) {
        if (Helper.isNotEmpty(status)) {
            label_status.setVisibility(View.VISIBLE);
            String fmt = status_audio != null ? "\uD83D\uDCE2 " + status : status;
            CharSequence smiled = SmileHelper.getSmiledText(this, fmt);
            label_status.setText(smiled);
        } else {
            label_status.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in priority order. Admins or editors of a status without audio edit it. An audio
     * status opens the audio menu for anyone. Otherwise a non-empty status is shown in a dialog.
     */
    public final View.OnClickListener statusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id) && status_audio == null) {
                showStatusAcivity();
                return;
            }
            if (status_audio != null) {
                ArrayList<Audio> audios = new ArrayList<>();
                audios.add(status_audio);
                new AudioClickHelper(GroupActivity.this, null)
                        .CreateContextMenu(status_audio, false, audios, false, 11);
                return;
            }
            if (g != null && Helper.isNotEmpty(g.status)) {
                showStatusDialog();
            }
        }
    };

    /**
     * Shows the full status text with a button that copies it.
     */
    public final void showStatusDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this)
                .setMessage(g.status)
                .setPositiveButton(R.string.close, null)
                .setNegativeButton(R.string.label_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Helper.copyText(g.status, GroupActivity.this);
                    }
                });

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Builds a multi-line message: a heading, then the reason from the ban_reason_values array at
     * index banInfoReason when positive, the end date when positive, and the comment when
     * non-empty. Example: reason 2, end date 0 and an empty comment give the heading plus only the
     * reason line.
     */
    public final void displayBanInfo(long banInfoEndDate, String banInfoComment, Integer banInfoReason) {
        String message = getString(R.string.toast_group_ban_list) + "\n";
        if (banInfoReason != null && banInfoReason > 0) {
            message += "\n" + getString(R.string.label_ban_reason) + ": " +
                    getResources().getStringArray(R.array.ban_reason_values)[banInfoReason];
        }
        if (banInfoEndDate > 0) {
            message += "\n" + getString(R.string.blocked_till) + " " + Helper.getDate(banInfoEndDate);
        }
        if (banInfoComment != null && !banInfoComment.isEmpty()) {
            message += "\n" + getString(R.string.text_comment) + ": " + banInfoComment;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(GroupActivity.this);
        builder.setMessage(message)
                .setPositiveButton("OK", null);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public final void displayBanInfoInUiThread(long banInfoEndDate, String banInfoComment, Integer banInfoReason) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayBanInfo(banInfoEndDate, banInfoComment, banInfoReason);
            }
        });
    }

    public void showMessageThread() {
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, MessageThreadActivity.class);
        // The message thread is addressed by the virtual user id derived from the group id.
        intent.putExtra("com.zaltatro.app.message_uid", User.groupIdToVirtualUserId(group_id));
        GroupActivity.this.startActivity(intent);
    }

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    /**
     * Builds the list from the account's roles. Admins or editors get avatar, cover and status.
     * Full admins also get settings and management. Moderators get the ban list, plus join
     * requests for groups of type null or 0 that are not open. Because the list varies, the
     * handler switches on each item's code, not its position.
     */
    public final void showEditOptionsDialog() {
        ArrayList<MenuItemDetails> list = new ArrayList<>();
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id)) {
            list.add(new MenuItemDetails(R.string.edit_avatar, EDIT_AVATAR));
        }
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id)) {
            list.add(new MenuItemDetails(R.string.cover, EDIT_COVER));
        }
        if (KApplication.db.isAdminInGroup(user_id, group_id)) {
            list.add(new MenuItemDetails(R.string.title_community_settings, EDIT));
            list.add(new MenuItemDetails(R.string.title_management, MANAGEMENT));
        }
        if (KApplication.db.isModerInGroup(user_id, group_id)) {
            if (g != null && (g.type == null || g.type == 0) && g.is_closed != 0) {
                list.add(new MenuItemDetails(R.string.label_requests, REQUESTS));
            }
            list.add(new MenuItemDetails(R.string.label_black_list, BAN_LIST));
        }
        if (KApplication.db.isAdminOrEditorInGroup(user_id, group_id)) {
            list.add(new MenuItemDetails(R.string.label_menu_status, STATUS));
        }
        final ArrayList<MenuItemDetails> menuItems = list;

        final Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.label_my_groups)
                .setItems(MenuItemDetails.toArray(list), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int code = menuItems.get(i).code;
                        switch (code) {
                            case EDIT:
                                showGroupSettingsActivity();
                                break;
                            case MANAGEMENT:
                                showManagementActivity();
                                break;
                            case BAN_LIST:
                                showGroupBlackList();
                                break;
                            case STATUS:
                                showStatusAcivity();
                                break;
                            case REQUESTS:
                                showRequestsToGroupActivity();
                                break;
                            case EDIT_AVATAR:
                                // cover must be set before requesting a photo, because
                                // photoChooserCallback, startSquareCrop and the code 6 result all
                                // read it later.
                                cover = false;
                                PhotoChooser.requestPhoto(GroupActivity.this, null, false, false, false, null);
                                break;
                            case EDIT_COVER:
                                cover = true;
                                PhotoChooser.requestPhoto(GroupActivity.this, null, false, false, false, null);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * These codes only identify entries in the edit dialog, so they must stay distinct from one
     * another.
     */
    private static final int EDIT = 12;
    private static final int MANAGEMENT = 18;
    private static final int BAN_LIST = 8;
    private static final int STATUS = 19;
    private static final int REQUESTS = 17;
    private static final int EDIT_AVATAR = 11;
    private static final int EDIT_COVER = 20;

    public final void showMembersActivity() {
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, CheckMembersActivity.class);
        intent.putExtra("com.zaltatro.app.friends_invite", true);
        // Result code 1 returns the chosen user ids to onActivityResult for inviting.
        GroupActivity.this.startActivityForResult(intent, 1);
    }

    public final View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            downloadAvatarsAlbum();
        }
    };

    /**
     * True while a cover is being picked and false for an avatar; set in showEditOptionsDialog.
     */
    public boolean cover;

    /**
     * Fetches photos for owner -group_id from album -6 off the UI thread and shows them through
     * avatars_photos_callback.
     */
    public final void downloadAvatarsAlbum() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.getPhotos(-group_id, -6L, null, null, true, avatars_photos_callback, GroupActivity.this);
                showProgressBar(false);
            }
        }.start();
    }

    public final Callback avatars_photos_callback = new Callback(this) {

        @Override
        public void ready(Object response) {
            ArrayList pa = (ArrayList) response;
            showAvatarImage(pa);
        }
    };

    /**
     * For a null or empty result, falls back to one Photo made from the group's big photo, or the
     * medium one when big is null. With no group loaded, nothing opens.
     */
    public final void showAvatarImage(ArrayList pa) {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, PhotoViewerActrivity.class);
        if (pa == null) {
            pa = new ArrayList<>();
        }
        if (pa.isEmpty()) {
            if (g == null) {
                return;
            }
            Photo photo = new Photo();
            if (g.photo_big != null) {
                photo.src_big = g.photo_big;
            } else {
                photo.src_big = g.photo_medium;
            }
            pa.add(photo);
        }
        intent.putExtra("com.zaltatro.app.photos", pa);
        GroupActivity.this.startActivity(intent);
    }

    public final void startDialogs() {
        Intent intent = new Intent();
        intent.setClass(GroupActivity.this, DialogsActivity.class);
        intent.putExtra("group_id", group_id);
        startActivity(intent);
    }

    /**
     * With a stored session for the group, the dialogs open at once. Otherwise admins choose
     * between logging in for the group (result code 5) and pasting a token, and other users go
     * straight to the token dialog.
     */
    public final View.OnClickListener messagesReadClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(KApplication.getSession(group_id) != null) {
                startDialogs();
                return;
            }
            if (KApplication.db.isAdminInGroup(user_id, group_id)) {
                ArrayList<MenuItemDetails> list = new ArrayList<>();
                list.add(new MenuItemDetails("- Повторно авторизоваться (этот вариант не работает, ждём исправления от ВК)", 0));
                list.add(new MenuItemDetails("- Скопировать ключ доступа с сайта ВК (этот вариант работает, можно пользоваться)", 1));
                final ArrayList<MenuItemDetails> menuItems = list;
                new AlertDialog.Builder(GroupActivity.this)
                        .setItems(MenuItemDetails.toArray(list), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (menuItems.get(i).code) {
                                    case 0:
                                        Intent intent = new Intent();
                                        intent.setClass(GroupActivity.this, LoginActivity.class);
                                        intent.putExtra("group_id", group_id);
                                        startActivityForResult(intent, 5);
                                        break;
                                    case 1:
                                        showGroupTokenDialog();
                                        break;
                                }
                            }
                        }).create().show();
                return;
            }
            showGroupTokenDialog();
        }
    };

    /**
     * Tokens shorter than 50 characters are dropped without a message as the dialog closes. Longer
     * ones are stored under group_id and the dialogs screen opens.
     */
    public final void showGroupTokenDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.group_messages);

        final LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.group_messages_token, null);

        final EditText input = (EditText) dialogView.findViewById(R.id.token);

        alert.setView(dialogView);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String token = input.getText().toString();
                if(token.length() < 50)
                    return;
                KApplication.addGroupToken(token, group_id);
                startDialogs();
            }
        });

        alert.setNegativeButton(R.string.label_cancel, null);

        final Dialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Avatars first go through PhotoUploadOptionsActivity (code 0, then cropping). Covers skip the
     * options and go straight to cropping the first uri with resize option 0 and rotation 0. Album
     * picks and cancel do nothing.
     */
    public final PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
        @Override
        public void selected(ArrayList uris) {
            if (!cover) {
                editPhotoBeforeUpload(uris);
            } else {
                startSquareCrop((Uri) uris.get(0), 0, 0);
            }
        }

        @Override
        public void selectedFromAlbum(ArrayList uris) {

        }

        @Override
        public void canceled() {

        }
    };

    private void editPhotoBeforeUpload(ArrayList uris) {
        Intent intent = new Intent(this, PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 0);
    }

    /**
     * A finished upload triggers a refresh, so the new avatar or cover URL is loaded.
     */
    public final UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(ArrayList photoIds) {
            refreshInThread();
        }
    };

    /**
     * Nested subclass that only forwards its constructor, used by statusClickListener to show the
     * audio context menu.
     */
    public static class AudioClickHelper extends com.zaltatro.app.AudioClickHelper {
        public AudioClickHelper(BaseActivity activity, AudioClickHelperCallback callback) {
            super(activity, callback);
        }
    }

    /**
     * Defaults to true, so covers are shown until the user turns them off.
     */
    public boolean getCoverEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("group_cover_en", true);
    }

    public void setCoverEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean("group_cover_en", enabled).apply();
    }

    /**
     * Defaults to false, which selects the newer layout.
     */
    public static boolean isOldUI() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("old_group_1", false);
    }
}
