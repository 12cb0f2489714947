/*
 * Shows one owner's video list and lets the user open a video menu, pick a video to return to the
 * caller, or add and upload videos. A negative owner id means a group and a positive one a user,
 * and the list can be limited to one album. When the view is built, cached rows are read from the
 * local database. A background network request then fetches the first page, rewrites the database
 * and redraws the list. Scrolling near the end loads further pages, which are added both to the
 * database and to the in-memory list that the text filter searches. The shared state field gates
 * paging, since only state 0 lets another page load start. Results from pickers and the upload
 * form come back through onActivityResult, keyed by request code.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.zaltatro.app.api.Video;
import com.zaltatro.app.photoupload.VideoUploadCallback;
import com.zaltatro.app.photoupload.VideoUploader;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.video_cache.VideoCacheActivity;

import java.util.ArrayList;

public class VideoFragment extends BaseFragment {
    public ImageButton btn_clear;
    public ListView lv_video_list;
    public EditText filterText;
    public long owner_id;
    /**
     * Paging status: -1 before any load, 1 while a request runs, 0 after a non-empty page, 3 after
     * an empty page and 2 after an error. Only 0 lets scrolling start another load.
     */
    public int state = -1;
    public boolean is_me;
    /**
     * When true, tapping a video returns it to the calling activity instead of opening the video
     * menu.
     */
    public boolean select_video = false;
    public VideoListAdapter videoListAdapter;
    /**
     * The signed-in account id, parsed from the session in onCreate. It is compared with owner_id
     * to set is_me and is used for group admin checks.
     */
    public long mid_long_value;

    //для постраничной загрузки
    public final Long page_size = 20L;
    /**
     * The first page fetches page_size (20) rows from offset 0 and each later page fetches 40 from
     * the current offset, so offset reads 20, 60, 100 after successive pages.
     */
    public final Long page_size_load_more = 40L;
    /**
     * Null means all of the owner's videos. The database layer stores that case under -2 (see
     * getAlbumIdForDb).
     */
    public Long album_id = null;
    public long offset = 0L;

    /**
     * Receives the first page after refreshOnUiThread. Fields are initialised before the fragment
     * is attached, so getActivity() yields null here and onAttach supplies the activity later.
     */
    public final Callback callback = new Callback(getActivity()) {

        @Override
        public void error(Throwable message) {
            super.error(message);
            showProgressBar(false);
            state = 2;
        }

        @Override
        public void ready(Object result_obj) {
            // Moves past the first page so the next loadMore starts at 20.
            offset += page_size;
            videos = (ArrayList) result_obj;
            long mid = Long.parseLong(KApplication.session.getMid());
            long start_time_ns = System.nanoTime();
            // Replaces the cached rows for this owner and album with the fresh page, so rows gone
            // from the server disappear locally too.
            KApplication.db.DeleteAndCreateVideos(owner_id, getAlbumIdForDb(), videos, mid);
            Helper.reportDbWriteDuration(start_time_ns, "vf_DeleteAndCreateVideos");
            showProgressBar(false);
            Activity activity = getActivity();
            if(activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requeryOnUiThread();
                    // The state changes on the UI thread after the redraw is posted, so scroll
                    // callbacks see 0 only once the new rows have been handed to the adapter.
                    if (!videos.isEmpty()) state = 0;
                    else state = 3;
                }
            });
        }
    };
    public ArrayList videos = new ArrayList();
    /**
     * Each row's tag is a five-element array: index 0 is the video id, 1 its owner id and 4 the
     * static flag. Rows with any other tag are ignored.
     */
    public final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            Object[] element = (Object[]) view.getTag();
            if (element != null && element.length == 5) {

                long vid = (Long) element[0];
                long video_owner_id = (Long) element[1];
                Boolean isStatic = (Boolean) element[4];
                if (select_video) {
                    returnSelectedVideo(vid, video_owner_id);
                } else {
                    boolean is_admin = false;
                    // A negative owner id stands for a group: owner -123 gives group 123, and the
                    // admin-or-editor result for that group is passed to the menu.
                    if (VideoFragment.this.owner_id < 0L) {
                        long group_id = -1 * VideoFragment.this.owner_id;
                        is_admin = KApplication.db.isAdminOrEditorInGroup(mid_long_value, group_id);
                    }
                    BaseActivity activity = (BaseActivity) getActivity();
                    VideoMenu down = new VideoMenu(activity, VideoFragment.this, videoMenuCallback);
                    down.display(VideoFragment.this.owner_id, vid, video_owner_id, null, is_me, isStatic, false, is_admin, null, null, null,null);
                }
            }
        }
    };
    /**
     * Keeps the in-memory list and the cached rows in step with actions taken in the video menu.
     */
    public final VideoMenuCallback videoMenuCallback = new VideoMenuCallback() {

        @Override
        public void userLikesChanged(long video_id, long owner_id, boolean like) {
            for (Video v : (ArrayList<Video>) videos) {
                if (v.vid == video_id) {
                    v.user_likes = like;
                    // A missing count is taken as 0 before the change, so a first like on such a
                    // video shows 1.
                    if(v.like_count == null) {
                        v.like_count = 0;
                    }
                    if(like) {
                        v.like_count++;
                    } else {
                        v.like_count--;
                    }
                    // The new count is also written to the database, so it survives a reload
                    // through displayData.
                    KApplication.db.updateVideoLikeCount(v.vid, v.owner_id, v.like_count);
                    break;
                }
            }
            requeryOnUiThread();
        }

        @Override
        public void beforeDelete(long video_id) {
            for (Video v : (ArrayList<Video>) videos) {
                if (v.vid == video_id) {
                    // Stops right after removing, since continuing a for-each loop over a list
                    // modified this way would throw ConcurrentModificationException.
                    videos.remove(v);
                    break;
                }
            }
            requeryOnUiThread();
        }

        @Override
        public void faveChanged(long video_id, long owner_id, boolean fave) {

        }
    };
    /**
     * Request code for the upload form. The menu codes 0 to 3 in uploadClick are a separate set
     * and are not request codes.
     */
    final int UPLOAD = 2;

    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Passes the index just past the last visible row. With rows 15 to 18 visible out of
            // 20, 19 is at least 18, so a page is requested.
            checkIfLoadMoreRequired(firstVisibleItem + visibleItemCount, totalItemCount);

        }
    };
    /**
     * Receives later pages. Unlike callback, it adds rows without deleting the cached ones, so
     * earlier pages stay.
     */
    public final Callback callback_load_more = new Callback(getActivity()) {

        @Override
        public void ready(Object result_obj) {
            final ArrayList __result_obj = (ArrayList) result_obj;
            // Offset grows by the requested size, not by the number of rows returned.
            offset += page_size_load_more;
            long parse_start_time = System.currentTimeMillis();
            long start_time_ns = System.nanoTime();
            KApplication.db.createOrUpdateVideos(__result_obj);
            KApplication.db.createVideosInAlbum(owner_id, getAlbumIdForDb(), __result_obj);
            Helper.reportDbWriteDuration(start_time_ns, "vf_createVideos");
            long parse_duration = System.currentTimeMillis() - parse_start_time;
            Log.i("Kate.VideoFragment", "loadmore CreateVideos duration " + parse_duration + " ms");

            if (!__result_obj.isEmpty()) {
                state = 0;
            } else {
                state = 3;
            }
            Activity activity = getActivity();
            if(activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // videos is also read under this lock by onFilterVideos.
                    synchronized (videos) {
                        videos.addAll(__result_obj);
                    }
                    // Reapplies the current filter text, so the appended rows appear only if they
                    // match it.
                    onFilterVideos(filterText.getText().toString().toLowerCase());
                }
            });

            showProgressBar(false);
        }

        @Override
        public void error(Throwable message) {
            super.error(message);
            state = 2;
            showProgressBar(false);
        }


    };
    /**
     * Reports the outcome of uploads started from onActivityResult and the link dialog with a
     * toast only; the list is not refreshed here.
     */
    public final VideoUploadCallback videoUploadCallback = new VideoUploadCallback() {
        @Override
        public void success(long id, String raw_upload_data) {
            displayToast(R.string.toast_video_saved);
        }

        @Override
        public void fail() {
            displayToast(R.string.toast_video_saved_error);
        }
    };

    /**
     * Starts a page load when the position is within two rows of the end and the previous load
     * left state at 0. Setting state to 1 first keeps repeated scroll events from starting a
     * second request.
     */
    private void checkIfLoadMoreRequired(int totalScrolledItems, int totalItems) {
        if (totalScrolledItems >= totalItems - 2 && state == 0) {
            Log.i("Kate.VideoFragment", "Loading more");
            state = 1;
            loadMore();
            showProgressBar(true);
        }
    }

    /**
     * Shows what the database already holds for this owner and album, along with download states
     * for the adapter. Any failure is reported and shown as a toast instead of propagating.
     */
    private void displayData() {

        try {
            long mid = Long.parseLong(KApplication.session.getMid());
            long start_time_ns = System.nanoTime();
            videos = KApplication.db.fetchVideos(owner_id, mid, getAlbumIdForDb());
            Helper.reportDbReadDuration(start_time_ns, "vf_fetchVideos", null);
            videoListAdapter.downloadStates = KApplication.db.getDownloadVideoStates();
            videoListAdapter.displayNewData(videos);
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * The network call runs on its own thread and answers through callback_load_more.
     */
    private void loadMore() {
        Thread thread = new Thread() {
            public void run() {
                KApplication.session.getVideo(null, owner_id, album_id, null, page_size_load_more, offset, true, callback_load_more, getActivity());
            }
        };
        thread.start();
    }

    public final TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Matching ignores case because both the typed text and the searched fields are
        // lower-cased. The clear button shows only while the text is non-empty.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onFilterVideos(s.toString().toLowerCase());
            if (btn_clear != null) {
                btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    };

    /**
     * An empty filter shows the full list; otherwise titles or descriptions containing the text
     * are shown. The filtered size then goes to checkIfLoadMoreRequired, so a short result pulls
     * in more pages: with one match and last visible position 0, 0 is at least -1 and a load
     * starts when state is 0.
     */
    private void onFilterVideos(String filterString) {

        if (videoListAdapter == null || videos == null || filterString == null) return;

        if (filterString.isEmpty()) {
            videoListAdapter.displayNewData(videos);
        } else {
            ArrayList filtered = new ArrayList();
            synchronized (videos) {
                for (Video v : (ArrayList<Video>) videos) {
                    if (v.title.toLowerCase().contains(filterString) || v.description.toLowerCase().contains(filterString)) {
                        filtered.add(v);
                    }
                }
            }
            videoListAdapter.displayNewData(filtered);

            int lastVisibleItem = lv_video_list.getLastVisiblePosition();
            checkIfLoadMoreRequired(lastVisibleItem, filtered.size());
        }
    }

    /**
     * Callbacks run off the UI thread, so adapter updates are posted to it. Nothing happens once
     * the fragment is detached or before the adapter exists.
     */
    private void requeryOnUiThread() {
        Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoListAdapter == null) return;
                videoListAdapter.displayNewData(videos);
            }
        });
    }

    /**
     * The owner id is passed only for groups, so an upload to a user's list carries no owner
     * extra. The form's result returns under UPLOAD.
     */
    private void showVideoUploadActivity(Uri uri) {
        Intent i = new Intent();
        i.setClass(getActivity(), VideoUploadActivity.class);
        if (VideoFragment.this.owner_id < 0) {
            i.putExtra("com.zaltatro.app.owner_id", VideoFragment.this.owner_id);
        }
        i.setData(uri);
        startActivityForResult(i, UPLOAD);
    }

    @Override
    public void fillMenuItems(Menu menu) {
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.videos_menu, menu);
        // The owner can always upload to their own list. For a group, the account must be admin or
        // editor, and the item is retitled as add.
        boolean is_admin = is_me;
        if (owner_id < 0) {
            is_admin = KApplication.db.isAdminOrEditorInGroup(mid_long_value, -1 * owner_id);
            menu.findItem(R.id.upload).setTitle(R.string.add);
        }
        if (!is_admin) {
            menu.findItem(R.id.upload).setVisible(false);
        }
    }

    /**
     * Maps the null album to -2, the same value onCreate treats as no album when reading its
     * arguments, so the two conversions stay inverse.
     */
    public final long getAlbumIdForDb() {
        if (album_id == null) {
            return -2L;
        }
        return album_id;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 carries a picked file, whose uri opens the upload form.
        if (resultCode == Activity.RESULT_OK && 1 == requestCode) {
            Uri selectedImage = intent.getData();
            showVideoUploadActivity(selectedImage);
        }
        // Code 3 only reloads the cached rows.
        if (resultCode == Activity.RESULT_OK && 3 == requestCode) {
            displayData();
        }
        // The form returns the file uri, name, description and the who_look and who_make_comments
        // values. An upload for a group passes its positive id; a user's upload passes null.
        if (resultCode == Activity.RESULT_OK && UPLOAD == requestCode) {
            Uri uri = intent.getParcelableExtra("uri");
            String name = intent.getStringExtra("name");
            String description = intent.getStringExtra("desc");
            Long gid = VideoFragment.this.owner_id < 0 ? -VideoFragment.this.owner_id : null;
            String who_look = intent.getStringExtra("who_look");
            String who_make_comments = intent.getStringExtra("who_make_comments");
            new VideoUploader(getActivity(), uri, null, videoUploadCallback).upload(name, description, gid, who_look, who_make_comments, false, null);
            displayToast(R.string.upload_started);
        }

        // Both pickers return the chosen video in extras video_id and owner_id, the same keys
        // returnSelectedVideo writes.
        if (resultCode == Activity.RESULT_OK && (VIDEO_FROM_MY_LIST == requestCode || VIDEO_FROM_SEARCH == requestCode)) {
            long video_id = intent.getLongExtra("video_id", 0L);
            long owner_id = intent.getLongExtra("owner_id", 0L);
            addVideo(video_id, owner_id);
        }
        // The album screen's result is forwarded unchanged and this screen closes, so a choice
        // made there reaches the original caller.
        if (resultCode == Activity.RESULT_OK && requestCode == VIDEO_ALBUMS_REQUEST_CODE) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Supplies the activity that field initialisation could not, before any request started in
        // onCreate can answer.
        callback.setActivity(activity);
        callback_load_more.setActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // owner_id defaults to 0 when the argument is missing, and an album value of -2 means no
        // album.
        owner_id = getArguments().getLong("com.zaltatro.app.user_id", 0);
        long r = getArguments().getLong("album_id", -2L);
        album_id = (r == -2L) ? null : r;
        select_video = getArguments().getBoolean("com.zaltatro.app.select_video", false);
        mid_long_value = Long.parseLong(KApplication.session.getMid());
        is_me = owner_id == mid_long_value;
        // A network refresh starts only on first creation; after recreation the list comes from
        // the database in onCreateView.
        if(savedInstanceState == null) {
            refreshOnUiThread();
        }
        showHintDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_list, container, false);
        try {
            filterText = (EditText) view.findViewById(R.id.filter_box);
            filterText.addTextChangedListener(filterTextWatcher);
            btn_clear = (ImageButton) view.findViewById(R.id.clear);
            btn_clear.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    filterText.setText("");
                }
            });
            lv_video_list = (ListView) view.findViewById(R.id.lv_video_list);
            lv_video_list.setOnItemClickListener(listener);
            lv_video_list.setOnScrollListener(scrollListener);

            videoListAdapter = new VideoListAdapter(getActivity());
            videoListAdapter.showLikeCounts();
            lv_video_list.setAdapter(videoListAdapter);
            // Cached rows show at once, and the refresh started in onCreate replaces them when its
            // page arrives.
            displayData();
        } catch (Throwable t) {
            Helper.reportError(t);
            t.printStackTrace();
            Toast.makeText(KApplication.current, t.getMessage(), Toast.LENGTH_LONG).show();
        }
        return view;
    }

    /**
     * Sends the video id, the second argument and this list's owner id to the session on a
     * background thread. A result string of "1" counts as success and triggers a full refresh; any
     * other result only hides the progress bar.
     */
    public final void addVideo(final Long vid, final Long gid) {
        final Callback callback_add = new Callback(getActivity()) {

            @Override
            public void error(Throwable message) {
                super.error(message);
                showProgressBar(false);
            }

            @Override
            public void ready(Object result_obj) {
                String result = (String) result_obj;
                showProgressBar(false);
                if ("1".equals(result)) {
                    displayToast(R.string.done);
                    refreshOnUiThread();
                }
            }
        };
        showProgressBar(true);
        Thread th = new Thread() {
            public void run() {
                KApplication.session.addVideo(vid, gid, owner_id, callback_add, getActivity());
            }
        };
        th.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.upload) {
            uploadClick();
            // showClipHint runs just after the upload choice dialog opens, and returns at once
            // after its first showing.
            showClipHint();
            return true;
        }
        if (item.getItemId() == R.id.albums) {
            onAlbums();
            return true;
        }
        if (item.getItemId() == R.id.search) {
            onVideoSearch();
            return true;
        }
        if (item.getItemId() == R.id.video_cache) {
            Intent i = new Intent(getActivity(), VideoCacheActivity.class);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshButton() {
        refreshOnUiThread();
    }

    public void onVideoSearch() {
        Intent i = new Intent(getActivity(), SearchActivity.class);
        i.putExtra("com.zaltatro.app.search_video", true);
        startActivity(i);
    }


    /**
     * Resets paging to the first page and sets state 1, so scrolling cannot start a load while the
     * refresh runs. The request runs on a background thread and answers through callback.
     */
    public void refreshOnUiThread() {
        state = 1;
        offset = 0L;
        showProgressBar(true);
        Thread thread = new Thread() {
            public void run() {
                KApplication.session.getVideo(null, VideoFragment.this.owner_id, album_id, null, VideoFragment.this.page_size, 0L, true, callback, getActivity());
            }
        };
        thread.start();
    }

    public void onAlbums() {
        Intent i = new Intent(getActivity(), VideoAlbumsActivity.class);
        i.putExtra("com.zaltatro.app.owner_id", owner_id);
        i.putExtra("select_video", select_video);
        startActivityForResult(i, VIDEO_ALBUMS_REQUEST_CODE);
    }

    /**
     * Finishes the host activity with the picked video in extras video_id and owner_id.
     */
    public final void returnSelectedVideo(long video_id, long owner_id) {
        Intent intent = new Intent();
        intent.putExtra("video_id", video_id);
        intent.putExtra("owner_id", owner_id);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    public final Dialog createHintDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.video_hint).setPositiveButton("OK", null);
        return builder.create();
    }

    /**
     * отображаем подсказку про обработку вставки клипов из ВК
     */
    public final void showClipHint() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The flag is stored before the dialog is shown, so the hint appears only once for the
        // stored preferences.
        if (sp.getBoolean("cms", false)) return;
        sp.edit().putBoolean("cms", true).apply();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Короткие вертикальные видео ВК сам превращает в клипы, доступа к которым у нас нет. Можете спросить у них " +
                "зачем они так делают, мы ответа пока не получили. Если вам нужно загрузить именно такое видео, то его можно загрузить " +
                "в личное сообщение и после этого уже добавить в свой список видеозаписей.").
                create().show();
    }

    /**
     * отображаем подсказку при первых открытиях
     */
    public final void showHintDialog() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The counter grows by one on each call until it reaches 8, after which the method returns
        // at once. The dialog shows when the value read is 1 or 4, that is on the second and fifth
        // call.
        int hint_dialog_counter = sp.getInt("hint_dialog_counter", 0);
        if (hint_dialog_counter >= 8) return;
        SharedPreferences.Editor e = sp.edit();
        e.putInt("hint_dialog_counter", hint_dialog_counter + 1);
        e.apply();
        if (hint_dialog_counter == 1 || hint_dialog_counter == 4 || hint_dialog_counter == 8) {
            createHintDialog().show();
        }

    }

    /**
     * Request codes for the two pickers offered in uploadClick and for the album screen.
     */
    final int VIDEO_FROM_MY_LIST = 4;
    final int VIDEO_FROM_SEARCH = 5;
    final int VIDEO_ALBUMS_REQUEST_CODE = 6;

    public void uploadClick() {
        // Each item carries a code, so the clicked position maps to a fixed action. For a user,
        // index 0 is code 0 (gallery); for a group, the two picker items come first and index 0 is
        // code 2.
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<MenuItemDetails>();
        if (owner_id < 0) {
            // Adding an existing video, from the own list or from search, is offered only for
            // groups.
            menuItems.add(new MenuItemDetails(R.string.select_audio, 2));
            menuItems.add(new MenuItemDetails(R.string.select_search_audio, 3));
        }
        menuItems.add(new MenuItemDetails(R.string.from_gallery, 0));
        menuItems.add(new MenuItemDetails(R.string.label_add_from_external_site, 1));
        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int code = menuItems.get(which).code;
                        switch (code) {
                            case 0:
                                VideoUploadActivity.getUriFromGallery(getActivity(), VideoFragment.this);
                                return;
                            case 1:
                                showVideoLinkDialog();
                                break;
                            case 2:
                                showMyVideo();
                                break;
                            case 3:
                                showSearchActivity();
                                break;

                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public final void showSearchActivity() {
        final Intent i = new Intent();
        i.setClass(getActivity(), SearchActivity.class);
        i.putExtra("com.zaltatro.app.select_video", true);
        startActivityForResult(i, VIDEO_FROM_SEARCH);
    }

    /**
     * Opens the signed-in account's own list in selection mode. The choice comes back under
     * VIDEO_FROM_MY_LIST and is added through addVideo.
     */
    public final void showMyVideo() {
        final Intent i = new Intent();
        i.setClass(getActivity(), VideoActivity2.class);
        i.putExtra("com.zaltatro.app.user_id", mid_long_value);
        i.putExtra("com.zaltatro.app.select_video", true);
        startActivityForResult(i, VIDEO_FROM_MY_LIST);
    }

    public final void showVideoLinkDialog() {
        // Only the text field of the inflated layout is used, and the entered text is sent as the
        // video link.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_friend, null);
        final EditText et_message = (EditText) view.findViewById(R.id.et_message);
        et_message.setHint("http://");
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_link_to_video);
        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String message = et_message.getText().toString();
                        // A group is passed by its positive id and a user's list by null. The two
                        // "all" values fill the places where the upload form supplies who_look and
                        // who_make_comments.
                        Long gid = VideoFragment.this.owner_id < 0 ? -VideoFragment.this.owner_id : null;
                        new VideoUploader(getActivity(), null, message, videoUploadCallback).upload(null, null, gid, "all", "all", false, null);
                    }
                }).setNegativeButton(R.string.label_cancel, null);
        builder.create().show();
    }
}
