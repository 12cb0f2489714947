/*
 * Fills a sticker grid, with one cell for each id in ids. getView loads a static image for each id
 * from a size-bucketed path or from a Vmoji URL. A tap adds the id to RecentStickers and forwards
 * it to the listener. A long press opens a dialog showing the still image; showAnimationPreview
 * then fetches a Lottie JSON on a background thread and, if it parses, swaps an animated drawable
 * into the same ImageView on the UI thread.
 */
package com.zaltatro.app.smile;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieResult;
import com.zaltatro.app.AttachmentsHelper;
import com.zaltatro.app.Helper;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.RecentStickers;
import com.zaltatro.app.StickerHints;
import com.zaltatro.app.Vmoji;
import com.zaltatro.app.theme.ThemeColorsHelper;
import com.zaltatro.utils.LeakDetector;
import com.zaltatro.utils.SmileHelper;

import java.lang.ref.WeakReference;

public class StickerAdapter extends BaseAdapter {
    public final WeakReference activity;
    public final WeakReference listener;
    public int[] ids;
    /**
     * One listener is shared by every row and reads the sticker id from the row tag, so getView
     * must set the tag before a tap can arrive.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer id = (Integer) v.getTag();
            // The sticker is recorded as recent even when the listener has already been collected.
            RecentStickers.add(id);
            if(listener.get() != null) {
                ((SmilePagerAdapter.SmileSelectedListener) listener.get()).stickerSelected(id);
            }
        }
    };

    public StickerAdapter(WeakReference listener, WeakReference activity, int[] ids) {
        this.listener = listener;
        this.activity = activity;
        this.ids = ids;
        LeakDetector.getInstance().monitorObject(this);
    }

    @Override
    public int getCount() {
        return ids.length;
    }
    /**
     * Returns the position itself, not the sticker id.
     */
    public Object getItem(int p1) {
        return p1;
    }
    public long getItemId(int p1) {
        return p1;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row keeps its old tag and long-click handler, so both are reset below on
        // every call to match the new position.
        if (row == null){
            LayoutInflater inflater = (LayoutInflater) ((FragmentActivity)activity.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.sticker_item, parent, false);
        }
        row.setOnClickListener(clickListener);

        ImageView img = (ImageView) row.findViewById(R.id.img_photo_photo);
        int id = ids[position];

        // Static image path is "/sticker/1-" plus the id, a size suffix, and "b" for dark themes.
        String shortUrl = com.zaltatro.app.api.Api.server("https://stickers.example") + "/sticker/1-"+id;
        int dip = Helper.getDIP(64);
        // Buckets the pixel size of 64dp: above 128 gives 256, above 64 gives 128, otherwise 64.
        // For example, getDIP(64) returning 192 yields "-256", and returning 128 yields "-128".
        shortUrl += "-"+(dip > 128 ? 256 : dip > 64 ? 128 : 64);
        if (!ThemeColorsHelper.isLightTheme())
            shortUrl += "b";

        // A Vmoji URL takes precedence over the built path, and then the requested size switches
        // to getDIP(128).
        String url = Vmoji.get(id);
        if(url != null){
            dip = Helper.getDIP(128);
        } else {
            url = shortUrl;
        }

        int placeId = AttachmentsHelper.getResIdForNoPhoto4();
        KApplication.getImageLoader().DisplayImage(url, img, true, dip, placeId, false);
        row.setTag(id);
        // The lambda captures this call's id, so the preview matches the row's current sticker.
        row.setOnLongClickListener(v -> {
            showPreview(id);
            return true;
        });
        // A content description is set only in the accessibility mode reported by
        // SmileHelper.isBlind.
        if (SmileHelper.isBlind()){
            img.setContentDescription(StickerHints.getStickerDescription(id));
        }
        return row;
    }

    /**
     * The network read and the synchronous Lottie parse run off the UI thread; only the drawable
     * swap is posted back. A parse exception is reported, but the still image stays when no
     * composition results.
     */
    public final void showAnimationPreview(final int id, final ImageView img){
        new Thread(() -> {
            try {
                // Animation path is "/sticker/3-" plus the id, an optional "b" for dark themes,
                // and ".json".
                String animUrl = com.zaltatro.app.api.Api.server("https://stickers.example") + "/sticker/3-" + id;
                if (!ThemeColorsHelper.isLightTheme())
                    animUrl += "b";

                animUrl += ".json";
                String json = AttachmentsHelper.getServerResponse(animUrl);
                // A null or empty response ends the thread silently and leaves the still image in
                // place.
                if (!TextUtils.isEmpty(json)) {
                    LottieResult<LottieComposition> result = LottieCompositionFactory.fromJsonStringSync(json, animUrl);
                    Throwable error = result.getException();
                    if (error != null) {
                        Helper.reportError(error, animUrl);
                        error.printStackTrace();
                    }
                    LottieComposition composition = result.getValue();
                    if (composition != null) {
                        ((FragmentActivity) activity.get()).runOnUiThread(() -> {
                            try {
                                LottieDrawable drawable = new LottieDrawable();
                                drawable.setComposition(composition);
                                img.setImageDrawable(drawable);
                                // A repeat count of 3 plays the animation four times in total.
                                drawable.setRepeatCount(3);
                                drawable.playAnimation();
                            } catch (Throwable ex){
                                ex.printStackTrace();
                                Helper.reportError(ex);
                            }
                        });
                    }
                }
            } catch (Throwable ex){
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }).start();
    }

    /**
     * Always buckets from 128dp, even when a Vmoji URL is used, unlike getView. For example,
     * getDIP(128) returning 256 gives the suffix "-256".
     */
    public final void showPreview(int id) {
        int dip = Helper.getDIP(128);

        String shortUrl = com.zaltatro.app.api.Api.server("https://stickers.example") + "/sticker/1-"+id;
        shortUrl += "-"+(dip > 128 ? 256 : dip > 64 ? 128 : 64);
        if (!ThemeColorsHelper.isLightTheme())
            shortUrl += "b";

        String url = Vmoji.get(id);
        if(url == null){
            url = shortUrl;
        }

        View v = LayoutInflater.from((Context) activity.get()).inflate(R.layout.sticker_preview, null, false);
        ImageView img = (ImageView) v.findViewById(R.id.img_photo_photo);
        int placeId = AttachmentsHelper.getResIdForNoPhoto4();
        KApplication.getImageLoader().DisplayImage(url, img, true, dip, placeId, false);
        AlertDialog alertDialog = new AlertDialog.Builder((Context) activity.get())
                .setView(v)
                .create();
        alertDialog.show();
        // Started after show() and aimed at the dialog's ImageView, so the animated drawable
        // replaces the still image once it loads.
        showAnimationPreview(id, img);
    }
}
