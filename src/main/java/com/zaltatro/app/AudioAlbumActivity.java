/*
 * Form for creating a new audio album or renaming an existing one. onCreate reads the owner, album
 * id, title and edit flag from the launching intent. save checks that the title is not empty, then
 * on a worker thread calls the session's add or edit method. Each path has its own callback, which
 * sets RESULT_OK only on a success value and then closes the screen. Cancel and the back key ask
 * for confirmation whenever the title box holds text.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zaltatro.app.session.Callback;

public class AudioAlbumActivity extends BaseActivity {

    /**
     * Holds the album name; in edit mode it is prefilled with the current title.
     */
    public EditText tb_title;

    /**
     * Filled from intent extras with a default of 0 when absent; album_id is only sent to the
     * session in edit mode.
     */
    public Long owner_id;
    public Long album_id;
    public boolean is_edit;

    /**
     * Completion handler for creating an album; an error hides progress but keeps the form open so
     * the user can retry.
     */
    public final Callback callback = new Callback(this) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object data) {
            // A null or non-positive id leaves the result unset, so the caller gets the default
            // RESULT_CANCELED and skips its refresh.
            Long group_id = (Long) data;
            if (group_id != null && group_id > 0) {
                setResult(RESULT_OK);
            }
            showProgressBar(false);
            // Runs whether or not creation succeeded, so any reply closes the form.
            finishOnUiThread();
        }
    };

    /**
     * Completion handler for renaming; only an Integer equal to 1 counts as success.
     */
    public final Callback edit_callback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object data) {
            Integer res = (Integer) data;
            if (res != null && res == 1) {
                setResult(RESULT_OK);
            }
            showProgressBar(false);
            finishOnUiThread();
        }
    };

    private void save() {
        final String title = tb_title.getText().toString();

        // isEmpty checks length only, so a title of just spaces passes and is sent as is.
        if (title.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.message_empty, Toast.LENGTH_LONG).show();
            return;
        }

        // The session call runs off the main thread; the activity is finished later through
        // finishOnUiThread.
        new Thread() {

            @Override
            public void run() {
                showProgressBar(true);
                if (is_edit) {
                    KApplication.session.editAudioAlbum(title, album_id, owner_id, edit_callback,
                                                        AudioAlbumActivity.this);
                    // Returning here keeps the edit path from also adding a new album.
                    return;
                }
                KApplication.session.addAudioAlbum(title, owner_id, callback, AudioAlbumActivity.this);
            }
        }.start();
    }

    public final void finishOnUiThread() {
        // Skips the request when the activity is already closing, so a late callback does not post
        // a second finish.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(this::finish);
    }

    public final View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            save();
        }
    };

    public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When a confirmation dialog was shown, closing is left to its Yes button.
            if (!onConfirmCancel()) {
                finish();
            }
        }
    };

    /**
     * Returns true when it has shown a dialog and the caller must not close the screen itself, and
     * false when the box is empty and there is nothing to lose. In edit mode the box is prefilled,
     * so the prompt appears even if nothing was changed.
     */
    public final boolean onConfirmCancel() {
        String title = tb_title.getText().toString();

        if (!title.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.text_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_album_layout);
        // Starts with the new-album header; the edit branch below swaps it for the edit label.
        setHeaderTitle(R.string.title_new_audio_album);

        tb_title = (EditText) findViewById(R.id.title);

        Button btn_save = (Button) findViewById(R.id.btn_done);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_save.setOnClickListener(saveClickListener);
        btn_cancel.setOnClickListener(cancelClickListener);

        owner_id = getIntent().getLongExtra("com.zaltatro.app.owner_id", 0);

        album_id = getIntent().getLongExtra("com.zaltatro.app.album_id", 0);

        String album_title     = getIntent().getStringExtra("com.zaltatro.app.album_title");

        is_edit = getIntent().getBooleanExtra("com.zaltatro.app.is_edit", false);
        if (is_edit) {
            setHeaderTitle(R.string.label_edit);
            tb_title.setText(album_title);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed only when the dialog appeared; with an empty title the default
            // handling closes the activity.
            if (onConfirmCancel()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
