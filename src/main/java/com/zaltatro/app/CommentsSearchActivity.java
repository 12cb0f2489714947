/*
 * Searches the comments of one photo, wall post, video, note, topic or market item for a typed
 * phrase and lets the user act on each match. A search starts a background reload of the first
 * page from the session, shows matches from the local database cache at once, and later replaces
 * them with the downloaded page. Scrolling near the end fetches further pages while state is 0.
 * Raw comments, with their nested thread replies, live in the comments list; requeryOnUiThread
 * filters them by query and hands the result to the list adapter on the UI thread. Tapping a row
 * opens a menu whose entries, chosen by comment type and the user's rights, lead to reply, like,
 * edit, delete, ban, report, link and copy actions.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.CommentList;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.KException;
import com.zaltatro.app.api.User;
import com.zaltatro.app.data.PageCommentList;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;
import java.util.Iterator;

public class CommentsSearchActivity extends BaseActivity {
    public ListView lv_comment_list;
    /**
     * For topics (type 4) getCorrectOwnerId negates this before it is passed to like, link,
     * new-comment and edit calls; other types use it unchanged.
     */
    public long content_owner_id;
    /**
     * Read in onCreate from the current_photo_pid extra, but used as the item id for every comment
     * type; defaults to 0 when the extra is missing.
     */
    public long content_id;
    /**
     * Lowercased search text. filter matches it as a substring of each lowercased message, so it
     * must be set before requeryOnUiThread runs.
     */
    public String query;
    //0 - photo, 1 - wall, 2 - video, 3 - note, 4 - topic, 5 - market
    public int comment_type;
    /**
     * Last reply target chosen in reply; kept as a String because it goes to NewCommentActivity as
     * a string extra.
     */
    public String reply_to_cid;
    /**
     * Keeps its earlier value when reply finds no name for the new target.
     */
    public String reply_to_user_name;
    public CommentListAdapter comment_list_adapter;
    /**
     * Parsed once when the activity object is built, so KApplication.session must already exist by
     * then; a non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    public final long account_id = Long.parseLong(KApplication.session.getMid());

    public EditText tb_search;

    //-1 - initial
    //0 - more pages available
    //1 - loading
    //2 - error
    //3 - last page
    public int state = -1;

    /**
     * Fetches the next page on a worker thread. The offset is the count of top-level comments
     * held, so after 100 loaded comments the request asks from offset 100.
     */
    private void loadMore() {
        new Thread() {
            public void run() {
                if (KApplication.session == null) {
                    //попоытка загрузки при потере сессии
                    return;
                }
                downloadComments(comments.size(), load_more_callback);
            }
        }.start();
    }

    /**
     * Routes a page request to the session call for comment_type, passing comments_count as the
     * offset and page_size as the count. The calls take owner and content ids in different orders,
     * so each argument list must match its own method. A type outside 0–5 sends no request, and
     * the callback never runs.
     */
    public final void downloadComments(int comments_count, final Callback callback) {
        if (comment_type == 1) {
            KApplication.session.getWallComments(content_owner_id, content_id, comments_count, page_size, false, null, 0, callback, this);
        } else if (comment_type == 0) {
            KApplication.session.getPhotoComments(content_id, content_owner_id, comments_count, page_size, null,callback, this);
        } else if (comment_type == 3) {
            KApplication.session.getNoteComments(content_id, content_owner_id, comments_count, page_size, callback, this);
        } else if (comment_type == 2) {
            KApplication.session.getVideoComments(content_id, content_owner_id, comments_count, page_size, null, callback, this);
        } else if (comment_type == 4) {
            // For topics the count comes before the offset, the reverse of the other calls.
            KApplication.session.getGroupTopicComments(content_owner_id, content_id, 0, 0, page_size, comments_count, false, null, callback, this);
        } else if (comment_type == 5) {
            KApplication.session.getMarketComments(content_owner_id, content_id, comments_count, page_size, null, callback, this);
        }
    }

    /**
     * Restarts paging from offset 0. Setting state to 1 first keeps the scroll listener from
     * starting loadMore while the reload is in flight.
     */
    private void reloadInThread() {
        new Thread() {
            public void run() {
                showProgressBar(true);
                state = 1;
                downloadComments(0, callback_reload);
            }
        }.start();
    }

    /**
     * Shares the same search path as the keyboard action set up in onCreate.
     */
    public final View.OnClickListener search_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchClick();
        }
    };

    /**
     * The text is lowercased once here, so filter only has to lowercase each message. An empty box
     * returns early and the earlier results stay.
     */
    public final void searchClick() {
        String QueryText = tb_search.getText().toString().toLowerCase();
        if (TextUtils.isEmpty(QueryText))
            return;
        query = QueryText;
        // Order matters: the reload thread is started first, then the cache is read synchronously
        // into comments and filtered so cached matches show at once. When callback_reload arrives,
        // it clears comments and refills it with the downloaded first page.
        reloadInThread();
        loadFromCache();
        requeryOnUiThread();
    }

    /**
     * One page holds 100 comments; a reply with fewer than that is treated as the last page.
     */
    public final int page_size = 100;
    /**
     * Handles the first page of a search. Unlike load_more_callback, it replaces comments rather
     * than appending to them.
     */
    public final Callback callback_reload = new Callback(this) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
            // Error state 2 blocks further scroll loading until another search starts.
            state = 2;
        }

        @Override
        public void ready(Object results) {
            CommentList comment_list = (CommentList) results;

            // Example: 100 comments returned gives state 0, so scrolling may load more; 37 gives
            // state 3, and paging stops.
            state = (comment_list.comments.size() < page_size) ? 3 : 0;

            // Clearing here discards the cached comments put in place by loadFromCache, so only
            // server data remains after the reload.
            comments.clear();
            comments.addAll(comment_list.comments);
            requeryOnUiThread();
            showProgressBar(false);
        }
    };
    /**
     * Appends later pages; its state and progress-bar handling mirror callback_reload.
     */
    public final Callback load_more_callback = new Callback(this) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            state = 2;
            showProgressBar(false);
        }

        @Override
        public void ready(Object results) {
            // Drops a page that arrives after the activity has begun finishing.
            if (isFinishing())
                return;
            CommentList comment_list = (CommentList) results;

            state = (comment_list.comments.size() < page_size) ? 3 : 0;

            // Appends after the existing entries, so the next offset, comments.size(), moves on by
            // the page length.
            comments.addAll(comment_list.comments);
            requeryOnUiThread();
            showProgressBar(false);
        }
    };

    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last visible row reaches the second-to-last item. With first 90, 9
            // visible and 100 total, 99 >= 99 holds.
            if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1)) {
                if (state == 0) {
                    Log.i("CommentsSearchActivity", "Loading more");
                    // Setting state to 1 before the thread starts stops the repeated onScroll
                    // calls that follow from queuing more loads.
                    state = 1;
                    loadMore();
                    showProgressBar(true);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // The adapter is null only if displayData threw while creating it.
        if (comment_list_adapter != null)
            comment_list_adapter.Destroy();
        super.onDestroy();
    }

    /**
     * Raw top-level comments from the cache or the server, each carrying its thread_comments.
     * filter reads from this list, and removeComment deletes from it.
     */
    public ArrayList comments = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_search);

        setHeaderTitle(R.string.label_menu_search);
        lv_comment_list = (ListView) findViewById(R.id.lv_comment_list);
        lv_comment_list.setOnItemClickListener(onItemClickListener);

        lv_comment_list.setOnScrollListener(scrollListener);

        tb_search = (EditText) findViewById(R.id.tb_search);
        tb_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME_ACTION_UNSPECIFIED equals IME_NULL, so a hardware Enter key also starts a
                // search. Returning true marks the action as consumed.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    searchClick();
                    return true;
                }

                return false;
            }
        });

        // Missing extras fall back to 0, so without a comment_type extra the screen treats the
        // item as a photo.
        content_owner_id = getIntent().getLongExtra("com.zaltatro.app.current_owner_id", 0);
        content_id = getIntent().getLongExtra("com.zaltatro.app.current_photo_pid", 0);
        comment_type = getIntent().getIntExtra("com.zaltatro.app.comment_type", 0);

        View btn_search = findViewById(R.id.btn_search);
        btn_search.setOnClickListener(search_OnClickListener);
        // The list starts empty; nothing shows until the first search.
        displayData();
    }

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView myAdapter, View myView, int myItemInt, long mylng) {
            // The row's tag is cast to CommentTag. A null tag reaches displayContextMenu, which
            // then shows nothing.
            CommentTag holder = (CommentTag) myView.getTag();
            displayContextMenu(holder);
        }
    };

    private void displayData() {
        try {
            comment_list_adapter = new CommentListAdapter(new ArrayList(), this);
            lv_comment_list.setAdapter(comment_list_adapter);
        } catch (Exception ex) {
            // A failure here leaves comment_list_adapter null and the list without an adapter.
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Flattens matches into one list. A top-level comment and each of its thread replies are
     * tested independently, so a reply can match while its parent doesn't. Example: query "cat"
     * with parent "Cats!" and replies "dog" and "my cat" yields the parent followed by "my cat".
     */
    public final ArrayList filter(ArrayList list) {
        ArrayList result = new ArrayList<>();
        for (int i = 0, listSize = list.size(); i < listSize; i++) {
            Comment item = (Comment) list.get(i);
            if (item.message.toLowerCase().contains(query)) {
                result.add(item);
            }
            if (!item.thread_comments.isEmpty()) {
                for (Iterator<Comment> iterator = item.thread_comments.iterator(); iterator.hasNext(); ) {
                    Comment thread_item = iterator.next();
                    if (thread_item.message.toLowerCase().contains(query)) {
                        result.add(thread_item);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Filtering, profile-link parsing and CommentData building run on the calling thread. Only the
     * adapter list swap and notifyDataSetChanged are posted to the UI thread, where adapter
     * changes belong.
     */
    private void requeryOnUiThread()
    {
        ArrayList<Comment> comments2 = filter(comments);
        final ArrayList<PageCommentList.CommentData> commentDatas = new ArrayList<PageCommentList.CommentData>();

        Helper.getMissingUsers(comments2);
        for (Comment comment : comments2) {
            CommentListAdapter.parseProfileLinks(comment);

            PageCommentList.CommentData commentData = new PageCommentList.CommentData(comment);

            commentDatas.add(commentData);
        }

        this.runOnUiThread(new Runnable() {
            public void run() {
                // A fresh list object is assigned on each call, so the adapter never sees
                // commentDatas while it is still being filled.
                comment_list_adapter.list = commentDatas;
                comment_list_adapter.notifyDataSetChanged();
            }
        });
    }

    public final void loadFromCache() {
        // Replaces the comments list object with the cached rows for this item and account,
        // dropping anything downloaded earlier.
        comments = KApplication.db.fetchCommentList(content_id, comment_type, content_owner_id, account_id);
    }

    /**
     * Asks for confirmation before removeComment. Tapping No or outside the dialog dismisses it
     * without a request.
     */
    public void confirmRemoveComment(final Long commentId, final long userId) {
        AlertDialog dh = new AlertDialog.Builder(this)
                .setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        removeComment(commentId, userId);
                    }
                })
                .setNegativeButton(R.string.no, null).create();
        dh.setCanceledOnTouchOutside(true);
        dh.show();
    }

    /**
     * Sends a like or unlike for one comment on a worker thread. The callback then writes the
     * result to the database, adjusts the in-memory comment and re-filters the list.
     */
    public void setLike(final Long comment_id, final Comment comment, final boolean like) {
        Callback callback_like = new Callback(this) {
            @Override
            public void ready(Object results) {
                Long new_like_id = (Long) results;
                // The like id returned by the session is stored with the like flag, so the cached
                // row matches the server reply.
                KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, new_like_id, like, account_id);
                if (comment.user_like = like)
                    comment.like_count++;
                else
                    comment.like_count--;

                requeryOnUiThread();
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                // Only KException codes 230 and 231 still update the database row, with a null
                // like id and the requested flag. Other errors get only the base Callback
                // handling.
                if (ex instanceof KException) {
                    KException session_error = (KException) ex;
                    if (session_error.error_code == 230 || session_error.error_code == 231) {
                        Long new_like_id = null;
                        KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, new_like_id, like, account_id);
                        requeryOnUiThread();
                    }
                }
            }
        };

        new Thread() {
            public void run() {
                // Types 1 and 3, like any unmapped value, use the generic "comment" item type.
                String item_type;
                Long owner_id = getCorrectOwnerId();
                if (comment_type == 0) {
                    item_type = "photo_comment";
                } else if (comment_type == 2) {
                    item_type = "video_comment";
                } else if (comment_type == 4) {
                    item_type = "topic_comment";
                } else if (comment_type == 5) {
                    item_type = "market_comment";
                } else {
                    item_type = "comment";
                }
                if (like) {
                    KApplication.session.addLike(owner_id, comment_id, item_type, null, callback_like, CommentsSearchActivity.this);
                } else {
                    KApplication.session.deleteLike(owner_id, item_type, comment_id, callback_like, CommentsSearchActivity.this);
                }
            }
        }.start();
    }

    /**
     * Deletes one comment on the server. Only a true result also removes it from the database and
     * from comments; a false reply just hides the progress bar.
     */
    public void removeComment(final Long commentId, final long userId) {
        showProgressBar(true);
        final Callback callback_delete = new Callback(this) {
            @Override
            public void ready(Object result) {
                showProgressBar(false);
                if ((Boolean) result) {
                    KApplication.db.deleteComment(content_id, comment_type, content_owner_id, commentId);
                    // A top-level match is removed together with its replies, and continue skips
                    // scanning them. Otherwise each reply list is searched, and matching replies
                    // are removed through the iterator to avoid ConcurrentModificationException.
                    for (Iterator it = comments.iterator(); it.hasNext(); ) {
                        Comment c = (Comment) it.next();
                        if (commentId.equals(c.cid)) {
                            it.remove();
                            continue;
                        }
                        for (Iterator<Comment> t = c.thread_comments.iterator(); t.hasNext(); ) {
                            if (commentId.equals(t.next().cid))
                                t.remove();
                        }
                    }
                    requeryOnUiThread();
                }
            }

            @Override
            public void error(Throwable ex) {
                super.error(ex);
                showProgressBar(false);
            }
        };
        new Thread() {
            public void run() {
                // Photo and topic deletes also pass content_id. The others identify the comment by
                // owner id and comment id alone.
                if (comment_type == 1) {
                    KApplication.session.deleteWallComment(content_owner_id, commentId, callback_delete, CommentsSearchActivity.this);
                } else if (comment_type == 0) {
                    KApplication.session.deletePhotoComment(content_id, content_owner_id, commentId, callback_delete, CommentsSearchActivity.this);
                } else if (comment_type == 3) {
                    KApplication.session.deleteNoteComment(content_owner_id, commentId, callback_delete, CommentsSearchActivity.this);
                } else if (comment_type == 2) {
                    KApplication.session.deleteVideoComment(content_owner_id, commentId, callback_delete, CommentsSearchActivity.this);
                } else if (comment_type == 4) {
                    KApplication.session.deleteGroupTopicComment(content_owner_id, content_id, commentId, callback_delete, CommentsSearchActivity.this);
                }
                if (comment_type == 5) {
                    KApplication.session.deleteMarketComment(content_owner_id, commentId, callback_delete, CommentsSearchActivity.this);
                }
            }
        }.start();
    }

    /**
     * Opens the replies screen for the comment being replied to. It passes the raw
     * content_owner_id, not the topic-negated one.
     */
    public final void replyToWho(long cid) {
        Intent intent = new Intent();
        intent.setClass(this, CommentRepliesActivity.class);
        intent.putExtra("comment_id", cid);
        intent.putExtra("content_id", content_id);
        intent.putExtra("content_owner_id", content_owner_id);
        intent.putExtra("content_type", comment_type);
        startActivity(intent);
    }

    /**
     * Ids go as strings, and the owner is corrected for topics. Request code 0 separates this from
     * edits, which use 2.
     */
    private void showNewCommentActivity(String reply_to_cid, String reply_to_user_name) {
        Intent intent = new Intent();
        intent.setClass(this, NewCommentActivity.class);
        intent.putExtra("com.zaltatro.app.pid", String.valueOf(content_id));

        intent.putExtra("com.zaltatro.app.owner_id", String.valueOf(getCorrectOwnerId()));
        intent.putExtra("com.zaltatro.app.comment_type", comment_type);
        intent.putExtra("com.zaltatro.app.reply_to_cid", reply_to_cid);
        intent.putExtra("com.zaltatro.app.reply_to_user_name", reply_to_user_name);
        startActivityForResult(intent, 0);
    }

    /**
     * Builds the action list for a tapped comment from its author, the content owner and the group
     * roles in the local database. Each MenuItemDetails pairs a label with a code, and the dialog
     * index is mapped back through menus.get(item).code, so entries can be added conditionally in
     * any order.
     */
    private void displayContextMenu(final CommentTag holder) {
        try {
            if (holder != null) {
                boolean can_delete = false;
                long uid = Long.parseLong(KApplication.session.getMid());
                // Deleting is allowed for the author, the content owner, any negative owner and
                // every topic comment. Otherwise a comment with a negative author id needs an
                // admin or editor of the group found by negating that id.
                if (uid == holder.user_id || uid == content_owner_id || content_owner_id < 0 || comment_type == 4) {
                    can_delete = true;
                } else if (holder.user_id < 0 && KApplication.db.isAdminOrEditorInGroup(uid, -holder.user_id)) {
                    can_delete = true;
                }
                final ArrayList<String> urls = Helper.extractUrl(holder.message, true);
                final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();

                // Reply is offered only on other users' comments, and not for notes (type 3).
                if (uid != holder.user_id) {
                    if (comment_type == 1 || comment_type == 4 || comment_type == 0 || comment_type == 2 || comment_type == 5) {
                        menus.add(new MenuItemDetails(R.string.label_replay, 4));
                    }
                }
                if (comment_type == 1 || comment_type == 4 || comment_type == 0 || comment_type == 2 || comment_type == 5) {
                    if (!holder.like) {
                        menus.add(new MenuItemDetails(R.string.i_like, 5));
                    } else {
                        menus.add(new MenuItemDetails(R.string.i_dont_like, 6));
                    }
                }
                menus.add(new MenuItemDetails(R.string.who_likes, 7));
                menus.add(new MenuItemDetails(R.string.label_menu_send_to_friend, 17));

                if (holder.comment.reply_to_cid > 0) {
                    menus.add(new MenuItemDetails(R.string.reply_to_who, 15));
                }
                if (!urls.isEmpty())
                    menus.add(new MenuItemDetails(R.string.links, 2));
                menus.add(new MenuItemDetails(R.string.copy_text, 3));
                menus.add(new MenuItemDetails(R.string.label_copy_video_link, 16));
                // Edit is offered to the author; to a topic admin or editor of the group given by
                // negating the corrected owner; to an admin or editor when a negative owner wrote
                // the comment; or to an admin or editor of the authoring group. For a topic with
                // content_owner_id 42, getCorrectOwnerId gives -42, and the group check uses 42.
                if ((uid == holder.user_id) || (comment_type == 4 && KApplication.db.isAdminOrEditorInGroup(uid, -getCorrectOwnerId())) ||
                        (content_owner_id < 0 && (content_owner_id == holder.user_id) && KApplication.db.isAdminOrEditorInGroup(uid, -getCorrectOwnerId())) ||
                        (holder.user_id < 0 && KApplication.db.isAdminOrEditorInGroup(uid, -holder.user_id))) {
                    menus.add(new MenuItemDetails(R.string.label_edit, 8));
                }

                // Ban needs a moderator of the owning group and never targets the user's own
                // comment.
                if ((comment_type == 4 || content_owner_id < 0) && (uid != holder.user_id) && KApplication.db.isModerInGroup(uid, -getCorrectOwnerId())) {
                    menus.add(new MenuItemDetails(R.string.label_user_to_ban, 9));
                }

                if (can_delete) {
                    menus.add(new MenuItemDetails(R.string.delete, 1));
                }

                // Notes and topics get no report entry. Own comments are excluded by comparing the
                // author with account_id.
                if (comment_type == 1 || comment_type == 0 || comment_type == 2 ||  comment_type == 5) {
                    if (account_id != holder.user_id) {
                        menus.add(new MenuItemDetails(R.string.label_complain_report, 13));
                    }
                }

                if (!menus.isEmpty()) {
                    AlertDialog dh = new AlertDialog.Builder(this)
                            .setItems(MenuItemDetails.toArray(menus), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    switch (menus.get(item).code) {
                                        case 3:
                                            Helper.copyText(holder.message, CommentsSearchActivity.this);
                                            return;
                                        case 2:
                                            Helper.displayLinksMenu(urls, CommentsSearchActivity.this);
                                            return;
                                        case 1:
                                            confirmRemoveComment(holder.comment_id, holder.user_id);
                                            return;
                                        case 4:
                                            reply(holder);
                                            return;
                                        case 5:
                                            setLike(holder.comment_id, holder.comment, true);
                                            return;
                                        case 6:
                                            setLike(holder.comment_id, holder.comment, false);
                                            return;
                                        case 7:
                                            showLikes(holder.comment_id);
                                            return;
                                        case 8:
                                            editComment(holder.comment_id, holder.comment);
                                            return;
                                        case 17:
                                            sendToFriend(holder.comment.cid);
                                            break;
                                        case 16:
                                            copyLink(holder.comment.cid);
                                            break;
                                        case 9:
                                            Helper.showGroupBlockActivity(content_owner_id, holder.user_id, CommentsSearchActivity.this);
                                            break;
                                        case 13:
                                            // Wall comments (type 1) fall through to the
                                            // post-comment report dialog.
                                            if (comment_type == 0)
                                                new ReportHelper(CommentsSearchActivity.this).showReportPhotoCommentDialog(holder.comment_id, content_owner_id);
                                            else if (comment_type == 2)
                                                new ReportHelper(CommentsSearchActivity.this).showReportVideoCommentDialog(holder.comment_id, content_owner_id);
                                            else if (comment_type == 5)
                                                new ReportHelper(CommentsSearchActivity.this).showReportMarketCommentDialog(holder.comment_id, content_owner_id);
                                            else
                                                new ReportHelper(CommentsSearchActivity.this).showReportPostCommentDialog(holder.comment_id, content_owner_id);
                                            break;
                                        case 15:
                                            replyToWho(holder.comment.reply_to_cid);
                                            break;
                                    }
                                }
                            })
                            .create();
                    dh.setCanceledOnTouchOutside(true);
                    dh.show();
                }

            }
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    /**
     * The item type names match those setLike sends, so the screen lists likes for the same
     * object.
     */
    private void showLikes(long comment_id) {
        Intent i = new Intent();
        i.setClass(this, LikesActivity.class);
        i.putExtra("com.zaltatro.app.item_id", comment_id);
        i.putExtra("com.zaltatro.app.owner_id", getCorrectOwnerId());
        String item_type;
        if (comment_type == 0) {
            item_type = "photo_comment";
        } else if (comment_type == 2) {
            item_type = "video_comment";
        } else if (comment_type == 4) {
            item_type = "topic_comment";
        } else if (comment_type == 5) {
            item_type = "market_comment";
        } else {
            item_type = "comment";
        }
        i.putExtra("com.zaltatro.app.item_type", item_type);
        startActivity(i);
    }

    /**
     * Shares the comment link as prefilled text for a new message to a chosen member.
     */
    private void sendToFriend(long comment_id) {
        String link = getLink(comment_id);
        Intent intent = new Intent();
        intent.setClass(this, MembersActivity.class);
        intent.putExtra("com.zaltatro.app.only_members", false);
        intent.putExtra("com.zaltatro.app.new_message", true);
        intent.putExtra("shared_text", link);
        startActivity(intent);
    }

    private void copyLink(long comment_id) {
        String s_link = getLink(comment_id);
        Helper.copyText(s_link, this);
    }

    /**
     * Builds a link from the item type, the corrected owner, the content id and a return
     * parameter: "post" for topics, "reply" otherwise. Example: wall comment 77 on owner 5,
     * content 10 gives the path wall5_10 with reply=77; a topic on owner 42 gives topic-42_10 with
     * post=77. Notes get an empty item type.
     */
    private String getLink(long comment_id) {
        String get_return_link = comment_type == 4 ? "post" : "reply";
        String item_type;
        if (comment_type == 0) {
            item_type = "photo";
        } else if (comment_type == 2) {
            item_type = "video";
        } else if (comment_type == 4) {
            item_type = "topic";
        } else if (comment_type == 5) {
            item_type = "product";
        } else if (comment_type == 1) {
            item_type = "wall";
        } else {
            item_type = "";
        }
        return "https://social.example/" + item_type + getCorrectOwnerId() + "_" + content_id + "?" + get_return_link + "=" + comment_id;
    }

    /**
     * Opens the editor in edit mode with the whole Comment in the intent. For that putExtra call
     * to compile, Comment must be Serializable or Parcelable.
     */
    private void editComment(long cid, Comment comment) {
        final Intent i = new Intent(this, NewCommentActivity.class);
        i.putExtra("com.zaltatro.app.edit", true);

        i.putExtra("com.zaltatro.app.cid", cid);
        i.putExtra("com.zaltatro.app.pid", String.valueOf(content_id));
        i.putExtra("com.zaltatro.app.owner_id", String.valueOf(getCorrectOwnerId()));
        i.putExtra("com.zaltatro.app.comment_type", comment_type);
        i.putExtra("com.zaltatro.app.comment", comment);

        startActivityForResult(i, 2);
    }

    /**
     * For topics (type 4) the owner is negated before use in like, link, edit and new-comment
     * calls, so 42 becomes -42. Other types return content_owner_id unchanged.
     */
    private long getCorrectOwnerId()
    {
        long owner_id = 0;
        if (comment_type == 4)
            owner_id = -content_owner_id;
        else
            owner_id = content_owner_id;

        return owner_id;
    }

    /**
     * Picks the name shown as the reply target. It uses the row's user_name if present, else the
     * cached user's first name for a positive from_id, else the cached group name found with the
     * negated from_id. If none is found, the previous reply_to_user_name is reused.
     */
    private void reply(CommentTag holder) {
        try {
            reply_to_cid = String.valueOf(holder.comment_id);

            if (holder.user_name != null && !holder.user_name.isEmpty()) {
                reply_to_user_name = holder.user_name;
            } else {
                if (holder.comment != null && holder.comment.from_id > 0) {
                    User user = KApplication.db.fetchUser(holder.comment.from_id);
                    if (user != null) {
                        reply_to_user_name = user.first_name;
                    }
                } else if (holder.comment != null) {
                    Group group = KApplication.db.fetchGroup(holder.comment.from_id * -1);
                    if (group != null) {
                        reply_to_user_name = group.name;
                    }
                }
            }
            showNewCommentActivity(reply_to_cid, reply_to_user_name);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
