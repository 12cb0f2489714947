package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zaltatro.app.music.MusicIntentReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Job 20 (audio playback): a voice assistant asks for the user's music, the service plays it and
 * shows it in the notification, the widget, the mini player and the player screen; pause and next
 * come from those and from the headset buttons.
 */
public class PlaybackJobTest extends AppTest {
    private Application app;
    private ServiceController<PlaybackService> service;

    @Before
    public void resetPlayer() {
        app = RuntimeEnvironment.getApplication();
        resetPlaybackState();
    }

    @After
    public void stopPlayer() {
        if (PlaybackService.player != null && PlaybackService.player.proxy != null)
            PlaybackService.player.proxy.stop();
        if (service != null)
            service.destroy();
    }

    /** The player's state is static and outlives the Application of a test. */
    static void resetPlaybackState() {
        PlaybackService.episode = null;
        PlaybackService.audios = null;
        PlaybackService.primary_audios = null;
        PlaybackService.player = null;
        PlaybackService.instance = null;
        PlaybackService.service = null;
        PlaybackService.is_shuffle = false;
        PlaybackService.position = 0;
        PlaybackService.callbacks.clear();
        MusicIntentReceiver.n_click = 0;
        MusicIntentReceiver.handler = null;
        // The stream cache lives in the cache folder of the test that made it.
        if (PlayerExo.simpleCache != null)
            PlayerExo.simpleCache.release();
        PlayerExo.simpleCache = null;
    }

    @Test
    public void voiceAssistantPlaysMyMusicThenPauseAndNext() {
        signIn(1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(KateWidgetAudio.class, R.layout.widget_audio_provider_init);

        // "Play my music": the tracks come from the stand-in, the first plays and the player opens.
        app.sendOrderedBroadcast(new Intent("VK_MUSIC_PLAY_ALL").setPackage(app.getPackageName()), null);
        waitFor("the tracks of the stand-in", () -> PlaybackService.audios != null);
        assertEquals(4, PlaybackService.audios.size());
        assertEquals("Last Stop", PlaybackService.episode.title);
        assertEquals(PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        deliver(lastServiceStart());
        assertEquals(0, PlaybackService.player.state);
        String stream = PlaybackService.player.current;
        assertTrue(stream, stream.startsWith(server.url() + "/files/audio/"));
        waitFor("the stream fetched from the stand-in", () -> fetched(stream));
        assertTrue(texts(notificationView()).contains("Last Stop"));
        assertTrue(texts(widgets.getViewFor(widget)).contains("Night Tram - Last Stop"));

        // The player screen and the mini player show the track.
        PlayerActivity player = start(PlayerActivity.class, new Intent());
        assertTrue(shows(player, "Night Tram") && shows(player, "Last Stop"));
        AudioActivity2 audio = start(AudioActivity2.class, new Intent().putExtra("com.zaltatro.app.owner_id", 1L));
        MiniPlayer mini = audio.fragment.player;
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertTrue(texts(mini).contains("Night Tram - Last Stop"));

        // Pause from the mini player; the notification's button then resumes.
        mini.mPlay.performClick();
        deliver(shadowOf(audio).getNextStartedService());
        assertEquals(1, PlaybackService.player.state);
        notificationView().findViewById(R.id.notif_audio_play_button).performClick();
        Intent resume = lastServiceStart();
        assertEquals("resume", resume.getAction());
        deliver(resume);
        assertEquals(0, PlaybackService.player.state);

        // Next from the player screen: the widget and the notification follow.
        player.findViewById(R.id.btn_next).performClick();
        deliver(shadowOf(player).getNextStartedService());
        assertEquals("Old Bridge", PlaybackService.episode.title);
        assertTrue(texts(widgets.getViewFor(widget)).contains("The Walkers - Old Bridge"));
        assertTrue(texts(notificationView()).contains("Old Bridge"));
        assertTrue(shows(player, "Old Bridge"));

        // Headset: "next" skips on, and the widget's play button pauses.
        MusicIntentReceiver headset = new MusicIntentReceiver();
        headset.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        deliver(lastServiceStart());
        assertEquals("North Shore", PlaybackService.episode.title);
        new KateWidgetAudio().onReceive(app, new Intent(app, KateWidgetAudio.class).setAction("play"));
        Intent pause = lastServiceStart();
        assertEquals("pause", pause.getAction());
        deliver(pause);
        assertEquals(1, PlaybackService.player.state);
    }

    @Test
    public void voiceSearchPlaysWhatTheStandInFinds() {
        signIn(1);
        app.sendOrderedBroadcast(new Intent("VK_MUSIC_PLAY_SEARCH").setPackage(app.getPackageName())
                .putExtra("query", "espresso").putExtra("skip_ui", true), null);
        waitFor("the found track", () -> PlaybackService.episode != null);
        assertEquals("Double Shot", PlaybackService.episode.title);
        assertEquals(1, PlaybackService.audios.size());
        assertEquals("play", lastServiceStart().getAction());
        // skip_ui: the player screen stays closed.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void proxiedStreamAndHeadsetClicks() {
        signIn(1);
        // With the app's proxy on, the player streams through the local relay.
        com.zaltatro.utils.ProxyManager.setEnabled(true);
        AudioActivity2 audio = start(AudioActivity2.class, new Intent().putExtra("com.zaltatro.app.owner_id", 1L));
        waitFor("my audio", () -> shows(audio, "Old Bridge"));
        android.widget.ListView list = audio.fragment.lv_audio_list;
        int pos = -1;
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains("Old Bridge"))
                pos = i;
        list.performItemClick(list.getChildAt(pos), pos, pos);
        waitFor("the track's menu", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(0);
        deliver(AudioJobTest.playbackStarted(audio));
        String stream = PlaybackService.player.current;
        assertTrue(stream, stream.matches("http://127\\.0\\.0\\.1:\\d+/" + java.util.regex.Pattern.quote(server.url()) + "/files/audio/a1_3\\.mp3"));
        assertNotNull(PlaybackService.player.proxy);
        waitFor("the stream relayed from the stand-in", () -> fetched(stream));

        // Headset button: two presses skip on, three go back, one pauses. (The stand-in's track
        // plays a second; the half second a press waits plays on, which stays within it.)
        hook(2);
        deliver(lastServiceStart());
        assertEquals("North Shore", PlaybackService.episode.title);
        hook(3);
        deliver(lastServiceStart());
        assertEquals("Old Bridge", PlaybackService.episode.title);
        assertEquals(0, PlaybackService.player.state);
        hook(1);
        assertEquals(1, PlaybackService.player.state);
        assertNull(lastServiceStart());
    }

    @Test
    public void aStreamTheStandInLacksEndsInAnError() throws Exception {
        signIn(1);
        // The stand-in lost the file of "Last Stop".
        server.store().get("audio", 1, 4).put("file", "gone");
        app.sendOrderedBroadcast(new Intent("VK_MUSIC_PLAY_ALL").setPackage(app.getPackageName()), null);
        waitFor("the tracks", () -> PlaybackService.audios != null);
        deliver(lastServiceStart());
        PlayerActivity player = start(PlayerActivity.class, new Intent());
        assertNotNull(notificationView());
        // The player gives up after its retries (they wait on the looper clock).
        long end = System.currentTimeMillis() + 15000;
        while (PlaybackService.player.state != 2 && System.currentTimeMillis() < end)
            org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, PlaybackService.player.state);
        assertTrue(shows(player, player.getString(R.string.title_content_is_not_available)));
        assertNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(10));
    }

    /** Presses the headset button n times quickly, then lets the receiver's half second pass. */
    private void hook(int n) {
        MusicIntentReceiver headset = new MusicIntentReceiver();
        for (int i = 0; i < n; i++)
            headset.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the service command as the system would; the service stays for the next command. */
    private void deliver(Intent intent) {
        assertNotNull(intent);
        if (service == null)
            service = Robolectric.buildService(PlaybackService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        waitFor("the command handled", () -> true);
    }

    private Intent lastServiceStart() {
        Intent found = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(PlaybackService.class.getName()))
                found = i;
        return found;
    }

    /**
     * The player fetched url: its cache keeps the stream under that address, and it parsed enough
     * of the stand-in's file to know how long the track plays.
     */
    static boolean fetched(String url) {
        PlayerExo player = (PlayerExo) PlaybackService.player;
        return PlayerExo.simpleCache != null && PlayerExo.simpleCache.getKeys().contains(url)
                && PlayerExo.simpleCache.getCachedBytes(url, 0, Long.MAX_VALUE) > 0
                && player.sep.getPlaybackState() == androidx.media3.common.Player.STATE_READY && player.sep.getDuration() > 0;
    }

    private View notificationView() {
        Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(10);
        if (n == null)
            n = shadowOf(service.get()).getLastForegroundNotification();
        return n.contentView.apply(app, new FrameLayout(app));
    }
}
