/*
 * Shows a set of photos as full-screen pages the user swipes through, and offers the actions for
 * the photo on screen: likes, comments, tags, saving, sharing, editing, moving and deleting. The
 * photos come either as a list passed in the launching intent or from a PhotoList that fetches an
 * owner's album. That list is handed to a PhotoViewerAdapter inside a ContentLayout. Each time a
 * swipe settles, currentPhoto is re-read from the visible page, then the caption, the counters and
 * the tag overlays are redrawn, and counts for nearby photos are requested once per pid. Network
 * work runs on new threads through KApplication.session with Callback objects, which update the
 * local database and post UI changes back with runOnUiThread. Most methods read the shared fields
 * currentPhoto, photoTags and photoTagsState at the moment they run.
 */
package com.zaltatro.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.PhotoTag;
import com.zaltatro.app.api.User;
import com.zaltatro.app.imagezoom.ImageViewTouchBase;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.utils.PrefsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements ContentLayout.ViewChangeListener so that the pager reports settled swipes, horizontal
 * scrolling and vertical swipes back to this activity.
 */
public class PhotoViewerActrivity extends BaseActivity implements ContentLayout.ViewChangeListener {
    /**
     * onActivityResult matches this request code when PhotoEditActivity returns an edited caption;
     * request codes 1 and 11 are used there as plain literals.
     */
    public final int REQUEST_PHOTO_EDIT = 12;
    /**
     * onActivityResult matches this request code when the album picker opened by showAlbums
     * returns a target album id.
     */
    public final int REQUEST_PHOTO_MOVE = 13;

    public PhotoViewerAdapter photo_viewer_adapter;
    public ContentLayout content_layout;
    public TextView tv_description;
    public TextView tv_likes_count;
    public TextView tv_comments_count;
    public TextView tv_tags_count;
    public ImageView iv_comments_marker;
    public ImageView iv_liked_marker;
    public ImageButton btn_comments;
    public ImageButton btn_tags;

    /**
     * Holds the adapter's photo list. When the photos come from PhotoList, this field is the same
     * list object as photoList.photos, so pages loaded later show up here as well.
     */
    public ArrayList<Photo> photos = new ArrayList<>();
    /**
     * Photo on the visible page. onCreate sets it from the start position and onFinishedScroll
     * sets it on each settled swipe. Background callbacks read it when they finish, not when the
     * request was made.
     */
    public Photo currentPhoto;
    public LinearLayout ll_placeholder_info;
    public LinearLayout ll_zoom_buttons;
    public FrameLayout fl_tags_placeholder;
    public LinearLayout ll_counters;

    /**
     * Comes from the "high_quality" extra; openHighQuality sets it. When true, displayCounts hides
     * the counters block and fillMenuItems leaves out the "original" item.
     */
    public boolean high_quality;
    /**
     * Album owner passed in the intent. It is used to fetch the album, to move photos between
     * albums, and as the fallback owner when opening comments.
     */
    public long owner_id;

    /**
     * Stays null when the intent carries a ready photo list; in that case onFinishedScroll skips
     * paging.
     */
    public PhotoList photoList;
    /**
     * info_position_offset and info_total_count make the page label show a position inside a
     * larger set than the one loaded here; displayPhotoInfo shows how they combine.
     */
    public int info_position_offset;
    public int info_total_count;
    /**
     * True when the first photo's src contains "story". It hides the counters, skips refreshCounts
     * and skips the menu button setup.
     */
    public boolean is_story;
    /**
     * Sent as comment type 1 instead of 0 when opening comments or writing a new comment.
     */
    public boolean is_graffiti = false;

    /**
     * The three zoom buttons each pass a fixed code (1, 0 or -1) to setZoom; ImageViewTouchBase
     * gives these codes their meaning.
     */
    public final View.OnClickListener zoom_leftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setZoom(1);
        }
    };
    public final View.OnClickListener zoom_centerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setZoom(0);
        }
    };
    public final View.OnClickListener zoom_rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setZoom(-1);
        }
    };

    /**
     * Tag overlays are placed from the image matrix, so any zoom change clears them and schedules
     * a redraw 350 ms later through postRunShowPhotoTags.
     */
    public final PhotoViewerAdapter.OnPhotoZoomingListener zooming_listener = new PhotoViewerAdapter.OnPhotoZoomingListener() {
        @Override
        public void onPhotoZoomed(boolean is_zooming) {
            content_layout.is_zooming = is_zooming;
            hidePhotoTags();
            postRunShowPhotoTags();
        }

        @Override
        public void onSingleTap() {
            // A single tap toggles the info panels only while the "key_photo_click" preference is
            // on. Otherwise the menu offers item 15 for the same toggle.
            if (isPhotoClickEnabled()) {
                setShowHideInfoPanels();
            }
        }
    };

    /**
     * Receives the tag list requested by getPhotoTags on a worker thread. Both the error toast and
     * the redraw are posted to the UI thread.
     */
    public final Callback tag_callback = new Callback(this) {
        @Override
        public void error(Throwable ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PhotoViewerActrivity.this, R.string.toast_failed_to_get_phototag, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void ready(Object data) {
            // A null result keeps the current photoTags. A non-empty list is kept only if its
            // first tag's pid equals the pid of the photo now on screen, so a reply that arrives
            // after a swipe clears the tags instead of drawing them on the wrong photo.
            if (data != null) {
                ArrayList<PhotoTag> tags = (ArrayList<PhotoTag>) data;
                if (!tags.isEmpty() && currentPhoto.pid == (tags.get(0).pid)) {
                    photoTags = tags;
                } else {
                    photoTags = null;
                }
            }
            showPhotoTagsUI();
        }
    };

    /**
     * Tags for one photo. showPhotoTags and tag_callback check whether they belong to currentPhoto
     * by comparing the first element's pid.
     */
    public ArrayList<PhotoTag> photoTags;
    // 0 - tags hidden, 2 - tags shown with names
    public int photoTagsState = 0;
    /**
     * Created with the no-argument Handler constructor while the activity is built on the main
     * thread, so the delayed tag redraws posted here run on the UI thread.
     */
    public final Handler handlerTimer = new Handler();
    /**
     * Runs after the server accepts a like. It records the like for the signed-in user in the
     * local database, then stores the like_count that like() already raised, passing null for the
     * comment count.
     */
    public final Callback callback_like = new Callback(this) {
        @Override
        public void ready(Object data) {
            long me = Long.parseLong(KApplication.session.getMid());
            KApplication.db.createOrUpdateWallLike(Long.parseLong(currentPhoto.owner_id), currentPhoto.pid, me, true, 1);
            if (currentPhoto.like_count != null) {
                KApplication.db.updatePhotoLikes(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id), currentPhoto.like_count, null);
            }
        }
    };
    /**
     * Mirror of callback_like for removing a like. It writes the like as removed and stores the
     * count that unlike() already lowered.
     */
    public final Callback callback_unlike = new Callback(this) {
        @Override
        public void ready(Object data) {
            long me = Long.parseLong(KApplication.session.getMid());
            KApplication.db.createOrUpdateWallLike(Long.parseLong(currentPhoto.owner_id), currentPhoto.pid, me, false, 1);
            if (currentPhoto.like_count != null) {
                KApplication.db.updatePhotoLikes(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id), currentPhoto.like_count, null);
            }
        }
    };

    /**
     * like() and unlike() change user_likes and like_count at once, before their network threads
     * finish. That is why displayCounts right after them already shows the new state. A null
     * user_likes counts as not liked.
     */
    public final View.OnClickListener likes_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentPhoto == null) {
                return;
            }
            boolean liked = currentPhoto.user_likes != null && currentPhoto.user_likes;
            if (liked) {
                unlike();
            } else {
                like();
            }
            displayCounts();
            Helper.reportItemClick(PhotoViewerActrivity.this.getClass().getSimpleName(), "like");
        }
    };

    /**
     * Opens the list of users who liked the photo only when there is a positive like count.
     * Otherwise it returns false and leaves the long press unconsumed.
     */
    public final View.OnLongClickListener likes_OnLongClickListerer = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Helper.reportItemClick(PhotoViewerActrivity.this.getClass().getSimpleName(), "like_long");
            if (currentPhoto == null || currentPhoto.like_count == null || currentPhoto.like_count <= 0) {
                return false;
            }
            wholikes();
            return true;
        }
    };

    public final View.OnClickListener details_OnClickListerer = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            showPhotoDetailsActivity();
            Helper.reportItemClick(PhotoViewerActrivity.this.getClass().getSimpleName(), "details");
        }
    };


    public final View.OnClickListener comments_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShowCommentsActivity();
            Helper.reportItemClick(PhotoViewerActrivity.this.getClass().getSimpleName(), "comments");
        }
    };

    public final View.OnLongClickListener comments_OnLongClickListerer = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Helper.reportItemClick(PhotoViewerActrivity.this.getClass().getSimpleName(), "comments_long");
            ShowNewCommentActivity();
            return true;
        }
    };

    /**
     * Toggles the tag overlay only for photos that report at least one tag; the click is reported
     * either way.
     */
    public final View.OnClickListener tags_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (currentPhoto != null && currentPhoto.tags_count != null && currentPhoto.tags_count > 0) {
                OnPhotoTags();
            }
            Helper.reportItemClick(PhotoViewerActrivity.this.getClass().getSimpleName(), "tags");
        }
    };

    public final View.OnClickListener share_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showShareDialog();
            Helper.reportItemClick(PhotoViewerActrivity.this.getClass().getSimpleName(), "share");
        }
    };

    /**
     * Static, so it is shared by every instance of this activity. getPhotosToRequest adds a pid
     * before its counts are requested, and refreshCounts skips the current photo when its pid is
     * already a key. Nothing in this class removes keys.
     */
    public static final HashMap<Long, Boolean> updated_counts = new HashMap<>();
    /**
     * Receives fresh counters for the batch built by getPhotosToRequest. It first copies them into
     * the matching photos in the list, then saves likes and comment counts to the database, and
     * finally redraws on the UI thread.
     */
    public final Callback counters_callback = new Callback(this) {
        @Override
        public void error(Throwable ex) {
            ex.printStackTrace();
        }

        @Override
        public void ready(Object data) {
            ArrayList<Photo> photos_fixed = (ArrayList<Photo>) data;
            for (Photo photo : photos_fixed) {
                updatePhotoCounts(photo);
            }

            for (Photo photo : photos_fixed) {
                KApplication.db.updatePhotoLikes(photo.pid, Long.parseLong(photo.owner_id), photo.like_count, photo.comments_count);
            }
            displayCountsInUiThread(null);
        }
    };
    /**
     * Receives the pid of the copy made by saveToMyAlbum; onSuccessPhotoCopy shows a toast only
     * when the pid is not null.
     */
    public final Callback photo_copy_callback = new Callback(this) {
        @Override
        public void ready(Object data) {
            Long newPid = (Long) data;
            onSuccessPhotoCopy(newPid);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On API level 31 and above, sets the inherited no_wallpaper flag before super.onCreate
        // runs.
        if (android.os.Build.VERSION.SDK_INT >= 31)
            no_wallpaper = true;
        super.onCreate(savedInstanceState);
        // Setup is wrapped in a catch for Throwable. A failure is reported and, for
        // OutOfMemoryError, the image loader's memory cache is cleared. The activity then stays
        // open with whatever setup had finished.
        try {
            // The fullscreen window flag is skipped when isMeizu matches the device model.
            if (!isMeizu())
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            no_translucent_status = true;
            setContentView(R.layout.photo_viewer);
            setTitle(R.string.label_photo);

            content_layout = findViewById(R.id.image_layout);
            tv_description = findViewById(R.id.tv_description);
            tv_description.setOnClickListener(details_OnClickListerer);
            ll_placeholder_info = findViewById(R.id.ll_placeholder_info);
            ll_zoom_buttons = findViewById(R.id.ll_zoom_buttons);
            fl_tags_placeholder = findViewById(R.id.fl_tags_placeholder);
            View iv_zoom_left = findViewById(R.id.iv_zoom_left);
            iv_zoom_left.setOnClickListener(zoom_leftListener);
            View iv_zoom_center = findViewById(R.id.iv_zoom_center);
            iv_zoom_center.setOnClickListener(zoom_centerListener);
            View iv_zoom_right = findViewById(R.id.iv_zoom_right);
            iv_zoom_right.setOnClickListener(zoom_rightListener);

            ImageButton btn_likes = findViewById(R.id.btn_likes);
            btn_comments = findViewById(R.id.btn_comments);
            btn_tags = findViewById(R.id.btn_tags);

            btn_likes.setOnClickListener(likes_OnClickListerer);
            btn_likes.setOnLongClickListener(likes_OnLongClickListerer);
            btn_comments.setOnClickListener(comments_OnClickListerer);
            btn_comments.setOnLongClickListener(comments_OnLongClickListerer);
            btn_tags.setOnClickListener(tags_OnClickListerer);
            View btn_share = findViewById(R.id.btn_share);
            btn_share.setOnClickListener(share_OnClickListerer);

            // The "photo_save_button_1" preference, true by default, decides whether the save
            // button is wired or its parent container is hidden.
            if (PrefsCache.getPrefs().getBoolean("photo_save_button_1", true)) {
                findViewById(R.id.save).setOnClickListener(view -> {
                    checkPermissionAndSave();
                    Helper.reportItemClick(getClass().getSimpleName(), "save");
                });
            } else {
                ((View)findViewById(R.id.save).getParent()).setVisibility(View.GONE);
            }

            tv_likes_count = findViewById(R.id.tv_likes_count);
            tv_comments_count = findViewById(R.id.tv_comments_count);
            tv_tags_count = findViewById(R.id.tv_tags_count);
            iv_liked_marker = findViewById(R.id.iv_liked_marker);
            iv_comments_marker = findViewById(R.id.iv_comments_marker);
            ll_counters = findViewById(R.id.ll_counters);
            findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentPhoto == null) return;
                    Helper.openMap(currentPhoto.lat, currentPhoto.lon, PhotoViewerActrivity.this);
                }
            });
            // The start page comes from the intent. On recreation the saved position replaces it,
            // and the info panel is shown again if it was visible when the state was saved.
            int start_position = getIntent().getIntExtra("com.zaltatro.app.position", 0);
            high_quality = getIntent().getBooleanExtra("high_quality", false);


            if (savedInstanceState != null) {
                start_position = savedInstanceState.getInt("position");
                boolean panels_visible = savedInstanceState.getBoolean("panels_visible");
                if (panels_visible) {
                    showPlaceholderInfo(View.VISIBLE);
                }
            }

            owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0L);

            // Uses the serialized list from the intent when present. Otherwise it creates a
            // PhotoList for owner_id and "album_id", whose listener hands photoList.photos to the
            // adapter on the UI thread. The null check there covers updates that arrive after
            // onDestroy has cleared photoList.
            if (getIntent().hasExtra("com.zaltatro.app.photos")) {
                photos = (ArrayList<Photo>) getIntent().getSerializableExtra("com.zaltatro.app.photos");
            } else {
                long album_id = getIntent().getLongExtra("album_id", 0);
                photoList = new PhotoList(owner_id, album_id, () -> runOnUiThread(() -> {
                    if (photoList == null) return;
                    photo_viewer_adapter.setPhotos(photoList.photos);
                }));
                photoList.fetchPhotos();
                photos = photoList.photos;
                // state 0 is the value onFinishedScroll requires before it asks photoList for more
                // pages.
                photoList.state = 0;
            }

            info_position_offset = getIntent().getIntExtra("com.zaltatro.app.info_position_offset", 0);
            info_total_count = getIntent().getIntExtra("com.zaltatro.app.info_total_count", 0);
            is_graffiti = getIntent().getBooleanExtra("com.zaltatro.app.is_graffiti", false);
            // The adapter, pager and first page are set up only when a list exists. currentPhoto
            // is taken at start_position, which has to be a valid index into photos.
            if (photos != null) {
                photo_viewer_adapter = new PhotoViewerAdapter(photos, this);
                if (high_quality) {
                    photo_viewer_adapter.setHighQuality();
                }
                photo_viewer_adapter.setOnZoomingListener(zooming_listener);
                content_layout.setAdapter(photo_viewer_adapter);
                content_layout.setCurrentScreen(start_position);
                currentPhoto = photos.get(start_position);
                is_story = currentPhoto.src != null && currentPhoto.src.contains("story");
                if (!is_story) {
                    setupMenuButton();
                }
                content_layout.setViewChangeListener(this);
                showPlaceholderInfo(View.VISIBLE);
                showZoomButtons();
                showHideInfoPanels();
                displayPhotoInfo();
                // The root background turns white and the navigation bar colour is adjusted only
                // when the first photo's caption passes isGraffiti.
                if (!photos.isEmpty() && isGraffiti(photos.get(0).phototext)) {
                    findViewById(R.id.root).setBackgroundColor(Color.WHITE);
                    Helper.fixNavBarColor(this, true);
                } else {
                    Helper.fixNavBarColor(this, false);
                }
            }
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
            if (ex instanceof OutOfMemoryError) {
                KApplication.getImageLoader().clearMemoryCache();
            }
        }
    }

    /**
     * Case-sensitive prefix test on a caption; null gives false. For example "GRAF_12" and "tg1"
     * pass, while "graf_12" does not.
     */
    public static boolean isGraffiti(String caption) {
        return caption != null && (caption.startsWith("GRAF_") || caption.startsWith("graffiti") || caption.startsWith("stickers_") || caption.startsWith("tg"));
    }

    /**
     * True only when Build.MODEL equals one of three fixed model strings. Any exception while
     * reading it gives false.
     */
    public static boolean isMeizu() {
        try {
            String model = Build.MODEL;
            return model.equals("M040") || model.equals("M353") || model.equals("M351");
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Releases the adapter and detaches it and this listener from the pager. It also clears
     * photoList's listener so a fetch that completes later no longer calls back into this
     * activity.
     */
    @Override
    public void onDestroy() {
        if (photo_viewer_adapter != null) {
            photo_viewer_adapter.Destroy();
            photo_viewer_adapter = null;
        }
        if (content_layout != null) {
            content_layout.setAdapter(null);
            content_layout.setViewChangeListener(null);
            content_layout = null;
        }
        if (photoList != null) photoList.listener = null;
        photoList = null;
        super.onDestroy();
    }

    /**
     * Runs when a swipe settles. The photo is read from the visible page view's tag, which the
     * adapter has to set to the Photo. Tags are cleared and set to hidden for the new page.
     */
    @Override
    public void onFinishedScroll(View newScreenView) {
        View currentScreenView = content_layout.getCurrentScreenView();
        if (currentScreenView == null) return;
        currentPhoto = (Photo) currentScreenView.getTag();
        displayPhotoInfo();
        clearPhotoTags();
        photoTagsState = 0;

        // Asks for the next page when the user reaches one of the last two loaded pages. For
        // example, with 20 pages, screens 18 and 19 trigger loadMore, but only while
        // photoList.state is 0.
        if (photoList != null && content_layout.getCurrentScreen() >= photo_viewer_adapter.getCount() - 2 && photoList.state == 0) {
            photoList.loadMore(this);
        }
    }

    @Override
    public void onVerticalSwipe() {
        if (isFinishing()) return;
        finish();
    }

    /**
     * Overlays are positioned for the settled page, so they are removed as soon as horizontal
     * scrolling starts.
     */
    @Override
    public void onScroll() {
        hidePhotoTags();
    }

    /**
     * Saves the page index and panel visibility that onCreate reads back. Nothing is saved if the
     * layout was never created or was already released.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (content_layout == null) return;
        outState.putInt("position", content_layout.getCurrentScreen());
        outState.putBoolean("panels_visible", ll_placeholder_info.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes from openSinglePhotoViewer. If tags are on screen, the cached list is
        // emptied and showPhotoTags(true) fetches it again so the new tag appears.
        if (requestCode == 1 && resultCode == RESULT_OK && photoTagsState > 0) {
            if (photoTags != null) photoTags.clear();
            showPhotoTags(true);
        }
        // Only the caption is updated locally from the result, and the label is then redrawn.
        if (requestCode == REQUEST_PHOTO_EDIT && resultCode == RESULT_OK) {
            String caption = data.getStringExtra("com.zaltatro.app.photo_caption");
            currentPhoto.phototext = caption;
            displayPhotoInfo();
        }
        // An album id of 0 or less in the result is ignored.
        if (requestCode == REQUEST_PHOTO_MOVE && resultCode == RESULT_OK) {
            long target_album_id = data.getLongExtra("com.zaltatro.app.aid", 0);
            if (target_album_id > 0)
                moveToAlbum(target_album_id);
        }
        // Request 11 comes from repostToGroup. The group id is negated to form the wall owner, so
        // group 5 posts to owner -5.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            long group_id = data.getLongExtra("group_id", 0);
            showWallPostForCurrentPhoto(-1 * group_id);
        }
    }

    /**
     * Builds the "n/total" label for the page. With offset 40 and total 100 on screen index 2 it
     * shows "43/100". With only a total of 100 it shows "3/100". Otherwise it uses the pager's
     * size, for example "3/10". An offset without a total falls to the last case.
     */
    @SuppressLint("SetTextI18n")
    public final void displayPhotoInfo() {
        int screen = content_layout.getCurrentScreen();
        String index;
        if (info_position_offset > 0 && info_total_count > 0) {
            screen += info_position_offset;
            screen += 1;
            index = screen + "/" + info_total_count;
        } else if (info_total_count > 0) {
            screen += 1;
            index = screen + "/" + info_total_count;
        }
        else {
            screen += 1;
            index = screen + "/" + content_layout.getScreenCount();
        }
        tv_description.setVisibility(View.VISIBLE);
        // A single-page viewer shows no index. The caption is shown alone, or the view is hidden
        // when the caption is empty. With more pages the index goes in front of the caption.
        if (content_layout.getScreenCount() == 1 && Helper.empty(currentPhoto.phototext)) {
            tv_description.setVisibility(View.GONE);
        } else if (content_layout.getScreenCount() == 1 && Helper.isNotEmpty(currentPhoto.phototext)) {
            tv_description.setText(currentPhoto.phototext);
        } else {
            if (Helper.isNotEmpty(currentPhoto.phototext))
                tv_description.setText(index + " " + currentPhoto.phototext);
            else
                tv_description.setText(index);
        }
        // Then shows the location button only when the photo has a latitude, redraws the counters
        // from cached values, and requests fresh counts.
        findViewById(R.id.location).setVisibility(currentPhoto.lat == null ? View.GONE : View.VISIBLE);
        displayCounts();
        refreshCounts();
    }

    /**
     * Skips photos with pid 0, stories, and pids already in updated_counts. Otherwise the batch is
     * chosen on the UI thread and the request is sent from a new thread, which gives up if no
     * session exists.
     */
    public final void refreshCounts() {
        if (currentPhoto.pid == 0 || is_story || updated_counts.containsKey(currentPhoto.pid)) return;
        ArrayList<Photo> photos_to_request = getPhotosToRequest();
        if (photos_to_request.isEmpty()) return;

        new Thread() {
            @Override
            public void run() {
                String photos_list = photosToParam(photos_to_request);
                Session session = KApplication.session;
                if (session == null) return;
                session.getPhotoCountsByIdWithExecute(photos_list, counters_callback, PhotoViewerActrivity.this);
            }
        }.start();
    }

    /**
     * Collects up to 17 photos, from 6 before to 10 after the current index, clipped to the list
     * bounds. For example, index 3 in a list of 8 yields indexes 0 to 7. Each chosen pid is marked
     * in updated_counts right away, so later calls do not ask for it again.
     */
    public final ArrayList<Photo> getPhotosToRequest() {
        int i = photos.indexOf(currentPhoto);
        ArrayList<Photo> photos_fixed = new ArrayList<>(17);
        for (int j = i - 6; j <= i + 10; j++) {
            if (j < 0 || j >= photos.size()) continue;
            Photo photo = photos.get(j);
            if (updated_counts.containsKey(photo.pid)) continue;

            photos_fixed.add(photo);
            updated_counts.put(photo.pid, true);
        }
        return photos_fixed;
    }

    /**
     * Joins photos as owner_pid, adding _access_key when there is one, separated by commas. Owner
     * "5", pid 7, key "k" followed by owner "-3", pid 9 gives "5_7_k,-3_9". An empty list gives an
     * empty string.
     */
    public final String photosToParam(ArrayList<Photo> photos) {
        String photos_list = "";
        for (Photo photo : photos) {
            if (!TextUtils.isEmpty(photos_list)) {
                photos_list += ",";
            }
            photos_list += photo.owner_id + "_" + photo.pid;
            if (!TextUtils.isEmpty(photo.access_key)) {
                photos_list += "_" + photo.access_key;
            }
        }
        return photos_list;
    }

    /**
     * Hides the whole counters block when there is no photo, for pid 0, and in high-quality mode.
     * The like count is shown only when above zero. The like marker uses the theme's like colour
     * when user_likes is true and white otherwise.
     */
    public final void displayCounts() {
        if (currentPhoto == null || currentPhoto.pid == 0 || high_quality) {
            ll_counters.setVisibility(View.GONE);
            return;
        }

        if (currentPhoto.like_count != null && currentPhoto.like_count > 0) {
            tv_likes_count.setText(String.valueOf(currentPhoto.like_count));
            tv_likes_count.setVisibility(View.VISIBLE);
        } else {
            tv_likes_count.setVisibility(View.GONE);
        }
        iv_liked_marker.setColorFilter(currentPhoto.user_likes != null && currentPhoto.user_likes ? ColorTheme.getColorTheme().getLikeColor() : Color.WHITE);
        if (currentPhoto.comments_count != null && currentPhoto.comments_count > 0) {
            tv_comments_count.setText(String.valueOf(currentPhoto.comments_count));
            tv_comments_count.setVisibility(View.VISIBLE);
            btn_comments.setEnabled(true);
            iv_comments_marker.setImageResource(R.drawable.footer_comments_icon);
        } else {
            tv_comments_count.setVisibility(View.GONE);
            btn_comments.setEnabled(true);
            iv_comments_marker.setImageResource(R.drawable.footer_comments_icon);
        }
        // The tags button's parent container is shown only for a positive tags_count, and its
        // count text is set only then.
        if (currentPhoto.tags_count != null && currentPhoto.tags_count > 0) {
            ((View)btn_tags.getParent()).setVisibility(View.VISIBLE);
            tv_tags_count.setText(String.valueOf(currentPhoto.tags_count));
        } else {
            ((View)btn_tags.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Lets network callbacks redraw the counters. The work is posted to the UI thread and skipped
     * when the activity is finishing.
     */
    public final void displayCountsInUiThread(final Photo photo) {
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayCounts();
            }
        });
    }

    /**
     * Looks up img_photo_view inside the visible page and acts only when it is an
     * ImageViewTouchBase.
     */
    public final void setZoom(int type) {
        final View view = content_layout.getCurrentScreenView().findViewById(R.id.img_photo_view);
        if (view instanceof ImageViewTouchBase) {
            ImageViewTouchBase itb = (ImageViewTouchBase) view;
            itb.setZoom(type);
        }
    }

    /**
     * The panels count as visible when the stored string is "1", which is also the default.
     */
    public final boolean getInfoPanelsFlag() {
        return PrefsCache.getPrefs().getString("key_info_panels", "1").equals("1");
    }

    public final boolean isPhotoClickEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_photo_click", true);
    }

    /**
     * Flips the stored flag first, so that showHideInfoPanels reads the new value.
     */
    public final void setShowHideInfoPanels() {
        changeInfoPanelsFlag();
        showHideInfoPanels();
    }

    /**
     * When the flag is on, the counters stay hidden for stories while the caption panel is shown.
     */
    public final void showHideInfoPanels() {
        boolean panels_visible = getInfoPanelsFlag();
        ll_counters.setVisibility(panels_visible && !is_story ? View.VISIBLE : View.GONE);
        ll_placeholder_info.setVisibility(panels_visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles "key_info_panels" between "1" and "0" in the default SharedPreferences. Any value
     * other than "1" becomes "1".
     */
    public final void changeInfoPanelsFlag() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String current_hide_bars = sp.getString("key_info_panels", "1");
        String new_value = "1".equals(current_hide_bars) ? "0" : "1";
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("key_info_panels", new_value);
        ed.apply();
    }

    /**
     * The zoom buttons are hidden unless "key2_show_zoom_buttons" is set; the default is false.
     */
    public final void showZoomButtons() {
        boolean zoom_enabled = PrefsCache.getPrefs().getBoolean("key2_show_zoom_buttons", false);
        ll_zoom_buttons.setVisibility(zoom_enabled ? View.VISIBLE : View.GONE);
    }

    public final void showPlaceholderInfo(int visibility) {
        ll_placeholder_info.setVisibility(visibility);
    }

    /**
     * Clears and rebuilds the menu each time it is prepared, so the items match the photo now on
     * screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        if (currentPhoto == null) return super.onPrepareOptionsMenu(menu);
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Item ids here are the cases handled in onOptionsItemSelected, and the third argument sets
     * the order. canEdit, canDelete and isMeOrFriend each query the database while the menu is
     * built.
     */
    @Override
    public boolean fillMenuItems(Menu menu) {
        if (currentPhoto == null) return false;

        if (currentPhoto.pid != 0) {
            menu.add(Menu.NONE, 8, 1001, R.string.who_likes);
        }
        menu.add(Menu.NONE, 3, 1009, R.string.label_save).setIcon(android.R.drawable.ic_menu_save);
        if (currentPhoto.pid != 0) {
            menu.add(Menu.NONE, 26, 1011, R.string.label_share).setIcon(android.R.drawable.ic_menu_send);
        }
        if (isMeOrFriend()) {
            menu.add(Menu.NONE, 11, 10015, R.string.label_menu_put_tag);
        }
        if (canEdit(currentPhoto)) {
            menu.add(Menu.NONE, 12, 10017, R.string.label_edit);
        }
        if (currentPhoto.pid != 0) {
            menu.add(Menu.NONE, 13, 10019, R.string.label_copy_video_link);
            menu.add(Menu.NONE, 27, 10022, getText(R.string.title_photo_info) + "/" + getText(R.string.label_photo_owner));
        }
        // The profile-photo item is offered only for the user's own photos whose album id is -6.
        if (currentPhoto.owner_id != null && isMy(Long.parseLong(currentPhoto.owner_id))) {
            if (currentPhoto.aid == -6) {
                menu.add(Menu.NONE, 35, 10023, R.string.make_profile_photo);
            }
        }
        menu.add(Menu.NONE, 4, 10024, R.string.set_as).setIcon(android.R.drawable.ic_menu_set_as);
        // The show/hide info item is offered only when tap toggling is off. Its label follows the
        // current panel flag.
        if (!isPhotoClickEnabled()) {
            if (getInfoPanelsFlag()) menu.add(Menu.NONE, 15, 10025, R.string.label_hide_info);
            else menu.add(Menu.NONE, 15, 10025, R.string.label_show_info);

        }

        // Saving a copy and reporting are offered only for photos owned by someone other than the
        // signed-in user.
        if (currentPhoto.owner_id != null && !isMy(Long.parseLong(currentPhoto.owner_id))) {
            menu.add(Menu.NONE, 24, 1027, R.string.label_save_to_my_album).setIcon(android.R.drawable.ic_menu_save);
        }
        if (canDelete(currentPhoto))
            menu.add(Menu.NONE, 29, 1029, R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
        if (currentPhoto.owner_id != null && !isMy(Long.parseLong(currentPhoto.owner_id))) {
            menu.add(Menu.NONE, 34, 10024 + 9, R.string.label_complain_report);
        }
        menu.add(Menu.NONE, 38, 10024 + 19, R.string.search_in_google);
        if (!high_quality && currentPhoto.pid != 0) {
            menu.add(Menu.NONE, 39, 10024 + 29, R.string.original);
        }

        // Added only while the system has touch exploration turned on.
        if (isBlind()) {
            menu.add(Menu.NONE, 40, 10024 + 29, "Получить описание");
        }
        return true;
    }

    /**
     * Reads touch-exploration state from the system AccessibilityManager through the application
     * context.
     */
    public static boolean isBlind() {
        AccessibilityManager accessibilityManager = (AccessibilityManager)KApplication.current.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager.isTouchExplorationEnabled();
    }

    /**
     * Needs a pid, an owner id and a cached copy in the local database. Negative owner ids then
     * allow deletion, and positive ones only when they equal the session user id. Any exception is
     * reported and gives false.
     */
    public static boolean canDelete(Photo photo) {
        try {
            if (photo.pid == 0 || photo.owner_id == null) return false;
            Photo photo_from_db = KApplication.db.fetchPhotoFull(photo.pid, Long.parseLong(photo.owner_id));
            if (photo_from_db == null) return false;

            if (Long.parseLong(photo.owner_id) < 0)
                return true;
            return Long.parseLong(photo.owner_id) == Long.parseLong(KApplication.session.getMid());
        } catch (Exception ex) {
            Helper.reportError(ex, photo != null ? "pid=" + photo.pid : null);
            return false;
        }
    }

    /**
     * Same rule as canDelete, except that false is also returned when the cached copy's album id
     * is -6.
     */
    public static boolean canEdit(Photo photo) {
        try {
            if (photo.pid == 0 || photo.owner_id == null) return false;
            Photo photo_from_db = KApplication.db.fetchPhotoFull(photo.pid, Long.parseLong(photo.owner_id));
            if (photo_from_db == null) return false;
            if (photo_from_db.aid == -6) return false;

            long owner = Long.parseLong(photo.owner_id);
            long me = Long.parseLong(KApplication.session.getMid());
            if (owner < 0)
                return true;
            return owner == me;
        } catch (Exception ex) {
            Helper.reportError(ex, photo != null ? "pid=" + photo.pid : null);
            return false;
        }
    }

    /**
     * Dispatches by the ids that fillMenuItems assigns. Case 40 breaks out of the switch and
     * returns the superclass result rather than true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem more) {
        switch (more.getItemId()) {
            case 1:
                ShowCommentsActivity();
                return true;
            case 2:
                ShowNewCommentActivity();
                return true;
            case 3:
                checkPermissionAndSave();
                return true;
            case 4:
                SetAs();
                return true;
            case 6:
                like();
                return true;
            case 7:
                unlike();
                return true;
            case 8:
                wholikes();
                return true;
            case 9:
                OnPhotoTags();
                return true;
            case 11:
                openSinglePhotoViewer();
                return true;
            case 12:
                showEditDialog();
                return true;
            case 13:
                showCopyPhotoLinkDialog();
                return true;
            case 15:
                setShowHideInfoPanels();
                return true;
            case 24:
                saveToMyAlbum();
                return true;
            case 26:
                showShareDialog();
                return true;
            case 27:
                showPhotoDetailsActivity();
                return true;
            case 29:
                confirmDeletePhoto(currentPhoto);
                return true;
            case 34:
                // Reports the current photo by pid and parsed owner id.
                ReportHelper helper = new ReportHelper(this);
                helper.showReportPhotoDialog(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id));
                return true;
            case 35:
                makeMainProfilePhoto();
                return true;
            case 38:
                chooseSearchEngine();
                return true;
            case 39:
                openHighQuality();
                return true;
            case 40:
                describeForBlindPrompt();
                break;
        }
        return super.onOptionsItemSelected(more);
    }

    /**
     * Opens the tag-placing viewer with request code 1. onActivityResult uses that code to refetch
     * tags after a successful result.
     */
    public final void openSinglePhotoViewer() {
        Intent intent = new Intent();
        intent.setClass(this, SinglePhotoViewer.class);
        intent.putExtra("com.zaltatro.app.put_tag", true);
        intent.putExtra("com.zaltatro.app.photo", this.currentPhoto);
        startActivityForResult(intent, 1);
    }

    /**
     * Album id -7 shows only the description item. Otherwise a second item opens the album picker
     * used for moving. Exceptions from either choice are reported.
     */
    private void showEditDialog() {
        boolean only_description_change = currentPhoto.aid == -7;
        CharSequence[] titles = new CharSequence[only_description_change ? 1 : 2];
        titles[0] = getText(R.string.label_change_description) + "/место";
        if (!only_description_change) {
            titles[1] = getText(R.string.label_move_to_album);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_edit);
        builder.setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (which == 0) {
                        photoEdit();
                    } else if (which == 1) {
                        showAlbums();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Opens the album list for owner_id in selection mode; the choice comes back under
     * REQUEST_PHOTO_MOVE.
     */
    public final void showAlbums() {
        Intent intent = new Intent();
        intent.setClass(this, AlbumsActivity2.class);
        intent.putExtra("com.zaltatro.app.owner_id", owner_id);
        intent.putExtra("com.zaltatro.app.select_for_move", true);
        startActivityForResult(intent, REQUEST_PHOTO_MOVE);
    }

    /**
     * Moves the photo on the server from a worker thread. When the result is 1, the local copy is
     * updated: the link under the old album is deleted first, because that uses currentPhoto.aid,
     * and only then are aid and the new link written.
     */
    public final void moveToAlbum(final long target_album_id) {
        final Callback move_callback = new Callback(this) {
            @Override
            public void ready(Object data) {
                Integer result = (Integer) data;
                if (result != null && result == 1) {
                    KApplication.db.deleteAlbumPhoto(currentPhoto.aid, owner_id, currentPhoto.pid, Long.parseLong(currentPhoto.owner_id));
                    currentPhoto.aid = target_album_id;
                    KApplication.db.updatePhotoAlbumId(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id), target_album_id);
                    KApplication.db.createAlbumPhoto(currentPhoto.pid, target_album_id, owner_id, Long.parseLong(currentPhoto.owner_id));
                    displayToast(R.string.toast_success_photo_moved);
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                KApplication.session.movePhoto(owner_id, target_album_id, currentPhoto.pid, move_callback, PhotoViewerActrivity.this);
            }
        }.start();
    }

    /**
     * Asks the server, from a worker thread, to copy the photo (with its access key) into the
     * user's album; photo_copy_callback handles the reply.
     */
    public final void saveToMyAlbum() {
        new Thread() {
            @Override
            public void run() {
                KApplication.session.photoCopy(Long.parseLong(currentPhoto.owner_id), currentPhoto.pid, currentPhoto.access_key, photo_copy_callback, PhotoViewerActrivity.this);
            }
        }.start();
    }

    /**
     * A null pid or a finishing activity means no toast is shown.
     */
    public final void onSuccessPhotoCopy(Long newPid) {
        if (newPid == null || isFinishing()) return;
        displayToast(R.string.toast_photo_saved_to_my_album);
    }

    /**
     * The list order and the codes differ, so the choice is dispatched by code and not by
     * position: tapping the first item gives code 1, which calls searchInYandex.
     */
    public final void chooseSearchEngine() {
        final ArrayList<MenuItemDetails> menus = new ArrayList<>();
        menus.add(new MenuItemDetails("Yandex", 1));
        menus.add(new MenuItemDetails("Google", 0));
        menus.add(new MenuItemDetails("Bing", 2));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int code = menus.get(which).code;
                if (code == 0) {
                    searchInGoogle();
                }
                if (code == 1) {
                    searchInYandex();
                }
                if (code == 2) {
                    searchInBing();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Percent-encodes src_big as UTF-8 and appends it as the image parameter of a reverse image
     * search URL opened in the browser. Any Throwable is caught and reported. The other two search
     * methods follow the same pattern.
     */
    public final void searchInGoogle() {
        try {
            String encoded_link = URLEncoder.encode(currentPhoto.src_big, "utf-8");
            String url = "http://www.google.com/searchbyimage?sbisrc=kate&image_url=" + encoded_link;
            Helper.openUrlInBrowser(url, PhotoViewerActrivity.this);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }
    public final void searchInYandex() {
        try {
            String encoded_link = URLEncoder.encode(currentPhoto.src_big, "utf-8");
            String url = "https://yandex.ru/images/search?url=" + encoded_link + "&rpt=imageview";
            Helper.openUrlInBrowser(url, PhotoViewerActrivity.this);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }
    public final void searchInBing() {
        try {
            String encoded_link = URLEncoder.encode(currentPhoto.src_big, "utf-8");
            String url = "https://www.bing.com/images/search?view=detailv2&iss=sbi&q=imgurl:" + encoded_link;
            Helper.openUrlInBrowser(url, PhotoViewerActrivity.this);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Code 13 copies the photo's site link through Helper. Code 30 copies a direct file link,
     * first asking for a size when an xbig or xxbig source exists, and otherwise copying src_big.
     */
    public final void showCopyPhotoLinkDialog() {
        final ArrayList<MenuItemDetails> menus = new ArrayList<>();
        menus.add(new MenuItemDetails(R.string.label_site_photo_link, 13));
        menus.add(new MenuItemDetails(R.string.label_direct_photo_link, 30));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.label_copy_video_link);
        builder.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int menuCode = menus.get(which).code;
                    switch (menuCode) {
                        case 13:
                            Helper.copyPhotoLink(currentPhoto, PhotoViewerActrivity.this, null);
                            break;
                        case 30:

                            boolean size_selected = false;
                            if (currentPhoto.src_xbig != null && !currentPhoto.src_xbig.isEmpty() ||
                                    currentPhoto.src_xxbig != null && !currentPhoto.src_xxbig.isEmpty()) {
                                size_selected = true;
                                selectPhotoSize(false);
                            }
                            if (!size_selected) {
                                copyDirectPhotoLink(0);
                            }
                            break;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Chooses the size list from the largest available source: xxxbig gives photo_size_values3,
     * xxbig gives photo_size_values1, and otherwise photo_size_values2. The tapped index is passed
     * to savePhotoToSD or copyDirectPhotoLink, depending on is_save.
     */
    public final void selectPhotoSize(final boolean is_save) {

        int resource = R.array.photo_size_values2;
        if (currentPhoto.src_xxxbig != null && !currentPhoto.src_xxxbig.isEmpty()) {
            resource = R.array.photo_size_values3;
        } else if (currentPhoto.src_xxbig != null && !currentPhoto.src_xxbig.isEmpty()) {
            resource = R.array.photo_size_values1;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_choose_photo_size);

        builder.setItems(resource, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (is_save) savePhotoToSD(which);
                else copyDirectPhotoLink(which);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Indexes 1 to 3 pick xbig, xxbig or xxxbig when that source is non-empty. Any other case uses
     * src_big, so index 3 with an empty xxxbig copies src_big.
     */
    public final void copyDirectPhotoLink(int position) {
        String doc_link = currentPhoto.src_big;
        if (position == 1 && currentPhoto.src_xbig != null && !currentPhoto.src_xbig.isEmpty()) {
            doc_link = currentPhoto.src_xbig;
        } else if (position == 2 && currentPhoto.src_xxbig != null && !currentPhoto.src_xxbig.isEmpty()) {
            doc_link = currentPhoto.src_xxbig;
        } else if (position == 3 && currentPhoto.src_xxxbig != null && !currentPhoto.src_xxxbig.isEmpty()) {
            doc_link = currentPhoto.src_xxxbig;

        }
        Helper.copyText(doc_link, PhotoViewerActrivity.this);
    }

    /**
     * A zero target leaves out the owner extra, which leaves the wall choice to WallPostActivity.
     */
    public final void showWallPostForCurrentPhoto(long post_to_id) {
        Intent intent = new Intent();
        intent.setClass(this, WallPostActivity.class);
        if (post_to_id != 0) {
            intent.putExtra("com.zaltatro.app.owner_id", post_to_id);
        }
        intent.putExtra("com.zaltatro.app.photo", currentPhoto);
        startActivity(intent);
    }

    /**
     * Saves at once under scoped storage or when write permission is already granted. Otherwise it
     * requests the permission with code 1, and onRequestPermissionsResult retries the save.
     */
    @SuppressLint({"MissingPermission", "InlinedApi"})
    public final void checkPermissionAndSave() {
        if (currentPhoto == null) return;
        if (PhotoSaver.isScopedStorage() ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            savePhotoToSD();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);//@see onRequestPermissionsResult
        }
    }

    /**
     * Reads the preferred size code from "key_size_saved_photo" as an integer. Code 4 asks the
     * user when an xbig or xxbig source exists, and otherwise falls back to 0. For example, "4"
     * with only src_big saves size 0.
     */
    public final void savePhotoToSD() {
        int size_to_save = 0;
        String pref = PreferenceManager.getDefaultSharedPreferences(this).getString("key_size_saved_photo", "0");
        if (pref != null) {
            size_to_save = Integer.parseInt(pref);
        }

        if (size_to_save == 4) {
            boolean xbig_available = currentPhoto.src_xbig != null && !currentPhoto.src_xbig.isEmpty();
            boolean xxbig_available = currentPhoto.src_xxbig != null && !currentPhoto.src_xxbig.isEmpty();

            if (xbig_available || xxbig_available) {
                selectPhotoSize(true);
            } else {
                size_to_save = 0;
            }
        }

        if (size_to_save != 4) {
            savePhotoToSD(size_to_save);
        }
    }

    /**
     * PhotoSaver receives the application context, the current photo and the size code.
     */
    public final void savePhotoToSD(int size_code) {
        PhotoSaver.savePhoto(getApplicationContext(), currentPhoto, size_code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 is the storage permission asked for by checkPermissionAndSave. An
            // empty result array, which comes from a cancelled request, skips the save.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    savePhotoToSD();
                }
            }
        }
    }

    /**
     * Decides whether the put-tag item appears. It needs a cached database copy with a
     * non-negative album id, and then the owner must be the session user or a friend recorded in
     * the database. Exceptions are reported and give false.
     */
    public final boolean isMeOrFriend() {
        try {
            if (currentPhoto.pid == 0 || currentPhoto.owner_id == null) return false;
            Photo photo = KApplication.db.fetchPhotoFull(currentPhoto.pid, Long.parseLong(currentPhoto.owner_id));
            if (photo == null) return false;

            if (photo.aid < 0) return false;

            long user_id = Long.parseLong(currentPhoto.owner_id);
            long me = Long.parseLong(KApplication.session.getMid());
            return user_id == me || KApplication.db.isFriend(me, user_id);
        } catch (Exception ex) {
            Helper.reportError(ex, currentPhoto != null ? "pid=" + currentPhoto.pid : null);
            return false;
        }
    }

    /**
     * Compares against the session user id, parsed from its string form on every call.
     */
    public final boolean isMy(long user_id) {
        long me = Long.parseLong(KApplication.session.getMid());
        return me == user_id;
    }

    /**
     * Passes pid and owner id to the editor; the new caption comes back under REQUEST_PHOTO_EDIT.
     */
    public final void photoEdit() {
        Intent intent = new Intent();
        intent.setClass(this, PhotoEditActivity.class);
        intent.putExtra("com.zaltatro.app.pid", currentPhoto.pid);
        intent.putExtra("com.zaltatro.app.owner_id", currentPhoto.owner_id);
        startActivityForResult(intent, REQUEST_PHOTO_EDIT);
    }

    /**
     * An id of "0" opens nothing.
     */
    private void openProfile(String user_id) {
        if ("0".equals(user_id)) return;
        Intent intent = new Intent();
        intent.setClass(this, ProfileInfoActivity.class);
        intent.putExtra("com.zaltatro.app.user_id", user_id);
        startActivity(intent);
    }

    /**
     * Empties the tag list in place instead of replacing it, and removes all overlays.
     */
    public final void clearPhotoTags() {
        fl_tags_placeholder.removeAllViews();
        if (photoTags != null) photoTags.clear();
    }

    /**
     * Fetches tags on a worker thread, passing a null owner when the photo has none; tag_callback
     * receives the result.
     */
    public final void getPhotoTags() {
        new Thread() {
            @Override
            public void run() {
                Long oid = currentPhoto.owner_id != null ? Long.parseLong(currentPhoto.owner_id) : null;
                KApplication.session.getPhotoTagsById(currentPhoto.pid, oid, tag_callback, PhotoViewerActrivity.this);
            }
        }.start();
    }

    /**
     * Adds 2 and wraps anything above 2 back to 0, so states alternate 0, 2, 0. Turning tags on
     * calls showPhotoTags(true), which may start a fetch.
     */
    public final void OnPhotoTags() {
        photoTagsState += 2;
        if (photoTagsState > 2) {
            photoTagsState = 0;
        }

        if (photoTagsState == 0) {
            hidePhotoTags();
        } else {
            showPhotoTags(true);
        }
    }

    /**
     * Does nothing while tags are hidden. Otherwise it redraws without fetching after 350 ms,
     * which gives a zoom or pan time to settle before positions are read from the matrix.
     */
    public final void postRunShowPhotoTags() {
        if (photoTagsState == 0) return;
        handlerTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPhotoTags(false);
            }
        }, 350);
    }

    /**
     * Called from tag_callback on a worker thread. The redraw is posted to the UI thread with get
     * set to false, so a missing tag list does not start another fetch.
     */
    public final void showPhotoTagsUI() {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPhotoTags(false);
            }
        });
    }

    public final void hidePhotoTags() {
        if (fl_tags_placeholder.getChildCount() > 0) {
            fl_tags_placeholder.removeAllViews();
        }
    }

    /**
     * Clears old overlays first. When the cached tags are missing or belong to another pid, it
     * fetches them only if get is true and then stops; tag_callback calls back here with get false
     * once the tags arrive.
     */
    public final void showPhotoTags(boolean get) {
        hidePhotoTags();
        if (photoTagsState == 0) return;
        if (photoTags == null || photoTags.isEmpty() || currentPhoto.pid != photoTags.get(0).pid) {
            if (get) {
                getPhotoTags();
            }
            return;
        }

        if (content_layout == null) return;

        ImageViewTouchBase imageView = (ImageViewTouchBase) content_layout.getCurrentScreenView().findViewById(R.id.img_photo_view);
        if (imageView == null) return;

        // The touch listener hides overlays on touch-down and schedules a redraw on touch-up. It
        // returns false so the image view still handles zooming and panning.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    hidePhotoTags();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    postRunShowPhotoTags();
                }
                return false;
            }
        });

        // getValues supplies the view size, the image scale bounds and the current matrix. A zero
        // width or height means there is nothing to place the tags against, so nothing is drawn.
        Object[] values = imageView.getValues();
        double[] bounds = (double[]) values[0];
        if (bounds[0] == 0 || bounds[1] == 0) {
            return;
        }
        double[] scaleBounds = (double[]) values[1];
        float[] matrixValues = (float[]) values[2];
        // tag coordinates are percentages of the image size
        double scaleX = (matrixValues[Matrix.MSCALE_X] * scaleBounds[0]) / 100.0;
        double scaleY = (matrixValues[Matrix.MSCALE_Y] * scaleBounds[1]) / 100.0;
        double transX = matrixValues[Matrix.MTRANS_X];
        double transY = matrixValues[Matrix.MTRANS_Y];


        for (PhotoTag tag : photoTags) {
            double sx = tag.x * scaleX;
            double sy = tag.y * scaleY;

            double vx = transX + sx;
            double vy = transY + sy;

            int w = (int) ((tag.x2 - tag.x) * scaleX);
            int h = (int) ((tag.y2 - tag.y) * scaleY);

            // Skips a tag whose top-left corner lies right of or below the view, or more than 50
            // pixels above or to the left of it.
            if (vx > bounds[0] || vx < -50 || vy > bounds[1] || vy < -50) continue;

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) vx;
            lp.topMargin = (int) vy;
            View view = getLayoutInflater().inflate(R.layout.photo_tag_item, null);
            // Names appear only in state 2. Each name view carries its PhotoTag as a view tag,
            // which the click handler reads back and passes to onClickByPhotoTag.
            if (photoTagsState == 2) {
                view.findViewById(R.id.tv_ph_tag_name).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.tv_ph_tag_name)).setText(tag.tagged_name);
                view.findViewById(R.id.tv_ph_tag_name).setTag(tag);
                view.findViewById(R.id.tv_ph_tag_name).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoTag tag = (PhotoTag) v.getTag();
                        if (tag != null) onClickByPhotoTag(tag);
                    }
                });
            }
            // Sizes the border frame to the tag's scaled width and height, computed above.
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(w, h);
            view.findViewById(R.id.iv_ph_tag_border).setLayoutParams(ilp);
            fl_tags_placeholder.addView(view, lp);
        }
    }

    /**
     * The tagged user, the user who placed the tag and the photo owner get a dialog that also
     * offers deletion. Anyone else goes straight to the tagged user's profile.
     */
    public final void onClickByPhotoTag(PhotoTag tag) {
        long me = Long.parseLong(KApplication.session.getMid());
        if (tag.uid == me || tag.placer_id == me || tag.owner_id == me) {
            showPhotoTagDialog(tag);
        } else {
            openProfile(String.valueOf(tag.uid));
        }
    }

    /**
     * Offers opening the tagged profile (code 0) or deleting the tag (code 1), dispatched by code;
     * exceptions are reported.
     */
    public final void showPhotoTagDialog(final PhotoTag tag) {
        final ArrayList<MenuItemDetails> menus = new ArrayList<>();
        menus.add(new MenuItemDetails(R.string.label_open_profile, 0));
        menus.add(new MenuItemDetails(R.string.delete_tag, 1));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(tag.tagged_name);
        builder.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int menuCode = menus.get(which).code;
                    switch (menuCode) {
                        case 0:
                            openProfile(String.valueOf(tag.uid));
                            break;
                        case 1:
                            deletePhotoTag(tag);
                            break;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Removes the tag on the server from a worker thread. On success the tag is dropped from
     * photoTags and tags_count is set to the number left. The overlays and counters are then
     * redrawn on the UI thread unless the activity is finishing.
     */
    public final void deletePhotoTag(final PhotoTag tag) {
        final Callback remove_callback = new Callback(this) {
            @Override
            public void error(Throwable ex) {
                super.error(ex);
            }

            @Override
            public void ready(Object data) {
                if (photoTags != null) {
                    photoTags.remove(tag);
                    currentPhoto.tags_count = photoTags.size();
                }
                if (isFinishing()) return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (photoTagsState != 0) {
                            showPhotoTags(false);
                        }
                        displayCounts();
                    }
                });
            }
        };
        new Thread() {
            @Override
            public void run() {
                KApplication.session.removePhotoTag(tag.owner_id, tag.pid, tag.tag_id, remove_callback, PhotoViewerActrivity.this);
            }
        }.start();
    }

    /**
     * Clears the liked state and lowers the count before the request starts, then calls deleteLike
     * on a worker thread; callback_unlike saves the result.
     */
    public final void unlike() {
        currentPhoto.user_likes = false;
        if (currentPhoto.like_count != null) {
            currentPhoto.like_count -= 1;
        }

        new Thread() {
            @Override
            public void run() {
                KApplication.session.deleteLike(Long.parseLong(currentPhoto.owner_id), "photo", currentPhoto.pid, callback_unlike, PhotoViewerActrivity.this);
            }
        }.start();
    }

    /**
     * Does nothing when the owner is unknown. Otherwise it marks the photo liked and raises the
     * count at once, then sends addLike with the access key on a worker thread.
     */
    public final void like() {
        if (currentPhoto.owner_id == null) {
            return;
        }
        currentPhoto.user_likes = true;
        if (currentPhoto.like_count != null) {
            currentPhoto.like_count += 1;
        }
        new Thread() {
            @Override
            public void run() {
                KApplication.session.addLike(Long.valueOf(Long.parseLong(currentPhoto.owner_id)), Long.valueOf(currentPhoto.pid), "photo", currentPhoto.access_key, callback_like, PhotoViewerActrivity.this);
            }
        }.start();
    }

    /**
     * Opens the likers list for this photo by pid, parsed owner id and item type "photo".
     */
    public final void wholikes() {
        Intent intent = new Intent();
        intent.setClass(this, LikesActivity.class);
        intent.putExtra("com.zaltatro.app.item_id", currentPhoto.pid);
        intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(currentPhoto.owner_id));
        intent.putExtra("com.zaltatro.app.item_type", "photo");
        startActivity(intent);
    }

    /**
     * Copies the four counter fields into the first listed photo with the same pid and stops
     * there. A photo not in the list changes nothing.
     */
    public final void updatePhotoCounts(Photo photo) {
        for (Photo p : photos) {
            if (p.pid != photo.pid) continue;
            p.user_likes = photo.user_likes;
            p.like_count = photo.like_count;
            p.comments_count = photo.comments_count;
            p.tags_count = photo.tags_count;
            break;
        }
    }

    /**
     * The owner is taken from the photo, then from the activity's owner_id, and is 0 when neither
     * is known.
     */
    public final void ShowCommentsActivity() {
        if (currentPhoto == null) return;
        long owner = 0;
        if (currentPhoto.owner_id != null) {
            owner = Long.parseLong(currentPhoto.owner_id);
        } else if (owner_id != 0) {
            owner = owner_id;
        }

        Helper.ShowComments(is_graffiti ? 1 : 0, Long.valueOf(currentPhoto.pid), owner, this);
    }
    /**
     * Sends the pid as a string and adds the owner only when known. Comment type 1 is used in
     * graffiti mode.
     */
    public final void ShowNewCommentActivity() {
        Intent intent = new Intent();
        intent.setClass(this, NewCommentActivity.class);
        intent.putExtra("com.zaltatro.app.pid", String.valueOf(currentPhoto.pid));
        if (currentPhoto.owner_id != null)
            intent.putExtra("com.zaltatro.app.owner_id", currentPhoto.owner_id);
        intent.putExtra("com.zaltatro.app.comment_type", is_graffiti ? 1 : 0);
        startActivity(intent);
    }

    /**
     * Album id -3 leaves out the publish-to-wall item. The choice is dispatched by code, and
     * exceptions are reported.
     */
    public final void showShareDialog() {
        if (currentPhoto == null) return;
        final ArrayList<MenuItemDetails> menus = new ArrayList<>();
        menus.add(new MenuItemDetails(R.string.label_menu_send_to_friend, 10));
        if (currentPhoto.aid != -3) {
            menus.add(new MenuItemDetails(R.string.publish_desc, 25));
        }
        menus.add(new MenuItemDetails(R.string.publish_to_group, 37));
        menus.add(new MenuItemDetails(R.string.label_send_to, 22));
        menus.add(new MenuItemDetails(R.string.label_send_photo_to, 28));


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int menuCode = menus.get(which).code;
                    switch (menuCode) {
                        case 10:
                            sendToFriend();
                            break;
                        case 25:
                            showWallPostForCurrentPhoto(0);
                            break;
                        case 28:
                            sharePhoto();
                            break;
                        case 37:
                            repostToGroup();
                            break;
                        case 22:
                            shareTo();
                            break;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Opens the group picker with request code 11. onActivityResult then starts a wall post for
     * the negated group id.
     */
    public final void repostToGroup() {
        Intent intent = new Intent();
        intent.setClass(this, GroupsActivity2.class);
        intent.putExtra("com.zaltatro.app.select_group", true);
        startActivityForResult(intent, 11);
    }

    /**
     * Stores the photo in the local database, then opens the recipient picker with an attachment
     * string. Owner "5", pid 7 and key "ab" give "photo5_7_ab", and the key part is left off when
     * empty.
     */
    public final void sendToFriend() {
        if (currentPhoto == null) return;
        long me = Long.parseLong(KApplication.session.getMid());
        KApplication.db.createOrUpdatePhoto(currentPhoto, me);
        String attachment = "photo" + currentPhoto.owner_id + "_" + currentPhoto.pid;
        if (!TextUtils.isEmpty(currentPhoto.access_key)) {
            attachment += "_" + currentPhoto.access_key;
        }

        Intent intent = new Intent();
        intent.setClass(this, MembersActivity.class);
        intent.putExtra("com.zaltatro.app.only_members", false);
        intent.putExtra("com.zaltatro.app.new_message", true);
        intent.putExtra("com.zaltatro.app.photo_attachment", attachment);
        startActivity(intent);
    }

    public final void shareTo() {
        if (currentPhoto == null) return;
        Helper.sharePhoto(currentPhoto.owner_id, String.valueOf(currentPhoto.pid), this);
    }

    /**
     * Sets the photo as the profile picture from a worker thread. When the server returns 1, the
     * user's cached photo_200 is set to src_big right away, then the profile is fetched again and
     * the server copy is stored over it.
     */
    public final void makeMainProfilePhoto() {
        new Thread() {
            @Override
            public void run() {
                Callback callback = new Callback(PhotoViewerActrivity.this) {
                    @Override
                    public void ready(Object data) {
                        Integer result = (Integer) data;
                        if (result != 1) return;
                        displayToast(R.string.done);
                        final User user = new User();
                        user.uid = Long.parseLong(KApplication.session.getMid());
                        user.photo_200 = currentPhoto.src_big;
                        KApplication.db.createOrUpdateUser(user, false);

                        ArrayList<Long> ids = new ArrayList<>();
                        ids.add(Long.parseLong(KApplication.session.getMid()));
                        // Api.tag is set to "PVA" just before the profile request is made.
                        Api.tag = "PVA";
                        KApplication.session.getProfiles(ids, null, "photo_200", null, new Callback(PhotoViewerActrivity.this) {
                            @Override
                            public void ready(Object data) {
                                ArrayList users = (ArrayList) data;
                                final User user = (User) users.get(0);
                                KApplication.db.createOrUpdateUser(user, false);
                            }
                        }, PhotoViewerActrivity.this);
                    }
                };
                KApplication.session.makeMainProfilePhoto(currentPhoto.pid, callback, PhotoViewerActrivity.this);
            }
        }.start();
    }

    /**
     * Deletes only after the positive button is pressed; the negative button and a tap outside
     * just close the dialog.
     */
    public final void confirmDeletePhoto(final Photo photo) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePhoto(photo);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.label_confirm_delete).setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public final Callback callback_delete = new Callback(this) {
        @Override
        public void ready(Object data) {
            displayToast(R.string.toast_deleted_photo);
        }
    };

    /**
     * Removes the local copy first, only for positive owner ids, then asks the server to delete on
     * a worker thread for any owner. callback_delete shows the toast.
     */
    public final void deletePhoto(final Photo photo) {
        long user_id = Long.parseLong(photo.owner_id);
        if (user_id > 0) {
            KApplication.db.deletePhoto(user_id, photo.pid);
        }

        new Thread() {
            public void run() {
                KApplication.session.deletePhoto(user_id, photo.pid, callback_delete, PhotoViewerActrivity.this);
            }
        }.start();
    }

    /**
     * Explains the description request in a dialog with fixed texts; only the positive button goes
     * on to describeForBlind.
     */
    public final void describeForBlindPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setTitle("Получить описание")
                .setMessage("Возможность для людей с проблемами зрения получить описание фото. " +
                        "Работает благодаря боту Vision Bot https://vision.example/visiontest1")
                .setPositiveButton("Отправить запрос боту", (dialog1, which) -> describeForBlind())
                .setNegativeButton(R.string.label_cancel, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Opens a new message to a fixed recipient id with the photo attached, using the same
     * owner_pid_key attachment format as sendToFriend.
     */
    public final void describeForBlind() {
        Intent intent = new Intent(this, NewMessageActivity.class);
        intent.putExtra("com.zaltatro.app.user_id", String.valueOf(-185510846));
        String attachment = "photo" + currentPhoto.owner_id + "_" + currentPhoto.pid;
        if (!TextUtils.isEmpty(currentPhoto.access_key)) {
            attachment += "_" + currentPhoto.access_key;
        }
        intent.putExtra("com.zaltatro.app.photo_attachment", attachment);
        startActivity(intent);
    }

    /**
     * Shares the image cached for the preferred quality. It copies the image to the fixed temp
     * file and falls back to the cache file if the copy fails. On API level 24 and above the file
     * is wrapped in a FileProvider content Uri, because file Uris cannot be passed to other apps
     * there; the authority has to match the provider's declared one.
     */
    public final void sharePhoto() {
        File file = KApplication.getImageLoader().getCacheFile(PhotoViewerAdapter.getPhotoUrl(currentPhoto, PhotoViewerAdapter.getQualityPreference()));
        Uri outputUri = Uri.fromFile(file);
        try {
            File new_file = getTempFile();
            copyFile(file, new_file);
            outputUri = Uri.fromFile(new_file);
            file = new_file;
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= 24) {
            outputUri = FileProvider.getUriForFile(
                    this, "com.zaltatro.app.provider", file);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_STREAM, outputUri);
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Opens another instance of this activity on just the current photo with high_quality set,
     * which hides the counters and the "original" menu item there.
     */
    public final void openHighQuality() {
        Intent intent = new Intent();
        intent.setClass(this, PhotoViewerActrivity.class);
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(currentPhoto);
        intent.putExtra("com.zaltatro.app.photos", photos);
        intent.putExtra("high_quality", true);
        startActivity(intent);
    }

    public final void showPhotoDetailsActivity() {
        if (currentPhoto == null) return;
        // Photos with a pid are written to the local database before PhotoDetailsActivity opens,
        // because it receives only ids and the access key.
        if (currentPhoto.pid != 0) {
            long me = Long.parseLong(KApplication.session.getMid());
            KApplication.db.createOrUpdatePhoto(currentPhoto, me);
        }

        Intent intent = new Intent();
        intent.setClass(this, PhotoDetailsActivity.class);
        intent.putExtra("com.zaltatro.app.photo_id", currentPhoto.pid);
        intent.putExtra("com.zaltatro.app.album_id", currentPhoto.aid);
        intent.putExtra("com.zaltatro.app.owner_id", currentPhoto.owner_id);
        intent.putExtra("access_key", currentPhoto.access_key);
        startActivity(intent);
    }

    /**
     * Uses the cached src_big file, copied to the temp file when possible and exposed through
     * FileProvider on API level 24 and above. It then offers ACTION_ATTACH_DATA through a chooser.
     * Any Throwable is reported.
     */
    public final void SetAs() {
        try {
            File orig = KApplication.getImageLoader().getCacheFile(currentPhoto.src_big);
            Uri uri = Uri.fromFile(orig);
            try {
                File newFile = getTempFile();
                copyFile(orig, newFile);
                uri = Uri.fromFile(newFile);
                orig = newFile;
            } catch (Throwable ex) {
                Helper.reportError(ex);
                ex.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(
                        this, "com.zaltatro.app.provider", orig);
            }

            Intent thisintent = new Intent(Intent.ACTION_ATTACH_DATA);
            thisintent.setDataAndType(uri, "image/jpg");
            thisintent.putExtra("mimeType", "image/jpg");
            startActivity(Intent.createChooser(thisintent, "Set As"));
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Reads the document through the application's ContentResolver and copies it to dst; both
     * streams are closed after the copy.
     */
    public static void   copyFile(DocumentFile src, File dst) throws IOException {
        InputStream in = KApplication.current.getContentResolver().openInputStream(src.getUri());
        FileOutputStream out = new FileOutputStream(dst);
        Helper.CopyStream(in, out);
        Helper.closeStream(in);
        Helper.closeStream(out);
    }

    /**
     * The nested finally blocks close the output and then the input, even when the copy throws.
     */
    public static void copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            FileOutputStream out = new FileOutputStream(destination);
            try {
                Helper.CopyStream(in, out);
            } finally {
                Helper.closeStream(out);
            }
        } finally {
            Helper.closeStream(in);
        }
    }

    /**
     * Always the same "image.jpg" in the external cache directory, so each share or set-as
     * overwrites the previous copy.
     */
    public static File getTempFile() {
        return new File(KApplication.current.getExternalCacheDir(), "image.jpg");
    }
}
