/*
 * Builds the left pane of a profile screen, showing the user's name and per-section counters, and
 * tells the hosting activity which section was tapped. onCreateView reads the user id from the
 * arguments, wires the section regions and shows whatever the local database already holds.
 * onCreate posts a refresh 500 ms later; refreshInThread then requests the profile and the
 * wall/notes counts on a background thread. Their callbacks write the results to the database and
 * redraw the views through runOnUiThread. paneButtons collects the region views so that
 * setActivePaneButton can highlight the tapped one and clear the rest.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ColorTheme;

import java.util.ArrayList;

public class ProfileLeftFragment extends BaseFragment {

    /**
     * Raw list of the clickable region views, filled in initUiFields; setActivePaneButton walks it
     * to set each view's activated state.
     */
    public final ArrayList paneButtons = new ArrayList();
    public LinearLayout ll_wall_count;
    public TextView tv_wall_count;
    public TextView tv_friends_count;
    public TextView tv_albums_count;
    public TextView tv_audios_count;
    public TextView tv_videos_count;
    public TextView tv_notes_count;
    public TextView tv_groups_count;
    public TextView tv_followers_count;
    public TextView tv_gifts_count;
    /**
     * Last copy of the user read from the database; null when nothing is cached, and displayUser
     * then draws nothing.
     */
    public User u;
    /**
     * Parsed from the "com.zaltatro.app.user_id" argument; stays null when the argument is absent
     * or not a number, and onStart then skips its reload.
     */
    public Long uid;
    public TextView tv_profile_info_user_name;
    public LinearLayout ll_profile_friends_region;
    public LinearLayout ll_profile_photos_region;
    public LinearLayout ll_profile_videos_region;
    public LinearLayout ll_profile_wall_region;
    public LinearLayout ll_profile_audio_region;
    /**
     * The host activity, cast in onAttach; every click listener and callback_profile.ready call
     * into it, so they depend on onAttach having run.
     */
    public ProfileActivityCallback listener;
    /**
     * True only when the id string equals the session's getMid(); it decides whether the docs
     * region is shown and suppresses the closed-profile toast for one's own page.
     */
    public boolean is_me;

    /**
     * Built during field initialisation, before the fragment is attached, so getActivity() has no
     * activity yet; onAttach hands the real activity over with setActivity.
     */
    public final Callback callback_profile = new Callback(getActivity()) {
        // Lets the base Callback handle the error first, then hides the progress bar that
        // refreshInThread turned on.
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        // Expects a list of User and uses only the first entry; a null or empty list returns at
        // once, leaving the progress bar as it is.
        public void ready(Object d) {
            ArrayList users = (ArrayList) d;
            if (users == null || users.isEmpty())
                return;

            // A null birthdate is stored as an empty string before the user is saved.
            if (((User) users.get(0)).birthdate == null)
                ((User) users.get(0)).birthdate = "";


            // Saves the fresh user, then re-reads the full record by uid, so the pane shows the
            // database's stored record rather than the raw response.
            KApplication.db.createOrUpdateUser((User) users.get(0), true);
            u = KApplication.db.fetchUserFull(uid);
            displayUserOnUiThread();

            // The null check comes first because unboxing a null Integer in the comparison would
            // throw.
            if (((User) users.get(0)).blacklisted != null && ((User) users.get(0)).blacklisted == 1)
                ProfileFragment.displayYouBlacklistedInUiThread(ProfileLeftFragment.this.getActivity());

            // Warns only when viewing someone else's closed profile who is not a friend; closed
            // itself is a Boolean and is null-checked for the same reason.
            if (!is_me && ((User) users.get(0)).is_closed != null && ((User) users.get(0)).is_closed && !ProfileFragment.isFriend(uid))
                displayToast(R.string.closed_profile);

            showProgressBar(false);
            // The activity receives the response object, not the copy re-read from the database.
            listener.onUserRefreshed((User) users.get(0));
        }
    };
    /**
     * Receives an Integer array where index 0 is the wall post count and index 1 the notes count;
     * it persists both, then draws them.
     */
    public final Callback callback_wall_count = new Callback(getActivity()) {
        public void ready(Object d) {
            final Integer[] result = (Integer[]) d;
            KApplication.db.updateUserWallCount(uid, result);
            displayWallCountInUiThread(result);
        }
    };
    /**
     * Each region listener below works the same way: it passes a fixed tab key to the activity and
     * highlights its own region. The subscriptions region sends "subscriptions" and the extra-info
     * region sends "extra".
     */
    public final View.OnClickListener Friends_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("friends");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener Photos_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("photoalbums");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener Videos_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("video");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener Wall_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("wall");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener infoClick = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("info");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener Audio_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("audio");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener Groups_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("groups");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener Notes_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("notes");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener giftsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("gifts");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener docsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("docs");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener subscribersClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("subscriptions");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener followersClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("followers");
            setActivePaneButton(v);
        }
    };
    public final View.OnClickListener additional_info_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            listener.onTabSelected("extra");
            setActivePaneButton(v);
        }
    };

    /**
     * Fills every counter view. The friends text appends the online count in parentheses when
     * known, so 120 friends with 7 online shows "120 (7)". A null posts_count hides the wall
     * counter row through displayWallCount.
     */
    private void displayCounters(User u) {

        String f_count = Integer.toString(u.friends_count);
        if (u.online_friends_count != null) {
            f_count += " (" + u.online_friends_count + ")";
        }
        tv_friends_count.setText(f_count);
        tv_albums_count.setText(Integer.toString(u.albums_count));
        tv_audios_count.setText(Integer.toString(u.audios_count));
        tv_videos_count.setText(Integer.toString(u.videos_count));

        displayNotesCount(u.notes_count);

        tv_groups_count.setText(Integer.toString(u.groups_count));
        tv_followers_count.setText(Integer.toString(u.followers_count));
        tv_gifts_count.setText(Integer.toString(u.gifts_count));
        displayWallCount(u.posts_count);
    }

    private void displayNotesCount(int count) {
        tv_notes_count.setText(Integer.toString(count));
    }

    /**
     * Returns without drawing when the view, the name field or the user is missing. The name field
     * stays null when onCreateView returns before initUiFields for lack of a user id.
     */
    private void displayUser(User u, View parent) {
        if (parent == null)
            return;
        if (tv_profile_info_user_name == null) {
            return;
        }
        if (u == null) {
            return;
        }

        String user_name;
        // An empty or null nickname is left out. For example, first "A", nickname "Bo" and last
        // "C" gives "A Bo C"; without the nickname it gives "A C".
        if (u.nickname == null || u.nickname.isEmpty()) {
            user_name = u.first_name + " " + u.last_name;
        } else {
            user_name = u.first_name + " " + u.nickname + " " + u.last_name;
        }

        tv_profile_info_user_name.setText(user_name);

        displayCounters(u);
        // Reveals the five regions that initUiFields hid until user data was available.
        setVisibleFriendsRegion(true);
        setVisiblePhotosRegion(true);
        setVisibleVideosRegion(true);
        setVisibleWallRegion(true);
        setVisibleAudioRegion(true);

    }

    /**
     * Used from the network callback thread; skips when the fragment is detached. getView() is
     * read only when the runnable runs, and a null view makes displayUser a no-op.
     */
    private void displayUserOnUiThread() {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                displayUser(u, getView());
            }
        });
    }

    /**
     * A null count hides the wall counter row (GONE, so it takes no space); a count of 42 shows it
     * with "42".
     */
    private void displayWallCount(Integer count) {
        if (count != null) {
            ll_wall_count.setVisibility(View.VISIBLE);
            tv_wall_count.setText(Integer.toString(count));
        } else {
            ll_wall_count.setVisibility(View.GONE);
        }
    }

    /**
     * Skips when the fragment is detached or its activity is finishing. The array must hold at
     * least two entries: a null wall count hides the row, while a null notes count is shown as 0.
     */
    private void displayWallCountInUiThread(final Integer[] counts) {
        if (getActivity() == null)
            return;
        if (getActivity().isFinishing()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                displayWallCount(counts[0]);
                displayNotesCount(counts[1] != null ? counts[1] : 0);
            }
        });
    }

    /**
     * Looks up every view the display methods use, so it must run before displayUser or any
     * setVisible method. It also attaches the click listeners and registers the pane buttons.
     */
    private void initUiFields(View v) {
        tv_profile_info_user_name = (TextView) v.findViewById(R.id.tv_profile_info_user_name);

        ll_profile_friends_region = (LinearLayout) v.findViewById(R.id.ll_profile_friends_region);
        ll_profile_photos_region = (LinearLayout) v.findViewById(R.id.ll_profile_photos_region);
        ll_profile_videos_region = (LinearLayout) v.findViewById(R.id.ll_profile_videos_region);
        ll_profile_wall_region = (LinearLayout) v.findViewById(R.id.ll_profile_wall_region);
        ll_profile_audio_region = (LinearLayout) v.findViewById(R.id.ll_profile_audio_region);
        LinearLayout ll_subscriptions_region = (LinearLayout) v.findViewById(R.id.ll_subscriptions_region);
        LinearLayout ll_followers_region = (LinearLayout) v.findViewById(R.id.ll_followers_region);
        LinearLayout ll_additional_info = (LinearLayout) v.findViewById(R.id.ll_profile_additional_info);

        ll_wall_count = (LinearLayout) v.findViewById(R.id.ll_wall_count);
        tv_wall_count = (TextView) v.findViewById(R.id.tv_wall_count);

        tv_friends_count = (TextView) v.findViewById(R.id.tv_friends_count);
        tv_albums_count = (TextView) v.findViewById(R.id.tv_albums_count);
        tv_audios_count = (TextView) v.findViewById(R.id.tv_audios_count);
        tv_videos_count = (TextView) v.findViewById(R.id.tv_videos_count);
        tv_notes_count = (TextView) v.findViewById(R.id.tv_notes_count);
        tv_groups_count = (TextView) v.findViewById(R.id.tv_groups_count);
        tv_followers_count = (TextView) v.findViewById(R.id.tv_followers_count);
        tv_gifts_count = (TextView) v.findViewById(R.id.tv_gifts_count);

        ll_subscriptions_region.setOnClickListener(subscribersClickListener);
        ll_followers_region.setOnClickListener(followersClickListener);

        ll_profile_friends_region.setOnClickListener(Friends_ClickListener);
        ll_profile_photos_region.setOnClickListener(Photos_ClickListener);
        ll_profile_videos_region.setOnClickListener(Videos_ClickListener);
        ll_profile_wall_region.setOnClickListener(Wall_ClickListener);
        ll_profile_audio_region.setOnClickListener(Audio_ClickListener);
        ll_additional_info.setOnClickListener(additional_info_ClickListener);

        View ll_profile_groups_region = v.findViewById(R.id.ll_profile_groups_region);
        ll_profile_groups_region.setOnClickListener(Groups_ClickListener);
        View ll_profile_notes_region = v.findViewById(R.id.ll_profile_notes_region);
        ll_profile_notes_region.setOnClickListener(Notes_ClickListener);

        View ll_profile_gifts_region = v.findViewById(R.id.ll_profile_gifts_region);
        ll_profile_gifts_region.setOnClickListener(giftsClickListener);
        View ll_profile_docs_region = v.findViewById(R.id.ll_profile_docs_region);
        // The docs section is clickable only on one's own profile; for other users it and its
        // separator line are removed.
        if (is_me) {
            ll_profile_docs_region.setOnClickListener(docsClickListener);
        } else {
            ll_profile_docs_region.setVisibility(View.GONE);
            v.findViewById(R.id.docs_separator).setVisibility(View.GONE);
        }

        // Under a custom theme every region gets the theme's tab background and every label and
        // counter gets its text colour. The name field also gets padding of 10, 11, 2 and 11 dp
        // (left, top, right, bottom), converted to pixels by Helper.getDIP.
        if (BaseActivity.IsCustomTheme) {
            int profileDrawablePaddingDP = 10;
            int profileDrawablePaddingDP_top = 11;

            int padding_left = Helper.getDIP(profileDrawablePaddingDP);
            int padding_top = Helper.getDIP(profileDrawablePaddingDP_top);
            int padding_right = Helper.getDIP(2);
            int padding_bottom = Helper.getDIP(11);

            // bg of all tabs:
            tv_profile_info_user_name.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            ll_profile_wall_region.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            ll_profile_friends_region.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            ll_profile_groups_region.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            ll_profile_photos_region.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            ll_profile_audio_region.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            ll_profile_videos_region.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            ll_profile_docs_region.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            ll_profile_notes_region.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            ll_subscriptions_region.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            ll_followers_region.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());
            ll_additional_info.setBackground(ColorTheme.getColorTheme().getTabletTabItemBgDrawable());

            // colors:
            tv_profile_info_user_name.setPadding(padding_left, padding_top, padding_right, padding_bottom);
            tv_profile_info_user_name.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());

            TextView tv_profile_wall = (TextView) v.findViewById(R.id.tv_profile_wall);
            tv_profile_wall.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            TextView tv_profile_friends = (TextView) v.findViewById(R.id.tv_profile_friends);
            tv_profile_friends.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            tv_friends_count.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            TextView tv_profile_groups = (TextView) v.findViewById(R.id.tv_profile_groups);
            tv_profile_groups.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            tv_groups_count.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            TextView tv_profile_photos = (TextView) v.findViewById(R.id.tv_profile_photos);
            tv_profile_photos.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            tv_albums_count.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            TextView tv_profile_audio = (TextView) v.findViewById(R.id.tv_profile_audio);
            tv_profile_audio.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            tv_audios_count.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            TextView tv_profile_videos = (TextView) v.findViewById(R.id.tv_profile_videos);
            tv_profile_videos.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            tv_videos_count.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            TextView tv_profile_docs = (TextView) v.findViewById(R.id.tv_profile_docs);
            tv_profile_docs.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            TextView tv_profile_notes = (TextView) v.findViewById(R.id.tv_profile_notes);
            tv_profile_notes.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            tv_notes_count.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            TextView tv_profile_subscribes = (TextView) v.findViewById(R.id.tv_profile_subscribes);
            tv_profile_subscribes.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            TextView tv_profile_followers = (TextView) v.findViewById(R.id.tv_profile_followers);
            tv_profile_followers.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            tv_followers_count.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());
            TextView tv_additional_info = (TextView) v.findViewById(R.id.tv_profile_additional_info);
            tv_additional_info.setTextColor(ColorTheme.getColorTheme().getTabletTabItemTextColor());

        }


        View ll_profile_info_region = v.findViewById(R.id.ll_profile_info_region);
        ll_profile_info_region.setOnClickListener(infoClick);

        // The info region, which has no member field, is registered here so that it can be
        // highlighted like the others.
        paneButtons.add(ll_profile_info_region);
        paneButtons.add(ll_profile_wall_region);
        paneButtons.add(ll_profile_notes_region);
        paneButtons.add(ll_additional_info);
        paneButtons.add(ll_profile_groups_region);
        paneButtons.add(ll_profile_photos_region);
        paneButtons.add(ll_profile_audio_region);
        paneButtons.add(ll_profile_videos_region);
        paneButtons.add(ll_profile_docs_region);
        paneButtons.add(ll_profile_friends_region);
        paneButtons.add(ll_subscriptions_region);
        paneButtons.add(ll_followers_region);
        paneButtons.add(ll_profile_gifts_region);

        // Five sections stay hidden until a user has been drawn; displayUser shows them again.
        setVisibleFriendsRegion(false);
        setVisiblePhotosRegion(false);
        setVisibleVideosRegion(false);
        setVisibleWallRegion(false);
        setVisibleAudioRegion(false);

        // The info tab starts out highlighted.
        setActivePaneButton(ll_profile_info_region);
    }

    /**
     * Shows or removes the friends region; GONE also frees its space.
     */
    private void setVisibleFriendsRegion(boolean value) {
        ll_profile_friends_region.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * The cast throws ClassCastException when the host activity does not implement
     * ProfileActivityCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ProfileActivityCallback) activity;

        callback_profile.setActivity(activity);
    }

    /**
     * Posts the first network refresh 500 ms after creation, on a Handler tied to the calling
     * thread's looper. refreshInThread reads uid, which is assigned in onCreateView, not here.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                refreshInThread();
            }
        }, 500);
    }

    /**
     * Returns the bare inflated layout, with nothing wired, when no user id argument is present. A
     * number-format failure leaves uid null but still continues with the string id. Any throwable
     * is reported and the view is still returned, which is null if inflation itself failed; on
     * OutOfMemoryError the image loader's memory cache is also cleared.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            v = inflater.inflate(R.layout.profile_left, container, false);

            Bundle extras = getArguments();
            String uid_str = extras.getString("com.zaltatro.app.user_id");
            if (uid_str == null)
                return v;
            try {
                uid = Long.parseLong(uid_str);
            } catch (Throwable ex) {
                Helper.reportError(ex, "uid_str=" + uid_str);
                ex.printStackTrace();
            }
            // Compares strings, not numbers, so an id of "0123" is not treated as equal to "123".
            is_me = uid_str.equals(KApplication.session.getMid());

            initUiFields(v);

            // Shows cached data straight away, before the delayed network refresh arrives.
            u = KApplication.db.fetchUserFull(uid);
            displayUser(u, v);

        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();

            if (ex instanceof OutOfMemoryError) {
                KApplication.getImageLoader().clearMemoryCache();
            }
        }

        return v;
    }

    /**
     * A manual refresh follows the same path as the delayed one from onCreate.
     */
    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    /**
     * Re-reads the database each time the fragment becomes visible, so changes saved while it was
     * stopped are shown.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (uid != null) {
            u = KApplication.db.fetchUserFull(uid);
            displayUser(u, getView());
        }
    }

    /**
     * Shows the progress bar on the calling thread, then starts two session requests on a new
     * thread. The profile request asks for the listed fields with "nom" and answers on
     * callback_profile; the count request answers on callback_wall_count. Api.tag is set just
     * before the calls. Exceptions raised here are reported and printed only.
     */
    public void refreshInThread() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                try {
                    ArrayList uids = new ArrayList();
                    uids.add(uid);
                    Api.tag = "PrLF";
                    KApplication.session.getProfiles(uids, null,
                            "uid,first_name,last_name,nickname,screen_name,sex,bdate,city,country,timezone,photo_50,photo_100,photo_200_orig,photo_200,photo_400_orig,education,online,activity,relation,last_seen,counters,is_favorite,can_write_private_message,verified,blacklisted_by_me,blacklisted,cover"
                            , "nom",
                            callback_profile, getActivity());

                    KApplication.session.getWallNotesCount(uid, callback_wall_count, getActivity());

                } catch (Throwable ex) {
                    Helper.reportError(ex);
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Matches by reference, so only the exact registered view becomes activated; passing a view
     * that is not in the list deactivates them all.
     */
    public void setActivePaneButton(View activeButton) {
        for (Object o : paneButtons) {
            View view = (View) o;
            if (view == activeButton)
                view.setActivated(true);
            else
                view.setActivated(false);
        }
    }

    /**
     * The four section toggles below follow the same rule: true means VISIBLE, false means GONE.
     */
    public final void setVisibleAudioRegion(boolean value) {
        ll_profile_audio_region.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public final void setVisiblePhotosRegion(boolean value) {
        ll_profile_photos_region.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public final void setVisibleVideosRegion(boolean value) {
        ll_profile_videos_region.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public final void setVisibleWallRegion(boolean value) {
        ll_profile_wall_region.setVisibility(value ? View.VISIBLE : View.GONE);
    }
}
