package com.zaltatro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zaltatro.app.smile.SmilePagerAdapter;
import com.zaltatro.app.smile.StickerConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 31 (stickers and smiles): the smile keyboard of a message thread sends a sticker and a smile,
 * my sticker packs take a pack the stand-in says I own, recent stickers and hints; the smiles and
 * stickers show their pictures (the assets' placeholders, the stand-in's sticker images).
 */
public class StickersJobTest extends AppTest {
    @Before
    public void freshStickerState() {
        // Kept per process in the app; each test starts as a fresh install.
        StickerConfig.clear();
        RecentStickers.reset();
        StickerHints.hints.clear();
    }

    @Test
    public void keyboardSendsStickerAndSmileThenMyPacksAddAPack() {
        signIn(1);
        MessageThreadActivity thread = start(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 2L));
        waitFor("the thread", () -> thread.fragment != null && thread.fragment.getView() != null);
        thread.fragment.getView().findViewById(R.id.smile_button).performClick();
        assertTrue(thread.smileKeyboard.popupWindow.isShowing());
        ViewPager pager = thread.smileKeyboard.popUpView.findViewById(R.id.emoticons_pager);
        waitFor("the keyboard's pages", () -> pager.getChildCount() > 0);
        // It opens on recent smileys; before them are the recent stickers, then the two packs
        // every account has.
        int recentSmiles = pager.getCurrentItem();
        assertEquals(thread.getString(R.string.recent), pager.getAdapter().getPageTitle(recentSmiles).toString());

        // A smile, shown by its picture, goes into the text; sent, the text shows the picture.
        GridView smiles = grid(pager, recentSmiles + 1);
        View smile = smiles.getChildAt(0);
        assertTrue(loaded(smile.findViewById(R.id.img_photo_photo)));
        smile.performClick();
        assertEquals(smile.getTag(), thread.fragment.et_new_message.getText().toString());
        thread.fragment.sendButton.performClick();
        waitFor("the smile's picture in the sent text", () -> newest(thread, TextView.class).stream()
                .anyMatch(t -> t.getText().toString().equals(smile.getTag()) && t.getText() instanceof Spanned
                        && ((Spanned) t.getText()).getSpans(0, t.length(), ImageSpan.class).length > 0));

        // A recent sticker, shown by its picture, is sent at once and moves to the front of the
        // recent ones; the thread shows its picture.
        GridView recent = grid(pager, recentSmiles - 1);
        waitFor("the recent stickers' pictures", () -> pictures(recent, R.id.img_photo_photo));
        View sticker = recent.getChildAt(1);
        int stickerId = (Integer) sticker.getTag();
        sticker.performClick();
        waitFor("the sticker sent to the stand-in", () -> sent(2, stickerId) != null);
        assertEquals(stickerId, RecentStickers.get()[0]);
        String stickerText = thread.getString(R.string.sticker);
        waitFor("the sent sticker's picture", () -> newest(thread, ImageView.class).stream()
                .anyMatch(i -> stickerText.equals(String.valueOf(i.getContentDescription())) && loaded(i)));

        // My packs: add the stand-in's "Happy Cats", which the account owns.
        thread.smileKeyboard.popUpView.findViewById(R.id.im_my_stickers).performClick();
        Intent myIntent = nextStarted(thread);
        MyStickersActivity mine = start(MyStickersActivity.class, myIntent);
        assertTrue(shows(mine, thread.getString(R.string.stickers_vegetables)));
        assertFalse(shows(mine, "Happy Cats"));
        mine.findViewById(R.id.btn_add).performClick();
        Intent addIntent = nextStarted(mine);
        AddStickersActivity add = start(AddStickersActivity.class, addIntent);
        waitFor("the packs the account owns", () -> shows(add, "Happy Cats") && shows(add, "Mountain Goats"));
        assertFalse(shows(add, "Coffee Beans"));
        ListView packs = add.findViewById(R.id.lv_stickers_list);
        int pos = position(packs, "Happy Cats");
        packs.performItemClick(packs.getChildAt(pos), pos, pos);
        shadowOf(mine).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor("the pack in my packs", () -> shows(mine, "Happy Cats"));
        assertTrue(StickerConfig.stickersDownloaded());
        waitFor("my packs' pictures", () -> pictures(mine.lv_list, R.id.img_sticker));

        // Tapping it opens its page in the keyboard, with the stand-in's stickers.
        ListView list = mine.lv_list;
        int row = position(list, "Happy Cats");
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(thread).receiveResult(myIntent, shadowOf(mine).getResultCode(), shadowOf(mine).getResultIntent());
        waitFor("the pack's page", () -> "Happy Cats".equals(String.valueOf(pager.getAdapter().getPageTitle(pager.getCurrentItem()))));
        GridView cats = grid(pager, pager.getCurrentItem());
        assertEquals(6, cats.getAdapter().getCount());
        assertEquals(1, cats.getChildAt(0).getTag());
        waitFor("the pack's pictures", () -> pictures(cats, R.id.img_photo_photo));
    }

    @Test
    public void typedWordShowsStickerHints() {
        signIn(1);
        MessageThreadActivity thread = start(MessageThreadActivity.class,
                new Intent().putExtra("com.zaltatro.app.message_uid", 2L));
        waitFor("the thread", () -> thread.fragment != null && thread.fragment.getView() != null);
        // The thread loads the hints of the packs the account owns.
        waitFor("the hints of the stand-in", () -> StickerHints.get("hi", 1) != null);
        thread.fragment.et_new_message.setText("Hi");
        assertTrue(thread.fragment.stickerHintsWindow.isShowing());
        int[] ids = thread.fragment.stickerHintsAdapter.ids;
        // Only the packs turned on count ("Mountain Goats" is owned but off).
        assertEquals(List.of(1, 2), toList(ids));
        thread.fragment.et_new_message.setText("Hi there");
        assertFalse(thread.fragment.stickerHintsWindow.isShowing());

        // Hints off in my packs: no hint for the word.
        MyStickersActivity mine = start(MyStickersActivity.class, null);
        ((android.widget.CheckBox) mine.findViewById(R.id.hints)).setChecked(false);
        thread.fragment.et_new_message.setText("hi");
        assertFalse(thread.fragment.stickerHintsWindow.isShowing());
    }

    private JSONObject sent(long to, long stickerId) {
        for (JSONObject m : server.store().table("messages"))
            if (m.optLong("from_id") == 1 && m.optLong("to_id") == to && m.optLong("sticker_id") == stickerId)
                return m;
        return null;
    }

    private static GridView grid(ViewPager pager, int position) {
        pager.setCurrentItem(position, false);
        waitFor("page " + position, () -> pager.findViewWithTag(position) != null);
        GridView grid = pager.findViewWithTag(position);
        waitFor("the page's items", () -> grid.getChildCount() > 0);
        return grid;
    }

    /** A picture that loaded (a bitmap set), not the placeholder of a resource or none. */
    private static boolean loaded(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId() == -1;
    }

    /** Whether every row of the list shows a loaded picture in its view of that id. */
    private static boolean pictures(ViewGroup list, int id) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (!loaded(list.getChildAt(i).findViewById(id)))
                return false;
        return true;
    }

    /** The views of a type in the thread's rows, scrolled to the newest as one looks at a message sent. */
    private static <T extends View> List<T> newest(MessageThreadActivity thread, Class<T> type) {
        ListView list = thread.fragment.lv_message_thread;
        list.setSelection(list.getCount() - 1);
        return all(list, type);
    }

    /** The views of a type in the tree under v. */
    private static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v))
            out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    private static List<Integer> toList(int[] ids) {
        List<Integer> out = new ArrayList<>();
        for (int id : ids)
            out.add(id);
        return out;
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).stream().anyMatch(t -> t.contains(text)))
                return list.getFirstVisiblePosition() + i;
        fail("no row " + text);
        return -1;
    }
}
