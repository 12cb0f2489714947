/*
 * Searches the posts of one wall (a user, a group, or a wall given by domain) for the text typed
 * in the search box, and shows the matches in a paged list. onSearch stores the query, then
 * doSearch bumps a generation counter and fetches the first page on a worker thread.
 * search_callback hands that page to fillItems, and requeryOnUiThread pushes wall_messages to the
 * adapter. Scrolling near the end calls loadMore, which requests the next page from the current
 * list size and drops the reply if a newer search has started. Dialog menus on posts and comments
 * change wall_messages in place (like, delete) or pinned_post_id (pin), then refresh the list.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zaltatro.app.api.KException;
import com.zaltatro.app.api.WallMessage;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.RepostHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class SearchWallActivity extends BaseActivity {

    public EditText tb_search;
    public ListView lv_search_list;

    public long owner_id;
    public String domain;
    /**
     * Only state 0 lets the scroll listener start a page load. fillItems sets 0 or 3 from the page
     * size, and a failed page load sets 2. The initial -1 stops paging before the first search.
     */
    public int state = -1; //0 - idle, 1- loading, 2 - finished - more posts failed, 3 - finished - no more posts
    public long pinned_post_id;
    public long account_id;

    /**
     * Set on the worker thread in loadMore to the number of posts already held, so each page
     * continues where the list ends.
     */
    public int offset = 0;
    /**
     * Generation of the current search. doSearch increments it, and loadMore captures it so that a
     * page request from an older search is ignored when it completes.
     */
    public volatile int search_gen = 0;
    /**
     * Page size of every request. fillItems treats a page of more than 10 posts as a sign that
     * more may exist.
     */
    public final int count = 20;
    public String query;
    /**
     * Toggled by menu item 1 and sent to searchWall as 1 when set, or null when not.
     */
    public boolean owners_only = false;

    /**
     * Adds one checkable item with id 1, the same id onOptionsItemSelected tests, whose check mark
     * mirrors owners_only.
     */
    @Override
    public boolean fillMenuItems(Menu menu) {
        MenuItem flags_item = menu.add(Menu.NONE, 1, 1000, R.string.only_posts);
        flags_item.setCheckable(true);
        flags_item.setChecked(owners_only);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops a second copy of the item being added each time the menu is
        // prepared, and it refreshes the check mark.
        menu.clear();
        fillMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        // Flips the filter and searches again at once. With an empty search box onSearch returns
        // early, so the flag is only remembered for the next search.
        if(id == 1){
            owners_only = !owners_only;
            onSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshButton() {
        onSearch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_wall_activity);
        setHeaderTitle(R.string.label_search_wall);
        setupMenuButton();
        setupRefreshButton();
        setButtonsBg();

        Intent intent = getIntent();
        // Both extras are optional. A missing owner id reads as 0 and a missing domain as null.
        owner_id = intent.getLongExtra("com.zaltatro.app.owner_id", 0);
        domain = intent.getStringExtra("com.zaltatro.app.domain");
        pinned_post_id = getIntent().getLongExtra("pinned_post_id", 0);

        // The session id is parsed as a number, so a non-numeric value throws here and the
        // activity never finishes setting up.
        account_id = Long.parseLong(KApplication.session.getMid());
        // With neither an owner nor a domain given, the user's own wall is searched, and is_me
        // then becomes true.
        if(owner_id == 0 && domain == null)
            owner_id = account_id;
        is_me = owner_id == account_id;


        lv_search_list = ((ListView) findViewById(R.id.lv_search_list));
        lv_search_list.setOnItemClickListener(onItemClickListener);
        lv_search_list.setOnItemLongClickListener(onItemLongClickListener);
        lv_search_list.setOnScrollListener(scrollListener);
        tb_search = (EditText) findViewById(R.id.tb_search);
        tb_search.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these editor actions, including IME_NULL from a hardware Enter key,
                // starts a search. Returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_NULL||
                        actionId == EditorInfo.IME_ACTION_GO||
                        actionId == EditorInfo.IME_ACTION_SEND||
                        actionId == EditorInfo.IME_ACTION_NEXT||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    onSearch();
                    return true;
                }
                return false;
            }
        });

        ImageButton btn_search = (ImageButton) findViewById(R.id.btn_search);
        btn_search.setOnClickListener(search_OnClickListener);

        boolean old_style = NewsCursorAdapter.getOldStyleFlag(this);
        boolean card_style = NewsCursorAdapter.getCardStyleFlag(this);
        // The then-branch is empty on purpose of the condition: only card style without old style
        // removes the dividers and picks a card background matching the current theme.
        if(old_style || !card_style);
        else {
            lv_search_list.setDividerHeight(0);
            View root_layout2 = findViewById(R.id.root_layout);
            if(BaseActivity.Theme == R.style.KateDark)
                root_layout2.setBackgroundResource(R.color.solid_black); else
            if(BaseActivity.Theme == R.style.KateHolo)
                root_layout2.setBackgroundResource(R.color.solid_card_bg_holo_dark); else
            if(BaseActivity.Theme == R.style.KateMaterialDark)
                root_layout2.setBackgroundResource(R.color.material_dark_bg); else
            if(BaseActivity.Theme == R.style.KateTransparent)
                root_layout2.setBackgroundResource(R.color.activity_transparent_bg);
            else
                root_layout2.setBackgroundResource(R.color.solid_card_bg_holo);
        }
        NewsFragment.setupWideDivider(card_style, old_style, lv_search_list);

        // A positive owner id gives adapter type 1. A group wall (negative id), or 0 when only a
        // domain was passed, gives type 2.
        int adapter_type = owner_id>0? 1 : 2;
        adapter = new SearchWallAdapter(this, adapter_type);
        lv_search_list.setAdapter(adapter);

        // A hashtag extra pre-fills the box, puts the cursor at its end and searches immediately.
        // The focus request below only runs when the extra is null or empty.
        String hashtag = getIntent().getStringExtra("com.zaltatro.app.hashtag");
        if(hashtag != null) {
            tb_search.setText(hashtag);
            tb_search.setSelection(tb_search.getText().length());
            onSearch();
        }
        if(TextUtils.isEmpty(hashtag))
            tb_search.requestFocus();
    }

    public final OnClickListener search_OnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onSearch();
        }
    };

    /**
     * The query is kept in a field because loadMore reuses it for later pages. An empty box does
     * nothing, so the previous results stay.
     */
    private void onSearch(){
        query = tb_search.getText().toString();
        if(query == null || query.isEmpty()) return;
        doSearch();
    }

    /**
     * Resets state to 0 and bumps the generation before the request starts. A page load still in
     * flight then has its reply dropped by the generation check in loadMore. The first page always
     * uses offset 0.
     */
    public final void doSearch(){
        state = 0;
        search_gen++;
        Thread t = new Thread(){
            public void run(){
                showProgressBar(true);
                KApplication.session.searchWall(owner_id, domain, query, owners_only ? 1 : null, count, 0,
                        null, search_callback, SearchWallActivity.this);
            }
        };
        t.start();
    }

    /**
     * Replaces the whole list with the first page. If the result is null, fillItems only sets
     * state 3 and the old list stays, but the progress bar is hidden either way.
     */
    public final Callback search_callback = new Callback(this){
        @Override
        public void ready(Object ret) {
            ArrayList res = (ArrayList) ret;
            fillItems(res, true);
            showProgressBar(false);
        }
    };

    public final OnScrollListener scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {}

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Fires when the last visible row is within two rows of the end. For example, with 20
            // rows, first visible 12 and 7 visible, 19 >= 18 triggers it. A zero total is excluded
            // so an empty list never pages.
            if(totalItemCount!=0 && firstVisibleItem + visibleItemCount>= totalItemCount - 2){
                if(state == 0){
                    Log.i("Kate.SearchWallActivity", "Loading more");
                    // Moving to state 1 before loadMore keeps the many onScroll calls that follow
                    // from starting a second request for the same page.
                    state =1;
                    loadMore();
                    showProgressBar(true);
                }
            }
        }
    };

    /**
     * Captures the generation on the UI thread. After a full first page of 20, offset becomes 20
     * and the next 20 matches are requested.
     */
    private void loadMore(){
        final int gen = search_gen;
        Thread t = new Thread(){
            public void run(){
                if(KApplication.session == null)
                    return;
                offset = wall_messages.size();
                KApplication.session.searchWall(owner_id, domain, query, owners_only ? 1 : null,
                        count, offset, null, new Callback(SearchWallActivity.this){
                            @Override
                            public void ready(Object ret) {
                                // A reply to a request made under an older search is discarded, so
                                // its posts are never appended to a newer result list.
                                if(gen == search_gen)
                                    callback_load_more.ready(ret);
                            }

                            @Override
                            public void error(Throwable ex){
                                if(gen == search_gen)
                                    callback_load_more.error(ex);
                            }
                        }, SearchWallActivity.this);
            }
        };
        t.start();
    }

    /**
     * Appends a page of results. An error sets state 2, which stops further paging until the next
     * search resets state to 0.
     */
    public final Callback callback_load_more = new Callback(this){
        @Override
        public void ready(Object ret) {
            ArrayList res = (ArrayList) ret;
            fillItems(res, false);
            showProgressBar(false);
        }

        @Override
        public void error(Throwable ex){
            super.error(ex);
            state = 2;
            showProgressBar(false);
        }
    };

    public final OnItemClickListener onItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // Rows without a NewsItemTag are ignored.
            NewsItemTag tag = (NewsItemTag) v.getTag();
            if(tag == null)
                return;
            // Rows tagged as replies (matched comments) get the comment menu instead of opening a
            // post.
            if(tag.type == "reply"){
                CreateContextMenuForComment(tag);
                return;
            }
            // Depending on the shared setting, a tap either opens the post directly or shows its
            // context menu. The long-press handler covers the other case.
            if(NewsFragment.clickOpensNews()){
                String post_id = tag.post_id;
                String wall_owner_id = tag.wall_owner_id;
                Long wp_id = Long.parseLong(post_id);
                Long wp_owner_id = Long.parseLong(wall_owner_id);
                Helper.showWallPost(wp_id, wp_owner_id, tag.is_suggested, false, SearchWallActivity.this);
            } else
                CreateContextMenu(tag);
        }
    };

    public final OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView parent, View v, int position,
                                       long id) {
            // A long press is only consumed when taps open posts. Otherwise it returns false, as
            // it also does for reply rows.
            if(NewsFragment.clickOpensNews()){
                NewsItemTag tag = (NewsItemTag) v.getTag();
                if(tag == null)
                    return true;
                if(tag.type == "reply")
                    return false;
                CreateContextMenu(tag);
                return true;
            }
            return false;

        }
    };

    /**
     * Adapter updates go through the UI thread. They are skipped once the activity is finishing or
     * onDestroy has set the adapter to null.
     */
    private void requeryOnUiThread(){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(isFinishing() || adapter == null)
                    return;
                adapter.displayNewData(wall_messages);
            }
        });
    }

    /**
     * Replaced by the result list on each new search and appended to by later pages. Delete and
     * like callbacks also change it in place.
     */
    public ArrayList wall_messages = new ArrayList();
    /**
     * Set in onCreate when the searched wall is the user's own. The share action uses it.
     */
    public boolean is_me = false;

    /*
     * Creates the context menu for a wall post.
     */
    public void CreateContextMenu(final NewsItemTag tag){
        try{
            final String post_id = tag.post_id;
            final long long_post_id = Long.parseLong(post_id);
            final String wall_owner_id = tag.wall_owner_id;
            final String post_owner_id =  String.valueOf(tag.post_owner_id);

              // Determine, whether we have permissions to delete this post, or this post is our post at our profile
            boolean delete_enabled = !(!KApplication.session.getMid().equals(Long.toString(tag.post_owner_id)) && !KApplication.session.getMid().equals(wall_owner_id) && Long.parseLong(wall_owner_id)>=0);
            final boolean i_like = tag.i_like;
            // Each entry pairs a label with a numeric code. The click handler switches on the
            // code, not the position, so items can be left out without shifting the actions.
            final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
            if(!NewsFragment.clickOpensNews()){
                String read_more_s = getString(R.string.read_more);
                read_more_s += " (" + getString(R.string.links) +")";
                menus.add(new MenuItemDetails(read_more_s, 13));
            }
            menus.add(new MenuItemDetails(R.string.label_menu_comments, 1));
            menus.add(new MenuItemDetails(R.string.label_menu_add_comment, 2));
            if(!i_like)
                menus.add(new MenuItemDetails(R.string.i_like, 3));
            else
                menus.add(new MenuItemDetails(R.string.i_dont_like, 4));
            menus.add(new MenuItemDetails(R.string.who_likes, 8));
            menus.add(new MenuItemDetails(R.string.label_share, 15));
            menus.add(new MenuItemDetails(R.string.who_share_this, 18));
            menus.add(new MenuItemDetails(R.string.label_copy, 6));
            // The ban entry needs a group wall (negative owner id), a post written by someone
            // other than the group and the user, and the local database to list the user as a
            // moderator. Here -owner_id is the positive group id.
            if(owner_id < 0 && tag.post_owner_id != null && tag.post_owner_id != owner_id &&
                    tag.post_owner_id != account_id &&
                    KApplication.db.isModerInGroup(account_id, -owner_id))
                menus.add(new MenuItemDetails(R.string.label_user_to_ban, 21));
            // delete_enabled is true when the user wrote the post, owns the wall, or the wall id
            // is negative. For example, a post by someone else on wall -5 still shows Delete.
            if(delete_enabled)
                menus.add(new MenuItemDetails(R.string.delete, 7));

            // The pin entry's label depends on pinned_post_id. pinUnpinPost updates that field
            // after a successful call, so the next menu shows the opposite action.
            if((owner_id > 0 && KApplication.session.getMid().equals(Long.toString(tag.post_owner_id)) && KApplication.session.getMid().equals(wall_owner_id)) ||
                    (owner_id < 0 && wall_owner_id.equals(post_owner_id) && KApplication.db.isAdminOrEditorInGroup(account_id, -owner_id))){
                //Если мы находимся на собственной стене и это наша (или в группе - администрируемой нами) запись, выведем меню
                if(long_post_id == pinned_post_id)
                    menus.add(new MenuItemDetails(R.string.label_unpin_post, 26));
                else
                    menus.add(new MenuItemDetails(R.string.label_pin_post, 25));
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // toArray supplies the labels in list order, so the dialog's which index maps straight
            // back into menus.
            AlertDialog menu = builder.setItems(MenuItemDetails.toArray(menus),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                switch(menus.get(which).code){
                                    case 1:// launch comments activity
                                        Helper.ShowComments(1, long_post_id, Long.parseLong(wall_owner_id), SearchWallActivity.this);
                                        break;
                                    case 2:
                                        Helper.ShowCreateComment(post_id, wall_owner_id, SearchWallActivity.this);
                                        break;
                                    case 3:
                                        setLike(post_id, wall_owner_id, true);
                                        break;
                                    case 4:
                                        setLike(post_id, wall_owner_id, false);
                                        break;
                                    case 6://copies this post text  to clipboard
                                        Helper.createCopyContextMenu(tag.text, tag.wall_owner_id, tag.post_id, SearchWallActivity.this);
                                        break;
                                    case 7:// asks for confirmation and deletes the post
                                        removePost(post_id, wall_owner_id);
                                        break;
                                    case 8:
                                        NewsFragment.showLikes(post_id, wall_owner_id, SearchWallActivity.this);
                                        break;
                                    case 18:
                                        NewsFragment.showLikes(post_id, wall_owner_id, true, SearchWallActivity.this);
                                        break;
                                    case 13:// open this post for viewing
                                        Helper.showWallPost(long_post_id, Long.parseLong(wall_owner_id), false, false, SearchWallActivity.this);
                                        break;
                                    case 21:
                                        Helper.showGroupBlockActivity(-owner_id, tag.post_owner_id, SearchWallActivity.this);
                                        break;
                                    case 15:
                                        // The post counts as a group-wall post when its author is
                                        // the wall owner. The share is empty only for such posts
                                        // on a wall that is not the user's own.
                                        boolean is_group_wall = wall_owner_id.equals(post_owner_id);
                                        boolean empty_share = is_group_wall && !is_me;
                                        Helper.showShareDialog(SearchWallActivity.this, post_id, post_owner_id, empty_share, is_group_wall, repostCallback, null, false);
                                        break;
                                    case 25:
                                        pinUnpinPost(owner_id, long_post_id, true);
                                        break;
                                    case 26:
                                        pinUnpinPost(owner_id, long_post_id, false);
                                        break;
                                }
                            }catch(Throwable ex){
                                ex.printStackTrace();
                                Helper.reportError(ex);
                            }
                        }
                    }).create();
            menu.setCanceledOnTouchOutside(true);
            menu.show();
        }catch(Throwable ex){
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    /**
     * After a successful repost, the list is redrawn from wall_messages.
     */
    public final RepostHelper.RepostCallback repostCallback = new RepostHelper.RepostCallback() {

        @Override
        public void success(WallMessage msg) {
            requeryOnUiThread();
        }
    };

    /**
     * Shows a menu for a matched comment with three actions: open its post, copy its text, or open
     * the comment thread at this comment. The same error reporting is used as in the post menu.
     */
    public final void CreateContextMenuForComment(final NewsItemTag tag){
        try{
            final ArrayList<MenuItemDetails> menus = new ArrayList<MenuItemDetails>();
            menus.add(new MenuItemDetails(R.string.open_wall_post, 5));
            menus.add(new MenuItemDetails(R.string.copy_text, 6));
            menus.add(new MenuItemDetails(R.string.text_comment, 27));


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog menu = builder.setItems(MenuItemDetails.toArray(menus),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                switch(menus.get(which).code){
                                    case 5:// open this post for viewing
                                        String post_id = tag.post_id;
                                        String wall_owner_id = tag.wall_owner_id;
                                        Long wp_id = Long.parseLong(post_id);
                                        Long wp_owner_id = Long.parseLong(wall_owner_id);
                                        Helper.showWallPost(wp_id, wp_owner_id, false, false, SearchWallActivity.this);
                                        break;
                                    case 6://copies this comment text to clipboard
                                        Helper.copyText(tag.text, SearchWallActivity.this);
                                        break;
                                    case 27:
                                        openWallComment(tag);
                                        break;
                                }
                            }catch(Throwable ex){
                                ex.printStackTrace();
                                Helper.reportError(ex);
                            }
                        }
                    }).create();
            menu.setCanceledOnTouchOutside(true);
            menu.show();
        }catch(Throwable ex){
            Helper.reportError(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Opens CommentsActivity on the post's comment thread (comment type 1), starting at the last
     * page, with posting allowed and scrolled to the tag's comment id.
     */
    public final void openWallComment(final NewsItemTag tag){
        Intent intent = new Intent();
        intent.setClass(this, CommentsActivity.class);
        intent.putExtra("com.zaltatro.app.current_photo_pid", Long.parseLong(tag.post_id));
        intent.putExtra("com.zaltatro.app.current_owner_id", Long.parseLong(tag.wall_owner_id));
        intent.putExtra("com.zaltatro.app.comment_type", 1);
        intent.putExtra("last_page", true);
        intent.putExtra("can_post", true);
        intent.putExtra("start_comment_id", tag.comment_id);
        startActivity(intent);
    }

    /**
     * Shows progress, then pins or unpins on a worker thread. A reply of 1 counts as success:
     * pinned_post_id becomes the post id, or 0 after unpinning. RESULT_OK tells the calling
     * activity the wall changed. Any other reply only hides the progress bar.
     */
    public final void pinUnpinPost(final long wall_owner_id, final long post_id, final boolean pin){
        final Callback pin_callback = new Callback(this){
            @Override
            public void ready(Object ret_val) {
                showProgressBar(false);
                Integer i = (Integer) ret_val;
                if(i != null && i == 1){
                    pinned_post_id = pin? post_id : 0;
                    setResult(RESULT_OK);
                }
            }
            @Override
            public void error(Throwable ex){
                super.error(ex);
                showProgressBar(false);
            }
        };
        showProgressBar(true);
        Thread t = new Thread(){
            public void run(){
                if (pin)
                    KApplication.session.pinPost(wall_owner_id, post_id, pin_callback, SearchWallActivity.this);
                else
                    KApplication.session.unpinPost(wall_owner_id, post_id, pin_callback, SearchWallActivity.this);
            }
        };
        t.start();
    }

    /**
     * Asks for confirmation and removes the post from the server and the local database
     * @param _post_id
     * @param _wall_owner_id
     */
    public void removePost(String _post_id, String _wall_owner_id) {
        // The ids are parsed before the dialog appears, so a malformed id throws here and no
        // confirmation is shown.
        final Long post_id = Long.parseLong(_post_id);
        final Long wall_owner_id = Long.parseLong(_wall_owner_id);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The server call runs on its own thread and starts only after the user confirms
                // with Yes. No does nothing.
                Thread t = new Thread(new Runnable(){

                    @Override
                    public void run() {
                        Callback callback = new Callback(SearchWallActivity.this){
                            @Override
                            public void ready(Object val){
                                // A false reply means nothing was removed, so neither the database
                                // nor the list is touched.
                                boolean res = (Boolean) val;
                                if(!res)
                                    return;

                                // The post is removed from the local database and from the
                                // in-memory list. A match needs post_type 0 plus both the post id
                                // and the wall id.
                                KApplication.db.deleteWallPost(post_id, wall_owner_id);
                                for (Iterator iterator = wall_messages.iterator(); iterator.hasNext();) {
                                    WallMessage m = (WallMessage) iterator.next();
                                    if(m.post_type == 0 && m.id == post_id.longValue() && m.to_id == wall_owner_id.longValue())
                                        iterator.remove();
                                }
                                requeryOnUiThread();
                            }
                        };
                        KApplication.session.removeWallPost(post_id, wall_owner_id, callback, SearchWallActivity.this);
                    }

                });
                t.start();
            }
        };
        AlertDialog dlgAlert = new AlertDialog.Builder(this)
                .setMessage(R.string.label_confirm_delete)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null)
                .create();
        dlgAlert.show();
    }

    /**
     * Likes or unlikes the post and updates its like count
     * @param _post_id
     * @param _owner_id
     * @param like
     */
    public final void setLike(String _post_id, String _owner_id, final boolean like){
        // This local owner_id is the post's wall from the tag and hides the activity's owner_id
        // field inside this method.
        final Long owner_id = Long.parseLong(_owner_id);
        final Long post_id = Long.parseLong(_post_id);
        NewsFragment.setLikeInternal(like, owner_id, post_id, new Callback(this){

            @Override
            public void error(Throwable ex){
                super.error(ex);
                // For error codes 215 and 216 the post is still marked with the requested like
                // state. likes is null, so its count stays unchanged.
                if(ex instanceof KException){
                    KException kex = (KException) ex;
                    if(kex.error_code == 215 || kex.error_code == 216){
                        updatePostLikes(post_id, owner_id, null, like);
                    }
                }
            }

            @Override
            public void ready(Object val) {
                // A successful call returns the new like count, which is stored together with the
                // new state.
                Long likes = (Long) val;
                updatePostLikes(post_id, owner_id, likes, like);
            }
        }, this, false);
    }

    /**
     * Updates only the first post whose type, id and wall match, narrows the count to int, and
     * keeps the count when likes is null. The list is redrawn whether or not a post matched.
     */
    public final void updatePostLikes(Long post_id, Long owner_id, Long likes, boolean user_like){
        for (Iterator iterator = wall_messages.iterator(); iterator.hasNext();) {
            WallMessage m = (WallMessage) iterator.next();
            if(m.post_type == 0 && m.id == post_id.longValue() && m.to_id == owner_id.longValue()){
                if(likes != null)
                    m.like_count = (int) likes.longValue();
                m.user_like = user_like;
                break;
            }
        }
        requeryOnUiThread();

    }

    /**
     * replace adopts res itself as the list, while false appends each post. More than 10 posts
     * sets state 0 so paging continues: a page of 20 gives 0, a page of 7 gives 3. A null page
     * sets state 3 and leaves the list as it is.
     */
    public final void fillItems(ArrayList res, boolean replace){
        if(res == null){
            state = 3;
            return;
        }

        if(replace)
            wall_messages = res;
        else {
            for (Iterator iterator = res.iterator(); iterator.hasNext();) {
                WallMessage el = (WallMessage) iterator.next();
                wall_messages.add(el);
            }
        }
        if(res.size()>10)
            state = 0;
        else
            state = 3;
        // The list is drawn once straight away. Users and groups referenced by the page are then
        // fetched, and it is redrawn only if either lookup got something, so names appear.
        requeryOnUiThread();
        boolean got_users = WallFragment.getUsers(res);
        boolean got_groups = WallFragment.getGroups(res);
        if(!got_users && !got_groups)
            return;
        requeryOnUiThread();
    }

    /**
     * Created in onCreate. onDestroy sets it to null, and requeryOnUiThread checks that to stop
     * updating a torn-down list.
     */
    public SearchWallAdapter adapter;

    /**
     * Releases the adapter and detaches it from the list before the base teardown. Nulling the
     * fields makes later requeryOnUiThread posts return early.
     */
    @Override
    public void onDestroy() {
        if(adapter != null)
            adapter.destroy();
        adapter = null;
        if(lv_search_list != null)
            lv_search_list.setAdapter(null);
        lv_search_list = null;
        super.onDestroy();
    }
}
