package com.zaltatro.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;

import java.util.ArrayList;

/**
 * Phone tab strip with four buttons: news, profile, messages and friends. Clicks send a tab tag to
 * the host's TabListener, and a badge shows the new-message count.
 */
public class MainPhoneTabsFragment extends Fragment implements TabSelector {

    public final ArrayList paneButtons = new ArrayList();
    public TextView messagesCounter;
    public TabListener listener;
    /**
     * The callback only forwards the value. displayMessagesCounter posts its work to the UI
     * thread, so the counter can call this from any thread.
     */
    public final Counter.CounterListener messagesCounterListener = new Counter.CounterListener() {
        @Override
        public void changed(final int value) {
            displayMessagesCounter(value);
        }
    };

    private void makeTextUpperCase(View v) {
        // This only has an effect below API 21 with a material theme, where the four labels are
        // set bold. On other versions and themes the labels are left unchanged.
        if (Build.VERSION.SDK_INT < 21 && ThemeColorsHelper.isMaterial(BaseActivity.Theme)) {
            ((TextView) v.findViewById(R.id.profile_text)).setTypeface(null, Typeface.BOLD);
            ((TextView) v.findViewById(R.id.news_text)).setTypeface(null, Typeface.BOLD);
            ((TextView) v.findViewById(R.id.messages_text)).setTypeface(null, Typeface.BOLD);
            ((TextView) v.findViewById(R.id.friends_text)).setTypeface(null, Typeface.BOLD);
        }
    }

    private final OnClickListener newsClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Before onAttach has set listener, a click neither switches the tab nor moves the
            // highlight. The click is still reported.
            if (listener != null) {
                listener.onTabSelected("PostsNewsActivityTab");
                setActivePaneButton(view);
            }
            Helper.reportItemClick(getActivity().getClass().getSimpleName(), "tab_news");
        }
    };
    private final OnClickListener profileClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onTabSelected("ProfileTab");
                setActivePaneButton(view);
            }
            Helper.reportItemClick(getActivity().getClass().getSimpleName(), "tab_profile");
        }
    };
    private final OnClickListener messagesClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onTabSelected("MessagesTab");
                setActivePaneButton(view);
            }
            Helper.reportItemClick(getActivity().getClass().getSimpleName(), "tab_messages");
        }
    };
    private final OnClickListener friendsClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onTabSelected("FriendsTab");
                setActivePaneButton(view);
            }
            Helper.reportItemClick(getActivity().getClass().getSimpleName(), "tab_friends");
        }
    };

    /**
     * A value of 0 hides the badge. Any other value, negative included, is shown as text. The
     * activity must still be attached when this is called, because getActivity() is used to reach
     * the UI thread.
     */
    public final void displayMessagesCounter(final int value) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (value != 0) {
                    messagesCounter.setText(Integer.toString(value));
                    messagesCounter.setVisibility(View.VISIBLE);
                } else {
                    messagesCounter.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setupButtons(View v) {
        // Themed tab backgrounds are applied only with a custom theme and tabs at the top. The
        // bottom layout keeps its own backgrounds.
        if (BaseActivity.IsCustomTheme && !MainActivity.isTabsBottom()) {
            v.findViewById(R.id.action_news).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.action_profile).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.action_messages).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
            v.findViewById(R.id.action_friends).setBackground(ColorTheme.getColorTheme().getTabItemBgDrawable());
        }

        v.findViewById(R.id.action_news).setOnClickListener(newsClick);
        v.findViewById(R.id.action_profile).setOnClickListener(profileClick);
        v.findViewById(R.id.action_messages).setOnClickListener(messagesClick);
        v.findViewById(R.id.action_friends).setOnClickListener(friendsClick);


        // Only these four buttons take part in the selection highlight.
        paneButtons.add(v.findViewById(R.id.action_news));
        paneButtons.add(v.findViewById(R.id.action_profile));
        paneButtons.add(v.findViewById(R.id.action_messages));
        paneButtons.add(v.findViewById(R.id.action_friends));
        // News starts selected whether or not it is visible.
        setActivePaneButton(v.findViewById(R.id.action_news));
    }


    /**
     * Defaults to false, so the friends button stays as the layout defines it until the preference
     * is set.
     */
    public final boolean friendsButtonEnabled() {
        String friendsButtonKey = getString(R.string.key_friends_button);
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean(friendsButtonKey, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TabListener, or this cast throws when the fragment is
        // attached.
        listener = (TabListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tab position decides which layout is used. The setupButtons background rule also
        // depends on it.
        final View v = inflater.inflate(MainActivity.isTabsBottom() ? R.layout.main_phone_tabs_bottom : R.layout.main_phone_tabs, container, false);

        messagesCounter = (TextView) v.findViewById(R.id.messages_counter);
        messagesCounter.setBackground(ColorTheme.getColorTheme().getNotifyBg(BaseActivity.IsCustomTheme, false));
        setupButtons(v);

        Counter counter = KApplication.newMessageCounter;
        // The counter holds a single listener, so this replaces any previous one. The current
        // value is shown right away so the badge is correct before the first change.
        counter.listener = messagesCounterListener;
        displayMessagesCounter(counter.getValue());

        // hide profile tab if need
        if (!MainActivity.profileTabEnabled())
            v.findViewById(R.id.action_profile).setVisibility(View.GONE);

        // The preference defaults to true, so the news tab is shown unless it has been turned off.
        if (!PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_news_tab", true))
            v.findViewById(R.id.action_news).setVisibility(View.GONE);
        if(friendsButtonEnabled())
            v.findViewById(R.id.action_friends).setVisibility(View.VISIBLE);

        //move messages tab to the second position
        if (MainActivity.isMessagesCenter()) {
            // This assumes the tab buttons are direct children of the root view. Index 1 counts
            // GONE children too.
            View messagesTab = v.findViewById(R.id.action_messages);
            ViewGroup vg = (ViewGroup) v;
            vg.removeView(messagesTab);
            vg.addView(messagesTab, 1);
        }

        // This runs after the reordering and only changes text style.
        makeTextUpperCase(v);

        return v;
    }

    @Override
    public void onDestroy() {
        // Clears the shared counter's listener so it stops calling into this fragment after it is
        // destroyed.
        KApplication.newMessageCounter.listener = null;
        super.onDestroy();
    }

    @Override
    public void selectTab(String tabTag) {
        // An unknown tag leaves the highlight unchanged. The view must already be created, because
        // getView() is used.
        if (tabTag.equals("PostsNewsActivityTab"))
            setActivePaneButton(getView().findViewById(R.id.action_news));
        if (tabTag.equals("MessagesTab"))
            setActivePaneButton(getView().findViewById(R.id.action_messages));
        if (tabTag.equals("ProfileTab"))
            setActivePaneButton(getView().findViewById(R.id.action_profile));
        if (tabTag.equals("FriendsTab"))
            setActivePaneButton(getView().findViewById(R.id.action_friends));
    }

    /**
     * Exactly one button ends up selected. Passing a view that is not in paneButtons deselects all
     * of them.
     */
    public void setActivePaneButton(View button) {
        for (Object b : paneButtons) {
            View btn = (View) b;
            if (btn == button) btn.setSelected(true);
            else btn.setSelected(false);
        }
    }
}
