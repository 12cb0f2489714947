package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.Document;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Message;
import com.zaltatro.app.api.NewsItem;
import com.zaltatro.app.api.Newsfeed;
import com.zaltatro.app.api.SearchDialogItem;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.history.SearchHistoryHelper;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Search for people, communities, news, mentions, audio, video, messages, documents and photos,
 * and, started with "search_dialogs", for a dialog to pick. The starting intent chooses the type,
 * the menu changes it. Every type shows its results in lv_search_list, which shows the search
 * history until the first search. The callbacks of most types are the SearchActivity$*Callback classes.
 *
 * Picking modes return the tapped item instead of opening it: select_audio gives "audios",
 * select_video "video_id" and "owner_id", select_user "user_id", search_dialogs "user_id" and
 * "chat_id".
 */
public class SearchActivity extends BaseActivity {

    public enum SearchType {
        None, User, Group, News, Mentions, Audio, Video, Message, Doc, Photo
    }

    public SearchType searchType = SearchType.User;
    public EditText tb_search;
    public GridView lv_search_list;
    public View ll_add_params;
    public Button btn_add_parameters;

    public int state = -1; //0 - idle, 1 - loading, 2 - a page failed, 3 - no more results
    public String query;
    /**
     * The newest text of the dialog search, which starts on every change of the text.
     */
    public String last_query;

    public boolean select_audio;
    public boolean select_video;
    public boolean select_user;
    public boolean search_dialogs;
    public Long members_for_group;
    public Long peer_id;

    /**
     * The extras returned by the parameter screens, given back to them when they open again.
     */
    public Bundle user_params = new Bundle();
    public Integer performer_only;
    public Bundle video_params = new Bundle();
    public String latitude;
    public String longitude;

    public final ArrayList<User> users = new ArrayList<>();
    public int offset;
    public final int user_page_size = 50;
    public final ArrayList<Group> groups = new ArrayList<>();
    public ArrayList<Message> searched_messages;
    public final ArrayList<Document> docs = new ArrayList<>();
    public final ArrayList<Audio> audios = new ArrayList<>();
    public final ArrayList<Video> videos = new ArrayList<>();
    public final ArrayList<SearchDialogItem> dialog_items = new ArrayList<>();
    public final int page_size = 50;
    public final int news_page_size = 25;

    public UsersListAdapter users_adapter;
    public GroupsAdapter groups_adapter;
    public SearchedMessagesAdapter messages_adapter;
    public DocsAdapter docs_adapter;
    public AudioListAdapter audio_adapter;
    public VideoListAdapter video_adapter;
    public SearchedDialogsAdapter dialogs_adapter;
    public SearchHistoryAdapter history_adapter;
    public AudioClickHelper audio_helper = new AudioClickHelper(this, null);
    public User me;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KApplication.session == null) {
            finish();
            return;
        }
        setContentView(R.layout.search_activity);
        setupMenuButton();

        tb_search = (EditText) findViewById(R.id.tb_search);
        lv_search_list = (GridView) findViewById(R.id.lv_search_list);
        ll_add_params = findViewById(R.id.ll_add_params);
        btn_add_parameters = (Button) findViewById(R.id.btn_add_parameters);
        lv_search_list.setOnScrollListener(new ScrollListener());
        findViewById(R.id.btn_search).setOnClickListener(v -> onSearch());
        tb_search.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter reports both its press and its release; one search is enough.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                onSearch();
            return true;
        });
        btn_add_parameters.setOnClickListener(v -> showParams());

        me = KApplication.db.fetchUser(Long.parseLong(KApplication.session.getMid()));
        users_adapter = new UsersListAdapter(this);
        groups_adapter = new GroupsAdapter(this, new GroupCursor(groups), true);
        docs_adapter = new DocsAdapter(this, createDocsCursor());
        audio_adapter = new AudioListAdapter(this, 7);
        video_adapter = new VideoListAdapter(this);
        dialogs_adapter = new SearchedDialogsAdapter(this, dialog_items);

        Intent intent = getIntent();
        select_audio = intent.getBooleanExtra("com.zaltatro.app.select_audio", false);
        select_video = intent.getBooleanExtra("com.zaltatro.app.select_video", false);
        select_user = intent.getBooleanExtra("com.zaltatro.app.select_user", false);
        search_dialogs = intent.getBooleanExtra("search_dialogs", false);
        if (intent.hasExtra("com.zaltatro.app.members_for_group"))
            members_for_group = intent.getLongExtra("com.zaltatro.app.members_for_group", 0);
        if (intent.hasExtra("com.zaltatro.app.peer_id"))
            peer_id = intent.getLongExtra("com.zaltatro.app.peer_id", 0);
        String hashtag = intent.getStringExtra("com.zaltatro.app.hashtag");
        String artist = intent.getStringExtra("com.zaltatro.app.search_audio_artist");

        if (search_dialogs)
            searchType = SearchType.None;
        else if (select_audio || intent.getBooleanExtra("com.zaltatro.app.search_audio", false))
            searchType = SearchType.Audio;
        else if (select_video || intent.getBooleanExtra("com.zaltatro.app.search_video", false))
            searchType = SearchType.Video;
        else if (intent.getBooleanExtra("com.zaltatro.app.search_group", false))
            searchType = SearchType.Group;
        else if (intent.getBooleanExtra("com.zaltatro.app.search_news", false))
            searchType = SearchType.News;
        else if (intent.getBooleanExtra("mentions", false))
            searchType = SearchType.Mentions;
        else if (intent.getBooleanExtra("com.zaltatro.app.search_messages", false))
            searchType = SearchType.Message;
        else
            searchType = SearchType.User;

        setHeaderTitleByType();
        showAddParamsLayoutByType();

        if (search_dialogs) {
            lv_search_list.setAdapter(dialogs_adapter);
            lv_search_list.setOnItemClickListener((parent, view, position, id) -> returnDialog(dialog_items.get(position)));
            tb_search.addTextChangedListener(new DialogsWatcher());
        } else if (artist != null) {
            // An artist's songs: only tracks where the text matches the performer.
            performer_only = 1;
            tb_search.setText(artist);
            onSearch();
        } else if (hashtag != null) {
            tb_search.setText(hashtag);
            onSearch();
        } else {
            showHistory();
        }
        tb_search.setSelection(tb_search.getText().length());
    }

    @Override
    public void onDestroy() {
        if (audio_helper != null)
            audio_helper.destroy();
        audio_helper = null;
        super.onDestroy();
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        if (search_dialogs)
            return false;
        // In a picking mode the type is set by the caller.
        if (!select_audio && !select_video && !select_user)
            menu.add(Menu.NONE, 1, 1, R.string.search_type);
        menu.add(Menu.NONE, 2, 2, R.string.label_clear_history);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // With text already typed the new type searches at once.
            showSearchTypeDialog(tb_search.getText().length() > 0);
            return true;
        }
        if (item.getItemId() == 2) {
            SearchHistoryHelper.clearHistory(this);
            if (history_adapter != null)
                history_adapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The codes are the ones SearchActivity$SearchTypeChoice maps to search types.
     */
    public final void showSearchTypeDialog(boolean force_search) {
        ArrayList<MenuItemDetails> menus = new ArrayList<>();
        menus.add(new MenuItemDetails(R.string.search_type_people, 2));
        menus.add(new MenuItemDetails(R.string.search_type_groups, 3));
        menus.add(new MenuItemDetails(R.string.search_type_news, 5));
        menus.add(new MenuItemDetails(R.string.search_type_mentions, 8));
        menus.add(new MenuItemDetails(R.string.search_type_audio, 0));
        menus.add(new MenuItemDetails(R.string.search_type_video, 1));
        menus.add(new MenuItemDetails(R.string.search_type_messages, 4));
        menus.add(new MenuItemDetails(R.string.search_type_docs, 6));
        menus.add(new MenuItemDetails(R.string.search_type_photos, 7));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.search_type)
                .setItems(MenuItemDetails.toArray(menus), new SearchActivity$SearchTypeChoice(this, menus, force_search))
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public final void setHeaderTitleByType() {
        int title;
        switch (searchType) {
            case User: title = R.string.search_type_people; break;
            case Group: title = R.string.search_type_groups; break;
            case News: title = R.string.search_type_news; break;
            case Mentions: title = R.string.search_type_mentions; break;
            case Audio: title = R.string.search_type_audio; break;
            case Video: title = R.string.search_type_video; break;
            case Message: title = R.string.search_type_messages; break;
            case Doc: title = R.string.search_type_docs; break;
            case Photo: title = R.string.search_type_photos; break;
            default: title = search_dialogs ? R.string.search_type_dialogs : R.string.search_hint; break;
        }
        setHeaderTitle(title);
        // Mentions are looked up by the id of the one mentioned, not by text.
        tb_search.setHint(searchType == SearchType.Mentions ? R.string.search_mentions_hint : R.string.search_hint);
    }

    /**
     * The parameters button is shown for the types that have a parameters screen. The photo
     * search's "choose location" label is set where that type is chosen.
     */
    public final void showAddParamsLayoutByType() {
        switch (searchType) {
            case User:
                String label = user_params.getString("com.zaltatro.app.label_for_button");
                if (label != null)
                    btn_add_parameters.setText(label);
                else
                    btn_add_parameters.setText(R.string.label_search_parameters);
                ll_add_params.setVisibility(View.VISIBLE);
                break;
            case Audio:
            case Video:
                btn_add_parameters.setText(R.string.label_search_parameters);
                ll_add_params.setVisibility(View.VISIBLE);
                break;
            case Photo:
                ll_add_params.setVisibility(View.VISIBLE);
                break;
            default:
                ll_add_params.setVisibility(View.GONE);
                break;
        }
    }

    public final void docSearchHint() {
        // Shown when document search is chosen, not again while it stays chosen.
        if (searchType != SearchType.Doc)
            displayToast(R.string.doc_search_hint);
    }

    public final void showParams() {
        Intent intent = new Intent();
        switch (searchType) {
            case User:
                intent.setClass(this, SearchParamsActivity.class);
                intent.putExtras(user_params);
                startActivityForResult(intent, 1);
                break;
            case Audio:
                intent.setClass(this, SearchAudioParamsActivity.class);
                if (performer_only != null)
                    intent.putExtra("com.zaltatro.app.performer_only", (int) performer_only);
                startActivityForResult(intent, 2);
                break;
            case Video:
                intent.setClass(this, SearchVideoParamsActivity.class);
                intent.putExtras(video_params);
                startActivityForResult(intent, 3);
                break;
            case Photo:
                intent.setClass(this, GoogleMapsActivity.class);
                startActivityForResult(intent, 4);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getExtras() == null)
            return;
        switch (requestCode) {
            case 1:
                user_params = data.getExtras();
                showAddParamsLayoutByType();
                break;
            case 2:
                performer_only = data.getIntExtra("com.zaltatro.app.performer_only", 0);
                break;
            case 3:
                video_params = data.getExtras();
                break;
            case 4:
                latitude = data.getStringExtra("latitude");
                longitude = data.getStringExtra("longitude");
                break;
            default:
                return;
        }
        // New parameters apply at once to what is searched for.
        onSearch();
    }

    public final void showHistory() {
        history_adapter = new SearchHistoryAdapter(this, SearchHistoryHelper.getItems(this));
        resetList();
        lv_search_list.setAdapter(history_adapter);
    }

    /**
     * Starts a new search of the current type from the first page. An empty text searches only
     * where other input says what to find: people with parameters, photos with a location.
     */
    public void onSearch() {
        if (searchType == SearchType.None) {
            if (search_dialogs) {
                last_query = tb_search.getText().toString();
                if (!last_query.isEmpty())
                    new SearchActivity$DialogsSearch(this, last_query).start();
            }
            return;
        }
        query = tb_search.getText().toString().trim();
        if (query.isEmpty()) {
            boolean has_params = searchType == SearchType.User && user_params.getString("com.zaltatro.app.label_for_button") != null;
            boolean has_location = searchType == SearchType.Photo && latitude != null;
            if (!has_params && !has_location)
                return;
        }
        SearchHistoryHelper.addItem(query, this);
        resetList();
        state = 1;
        switch (searchType) {
            case User:
                offset = 0;
                users.clear();
                break;
            case Group:
                groups.clear();
                break;
            case Message:
                searched_messages = null;
                break;
            case Doc:
                docs.clear();
                break;
            case Audio:
                audios.clear();
                break;
            case Video:
                videos.clear();
                break;
        }
        final SearchType type = searchType;
        final String q = query;
        new Thread(() -> {
            showProgressBar(true);
            switch (type) {
                case User:
                    searchUsers(q, 0);
                    break;
                case Group:
                    KApplication.session.searchGroup(q, (long) page_size, 0L, "members_count", new SearchActivity$GroupsCallback(this, this), this);
                    break;
                case News:
                    KApplication.session.searchNews(q, null, 1, null, null, news_page_size, 0, 0, new SearchActivity$NewsCallback(this, this), this);
                    break;
                case Mentions:
                    KApplication.session.newsfeedGetMentions(q, news_page_size, 0, new SearchActivity$NewsCallback(this, this), this);
                    break;
                case Audio:
                    KApplication.session.searchAudio(q, null, null, performer_only, (long) page_size, 0L, new PageCallback(audios), this);
                    break;
                case Video:
                    searchVideos(q, 0);
                    break;
                case Message:
                    KApplication.session.searchMessages(q, peer_id, 0, page_size, null, null, new SearchActivity$MessagesCallback(this, this), this);
                    break;
                case Doc:
                    KApplication.session.searchDocs(q, page_size, 0, new SearchActivity$DocsCallback(this, this), this);
                    break;
                case Photo:
                    KApplication.session.photosSearch(latitude, longitude, q, new SearchActivity$PhotosCallback(this, this), this);
                    break;
            }
            // The session runs the request on this thread, so it has finished here.
            showProgressBar(false);
        }).start();
    }

    /**
     * Clears what the list shows and gives it back the one-column layout and listeners the photo
     * results replace.
     */
    public final void resetList() {
        lv_search_list.setAdapter(null);
        lv_search_list.setNumColumns(1);
        lv_search_list.setOnItemClickListener((parent, view, position, id) -> onItemClick((ListAdapter) parent.getAdapter(), view, position));
        lv_search_list.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick((ListAdapter) parent.getAdapter(), view, position));
    }

    /**
     * Loads the page after the ones shown. Called on the UI thread with state already 1.
     */
    public final void loadMore() {
        final SearchType type = searchType;
        final String q = query;
        ListAdapter adapter = lv_search_list.getAdapter();
        // After the type was changed without a new search, the list still shows the old type's
        // results, which the new type cannot continue.
        boolean news_shown = adapter instanceof SearchedNewsAdapter;
        boolean news_type = type == SearchType.News || type == SearchType.Mentions;
        if (news_shown != news_type || (!news_shown && adapter != typeAdapter())) {
            state = 3;
            return;
        }
        final ArrayList news = adapter instanceof SearchedNewsAdapter ? ((SearchedNewsAdapter) adapter).items : null;
        // Older news are those before the last one shown.
        final Long end_time = news != null && !news.isEmpty() ? ((NewsItem) news.get(news.size() - 1)).date - 1 : null;
        final int news_count = news != null ? news.size() : 0;
        final int groups_count = groups.size();
        final int messages_count = searched_messages != null ? searched_messages.size() : 0;
        final int docs_count = docs.size();
        final int audios_count = audios.size();
        final int videos_count = videos.size();
        new Thread(() -> {
            showProgressBar(true);
            switch (type) {
                case User:
                    searchUsers(q, offset);
                    break;
                case Group:
                    KApplication.session.searchGroup(q, (long) page_size, (long) groups_count, "members_count", new SearchActivity$GroupsCallback(this, this), this);
                    break;
                case News:
                    KApplication.session.searchNews(q, null, 1, null, end_time, news_page_size, 0, 0, new SearchActivity$MoreNewsCallback(this, this), this);
                    break;
                case Mentions:
                    KApplication.session.newsfeedGetMentions(q, news_page_size, news_count, new SearchActivity$MoreNewsCallback(this, this), this);
                    break;
                case Audio:
                    KApplication.session.searchAudio(q, null, null, performer_only, (long) page_size, (long) audios_count, new PageCallback(audios), this);
                    break;
                case Video:
                    searchVideos(q, videos_count);
                    break;
                case Message:
                    KApplication.session.searchMessages(q, peer_id, messages_count, page_size, null, null, new SearchActivity$MessagesCallback(this, this), this);
                    break;
                case Doc:
                    KApplication.session.searchDocs(q, page_size, docs_count, new SearchActivity$DocsCallback(this, this), this);
                    break;
                default:
                    // Photo and dialog results come in one piece.
                    state = 3;
                    break;
            }
            showProgressBar(false);
        }).start();
    }

    public final void searchUsers(String q, int offset) {
        Bundle p = user_params;
        KApplication.session.searchUser(q, "photo_100,online", (long) user_page_size, (long) offset,
                (Integer) p.get("com.zaltatro.app.sort"), (Integer) p.get("com.zaltatro.app.city"),
                (Integer) p.get("com.zaltatro.app.country"), p.getString("com.zaltatro.app.hometown"),
                (Integer) p.get("com.zaltatro.app.university_country"), (Integer) p.get("com.zaltatro.app.university"),
                (Integer) p.get("com.zaltatro.app.university_year"), (Integer) p.get("com.zaltatro.app.sex"),
                (Integer) p.get("com.zaltatro.app.status"), (Integer) p.get("com.zaltatro.app.age_from"),
                (Integer) p.get("com.zaltatro.app.age_to"), (Integer) p.get("com.zaltatro.app.birth_day"),
                (Integer) p.get("com.zaltatro.app.birth_month"), (Integer) p.get("com.zaltatro.app.birth_year"),
                (Integer) p.get("com.zaltatro.app.online"), (Integer) p.get("com.zaltatro.app.has_photo"),
                (Integer) p.get("com.zaltatro.app.school_country"), (Integer) p.get("com.zaltatro.app.school_city"),
                (Integer) p.get("com.zaltatro.app.school"), (Integer) p.get("com.zaltatro.app.school_year"),
                p.getString("com.zaltatro.app.religion"), p.getString("com.zaltatro.app.company"),
                p.getString("com.zaltatro.app.position"), p.getLong("univer", 0), members_for_group,
                new SearchActivity$UsersCallback(this, this), this);
    }

    public final void searchVideos(String q, int offset) {
        Bundle p = video_params;
        KApplication.session.searchVideo(q, (Integer) p.get("com.zaltatro.app.sort"), (Integer) p.get("com.zaltatro.app.hd"),
                (long) page_size, (long) offset, (Integer) p.get("com.zaltatro.app.adult"),
                p.getString("com.zaltatro.app.filters"), new PageCallback(videos), this);
    }

    public final ListAdapter typeAdapter() {
        switch (searchType) {
            case User: return users_adapter;
            case Group: return groups_adapter;
            case Message: return messages_adapter;
            case Doc: return docs_adapter;
            case Audio: return audio_adapter;
            case Video: return video_adapter;
            default: return null;
        }
    }

    /**
     * Shows the current results of the list-based types, binding their adapter to the list when
     * another one is shown.
     */
    public void requeryOnUiThread() {
        ListAdapter adapter;
        switch (searchType) {
            case User:
                users_adapter.displayData(users);
                adapter = users_adapter;
                break;
            case Group:
                groups_adapter.changeCursor(new GroupCursor(groups));
                adapter = groups_adapter;
                break;
            case Message:
                if (searched_messages == null)
                    return;
                // A new search made a new list, which needs an adapter of its own.
                if (messages_adapter == null || messages_adapter.messages != searched_messages)
                    messages_adapter = new SearchedMessagesAdapter(this, searched_messages, me);
                else
                    messages_adapter.notifyDataSetChanged();
                adapter = messages_adapter;
                break;
            case Doc:
                docs_adapter.changeCursor(createDocsCursor());
                adapter = docs_adapter;
                break;
            case Audio:
                audio_adapter.displayNewData(audios);
                adapter = audio_adapter;
                break;
            case Video:
                video_adapter.displayNewData(videos);
                adapter = video_adapter;
                break;
            default:
                return;
        }
        if (lv_search_list.getAdapter() != adapter)
            lv_search_list.setAdapter(adapter);
    }

    /**
     * DocsAdapter reads its rows from a cursor, so the found documents are put in one.
     */
    public final MatrixCursor createDocsCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "doc_id", "title", "size", "url", "ext", "thumb"});
        long row = 0;
        for (Document doc : docs)
            cursor.addRow(new Object[]{row++, doc.id, doc.title, doc.size, doc.url, doc.ext, doc.thumb});
        return cursor;
    }

    /**
     * Hidden chats stay out of search while they are locked.
     */
    public final void removeMessagesFromHiddenUsers(ArrayList<Message> messages) {
        Iterator<Message> it = messages.iterator();
        while (it.hasNext()) {
            Message m = it.next();
            if (HiddenChats.isHiddenNow(ThreadIdHelper.makeThreadId(m.chat_id, m.uid)))
                it.remove();
        }
    }

    /**
     * Replaces the found dialogs, leaving out e-mail matches, which cannot be opened, and hidden
     * chats.
     */
    public final void modifySearchDialogsItems(ArrayList<SearchDialogItem> dialogs) {
        dialog_items.clear();
        for (SearchDialogItem item : dialogs) {
            long thread_id;
            if (item.type == SearchDialogItem.SDIType.USER)
                thread_id = ThreadIdHelper.makeThreadId(null, item.user.uid);
            else if (item.type == SearchDialogItem.SDIType.GROUP)
                thread_id = ThreadIdHelper.makeThreadId(null, -item.group.gid);
            else if (item.type == SearchDialogItem.SDIType.CHAT)
                thread_id = ThreadIdHelper.makeThreadId(item.chat.chat_id, null);
            else
                continue;
            if (!HiddenChats.isHiddenNow(thread_id))
                dialog_items.add(item);
        }
        dialogs_adapter.notifyDataSetChanged();
    }

    /**
     * Mentions come without the profiles of their authors, and a post may quote an owner the feed
     * did not send. Those are loaded into the page before it is shown. Runs on the request's
     * thread, where the session answers synchronously.
     */
    public final void getMissingUsersFromMentions(Newsfeed res) {
        if (res == null || res.items == null)
            return;
        if (res.profiles == null)
            res.profiles = new ArrayList<>();
        if (res.groups == null)
            res.groups = new ArrayList<>();
        HashSet<Long> known = new HashSet<>();
        for (User u : res.profiles)
            known.add(u.uid);
        for (Group g : res.groups)
            known.add(-g.gid);
        ArrayList<Long> uids = new ArrayList<>();
        ArrayList<Long> gids = new ArrayList<>();
        for (NewsItem item : res.items) {
            for (long id : new long[]{item.from_id, item.copy_owner_id}) {
                if (id == 0 || !known.add(id))
                    continue;
                if (id > 0)
                    uids.add(id);
                else
                    gids.add(-id);
            }
        }
        if (!uids.isEmpty())
            KApplication.session.getProfiles(uids, null, "photo_100,online", null, new CollectCallback(res.profiles), this);
        if (!gids.isEmpty())
            KApplication.session.getGroups(gids, null, new CollectCallback(res.groups), this);
    }

    public final void onItemClick(ListAdapter adapter, View view, int position) {
        if (adapter == history_adapter) {
            tb_search.setText((String) view.getTag());
            tb_search.setSelection(tb_search.getText().length());
            onSearch();
        } else if (adapter == users_adapter) {
            User user = (User) view.getTag();
            if (user == null)
                return;
            if (select_user) {
                setResult(RESULT_OK, new Intent().putExtra("user_id", String.valueOf(user.uid)));
                finish();
                return;
            }
            KApplication.db.createOrUpdateUser(user, false);
            Helper.ShowProfile(String.valueOf(user.uid), this);
        } else if (adapter == groups_adapter) {
            Long gid = (Long) view.getTag();
            if (gid != null)
                Helper.showGroup(gid, this);
        } else if (adapter == messages_adapter) {
            Message m = searched_messages.get(position);
            Intent intent = new Intent(this, MessageThreadActivity.class);
            if (m.chat_id != null && m.chat_id > 0)
                intent.putExtra("com.zaltatro.app.chat_id", (long) m.chat_id);
            else
                intent.putExtra("com.zaltatro.app.message_uid", m.uid);
            startActivity(intent);
        } else if (adapter == docs_adapter) {
            Document doc = docs.get(position);
            new DocClickHelper(this, null).click(doc.url, doc.title, doc.ext, doc.id, doc.owner_id, doc.access_key, doc.thumb);
        } else if (adapter == audio_adapter) {
            Audio audio = audios.get(position);
            if (select_audio) {
                setResult(RESULT_OK, new Intent().putExtra("audios", "audio" + audio.owner_id + "_" + audio.aid));
                finish();
                return;
            }
            audio_helper.click(audio, audios, 7, null, null, null);
        } else if (adapter == video_adapter) {
            Video video = videos.get(position);
            if (select_video) {
                setResult(RESULT_OK, new Intent().putExtra("video_id", video.vid).putExtra("owner_id", video.owner_id));
                finish();
                return;
            }
            new VideoMenu(this, null, null).display(null, video.vid, video.owner_id, video.access_key, false,
                    video.user_likes, false, false, video, null, null, null);
        } else if (adapter instanceof SearchedNewsAdapter) {
            SearchedNewsClickHelper.newsItemClick((NewsItemTag) view.getTag(), this);
        }
    }

    public final boolean onItemLongClick(ListAdapter adapter, View view, int position) {
        if (adapter == history_adapter) {
            SearchHistoryHelper.removeItem(position);
            history_adapter.notifyDataSetChanged();
            return true;
        }
        if (adapter == users_adapter) {
            final User user = (User) view.getTag();
            if (user == null)
                return false;
            showActionDialog(R.string.label_add_friend, () -> KApplication.session.addFriend(user.uid, null, new SearchActivity$DoneCallback(this, this), this));
            return true;
        }
        if (adapter == groups_adapter) {
            final Long gid = (Long) view.getTag();
            if (gid == null)
                return false;
            showActionDialog(R.string.label_join_group, () -> KApplication.session.joinGroup(gid, null, new SearchActivity$DoneCallback(this, this), this));
            return true;
        }
        if (adapter instanceof SearchedNewsAdapter) {
            NewsItemTag tag = (NewsItemTag) view.getTag();
            if (tag == null)
                return false;
            SearchedNewsClickHelper.createContextMenuSearchedNewsItem(tag, this);
            return true;
        }
        return false;
    }

    /**
     * A one-item menu whose request runs off the UI thread.
     */
    public final void showActionDialog(int label, Runnable request) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(new CharSequence[]{getText(label)}, (d, which) -> new Thread(request).start())
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public final void returnDialog(SearchDialogItem item) {
        Intent data = new Intent();
        if (item.type == SearchDialogItem.SDIType.CHAT)
            data.putExtra("chat_id", (long) item.chat.chat_id);
        else if (item.type == SearchDialogItem.SDIType.GROUP)
            data.putExtra("user_id", -item.group.gid);
        else
            data.putExtra("user_id", item.user.uid);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Appends a page of audio or video results, the types without a SearchActivity$*Callback class.
     */
    public class PageCallback extends Callback {
        public final ArrayList target;

        public PageCallback(ArrayList target) {
            super(SearchActivity.this);
            this.target = target;
        }

        @Override
        public void ready(Object o) {
            final ArrayList page = (ArrayList) o;
            runOnUiThread(() -> {
                target.addAll(page);
                requeryOnUiThread();
            });
            state = page.isEmpty() ? 3 : 0;
            showProgressBar(false);
        }

        @Override
        public void error(Throwable ex) {
            super.error(ex);
            state = 2;
            showProgressBar(false);
        }
    }

    /**
     * Adds what the request returned to a list of the page being prepared.
     */
    public class CollectCallback extends Callback {
        public final ArrayList target;

        public CollectCallback(ArrayList target) {
            super(SearchActivity.this);
            this.target = target;
        }

        @Override
        public void ready(Object o) {
            if (o != null)
                target.addAll((ArrayList) o);
        }
    }

    public class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Only an idle list after a full page asks for more; 1 keeps repeated scroll events
            // from starting a second request.
            if (totalItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2 && state == 0) {
                state = 1;
                loadMore();
            }
        }
    }

    public class DialogsWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            onSearch();
            if (s.length() == 0) {
                dialog_items.clear();
                dialogs_adapter.notifyDataSetChanged();
            }
        }
    }

    public static class AudioClickHelper extends com.zaltatro.app.AudioClickHelper {
        public AudioClickHelper(BaseActivity context, AudioClickHelperCallback callback) {
            super(context, callback);
        }
    }
}
