/*
 * Holds a comment list split into fixed-size pages, some of which may not be loaded yet, and turns
 * it into flat display rows. reset sizes the page array from the server's total count, and
 * loadPage later fills a single slot on a background thread through the subclass's
 * downloadComments. comment_ids is shared by every insertion path that calls processDuplicates, so
 * a comment already stored is dropped when a later page brings it again. Listeners are notified
 * after each load state change and then rebuild their rows with getComments, whose layout depends
 * on the sort and grouping flags.
 */
package com.zaltatro.app.data;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.CommentListAdapter;
import com.zaltatro.app.Helper;
import com.zaltatro.app.api.Comment;
import com.zaltatro.app.api.CommentList;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public abstract class PageCommentList extends NotifyObject
{
    /**
     * Set from the server's list.count on each reset, addPage and successful load, and decreased
     * by one when deleteComment removes a top-level comment.
     */
    public int count; 
    public int page_size;
    public boolean is_new;
    public boolean is_sorted_by_date;
    public boolean is_grouped;
    public boolean is_sorted;
    
    /**
     * The index is the page number, and loadPage asks for items starting at page_number *
     * page_size.
     */
    public final ArrayList pages = new ArrayList();
    /**
     * Holds the cids already stored through processDuplicates; reset clears it, and initFromCache
     * does not add to it.
     */
    public final HashSet comment_ids = new HashSet();
    
    /**
     * Scans the top-level comments of loaded pages in page order and returns the first cid match.
     * It does not search thread_comments, and it returns null when no match is found.
     */
    public Comment getComment(Long comment_id)
    {
        long id = comment_id.longValue();
        for (int i = 0; i < pages.size(); i++)
        {
            Page p = (Page)pages.get(i);
            if (p.comments != null)
            {
                for (int j = 0; j < p.comments.size(); j++)
                {
                    Comment c = (Comment)p.comments.get(j);
                    if (c.cid == id) 
                        return c;
                }
            }
        }
        return null;
    }
    
    /**
     * Removes only the first match. A top-level match lowers count, while a match found among a
     * comment's replies lowers that parent's thread_count instead.
     */
    public void deleteComment(Long comment_id)
    {
        long id = comment_id.longValue();
        for (int i = 0; i < pages.size(); i++)
        {
            Page p = (Page)pages.get(i);
            if (p.comments != null)
            {
                for (int j = 0; j < p.comments.size(); j++)
                {
                    Comment c = (Comment)p.comments.get(j);
                    if (c.cid == id) 
                    {
                        p.comments.remove(c);
                        --count;
                        return;
                    }
                    else
                    {
                        // The method returns straight after the remove, so this for-each never
                        // continues over the list it has just changed.
                        for (Comment r: c.thread_comments)
                        {
                            if (r.cid == id)
                            {
                                c.thread_comments.remove(r);
                                c.thread_count--;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }    
    
    public final void processDuplicates(ArrayList comments)
    {
        // Walking backwards means that removing index i does not shift the elements that are still
        // to be checked.
        for (int i = comments.size() - 1; i >= 0; i--) // remove duplicates
        {
            if (comment_ids.contains(((Comment)comments.get(i)).cid))
            {
                comments.remove(i);
            }
        }
        // Records the surviving ids so that later batches drop these comments.
        for (Object o: comments)
        {
            comment_ids.add(((Comment)o).cid);
        }
    }
    
    /**
     * Overwrites thread_count with the server's total number of replies and appends the new
     * replies without deduplication. It does nothing when the parent is not on a loaded page.
     */
    public void addRepliesToComment(long parent_comment_id, CommentList list)
    {
        Comment c = getComment(parent_comment_id);
        if (c != null)
        {
            c.thread_count = list.count;
            c.thread_comments.addAll(list.comments);
        }
    }

    /**
     * Appends the page after the existing ones rather than placing it in a numbered slot.
     */
    public void addPage(CommentList list)
    {
        processDuplicates(list.comments);
        pages.add(new Page(list.comments));
        count = list.count;
    }

    /**
     * Adds the cached comments as one FULL page without filtering duplicates, recording ids or
     * changing count.
     */
    public void initFromCache(ArrayList comments)
    {
        pages.add(new Page(comments));
    }
    
    /**
     * One display row. offset is its indent depth, and parent_comment_id is only set on
     * SHOW_ALL_REPLIES rows.
     */
    public static class CommentData
    {
        public static enum ItemType {COMMENT, LOADING_PAGE, EMPTY_PAGE, SHOW_ALL_REPLIES}
        
        public final ItemType type;
        public int page_number;
        public Comment comment;
        public int offset = 0;
        public long parent_comment_id = 0;
        
        public CommentData(Comment comment)
        {
            this.comment = comment;
            type = ItemType.COMMENT;
        }
        
        public CommentData(ItemType type, int page_number)
        {
            this.type = type;
            this.page_number = page_number;
        }
    }
    
    /**
     * Example: count 45 and page_size 20 give 45/20 = 2, plus 1 for the remainder 5, so 3 pages in
     * total. Two EMPTY placeholders are added, and the fetched list goes first when is_new is
     * false or last when it is true. A page_size of 0 throws ArithmeticException at the division.
     * A count of 0 still produces a single FULL page.
     */
    public void reset(CommentList list, int page_size, boolean is_new)
    {
        this.page_size = page_size;
        pages.clear();
        comment_ids.clear();
        processDuplicates(list.comments);
        count = list.count;
        int total_pages = count / page_size;
        if (count % page_size != 0) ++total_pages;
        for (int i = 0; i < total_pages - 1; i++)
            pages.add(new Page());
        if (!is_new)
            pages.add(0, new Page(list.comments));
        else
            pages.add(pages.size(), new Page(list.comments));
    }

    public ArrayList getComments()
    {
        // Rows come only from FULL pages, so unloaded pages produce no placeholder rows in this
        // mode.
        if (is_sorted)
        {
            ArrayList drawing = new ArrayList();
            for (int i = 0; i < pages.size(); i++)
            {
                Page page = (Page)pages.get(i);
                switch (page.status)
                {
                    case FULL: 
                        for (Object o: page.comments)
                        {
                            Comment c = (Comment)o;
                            CommentListAdapter.parseProfileLinks(c);
                            CommentData cd = new CommentData(c);
                            drawing.add(cd);
                        }
                        break;
                }
            }
            Collections.sort(drawing, new Comparator<CommentData>()
            {
                @Override
                public int compare(CommentData c1, CommentData c2)
                {
                    // This returns 1 when c1 has fewer likes, so a comment with 10 likes sorts
                    // before one with 3. Collections.sort is stable, so comments with equal counts
                    // keep their page order.
                    if (c1.comment.like_count == c2.comment.like_count) return 0;
                    if (c1.comment.like_count < c2.comment.like_count) return 1;
                    return -1;
                }
            });
            // Replies are attached only after sorting, so each one stays directly under its own
            // parent.
            if (is_new)
                makeTreeNew(drawing);
            return drawing;
        }
        else
        if (is_sorted_by_date)
        {
            ArrayList drawing = new ArrayList();
            for (int i = 0; i < pages.size(); i++)
            {
                Page page = (Page)pages.get(i);
                switch (page.status)
                {
                    case FULL: 
                        for (Object o: page.comments)
                        {
                            Comment c = (Comment)o;
                            CommentListAdapter.parseProfileLinks(c);
                            drawing.add(new CommentData(c));
                            if (!c.thread_comments.isEmpty())
                            {
                                for (Object p: c.thread_comments)
                                {
                                    Comment r = (Comment)p;
                                    CommentListAdapter.parseProfileLinks(r);
                                    drawing.add(new CommentData(r));
                                }
                            }
                        }
                        break;
                }
            }
            Collections.sort(drawing, new Comparator<CommentData>()
            {
                @Override
                public int compare(CommentData c1, CommentData c2)
                {
                    if (c1.comment.date == c2.comment.date) return 0;
                    if (c1.comment.date > c2.comment.date) return 1;
                    return -1;
                }
            });
            return drawing;
        }
        else
        {
            ArrayList drawing = new ArrayList();
            for (int i = 0; i < pages.size(); i++)
            {
                Page p = (Page)pages.get(i);
                switch (p.status)
                {
                    case EMPTY: 
                        Page next_page = (i + 1) < pages.size() ? (Page)pages.get(i + 1) : null;
                        Page prev_page = (i - 1) >= 0 ? (Page)pages.get(i - 1) : null;
                        // Skips an EMPTY page only when both neighbours exist and neither is FULL.
                        // With pages FULL, EMPTY, EMPTY, EMPTY, FULL, the pages at indexes 1 and 3
                        // get a row and index 2 is hidden, so a run of unloaded pages shows at
                        // most two placeholders.
                        if (next_page != null && next_page.status != Page.PageStatus.FULL &&
                            prev_page != null && prev_page.status != Page.PageStatus.FULL)
                            break;
                        drawing.add(new CommentData(CommentData.ItemType.EMPTY_PAGE, i));
                        break;
                    case LOADING: 
                        drawing.add(new CommentData(CommentData.ItemType.LOADING_PAGE, i));
                        break;
                    case FULL: 
                        ArrayList comments = new ArrayList();
                        for (Object o: p.comments)
                        {
                            Comment c = (Comment)o;
                            CommentListAdapter.parseProfileLinks(c);
                            CommentData cd = new CommentData(c);
                            comments.add(cd);
                        }
                        // is_new takes precedence, and is_grouped is only checked when is_new is
                        // false.
                        if (is_new)
                            makeTreeNew(comments);
                        else
                            if (is_grouped)
                                makeTree(comments);
                        drawing.addAll(comments);
                        break;
                }
            }
            return drawing;
        }
    }
    
    /**
     * Moves each reply directly beneath its parent's existing subtree and sets its offset to the
     * parent's plus one. Only parents earlier in the same list are matched (j < i), so a reply
     * whose parent comes later or sits on another page stays where it is at offset 0. Example:
     * rows A, D, B where B replies to A end up as A, B, D with B at offset 1.
     */
    public final void makeTree(ArrayList l)
    {
        ArrayList<CommentData> old = l;
        for (int i = 0; i < old.size(); i++)
        {
            CommentData cd = old.get(i);
            if (cd.comment.reply_to_cid != 0)
            {
                for (int j = 0; j < i; j++)
                {
                    CommentData cd_parent = old.get(j);
                    if (cd_parent.comment.cid == cd.comment.reply_to_cid)
                    {
                        // insert after the parent's existing subtree
                        int insert_pos = j;
                        // Skips the rows that are deeper than the parent. Row i still has offset 0
                        // at this point, so the scan stops at i at the latest and never runs past
                        // the end of the list.
                        while (true)
                        {
                            insert_pos++;
                            CommentData to_get = old.get(insert_pos);
                            if (to_get.offset <= cd_parent.offset) break;
                        }
                        // insert_pos is never greater than i, so removing i first does not shift
                        // the target position.
                        old.remove(i);
                        old.add(insert_pos, cd);
                        cd.offset = cd_parent.offset + 1;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds the list in place, adding each comment's loaded replies after it at offset 1.
     * Example: a thread_count of 5 with 2 replies loaded gives two reply rows followed by one
     * SHOW_ALL_REPLIES row.
     */
    public final void makeTreeNew(ArrayList l)
    {
        ArrayList<CommentData> old = l;
        ArrayList<CommentData> new_comments = new ArrayList<CommentData>();
        for (int i = 0; i < old.size(); i++)
        {
            CommentData cd = old.get(i);
            new_comments.add(cd);
            if (cd.comment.thread_comments != null && cd.comment.thread_count > 0)
            {
                for (int j = 0; j < cd.comment.thread_comments.size(); j++)
                {
                    CommentData rcd = new CommentData(cd.comment.thread_comments.get(j));
                    rcd.offset = 1;
                    new_comments.add(rcd);
                }
                if (cd.comment.thread_count > cd.comment.thread_comments.size())
                {
                    CommentData rcd = new CommentData(CommentData.ItemType.SHOW_ALL_REPLIES, 0);
                    // The placeholder gets a Comment with cid 0 pointing back to the parent, so
                    // code that reads row.comment also works on this row.
                    rcd.comment = new Comment();
                    rcd.comment.cid = 0;
                    rcd.comment.reply_to_cid = cd.comment.cid;
                    rcd.parent_comment_id = cd.comment.cid;
                    new_comments.add(rcd);
                }
            }
        }
        // The caller's list object is refilled rather than replaced, because the method returns
        // nothing and callers keep their own reference to it.
        old.clear();
        old.addAll(new_comments);
    }
    
    /**
     * Marks the page LOADING and notifies listeners before the thread starts, so the loading row
     * can appear right away. Example: page 2 with page_size 20 requests offset 40. A page_number
     * outside the pages list throws from pages.get.
     */
    public void loadPage(final int page_number, final BaseActivity activity)
    {
        final Page page = (Page)pages.get(page_number);
        final Callback callback = new Callback(activity)
        {
            @Override
            public void error(Throwable e)
            {
                super.error(e);
                // Putting the page back to EMPTY makes its placeholder row show again, so the page
                // can be requested again.
                page.status = Page.PageStatus.EMPTY;
                PageCommentList.this.fireOnChange();
                activity.showProgressBar(false);
            }

            @Override
            public void ready(Object o)
            {
                CommentList data = (CommentList)o;
                // Drops comments already stored on other pages before this page keeps the list.
                PageCommentList.this.processDuplicates(data.comments);
                Helper.getMissingUsers(data.comments);
                page.comments = data.comments;
                page.status = Page.PageStatus.FULL;
                PageCommentList.this.count = data.count;
                PageCommentList.this.fireOnChange();
                activity.showProgressBar(false);
            }
        };
        page.status = Page.PageStatus.LOADING;
        fireOnChange();
        new Thread()
        {
            public void run()
            {
                activity.showProgressBar(true);
                downloadComments(page_number * page_size, callback);
            }
        }.start();    
    }

    /**
     * Subclasses fetch the comments at the given item offset and report back through callback.
     * ready casts its argument to CommentList.
     */
    public abstract void downloadComments(int offset, Callback callback);
}
