/*
 * Screen for editing the audio search option performer_only and returning it to the caller.
 * onCreate wires the search, clear and cancel buttons and reads the starting value from the
 * launching intent, 0 when the extra is absent. setViews shows that value in the checkbox.
 * readValues copies the checkbox into the field, setViews copies the field back, and clear resets
 * the field to 0 before redrawing. Search reads the box and returns the value as a RESULT_OK extra
 * under the same key the intent used.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class SearchAudioParamsActivity extends BaseActivity {
    public CheckBox cb_performer_only;
    public final View.OnClickListener clear_OnClickListener = new ClearOnClickListener();
    /**
     * Holds 1 for checked and 0 for unchecked. The result extra carries this Integer.
     */
    public Integer performer_only;
    public final View.OnClickListener search_OnClickListener = new SearchOnClickListener();
    public final View.OnClickListener cancel_OnClickListener = new CancelOnClickListener();

    class SearchOnClickListener implements View.OnClickListener {
        SearchOnClickListener() {
        }

        public void onClick(View v) {
            SearchAudioParamsActivity.this.onSearch();
        }
    }

    class ClearOnClickListener implements View.OnClickListener {
        ClearOnClickListener() {
        }

        public void onClick(View v) {
            // Clearing only resets the field and the box; nothing is returned until search is
            // pressed.
            SearchAudioParamsActivity.this.clearValues();
            SearchAudioParamsActivity.this.setViews();
        }
    }

    class CancelOnClickListener implements View.OnClickListener {
        CancelOnClickListener() {
        }

        public void onClick(View v) {
            SearchAudioParamsActivity.this.finish();
        }
    }

    private void onSearch() {
        readValues();
        // Cancel finishes without setting a result, so the caller sees RESULT_CANCELED.
        setResult(RESULT_OK, getDataIntentFromValues());
        finish();
    }

    public final void clearValues() {
        this.performer_only = Integer.valueOf(0);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_audio_params_layout);
        setHeaderTitle(R.string.label_search_parameters);
        ((Button) findViewById(R.id.btn_search)).setOnClickListener(this.search_OnClickListener);
        ((Button) findViewById(R.id.btn_clear)).setOnClickListener(this.clear_OnClickListener);
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(this.cancel_OnClickListener);
        Intent intent = getIntent();
        if (intent != null) {
            // The same key is read here and written in getDataIntentFromValues, so a returned
            // result can seed the next launch.
            this.performer_only = Integer.valueOf(intent.getIntExtra("com.zaltatro.app.performer_only", 0));
        }
        this.cb_performer_only = (CheckBox) findViewById(R.id.cb_performer_only);
        setViews();
    }

    public final void setViews() {
        // Only the value 1 checks the box. Any other number from the intent, such as 2, shows
        // unchecked and is read back as 0.
        this.cb_performer_only.setChecked(1 == this.performer_only.intValue());
    }

    public final void readValues() {
        this.performer_only = this.cb_performer_only.isChecked() ? Integer.valueOf(1) : Integer.valueOf(0);
    }

    public final Intent getDataIntentFromValues() {
        Intent result = new Intent();
        result.putExtra("com.zaltatro.app.performer_only", this.performer_only);
        return result;
    }
}
