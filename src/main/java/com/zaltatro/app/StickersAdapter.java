/*
 * Lists sticker packs, each with its title, a preview image of its first sticker and, when
 * show_buttons is set, a hide button. displayData replaces the list. The hide button removes its
 * pack from that same list, refreshes the view and saves the remaining packs through
 * StickerConfig.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.api.Product;
import com.zaltatro.app.smile.StickerConfig;
import com.zaltatro.app.theme.ColorTheme;

import java.util.ArrayList;

public class StickersAdapter extends BaseAdapter {

    public ArrayList<Product> stickers = new ArrayList<Product>();
    public final Activity activity;
    public boolean show_buttons = true;

    public StickersAdapter(Activity activity) {
        this.activity = activity;
    }

    public void displayData(ArrayList<Product> stickers) {

        // Null clears the current list; otherwise the caller's list object itself is adopted, so a
        // later hide changes that object too.
        if (stickers == null)
            this.stickers.clear();
        else
            this.stickers = stickers;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int i) {
        // A position equal to the size returns null or -1, but getCount never reports that extra
        // position.
        if (i == stickers.size())
            return null;
        else
            return stickers.get(i);
    }

    @Override
    public long getItemId(int i) {
        if (i == stickers.size())
            return -1;
        else
            return i;
    }

    public final View.OnClickListener activet_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the Product set on the button in getView.
            Product sticker = (Product) view.getTag();
            if (sticker != null){
                stickers.remove(sticker);
                notifyDataSetChanged();
                StickerConfig.setStickers(stickers);
            }
        }
    };

    @Override
    public View getView(int position, View v, ViewGroup vg) {
        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.stickers_list_item, vg, false);
            }

            Product sticker = stickers.get(position);

            TextView tv_name = (TextView) v.findViewById(R.id.tv_sticker_name);
            tv_name.setText(sticker.title);

            v.setTag(sticker);

            ImageView img_sticker = (ImageView) v.findViewById(R.id.img_sticker);

            // The preview size follows the pixel width of 64dp: for example, 96 pixels picks 128,
            // 200 picks 256, and 64 or fewer picks 64.
            final int dip = Helper.getDIP(64.0);
            int size = (dip > 128) ? 256 : (dip > 64) ? 128 : 64;

            String path = "";
            // A pack without sticker ids leaves path empty, and the loader is given the empty
            // path.
            if (sticker.sticker_ids != null && sticker.sticker_ids.length > 0)
                path = com.zaltatro.app.api.Api.server("https://cdn.example") + "/sticker/1-" + sticker.sticker_ids[0] + "-" + size + "b";

            KApplication.getImageLoader().DisplayImage(path, img_sticker, true, dip, KApplication.STUB_ID, false);

            View fl_button_bg = v.findViewById(R.id.fl_button_bg);
            if (BaseActivity.IsCustomTheme) {
                fl_button_bg.setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
            }

            Button btn_active = (Button) v.findViewById(R.id.btn_active);

            // With show_buttons off, the whole button frame is hidden, not just the button.
            if (show_buttons){
                btn_active.setText(R.string.label_hide);
                btn_active.setOnClickListener(activet_ClickListener);
                btn_active.setTag(sticker);
            } else
                fl_button_bg.setVisibility(View.GONE);

        } catch (Exception th) {
            th.printStackTrace();
            Helper.reportError(th);
        }
        return v;
    }
}
