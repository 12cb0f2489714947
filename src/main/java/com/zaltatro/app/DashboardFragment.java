/*
 * Builds the dashboard screen for one user: it inflates the layout, reads the user id from the
 * fragment arguments, wires each region to a listener that starts another screen, and lists the
 * shared DashboardItems entries as tappable rows. The online indicator is drawn from the stored
 * online setting when the view is created. It is redrawn after the online dialog changes that
 * setting. It is also redrawn after a refresh fetches the profile on a background thread and posts
 * the result back through updateOnlineStateButtonInUI. uid and uid_str are set in onCreateView
 * before initUiFields attaches the listeners that read them. The static redisplayCustomItems flag
 * makes onStart rebuild the rows once.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.User;
import com.zaltatro.app.audio_cache.AudioCacheActivity;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.app.video_cache.VideoCacheActivity;

import java.util.ArrayList;

public class DashboardFragment extends BaseFragment {

    /**
     * Opens the dialog that chooses among the online modes, and reports the tap under the host
     * activity's class name.
     */
    public final View.OnClickListener online_state_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOnlineSettingsDialog();
            Helper.reportItemClick(getActivity().getClass().getSimpleName(), "dash_online");
        }
    };
    public final View.OnClickListener News_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showNewsAcivity();
        }
    };
    public final View.OnClickListener Friends_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShowFriendsAcivity();
        }
    };

    /**
     * Starts the albums screen for userId, which is passed as a Long under the owner_id extra.
     */
    public static void ShowAlbumsAcivity(Activity activity, Long userId)
    {
        Intent intent = new Intent();
        intent.setClass(activity, AlbumsActivity2.class);
        intent.putExtra("com.zaltatro.app.owner_id", userId);
        activity.startActivity(intent);
    }

    public static void ShowAudioAcivity(Activity activity, Long userId)
    {
        Intent intent = new Intent();
        intent.setClass(activity, AudioActivity2.class);
        intent.putExtra("com.zaltatro.app.owner_id", userId);
        activity.startActivity(intent);
    }

    /**
     * Takes a Context rather than an Activity, so any context that can start activities may call
     * it. userId goes as a Long under the user_id extra.
     */
    public static void ShowVideosAcivity(Context context, Long userId)
    {
        Intent intent = new Intent();
        intent.putExtra("com.zaltatro.app.user_id", userId);
        intent.setClass(context, VideoActivity2.class);
        context.startActivity(intent);
    }

    /**
     * Unlike the other starters, this one passes the id as a String, so the wall screen reads a
     * String extra. userId must be non-null because Long.toString unboxes it.
     */
    public static void ShowWallAcivity(Activity activity, Long userId)
    {
        Intent intent = new Intent();
        intent.setClass(activity, WallActivity2.class);
        intent.putExtra("com.zaltatro.app.user_id", Long.toString(userId));
        activity.startActivity(intent);
    }

    /**
     * The photos, videos, wall and audio listeners all pass uid, which stays null when the
     * argument was not a number.
     */
    public final View.OnClickListener Photos_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShowAlbumsAcivity(getActivity(), uid);
        }
    };
    public final View.OnClickListener Videos_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShowVideosAcivity(getActivity(), uid);
        }
    };
    public final View.OnClickListener Wall_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShowWallAcivity(getActivity(), uid);
        }
    };
    public final View.OnClickListener Audio_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShowAudioAcivity(getActivity(), uid);
        }
    };
    public final View.OnClickListener Groups_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShowGroupsAcivity();
        }
    };
    /**
     * The message comes from a resource read as HTML. The single button only closes the dialog,
     * and a touch outside also closes it.
     */
    public static void offlineAlert(Activity activity) {
        android.app.AlertDialog dlg = (new android.app.AlertDialog.Builder(activity))
                .setMessage(Html.fromHtml(activity.getString(R.string.offline_info)))
                .setPositiveButton(R.string.ok, null)
                .create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * This is the same dialog as offlineAlert, but with fixed text instead of a resource. It is
     * shown for the third online mode.
     */
    public static void offlineAlert2(Activity activity) {
        android.app.AlertDialog dlg = (new android.app.AlertDialog.Builder(activity))
                .setMessage("Вы высветитесь на несколько минут в сети только если начнёте с кем-то переписываться, вручную обновите список диалогов, опубликуете пост на стене. Всё остальное время вы будете оффлайн.")
                .setPositiveButton(R.string.ok, null)
                .create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Opens the profile by the String id, so it works from uid_str even when uid could not be
     * parsed.
     */
    public final View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Helper.ShowProfile(uid_str, getActivity());
        }
    };
    public final View.OnClickListener repliesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(getActivity(), NewsCommentsActivity.class));
        }
    };
    public final View.OnClickListener storiesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(getActivity(), StoriesActivity.class));
        }
    };
    public final View.OnClickListener audioCacheClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(getActivity(), AudioCacheActivity.class));
        }
    };
    public final View.OnClickListener videoCacheClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(getActivity(), VideoCacheActivity.class));
        }
    };

    public final View.OnClickListener faves_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFaves();
        }
    };
    /**
     * Both indicator views stay null until initUiFields runs. Until then, updateOnlineStateButton
     * returns early.
     */
    public ImageView bullet;
    public ImageView mobile_online;
    /**
     * Receives the online-status request made by refreshOnlineStatus. On error it hides the
     * progress bar after the base handling.
     */
    public final Callback callback_profile = new Callback(getActivity()) {
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            // The result is the profile list requested for uid. Only its first entry is stored and
            // drawn.
            @SuppressWarnings("unchecked")
            ArrayList<User> users = (ArrayList<User>) result;

            if (users == null || users.isEmpty())
                return;

            // Saves the fresh profile to the local database before the indicator is redrawn.
            KApplication.db.createOrUpdateUser(users.get(0), false);

            showProgressBar(false);

            // Goes through updateOnlineStateButtonInUI, which moves to the UI thread and skips the
            // update if the activity is gone or finishing.
            updateOnlineStateButtonInUI(users.get(0).online, users.get(0).online_mobile);
        }
    };
    /**
     * Parsed from uid_str, and left null when uid_str is not a number.
     */
    public Long uid;
    public String uid_str;
    /**
     * Handles a tap on a row, whose tag holds its DashboardItem. Type 12 opens a profile, type 13
     * opens a group, and any other type does nothing.
     */
    public final View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View view) {
            DashboardItem item = (DashboardItem) view.getTag();
            switch (item.type) {
                case 12:
                    Helper.ShowProfile(item.id, getActivity());
                    break;
                case 13:
                    Helper.showGroup(item.id, getActivity());
                    break;
            }
        }
    };
    /**
     * showCustomItems attaches this only to rows of type 12, so the switch handles that type alone
     * and opens messages for item.id.
     */
    public final View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            DashboardItem item = (DashboardItem) tag;
            switch (item.type) {
                case 12:
                    Helper.showMessages(item.id, getActivity());
                    break;
            }
        }
    };
    /**
     * Reads the name from the current session's account, so the session must exist before the view
     * is built.
     */
    public final void initProfileName(View view)
    {
        ((TextView)view.findViewById(R.id.tv_profile_name)).setText(KApplication.session.account.user_name);
    }

    public final void initUiFields(final View view)
    {
        // The news region is shown only when the news-tab preference is false. The preference
        // defaults to true, so by default the region keeps the visibility set in the layout.
        if (!PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_news_tab", true)) {
            view.findViewById(R.id.ll_profile_news_region).setOnClickListener(News_ClickListener);
            view.findViewById(R.id.ll_profile_news_region).setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.ll_profile_friends_region).setOnClickListener(Friends_ClickListener);
        view.findViewById(R.id.ll_profile_photos_region).setOnClickListener(Photos_ClickListener);
        view.findViewById(R.id.ll_profile_videos_region).setOnClickListener(Videos_ClickListener);
        view.findViewById(R.id.ll_profile_wall_region).setOnClickListener(Wall_ClickListener);
        view.findViewById(R.id.ll_profile_audio_region).setOnClickListener(Audio_ClickListener);
        view.findViewById(R.id.ll_profile_audio_cache_region).setOnClickListener(audioCacheClickListener);
        view.findViewById(R.id.ll_profile_video_cache_region).setOnClickListener(videoCacheClickListener);
        // The favourites region gets its listener but is always hidden here.
        View favesRegion = view.findViewById(R.id.ll_profile_faves_region);
        favesRegion.setOnClickListener(faves_ClickListener);
        favesRegion.setVisibility(View.GONE);

        view.findViewById(R.id.ll_profile_groups_region).setOnClickListener(Groups_ClickListener);
        view.findViewById(R.id.ll_profile_region).setOnClickListener(profileClickListener);
        view.findViewById(R.id.ll_profile_replies_region).setOnClickListener(repliesClickListener);
        view.findViewById(R.id.stories).setOnClickListener(storiesClickListener);
        view.findViewById(R.id.ll_profile_name_region).setOnClickListener(profileClickListener);
        view.findViewById(R.id.btn_online_state).setOnClickListener(online_state_click_listener);

        ImageView theme = (ImageView) view.findViewById(R.id.theme);
        // On non-light themes the icon is tinted grey.
        if (!ThemeColorsHelper.isLightTheme()) {
            theme.setColorFilter(0xFF818181);
        }
        theme.setOnClickListener(v -> {
            CharSequence[] items = new CharSequence[]{getText(R.string.indigo_dark), getText(R.string.indigo), getText(R.string.label_theme_transparent)};

            // Maps the chosen row to a stored theme id: row 0 to "11", row 1 to "10" and row 2 to
            // "12", with any other index also giving "11". recreate then rebuilds the activity so
            // the new value is read.
            new AlertDialog.Builder(getActivity()).setItems(items, (dialog, which) -> {
                String theme_id;
                if (which == 1)
                    theme_id = "10";
                else
                if (which == 2)
                    theme_id = "12";
                else
                    theme_id = "11";

                // apply updates the in-memory preferences at once, so the recreated activity
                // already sees the new theme id.
                PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putString("key_theme", theme_id).apply();
                getActivity().recreate();
            }).create().show();
            Helper.reportItemClick(getActivity().getClass().getSimpleName(), "dash_theme");
        });
        // Looked up here so that updateOnlineStateButton can draw them. Before this point it
        // returns early.
        bullet = (ImageView) view.findViewById(R.id.bullet);
        mobile_online = (ImageView) view.findViewById(R.id.mobile_online);
        if (!ThemeColorsHelper.isLightTheme()) {
            ((ImageView)view.findViewById(R.id.stories_icon)).setColorFilter(0xFFFFFFFF);
        }
        initProfileName(view);
    }

    private void showOnlineSettingsDialog() {
        // The stored online value must be a numeric string. It gives the checked row, and
        // setOnlineFlag later writes a row index back in the same form.
        int index = Integer.parseInt(KApplication.online.getValue());

        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Row 0 starts the online mode and every other row stops it. The chosen row index
                // is then saved as the new flag.
                if (which == 0) {
                    KApplication.online.startUnchecked(true);
                } else {
                    KApplication.online.stop(true);
                }

                KApplication.online.setOnlineFlag(Integer.toString(which));
                dialog.dismiss();

                // Rows 1 and 2 each show their own explanation after the choice dialog closes.
                if (which == 1) {
                    offlineAlert(getActivity());
                }
                if (which == 2) {
                    offlineAlert2(getActivity());
                }

                // Only row 0 counts as online, both for the stored status and for the indicator.
                updateUserOnlineStatus(which == 0);
            }
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setTitle(R.string.online_title);
        // Tapping a row runs ocl at once, with no confirm step. Cancel only closes the dialog.
        dialog.setSingleChoiceItems(R.array.online_values, index, ocl);
        dialog.setNegativeButton(R.string.label_cancel, null);

        AlertDialog dlg = dialog.create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }
    /**
     * The friends screen gets the id as a String, taken from uid_str.
     */
    public final void ShowFriendsAcivity()
    {
        Intent intent = new Intent();
        intent.setClass(getActivity(), FriendsActivity2.class);
        intent.putExtra("com.zaltatro.app.user_id", uid_str);
        startActivity(intent);
    }

    /**
     * The groups screen gets the id as a Long under the same key that the friends screen reads as
     * a String.
     */
    public final void ShowGroupsAcivity()
    {
        Intent intent = new Intent();
        intent.setClass(getActivity(), GroupsActivity2.class);
        intent.putExtra("com.zaltatro.app.user_id", uid);
        startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        try {
            rootView = inflater.inflate(R.layout.dashboard_layout, container, false);
            // A missing arguments bundle throws here; the error is caught below and the layout is
            // returned unwired.
            Bundle arguments = getArguments();
            this.uid_str = arguments.getString("com.zaltatro.app.user_id");

            // Without an id, the inflated layout is returned with no listeners, indicator or rows.
            if (uid_str == null)
                return rootView;
            try
            {
                // A non-numeric id is reported, and setup continues with uid null. Actions that
                // use uid_str, such as opening the profile, still work.
                uid = Long.parseLong(uid_str);
            }
            catch (Throwable e)
            {
                Helper.reportError(e, "uid_str=" + uid_str);
                e.printStackTrace();
            }

            initUiFields(rootView);

            // Passes TRUE for mobile, so the first draw always shows mobile_online and hides
            // bullet. The on or off image depends on whether online mode is enabled.
            updateOnlineStateButton(KApplication.online.isEnabled(), Boolean.TRUE);

            showCustomItems(inflater, rootView);
        } catch (Throwable e) {
            // Any setup failure is reported and the partly built view is still returned. rootView
            // is null only if inflation itself failed.
            Helper.reportError(e);
            e.printStackTrace();
            // On out-of-memory, the image loader's memory cache is cleared.
            if (e instanceof OutOfMemoryError) {
                KApplication.getImageLoader().clearMemoryCache();
            }
        }

        return rootView;
    }

    @Override
    public void onRefreshButton() {
        // A refresh only fetches the online status again. The custom rows are rebuilt through
        // redisplayCustomItems instead.
        refreshOnlineStatus();
    }

    /**
     * Static, so a request made while this fragment is stopped is seen on its next onStart.
     * onStart clears it before redrawing, so one request gives one redraw.
     */
    public static boolean redisplayCustomItems = false;

    @Override
    public void onStart() {
        super.onStart();

        // перерисовать, только если что-то менялось
        if (redisplayCustomItems)
        {
            redisplayCustomItems = false;
            showCustomItems(getActivity().getLayoutInflater(), getView());
        }
    }

    public final void refreshOnlineStatus() {
        // With no session there is nothing to query, and the progress bar is not shown.
        if (KApplication.session == null)
            return;

        showProgressBar(true);

        // The profile request runs on a new thread, and its result comes back through
        // callback_profile.
        new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<Long> uids = new ArrayList<Long>();
                    uids.add(uid);
                    // Api.tag is a shared static field that is set just before the request.
                    Api.tag = "DaFr";

                    // Asks for the fields "online" and "nom" for the single id in uids.
                    KApplication.session.getProfiles(uids, null, "online", "nom", callback_profile, getActivity());
                } catch (Throwable e) {
                    Helper.reportError(e);
                    e.printStackTrace();
                }
            }
        }.start();
    }
    public final void showCustomItems(LayoutInflater inflater, View rootView)
    {
        // Clears the container first, so repeated calls such as the one from onStart do not
        // duplicate rows.
        ViewGroup parent = rootView.findViewById(R.id.linearlayout);
        parent.removeAllViews();
        ArrayList<DashboardItem> items = DashboardItems.items;

        // An empty list hides the whole container instead of leaving an empty block.
        if (items.isEmpty())
            parent.setVisibility(View.GONE);
        else
            parent.setVisibility(View.VISIBLE);

        for (DashboardItem item : items) {
            // rootView is passed only for layout parameters. attachToRoot is false, and the row is
            // added to parent at the end of the loop.
            View currentLayout = inflater.inflate(R.layout.dashboard_item, (ViewGroup) rootView, false);
            ((TextView)currentLayout.findViewById(R.id.tv_attachments_title)).setText(item.title);
            currentLayout.setTag(item);
            currentLayout.setOnClickListener(this.listener);
            ImageView icon = (ImageView) currentLayout.findViewById(R.id.iv_attachments_icon);
            // A row with an image gets a 38 dip square icon with 8 dip left and 28 dip right
            // margins, and the image is loaded into it. A row without one keeps its default size
            // and shows the reply icon. The cast requires the icon's parent in dashboard_item to
            // be a LinearLayout.
            if (!TextUtils.isEmpty(item.img)) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icon.getLayoutParams();
                params.height = Helper.getDIP(38.0);
                params.width = Helper.getDIP(38.0);
                params.setMargins(Helper.getDIP(8.0), 0, Helper.getDIP(28.0), 0);
                KApplication.getImageLoader().DisplayImage(item.img, icon, true, 90, Helper.getAvaStubId(), true);
            } else {
                icon.setImageResource(R.drawable.ic_reply_grey);
            }

            View button = currentLayout.findViewById(R.id.button);
            // Only type 12 rows keep the side button, which opens messages through buttonClick.
            if (item.type == 12) {
                button.setTag(item);
                button.setOnClickListener(buttonClick);
            } else {
                button.setVisibility(View.GONE);
            }

            parent.addView(currentLayout);
        }
    }

    public final void showFaves ()
    {
        Intent intent = new Intent();
        intent.setClass(getActivity(), FavesActivity2.class);
        startActivity(intent);
    }
    public final void showNewsAcivity()
    {
        Intent intent = new Intent();
        intent.setClass(getActivity(), NewsActivity.class);
        startActivity(intent);
    }


    /**
     * Draws the indicator pair from two flags, and null counts as false. bullet is shown only when
     * online and not mobile; otherwise mobile_online is shown. For example, online true with
     * mobile false shows bullet with the on image. Online false shows only mobile_online, with the
     * off image.
     */
    public final void updateOnlineStateButton(Boolean onLine, Boolean onlineMobile)
    {
        try
        {
            if (bullet == null)
                return;

            if (onLine == null) {
                onLine = Boolean.FALSE;
            }
            if (onlineMobile == null) {
                onlineMobile = Boolean.FALSE;
            }
            bullet.setVisibility(onLine && !onlineMobile ? View.VISIBLE : View.GONE);
            mobile_online.setVisibility(!onLine || onlineMobile ? View.VISIBLE : View.GONE);

            // Both images and both content descriptions depend on onLine alone, whichever view is
            // visible.
            bullet.setImageResource(onLine ? R.drawable.d_online_state_on : R.drawable.d_online_state_off);
            mobile_online.setImageResource(onLine ? R.drawable.online_mobile_state_on : R.drawable.online_mobile_state_off);

            mobile_online.setContentDescription(getText(onLine ? R.string.online : R.string.offline));
            bullet.setContentDescription(getText (onLine ? R.string.online : R.string.offline));
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Can be called from any thread. It returns without drawing when there is no activity or the
     * activity is finishing; otherwise it redraws on the UI thread.
     */
    public final void updateOnlineStateButtonInUI(final Boolean online, final Boolean online_mobile)
    {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                updateOnlineStateButton(online, online_mobile);
            }
        });
    }

    /**
     * Writes the chosen state for uid to the local database and redraws at once, again as mobile,
     * so only mobile_online shows.
     */
    public final void updateUserOnlineStatus(boolean onLine)
    {
        KApplication.db.updateUserOnlineStatus(uid, onLine);

        updateOnlineStateButton(onLine, Boolean.TRUE);
    }
}
