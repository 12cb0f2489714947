/*
 * Shows a group's market items, or its services when is_services is set, in a grid that pages in
 * more items as the user scrolls. refreshOnThread fetches the first page on a background thread
 * into callback, which replaces albums. The scroll listener calls loadMore near the end of the
 * grid, and callback_load_more appends that page. The shared state field gates these loads.
 * Opening an item uses request code 13, and its result either drops a deleted item from the list
 * or triggers a full reload.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.zaltatro.app.api.MarketItem;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class MarketItemsFragment extends BaseFragment
{
    public GridView lv_album_list;
    public ArrayList albums = new ArrayList();
    public long group_id;
    public long album_id;
    public boolean is_services;
    /**
     * Also sets the paging threshold: a page with more than 45 items (page_size / 2) means more
     * may follow.
     */
    public final int page_size = 90;

    /**
     * Scrolling loads the next page only while state is 0, so states 1, 2 and 3 all block further
     * loads.
     */
    public int state = -1; //0 - OK, can load more, 1 - processing, 2 - error, 3 - end
    /**
     * Handles the full refresh started by refreshOnThread; onAttach hands it the activity through
     * setActivity.
     */
    public final Callback callback = new Callback(MarketItemsFragment.this.getActivity())
    {
        @Override
        public void error(Throwable e)
        {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object obj)
        {
            // The whole list is replaced, so a refresh discards any pages appended by earlier
            // loadMore calls.
            albums = (ArrayList) obj;
            showProgressBar(false);
            requeryOnUiThread();
            // For example, a 90-item page gives 90 > 45 and state 0, while a 40-item page gives
            // state 3 and scrolling stops loading.
            if (albums.size() > (page_size / 2)) {
                state = 0;
            } else
                state = 3;
        }
    };

    public final AdapterView.OnItemClickListener album_click_listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The position indexes albums directly, which relies on the adapter showing albums in
            // the same order.
            MarketItem album = (MarketItem)albums.get(position);
            Intent intent = new Intent();
            intent.setClass(MarketItemsFragment.this.getActivity(), MarketItemActivity.class);
            intent.putExtra("item", album);
            startActivityForResult(intent, 13);
        }
    };

    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last visible cell is within two of the end: with 90 items, first
            // visible 80 and 8 visible, 88 >= 88 triggers. Setting state to 1 before loading stops
            // repeated scroll events from starting a second load.
            if ((totalItemCount != 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 2) && (state == 0)) {
                state = 1;
                loadMore();
                showProgressBar(true);
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    };
    /**
     * Receives each appended page from loadMore; the list is changed and redrawn on the UI thread.
     */
    public final Callback callback_load_more = new Callback(getActivity()) {
        @SuppressWarnings("unchecked")
        public void ready(Object obj) {
            final ArrayList dialogs = (ArrayList)obj;
            // Once the fragment is detached there is no activity to post to, so the page is
            // dropped.
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    albums.addAll(dialogs);
                    showProgressBar(false);
                    if (dialogs.size() > page_size / 2)
                        state = 0;
                    else
                        state = 3;
                    requery();
                }
            });
        }

        public void error(Throwable e) {
            super.error(e);
            // State 2 stops further scroll-triggered loads until a refresh resets state through
            // callback.ready.
            state = 2;
            showProgressBar(false);
        }
    };

    private void displayData()
    {
        try {
            MarketItemsAdapter adapter = new MarketItemsAdapter(getActivity());

            lv_album_list.setAdapter(adapter);
            requeryOnUiThread();
        } catch (Exception e) {
            Helper.reportError(e);
            Toast.makeText(KApplication.current, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }


    }


    @SuppressWarnings({"WeakerAccess"})
    private void loadMore() {
        Thread thread_loader = new Thread() {
            public void run() {
                // The offset is the number of items already held, so with 90 items the next
                // request starts at 90.
                long offset = albums.size();
                Integer count = 90;
                // An album id of -1 means no album filter and is sent as null; the group id is
                // sent negated.
                Long album_id = MarketItemsFragment.this.album_id == -1 ? null : MarketItemsFragment.this.album_id;
                if (!is_services) {
                    KApplication.session.getMarketItems(-group_id, album_id, (int) offset, count, callback_load_more, getActivity());
                } else {
                    KApplication.session.getServicesItems(-group_id, album_id, (int) offset, count, callback_load_more, getActivity());
                }
            }
        };
        thread_loader.start();
    }




    private void refreshOnThread()
    {
        state = 1;
        showProgressBar(true);
        Thread thread_loader = new Thread() {
            public void run() {
                Integer count = 90;
                Long album_id = MarketItemsFragment.this.album_id == -1 ? null : MarketItemsFragment.this.album_id;
                if (!is_services) {
                    // A null offset asks for the first page, and the result goes to callback,
                    // which replaces the list.
                    KApplication.session.getMarketItems(-group_id, album_id, null, count, callback, getActivity());
                } else {
                    KApplication.session.getServicesItems(-group_id, album_id, null, count, callback, getActivity());
                }
            }
        };

        thread_loader.start();
    }

    private void requery() {
        // Skips redrawing when the fragment is detached or its activity is finishing; it assumes
        // displayData has already set the adapter.
        if ((getActivity() == null) || (getActivity().isFinishing()))
            return;
        ((MarketItemsAdapter)lv_album_list.getAdapter()).displayNewData(albums);
    }

    /**
     * Callbacks may arrive off the UI thread, so the adapter update is posted to it.
     */
    private void requeryOnUiThread() {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                requery();
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 13 is the request code used when an item is opened.
        if ((resultCode == Activity.RESULT_OK) && (13 == requestCode))
        {

            long deleted_item_id = 0;

            if (data != null)
            {
                deleted_item_id = data.getLongExtra("deleted_item_id", 0);
            }

            // A positive deleted id is removed locally without a network reload; any other OK
            // result from the item screen reloads the list.
            if (deleted_item_id > 0) {
                removeFromList(deleted_item_id);
                return;
            }

            refreshOnThread();
        }
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.callback.setActivity(activity);
    }

    public void onCreate(Bundle inState)
    {
        super.onCreate(inState);
        // Missing arguments default to group 0, album 0 and market items rather than services.
        this.group_id = getArguments().getLong("group_id", 0L);
        this.album_id = getArguments().getLong("album_id", 0L);
        this.is_services = getArguments().getBoolean("is_services", false);
        // Loads on first creation, and again when restored from saved state with no items held.
        if (inState == null || albums.isEmpty())
        {
            refreshOnThread();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inState)
    {
        // The adapter is attached here even if a load started in onCreate has not finished, so
        // early results can be redrawn.
        View view = inflater.inflate(R.layout.market_albums_list, container, false);
        lv_album_list = view.findViewById(R.id.lv_album_list);
        lv_album_list.setOnItemClickListener(this.album_click_listener);
        lv_album_list.setOnScrollListener(this.scrollListener);

        displayData();
        return view;
    }

    public final void removeFromList(long deleted_item_id) {
        MarketItem deleted_item = null;

        // A linear search removes only the first item with a matching id; if none matches, the
        // list and view are left unchanged.
        for (Object albumRaw : albums)
        {
            MarketItem album = (MarketItem) albumRaw;
            if (album.id == deleted_item_id)
            {
                deleted_item = album;
                break;
            }
        }

        if (deleted_item != null) {
            albums.remove(deleted_item);
            requeryOnUiThread();
        }

    }

}
