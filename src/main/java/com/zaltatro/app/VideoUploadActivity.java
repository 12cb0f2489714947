/*
 * Collects a video's title, description and two privacy lists (who may view, who may comment). For
 * a new upload it hands them back to the caller as result extras. For an edit it sends them
 * through session.editVideo and, on success, writes the new text into the local database. The
 * privacy lists are edited in PrivacyItemActivity under request codes 1 and 2, and
 * onActivityResult stores each returned list and redraws the labels. setPrivacySpinnersInUI is
 * called from worker threads and callbacks, so it posts to the UI thread; it only ever shows a
 * privacy row, and hiding is done by onCreate and showVideoData.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zaltatro.app.api.PrivacyItem;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.session.Callback;
import com.zaltatro.utils.FriendsListsHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class VideoUploadActivity extends BaseActivity {
    public Uri fileUri;
    public EditText et_video_name;
    public EditText et_video_description;
    public View spinner_who_look;
    public View spinner_who_make_comments;

    /**
     * A list starting with "all". Null means no privacy value is sent: runSaveVideo puts a null
     * extra and saveEditedVideo passes null ids. Otherwise the list is comma-joined, so
     * ["friends","some"] becomes "friends,some".
     */
    public ArrayList who_look = new ArrayList(Arrays.asList("all"));
    public ArrayList who_make_commnets = new ArrayList(Arrays.asList("all"));
    public boolean is_edit = false;
    public boolean is_private = false;
    /**
     * Holds 0 when the extra is absent, and showVideoData then loads nothing.
     */
    public long video_id;
    /**
     * A negative owner hides the privacy rows for uploads and skips the server fetch and
     * friend-list check. Absent, it defaults to 0.
     */
    public Long owner_id;

    /**
     * Stores a minimal Video owned by the session user. A null or empty title is saved as a single
     * space. A non-numeric getMid makes Long.parseLong throw.
     */
    public static void createStubVideo(long vid, String title) {
        Video video = new Video();
        video.vid = vid;
        video.owner_id = Long.parseLong(KApplication.session.getMid());
        video.title = title;
        if (TextUtils.isEmpty(title))
            video.title = " ";
        KApplication.db.createOrUpdateVideo(video);
    }

    public static void getUriFromGallery(Activity activity, Fragment fragment) {
        // use intent to set a video and return its uri
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        PhotoChooser.startActivity(activity, fragment, Intent.createChooser(intent, activity.getString(R.string.select_video_file)), 1);
    }

    public final View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            runSaveVideo();
        }
    };

    public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    public final View.OnClickListener itemClickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 1 must match the branch in onActivityResult that writes who_look back.
            showPrivacyItemActivity(who_look, 1, R.string.label_who_look_video);
        }
    };

    public final View.OnClickListener itemClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 2 routes the edited list back into who_make_commnets.
            showPrivacyItemActivity(who_make_commnets, 2, R.string.label_who_make_comments_video);
        }
    };

    /**
     * Privacy is replaced only when exactly one video comes back. A missing privacy_view or
     * privacy_comment sets that list to null, which leaves its row hidden. On error both rows stay
     * as showVideoData left them.
     */
    public final Callback get_video_callback = new Callback(this) {

        @Override
        public void error(Throwable e) {
            showProgressBar(false);
        }

        @Override
        public void ready(Object value) {
            showProgressBar(false);
            ArrayList<Video> videos = (ArrayList<Video>) value;
            if (videos != null && videos.size() == 1) {
                who_look = videos.get(0).privacy_view != null ? videos.get(0).privacy_view.privacy : null;
                who_make_commnets = videos.get(0).privacy_comment != null ? videos.get(0).privacy_comment.privacy : null;
                setPrivacySpinnersInUI();
            }
        }
    };

    /**
     * The result value is unboxed as a Boolean, and an error is reported the same as a false
     * result.
     */
    public final Callback edit_callback = new Callback(this) {

        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            makeToast2(false);
        }

        @Override
        public void ready(Object value) {
            showProgressBar(false);
            boolean success = (Boolean) value;
            makeToast2(success);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK reply is expected to carry the list under "value", and it replaces
                // the current selection as a whole.
                who_look = (ArrayList) data.getSerializableExtra("value");
                setPrivacySpinnersInUI();
            }
        }
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                who_make_commnets = (ArrayList) data.getSerializableExtra("value");
                setPrivacySpinnersInUI();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is reported and shown as a long toast, and the activity stays
        // open.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.video_upload);

            et_video_name = (EditText) findViewById(R.id.et_video_name);
            et_video_description = (EditText) findViewById(R.id.et_video_description);

            Button btn_done = (Button) findViewById(R.id.btn_done);
            btn_done.setOnClickListener(saveClickListener);

            Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(cancelClickListener);

            spinner_who_look = findViewById(R.id.privacy_container_1);
            spinner_who_look.setOnClickListener(itemClickListener1);
            spinner_who_make_comments = findViewById(R.id.privacy_container_2);
            spinner_who_make_comments.setOnClickListener(itemClickListener2);

            is_edit = getIntent().getBooleanExtra("com.zaltatro.app.is_edit", false);
            video_id = getIntent().getLongExtra("com.zaltatro.app.video_id", 0);
            setHeaderTitle(is_edit ? R.string.title_edit_video : R.string.title_uploading_video);

            owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);
            is_private = getIntent().getBooleanExtra("com.zaltatro.app.is_private", false);
            // For a new upload the file comes from the intent data. A private or negative-owner
            // upload hides both rows and nulls the lists, so no privacy is returned.
            if (!is_edit) {
                fileUri = getIntent().getData();
                if (is_private || owner_id < 0) {
                    spinner_who_look.setVisibility(View.GONE);
                    spinner_who_make_comments.setVisibility(View.GONE);
                    who_look = null;
                    who_make_commnets = null;
                }
                setPrivacySpinnersInUI();
            } else {
                showVideoData();
            }
            // This call only does work in edit mode, for a public video with a non-negative owner.
            downloadFriendListsForPrivacy();
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uploads finish at once with the collected values as extras. Edits go to the server, and the
     * activity closes only after makeToast2 reports success.
     */
    public final void runSaveVideo() {
        if (!is_edit) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("uri", fileUri);
            resultIntent.putExtra("name", et_video_name.getText().toString());
            resultIntent.putExtra("desc", et_video_description.getText().toString());
            resultIntent.putExtra("who_look", who_look != null ? TextUtils.join(",", who_look) : null);
            resultIntent.putExtra("who_make_comments", who_make_commnets != null ? TextUtils.join(",", who_make_commnets) : null);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            saveEditedVideo();
        }
    }

    /**
     * The progress bar is shown first. The comma-joined ids are built on a worker thread and
     * handed to editVideo, whose reply arrives in edit_callback.
     */
    public final void saveEditedVideo() {
        showProgressBar(true);

        // save edited
        new Thread() {

            public void run() {
                String view_ids = who_look != null ? TextUtils.join(",", who_look) : null;
                String comment_ids = who_make_commnets != null ? TextUtils.join(",", who_make_commnets) : null;
                KApplication.session.editVideo(video_id, owner_id, et_video_name.getText().toString(), et_video_description.getText().toString(), view_ids, comment_ids,null, edit_callback, VideoUploadActivity.this);
            }
        }.start();
    }

    /**
     * Does nothing if the activity is already finishing. On success it writes the form text to the
     * database, returns RESULT_OK and closes. On failure the form stays open so the save can be
     * retried.
     */
    public final void makeToast2(final boolean success) {
        if (isFinishing())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_video_saved2), Toast.LENGTH_LONG).show();
                    updateDescription();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_video_saved_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns early unless this is an edit of a non-private video with a non-negative owner.
     * Otherwise it checks the friend lists off the UI thread and then redraws the privacy labels.
     */
    public final void downloadFriendListsForPrivacy() {
        if (is_private || owner_id < 0 || !is_edit)
            return;

        new Thread() {
            public void run() {
                FriendsListsHelper.checkFriendsLists(VideoUploadActivity.this);
                setPrivacySpinnersInUI();
            }
        }.start();
    }

    public final void setPrivacySpinnersInUI() {
        if (isFinishing())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty list leaves its row untouched. Rows hidden earlier become
                // visible only once a non-empty list arrives.
                if (who_look != null && !who_look.isEmpty()) {
                    TextView value_1 = (TextView) findViewById(R.id.privacy_value_1);
                    value_1.setText(PrivacyActivity.getTextByValue(who_look));
                    spinner_who_look.setVisibility(View.VISIBLE);
                }
                if (who_make_commnets != null && !who_make_commnets.isEmpty()) {
                    TextView value_2 = (TextView) findViewById(R.id.privacy_value_2);
                    value_2.setText(PrivacyActivity.getTextByValue(who_make_commnets));
                    spinner_who_make_comments.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public final void showPrivacyItemActivity(ArrayList value, int req_code, int label_id) {
        PrivacyItem item = new PrivacyItem();
        item.title = getString(label_id);
        // Offers these five choices, and the current list, which may be null, is passed in as the
        // selection.
        item.supported_values = new ArrayList(Arrays.asList("all", "friends", "friends_of_friends", "only_me", "some"));
        item.value = value;
        Intent intent = new Intent(this, PrivacyItemActivity.class);
        intent.putExtra("privacy_item", item);
        intent.putExtra("save", false);  // force return privacy values
        startActivityForResult(intent, req_code);
    }

    public final void showVideoData() {
        // With video_id 0 nothing is loaded and the form keeps its defaults.
        if (video_id != 0) {
            Video video = KApplication.db.fetchVideoDescription(video_id, owner_id);
            if (video != null) {
                et_video_name.setText(video.title);
                et_video_description.setText(video.description);

                // privacy settings stay hidden until they are loaded from the server
                who_look = null;
                who_make_commnets = null;
                spinner_who_look.setVisibility(View.GONE);
                spinner_who_make_comments.setVisibility(View.GONE);
            }

            // A negative owner returns before the server fetch, so both rows stay hidden.
            if (owner_id < 0)
                return;

            showProgressBar(true);

            new Thread() {
                public void run() {
                    // The id is built as owner and video joined by an underscore, e.g. owner 5 and
                    // video 42 give "5_42".
                    KApplication.session.getVideo(owner_id + "_" + video_id, owner_id, null, null, 1L, null, true, get_video_callback, VideoUploadActivity.this);
                }
            }.start();
        }
    }

    public final void updateDescription() {
        try {
            // Only an existing local record is updated. Errors are reported and swallowed, so
            // makeToast2 still sets the result and finishes.
            Video video = KApplication.db.fetchVideoDescription(video_id, owner_id);
            if (video != null) {
                video.title = et_video_name.getText().toString();
                video.description = et_video_description.getText().toString();
                KApplication.db.updateVideo(video);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }
}
