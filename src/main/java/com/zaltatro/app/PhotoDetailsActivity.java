/*
 * Shows a photo's caption, upload time, owner and album, reading first from the local database and
 * filling gaps from the session API on background threads. onCreate reads the photo, album and
 * owner ids from the intent, and displayData renders whatever the cache holds. For a negative
 * owner id, onCreate also requests the photo by a composite id and reruns displayData on the UI
 * thread once that result arrives. Owner and album lookups start worker threads whose results are
 * posted back through runOnUiThread. The owner and album labels are clickable and open the
 * profile, group or album screen.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zaltatro.app.api.Album;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.api.User;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.Linkify;
import com.zaltatro.utils.TimeFix;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PhotoDetailsActivity extends BaseActivity {
    public long photo_id;
    public long photo_album_id;
    /**
     * Numeric copy of owner_id at first, but getPhotoById may replace it with the fetched photo's
     * user_id, so the two can differ.
     */
    public long photo_owner_id;
    /**
     * Owner id as the intent delivered it; the database lookup, album request and composite photo
     * id all use it, even after photo_owner_id changes.
     */
    public String owner_id;
    
    public String access_key;

    public TextView tv_upload_data_label;
    public TextView tv_upload_data;
    public TextView tv_sender_label;
    public TextView tv_sender;
    public TextView tv_album;
    public TextView tv_phototext;

    public final View.OnClickListener sender_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick (View v) {
            // positive owner ids are users, negative ones are groups
            if (photo_owner_id > 0) {
                openProfile (String.valueOf (photo_owner_id));
            } else if (photo_owner_id < 0) {
                // openGroup flips the sign, so an owner id of -25 opens group 25; an id of 0
                // matches neither branch and nothing opens.
                openGroup (photo_owner_id);
            }
        }
    };

    public final View.OnClickListener album_OnClickListener = new View.OnClickListener() {

        @Override
        public void onClick (View v) {
            // Uses the intent's owner_id rather than photo_owner_id, so the album opens under the
            // original owner even after getPhotoById has swapped in the uploader.
            Helper.ShowAlbum(String.valueOf(owner_id), photo_album_id, PhotoDetailsActivity.this);
        }
    };

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Any failure during setup is printed and reported, and the screen keeps whatever was set
        // up before the failure; for example, a missing owner extra makes Long.parseLong throw
        // NumberFormatException.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.photo_details);
            setHeaderTitle(R.string.title_photo_info);

            tv_phototext = (TextView) findViewById(R.id.tv_phototext);
            tv_upload_data_label = (TextView) findViewById(R.id.tv_upload_data_label);
            tv_upload_data = (TextView) findViewById(R.id.tv_upload_data);

            tv_sender_label = (TextView) findViewById(R.id.tv_sender_label);
            tv_sender = (TextView) findViewById(R.id.tv_sender);
            tv_sender.setOnClickListener(sender_OnClickListener);

            tv_album = (TextView) findViewById(R.id.tv_album);
            tv_album.setOnClickListener(album_OnClickListener);

            // Missing id extras default to 0, which fetches no cached photo and, for the album id,
            // keeps the album row hidden.
            photo_id = getIntent().getLongExtra("com.zaltatro.app.photo_id", 0);
            photo_album_id = getIntent().getLongExtra("com.zaltatro.app.album_id", 0);
            owner_id = getIntent().getStringExtra("com.zaltatro.app.owner_id");
            photo_owner_id = Long.parseLong(owner_id);
            access_key = getIntent().getStringExtra("access_key");

            // Cached data is drawn first so the screen fills without waiting for the network.
            displayData ();
            if (Long.parseLong(owner_id) < 0) {
                // For owner "-5", photo 42 and access key "abc" this builds "-5_42_abc"; with no
                // key it is "-5_42".
                String id = owner_id + "_" + photo_id + (TextUtils.isEmpty(access_key) ? "" : "_" + access_key);
                getPhotoById (id);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Each row is made visible only when its data exists, so rows without data keep the layout's
     * visibility. This runs once from onCreate and again after getPhotoById, and each run sets the
     * texts again and restarts the owner and album loading.
     */
    final void displayData () {
        try {
            Photo photo = KApplication.db.fetchPhotoFull(photo_id, Long.parseLong(owner_id));
            if (photo != null && photo.phototext != null && !photo.phototext.isEmpty()) {
                tv_phototext.setVisibility (View.VISIBLE);

                // Web links are added first, then NewsCursorAdapter.spannableLink adds its own
                // spans to the same builder; the LinkMovementMethod set below is what makes those
                // spans respond to taps.
                SpannableStringBuilder b = new SpannableStringBuilder(photo.phototext);
                Linkify.addWebLinks (b);
                NewsCursorAdapter.spannableLink(b, this,true);
                tv_phototext.setText (b);
                tv_phototext.setMovementMethod (LinkMovementMethod.getInstance());
            }

            if (photo != null && photo.created > 0) {
                tv_upload_data_label.setVisibility (View.VISIBLE);
                tv_upload_data.setVisibility (View.VISIBLE);
                // Day and hour are unpadded, the month is written out in full and the clock is
                // 24-hour, all in the device's default locale.
                SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy H:mm");
                // The adjusted timestamp is multiplied by 1000L to get the milliseconds Date
                // expects, and the long literal keeps the product in long arithmetic.
                Date d = new Date(TimeFix.fix(photo.created) * 1000L);
                String data = format.format(d);
                tv_upload_data.setText (data);
            }

            // An owner id of zero means no owner is known, so the sender row stays hidden.
            if (photo_owner_id != 0) {
                displayPhotoOwner ();
            }

            displayAlbum ();
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    public final void displayAlbum() {
        // Only positive album ids and the listed values -7, -6 and -15 get an album row; any other
        // id, such as 0, leaves it hidden.
        if (owner_id != null && (photo_album_id > 0 || photo_album_id == -7 || photo_album_id == -6 || photo_album_id == -15)) {
            tv_album.setVisibility(View.VISIBLE);
            getAlbumInThread ();
        }
    }

    /**
     * The progress bar shown here is hidden again in album_callback, in either ready or error.
     */
    public final void getAlbumInThread () {
        showProgressBar(true);
        Thread thread = new Thread() {
            public void run() {
                ArrayList<Long> ids = new ArrayList<Long> ();
                ids.add (photo_album_id);
                // Only one album id is requested, so the callback only looks at the first album it
                // receives.
                KApplication.session.getAlbums(Long.parseLong(owner_id), ids, null, null, null, album_callback, PhotoDetailsActivity.this);
            }
        };
        thread.start ();
    }

    /**
     * getAlbums is started from a worker thread, so the title change is posted through
     * runOnUiThread rather than set here directly.
     */
    public final Callback album_callback = new Callback(this) {
        @Override
        public void error(Throwable exception) {
            super.error(exception);
            showProgressBar(false);
        }

        @Override
        public void ready(Object obj) {
            showProgressBar(false);
            ArrayList<Album> albums = (ArrayList<Album>) obj;
            // A null or empty result leaves the album row visible with the layout's own text.
            if (albums != null && !albums.isEmpty()) {
                updateAlbumTitleOnUiThread(albums.get(0).title);
            }
        }
    };

    public final void updateAlbumTitleOnUiThread (String title) {
        if (isFinishing()) {
            return;
        }

        // The label is built before posting; if label_album resolves to "Album", a title "Trip"
        // becomes "Album: Trip".
        final String text = getText (R.string.label_album) + ": " + title;

        runOnUiThread(new Runnable () {
            @Override
            public void run () {
                tv_album.setText(text);
            }
        });
    }

    /**
     * Positive ids are looked up as users and all others as groups. On a cache miss, the load
     * thread calls this method again only if the load actually stored the owner, so a failed load
     * cannot loop.
     */
    public final void displayPhotoOwner () {
        if (photo_owner_id > 0) {
            User user = KApplication.db.fetchUser(photo_owner_id);
            if (user != null) {
                showSenderName (user.first_name + " " + user.last_name);
            } else {
                // On a cache miss the owner is fetched in the background, and this method runs
                // again afterwards if the owner was found.
                getUserInThread ();
            }
        } else {
            // Groups are stored under the positive id, so an owner id of -25 looks up group 25.
            Group group = KApplication.db.fetchGroup(photo_owner_id * -1);
            if (group != null) {
                showSenderName (group.name);
            } else {
                getGroupInThread ();
            }
        }
    }

    /**
     * Works like getUserInThread but for groups: getMissingGroups runs off the UI thread. If the
     * group is still absent afterwards, no name is shown and no retry happens.
     */
    public final void getGroupInThread () {
        Thread thread = new Thread (new Runnable () {
            @Override
            public void run () {
                ArrayList<Long> list = new ArrayList<Long> ();
                list.add (photo_owner_id * -1);
                KApplication.getMissingGroups (list);
                if (KApplication.db.fetchGroup(list.get(0)) != null) {
                    displayPhotoOwnerInUIThread ();
                }
            }
        });
        thread.start ();
    }

    /**
     * Asks for the photo by its composite id. If the first result carries a non-empty user_id
     * other than 100, that id becomes photo_owner_id. displayData then runs again on the UI
     * thread, so the sender row shows that user instead of the group.
     */
    public final void getPhotoById (final String id) {
        Callback c = new Callback(this) {
            @Override
            public void ready(Object obj) {
                ArrayList<Photo> photos = (ArrayList<Photo>) obj;
                if (photos != null && photos.size() > 0) {
                    if (Helper.isNotEmpty(photos.get(0).user_id) && Long.parseLong(photos.get(0).user_id)  != 100) {
                        photo_owner_id = Long.parseLong(photos.get(0).user_id);
                    }
                    PhotoDetailsActivity.this.runOnUiThread(() -> displayData());
                }
            }
        };

        showProgressBar(true);
        Thread t = new Thread() {
            @Override
            public void run() {
                KApplication.session.getPhotosById(id, null, null, c, PhotoDetailsActivity.this);
                showProgressBar(false);
            }
        };
        t.start();
    }
    
    /**
     * Makes both the label and the name visible, since the layout may start them hidden.
     */
    public final void showSenderName(String name) {
        tv_sender_label.setVisibility (View.VISIBLE);
        tv_sender.setVisibility (View.VISIBLE);
        tv_sender.setText (name);
    }
    
    /**
     * The user id goes out as a string extra, while openGroup sends a long.
     */
    public final void openProfile (String owner_id) {
        Intent i = new Intent ();
        i.setClass(this, ProfileInfoActivity.class);
        i.putExtra("com.zaltatro.app.user_id", owner_id);
        startActivity (i);
    }

    /**
     * The sign is flipped so the group screen receives a positive id, for example -25 becomes 25.
     */
    public final void openGroup (long gid) {
        gid *= -1;
        Intent intent = new Intent (this, GroupActivity.class);
        intent.putExtra("com.zaltatro.app.group_id", gid);
        startActivity (intent);
    }

    /**
     * Skips posting once the activity is finishing, so a late background result cannot redraw a
     * closing screen.
     */
    public final void displayPhotoOwnerInUIThread () {
        if (isFinishing ()) {
            return;
        }
        runOnUiThread (new Runnable () {

            @Override
            public void run () {
                displayPhotoOwner ();
            }
        });
    }

    public final void getUserInThread () {
        Thread thread = new Thread (new Runnable () {
            @Override
            public void run () {
                ArrayList<Long> list = new ArrayList<Long> ();
                list.add (photo_owner_id);
                // This fills the local database, then displayPhotoOwner runs again on the UI
                // thread if the user was found.
                KApplication.getMissingUsers (list);
                if (KApplication.db.fetchUser(list.get(0)) != null) {
                    displayPhotoOwnerInUIThread ();
                }
            }
        });
        thread.start ();
    }
}
