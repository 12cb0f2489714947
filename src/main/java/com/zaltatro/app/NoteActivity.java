/*
 * Shows one note. It reads the user id and note id from the intent, displays the locally cached
 * copy at once, then fetches the note through the session on a background thread. The callback
 * redraws the views with the first note returned. The menu opens the note's comments or copies the
 * displayed text.
 */
package com.zaltatro.app;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zaltatro.app.api.Note;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class NoteActivity extends BaseActivity {
    public Long uid, nid;
    public TextView tv_note_title;
    public TextView tv_note_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_layout);
        setHeaderTitle(R.string.note);
        setupMenuButton();

        tv_note_title = (TextView) findViewById(R.id.tv_note_title);
        tv_note_text = (TextView) findViewById(R.id.tv_note_text);

        String param_uid = getIntent().getStringExtra("com.zaltatro.app.uid");
        // Both extras arrive as strings; a missing one makes Long.parseLong throw
        // NumberFormatException and the activity fails to start.
        uid = Long.parseLong(param_uid);
        String param_nid = getIntent().getStringExtra("com.zaltatro.app.nid");
        nid = Long.parseLong(param_nid);

        // The cache may hold no row for this id; display ignores null, so the views stay empty
        // until the fetch returns.
        Note note = KApplication.db.fetchNote(nid);
        display(note);
        showProgressBar(true);
        new Thread() {
            @Override
            public void run() {
                ArrayList<Long> nids = new ArrayList<>();
                nids.add(nid);
                // The request asks only for this one id and passes null for the three optional
                // arguments.
                KApplication.session.getNotes(uid, nids, null, null, null, callback, NoteActivity.this);
            }
        }.start();
    }

    public final Callback callback = new Callback(this) {
        @Override
        public void error(Throwable error) {
            // After the base error handling only the progress bar is hidden; the cached note, if
            // any, stays on screen.
            super.error(error);
            showProgressBar(false);
        }

        @Override
        public void ready(Object o) {
            ArrayList<Note> list = (ArrayList<Note>) o;
            // A null or empty result only hides the progress bar and leaves the note views as they are.
            if (list == null || list.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressBar(false);
                    }
                });
                return;
            }
            // Only the first note in the result is used.
            final Note note = list.get(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressBar(false);
                    display(note);
                }
            });
        }
    };


    public final void display(Note note) {
        if (note == null)
            return;
        // Any Throwable from setting the title or rendering the HTML is reported with both ids and
        // swallowed, so a bad note leaves the screen open.
        try {
            tv_note_title.setText(note.title);
            tv_note_text.setText(Html.fromHtml(note.text));
            tv_note_text.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Throwable e) {
            Helper.reportError(e, "uid=" + uid + " nid=" + nid);
            e.printStackTrace();
        }
    }

    @Override
    public boolean fillMenuItems(Menu menu) {
        // The ids Menu.FIRST and Menu.FIRST + 1 are matched in onOptionsItemSelected; 1001 and
        // 1003 set the display order.
        menu.add(Menu.NONE, Menu.FIRST, 1001, R.string.label_menu_comments);
        menu.add(Menu.NONE, Menu.FIRST + 1, 1003, R.string.copy_text);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        fillMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                Helper.ShowComments(3, nid, uid, this);
                return true;
            case Menu.FIRST + 1:
                // Copies the rendered text, with the HTML tags already removed by Html.fromHtml.
                if (tv_note_text != null)
                    Helper.copyText(tv_note_text.getText().toString(), this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
