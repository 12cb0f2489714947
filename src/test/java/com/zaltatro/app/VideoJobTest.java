package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Job 22 (video): my videos, details, play, albums, edit, upload. */
public class VideoJobTest extends AppTest {
    @Test
    public void myVideosDetailsPlayAndAlbums() throws Exception {
        signIn(1);
        VideoActivity2 videos = start(VideoActivity2.class, new Intent().putExtra("com.zaltatro.app.user_id", 1L));
        waitFor("my videos on the stand-in", () -> shows(videos, "Lake timelapse") && shows(videos, "Mountain trail"));
        assertFalse(shows(videos, "How to shoot at night"));

        // Details.
        tap(videos.fragment.lv_video_list, "Lake timelapse");
        choose(videos.getString(R.string.title_photo_info));
        VideoDetailsActivity details = start(VideoDetailsActivity.class, nextStarted(videos));
        assertTrue(shows(details, "Two hours in thirty seconds"));
        waitFor("the owner", () -> shows(details, "Anna Petrova"));

        // Play: an outside player gets the stand-in's file.
        tap(videos.fragment.lv_video_list, "Lake timelapse");
        choose(videos.getString(R.string.play_video));
        waitFor("the player started", () -> shadowOf(videos).peekNextStartedActivity() != null);
        Intent view = nextStarted(videos);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().startsWith(server.url() + "/files/video/"));

        // The own player, with the app's proxy on: the stream goes through the local relay.
        PreferenceManager.getDefaultSharedPreferences(videos).edit().putBoolean("video_internal", true).apply();
        com.zaltatro.utils.ProxyManager.setEnabled(true);
        tap(videos.fragment.lv_video_list, "Lake timelapse");
        choose(videos.getString(R.string.play_video));
        waitFor("the own player started", () -> shadowOf(videos).peekNextStartedActivity() != null);
        Intent own = nextStarted(videos);
        assertEquals(VideoViewActivity.class.getName(), own.getComponent().getClassName());
        VideoViewActivity player = start(VideoViewActivity.class, own);
        assertNotNull(player.proxy);
        String streamed = player.getIntent().getStringExtra("video_url");
        String relayed = "http://127.0.0.1:" + player.proxy.getPort() + "/" + streamed;
        assertArrayEquals(read(streamed), read(relayed));

        // Albums: "Nature" holds the timelapse only.
        videos.onAlbumsButton();
        VideoAlbumsActivity albums = start(VideoAlbumsActivity.class, nextStarted(videos));
        waitFor("my video albums", () -> shows(albums, "Nature"));
        ListView albumList = albums.findViewById(R.id.lv_audio_list);
        int pos = position(albumList, "Nature");
        albumList.performItemClick(albumList.getChildAt(pos - albumList.getFirstVisiblePosition()), pos, pos);
        VideoActivity2 nature = start(VideoActivity2.class, nextStarted(albums));
        waitFor("the album's videos", () -> shows(nature, "Lake timelapse"));
        assertFalse(shows(nature, "Mountain trail"));
    }

    @Test
    public void editAndUploadVideo() throws Exception {
        signIn(1);
        VideoActivity2 videos = start(VideoActivity2.class, new Intent().putExtra("com.zaltatro.app.user_id", 1L));
        waitFor("my videos", () -> shows(videos, "Mountain trail"));

        // Edit the title.
        tap(videos.fragment.lv_video_list, "Mountain trail");
        choose(videos.getString(R.string.label_edit));
        Intent editIntent = nextStarted(videos);
        VideoUploadActivity edit = start(VideoUploadActivity.class, editIntent);
        waitFor("the video's data", () -> edit.et_video_name.getText().toString().equals("Mountain trail"));
        edit.et_video_name.setText("Mountain trail at dawn");
        edit.findViewById(R.id.btn_done).performClick();
        waitFor("the edit saved", edit::isFinishing);
        assertEquals("Mountain trail at dawn", server.store().get("videos", 1, 2).optString("title"));
        shadowOf(videos).receiveResult(editIntent, Activity.RESULT_OK, null);
        waitFor("the new title", () -> shows(videos, "Mountain trail at dawn"));

        // Upload a file from the gallery.
        File file = File.createTempFile("clip", ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        videos.fragment.uploadClick();
        choose(videos.getString(R.string.from_gallery));
        Intent pick = nextStarted(videos);
        shadowOf(videos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent formIntent = nextStarted(videos);
        VideoUploadActivity form = start(VideoUploadActivity.class, formIntent);
        form.et_video_name.setText("River at night");
        form.et_video_description.setText("Long exposure");
        form.findViewById(R.id.btn_done).performClick();
        shadowOf(videos).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitFor("the video uploaded", () -> !server.store()
                .where("videos", v -> v.optString("title").equals("River at night") && v.has("file")).isEmpty());
        JSONObject up = server.store().where("videos", v -> v.optString("title").equals("River at night")).get(0);
        assertEquals("Long exposure", up.optString("description"));
        waitFor("saved", () -> videos.getString(R.string.toast_video_saved)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failedAlbumAddLeavesTheBoxUnchecked() {
        signIn(1);
        VideoActivity2 videos = start(VideoActivity2.class, new Intent().putExtra("com.zaltatro.app.user_id", 1L));
        waitFor("my videos", () -> shows(videos, "Mountain trail"));
        tap(videos.fragment.lv_video_list, "Mountain trail");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        choose(videos.getString(R.string.albums));
        waitFor("the albums", () -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        AlertDialog albums = ShadowAlertDialog.getLatestAlertDialog();
        int nature = java.util.Arrays.asList(shadowOf(albums).getItems()).indexOf("Nature");

        // The album is deleted elsewhere, so adding the trail to it fails and the box is reset.
        server.store().remove("video_albums", server.store().get("video_albums", 1, 1));
        shadowOf(albums).clickOnItem(nature);
        waitFor("the rebuilt dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != albums
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getChildCount() > nature);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getListView().isItemChecked(nature));
    }

    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void tap(ListView list, String text) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int pos = position(list, text);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
        waitFor("the menu", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
    }

    private static void choose(String label) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(label)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        fail("no menu item " + label);
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).stream().anyMatch(t -> t.contains(text)))
                return list.getFirstVisiblePosition() + i;
        fail("no row " + text);
        return -1;
    }
}
