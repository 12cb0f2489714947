/*
 * Shows an emoji and sticker panel in a PopupWindow docked at the bottom of the activity's
 * list_parent layout. The panel is sized to the last measured soft-keyboard height. init stores
 * weak references to the activity and listener, and hooks up the smile button and a global layout
 * listener. That listener estimates the keyboard height from insets or the visible frame, and
 * closes the panel when the keyboard shrinks. The popup is built lazily on the first button click.
 * A footer view is resized to the same height so the content above stays visible. destroy()
 * unregisters the listener and drops the views.
 */
package com.zaltatro.app.smile;

import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.RecentStickers;
import com.zaltatro.app.Vmoji;
import com.zaltatro.app.api.Product;
import com.zaltatro.app.smile.SmilePagerAdapter.SmilePage;
import com.zaltatro.app.smile.SmilePagerAdapter.SmilePage.Type;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.LeakDetector;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class SmileKeyboard {

    public WeakReference activity;

    public WeakReference listener;
    public LayoutListener layoutListener;

    /**
     * Last measured keyboard height in pixels, kept so a drop of more than 50 px between layouts
     * can be detected.
     */
    public int previousHeightDiffrence = 0;

    public PopupWindow popupWindow;

    /**
     * Both flags come from the same init argument. The first adds sticker pages, and the second
     * shows the "my stickers" button.
     */
    public boolean show_stickers;
    public boolean show_stickers_configure;

    public View emoticonsCover;
    public View popUpView;
    public View smileButton;

    public LinearLayout parentLayout;

    /**
     * Starts at 230 dip and is replaced by measured heights that lie above 100 dip and at or below
     * 450 dip.
     */
    public int keyboardHeight;
    public boolean isKeyBoardVisible;

    public SmileKeyboard() {
        LeakDetector.getInstance().monitorObject(this);
    }

    // Reads the stable bottom inset from the view's hidden attach info.
    public static int getViewInset( View decor) {
        if (decor == null || android.os.Build.VERSION.SDK_INT < 21) {
            return 0;
        }
        // Below API 21, for a null view, or when either hidden field can't be read, the result is
        // 0. Reflection errors are also reported.
        try {
            Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
            attachInfoField.setAccessible(true);
            Object attachInfo = attachInfoField.get(decor);
            if (attachInfo != null) {
                Field stableInsetsField = attachInfo.getClass().getDeclaredField("mStableInsets");
                stableInsetsField.setAccessible(true);
                Rect insets = (Rect) stableInsetsField.get(attachInfo);
                //noinspection ConstantConditions
                return insets.bottom;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return 0;
    }

    public void init(FragmentActivity activity, View smileButton,
                     SmilePagerAdapter.SmileSelectedListener kkListener) {
        // Stickers are off by default.
        init(activity, smileButton, kkListener, false);
    }

    public void init(FragmentActivity activity, View smileButton,
                     SmilePagerAdapter.SmileSelectedListener kkListener, boolean show_stickers) {
        // Vmoji is initialised only when sticker pages will be shown.
        if (show_stickers)
            Vmoji.init();
        this.activity = new WeakReference(activity);
        this.listener = new WeakReference<>(kkListener);
        this.smileButton = smileButton;
        this.show_stickers = show_stickers;
        show_stickers_configure = show_stickers;

        // Both views must exist in the activity layout. parentLayout is dereferenced by
        // addGlobalLayoutListener below and later anchors the popup.
        parentLayout = activity.findViewById(R.id.list_parent);
        emoticonsCover = activity.findViewById(R.id.footer_for_emoticons);

        keyboardHeight = Helper.getDIP(230);

        if (smileButton != null) {
            smileButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    smileButtonClick();
                }
            });
        }
        // Registered last, after parentLayout is assigned, because the listener reads it on every
        // layout pass.
        addGlobalLayoutListener();
    }

    public final void createPopUpView() {
        // Needs the activity still alive, since activity.get() is used without a null check.
        popUpView = ((FragmentActivity) activity.get()).getLayoutInflater().inflate(R.layout.smiles, null, false);
        if (BaseActivity.Theme == R.style.KateTransparent) {
            popUpView.setBackgroundResource(R.color.solid_black);
        }
        ViewPager emoticonsPager = popUpView.findViewById(R.id.emoticons_pager);
        emoticonsPager.setOffscreenPageLimit(1);
        ArrayList<SmilePage> pages = getSmilePages();
        emoticonsPager.setAdapter(new SmilePagerAdapter(activity, listener, show_stickers, pages));
        // Opens on the recent-smiles page rather than the first sticker page.
        int defaultPage = getDefaultPage(pages);
        emoticonsPager.setCurrentItem(defaultPage);
        TabPageIndicator indicator = popUpView.findViewById(R.id.titlePageIndicator);
        indicator.setViewPager(emoticonsPager);
        ImageView imBackspace = popUpView.findViewById(R.id.im_backspace);
        imBackspace.setImageResource(ThemeColorsHelper.isLightTheme() ? R.drawable.ic_backspace : R.drawable.ic_backspace_white);
        imBackspace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener.get() != null)
                    ((SmilePagerAdapter.SmileSelectedListener) listener.get()).backspace();


            }
        });
        if (show_stickers_configure) {
            ImageView imStickers = popUpView.findViewById(R.id.im_my_stickers);
            imStickers.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (listener.get() != null) {
                        ((SmilePagerAdapter.SmileSelectedListener) listener.get()).stickersConfigure();
                    }
                }
            });
            imStickers.setVisibility(View.VISIBLE);
        }
        // The last argument makes the popup non-focusable, so the EditText keeps focus and text
        // input while the panel is open.
        popupWindow = new PopupWindow(popUpView, FrameLayout.LayoutParams.MATCH_PARENT, keyboardHeight,
                false);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Hiding the footer on dismiss gives its reserved space back to the content.
                emoticonsCover.setVisibility(View.GONE);
            }
        });
    }


    public void destroy() {
        if (layoutListener != null) {
            // removeOnGlobalLayoutListener exists from API 16; older versions only have the
            // deprecated name.
            if(Build.VERSION.SDK_INT >= 16)
                parentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            else
                parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
        // Clearing these references lets the views and popup be collected; afterwards init must be
        // called again before reuse.
        layoutListener = null;
        if (popupWindow != null)
            popupWindow.dismiss();
        popupWindow = null;

        emoticonsCover = null;
        parentLayout = null;
        popUpView = null;

        if (smileButton != null)
            smileButton.setOnClickListener(null);
        smileButton = null;

    }

    /**
     * For back-key handling: returns true only when it consumed the key by closing an open panel.
     */
    public boolean onKeyDown() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    public final void addGlobalLayoutListener() {
        layoutListener = new LayoutListener();
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void registerEditText(EditText et) {
        et.setOnTouchListener(new TouchListener(this));
    }

    public static class TouchListener implements View.OnTouchListener
    {
        public final WeakReference kb;
        public TouchListener(SmileKeyboard kb )
        {
            this.kb = new WeakReference(kb);
        }
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ((SmileKeyboard)kb.get()).editTouch();
            // Returns false so the EditText still handles the touch itself, such as focus and
            // cursor placement.
            return false;
        }
    }

    /**
     * Tells the listener first, then closes the panel if it is open.
     */
    public void editTouch() {
        if (listener.get() != null) {
            ((SmilePagerAdapter.SmileSelectedListener) listener.get()).editTouch();
        }
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    /**
     * Index of the first RECENT_SMILES page, or 0 if none. With two sticker products the list is
     * product, product, recent stickers, recent smiles, then smiles, so the result is 3.
     */
    public final int getDefaultPage(ArrayList<SmilePage> pages) {
        for(int i = 0; i < pages.size(); i++)
            if(pages.get(i).type == Type.RECENT_SMILES)
                return i;
        return 0;
    }


    public final ArrayList<SmilePage> getSmilePages() {
        ArrayList<SmilePage> smile_pages = new ArrayList<>(10);
        try {
            if (show_stickers) {
                ArrayList<Product> products = StickerConfig.getStickers();
                if (products != null) {

                    // Products are walked from last to first, so the final product becomes the
                    // first tab.
                    for(int i=products.size() -1; i >=0; i--) {
                        Product product = products.get(i);
                        String category = product.title;
                        // The product with id 3 gets the generic localized stickers title instead
                        // of its own.
                        if (product.id == 3)
                            category = KApplication.current.getString(R.string.stickers);
                        smile_pages.add(new SmilePage(Type.STICKERS, product.id, product.sticker_ids, category));
                    }

                }
                String name = KApplication.current.getText(R.string.recent) + " " +
                        KApplication.current.getString(R.string.stickers).toLowerCase();
                // The recent-stickers page uses id -1 and is always placed after the product
                // pages.
                smile_pages.add(new SmilePage(Type.STICKERS, -1, RecentStickers.get(), name));

            }
            // Recent smiles and smile sets 0 to 4 follow any sticker pages.
            smile_pages.add(new SmilePage(Type.RECENT_SMILES));
            smile_pages.add(new SmilePage(Type.SMILES, 0));
            smile_pages.add(new SmilePage(Type.SMILES, 1));
            smile_pages.add(new SmilePage(Type.SMILES, 2));
            smile_pages.add(new SmilePage(Type.SMILES, 3));
            smile_pages.add(new SmilePage(Type.SMILES, 4));

        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
        return smile_pages;
    }


    public static final int [] STICKERS_FRUITABLES = { 134, 140, 145, 136, 143, 151, 148, 144, 142, 137, 135, 133, 138, 156, 150, 153, 149, 147, 141, 159, 164, 161, 130, 132, 160, 146, 152, 139, 155, 131 , 154 , 162 ,163, 158, 167, 129, 166, 168, 157, 165};

    public static final int [] STICKERS_SMILES =  {102, 103, 101, 105, 126, 107, 112, 113, 110, 108, 111, 109, 114, 115, 116, 100, 119, 98, 122, 117, 118, 99, 125, 121, 128, 104, 127, 106, 120, 123, 124, 97};

    public void smileButtonClick() {

        // Created on first use, so an activity that never opens the panel never inflates it.
        if (popupWindow == null) {
            createPopUpView();
        }

        // Each click toggles the panel; showing it first applies the latest measured height.
        if (!popupWindow.isShowing()) {
            popupWindow.setHeight(keyboardHeight);
            updateFooterHeight();
            // With the keyboard up, the panel covers it and the footer is GONE. Otherwise the
            // INVISIBLE footer keeps its space, so the content is pushed above the panel.
            if (isKeyBoardVisible) {
                emoticonsCover.setVisibility(View.GONE);
            } else {
                emoticonsCover.setVisibility(View.INVISIBLE);
            }
            popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
        } else {
            popupWindow.dismiss();
        }
        // The listener is notified on every click, whether the panel opened or closed.
        if (listener.get() != null) {
            ((SmilePagerAdapter.SmileSelectedListener) listener.get()).smileButtonClick();
        }
    }

    // Estimates the soft keyboard height and closes the popup when the keyboard shrinks.
    public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        public void onGlobalLayout() {


            Rect rect = new Rect();


            parentLayout.getWindowVisibleDisplayFrame(rect);



            final int statusBarHeight = 0;
            int heightDifference;
            // From API 29 the keyboard height is the system bottom inset minus the stable bottom
            // inset. For example, 900 - 120 = 780 px.
            if (Build.VERSION.SDK_INT >= 29) {
                WindowInsets insets = ((FragmentActivity) activity.get()).getWindow().getDecorView().getRootWindowInsets();
                heightDifference = insets.getSystemWindowInsetBottom() -
                                   insets.getStableInsetBottom();

            }
            else {
                // Before API 29 it is root height minus the visible frame bottom, minus the stable
                // inset on API 21 and above. For example, 1920 - 1100 - 0 = 820 px.
                heightDifference = (parentLayout.getRootView().getHeight() - (statusBarHeight + rect.bottom));
                if (Build.VERSION.SDK_INT >= 21) {
                    int insetdif = getViewInset(parentLayout.getRootView());
                    heightDifference -= insetdif;
                }
            }

            // A drop of more than 50 px means the keyboard is closing, so the panel closes with
            // it; for example, going from 820 to 0.
            if ((previousHeightDiffrence - heightDifference) > 50) {
                if (popupWindow != null)
                    popupWindow.dismiss();
            }

            previousHeightDiffrence = heightDifference;
            // Above 100 dip counts as a visible keyboard. Heights up to 450 dip replace
            // keyboardHeight, and taller values are ignored.
            if (heightDifference > Helper.getDIP(100)) {
                isKeyBoardVisible = true;
                if(heightDifference <= Helper.getDIP(450))
                    changeKeyboardHeight(heightDifference);
            } else {
                isKeyBoardVisible = false;

            }
        }
    }

    public final void changeKeyboardHeight(int height) {
        // Second guard, so values of 100 dip or less never shrink the panel.
        if (height > Helper.getDIP(100)) {
            keyboardHeight = height;
        }
    }

    public final void updateFooterHeight() {
        // Matches the footer to the panel height, so the content moves up by exactly the space the
        // panel covers.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyboardHeight);
        emoticonsCover.setLayoutParams(params);
    }

    public void updatePages(int saveIndex) {
        // Does nothing before the panel has been created; the first open builds fresh pages
        // anyway.
        if (popUpView == null)
            return;
        ViewPager emoticonsPager = popUpView.findViewById(R.id.emoticons_pager);
        ArrayList<SmilePage> pages = getSmilePages();
        emoticonsPager.setAdapter(new SmilePagerAdapter(activity, listener, show_stickers, pages));
        // A saveIndex of -1 means jump to the default recent-smiles page. Any other value is
        // reused as the current index without any range check here.
        if(saveIndex != -1)
            emoticonsPager.setCurrentItem(saveIndex, false);
        else {
            emoticonsPager.setCurrentItem(getDefaultPage(pages), false);
        }
        TabPageIndicator indicator = popUpView.findViewById(R.id.titlePageIndicator);
        // The indicator must be told to rebuild its tabs after the adapter is swapped.
        indicator.notifyDataSetChanged();
    }

}
