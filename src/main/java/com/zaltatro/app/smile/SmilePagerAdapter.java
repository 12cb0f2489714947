/*
 * Supplies the pages of a swipeable smiley and sticker panel, one page for each SmilePage in the
 * list. instantiateItem inflates a grid for a page and gives it either a StickerAdapter or a
 * SmilesActivity.SmileAdapter, depending on the page type. The activity and the selection listener
 * are held through weak references and passed on to those grid adapters, which report picks back
 * through SmileSelectedListener callbacks. The inflated page view is itself the key object, so
 * destroyItem removes it directly and isViewFromObject compares it by identity.
 */
package com.zaltatro.app.smile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.SmilesActivity;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.SmileHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SmilePagerAdapter extends PagerAdapter {

    /**
     * Raw list of SmilePage entries, cast at each use. getCount reads its size, so changing the
     * list calls for notifyDataSetChanged on this adapter.
     */
    public final ArrayList pages;

    /**
     * Which fields matter depends on type: SMILES pages read smile_page, STICKERS pages read
     * sticker_ids and title, and RECENT_SMILES pages read neither.
     */
    public static class SmilePage {

        /**
         * Index into SmileHelper.pages; titles are defined only for 0 to 4.
         */
        public int smile_page;
        public int[] sticker_ids;
        public String title;
        public final Type type;
        public enum Type {
            STICKERS, SMILES, RECENT_SMILES
        }

        public SmilePage(Type type){
            this.type = type;
        }

        public SmilePage(Type type, int smile_page){
            this.type = type;
            this.smile_page = smile_page;
        }

        public SmilePage(Type type, int smile_page, int[] sticker_ids, String title){
            this.type = type;
            this.sticker_ids = sticker_ids;
            this.title = title;
        }
    }

    /**
     * Every callback has an empty default body, so a subclass overrides only the events it
     * handles.
     */
    public static abstract class SmileSelectedListener {

        public void selected(String s) {

        }

        public void backspace() {

        }

        public void stickerSelected(Integer id) {

        }

        public void editTouch() {

        }

        public void smileButtonClick() {

        }

        public void stickersConfigure() {

        }
    }
    /**
     * instantiateItem dereferences mActivity.get() directly, so pages must be created while the
     * activity is still reachable.
     */
    public final WeakReference listener;
    public final WeakReference mActivity;

    public SmilePagerAdapter(WeakReference activity, WeakReference listener, boolean areStickersInContentList, ArrayList<SmilePage> pages) {
        mActivity = activity;
        this.listener = listener;
        this.pages = pages;
        LeakDetector.getInstance().monitorObject(this);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        SmilePage page = (SmilePage) pages.get(position);
        if(page.type == SmilePage.Type.RECENT_SMILES) {
            return KApplication.current.getText(R.string.recent);
        } else if(page.type == SmilePage.Type.SMILES) {
            // Maps the smiley page index to a category title; any other index falls through to the
            // empty title below.
            if (page.smile_page == 0) {
                return KApplication.current.getText(R.string.smiles);
            } else if (page.smile_page == 1) {
                return KApplication.current.getText(R.string.nature);
            } else if (page.smile_page == 2) {
                return KApplication.current.getText(R.string.objects);
            } else if (page.smile_page == 3) {
                return KApplication.current.getText(R.string.transport);
            } else if (page.smile_page == 4) {
                return KApplication.current.getText(R.string.symbols);
            }
        } else if(page.type == SmilePage.Type.STICKERS) {
            return page.title;
        }
        // Reached for a SMILES page whose index is outside 0 to 4, or for a page whose type
        // matches no branch.
        return "";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SmilePage page = (SmilePage) pages.get(position);
        LayoutInflater inflater = ((FragmentActivity) mActivity.get()).getLayoutInflater();
        // Both layouts must contain a GridView with id emoticons_grid, because the lookup below
        // uses that single id.
        int layoutId = page.type == SmilePage.Type.STICKERS ? R.layout.stickers_grid : R.layout.emoticons_grid;
        View v = inflater.inflate(layoutId, null);
        GridView gridView = (GridView) v.findViewById(R.id.emoticons_grid);

        BaseAdapter adapter;
        // Any type other than the two smiley types gets the sticker adapter and its sticker_ids.
        if (page.type != SmilePage.Type.SMILES && page.type != SmilePage.Type.RECENT_SMILES){
            adapter = new StickerAdapter(listener, mActivity, page.sticker_ids);
        } else {
            int offset = 0;
            int limit = 0;
            ArrayList smilesIds = null;

            // Recent smileys leave offset and limit at 0 and supply their own id list instead.
            if(page.type == SmilePage.Type.RECENT_SMILES) {
                smilesIds = SmileHelper.getRecentPairs(KApplication.current);
            } else {
                // Offset is the sum of the counts of all earlier categories. For example, if
                // SmileHelper.pages starts 10, 20, 30, then page 2 gets offset 10+20=30 and limit
                // 30.
                for (int i = 0; i < page.smile_page; i++) {
                    offset += SmileHelper.pages[i];
                }
                limit = SmileHelper.pages[page.smile_page];
            }
            adapter = new SmilesActivity.SmileAdapter(offset, limit, listener, smilesIds, mActivity);
        }
        gridView.setAdapter(adapter);
        container.addView(v);
        gridView.setTag(position);
        // The same view is later handed back to destroyItem and isViewFromObject as the page's
        // key.
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

}
