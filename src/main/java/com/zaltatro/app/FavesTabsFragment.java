/*
 * Shows a row of eight tab buttons for the favourites pager; getView is cast to
 * HorizontalScrollView when scrolling, so the layout root must be one. A click on a button reports
 * its tab id to the parent fragment through TabListener and highlights the button. The parent
 * calls selectTab when the pager moves, and selectTab maps the id back to its button. paneButtons
 * holds the current view's buttons, so setActivePaneButton can select exactly one and scroll it
 * into view. The list is cleared in onDestroyView so a new view does not keep old buttons.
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

public class FavesTabsFragment extends Fragment implements TabSelector {

	/**
	 * Filled in setupButtons and emptied in onDestroyView; setActivePaneButton walks it to select
	 * one button and clear the rest.
	 */
	public final ArrayList paneButtons=new ArrayList();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.faves_tabs, container, false);

		setupButtons(v);

		TextView t = (TextView)v.findViewById(R.id.posts_text);
		// The posts label is the posts title plus " - " and the liked string, and the videos label
		// gets a heart character appended.
		t.setText(KApplication.current.getText(R.string.str_title_posts) + " - " + KApplication.current.getString(R.string.liked));

		t = (TextView)v.findViewById(R.id.videos_text);
		t.setText(KApplication.current.getText(R.string.title_videos_info) + " \u2764");

		makeTextUpperCase(v);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		paneButtons.clear();
	}

	public final void makeTextUpperCase(View v) {
		// On pre-Lollipop devices with a Material theme the tab labels are made bold
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && ThemeColorsHelper.isMaterial(BaseActivity.Theme)) {
			TextView tv = (TextView)v.findViewById(R.id.users_text);
			tv.setTypeface(null, Typeface.BOLD);

			tv = (TextView)v.findViewById(R.id.groups_text);
			tv.setTypeface(null, Typeface.BOLD);

			tv = (TextView)v.findViewById(R.id.photos_text);
			tv.setTypeface(null, Typeface.BOLD);

			tv = (TextView)v.findViewById(R.id.fave_videos_text);
			tv.setTypeface(null, Typeface.BOLD);

			tv = (TextView)v.findViewById(R.id.videos_text);
			tv.setTypeface(null, Typeface.BOLD);

			tv = (TextView)v.findViewById(R.id.posts_text);
			tv.setTypeface(null, Typeface.BOLD);

			tv = (TextView)v.findViewById(R.id.fave_posts_text);
			tv.setTypeface(null, Typeface.BOLD);

			tv = (TextView)v.findViewById(R.id.links_text);
			tv.setTypeface(null, Typeface.BOLD);
		}
	}

	@Override
	public void selectTab(String tabId) {
		// The checks are independent, so an unknown id leaves the selection unchanged.
		if(tabId.equals("people")){
			setActivePaneButton(getView().findViewById(R.id.action_users));
		}

		if(tabId.equals("groups")){
			setActivePaneButton(getView().findViewById(R.id.action_groups));
		}

		if(tabId.equals("photos")){
			setActivePaneButton(getView().findViewById(R.id.action_photos));
		}

		if(tabId.equals("fave_videos")){
			setActivePaneButton(getView().findViewById(R.id.action_fave_videos));
		}

		if(tabId.equals("videos")){
			setActivePaneButton(getView().findViewById(R.id.action_videos));
		}

		if(tabId.equals("posts")){
			setActivePaneButton(getView().findViewById(R.id.action_posts));
		}

		if(tabId.equals("fave_posts")){
			setActivePaneButton(getView().findViewById(R.id.action_fave_posts));
		}

		if(tabId.equals("links")){
			setActivePaneButton(getView().findViewById(R.id.action_links));
		}
	}

	public final void setupButtons(View view) {

		// Under a custom theme each tab button and the stub view get the theme's tab background
		// drawable.
		if (BaseActivity.IsCustomTheme) {

			view.findViewById(R.id.action_users).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
			view.findViewById(R.id.action_groups).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
			view.findViewById(R.id.action_photos).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
			view.findViewById(R.id.action_videos).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());

			view.findViewById(R.id.action_fave_videos).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
			view.findViewById(R.id.action_posts).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
			view.findViewById(R.id.action_fave_posts).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
			view.findViewById(R.id.action_links).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());

			view.findViewById(R.id.stub).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());

		}


		// Each click handler casts the parent fragment to TabListener, so this fragment must be a
		// child of one, as FavesActivity is.
		view.findViewById(R.id.action_users).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((TabListener)getParentFragment()).onTabSelected("people");
				setActivePaneButton(v);
			}
		});

		view.findViewById(R.id.action_groups).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((TabListener)getParentFragment()).onTabSelected("groups");
				setActivePaneButton(v);
			}
		});

		view.findViewById(R.id.action_photos).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((TabListener)getParentFragment()).onTabSelected("photos");
				setActivePaneButton(v);
			}
		});

		view.findViewById(R.id.action_fave_videos).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((TabListener)getParentFragment()).onTabSelected("fave_videos");
				setActivePaneButton(v);
			}
		});

		view.findViewById(R.id.action_videos).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((TabListener)getParentFragment()).onTabSelected("videos");
				setActivePaneButton(v);
			}
		});

		view.findViewById(R.id.action_posts).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((TabListener)getParentFragment()).onTabSelected("posts");
				setActivePaneButton(v);
			}
		});

		view.findViewById(R.id.action_fave_posts).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((TabListener)getParentFragment()).onTabSelected("fave_posts");
				setActivePaneButton(v);
			}
		});

		view.findViewById(R.id.action_links).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				((TabListener)getParentFragment()).onTabSelected("links");
				setActivePaneButton(v);
			}
		});

		// Order here matches the tab order in FavesActivity, though only membership matters to
		// setActivePaneButton.
		paneButtons.add(view.findViewById(R.id.action_users));
		paneButtons.add(view.findViewById(R.id.action_groups));
		paneButtons.add(view.findViewById(R.id.action_photos));
		paneButtons.add(view.findViewById(R.id.action_fave_videos));
		paneButtons.add(view.findViewById(R.id.action_videos));
		paneButtons.add(view.findViewById(R.id.action_posts));
		paneButtons.add(view.findViewById(R.id.action_fave_posts));
		paneButtons.add(view.findViewById(R.id.action_links));

		// The users button starts selected, matching the pager's first page "people".
		setActivePaneButton(view.findViewById(R.id.action_users));
	}

	public void setActivePaneButton(View v) {
		for(Object o : paneButtons){
			View b = (View) o;
			// Buttons are compared by reference; a view not in the list leaves every button
			// unselected but is still scrolled to.
			if(b==v) b.setSelected(true);
			else b.setSelected(false);
		}

		scrollToTab(v);
	}

	public final void scrollToTab(View v) {
		// scroll so that the tab sits just right of the scroll view's left edge
		int scrollTo;
		try {

			// getLeft is relative to the button's parent, e.g. left 300 px with 32 dip equal to 64
			// px at density 2 scrolls to 236.
			scrollTo = v.getLeft();

			final View view1 = getView();
			// After the view is destroyed there is nothing to scroll.
			if (view1 == null) return;

			((HorizontalScrollView)view1).smoothScrollTo(scrollTo - Helper.getDIP(32), 0);
		} catch (Throwable e) {
			e.printStackTrace();


			// Any failure here, including a root that is not a HorizontalScrollView, is logged and
			// reported instead of crashing.
			Helper.reportError(e);
		}


	}

}
