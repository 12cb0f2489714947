package com.zaltatro.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

/** Job 27 (notes): list a user's notes, read one, write a new one, delete one. */
public class NotesJobTest extends AppTest {
    @Test
    public void listReadWriteAndDeleteNotes() {
        signIn(1);
        NotesActivity2 notes = start(NotesActivity2.class,
                new Intent().putExtra("com.zaltatro.app.user_id", 1L));
        waitFor("the notes of the stand-in", () -> shows(notes, "Packing for the mountains"));
        assertTrue(shows(notes, "Lenses"));

        // Tap a note: its screen shows the server's text.
        ListView list = notes.fragment.list;
        View row = list.getChildAt(0);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        Intent open = nextStarted(notes);
        NoteActivity note = start(NoteActivity.class, open);
        waitFor("the note's text", () -> shows(note, "35 mm for streets"));

        // Compose a new note.
        notes.onComposeButton();
        NewNoteActivity compose = start(NewNoteActivity.class, nextStarted(notes));
        ((EditText) compose.findViewById(R.id.title)).setText("Books");
        ((EditText) compose.findViewById(R.id.text)).setText("Read the trail guide");
        compose.findViewById(R.id.btn_save).performClick();
        waitFor("the note saved", compose::isFinishing);
        JSONObject added = server.store().table("notes").stream()
                .filter(n -> n.optString("title").equals("Books")).findFirst().orElse(null);
        assertNotNull(added);
        assertEquals("Read the trail guide", added.optString("text"));
        notes.onRefreshButton();
        waitFor("the new note in the list", () -> shows(notes, "Books"));

        // Long click on the own note offers delete; it leaves the list and the stand-in.
        int pos = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == added.optLong("id"))
                pos = i;
        assertTrue(pos >= 0);
        View r = list.getChildAt(pos - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, r, pos, added.optLong("id"));
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        org.robolectric.Shadows.shadowOf(menu).clickOnItem(0);
        waitFor("the note deleted on the stand-in",
                () -> server.store().where("notes", n -> n.optString("title").equals("Books")).isEmpty());
        waitFor("the note gone from the list", () -> !shows(notes, "Books"));
    }

    @Test
    public void aNoteDeletedMeanwhileKeepsItsCopyAndStopsLoading() {
        signIn(1);
        NotesActivity2 notes = start(NotesActivity2.class,
                new Intent().putExtra("com.zaltatro.app.user_id", 1L));
        waitFor("the notes of the stand-in", () -> shows(notes, "Packing for the mountains"));

        // The note is deleted elsewhere before the user taps it: the stand-in has no such note.
        ListView list = notes.fragment.list;
        long id = list.getItemIdAtPosition(0);
        JSONObject gone = server.store().get("notes", id);
        assertTrue(server.store().remove("notes", gone));
        list.performItemClick(list.getChildAt(0), 0, id);
        NoteActivity note = start(NoteActivity.class, nextStarted(notes));
        waitFor("loading to end", () -> !note.findViewById(R.id.pb_header_progress).isShown());
        assertTrue(shows(note, gone.optString("title")));
    }

    @Test
    public void othersNotesAreReadOnlyAndAnEmptyNoteIsRefused() {
        signIn(1);
        NotesActivity2 notes = start(NotesActivity2.class,
                new Intent().putExtra("com.zaltatro.app.user_id", 2L));
        waitFor("Boris's notes read", () -> notes.fragment.list.getAdapter() != null);
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(notes);
        notes.fillMenuItems(menu);
        assertFalse(menu.findItem(R.id.create_note).isVisible());

        NewNoteActivity compose = start(NewNoteActivity.class, new Intent());
        ((EditText) compose.findViewById(R.id.title)).setText("Only a title");
        compose.findViewById(R.id.btn_save).performClick();
        assertEquals(compose.getString(R.string.message_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());
        assertEquals(2, server.store().table("notes").size());
    }
}
