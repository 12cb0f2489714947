/*
 * Shows a multi-choice dialog of an owner's video albums, where ticking or unticking an entry at
 * once adds the given video to that album on the server or removes it. The entry point is
 * showAlbumsDialogWithCheck: it drops the cached albums when the owner changes, then fetches the
 * ids of the albums that already hold the video. checkVideoAlbums then pages through all of the
 * owner's albums before it builds the dialog. All state sits in static fields shared across calls,
 * so a second flow overwrites the first one's dialog and error handler. Network calls run on new
 * threads and report back through Callback, and every fetch path ends by calling checkVideoAlbums
 * again.
 */
package com.zaltatro.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.api.AudioAlbum;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public abstract class VideoAlbumsHelper {

    /**
     * Cache of the owner's albums, filled page by page in getAlbums and reused while
     * whoseVideoAlbums still matches the owner.
     */
    public static ArrayList<AudioAlbum> videoAlbums = new ArrayList<>();
    /**
     * Ids of the albums that held the video when the dialog opened; showAlbumsDialogWithCheck
     * resets it and getAlbumsByVideo replaces it. Successful toggles never update it.
     */
    public static ArrayList<Long> albums = new ArrayList<>();
    /**
     * Set as soon as a fetch of the album list starts, so an owner with no albums does not make
     * checkVideoAlbums fetch again and again.
     */
    public static boolean checked = false;
    public static AlertDialog albumDialog = null;
    public static ErrorCallback errorCallback = null;
    /**
     * Owner the videoAlbums cache belongs to; it starts at 0, so the first call with any other
     * owner id resets the cache.
     */
    public static long whoseVideoAlbums = 0;

    /**
     * Builds an album entry with id -1, the same id that getAlbums drops from server results.
     */
    public static AudioAlbum getUploadedAlbum(BaseActivity activity) {
        AudioAlbum upload = new AudioAlbum();
        upload.album_id = -1;
        upload.title = activity.getString(R.string.uploaded_video);
        return upload;
    }

    /**
     * Builds arrays indexed like videoAlbums, so the dialog position `which` maps straight to
     * albums_ids[which].
     */
    public static void showAlbumsDialog(final BaseActivity activity, final long owner_id, final long video_id, final long video_owner_id, VideoAlbumsCallback callback) {
        final int size = videoAlbums.size();
        final CharSequence[] items = new CharSequence[size];
        // This local array hides the static field of the same name; the builder and the error
        // handler below share it.
        final boolean[] checked = new boolean[size];
        final long[] albums_ids = new long[size];
        for (int i = 0; i < size; i++) {
            items[i] = videoAlbums.get(i).title;
            albums_ids[i] = videoAlbums.get(i).album_id;
            // When albums is empty, every entry starts unticked.
            if (albums != null && !albums.isEmpty()) {
                checked[i] = albums.contains(videoAlbums.get(i).album_id);
            }
        }
        final DialogInterface.OnMultiChoiceClickListener check_listener = new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean state) {
                // Each toggle sends its request at once; the Close button only notifies the
                // caller.
                addRemoveToAlbum(activity, owner_id, video_id, video_owner_id, albums_ids[which], state, errorCallback);
            }
        };
        final DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(callback != null)
                    callback.update();
                albumDialog = null;
                errorCallback = null;
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(callback != null)
                    callback.update();
                albumDialog = null;
                errorCallback = null;
            }
        };
        // On a failed add or remove, closes the dialog and resets that album's tick to whether
        // albums holds it, then reopens it with the same arrays. Example: album 7 is not in
        // albums, the user ticks it and the request fails, so its entry becomes false and shows
        // unticked again.
        errorCallback = new ErrorCallback() {
            @Override
            public void onError(long album_id) {
                Dialog dialog = albumDialog;
                if(dialog != null)
                    dialog.dismiss();
                for (int i = 0; i < size; i++) {
                    if(albums != null) {
                        if(album_id == videoAlbums.get(i).album_id)
                            checked[i] = albums.contains(videoAlbums.get(i).album_id);
                    }
                }
                albumDialog = createAlbumsDialog(activity, items, checked, check_listener, ok_listener, onCancelListener);
                albumDialog.show();
            }
        };
        // Built after errorCallback is set, so a handler exists before the first toggle.
        albumDialog = createAlbumsDialog(activity, items, checked, check_listener, ok_listener, onCancelListener);
        albumDialog.show();
    }

    /**
     * Dispatcher for the flow: it returns if the activity is finishing, starts a fetch the first
     * time, and otherwise shows the dialog on the UI thread. Fetches call back here whether they
     * succeed or fail, so after an error the dialog opens with whatever was loaded.
     */
    public static void checkVideoAlbums(final BaseActivity activity, final long owner_id, final long video_id, final long video_owner_id, final VideoAlbumsCallback callback) {
        if (activity.isFinishing())
            return;
        if (!checked && videoAlbums.isEmpty()) {
            getAlbums(activity, owner_id, video_id, video_owner_id, callback, 0);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showAlbumsDialog(activity, owner_id, video_id, video_owner_id, callback);
            }
        });
    }

    /**
     * Requests albums in pages of 100 starting at offset. Example: 230 albums take offsets 0, 100
     * and 200, and the third page of 30 ends the loop and opens the dialog.
     */
    public static void getAlbums(final BaseActivity activity, final long owner_id, final long video_id, final long video_owner_id, final VideoAlbumsCallback callback, final int offset) {
        final Callback c = new Callback(activity) {
            @Override
            public void error(Throwable e) {
                super.error(e);
                activity.showProgressBar(false);
                checkVideoAlbums(activity, owner_id, video_id, video_owner_id, callback);
            }

            @Override
            public void ready(Object data) {
                ArrayList<AudioAlbum> list = (ArrayList<AudioAlbum>) data;
                if (list != null) {
                    for (AudioAlbum a : list) {
                        // Ids -1 and -3 are skipped. An id -2 entry is kept and gets a fixed
                        // title, which the stored entry also shows because it is the same object.
                        if (a.album_id != -1 && a.album_id != -3)
                            videoAlbums.add(a);
                        if(a.album_id == -2)
                            a.title = "Добавленные";
                    }
                }
                // A full page means there may be more; when the total is a multiple of 100, one
                // extra request comes back short.
                if (list != null && list.size() == 100)
                    getAlbums(activity, owner_id, video_id, video_owner_id, callback, offset + 100);
                else {
                    activity.showProgressBar(false);
                    checkVideoAlbums(activity, owner_id, video_id, video_owner_id, callback);
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                activity.showProgressBar(true);
                KApplication.session.getVideoAlbums(owner_id, offset, 100, true, c, activity);
            }
        }.start();
        // Set right after the thread starts, before any result arrives.
        checked = true;
    }

    /**
     * Fetches the ids of the albums holding the video into albums; a null result keeps the
     * previous list. It then goes on to checkVideoAlbums, which loads the album list if needed.
     */
    public static void getAlbumsByVideo(final BaseActivity activity, final long owner_id, final long video_id, final long video_owner_id, final VideoAlbumsCallback callback) {
        final Callback c = new Callback(activity) {
            @Override
            public void error(Throwable e) {
                super.error(e);
                activity.showProgressBar(false);
                checkVideoAlbums(activity, owner_id, video_id, video_owner_id, callback);
            }

            @Override
            public void ready(Object data) {
                ArrayList<Long> list = (ArrayList<Long>) data;
                if (list != null) {
                    albums = list;
                }
                activity.showProgressBar(false);
                checkVideoAlbums(activity, owner_id, video_id, video_owner_id, callback);
            }
        };
        new Thread() {
            @Override
            public void run() {
                activity.showProgressBar(true);
                KApplication.session.getAlbumsByVideo(owner_id, video_id, video_owner_id, c, activity);
            }
        }.start();
    }

    /**
     * This errorCallback parameter hides the static field and is captured at call time. On success
     * the method only hides the progress bar, so albums still holds the state from before the
     * dialog opened.
     */
    public static void addRemoveToAlbum(final BaseActivity activity, final long owner_id, final long video_id, final long video_owner_id, final long album_id, final boolean add, ErrorCallback errorCallback) {
        final Callback c = new Callback(activity) {
            @Override
            public void error(Throwable e) {
                super.error(e);
                activity.showProgressBar(false);
                // Skips the dialog rebuild when the activity is closing or the dialog flow has
                // ended.
                if (activity.isFinishing() || errorCallback == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorCallback.onError(album_id);
                    }
                });
            }

            @Override
            public void ready(Object data) {
                activity.showProgressBar(false);
            }
        };
        new Thread() {
            @Override
            public void run() {
                activity.showProgressBar(true);
                // The two session calls take album_id, video_id and video_owner_id in different
                // orders.
                if (add)
                    KApplication.session.videoAddToAlbum(owner_id, album_id, video_owner_id, video_id, c, activity);
                else
                    KApplication.session.removeVideoFromAlbum(owner_id, album_id, video_id, video_owner_id, c, activity);
            }
        }.start();
    }

    /**
     * The checked array is passed to the builder as is, so its values set the ticks shown. Both
     * Close and cancel run the end-of-flow listeners.
     */
    public static AlertDialog createAlbumsDialog(BaseActivity activity, CharSequence[] items, boolean[] checked, DialogInterface.OnMultiChoiceClickListener checkListener, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.albums);
        b.setMultiChoiceItems(items, checked, checkListener);
        b.setPositiveButton(R.string.close, clickListener);
        b.setOnCancelListener(cancelListener);
        return b.create();
    }

    /**
     * Clears albums first, so entries show unticked if the fetch fails. For a new owner it also
     * drops the cached album list and resets checked so the list is fetched again; for the same
     * owner the cache is reused.
     */
    public static void showAlbumsDialogWithCheck(BaseActivity activity, long owner_id, long video_id, long video_owner_id, VideoAlbumsCallback callback) {
        albums = new ArrayList<>();
        if(whoseVideoAlbums != owner_id) {
            videoAlbums = new ArrayList<>();
            whoseVideoAlbums = owner_id;
            checked = false;
        }
        getAlbumsByVideo(activity, owner_id, video_id, video_owner_id, callback);
    }

    /**
     * Called with the id of the album whose add or remove failed.
     */
    public interface ErrorCallback {
        void onError(long album_id);
    }

    /**
     * Called once when the dialog is closed or cancelled.
     */
    public interface VideoAlbumsCallback{
        void update();
    }
}
