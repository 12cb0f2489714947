/*
 * Screen for editing video search options and returning them to the caller. onCreate wires the
 * search, clear and cancel buttons and loads adult, filters, sort and hd from the launching
 * intent. setViews maps those values onto two checkboxes and three spinners. Search runs
 * readValues, which maps the widgets back into the fields, and returns them as RESULT_OK extras
 * under the same keys. Clear resets the fields to their defaults and redraws. Unchecking the
 * safe-search box shows a fixed notice, but the stored value changes only when search is pressed.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

public class SearchVideoParamsActivity extends BaseActivity {
    /**
     * Stored as 0 or 1, the inverse of the cb_adult box; it defaults to 0 both from the intent and
     * in clearValues.
     */
    public Integer adult;
    public CheckBox cb_adult;
    public CheckBox cb_hd;
    public final View.OnClickListener cancel_OnClickListerer = new CancelOnClickListener();
    public final View.OnClickListener clear_OnClickListerer = new ClearOnClickListener();
    /**
     * Comma-joined filter tokens, type first and duration second, or null when both spinners sit
     * at position 0.
     */
    public String filters;
    public Integer hd;
    public final View.OnClickListener search_OnClickListener = new SearchOnClickListener();
    public Spinner sp_video_duration;
    public Spinner sp_video_sort;
    public Spinner sp_video_type;
    /**
     * Sort code 0, 1 or 2, default 2. Spinner position 0 stands for code 2, and positions 1 and 2
     * stand for codes 0 and 1.
     */
    public Integer sort;

    class CancelOnClickListener implements View.OnClickListener {
        CancelOnClickListener() {
        }

        public void onClick(View v) {
            SearchVideoParamsActivity.this.finish();
        }
    }

    class ClearOnClickListener implements View.OnClickListener {
        ClearOnClickListener() {
        }

        public void onClick(View v) {
            SearchVideoParamsActivity.this.clearValues();
            SearchVideoParamsActivity.this.setViews();
        }
    }

    class SearchOnClickListener implements View.OnClickListener {
        SearchOnClickListener() {
        }

        public void onClick(View v) {
            SearchVideoParamsActivity.this.onSearch();
        }
    }

    private void onSearch() {
        readValues();
        // Cancel finishes without a result.
        setResult(RESULT_OK, getDataIntentFromValues());
        finish();
    }

    /**
     * Resets to the same defaults onCreate uses for missing extras: hd 0, adult 0, no filters and
     * sort 2.
     */
    private void clearValues() {
        this.hd = Integer.valueOf(0);
        this.adult = Integer.valueOf(0);
        this.filters = null;
        this.sort = Integer.valueOf(2);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_video_params_layout);
        setHeaderTitle(R.string.label_search_parameters);
        ((Button) findViewById(R.id.btn_search)).setOnClickListener(this.search_OnClickListener);
        ((Button) findViewById(R.id.btn_clear)).setOnClickListener(this.clear_OnClickListerer);
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this.cancel_OnClickListerer);
        Intent intent = getIntent();
        // Missing extras fall back to adult 0, sort 2 and hd 0, while filters stays null.
        if (intent != null) {
            this.adult = Integer.valueOf(intent.getIntExtra("com.zaltatro.app.adult", 0));
            this.filters = intent.getStringExtra("com.zaltatro.app.filters");
            this.sort = Integer.valueOf(intent.getIntExtra("com.zaltatro.app.sort", 2));
            this.hd = Integer.valueOf(intent.getIntExtra("com.zaltatro.app.hd", 0));
        }
        this.cb_adult = (CheckBox) findViewById(R.id.cb_adult);
        // Only unchecking shows the dialog. Checking again does nothing here, and adult itself is
        // updated only by readValues.
        this.cb_adult.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    new AlertDialog.Builder(SearchVideoParamsActivity.this).setMessage("ВК отключил нам с вами опцию безопасного поиска, больше она не работает. Жаловаться разработчикам Кейт смысла нет, мы ничего не отключали.").create().show();
                }
            }
        });
        this.sp_video_type = (Spinner) findViewById(R.id.sp_video_type);
        this.sp_video_duration = (Spinner) findViewById(R.id.sp_video_duration);
        this.sp_video_sort = (Spinner) findViewById(R.id.sp_video_sort);
        this.cb_hd = (CheckBox) findViewById(R.id.cb_hd);
        setViews();
    }

    private void setViews() {
        int pos;
        this.cb_adult.setChecked(this.adult.intValue() == 0);
        // The hd box is checked only for the value 1.
        this.cb_hd.setChecked(1 == this.hd.intValue());
        // With no filters, both spinners go to position 0. Otherwise each spinner moves only when
        // a known token is found, so an unrecognised string leaves its current selection.
        if (this.filters == null) {
            this.sp_video_type.setSelection(0);
            this.sp_video_duration.setSelection(0);
        } else {
            // Tokens are matched by substring in a fixed order, so a string holding two type
            // tokens selects the first one tested.
            if (this.filters.contains("vk")) {
                this.sp_video_type.setSelection(1);
            } else if (this.filters.contains("youtube")) {
                this.sp_video_type.setSelection(2);
            } else if (this.filters.contains("vimeo")) {
                this.sp_video_type.setSelection(3);
            }
            if (this.filters.contains("short")) {
                this.sp_video_duration.setSelection(1);
            } else if (this.filters.contains("long")) {
                this.sp_video_duration.setSelection(2);
            }
        }
        // Example: sort 0 shows position 1, sort 1 shows position 2, and 2 or any other value
        // shows position 0.
        if (this.sort.intValue() == 0) {
            pos = 1;
        } else if (this.sort.intValue() == 1) {
            pos = 2;
        } else {
            pos = 0;
        }
        this.sp_video_sort.setSelection(pos);
    }

    private void readValues() {
        // A checked box means safe search, which is sent as adult = 0
        this.adult = this.cb_adult.isChecked() ? Integer.valueOf(0) : Integer.valueOf(1);
        this.hd = this.cb_hd.isChecked() ? Integer.valueOf(1) : Integer.valueOf(0);
        // The string is built only if either spinner is past position 0. Example: duration
        // position 1 with type position 0 gives just short, with no comma.
        if (this.sp_video_type.getSelectedItemPosition() >= 1 || this.sp_video_duration.getSelectedItemPosition() >= 1) {
            this.filters = "";
            if (this.sp_video_type.getSelectedItemPosition() == 1) {
                this.filters += "vk";
            } else if (this.sp_video_type.getSelectedItemPosition() == 2) {
                this.filters += "youtube";
            } else if (this.sp_video_type.getSelectedItemPosition() == 3) {
                this.filters += "vimeo";
            }
            // The comma is added only after a type token, so a duration token never starts the
            // string with a separator.
            if (!TextUtils.isEmpty(this.filters)) {
                this.filters += ",";
            }
            if (this.sp_video_duration.getSelectedItemPosition() == 1) {
                this.filters += "short";
            } else if (this.sp_video_duration.getSelectedItemPosition() == 2) {
                this.filters += "long";
            }
        } else {
            this.filters = null;
        }
        // This mapping is the inverse of the one in setViews, so a round trip keeps the sort code.
        if (this.sp_video_sort.getSelectedItemPosition() == 1) {
            this.sort = Integer.valueOf(0);
        } else if (this.sp_video_sort.getSelectedItemPosition() == 2) {
            this.sort = Integer.valueOf(1);
        } else {
            this.sort = Integer.valueOf(2);
        }
    }

    /**
     * The extras use the same keys onCreate reads, so filters may be null here when no spinner was
     * set.
     */
    private Intent getDataIntentFromValues() {
        Intent result = new Intent();
        result.putExtra("com.zaltatro.app.adult", this.adult);
        result.putExtra("com.zaltatro.app.filters", this.filters);
        result.putExtra("com.zaltatro.app.sort", this.sort);
        result.putExtra("com.zaltatro.app.hd", this.hd);
        return result;
    }
}
