/*
 * Shows a paged list of the gifts a user has received, and defaults to the signed-in user. Loading
 * runs on background threads through Session.getGifts, and the results arrive in two Callback
 * objects: gifts_callback replaces the list from the start, and load_more_gifts_callback appends
 * the next page at offset gifts.size(). The shared state field gates paging: the scroll listener
 * asks for a page only while state is 0, and each callback sets it to 0, 2 or 3. Results are
 * passed to the UI thread, where a GiftsListAdapter is created on the first data and later
 * refreshed with the whole list.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltatro.app.api.GiftItem;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.session.Session;
import com.zaltatro.utils.ScrollPauser;

import java.util.ArrayList;

public class GiftsFragment extends BaseFragment {
  public ListView lv_list;
  public GiftsListAdapter adapter;
  public Long user_id;
  /**
   * Page size sent with every getGifts request, for the first page and for each later page.
   */
  public final Long count = 20L;
  // -1 not loaded, 0 idle, 1 loading, 2 error, 3 no more items
  public int state = -1;
  public final ScrollPauser pauser = new ScrollPauser();
  /**
   * All gifts loaded so far, in page order; its size is the offset of the next page request.
   */
  public ArrayList gifts = new ArrayList();
  public boolean is_me = false;

  /**
   * Built while the fragment is not yet attached, so onAttach hands it the activity later.
   * Receives the first page and replaces the whole list.
   */
  public final Callback gifts_callback = new Callback(getActivity()) {

    @Override
    public void error(Throwable ex) {
      super.error(ex);
      // State 2 stops further paging, because onScroll loads only from state 0; onRefreshButton
      // still starts a reload.
      state = 2;
      showProgressBar(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void ready(Object data) {
      final ArrayList gifts = (ArrayList) data;
      // On a null result the previous list is kept, and its emptiness still decides the state.
      if(gifts != null) {
        GiftsFragment.this.gifts = gifts;

        // Only positive sender ids are users; negative ones are groups and are not collected here.
        ArrayList missing_ids = new ArrayList();
        for(Object o : gifts) {
          GiftItem git = (GiftItem) o;
          if (git.from_id != null && git.from_id > 0)
            missing_ids.add(git.from_id);
        }
        KApplication.getMissingUsers(missing_ids);
      }

      if(!GiftsFragment.this.gifts.isEmpty()) {
        state = 0;
      } else {
        state = 3;
      }
      displayDataInUI(GiftsFragment.this.gifts);
      showProgressBar(false);
    }

  };

  public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      if(totalItemCount == 0) return;
      // Fires when the last visible row is within two of the end: with 20 rows, first 15 and 3
      // visible gives 18 >= 18, so the next page is requested.
      if(firstVisibleItem + visibleItemCount >= totalItemCount - 2) {
        if(state == 0) {
          Log.i("Kate.GiftsFragment", "Loading more");
          // Setting state to 1 before starting the thread stops later scroll events from firing
          // duplicate requests.
          state = 1;
          loadMore();
          showProgressBar(true);
        }
      }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      pauser.scrollStateChanged(scrollState);
    }

  };

  public final Callback load_more_gifts_callback = new Callback(getActivity()) {

    @SuppressWarnings("unchecked")
    @Override
    public void ready(Object data) {
      final ArrayList gifts = (ArrayList) data;

      if(gifts != null) {
        ArrayList missing_ids = new ArrayList();
        for(Object o : gifts) {
          GiftItem git = (GiftItem) o;
          if (git.from_id != null && git.from_id > 0)
            missing_ids.add(git.from_id);
        }
        KApplication.getMissingUsers(missing_ids);

        GiftsFragment.this.gifts.addAll(gifts);
        // An empty page means there is nothing more, so state 3 ends paging; a null result instead
        // returns to 0, so the next scroll tries again.
        if(!gifts.isEmpty()) {
          state = 0;
        } else {
          state = 3;
        }
        displayDataInUI(GiftsFragment.this.gifts);
      } else {
        state = 0;
      }

      showProgressBar(false);
    }

    @Override
    public void error(Throwable ex) {
      super.error(ex);
      state = 2;
      showProgressBar(false);
    }

  };

  public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
      // The tag is the GiftItem set by GiftsListAdapter.getView; a positive from_id opens a user
      // profile, a negative one opens the group with the negated id, and zero or null does
      // nothing.
      final GiftItem gi = (GiftItem) view.getTag();

      if (gi != null && gi.from_id != null && gi.from_id > 0) {
        Helper.ShowProfile(String.valueOf(gi.from_id), getActivity());
      }

      // группа
      if (gi != null && gi.from_id != null && gi.from_id < 0) {
        Helper.showGroup(-gi.from_id, getActivity());
      }
    }

  };

  private void loadMore() {
    final Thread t = new Thread() {

      @Override
      public void run() {
        if (KApplication.session == null) return;
        // The offset is the count already held, e.g. 40 after two full pages, so the request
        // continues where the list ends.
        final Long offset = Long.valueOf(gifts.size());
        KApplication.session.getGifts(user_id, offset, count, load_more_gifts_callback, getActivity());
      }

    };
    t.start();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    gifts_callback.setActivity(activity);
    load_more_gifts_callback.setActivity(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Bundle args = getArguments();
    // A missing or 0 user id means the signed-in user, whose id is read from the session.
    user_id = args.getLong("com.zaltatro.app.user_id", 0);
    final long my_id = Long.parseLong(KApplication.session.getMid());
    if(user_id == 0) {
      user_id = my_id;
    }
    is_me = user_id == my_id;
    // The first page is fetched only on first creation, not when restoring from saved state.
    if(savedInstanceState == null) refreshInThread();
    state = 0;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.gifts_list_fragment, container, false);

    lv_list = (ListView) v.findViewById(R.id.lv_gifts_list);
    lv_list.setOnItemClickListener(onItemClickListener);
    lv_list.setOnScrollListener(scrollListener);

    return v;

  }

  @Override
  public void onDestroy() {
    lv_list.setAdapter(null);
    super.onDestroy();
  }

  @Override
  public void onRefreshButton() {
    // A refresh is not started while state is 1, so it cannot overlap a page request started from
    // this fragment.
    if(state == 1) return;
    state = 1;
    refreshInThread();
  }

  public void refreshInThread() {
    showProgressBar(true);

    final Thread t = new Thread() {

      @Override
      public void run() {

        Session session = KApplication.session;
        if (session == null) return;

        // A null offset asks for the first page; the result goes to gifts_callback, which replaces
        // the list.
        session.getGifts(user_id, null, count, gifts_callback, getActivity());
      }

    };

    t.start();
  }

  private void displayData(ArrayList data) {
    try {
      // The adapter is created on the first data delivery and reused afterwards.
      if (adapter == null) {
        adapter = new GiftsListAdapter(getActivity(), is_me);
        lv_list.setAdapter(adapter);
      }

      adapter.displayData(data);
    } catch (Exception ex) {
      Helper.reportError(ex);
      displayToast(ex.getMessage());
      ex.printStackTrace();
    }
  }

  private void displayDataInUI(final ArrayList data) {
    // Callbacks may run off the UI thread; results are dropped if the fragment is detached or its
    // activity is finishing.
    if (getActivity() == null || getActivity().isFinishing()) return;
    getActivity().runOnUiThread(new Runnable() {

      @Override
      public void run() {
        displayData(data);
      }

    });
  }
}
