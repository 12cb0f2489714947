package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.List;

/** Job 32: the stories of friends and groups, a story opened, a photo and a video story posted. */
public class StoriesJobTest extends AppTest {

    private List<JSONObject> myStories(String type) {
        return server.store().where("stories", s -> s.optLong("owner_id") == 1 && type.equals(s.optString("type")));
    }

    private static boolean described(GridView grid, String name) {
        for (int k = 0; k < grid.getChildCount(); k++) {
            CharSequence d = grid.getChildAt(k).findViewById(R.id.img_game_icon).getContentDescription();
            if (d != null && d.toString().endsWith(name))
                return true;
        }
        return false;
    }

    @Test
    public void viewAndPostPhotoAndVideoStories() throws Exception {
        PhotoUploadJobTest.setupGallery();
        signIn(1);
        StoriesActivity stories = start(StoriesActivity.class, new Intent(KApplication.current, StoriesActivity.class));
        GridView grid = stories.findViewById(R.id.lv_list);
        // A story tile names its owner in its description only.
        waitFor("stories", () -> described(grid, "Boris Ivanov") && described(grid, "City News"));
        int before = grid.getAdapter().getCount();

        // Boris's photo story opens in the photo viewer.
        int pos = 0;
        while (((com.zaltatro.app.api.Story) grid.getAdapter().getItem(pos)).owner_id != 2)
            pos++;
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        Intent toViewer = nextStarted(stories);
        assertEquals(PhotoViewerActrivity.class.getName(), toViewer.getComponent().getClassName());
        PhotoViewerActrivity viewer = start(PhotoViewerActrivity.class, toViewer);
        assertTrue(viewer.currentPhoto.src_big != null || viewer.currentPhoto.src != null);

        // A photo story: add → photo → from the gallery → options → upload.
        stories.onAddButton();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(stories).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(stories).callOnActivityResult(pick.requestCode, Activity.RESULT_OK,
                new Intent().setData(PhotoUploadJobTest.imageUri(11)));
        ShadowActivity.IntentForResult toOptions = shadowOf(stories).getNextStartedActivityForResult();
        PhotoUploadOptionsActivity options = start(PhotoUploadOptionsActivity.class, toOptions.intent);
        options.findViewById(R.id.btn_save).performClick();
        PhotoUploadJobTest.returnResult(stories, toOptions, options);
        waitFor("photo story stored", () -> myStories("photo").size() == 1);
        waitFor("photo story listed", () -> grid.getAdapter().getCount() == before + 1);

        // A video story from the gallery.
        Uri video = Uri.parse("content://com.zaltatro.test.gallery/video/7");
        byte[] mp4 = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(video, () -> new ByteArrayInputStream(mp4));
        stories.onAddButton();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pickVideo = shadowOf(stories).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pickVideo.intent.getAction());
        shadowOf(stories).callOnActivityResult(pickVideo.requestCode, Activity.RESULT_OK, new Intent().setData(video));
        waitFor("video story stored", () -> myStories("video").size() == 2);
        waitFor("video story listed", () -> grid.getAdapter().getCount() == before + 2);
    }

    /** A group's stories (not its admin): no add button. Own story: its viewers, then deleted. */
    @Test
    public void groupStoriesAndOwnStoryViewersAndDelete() throws Exception {
        // Anna's video story of the seed has expired: it is made an hour old.
        server.store().get("stories", 1, 3).put("date", server.store().now() - 3600);
        signIn(1);
        Intent g = new Intent(KApplication.current, StoriesActivity.class);
        g.putExtra("owner_id", -2L);
        StoriesActivity group = start(StoriesActivity.class, g);
        GridView ggrid = group.findViewById(R.id.lv_list);
        waitFor("group stories", () -> described(ggrid, "City News"));
        assertEquals(1, ggrid.getAdapter().getCount());
        assertNotEquals(android.view.View.VISIBLE, group.findViewById(R.id.fl_button_add).getVisibility());

        Intent i = new Intent(KApplication.current, StoriesActivity.class);
        i.putExtra("owner_id", 1L);
        StoriesActivity mine = start(StoriesActivity.class, i);
        GridView grid = mine.findViewById(R.id.lv_list);
        waitFor("own stories", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        assertEquals(android.view.View.VISIBLE, mine.findViewById(R.id.fl_button_add).getVisibility());

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, item(menu, R.string.label_views), 0);
        LikesActivity viewers = start(LikesActivity.class, nextStarted(mine));
        waitFor("viewers", () -> shows(viewers, "Boris"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, item(menu, R.string.delete), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> myStories("video").isEmpty());
        waitFor("gone from the list", () -> grid.getAdapter().getCount() == 0);
    }

    private static int item(android.app.AlertDialog dialog, int stringId) {
        String label = KApplication.current.getString(stringId);
        android.widget.ListAdapter items = dialog.getListView().getAdapter();
        for (int k = 0; k < items.getCount(); k++)
            if (label.equals(String.valueOf(items.getItem(k))))
                return k;
        throw new AssertionError("no item " + label);
    }
}
