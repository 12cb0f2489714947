package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 17: albums, album photos, the viewer (likes, tags, details, save, edit), album comments, new album. */
public class PhotosJobTest extends AppTest {

    private static void tap(GridView grid, int pos) {
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
    }

    private static List<String> albumTitles(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < grid.getAdapter().getCount(); k++)
            out.add(((AlbumsFragment.AlbumData) grid.getAdapter().getItem(k)).title);
        return out;
    }

    /** The list row (a child of an AdapterView) that shows the text. */
    private static View rowShowing(View v, String text) {
        if (v.getParent() instanceof AdapterView && v.getVisibility() == View.VISIBLE)
            for (String t : texts(v))
                if (t.contains(text))
                    return v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                View r = rowShowing(((ViewGroup) v).getChildAt(k), text);
                if (r != null)
                    return r;
            }
        return null;
    }

    @Test
    public void albumsPhotosViewerAndNewAlbum() {
        signIn(1);
        Intent i = new Intent(KApplication.current, AlbumsActivity2.class);
        i.putExtra("com.zaltatro.app.owner_id", 1L);
        AlbumsActivity2 albums = start(AlbumsActivity2.class, i);
        waitFor("albums", () -> shows(albums, "Summer") && shows(albums, "City"));

        // Open the album "Summer": its two photos come from the stand-in.
        GridView grid = albums.findViewById(R.id.lv_album_list);
        int pos = 0;
        while (!"Summer".equals(((AlbumsFragment.AlbumData) grid.getAdapter().getItem(pos)).title))
            pos++;
        tap(grid, pos);
        Intent toPhotos = nextStarted(albums);
        assertEquals(PhotosActivity.class.getName(), toPhotos.getComponent().getClassName());
        PhotosActivity photos = start(PhotosActivity.class, toPhotos);
        GridView gv = photos.findViewById(R.id.gv_photos);
        waitFor("photos", () -> gv.getAdapter().getCount() == 2);
        assertTrue(shows(photos, "Summer"));

        // The viewer opens on the tapped photo and shows its caption.
        tap(gv, 0);
        Intent toViewer = nextStarted(photos);
        PhotoViewerActrivity viewer = start(PhotoViewerActrivity.class, toViewer);
        waitFor("caption", () -> shows(viewer, "Sunrise") || shows(viewer, "The lake"));

        // A new album: its title reaches the stand-in and the list shows it.
        albums.onOptionsItemSelected(new RoboMenuItem(R.id.create_album));
        NewAlbumActivity na = start(NewAlbumActivity.class, nextStarted(albums));
        ((EditText) na.findViewById(R.id.tb_create_album_title)).setText("Winter");
        na.findViewById(R.id.btn_done).performClick();
        waitFor("album saved", na::isFinishing);
        JSONObject row = null;
        for (JSONObject a : server.store().table("albums"))
            if ("Winter".equals(a.optString("title")))
                row = a;
        assertNotNull(row);
        assertEquals(1, row.optLong("owner_id"));
        albums.onRefreshButton();
        // The grid lays out only the tiles that fit the screen, so its adapter is read.
        waitFor("new album listed", () -> albumTitles(grid).contains("Winter"));
    }

    /** The viewer of a photo: like, tags, details, save; and the album's comments. */
    @Test
    public void viewerLikeTagsDetailsSaveAndAlbumComments() {
        // Static state outlives the Application of each test: counts are asked once per process.
        PhotoViewerActrivity.updated_counts.clear();
        signIn(1);
        // The "All photos" tile: its list leaves the viewer to ask the photos' counts.
        Intent i = new Intent(KApplication.current, PhotosActivity.class);
        i.putExtra("com.zaltatro.app.aid", -1000L);
        i.putExtra("com.zaltatro.app.uid", "1");
        PhotosActivity photos = start(PhotosActivity.class, i);
        GridView gv = photos.findViewById(R.id.gv_photos);
        waitFor("photos", () -> gv.getAdapter().getCount() == 4);
        int pos = 0;
        while (((com.zaltatro.app.api.Photo) gv.getAdapter().getItem(pos)).pid != 1)
            pos++;
        tap(gv, pos);
        PhotoViewerActrivity viewer = start(PhotoViewerActrivity.class, nextStarted(photos));
        assertEquals(1, viewer.currentPhoto.pid);
        android.widget.TextView likes = viewer.findViewById(R.id.tv_likes_count);
        android.widget.TextView tags = viewer.findViewById(R.id.tv_tags_count);
        waitFor("counts", () -> "2".equals(likes.getText().toString()) && "1".equals(tags.getText().toString()));

        viewer.findViewById(R.id.btn_likes).performClick();
        waitFor("like stored", () -> stubserver.Store.contains(server.store().get("photos", 1, 1).optJSONArray("likes"), 1));
        assertEquals("3", likes.getText().toString());

        // Tags are drawn over the photo, so the user taps them once the photo is shown.
        waitFor("the photo", () -> viewer.content_layout.getCurrentScreenView().findViewById(R.id.img_photo_view).getWidth() > 0);
        viewer.findViewById(R.id.btn_tags).performClick();
        waitFor("tag names", () -> shows(viewer, "Clara"));

        // Put a tag: mark the place, pick a friend, the tag reaches the stand-in.
        viewer.onOptionsItemSelected(new RoboMenuItem(11));
        Intent toTag = nextStarted(viewer);
        SinglePhotoViewer single = start(SinglePhotoViewer.class, toTag);
        single.findViewById(R.id.btn_ok).performClick();
        Intent toMembers = nextStarted(single);
        MembersActivity members = start(MembersActivity.class, toMembers);
        waitFor("friends", () -> rowShowing(members.getWindow().getDecorView(), "Dmitry") != null);
        View row = rowShowing(members.getWindow().getDecorView(), "Dmitry");
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        list.performItemClick(row, list.indexOfChild(row), 0);
        assertTrue(members.isFinishing());
        shadowOf(single).receiveResult(toMembers, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        waitFor("tag stored", () -> server.store().get("photos", 1, 1).optJSONArray("tags").toString().contains("\"user_id\":4"));
        waitFor("tag result", single::isFinishing);

        viewer.findViewById(R.id.tv_description).performClick();
        PhotoDetailsActivity details = start(PhotoDetailsActivity.class, nextStarted(viewer));
        waitFor("details", () -> shows(details, "Sunrise") && shows(details, "Anna") && shows(details, "Summer"));

        viewer.findViewById(R.id.save).performClick();
        waitFor("saved", () -> {
            CharSequence t = ShadowToast.getTextOfLatestToast();
            return t != null && t.toString().contains(".jpg");
        });
        File saved = new File(ShadowToast.getTextOfLatestToast().toString().split("\n")[1]);
        assertTrue(saved.length() > 0);

        Intent c = new Intent(KApplication.current, AlbumCommentsActivity.class);
        c.putExtra("com.zaltatro.app.album_id", 1L);
        c.putExtra("com.zaltatro.app.owner_id", 1L);
        AlbumCommentsActivity comments = start(AlbumCommentsActivity.class, c);
        waitFor("album comments", () -> shows(comments, "Is this the north shore?"));
        // A tap on the comment: like it, then (the album is the user's own) delete it.
        ListView lv = comments.findViewById(R.id.lv_comment_list);
        View crow = rowShowing(lv, "Is this the north shore?");
        lv.performItemClick(crow, lv.indexOfChild(crow), 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, PhotoUploadJobTest.item(menu, R.string.i_like), 0);
        waitFor("comment liked", () -> stubserver.Store.contains(
                server.store().where("comments", x -> x.optLong("id") == 4).get(0).optJSONArray("likes"), 1));
        crow = rowShowing(lv, "Is this the north shore?");
        lv.performItemClick(crow, lv.indexOfChild(crow), 0);
        menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, PhotoUploadJobTest.item(menu, R.string.delete), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("comment deleted", () -> server.store().where("comments", x -> x.optLong("id") == 4).isEmpty());
        waitFor("comment gone", () -> !shows(comments, "Is this the north shore?"));
    }

    /** In the viewer of an own photo: a new caption, a save of the larger size, then a delete. */
    @Test
    public void viewerEditCaptionSaveLargerAndDelete() {
        signIn(1);
        Intent i = new Intent(KApplication.current, PhotosActivity.class);
        i.putExtra("com.zaltatro.app.aid", 2L);
        i.putExtra("com.zaltatro.app.uid", "1");
        PhotosActivity photos = start(PhotosActivity.class, i);
        GridView gv = photos.findViewById(R.id.gv_photos);
        waitFor("photos", () -> gv.getAdapter().getCount() == 1);
        tap(gv, 0);
        PhotoViewerActrivity viewer = start(PhotoViewerActrivity.class, nextStarted(photos));
        assertTrue(shows(viewer, "Old street"));

        viewer.onOptionsItemSelected(new RoboMenuItem(12));
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toEdit = shadowOf(viewer).getNextStartedActivityForResult();
        PhotoEditActivity edit = start(PhotoEditActivity.class, toEdit.intent);
        EditText caption = edit.findViewById(R.id.tb_caption);
        assertEquals("Old street", caption.getText().toString());
        caption.setText("Old street in the rain");
        edit.findViewById(R.id.btn_done).performClick();
        waitFor("caption saved", edit::isFinishing);
        assertEquals("Old street in the rain", server.store().get("photos", 1, 3).optString("text"));
        PhotoUploadJobTest.returnResult(viewer, toEdit, edit);
        assertTrue(shows(viewer, "Old street in the rain"));

        // The larger size is not in the image cache: it is downloaded, then the saved file named.
        android.preference.PreferenceManager.getDefaultSharedPreferences(viewer).edit().putString("key_size_saved_photo", "1").commit();
        viewer.findViewById(R.id.save).performClick();
        waitFor("saved", () -> {
            CharSequence t = ShadowToast.getTextOfLatestToast();
            return t != null && t.toString().startsWith(viewer.getString(R.string.photo_saved));
        });
        File saved = new File(ShadowToast.getTextOfLatestToast().toString().split("\\n")[1]);
        assertTrue(saved.length() > 0);

        viewer.onOptionsItemSelected(new RoboMenuItem(29));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> server.store().get("photos", 1, 3) == null);
        waitFor("told", () -> viewer.getString(R.string.toast_deleted_photo).equals(
                String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Another user's albums offer no "create album"; an own album is renamed, then deleted. */
    @Test
    public void foreignAlbumsThenRenameAndDeleteOwnAlbum() {
        signIn(1);
        Intent f = new Intent(KApplication.current, AlbumsActivity2.class);
        f.putExtra("com.zaltatro.app.owner_id", 2L);
        AlbumsActivity2 foreign = start(AlbumsActivity2.class, f);
        GridView fgrid = foreign.findViewById(R.id.lv_album_list);
        waitFor("Boris's albums", () -> albumTitles(fgrid).contains("Coffee"));
        assertFalse(albumTitles(fgrid).contains("Summer"));
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(foreign);
        foreign.fillMenuItems(menu);
        assertFalse(menu.findItem(R.id.create_album).isVisible());

        Intent i = new Intent(KApplication.current, AlbumsActivity2.class);
        i.putExtra("com.zaltatro.app.owner_id", 1L);
        AlbumsActivity2 albums = start(AlbumsActivity2.class, i);
        GridView grid = albums.findViewById(R.id.lv_album_list);
        waitFor("albums", () -> albumTitles(grid).contains("City"));
        int pos = albumTitles(grid).indexOf("City");
        View tile = grid.getAdapter().getView(pos, null, grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile, pos, pos);
        AlertDialog menuDialog = ShadowAlertDialog.getLatestAlertDialog();
        menuDialog.getListView().performItemClick(null, PhotoUploadJobTest.item(menuDialog, R.string.label_edit), 0);
        NewAlbumActivity edit = start(NewAlbumActivity.class, nextStarted(albums));
        EditText title = edit.findViewById(R.id.tb_create_album_title);
        assertEquals("City", title.getText().toString());
        title.setText("City walks");
        edit.findViewById(R.id.btn_done).performClick();
        waitFor("renamed", edit::isFinishing);
        assertEquals("City walks", server.store().get("albums", 1, 2).optString("title"));
        albums.onRefreshButton();
        waitFor("new title listed", () -> albumTitles(grid).contains("City walks"));

        pos = albumTitles(grid).indexOf("City walks");
        tile = grid.getAdapter().getView(pos, null, grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile, pos, pos);
        menuDialog = ShadowAlertDialog.getLatestAlertDialog();
        menuDialog.getListView().performItemClick(null, PhotoUploadJobTest.item(menuDialog, R.string.delete), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> server.store().get("albums", 1, 2) == null);
        assertFalse(albumTitles(grid).contains("City walks"));
    }

    /** An album picked for a move, the list refreshed, then the new place tapped: the album moves once. */
    @Test
    public void moveAlbumAfterRefresh() {
        signIn(1);
        Intent i = new Intent(KApplication.current, AlbumsActivity2.class);
        i.putExtra("com.zaltatro.app.owner_id", 1L);
        AlbumsActivity2 albums = start(AlbumsActivity2.class, i);
        GridView grid = albums.findViewById(R.id.lv_album_list);
        waitFor("albums", () -> albumTitles(grid).contains("Summer") && albumTitles(grid).contains("City"));
        int count = grid.getAdapter().getCount();

        int pos = albumTitles(grid).indexOf("City");
        View tile = grid.getAdapter().getView(pos, null, grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, tile, pos, pos);
        AlertDialog menuDialog = ShadowAlertDialog.getLatestAlertDialog();
        menuDialog.getListView().performItemClick(null, PhotoUploadJobTest.item(menuDialog, R.string.move), 0);
        ArrayList<AlbumsFragment.AlbumData> shown = ((AlbumListAdapter) grid.getAdapter()).albums;
        albums.onRefreshButton();
        waitFor("refreshed", () -> ((AlbumListAdapter) grid.getAdapter()).albums != shown);

        tap(grid, albumTitles(grid).indexOf("Summer"));
        waitFor("moved on the stand-in", () -> {
            List<String> order = new ArrayList<>();
            for (JSONObject a : server.store().where("albums", x -> true))
                order.add(a.optString("title"));
            return order.indexOf("City") < order.indexOf("Summer");
        });
        waitFor("moved in the list", () -> albumTitles(grid).indexOf("City") < albumTitles(grid).indexOf("Summer"));
        assertEquals(count, grid.getAdapter().getCount());
        assertEquals(albumTitles(grid).indexOf("City"), albumTitles(grid).lastIndexOf("City"));
    }
}
