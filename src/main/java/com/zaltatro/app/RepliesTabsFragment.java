/*
 * Shows two tab buttons, All and Online, and marks one of them as selected. A click reports the
 * tab name to the host activity through TabListener and then marks the clicked button. selectTab
 * marks a button without notifying the listener. The host is captured in onAttach, which runs
 * before onCreateView wires up the click handlers.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class RepliesTabsFragment extends Fragment implements TabSelector {
  /**
   * Set from the host activity in onAttach; a host that does not implement TabListener fails there
   * with ClassCastException.
   */
  public TabListener listener;
  
  /**
   * The buttons whose selected state setActivePaneButton manages; filled in setupButtons.
   */
  public final ArrayList<View> paneButtons = new ArrayList<View>();
  
  private void makeTextUpperCase(View view) {
    // Below API 21 with a Material theme, both tab labels are set bold. Otherwise they
    // stay as laid out.
    if (Build.VERSION.SDK_INT < 21 && ThemeColorsHelper.isMaterial(BaseActivity.Theme)) {
      TextView textView = (TextView)view.findViewById(R.id.replies_text);
      ((TextView)view.findViewById(R.id.comments_text)).setTypeface(null, Typeface.BOLD);
      textView.setTypeface(null, Typeface.BOLD);
    } 
  }
  
  private void setupButtons(View view) {
    if (BaseActivity.IsCustomTheme) {
      // With a custom theme, each button takes its background from the current color theme's tab
      // item drawable.
      view.findViewById(R.id.action_all).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
      view.findViewById(R.id.action_online).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
    } 
    view.findViewById(R.id.action_all).setOnClickListener(new View.OnClickListener() {
          public void onClick(View button) {
            RepliesTabsFragment.this.listener.onTabSelected("All");
            RepliesTabsFragment.this.setActivePaneButton(button);
          }
        });
    view.findViewById(R.id.action_online).setOnClickListener(new View.OnClickListener() {
          public void onClick(View button) {
            RepliesTabsFragment.this.listener.onTabSelected("Online");
            RepliesTabsFragment.this.setActivePaneButton(button);
          }
        });
    this.paneButtons.add(view.findViewById(R.id.action_all));
    this.paneButtons.add(view.findViewById(R.id.action_online));
    // All starts selected, and this call must come after both buttons are registered in
    // paneButtons.
    setActivePaneButton(view.findViewById(R.id.action_all));
  }
  
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.listener = (TabListener)activity;
  }
  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.replies_tabs, container, false);
    setupButtons(view);
    makeTextUpperCase(view);
    return view;
  }
  
  /**
   * Needs the view to exist, since it uses getView; strings other than All and Online change
   * nothing and notify no one.
   */
  public void selectTab(String tab) {
    if (tab.equals("All"))
      setActivePaneButton(getView().findViewById(R.id.action_all)); 
    if (tab.equals("Online"))
      setActivePaneButton(getView().findViewById(R.id.action_online)); 
  }
  
  public void setActivePaneButton(View activeButton) {
    Iterator<View> iterator = this.paneButtons.iterator();
    while (iterator.hasNext()) {
      View view = iterator.next();
      // Compares by identity, so a view not in paneButtons leaves every button deselected.
      if (view == activeButton) {
        view.setSelected(true);
        continue;
      } 
      view.setSelected(false);
    } 
  }
}
