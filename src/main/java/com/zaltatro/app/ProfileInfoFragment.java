/*
 * Shows one user's profile header: the user id from the fragment arguments selects a cached user
 * in the local database, whose fields fill the views, and for other users a server friend-status
 * check starts on a worker thread. The host activity must implement ProfileActivityCallback and
 * later hands fresh server data to userRefreshed, which stores extra flags in fields, reloads the
 * cached user, renders it and resolves missing city and country names from the database or the
 * server. Network callbacks store their results in fields or the database and redraw through the
 * runOnUiThread wrappers. The options menu, dialogs and activity results drive the friend,
 * blacklist, bookmark, wall-subscription, status and avatar flows; the avatar upload chains the
 * PhotoChooser result, request 0, request 4 and then AvatarUploader.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.Audio;
import com.zaltatro.app.api.City;
import com.zaltatro.app.api.Country;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.history.History;
import com.zaltatro.app.photoupload.AvatarUploader;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.FriendsListsHelper;
import com.zaltatro.utils.OnlineNotificationsHelper;
import com.zaltatro.utils.RegistrationDate;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.WallSubscriptions;

import java.util.ArrayList;

public class ProfileInfoFragment extends BaseFragment {
    /**
     * Host activity, cast in onAttach; told through onAvatarChanged after an avatar upload
     * succeeds and after the edit-profile activity returns OK.
     */
    public ProfileActivityCallback listener;
    public TextView tv_profile_info_user_name;
    public TextView tv_profile_info_sex;
    public TextView tv_profile_info_relation;
    public TextView tv_profile_info_country;
    public TextView tv_profile_info_rate;
    public TextView tv_profile_info_birthday;
    public ImageView imv_profile_info_user_photo, coverView;
    public TextView tv_profile_info_university;
    public TextView tv_profile_info_id;
    public LinearLayout ll_profile_place_region, ll_profile_education_region, add_friend_region, replies_region, ll_profile_edit_region;
    /**
     * Deactivation value from the last userRefreshed; while it is empty the menu may offer
     * enabling wall notifications.
     */
    public String deactivated = null;
    /**
     * Cached user from the local database; null when no row exists, in which case displayUser
     * shows only the id line.
     */
    public User u;
    /**
     * Raw id from the arguments; kept even when parsing into uid fails, so uid can be null while
     * this is set.
     */
    public String uid_str;
    public Long uid;
    /**
     * True when the raw id string equals the session's own id; chooses which regions and menu
     * items appear.
     */
    public boolean is_me;
    /**
     * Set from the friend-check result (true only for status 1) and cleared when a request is
     * cancelled; gates the unfollow menu item.
     */
    public boolean is_follower = false;
    public Audio status_audio; // if null - status is text
    /**
     * Updated only when the refreshed user has a partner id; the name fields then form the bold
     * link in the relation line.
     */
    public Long relation_partner_id;
    public String relation_partner_first_name;
    public String relation_partner_last_name;
    /**
     * Resolved display names; null when the id is missing or not yet known locally.
     */
    public String city;
    public String country;
    /**
     * Server flags set by userRefreshed and changed by bookmark and blacklist results; null until
     * the first refresh, which hides the bookmark menu items.
     */
    public Integer is_favorite;
    public Integer can_write_private_message;
    public Integer blacklisted_by_me;

    /**
     * Receives city lookups from getCityIfMissing; an empty or null result leaves city null and
     * the view unchanged.
     */
    public final Callback callback_city = new Callback(getActivity()) {
        @Override
        public void ready(Object result) {
            @SuppressWarnings("unchecked") ArrayList<City> cities = (ArrayList<City>) result;
            if (cities == null || cities.isEmpty())
                return;
            City city_new = cities.get(0);
            city = city_new.name;
            // Caches the id-to-name pair so fetchCityAndCountry finds it in the database on the
            // next load without a request.
            KApplication.db.createCity(u.city, city);
            displayUserOnUiThread();
        }
    };
    /**
     * Same flow as callback_city, for the country id.
     */
    public final Callback callback_country = new Callback(getActivity()) {
        @Override
        public void ready(Object result) {
            @SuppressWarnings("unchecked") ArrayList<Country> countries = (ArrayList<Country>) result;
            if (countries == null || countries.isEmpty())
                return;
            Country country_new = countries.get(0);
            country = country_new.name;
            KApplication.db.createCountry(u.country, country);
            displayUserOnUiThread();
        }
    };

    public final View.OnClickListener photoClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showAvatarDialog();
        }
    };

    public final View.OnClickListener Edit_ClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showOptionsDialog();
        }
    };
    /**
     * Own text status opens the status editor; an audio status, on any profile, opens the audio
     * context menu for a one-item list; another user's text status offers copying; an empty one
     * does nothing.
     */
    public final View.OnClickListener statusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (is_me && status_audio == null) {
                showStatusAcivity();
            } else {
                if (status_audio != null) {
                    ArrayList<Audio> prepared_list = new ArrayList<>();
                    prepared_list.add(status_audio);
                    AudioClickHelper helper = new AudioClickHelper((BaseActivity) getActivity(), null);
                    helper.CreateContextMenu(status_audio, false, prepared_list, false, 10);
                } else {
                    if (u == null || u.status == null || u.status.isEmpty())
                        return;
                    Helper.createCopyTextContextMenu(u.status, getActivity());
                }
            }
        }
    };
    /**
     * Rebuilds the cached avatar album (album id -6) for this user: old links are deleted first so
     * removed photos do not survive, then photos are stored under the session owner and linked to
     * the album, which showProfileImage reads later.
     */
    public final Callback avatars_photos_callback = new Callback(getActivity()) {

        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object result) {

            ArrayList<Photo> list = (ArrayList<Photo>) result;
            long mid = Long.parseLong(KApplication.session.getMid());
            KApplication.db.deleteAlbumPhotos(-6L, uid);
            KApplication.db.createOrUpdatePhotos(list, mid);
            KApplication.db.createAlbumPhotos(list, -6L, uid);

        }
    };
    public final View.OnClickListener repliesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMessageThread();
        }
    };
    /**
     * Chooses the dialog from the local friends table, not from the server status.
     */
    public final View.OnClickListener friendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isFriend()) {
                showDeleteDialog();
            } else {
                showAddDialog();
            }
        }
    };
    /**
     * Result 1 removes the friendship row and rerenders from the database, which shows the add
     * button again; result 2 clears is_follower and renders status 0, showing the add button and
     * hiding the follow line. Other values only hide the progress bar.
     */
    public final Callback delete_friend_callback = new Callback(getActivity()) {
        @Override
        public void ready(Object result) {
            showProgressBar(false);
            Long status = (Long) result;
            if (status == 1) {
                long mid = Long.parseLong(KApplication.session.getMid());
                KApplication.db.deleteFriend(mid, uid);
                displayToast(R.string.done);
                displayFriendStatusOnUiThread();
            } else if (status == 2) {
                displayToast(R.string.toast_you_canceled_friend_request);
                is_follower = false;
                displayFriendStatusOnUiThread2(0);
            }
        }

        @Override
        public void error(Throwable ex) {
            showProgressBar(false);
            super.error(ex);
        }
    };
    /**
     * Only status 1 shows a toast; the database is not changed, so the add button stays visible.
     */
    public final Callback add_friend_callback = new Callback(getActivity()) {
        @Override
        public void ready(Object result) {
            showProgressBar(false);
            Long status = (Long) result;
            if (status == 1) {
                displayToast(R.string.friend_request_sent);
            }
        }

        @Override
        public void error(Throwable ex) {
            showProgressBar(false);
            super.error(ex);
        }
    };
    /**
     * Only a picked set of URIs continues the upload chain, via request 0; album picks and cancels
     * do nothing.
     */
    public final PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
        @Override
        public void selected(final ArrayList uris) {
            editPhotoBeforeUpload(uris);
        }

        @Override
        public void selectedFromAlbum(ArrayList photos) {
        }

        @Override
        public void canceled() {

        }
    };
    public final UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(ArrayList uploadedPhotos) {
            listener.onAvatarChanged();
        }
    };
    /**
     * The tag holds the partner id set in displayUser; a view without a tag is ignored.
     */
    public final View.OnClickListener relation_partner_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long id = (Long) v.getTag();
            if (id != null) {
                Helper.ShowProfile(String.valueOf(id), getActivity());
            }
        }
    };
    /**
     * Copies the text exactly as shown, including the "id: " prefix set in displayUser.
     */
    public final View.OnClickListener profileIdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView view = (TextView) v;
            if (view != null) {
                Helper.createCopyTextContextMenu(view.getText().toString(), getActivity());
            }
        }
    };

    /**
     * Status 1 marks the user as followed; status 3 makes sure the local friends table has the
     * pair, inserting only if absent. Every non-null status then refreshes the friend widgets; a
     * null result changes nothing.
     */
    public final Callback is_friend_callback = new Callback(getActivity()) {
        @Override
        public void ready(Object result) {
            Integer friend_status = (Integer) result;
            if (friend_status != null) {
                is_follower = friend_status == 1;
                if (friend_status == 3) {
                    long mid = Long.parseLong(KApplication.session.getMid());
                    if (!KApplication.db.isFriend(mid, uid)) {
                        KApplication.db.createFriend(mid, uid);
                    }
                }
                displayFriendStatusOnUiThread2(friend_status);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // ProfileActivityCallback.
        listener = (ProfileActivityCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the fragment receive menu selections in onOptionsItemSelected.
        setHasOptionsMenu(true);

    }

    /**
     * Order matters: is_me must be known before initUiFields chooses visible regions, and the city
     * and country names must be loaded before displayUser renders them. With no id in the
     * arguments the bare layout is returned with no views bound, so later displayUser calls return
     * early. Any throwable is reported and the possibly null view returned; an OutOfMemoryError
     * also clears the image loader's memory cache.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.profile_info, container, false);
            uid_str = getArguments().getString("com.zaltatro.app.user_id");
            if (uid_str == null)
                return view;
            try {
                // A non-numeric id leaves uid null; setup continues with uid_str alone.
                uid = Long.parseLong(uid_str);
            } catch (Throwable ex) {
                Helper.reportError(ex, "uid_str=" + uid_str);
                ex.printStackTrace();
            }
            is_me = uid_str.equals(KApplication.session.getMid());

            initUiFields(view);

            u = KApplication.db.fetchUserFull(uid);
            fetchCityAndCountry();
            displayUser(u, view);

            // Other users' profiles also start the server friend check and are added to the
            // history.
            if (!is_me) {
                getIsFriendInThread();
                History.addUser(u);
            }
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
            if (ex instanceof OutOfMemoryError)
                KApplication.getImageLoader().clearMemoryCache();
        }
        return view;
    }

    /**
     * Takes a freshly loaded user: shows a toast for deleted or banned profiles, copies the flags
     * into fields, then reloads the cached user and overlays only is_closed from the result.
     * Cached names are read first, so the lookups afterward request only names still null.
     * Rendering goes through runOnUiThread, so this may be called from any thread.
     */
    public void userRefreshed(User result) {
        // maybe user is deactivated
        checkDeactivated(result.deactivated);
        deactivated = result.deactivated;

        relation_partner_id = result.relation_partner_id;
        if (relation_partner_id != null) {
            relation_partner_first_name = result.relation_partner_first_name;
            relation_partner_last_name = result.relation_partner_last_name;
        }

        status_audio = result.status_audio;
        is_favorite = result.is_favorite;
        can_write_private_message = result.can_write_private_message;
        blacklisted_by_me = result.blacklisted_by_me;

        // Later rendering uses the database copy, so other fields of the result do not reach the
        // views.
        u = KApplication.db.fetchUserFull(uid);
        u.is_closed = result.is_closed;
        fetchCityAndCountry();
        displayUserOnUiThread();
        getCityIfMissing();
        getCountryIfMissing();

        showProgressBar(false);
    }

    /**
     * A city id of 0 counts as no city; a country id is looked up whenever it is non-null. A miss
     * in the database leaves the name null.
     */
    private void fetchCityAndCountry() {

        if (u == null)
            return;

        if (u.city != null && u.city != 0)
            city = KApplication.db.fetchCity(u.city);
        else
            city = null;
        if (u.country != null)
            country = KApplication.db.fetchCountry(u.country);
        else
            country = null;
    }

    /**
     * Requests the name only for a non-zero id with no cached name; callback_country stores it and
     * redraws.
     */
    private void getCountryIfMissing() {
        if (u.country != null && u.country != 0) {
            if (country == null) {
                ArrayList<Long> arr = new ArrayList<>();
                arr.add((long) u.country);
                KApplication.session.getCountries(arr, callback_country, getActivity());
            }
            // else we already have it at this time
        }
    }

    private void getCityIfMissing() {
        if (u.city != null && u.city != 0) {
            if (city == null) {
                ArrayList<Long> arr = new ArrayList<>();
                arr.add((long) u.city);
                KApplication.session.getCities(arr, callback_city, getActivity());
            }
            // else we already have it at this time
        }
    }

    /**
     * Writes the same "country, city" text as displayCountry, so either one alone shows the place
     * line. Example: country "A", city "B" gives "A, B"; a city alone gives "B". The region is
     * never hidden again here; initUiFields hides it at start.
     */
    private void displayCity(User u) {
        if (city != null) {
            if (country != null)
                tv_profile_info_country.setText(country + ", " + city);
            else
                tv_profile_info_country.setText(city);
            setVisiblePlaceRegion(true);
        }
    }

    private void displayCountry(User u) {
        if (country != null) {
            if (city != null)
                tv_profile_info_country.setText(country + ", " + city);
            else
                tv_profile_info_country.setText(country);
            setVisiblePlaceRegion(true);
        }
    }

    /**
     * Uses the local friends table: the add button is hidden when the pair is recorded as friends.
     */
    private void displayFriendStatus(View view) {
        boolean isFriend = isFriend();
        if (isFriend) {
            add_friend_region.setVisibility(View.GONE);
        } else {
            add_friend_region.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Status 0 or 2 shows the add button; 1 shows "you are following" and 2 "following you" in the
     * status line; 3 and any other value hide both. The add button is updated even when the view
     * is null; only the status line needs it.
     */
    private void displayFriendStatus2(View view, int friend_status) {
        if (friend_status == 0 || friend_status == 2)
            add_friend_region.setVisibility(View.VISIBLE);
        else
            add_friend_region.setVisibility(View.GONE);
        if (view == null)
            return;
        View ll_profile_friend_status = view.findViewById(R.id.ll_profile_friend_status);
        TextView tv_profile_friends_status = (TextView) view.findViewById(R.id.tv_profile_friends_status);
        if (friend_status == 1 || friend_status == 2) {
            ll_profile_friend_status.setVisibility(View.VISIBLE);
            tv_profile_friends_status.setText(friend_status == 1 ? R.string.label_you_are_following : R.string.label_following_you);
        } else {
            ll_profile_friend_status.setVisibility(View.GONE);
        }
    }

    /**
     * Skips the update when detached; getView is read only when the runnable runs.
     */
    private void displayFriendStatusOnUiThread() {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                displayFriendStatus(getView());
            }
        });
    }

    private void displayFriendStatusOnUiThread2(final int friend_status) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                displayFriendStatus2(getView(), friend_status);
            }
        });
    }

    /**
     * Returns early when the view or the bound fields are missing. The id line is set even when
     * the user is null; a null sex counts as female for the last-seen wording.
     */
    private void displayUser(User u, View view) {
        if (view == null)
            return;
        if (tv_profile_info_id == null)
            return;

        tv_profile_info_id.setText("id: " + uid_str);

        if (u == null) {
            return;
        }
        boolean isFemale = u.sex == null || u.sex == 2;

        // online status
        if (u.online) {
            ((TextView) view.findViewById(R.id.online)).setText(R.string.online);
            view.findViewById(R.id.mobile_online).setVisibility(u.online_mobile && u.online ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.bullet).setVisibility(!u.online_mobile && u.online ? View.VISIBLE : View.GONE);
        } else {
            // A last_seen of 0 or less shows the plain offline text.
            if (u.last_seen > 0)
                ((TextView) view.findViewById(R.id.online)).setText(Helper.getLastSee(getActivity(), u.last_seen, isFemale, u.online_mobile));
            else
                ((TextView) view.findViewById(R.id.online)).setText(R.string.offline);
            view.findViewById(R.id.bullet).setVisibility(View.GONE);
            view.findViewById(R.id.mobile_online).setVisibility(View.GONE);
        }
        String avatarUrl = u.photo_200;
        // An empty 200-pixel avatar URL falls back to the big photo URL.
        if (TextUtils.isEmpty(avatarUrl))
            avatarUrl =  u.photo_big;
        KApplication.getImageLoader().DisplayImage(avatarUrl, imv_profile_info_user_photo, true, 200, ProfileFragment.getBigAvaStubId(), true);
        String name;
        // A nickname is placed between the first and last names when present.
        if (u.nickname != null && !u.nickname.isEmpty())
            name = u.first_name + " " + u.nickname + " " + u.last_name;
        else
            name = u.first_name + " " + u.last_name;
        // Two spaces are appended and the last one is replaced by the verified icon, keeping one
        // space as a gap; "Ann Lee" becomes length 9 with the span on [8, 9). Flag 1 is
        // ImageSpan's baseline alignment.
        if (u.verified != null && u.verified == 1) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(name).append("  ");
            int id_drawable = ThemeColorsHelper.isLightTheme() ? R.drawable.ic_verified : R.drawable.ic_verified2;
            ssb.setSpan(new ImageSpan(getActivity(), id_drawable, 1),
                    ssb.length() - 1,
                    ssb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_profile_info_user_name.setText(ssb);
        } else
            tv_profile_info_user_name.setText(name);

        // sex
        String tv_sex_str = getSex(u.sex);
        if (!tv_sex_str.isEmpty()) {
            tv_profile_info_sex.setText(tv_sex_str);
            tv_profile_info_sex.setVisibility(View.VISIBLE);
        } else
            tv_profile_info_sex.setVisibility(View.GONE);

        // relation
        String tv_relation_str = getRelation(u.relation, u.sex);
        // The relation line is hidden when the label is empty, although text is still set below.
        boolean tv_relation_isEmpty = tv_relation_str == null || tv_relation_str.isEmpty();
        tv_profile_info_relation.setVisibility(tv_relation_isEmpty ? View.GONE : View.VISIBLE);
        // The partner name is put at the end, so its span runs from total length minus name length
        // to the end. Example: a 20-character total with partner "A B" spans [17, 20), made bold
        // and linked. If building fails, the plain label is shown and the error reported.
        if (relation_partner_id != null) {
            try {
                String str = getRelationIn(u.relation, u.sex);
                String partner_name = relation_partner_first_name + " " + relation_partner_last_name;
                String total = tv_relation_str + str + " " + partner_name;
                SpannableString ss = new SpannableString(total);
                int position_start = total.length() - partner_name.length();
                int position_end = total.length();
                ss.setSpan(new StyleSpan(Typeface.BOLD), position_start, position_end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new URLSpanNoUnderline("https://social-site.example/?get=profile&id=" + relation_partner_id), position_start, position_end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_profile_info_relation.setText(ss);
                // The tag and listener let relation_partner_ClickListener open the partner's
                // profile.
                tv_profile_info_relation.setTag(relation_partner_id);
                tv_profile_info_relation.setOnClickListener(relation_partner_ClickListener);
            } catch (Throwable ex) {
                tv_profile_info_relation.setText(tv_relation_str);
                ex.printStackTrace();
                Helper.reportError(ex);
            }

        } else
            tv_profile_info_relation.setText(tv_relation_str);

        // last seen
        TextView tv_profile_info_last_seen = (TextView) view.findViewById(R.id.tv_profile_info_last_seen);
        // Visible only for a positive last_seen; the text is still computed for 0.
        tv_profile_info_last_seen.setVisibility(u.last_seen > 0 ? View.VISIBLE : View.GONE);
        tv_profile_info_last_seen.setText(Helper.getLastSee(getActivity(), u.last_seen, isFemale, u.online_mobile));

        // city and country
        displayCity(u);
        displayCountry(u);

        // rate
        if (u.rate != null && u.rate > 0) {
            String total = getText(R.string.label_rate) + " " + u.rate;
            tv_profile_info_rate.setText(total);
            tv_profile_info_rate.setVisibility(View.VISIBLE);
        } else
            tv_profile_info_rate.setVisibility(View.GONE);

        // birthdate
        if (u.birthdate != null && !u.birthdate.isEmpty()) {
            String total = getText(R.string.label_birthday) + " " + u.birthdate + Helper.getStringAge(u.birthdate, getActivity());
            tv_profile_info_birthday.setText(total);
            setVisibleBirthdayRegion(true);
        }

        // university
        if (u.university_name != null && !u.university_name.isEmpty()) {
            // Line breaks are stripped; a graduation value adds " 'graduation, faculty", so "Uni"
            // with "2010" and "Math" becomes "Uni '2010, Math".
            String total = u.university_name.replace("\r\n", "");
            if (u.graduation != null && !u.graduation.equals(""))
                total = total + " '" + u.graduation + ", " + u.faculty_name;
            tv_profile_info_university.setText(total);
            setVisibleEducationRegion(true);
        }

        // status
        View llStatus = view.findViewById(R.id.ll_profile_status_region);
        // The status text gets smiley rendering; the audio icon shows when an audio status is
        // known.
        if (u.status != null && !u.status.isEmpty()) {
            llStatus.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.label_status)).setText(SmileHelper.getSmiledText(getActivity(), u.status));
            final View icon = view.findViewById(R.id.iv_status_audio_icon);
            icon.setVisibility(status_audio != null ? View.VISIBLE : View.GONE);
        } else {
            llStatus.setVisibility(View.GONE);
        }

        // The cover is hidden when no cover URL is found for the cached user.
        if (coverView != null) {
            String cover_url = ProfileFragment.getCoverUrl(getActivity(), this.u);
            if (!TextUtils.isEmpty(cover_url)) {
                coverView.setVisibility(View.VISIBLE);
                KApplication.getImageLoader().DisplayImage(cover_url, coverView,
                        true, 800, Helper.getSquareStubId(),
                        false);
            } else {
                coverView.setVisibility(View.GONE);
            }
        }

        // Runs on the handler of the calling thread after 1000 ms; every caller of displayUser is
        // on the UI thread. Replies stay hidden on one's own profile; otherwise they stay visible
        // unless can_write_private_message is exactly 0, including while it is still null.
        new Handler().postDelayed(() -> {
            replies_region.setVisibility(is_me || (can_write_private_message != null && can_write_private_message == 0) ? View.GONE : View.VISIBLE);
        }, 1_000);
    }

    private void setVisibleBirthdayRegion(boolean state) {
        tv_profile_info_birthday.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    private void setVisiblePlaceRegion(boolean state) {
        ll_profile_place_region.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads u when the runnable runs, so the latest cached user is drawn; skipped when detached.
     */
    private void displayUserOnUiThread() {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                displayUser(u, getView());
            }
        });
    }

    /**
     * Only "deleted" and "banned" produce a toast; other non-empty values are silent.
     */
    private void checkDeactivated(String deactivated) {
        if (!Helper.empty(deactivated)) {
            if ("deleted".equals(deactivated)) {
                displayToast(R.string.toast_profile_deleted);
            } else if ("banned".equals(deactivated)) {
                displayToast(R.string.toast_profile_banned);
            }
        }
    }

    /**
     * Codes 1 and 2 get a labelled text; null or any other code gives "", which hides the line.
     */
    private String getSex(Integer sex) {
        if (sex == null)
            return "";
        if (sex == 1)
            return getText(R.string.label_sex) + ": " + getText(R.string.label_sex_1);
        else if (sex == 2)
            return getText(R.string.label_sex) + ": " + getText(R.string.label_sex_2);
        return "";
    }

    /**
     * Returns the connector between the relation label and the partner name; it needs a non-zero
     * sex and exists only for codes 2, 3, 4 and 7, with code 4 varying by sex. Example: relation
     * 4, sex 2 gives " " plus the in4_2 text.
     */
    private String getRelationIn(Integer relation, Integer sex) {
        if (relation == null)
            return "";
        if (sex == null || sex == 0)
            return "";
        if (relation == 2)
            return " " + getText(R.string.label_relation_in2);
        else if (relation == 3) {
            return " " + getText(R.string.label_relation_in3);
        } else if (relation == 4 && sex == 1) {
            return " " + getText(R.string.label_relation_in4_1);
        } else if (relation == 4 && sex == 2) {
            return " " + getText(R.string.label_relation_in4_2);
        } else if (relation == 7) {
            return " " + getText(R.string.label_relation_in7);
        }
        return "";
    }

    /**
     * Builds "label variant" from the relation code and sex. Codes 1–4 and 7 use a neutral variant
     * for null or 0 sex and separate variants for 1 and 2; code 2 with a partner id and a known
     * sex uses its own variant. Codes 5, 6 and 8 ignore sex. Unknown codes, and other sex values
     * for the sex-dependent codes, give "".
     */
    private String getRelation(Integer relation, Integer sex) {
        if (relation == null)
            return "";
        if (relation == 1) {
            if (sex == null || sex == 0)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation1);
            else if (sex == 1)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation1_1);
            else if (sex == 2)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation1_2);
        }
        if (relation == 2) {
            if (sex == null || sex == 0)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2);
            else if (relation_partner_id != null)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2_3);
            else if (sex == 1)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2_1);
            else if (sex == 2)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2_2);
        }
        if (relation == 3) {
            if (sex == null || sex == 0)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation3);
            else if (sex == 1)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation3_1);
            else if (sex == 2)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation3_2);
        }
        if (relation == 4) {
            if (sex == null || sex == 0)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation4);
            else if (sex == 1)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation4_1);
            else if (sex == 2)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation4_2);
        }
        if (relation == 5)
            return getText(R.string.label_relation) + " " + getText(R.string.label_relation5);
        if (relation == 6)
            return getText(R.string.label_relation) + " " + getText(R.string.label_relation6);
        if (relation == 7) {
            if (sex == null || sex == 0)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation7);
            if (sex == 1)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation7_1);
            else if (sex == 2)
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation7_2);
        }

        if (relation == 8)
            return getText(R.string.label_relation) + " " + getText(R.string.label_relation8);

        return "";
    }

    /**
     * Item ids must match the cases in onOptionsItemSelected; the third argument only orders the
     * items. Friend items use the local friends table, and a null is_favorite hides both bookmark
     * items.
     */
    @Override
    public void fillMenuItems(Menu menu) {
        menu.add(0, 35, 3900, R.string.label_copy_video_link);

        boolean friend = isFriend();
        if (!is_me && friend)
            menu.add(0, 34, 1012, R.string.label_delete_friend);

        if (!is_me) {
            if (blacklisted_by_me != null && blacklisted_by_me == 1)
                menu.add(0, 37, 6000, R.string.label_delete_from_blacklist);
            else
                menu.add(0, 36, 6000, R.string.label_to_black_list);
        }
        menu.add(0, 1000, 5000, R.string.label_open_profile_web);
        if (!is_me) {
            if (OnlineNotificationsHelper.isEnabledUser(getActivity(), uid))
                menu.add(0, 1007, 5005, R.string.label_online_notification_off);
            else
                menu.add(0, 1005, 5005, R.string.label_online_notification_on);
        }

        // Not gated by is_me; depends only on the server friend status.
        if (is_follower) {
            menu.add(0, 1019, 7009, R.string.label_unfollow);
        }
        if (!is_me) {
            menu.add(0, 1013, 7013, R.string.label_complain_report);
        }

        if (!is_me && friend) {
            menu.add(0, 1021, 7021, R.string.label_friends_lists);
        }

        if (!is_me && is_favorite != null) {
            if (is_favorite == 1)
                menu.add(0, 1024, 7023, R.string.label_remove_from_bookmarks);
            else
                menu.add(0, 1023, 7023, R.string.label_add_to_bookmarks);
        }
        // Disabling is offered only when the user is subscribed and regular refresh is on;
        // otherwise enabling is offered, but only for users with no deactivation value.
        if (!is_me) {
            if (WallSubscriptions.getInstance().subscribed(uid) && UpdateService.regularRefreshEnabled()) {
                menu.add(0, 1026, 7024, R.string.wall_notify_disable);
            } else if (TextUtils.isEmpty(deactivated)) {
                menu.add(0, 1025, 7024, R.string.wall_notify_enable);
            }
        }
        if (!is_me) {
            menu.add(0, 1027, 7025, R.string.send_gift);
        }
        menu.add(0, 1028, 7035, R.string.registration_date);
        menu.add(0, 1029, 7045, R.string.mentions);
    }

    /**
     * Unfollow (1019) and delete friend go through deleteFriend with the same callback. Enabling
     * online notifications for a non-friend shows a toast but is still saved.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 36:
                addToBlackList();
                return true;
            case 37:
                removeFromBlackList();
                return true;
            case 1029:
                ProfileFragment.showMentions(getActivity(), uid_str, u != null ? u.is_closed : null);
                return true;
            case 1025:
                WallSubscriptions.getInstance().subscribe(uid);
                WallSubscriptions.ensureRegularRefreshEnabled();
                displayToast(R.string.wall_notifications_enabled);
                return true;
            case 1026:
                WallSubscriptions.getInstance().unsubscribe(uid);
                WallSubscriptions.disableRegularRefreshIfRequired();
                displayToast(R.string.wal_notifications_disabled);
                return true;
            case 1005:
                if (!isFriend()) {
                    displayToast(R.string.toast_working_only_for_friends);
                }
                OnlineNotificationsHelper.setEnabledUser(getActivity(), uid, true);
                return true;
            case 1007:
                OnlineNotificationsHelper.setEnabledUser(getActivity(), uid, false);
                return true;
            case 1019:
                deleteFriend();
                return true;
            case 1013:
                new ReportHelper(getActivity()).showReportUserDialog(uid);
                return true;
            case 1023:
                faveAddUser();
                return true;
            case 1024:
                faveRemoveUser();
                return true;
            case 1000:
                showProfileFromBrowser();
                return true;
            case 35:
                Helper.copyProfileLink(uid_str, getActivity());
                return true;
            case 1021:
                FriendsListsHelper.showFriendsListsDialogWithCheck((BaseActivity) getActivity(), uid);
                return true;
            case 1028:
                RegistrationDate.getAndShow((BaseActivity) getActivity(), uid_str);
                return true;
            case 1027:
                ProfileFragment.sendGift(uid_str, getActivity());
                return true;
            case 34:
                showDeleteDialog();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    public void showMessageThread() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), MessageThreadActivity.class);
        // Passes the Long id, which is null when the argument failed to parse.
        intent.putExtra("com.zaltatro.app.message_uid", uid);
        startActivity(intent);
    }

    /**
     * Must run after is_me is set. Birthday, place and education regions start hidden until
     * displayUser fills them; the add and replies regions appear only on other users' profiles,
     * and the add button first follows the local friends table.
     */
    private void initUiFields(View view) {
        imv_profile_info_user_photo = (ImageView) view.findViewById(R.id.imv_profile_info_user_photo);
        imv_profile_info_user_photo.setOnClickListener(photoClick);
        tv_profile_info_user_name = (TextView) view.findViewById(R.id.tv_profile_info_user_name);
        tv_profile_info_sex = (TextView) view.findViewById(R.id.tv_profile_info_sex);
        tv_profile_info_relation = (TextView) view.findViewById(R.id.tv_profile_info_relation);
        tv_profile_info_country = (TextView) view.findViewById(R.id.tv_profile_info_country);
        tv_profile_info_rate = (TextView) view.findViewById(R.id.tv_profile_info_rate);
        tv_profile_info_birthday = (TextView) view.findViewById(R.id.tv_profile_info_birthday);
        tv_profile_info_id = (TextView) view.findViewById(R.id.tv_profile_info_id);
        tv_profile_info_university = (TextView) view.findViewById(R.id.tv_profile_info_university);
        ll_profile_place_region = (LinearLayout) view.findViewById(R.id.ll_profile_place_region);
        ll_profile_education_region = (LinearLayout) view.findViewById(R.id.ll_profile_education_region);
        add_friend_region = (LinearLayout) view.findViewById(R.id.add_friend_region);
        replies_region = (LinearLayout) view.findViewById(R.id.replies_region);
        ll_profile_edit_region = (LinearLayout) view.findViewById(R.id.ll_profile_edit_region);
        ll_profile_edit_region.setOnClickListener(Edit_ClickListener);
        tv_profile_info_id.setOnClickListener(profileIdClickListener);
        setVisibleBirthdayRegion(false);
        setVisiblePlaceRegion(false);
        setVisibleEducationRegion(false);
        setVisibleFriendsRegionsRegion(!is_me);
        setVisibleEditRegion(is_me);
        if (!is_me) {
            displayFriendStatus(view);
            add_friend_region.setOnClickListener(friendClickListener);
        }

        replies_region.setOnClickListener(repliesClickListener);

        View status_block = view.findViewById(R.id.ll_profile_status_region);
        status_block.setOnClickListener(statusClickListener);

        coverView = (ImageView) view.findViewById(R.id.cover);
        ProfileFragment.adjustCoverViewSize(getActivity(), coverView);
        // The click reads u at click time, so a later refresh is used.
        coverView.setOnClickListener((view1) -> {
            ProfileFragment.coverClick(this.getActivity(), u);
        });
    }

    private void setVisibleEducationRegion(boolean state) {
        ll_profile_education_region.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the replies and add-friend regions together.
     */
    private void setVisibleFriendsRegionsRegion(boolean state) {
        replies_region.setVisibility(state ? View.VISIBLE : View.GONE);
        add_friend_region.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    public final void setVisibleEditRegion(boolean state) {
        ll_profile_edit_region.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Item codes map to the switch below. Each opening also starts reloading the avatar album in
     * the background, so "this photo" may read the database before the reload ends and then falls
     * back to a single photo.
     */
    public void showAvatarDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemDetails(R.string.this_photo, 1));
        menuItems.add(new MenuItemDetails(R.string.all_avatars, 2));

        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_options)
                .setItems(MenuItemDetails.toArray(menuItems),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (menuItems.get(item).code) {
                                    case 1:
                                        showProfileImage();
                                        break;
                                    case 2:
                                        showAvatarsAlbum();
                                        break;
                                }
                            }
                        }).create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        downloadAvatarsAlbum();
    }

    /**
     * Code 1 starts PhotoChooser with this fragment, so its result comes back through
     * onActivityResult into photoChooserCallback.
     */
    public void showOptionsDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemDetails(R.string.label_edit_profile, 3));
        menuItems.add(new MenuItemDetails(R.string.edit_avatar, 1));
        menuItems.add(new MenuItemDetails(R.string.label_menu_status, 2));

        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_edit)
                .setItems(MenuItemDetails.toArray(menuItems),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (menuItems.get(item).code) {
                                    case 1:
                                        PhotoChooser.requestPhoto(getActivity(), ProfileInfoFragment.this, false, false, false, null);
                                        break;
                                    case 2:
                                        showStatusAcivity();
                                        break;
                                    case 3:
                                        showEditProfileAcivity(getActivity());
                                        break;
                                }
                            }
                        }).create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Runs the request off the UI thread; avatars_photos_callback stores the result in the
     * database.
     */
    private void downloadAvatarsAlbum() {
        new Thread() {
            public void run() {
                KApplication.session.getPhotos(uid, -6L, null, null, true, avatars_photos_callback,
                        getActivity());
            }
        }.start();
    }

    /**
     * Passes its arguments straight to the shared AudioClickHelper.
     */
    public static class AudioClickHelper extends com.zaltatro.app.AudioClickHelper {
        public AudioClickHelper(BaseActivity activity, AudioClickHelperCallback callback) {
            super(activity, callback);
        }
    }

    /**
     * Request code 2; an OK result calls onAvatarChanged in onActivityResult. The activity
     * argument is used only to build the intent.
     */
    public void showEditProfileAcivity(Activity act) {
        Intent intent = new Intent();
        intent.setClass(act, EditProfileActivity.class);
        startActivityForResult(intent, 2);
    }

    public final void showAvatarsAlbum() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PhotosActivity.class);
        intent.putExtra("com.zaltatro.app.aid", -6L);
        intent.putExtra("com.zaltatro.app.uid", uid_str);
        startActivity(intent);
    }

    /**
     * Needs the cached user with a big photo. Uses the cached avatar album when it has photos;
     * otherwise a single photo is built, using the 400-pixel original only if non-empty, not
     * containing "/camera" and big photos are enabled, else the big photo URL.
     */
    public final void showProfileImage() {
        if (u == null)
            return;
        if (u.photo_big == null)
            return;
        Intent intent = new Intent();
        intent.setClass(getActivity(), PhotoViewerActrivity.class);
        long mid = Long.parseLong(KApplication.session.getMid());
        ArrayList<Photo> photos = KApplication.db.getPhotos(KApplication.db.fetchPhotos(-6L, uid, mid));
        if (photos == null)
            photos = new ArrayList<>();
        if (photos.isEmpty()) { // add it manually
            Photo photo = new Photo();
            photo.src_big = !TextUtils.isEmpty(u.photo_400_orig) && !u.photo_400_orig.contains("/camera") && NewsCursorAdapter.shouldDisplayBigPhotos() ? u.photo_400_orig : u.photo_big;
            photos.add(photo);
        }

        intent.putExtra("com.zaltatro.app.photos", photos);
        startActivity(intent);
    }

    /**
     * The typed message goes to addFriend on "yes"; "no" only closes the dialog.
     */
    private void showAddDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View textEntryView = inflater.inflate(R.layout.add_friend, null);

        final EditText et_message = (EditText) textEntryView.findViewById(R.id.et_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_add_friend).setView(textEntryView)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        addFriend(et_message.getText().toString());
                    }
                });
        builder.setNegativeButton(R.string.no, null);
        final AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.label_confirm_delete).setTitle(R.string.label_delete_friend)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFriend();
                    }

                }).setNegativeButton(R.string.no, null);
        builder.create().show();
    }

    /**
     * The progress bar is shown before the request; both branches of add_friend_callback hide it.
     */
    private void addFriend(final String message) {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.addFriend(uid, message, add_friend_callback, getActivity());
            }
        }.start();
    }

    /**
     * Shared by the delete dialog and the unfollow item; delete_friend_callback tells the two
     * outcomes apart by result.
     */
    private void deleteFriend() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.deleteFriend(uid, delete_friend_callback, getActivity());
            }
        }.start();
    }

    /**
     * Request code 1; onActivityResult offers to publish a non-empty returned status.
     */
    private void showStatusAcivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), StatusActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 0, the first step of the avatar upload chain after PhotoChooser.
     */
    private void editPhotoBeforeUpload(ArrayList<Uri> uris) {
        Intent intent = new Intent(getActivity(), PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 0);
    }

    /**
     * Request code 4 with crop enabled; its OK result starts the upload.
     */
    private void startSquareCrop(Uri uri, int resize_option, int rotation) {
        Intent intent = new Intent(getActivity(), SinglePhotoViewer.class);
        intent.putExtra("uri", uri);
        intent.putExtra("resize_option", resize_option);
        intent.putExtra("rotate", rotation);
        intent.putExtra("crop", true);
        startActivityForResult(intent, 4);
    }

    /**
     * PhotoChooser handles its own results first through photoChooserCallback. Then request 0
     * sends only the first prepared URI to cropping (resize default 2, rotation 0), and request 4
     * uploads with the returned "x_y_w" crop string. Request 1 offers to publish a non-empty
     * status, and request 2 reports an avatar change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        PhotoChooser.onActivityResult(getActivity(), requestCode, resultCode, intent, photoChooserCallback);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // We get photo, edited in PhotoUploadOptionsActivity
            // And run photo editing activity (SinglePhotoViewer)
            @SuppressWarnings("unchecked") ArrayList<Uri> prepared_uris = (ArrayList<Uri>) intent.getSerializableExtra("uris");
            int resize_option = intent.getIntExtra("resize_option", 2);
            int rotation = intent.getIntExtra("rotate", 0);
            startSquareCrop(prepared_uris.get(0), resize_option, rotation);
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && intent != null) {
            String new_status = intent.getStringExtra("new_status");
            if (Helper.isNotEmpty(new_status))
                Helper.showPublishStatusDialog(getActivity(), uid, new_status, false);
        }
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            listener.onAvatarChanged();
        }
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getParcelableExtra("uri");
            int resize_option = intent.getIntExtra("resize_option", 2);
            int rotation = intent.getIntExtra("rotate", 0);
            String crop = intent.getStringExtra("x_y_w");
            new AvatarUploader(getActivity(), uri, resize_option, uploadCallback, rotation)
                    .setSquareCrop(crop).upload();
        }
    }

    /**
     * Reads only the local friends table; a null uid means not a friend.
     */
    public final boolean isFriend() {
        long mid = Long.parseLong(KApplication.session.getMid());
        if (uid == null)
            return false;
        boolean isFriend = KApplication.db.isFriend(mid, uid);
        return isFriend;
    }

    /**
     * Asks the server on a worker thread; is_friend_callback applies the status.
     */
    public final void getIsFriendInThread() {
        new Thread() {
            public void run() {
                KApplication.session.isFriend(uid, null, is_friend_callback, getActivity());
            }
        }.start();
    }

    /**
     * The error override only hides the progress bar; the base error handling is not called. A
     * result of 1 sets is_favorite so the menu next offers removal; results arriving after detach
     * are ignored.
     */
    private void faveAddUser() {
        Callback fave_add_user_callback = new Callback(getActivity()) {

            @Override
            public void error(Throwable ex) {
                showProgressBar(false);
            }

            @Override
            public void ready(Object result) {
                if (getActivity() == null)
                    return;
                showProgressBar(false);
                Integer status = (Integer) result;
                if (status != null && status == 1) {
                    is_favorite = 1;
                    displayToast(R.string.toast_bookmark_added);
                }

            }
        };
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.faveAddPage(uid, null, fave_add_user_callback, getActivity());
            }
        }.start();
    }

    /**
     * Mirrors faveAddUser: a result of 1 sets is_favorite to 0 so the menu next offers adding.
     */
    private void faveRemoveUser() {
        Callback fave_remove_user_callback = new Callback(getActivity()) {

            @Override
            public void error(Throwable ex) {
                showProgressBar(false);
            }

            @Override
            public void ready(Object result) {
                if (getActivity() == null)
                    return;
                showProgressBar(false);
                Integer status = (Integer) result;
                if (status != null && status == 1) {
                    is_favorite = 0;
                    displayToast(R.string.toast_bookmark_removed);
                }

            }
        };
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.faveRemovePage(uid, null, fave_remove_user_callback, getActivity());
            }
        }.start();
    }

    /**
     * The flag changes only when the helper reports success, which switches the menu item to
     * removal.
     */
    private void addToBlackList() {
        BlackListActivity.AddToBlackList(uid_str, getActivity(), (added) -> {
            if (added) {
                blacklisted_by_me = 1;
            }
        });
    }

    private void removeFromBlackList() {
        BlackListActivity.removeFromBlackList(uid_str, getActivity(), (removed) -> {
            if (removed) {
                blacklisted_by_me = 0;
            }
        });
    }

    /**
     * Uses the cached user's uid, so nothing opens before the user is loaded.
     */
    public void showProfileFromBrowser() {
        if (u == null)
            return;
        Helper.openUrlInBrowser("https://social-site.example/?get=profile&id=" + u.uid, getActivity());
    }

    /**
     * Keeps URLSpan's link styling and click behaviour but turns off the underline; used for the
     * partner name.
     */
    public static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
