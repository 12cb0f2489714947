package com.zaltatro.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zaltatro.app.theme.ColorTheme;

import java.util.ArrayList;

/**
 * Tablet tab column with more sections than the phone strip. The highlight uses the activated
 * state, not the selected state.
 */
public class MainTabletTabsFragment extends Fragment implements TabSelector {

    public TextView messagesCounter;
    public TabListener listener;
    public final ArrayList paneButtons = new ArrayList();
    /**
     * displayMessagesCounter moves to the UI thread, so the counter may invoke this from any
     * thread.
     */
    public final Counter.CounterListener messagesCounterListener = new Counter.CounterListener() {
        @Override
        public void changed(int value) {
            displayMessagesCounter(value);
        }
    };

    /**
     * A value of 0 hides the badge, and any other value is shown. The activity must still be
     * attached, because getActivity() supplies the UI thread.
     */
    private void displayMessagesCounter(final int value) {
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
        final View newsb = v.findViewById(R.id.action_news);
        newsb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("PostsNewsActivityTab");
                setActivePaneButton(view);
            }
        });
        final View profb = v.findViewById(R.id.action_profile);
        profb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Profile switches the tab but does not move the highlight, so the previously
                // activated button stays activated.
                listener.onTabSelected("ProfileTab");
            }
        });
        final View messb = v.findViewById(R.id.action_messages);
        messb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("MessagesTab");
                setActivePaneButton(view);
            }
        });
        final View frb = v.findViewById(R.id.action_friends);
        frb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("FriendsTab");
                // The friends button only takes the highlight when KApplication.isTabletUi is set.
                if (KApplication.isTabletUi) setActivePaneButton(view);
            }
        });

        final View commb = v.findViewById(R.id.action_comments);
        commb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("CommentsTab");
                setActivePaneButton(view);
            }
        });

        final View repliesb = v.findViewById(R.id.action_replies);
        repliesb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("RepliesTab");
                setActivePaneButton(view);
            }
        });

        final View favesb = v.findViewById(R.id.action_faves);
        favesb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("FavesTab");
                setActivePaneButton(view);
            }
        });

        final View groupsb = v.findViewById(R.id.action_groups);
        groupsb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("GroupsTab");
                setActivePaneButton(view);
            }
        });

        final View audiob = v.findViewById(R.id.action_audio);
        audiob.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("AudioTab");
                setActivePaneButton(view);
            }
        });

        final View videob = v.findViewById(R.id.action_video);
        videob.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTabSelected("VideoTab");
                setActivePaneButton(view);
            }
        });

        final View stories = v.findViewById(R.id.action_stories);
        stories.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stories, like profile, is not in paneButtons and leaves the highlight unchanged.
                listener.onTabSelected("StoriesTab");
            }
        });

        // With a custom theme, all eleven buttons get the themed background, padding and text
        // colour. The text-colour casts require every one of these views to be a TextView.
        if (BaseActivity.IsCustomTheme) {
            // Padding is set after the backgrounds because setBackground can replace the padding
            // with the drawable's own. Reversing the order could lose these values: 20 left, 11
            // top, 5 right and 11 bottom, all passed through Helper.getDIP.
            int paddingLeft = Helper.getDIP(20);
            int paddingTop = Helper.getDIP(11);
            int paddingRight = Helper.getDIP(5);
            int paddingBottom = Helper.getDIP(11);
            //set color backgrounds
            newsb.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            profb.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            stories.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            messb.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            frb.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            commb.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            repliesb.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            favesb.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            videob.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            groupsb.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            audiob.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            //set tablet padding
            newsb.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            profb.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            stories.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            messb.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            frb.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            commb.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            repliesb.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            favesb.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            videob.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            groupsb.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            audiob.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            //set color theme text colors
            ((TextView) newsb).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) profb).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) stories).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) messb).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) frb).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) commb).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) repliesb).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) favesb).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) videob).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) groupsb).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            ((TextView) audiob).setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
        }

        // Nine buttons can be highlighted. Profile and stories are absent, so
        // selectTab("ProfileTab") deactivates every button.
        paneButtons.add(v.findViewById(R.id.action_news));
        paneButtons.add(v.findViewById(R.id.action_messages));
        paneButtons.add(v.findViewById(R.id.action_friends));
        paneButtons.add(v.findViewById(R.id.action_comments));
        paneButtons.add(v.findViewById(R.id.action_replies));
        paneButtons.add(v.findViewById(R.id.action_groups));
        paneButtons.add(v.findViewById(R.id.action_audio));
        paneButtons.add(v.findViewById(R.id.action_faves));
        paneButtons.add(v.findViewById(R.id.action_video));
        // News starts activated.
        setActivePaneButton(v.findViewById(R.id.action_news));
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
        final View v = inflater.inflate(R.layout.main_tablet_tabs, container, false);
        messagesCounter = (TextView) v.findViewById(R.id.messages_counter);
        messagesCounter.setBackground(ColorTheme.getColorTheme().getNotifyBg(BaseActivity.IsCustomTheme, false));
        setupButtons(v);
        // The counter holds one listener, which this replaces. The current value is shown at once
        // so the badge is correct before any change.
        Counter counter = KApplication.newMessageCounter;
        counter.listener = messagesCounterListener;
        displayMessagesCounter(counter.getValue());
        return v;
    }

    @Override
    public void onDestroy() {
        // Clears the listener so the counter no longer calls into the destroyed fragment.
        KApplication.newMessageCounter.listener = null;
        super.onDestroy();
    }

    @Override
    public void selectTab(String tabTag) {
        // Only these four tags are handled, and any other tag leaves the highlight as it is. The
        // view must already exist.
        if (tabTag.equals("PostsNewsActivityTab"))
            setActivePaneButton(getView().findViewById(R.id.action_news));
        if (tabTag.equals("FriendsTab"))
            setActivePaneButton(getView().findViewById(R.id.action_friends));
        if (tabTag.equals("MessagesTab"))
            setActivePaneButton(getView().findViewById(R.id.action_messages));
        if (tabTag.equals("ProfileTab"))
            setActivePaneButton(getView().findViewById(R.id.action_profile));
    }

    /**
     * Uses the activated state, unlike the phone strip's selected state. Exactly one listed button
     * is active, or none if the view is not in the list.
     */
    public void setActivePaneButton(View button) {
        for (Object b : paneButtons) {
            View btn = (View) b;
            if (btn == button) {
                btn.setActivated(true);
            } else
                btn.setActivated(false);
        }
    }
}
