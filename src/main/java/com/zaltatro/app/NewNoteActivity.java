/*
 * Lets the user write a note and save it to the server and the local database. The save listener
 * reads both fields, rejects empty text and fills in a default title. It then calls
 * session.createNote on a background thread and passes it `callback`. On success the callback
 * writes a local Note under the returned id and closes the screen. On error it re-enables the save
 * button. The cancel button and Back both go through onConfirmCancel, and a TextWatcher shows a
 * countdown once the text passes 4973 characters.
 */
package com.zaltatro.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.app.api.Note;
import com.zaltatro.app.session.Callback;

public class NewNoteActivity extends BaseActivity {
    /**
     * Set by the save listener just before the network call and read again in callback.ready, so
     * these carry the submitted values into the local row; each save click overwrites them.
     */
    public String text;
    public String title;
    public TextView counter;
    public EditText tb_title;
    public EditText tb_text;
    public Button btn_save;

    public final View.OnClickListener send_clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            text = tb_text.getText().toString();
            title = tb_title.getText().toString();

            // Empty text stops here, before the progress bar or button change, so there is nothing
            // to undo; text of only spaces is not empty and passes.
            if (text.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.message_empty, Toast.LENGTH_LONG).show();
                return;
            }
            if (title.isEmpty())
                title = getText(R.string.no_name).toString();

            // The save button stays disabled until the call fails, which blocks a second
            // createNote from a double tap; on success the screen closes instead.
            showProgressBar(true);
            btn_save.setEnabled(false);

            // The network call runs off the UI thread, and the callback changes the button and
            // finishes the activity through the runOnUiThread helpers below.
            new Thread() {
                @Override
                public void run() {
                    KApplication.session.createNote(title, text, callback, NewNoteActivity.this);
                }
            }.start();
        }
    };

    public final Callback callback = new Callback(this) {
        @Override
        public void error(Throwable error) {
            // After the base error handling, the progress bar is hidden and the button re-enabled
            // so the user can retry with the same text.
            super.error(error);
            showProgressBar(false);
            enableButtonOnUiThread();
        }

        @Override
        public void ready(Object o) {
            // The result must be a Long note id, or this cast throws ClassCastException.
            Long nid = (Long) o;
            Note note = new Note();
            note.nid = nid;
            note.text = text;
            note.title = title;
            // The session's member id is held as a string; a non-numeric value throws
            // NumberFormatException here.
            note.owner_id = Long.parseLong(KApplication.session.getMid());
            // Stored in whole seconds, for example 1234567 ms becomes 1234.
            note.date = System.currentTimeMillis() / 1000;
            // The local row is written before the screen closes, so any list reading the database
            // can already include the new note.
            KApplication.db.createNote(note);
            showProgressBar(false);
            finishOnUiThread();
        }
    };

    private void enableButtonOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_save.setEnabled(true);
            }
        });
    }

    private void finishOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    public final View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // onConfirmCancel returns true only when it has opened a dialog, so the screen closes
            // immediately only when the text is empty.
            if (!onConfirmCancel())
                finish();
        }
    };

    /**
     * Returns false for empty text and lets the caller close the screen; otherwise it opens a
     * yes/no dialog and returns true. Yes finishes the activity, and No leaves the screen open.
     */
    private boolean onConfirmCancel() {
        if (tb_text.getText().toString().isEmpty())
            return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.text_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_note);
        setHeaderTitle(R.string.title_new_note);
        tb_text = (EditText) findViewById(R.id.text);
        tb_text.addTextChangedListener(new TextChangedListener());
        tb_title = (EditText) findViewById(R.id.title);
        counter = (TextView)findViewById(R.id.counter);
        btn_save = (Button)findViewById(R.id.btn_save);
        btn_save.setOnClickListener(send_clickListener);
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_OnClickListerer);

        // Focus starts on the title field.
        tb_title.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Back is consumed only when the confirmation dialog was shown; with empty text it falls
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (onConfirmCancel())
                return true;
        }

        return super.onKeyDown(keyCode, msg);
    }
    public class TextChangedListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher can fire before onCreate has found the counter view.
            if (counter == null) return;
            int len = s.toString().length();
            // show the remaining characters once the text gets close to the limit
            if (len > 4973) {
                counter.setVisibility(View.VISIBLE);
                // The shown value is always negative because this branch needs len above 4973; for
                // example, 5000 characters shows -27.
                counter.setText(Integer.toString(4973 - len));
            } else {
                counter.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    }
}
