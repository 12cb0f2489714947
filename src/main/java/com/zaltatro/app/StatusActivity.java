/*
 * Edits the status text of the signed-in user, or of a group when the activity is started with a
 * positive group_id extra. onCreate fills the field from the local database straight away and
 * starts a background getStatus request; its callback writes the fetched text to the database and
 * replaces the field. Save writes the text to the database first and then sends it on a new
 * thread; only a "1" response returns it to the caller as new_status with RESULT_OK. Smiles from
 * the smile keyboard go in at the cursor as spans.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.app.api.VkStatus;
import com.zaltatro.app.session.Callback;
import com.zaltatro.app.smile.SmileKeyboard;
import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.utils.SmileHelper;

public class StatusActivity extends BaseActivity {
    public EditText tb_status;

    /**
     * Handles the status fetched in onCreate. The database write runs on whatever thread delivers
     * the result, while view changes are posted with runOnUiThread.
     */
    public final Callback callback = new Callback(this) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object object) {
            final VkStatus vk_status = (VkStatus) object;

            if (vk_status != null) {
                // Chooses group or user storage with the same group_id test as saving.
                if (group_id != null && group_id > 0)
                    KApplication.db.updateGroupStatus(group_id, vk_status.text);
                else
                    KApplication.db.updateStatus(user_id, vk_status.text);

                runOnUiThread(new Runnable() {
                    public void run() {
                        showProgressBar(false);
                        tb_status.setText(vk_status.text);
                        // Puts the caret at the end, then scans the new text so smile codes are
                        // replaced with their images.
                        tb_status.setSelection(vk_status.text.length());

                        Editable editable = tb_status.getText();
                        SmileHelper.insertSmiles(StatusActivity.this, editable.toString(), editable, false);
                    }
                });
            }
        }
    };

    /**
     * Converts the smile to spans in a separate builder, then inserts it at the selection end of
     * the field.
     */
    private void addSmile(String smile) {
        SpannableStringBuilder sb = new SpannableStringBuilder(smile);
        SmileHelper.insertSmiles(this, smile, sb, false);
        tb_status.getText().insert(tb_status.getSelectionEnd(), sb);
    }

    public final SmilePagerAdapter.SmileSelectedListener listener = new SmilePagerAdapter.SmileSelectedListener() {
        @Override
        public void selected(String smile) {
            addSmile(smile);
        }

        @Override
        public void backspace() {
            SmileHelper.sendBackspace(tb_status);
        }
    };

    public final View.OnClickListener save_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showProgressBar(true);
            // Kept in a field so callback_save can return the same text that was sent.
            status = StatusActivity.this.tb_status.getText().toString();

            // The local database is updated before the server answers, so it holds the new text
            // even if the request fails.
            if (group_id != null && group_id > 0)
                KApplication.db.updateGroupStatus(group_id, status);
            else
                KApplication.db.updateStatus(user_id, status);

            // The network call runs off the main thread; the result arrives through callback_save.
            new Thread() {
                public void run() {
                    KApplication.session.setStatus(status, group_id, callback_save, StatusActivity.this);
                }
            }.start();
        }
    };

    public final Callback callback_save = new Callback(this) {

        @Override
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        @Override
        public void ready(Object response) {
            String resp = (String) response;

            // Only an exact "1" counts as success; any other response hides the progress bar and
            // leaves the activity open for another try.
            if (resp != null && resp.equals("1")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent();
                        // The caller receives the saved text under "new_status".
                        intent.putExtra("new_status", status);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            } else {
                showProgressBar(false);
            }
        }
    };

    public final View.OnClickListener clear_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tb_status.setText("");
        }
    };

    /**
     * user_id comes from the session's mid; group_id stays null unless a positive group extra was
     * passed; status holds the last text sent.
     */
    public long user_id;
    public Long group_id;
    public String status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_layout);
        setHeaderTitle(R.string.label_menu_status);

        this.tb_status = (EditText) findViewById(R.id.tb_status);
        Button btn_save = (Button) findViewById(R.id.btn_status_save);
        btn_save.setOnClickListener(save_OnClickListerer);

        final ImageButton btn_smiles = (ImageButton) findViewById(R.id.add_smile);

        Button btn_clear = (Button) findViewById(R.id.btn_status_clear);
        btn_clear.setOnClickListener(clear_OnClickListerer);

        this.user_id = Long.parseLong(KApplication.session.getMid());

        // A missing extra reads as 0, so an absent or non-positive value keeps group_id null and
        // edits the user's own status.
        long extra_group_id = getIntent().getLongExtra("com.zaltatro.app.group_id", 0);
        if (extra_group_id > 0)
            this.group_id = extra_group_id;

        // The request starts before the local prefill below, so a fetched result that arrives
        // later overwrites the locally stored text.
        showProgressBar(true);
        new Thread() {
            public void run() {
                KApplication.session.getStatus(null, group_id, callback, StatusActivity.this);
            }
        }.start();

        if (group_id != null && group_id > 0) {
            Group group = KApplication.db.fetchGroupFull(this.group_id);
            if (group != null) {
                String fullstatus = group.status;
                if (fullstatus != null)
                    tb_status.setText(fullstatus);
            }
        } else {
            User user = KApplication.db.fetchUserFull(user_id);
            if (user != null) {
                String fullstatus = user.status;
                if (fullstatus != null)
                    tb_status.setText(fullstatus);
            }
        }

        // Text loaded from the database is treated the same way as fetched text: caret at the end
        // and smiles rendered.
        Editable editable = tb_status.getText();
        if (editable != null && editable.length() > 0) {
            tb_status.setSelection(editable.length());
            SmileHelper.insertSmiles(this, editable.toString(), editable, false);
        }

        // The keyboard is toggled by btn_smiles, sends picks and backspaces to listener, and is
        // bound to tb_status.
        smileKeyboard = new SmileKeyboard();
        smileKeyboard.init(this, btn_smiles, listener);
        smileKeyboard.registerEditText(tb_status);
    }
}
