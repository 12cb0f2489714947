package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.zaltatro.app.audio_cache.AudioCache;
import com.zaltatro.app.audio_cache.AudioCacheActivity;
import com.zaltatro.app.audio_cache.AudioCacheService;
import com.zaltatro.app.video_cache.VideoCache;
import com.zaltatro.app.video_cache.VideoCacheActivity;
import com.zaltatro.app.video_cache.VideoCacheService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Job 21 (audio and video cache): download a track and a video for offline use and list them. */
public class MediaCacheJobTest extends AppTest {
    private Application app;

    @Before
    public void storage() {
        app = RuntimeEnvironment.getApplication();
        // The phone's shared storage, mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        PlaybackJobTest.resetPlaybackState();
        // All-files access as on a phone: granted only when the user allowed it in the settings.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }

    @Test
    public void cacheATrackAndAVideoThenListThem() {
        signIn(1);
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);

        // A track of my audio: "add to cache" downloads it from the stand-in.
        AudioActivity2 audio = start(AudioActivity2.class, new Intent().putExtra("com.zaltatro.app.owner_id", 1L));
        waitFor("my audio", () -> shows(audio, "Morning Mist"));
        tap(audio.fragment.lv_audio_list, "Morning Mist");
        choose(audio.getString(R.string.add_to_cache));
        runService(AudioCacheService.class);
        waitFor("the track downloaded", () -> KApplication.db.getDownloadStatus(1, 1) == 2);
        File track = new File(AudioCache.getCacheFileIfExists(1, 1));
        assertTrue(track.getName(), track.getName().endsWith("_1_1.mp3"));
        assertTrue(track.length() > 1000);
        // The player now takes the file instead of the stream.
        assertEquals(track.getAbsolutePath(), new PlaybackService().getAudioUri(KApplication.db.fetchAudio(1, 1)));

        AudioCacheActivity audioCache = start(AudioCacheActivity.class, null);
        assertTrue(shows(audioCache, "Morning Mist"));
        assertFalse(shows(audioCache, "North Shore"));
        // Clearing the cache empties the list and removes the file.
        audioCache.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the file removed", () -> !track.exists() && !KApplication.db.isAudioCached(1, 1));
        assertFalse(shows(audioCache, "Morning Mist"));

        // A video of mine, the same way.
        VideoActivity2 video = start(VideoActivity2.class, new Intent().putExtra("com.zaltatro.app.user_id", 1L));
        waitFor("my videos", () -> shows(video, "Lake timelapse"));
        tap(video.fragment.lv_video_list, "Lake timelapse");
        choose(video.getString(R.string.add_to_cache));
        runService(VideoCacheService.class);
        waitFor("the video downloaded", () -> KApplication.db.getDownloadVideoStatus(1, 1) == 2);
        File clip = new File(VideoCache.tryFromCache(1, 1));
        assertTrue(clip.length() > 0);

        VideoCacheActivity videoCache = start(VideoCacheActivity.class, null);
        assertTrue(shows(videoCache, "Lake timelapse"));
        assertFalse(shows(videoCache, "Mountain trail"));
    }

    @Test
    public void aVideoTheStandInLostFailsInsteadOfRetryingForever() throws Exception {
        signIn(1);
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // The stand-in lost the file of "Lake timelapse": it answers 404.
        server.store().get("videos", 1, 1).put("file", "gone");
        VideoActivity2 video = start(VideoActivity2.class, new Intent().putExtra("com.zaltatro.app.user_id", 1L));
        waitFor("my videos", () -> shows(video, "Lake timelapse"));
        tap(video.fragment.lv_video_list, "Lake timelapse");
        choose(video.getString(R.string.add_to_cache));
        runService(VideoCacheService.class);
        // The job is marked failed, so the service stops asking for it again and again.
        waitFor("the download failed", () -> KApplication.db.getDownloadVideoStatus(1, 1) == 3);
    }

    @Test
    public void aCutOffVideoDownloadEndsAsTheWholeFile() throws Exception {
        signIn(1);
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        byte[] served;
        try (java.io.InputStream in = new java.net.URL(server.url() + "/files/video/v1_1.mp4").openStream()) {
            served = in.readAllBytes();
        }
        VideoActivity2 video = start(VideoActivity2.class, new Intent().putExtra("com.zaltatro.app.user_id", 1L));
        waitFor("my videos", () -> shows(video, "Lake timelapse"));
        tap(video.fragment.lv_video_list, "Lake timelapse");
        choose(video.getString(R.string.add_to_cache));
        // An earlier download of it was cut off halfway. The stand-in ignores the Range the
        // service asks for and sends the whole file again.
        java.nio.file.Files.write(VideoCache.getCacheFile(1, 1, false).toPath(), java.util.Arrays.copyOf(served, served.length / 2));
        runService(VideoCacheService.class);
        waitFor("the video downloaded", () -> KApplication.db.getDownloadVideoStatus(1, 1) == 2);
        assertArrayEquals(served, java.nio.file.Files.readAllBytes(new File(VideoCache.tryFromCache(1, 1)).toPath()));
    }

    @Test
    public void aTrackTheStandInLostFailsInsteadOfRetryingForever() throws Exception {
        signIn(1);
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // The stand-in lost the file of "Morning Mist": it answers 404.
        server.store().get("audio", 1, 1).put("file", "gone");
        AudioActivity2 audio = start(AudioActivity2.class, new Intent().putExtra("com.zaltatro.app.owner_id", 1L));
        waitFor("my audio", () -> shows(audio, "Morning Mist"));
        tap(audio.fragment.lv_audio_list, "Morning Mist");
        choose(audio.getString(R.string.add_to_cache));
        runService(AudioCacheService.class);
        waitFor("the download failed", () -> KApplication.db.getDownloadStatus(1, 1) == 3);
    }

    @Test
    public void aCutOffTrackDownloadEndsAsTheWholeFile() throws Exception {
        signIn(1);
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        byte[] served;
        try (java.io.InputStream in = new java.net.URL(server.url() + "/files/audio/a1_1.mp3").openStream()) {
            served = in.readAllBytes();
        }
        AudioActivity2 audio = start(AudioActivity2.class, new Intent().putExtra("com.zaltatro.app.owner_id", 1L));
        waitFor("my audio", () -> shows(audio, "Morning Mist"));
        tap(audio.fragment.lv_audio_list, "Morning Mist");
        choose(audio.getString(R.string.add_to_cache));
        // An earlier download of it was cut off halfway. The stand-in ignores the Range the
        // service asks for and sends the whole file again.
        java.nio.file.Files.write(AudioCache.getCacheFile(1, 1, "Lake Quartet", "Morning Mist").toPath(), java.util.Arrays.copyOf(served, served.length / 2));
        runService(AudioCacheService.class);
        waitFor("the track downloaded", () -> KApplication.db.getDownloadStatus(1, 1) == 2);
        assertArrayEquals(served, java.nio.file.Files.readAllBytes(new File(AudioCache.getCacheFileIfExists(1, 1)).toPath()));
    }

    @Test
    public void withoutStorageAccessTheSettingsScreenOpensFirst() {
        signIn(1);
        AudioActivity2 audio = start(AudioActivity2.class, new Intent().putExtra("com.zaltatro.app.owner_id", 1L));
        waitFor("my audio", () -> shows(audio, "Morning Mist"));
        tap(audio.fragment.lv_audio_list, "Morning Mist");
        choose(audio.getString(R.string.add_to_cache));
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, nextStarted(audio).getAction());
        assertFalse(KApplication.db.isAudioCached(1, 1));
    }

    private static void tap(ListView list, String text) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).stream().anyMatch(t -> t.contains(text))) {
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
                waitFor("the menu", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
                return;
            }
        fail("no row " + text);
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

    /** The service the app started, run as the system would. */
    private void runService(Class<? extends android.app.Service> cls) {
        Intent started = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(cls.getName()))
                started = i;
        assertNotNull(cls.getSimpleName() + " not started", started);
        Robolectric.buildService(cls, started).create().startCommand(0, 1);
    }
}
