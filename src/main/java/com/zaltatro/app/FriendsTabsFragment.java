/*
 * Draws a row of friend-category buttons (all, online, mutual, requests, outgoing requests,
 * suggestions) and keeps one of them highlighted. A click reports the category key to the parent
 * fragment through TabListener and highlights that button. selectTab lets the parent highlight a
 * button by the same key without a click. paneButtons is the shared state: setupButtons fills it,
 * and setActivePaneButton selects within it and then scrolls the strip so the chosen button is in
 * view.
 */
package com.zaltatro.app;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;

import java.util.ArrayList;

public class FriendsTabsFragment extends Fragment implements TabSelector {
    /**
     * Holds the six category buttons in display order; selection is decided by reference equality
     * against this list.
     */
    public final ArrayList paneButtons = new ArrayList();

    private void makeTextUpperCase (View v)
    {
    	// Bold tab labels for material themes before Lollipop
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && ThemeColorsHelper.isMaterial(BaseActivity.Theme))
    	{
	        TextView tv = ((TextView)v.findViewById(R.id.all_text));
	        tv.setTypeface (null, Typeface.BOLD);
	        tv = ((TextView)v.findViewById(R.id.online_text));
	        tv.setTypeface (null, Typeface.BOLD);
	        tv = ((TextView)v.findViewById(R.id.mutual_text));
	        tv.setTypeface (null, Typeface.BOLD);
	        tv = ((TextView)v.findViewById(R.id.requests_text));
	        tv.setTypeface (null, Typeface.BOLD);
	        tv = ((TextView)v.findViewById(R.id.requests_text_outgoing));
	        tv.setTypeface (null, Typeface.BOLD);
	        tv = ((TextView)v.findViewById(R.id.suggestions_text));
	        tv.setTypeface (null, Typeface.BOLD);
    	}
    }
    
    private void scrollToTab (View v)
    {
    	try
    	{
	        int left = v.getLeft();
			
			View currentView = getView();
			if (currentView == null)
				return;
			
			// The fragment's root view is used as the scroll container; a root of another type
			// fails this cast and is reported by the catch below.
			HorizontalScrollView scrollContainer = (HorizontalScrollView)currentView;
	
			// The strip stops getDIP(32) to the left of the button. For the first button left is
			// near 0, so the offset goes negative, and smoothScrollTo clamps it to 0.
			int scrollToOffset = left - Helper.getDIP (32);
			
			scrollContainer.smoothScrollTo(scrollToOffset, 0);
    	}
    	catch (Throwable ex)
    	{
    		ex.printStackTrace();
    		Helper.reportError (ex);
    	}
    }
    
    private void setupButtons (View v)
    {
    	// Custom themes give every button and the stub the tab background drawable from
    	// ColorTheme.
    	if (BaseActivity.IsCustomTheme)
    	{
	        v.findViewById(R.id.action_all).setBackground (ColorTheme.getColorTheme().getTabItemBgDrawable());
	        v.findViewById(R.id.action_online).setBackground (ColorTheme.getColorTheme().getTabItemBgDrawable());
	        v.findViewById(R.id.action_mutual).setBackground (ColorTheme.getColorTheme().getTabItemBgDrawable());
	        v.findViewById(R.id.action_requests).setBackground (ColorTheme.getColorTheme().getTabItemBgDrawable());
	        v.findViewById(R.id.action_requests_outgoing).setBackground (ColorTheme.getColorTheme().getTabItemBgDrawable());
	        v.findViewById(R.id.action_suggestions).setBackground (ColorTheme.getColorTheme().getTabItemBgDrawable());
	        v.findViewById(R.id.stub).setBackground (ColorTheme.getColorTheme().getTabItemBgDrawable());
    	}
    	
        // The parent fragment must implement TabListener, or the cast throws on click. The keys
        // sent here match the keys that selectTab accepts.
        v.findViewById(R.id.action_all).setOnClickListener (new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick(View v) {
	            	((TabListener)getParentFragment()).onTabSelected("All");
	            	setActivePaneButton(v);
	        	}
	        }
        );

        v.findViewById(R.id.action_online).setOnClickListener (new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick(View v) {
	            	((TabListener)getParentFragment()).onTabSelected("Online");
	            	setActivePaneButton(v);
	        	}
	        }
        );

        v.findViewById(R.id.action_mutual).setOnClickListener (new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick(View v) {
	            	((TabListener)getParentFragment()).onTabSelected("Mutual");
	            	setActivePaneButton(v);
	        	}
	        }
        );
        
        v.findViewById(R.id.action_requests).setOnClickListener (new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick(View v) {
	            	((TabListener)getParentFragment()).onTabSelected("Requests");
	            	setActivePaneButton(v);
	        	}
	        }
        );
        
        v.findViewById(R.id.action_requests_outgoing).setOnClickListener (new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick(View v) {
	            	((TabListener)getParentFragment()).onTabSelected("RequestsOutgoing");
	            	setActivePaneButton(v);
	        	}
	        }
        );
        
        v.findViewById(R.id.action_suggestions).setOnClickListener (new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick(View v) {
	            	((TabListener)getParentFragment()).onTabSelected("Suggestions");
	            	setActivePaneButton(v);
	        	}
	        }
        );
        
        // The list must be filled before the initial selection below, because setActivePaneButton
        // only touches views in it.
        paneButtons.add(v.findViewById(R.id.action_all));
        paneButtons.add(v.findViewById(R.id.action_online));
        paneButtons.add(v.findViewById(R.id.action_mutual));
        paneButtons.add(v.findViewById(R.id.action_requests));
        paneButtons.add(v.findViewById(R.id.action_requests_outgoing));
        paneButtons.add(v.findViewById(R.id.action_suggestions));
        
        // All starts highlighted. This runs inside onCreateView, before getView() returns the new
        // view, so scrollToTab exits early and the strip is not scrolled.
        setActivePaneButton(v.findViewById(R.id.action_all));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View v = inflater.inflate(R.layout.friends_tabs, container, false);

        setupButtons(v);
        makeTextUpperCase (v);
        
        return v;
    }

    /**
     * Does nothing before the view exists. Your own profile hides mutual; another user's profile
     * hides both request buttons and suggestions. Nothing here shows them again, so a later call
     * with the other value leaves four buttons hidden.
     */
    public void setIsMe(boolean isMe) {
    	View v = getView();
    	if (v == null)
    		return;
    	
    	if (isMe)
    	{
        	v.findViewById(R.id.action_mutual).setVisibility(View.GONE);
    	}
    	else
    	{
        	v.findViewById(R.id.action_requests).setVisibility(View.GONE);
        	v.findViewById(R.id.action_requests_outgoing).setVisibility(View.GONE);
        	v.findViewById(R.id.action_suggestions).setVisibility(View.GONE);
    	}
    }
    
	/**
	 * Needs the view to exist; an unknown key leaves the highlight unchanged.
	 */
	@Override
	public void selectTab(String tab)
	{
	    if (tab.equals("All"))
        	setActivePaneButton(getView().findViewById(R.id.action_all));
    	if (tab.equals("Online"))
        	setActivePaneButton(getView().findViewById(R.id.action_online));
  	    if (tab.equals("Mutual"))
        	setActivePaneButton(getView().findViewById(R.id.action_mutual));
  	    if (tab.equals("Requests"))
        	setActivePaneButton(getView().findViewById(R.id.action_requests));
  	    if (tab.equals("RequestsOutgoing"))
        	setActivePaneButton(getView().findViewById(R.id.action_requests_outgoing));
  	    if (tab.equals("Suggestions"))
        	setActivePaneButton(getView().findViewById(R.id.action_suggestions));
	}
	
    /**
     * A view not in paneButtons clears every highlight but is still scrolled to.
     */
    public void setActivePaneButton(View v)
    {
        for (Object o : paneButtons)
        {
            View button = (View) o;
            if (button == v)
                button.setSelected(true);
            else
                button.setSelected(false);
        }

        scrollToTab (v);
    }
}
