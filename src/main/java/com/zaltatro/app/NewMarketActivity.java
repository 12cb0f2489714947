/*
 * Runs the form that creates or edits a market item for a group. An "item" extra switches it to
 * edit mode, and displayValues fills the fields and photo ids from that item. A worker thread
 * loads the categories into the spinner in the meantime. A photo travels from PhotoChooser to
 * PhotoUploadOptionsActivity (request code 7) and then to MarketPhotoUploader. The uploaded id
 * goes into main_photo_id or photo_ids, depending on which add button was pressed last. Saving
 * runs checkValues, then calls session.addMarket or editMarket on a worker thread, and the session
 * callback closes the screen with RESULT_OK.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zaltatro.app.api.MarketCategory;
import com.zaltatro.app.api.MarketItem;
import com.zaltatro.app.api.Photo;
import com.zaltatro.app.photoupload.MarketPhotoUploader;
import com.zaltatro.app.photoupload.PhotoChooser;
import com.zaltatro.app.photoupload.UploadCallback;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class NewMarketActivity extends BaseActivity {

    public EditText ed_name;
    public EditText ed_description;
    public Spinner sp_categories;
    public LinearLayout ll_images;
    public ArrayList<MarketCategory> categories = null;
    /**
     * name, description, price and category_id are filled by checkValues just before a save and
     * are then read by the worker thread that sends the request.
     */
    public String name = null;
    public String description = null;
    /**
     * displayValues also sets this before the categories arrive, so that fillCategories can
     * preselect the item's category.
     */
    public Long category_id = null;
    public Long main_photo_id = null;
    public Double price = null;
    public long group_id;

    /**
     * Holds the Long pids of the extra (non-cover) photos in display order; checkMainPhotoId casts
     * its elements back to Long.
     */
    public final ArrayList photo_ids = new ArrayList();

    /**
     * Set by whichever add button was pressed and read when the upload returns, so it decides
     * whether the new photo becomes the cover or an extra image.
     */
    public boolean is_main_photo = false;
    public ImageView iv_main_photo;

    public boolean is_edit = false;
    public MarketItem marketItem;
    public EditText ed_price;

    /**
     * fillCategoriesInUI posts the spinner update to the UI thread, because this callback is
     * started from the worker thread in getMarketCategories.
     */
    public final Callback callback_categories = new Callback(this) {

        @Override
        public void ready(Object result) {
            categories = (ArrayList<MarketCategory>) result;
            fillCategoriesInUI();
        }
    };

    public final View.OnClickListener addImageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            is_main_photo = false;
            PhotoChooser.requestPhoto(NewMarketActivity.this, null, false, false, false, null);
        }
    };

    public final View.OnClickListener addMainImageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            is_main_photo = true;
            PhotoChooser.requestPhoto(NewMarketActivity.this, null, false, false, false, null);
        }
    };

    public final View.OnClickListener save_ClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (is_edit)
                editMarket();
            else
                createMarket();
        }
    };

    public final View.OnClickListener cancel_ClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * For a new item, any non-null result from addMarket counts as success.
     */
    public final Callback callback = new Callback(this) {

        @Override
        public void ready(Object result) {
            if (result != null)
                ResultOK();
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
     * The options screen returns under request code 7, which onActivityResult matches to start the
     * upload.
     */
    private void editPhotoBeforeUpload(ArrayList<Uri> uris) {
        Intent intent = new Intent(NewMarketActivity.this, PhotoUploadOptionsActivity.class);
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

        // Edit mode depends only on whether the caller passed an "item" extra.
        marketItem = (MarketItem) getIntent().getSerializableExtra("item");
        if (marketItem != null)
            is_edit = true;

        setContentView(R.layout.new_market);
        setHeaderTitle(is_edit ? R.string.label_edit : R.string.add_market);
        setButtonsBg();
        // When no "group_id" extra is given this defaults to 0; every session call sends it
        // negated.
        group_id = getIntent().getLongExtra("group_id", 0L);
        ed_name = findViewById(R.id.ed_name);
        sp_categories = findViewById(R.id.sp_categories);
        ed_description = findViewById(R.id.ed_description);
        ll_images = findViewById(R.id.ll_images);
        iv_main_photo = findViewById(R.id.iv_main_photo);
        iv_main_photo.setImageResource(AttachmentsHelper.getResIdForNoPhoto4());

        Button btn_add_image = findViewById(R.id.btn_add_image);
        btn_add_image.setOnClickListener(addImageClickListener);
        Button btn_add_main_image = findViewById(R.id.btn_add_main_image);
        btn_add_main_image.setOnClickListener(addMainImageClickListener);
        ed_price = findViewById(R.id.ed_price);
        Button btn_done = findViewById(R.id.btn_done);
        btn_done.setOnClickListener(save_ClickListener);
        Button btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_ClickListener);

        // displayValues runs before getMarketCategories starts its thread, so category_id is
        // already set when the spinner is filled.
        if (is_edit)
            displayValues();
        else
            ed_name.requestFocus();
        getMarketCategories();
    }

    public final void ResultOK() {
        displayToast(R.string.done);
        setResult(RESULT_OK);
        finish();
    }

    public final void getMarketCategories() {
        // The progress bar is shown and hidden around the session call on the worker thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.getMarketCategories(callback_categories, NewMarketActivity.this);
                showProgressBar(false);
            }
        };
        thread.start();
    }

    public final void fillCategoriesInUI() {
        // Once the activity is finishing, the spinner is left alone.
        if (isFinishing())
            return;
        runOnUiThread(() -> fillCategories());
    }

    public final void fillCategories() {
        // A null or empty list leaves the spinner empty, and checkValues then refuses to save.
        if (categories != null && !categories.isEmpty()) {
            String[] spinner_categories = new String[categories.size()];
            int selection = 0;
            for (int i = 0; i < categories.size(); i++) {
                spinner_categories[i] = categories.get(i).name;
                // The default selection is 0. For example, category_id 5 with category ids [3, 5,
                // 8] gives selection 1.
                if (category_id != null && category_id == categories.get(i).id)
                    selection = i;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinner_categories);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_categories.setAdapter(adapter);
            sp_categories.setSelection(selection);
        }
    }

    public final void createMarket() {
        // The order matters: checkValues guarantees a cover or at least one extra photo, so
        // checkMainPhotoId can safely read index 0.
        if (!checkValues())
            return;
        checkMainPhotoId();
        Thread thread = new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                // The group id is sent negated.
                KApplication.session.addMarket(-group_id, name, description, category_id, main_photo_id, price, photo_ids, callback, NewMarketActivity.this);
                showProgressBar(false);
            }
        };
        thread.start();
    }

    /**
     * No cover promotion here; the cover id comes from displayValues or from a later cover upload.
     */
    public final void editMarket() {
        if (!checkValues())
            return;
        Thread thread = new Thread() {
            @Override
            public void run() {
                showProgressBar(true);
                KApplication.session.editMarket(-group_id, marketItem.id, name, description, category_id, main_photo_id, price, photo_ids, callback_edit, NewMarketActivity.this);
                showProgressBar(false);
            }
        };
        thread.start();
    }

    /**
     * The checks run in a fixed order, so only the first failure is shown as a toast. It returns
     * false without a toast when the categories are not loaded yet.
     */
    public final boolean checkValues() {
        name = ed_name.getText().toString();
        description = ed_description.getText().toString();
        if (Helper.empty(name)) {
            displayToast(R.string.toast_empty_title);
            return false;
        } else if (Helper.empty(description) || description.length() < 10) {
            displayToast(R.string.market_description_lenght);
            return false;
        } else if (main_photo_id == null && photo_ids.isEmpty()) {
            displayToast(R.string.please_select_market_cover);
            return false;
        } else {
            String str_price = ed_price.getText().toString();
            try {
                // A blank or unparsable price becomes 0.0 and is then rejected below. For example,
                // "abc" gives 0.0 and the toast, while "12.5" gives 12.5.
                price = Helper.isNotEmpty(str_price) ? Double.parseDouble(str_price) : 0.0;
            } catch (NumberFormatException e) {
                price = 0.0;
            }
            if (price == 0) {
                displayToast(R.string.please_enter_price);
                return false;
            }
            if (categories == null || categories.isEmpty() || sp_categories == null)
                return false;
            // The spinner position indexes categories directly, because the adapter was built from
            // this same list in the same order.
            category_id = categories.get(sp_categories.getSelectedItemPosition()).id;
            return true;
        }
    }

    // the first photo becomes the cover when no cover was chosen
    public final void checkMainPhotoId() {
        if (main_photo_id == null) {
            // The promoted photo is removed from photo_ids so that it is not sent as both the
            // cover and an extra photo.
            main_photo_id = (Long) photo_ids.get(0);
            photo_ids.remove(0);
        }
    }

    public final void displayValues() {
        ed_name.setText(marketItem.title);
        ed_description.setText(marketItem.description);
        // price_amount is in hundredths. For example, 1250 is shown as "12.5".
        ed_price.setText(String.valueOf(marketItem.price_amount / 100.00));
        // marketItem.photos must hold at least one photo: index 0 becomes the cover and the rest
        // become extra images.
        updateMainPhoto(marketItem.photos.get(0).src_big);
        main_photo_id = marketItem.photos.get(0).pid;

        for (int i = 1; i < marketItem.photos.size(); i++) {
            createImageViewAndDisplayPhoto(marketItem.photos.get(i).src_big);
            photo_ids.add(marketItem.photos.get(i).pid);
        }

        category_id = marketItem.category_id;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PhotoChooser first handles its own request codes, then request code 7 carries the
        // options screen's result.
        PhotoChooser.onActivityResult(NewMarketActivity.this, requestCode, resultCode, data, photoChooserCallback);
        if (requestCode == 7 && resultCode == RESULT_OK) {// add photo
            ArrayList<Uri> uris = (ArrayList<Uri>) data.getSerializableExtra("uris");
            // resize_option defaults to 2 and rotate to 0. Only the first Uri is uploaded, and
            // is_main_photo is passed to the uploader as well.
            int resize_option = data.getIntExtra("resize_option", 2);
            int rotate = data.getIntExtra("rotate", 0);
            new MarketPhotoUploader(NewMarketActivity.this, uris.get(0), group_id, resize_option, uploadCallback, rotate, is_main_photo).upload();
        }
    }

    public final void updateMainPhoto(String path) {
        if (iv_main_photo != null) {
            KApplication.getImageLoader().DisplayImage(path, iv_main_photo, true, 90, AttachmentsHelper.getResIdForNoPhoto4(), false);
        }
    }

    public final void createImageViewAndDisplayPhoto(String path) {
        ImageView tmp = new ImageView(this);
        // Each extra image is 150 by 130 dip with a 16 dip left margin, appended to ll_images in
        // upload order.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Helper.getDIP(150), Helper.getDIP(130));
        lp.setMargins(Helper.getDIP(16), Helper.getDIP(5), Helper.getDIP(0), Helper.getDIP(5));
        ll_images.addView(tmp, lp);
        KApplication.getImageLoader().DisplayImage(path, tmp, true, 90, Helper.getSquareStubId(), false);
    }

    public final void displayNewMarketPhotoInUi(ArrayList<Photo> photos) {
        // Uploads can finish after the user leaves, so a finishing activity or an empty result is
        // ignored. Only the first returned photo is used.
        if (photos == null || photos.isEmpty() || isFinishing())
            return;
        runOnUiThread(() -> displayNewMarketPhoto(photos.get(0)));
    }

    public final void displayNewMarketPhoto(Photo photo) {
        // Uploading a new cover overwrites main_photo_id, and the earlier cover id is not added to
        // photo_ids.
        if (is_main_photo) {
            main_photo_id = photo.pid;
            updateMainPhoto(photo.src_big);
        } else {
            photo_ids.add(photo.pid);
            createImageViewAndDisplayPhoto(photo.src_big);
        }
    }
}
