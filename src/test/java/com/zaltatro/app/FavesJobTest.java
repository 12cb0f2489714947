package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.Store;

/** Job 24: bookmarks of users, groups, posts, photos, videos and links. */
public class FavesJobTest extends AppTest {
    /** The profile cache of the process outlives each test's Application. */
    @Before
    @After
    public void forgetCaches() {
        ProfileFragment.refresh_time = null;
    }

    @Test
    public void everyKindOfBookmarkIsListed() {
        signIn(1);
        // Anna likes the club's contest post just before she opens her bookmarks.
        server.store().get("wall", -1, 5).optJSONArray("likes").put(1);
        FavesActivity2 a = start(FavesActivity2.class, new Intent());
        waitFor("people", () -> rows(page(a, 0)).contains("Clara Smirnova"));
        waitFor("groups", () -> rows(page(a, 1)).contains("City News"));
        a.findViewById(R.id.action_photos).performClick();
        waitFor("photos", () -> page(a, 2) != null && page(a, 2).getCount() == 2);
        // The grid's end asks for more; the liked photos end on their first page, so no copies come.
        FavePhotosFragment photos = (FavePhotosFragment) a.fragment.tabs.get(2).fragment;
        waitFor("last page", () -> photos.state == 3);
        assertEquals(2, page(a, 2).getCount());
        a.findViewById(R.id.action_fave_posts).performClick();
        waitFor("posts", () -> rows(page(a, 3)).contains("The river festival starts on Friday"));
        // The liked posts show the cached rows; the refresh button loads the stand-in's four and the one just liked.
        a.findViewById(R.id.action_posts).performClick();
        waitFor("liked posts tab", () -> page(a, 4) != null);
        a.findViewById(R.id.fl_refresh_button).performClick();
        waitFor("liked posts", () -> page(a, 4).getCount() == 5);
        assertTrue(rows(page(a, 4)).contains("Results of the monthly contest"));
        a.findViewById(R.id.action_fave_videos).performClick();
        waitFor("videos", () -> rows(page(a, 5)).contains("How to shoot at night"));
        a.findViewById(R.id.action_links).performClick();
        waitFor("links", () -> rows(page(a, 7)).contains("Photo tips"));
    }

    @Test
    public void userBookmarkedFromProfileAndAnotherRemoved() {
        signIn(1);
        ProfileInfoActivity p = start(ProfileInfoActivity.class, new Intent().putExtra("com.zaltatro.app.user_id", "2"));
        waitFor("profile", () -> shows(p, "Boris Ivanov"));
        shadowOf(p).clickMenuItem(1023);
        waitFor("bookmarked", () -> Store.contains(server.store().user(1).optJSONArray("fave_users"), 2));

        FavesActivity2 a = start(FavesActivity2.class, new Intent());
        waitFor("people", () -> rows(page(a, 0)).containsAll(List.of("Boris Ivanov", "Clara Smirnova")));
        AbsListView people = page(a, 0);
        int clara = rowIndex(people, "Clara Smirnova");
        people.getChildAt(clara).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // remove from bookmarks
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("removed", () -> !Store.contains(server.store().user(1).optJSONArray("fave_users"), 3));
        waitFor("list", () -> !rows(page(a, 0)).contains("Clara Smirnova"));
        assertTrue(rows(page(a, 0)).contains("Boris Ivanov"));
    }

    @Test
    public void linkAddedAndRemoved() {
        signIn(1);
        FavesActivity2 a = start(FavesActivity2.class, new Intent());
        a.findViewById(R.id.action_links).performClick();
        waitFor("links", () -> rows(page(a, 7)).contains("Photo tips"));
        shadowOf(a).clickMenuItem(1000);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.et_link)).setText("http://127.0.0.1/night-shots");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("added", () -> !server.store().where("faves", f -> "http://127.0.0.1/night-shots".equals(f.optString("url"))).isEmpty());
        waitFor("shown", () -> rows(page(a, 7)).size() > 2 && rowIndex(page(a, 7), "Photo tips") >= 0 && page(a, 7).getCount() == 2);

        AbsListView links = page(a, 7);
        links.getChildAt(rowIndex(links, "Photo tips")).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // remove from bookmarks
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("removed", () -> server.store().where("faves", f -> "Photo tips".equals(f.optString("title"))).isEmpty());
        waitFor("list", () -> !rows(page(a, 7)).contains("Photo tips"));
        assertEquals(1, page(a, 7).getCount());
    }

    @Test
    public void emptyLikedPostsEndTheRefresh() {
        // Galina has liked no posts.
        signIn(7);
        FavesActivity2 a = start(FavesActivity2.class, new Intent());
        a.findViewById(R.id.action_posts).performClick();
        waitFor("liked posts tab", () -> page(a, 4) != null);
        BaseFragment liked = a.fragment.tabs.get(4).fragment;
        a.findViewById(R.id.fl_refresh_button).performClick();
        waitFor("progress hidden", () -> !liked.getRefreshState());
        assertEquals(0, page(a, 4).getCount());
    }

    /** The list (or grid) of the bookmarks page at index. */
    private static AbsListView page(FavesActivity2 a, int index) {
        BaseFragment f = a.fragment.tabs.get(index).fragment;
        return f == null || f.getView() == null ? null : firstList(f.getView());
    }

    private static AbsListView firstList(View v) {
        if (v instanceof AbsListView)
            return (AbsListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView l = firstList(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    private static List<String> rows(AbsListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter ad = lv == null ? null : (ListAdapter) lv.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++)
            out.addAll(texts(ad.getView(i, null, lv)));
        return out;
    }

    private static int rowIndex(AbsListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (texts(((ListAdapter) lv.getAdapter()).getView(i, null, lv)).contains(text))
                return i;
        return -1;
    }
}
