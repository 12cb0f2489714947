/*
 * Shows the user's friend lists and returns the one tapped to the calling activity as a result
 * before finishing it. Lists come first from FriendsListsHelper's cache. Only when that is null or
 * empty, or on refresh, a worker thread asks the session for them, and callback_friendsLists
 * stores the result in mLists and redraws through the UI thread. displayLists joins the data to
 * the list view, creating the adapter once and reusing it for later data and later views.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.zaltatro.app.api.FriendsList;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.FriendsListsHelper;

import java.util.ArrayList;

public class FriendsListsFragment extends BaseFragment {
	public ArrayList<FriendsList> mLists;
	public FriendsListsAdapter adapter;
	public ListView lv_list;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        mLists = FriendsListsHelper.getFriendsLists();
        // A cached non-empty result skips the request; an empty cache counts as missing.
        if (mLists == null || mLists.isEmpty())
        	getFriendsList();
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate (R.layout.friends_lists_layout, container, false);
        
        lv_list = ((ListView)v.findViewById(R.id.lv_list));

        lv_list.setOnItemClickListener(onItemClickListener);
        
        // Runs even if mLists is still null; the adapter then starts empty until the callback
        // delivers data.
        displayLists();

        return v;
    }
    
    @Override
    public void onDestroy()
    {    
        if (lv_list != null)
        {
        	// Detaching the adapter on destroy drops the list view's reference to it.
        	lv_list.setAdapter(null);
        }
    	
    	super.onDestroy();
    }
    
    public final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick (@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) 
        {
        	try
        	{
        		// The tag is the list id set by the adapter's getView; blank rows carry null and
        		// are ignored.
        		Integer lid = (Integer)view.getTag();
        		if (lid != null)
        			selectListAndFinish (lid);
         	}
        	catch (Throwable ex)
        	{
        		ex.printStackTrace();
        		
        		Helper.reportError (ex);
        	}
        }
    };
    
    public final Callback callback_friendsLists = new Callback (getActivity())
    {
	    @Override
	    public void ready(final Object object)
	    {
	    	showProgressBar (false);
	    	
	    	@SuppressWarnings("unchecked")
			ArrayList<FriendsList> friendsLists = (ArrayList<FriendsList>)object;
	    	// The delivered list replaces mLists wholesale and is not merged with the cached
	    	// lists.
	    	mLists = friendsLists;
	    	// The redraw is posted to the UI thread because getFriendsList starts the request on a
	    	// worker thread.
	    	displayListsInUiThread();
	    }
	    
	    @Override
	    public void error(Throwable error) {
	    	showProgressBar (false);
	    	super.error(error);
	    }
    };
    
    private void getFriendsList()
    {
    	showProgressBar (true);
    	
    	// The session call runs off the UI thread. Its result or error arrives through
    	// callback_friendsLists, which also hides the progress bar shown above.
    	Thread thread = new Thread()
        {
            @Override
            public void run()
            {
            	KApplication.session.friendsLists (null, true, callback_friendsLists, getActivity());
            }
        };
        thread.start();
    }
    
    @Override
    public void onRefreshButton()
    {
    	getFriendsList();
    }
    
    public final void selectListAndFinish (int listId)
    {
    	Intent intent = new Intent();
        intent.putExtra("com.zaltatro.app.list_id", listId);
    	// The caller receives RESULT_OK with the chosen id under the list_id extra, and then this
    	// fragment's activity closes.
    	getActivity().setResult (Activity.RESULT_OK, intent);
    	getActivity().finish();
    }
    
    public final void displayLists()
    {
    	try
    	{
            // The first call creates and attaches the adapter. Later calls swap its data and
            // attach it to a recreated list view.
            if (adapter == null)
            {
            	adapter = new FriendsListsAdapter(mLists, getActivity());
            	lv_list.setAdapter(adapter);
           	}
        	else
        	{
        		adapter.setData(mLists);
        		if (lv_list.getAdapter() != adapter)
        			lv_list.setAdapter(adapter);
        	}
    	}
    	catch (Exception ex)
    	{
    		Helper.reportError (ex);
    		ex.printStackTrace();
    	}
    }
    
    public final void displayListsInUiThread()
    {
    	// A result arriving after the fragment is detached, or while its activity is finishing, is
    	// dropped.
    	if (getActivity() == null || getActivity().isFinishing())
            return;
    
        FragmentActivity activity = getActivity();
        activity.runOnUiThread (new Runnable()
        {
        	@Override
        	public void run()
        	{
        		displayLists();
        	}
        });
    }
}
