/*
 * Shows one audio list for a user, a group, a playlist, recommendations or popular tracks, and
 * handles filtering, paging, drag reordering, multi-select delete or move, upload, caching and
 * sharing for it. Each list fetch starts with refresh or loadMore, runs downloadAudios on a plain
 * Thread, and the server result comes back through a Callback that stores the page in
 * KApplication.db and posts the adapter update to the UI thread. The `state` field acts as a small
 * paging flag: refresh and loadMore set it to 1, a callback sets 0, 2 or 3, and the scroll
 * listener loads more only at 0. The selection, upload and reorder flows each chain a session call
 * to a matching Callback field.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.AudioAlbum;
import com.zaltatro.app.audio_cache.AudioCache;
import com.zaltatro.app.audio_cache.AudioCacheActivity;
import com.zaltatro.app.notifications.PhotoUploadNotification;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.utils.AudioLimitManager;
import com.zaltatro.utils.BatteryOptimizationHelper;
import com.zaltatro.utils.PhotoUploader;
import com.zaltatro.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment whose arguments (owner id, playlist id, access key, select mode, target audio) are read
 * in onCreate and decide which list is loaded and which actions are offered.
 */
public class AudioFragment extends BaseFragment {
    public EditText filterText;
    public ImageButton btn_clear;
    /**
     * Full unfiltered list for the current owner and playlist; the adapter may show a filtered
     * copy, but paging offsets, caching and reordering use this list.
     */
    public ArrayList audios;
    public ListView lv_audio_list;
    public AudioListAdapter adapter;

    public Button btn_delete;
    /**
     * True while at least one track is ticked for deletion; item clicks then toggle the selection
     * instead of opening the context menu.
     */
    public boolean selected_mode_for_delete = false;
    public AudioClickHelper audioHelper;

    /**
     * Field initializers run before the constructor body, so audioCallback is already set here;
     * the helper's context starts as null and is filled in onAttach.
     */
    public AudioFragment() {
        this.audioHelper = new AudioClickHelper(null, this.audioCallback);
    }

    /**
     * Paging state: -1 before the first load, 1 while a request runs, 0 when the last page was
     * full enough to try for more, 3 when it was short, 2 after an error.
     */
    public int state = -1;
    public AudioLimitManager audioLimitManager;

    /**
     * Queues tracks for the offline cache on a background thread; a positive count that is smaller
     * than the list size caches only the first count entries, and any other count caches the whole
     * list.
     */
    final void audiosToCache(final int count) {
        if (audios == null) return;
        
        new Thread() {
            @Override
            public void run() {
                boolean cached;
                // Example: with 350 tracks and count 200, subList(0, 200) is copied into a new
                // list so the database call does not hold a view over `audios`.
                if (count > 0 && audios.size() > count) {
                    ArrayList list = new ArrayList(audios.subList(0, count));
                    cached = KApplication.db.addNewAudiosToCache(list);
                } else
                    cached = KApplication.db.addNewAudiosToCache(audios);

                // The cache service is started whichever branch ran, so queued entries begin
                // downloading at once.
                AudioCache.startService(KApplication.current);

                // в зависимости от результата разные тосты
                if (cached)
                    displayToast(R.string.toast_all_audios_cached);
                else
                    displayToast(R.string.toast_start_to_cache_all);
            }
        }.start();
    }

    /**
     * Asks before caching everything; the number shown counts only tracks that have a URL, and
     * "yes" calls audiosToCache(0), which takes the whole list.
     */
    private void confirmAudiosToCache() {
        String audio_numbers = StringUtils.getTrackCountString(countAvailableAudios(audios));
        String text = getString(R.string.text_to_cache_all_confirm, audio_numbers);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(text)
                .setTitle(R.string.label_to_cache_all)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        audiosToCache(0);
                    }
                })
                .setNegativeButton(R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Counts the tracks that can actually be downloaded, meaning those whose url is non-empty;
     * this count drives the choice between the simple confirm dialog and the step dialog.
     */
    private int countAvailableAudios(List list) {
        int ctr = 0;
        
        for (Audio audio : (List<Audio>) list)
            if (!TextUtils.isEmpty(audio.url)) 
                ctr++;
        
        return ctr;
    }
    
    /**
     * Rebuilds the adapter from the local database: download states first, then the saved list for
     * this owner and playlist, so a list is shown before the network replies.
     */
    private void displayData() {
        try {
            adapter.downloadStates = KApplication.db.getDownloadStates();
            
            // Recommendations for a target track are never written to the database (see callback),
            // so this case starts empty and waits for the network result.
            if (!TextUtils.isEmpty(target_audio)) {
                audios = new ArrayList();
            } else {
                long t = System.nanoTime();
                audios = KApplication.db.fetchAudioInList(album_id, uid);
                Helper.reportDbReadDuration(t, "af_fetchAudioInList", null);
            }
            adapter.displayNewData(audios);
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Marshals displayData onto the UI thread for callers on worker threads; it does nothing once
     * the fragment is detached.
     */
    private void displayDataInUI() {
        if (getActivity() == null) return;
        
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                displayData();
            }
        });
    }

    // region callbacks
    public final Callback callback = new Callback(getActivity()) {
        // Handles the first page from refresh: it replaces the stored list in the database, then
        // shows the page on the UI thread and sets the paging state.
        @Override
        public void ready(Object data) {
            audios = (ArrayList) data;

            // Only real owner lists are persisted; recommendation results for a target track stay
            // in memory only.
            if (TextUtils.isEmpty(target_audio)) {
                long t = System.nanoTime();
                // перезаливает все аудио списка в БД
                KApplication.db.deleteAudiosInList(album_id, uid);
                // Order matters: the old list membership is deleted first, the track rows are
                // upserted, and then the membership is recreated, so the stored order matches the
                // new page.
                KApplication.db.createOrUpdateAudios(audios);
                KApplication.db.createAudiosInList(audios, album_id, uid);
                Helper.reportDbWriteDuration(t, "af_recreateAudios");
            }

            // A detached fragment still has its database write done, but the UI step is skipped.
            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) adapter.displayNewData(audios);
                    showProgressBar(false);
                    // The threshold is 200 * 0.9 = 180; for example a 150-track reply sets state 3
                    // and stops paging, while a 195-track reply sets 0 and lets scrolling request
                    // the next page.
                    if (audios.size() >= page_size * 0.9)
                        state = 0;
                    else
                        state = 3;
                }
            });
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            // State 2 is not 0, so scrolling will not retry after an error; only refresh resets
            // it.
            state = 2;
        }
    };

    /**
     * Receives selection requests from the context menu and turns them into the same "owner_aid"
     * keys that list clicks use.
     */
    public final AudioClickHelper.AudioClickHelperCallback audioCallback = new AudioClickHelper.AudioClickHelperCallback() {
        @Override
        public void audioSelectForDelete(long aid) {
            // Delete selection uses this list's owner (uid) as the owner part of the key.
            selectAudioForDelete(uid + "_" + aid);
        }

        @Override
        public void audioSelectForMove(long aid, boolean media, long myId) {
            // Remembers whether the move targets the user's own audio; moveSelectedAudios reads
            // this to choose the destination owner.
            move_to_me = media;
            selectAudioForMove(myId + "_" + aid);
        }
    };

    public boolean move_to_me;

    /**
     * Refreshes the list rows, for example the playing indicator, by notifying whatever adapter is
     * attached to the list view.
     */
    private void notifyList(){
        ((BaseAdapter) lv_audio_list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Dispatches a tap according to the current mode: attach mode returns the track, the delete or
     * move selection modes toggle it, and otherwise a context menu opens with permissions computed
     * from the owner and playlist.
     */
    public final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // The position indexes the adapter's displayed list, which may be filtered, not
            // `audios`.
            final Audio audio = (Audio) adapter.audios.get(position);

            // The attachment string has the form "audio<owner>_<aid>", for example "audio-5_7" for
            // track 7 of owner -5; onActivityResult parses this same form.
            if (select_audio) {
                Intent intent = new Intent();
                String attachment = "audio" + audio.owner_id + "_" + audio.aid;
                intent.putExtra("audios", attachment);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return;
            }

            if (selected_mode_for_delete) {
                selectAudioForDelete(audio.owner_id + "_" + audio.aid);
                return;
            }

            if (selected_mode_for_move) {
                selectAudioForMove(audio.owner_id + "_" + audio.aid);
                return;
            }

            // The three flags default to false, so any case not matched below gets a menu with no
            // delete or move entries.
            boolean group_edit_access = false;
            boolean allow_delete = false;
            boolean allow_move = false;
            
            // A negative uid is a group; its positive id is -uid, and the database check decides
            // whether the current user may edit it.
            if (uid < 0) {
                group_edit_access = KApplication.db.isAdminOrEditorInGroup(mid_long_value, uid * -1);
                allow_delete = group_edit_access;
                
                if (group_edit_access && album_id != -1)
                    allow_move = true;
                
            } else if (TextUtils.isEmpty(target_audio)) {
                // For the user's own lists, delete is offered except in the recommendation (-2)
                // and popular (-3) lists; move is offered whenever a playlist id other than -1 is
                // set.
                if (is_me && album_id != -2 && album_id != -3)
                    allow_delete = true;

                if (is_me && album_id != -1)
                    allow_move = true;
            }
            // The full list `audios` is passed alongside the tapped track, so the helper gets the
            // whole list as well as that one item.
            audioHelper.CreateContextMenu(audio, allow_delete, audios, allow_move, AudioFragment.this,true, true, source, album_id,null,null,null,true,false, group_edit_access);
        }
    };

    /**
     * Numeric source code chosen by fillSource and passed to the adapter and the context menu
     * helper.
     */
    public int source;

    /**
     * Registered with PlaybackService in onCreate and removed in onDestroy; only state changes,
     * the next episode and errors redraw the rows.
     */
    public final Player.PlayerCallback playerCallback = new Player.PlayerCallback() {
        @Override
        public void onStateChanged() {
            notifyList();
        }

        @Override
        public void onPrepared() { }

        @Override
        public void onStartBuffering() { }

        @Override
        public void onCompletion() { }

        @Override
        public void onNextEpisode() {
            notifyList();
        }

        @Override
        public void onError() {
            notifyList();
        }
    };

    /**
     * Created in onCreateView; the cache-all menu action asks it first and stops if
     * checkOptimization returns true.
     */
    public BatteryOptimizationHelper optimizationHelper;

    /**
     * Fetches playlist metadata in the background so sharing and copying can use its own link and
     * attachment; lists with id -1, -2 or -3 have no playlist to fetch.
     */
    public final void getPlaylistById() {
        if (album_id == -1 ||
                album_id == -3 || 
                album_id == -2) {

            return;
        }

        // Owners at or below -2000000000 are skipped as well.
        if (uid <= -2000000000L) {
            return;
        }

        // A null reply leaves any earlier `playlist` in place, and share and copy fall back to
        // links built from album_id, uid and access_key.
        Callback playlistCallback = new Callback(getActivity()) {
            @Override
            public void ready(Object data) {
                if (data != null) playlist = (AudioAlbum) data;
            }
        };

        new Thread() {
            @Override
            public void run() {
                KApplication.session.getPlaylistById(uid, album_id, playlistCallback, getActivity());
            }
        }.start();
    }

    // endregion
    private void loadMore() {
        // Requests the next page using the current list size as the offset, for example offset 200
        // after one full page; setting state 1 first keeps the scroll listener from starting a
        // second request.
        Log.i("Kate.AudioFragment", "Loading more");
        state = 1;
        new Thread() {
            @Override
            public void run() {
                downloadAudios(audios.size(), load_more_callback);
            }
        }.start();
    }
    
    public PhotoUploadNotification notification;
    /**
     * First step of the upload chain: this shows a progress notification, then asks for an upload
     * URL; callback_server continues with the file stored in fileUri.
     */
    public void getUploadServer() {
        // The notification must exist before the request, because displayError in every later
        // failure path calls into it.
        notification = new PhotoUploadNotification(getString(R.string.title_uploading_audio), getString(R.string.audio_upload_failed));
        notification.display(0, 0, true);
        new Thread() {
            @Override public void run() {
                KApplication.session.getAudioUploadServer(callback_server, getActivity());
            }
        }.start();
    }

    // region callbacks
    public final Callback callback_server = new Callback(getActivity()) {
        // Opens two separate streams over the same content URI and hands both to uploadAudio,
        // which closes them.
        @Override
        public void ready(Object data) {
            upload_url = (String) data;
            Log.i("Kate.AudioFragment", "upload_url=" + upload_url);
            // Kept outside the try so that, if opening the second stream throws, the first one can
            // still be closed in the catch.
            InputStream first_is = null;
            try {
                first_is = getActivity().getContentResolver().openInputStream(fileUri);
                uploadAudio(first_is,
                        getActivity().getContentResolver().openInputStream(fileUri), upload_url);
            } catch (FileNotFoundException e) {
                Helper.closeStream(first_is);
                Helper.reportError(e, "fileUri=" + fileUri.toString());
                e.printStackTrace();
                displayError();
            }
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            displayError();
        }
    };
    // endregion
    
    public final void displayError() {
        // Switches the upload notification to its failure state; it needs getUploadServer to have
        // created the notification.
        notification.displayError();
    }

    /**
     * Sends the file to the upload URL, then registers the uploaded file through saveAudio using
     * the server, audio and hash fields of the JSON reply; callback_save_audio finishes the chain.
     */
    public final void uploadAudio(InputStream file_is, InputStream file_stream, String url) {
        try {
            UploadProgressDisplayerToNotification uploadProgressDisplayerToNotification = new UploadProgressDisplayerToNotification(notification);
            // The uploader is built with field name "file" and file name "audio.mp3", whatever the
            // selected file's real name is.
            PhotoUploader photoUploader = new PhotoUploader("file", "audio.mp3");
            JSONObject json = photoUploader.upload(file_is, file_stream, url, uploadProgressDisplayerToNotification);

            // getString throws if a field is missing, which is caught below and reported as an
            // upload error.
            String server = json.getString("server");
            String audio = json.getString("audio");
            String hash = json.getString("hash");
            KApplication.session.saveAudio(server, audio, hash, null, null, callback_save_audio, getActivity());
        } catch (Throwable e) {
            displayError();
            if (!Helper.isNoiseException(e)) Helper.reportError(e);
            e.printStackTrace();
        } finally {
            // Both streams are closed here on success and on failure, so callers must not reuse
            // them.
            Helper.closeStream(file_is);
            Helper.closeStream(file_stream);
        }
    }

    public void onAudioSearch() {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("com.zaltatro.app.search_audio", true);
        startActivity(intent);
    }

    /**
     * Content URI of the file picked for upload, set in onActivityResult before the upload chain
     * starts.
     */
    public Uri fileUri;


    /**
     * Last step of the upload chain: it stores the new track locally, clears the notification,
     * hands the new id back to the calling activity as its result, and reloads the list.
     */
    public final Callback callback_save_audio = new Callback(getActivity()) {
        @Override
        public void ready(Object data) {
            Audio audio = (Audio) data;
            KApplication.db.createOrUpdateAudio(audio);
            PhotoUploadNotification.cancel();
            displayToast(getString(R.string.upload_complete));

            // Setting a result does not finish the activity; the user stays on the list, which
            // refresh then reloads.
            Intent intent = new Intent();
            intent.putExtra("audio_id", audio.aid);
            getActivity().setResult(Activity.RESULT_OK, intent);

            refresh();
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            displayError();
        }
    };
    // endregion

    public String upload_url;
    /**
     * True when the shown owner is the logged-in user; it controls upload, delete, reorder and the
     * menu.
     */
    public boolean is_me;
    /**
     * Owner of the list: positive for a user, negative for a group; onCreate replaces 0 with the
     * current user's id.
     */
    public Long uid;
    /**
     * Playlist id; -1 loads the owner's list without a playlist id, -2 loads recommendations, -3
     * loads popular tracks filtered by genre_id.
     */
    public long album_id;
    /**
     * Playlist metadata from getPlaylistById; stays null until that reply arrives, or for good
     * when no fetch is made.
     */
    public AudioAlbum playlist;
    /**
     * Fixed page size used only for the 90% paging threshold; downloadAudios asks the server for
     * the limit from audioLimitManager instead.
     */
    public final int page_size = 200;
    
    /**
     * Logged-in user's id parsed from the session's string id; used for ownership and group-admin
     * checks.
     */
    public long mid_long_value;

    // если выбор аудио
    public boolean select_audio = false;

    /**
     * When set, the list shows recommendations built from this track and nothing is read from or
     * written to the database.
     */
    public String target_audio;

    /**
     * Mini player view from the layout; it is activated in onCreateView and destroyed in
     * onDestroy.
     */
    public MiniPlayer player;

    /**
     * The callbacks below were constructed while getActivity() was still null, so the activity is
     * attached to each one here before any request can answer.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback.setActivity(activity);
        callback_server.setActivity(activity);
        callback_save_audio.setActivity(activity);
        move_callback.setActivity(activity);
        addPlaylistCallback.setActivity(activity);
        audioHelper.context = (BaseActivity)activity;

        // downloadAudios reads its page size from this manager, so the first refresh must run
        // after onAttach, which the fragment lifecycle guarantees for onCreate.
        audioLimitManager = new AudioLimitManager(activity);
    }

    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* восстановление состояния плеера */
        PlaybackService.restoreState(KApplication.current);
        // region arguments
        uid = getArguments().getLong("com.zaltatro.app.owner_id", 0);
        // A missing playlist id defaults to -1, the owner's list without a playlist id.
        album_id = getArguments().getLong("playlist_id", -1L);
        access_key = getArguments().getString("access_key");
        select_audio = getArguments().getBoolean("com.zaltatro.app.select_audio", false);
        target_audio = getArguments().getString("target_audio");

        // Long.parseLong throws if the session id is not numeric, so onCreate depends on a
        // logged-in session.
        mid_long_value = Long.parseLong(KApplication.session.getMid());

        // The comparison uses the boxed uid unboxed against a primitive, so it compares values.
        if (uid == 0) uid = mid_long_value;
        is_me = uid == mid_long_value;
        // endregion
        
        fillSource();
        // region listeners
        PlaybackService.addCallback(playerCallback);
        // endregion
        if (savedInstanceState == null) refresh();
        // A saved state skips the network refresh, since onCreateView shows the stored list from
        // the database, but playlist metadata is fetched again each time.
        getPlaylistById();
    }

    /**
     * The -2 check comes first, so the recommendation list gets source 13 even for the user's own
     * id; otherwise 5 is the user's own list, 6 a group and 4 another user.
     */
    public final void fillSource(){
        if(album_id == -2){
            source = 13;
            return;
        }

        if (is_me) {
            source = 5;
        } else if (uid < 0) {
            source = 6;
        } else {
            source = 4;
        }
    }

    /**
     * Used when following another owner's playlist from the menu; success shows a short toast.
     */
    public final Callback addPlaylistCallback = new Callback(getActivity()) {
        @Override
        public void ready(Object data) {
            displayToast(R.string.done);
        }
    };
    
    /**
     * Filters on every keystroke with a lower-cased query, and also re-checks dragging, because
     * reordering is turned off while any filter text is present.
     */
    public final TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        // The clear button appears only while the field has text.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String filterString = s.toString().toLowerCase();
            onFilterAudios(filterString);
            updateDragEnabled();
            if (btn_clear != null)
                btn_clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Access key from the arguments; it goes with list and follow requests and into the built
     * playlist links.
     */
    public String access_key;

    /**
     * Reloads from offset 0 through callback, which replaces both the stored and the shown list;
     * state 1 blocks scroll-triggered loads until it answers.
     */
    private void refresh() {
        state = 1;
        new Thread() {
            @Override
            public void run() {
                downloadAudios(0, callback);
            }
        }.start();
    }

    // region callbacks
    public final Callback load_more_callback = new Callback(getActivity()) {
        // Handles the next page: it appends the rows to the stored list without deleting earlier
        // ones, then appends them to `audios` on the UI thread and re-applies the current filter.
        @Override
        public void ready(Object data) {
            final ArrayList more_audios = (ArrayList) data;
            // As with the first page, recommendation results for a target track are kept in memory
            // only.
            if (TextUtils.isEmpty(target_audio)) {
                long t = System.nanoTime();
                KApplication.db.createOrUpdateAudios(more_audios);
                KApplication.db.createAudiosInList(more_audios, album_id, uid);
                Helper.reportDbWriteDuration(t, "af_createAudios");
            }

            if (getActivity() == null) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The append happens on the UI thread so the adapter never sees `audios`
                    // change while it is drawing.
                    audios.addAll(more_audios);

                    if (filterText == null)
                        return;

                    onFilterAudios(filterText.getText().toString().toLowerCase());
                    showProgressBar(false);
                    // Same 180-row threshold as the first page, applied to the size of this page
                    // alone, not the whole list.
                    if (more_audios.size() >= page_size * 0.9) {
                        state = 0;
                    } else {
                        state = 3;
                    }
                }
            });
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            state = 2;
        }
    };

    // endregion

    public final void downloadAudios(int offset, final Callback callback) {
        // Picks the server call from the list type in this order: target track recommendations,
        // general recommendations (-2), popular by genre (-3), then the owner's list or playlist.
        showProgressBar(true);
        // The recommendation and popular calls always ask for 1000 rows per page.
        if (!TextUtils.isEmpty(target_audio))
            KApplication.session.getAudioRecommendations(target_audio, 1000, offset, callback, getActivity());
        else if (album_id == -2)
            KApplication.session.getAudioRecommendations(null, 1000, offset, callback, getActivity());
        else if (album_id == -3)
            KApplication.session.getAudioPopular(genre_id, 1000, offset, callback, getActivity());
        else {
            // -1 maps to a null playlist id, which asks for the owner's whole list.
            Long aid = album_id == -1 ? null : album_id;
            // This local page_size hides the field of the same name, so the request size comes
            // from the saved limit.
            int page_size = audioLimitManager.loadLimit();

            // Users are passed as the first id and groups as the second, using the positive group
            // id -uid.
            if (uid > 0) KApplication.session.getAudio(uid, null, aid, null, page_size, offset, access_key, callback, getActivity());
            else KApplication.session.getAudio(null, -uid, aid, null, page_size, offset, access_key, callback, getActivity());
        }
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, wires the filter, genre, list and selection controls, and then fills
        // the list from the database at once.
        View v = inflater.inflate(R.layout.audio_list, container, false);
        filterText = (EditText) v.findViewById(R.id.filter_box);
        filterText.addTextChangedListener(filterTextWatcher);
        btn_clear = (ImageButton) v.findViewById(R.id.clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterText.setText("");
            }
        });
        
        // The genre button's container is themed here, and showHideGenreButton shows it only for
        // the popular list.
        ll_btn_genre = v.findViewById(R.id.fl_button_bg2);
        if (BaseActivity.IsCustomTheme) ll_btn_genre.setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
        btn_genre = v.findViewById(R.id.btn_genre);
        btn_genre.setOnClickListener(genre_OnClickListener);
        
        lv_audio_list = (ListView) v.findViewById(R.id.lv_audio_list);
        lv_audio_list.setOnItemClickListener(listener);
        lv_audio_list.setOnScrollListener(scrollListener);
        ((DragSortListView) lv_audio_list).setDropListener(dropListener);
        ((DragSortListView) lv_audio_list).setMaxScrollSpeed(4);
        // Called before the adapter exists; canReorder reads only fields set in onCreate and the
        // filter text, so this is fine.
        updateDragEnabled();

        // The adapter shares the live selectedAudios set, so adding or removing a key followed by
        // notifyDataSetChanged redraws the ticks.
        adapter = new AudioListAdapter(getActivity(), select_audio, selectedAudios, source);
        lv_audio_list.setAdapter(adapter);

        // Attach mode replaces the delete bar with a footer whose button returns the checked
        // tracks; the delete region stays null, so checkDeleteAudios and checkMoveAudios do
        // nothing.
        if (select_audio) {
            View footer_include = v.findViewById(R.id.footer2_include);
            footer_include.setVisibility(View.VISIBLE);
            Button btn_save = (Button) v.findViewById(R.id.btn_save);
            btn_save.setText(R.string.attach);
            btn_save.setOnClickListener(selectClickListener);
            adapter.setSelectButton(btn_save);
        } else {
            ll_delete_region = (LinearLayout) v.findViewById(R.id.ll_delete_region);
            View cancel = v.findViewById(R.id.btn_delete_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelectedAudios();
                }
            });
            btn_delete = (Button) v.findViewById(R.id.btn_delete);
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One button serves both the delete and move selection modes; its label comes
                    // from checkDeleteAudios or checkMoveAudios.
                    if (selected_mode_for_move) {
                        moveSelectedAudios();
                    } else {
                        deleteSelectedAudios();
                    }
                }
            });

            BaseFragment.setButtonsBg(v, new int[]{R.id.fl_cancel_bg, R.id.fl_delete_bg});
        }

        // Shows the stored list right away; the refresh started in onCreate replaces it when the
        // network answers.
        displayData();
        showHideGenreButton();
        
        player = v.findViewById(R.id.mini_player);
        player.setActive(true);
        optimizationHelper = new BatteryOptimizationHelper(this);

        return v;
    }

    public FrameLayout ll_btn_genre;
    public Button btn_genre;

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, so the service does not keep calling back into
        // a destroyed fragment.
        PlaybackService.removeCallback(playerCallback);
        lv_audio_list = null;
        filterText = null;
        btn_clear = null;
        adapter = null;
        audioHelper.destroy();
        audioHelper = null;
        if (player != null) player.destroy();
        player = null;
        super.onDestroy();
    }

    /**
     * Shows the tracks whose title or artist contains the lower-cased query; an empty query shows
     * `audios` itself, and a non-empty one shows a new list, leaving `audios` untouched.
     */
    public final void onFilterAudios(String filterString) {
        // region Фильтр
        if (adapter == null || audios == null || filterString == null) return;
        // The empty case hands the full list back to the adapter, so clearing the filter restores
        // the list exactly.
        if (filterString.isEmpty()) {
            adapter.displayNewData(audios);
            return;
        }
        ArrayList<Audio> displayAudios = new ArrayList<>();
        for (Object o : audios) {
            Audio audio = (Audio) o;
            // Matching is a plain substring test after lower-casing, for example "bea" matches the
            // artist "The Beatles".
            if (audio.title.toLowerCase().contains(filterString) || audio.artist.toLowerCase().contains(filterString))
                displayAudios.add(audio);
        }
        adapter.displayNewData(displayAudios);
        // endregion
    }

    /**
     * Nested subclass that only forwards its constructor to com.zaltatro.app.AudioClickHelper.
     */
    public static class AudioClickHelper extends com.zaltatro.app.AudioClickHelper {

        public AudioClickHelper(BaseActivity context, AudioClickHelperCallback callback) {
            super(context, callback);
        }
    }

    // region callbacks
    public final Callback move_callback = new Callback(getActivity()) {
        // After removing a track from a playlist, a result of 1 on a real playlist reloads the
        // list; any other result just hides the progress bar.
        @Override
        public void ready(Object data) {
            int result = (int) data;
            if (result == 1 && album_id != -1) refresh();
            else showProgressBar(false);
        }

        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
        }
    };
    // endregion

    public void removeFromAlbum(final Long aid, final Long owner_id, final Long to_album_id) {
        // Needs both ids; the removal request is sent with the key "owner_aid" and answered
        // through move_callback.
        if (aid == null || to_album_id == null) return;
        
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                String audioId = String.valueOf(owner_id) + '_' + String.valueOf(aid);
                KApplication.session.removeFromAudioAlbum(audioId, to_album_id, owner_id, move_callback, getActivity());
            }
        }.start();
    }
    
    /**
     * Request codes for startActivityForResult; onActivityResult matches each result against them.
     */
    private static final int ATTACH_MUSIC = 1;
    private static final int ADD_AUDIO_FROM_MY_AUDIO = 3;
    private static final int ADD_AUDIO_FROM_SEARCH = 4;
    private static final int RESULT_GET_AUDIO_FROM_REPOST  = 11;
    private static final int RESULT_GET_AUDIO_FROM_PLAYLIST  = 13;
    private static final int REQUEST_SELECT_GROUP = 12;

    /**
     * Opens the owner's playlists; in attach mode a chosen result is passed straight back to this
     * activity's caller.
     */
    public void onAlbums(){
        Intent intent = new Intent(getActivity(), AudioAlbumsActivity.class);
        intent.putExtra("com.zaltatro.app.owner_id", uid);
        intent.putExtra("select_audio", select_audio);
        startActivityForResult(intent, RESULT_GET_AUDIO_FROM_PLAYLIST);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code; only REQUEST_REPOST triggers its caching dialogs.
        onRequestResult(requestCode);
        // A picked file starts the upload chain in getUploadServer.
        if (resultCode == Activity.RESULT_OK && ATTACH_MUSIC == requestCode) {
            fileUri = data.getData();
            displayToast(getString(R.string.upload_started));
            // Тут начинаем пересылать файл
            getUploadServer();
        }

        if (resultCode == Activity.RESULT_OK && RESULT_GET_AUDIO_FROM_REPOST == requestCode) {
            displayData();
            refresh();
        }

        // Turns returned attachments such as "audio123_456,audio-5_7" into {aid, owner} pairs,
        // here {456, 123} and {7, -5}, for addAudio.
        if (resultCode == Activity.RESULT_OK && (requestCode == ADD_AUDIO_FROM_SEARCH || requestCode == ADD_AUDIO_FROM_MY_AUDIO)) {
            ArrayList<long[]> audios = new ArrayList<>();
            String audio_attachment_string = data.getStringExtra("audios");
            
            if (audio_attachment_string != null && !audio_attachment_string.isEmpty()) {
                String[] _audio = audio_attachment_string.split(",");
                
                for(int i = 0; i < _audio.length; i++) {
                    // Entries that do not split into exactly two parts on "_" are skipped; a
                    // non-numeric part throws from parseLong.
                    String[] vals = _audio[i].split("_");
                    if(vals.length == 2) {
                        long owner_id = Long.parseLong(vals[0].replace("audio", ""));
                        audios.add(new long[]{Long.parseLong(vals[1]), owner_id});
                    }
                }
            }
            
            addAudio(audios);
        }

        // A chosen group is posted to as a wall owner, so its id is negated.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_GROUP) {
            long group_id = data.getLongExtra("group_id", 0);
            sendToWall(group_id * -1);
        }
        
        // A playlist chosen in attach mode becomes this activity's result and closes it.
        if (resultCode == Activity.RESULT_OK && RESULT_GET_AUDIO_FROM_PLAYLIST  == requestCode) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }
    
    /**
     * Adds each {aid, owner} pair to this list's group on a worker thread; only the last call
     * carries callback_add, so the list is refreshed once after all of them are sent.
     */
    public final void addAudio(final ArrayList<long[]> audios){
        if(audios == null){
            return;
        }
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                final int size = audios.size();
                for(int i = 0; i < size; ++i){
                    long [] props = audios.get(i);
                    // uid * -1 turns the negative group uid into a positive group id, for example
                    // -42 into 42.
                    if(props != null && props.length == 2)
                        KApplication.session.addAudio(props[0], props[1], uid * -1, null, i == size - 1 ? callback_add : null, getActivity());
                }
            }
        }.start();
    }

    /**
     * Popular-list genre: null means all genres; showHideGenreButton resets it and changeGenre
     * updates it.
     */
    public Integer genre_id;
    
    /**
     * Index 0 picks from the user's own audio and 1 from search, matching the item order in
     * showAddAudioDialog.
     */
    public final void onActionAddAudio(int which){
        switch (which){
            case 0:
                audioFromMyAudio();
                break;
            case 1:
                audioFromSearch();
                break;
        }
    }
    
    /**
     * Opens the user's own list in attach mode; its result comes back as ADD_AUDIO_FROM_MY_AUDIO.
     */
    public final void audioFromMyAudio(){
        Intent intent = new Intent();
        intent.setClass(getActivity(), AudioActivity2.class);
        intent.putExtra("com.zaltatro.app.owner_id", Long.parseLong(KApplication.session.getMid()));
        intent.putExtra("com.zaltatro.app.select_audio", true);
        startActivityForResult(intent, ADD_AUDIO_FROM_MY_AUDIO);
    }
    
    public final void audioFromSearch(){
        Intent intent = new Intent();
        intent.setClass(getActivity(), SearchActivity.class);
        intent.putExtra("com.zaltatro.app.select_audio", true);
        startActivityForResult(intent, ADD_AUDIO_FROM_SEARCH);
    }
    
    /**
     * Opens a group picker whose result, handled in onActivityResult, posts the playlist to that
     * group's wall.
     */
    private void repostToGroup(){
        Intent intent = new Intent();
        intent.setClass(getContext(), GroupsActivity2.class);
        intent.putExtra("com.zaltatro.app.select_group", true);
        startActivityForResult(intent, REQUEST_SELECT_GROUP);
    }

    /**
     * Offers caching after a REQUEST_REPOST result: more than 100 downloadable tracks get the step
     * dialog, and fewer get a yes/no confirmation for all.
     */
    private void onRequestResult(int requestCode){
        if(requestCode == REQUEST_REPOST){
            int count = countAvailableAudios(audios);

            if(audios != null && count > MAX_SUGGESTED_AUDIOS_TO_CACHE){
                showToCacheOptionsDialog();
            }

            else confirmAudiosToCache();

        }
    }
    
    private static final int REQUEST_REPOST = 1002;
    
    /**
     * Builds choices in steps of 100 plus a final "all" entry; for example 350 downloadable tracks
     * give 4 items: latest 100, latest 200, latest 300, all 350.
     */
    private void showToCacheOptionsDialog() {
        int whichButton;
        // Two choices is the minimum, one step plus "all"; each further step needs more than 200,
        // 300, 400 or 500 tracks, so there are at most 6.
        int variantsCount = 2;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_to_cache);

        int count = countAvailableAudios(audios);

        if (count > 2 * AUDIOS_STEP)
            variantsCount++;

        if (count > 3 * AUDIOS_STEP)
            variantsCount++;

        if (count > 4 * AUDIOS_STEP)
            variantsCount++;

        if (count > 5 * AUDIOS_STEP)
            variantsCount++;

        // "All" always takes the last slot.
        whichButton = variantsCount - 1;

        CharSequence[] menu = new CharSequence[variantsCount];
        
        // Math.min keeps the label from going above the real count, though each step only exists
        // when count is larger than it.
        for (int i = 1; i < variantsCount; i++) {
            int suggested_number = AUDIOS_STEP * i;
            suggested_number = Math.min(suggested_number, count);
            menu[i - 1] = getString(R.string.latest) + " " + suggested_number;
        }

        menu[whichButton] = getString(R.string.all) + " " + count;

        final int all_index = whichButton;
        builder.setItems(menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Step choice i caches the first (i + 1) * 100 entries; the "all" choice goes
                // through the confirmation dialog instead.
                if (which < all_index) {
                    int val = (which + 1) * AUDIOS_STEP;
                    audiosToCache(Math.min(val, count));
                } else {
                    confirmAudiosToCache();
                }
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void sendToFriend(){
        // Prefers the fetched playlist's own attachment string and otherwise builds one from
        // album_id, uid and access_key.
        String attachment = playlist != null ? playlist.getAttachmentString() : AudioAlbum.getAttachmentString(album_id, uid, access_key);

        Intent intent = new Intent();
        intent.setClass(getContext(), MembersActivity.class);
        intent.putExtra("com.zaltatro.app.only_members", false);
        intent.putExtra("com.zaltatro.app.new_message", true);
        intent.putExtra("com.zaltatro.app.photo_attachment", attachment);
        startActivity(intent);
    }
    
    /**
     * Opens the wall post screen with the playlist attached; a group_id of 0 leaves out the owner
     * extra, and a group is passed as a negative id.
     */
    public final void sendToWall(long group_id){
        String attachment = playlist != null ? playlist.getAttachmentString() : AudioAlbum.getAttachmentString(album_id, uid, access_key);

        Intent intent = new Intent();
        intent.setClass(getContext(), WallPostActivity.class);
        if(group_id != 0)
            intent.putExtra("com.zaltatro.app.owner_id", group_id);
        intent.putExtra("com.zaltatro.app.audio_playlist", attachment);
        startActivity(intent);
    }

    public LinearLayout ll_delete_region;

    /**
     * Updates the shared bottom bar for delete mode: it is visible with "delete(n)" while the
     * selection is non-empty and hidden otherwise.
     */
    public final void checkDeleteAudios() {
        if (ll_delete_region == null || btn_delete == null)
            return;
        
        boolean b = !selectedAudios.isEmpty();
        selected_mode_for_delete = b;
        ll_delete_region.setVisibility(b ? View.VISIBLE : View.GONE);
        btn_delete.setText(b ? getText(R.string.delete) + "(" + selectedAudios.size() + ")" : getText(R.string.delete));
    }

    /**
     * Move counterpart of selected_mode_for_delete; the bottom button runs moveSelectedAudios
     * while this is true.
     */
    public boolean selected_mode_for_move = false;

    /**
     * Same bar as checkDeleteAudios but labelled "add(n)"; both flags are set from the same
     * selection set.
     */
    public final void checkMoveAudios() {
        if (ll_delete_region == null || btn_delete == null)
            return;
        
        boolean b = !selectedAudios.isEmpty();
        selected_mode_for_move = b;
        ll_delete_region.setVisibility(b ? View.VISIBLE : View.GONE);
        btn_delete.setText(b ? getText(R.string.add) + "(" + selectedAudios.size() + ")" : getText(R.string.add));
    }

    /**
     * Selected tracks as "owner_aid" keys kept in insertion order; delete and move share this set,
     * which the adapter also reads to draw ticks.
     */
    public final HashSet<String> selectedAudios = new LinkedHashSet<>();

    /**
     * Calling both check methods sets both mode flags to false and hides the bar.
     */
    public final void clearSelectedAudios() {
        selectedAudios.clear();
        checkDeleteAudios();
        checkMoveAudios();
    }

    /**
     * Toggles a key for deletion; adding stops at 25 entries, while removing always works.
     */
    public final void selectAudioForDelete(String uidADid) {
        if (selectedAudios.contains(uidADid)) {
            selectedAudios.remove(uidADid);
        } else {
            if (selectedAudios.size() < 25)
                selectedAudios.add(uidADid);
        }
        adapter.notifyDataSetChanged();
        checkDeleteAudios();
    }
    
    /**
     * Toggles a key for moving with no size limit.
     */
    public final void selectAudioForMove(String uidADid){
        if (selectedAudios.contains(uidADid)) {
            selectedAudios.remove(uidADid);
        } else {
            selectedAudios.add(uidADid);
        }
        adapter.notifyDataSetChanged();
        checkMoveAudios();
    }
    
    public final void moveSelectedAudios() {
        // Copied before clearSelectedAudios empties the shared set.
        ArrayList<String> audios = new ArrayList<>(selectedAudios);
        clearSelectedAudios();

        // Moves from the context menu can target the user's own audio, in which case the copy goes
        // to mid_long_value instead of the list owner.
        Long uidToCopy = move_to_me ? mid_long_value : uid;
        audioHelper.showAlbumActivityForMove(audios, uidToCopy);
    }
    
    /**
     * Step size for the cache dialog; at or below MAX_SUGGESTED_AUDIOS_TO_CACHE (also 100)
     * downloadable tracks, only the yes/no confirmation is shown.
     */
    private final static int AUDIOS_STEP = 100;
    private final static int MAX_SUGGESTED_AUDIOS_TO_CACHE = AUDIOS_STEP;
    
    /**
     * Deletes the selected tracks locally first so the list updates at once, then sends the delete
     * to the server on the same worker thread.
     */
    public final void deleteSelectedAudios() {
        final ArrayList<Long> ids = new ArrayList<>();

        // Takes the aid after "_"; a group owner such as "-5_7" still splits into "-5" and "7".
        for (String ids_string : selectedAudios) {
            String[] res = ids_string.split("_");
            ids.add(Long.parseLong(res[1]));
        }

        clearSelectedAudios();

        new Thread() {
            @Override
            public void run() {
                // Removes the rows from the owner's -1 list in the database.
                for (long aid : ids) KApplication.db.deleteAudioInList(aid, -1, uid);

                // Reloads from the database before the server call, so the deleted rows vanish
                // without waiting for the network.
                displayDataInUI();
                showProgressBar(true);
                KApplication.session.deleteAudios(ids, uid, null, getActivity());
                showProgressBar(false);
            }
        }.start();
    }
    
    /**
     * Copies the playlist link, built from album_id, uid and access_key when no metadata was
     * fetched.
     */
    public final void copyPlaylist() {
        Helper.copyText(playlist != null ? playlist.getLink() : AudioAlbum.getLink(album_id, uid, access_key), getContext());
    }

    public final void sharePlaylist(){
        Helper.share(playlist != null ? playlist.getLink() : AudioAlbum.getLink(album_id, uid, access_key), getContext());
    }

    
    /**
     * Attach-mode footer action: returns the adapter's checked tracks as the "audios" extra, or
     * shows a toast when nothing is ticked.
     */
    public final View.OnClickListener selectClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(adapter != null){
                String attachments = adapter.getCheckedAudios();
                if(!attachments.isEmpty()){
                    Intent intent = new Intent();
                    intent.putExtra("audios", attachments);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else displayToast(R.string.toast_nothing_selected);
            }
        }
    };
    
    /**
     * Answers the last addAudio call; success reloads the list so the added tracks appear.
     */
    public final Callback callback_add = new Callback(getActivity()) {
        @Override
        public void ready(Object data) {
            showProgressBar(false);
            refresh();
        }

        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
        }
    };

    public final View.OnClickListener genre_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showGenresDialog();
        }
    };

    /**
     * Lists "all genres" first and then the named genres, so a pick at index which matches key
     * index which - 1 in changeGenre.
     */
    public final void showGenresDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.genre).setCancelable(true);
        final String [] audio_genre_values = getResources().getStringArray(R.array.audio_genre_values);
        // One more slot than the genre array for the leading "all genres" entry.
        CharSequence [] items = new CharSequence[audio_genre_values.length + 1];
        items[0] = getString(R.string.all_genres);
        for(int i = 0; i < audio_genre_values.length; ++i)
            items[i + 1] = audio_genre_values[i];
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeGenre(which);
                btn_genre.setText(items[which]);
            }
        });
        builder.create().show();
    }
    
    /**
     * Maps a dialog index to a genre id, with 0 meaning none, and reloads only when it differs
     * from genre_id; for example index 3 parses audio_genre_keys[2].
     */
    public final void changeGenre(int which){
        Integer new_genre = null;
        if(which != 0){
            final String [] audio_genre_keys = getResources().getStringArray(R.array.audio_genre_keys);
            new_genre = Integer.parseInt(audio_genre_keys[which - 1]);
        }
        // Integer values are compared with != here, so the reload check depends on object
        // identity.
        if(genre_id != new_genre){
            genre_id = new_genre;
            refresh();
        }
    }

    /**
     * Runs on each view creation and always clears genre_id, so a rebuilt popular list starts at
     * "all genres" to match the button label.
     */
    public final void showHideGenreButton(){
        genre_id = null;
        boolean visible = album_id == -3;
        if(visible){
            ll_btn_genre.setVisibility(View.VISIBLE);
            btn_genre.setText(R.string.all_genres);
        }else{
            ll_btn_genre.setVisibility(View.GONE);
        }
    }

    /**
     * Item order must match the 0 and 1 cases in onActionAddAudio.
     */
    public final void showAddAudioDialog(){
        final CharSequence[] items = { getText(R.string.select_audio), getText(R.string.select_search_audio) };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_add_audio);
        
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                onActionAddAudio(item);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each entry carries a code, and the click is dispatched by that code rather than by the
     * item's position.
     */
    private void showShareDialog(){
        final ArrayList<MenuItemDetails> menus = new ArrayList<>();
        menus.add(new MenuItemDetails(R.string.label_menu_send_to_friend, 0));
        menus.add(new MenuItemDetails(R.string.publish_desc, 1));
        menus.add(new MenuItemDetails(R.string.publish_to_group, 2));
        menus.add(new MenuItemDetails(R.string.label_send_to, 3));
        menus.add(new MenuItemDetails(R.string.label_copy_video_link, 4));

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Any failure in the chosen share action is reported instead of
                            // crashing the dialog.
                            switch (menus.get(which).code) {
                                case 0:
                                    sendToFriend();
                                    break;
                                case 1:
                                    sendToWall(0);
                                    break;
                                case 2:
                                    repostToGroup();
                                    break;
                                case 3:
                                    sharePlaylist();
                                    break;
                                case 4:
                                    copyPlaylist();
                                    break;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            Helper.reportError(e);
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Starts the next page when the last visible row is within two rows of the end; for example
     * total 200, first 190 and 8 visible give 198 >= 198, so a load starts if state is 0.
     */
    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        @Override
        public void onScroll(AbsListView absListView, int first_visible_item, int visible_items_count, int total_items_count) {
            if (first_visible_item + visible_items_count >= total_items_count - 2 && state == 0) loadMore();
        }
    };

    /**
     * Moves the dragged track in `audios` and tells the server its new neighbour; canReorder turns
     * dragging off while filter text is present, so positions here index `audios` directly.
     */
    public final DragSortListView.DropListener dropListener = new DragSortListView.DropListener(){


        @Override
        public void drop(int from, int to) {


            // Dropping a track in place sends no request.
            if(from == to){
                return;
            }
            
            Audio item = (Audio) audios.get(from);
            
            Long after_audio_id = null;
            Long before_audio_id = null;
            // Moving up (from 5 to 2) places the track before the row now at 2; moving down (from
            // 2 to 5) places it after the row at 5; only one neighbour id is set.
            if(from > to){
                before_audio_id = ((Audio) audios.get(to)).aid;
            }else {
                after_audio_id = ((Audio) audios.get(to)).aid;
            }

            // The neighbour id is read before the list changes, because the remove shifts the
            // later indexes.
            audios.remove(from);
            audios.add(to, item);
            adapter.notifyDataSetChanged();

            // The local order changes first; reorder_callback saves it to the database or reloads
            // from the database if the server refuses.
            audioReorder(item, before_audio_id, after_audio_id);
        }
    };

    /**
     * Called whenever the filter text changes and once at view creation, because canReorder
     * depends on the filter.
     */
    public final void updateDragEnabled(){
        if(lv_audio_list != null)
            ((DragSortListView) lv_audio_list).setDragEnabled(canReorder());
    }
    
    /**
     * Reordering is allowed only outside attach mode, on the user's own list or a group they edit,
     * outside recommendation and popular lists, and only while no filter text is present.
     */
    public final boolean canReorder(){
        if(select_audio)
            return false;

        if(uid > 0 && !is_me)
            return false;

        if (uid < 0 && !KApplication.db.isAdminOrEditorInGroup(mid_long_value, uid * -1))
            return false;

        if (!TextUtils.isEmpty(target_audio) || album_id == -2 || album_id == -3)
            return false;

        // A missing filter field counts as empty, so this check passes before the view exists.
        return filterText == null || TextUtils.isEmpty(filterText.getText());
    }
    
    /**
     * Sends the reorder on a worker thread; the pseudo list ids below 0 are sent as no playlist.
     */
    public final void audioReorder(final Audio item, final Long before_audio_id, final Long after_audio_id){
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                Long playlist_id = album_id >= 0 ? album_id : null;
                KApplication.session.audioReorder(item.aid, item.owner_id, before_audio_id, after_audio_id, playlist_id, reorder_callback, getActivity());
            }
        }.start();
    }

    /**
     * On success the stored list membership is rewritten from the in-memory order; on refusal or
     * error, the list is reloaded from the database, whose order was not changed.
     */
    public final Callback reorder_callback = new Callback(getActivity()) {
        @Override
        public void ready(Object data) {
            showProgressBar(false);
            Boolean success = (Boolean)data;

            // A null reply counts as failure.
            if(success != null && success){
                KApplication.db.deleteAudiosInList(album_id, uid);
                KApplication.db.createAudiosInList(audios, album_id, uid);
            }else{
                // displayDataInUI восполнить актуальное состояние
                displayDataInUI();
            }
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
            // displayDataInUI восполнить актуальное состояние
            displayDataInUI();
        }};

    /**
     * Menu ids added in code on top of the inflated audio_menu; onOptionsItemSelected matches on
     * them.
     */
    private static final int IDM_get_audio = 100;
    private static final int IDM_add_playlist = 101;
    private static final int IDM_share = 102;
    private static final int IDM_playlist_size = 105;

    /**
     * Toolbar refresh restarts the list from offset 0.
     */
    @Override public void onRefreshButton() {
        refresh();
    }

    /**
     * Adjusts the inflated menu: upload only on the user's own lists, add-audio for groups,
     * follow-playlist for other owners' real playlists, share for real playlists, and the size
     * limit only for a plain owner list.
     */
    public void fillMenuItems(Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.audio_menu, menu);
        if (!is_me) menu.findItem(R.id.upload).setVisible(false);
        
        if (uid < 0) menu.findItem(R.id.add_audio).setVisible(true);
        if (!TextUtils.isEmpty(target_audio)) {
            menu.findItem(R.id.albums).setVisible(false);
            menu.findItem(R.id.upload).setVisible(false);
        }

        // Following is offered for another owner's real playlist, not for -1, -2 or -3.
        if (!is_me && album_id != -1 && album_id != -3 && album_id != -2)
            menu.add(0, IDM_add_playlist, 1000, R.string.add_playlist);
        
        if (album_id != -1 && album_id != -3 && album_id != -2)
            menu.add(0, IDM_share, 1005, R.string.label_share);
                
        menu.add(0, IDM_get_audio, 1010, R.string.license_check);

        // Given the album_id == -1 test, the -3 and -2 checks add nothing, so this reduces to no
        // target track and the plain owner list.
        if (TextUtils.isEmpty(target_audio) && album_id != -3 && album_id != -2 && album_id == -1) {
            menu.add(0, IDM_playlist_size, 1015, R.string.playlist_size);
        }
    }
    
    // region menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // region
        int itemId = item.getItemId();
        // Each handled item returns true; anything not matched falls through to the base class.
        if (itemId == R.id.upload) {
            AudioHelper.requestAudio(getActivity(), this);
            return true;
        } else if (itemId == R.id.albums) {
            onAlbums();
            return true;
        } else if (itemId == IDM_get_audio) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Runs off the UI thread, and the activity is checked again after the call
                        // because it may have closed meanwhile.
                        boolean result = validateToken(new WeakReference<>(getActivity()));
                        if (getActivity() == null || getActivity().isFinishing()) return;
                        displayToast(result ? getText(R.string.done) : "Не удалось проверить лицензию музыки");
                        if (result) refresh();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Helper.reportError(e);
                    }
                }
            }.start();

            return true;
        } else if (itemId == R.id.search) {
            onAudioSearch();
            return true;
        } else if (itemId == R.id.add_audio) {
            showAddAudioDialog();
            return true;
        } else if (itemId == R.id.audio_cache) {
            startActivity(new Intent(getActivity(), AudioCacheActivity.class));
            return true;
        } else if (itemId == R.id.all_audios_to_cache) {
            // checkOptimization returning true ends the action here without any caching dialog.
            if (optimizationHelper.checkOptimization()) return true;

            int count = countAvailableAudios(audios);
            if(audios != null && count > MAX_SUGGESTED_AUDIOS_TO_CACHE){
                showToCacheOptionsDialog();
            }

            else confirmAudiosToCache();

            return true;
        } else if (itemId == IDM_add_playlist) {
            new Thread() {
                @Override
                public void run() {
                    showProgressBar(true);
                    // The progress bar is shown and hidden around the request on the same worker
                    // thread; the toast comes from addPlaylistCallback.
                    KApplication.session.audioFollowPlaylist(uid, album_id, access_key, addPlaylistCallback, getActivity());
                    showProgressBar(false);
                }
            }.start();
        }else if (itemId == IDM_share) {
            showShareDialog();
            return true;
        }
        else if (itemId == IDM_playlist_size) {
            showLimitDialog();
            return true;
        }

        // endregion

        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Opens the limit dialog of audioLimitManager, whose value downloadAudios reads as the page
     * size.
     */
    public void showLimitDialog(){
        audioLimitManager.showLimitInputDialog(this);
    }

    /**
     * Returns true for any reference, so the license-check menu action always shows the done toast
     * and refreshes.
     */
    public final boolean validateToken(WeakReference reference) {
        return true;
    }
}
