/*
 * Edits an audio record's artist, title and lyrics, then saves them through the session. The
 * record is read from the local database using the id and owner in the intent extras, and the
 * fields are filled from it. When the record has a positive lyrics_id, the lyrics are fetched on a
 * background thread and shown when they arrive. Save copies the fields back into the record, sends
 * editAudio from a thread, and on success writes the record to the database and finishes with
 * RESULT_OK.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zaltatro.app.api.Audio;
import com.zaltatro.app.session.Callback;

public class EditAudioActivity extends BaseActivity {

    public EditText tb_audio_artist;
    public EditText tb_audio_title;
    public EditText tb_audio_text;

    /**
     * Null when the database has no matching row. Loading, saving and displaying all check for
     * this and do nothing.
     */
    public Audio audio;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_audio_layout);
        super.setHeaderTitle(R.string.title_edit_audio);

        tb_audio_artist = (EditText) this.findViewById(R.id.tb_audio_artist);
        tb_audio_title  = (EditText) this.findViewById(R.id.tb_audio_title);
        tb_audio_text  = (EditText) this.findViewById(R.id.tb_audio_text);

        Button done_button = (Button) this.findViewById(R.id.btn_done);
        done_button.setOnClickListener(save_OnClickListerer);
        Button cancel_button = (Button) this.findViewById(R.id.btn_cancel);
        cancel_button.setOnClickListener(cancel_OnClickListerer);

        // Missing extras default to 0.
        long audio_id = getIntent().getLongExtra("com.zaltatro.app.audio_id", 0);
        long audio_owner_id = getIntent().getLongExtra("com.zaltatro.app.audio_owner_id", 0);

        this.audio = KApplication.db.fetchAudio(audio_id, audio_owner_id);
        this.displayData();
        this.getAudioTextInThread();
    }

    /**
     * Stays null until lyrics are fetched or the user types some, which lets updateByUIChanged
     * tell "never had text" from "text cleared".
     */
    public String audio_text;

    public final Callback text_callback = new Callback(this){
        public void error(Throwable e) {
            showProgressBar(false);
            e.printStackTrace();
        }
        public void ready(Object text_of_audio) {
            showProgressBar(false);
            EditAudioActivity.this.audio_text = (String) text_of_audio;
            displayTextOnUiThread();
        }
    };

    public final View.OnClickListener save_OnClickListerer = new View.OnClickListener(){
        public void onClick(View v) {
            // The fields must be copied into audio before the save thread reads artist, title and
            // audio_text.
            updateByUIChanged();
            saveInThread();
        }
    };

    public final View.OnClickListener cancel_OnClickListerer = new View.OnClickListener(){
        public void onClick(View v) {
            finish();
        }
    };

    public final Callback callback = new Callback(this){
        public void error(Throwable e) {
            super.error(e);
            showProgressBar(false);
        }

        public void ready(Object ok_object) {
            showProgressBar(false);
            // The local copy is updated only after the server accepts the edit.
            updateAudioInDB();
            displayOnUiThread();
        }
    };

    public final void getAudioTextInThread() {
        if(this.audio!=null && this.audio.lyrics_id != null && this.audio.lyrics_id>0) {
            new Thread() {
                public void run() {
                    showProgressBar(true);
                    KApplication.session.getLyrics(audio.aid, audio.owner_id, text_callback, EditAudioActivity.this);
                }
            }.start();
        }
    }

    private void saveInThread() {
        if(this.audio == null) return;
        new Thread(){
            public void run() {
                showProgressBar(true);
                // audio_text may still be null here when no lyrics existed and the field was left
                // empty.
                KApplication.session.editAudio(audio.owner_id, audio.aid, audio.artist, audio.title, audio_text, null, null,
                        callback, EditAudioActivity.this);
            }
        }.start();
    }

    public final void updateByUIChanged() {
        if(this.audio!=null) {
            this.audio.artist = this.tb_audio_artist.getText().toString();
            this.audio.title = this.tb_audio_title.getText().toString();
            final String audioText = tb_audio_text.getText().toString();
            // If lyrics were loaded as "abc" and the user clears the field, audio_text becomes "
            // ". If none were loaded and the field is empty, it stays null.
            if(audio_text != null || !audioText.isEmpty()) this.audio_text = audioText;
            if(audio_text != null && audioText.isEmpty()) this.audio_text = " ";
        }
    }

    public final void updateAudioInDB() {
        KApplication.db.updateAudio(this.audio);
    }

    private void displayData() {
        if(this.audio != null) {
            this.tb_audio_artist.setText(this.audio.artist);
            this.tb_audio_title.setText(this.audio.title);
        }
    }

    public final void displayOnUiThread() {
        // Skips closing the screen when the activity is already finishing.
        if (isFinishing()) return;
        this.runOnUiThread(new Runnable(){
            public void run() {
                EditAudioActivity.this.setResult(RESULT_OK);
                EditAudioActivity.this.finish();
            }
        });
    }

    public final void displayTextOnUiThread() {
        if (isFinishing()) return;
        this.runOnUiThread(new Runnable(){
            public void run() {
                // Guards against a null lyrics result from the callback.
                if(EditAudioActivity.this.audio_text!=null)
                EditAudioActivity.this.tb_audio_text.setText(EditAudioActivity.this.audio_text);
            }
        });
    }
}
