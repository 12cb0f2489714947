package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.zaltatro.app.api.User;
import com.zaltatro.app.api.Video;
import com.zaltatro.app.history.History;
import com.zaltatro.app.history.HistoryActivity;
import com.zaltatro.app.history.SearchHistoryHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 26: search for people, groups, news, audio and video with their parameters, and the search history. */
public class SearchJobTest extends AppTest {

    @Before
    public void freshHistories() {
        // both histories are kept in statics between the tests of one process
        SearchHistoryHelper.reinit(RuntimeEnvironment.getApplication());
        History.mItems = null;
    }

    @Test
    public void peopleWithParametersThenHistory() {
        signIn(1);
        SearchActivity search = start(SearchActivity.class, new Intent());
        search.tb_search.setText("o");
        search.findViewById(R.id.btn_search).performClick();
        waitFor("people", () -> shows(search, "Boris Ivanov"));
        assertTrue(names(search.users).contains("Clara"));

        // parameters: women only
        search.btn_add_parameters.performClick();
        Intent pi = shadowOf(search).getNextStartedActivityForResult().intent;
        SearchParamsActivity params = start(SearchParamsActivity.class, pi);
        ((Spinner) params.findViewById(R.id.sp_sex)).setSelection(1);
        params.findViewById(R.id.btn_search).performClick();
        assertTrue(params.isFinishing());
        shadowOf(search).receiveResult(pi, Activity.RESULT_OK, shadowOf(params).getResultIntent());
        waitFor("women", () -> !search.users.isEmpty() && !names(search.users).contains("Boris"));
        assertTrue(names(search.users).containsAll(List.of("Clara", "Elena", "Galina")));
        assertFalse(shows(search, "Boris"));

        // a new search screen offers the query from the history; a tap searches it again
        SearchActivity again = start(SearchActivity.class, new Intent());
        GridView list = again.lv_search_list;
        waitFor("history", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("o", texts(row).get(0));
        list.performItemClick(row, 0, 0);
        waitFor("searched again", () -> names(again.users).contains("Boris"));
    }

    @Test
    public void groupsNewsAudioAndVideoWithParameters() {
        signIn(1);
        SearchActivity search = start(SearchActivity.class, new Intent().putExtra("com.zaltatro.app.search_group", true));
        search.tb_search.setText("games");
        search.findViewById(R.id.btn_search).performClick();
        waitFor("groups", () -> shows(search, "Board Games Night"));
        assertFalse(shows(search, "Photo Club"));
        View row = search.lv_search_list.getAdapter().getView(0, null, search.lv_search_list);
        search.lv_search_list.performItemClick(row, 0, 0);
        Intent open = nextStarted(search);
        assertEquals(GroupActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3L, open.getLongExtra("com.zaltatro.app.group_id", 0));

        // the type menu switches to news with the text already typed
        chooseType(search, R.string.search_type_news, "festival");
        waitFor("news", () -> shows(search, "The river festival starts on Friday"));

        chooseType(search, R.string.search_type_audio, "lake");
        waitFor("audio", () -> shows(search, "Evening Tide"));
        assertTrue(shows(search, "Morning Mist") && shows(search, "North Shore"));
        for (com.zaltatro.app.api.Audio a : search.audios)
            assertEquals("Lake Quartet", a.artist);

        chooseType(search, R.string.search_type_video, "t");
        waitFor("video", () -> search.videos.size() == 3);
        // by relevance the most viewed comes first
        assertEquals(List.of("How to shoot at night", "Lake timelapse", "Mountain trail"), titles(search.videos));
        search.btn_add_parameters.performClick();
        Intent vi = shadowOf(search).getNextStartedActivityForResult().intent;
        SearchVideoParamsActivity vp = start(SearchVideoParamsActivity.class, vi);
        ((Spinner) vp.findViewById(R.id.sp_video_sort)).setSelection(2);
        vp.findViewById(R.id.btn_search).performClick();
        shadowOf(search).receiveResult(vi, Activity.RESULT_OK, shadowOf(vp).getResultIntent());
        waitFor("by duration", () -> titles(search.videos).equals(List.of("How to shoot at night", "Mountain trail", "Lake timelapse")));
    }

    @Test
    public void historyOfVisitedPages() {
        signIn(1);
        // a group page opened from the list of groups goes into the history of visited pages
        GroupsActivity2 groups = start(GroupsActivity2.class, new Intent());
        waitFor("groups", () -> shows(groups, "City News"));
        NewsCursorAdapter.ShowGroup(2L, groups);
        GroupActivity page = start(GroupActivity.class, nextStarted(groups));
        waitFor("page", () -> shows(page, "What happens in the city"));
        waitFor("recorded", () -> History.mItems != null && History.mItems.containsKey(-2L));
        HistoryActivity history = start(HistoryActivity.class, new Intent());
        ListView list = history.findViewById(R.id.history_list);
        waitFor("visited", () -> shows(history, "City News"));
        int pos = 0;
        while (!texts(list.getAdapter().getView(pos, null, list)).contains("City News"))
            pos++;
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
        Intent open = nextStarted(history);
        assertEquals(GroupActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2L, open.getLongExtra("com.zaltatro.app.group_id", 0));
    }

    @Test
    public void historyKeepsNewestFirstWithoutRepeatsAndCanBeCleared() {
        signIn(1);
        SearchActivity search = start(SearchActivity.class, new Intent());
        for (String q : new String[]{"anna", "boris", "anna"}) {
            search.tb_search.setText(q);
            search.findViewById(R.id.btn_search).performClick();
        }
        // a text of spaces is no search and stays out of the history
        search.tb_search.setText("   ");
        search.findViewById(R.id.btn_search).performClick();
        waitFor("searched", () -> search.state == 0 || search.state == 3);

        SearchActivity again = start(SearchActivity.class, new Intent());
        GridView list = again.lv_search_list;
        assertEquals(List.of("anna", "boris"), rows(list));
        // a long press drops one entry, the menu drops them all
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(List.of("boris"), rows(list));
        again.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(List.of(), rows(list));

        // with saving turned off in the settings nothing is recorded
        android.preference.PreferenceManager.getDefaultSharedPreferences(again).edit().putBoolean("save_searches", false).commit();
        again.tb_search.setText("clara");
        again.findViewById(R.id.btn_search).performClick();
        waitFor("clara", () -> names(again.users).contains("Clara"));
        assertEquals(List.of(), SearchHistoryHelper.getItems(again));
    }

    private static List<String> rows(GridView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(texts(list.getAdapter().getView(i, null, list)).get(0));
        return out;
    }

    private static void chooseType(SearchActivity search, int type, String text) {
        search.tb_search.setText(text);
        search.onOptionsItemSelected(new RoboMenuItem(1));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().equals(search.getString(type))) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        fail("no type " + search.getString(type));
    }

    private static List<String> names(List<User> users) {
        List<String> out = new ArrayList<>();
        for (User u : users)
            out.add(u.first_name);
        return out;
    }

    private static List<String> titles(List<Video> videos) {
        List<String> out = new ArrayList<>();
        for (Video v : videos)
            out.add(v.title);
        return out;
    }
}
