/*
 * Shows the comments of one item (photo, wall post, video, note, board topic or product) as a
 * paged list and lets the user post, reply, like, edit, delete, report and moderate them. onCreate
 * reads the item ids from the intent, builds a PageCommentList whose page requests come back into
 * downloadComments, creates the adapter, then shows cached rows and starts a network reload on a
 * worker thread. Every network Callback resets, extends or patches that list and then calls
 * requeryOnUiThread, which copies the list's rows into the adapter on the UI thread; the list also
 * calls back through listChangeListener when it changes itself. Posting goes through send or the
 * full editor, and both are followed by a partial refresh. The adapter must exist before any
 * requery runs, which is why displayData comes before the first load in onCreate.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.CommentList;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.KException;
import com.zaltatro.app.api.User;
import com.zaltatro.app.data.NotifyObject;
import com.zaltatro.app.data.PageCommentList;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.smile.SmileKeyboard;
import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.app.smile.StickerAdapter;
import com.zaltatro.utils.AnswerParser;
import com.zaltatro.utils.AnswerType;
import com.zaltatro.utils.RepostHelper;
import com.zaltatro.utils.SmileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class CommentsActivity extends BaseActivity
{
    /**
     * Reply targets collected before the current one, kept only for board topics (comment_type 4).
     * reply() appends to both lists together, so index i in replyCids and index i in replyUsers
     * name the same earlier reply. Both are cleared after a successful send and when the full
     * editor returns OK.
     */
    public final ArrayList replyCids = new ArrayList();
    public final ArrayList replyUsers = new ArrayList();

    /**
     * Display name of the comment now being replied to. reply() writes it into the text box as
     * "Name, ", and send() turns that prefix into reply markup. It is null when no reply is active
     * and is reset by callback_save.
     */
    private String reply_to_user_name;
    /**
     * onCreate sets this to true only for wall comments opened without a parent comment. In this
     * mode the database cache is skipped, and a deleted comment that has replies stays in place as
     * a blanked placeholder.
     */
    public boolean is_new; //top-level wall comments with reply threads
    /**
     * Read from shared preferences when the activity object is constructed, so
     * KApplication.current must already be set. Menu item 1 toggles it and saves it back with
     * setGrouped.
     */
    public boolean is_grouped = isGrouped();
    /**
     * Sorting by likes. It is not saved and starts false on each launch; while it is on, the
     * grouping and date-sorting menu items are disabled.
     */
    boolean is_sorted = false;
    boolean is_sorted_by_date = false;

    /**
     * Registered on the list in onCreate, so any change the list reports itself, such as a page
     * loaded through loadPage, is redrawn on the UI thread.
     */
    private final NotifyObject.EventsListener listChangeListener = new NotifyObject.EventsListener()
    {
        @Override
        public void onChange()
        {
            requeryOnUiThread();
        }
    };

    /**
     * Handles a full reload from offset 0. Outside is_new mode it first replaces the cached
     * database rows with the downloaded ones, so a later displayFromCache shows this page.
     */
    private final Callback callback_reload = new Callback(this)
    {
        @Override
        public void error(Throwable t)
        {
            super.error(t);
            showProgressBar(false);
        }

        @Override
        public void ready(final Object data)
        {
            CommentList l = (CommentList) data;
            if (!is_new)
            {
                // Two clocks: the millisecond value feeds the log line and the nanosecond value
                // feeds the duration report.
                long time = System.currentTimeMillis();
                long time_nano = System.nanoTime();
                KApplication.db.recreateComments(l.comments, content_id, comment_type, content_owner_id, account_id);
                Helper.reportDbWriteDuration(time_nano, "ca_recreateComments");
                Log.i("Kate.CommentsActivity", "Recreate comments duration " + (System.currentTimeMillis() - time) + " ms");
            }

            //change user names if missing
            Helper.getMissingUsers(l.comments);

            // Replaces the whole list with this first page. This path passes false as the last
            // argument, while the last-page and single-comment paths pass true.
            list.reset(l, page_size, false);
            requeryOnUiThread();
            showProgressBar(false);
        }
    };

    /**
     * Appends the next page. An empty result only hides the progress bar and leaves the list as it
     * is; a non-empty one is added and the view scrolls to the end.
     */
    private final Callback callback_refresh = new Callback(this)
    {
        @Override
        public void error(Throwable t)
        {
            super.error(t);
            showProgressBar(false);
        }

        @Override
        public void ready(final Object data)
        {
            CommentList cl = (CommentList) data;

            showProgressBar(false);
            if (cl.comments.isEmpty()) return;

            //change user names if missing
            Helper.getMissingUsers(cl.comments);

            list.addPage(cl);
            requeryOnUiThread(true);
        }
    };

    /**
     * Paging model, created in onCreate as an anonymous subclass that routes its downloads through
     * this activity.
     */
    private PageCommentList list;
    /**
     * Used as the request size for every download and as the page size passed to each list reset.
     */
    private final int page_size = 35;
    /**
     * Rows currently shown. requeryOnUiThread replaces the whole list, and the item click listener
     * indexes into it by row position.
     */
    private ArrayList<PageCommentList.CommentData> commentDatas = new ArrayList<>();
    private ListView lv_comment_list;

    private CommentListAdapter comment_list_adapter;
    private ImageButton sendButton;
    private EditText editText;

    public long account_id;
    public long content_id; //id of video, photo, product etc
    public long content_owner_id; //positive or negative group id
    /**
     * Kind of commented item; the numeric mapping is listed above downloadComments.
     */
    public int comment_type;
    /**
     * Last-page mode from the intent. checkLastPageSupport allows it only for wall (1) and topic
     * (4) comments.
     */
    private boolean last_page;
    /**
     * Defaults to true. When false, onCreate hides the input area and the context menu leaves out
     * Reply.
     */
    boolean can_post;
    /**
     * Boxed from getLongExtra with a default of 0, so it is never null. Topic downloads pass it on
     * only when it is nonzero, and last-page wall mode uses it to open a single comment.
     */
    Long start_comment_id;
    /**
     * Nonzero when the activity shows the replies of one wall comment, as started by
     * showAllReplies. Downloads pass it as the parent filter, and new comments default to being
     * replies to it.
     */
    long parent_comment_id;

    /**
     * Id of the comment being replied to, kept as a string. In this file it is set only from
     * String.valueOf of a long in reply(), so parsing it back in send() succeeds.
     */
    public String reply_to_cid;

    private View stickerHintsView;
    private PopupWindow stickerHintsWindow;
    private StickerAdapter stickerHintsAdapter;
    private MiniPlayer player;

    /**
     * Running total filled by the two bulk-deletion callbacks in removeRecentComments.
     */
    private int removed_posts = 0;

    /**
     * Turns a smile code into spans with SmileHelper and inserts them at the end of the current
     * selection, so any selected text is kept.
     */
    private void addSmile(String code)
    {
        SpannableStringBuilder out = new SpannableStringBuilder(code);
        SmileHelper.insertSmiles(CommentsActivity.this, code, out, false);
        editText.getText().insert(editText.getSelectionEnd(), out);
    }

    /**
     * Empty text only shows a toast. For one specific owner id with no reply target, the text is
     * run through AnswerParser; a recognised type hands control to NewCommentActivity.showAnswer,
     * which is given send as the action to run, and this handler returns without sending. Any
     * failure in that check is reported and the comment is sent normally.
     */
    private final View.OnClickListener sendClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            String text = editText.getText().toString();
            if (TextUtils.isEmpty(text))
            {
                Toast.makeText(getApplicationContext(), R.string.message_empty, Toast.LENGTH_LONG).show();
            }
            else
            {
                try
                {
                    if (getCorrectOwnerId() == -26062647L && reply_to_cid == null && (replyCids == null || replyCids.isEmpty()))
                    {
                        AnswerType t = AnswerParser.parse(text);
                        if (t != AnswerType.UNKNOWN)
                        {
                            NewCommentActivity.showAnswer(t, () -> send(null), CommentsActivity.this);
                            return;
                        }
                    }
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
                send(null);
            }
        }
    };

    /**
     * Creates the adapter over commentDatas and attaches it to the list view. This has to run
     * before any requeryOnUiThread, because that method writes to comment_list_adapter. Errors are
     * reported and shown as a toast.
     */
    private void displayData()
    {
        try
        {
            comment_list_adapter = new CommentListAdapter(commentDatas, this);

            lv_comment_list.setAdapter(comment_list_adapter);
        }
        catch (Exception ex)
        {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Opens the full editor. The reply target is the explicit reply_to_cid if one is set,
     * otherwise the parent comment when this is a thread view, otherwise none.
     */
    private final View.OnClickListener addAttachmentClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String replyToId;
            if (reply_to_cid != null) replyToId = reply_to_cid; else if (parent_comment_id > 0) replyToId = Long.toString(parent_comment_id); else replyToId = null;
            showNewCommentActivity(replyToId, reply_to_user_name);
        }
    };

    /**
     * Loads the page after what is already held: with 35 comments loaded the offset is 35.
     * callback_refresh appends the result.
     */
    private void refreshInThread()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                showProgressBar(true);
                downloadComments(list.count, parent_comment_id, callback_refresh);
            }
        }.start();
    }

    /**
     * Full reload on a worker thread. Its result replaces the list instead of extending it.
     */
    private void reloadInThread()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                showProgressBar(true);
                if (last_page)
                {
                    // In last-page mode on a wall, a start comment id above 0 loads just that
                    // comment and its thread instead of the last page. getLongExtra defaults to 0,
                    // so start_comment_id is never null here.
                    if (start_comment_id > 0 && comment_type == 1) downloadCommentById();
                    else downloadLastPage();
                }
                else downloadComments(0, parent_comment_id, callback_reload);
            }
        }.start();
    }

    /**
     * Reads the database synchronously on the calling thread, which is the UI thread when called
     * from onCreate. It fills the list from that and redraws.
     */
    private void displayFromCache()
    {
        long time = System.nanoTime();
        ArrayList<Comment> cl = KApplication.db.fetchCommentList(content_id, comment_type, content_owner_id, account_id);
        Helper.reportDbReadDuration(time, "ca_fetchCommentList", null);

        list.initFromCache(cl);
        requeryOnUiThread();
    }

    private void requeryOnUiThread()
    {
        requeryOnUiThread(false);
    }

    /**
     * Network callbacks arrive off the UI thread, so the adapter swap is posted to the UI thread.
     * Each call takes a fresh row list from list.getComments, which reflects the current grouping
     * and sorting flags, before notifying the adapter.
     */
    private void requeryOnUiThread(final boolean scroll_to_end)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                commentDatas = list.getComments();
                comment_list_adapter.list = commentDatas;
                comment_list_adapter.notifyDataSetChanged();
                if (scroll_to_end) scrollToEnd();
            }
        });
    }

    /**
     * Selects the last row in commentDatas.
     */
    private void scrollToEnd()
    {
        lv_comment_list.setSelection(commentDatas.size() - 1);
    }

    // comment_type: 0 photo, 1 wall, 2 video, 3 note, 4 board topic, 5 product
    private void downloadComments(int offset, long parentCommentId, Callback callback)
    {
        if (comment_type == 1) KApplication.session.getWallComments(content_owner_id, content_id, offset, page_size, false, null, parentCommentId, callback, CommentsActivity.this);
        else if (comment_type == 0) KApplication.session.getPhotoComments(content_id, content_owner_id, offset, page_size, null, callback, CommentsActivity.this);
        else if (comment_type == 3) KApplication.session.getNoteComments(content_id, content_owner_id, offset, page_size, callback, CommentsActivity.this);
        else if (comment_type == 2) KApplication.session.getVideoComments(content_id, content_owner_id, offset, page_size, null, callback, CommentsActivity.this);
        else if (comment_type == 4) KApplication.session.getGroupTopicComments(content_owner_id, content_id, 0, 0, page_size, offset, false, (start_comment_id != 0 ? start_comment_id : null), callback, CommentsActivity.this);
        else if (comment_type == 5) KApplication.session.getMarketComments(content_owner_id, content_id, offset, page_size, null, callback, CommentsActivity.this);
    }

    /**
     * Loads the final page. The returned order is reversed before the reset, and the view then
     * scrolls to the end so it opens at the bottom of that page.
     */
    private final Callback callback_last_page = new Callback(this)
    {
        @Override
        public void error(Throwable t)
        {
            super.error(t);
            showProgressBar(false);
        }

        @Override
        public void ready(Object data)
        {
            CommentList cl = (CommentList) data;
            //change user names if missing
            Helper.getMissingUsers(cl.comments);

            Collections.reverse(cl.comments);
            list.reset(cl, page_size, true);
            requeryOnUiThread(true);
            showProgressBar(false);
        }
    };

    /**
     * Only topic (4) and wall (1) are handled here; other types never reach this method because
     * checkLastPageSupport rejects them in onCreate.
     */
    private void downloadLastPage()
    {
        if (comment_type == 4) KApplication.session.getGroupTopicComments(content_owner_id, content_id, 0, 0, page_size, 0, true, null, callback_last_page, CommentsActivity.this);
        if (comment_type == 1) KApplication.session.getWallComments(content_owner_id, content_id, 0, page_size, true, null, 0, callback_last_page, CommentsActivity.this);
    }

    /**
     * Runs in onCreate before the list is built. The exception is not caught there, so an
     * unsupported combination stops activity creation.
     */
    private void checkLastPageSupport()
    {
        if ((comment_type != 4) && (comment_type != 1) && last_page) throw new RuntimeException("Last page not supported for this comment type yet. See downloadLastPage() method.");
    }

    /**
     * Single-comment loading exists only for wall comments; callback_get_comment handles the
     * result.
     */
    private void downloadCommentById()
    {
        if (comment_type == 1) KApplication.session.getWallComment(content_owner_id, start_comment_id, callback_get_comment, CommentsActivity.this);
    }

    /**
     * If the fetched comment is itself a reply (parent_stack above 0), its parent is fetched so
     * the whole thread can be shown. Otherwise the comment alone becomes a one-item list together
     * with its thread_comments. A null result only hides the progress bar.
     */
    private final Callback callback_get_comment = new Callback(this)
    {
        @Override
        public void error(Throwable t)
        {
            super.error(t);
            showProgressBar(false);
        }

        @Override
        public void ready(Object data)
        {
            Comment comment = (Comment) data;
            if (comment != null)
            {
                if (comment.parent_stack > 0)
                {
                    downloadParentCommentById(comment);
                }
                else
                {
                    Helper.getMissingUsers(comment.thread_comments);
                    CommentList cl = new CommentList();
                    cl.count = 1;
                    cl.comments.add(comment);

                    list.reset(cl, page_size, true);
                    requeryOnUiThread(false);
                    showProgressBar(false);
                }
            }
            else
            {
                showProgressBar(false);
            }
        }
    };

    /**
     * Fetches the parent named by child.parent_stack and makes sure the child is among the
     * parent's thread_comments, matching by cid. For example, if the parent's thread holds cids 10
     * and 11 and the child is 15, the child is appended as a third entry. The parent alone is then
     * shown as a one-item list and the view scrolls to the end.
     */
    private void downloadParentCommentById(final Comment child)
    {
        Callback callback = new Callback(this)
        {
            @Override
            public void error(Throwable t)
            {
                super.error(t);
                showProgressBar(false);
            }

            @Override
            public void ready(Object data)
            {
                Comment c = (Comment) data;
                if (c != null)
                {
                    boolean found = false;
                    for (Comment child_comment : c.thread_comments)
                    {
                        if (child_comment.cid == child.cid)
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found) c.thread_comments.add(child);
                    ArrayList<Comment> comment = new ArrayList<Comment>();
                    comment.add(c);

                    Helper.getMissingUsers(comment);
                    CommentList cl = new CommentList();
                    cl.count = 1;
                    cl.comments = comment;

                    list.reset(cl, page_size, true);
                    requeryOnUiThread(true);
                    showProgressBar(false);
                }
                showProgressBar(false);
            }
        };
        KApplication.session.getWallComment(content_owner_id, child.parent_stack, callback, CommentsActivity.this);
    }

    /**
     * For topics with an active reply, each "Name," in the text becomes "[post<cid>|Name],".
     * Example: replyUsers ["Ann"], replyCids ["7"], current target "Bob" with cid "9", text "Ann,
     * Bob, hi" gives "[post7|Ann], [post9|Bob], hi". The loop runs over replyUsers.size(), which
     * matches replyCids because reply() grows both lists together.
     */
    private void send(final Integer sticker_id)
    {
        String text = editText.getText().toString();
        if (comment_type == 4)
        {
            if ((reply_to_cid != null) && (reply_to_user_name != null) && (!reply_to_user_name.isEmpty()))
            {
                // Multiple replies
                for (int i = 0; i < replyUsers.size(); i++)
                {
                    String cid = (String) replyCids.get(i);
                    String userName = (String) replyUsers.get(i);

                    text = text.replace(userName + ",", "[post" + cid + "|" + userName + "],");
                }
                text = text.replace(reply_to_user_name + ",", "[post" + reply_to_cid + "|" + reply_to_user_name + "],");
            }
        }

        // The send button is disabled before the background request, and callback_save enables it
        // again on both success and error. text2 is the final copy the thread can capture.
        enableFieldAndButtonsInUI(false);
        showProgressBar(true);
        final String text2 = text;
        new Thread()
        {
            @Override
            public void run()
            {
                // The reply id is the explicit target if one is set, otherwise the thread's parent
                // comment, otherwise null for a top-level comment.
                Long reply_to_cid_l = null;
                if (reply_to_cid != null) reply_to_cid_l = Long.parseLong(reply_to_cid); else if (parent_comment_id > 0) reply_to_cid_l = parent_comment_id;
                NewCommentActivity.createComment(comment_type, getCorrectOwnerId(), content_id, text2, reply_to_cid_l, null, sticker_id, callback_save, CommentsActivity.this);
            }
        }.start();
    }

    /**
     * The result is either a single Long id or an ArrayList of ids. Two ids in a top-level view
     * refresh only that reply thread, passing the first as comment id and the second as parent id.
     * Any other non-empty result appends the next page. Afterwards the input is cleared and all
     * reply state is reset.
     */
    private final Callback callback_save = new Callback(this)
    {
        @Override
        public void error(Throwable t)
        {
            super.error(t);
            showProgressBar(false);
            enableFieldAndButtonsInUI(true);
        }

        @Override
        public void ready(Object data)
        {
            ArrayList<Long> created_ids = new ArrayList<Long>();
            if (data instanceof ArrayList)
            {
                created_ids.addAll((ArrayList<Long>) data);
            }
            else
            {
                created_ids.add((Long) data);
            }

            if (!created_ids.isEmpty())
            {
                if (created_ids.size() == 2 && parent_comment_id == 0) refreshReplyInThread(created_ids.get(0), created_ids.get(1));
                else refreshInThread();
            }
            showProgressBar(false);
            enableFieldAndButtonsInUI(true);
            CommentsActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    editText.setText("");
                }
            });
            reply_to_cid = null;
            reply_to_user_name = null;
            replyCids.clear();
            replyUsers.clear();
        }
    };

    /**
     * Wall comments only. It fetches the replies under the given parent, starting from the given
     * comment id, and merges them into the list with addRepliesToComment; no scroll follows. The
     * parameter parent_comment_id hides the field of the same name.
     */
    private void refreshReplyInThread(final long comment_id, final long parent_comment_id)
    {
        if (comment_type != 1) return;

        final Callback callback = new Callback(CommentsActivity.this)
        {
            @Override
            public void error(Throwable t)
            {
                super.error(t);
                showProgressBar(false);
            }

            @Override
            public void ready(final Object data)
            {
                CommentList cl = (CommentList) data;
                showProgressBar(false);
                if (cl.comments.isEmpty()) return;

                //change user names if missing
                Helper.getMissingUsers(cl.comments);

                list.addRepliesToComment(parent_comment_id, cl);
                requeryOnUiThread();
            }
        };

        new Thread()
        {
            @Override
            public void run()
            {
                showProgressBar(true);
                KApplication.session.getWallComments(content_owner_id, content_id, 0, page_size, false, comment_id, parent_comment_id, callback, CommentsActivity.this);
            }
        }.start();
    }

    /**
     * Preference "comments_grouped", which defaults to true.
     */
    public static boolean isGrouped()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return sp.getBoolean("comments_grouped", true);
    }

    /**
     * apply() writes the preference in the background; is_grouped and list.is_grouped must be
     * updated separately, as onOptionsItemSelected does.
     */
    public static void setGrouped(boolean grouped)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        sp.edit().putBoolean("comments_grouped", grouped).apply();
    }

    /**
     * Without a session the activity finishes before any layout is set. The rest follows a fixed
     * order: views and listeners, intent extras, the list, the adapter, the first load, and
     * finally the input and sticker setup.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        if (KApplication.session == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.comments_list);
        setHeaderTitle(R.string.label_menu_comments);
        setupMenuButton();
        setupRefreshButton();
        setupSearchButton();
        lv_comment_list = (ListView) findViewById(R.id.lv_comment_list);
        // The row type decides the action: a comment opens the context menu with the row's
        // CommentTag, an empty-page placeholder loads that page, and a show-all-replies row opens
        // a nested thread view.
        lv_comment_list.setOnItemClickListener((AdapterView<?> adapterView, View view, int index, long id) ->
        {
            PageCommentList.CommentData d = commentDatas.get(index);
            if (d.type == PageCommentList.CommentData.ItemType.COMMENT)
            {
                displayContextMenu((CommentTag) view.getTag());
            }
            else if (d.type == PageCommentList.CommentData.ItemType.EMPTY_PAGE)
            {
                list.loadPage(d.page_number, CommentsActivity.this);
            }
            else if (d.type == PageCommentList.CommentData.ItemType.SHOW_ALL_REPLIES)
            {
                showAllReplies(d.parent_comment_id);
            }
        });

        content_owner_id = getIntent().getLongExtra("com.zaltatro.app.current_owner_id", 0);
        content_id = getIntent().getLongExtra("com.zaltatro.app.current_photo_pid", 0);
        comment_type = getIntent().getIntExtra("com.zaltatro.app.comment_type", 0);
        last_page = getIntent().getBooleanExtra("last_page", false);
        can_post = getIntent().getBooleanExtra("can_post", true);
        parent_comment_id = getIntent().getLongExtra("parent_comment_id", 0);
        // True for wall comments with no parent; thread views and every other type use the paged
        // cache mode.
        is_new = comment_type == 1 && parent_comment_id == 0;
        start_comment_id = getIntent().getLongExtra("start_comment_id", 0);
        // The session's user id as a number; it keys the cache and is compared with comment
        // authors.
        account_id = Long.parseLong(KApplication.session.getMid());

        // The reply menu also checks can_post, so hiding the input removes every way to post from
        // this screen.
        if (!can_post)
        {
            View v = findViewById(R.id.add_comment_view);
            v.setVisibility(View.GONE);
        }

        // Checked before the list exists, so an unsupported last-page request fails before any
        // download starts.
        checkLastPageSupport();

        // The list does not know about comment types; each page it asks for goes through
        // downloadComments with this activity's parent_comment_id.
        list = new PageCommentList()
        {
            @Override
            public void downloadComments(int offset, Callback callback)
            {
                CommentsActivity.this.downloadComments(offset, parent_comment_id, callback);
            }
        };

        // The flags are copied into the list here; onOptionsItemSelected copies them again after
        // each toggle.
        list.addEventsListener(listChangeListener);
        list.is_grouped = is_grouped;
        list.is_new = is_new;

        displayData();

        try
        {
            // Cached rows appear at once only in plain mode; wall top-level and last-page views
            // wait for the network. A failure in either step is reported and shown as a toast, and
            // the activity stays open.
            if (!last_page && !is_new) displayFromCache();
            reloadInThread();
        }
        catch (Exception ex)
        {
            Helper.reportError(ex);
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }

        sendButton = (ImageButton) findViewById(R.id.btn_new_message);
        sendButton.setOnClickListener(sendClick);
        findViewById(R.id.btn_add_attachment).setOnClickListener(addAttachmentClick);
        editText = (EditText) findViewById(R.id.et_new_message);
        if (Theme == R.style.KateTransparent) editText.setBackgroundResource(R.drawable.d_empty);
        // After every edit, the whole text is checked for sticker hints.
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                checkStickerHints(s.toString());
            }
        });

        smileKeyboard = new SmileKeyboard();
        // The last argument is false only for notes (type 3).
        smileKeyboard.init(CommentsActivity.this, findViewById(R.id.smile_button), listener, comment_type != 3);
        smileKeyboard.registerEditText(editText);

        StickerHints.initIfRequired(account_id, this);

        // The mini player may be missing from the layout; a null is kept and every use checks for
        // it.
        player = (MiniPlayer) findViewById(R.id.mini_player);
        if (player != null) player.setActive(false);
    }

    /**
     * Builds the items as MenuItemDetails with numeric codes, and the click handler dispatches on
     * the code, not on the position. Deletion is allowed for the user's own comments; otherwise
     * when the user owns the content, when the owner is a group (negative id), or for topics;
     * failing those, for comments posted by a group in which the database lists the user as admin
     * or editor. Example: my_uid 100, author 200, content_owner_id -50 gives canDelete true
     * because the owner is negative.
     */
    private void displayContextMenu(final CommentTag commentTag)
    {
        try
        {
            if (commentTag == null) return;
            
            long my_uid = Long.parseLong(KApplication.session.getMid());
            boolean canDelete = my_uid == commentTag.user_id;
            if (!canDelete)
            {
                canDelete = my_uid == content_owner_id || content_owner_id < 0 || comment_type == 4;
                if (!canDelete && commentTag.user_id < 0)
                {
                    canDelete = KApplication.db.isAdminOrEditorInGroup(my_uid, -commentTag.user_id);
                }
            }

            Comment deleted_comment = commentTag.comment;
            final boolean deleted_comment_flag = ((deleted_comment != null) && (deleted_comment.deleted));
            final ArrayList<AttachmentLink> urls = Helper.extractUrl(commentTag.message, true);

            final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
            // Reply is offered for every type except notes, and only when posting is allowed.
            if (can_post && ((comment_type == 1) || (comment_type == 4) || (comment_type == 0) || (comment_type == 2) || (comment_type == 5)))
                menus.add(new MenuItemDetails(R.string.label_replay, 4));

            // A deleted comment offers only copy-link, plus Reply when that applies.
            if (deleted_comment_flag)
            {
                menus.add(new MenuItemDetails(R.string.label_copy_video_link, 16));
            }
            else
            {
                if ((comment_type == 1) || (comment_type == 4) || (comment_type == 0) || (comment_type == 2) || (comment_type == 5))
                {
                    //Like
                    if (!commentTag.like) menus.add(new MenuItemDetails(R.string.i_like, 5)); else menus.add(new MenuItemDetails(R.string.i_dont_like, 6));
                }

                //Who likes
                menus.add(new MenuItemDetails(R.string.who_likes, 7));
                menus.add(new MenuItemDetails(R.string.label_menu_send_to_friend, 17));

                if (comment_type == 1) menus.add(new MenuItemDetails(R.string.publish_desc, 18));
                // "Reply to whom" appears only when the comment answers another comment.
                if (commentTag.comment.reply_to_cid > 0) menus.add(new MenuItemDetails(R.string.reply_to_who, 15));
                if (!urls.isEmpty()) menus.add(new MenuItemDetails(R.string.links, 2));
                menus.add(new MenuItemDetails(R.string.copy_text, 3));
                if (Helper.isNotEmpty(commentTag.message)) menus.add(new MenuItemDetails(R.string.label_copy_part_text, 19));
                menus.add(new MenuItemDetails(R.string.label_copy_video_link, 16));

                //Own comments, or comments the user can manage as group admin or editor
                if (my_uid == commentTag.user_id ||
                        (comment_type == 4 && KApplication.db.isAdminOrEditorInGroup(my_uid, -getCorrectOwnerId())) ||
                        ((content_owner_id < 0 && content_owner_id == commentTag.user_id && KApplication.db.isAdminOrEditorInGroup(my_uid, -getCorrectOwnerId()))) ||
                        (commentTag.user_id < 0 && KApplication.db.isAdminOrEditorInGroup(my_uid, -commentTag.user_id))) menus.add(new MenuItemDetails(R.string.label_edit, 8));

                //Ban user, if owner is group and current session user is moderator of group
                if ((comment_type == 4 || content_owner_id < 0) && my_uid != commentTag.user_id)
                {
                    if (KApplication.db.isModerInGroup(my_uid, -getCorrectOwnerId())) menus.add(new MenuItemDetails(R.string.label_user_to_ban, 9));
                }

                if (canDelete) menus.add(new MenuItemDetails(R.string.delete, 1));

                //Report
                if ((comment_type == 1 || comment_type == 0 || comment_type == 2 || comment_type == 5) && account_id != commentTag.user_id)
                {
                    menus.add(new MenuItemDetails(R.string.label_complain_report, 13));
                }
            }

            if (menus.isEmpty()) return;
            final CharSequence[] menus_array = MenuItemDetails.toArray(menus);

            // The dialog shows labels in the order they were added; the item index maps back into
            // menus to find the code.
            AlertDialog d = new AlertDialog.Builder(this).setItems(menus_array, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int item)
                {
                    switch (menus.get(item).code)
                    {
                        case 1:
                        {
                            confirmRemoveComment(commentTag.comment_id, commentTag.user_id);
                            break;
                        }
                        case 2:
                        {
                            Helper.displayLinksMenu(urls, CommentsActivity.this);
                            break;
                        }
                        case 3:
                        {
                            Helper.copyText(commentTag.message, CommentsActivity.this);
                            break;
                        }
                        case 4:
                        {
                            reply(commentTag);
                            break;
                        }
                        case 5:
                        {
                            setLike(commentTag.comment_id, commentTag.comment, true);
                            break;
                        }
                        case 6:
                        {
                            setLike(commentTag.comment_id, commentTag.comment, false);
                            break;
                        }
                        case 7:
                        {
                            showLikes(commentTag.comment_id);
                            break;
                        }
                        case 8:
                        {
                            editComment(commentTag.comment_id, commentTag.comment);
                            break;
                        }
                        case 9:
                        {
                            Helper.showGroupBlockActivity(content_owner_id, commentTag.user_id, CommentsActivity.this);
                            break;
                        }
                        case 13:
                        {
                            // Each type has its own report dialog, and wall comments (and any
                            // other type) use the post-comment dialog.
                            if (comment_type == 0)
                                new ReportHelper(CommentsActivity.this).showReportPhotoCommentDialog(commentTag.comment_id, content_owner_id);
                            else if (comment_type == 2)
                                new ReportHelper(CommentsActivity.this).showReportVideoCommentDialog(commentTag.comment_id, content_owner_id);
                            else if (comment_type == 5)
                                new ReportHelper(CommentsActivity.this).showReportMarketCommentDialog(commentTag.comment_id, content_owner_id);
                            else
                                new ReportHelper(CommentsActivity.this).showReportPostCommentDialog(commentTag.comment_id, content_owner_id);
                            break;
                        }
                        case 15:
                        {
                            // Opens the replies screen on the comment being answered, with that
                            // comment's parent stack as the thread parent.
                            replyToWho(commentTag.comment.reply_to_cid, commentTag.comment.parent_stack);
                            break;
                        }
                        case 16:
                        {
                            copyLink(commentTag.comment.cid);
                            break;
                        }
                        case 17:
                        {
                            sendToFriend(commentTag.comment.cid);
                            break;
                        }
                        case 18:
                        {
                            RepostHelper rh = new RepostHelper(CommentsActivity.this, null);
                            rh.createRepostDialog(commentTag.comment.cid, content_owner_id, 0L, false);
                            break;
                        }
                        case 19:
                        {
                            Helper.showTextDialogForCopy(commentTag.message, CommentsActivity.this);
                            break;
                        }
                    }
                }
            }).create();
            d.setCanceledOnTouchOutside(true);
            d.show();
        }
        catch (Throwable t)
        {
            Helper.reportError(t);
            t.printStackTrace();
        }
    }

    /**
     * Dismisses the popup only when it exists and is showing, so it can be called freely.
     */
    private void hideStickerHints()
    {
        if (stickerHintsWindow != null && stickerHintsWindow.isShowing())
            stickerHintsWindow.dismiss();
    }

    /**
     * The popup anchored under the text box is dismissed on any configuration change. On a phone
     * in landscape checkStickerHints no longer shows it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        hideStickerHints();
    }

    /**
     * Menu ids: 23 refresh, 56 scroll to end, 1 grouping (only outside is_new mode), 3 date sort
     * (only in is_new mode), 2 sort by likes, 4 open wall post (wall type only). Each id is
     * handled in onOptionsItemSelected.
     */
    @Override
    public boolean fillMenuItems(Menu menu)
    {
        MenuItem m;
        menu.add(0, 23, 500, R.string.refresh);
        menu.add(0, 56, 1000, R.string.label_down_to_end);
        if (!is_new)
        {
            m = menu.add(0, 1, 1000, R.string.group_replies);
            m.setCheckable(true);
            m.setChecked(is_grouped);
            m.setEnabled(!is_sorted); //disable grouping for sorted threads
        }
        else
        {
            m = menu.add(0, 3, 1000, R.string.sort_by_date);
            m.setCheckable(true);
            m.setChecked(is_sorted_by_date);
            m.setEnabled(!is_sorted); //disable date sorting for threads sorted by likes
        }

        m = menu.add(0, 2, 1000, R.string.sort_by_likes);
        m.setCheckable(true);
        m.setChecked(is_sorted);
        if (comment_type == 1) menu.add(0, 4, 1000, R.string.wall_post);

        return true;
    }

    /**
     * The menu is cleared and rebuilt each time it opens, so the checked and enabled states follow
     * the current flags.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes: 0 is a new comment from showNewCommentActivity, 2 is an edit, 3 is sticker
     * settings. For code 0, when the result carries both ids and this view is top-level, only that
     * reply thread is refreshed; for example comment 88 under parent 40 calls
     * refreshReplyInThread(88, 40). Otherwise the next page is appended.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 0) && (resultCode == RESULT_OK))
        {
            replyCids.clear();
            replyUsers.clear();
            clearEditText();

            long comment_id = 0;
            // This local hides the field; the check below reads the field through
            // this.parent_comment_id.
            long parent_comment_id = 0;
            if (data != null)
            {
                comment_id = data.getLongExtra("comment_id", 0);
                parent_comment_id = data.getLongExtra("parent_comment_id", 0);
            }
            if ((comment_id == 0) || (parent_comment_id == 0) || (this.parent_comment_id != 0))
            {
                refreshInThread();
            }
            else
            {
                refreshReplyInThread(comment_id, parent_comment_id);
            }
        }
        if ((requestCode == 2) && (resultCode == RESULT_OK))
        {
            reloadInThread();
        }
        if (requestCode == 3)
        {
            // With no data the position is -1.
            int pos = data != null ? data.getIntExtra("index", -1) : -1;
            smileKeyboard.updatePages(pos);
        }
    }

    /**
     * Toggles only redraw existing data with no download, and only grouping is saved. Id 23
     * reloads fully and id 56 scrolls to the last row.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 1:
            {
                is_grouped = !is_grouped;
                setGrouped(is_grouped);
                list.is_grouped = is_grouped;
                requeryOnUiThread();
                return true;
            }
            case 2:
            {
                is_sorted = !is_sorted;
                list.is_sorted = is_sorted;
                requeryOnUiThread();
                return true;
            }
            case 3:
            {
                is_sorted_by_date = !is_sorted_by_date;
                list.is_sorted_by_date = is_sorted_by_date;
                requeryOnUiThread();
                return true;
            }
            case 4:
            {
                Helper.showWallPost(content_id, content_owner_id, this);
                return true;
            }
            case 23:
            {
                reloadInThread();
                return true;
            }
            case 56:
            {
                scrollToEnd();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirming runs removeComment; No or a touch outside does nothing.
     */
    public void confirmRemoveComment(final Long commentId, final long spammer_id)
    {
        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                removeComment(commentId, spammer_id);
            }
        };

        AlertDialog d = new AlertDialog.Builder(CommentsActivity.this).setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, o)
                .setNegativeButton(R.string.no, null)
                .create();
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    /**
     * The delete request runs on a worker thread, chosen by type. On success the row is removed
     * from the database cache. In is_new mode a comment with replies is blanked in place (deleted
     * flag, author 0, empty text, no attachments, zero likes) so its thread stays visible;
     * otherwise it is removed from the list. The moderation dialog is offered at once, without
     * waiting for the delete result.
     */
    public void removeComment(final Long commentId, final long spammer_id)
    {
        showProgressBar(true);
        final Callback callback_delete = new Callback(CommentsActivity.this)
        {
            @Override
            public void error(Throwable t)
            {
                super.error(t);
                showProgressBar(false);
            }

            @Override
            public void ready(Object data)
            {
                showProgressBar(false);
                boolean success = (Boolean) data;
                if (success)
                {
                    KApplication.db.deleteComment(content_id, comment_type, content_owner_id, commentId);

                    Comment c = list.getComment(commentId);
                    if (c != null)
                    {
                        if (is_new && (c.thread_count > 0))
                        {
                            c.deleted = true;
                            c.from_id = 0;
                            c.message = "";
                            c.attachments.clear();
                            c.like_count = 0;
                        }
                        else
                        {
                            list.deleteComment(commentId);
                        }
                    }
                    else
                    {
                        list.deleteComment(commentId);
                    }
                    requeryOnUiThread();
                }
            }
        };
        new Thread()
        {
            @Override
            public void run()
            {
                if (comment_type == 1) KApplication.session.deleteWallComment(content_owner_id, commentId, callback_delete, CommentsActivity.this);
                else if (comment_type == 0) KApplication.session.deletePhotoComment(content_id, content_owner_id, commentId, callback_delete, CommentsActivity.this);
                else if (comment_type == 3) KApplication.session.deleteNoteComment(content_owner_id, commentId, callback_delete, CommentsActivity.this);
                else if (comment_type == 2) KApplication.session.deleteVideoComment(content_owner_id, commentId, callback_delete, CommentsActivity.this);
                else if (comment_type == 4) KApplication.session.deleteGroupTopicComment(content_owner_id, content_id, commentId, callback_delete, CommentsActivity.this);
                if (comment_type == 5) KApplication.session.deleteMarketComment(content_owner_id, commentId, callback_delete, CommentsActivity.this);
            }
        }.start();

        confirmRemoveRecentComments(spammer_id);
    }

    /**
     * Returns for the user's own comments. It continues only when the owner id is zero or
     * negative, which covers group walls and every topic, and only when the user moderates that
     * group. The dialog offers bulk removal of the author's recent comments (button3) or blocking
     * the author (button1).
     */
    private void confirmRemoveRecentComments(final long spammer_id)
    {
        //Moderation of comments in group
        if (spammer_id == Long.parseLong(KApplication.session.getMid())) return;

        if (getCorrectOwnerId() <= 0)
        {
            long uid = Long.parseLong(KApplication.session.getMid());
            if (KApplication.db.isModerInGroup(uid, -getCorrectOwnerId()))
            {
                View moder_dlg = LayoutInflater.from(this).inflate(R.layout.comment_moderation, null);
                moder_dlg.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        removeRecentComments(spammer_id);
                    }
                });
                moder_dlg.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Helper.showGroupBlockActivity(content_owner_id, spammer_id, CommentsActivity.this);
                    }
                });

                AlertDialog d = new AlertDialog.Builder(this).setTitle(R.string.label_my_groups)
                        .setView(moder_dlg)
                        .setPositiveButton(R.string.close, null)
                        .create();
                d.setCanceledOnTouchOutside(true);
                d.show();
            }
        }
    }

    /**
     * The wall call takes the negative owner id and the topic call the positive group id; owner
     * -50 gives -50 and 50. Topic errors are ignored, and the toast shows removed_posts as it
     * stands when both calls have returned.
     */
    private void removeRecentComments(final long spammer_id)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                removed_posts = 0;

                KApplication.session.deleteRecentWallComments(getCorrectOwnerId(), spammer_id, new Callback(CommentsActivity.this)
                {
                    @Override
                    public void ready(Object data)
                    {
                        removed_posts += (Long) data;
                    }
                }, CommentsActivity.this);

                KApplication.session.deleteRecentTopicComments(-getCorrectOwnerId(), spammer_id, new Callback(CommentsActivity.this)
                {
                    @Override
                    public void error(Throwable t)
                    {
                        //ignore
                    }

                    @Override
                    public void ready(Object data)
                    {
                        removed_posts += (Long) data;
                    }
                }, CommentsActivity.this);

                displayToast(getString(R.string.items_removed) + ": " + removed_posts);
            }
        }.start();
    }

    /**
     * Only the send button's enabled state changes; the text field stays editable.
     */
    private void enableFieldAndButtonsInUI(final boolean enabled)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sendButton.setEnabled(enabled);
            }
        });
    }

    /**
     * editText is null until onCreate assigns it.
     */
    private void clearEditText()
    {
        if (editText != null) editText.setText("");
    }

    /**
     * Ids are passed as strings, and the owner goes through getCorrectOwnerId. The "Name, "
     * prefixes are removed from the text because the editor gets the reply target separately:
     * "Ann, Bob, hi" with replyUsers ["Ann"] and target "Bob" becomes "hi". The reply lists are
     * passed only for topics. The result returns under request code 0.
     */
    private void showNewCommentActivity(String reply_to_cid, String reply_to_user)
    {
        Intent i = new Intent();
        i.setClass(CommentsActivity.this, NewCommentActivity.class);
        i.putExtra("com.zaltatro.app.pid", String.valueOf(content_id));
        i.putExtra("com.zaltatro.app.owner_id", String.valueOf(getCorrectOwnerId()));
        i.putExtra("com.zaltatro.app.comment_type", comment_type);
        i.putExtra("com.zaltatro.app.reply_to_cid", reply_to_cid);
        i.putExtra("com.zaltatro.app.reply_to_user_name", reply_to_user);

        String message = editText.getText().toString();
        if (!TextUtils.isEmpty(reply_to_user))
        {
            for (Object userName : replyUsers)
            {
                message = message.replace(userName + ", ", "");
            }
            message = message.replace(reply_to_user + ", ", "");
        }

        i.putExtra("text", message);

        if (comment_type == 4)
        {
            i.putStringArrayListExtra("com.zaltatro.app.replyCids", replyCids);
            i.putStringArrayListExtra("com.zaltatro.app.replyUsers", replyUsers);
        }
        startActivityForResult(i, 0);
    }

    /**
     * Smile keyboard events: a smile is inserted at the cursor, a sticker is sent at once through
     * send with the current text, and configure opens sticker settings under request code 3.
     */
    protected SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener()
    {
        @Override
        public void selected(String s)
        {
            addSmile(s);
        }

        @Override
        public void stickerSelected(Integer id)
        {
            send(id);
        }

        @Override
        public void stickersConfigure()
        {
            showMyStickersActivity();
        }

        @Override
        public void backspace()
        {
            SmileHelper.sendBackspace(editText);
        }
    };
    /**
     * Only sticker selection does anything: it sends and then closes the hint popup. The adapter
     * holds this listener through a WeakReference, and onDestroy drops it.
     */
    protected SmilePagerAdapter.SmileSelectedListener stickerHintListener = new SmilePagerAdapter.SmileSelectedListener()
    {
        @Override
        public void selected(String s)
        {
        }

        @Override
        public void stickerSelected(Integer id)
        {
            send(id);
            hideStickerHints();
        }

        @Override
        public void stickersConfigure()
        {
        }

        @Override
        public void backspace()
        {
        }
    };

    /**
     * Skipped when hints are turned off or when a phone is in landscape. The text is lowercased
     * and trimmed before the lookup, and no match hides the popup. Errors are reported and not
     * rethrown, so typing is not interrupted.
     */
    private void checkStickerHints(String text)
    {
        try
        {
            if (StickerHints.getShowStickerHints() && !(!KApplication.isTablet && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
            {
                int[] stickers = StickerHints.get(text.toLowerCase().trim(), account_id);
                if (stickers != null && stickers.length != 0) showStickerHints(stickers);
                else hideStickerHints();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }

    /**
     * Runs only when the text box is attached to a window and the "key_fullscreen" preference is
     * off. The popup is created on first use and shown 130 dip up from the text box's bottom edge;
     * the sticker ids are replaced even when it is already showing.
     */
    private void showStickerHints(int stickers[])
    {
        if (editText.getWindowToken() != null && !PreferenceManager.getDefaultSharedPreferences(CommentsActivity.this).getBoolean("key_fullscreen", false))
        {
            if (stickerHintsWindow == null) createStickerHintsPopup();
            if (!stickerHintsWindow.isShowing())
            {
                stickerHintsWindow.showAsDropDown(editText, 0, -Helper.getDIP(130));
            }
            stickerHintsAdapter.ids = stickers;
            stickerHintsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter gets weak references to the listener and the activity. The popup is as wide as
     * its parent, 75 dip tall and not focusable, so typing stays in the text box.
     */
    private void createStickerHintsPopup()
    {
        stickerHintsView = getLayoutInflater().inflate(R.layout.stickers_grid, null);
        GridView emoticonsGrid = stickerHintsView.findViewById(R.id.emoticons_grid);
        stickerHintsAdapter = new StickerAdapter(new WeakReference<>(stickerHintListener), new WeakReference<>(CommentsActivity.this), new int[]{});
        emoticonsGrid.setAdapter(stickerHintsAdapter);
        stickerHintsWindow = new PopupWindow(stickerHintsView, ViewGroup.LayoutParams.MATCH_PARENT, Helper.getDIP(75), false);
    }

    /**
     * The item type string depends on the comment type: notes and wall comments both use
     * "comment".
     */
    private void showLikes(long comment_id)
    {
        Intent i = new Intent();
        i.setClass(CommentsActivity.this, LikesActivity.class);
        i.putExtra("com.zaltatro.app.item_id", comment_id);
        i.putExtra("com.zaltatro.app.owner_id", getCorrectOwnerId());
        i.putExtra("com.zaltatro.app.item_type", comment_type == 4 ? "topic_comment" : comment_type == 0 ? "photo_comment" : comment_type == 2 ? "video_comment" : comment_type == 5 ? "market_comment" : "comment");
        startActivity(i);
    }

    /**
     * Opens the member picker in new-message mode with the comment link as the text to share.
     */
    private void sendToFriend(long comment_id)
    {
        String link = getLink(comment_id);
        Intent i = new Intent();
        i.setClass(CommentsActivity.this, MembersActivity.class);
        i.putExtra("com.zaltatro.app.only_members", false);
        i.putExtra("com.zaltatro.app.new_message", true);
        i.putExtra("shared_text", link);
        startActivity(i);
    }

    /**
     * Joins a fixed base address, a word for the content kind, the corrected owner id, "_", the
     * content id, and a post or reply query. For a topic with content_owner_id 50, content 12 and
     * comment 7 the part after the base is "topic-50_12?post=7". Notes get an empty kind word.
     */
    private String getLink(long comment_id)
    {
        String msg = (comment_type == 4 ? "post" : "reply");
        return "https://social.example/" + (comment_type == 4 ? "topic" : (comment_type == 0 ? "photo" : (comment_type == 2 ? "video" : (comment_type == 5 ? "product" : (comment_type == 1 ? "wall" : ""))))) + (getCorrectOwnerId()) + "_" + content_id + "?" + msg + "=" + comment_id;
    }

    private void replyToWho(long reply_to_cid, long parent_stack)
    {
        Intent i = new Intent();
        i.setClass(CommentsActivity.this, CommentRepliesActivity.class);
        i.putExtra("comment_id", reply_to_cid);
        i.putExtra("content_id", content_id);
        i.putExtra("content_owner_id", content_owner_id);
        i.putExtra("content_type", comment_type);
        i.putExtra("parent_comment_id", parent_stack);
        startActivity(i);
    }

    private void copyLink(long comment_id)
    {
        Helper.copyText(getLink(comment_id), this);
    }

    /**
     * For topics, the previous target is moved into replyCids and replyUsers, so several reply
     * targets build up. The name comes from the tag; if that is empty, it is looked up by the sign
     * of from_id, giving a user's first name or a group's name. The text box is then filled with
     * every name, for example "Ann, Bob, ", and the cursor goes to the end. The keyboard is shown
     * 200 ms after the focus request.
     */
    private void reply(CommentTag commentTag)
    {
        try
        {
            if ((comment_type == 4) && (reply_to_user_name != null) && (reply_to_cid != null))
            {
                replyCids.add(reply_to_cid);
                replyUsers.add(reply_to_user_name);
            }

            reply_to_cid = String.valueOf(commentTag.comment_id);
            if ((commentTag.user_name != null) && (!commentTag.user_name.isEmpty()))
            {
                reply_to_user_name = commentTag.user_name;
            }
            else
            {
                if (commentTag.comment != null)
                {
                    if (commentTag.comment.from_id > 0)
                    {
                        User u = KApplication.db.fetchUser(commentTag.comment.from_id);
                        if (u != null) reply_to_user_name = u.first_name;
                    }
                    else
                    {
                        Group g = KApplication.db.fetchGroup(commentTag.comment.from_id * (-1));
                        if (g != null) reply_to_user_name = g.name;
                    }
                }
            }
            if (reply_to_user_name != null)
            {
                String replyText = "";

                for (Object o : replyUsers)
                {
                    String userName = (String) o;
                    if (userName != null && (!userName.isEmpty())) replyText += userName + ", ";
                }
                replyText += reply_to_user_name + ", ";

                editText.setText(replyText);
                editText.setSelection(editText.getText().length());
            }
            else
            {
                editText.setText("");
            }

            editText.requestFocus();
            editText.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editText, 0);
                }
            }, 200);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            Helper.reportError(t);
        }
    }

    /**
     * Negates the owner only for topics, so 50 becomes -50; other types return content_owner_id
     * unchanged. API calls, links and permission checks use this value.
     */
    private long getCorrectOwnerId()
    {
        long who_post_id = content_owner_id;
        if (comment_type == 4) who_post_id = -who_post_id;
        return who_post_id;
    }

    /**
     * Releases the adapter, popup, hint listener and player before super.onDestroy.
     */
    @Override
    public void onDestroy()
    {
        if (comment_list_adapter != null)
        {
            comment_list_adapter.Destroy();
        }
        if (stickerHintsWindow != null) stickerHintsWindow.dismiss();
        stickerHintsWindow = null;
        stickerHintsView = null;
        stickerHintListener = null;
        stickerHintsAdapter = null;
        if (player != null) player.destroy();
        player = null;
        super.onDestroy();
    }

    /**
     * Starts a new instance of this activity for one thread. With a nonzero parent and no
     * last_page extra, it runs in paged cache mode filtered to that parent.
     */
    private void showAllReplies(long parent_comment_id)
    {
        Intent i = new Intent();
        i.setClass(CommentsActivity.this, CommentsActivity.class);
        i.putExtra("com.zaltatro.app.current_owner_id", content_owner_id);
        i.putExtra("com.zaltatro.app.current_photo_pid", content_id);
        i.putExtra("com.zaltatro.app.comment_type", comment_type);
        i.putExtra("parent_comment_id", parent_comment_id);
        startActivity(i);
    }

    /**
     * Opens the editor in edit mode; a RESULT_OK under code 2 triggers a full reload.
     */
    private void editComment(long comment_id, Comment comment)
    {
        Intent i = new Intent(CommentsActivity.this, NewCommentActivity.class);
        i.putExtra("com.zaltatro.app.edit", true);
        i.putExtra("com.zaltatro.app.cid", comment_id);
        i.putExtra("com.zaltatro.app.pid", String.valueOf(content_id));
        i.putExtra("com.zaltatro.app.owner_id", String.valueOf(getCorrectOwnerId()));
        i.putExtra("com.zaltatro.app.comment_type", comment_type);
        i.putExtra("com.zaltatro.app.comment", comment);
        startActivityForResult(i, 2);
    }

    private void showMyStickersActivity()
    {
        Intent intent = new Intent();
        intent.setClass(CommentsActivity.this, MyStickersActivity.class);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onSearchButton()
    {
        Intent intent = new Intent();
        intent.setClass(CommentsActivity.this, CommentsSearchActivity.class);
        intent.putExtra("com.zaltatro.app.current_owner_id", content_owner_id);
        intent.putExtra("com.zaltatro.app.current_photo_pid", content_id);
        intent.putExtra("com.zaltatro.app.comment_type", comment_type);
        startActivity(intent);
    }

    /**
     * Appends the next page, unlike menu item 23, which reloads from the start.
     */
    @Override
    public void onRefreshButton()
    {
        refreshInThread();
    }

    /**
     * Adds or removes a like on a worker thread, using a type string that matches showLikes. On
     * success the database gets the server's count and the in-memory comment's flag and count
     * change by one. On KException codes 230 or 231 the database still records the requested
     * state, with a null count.
     */
    public void setLike(final Long comment_id, Comment comment, final boolean like)
    {
        final Callback callback_like = new Callback(CommentsActivity.this)
        {
            @Override
            public void error(Throwable t)
            {
                super.error(t);
                if (t instanceof KException)
                {
                    int code = ((KException) t).error_code;
                    if ((code == 230) || (code == 231))
                    {
                        KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, null, like, account_id);
                        requeryOnUiThread();
                    }
                }
            }

            @Override
            public void ready(Object data)
            {
                Long like_count = (Long) data;
                KApplication.db.updateCommentLikes(comment_id, content_id, content_owner_id, comment_type, like_count, like, account_id);
                comment.user_like = like;
                // Example: a count of 4 becomes 5 after a like, or 3 after an unlike.
                if (comment.user_like) comment.like_count++; else comment.like_count--;
                requeryOnUiThread();
            }
        };
        new Thread()
        {
            @Override
            public void run()
            {
                Long owner_id = getCorrectOwnerId();
                String comment_type_s = "comment";
                if (comment_type == 0) comment_type_s = "photo_comment";
                else if (comment_type == 2) comment_type_s = "video_comment";
                else if (comment_type == 4) comment_type_s = "topic_comment";
                else if (comment_type == 5) comment_type_s = "market_comment";
                if (like) KApplication.session.addLike(owner_id, comment_id, comment_type_s, null, callback_like, CommentsActivity.this);
                else
                    KApplication.session.deleteLike(owner_id, comment_type_s, comment_id, callback_like, CommentsActivity.this);
            }
        }.start();
    }
}
