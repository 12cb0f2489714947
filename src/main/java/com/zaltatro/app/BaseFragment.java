/*
 * Base class for the app's fragments that combines UI helpers with a small manager for cursor
 * lifecycles. Toasts and the swipe-refresh indicator are posted to the activity's UI thread and
 * skipped once the fragment is detached. Cursors passed to startManagingCursor are requeried from
 * onStart on every start after the first and closed in onDestroy, and every access to that shared
 * list is synchronized on it. showProgressBar records the refresh state and hands it to the
 * hosting activity, while subclasses override the empty hooks such as onRefreshButton,
 * fillMenuItems and jumpTop.
 */
package com.zaltatro.app;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.LeakDetector;

import java.util.ArrayList;

public class BaseFragment extends Fragment {		
	/**
	 * Last value passed to showProgressBar, read back through getRefreshState.
	 */
	public boolean refreshState=false;
	public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Gives each listed id found under parentView the custom theme's button background; ids with
     * no view are skipped, and nothing changes unless a custom theme is active.
     */
    static public void setButtonsBg(View parentView, int[] buttonIds){

        if( BaseActivity.IsCustomTheme )
            for(int i=0; i< buttonIds.length; i++){
                View view=parentView.findViewById(buttonIds[i]);
                if( view!=null ) {
                    view.setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
                }
            }
    }


    /**
     * getText throws IllegalStateException when the fragment has no context; that case is dropped
     * silently, so no toast appears.
     */
    public void displayToast(int resid){
    	try{
    		displayToast(getText(resid));
    	} catch(IllegalStateException e){
        }
    }

    public void displayToast(final CharSequence text){
    	displayToast(text.toString());
    }

    public void displayToast(final String text) {
    	if( getActivity()==null ) return;
    	
    	getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Checked again inside the runnable because the fragment can detach between
				// posting and running.
				if( getActivity()==null ) return;
				Toast toast = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT);
				toast.show();
			}
    	});
    }

    public void fillMenuItems(Menu menu) {    	
	}
    
    public boolean getRefreshState(){
    	return refreshState;
    }
    
    public void jumpTop() {		
	}

    public void hideSwipeRefreshIndicator(){
        // Returns early when detached or before initSwipeRefreshLayout has run; the inner null
        // check covers onDestroy clearing the field before the runnable executes.
        if( getActivity()==null || swipeRefreshLayout==null ) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( swipeRefreshLayout!=null )
                    swipeRefreshLayout.setRefreshing(false);
            }
        });


    }

    /**
     * The root view must contain R.id.swipeRefreshLayout, or the listener call throws a
     * NullPointerException. Pulling down calls onRefreshButton, which subclasses override. The
     * transparent theme gets its own spinner background, other dark themes get a dark grey one,
     * and light themes keep the default.
     */
    public void initSwipeRefreshLayout(View rootView){
        swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this::onRefreshButton);

        swipeRefreshLayout.setColorSchemeColors(ThemeColorsHelper.getNotifyBgColor(BaseActivity.Theme));

        if( BaseActivity.Theme == R.style.KateTransparent)
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.activity_transparent_bg));
        else
        if( !ThemeColorsHelper.isLightTheme() ){
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(0xff333333);
        }
    }

    public void onRefreshButton() {		
	}

    public void onCommitContent(Uri uri) {		
	}

    public boolean firstOnStart=true;
	@Override
	public void onStart() {
		super.onStart();
		// Skips the first start, when the cursors were just created; each later start requeries
		// them.
		if( !firstOnStart )
			requeryManagedCursors();
		
		firstOnStart=false;
	}

    public BaseFragment() {
        super();
        // Every instance is handed to LeakDetector at construction.
        LeakDetector.getInstance().monitorObject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showProgressBar(boolean state){
    	refreshState=state;
    	
    	if( getActivity()!=null ){
    		FragmentActivity activity=getActivity();
    		
    		// Tab activities read the state themselves through displayRefreshState; other
    		// BaseActivity hosts get it passed in.
    		if( activity instanceof KTabActivity ){
    			((KTabActivity)activity).displayRefreshState();
    		} else if( activity instanceof BaseActivity ){
    			((BaseActivity)activity).showProgressBar(refreshState);
    		}

            // Only false stops the swipe spinner; true leaves it as it is.
            if( !state )
                hideSwipeRefreshIndicator();
    	}
    }

    public void setButtonsBg(View parentView){

        if( !BaseActivity.IsCustomTheme )
            return;

        int buttonIds[] ={R.id.fl_button_bg, R.id.fl_button_bg2};
        setButtonsBg(parentView, buttonIds);

    }


    public final ArrayList<Cursor> managedCursors=new ArrayList<Cursor>();
    /**
     * Registers a cursor that is requeried on restart and closed in onDestroy()
     */
    public void startManagingCursor(Cursor cursor){
    	synchronized (managedCursors) {
    		managedCursors.add(cursor);
    	}
	}

    /**
     * Only unregisters the cursor; it is not closed here.
     */
    public void stopManagingCursor(Cursor cursor){
        synchronized (managedCursors) {
        	managedCursors.remove(cursor);
    	}
	}

    public void requeryManagedCursors(){
		// More than five cursors is reported as an error, but all are still requeried; a throw
		// from one cursor ends the loop and is reported.
		try{
			Log.i("Kate.BaseFragment", "requeryManagedCursors size="+this.managedCursors.size());
			synchronized (managedCursors) {
				if(this.managedCursors.size()>5){
					Helper.reportError( new Exception("Too much cursors managed in "+this.getClass()) );
				}
				for (Cursor cursor : managedCursors) {
					cursor.requery();
				}
			}

		} catch(Throwable e){
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	@Override
    public void onDestroy() {
		super.onDestroy();

        // Each cursor still registered is closed here, so the fragment owns registered cursors
        // until stopManagingCursor.
        synchronized (managedCursors) {
            for (Cursor cursor : managedCursors) {
                cursor.close();
            }
            managedCursors.clear();
        }

        swipeRefreshLayout=null;
	}

}
