package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/** Job 23: the documents list, a GIF opened from it, a document uploaded from the phone. */
public class DocsJobTest extends AppTest {

    static final String FILES = "com.zaltatro.test.files";
    static final byte[] NOTES = "Tent, stove, two maps.\n".getBytes(StandardCharsets.UTF_8);

    /** A file picker's provider: one text file, its name and size. */
    public static class Files extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            c.addRow(new Object[] { "trip-notes.txt", NOTES.length });
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private static View row(ListView list, String text) {
        for (int k = 0; k < list.getChildCount(); k++)
            if (texts(list.getChildAt(k)).contains(text))
                return list.getChildAt(k);
        return null;
    }

    @Test
    public void docsListGifAndUpload() {
        signIn(1);
        DocsActivity2 docs = start(DocsActivity2.class, new Intent(KApplication.current, DocsActivity2.class));
        ListView list = docs.findViewById(R.id.docs);
        waitFor("docs", () -> row(list, "packing-list.txt") != null && row(list, "waves.gif") != null);
        assertNull(row(list, "club-rules.pdf"));

        // A GIF opens in the GIF viewer, which shows the stand-in's file.
        View gif = row(list, "waves.gif");
        list.performItemClick(gif, list.indexOfChild(gif), 0);
        Intent toGif = nextStarted(docs);
        assertEquals(GifViewActivity.class.getName(), toGif.getComponent().getClassName());
        GifViewActivity viewer = start(GifViewActivity.class, toGif);
        waitFor("gif shown", () -> viewer.gifView.getVisibility() == View.VISIBLE
                || viewer.surfaceView != null && viewer.surfaceView.getVisibility() == View.VISIBLE);

        // Upload: the phone's file picker gives a text file, the user confirms.
        Robolectric.setupContentProvider(Files.class, FILES);
        Uri picked = Uri.parse("content://" + FILES + "/trip-notes.txt");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(NOTES));
        docs.onOptionsItemSelected(new RoboMenuItem(R.id.upload_doc));
        ShadowActivity.IntentForResult pick = shadowOf(docs).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(docs).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("trip-notes.txt"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("uploaded", () -> row(list, "trip-notes.txt") != null);
        JSONObject stored = null;
        for (JSONObject d : server.store().table("docs"))
            if ("trip-notes.txt".equals(d.optString("title")))
                stored = d;
        assertNotNull(stored);
        assertEquals(1, stored.optLong("owner_id"));
        assertEquals(KApplication.current.getString(R.string.upload_complete), ShadowToast.getTextOfLatestToast());
    }

    /** A text document downloads from the stand-in; the long-press menu renames, then deletes. */
    @Test
    public void downloadRenameAndDeleteDoc() {
        signIn(1);
        DocsActivity2 docs = start(DocsActivity2.class, new Intent(KApplication.current, DocsActivity2.class));
        ListView list = docs.findViewById(R.id.docs);
        waitFor("docs", () -> row(list, "packing-list.txt") != null);

        View txt = row(list, "packing-list.txt");
        list.performItemClick(txt, list.indexOfChild(txt), 0);
        android.app.DownloadManager dm = (android.app.DownloadManager) KApplication.current.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertTrue(request.getUri().toString().startsWith(server.url()));
        assertEquals("packing-list.txt", String.valueOf(request.getTitle()));

        list.getOnItemLongClickListener().onItemLongClick(list, txt, list.indexOfChild(txt), 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, PhotoUploadJobTest.item(menu, R.string.label_edit), 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.EditText title = rename.findViewById(R.id.et_message);
        title.setText("packing.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("renamed", () -> row(list, "packing.txt") != null);
        assertEquals("packing.txt", server.store().get("docs", 1, 1).optString("title"));

        View renamed = row(list, "packing.txt");
        list.getOnItemLongClickListener().onItemLongClick(list, renamed, list.indexOfChild(renamed), 0);
        menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, PhotoUploadJobTest.item(menu, R.string.delete), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> server.store().get("docs", 1, 1) == null);
        waitFor("gone", () -> row(list, "packing.txt") == null);
    }

    /** A group's document is added to the user's own documents from the long-press menu. */
    @Test
    public void groupDocAddedToMyDocs() {
        signIn(1);
        Intent i = new Intent(KApplication.current, DocsActivity2.class);
        i.putExtra("owner_id", -1L);
        DocsActivity2 docs = start(DocsActivity2.class, i);
        ListView list = docs.findViewById(R.id.docs);
        waitFor("group docs", () -> row(list, "club-rules.pdf") != null);
        View pdf = row(list, "club-rules.pdf");
        list.getOnItemLongClickListener().onItemLongClick(list, pdf, list.indexOfChild(pdf), 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, PhotoUploadJobTest.item(menu, R.string.add_to_my_docs), 0);
        waitFor("added", () -> KApplication.current.getString(R.string.document_added).equals(
                String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, server.store().where("docs", d -> d.optLong("owner_id") == 1
                && "club-rules.pdf".equals(d.optString("title"))).size());
    }

    /** The app's file manager, as the settings open it to choose a folder: a new one is made. */
    @Test
    public void fileManagerChoosesFolder() {
        signIn(1);
        Intent i = new Intent(KApplication.current, FileManager.class);
        i.putExtra("select_folder", true);
        i.putExtra("default_dir_name", "ZaltaTro/Photos");
        FileManager fm = start(FileManager.class, i);
        ListView list = fm.findViewById(R.id.list);
        waitFor("suggested folder", () -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        java.io.File chosen = fm.root;
        assertTrue(chosen.isDirectory());
        assertTrue(chosen.getAbsolutePath().endsWith("ZaltaTro/Photos"));

        fm.onAddButton();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(name).getView().findViewById(R.id.editText)).setText("Trips");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("new folder listed", () -> row(list, "Trips") != null);
        View trips = row(list, "Trips");
        list.performItemClick(trips, list.indexOfChild(trips), 0);
        fm.findViewById(R.id.btn_save).performClick();
        assertTrue(fm.isFinishing());
        assertEquals(new java.io.File(chosen, "Trips").getAbsolutePath(), shadowOf(fm).getResultIntent().getStringExtra("path"));
    }
}
