package com.zaltatro.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 19 (audio): my audio, lyrics, edit, add, playlists. */
public class AudioJobTest extends AppTest {
    @org.junit.Before
    public void noPlayer() {
        PlaybackJobTest.resetPlaybackState();
    }

    @Test
    public void myAudioLyricsEditAndPlaylists() {
        signIn(1);
        AudioActivity2 audio = start(AudioActivity2.class, new Intent().putExtra("com.zaltatro.app.owner_id", 1L));
        waitFor("the audio of the stand-in", () -> shows(audio, "Morning Mist") && shows(audio, "Last Stop"));

        // Tap a track: its menu; "lyrics" opens the text the stand-in keeps.
        tapTrack(audio, "Morning Mist");
        chooseItem(audio.getString(R.string.label_menu_show_audio_text));
        LyricsActivity lyrics = start(LyricsActivity.class, nextStarted(audio));
        waitFor("the lyrics", () -> shows(lyrics, "Mist on the water, the day has begun"));

        // Edit the title.
        tapTrack(audio, "Morning Mist");
        chooseItem(audio.getString(R.string.label_edit));
        EditAudioActivity edit = start(EditAudioActivity.class, nextStarted(audio));
        assertEquals("Lake Quartet", edit.tb_audio_artist.getText().toString());
        waitFor("the lyrics in the editor", () -> edit.tb_audio_text.getText().toString().startsWith("Mist on the water"));
        edit.tb_audio_title.setText("Morning Fog");
        edit.findViewById(R.id.btn_done).performClick();
        waitFor("the edit saved", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
        assertEquals("Morning Fog", server.store().get("audio", 1, 1).optString("title"));
        audio.onRefreshButton();
        waitFor("the new title in the list", () -> shows(audio, "Morning Fog"));

        // Playlists: the stand-in's "Calm"; open it.
        audio.onAlbumsButton();
        AudioAlbumsActivity albums = start(AudioAlbumsActivity.class, nextStarted(audio));
        waitFor("the playlists", () -> shows(albums, "Calm"));
        ListView list = albums.lv_audio_list;
        int pos = position(list, "Calm");
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        AudioActivity2 calm = start(AudioActivity2.class, nextStarted(albums));
        waitFor("the playlist's tracks", () -> shows(calm, "North Shore"));
        assertFalse(shows(calm, "Last Stop"));

        // A new playlist.
        albums.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
        AudioAlbumActivity create = start(AudioAlbumActivity.class, nextStarted(albums));
        create.tb_title.setText("Road");
        create.findViewById(R.id.btn_done).performClick();
        waitFor("the playlist created", create::isFinishing);
        assertTrue(server.store().table("audio_albums").stream()
                .anyMatch(p -> p.optLong("owner_id") == 1 && p.optString("title").equals("Road")));
    }

    @Test
    public void addSomeoneElsesTrackToMyAudio() {
        signIn(1);
        AudioActivity2 audio = start(AudioActivity2.class, new Intent().putExtra("com.zaltatro.app.owner_id", 2L));
        waitFor("Boris's audio", () -> shows(audio, "Double Shot"));
        tapTrack(audio, "Double Shot");
        chooseItem(audio.getString(R.string.label_menu_add_audio));
        waitFor("the track added on the stand-in", () -> !server.store()
                .where("audio", a -> a.optLong("owner_id") == 1 && a.optString("title").equals("Double Shot")).isEmpty());
        waitFor("done", () -> audio.getString(R.string.done).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchAudioWithPerformerOnlyParameter() {
        signIn(1);
        AudioActivity2 audio = start(AudioActivity2.class, new Intent().putExtra("com.zaltatro.app.owner_id", 1L));
        audio.onSearchButton();
        SearchActivity search = start(SearchActivity.class, nextStarted(audio));
        ((EditText) search.findViewById(R.id.tb_search)).setText("quartet");
        search.findViewById(R.id.btn_search).performClick();
        waitFor("the found tracks", () -> shows(search, "Morning Mist") && shows(search, "North Shore"));
        assertFalse(shows(search, "Last Stop"));

        // "Performer only": a word of a title no longer finds the track.
        ((EditText) search.findViewById(R.id.tb_search)).setText("Shore");
        search.findViewById(R.id.btn_add_parameters).performClick();
        Intent paramsIntent = nextStarted(search);
        SearchAudioParamsActivity params = start(SearchAudioParamsActivity.class, paramsIntent);
        params.cb_performer_only.setChecked(true);
        params.findViewById(R.id.btn_search).performClick();
        assertTrue(params.isFinishing());
        Shadows.shadowOf(search).receiveResult(paramsIntent, Shadows.shadowOf(params).getResultCode(),
                Shadows.shadowOf(params).getResultIntent());
        waitFor("the search done", () -> search.audios.isEmpty() && search.state != 1);
        assertFalse(shows(search, "North Shore"));
    }

    @Test
    public void podcastsOfAGroupPlay() {
        signIn(1);
        PodcastsActivity podcasts = start(PodcastsActivity.class, new Intent().putExtra("com.zaltatro.app.owner_id", -2L));
        waitFor("the episodes of the stand-in", () -> shows(podcasts, "City week #1: the river festival")
                && shows(podcasts, "City week #2"));
        ListView list = podcasts.findViewById(R.id.lv_audio_list);
        int pos = position(list, "City week #2");
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        chooseItem(podcasts.getString(R.string.label_menu_play_audio));
        Intent play = playbackStarted(podcasts);
        assertEquals("play", play.getAction());
        assertEquals("City week #2: new bike lanes", PlaybackService.episode.title);
        assertEquals(2, PlaybackService.audios.size());
    }

    @Test
    public void deleteSeveralOfMyTracks() {
        signIn(1);
        AudioActivity2 audio = start(AudioActivity2.class, new Intent().putExtra("com.zaltatro.app.owner_id", 1L));
        waitFor("my audio", () -> shows(audio, "Last Stop") && shows(audio, "Old Bridge"));
        // "Delete" on a track starts a selection; a tap on another adds it.
        tapTrack(audio, "Last Stop");
        chooseItem(audio.getString(R.string.label_menu_delete_audio));
        ListView list = audio.fragment.lv_audio_list;
        int pos = position(list, "Old Bridge");
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        android.widget.Button delete = audio.fragment.btn_delete;
        assertEquals(audio.getString(R.string.delete) + "(2)", delete.getText().toString());
        delete.performClick();
        waitFor("the tracks deleted on the stand-in", () -> server.store().get("audio", 1, 4) == null
                && server.store().get("audio", 1, 3) == null);
        waitFor("the list without them", () -> !shows(audio, "Last Stop") && !shows(audio, "Old Bridge"));
        assertTrue(shows(audio, "Morning Mist"));
        assertNotNull(server.store().get("audio", 1, 2));
    }

    /** Taps a track; the menu opens once the track is fetched again by id. */
    private void tapTrack(AudioActivity2 a, String title) {
        ListView list = a.fragment.lv_audio_list;
        int pos = position(list, title);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        waitFor("the track's menu", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The last start of PlaybackService (other services start with the screens). */
    static Intent playbackStarted(Activity a) {
        Intent found = null;
        for (Intent i; (i = Shadows.shadowOf(a).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(PlaybackService.class.getName()))
                found = i;
        return found;
    }

    private static void chooseItem(String label) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = Shadows.shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(label)) {
                Shadows.shadowOf(menu).clickOnItem(i);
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
