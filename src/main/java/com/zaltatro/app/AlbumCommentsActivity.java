/*
 * Shows the photo comments of one owner's album as a paged list, and gives each comment a menu of
 * actions. onCreate starts a background request for the first page. The comment callback stores
 * the comments, collects author ids and photo keys, and then asks for the photos. The photo
 * callback fills mPhotos and redraws the list on the UI thread. Scrolling near the end asks for
 * the next page, at an offset equal to the number of comments already held. The state field
 * decides when a new page may be requested and which results are kept.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.ScrollPauser;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumCommentsActivity extends BaseActivity {


    /**
     * Set when the activity object is built, before onCreate. Long.parseLong throws
     * NumberFormatException if the session's mid is not a decimal number.
     */
    public final long account_id = Long.parseLong(KApplication.session.getMid());

    public ListView lv_comment_list;

    public AlbumCommentsAdapter albumCommentsAdapter;

    /**
     * A page shorter than this marks the end of the list. For example, 100 returned comments set
     * state 0, while 37 set state 3.
     */
    public final int PAGE_SIZE = 100;

    /**
     * Load state: -1 before the first request or during a refresh, 0 idle with more pages possible, 1 a page request
     * in flight, 2 last request failed, 3 no more pages. Paging only starts from 0.
     */
    public int state = -1;

    public final ScrollPauser pauser = new ScrollPauser();
    /**
     * Holds the comments in display order. A refresh replaces the list and a new page is appended
     * to it. Its size is the offset for the next page.
     */
    public ArrayList mItems = new ArrayList();
    /**
     * addPhotos stores only the first Photo seen for each pid.
     */
    public final HashMap mPhotos = new HashMap(); //photo_id -> object

    public long album_id;
    public long owner_id;

    /**
     * Set by the refresh button so that the next displayData jumps to the first row. displayData
     * clears it after the jump.
     */
    public boolean scrollToTop = false;

    /**
     * Receives the first page, from onCreate or from a refresh. On success the progress bar stays
     * visible until the photo request in refreshInThreadStep2 finishes. state is set after that
     * request has been issued.
     */
    public final Callback callback = new Callback(AlbumCommentsActivity.this) {
        @Override
        public void error(Throwable error) {
            super.error(error);
            state = 2;
            showProgressBar(false);
        }

        @Override
        public void ready(Object obj) {
            ArrayList<Comment> result = (ArrayList<Comment>) obj;
            if (result == null || result.isEmpty()) {
                showProgressBar(false);
                state = 3;
            } else {
                refreshInThreadStep2(result);
                state = result.size() < PAGE_SIZE ? 3 : 0;
            }
        }
    };

    /**
     * Finishes a refresh by storing the fetched photos. If the photo request fails, the comments
     * are still shown, only without photos.
     */
    public final Callback callback2 = new Callback(AlbumCommentsActivity.this) {
        @Override
        public void error(Throwable error) {
            super.error(error);
            showProgressBar(false);
            displayDataInUI();
        }

        @Override
        public void ready(Object obj) {
            showProgressBar(false);
            ArrayList<Photo> objects = (ArrayList<Photo>) obj;
            AlbumCommentsActivity.this.addPhotos(objects);
            displayDataInUI();
        }
    };

    /**
     * Null or empty lists are ignored. Duplicate pids keep the entry already in the map.
     */
    public final void addPhotos(ArrayList<Photo> objects) {
        if (objects != null && !objects.isEmpty()) {
            for (Photo photo : objects) {
                if (!mPhotos.containsKey(photo.pid)) {
                    mPhotos.put(photo.pid, photo);
                }
            }
        }
    }

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's tag is cast to CommentTag. A null tag makes displayContextMenu return
            // without showing a dialog.
            CommentTag holder = (CommentTag) view.getTag();
            displayContextMenu(holder);
        }
    };


    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //check
            if (totalItemCount == 0) {
                return;
            }
            //get last visible index
            final int lastItem = firstVisibleItem + visibleItemCount;
            final int fin = totalItemCount - 2;
            if (lastItem >= fin) { //need to load new data
                // Only the idle state starts a page. Switching to 1 before calling loadMore stops
                // the stream of onScroll calls from starting duplicate requests.
                if (state == 0) {
                    state = 1;
                    loadMore();
                    AlbumCommentsActivity.this.showProgressBar(true);
                }
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            pauser.scrollStateChanged(scrollState);
        }
    };

    /**
     * Receives each further page that loadMore requests.
     */
    public final Callback load_more_callback = new Callback(AlbumCommentsActivity.this) {
        @Override
        public void error(Throwable error) {
            super.error(error);
            state = 2;
            showProgressBar(false);
        }

        @Override
        public void ready(Object obj) {
            // A refresh sets state to -1, so a page that arrives after it is dropped instead of
            // being appended to the new list.
            if (state != 1) return;
            ArrayList<Comment> result = (ArrayList<Comment>) obj;
            if (result == null || result.isEmpty()) {
                showProgressBar(false);
                state = 3;
            } else {
                loadMoreStep2(result);
                state = result.size() < PAGE_SIZE ? 3 : 0;
            }
        }
    };

    /**
     * Finishes a page load the same way callback2 finishes a refresh. The comments are shown even
     * if the photo request fails.
     */
    public final Callback load_more_callback2 = new Callback(AlbumCommentsActivity.this) {
        @Override
        public void error(Throwable error) {
            super.error(error);
            showProgressBar(false);
            displayDataInUI();
        }

        @Override
        public void ready(Object obj) {
            showProgressBar(false);
            ArrayList<Photo> objects = (ArrayList<Photo>) obj;
            AlbumCommentsActivity.this.addPhotos(objects);
            displayDataInUI();
        }
    };


    /**
     * OnCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_comments_list);


        setupRefreshButton();

        lv_comment_list = (ListView) (findViewById(R.id.lv_comment_list));
        lv_comment_list.setOnItemClickListener(onItemClickListener);
        lv_comment_list.setOnScrollListener(scrollListener);

        // Both extras default to 0. An owner id of 0 falls back to the signed-in account.
        album_id = getIntent().getLongExtra("com.zaltatro.app.album_id", 0);
        owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
        if (owner_id == 0)
            owner_id = account_id;

        // An album id of -1000 selects the plural title. The same value is sent to the session as
        // a null album id.
        if (album_id == -1000)
            setHeaderTitle(R.string.albums_comments);
        else
            setHeaderTitle(R.string.album_comments);

        // The first page is requested on its own thread. state becomes 0 at once, so onScroll can
        // ask for later pages once the list has rows.
        refreshInThread();
        state = 0;
    }

    @Override
    public void onDestroy() {

        // The list is detached from the adapter before the adapter's Destroy runs.
        if (lv_comment_list != null)
            lv_comment_list.setAdapter(null);

        if (albumCommentsAdapter != null) {
            albumCommentsAdapter.Destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRefreshButton() {
        // -1 blocks paging until the refresh result arrives, and makes load_more_callback drop any
        // page still in flight.
        state = -1;
        refreshInThread();
        scrollToTop = true;
    }

    private void displayData() {


        try {
            // The adapter is created only once and bound to the mPhotos map itself, so photos
            // added later appear on the next redraw.
            if (albumCommentsAdapter == null) {
                albumCommentsAdapter = new AlbumCommentsAdapter(this, mPhotos);
                lv_comment_list.setAdapter(albumCommentsAdapter);
            }

            albumCommentsAdapter.displayData(mItems);

            if (scrollToTop) {
                lv_comment_list.setSelection(0);
                scrollToTop = false;
            }

        } catch (Exception t) {
            Helper.reportError(t);
            displayToast(t.getMessage());
            t.printStackTrace();
        }


    }

    private void loadMore() {

        Thread thread = new Thread() {
            public void run() {
                // Without a session no request is made.
                if (KApplication.session == null) return;
                Long aid = album_id != -1000 ? album_id : null;
                // After one full page this offset is 100, so the server is asked for comments 100
                // to 199.
                int offset = mItems.size();
                KApplication.session.getAlbumComments(aid, owner_id, offset, PAGE_SIZE, load_more_callback, AlbumCommentsActivity.this);

            }
        };
        thread.start();
    }

    private void refreshInThread() {
        showProgressBar(true);

        Thread thread = new Thread() {
            public void run() {
                showProgressBar(true);
                Long aid = album_id != -1000 ? album_id : null;
                KApplication.session.getAlbumComments(aid, owner_id, 0, PAGE_SIZE, callback, AlbumCommentsActivity.this);
            }
        };
        thread.start();
    }

    /**
     * Replaces the whole list with a fresh first page. It sends one photo request even when every
     * photo is already in mPhotos. The pids list only removes duplicates within this page.
     */
    public final void refreshInThreadStep2(ArrayList<Comment> result) {

        mItems = result;

        ArrayList<Long> fromUserIds = new ArrayList<>();
        ArrayList<Long> fromGroupIds = new ArrayList<>();

        ArrayList<Long> pids = new ArrayList<>();
        String pids_ = "";
        for (Comment item : result) {
            if (!pids.contains(item.pid)) {
                pids.add(item.pid);
                if (!pids_.isEmpty())
                    pids_ = pids_.concat(",");
                // Keys are built as owner_pid and joined by commas. For example, owner 7 with
                // photos 11 and 12 gives "7_11,7_12".
                pids_ = pids_ + owner_id + "_" + item.pid;
            }

            // A positive from_id is a user. Any other value is stored with its sign flipped as a
            // group id, so -25 becomes 25 and 0 stays 0.
            if (item.from_id > 0) { //user
                if (!fromUserIds.contains(item.from_id)) {
                    fromUserIds.add(item.from_id);
                }
            } else { //group
                if (!fromGroupIds.contains(item.from_id * -1)) {
                    fromGroupIds.add(item.from_id * -1);
                }
            }
        }

        KApplication.getMissingUsers(fromUserIds);
        KApplication.getMissingGroups(fromGroupIds);

        //load missing photos

        KApplication.session.getPhotosById(pids_, null, null, callback2, AlbumCommentsActivity.this);

    }

    /**
     * Appends a page to mItems. Only photos not yet in mPhotos are requested.
     */
    public final void loadMoreStep2(ArrayList result) {

        mItems.addAll(result);

        ArrayList<Long> fromUserIds = new ArrayList<>();
        ArrayList<Long> fromGroupIds = new ArrayList<>();

        ArrayList<Long> pids = new ArrayList<>();
        String pids_ = "";
        for (Object obj : result) {
            Comment item = (Comment) obj;
            if (!pids.contains(item.pid) && !mPhotos.containsKey(item.pid)) {
                pids.add(item.pid);
                if (!pids_.isEmpty())
                    pids_ = pids_.concat(",");
                pids_ = pids_ + owner_id + "_" + item.pid;
            }

            if (item.from_id > 0) { //user
                if (!fromUserIds.contains(item.from_id))
                    fromUserIds.add(item.from_id);
            } else { //group
                if (!fromGroupIds.contains(item.from_id * -1))
                    fromGroupIds.add(item.from_id * -1);
            }
        }

        KApplication.getMissingUsers(fromUserIds);
        KApplication.getMissingGroups(fromGroupIds);

        // When every photo on this page is already known, no request is sent and the list is
        // redrawn directly.
        if (pids_.isEmpty()) {
            showProgressBar(false);
            displayDataInUI();
        } else {
            //load missing photos
            KApplication.session.getPhotosById(pids_, null, null, load_more_callback2, AlbumCommentsActivity.this);
        }

    }


    /**
     * Callers may be on any thread, so displayData is posted to the UI thread. Nothing is drawn
     * while the activity is finishing.
     */
    public final void displayDataInUI() {
        if (AlbumCommentsActivity.this.isFinishing()) return;
        runOnUiThread(this::displayData);
    }

    /**
     * The local comment changes only after the server call succeeds. Its like flag is set, and its
     * count goes up by one for a like or down by one for an unlike.
     */
    private void setLike(Long comment_id, final Comment comment, final boolean like) {
        final Callback callback_like = new Callback(AlbumCommentsActivity.this) {
            @Override
            public void ready(Object obj) {
                comment.user_like = like;
                if (like) {
                    comment.like_count++;
                } else {
                    comment.like_count--;
                }

                displayDataInUI();
            }
        };

        Thread thread = new Thread() {
            public void run() {

                if (like) {
                    KApplication.session.addLike(owner_id, comment_id, "photo_comment", null, callback_like, AlbumCommentsActivity.this);
                } else {
                    KApplication.session.deleteLike(owner_id, "photo_comment", comment_id, callback_like, AlbumCommentsActivity.this);
                }
            }
        };
        thread.start();
    }


    public final void displayContextMenu(final CommentTag tag) {

        if (tag == null)
            return;

        try {

            // Delete is offered on the user's own wall. For a negative owner it is also offered to
            // an admin or editor of the group, so owner -42 is checked as group 42.
            boolean canDelete = account_id == owner_id;
            if (!canDelete && owner_id < 0) {
                canDelete = KApplication.db.isAdminOrEditorInGroup(account_id, owner_id * -1);
            }

            final ArrayList<String> links = Helper.extractUrl(tag.message, true);
            // The order in which items are added here is the order of the dialog rows. The click
            // handler finds the chosen action by row index.
            final ArrayList menus = new ArrayList();

            if (!tag.like) {
                menus.add(new MenuItemDetails(R.string.i_like, 5));
            } else {
                menus.add(new MenuItemDetails(R.string.i_dont_like, 6));
            }


            menus.add(new MenuItemDetails(R.string.who_likes, 7));

            if (!links.isEmpty()) {
                menus.add(new MenuItemDetails(R.string.links, 2));
            }


            menus.add(new MenuItemDetails(R.string.copy_text, 3));

            if (canDelete)
                menus.add(new MenuItemDetails(R.string.delete, 1));


            menus.add(new MenuItemDetails(R.string.label_complain_report, 13));

            AlertDialog alert = new AlertDialog.Builder(this)
                    .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // The tapped row index leads back to its MenuItemDetails, whose code
                            // picks the action.
                            int cmd = ((MenuItemDetails) menus.get(item)).code;

                            switch (cmd) {
                                case 13: //report
                                    ReportHelper reportHelper = new ReportHelper(AlbumCommentsActivity.this);
                                    reportHelper.showReportPhotoCommentDialog(tag.comment_id, owner_id);
                                    break;

                                case 2: //links
                                    Helper.displayLinksMenu(links, AlbumCommentsActivity.this);
                                    break;

                                case 3: //copy text
                                    Helper.copyText(tag.message, AlbumCommentsActivity.this);
                                    break;


                                case 5: //i like
                                    //set like
                                    setLike(tag.comment_id, tag.comment, true);
                                    break;

                                case 6: //i don't like
                                    //remove like
                                    setLike(tag.comment_id, tag.comment, false);
                                    break;

                                case 7: //who likes
                                    showLikes(tag.comment_id);
                                    break;

                                case 1: //delete
                                    confirmRemoveComment(tag.comment);
                                    break;

                            }
                        }
                    }).create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();

        } catch (final Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }


    /**
     * Only the positive button deletes. The negative button and a touch outside just close the
     * dialog.
     */
    public final void confirmRemoveComment(final Comment comment) {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeComment(comment);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder
                .setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, null)
                .create();

        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * LikesActivity receives the comment id, this owner and the item type "photo_comment".
     */
    public final void showLikes(long id) {
        Intent intent = new Intent();
        intent.setClass(this, LikesActivity.class);
        intent.putExtra("com.zaltatro.app.item_id", id);
        intent.putExtra("com.zaltatro.app.owner_id", owner_id);
        intent.putExtra("com.zaltatro.app.item_type", "photo_comment");
        startActivity(intent);
    }

    /**
     * The comment is sent to deletePhotoComment with its photo id, this owner and the comment id,
     * on a new thread.
     */
    public void removeComment(final Comment comment) {

        showProgressBar(true);

        final Callback callback_delete = new Callback(AlbumCommentsActivity.this) {

            @Override
            public void error(Throwable error) {
                super.error(error);
                showProgressBar(false);
            }

            @Override
            public void ready(Object obj) {
                showProgressBar(false);
                Boolean val = (Boolean) obj;
                // The comment is removed from the list only when the server answers true.
                if (val) {
                    deleteCommentFromList(comment);
                }
            }
        };


        Thread thread = new Thread() {
            public void run() {
                KApplication.session.deletePhotoComment(comment.pid, owner_id, comment.cid, callback_delete, AlbumCommentsActivity.this);
            }
        };
        thread.start();

    }


    /**
     * The comment is removed from mItems by equals, and the list is then redrawn.
     */
    public final void deleteCommentFromList(Comment comment) {
        if (mItems != null)
            mItems.remove(comment);
        displayDataInUI();
    }
}
