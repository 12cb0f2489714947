/*
 * Runs the form that creates or edits a market album with a title and an optional cover photo. An
 * "album" extra switches it to edit mode and fills the title and the existing cover image. The
 * cover travels from PhotoChooser to PhotoUploadOptionsActivity (request code 7) and then to
 * MarketAlbumPhotoUploader, and the uploaded photo's pid becomes main_photo_id. Saving checks the
 * title, then calls session.addMarketAlbum or editMarketAlbum on a worker thread with the negated
 * group id, and the callback finishes with RESULT_OK.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zaltatro.app.api.MarketAlbum;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.photoupload.MarketAlbumPhotoUploader;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class NewMarketAlbumActivity extends BaseActivity {

    public EditText ed_title;
    public String title = null;
    public long group_id;

    /**
     * Stays null unless a cover is uploaded on this screen. displayValues shows the existing cover
     * image without setting this id.
     */
    public Long main_photo_id = null;
    public ImageView iv_main_photo;

    public boolean is_edit = false;
    public MarketAlbum album;

    public final View.OnClickListener addMainImageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each pick replaces the cover; this screen has no extra images.
            PhotoChooser.requestPhoto(NewMarketAlbumActivity.this, null, false, false, false, null);
        }
    };

    public final View.OnClickListener save_ClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (is_edit)
                editMarketAlbum();
            else
                createMarketAlbum();
        }
    };

    public final View.OnClickListener cancel_ClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * The edit result is unboxed as a boolean, and only true closes the screen.
     */
    public final Callback callback_edit = new Callback(this) {

        @Override
        public void ready(Object result) {
            if ((boolean) result)
                ResultOK();
        }
    };

    /**
     * For a new album, any non-null result counts as success.
     */
    public final Callback callback = new Callback(this) {

        @Override
        public void ready(Object result) {
            if (result != null)
                ResultOK();
        }
    };

    /**
     * Only selected() acts; a pick from an album or a cancel does nothing.
     */
    public final PhotoChooser.Callback photoChooserCallback = new PhotoChooser.Callback() {

        @Override
        public void selectedFromAlbum(ArrayList<String> sizes) {
        }

        @Override
        public void canceled() {
        }

        @Override
        public void selected(ArrayList<Uri> uris) {
            editPhotoBeforeUpload(uris);
        }
    };

    /**
     * Request code 7 is matched in onActivityResult to start the cover upload.
     */
    private void editPhotoBeforeUpload(ArrayList<Uri> uris) {
        Intent intent = new Intent(NewMarketAlbumActivity.this, PhotoUploadOptionsActivity.class);
        intent.putExtra("uris", uris);
        startActivityForResult(intent, 7);
    }


    public final UploadCallback uploadCallback = new UploadCallback() {

        @Override
        public void success(ArrayList photos) {
            displayNewMarketPhotoInUi(photos);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edit mode depends only on whether an "album" extra was passed.
        album = (MarketAlbum) getIntent().getSerializableExtra("album");
        if (album != null)
            is_edit = true;

        setContentView(R.layout.new_market_album);
        setHeaderTitle(is_edit ? R.string.label_edit : R.string.add_market_album);
        setButtonsBg();
        // When no "group_id" extra is given this defaults to 0; the save calls send it negated.
        group_id = getIntent().getLongExtra("group_id", 0L);
        ed_title = findViewById(R.id.ed_title);
        iv_main_photo = findViewById(R.id.iv_main_photo);
        iv_main_photo.setImageResource(AttachmentsHelper.getResIdForNoPhoto4());

        Button btn_add_main_image = findViewById(R.id.btn_add_main_image);
        btn_add_main_image.setOnClickListener(addMainImageClickListener);
        Button btn_done = findViewById(R.id.btn_done);
        btn_done.setOnClickListener(save_ClickListener);
        Button btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_ClickListener);

        if (is_edit)
            displayValues();
        else
            ed_title.requestFocus();
    }

    private void ResultOK() {
        displayToast(R.string.done);
        setResult(RESULT_OK);
        finish();
    }

    public final void createMarketAlbum() {
        if (!checkValues())
            return;
        Thread thread = new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                // main_photo_id may still be null here, because the cover is optional.
                KApplication.session.addMarketAlbum(-group_id, title, main_photo_id, callback, NewMarketAlbumActivity.this);
                showProgressBar(false);
            }
        };
        thread.start();
    }

    public final void editMarketAlbum() {
        if (!checkValues())
            return;
        Thread thread = new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                // The edit is sent under album.id, which is taken from the album the screen was
                // opened with.
                KApplication.session.editMarketAlbum(-group_id, album.id, title, main_photo_id, callback_edit, NewMarketAlbumActivity.this);
                showProgressBar(false);
            }
        };
        thread.start();
    }

    /**
     * Only a non-empty title is required here, unlike the item form, which also checks the
     * description, cover and price.
     */
    private boolean checkValues() {
        title = ed_title.getText().toString();
        if (Helper.empty(title)) {
            displayToast(R.string.toast_empty_title);
            return false;
        } else
            return true;
    }

    private void displayValues() {
        ed_title.setText(album.title);
        // Without an existing photo, the placeholder set in onCreate stays in place.
        if (album.photo != null)
            updateMainPhoto(album.photo.src_big);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PhotoChooser first handles its own request codes, then request code 7 carries the
        // options screen's result.
        PhotoChooser.onActivityResult(NewMarketAlbumActivity.this, requestCode, resultCode, data, photoChooserCallback);
        if (requestCode == 7 && resultCode == RESULT_OK) {// add photo
            ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
            // resize_option defaults to 1 here and rotate to 0. Only the first Uri is uploaded.
            int resize_option = data.getIntExtra("resize_option", 1);
            int rotate = data.getIntExtra("rotate", 0);
            new MarketAlbumPhotoUploader(NewMarketAlbumActivity.this, uris.get(0), group_id, resize_option, uploadCallback, rotate).upload();
        }
    }

    private void updateMainPhoto(String path) {
        if (iv_main_photo != null) {
            KApplication.getImageLoader().DisplayImage(path, iv_main_photo, true, 90, AttachmentsHelper.getResIdForNoPhoto4(), false);
        }
    }

    private void displayNewMarketPhotoInUi(ArrayList<Photo> photos) {
        // Uploads can finish after the user leaves, so a finishing activity or an empty result is
        // ignored. Only the first photo is used.
        if (photos == null || photos.isEmpty() || isFinishing())
            return;
        runOnUiThread(() -> displayNewMarketPhoto(photos.get(0)));
    }

    private void displayNewMarketPhoto(Photo photo) {
        // Each upload replaces the previous cover id, so the last finished upload wins.
        main_photo_id = photo.pid;
        updateMainPhoto(photo.src_big);
    }
}
