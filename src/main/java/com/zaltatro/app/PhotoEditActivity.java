/*
 * Lets the user edit a photo's caption and optionally pick a location, then saves both through the
 * session API. onCreate reads the owner and photo ids from the intent and pre-fills the caption
 * from the local database. The map button starts a picker whose result sets latitude and
 * longitude. Saving runs photoEdit on a worker thread. On status 1, callback_save updates the
 * cached caption and returns it as the activity result; on status 0 or 1 it closes the screen, on
 * the UI thread.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zaltatro.app.api.Photo;
import com.zaltatro.app.session.Callback;

public class PhotoEditActivity extends BaseActivity {

    /**
     * Stays null when the intent has no owner extra.
     */
    public Long owner_id;
    public long pid;

    public EditText tb_caption;

    @Override
    public void onCreate (Bundle b) {
        super.onCreate (b);
        setContentView(R.layout.photo_edit_layout);

        setHeaderTitle(R.string.title_edit_photo);

        tb_caption = (EditText) findViewById(R.id.tb_caption);

        Button btn_done = (Button) findViewById(R.id.btn_done);
        btn_done.setOnClickListener (save_OnClickListerer);

        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener (cancel_OnClickListerer);

        final String data = getIntent().getStringExtra("com.zaltatro.app.owner_id");
        if (data != null) {
            owner_id = Long.parseLong (data);
        }
        // A missing pid extra defaults to 0.
        pid = getIntent().getLongExtra("com.zaltatro.app.pid", 0);

        Photo photo = KApplication.db.fetchPhotoFull(pid, owner_id);
        if (photo != null && photo.phototext != null) {
            tb_caption.setText (photo.phototext);
            // Places the cursor after the existing caption so typing continues at its end.
            tb_caption.setSelection(tb_caption.length(), tb_caption.length());
        }

        // The picker opens only when Helper.isGoogleMapsSupported() returns true; otherwise the
        // button does nothing.
        findViewById(R.id.button1).setOnClickListener(v -> {
            if (Helper.isGoogleMapsSupported()) {
                Intent intent = new Intent(PhotoEditActivity.this, GoogleMapsActivity.class);
                startActivityForResult(intent, 1501);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the location picker started from button1
        if (requestCode == 1501 && resultCode == RESULT_OK) {
            try {
                // The coordinates are kept as strings and sent with the next save; picking again
                // overwrites them, and a cancelled pick keeps the earlier values.
                latitude = data.getStringExtra("latitude");
                longitude = data.getStringExtra("longitude");
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }

        }
    }

    /**
     * Both stay null until a location is picked, so a save made without picking sends null
     * coordinates.
     */
    public String latitude;
    public String longitude;

    public final View.OnClickListener save_OnClickListerer = new View.OnClickListener () {

        @Override
        public void onClick (View v) {
            showProgressBar (true);
            // The caption is read on the UI thread before the worker starts, and the worker uses
            // only this copy.
            final String caption = tb_caption.getText ().toString ();
            Thread t = new Thread () {
                public void run () {
                    KApplication.session.photoEdit(owner_id, pid, caption, latitude, longitude, callback_save, PhotoEditActivity.this);
                }
            };
            t.start ();
        }
    };

    public final View.OnClickListener cancel_OnClickListerer = new View.OnClickListener () {

        @Override
        public void onClick (View v) {
            finish ();
        }
    };

    /**
     * Status 1 updates the cache, sets a result and closes; status 0 closes without either; any
     * other value or null keeps the screen open with the progress bar hidden.
     */
    public final Callback callback_save = new Callback (PhotoEditActivity.this) {

        @Override
        public void error (Throwable ex) {
            super.error (ex);
            showProgressBar (false);
        }

        @Override
        public void ready (final Object obj) {
            showProgressBar (false);
            final Integer status_res = (Integer) obj;
            if (status_res != null && (status_res == 1 || status_res == 0)) {
                runOnUiThread (new Runnable () {

                    @Override
                    public void run () {
                        // On status 0 setResult is never called, so the caller receives Android's
                        // default RESULT_CANCELED.
                        if (status_res == 1) {
                            updatePhoto ();
                            resultOk ();
                        }
                        finish ();
                    }

                });
            }
        }
    };

    /**
     * Returns the edited caption in an extra so the caller can refresh its view without reloading.
     */
    public final void resultOk () {
        Intent i = new Intent ();
        i.putExtra("com.zaltatro.app.photo_caption", tb_caption.getText ().toString ());
        setResult (RESULT_OK, i);
    }

    /**
     * Writes the new caption to the local cache so other screens read it without a network round
     * trip.
     */
    public final void updatePhoto () {
        if (tb_caption != null) {
            KApplication.db.updatePhotoText(pid, owner_id, tb_caption.getText ().toString ());
        }
    }
}
