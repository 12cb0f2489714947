/*
 * Shows the extra profile details for one user id: interest texts, relatives grouped by kind,
 * external connections and phone numbers. onCreate reads the id from the arguments and loads any
 * cached user from the local database, so onCreateView can fill the screen before any network
 * reply. refreshInThread then asks the session for the same profile on a background thread, and
 * callback_profile stores the first returned user and redraws the screen on the UI thread. Each
 * section is shown only when its data is present. Tapping a text offers copying, tapping a
 * connection offers opening or copying, and tapping a known relative opens that relative's
 * profile.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.Relative;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.Linkify;

import java.util.ArrayList;

public class ExtraProfileFragment extends BaseFragment {
    /**
     * Profile id taken from the fragment arguments in onCreate; it is the single id sent in every
     * profile request.
     */
    public long uid;
    /**
     * User shown on screen. It is first read from the local database in onCreate and replaced by
     * the first user of each non-empty reply, so it stays null only while neither source has
     * produced a user.
     */
    public User user;
    public TextView tv_profile_activities_title;
    public TextView tv_profile_activities;
    public TextView tv_profile_interests_title;
    public TextView tv_profile_interests;
    public TextView tv_profile_music_title;
    public TextView tv_profile_music;
    public TextView tv_profile_movies_title;
    public TextView tv_profile_movies;
    public TextView tv_profile_tv_title;
    public TextView tv_profile_tv;
    public TextView tv_profile_books_title;
    public TextView tv_profile_books;
    public TextView tv_profile_games_title;
    public TextView tv_profile_games;
    public TextView tv_profile_quotes_title;
    public TextView tv_profile_quotes;
    public TextView tv_profile_about_title;
    public TextView tv_profile_about;

    public TextView tv_profile_grandparents_title;
    public LinearLayout grandparents_container;
    public TextView tv_profile_parents_title;
    public LinearLayout parents_container;
    public TextView tv_profile_siblings_title;
    public LinearLayout siblings_container;
    public TextView tv_profile_children_title;
    public LinearLayout children_container;
    public TextView tv_profile_grandchildren_title;
    public LinearLayout grandchildren_container;
    public TextView tv_profile_connections_title;
    public LinearLayout connections_container;
    public TextView tv_profile_contacts_title;
    public LinearLayout contacts_container;

    /**
     * Receives the reply of the profile request started in refreshInThread. Both paths hide the
     * progress bar and the loading text before anything else, so a failed request still clears the
     * waiting state.
     */
    public final Callback callback_profile = new Callback(getActivity()) {
        @Override
        public void error(Throwable error) {
            super.error(error);
            showProgressBar(false);
            hideLoadingTextInUIThread();
        }

        @Override
        public void ready(Object result) {
            showProgressBar(false);
            hideLoadingTextInUIThread();
            // The result is cast unchecked to a list of users; a null or empty list leaves the
            // current user and screen untouched.
            ArrayList<User> users = (ArrayList<User>) result;
            if (users == null || users.isEmpty()) {
                 return;
            }
            user = users.get(0);
            // Only relatives with a positive id are collected. For example, relatives with ids 12,
            // 0 and 40 give the list [12, 40], which is handed to getMissingUsers so that
            // getUserView can later find them in the local database.
            if(user.relatives != null && !user.relatives.isEmpty()) {
             ArrayList<Long> uids = new ArrayList<>();
                for(Relative j: user.relatives) {
                    if(j.id > 0)
                        uids.add(j.id);
                }
                KApplication.getMissingUsers(uids);
            }
            // The reply may arrive off the main thread, so drawing is routed through the UI-thread
            // helper rather than called directly.
            displayUserInfoOnUiThread();
        }
    };

    /**
     * Fills every section from the current user and returns at once when there is none yet. Views
     * are only ever switched to visible here, never hidden, so a section shown once keeps its
     * visibility even if a later reply lacks that field. It relies on the view fields bound in
     * onCreateView.
     */
    public final void displayUserInfo() {
        if (user == null) return;
        if (user.activities != null && !user.activities.isEmpty()) {
            tv_profile_activities_title.setVisibility(View.VISIBLE);
            tv_profile_activities.setVisibility(View.VISIBLE);
            // Each text section shows its title and body together and makes the body tappable for
            // copying via textClickListener.
            tv_profile_activities.setText(user.activities);
            tv_profile_activities.setOnClickListener(textClickListener);
        }
        if (user.interests != null && !user.interests.isEmpty()) {
            tv_profile_interests_title.setVisibility(View.VISIBLE);
            tv_profile_interests.setVisibility(View.VISIBLE);
            tv_profile_interests.setText(user.interests);
            tv_profile_interests.setOnClickListener(textClickListener);
        }
        if (user.music != null && !user.music.isEmpty()) {
            tv_profile_music_title.setVisibility(View.VISIBLE);
            tv_profile_music.setVisibility(View.VISIBLE);
            tv_profile_music.setText(user.music);
            tv_profile_music.setOnClickListener(textClickListener);
        }
        if (user.movies != null && !user.movies.isEmpty()) {
            tv_profile_movies_title.setVisibility(View.VISIBLE);
            tv_profile_movies.setVisibility(View.VISIBLE);
            tv_profile_movies.setText(user.movies);
            tv_profile_movies.setOnClickListener(textClickListener);
        }
        if (user.tv != null && !user.tv.isEmpty()) {
            tv_profile_tv_title.setVisibility(View.VISIBLE);
            tv_profile_tv.setVisibility(View.VISIBLE);
            tv_profile_tv.setText(user.tv);
            tv_profile_tv.setOnClickListener(textClickListener);
        }
        if (user.books != null && !user.books.isEmpty()) {
            tv_profile_books_title.setVisibility(View.VISIBLE);
            tv_profile_books.setVisibility(View.VISIBLE);
            tv_profile_books.setText(user.books);
            tv_profile_books.setOnClickListener(textClickListener);
        }
        if (user.games != null && !user.games.isEmpty()) {
            tv_profile_games_title.setVisibility(View.VISIBLE);
            tv_profile_games.setVisibility(View.VISIBLE);
            tv_profile_games.setText(user.games);
            tv_profile_games.setOnClickListener(textClickListener);
        }
        if (user.quotes != null && !user.quotes.isEmpty()) {
            tv_profile_quotes_title.setVisibility(View.VISIBLE);
            tv_profile_quotes.setVisibility(View.VISIBLE);
            tv_profile_quotes.setText(user.quotes);
            tv_profile_quotes.setOnClickListener(textClickListener);
        }
        if (user.about != null && !user.about.isEmpty()) {
            tv_profile_about_title.setVisibility(View.VISIBLE);
            tv_profile_about.setVisibility(View.VISIBLE);
            tv_profile_about.setText(user.about);
            tv_profile_about.setOnClickListener(textClickListener);
        }
        // Relatives are split by exact type string; a relative whose type matches none of the five
        // names is not shown anywhere. Each group fills its own container only when it has at
        // least one member.
        if(user.relatives != null) {
            ArrayList<Relative> grandparents = new ArrayList<>();
            ArrayList<Relative> parents = new ArrayList<>();
            ArrayList<Relative> siblings = new ArrayList<>();
            ArrayList<Relative> children = new ArrayList<>();
            ArrayList<Relative> grandchildren = new ArrayList<>();
            for(Relative j: user.relatives) {
                if("grandparent".equals(j.type)) grandparents.add(j);
                if("parent".equals(j.type)) parents.add(j);
                if("sibling".equals(j.type)) siblings.add(j);
                if("child".equals(j.type)) children.add(j);
                if("grandchild".equals(j.type)) grandchildren.add(j);
            }
            if(!grandparents.isEmpty()) {
                tv_profile_grandparents_title.setVisibility(View.VISIBLE);
                grandparents_container.setVisibility(View.VISIBLE);
                fillRelativesContainer(grandparents_container, grandparents);
            }
            if(!parents.isEmpty()) {
                tv_profile_parents_title.setVisibility(View.VISIBLE);
                parents_container.setVisibility(View.VISIBLE);
                fillRelativesContainer(parents_container, parents);
            }
            if(!siblings.isEmpty()) {
                tv_profile_siblings_title.setVisibility(View.VISIBLE);
                siblings_container.setVisibility(View.VISIBLE);
                fillRelativesContainer(siblings_container, siblings);
            }
            if(!children.isEmpty()) {
                tv_profile_children_title.setVisibility(View.VISIBLE);
                children_container.setVisibility(View.VISIBLE);
                fillRelativesContainer(children_container, children);
            }
            if(!grandchildren.isEmpty()) {
                tv_profile_grandchildren_title.setVisibility(View.VISIBLE);
                grandchildren_container.setVisibility(View.VISIBLE);
                fillRelativesContainer(grandchildren_container, grandchildren);
            }
        }
        // The connections block appears when at least one of the six fields is non-empty. Its
        // container is emptied first so repeated calls do not stack duplicate rows.
        if(!TextUtils.isEmpty(user.twitter) || !TextUtils.isEmpty(user.facebook) || !TextUtils.isEmpty(user.skype) || !TextUtils.isEmpty(user.livejournal) || !TextUtils.isEmpty(user.instagram) || !TextUtils.isEmpty(user.site)) {
            tv_profile_connections_title.setVisibility(View.VISIBLE);
            connections_container.setVisibility(View.VISIBLE);
            connections_container.removeAllViews();
            if(!TextUtils.isEmpty(user.twitter)) {
                // The last argument is the type code read back by onConnectionsSelect: 0 Twitter,
                // 1 Facebook, 2 Skype, 3 Livejournal, 4 Instagram, 5 website.
                View connectionView = getConnectionView(user.twitter, user.twitter, "Twitter", 0);
                if (connectionView != null) {
                    connections_container.addView(connectionView, getUserLayoutParams());
                }
            }
            if(!TextUtils.isEmpty(user.facebook)) {
                // Facebook is the only connection whose displayed text differs from its action
                // value: the row shows facebook_name while open and copy use the facebook value.
                View connectionView = getConnectionView(user.facebook, user.facebook_name, "Facebook", 1);
                if (connectionView != null) {
                    connections_container.addView(connectionView, getUserLayoutParams());
                }
            }
            if(!TextUtils.isEmpty(user.skype)) {
                View connectionView = getConnectionView(user.skype, user.skype, "Skype", 2);
                if (connectionView != null) {
                    connections_container.addView(connectionView, getUserLayoutParams());
                }
            }
            if(!TextUtils.isEmpty(user.livejournal)) {
                View connectionView = getConnectionView(user.livejournal, user.livejournal, "Livejournal", 3);
                if (connectionView != null) {
                    connections_container.addView(connectionView, getUserLayoutParams());
                }
            }

            if(!TextUtils.isEmpty(user.instagram)) {
                View connectionView = getConnectionView(user.instagram, user.instagram, "Instagram", 4);
                if (connectionView != null) {
                    connections_container.addView(connectionView, getUserLayoutParams());
                }
            }
            if(!TextUtils.isEmpty(user.site)) {
                View connectionView = getConnectionView(user.site, user.site, getString(R.string.website), 5);
                if (connectionView != null) {
                    connections_container.addView(connectionView, getUserLayoutParams());
                }
            }
        }
        // Mobile is added before home. Both phone rows share type 6, so either one dials its own
        // number when opened.
        if(!TextUtils.isEmpty(user.home_phone) || !TextUtils.isEmpty(user.mobile_phone)) {
            tv_profile_contacts_title.setVisibility(View.VISIBLE);
            contacts_container.setVisibility(View.VISIBLE);
            contacts_container.removeAllViews();
            if(!TextUtils.isEmpty(user.mobile_phone)) {
                View connectionView = getConnectionView(user.mobile_phone, user.mobile_phone, getString(R.string.title_mobile_phone), 6);
                if (connectionView != null) {
                    contacts_container.addView(connectionView, getUserLayoutParams());
                }
            }
            if(!TextUtils.isEmpty(user.home_phone)) {
                View connectionView = getConnectionView(user.home_phone, user.home_phone, getString(R.string.title_home_phone), 6);
                if (connectionView != null) {
                    contacts_container.addView(connectionView, getUserLayoutParams());
                }
            }
        }
    }

    /**
     * Does nothing when the fragment has no activity or the activity is finishing; otherwise posts
     * displayUserInfo to the UI thread.
     */
    public final void displayUserInfoOnUiThread() {
        if(getActivity() == null || getActivity().isFinishing())
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayUserInfo();
            }
        });
    }

    /**
     * Builds a fresh full-width, wrap-height parameter object with zero margins for every row
     * added to a container.
     */
    private LinearLayout.LayoutParams getUserLayoutParams() {
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        return layoutParams;
    }

    /**
     * Clears the container, then adds one row per relative in list order.
     */
    public final void fillRelativesContainer(LinearLayout viewGroup, ArrayList<Relative> uids) {
        viewGroup.removeAllViews();
        for(Relative j: uids) {
            View connectionView = getUserView(j);
            if (connectionView != null) {
                viewGroup.addView(connectionView, getUserLayoutParams());
            }
        }
    }

    /**
     * Inflates one label/value row and stores what the click handler needs as tags on the row: the
     * plain tag holds the action value, the key tv_label holds the label and the key tv_value
     * holds the integer type. connectionClickListener reads them back with the same keys and
     * casts, so these tag types must stay String, String and Integer.
     */
    public final View getConnectionView(final String string_value, final String text, final String label, final int type) {
        final View connectionView = LayoutInflater.from(getActivity()).inflate(R.layout.user_connection_item, null, false);
        TextView tv_label = ((TextView)connectionView.findViewById(R.id.tv_label));
        tv_label.setText(label);
        TextView tv_value = ((TextView) connectionView.findViewById(R.id.tv_value));
        tv_value.setText(text);
        connectionView.setOnClickListener(connectionClickListener);
        connectionView.setTag(string_value);
        connectionView.setTag(R.id.tv_label, label);
        connectionView.setTag(R.id.tv_value, type);
        // Only the website row (type 5) turns its text into tappable links and gets a link
        // movement method; other rows stay plain text.
        if(type == 5) {
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            Linkify.addWebLinks(sb);
            NewsCursorAdapter.spannableLink(sb,getActivity(), true);
            tv_value.setText(sb);
            tv_value.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return connectionView;
    }

    /**
     * Builds one relative row. A relative with a positive id is looked up in the local database;
     * if found, the row shows that user's name and photo, becomes clickable, and carries the user
     * id as a String tag for userClickListener.
     */
    public final View getUserView(final Relative relative) {
        final View connectionView = LayoutInflater.from(getActivity()).inflate(R.layout.user_relatives_item, null, false);
        User user = null;
        if(relative.id > 0) {
            user = KApplication.db.fetchUser(relative.id);
        }
        TextView tv_user_name = (TextView)connectionView.findViewById(R.id.tv_user_name);
        ImageView img_user_photo = (ImageView)connectionView.findViewById(R.id.img_user_photo);
        if(user != null) {
            tv_user_name.setText(user.first_name + " " + user.last_name);
            KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, img_user_photo, true, 90, Helper.getAvaStubId(), true);
            connectionView.setOnClickListener(userClickListener);
            connectionView.setTag(String.valueOf(user.uid));
        } else {
            tv_user_name.setText(relative.name);
            img_user_photo.setImageResource(Helper.getAvaStubId());
        }
        return connectionView;
    }

    /**
     * Same activity guard as displayUserInfoOnUiThread. The view is checked again inside the
     * runnable because it may be gone by the time the runnable runs.
     */
    public final void hideLoadingTextInUIThread() {
        if(getActivity() == null || getActivity().isFinishing())
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = getView();
                if (view != null) {
                    view.findViewById(R.id.tv_loading_data).setVisibility(View.GONE);
                }
            }
        });
    }

    public final void onConnectionsSelect(String action_value, int type) {
        String url_for_open = null;
        switch (type) {
            case 0:
                url_for_open = "https://www.twitter.com/" + action_value;
                break;
            case 1:
                url_for_open = "http://www.facebook.com/" + action_value;
                break;
            case 2:
                try {
                    // When no app handles the skype: URI, the exception is caught and a short
                    // toast is shown instead of crashing.
                    Intent sky = new Intent("android.intent.action.VIEW");
                    sky.setData(Uri.parse("skype:" + action_value));
                    getActivity().startActivity(sky);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    Toast.makeText(getActivity(), "Ошибка. Приложение Skype не установлено.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                url_for_open = "http://" + action_value + ".livejournal.com/";
                break;
            case 4:
                url_for_open = "http://instagram.com/_u/" + action_value;
                break;
            case 5:
                url_for_open = action_value;
                // The URL is pulled from user.site, not from action_value. The first extracted URL
                // is used when at least one is found. With none, the raw action value is opened
                // as is.
                final ArrayList<String> arr = Helper.extractUrl(user.site, false);
                if (arr.size() >= 1) {
                    url_for_open = arr.get(0);
                }
                break;
            case 6:
                Helper.onDial(getActivity(), action_value);
                break;
            default:
                break;
        }
        // Only the URL-building cases reach the browser; unknown types fall through with a null
        // URL and do nothing.
        if(url_for_open != null)
            Helper.openUrlInBrowser(url_for_open, getActivity());
    }
    /**
     * Shared by all text sections; offers a copy menu for the tapped view's current text.
     */
    public final View.OnClickListener textClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final TextView textView = (TextView)v;
            if(textView != null) {
                Helper.createCopyTextContextMenu(textView.getText().toString(),  getActivity());
            }
        }
    };

    /**
     * Shared by every connection and contact row. Shows a dialog titled with the row label whose
     * first item opens the value through onConnectionsSelect and whose second copies the raw
     * action value.
     */
    public final View.OnClickListener connectionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String action_value = (String)v.getTag();
            final String label = (String)v.getTag(R.id.tv_label);
            // The unboxing cast expects the Integer tag set in getConnectionView; a row built
            // without it would fail here.
            final int type = (Integer)v.getTag(R.id.tv_value);
            CharSequence[] items = {getText(R.string.open), getText(R.string.label_copy)};

            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(label)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item index 0 is the open entry; any other index is treated as copy.
                            if (which == 0) {
                                onConnectionsSelect(action_value, type);
                            } else {
                                Helper.copyText(action_value, getActivity());
                            }
                        }
                    })
                    .create();
            // The dialog is cancelable by touching outside it, so dismissing chooses neither
            // action.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Opens the profile whose id was stored as a String tag by getUserView; rows without a tag are
     * ignored.
     */
    public final View.OnClickListener userClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String uid_ = (String)v.getTag();
            if(uid_ != null)
                Helper.ShowProfile(uid_, getActivity());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain this key; the cached user read next lets onCreateView show
        // data before the network reply.
        uid = getArguments().getLong("com.zaltatro.app.user_id");
        user = KApplication.db.fetchUser(uid);
        // A fresh request is started only on first creation; after recreation from saved state the
        // cached user is shown and no request is started.
        if(savedInstanceState == null) {
            refreshInThread();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view fields are bound before displayUserInfo runs, since it writes to them without
        // null checks.
        View view = inflater.inflate(R.layout.extra_profile_activity, container, false);

        tv_profile_activities_title = (TextView) view.findViewById(R.id.tv_profile_activities_title);
        tv_profile_activities = (TextView) view.findViewById(R.id.tv_profile_activities);

        tv_profile_interests_title = (TextView) view.findViewById(R.id.tv_profile_interests_title);
        tv_profile_interests = (TextView) view.findViewById(R.id.tv_profile_interests);

        tv_profile_music_title = (TextView) view.findViewById(R.id.tv_profile_music_title);
        tv_profile_music = (TextView) view.findViewById(R.id.tv_profile_music);
        tv_profile_movies_title = (TextView) view.findViewById(R.id.tv_profile_movies_title);
        tv_profile_movies = (TextView) view.findViewById(R.id.tv_profile_movies);

        tv_profile_tv_title = (TextView) view.findViewById(R.id.tv_profile_tv_title);
        tv_profile_tv = (TextView) view.findViewById(R.id.tv_profile_tv);

        tv_profile_books_title = (TextView) view.findViewById(R.id.tv_profile_books_title);
        tv_profile_books = (TextView) view.findViewById(R.id.tv_profile_books);

        tv_profile_games_title = (TextView) view.findViewById(R.id.tv_profile_games_title);
        tv_profile_games = (TextView) view.findViewById(R.id.tv_profile_games);

        tv_profile_quotes_title = (TextView) view.findViewById(R.id.tv_profile_quotes_title);
        tv_profile_quotes = (TextView) view.findViewById(R.id.tv_profile_quotes);

        tv_profile_about_title = (TextView) view.findViewById(R.id.tv_profile_about_title);
        tv_profile_about = (TextView) view.findViewById(R.id.tv_profile_about);

        tv_profile_grandparents_title = (TextView) view.findViewById(R.id.tv_profile_grandparents_title);
        grandparents_container = (LinearLayout) view.findViewById(R.id.grandparents_container);

        tv_profile_parents_title = (TextView) view.findViewById(R.id.tv_profile_parents_title);
        parents_container = (LinearLayout) view.findViewById(R.id.parents_container);

        tv_profile_siblings_title = (TextView) view.findViewById(R.id.tv_profile_siblings_title);
        siblings_container = (LinearLayout) view.findViewById(R.id.siblings_container);

        tv_profile_children_title = (TextView) view.findViewById(R.id.tv_profile_children_title);
        children_container = (LinearLayout) view.findViewById(R.id.children_container);

        tv_profile_grandchildren_title = (TextView) view.findViewById(R.id.tv_profile_grandchildren_title);
        grandchildren_container = (LinearLayout) view.findViewById(R.id.grandchildren_container);

        tv_profile_connections_title = (TextView) view.findViewById(R.id.tv_profile_connections_title);
        connections_container = (LinearLayout) view.findViewById(R.id.connections_container);

        tv_profile_contacts_title = (TextView) view.findViewById(R.id.tv_profile_contacts_title);
        contacts_container = (LinearLayout) view.findViewById(R.id.contacts_container);

        // Draws whatever user is cached now; with no cached user this returns at once and the
        // reply fills the screen later.
        displayUserInfo();
        return view;
    }

    @Override
    public void onRefreshButton() {
        refreshInThread();
    }

    /**
     * Shows the progress bar, then requests the profile on a new thread so the call does not block
     * the UI thread. The reply goes to callback_profile, which hides the progress bar again.
     */
    public void refreshInThread(){
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                try {
                    final ArrayList<Long> uids = new ArrayList<>();
                    uids.add(uid);
                    // Api.tag is set just before the request is issued.
                    Api.tag = "ExPrFr";
                    // The field list names every section the screen can show. If a field is
                    // dropped from it, that section stays hidden, because displayUserInfo only
                    // shows sections whose data is present.
                    KApplication.session.getProfiles(uids, null, "activities,interests,music,movies,tv,books,games,quotes,about,relatives,connections,site,contacts", "nom", callback_profile, getActivity());
                } catch(Throwable e) {
                    Helper.reportError(e);
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
