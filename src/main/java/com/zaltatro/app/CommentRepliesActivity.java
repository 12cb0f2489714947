/*
 * Shows one comment with the chain of comments it replies to, with the oldest at the top and the
 * requested comment at the bottom, and offers actions on each comment. onCreate reads ids from the
 * intent and binds a CommentListAdapter to commentDatas. reloadInThread then fetches the requested
 * comment through callback_reload, and callback_next fetches each reply_to_cid in turn and
 * prepends it. requested_comment and parent_comment_id are shared between downloadComments and
 * both callbacks. requeryOnUiThread pushes every list change to the adapter, and a row tap opens a
 * menu whose actions are chosen by comment_type.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.CommentList;
import com.zaltatro.app.api.KException;
import com.zaltatro.app.data.PageCommentList;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class CommentRepliesActivity extends BaseActivity{

    public ListView lv_comment_list;

    /**
     * Read from the intent in onCreate, each defaulting to 0 when the extra is absent.
     */
    public long comment_id, content_owner_id, content_id;
    /**
     * Chooses the session calls used for fetching, deleting and liking: 0 photo, 1 wall, 2 video,
     * 3 note (deletion only), 4 group topic, 5 market. It comes from the "content_type" extra.
     */
    public int comment_type;


    // Loads the requested comment, then walks up its reply chain via callback_next.
    public final Callback callback_reload = new Callback(this){

        @Override
        public void ready(Object data) {
            // An empty result ends the chain, so the progress bar is hidden and nothing is added.
            CommentList tmp = (CommentList) data;
            if(tmp.comments.isEmpty())
                showProgressBar(false);
            else {

                // When the fetched comment is not the one asked for, the id in its parent_stack is
                // requested instead, and downloadComments makes that id the new requested_comment.
                if(tmp.comments.get(0).cid != requested_comment){
                    if (tmp.comments.get(0).parent_stack != 0)
                        downloadComments(0, callback_next, tmp.comments.get(0).parent_stack, 0);
                    else showProgressBar(false);
                }

                else {
                    // Reaching the parent comment through the reply chain clears
                    // parent_comment_id, so it is not fetched again at the end of the chain.
                    if(tmp.comments.get(0).cid == parent_comment_id)
                        parent_comment_id = 0;
                    Helper.getMissingUsers(tmp.comments);
                    // A reload replaces the list instead of appending to it, so a repeated reload
                    // does not duplicate comments.
                    commentDatas = new ArrayList<PageCommentList.CommentData>();
                    commentDatas.add(new PageCommentList.CommentData(tmp.comments.get(0)));
                    requeryOnUiThread();
                    CommentListAdapter.parseProfileLinks(tmp.comments.get(0));
                    // Example: requested 50 replies to 40, 40 replies to 30, 30 has reply_to_cid 0
                    // and parent_comment_id is 10. The list grows [50], [40,50], [30,40,50], then
                    // 10 is fetched and the field is cleared, giving [10,30,40,50], and the
                    // progress bar is hidden.
                    if(tmp.comments.get(0).reply_to_cid != 0)
                        downloadComments(0, callback_next, tmp.comments.get(0).reply_to_cid, parent_comment_id);
                    else if(parent_comment_id != 0) {
                        // The field's value is passed before it is cleared, so the parent is
                        // fetched once; its callback then sees parent_comment_id 0 and stops
                        // unless the parent has a reply_to_cid.
                        downloadComments(0, callback_next, parent_comment_id, 0);
                        parent_comment_id = 0;
                    }
                    else showProgressBar(false);

                }

            }
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

    };

    // Prepends each parent comment and continues up the chain.
    public final Callback callback_next = new Callback(this){

        @Override
        public void ready(Object data) {
            // Same branching as callback_reload, except that each found comment is added in front
            // of the existing list.
            CommentList tmp = (CommentList) data;
            if(tmp.comments.isEmpty())
                showProgressBar(false);
            else {

                if(tmp.comments.get(0).cid != requested_comment){
                    if (tmp.comments.get(0).parent_stack != 0)
                        downloadComments(0, callback_next, tmp.comments.get(0).parent_stack, 0);
                    else showProgressBar(false);
                }

                else {
                    if(tmp.comments.get(0).cid == parent_comment_id)
                        parent_comment_id = 0;
                    Helper.getMissingUsers(tmp.comments);
                    // Inserting at index 0 keeps the oldest ancestor first and the requested
                    // comment last, which fits the list stacking from the bottom.
                    commentDatas.add(0, new PageCommentList.CommentData(tmp.comments.get(0)));
                    requeryOnUiThread();
                    CommentListAdapter.parseProfileLinks(tmp.comments.get(0));
                    if(tmp.comments.get(0).reply_to_cid != 0)
                        downloadComments(0, callback_next, tmp.comments.get(0).reply_to_cid, parent_comment_id);
                    else if(parent_comment_id != 0) {
                        downloadComments(0, callback_next, parent_comment_id, 0);
                        parent_comment_id = 0;
                    }
                    else showProgressBar(false);

                }

            }
        }

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

    };

    /**
     * Owned by this activity; the adapter receives a copy of it on each requery.
     */
    public ArrayList<PageCommentList.CommentData> commentDatas = new ArrayList<PageCommentList.CommentData>();

    public CommentListAdapter comment_list_adapter;
    /**
     * Parsed from the session when the activity object is constructed, before onCreate runs. It is
     * compared with comment authors and passed to the like cache.
     */
    public final long account_id = Long.parseLong(KApplication.session.getMid());

    /**
     * Page size for the wall, photo, video and market fetches; the topic fetch passes its own
     * fixed arguments.
     */
    public final int page_size = 30;
    /**
     * Set from the intent and cleared once the parent comment has been shown or requested.
     */
    public long parent_comment_id;

    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> view, View row, int index,
                                long id) {
            // The row's tag must be a CommentTag; displayContextMenu returns without a menu when
            // the tag is null.
            displayContextMenu((CommentTag) row.getTag());
        }

    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments_list);

        setHeaderTitle(R.string.replies);

        lv_comment_list = (ListView) findViewById(R.id.lv_comment_list);
        lv_comment_list.setOnItemClickListener(onItemClickListener);

        // Anchoring at the bottom keeps the requested comment in view, and normal transcript mode
        // scrolls to new data only when the last row is already visible.
        lv_comment_list.setStackFromBottom(true);
        lv_comment_list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        Intent intent = getIntent();
        comment_id = intent.getLongExtra("comment_id", 0);
        content_owner_id = intent.getLongExtra("content_owner_id", 0);
        content_id = intent.getLongExtra("content_id", 0);
        comment_type = intent.getIntExtra("content_type", 0);
        parent_comment_id = intent.getLongExtra("parent_comment_id", 0);

        // This screen only reads replies, so the input for adding a comment is hidden.
        findViewById(R.id.add_comment_view).setVisibility(View.GONE);

        // The adapter must exist before reloadInThread, because the callbacks call
        // requeryOnUiThread, which writes to comment_list_adapter.
        displayData();
        try {
            reloadInThread();
        } catch (Exception ex) {
            Helper.reportError(ex);
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG)
                    .show();
            ex.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // The adapter is released before the superclass teardown.
        if (comment_list_adapter != null) {
            comment_list_adapter.Destroy();
        }

        super.onDestroy();
    }

    private void displayData(){
        try{

            comment_list_adapter = new CommentListAdapter(commentDatas, this);
            lv_comment_list.setAdapter(comment_list_adapter);

        }

        catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void displayContextMenu(final CommentTag tag) {
        try {
            if (tag == null)
                return;

            // Boxed Long, so equals() is used against the author id, while the != against
            // content_owner_id compares unboxed values.
            Long my_id = Long.parseLong(KApplication.session.getMid());
            final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
            boolean can_delete = true;
            // Deletion is withheld only when the user is neither the author nor the owner, the
            // owner id is not negative and the type is not 4. Otherwise the option is shown.
            if (!my_id.equals(tag.user_id) && my_id != content_owner_id && content_owner_id >= 0
                    && comment_type != 4)
                can_delete = false;
            // Links found in the message decide whether the links entry is offered.
            final ArrayList<String> urls = Helper.extractUrl(tag.message, true);
            // Like and unlike are offered for every type except 3; the label depends on whether
            // this comment is already liked.
            if (comment_type == 1
                    || comment_type == 4
                    || comment_type == 0
                    || comment_type == 2
                    || comment_type == 5) {
                if (!tag.like)
                    menus.add(new MenuItemDetails(R.string.i_like,
                            5));
                else
                    menus.add(new MenuItemDetails(R.string.i_dont_like,
                            6));
            }
            menus.add(new MenuItemDetails(R.string.who_likes,
                    7));
            if (!urls.isEmpty())
                menus.add(new MenuItemDetails(R.string.links,
                        2));
             menus.add(new MenuItemDetails(R.string.copy_text,
                    3));
            // Example: a type 4 comment with owner 123 checks isModerInGroup(my_id, 123), and a
            // type 1 comment with owner -123 also checks 123, because getCorrectOwnerId is negated
            // here.
            if((comment_type == 4|| content_owner_id<0)&& !my_id.equals(tag.user_id)){
                if(KApplication.db.isModerInGroup(my_id,-getCorrectOwnerId()))
                    menus.add(new MenuItemDetails(
                            R.string.label_user_to_ban,
                            9));
            }

            if (can_delete)
                menus.add(new MenuItemDetails(R.string.delete,
                        1));

            // Reporting is offered only for types 0, 1, 2 and 5, and never for the user's own
            // comment.
            if((comment_type == 1 ||comment_type == 0 || comment_type ==2 || comment_type == 5)&&account_id!=(tag.user_id))
                menus.add(new MenuItemDetails(
                        R.string.label_complain_report,
                        13));



            // The tapped index maps straight into menus, so the order of the adds above is the
            // order of the dialog rows.
            if (!menus.isEmpty()) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setItems(MenuItemDetails.toArray(menus),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Dispatch is on the stored code, not on the row position,
                                        // so menu entries can be reordered without changing these
                                        // cases.
                                        switch (menus.get(which).code) {
                                            case 3:
                                                Helper.copyText(tag.message, CommentRepliesActivity.this);
                                                break;
                                            case 2:
                                                Helper.displayLinksMenu(
                                                        urls,
                                                        CommentRepliesActivity.this);
                                                break;
                                            case 6:
                                                setLike(tag.comment_id, tag.comment, false);
                                                break;
                                            case 9:
                                                Helper.showGroupBlockActivity(content_owner_id,tag.user_id, CommentRepliesActivity.this);
                                                break;
                                            case 1:
                                                confirmRemoveComment(tag.comment_id);
                                                break;
                                            case 7:
                                                showLikes(tag.comment_id);
                                                break;
                                            case 5:
                                                setLike(tag.comment_id, tag.comment, true);
                                                break;
                                            case 13:
                                                // Type 1 falls through to the post-comment report.
                                                if(comment_type == 0)
                                                    new ReportHelper(CommentRepliesActivity.this).showReportPhotoCommentDialog(tag.comment_id, content_owner_id);
                                                else if(comment_type == 2)
                                                    new ReportHelper(CommentRepliesActivity.this).showReportVideoCommentDialog(tag.comment_id, content_owner_id);
                                                else if(comment_type == 5)
                                                    new ReportHelper(CommentRepliesActivity.this).showReportMarketCommentDialog(tag.comment_id, content_owner_id);
                                                else
                                                    new ReportHelper(CommentRepliesActivity.this).showReportPostCommentDialog(tag.comment_id, content_owner_id);
                                                break;
                                        }
                                    }
                                }).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

            }
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }

    }

    private void requeryOnUiThread(){
        CommentRepliesActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is given its own copy, so later edits to commentDatas do not reach
                // the view until the next requery.
                comment_list_adapter.list = new ArrayList<PageCommentList.CommentData>(commentDatas);
                comment_list_adapter.notifyDataSetChanged();
            }
        });
    }

    private void showLikes(long comment_id) {
        Intent intent = new Intent();
        intent.setClass(this, LikesActivity.class);
        intent.putExtra("com.zaltatro.app.item_id", comment_id);
        intent.putExtra("com.zaltatro.app.owner_id", getCorrectOwnerId());
        // The same type-to-string mapping as in setLike; topic comments also get the negated owner
        // id from getCorrectOwnerId.
        intent.putExtra("com.zaltatro.app.item_type",
                (comment_type == 4)?"topic_comment":(
                        (comment_type == 0)?"photo_comment":(
                                (comment_type == 2)?"video_comment":(
                                        (comment_type == 5)?"market_comment":
                                                "comment"
                                )
                        )
                )
        );
        startActivity(intent);

    }

    public void confirmRemoveComment(final Long cid) {

        // Deletion runs only on the positive button; "no" and tapping outside leave the comment.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeComment(cid);
            }
        };
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null).create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    public void deleteComment(long cid) {
        // Removes only the first comment with a matching cid. The break is needed because the
        // for-each loop would throw ConcurrentModificationException if it kept iterating after the
        // removal.
        for (PageCommentList.CommentData data : commentDatas)
            if (data.comment.cid == cid) {
                commentDatas.remove(data);
                break;
            }
    }

    public final void downloadComments(int offset, Callback callback, long comment_id, long parent_comment_id){
        // The callbacks compare each response with this id, so only one request in the chain
        // should be outstanding at a time, which holds because each callback issues the next
        // request.
        requested_comment = comment_id;

        // This clears only the parameter, which hides the field of the same name; the field is
        // cleared in the callbacks.
        if(comment_id == parent_comment_id){
            parent_comment_id = 0;
        }

        // Type 3 has no fetch branch, and only the wall call receives parent_comment_id.
        if (comment_type == 1)
            KApplication.session.getWallComments(content_owner_id,
                    content_id, offset, page_size, false, comment_id, parent_comment_id, callback, this);
        else if (comment_type == 0)
            KApplication.session.getPhotoComments(content_id,
                    content_owner_id, offset, page_size, comment_id, callback, this);
        else if (comment_type == 2)
            KApplication.session.getVideoComments(content_id,
                    content_owner_id, offset, page_size, comment_id, callback, this);
        else if (comment_type == 4)
            KApplication.session.getGroupTopicComments(content_owner_id,
                    content_id, 0, 0, 1, offset, false, comment_id, callback, this);
        else if (comment_type == 5)
            KApplication.session.getMarketComments(content_owner_id,
                    content_id, offset, page_size, comment_id, callback, this);
    }

    /**
     * The id of the latest request sent by downloadComments.
     */
    public long requested_comment = 0L;

    // Topic comments use the group id, which is stored positive.
    public final long getCorrectOwnerId() {
        // Example: owner 123 with type 4 gives -123, and any other type returns the owner
        // unchanged.
        return comment_type == 4 ? -content_owner_id
                : content_owner_id;
    }

    public final void reloadInThread() {
        Thread t = new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                // The field's parent_comment_id is passed so that the first response can continue
                // the chain to the parent.
                downloadComments(0, callback_reload, comment_id, parent_comment_id);
            }
        };
        t.start();
    }

    public void removeComment(final Long comment_id) {
        // Each branch of callback_delete hides the progress bar, and each deletion request answers
        // through callback_delete.
        showProgressBar(true);

        Callback callback_delete = new Callback(this){

            @Override
            public void error(Throwable e) {
                super.error(e);
                showProgressBar(false);
            }

            @Override
            public void ready(Object data) {
                showProgressBar(false);
                // Only a true result removes the comment, first from the local database, then from
                // commentDatas, and then the view is refreshed.
                boolean result = (Boolean) data;
                if (result) {
                    KApplication.db.deleteComment(content_id, comment_type,
                            content_owner_id, comment_id);
                    deleteComment(comment_id);
                    requeryOnUiThread();
                }
            }

        };

        Thread t = new Thread() {
            @Override
            public void run() {
                // Type 3 can be deleted here although downloadComments has no branch that loads
                // it.
                if (comment_type == 1)
                    KApplication.session.deleteWallComment(content_owner_id,
                            comment_id, callback_delete, CommentRepliesActivity.this);
                else if (comment_type == 0)
                    KApplication.session.deletePhotoComment(content_id,
                            content_owner_id, comment_id, callback_delete, CommentRepliesActivity.this);
                else if (comment_type == 3)
                    KApplication.session.deleteNoteComment(content_owner_id,
                            comment_id, callback_delete, CommentRepliesActivity.this);
                else if (comment_type == 2)
                    KApplication.session.deleteVideoComment(content_owner_id,
                            comment_id, callback_delete, CommentRepliesActivity.this);
                else if (comment_type == 4)
                    KApplication.session.deleteGroupTopicComment(
                            content_owner_id, content_id, comment_id, callback_delete,
                            CommentRepliesActivity.this);
                if (comment_type == 5)
                    KApplication.session.deleteMarketComment(content_owner_id,
                            comment_id, callback_delete, CommentRepliesActivity.this);
            }
        };
        t.start();
    }

    public void setLike(final Long comment_id, final Comment comment,
                        final boolean like) {

        Callback callback_like = new Callback(this){

            @Override
            public void ready(Object data) {
                // The returned count goes to the database, but the in-memory comment is adjusted
                // by one instead of being set to it.
                Long likes = (Long) data;
                KApplication.db.updateCommentLikes(comment_id, content_id,
                        content_owner_id, comment_type, likes, like, account_id);
                // This changes the same Comment object the row's tag refers to, so the next
                // requery shows the new like state.
                comment.user_like = like;
                if (like)
                    comment.like_count++;
                else
                    comment.like_count--;
                requeryOnUiThread();
            }

            @Override
            public void error(Throwable e) {
                super.error(e);

                if(e instanceof KException){
                    int code = ((KException)e).error_code;
                    // For error codes 230 and 231, the like flag is still written to the database
                    // with a null count, and the list is refreshed.
                    if(code==230|| code==231){
                        KApplication.db.updateCommentLikes(comment_id, content_id,
                                content_owner_id, comment_type, null, like, account_id);
                        requeryOnUiThread();
                    }
                }
            }

        };

        Thread t = new Thread() {
            @Override
            public void run() {
                // The owner id, negated for topic comments.
                Long owner_id = CommentRepliesActivity.this.getCorrectOwnerId();
                // Types 1 and 3 fall back to "comment".
                String type;
                if (comment_type == 0)
                    type = "photo_comment";
                else if (comment_type == 2)
                    type = "video_comment";

                else if (comment_type == 4)
                    type = "topic_comment";
                else if (comment_type == 5)
                    type = "market_comment";
                else
                    type = "comment";
                // addLike and deleteLike take the id and the type in opposite argument orders.
                if (like)
                    KApplication.session.addLike(owner_id, comment_id, type, null, callback_like, CommentRepliesActivity.this);
                else
                    KApplication.session.deleteLike(owner_id, type, comment_id, callback_like, CommentRepliesActivity.this);
            }

        };
        t.start();
    }

}
