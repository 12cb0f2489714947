/*
 * Builds and shows a per-video action menu and carries out the chosen action. display assembles a
 * list of label/code pairs from the video's state (liked, own or editable, cached, bookmarked),
 * shows it as a dialog, and dispatches the tapped entry by its code to the methods here or to
 * helper classes. Server calls run on new background threads and report back through Callback
 * subclasses bound to the activity, which also show or hide the progress bar. Local database
 * writes and VideoMenuCallback notifications happen before those threads start, so the hosting
 * screen can update at once.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.zaltatro.app.api.Video;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.video_cache.VideoCache;
import com.zaltatro.utils.AdEvents;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.PermissionUtils;
import com.zaltatro.utils.VideoAlbumsHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class VideoMenu {
    
    /**
     * Account id of the signed-in session, parsed from the session's string id at construction;
     * display uses it as the default target. Construction throws NumberFormatException if that id
     * is not a decimal number.
     */
    public final long me;
    public final BaseActivity activity;
    /**
     * May be null; showEditActivity then launches from the activity instead.
     */
    public final BaseFragment fragment;
    /**
     * May be null; each notification below checks for null before calling it.
     */
    public final VideoMenuCallback callback;
    
    public VideoMenu(BaseActivity activity, BaseFragment fragment, VideoMenuCallback callback) {
        this.me = Long.parseLong(KApplication.session.getMid());
        this.activity = activity;
        this.fragment = fragment;
        this.callback = callback;
        LeakDetector.getInstance().monitorObject(this);
    }
    
    /**
     * Adds the given video to the user's own videos on a background thread. The progress bar is
     * shown before the thread starts and hidden in both the error and ready handlers. ready
     * ignores the result value and shows a done toast whenever it is reached.
     */
    public void AddVideo(final Long vid, final Long oid) {
        Callback callback_add = new Callback(this.activity){
            @Override
            public void error(Throwable e) {
                // Runs the base error handling first, then hides the progress bar so it does not
                // stay on after a failure.
                super.error(e);
                VideoMenu.this.activity.showProgressBar(false);
            }
            
            @Override
            public void ready(Object o){
                VideoMenu.this.activity.showProgressBar(false);
                VideoMenu.this.activity.displayToast(R.string.done);
            }
        };
        activity.showProgressBar(true);
        new Thread(){
            @Override
            public void run() {
                KApplication.session.addVideo(vid, oid, null, callback_add, activity);
            }
        }.start();
    }
    
    /**
     * Removes the video from the local database and notifies the callback before the server
     * request, so the screen can drop the item immediately while the server deletion runs later on
     * a background thread. target_id is passed to the session call unchanged.
     */
    public void DeleteVideo(final Long vid, final Long oid, final long target_id) {
        Callback callback_delete = new Callback(this.activity){
            @Override
            public void error(Throwable e) {
                // A FileNotFoundException is only logged and never reaches the base error
                // handling, so no error is shown for it; every other error goes to super.error.
                // The progress bar is hidden in both cases.
                if (e instanceof FileNotFoundException) {
                    e.printStackTrace();
                } else {
                    super.error(e);
                }
                VideoMenu.this.activity.showProgressBar(false);
            }
            
            @Override
            public void ready(Object o){
                // The result is read as a String; the done toast appears only when it is exactly
                // "1", otherwise the progress bar just closes.
                String result = (String) o;
                VideoMenu.this.activity.showProgressBar(false);
                if (result.equals("1")) {
                    VideoMenu.this.activity.displayToast(R.string.done);
                }
            }
        };
        KApplication.db.deleteVideo(vid, oid);
        if (callback != null) {
            callback.beforeDelete(vid);
        }
        activity.showProgressBar(true);
        new Thread(){
            @Override
            public void run() {
                KApplication.session.deleteVideo(vid, oid, target_id, callback_delete, activity);
            }
        }.start();
    }

    /**
     * Adds the video to bookmarks. Everything runs on one new thread: the progress bar is shown,
     * the session call is made, and the bar is hidden right after faveAddVideo returns. ready
     * reads the result as a boolean; on true it reports faved=true to the callback and shows a
     * done toast, on false it does nothing.
     */
    public final void addToFaves(final long videoId, final long ownerId, final String accessKey) {
        new Thread(() -> {
            Callback faveCallback = new Callback(activity){
                @Override
                public void ready(Object o) {
                    if (!(boolean) o) return;
                    if (callback != null) callback.faveChanged(videoId, ownerId, true);
                    VideoMenu.this.activity.displayToast(R.string.done);
                }
            };
            activity.showProgressBar(true);
            KApplication.session.faveAddVideo(videoId, ownerId, accessKey, faveCallback, activity);
            activity.showProgressBar(false);
        }).start();
    }

    /**
     * Only the positive button calls DeleteVideo; the negative button and a tap outside the dialog
     * dismiss it without deleting.
     */
    public final void confirmDeleteVideo (final Long vid, final Long oid, final long target_id) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                DeleteVideo(vid, oid, target_id);
            }
        };
        Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();    
    }
    
    /**
     * Builds the menu for one video and shows it. A null target falls back to me. Each entry pairs
     * a string resource with an integer code; the dialog lists them in insertion order and a tap
     * is mapped back through the same list index, so codes, not positions, decide the action.
     * Example: liked false adds code 1 at index 2, after play (8) and quality (10); tapping the
     * third row reads code 1 and calls setLike(true, ...).
     */
    public void display(Long target, final long vid, final long oid, final String access_key, boolean isOwn,
                        final Boolean liked, boolean inBookmarks, Boolean canEdit,
                        final Video video, final String post_ids, final String ad_data, final String track_code) {
        final long target_id = target != null ? target : me;
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemDetails(R.string.play_video, 8));
        menuItems.add(new MenuItemDetails(R.string.choose_quality_and_play, 10));
        // A null liked hides both like entries; false offers like (code 1), true offers unlike
        // (code 2).
        if (liked != null) {
            if (!liked) {
                menuItems.add(new MenuItemDetails(R.string.i_like, 1));
            } else {
                menuItems.add(new MenuItemDetails(R.string.i_dont_like, 2));
            }
        }
        menuItems.add(new MenuItemDetails(R.string.who_likes, 3));
        menuItems.add(new MenuItemDetails(R.string.label_menu_comments, 7));
        menuItems.add(new MenuItemDetails(R.string.label_menu_send_to_friend, 11));
        menuItems.add(new MenuItemDetails(R.string.label_copy_video_link, 9));
        menuItems.add(new MenuItemDetails(R.string.title_photo_info, 29));
        // Edit (12), albums (14) and delete (5) appear when the video is own or editable.
        if (isOwn || canEdit) {
            menuItems.add(new MenuItemDetails(R.string.label_edit, 12));
            menuItems.add(new MenuItemDetails(R.string.albums, 14));
        }
        if (isOwn || canEdit) {
            menuItems.add(new MenuItemDetails(R.string.delete, 5));
        }
        // Adding to own videos (4) and to an album (30) are offered only for videos that are not
        // own.
        if(!isOwn){
            menuItems.add(new MenuItemDetails(R.string.label_menu_add_video, 4));
            menuItems.add(new MenuItemDetails(R.string.add_to_album, 30));
        }
        menuItems.add(new MenuItemDetails(R.string.play_with, 6));
        // Cache entries follow the local database: an uncached video offers add (25); a cached one
        // offers remove (26) and, when its stored download status equals 3, also retry (27).
        if (!KApplication.db.isVideoCached(vid, oid)) {
            menuItems.add(new MenuItemDetails(R.string.add_to_cache, 25));
        } else {
            menuItems.add(new MenuItemDetails(R.string.remove_from_cache, 26));
            if (KApplication.db.getDownloadVideoStatus(vid, oid) == 3) {
                menuItems.add(new MenuItemDetails(R.string.retry_cache, 27));
            }
        }
        menuItems.add(new MenuItemDetails(R.string.how_to_play, 13));
        // Report (23) is hidden when the owner id equals the current account id. account_id is
        // also captured by the click handler for add to album (30).
        long account_id = Long.parseLong(KApplication.session.getMid());
        if(account_id != oid){
            menuItems.add(new MenuItemDetails(R.string.label_complain_report, 23));
        }
        // inBookmarks chooses between add (33, addToFaves) and remove (34, removeFromFaves).
        if(!inBookmarks) {
            menuItems.add(new MenuItemDetails(R.string.label_add_to_bookmarks, 33));
        } else {
            menuItems.add(new MenuItemDetails(R.string.label_remove_from_bookmarks, 34));
        }
        Dialog dialog = new AlertDialog.Builder(activity)
            .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the row index in menuItems; every code added above has a matching
                    // case.
                    switch (menuItems.get(which).code) {
                        case 1:
                            setLike(true, oid, vid, activity);
                            break;
                        case 2:
                            setLike(false, oid, vid, activity);
                            break;
                        case 3:
                            showLikes(oid, vid);
                            break;
                        case 4:
                            AddVideo(vid, oid);
                            break;
                        case 5:
                            confirmDeleteVideo(vid, oid, target_id);
                            break;
                        case 6:
                            VideoLogic.fetchAndPlayWith(vid, oid, access_key, activity);
                            break;
                        case 7:
                            Helper.ShowComments(2, vid, oid, activity);
                            break;
                        case 8:
                            // Plays without choosing quality (last argument false); code 10 passes
                            // true. An ad start event is reported only when ad_data is non-empty.
                            VideoLogic.fetchAndPlay(vid, oid, access_key, activity, false);
                            if (!TextUtils.isEmpty(ad_data)) {
                                AdEvents.reportVideoStart(post_ids, ad_data, track_code);
                            }
                            break;
                        case 9:
                            Helper.copyVideoLink(oid, vid, activity);
                            break;
                        case 10:
                            VideoLogic.fetchAndPlay(vid, oid, access_key, activity, true);
                            break;
                        case 11:
                            // Codes 11, 25 and 29 first store the passed Video locally when one
                            // was given, then continue whether or not it was.
                            if (video != null) {
                                KApplication.db.createOrUpdateVideo(video);
                            }
                            sendToFriend(oid, vid, access_key);
                            break;
                        case 12:
                            showEditActivity(oid, vid);
                            break;
                        case 13:
                            VideoLogic.fetchAndShowInstructions(vid, oid, access_key, activity);
                            break;
                        case 14:
                            showAlbumsDialogWithCheck(target_id, vid, oid);
                            break;
                        case 23:
                            new ReportHelper(activity).showReportVideoDialog(vid, oid);
                            break;
                        case 25:
                            if (video != null) {
                                KApplication.db.createOrUpdateVideo(video);
                            }
                            if (PermissionUtils.hasPermissions(activity)) {
                                PermissionUtils.requestPermissions(activity, 100);
                            } else {
                                VideoCache.add(vid, oid, access_key);
                            }
                            break;
                        case 26:
                            VideoCache.remove(vid, oid);
                            break;
                        case 27:
                            VideoCache.retry(vid, oid);
                            break;
                        case 29:
                            if (video != null) {
                                KApplication.db.createOrUpdateVideo(video);
                            }
                            showVideoDetailsActivity(vid, oid);
                            break;
                        case 30:
                            VideoAlbumsHelper.showAlbumsDialogWithCheck(activity, account_id, vid, oid, null);
                            break;
                        case 33:
                            addToFaves(vid, oid, access_key);
                            break;
                        case 34:
                            removeFromFaves(vid, oid);
                            break;
                    }
                    // Every tap is reported after its action starts, keyed by the activity's
                    // simple class name and the code; code 25 gives "videomenu_25".
                    Helper.reportItemClick(
                            activity.getClass().getSimpleName(),
                            "videomenu_" + menuItems.get(which).code
                    );
                    
                }
            })
            .create();
        // Tapping outside closes the menu with no action and no click report.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Same threading as addToFaves, but on success it only reports faved=false to the callback and
     * shows no toast.
     */
    public final void removeFromFaves(final long videoId, final long ownerId) {
        new Thread(() -> {
            Callback faveCallback = new Callback(activity){
                @Override
                public void ready(Object o) {
                    if (!(boolean) o) return;
                    if (callback != null) callback.faveChanged(videoId, ownerId, false);
                }
            };
            activity.showProgressBar(true);
            KApplication.session.faveRemoveVideo(videoId, ownerId, faveCallback, activity);
            activity.showProgressBar(false);
        }).start();
    }

    /**
     * Builds an attachment string video<owner>_<video>, appending _<accessKey> when a key is
     * present: owner 5, video 42, key "ab" gives "video5_42_ab". It opens MembersActivity for a
     * new message carrying that string as its attachment extra.
     */
    public final void sendToFriend(long ownerId, long videoId, String accessKey) {
        String videoParam = "video" + ownerId + "_" + videoId;
        if(!TextUtils.isEmpty(accessKey)) videoParam += "_" + accessKey;
        Intent intent = new Intent();
        intent.setClass(activity, MembersActivity.class);
        intent.putExtra("com.zaltatro.app.only_members", false);
        intent.putExtra("com.zaltatro.app.new_message", true);
        intent.putExtra("com.zaltatro.app.photo_attachment", videoParam);
        activity.startActivity(intent);
    }
    
    /**
     * Writes the like state locally and notifies the callback first, then sends add or delete like
     * to the server on a background thread. No Callback is passed to the session, so nothing here
     * reacts to the server result. The activity parameter, not the field, is handed to the
     * session.
     */
    public void setLike(final boolean like, final Long owner_id, final Long video_id, final Activity activity) {
        long me = Long.parseLong(KApplication.session.getMid());
        KApplication.db.createOrUpdateWallLike(owner_id, video_id, me, like, 6);
        if (callback != null) {
            callback.userLikesChanged(video_id, owner_id, like);
        }
        new Thread(){
            @Override
            public void run() {
                if (like) {
                    KApplication.session.addLike(owner_id, video_id, "video", null, null, activity);
                } else {
                    KApplication.session.deleteLike(owner_id, "video", video_id, null, activity);
                }
            }
        }.start();
    }

    /**
     * Opens the album picker with an update handler that does nothing, so this menu takes no
     * action when albums change.
     */
    public final void showAlbumsDialogWithCheck(long targetId, long videoId, long ownerId) {
        VideoAlbumsHelper.VideoAlbumsCallback albumsCallback = new VideoAlbumsHelper.VideoAlbumsCallback() {
            @Override
            public void update() {
            }
        };
        VideoAlbumsHelper.showAlbumsDialogWithCheck(activity, targetId, videoId, ownerId, albumsCallback);
    }
    
    /**
     * Opens VideoUploadActivity in edit mode with request code 3. Launching through the fragment
     * when one is set delivers the result to the fragment's onActivityResult rather than the
     * activity's.
     */
    public final void showEditActivity(long ownerId, long videoId) {
        Intent intent = new Intent();
        intent.setClass(activity, VideoUploadActivity.class);
        intent.putExtra("com.zaltatro.app.video_id", videoId);
        intent.putExtra("com.zaltatro.app.owner_id", ownerId);
        intent.putExtra("com.zaltatro.app.is_edit", true);
        if (fragment != null) {
            fragment.startActivityForResult(intent, 3);
        } else {
            activity.startActivityForResult(intent, 3);
        }
    }
    
    /**
     * Tags the item type as "video" so LikesActivity lists likers of this video.
     */
    public void showLikes(long ownerId, long itemId) {
        Intent intent = new Intent();
        intent.setClass(activity, LikesActivity.class);
        intent.putExtra("com.zaltatro.app.item_id", itemId);
        intent.putExtra("com.zaltatro.app.owner_id", ownerId);
        intent.putExtra("com.zaltatro.app.item_type", "video");
        activity.startActivity(intent);
    }

    public final void showVideoDetailsActivity(long videoId, long ownerId) {
        Intent intent = new Intent(activity, VideoDetailsActivity.class);
        intent.putExtra("com.zaltatro.app.video_id", videoId);
        intent.putExtra("com.zaltatro.app.owner_id", ownerId);
        activity.startActivity(intent);
    }
}
