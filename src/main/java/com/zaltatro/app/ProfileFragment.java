/*
 * Shows one user's profile and acts on it. onCreate parses the user id and either restores
 * per-viewer flags from the static refresh_time map, when the entry is less than nine hours old,
 * or starts a background fetch. onCreateView binds the views and draws whatever the local database
 * already holds. callback_profile writes fetched data to the database and to refresh_time, then
 * redraws on the UI thread. Menu items, click listeners and onActivityResult lead to other
 * screens, to friend, bookmark and blacklist calls, and to an avatar or cover upload chain that
 * ends in another refresh.
 */
package com.zaltatro.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.zaltatro.app.photoupload.CoverUploader;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.theme.ColorTheme;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.FakeCheck;
import com.zaltatro.utils.FriendsListsHelper;
import com.zaltatro.utils.OnlineNotificationsHelper;
import com.zaltatro.utils.RegistrationDate;
import com.zaltatro.utils.SmileHelper;
import com.zaltatro.utils.WallSubscriptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProfileFragment extends BaseFragment {
    /**
     * Comma-separated field list that refreshInThread sends to getUserExtended. callback_profile
     * and displayUser later read values such as friend_status, crop data, cover sizes and the
     * blacklist flags from the user that comes back.
     */
    private static final String extended_fields = "first_name,last_name,nickname,screen_name,sex,bdate,city,country,timezone,photo_50,photo_100," +
            "photo_200_orig,photo_200,photo_400_orig,education,online,activity,relation,last_seen,counters,is_favorite,can_write_private_message," +
            "verified,blacklisted_by_me,blacklisted,crop_photo,cover," +
            "friend_status";
    /**
     * Static map shared by every instance and keyed by viewer and profile id, as me + "_" + uid.
     * Each value is an Object[12] laid out as callback_profile builds it: [0] fetch time in ms,
     * [1] deactivated, [2..4] partner id and names, [5] status audio, [6] is_favorite, [7]
     * can_write_private_message, [8] blacklisted_by_me, [9] is_closed, [10] blacklisted, [11]
     * friend_status. readDates creates it lazily, and all access happens under the
     * ProfileFragment.class lock.
     */
    public static HashMap refresh_time;
    /**
     * Taken from the fragment arguments. uid is its parsed form and stays null when parsing fails;
     * refreshInThread then returns without fetching.
     */
    public String uid_str;
    public Long uid;
    /**
     * The signed-in account's id from the session. is_me is true only when uid_str equals the
     * session id string exactly.
     */
    public long me;
    public boolean is_me;
    public ImageView imv_profile_info_user_photo;
    public View activity_header;
    public View scrollView;
    public TextView tv_profile_info_user_name, tv_profile_info_sex, tv_profile_info_relation,
            tv_profile_info_birthday, tv_profile_info_id, tv_profile_info_university, tv_profile_info_country, tv_profile_info_rate;
    public TextView tv_friends_count, tv_audios_count, tv_photos_count, tv_photo_count, tv_albums_count, tv_followers_count, tv_videos_count, tv_gifts_count, tv_groups_count, tv_notes_count, tv_wall_count;
    public LinearLayout ll_profile_place_region;
    public View ll_profile_friends_region, ll_profile_gifts_region;
    public View replies_region, add_friend_region;
    public View user_photos, notes_layout;
    public View buttons;
    public LinearLayout ll_profile_faves_region;
    public ImageView coverView;
    /**
     * Full user row reloaded from the local database, not the raw server object. It is null until
     * the database holds this user.
     */
    public User u;
    public String city, country, relation_partner_first_name, relation_partner_last_name;
    public Long relation_partner_id;
    /**
     * Friend state from the server: 0 and 2 show the add-friend button, 1 sets is_follower and
     * shows "you are following", and 2 shows "following you".
     */
    public Short friend_status;
    public boolean is_follower = false;
    public Audio status_audio;
    /**
     * Server flags where 1 means yes and 0 means no. Null means not known yet; displayUser treats
     * a null can_write_private_message as allowed.
     */
    public Integer is_favorite, can_write_private_message, blacklisted_by_me;
    public Boolean is_closed;
    /**
     * Friends count read from the database when the view was created. displayCounters compares the
     * fresh server count against it to show a plus or minus badge.
     */
    public int fetched_friend_count;
    /**
     * Evaluated once, when the fragment is constructed, from the "key_old_profile" preference. Its
     * default is true, so the old layout is the default. It decides which views receive the
     * status, reply and add-friend listeners, so a changed preference only affects fragments
     * created afterwards.
     */
    public final boolean new_profile = !isOldProfile();
    /**
     * Guards against registering MyObserver more than once. onCreateView resets it because every
     * newly inflated view has its own tree observer.
     */
    public boolean globalLayoutListenerAdded = false;
    /**
     * Server deactivation state. "deleted" and "banned" trigger toasts in checkDeactivated; when
     * it is empty, fillMenuItems can offer the wall-notification enable item.
     */
    public String deactivated = null;

    /**
     * Opens the albums screen. The owner id travels as a Long extra under the owner_id key, the
     * same way ShowAudioAcivity sends it.
     */
    public static void ShowAlbumsAcivity(Activity context, Long userId) {
        Intent intent = new Intent();
        intent.setClass(context, AlbumsActivity2.class);
        intent.putExtra("com.zaltatro.app.owner_id", userId);
        context.startActivity(intent);
    }

    public static void ShowAudioAcivity(Activity context, Long userId) {
        Intent intent = new Intent();
        intent.setClass(context, AudioActivity2.class);
        intent.putExtra("com.zaltatro.app.owner_id", userId);
        context.startActivity(intent);
    }

    /**
     * The videos screen receives the id as a Long under the user_id key rather than owner_id.
     */
    public static void ShowVideosAcivity(Context context, Long userId) {
        Intent intent = new Intent();
        intent.putExtra("com.zaltatro.app.user_id", userId);
        intent.setClass(context, VideoActivity2.class);
        context.startActivity(intent);
    }

    /**
     * The wall screen receives the id converted to a String under the user_id key, so the receiver
     * must read it as a string.
     */
    public static void ShowWallAcivity(Activity context, Long userId) {
        Intent intent = new Intent();
        intent.setClass(context, WallActivity2.class);
        intent.putExtra("com.zaltatro.app.user_id", Long.toString(userId));
        context.startActivity(intent);
    }

    /**
     * Changes the height of the existing layout params object to 200 dp without requesting a
     * layout. initUiFields calls it before the view is attached, so the first layout pass picks up
     * the new height.
     */
    public static void adjustCoverViewSize(Activity getActivity, View coverView) {
        ViewGroup.LayoutParams params = coverView.getLayoutParams();
        params.height = Helper.getDIP(200);
    }

    /**
     * Opens the photo viewer on a one-item list. The big source is the 960 cover and the normal
     * source is the 400 cover.
     */
    public static void coverClick(Activity context, User u) {
        Intent intent = new Intent();
        intent.setClass(context, PhotoViewerActrivity.class);

        ArrayList<Photo> photos = new ArrayList<>();
        Photo photo = new Photo();
        photo.src_big = u.cover_960;
        photo.src = u.cover_400;

        photos.add(photo);

        intent.putExtra("com.zaltatro.app.photos", photos);
        context.startActivity(intent);
    }

    private void displayWallCount(Integer wallCount) {
        if (tv_wall_count != null && wallCount != null) {
            tv_wall_count.setText(Integer.toString(wallCount));
        }
    }

    /**
     * Builds and shows a dialog, so it must run on the UI thread. Worker-thread callbacks go
     * through displayYouBlacklistedInUiThread instead.
     */
    public static void displayYouBlacklisted(final Activity context) {
        final String title = context.getString(R.string.toast_you_blacklisted);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(title)
                .setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Returns quietly when there is no live activity. Callbacks can arrive on other threads after
     * the screen has closed.
     */
    public static void displayYouBlacklistedInUiThread(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayYouBlacklisted(activity);
            }
        });
    }

    /**
     * Placeholder shown while the avatar loads: a circle when round avatars are on, otherwise the
     * generic no-photo drawable.
     */
    public static int getBigAvaStubId() {
        if (ImageLoader.roundAvatarsEnabled()) {
            return R.drawable.no_photo_circle;
        }
        return AttachmentsHelper.getResIdForNoPhoto4();
    }

    /**
     * Picks the cover size from one screen side: the longer side on tablets, the shorter one on
     * phones. cover_960 is used when a third of that side exceeds 400 px; because of integer
     * division that means 1203 px or more. A 1080 px phone gives 360 and gets cover_400. A
     * 2560x1600 tablet gives 853 and gets cover_960.
     */
    public static String getCoverUrl(Activity activity, User u) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        final int w;

        if (KApplication.isTablet) {
            w = Math.max(display.getWidth(), display.getHeight());
        } else {
            w = Math.min(display.getWidth(), display.getHeight());
        }

        if (w / 3 > 400) {
            return u.cover_960;
        } else {
            return u.cover_400;
        }
    }

    /**
     * Builds the matrix for the wide avatar. y1 and y2 are the crop band's top and bottom as
     * percentages of image height, and a null rect means the whole image, 0 to 100. The image is
     * scaled to cover the view, then shifted up so the band's centre sits in the view's middle.
     * The shift is clamped to stay inside the image and never pass the band's top edge, so the top
     * of the crop always stays visible.
     */
    public static Matrix getMatrix(int viewWidth, int viewHeight, int width, int height, User.Rect rect) {
        double y1, y2;

        if (rect != null) {
            y1 = rect.y1;
            y2 = rect.y2;
        } else {
            y1 = 0;
            y2 = 100;
        }

        Matrix matrix = new Matrix();

        // The larger of the two ratios makes the image fill both dimensions. For example, a
        // 1080x600 view with a 400x500 bitmap gives max(2.7, 1.2) = 2.7, so the scaled height h is
        // 1350.
        float scale = Math.max(((float) viewWidth) / width, ((float) viewHeight) / height);

        matrix.postScale(scale, scale);

        float h = scale * height;

        // Band centre in scaled pixels minus half the view height. With y1 = 20 and y2 = 60 in the
        // example above: 40 * 13.5 - 300 = 240.
        float pos = (float) (y2 + y1) / 2 * h / 100 - viewHeight / 2f;
        if (pos < 0) {
            pos = 0;
        }
        if (pos + viewHeight > h) {
            pos = h - viewHeight;
        }
        // Keeps the band's top visible. In the example the limit is 1350 * 20 / 100 = 270, so 240
        // stands. With a null rect the limit is 0, so the image is always top-aligned.
        if (pos > h * y1 / 100) {
            pos = (float)(h * y1 / 100);
        }
        matrix.postTranslate(0, -pos);

        return matrix;
    }

    /**
     * Answers from the local friends table for the signed-in account, not from the server. A null
     * id is never a friend.
     */
    public static boolean isFriend(Long userId) {
        long me = Long.parseLong(KApplication.session.getMid());
        if (userId == null) {
            return false;
        }

        return KApplication.db.isFriend(me, userId);
    }

    public static boolean isOldProfile() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_old_profile", true);
    }

    /**
     * A transparent header needs the wide avatar, a phone layout and the new profile. onCreateView
     * also requires that the host is not MainActivity before it attaches the scroll listener.
     */
    public static boolean isTransparentHeader() {
        return
                wideAva()
                        && !KApplication.isTabletUi
                        && !isOldProfile();
    }

    public static void sendGift(String s, Activity a) {
        Helper.openUrlInBrowser("https://social.example/gifts" + s + "?act=send", a, true);
    }

    /**
     * Skips the call when the view has not been laid out yet (width 0), or when the bitmap or user
     * is missing; MyObserver calls it again after layout. It switches the view to MATRIX scale
     * type, which stays set for later images in the same view.
     */
    @SuppressLint("NewApi")
    public static void setMatrix(ImageView imageView, Bitmap bitmap, User u) {
        if (imageView.getWidth() == 0 || bitmap == null || u == null) {
            return;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix matrix = getMatrix(imageView.getWidth(), imageView.getHeight(), w, h, u.crop_photo_rect);

        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
    }

    /**
     * For a closed profile it shows a warning toast and opens a web search in the browser.
     * Otherwise it opens SearchActivity with the "mentions" flag and the id passed in the hashtag
     * extra.
     */
    public static void showMentions(Context context, String uid, Boolean is_closed) {
        if (is_closed != null && is_closed) {
            ((BaseActivity) context).displayToast(R.string.mentions_warning);
            Helper.openUrlInBrowser("https://social.example/search" + "?c[q]=*id" + uid + "&c[section]=statuses&c[type]=1",
                    context);
        } else {
            Intent intent = new Intent(context, SearchActivity.class);
            intent.putExtra("mentions", true);
            intent.putExtra("com.zaltatro.app.hashtag", uid);
            context.startActivity(intent);
        }
    }

    public static void showNewMessage(String uid, Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, NewMessageActivity.class);
        intent.putExtra("com.zaltatro.app.user_id", uid);
        context.startActivity(intent);
    }

    /**
     * Wide-avatar preference, on by default. It decides between the PhotoTask path and the plain
     * loader in displayUser, and it feeds isTransparentHeader.
     */
    public static boolean wideAva() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_wide_ava", true);
    }

    /**
     * Friends screen receives the id as the original string, not the parsed Long.
     */
    private void ShowFriendsAcivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), FriendsActivity2.class);
        intent.putExtra("com.zaltatro.app.user_id", uid_str);
        startActivity(intent);
    }

    private void ShowGroupsAcivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), GroupsActivity2.class);
        intent.putExtra("com.zaltatro.app.user_id", uid);
        startActivity(intent);
    }

    public final void ShowNotesAcivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), NotesActivity2.class);
        intent.putExtra("com.zaltatro.app.user_id", uid);
        startActivity(intent);
    }

    /**
     * Runs the network call on a new thread. Progress stays on until add_friend_callback turns it
     * off on success or on error.
     */
    public final void addFriend(final String text) {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.addFriend(uid, text, add_friend_callback, getActivity());
            }
        }.start();
    }

    /**
     * blacklisted_by_me changes only on success. The next fillMenuItems call then offers removal
     * (37) instead of adding (36).
     */
    public final void addToBlackList() {
        BlackListActivity.AddToBlackList(uid_str, getActivity(), new  BlackListActivity.BlackListCallback() {
            @Override
            public void onCompleted(boolean success) {
                if (success) {
                    blacklisted_by_me = 1;
                }
            }
        });
    }

    /**
     * Null or empty means the account is active and no toast is shown. Values other than deleted
     * and banned also pass silently.
     */
    public final void checkDeactivated(String deactivated) {
        if (!Helper.empty(deactivated)) {
            if ("deleted".equals(deactivated)) {
                displayToast(R.string.toast_profile_deleted);
            } else if ("banned".equals(deactivated)) {
                displayToast(R.string.toast_profile_banned);
            }
        }
    }

    /**
     * Offers up to two links to copy. The id-based link is always offered. The short-name link is
     * offered only when u has a non-empty domain that differs from "id" plus the id. For uid 42
     * with domain "id42" only the id link appears; with domain "alex" both appear. Each item's
     * code picks which string is copied.
     */
    public final void copyLink() {
        final String nouri = "id" + uid_str;
        final String id2 = "https://social.example/" + nouri;
        String uri;
        if (u != null) {
            uri = u.domain;
        } else {
            uri = "";
        }

        String oburi = "https://social.example/" + uri;

        final ArrayList<MenuItemDetails> list = new ArrayList<>();

        if (!TextUtils.isEmpty(uri) && !nouri.equals(uri)) {
            list.add(new MenuItemDetails(oburi, 0));
        }
        list.add(new MenuItemDetails(id2, 1));

        final Activity a = getActivity();

        AlertDialog dialog = new AlertDialog.Builder(a)
                .setItems(MenuItemDetails.toArray(list), (dialog2, which) -> {
                    final MenuItemDetails i = list.get(which);
                    switch (i.code) {
                        case 0:
                            Helper.copyText(oburi, a);
                            break;
                        case 1:
                            Helper.copyText(id2, a);
                            break;
                    }
                }
            )
            .create();

        dialog.show();
    }

    /**
     * Shows a fixed notice after the cover option is toggled, but only while the wide-avatar
     * option is on.
     */
    public final void coverMessage() {
        if (!wideAva()) {
            return;
        }
        new AlertDialog.Builder(getActivity()).setMessage("\u041e\u0431\u043b\u043e\u0436\u043a\u0430 \u043e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0435\u0442\u0441\u044f \u0442\u043e\u043b\u044c\u043a\u043e \u0435\u0441\u043b\u0438 \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0430 \u043e\u043f\u0446\u0438\u044f \"\u041a\u0440\u0443\u043f\u043d\u043e\u0435 \u0444\u043e\u0442\u043e \u0432 \u043f\u0440\u043e\u0444\u0438\u043b\u0435\"").create().show();
    }

    /**
     * Also serves the unfollow menu item (1019). delete_friend_callback tells the two outcomes
     * apart by result code.
     */
    public final void deleteFriend() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.deleteFriend(uid, delete_friend_callback, getActivity());
            }
        }.start();
    }

     /**
      * Created with the fragment and attached to the matching regions in initUiFields. Each
      * listener reads uid or uid_str when clicked, not when it is created.
      */
     public final View.OnClickListener Friends_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowFriendsAcivity();
        }
    };

    public final View.OnClickListener Photos_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowAlbumsAcivity(getActivity(), uid);
        }
    };

    public final View.OnClickListener Videos_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowVideosAcivity(getActivity(), uid);
        }
    };

    public final View.OnClickListener Wall_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowWallAcivity(getActivity(), uid);
        }
    };

    public final View.OnClickListener Audio_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowAudioAcivity(getActivity(), uid);
        }
    };

    public final View.OnClickListener Groups_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowGroupsAcivity();
        }
    };

    public final View.OnClickListener userPhotosClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            com.zaltatro.app.Helper.ShowAlbum(uid_str, -9000L, getActivity());
        }
    };

    public final View.OnClickListener allPhotosClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Helper.showAllPhotos(getActivity(), uid_str);
        }
    };

    /**
     * Writes "country, city" when both names are known, or only the city. It shows the place row
     * but never hides it; initUiFields hides it at start. displayCountry writes the same combined
     * text, so the order of the two calls does not change the result.
     */
    public final void displayCity(User u) {
        if (city != null) {
            if (country != null) {
                tv_profile_info_country.setText(country + ", " + city);
            } else {
                tv_profile_info_country.setText(city);
            }
            setVisiblePlaceRegion(true);
        }
    }

    /**
     * Fills every counter from u. The friends text adds the online count on the user's own
     * profile, or a mutual count with a three-letter abbreviation on someone else's. For example,
     * 120 friends and 5 mutual gives "120 (5 " plus the first three letters of the lowercased
     * "mutual" label, then ")".
     */
    public final void displayCounters(User u) {
        String friends_str;

        friends_str = Integer.toString(u.friends_count);

        if (is_me) {
            if (u.online_friends_count != null) {
                friends_str += " (" + u.online_friends_count + ")";
            }
        } else if (u.mutual_friends_count != null && u.mutual_friends_count != 0) {
            String mutual = getString(R.string.mutual).toLowerCase();
            mutual = mutual.substring(0, 3);
            friends_str += " (" + u.mutual_friends_count + " " + mutual + ")";
        }

        // Change since the database copy was shown. A baseline of 120 and a fresh count of 123
        // shows "+3"; 118 shows "-2", because negative numbers carry their own sign. A baseline of
        // 0, meaning no prior copy, shows no badge.
        int diff = u.friends_count - fetched_friend_count;
        if (fetched_friend_count != 0 && diff != 0) {
            if (getView() != null) {
                final TextView messages_counter =
                        getView().findViewById(R.id.messages_counter);

                if (messages_counter != null) {
                    messages_counter.setBackground(ColorTheme.getColorTheme().getNotifyBg(BaseActivity.IsCustomTheme, false));
                    messages_counter.setVisibility(View.VISIBLE);
                    messages_counter.setText((diff > 0 ? "+" : "") + diff);
                }
            }
        }

        tv_friends_count.setText(friends_str);
        tv_albums_count.setText(Integer.toString(u.albums_count));
        if (tv_photo_count != null) tv_photo_count.setText(Integer.toString(u.photo_count));

        // The user-photos and gifts regions disappear when their count is zero and return when it
        // is not.
        if (u.user_photos_count == 0) {
            user_photos.setVisibility(View.GONE);
        } else {
            user_photos.setVisibility(View.VISIBLE);
            tv_photos_count.setText(Integer.toString(u.user_photos_count));
        }

        tv_audios_count.setText(Integer.toString(u.audios_count));
        tv_videos_count.setText(Integer.toString(u.videos_count));
        tv_groups_count.setText(Integer.toString(u.groups_count));

        tv_followers_count.setText(Integer.toString(u.followers_count));

        if (u.gifts_count == 0) {
            ll_profile_gifts_region.setVisibility(View.GONE);
        } else {
            ll_profile_gifts_region.setVisibility(View.VISIBLE);
            tv_gifts_count.setText(Integer.toString(u.gifts_count));
        }

        // posts_count can be null here; displayWallCount then leaves the text unchanged.
        displayWallCount(u.posts_count);
    }

    public final void displayCountry(User u) {
        if (country != null) {
            if (city != null) {
                tv_profile_info_country.setText(country + ", " + city);
            } else {
                tv_profile_info_country.setText(country);
            }
            setVisiblePlaceRegion(true);
        }
    }

    /**
     * Uses only the local friends table: the add button is hidden for friends and shown otherwise.
     * displayFriendStatus2 uses the server status instead, and whichever runs last decides.
     */
    public final void displayFriendStatus(final View v) {
        if (isFriend(uid)) {
            add_friend_region.setVisibility(View.GONE);
        } else {
            add_friend_region.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Status 0 (none) and 2 (they follow you) show the add button. Status 1 (you follow them) and
     * 2 also show a caption. Any other value hides both the button and the caption.
     */
    public final void displayFriendStatus2(final View v, final int status) {
        if (status == 0 || status == 2) {
            add_friend_region.setVisibility(View.VISIBLE);
        } else {
            add_friend_region.setVisibility(View.GONE);
        }

        if (v != null) {
            TextView tv_friend_status = v.findViewById(R.id.tv_profile_friends_status);

            if (status == 1 || status == 2) {
                tv_friend_status.setVisibility(View.VISIBLE);

                int resId;
                if (status == 1) {
                    resId = R.string.label_you_are_following;
                } else {
                    resId = R.string.label_following_you;
                }

                tv_friend_status.setText(resId);
            } else {
                tv_friend_status.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Safe to call from callback threads. It does nothing once the fragment has lost its activity.
     */
    public final void displayFriendStatusOnUiThread() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayFriendStatus(getView());
            }
        });
    }

    public final void displayFriendStatusOnUiThread2(final int friend_status) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayFriendStatus2(getView(), friend_status);
            }
        });
    }

    /**
     * Hidden at zero on other people's profiles. On the user's own profile it is shown even at
     * zero so the owner can still open notes.
     */
    public final void displayNotesCount(int notes_count) {
        if (notes_layout != null && tv_notes_count != null) {
            if (notes_count == 0 && !is_me) {
                notes_layout.setVisibility(View.GONE);
            } else {
                notes_layout.setVisibility(View.VISIBLE);
                tv_notes_count.setText(Integer.toString(notes_count));
            }
        }
    }

    /**
     * Draws the header and info rows from u and the extra fields. onCreateView calls it with the
     * database user, which may be null, and displayUserOnUiThread calls it after a fetch or a city
     * or country lookup. It must run on the UI thread. With no bound views it returns at once;
     * with a null user only the id line is filled.
     */
    public final void displayUser(final User u, View v) {
        final boolean female;

        if (v == null || tv_profile_info_id == null) {
            return;
        }

        tv_profile_info_id.setText("id: " + uid_str);

        if (u == null) {
            return;
        }

        // A missing sex counts as female, same as 2. This only changes the wording of the
        // last-seen text.
        female = u.sex == null || u.sex == 2;
        
        //добавляем онлайн
        if (u.online) {
            ((TextView) v.findViewById(R.id.online)).setText(R.string.online);
            // While online, the mobile icon and the plain bullet are mutually exclusive, chosen by
            // online_mobile.
            v.findViewById(R.id.mobile_online).setVisibility(u.online_mobile && u.online ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.bullet).setVisibility(!u.online_mobile && u.online ? View.VISIBLE : View.GONE);
        } else {
            // A last_seen of zero or less means the time is unknown, so the plain offline label is
            // shown.
            if (u.last_seen > 0) {
                ((TextView) v.findViewById(R.id.online)).setText(Helper.getLastSee(getActivity(), u.last_seen, female, u.online_mobile));
            } else {
                ((TextView) v.findViewById(R.id.online)).setText(R.string.offline);
            }
            v.findViewById(R.id.bullet).setVisibility(View.GONE);
            v.findViewById(R.id.mobile_online).setVisibility(View.GONE);
        }

        // Avatar choice: photo_200 unless it is empty or a camera placeholder, in which case
        // photo_big is used. With the wide avatar and big photos allowed, a real photo_400_orig
        // wins over both.
        String displayedPhoto = u.photo_200;
        if (TextUtils.isEmpty(displayedPhoto) || displayedPhoto.contains("/camera")) {
            displayedPhoto = u.photo_big;
        }

        boolean wide_ava = wideAva();

        if (wide_ava && !TextUtils.isEmpty(u.photo_400_orig) && NewsCursorAdapter.shouldDisplayBigPhotos() && !u.photo_400_orig.contains("/camera")) {
            displayedPhoto = u.photo_400_orig;
        }

        // The wide path bypasses the generic loader so the crop matrix can be applied. A cached
        // bitmap is recorded against the view in the loader's imageViews map and set directly.
        // Otherwise a PhotoTask loads it and applies the matrix itself.
        if (wideAva()) {
            final ImageLoader imageLoader = KApplication.getImageLoader();

            if (imageLoader.isCachedInMemory(displayedPhoto)) {
                imageLoader.imageViews.put(imv_profile_info_user_photo, displayedPhoto);

                Bitmap bitmap = imageLoader.getFromMemoryCache(displayedPhoto);
                imv_profile_info_user_photo.setImageBitmap(bitmap);
            } else {
                final PhotoTask task = new PhotoTask(imv_profile_info_user_photo, displayedPhoto, u);
                imageLoader.displayImage(task);
            }

            // The layout listener is registered only once per created view. Each displayUser call
            // would otherwise stack another observer.
            if (!globalLayoutListenerAdded) {
                globalLayoutListenerAdded = true;
                imv_profile_info_user_photo.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new MyObserver());
            }
        } else {
            // The non-wide path uses the generic loader with a 200 px request and the stub from
            // getBigAvaStubId.
            KApplication.getImageLoader().DisplayImage(displayedPhoto, imv_profile_info_user_photo, true, wide_ava ? 400 : 200, ProfileFragment.getBigAvaStubId(), !wide_ava);
        }

        String name;

        if (u.nickname != null && !u.nickname.isEmpty()) {
            name = u.first_name + " " + u.nickname + " " + u.last_name;
        } else {
            name = u.first_name + " " + u.last_name;
        }

        // Verified users get two trailing spaces. An image span replaces the last one, so the
        // badge sits one space after the name. The dark-theme icon is used only when the theme is
        // not light and the avatar is not wide. The content description keeps the plain name with
        // a suffix for screen readers.
        if (u.verified != null && u.verified == 1) {
            SpannableStringBuilder spb = new SpannableStringBuilder();
            spb.append(name).append("  ");
            int imgRes;

            if (!ThemeColorsHelper.isLightTheme() && !wide_ava) {
                imgRes = R.drawable.ic_verified2;
            } else {
                imgRes = R.drawable.ic_verified;
            }

            spb.setSpan(new ImageSpan(getActivity(), imgRes, ImageSpan.ALIGN_BASELINE), spb.length() - 1, spb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_profile_info_user_name.setText(spb);
            tv_profile_info_user_name.setContentDescription(name + ", страница подтверждена");
        } else {
            tv_profile_info_user_name.setText(name);
        }

        String sex = getSex(u.sex);
        if (!sex.isEmpty()) {
            tv_profile_info_sex.setText(sex);
            tv_profile_info_sex.setVisibility(View.VISIBLE);
        } else {
            tv_profile_info_sex.setVisibility(View.GONE);
        }

        // Visibility depends only on the base relation text. The partner part below is appended
        // after that decision.
        String relation = getRelation(u.relation, u.sex);
        tv_profile_info_relation.setVisibility(relation != null && !relation.isEmpty() ? View.VISIBLE : View.GONE);
        if (relation_partner_id != null) {
            try {
                String in = getRelationIn(u.relation, u.sex);
                String name2 = relation_partner_first_name + " " + relation_partner_last_name;
                // Appends the preposition and partner name, then bolds and links just the name.
                // For relation "R", preposition " with" and name "Ann Lee", the text is "R with
                // Ann Lee" and the spans start at length minus 7. The link and the tag both use
                // relation_partner_id.
                relation += in + " " + name2;

                SpannableString spannableString;
                spannableString = new SpannableString(relation);
                int index = relation.length() - name2.length();
                spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), index, relation.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ProfileFragment.URLSpanNoUnderline("https://social.example/" + "?get=profile&id=" + relation_partner_id), index,
                        relation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_profile_info_relation.setText(spannableString);
                tv_profile_info_relation.setTag(relation_partner_id);
                tv_profile_info_relation.setOnClickListener(relation_partner_ClickListener);
            }
            catch (Throwable ex) {
                tv_profile_info_relation.setText(relation);
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        } else {
            tv_profile_info_relation.setText(relation);
        }

        // A separate last-seen row, shown only when last_seen is positive.
        TextView tv_profile_info_last_seen = v.findViewById(R.id.tv_profile_info_last_seen);
        tv_profile_info_last_seen.setVisibility(u.last_seen > 0 ? View.VISIBLE : View.GONE);
        tv_profile_info_last_seen.setText(Helper.getLastSee(getActivity(), u.last_seen, female, u.online_mobile));

        displayCounters(u);

        displayCity(u);
        displayCountry(u);

        // The rate row is always hidden.
        tv_profile_info_rate.setVisibility(View.GONE);

        // callback_profile turns a null birthdate into "", which hides this row. The helper
        // appends the age to the date text.
        if (u.birthdate != null && !u.birthdate.isEmpty()) {
            String title = getText(R.string.label_birthday) + " " + u.birthdate + Helper.getStringAge(u.birthdate, getActivity());
            tv_profile_info_birthday.setText(title);
            setVisibleBirthdayRegion(true);
        } else {
            setVisibleBirthdayRegion(false);
        }

        // Line breaks are stripped from the university name. A graduation year adds " 'year,
        // faculty": "Uni" with 2010 and "Math" becomes "Uni '2010, Math". The row is shown here
        // but never hidden; initUiFields hides it at start.
        if (u.university_name != null && !u.university_name.isEmpty()) {
            String ua = u.university_name.replace("\r\n", "");

            if (u.graduation != null && !u.graduation.equals("")) {
                ua += " '" + u.graduation + ", " + u.faculty_name;
            }

            tv_profile_info_university.setText(ua);
            setVisibleEducationRegion(true);
        }

        setVisibleFriendsRegion(true);

        // The new layout toggles the status label itself, while the old one toggles its container
        // region.
        View status_region = v.findViewById(new_profile ? R.id.label_status : R.id.ll_profile_status_region);
        if (u.status != null && !u.status.isEmpty()) {
            status_region.setVisibility(View.VISIBLE);

            String status = u.status;

            // A status that carries audio gets a fixed symbol in front before smileys are
            // rendered.
            if (status_audio != null) {
                status = "\ud83d\udce2 " + status;
            }

            CharSequence status_sequence = SmileHelper.getSmiledText(getActivity(), status);
            ((TextView) v.findViewById(R.id.label_status)).setText(status_sequence);
        } else {
            status_region.setVisibility(View.GONE);
        }

        // The cover URL is computed from the field u, not the parameter. A known URL starts
        // loading into the view. The view is shown only when the cover preference is on and a URL
        // exists.
        if (coverView != null) {
            String coverUrl = getCoverUrl(getActivity(), this.u);

            // an already shown cover is kept while no url is known
            if (coverUrl != null || coverView.getDrawable() == null) {
                if (!TextUtils.isEmpty(coverUrl)) {
                    KApplication.getImageLoader().DisplayImage(coverUrl, coverView, true, 800, Helper.getSquareStubId(), false);
                }

                boolean show = getCoverEnabled() && !TextUtils.isEmpty(coverUrl);

                coverView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }

        // Friend status is drawn only on other people's profiles, and only once it is known from
        // the cache or the server.
        if (friend_status != null && !is_me) {
            displayFriendStatus2(v, friend_status);
        }

        // After one second, enables the reply button, the first child of replies_region, unless
        // can_write_private_message is exactly 0. The Handler belongs to the calling thread, which
        // is the UI thread in every caller here.
        Handler h = new Handler();
        h.postDelayed(() -> {
            final View repliesView = ((ViewGroup) replies_region).getChildAt(0);
            repliesView.setEnabled(can_write_private_message == null || can_write_private_message != 0);
        }, 1000);
    }

    /**
     * Reads the field u when the runnable runs, so it draws the latest reloaded user. It does
     * nothing once the activity is gone.
     */
    public final void displayUserOnUiThread() {
        if (this.getActivity() == null) {
            return;
        }

        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayUser(u, getView());
            }
        });
    }

    /**
     * counts[0] is the wall count and counts[1] the notes count. A null notes count is shown as 0,
     * while a null wall count leaves its text as it was.
     */
    public final void displayWallCountInUiThread(final Integer[] counts) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayWallCount(counts[0]);
                displayNotesCount(counts[1] != null ? counts[1] : 0);
            }
        });
    }

    /**
     * Asks the server for a photo list on a new thread and hides progress once the call returns.
     * The result goes to avatars_photos_callback, which opens the viewer.
     */
    private void downloadAvatarsAlbum() {
        showProgressBar(true);
        // Запускаем поток получения данных
        new Thread() {
            public void run() {
                KApplication.session.getPhotos(uid, -6L, null, 100, true, avatars_photos_callback, getActivity());
                showProgressBar(false);
            }
        }.start();
    }

    /**
     * The upload options screen returns under request code 0. onActivityResult then starts the
     * square crop.
     */
    private void editPhotoBeforeUpload(final ArrayList<Uri> uris) {
        Intent intent = new Intent(getActivity(), PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 0);
    }

    /**
     * A result code of 1 means success. It sets is_favorite so the next menu offers removal. ready
     * checks for a live activity before touching the UI, while error only turns progress off.
     */
    public final void faveAddUser() {
        final Callback fave_add_user_callback = new Callback(getActivity()) {
            @Override
            public void error(Throwable result) {
                showProgressBar(false);
            }

            @Override
            public void ready(Object result) {
                if (getActivity() == null) {
                    return;
                }

                showProgressBar(false);
                Integer code = (Integer) result;

                if (code != null && code == 1) {
                    is_favorite = 1;
                    displayToast(R.string.toast_bookmark_added);
                }
            }
        };

        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.faveAddPage(uid, null, fave_add_user_callback, getActivity());
            }
        }.start();
    }

    /**
     * Mirror of faveAddUser: a result of 1 clears is_favorite so the next menu offers adding
     * again.
     */
    public final void faveRemoveUser() {
        final Callback fave_remove_user_callback = new Callback(getActivity()) {
            @Override
            public void error(Throwable result) {
                showProgressBar(false);
            }

            @Override
            public void ready(Object result) {
                if (getActivity() == null) {
                    return;
                }

                showProgressBar(false);
                Integer code = (Integer) result;

                if (code != null && code == 1) {
                    is_favorite = 0;
                    displayToast(R.string.toast_bookmark_removed);
                }
            }
        };

        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                KApplication.session.faveRemovePage(uid, null, fave_remove_user_callback, getActivity());
            }
        }.start();
    }

    /**
     * FakeCheck.check blocks on this worker thread. isFake is read right afterwards to choose the
     * toast.
     */
    public final void fakeCheckInThread() {
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                FakeCheck.check(getActivity(), uid);
                showProgressBar(false);

                final boolean fake = FakeCheck.isFake();
                displayToast(fake ? R.string.fake_positive : R.string.fake_negative);
            }
        }.start();
    }

    /**
     * Resolves names from the local database cache. A city id of 0 counts as none. Names still
     * null afterwards are fetched by getCityIfMissing and getCountryIfMissing.
     */
    public final void fetchCityAndCountry() {
        if (u == null) {
            return;
        }

        if (u.city == null || u.city == 0) {
            city = null;
        } else {
            city = KApplication.db.fetchCity(u.city);
        }

        if (u.country == null) {
            country = null;
        } else {
            country = KApplication.db.fetchCountry(u.country);
        }
    }

    /**
     * Item ids are matched in onOptionsItemSelected, and the third argument sets the display
     * order. Item 34 is always added and then shown only for friends on other people's profiles.
     * Item 17 is hidden on the user's own profile.
     */
    @Override
    public void fillMenuItems(Menu menu) {
        menu.add(0, 17, 1010, R.string.label_menu_new_message);
        menu.add(0, 35, 3900, R.string.label_copy_video_link);
        menu.add(0, 34, 1012, R.string.label_delete_friend);

        final boolean friend = isFriend(uid);

        if (!is_me) {
            // The blacklist entry toggles between removal (37) and adding (36) depending on
            // blacklisted_by_me.
            if (blacklisted_by_me != null && blacklisted_by_me == 1) {
                menu.add(0, 37, 6000, R.string.label_delete_from_blacklist);
            } else {
                menu.add(0, 36, 6000, R.string.label_to_black_list);
            }
        }

        if (!is_me && friend) {
            menu.findItem(34).setVisible(true);
        } else {
            menu.findItem(34).setVisible(false);
        }

        if (is_me) {
            menu.findItem(17).setVisible(false);
        }

        menu.add(0, 1000, 5000, R.string.label_open_profile_web);

        if (!is_me) {
            // Offers turning online notifications off (1007) or on (1005), depending on whether
            // they are enabled for this user now.
            if (OnlineNotificationsHelper.isEnabledUser(getActivity(), uid)) {
                menu.add(0, 1007, 5005, R.string.label_online_notification_off);
            } else {
                menu.add(0, 1005, 5005, R.string.label_online_notification_on);
            }
        }

        if (is_follower) {
            menu.add(0, 1019, 7009, R.string.label_unfollow);
        }

        if (!is_me) {
            menu.add(0, 1013, 7013, R.string.label_complain_report);
        }

        if (is_me) {
            menu.add(0, 1014, 7014, R.string.label_edit);
        }

        if (!is_me && friend) {
            menu.add(0, 1021, 7021, R.string.label_friends_lists);
        }

        // Bookmark items appear only when the server has reported is_favorite for someone else's
        // profile.
        if (!is_me && is_favorite != null) {
            if (is_favorite == 1) {
                menu.add(0, 1024, 7023, R.string.label_remove_from_bookmarks);
            } else {
                menu.add(0, 1023, 7023, R.string.label_add_to_bookmarks);
            }
        }

        if (!is_me) {
            // Disabling wall notifications is offered only when the user is subscribed and regular
            // refresh is on. Otherwise enabling is offered, but only for an account that is not
            // deactivated.
            if (WallSubscriptions.getInstance().subscribed(uid) && UpdateService.regularRefreshEnabled()) {
                menu.add(0, 1026, 7024, R.string.wall_notify_disable);
            } else if (TextUtils.isEmpty(deactivated)) {
                menu.add(0, 1025, 7024, R.string.wall_notify_enable);
            }
        }

        if (false && !is_me) {
            menu.add(0, 1027, 7025, R.string.send_gift);
        }

        menu.add(0, 1028, 7035, R.string.registration_date);

        menu.add(0, 1029, 7045, R.string.mentions);

        menu.add(0, 1030, 7045, R.string.fake_check);

        // A checkable item whose check mark mirrors the stored cover preference.
        menu.add(0, 1031, 8000, R.string.cover).setCheckable(true).setChecked(getCoverEnabled());
    }

    /**
     * Runs on the callback thread after fetchCityAndCountry, with u already reloaded.
     * callback_city stores the answer and redraws.
     */
    public final void getCityIfMissing() {
        // Запрашиваем город в том случае, если он не был загружен ранее из кеша.
        if (u.city != null && u.city != 0 && city == null) {
            final ArrayList<Long> cids = new ArrayList<>();
            cids.add((long) u.city);
            KApplication.session.getCities(cids, callback_city, getActivity());
        }
    }

    /**
     * Like the city lookup, but note that fetchCityAndCountry only treats a null country as none,
     * while this lookup also skips a country id of 0.
     */
    public final void getCountryIfMissing() {
        // Запрашиваем страну в том случае, если она не была загружена ранее из кеша.
        if (u.country != null && u.country != 0 && country == null) {
            final ArrayList<Long> cids = new ArrayList<>();
            cids.add((long) u.country);
            KApplication.session.getCountries(cids, callback_country, getActivity());
        }
    }

    /**
     * Cover preference, on by default. Item 1031 flips it.
     */
    public boolean getCoverEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("prof_cover_en", true);
    }

    /**
     * Builds "label + status" text. Relation codes 1 to 8 are handled. Sex null or 0 selects the
     * neutral text, and 1 and 2 the gendered ones. Codes 5, 6 and 8 ignore sex. Code 2 with a
     * known partner uses the partnered text for either sex. Any other code, or a sex outside 0 to
     * 2 for the gendered codes, returns "". For example, relation 3 with sex 1 gives the relation
     * label, a space and label_relation3_1.
     */
    public final String getRelation(Integer relation, Integer sex) {
        if (relation == null) {
            return "";
        }

        if (relation == 1) {
            if (sex == null || sex == 0) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation1);
            } else if (sex == 1) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation1_1);
            } else if (sex == 2) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation1_2);
            }
        }

        if (relation == 2) {
            if (sex == null || sex == 0) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2);
            } else if (relation_partner_id != null) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2_3);
            } else if (sex == 1) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2_1);
            } else if (sex == 2) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation2_2);
            }
        }

        if (relation == 3) {
            if (sex == null || sex == 0) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation3);
            } else if (sex == 1) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation3_1);
            } else if (sex == 2) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation3_2);
            }
        }

        if (relation == 4) {
            if (sex == null || sex == 0) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation4);
            } else if (sex == 1) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation4_1);
            } else if (sex == 2) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation4_2);
            }
        }

        if (relation == 5) {
            return getText(R.string.label_relation) + " " + getText(R.string.label_relation5);
        }

        if (relation == 6) {
            return getText(R.string.label_relation) + " " + getText(R.string.label_relation6);
        }

        if (relation == 7) {
            if (sex == null || sex == 0) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation7);
            } else if (sex == 1) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation7_1);
            } else if (sex == 2) {
                return getText(R.string.label_relation) + " " + getText(R.string.label_relation7_2);
            }
        }

        if (relation == 8) {
            return getText(R.string.label_relation) + " " + getText(R.string.label_relation8);
        }

        return "";
    }

    /**
     * The preposition placed between the relation text and the partner's name, with a leading
     * space. It is empty when sex is unknown and for codes 1, 5, 6 and 8, so the name then follows
     * after a single space.
     */
    public final String getRelationIn(Integer relation, Integer sex) {
        if (relation == null) {
            return "";
        }

        if (sex == null || sex == 0) {
            return "";
        }

        if (relation == 2) {
            return " " + getText(R.string.label_relation_in2);
        }

        if (relation == 3) {
            return " " + getText(R.string.label_relation_in3);
        }

        if (relation == 4) {
            if (sex == 1) {
                return " " + getText(R.string.label_relation_in4_1);
            } else if (sex == 2) {
                return " " + getText(R.string.label_relation_in4_2);
            }
        }

        if (relation == 7) {
            return " " + getText(R.string.label_relation_in7);
        }

        return "";
    }

    /**
     * Returns "label: value" for 1 or 2 and "" otherwise. displayUser hides the sex row on "".
     */
    public final String getSex(Integer sex) {
        if (sex == null) {
            return "";
        }

        if (sex == 1) {
            return getText(R.string.label_sex) + ": " + getText(R.string.label_sex_1);
        }

        if (sex == 2) {
            return getText(R.string.label_sex) + ": " + getText(R.string.label_sex_2);
        }

        return "";
    }

    /**
     * Binds every view field and listener, so it must run before displayUser. It relies on is_me
     * and new_profile already being set by onCreate and construction.
     */
    private void initUiFields(View v) {
        imv_profile_info_user_photo = v.findViewById(R.id.imv_profile_info_user_photo);
        imv_profile_info_user_photo.setOnClickListener(photoClick);

        // For a round avatar without the wide mode: a 112 dp square, pulled up by 56 dp (half its
        // size) to overlap the header, and 16 dp from the left.
        if (ImageLoader.roundAvatarsEnabled() && !wideAva()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imv_profile_info_user_photo.getLayoutParams();
            int marginTop = Helper.getDIP(-56);
            int w = Helper.getDIP(112);
            int marginLeft = Helper.getDIP(16);
            params.setMargins(marginLeft, marginTop, 0, 0);
            params.height = w;
            params.width = w;
            imv_profile_info_user_photo.requestLayout();
        }

        tv_profile_info_user_name = v.findViewById(R.id.tv_profile_info_user_name);
        tv_profile_info_sex = v.findViewById(R.id.tv_profile_info_sex);
        tv_profile_info_relation = v.findViewById(R.id.tv_profile_info_relation);
        tv_profile_info_country = v.findViewById(R.id.tv_profile_info_country);
        tv_profile_info_rate = v.findViewById(R.id.tv_profile_info_rate);
        tv_profile_info_birthday = v.findViewById(R.id.tv_profile_info_birthday);
        tv_profile_info_id = v.findViewById(R.id.tv_profile_info_id);
        tv_profile_info_university = v.findViewById(R.id.tv_profile_info_university);
        ll_profile_place_region = v.findViewById(R.id.ll_profile_place_region);
        ll_profile_friends_region = v.findViewById(R.id.ll_profile_friends_region);

        View ll_profile_photos_region = v.findViewById(R.id.ll_profile_photos_region);
        View ll_profile_videos_region = v.findViewById(R.id.ll_profile_videos_region);
        View ll_profile_wall_region = v.findViewById(R.id.ll_profile_wall_region);
        View ll_profile_audio_region = v.findViewById(R.id.ll_profile_audio_region);
        add_friend_region = v.findViewById(R.id.add_friend_region);
        replies_region = v.findViewById(R.id.replies_region);
        LinearLayout ll_subscriptions_region = v.findViewById(R.id.ll_subscriptions_region);
        LinearLayout ll_followers_region = v.findViewById(R.id.ll_followers_region);

        ll_profile_faves_region = v.findViewById(R.id.ll_profile_faves_region);
        LinearLayout ll_profile_additional_info = v.findViewById(R.id.ll_profile_additional_info);

        tv_friends_count = v.findViewById(R.id.tv_friends_count);
        tv_albums_count = v.findViewById(R.id.tv_albums_count);
        tv_photo_count = v.findViewById(R.id.tv_photo_count);
        tv_photos_count = v.findViewById(R.id.tv_photos_count);
        tv_audios_count = v.findViewById(R.id.tv_audios_count);
        tv_videos_count = v.findViewById(R.id.tv_videos_count);
        tv_notes_count = v.findViewById(R.id.tv_notes_count);
        tv_groups_count = v.findViewById(R.id.tv_groups_count);
        tv_followers_count = v.findViewById(R.id.tv_followers_count);
        tv_gifts_count = v.findViewById(R.id.tv_gifts_count);
        tv_wall_count = v.findViewById(R.id.tv_wall_count);

        ll_subscriptions_region.setOnClickListener(subscribersClickListener);
        ll_followers_region.setOnClickListener(followersClickListener);
        ll_profile_friends_region.setOnClickListener(Friends_ClickListener);
        ll_profile_photos_region.setOnClickListener(Photos_ClickListener);
        ll_profile_videos_region.setOnClickListener(Videos_ClickListener);
        ll_profile_wall_region.setOnClickListener(Wall_ClickListener);
        ll_profile_audio_region.setOnClickListener(Audio_ClickListener);
        buttons = v.findViewById(R.id.buttons);
        ll_profile_faves_region.setOnClickListener(faves_ClickListener);
        ll_profile_additional_info.setOnClickListener(additional_info_ClickListener);
        tv_profile_info_id.setOnClickListener(profileIdClickListener);

        View ll_profile_groups_region = v.findViewById(R.id.ll_profile_groups_region);
        ll_profile_groups_region.setOnClickListener(Groups_ClickListener);

        user_photos = v.findViewById(R.id.ll_profile_user_photos_region);
        user_photos.setOnClickListener(userPhotosClickListener);

        notes_layout = v.findViewById(R.id.ll_profile_notes_region);
        notes_layout.setOnClickListener(Notes_ClickListener);

        View ll_profile_all_photos_region = v.findViewById(R.id.ll_profile_all_photos_region);
        ll_profile_all_photos_region.setOnClickListener(allPhotosClickListener);

        ll_profile_gifts_region = v.findViewById(R.id.ll_profile_gifts_region);
        ll_profile_gifts_region.setOnClickListener(giftsClickListener);

        View ll_profile_docs_region = v.findViewById(R.id.ll_profile_docs_region);
        // Documents are reachable only on the user's own profile. For others the region and its
        // separator are removed.
        if (is_me) {
            ll_profile_docs_region.setOnClickListener(docsClickListener);
        } else {
            ll_profile_docs_region.setVisibility(View.GONE);
            View docs_separator = v.findViewById(R.id.docs_separator);
            if (docs_separator != null) {
                docs_separator.setVisibility(View.GONE);
            }
        }

        View stories = v.findViewById(R.id.stories);
        if (stories != null) {
            stories.setOnClickListener(storiesClickListener);
        }

        // Optional rows start hidden. displayUser shows each one once its data is present.
        setVisibleBirthdayRegion(false);
        setVisiblePlaceRegion(false);
        setVisibleEducationRegion(false);

        // Reply and add-friend actions are shown only on other people's profiles.
        setVisibleFriendsRegionsRegion(!is_me);

        setVisibleFavesRegion(false);

        if (!is_me) {
            displayFriendStatus(v);

            // In the new layout the listener goes on the region's first child, the button itself,
            // rather than on the container.
            if (new_profile) {
                ((ViewGroup) add_friend_region).getChildAt(0).setOnClickListener(friendClickListener);
            } else {
                add_friend_region.setOnClickListener(friendClickListener);
            }
        }

        if (new_profile) {
            ((ViewGroup) replies_region).getChildAt(0).setOnClickListener(repliesClickListener);
        } else {
            replies_region.setOnClickListener(repliesClickListener);
        }

        if (new_profile) {
            v.findViewById(R.id.label_status).setOnClickListener(statusClickListener);
        } else {
            v.findViewById(R.id.ll_profile_status_region).setOnClickListener(statusClickListener);
        }

        // The cover view is optional in the layout. Click and size are set only when it exists.
        coverView = v.findViewById(R.id.cover);
        if (coverView != null) {
            adjustCoverViewSize(getActivity(), coverView);
            coverView.setOnClickListener(view -> coverClick(getActivity(), u));
        }
    }

    public final View.OnClickListener storiesClickListener = (final View view) -> {
        Intent intent = new Intent(getActivity(), StoriesActivity.class);
        intent.putExtra("owner_id", uid);
        startActivity(intent);
    };

    public final View.OnClickListener giftsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showGiftsAcivity();
        }
    };

    public final View.OnClickListener docsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), DocsActivity2.class);
            intent.putExtra("owner_id", uid);
            startActivity(intent);
        }
    };

    /**
     * On error the viewer still opens, using showProfileImage's single-photo fallback.
     */
    public final Callback avatars_photos_callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable result) {
            super.error(result);
            showProfileImage(null);
        }

        @Override
        public void ready(Object result) {
            //noinspection unchecked
            final ArrayList<Photo> attachments = (ArrayList<Photo>) result;
            showProfileImage(attachments);
        }
    };

    public final void showGiftsAcivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), GiftsActivity.class);
        intent.putExtra("com.zaltatro.app.user_id", uid);
        startActivity(intent);
    }

    public final View.OnClickListener repliesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMessageThread();
        }
    };

    /**
     * Decides between the delete and add dialogs from the local friends table at click time.
     */
    public final View.OnClickListener friendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isFriend(uid)) {
                showDeleteDialog();
            } else {
                showAddDialog();
            }
        }
    };
    /**
     * Result code 1 means the friend was removed: the local row is deleted and the button is
     * recomputed from the database. Code 2 means an outgoing request was cancelled: the follower
     * flag is cleared and the status is redrawn as 0.
     */
    public final Callback delete_friend_callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable result) {
            showProgressBar(false);
            super.error(result);
        }

        @Override
        public void ready(Object result) {
            showProgressBar(false);
            final Long resultCode = (Long) result;

            if (resultCode == 1) {
                long me = Long.parseLong(KApplication.session.getMid());
                KApplication.db.deleteFriend(me, uid);
                displayToast(R.string.done);
                displayFriendStatusOnUiThread();
            } else if (resultCode == 2) {
                displayToast(R.string.toast_you_canceled_friend_request);

                is_follower = false;
                displayFriendStatusOnUiThread2(0);
            }
        }
    };

    /**
     * Only code 1 produces a message. Other codes just end the progress indicator.
     */
    public final Callback add_friend_callback = new Callback(getActivity()) {
        @Override
        public void error(Throwable result) {
            showProgressBar(false);
            super.error(result);
        }

        @Override
        public void ready(Object result) {
            showProgressBar(false);
            final Long resultCode = (Long) result;

            if (resultCode == 1) {
                displayToast(R.string.friend_request_sent);
            }
        }
    };
    public final View.OnClickListener subscribersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSubscribers();
        }
    };

    public final View.OnClickListener followersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFollowers();
        }
    };

    public final View.OnClickListener faves_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showFaves();
        }
    };

    public final View.OnClickListener additional_info_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAdditionalInfo();
        }
    };

    /**
     * The cover flag, set in showOptionsDialog before the chooser opens, chooses the path. An
     * avatar goes through the options screen first. A cover goes straight to cropping with the
     * first picked uri and no resize or rotation.
     */
    public final PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {
        @Override
        public void canceled() {
        }

        @Override
        public void selected(ArrayList<Uri> uris) {
            if (!cover) {
                editPhotoBeforeUpload(uris);
            } else {
                startSquareCrop(uris.get(0), 0, 0);
            }
        }

        @Override
        public void selectedFromAlbum(ArrayList<String> selectedPhotos) {

        }
    };

    /**
     * Set before PhotoChooser is opened. It is read when the chooser returns, passed to the crop
     * viewer as the "cover" extra, and picks the uploader for request code 4.
     */
    public boolean cover;
    /**
     * Any successful upload refetches the profile with edit set, which only affects the reported
     * refresh reason.
     */
    public final UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void success(ArrayList attachments) {
            refreshInThread(false, true);
        }
    };

    /**
     * The partner id comes from the tag that displayUser set on the relation row.
     */
    public final View.OnClickListener relation_partner_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Long id = (Long) v.getTag();
            if (id != null) {
                Helper.ShowProfile(String.valueOf(id), getActivity());
            }
        }
    };

    /**
     * Offers to copy the whole "id: N" text of the id row.
     */
    public final View.OnClickListener profileIdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final TextView tv_profile_info_user_id = (TextView) v;
            if (tv_profile_info_user_id != null) {
                Helper.createCopyTextContextMenu(tv_profile_info_user_id.getText().toString(), getActivity());
            }
        }
    };

    public final View.OnClickListener photoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            downloadAvatarsAlbum();
        }
    };

    /**
     * Own profile without audio opens the status editor. A status with audio opens the audio
     * context menu for that single track. A text status on someone else's profile opens the copy
     * dialog in the new layout, or the copy menu in the old one.
     */
    public final View.OnClickListener statusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (is_me && status_audio == null) {
                showStatusAcivity();
            } else if (status_audio != null) {
                final ArrayList<Audio> list = new ArrayList();
                list.add(status_audio);
                final AudioClickHelper helper = new AudioClickHelper((BaseActivity) getActivity(), null);
                helper.CreateContextMenu(status_audio, false, list, false, 10);
            } else if (u != null && u.status != null && !u.status.isEmpty()) {
                if (new_profile) {
                    showStatusDialog();
                } else {
                    Helper.createCopyTextContextMenu(u.status, getActivity());
                }
            }
        }
    };

    public final View.OnClickListener Notes_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowNotesAcivity();
        }
    };

    /**
     * Every result is first passed to PhotoChooser. Request code 0 is the upload options screen, 1
     * the status editor, 3 the profile editor and 4 the crop viewer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        PhotoChooser.onActivityResult(getActivity(), requestCode, resultCode, intent, photoChooserCallback);

        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Only the first uri is cropped. The resize option defaults to 2 and rotation to 0
            // when the extras are missing.
            final ArrayList<Uri> uris = (ArrayList<Uri>) intent.getSerializableExtra("uris");
            int resizeOption = intent.getIntExtra("resize_option", 2);
            int rotate = intent.getIntExtra("rotate", 0);

            startSquareCrop(uris.get(0), resizeOption, rotate);
        }

        if (requestCode == 1 && resultCode == Activity.RESULT_OK && intent != null) {
            final String text = intent.getStringExtra("new_status");

            if (Helper.isNotEmpty(text)) {
                Helper.showPublishStatusDialog(getActivity(), uid, text, false);
            }
        }

        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            refreshInThread(false, true);
        }

        // Cover uploads take explicit x, y, w and h. Avatar uploads take the crop as the "x_y_w"
        // JSON string. Both finish in uploadCallback.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            final Uri uri = (Uri) intent.getParcelableExtra("uri");
            int resizeOption = intent.getIntExtra("resize_option", 2);
            int rotate = intent.getIntExtra("rotate", 0);
            String json = intent.getStringExtra("x_y_w");
            int x = intent.getIntExtra("x", 0);
            int y = intent.getIntExtra("y", 0);
            int w = intent.getIntExtra("w", 0);
            int h = intent.getIntExtra("h", 0);

            if (cover) {
                new CoverUploader(getActivity(), uri, resizeOption, uploadCallback, rotate).setSquareCrop(x, y, w, h).upload();
            } else {
                new AvatarUploader(getActivity(), uri, resizeOption, uploadCallback, rotate).setSquareCrop(json).upload();
            }
        }
    }

    /**
     * Binds add_friend_callback to the activity being attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        add_friend_callback.setActivity(activity);
    }

    /**
     * Without a session nothing is set up, and uid_str stays null, so onCreateView inflates the
     * layout but binds no views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KApplication.session != null) {
            setHasOptionsMenu(true);
            uid_str = getArguments().getString("com.zaltatro.app.user_id");
            try {
                uid = Long.parseLong(uid_str);
            } catch (Throwable ex) {
                Helper.reportError(ex, "uid_str=" + uid_str);
                ex.printStackTrace();
            }

            me = Long.parseLong(KApplication.session.getMid());
            is_me = KApplication.session.getMid().equals(uid_str);

            // Only on first creation. A fragment recreated from saved state neither restores from
            // the cache nor refetches.
            if (savedInstanceState == null) {
                Object[] data;
                synchronized (ProfileFragment.class) {
                    readDates();

                    data = (Object[]) refresh_time.get(me + "_" + uid);
                }

                // cached profile data is reused for 9 hours
                if (data != null && (Long) data[0] > System.currentTimeMillis() - 9 * 3600 * 1000) {
                    // Restores the flags from the cached array. Entries that readDates loaded from
                    // preferences carry defaults: null deactivated and partner, is_favorite 0,
                    // can_write 1, blacklisted_by_me 0, is_closed false. For example, an entry
                    // fetched 8 hours ago is restored, while one fetched 10 hours ago triggers a
                    // fetch.
                    this.checkDeactivated(deactivated = (String) data[1]);
                    relation_partner_id = (Long) data[2];
                    relation_partner_first_name = (String) data[3];
                    relation_partner_last_name = (String) data[4];
                    status_audio = (Audio) data[5];
                    is_favorite = (Integer) data[6];
                    can_write_private_message = (Integer) data[7];
                    blacklisted_by_me = (Integer) data[8];
                    is_closed = (Boolean) data[9];
                    // Warns about a closed profile only for non-friends viewing someone else's
                    // page.
                    if (!is_me && is_closed != null && is_closed && !isFriend(uid)) {
                        displayToast(R.string.closed_profile);
                    }
                    if (data[10] != null && (Integer)data[10] == 1) {
                        displayYouBlacklistedInUiThread(this.getActivity());
                    }
                    // Restores friend_status and derives is_follower, which is true only for
                    // status 1.
                    is_follower = (friend_status = (Short) data[11]) == 1;

                    reportRefreshReason(false, false, true);
                } else {
                    refreshInThread(false, false);
                }
            }
        }
    }

    /**
     * Inflates the old layout and, when an id is known, draws the database copy right away, so the
     * screen is filled before any fetch finishes. v stays null if inflation itself throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        try {
            v = inflater.inflate(R.layout.profile_info_layout_old, container, false);
            // The new view has a fresh tree observer, so displayUser must register MyObserver
            // again.
            globalLayoutListenerAdded = false;

            if (uid_str != null) {
                initUiFields(v);

                u = KApplication.db.fetchUserFull(uid);
                if (u != null) {
                    // Baseline for the friends-difference badge in displayCounters.
                    fetched_friend_count = u.friends_count;
                }

                fetchCityAndCountry();
                displayUser(u, v);

                if (u != null) {
                    displayNotesCount(u.notes_count);
                }

                // Records the viewed user in history, but only for other people's profiles.
                if (!is_me) {
                    History.addUser(u);
                }

                if (new_profile) {
                    // The new layout restyles the add-friend and reply regions as buttons.
                    setButtonsBg(v, new int[] {R.id.add_friend_region, R.id.replies_region});
                }

                if (isTransparentHeader() && !(getActivity() instanceof MainActivity)) {
                    scrollView = v.findViewById(R.id.scrollView);
                    activity_header = getActivity().findViewById(R.id.ll_header);

                    scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollChangedListener());
                }
            }
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
            // Any failure is reported. An out-of-memory error also empties the image memory cache.
            if (ex instanceof OutOfMemoryError) {
                KApplication.getImageLoader().clearMemoryCache();
            }
        }

        return v;
    }

    /**
     * Maps the ids added in fillMenuItems to actions. Unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 17:
                showNewMessage(uid_str, getActivity());
                return true;

            case 34:
                this.showDeleteDialog();
                return true;

            case 35:
                this.copyLink();
                return true;

            case 36:
                this.addToBlackList();
                return true;

            case 37:
                this.removeFromBlackList();
                return true;

            case 1000:
                this.showProfileFromBrowser();
                return true;

            // Warns that this works only for friends, but enables the notification anyway.
            case 1005:
                if (!this.isFriend(uid)) {
                    this.displayToast(R.string.toast_working_only_for_friends);
                }
                OnlineNotificationsHelper.setEnabledUser(this.getActivity(), this.uid, true);
                return true;

            case 1007:
                OnlineNotificationsHelper.setEnabledUser(this.getActivity(), this.uid, false);
                return true;

            case 1013:
                new ReportHelper(getActivity()).showReportUserDialog(this.uid);
                return true;

            case 1014:
                this.showOptionsDialog();
                return true;

            case 1019:
                this.deleteFriend();
                return true;

            case 1021:
                FriendsListsHelper.showFriendsListsDialogWithCheck((BaseActivity) this.getActivity(), this.uid);
                return true;

            case 1023:
                this.faveAddUser();
                return true;

            case 1024:
                this.faveRemoveUser();
                return true;

            // Subscribing makes sure regular refresh is on. Unsubscribing turns it off when no
            // longer needed.
            case 1025:
                WallSubscriptions.getInstance().subscribe(this.uid);
                WallSubscriptions.ensureRegularRefreshEnabled();
                displayToast(R.string.wall_notifications_enabled);
                return true;

            case 1026:
                WallSubscriptions.getInstance().unsubscribe(this.uid);
                WallSubscriptions.disableRegularRefreshIfRequired();
                displayToast(R.string.wal_notifications_disabled);
                return true;

            case 1027:
                this.sendGift(this.uid_str, this.getActivity());
                return true;

            case 1028:
                RegistrationDate.getAndShow((BaseActivity) this.getActivity(), uid_str);
                return true;

            case 1029:
                showMentions(this.getActivity(), this.uid_str, this.is_closed);
                return true;

            case 1030:
                this.fakeCheckInThread();
                return true;

            // Flips the preference, then shows or hides the cover from the new value and the
            // current user's URL without waiting for a redraw.
            case 1031:
            {
                setCoverEnabled(!getCoverEnabled());

                if (coverView != null) {
                    boolean show = getCoverEnabled() && u != null && !TextUtils.isEmpty(getCoverUrl(getActivity(), u));

                    coverView.setVisibility(show ? View.VISIBLE : View.GONE);
                }

                coverMessage();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * A manual refresh, reported with the "manual" reason.
     */
    @Override
    public void onRefreshButton() {
        refreshInThread(true, false);
    }

    /**
     * Builds the static map once per process from preference entries of the form
     * "key,time,friend_status;". For example, "5_42,T,1" becomes key "5_42" with time T and
     * friend_status 1, and every other slot gets a default. Entries older than 24 hours, or with
     * fewer than three parts, are skipped. A parse error stops the loop, and the entries read so
     * far remain.
     */
    public void readDates() {
        if (refresh_time == null) {
            refresh_time = new HashMap<>();

            try {
                SharedPreferences sp = KApplication.current.getSharedPreferences("prof_ref_dates", Context.MODE_PRIVATE);
                String dates_str = sp.getString("dates", "");

                String[] dates_str_arr = dates_str.split(";");

                for (String s : dates_str_arr) {
                    if (!TextUtils.isEmpty(s)) {
                        String parts[] = s.split(",");
                        if (parts.length >= 3) {
                            Long date = Long.parseLong(parts[1]);
                            // Entries up to 24 hours old are kept here, but onCreate reuses only
                            // those less than 9 hours old.
                            if (System.currentTimeMillis() - date <= 86400 * 1000) {
                                refresh_time.put(parts[0], new Object[] {date, null, null,
                                        null, null, null, 0, 1, 0, Boolean.FALSE, 0, Short.parseShort(parts[2])});
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
    }

    /**
     * Needs a parsed uid. It shows progress and fetches on a new thread, and callback_profile
     * handles the answer.
     */
    public void refreshInThread(final boolean manual, final boolean edit) {
        if (uid == null) {
            return;
        }

        showProgressBar(true);
        new Thread() {
            public void run() {
                try {
                    reportRefreshReason(manual, edit, false);

                    KApplication.session.getUserExtended(uid, extended_fields, callback_profile, getActivity());
                } catch (Throwable ex) {
                    Helper.reportError(ex);
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    public final void removeFromBlackList() {
        BlackListActivity.removeFromBlackList(uid_str, getActivity(), new BlackListActivity.BlackListCallback() {
            @Override
            public void onCompleted(boolean success) {
                if (success) {
                    blacklisted_by_me = 0;
                }
            }
        });
    }

    /**
     * Sends the reason to the stats helper together with whether this is the user's own profile.
     */
    public final void reportRefreshReason(final String reason) {
        Helper.reportStats(reason, "profileRefresh1", String.valueOf(is_me));
    }

    /**
     * Reports only when nanoTime modulo 100000 equals 99999, so roughly one call in a hundred
     * thousand gets through, and any failure is reported instead of thrown.
     */
    public final void reportRefreshReason(final boolean manual, final boolean edit, final boolean no_refresh) {
        try {
            if (System.nanoTime() % 100000 < 99999) {
                return;
            }

            User u = KApplication.db.fetchUserFull(uid);
            final boolean no_photo = u == null || TextUtils.isEmpty(u.photo_big);

            String reason;

            // Priority order: manual, then no_refresh, then edit, then no_user when the database
            // has no user or no big photo, then expired.
            if (manual) {
                reason = "manual";
            } else if (no_refresh) {
                reason = "no_refresh";
            } else if (edit) {
                reason = "edit";
            } else if (no_photo) {
                reason = "no_user";
            } else {
                reason = "expired";
            }

            reportRefreshReason(reason);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Persists only slot [0] (fetch time) and slot [11] (friend_status) of each entry. Every other
     * slot lives only in the static map and comes back as defaults after a restart. Callers hold
     * the class lock while the map is iterated.
     */
    public void saveDates() {
        final StringBuilder record = new StringBuilder();

        Set<Map.Entry> s = refresh_time.entrySet();

        for (Map.Entry entry : s) {
            record.append(entry.getKey());
            record.append(",");
            record.append(((Object[]) entry.getValue())[0]);
            record.append(",");
            record.append(((Object[]) entry.getValue())[11]);
            record.append(";");
        }

        KApplication.current.getSharedPreferences("prof_ref_dates", Context.MODE_PRIVATE).edit().putString("dates", record.toString()).apply();
    }

    public void setCoverEnabled(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean("prof_cover_en", enabled).apply();
    }

    public final void setVisibleBirthdayRegion(boolean isVisible) {
        tv_profile_info_birthday.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public final void setVisibleEducationRegion(boolean isVisible) {
        tv_profile_info_university.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The faves region also needs "key_profile_tab" to equal "1". initUiFields passes false, so it
     * starts hidden.
     */
    public final void setVisibleFavesRegion(boolean isVisible) {
        final boolean enabled = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("key_profile_tab", "0").equals("1");
        ll_profile_faves_region.setVisibility(isVisible && enabled? View.VISIBLE : View.GONE);
    }

    public final void setVisibleFriendsRegion(boolean isVisible) {
        ll_profile_friends_region.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles the reply and add-friend regions and, in the new layout, their shared buttons
     * container.
     */
    public final void setVisibleFriendsRegionsRegion(boolean isVisible) {
        replies_region.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        add_friend_region.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        if (new_profile) {
            buttons.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public final void setVisiblePlaceRegion(boolean isVisible) {
        ll_profile_place_region.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The text typed in the dialog, possibly empty, is sent along with the friend request.
     */
    public final void showAddDialog() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.add_friend, null);
        final EditText et_message = view.findViewById(R.id.et_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.label_add_friend)
                .setView(view)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                addFriend(et_message.getText().toString());
                            }
                        })
                .setNegativeButton(R.string.no, null);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public final void showAdditionalInfo() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ExtraProfileActivity2.class);
        intent.putExtra("com.zaltatro.app.user_id", uid_str);
        startActivity(intent);
    }

    public final void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.label_confirm_delete)
                .setTitle(R.string.label_delete_friend)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        deleteFriend();
                    }
                })
                .setNegativeButton(R.string.no, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Result code 3 in onActivityResult refetches the profile.
     */
    public void showEditProfileAcivity(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, EditProfileActivity.class);
        startActivityForResult(intent, 3);
    }

    private void showFaves() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), FavesActivity2.class);
        startActivity(intent);
    }

    /**
     * The same screen as showSubscribers, with the followers flag set to true instead of false.
     */
    public final void showFollowers() {
        Intent intent = new Intent();
        intent.putExtra("com.zaltatro.app.user_id", uid);
        intent.putExtra("com.zaltatro.app.followers", true);
        intent.setClass(getActivity(), FollowersActivity2.class);
        startActivity(intent);
    }

    public void showMessageThread() {
        final Intent intent = new Intent();
        intent.setClass(getActivity(), MessageThreadActivity.class);
        intent.putExtra("com.zaltatro.app.message_uid", uid);
        startActivity(intent);
    }

    /**
     * Codes map to actions. For 1 and 4, cover is set before the chooser opens so
     * photoChooserCallback and the crop result take the right path.
     */
    public void showOptionsDialog() {
        final ArrayList<MenuItemDetails> menuItems = new ArrayList<>();

        menuItems.add(new MenuItemDetails(R.string.label_edit_profile, 3));
        menuItems.add(new MenuItemDetails(R.string.edit_avatar, 1));
        menuItems.add(new MenuItemDetails(R.string.cover, 4));
        menuItems.add(new MenuItemDetails(R.string.label_menu_status, 2));

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_edit)
                .setItems(MenuItemDetails.toArray(menuItems), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (menuItems.get(which).code) {
                            default: break;
                            case 1:
                                cover = false;
                                PhotoChooser.requestPhoto(getActivity(), ProfileFragment.this, false, false, false, null);
                                break;
                            case 2:
                                showStatusAcivity();
                                break;
                            case 3:
                                showEditProfileAcivity(getActivity());
                                break;
                            case 4:
                                cover = true;
                                PhotoChooser.requestPhoto(getActivity(), ProfileFragment.this, false, false, false, null);
                                break;
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Needs the loaded user, since the link uses u.uid.
     */
    public void showProfileFromBrowser() {
        if (u == null) {
            return;
        }

        Helper.openUrlInBrowser("https://social.example/"+"?get=profile&id=" + u.uid, getActivity());
    }

    /**
     * Opens the viewer on the fetched list. When the list is null or empty and u is known, a
     * single photo is added using the same 400-orig rule as displayUser, falling back to
     * photo_big. With no user the viewer gets an empty list.
     */
    public final void showProfileImage(ArrayList<Photo> ph) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getActivity(), PhotoViewerActrivity.class);

        if (ph == null) {
            ph = new ArrayList<>();
        }

        if (ph.isEmpty() && u != null) {
            Photo p = new Photo();
            p.src_big = (!TextUtils.isEmpty(u.photo_400_orig)) && !u.photo_400_orig.contains("/camera") && NewsCursorAdapter.shouldDisplayBigPhotos() ? u.photo_400_orig : u.photo_big;
            ph.add(p);
        }

        intent.putExtra("com.zaltatro.app.photos", ph);
        startActivity(intent);
    }

    /**
     * A result under code 1 that carries a new_status text opens the publish dialog.
     */
    private void showStatusAcivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), StatusActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Shows the full status with a copy button. It relies on u being loaded, which
     * statusClickListener checks first.
     */
    private void showStatusDialog() {
        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(u.status)
                .setPositiveButton(R.string.close, null)
                .setNegativeButton(R.string.label_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Helper.copyText(u.status, getActivity());
                    }
                })
                .create();

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public final void showSubscribers() {
        Intent intent = new Intent();
        intent.putExtra("com.zaltatro.app.user_id", uid);
        intent.putExtra("com.zaltatro.app.followers", false);
        intent.setClass(getActivity(), FollowersActivity2.class);
        startActivity(intent);
    }

    /**
     * The crop viewer returns under code 4 with the crop geometry, and the cover flag tells it
     * which shape to offer.
     */
    private void startSquareCrop(final Uri uri, final int resize_option, final int rotate) {
        Intent intent = new Intent(getActivity(), SinglePhotoViewer.class);
        intent.putExtra("uri", uri);
        intent.putExtra("resize_option", resize_option);
        intent.putExtra("rotate", rotate);
        intent.putExtra("crop", true);
        intent.putExtra("cover", cover);
        startActivityForResult(intent, 4);
    }

    /**
     * Runs off the UI thread. It copies the server flags into fields, stores the user in the
     * database and reloads it, redraws, fills missing place names, caches the flags in
     * refresh_time and updates the wall and notes counts.
     */
    public final Callback callback_profile = new Callback(getActivity()) {
        @Override
        public void error(Throwable result) {
            super.error(result);
            showProgressBar(false);
        }

        @Override
        public void ready(Object result) {
            // data[0] holds the users list and data[1] the Integer[] of wall and notes counts. An
            // empty list ends processing and leaves progress showing.
            final Object[] data = (Object[]) result;
            final ArrayList<User> users = (ArrayList<User>) data[0];
            if (users == null || users.isEmpty()) {
                return;
            }

            final User user = users.get(0);

            // Null photo_400_orig and birthdate become "", so the emptiness checks in displayUser
            // and showProfileImage treat them as absent.
            if (user.photo_400_orig == null) {
                user.photo_400_orig = "";
            }
            if (user.birthdate == null) {
                user.birthdate = "";
            }

            checkDeactivated(user.deactivated);
            deactivated = user.deactivated;
            friend_status = user.friend_status;
            // Only status 1 counts as following.
            is_follower = friend_status == 1;
            relation_partner_id = user.relation_partner_id;
            if (user.relation_partner_id != null) {
                relation_partner_first_name = user.relation_partner_first_name;
                relation_partner_last_name = user.relation_partner_last_name;
            }
            status_audio = user.status_audio;
            is_favorite = user.is_favorite;
            can_write_private_message = user.can_write_private_message;
            blacklisted_by_me = user.blacklisted_by_me;

            KApplication.db.createOrUpdateUser(user, true);
            // After the write, u becomes the database's full view of the user instead of the
            // partial server object.
            u = KApplication.db.fetchUserFull(uid);
            is_closed = user.is_closed;

            fetchCityAndCountry();
            displayUserOnUiThread();

            if (user.blacklisted != null && user.blacklisted == 1) {
                displayYouBlacklistedInUiThread(getActivity());
            }
            if (!is_me && user.is_closed != null && user.is_closed && !isFriend(uid)) {
                displayToast(R.string.closed_profile);
            }

            // Lookups happen after the first redraw. Their callbacks redraw again once a name
            // arrives.
            getCityIfMissing();
            getCountryIfMissing();
            showProgressBar(false);

            // Replaces this viewer and profile entry with the fresh flags and persists the map
            // under the same lock that onCreate uses.
            synchronized (ProfileFragment.class) {
                readDates();
                refresh_time.put(me + "_" + uid, new Object[] {System.currentTimeMillis(), deactivated, relation_partner_id,
                        relation_partner_first_name, relation_partner_last_name, status_audio, is_favorite,
                        can_write_private_message, blacklisted_by_me, is_closed, user.blacklisted, friend_status});
                saveDates();
            }

            // Stores the counts with the user, then shows them on the UI thread.
            final Integer[] counts = (Integer[]) data[1];
            KApplication.db.updateUserWallCount(uid, counts);
            displayWallCountInUiThread(counts);
        }
    };

    /**
     * Saves the fetched city name in the database so the next fetchCityAndCountry finds it
     * locally, then redraws.
     */
    public final Callback callback_city = new Callback(getActivity()) {
        @Override
        public void ready(Object result) {
            final ArrayList<City> b = (ArrayList<City>) result;
            if (b != null && !b.isEmpty()) {
                city = b.get(0).name;
                KApplication.db.createCity(u.city, city);
                displayUserOnUiThread();
            }
        }
    };

    public final Callback callback_country = new Callback(getActivity()) {
        @Override
        public void ready(Object result) {
            final ArrayList<Country> b = (ArrayList<Country>) result;
            if (b != null && !b.isEmpty()) {
                country = b.get(0).name;
                KApplication.db.createCountry(u.country, country);
                displayUserOnUiThread();
            }
        }
    };

    /**
     * Load task for the wide avatar. It holds the view weakly so a pending load does not keep a
     * closed screen's views alive. After decoding it applies the user's crop matrix.
     */
    public static class PhotoTask extends ImageLoader.PhotoToLoad {
        public final String url;
        public WeakReference root;
        public final User user;

        public PhotoTask(ImageView v, String url, User u) {
            super(url, 2);
            this.root = new WeakReference<>(v);
            this.url = url;
            this.mergeable = true;
            this.user = u;
        }

        @Override
        public void clear() {
            super.clear();
            // Drops the view reference along with the superclass state.
            this.root.clear();
        }

        @Override
        public void display() {
            final ImageView v = (ImageView) root.get();

            if (bmp != null) {
                // Sets the bitmap and then the matrix, so the crop applies as soon as the view has
                // a size.
                v.setImageBitmap(bmp);
                setMatrix(v, bmp, user);
            }
        }

        @Override
        public View getView() {
            return (View) root.get();
        }

        @Override
        public void load() {
            final ImageLoader imageLoader = KApplication.getImageLoader();

            if (root.get() == null) {
                return;
            }

            // Decodes up to 800x800 and stores the result in the memory cache under the same url,
            // so displayUser's cached path finds it next time. It skips the work if the view was
            // already collected.
            bmp = imageLoader.getBitmap(this.url, 800, 800, false, null, true, true);
            imageLoader.putToMemoryCache(this.url, this.bmp);
        }

        @Override
        public void setView(View v) {
            // Retargets the task to another ImageView.
            this.root = new WeakReference<View>((ImageView) v);
        }
    }

    /**
     * On every layout pass, reapplies the crop matrix to the bitmap currently shown in the avatar,
     * using the field u's crop rect. setMatrix needs the view's real width, which is zero until
     * layout.
     */
    public class MyObserver implements ViewTreeObserver.OnGlobalLayoutListener
    {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            if (imv_profile_info_user_photo.getDrawable() != null
                    && imv_profile_info_user_photo.getDrawable() instanceof BitmapDrawable) {
                setMatrix(imv_profile_info_user_photo, ((BitmapDrawable) imv_profile_info_user_photo.getDrawable()).getBitmap(), u);
            }
        }
    }

    /**
     * Link span that keeps the link colour but removes the underline. It is used for the partner
     * name.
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

    /**
     * Fades the activity header in with scrolling: alpha is 255 times the scroll offset divided by
     * 230 dp, clamped to 0..1. Scrolling 115 dp gives about 127.
     */
    public class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
        @Override
        public void onScrollChanged() {
            float pos;

            pos = (float) scrollView.getScrollY() / Helper.getDIP(230);

            if (pos > 1) {
                pos = 1;
            }
            if (pos < 0) {
                pos = 0;
            }

            activity_header.getBackground().setAlpha((int) (255 * pos));
        }
    }

    /**
     * Nested subclass that only forwards its constructor. statusClickListener uses it to open the
     * audio menu.
     */
    public static class AudioClickHelper extends com.zaltatro.app.AudioClickHelper {
        public AudioClickHelper(BaseActivity activity, AudioClickHelperCallback callback) {
            super(activity, callback);
        }
    }
}
