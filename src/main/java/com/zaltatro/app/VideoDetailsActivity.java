/*
 * Shows a video's title, linkified description and date from the local database, plus the name of
 * its owner. The owner is a user when owner_id is positive and a group when it is negative, with
 * the group id being the negation (-42 is group 42). When the owner isn't stored locally, a
 * background thread asks the session for it. The matching callback saves the first result and
 * redraws the owner on the UI thread with need_get false, so a second miss is not requested again.
 * Tapping the owner's name opens the profile or group screen.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zaltatro.app.api.Api;
import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.Linkify;

import java.util.ArrayList;

public class VideoDetailsActivity extends BaseActivity {

    /**
     * Both ids come from the launching intent; zero means the extra was absent.
     */
    public long video_id = 0, owner_id = 0;
    public TextView tv_owner_text, tv_title_text, tv_description_text, tv_description_label, tv_date_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_details);
        setHeaderTitle(R.string.title_photo_info);

        tv_owner_text = (TextView) findViewById(R.id.tv_owner_text);
        tv_title_text = (TextView) findViewById(R.id.tv_title_text);
        tv_description_text = (TextView) findViewById(R.id.tv_description_text);
        tv_description_label = (TextView) findViewById(R.id.tv_description_label);
        tv_date_text = (TextView) findViewById(R.id.tv_date_text);

        tv_owner_text.setOnClickListener(ownerOnClickListener);

        video_id = getIntent().getLongExtra("com.zaltatro.app.video_id", 0);
        owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
        // Without both ids there is nothing to look up, so the activity closes instead of showing
        // an empty screen.
        if (video_id == 0 || owner_id == 0) {
            finish();
        } else {
            displayData();
        }
    }

    private void displayData() {
        try {
            // If no video is stored, the text fields keep their layout defaults, but the owner is
            // still resolved below.
            Video video = KApplication.db.fetchVideoDescription(video_id, owner_id);
            if (video != null) {
                tv_title_text.setText(video.title);

                if (!TextUtils.isEmpty(video.description)) {
                    // Web links are added first, then NewsCursorAdapter.spannableLink adds its
                    // spans to the same builder. LinkMovementMethod is what makes those spans
                    // respond to taps.
                    SpannableStringBuilder sb = new SpannableStringBuilder(video.description);
                    Linkify.addWebLinks(sb);
                    NewsCursorAdapter.spannableLink(sb, this, true);

                    tv_description_text.setText(sb);
                    tv_description_text.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    // A null or empty description hides both the label and the text, so no blank
                    // section remains.
                    tv_description_label.setVisibility(View.GONE);
                    tv_description_text.setVisibility(View.GONE);
                }

                tv_date_text.setText(Helper.getDate(video.date));
            }

            displayOwner(true);
        } catch (Exception ex) {
            Helper.reportError(ex);
            displayToast(ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void getGroupInThread() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                ArrayList<Long> request_gids = new ArrayList<Long>();
                // The request uses the positive group id and runs off the UI thread, answering
                // through group_callback.
                request_gids.add(owner_id * -1);
                KApplication.session.getGroups(request_gids, null, group_callback, VideoDetailsActivity.this);
            }
        }.start();
    }

    private void getUserInThread() {
        showProgressBar(true);
        new Thread() {
            public void run() {
                ArrayList<Long> request_uids = new ArrayList<Long>();
                request_uids.add(owner_id);
                Api.tag = "ViDA";
                KApplication.session.getProfiles(request_uids, null, null, "nom", profile_callback, VideoDetailsActivity.this);
            }
        }.start();
    }

    /**
     * need_get decides whether a missing owner triggers a request. displayData passes true and the
     * callbacks pass false, so a second miss only leaves the placeholder label.
     */
    public final void displayOwner(boolean need_get) {
        if (owner_id > 0) {
            User user = KApplication.db.fetchUser(owner_id);
            if (user != null) {
                tv_owner_text.setText(user.first_name + " " + user.last_name);
            } else {
                tv_owner_text.setText(R.string.label_user);
                if (need_get) {
                    getUserInThread();
                }
            }
        } else {
            Group g = KApplication.db.fetchGroup(owner_id * -1);
            if (g != null) {
                tv_owner_text.setText(g.name);
            } else {
                tv_owner_text.setText(R.string.group);
                if (need_get) {
                    getGroupInThread();
                }
            }
        }
    }

    public final View.OnClickListener ownerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openVideoOwner();
        }
    };

    /**
     * A user id is sent as a String extra and a group id as the positive long; for example, owner
     * -42 sends group_id 42.
     */
    public final void openVideoOwner() {
        Intent i = new Intent();
        if (owner_id > 0) {
            i.setClass(VideoDetailsActivity.this, ProfileInfoActivity.class);
            i.putExtra("com.zaltatro.app.user_id", String.valueOf(owner_id));
        } else {
            i.setClass(VideoDetailsActivity.this, GroupActivity.class);
            i.putExtra("com.zaltatro.app.group_id", owner_id * -1);
        }
        startActivity(i);
    }

    public final Callback profile_callback = new Callback(this) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

        @Override
        public void ready(Object o) {
            // Only the first user of the list is saved. A null or empty list leaves the
            // placeholder and skips the redraw.
            showProgressBar(false);
            ArrayList<User> users = (ArrayList<User>) o;
            if (users != null && !users.isEmpty()) {
                KApplication.db.createOrUpdateUser(users.get(0), false);
                displayOwnerInUiThread();
            }
        }
    };

    public final Callback group_callback = new Callback(this) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            showProgressBar(false);
        }

        @Override
        public void ready(Object o) {
            showProgressBar(false);
            ArrayList<Group> groups = (ArrayList<Group>) o;
            if (groups != null && !groups.isEmpty()) {
                KApplication.db.createOrUpdateGroup(groups.get(0), false);
                displayOwnerInUiThread();
            }
        }
    };

    /**
     * Views may only be touched on the UI thread, so the redraw is posted there. It is dropped
     * once the activity is finishing.
     */
    public final void displayOwnerInUiThread() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                displayOwner(false);
            }
        });
    }
}
