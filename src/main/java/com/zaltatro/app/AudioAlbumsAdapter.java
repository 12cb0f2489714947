/*
 * List adapter that shows AudioAlbum objects. displayData swaps in a new list and notifies the
 * view. getView reuses a recycled row when given one, sets the title and, if show_ava is set, the
 * cover image, and stores the album as the row's tag for the activity's click listeners to read.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.api.AudioAlbum;

import java.util.ArrayList;

public class AudioAlbumsAdapter extends BaseAdapter {

    public ArrayList items   = new ArrayList();
    public boolean    show_ava = false;

    public final Activity activity;

    public AudioAlbumsAdapter(Activity activity) {
        this.activity = activity;
    }

    public void displayData(ArrayList newItems) {
        // Keeps the caller's list itself rather than a copy, so the list passed in must not be
        // changed afterwards without another call.
        items = newItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        final AudioAlbum item = (AudioAlbum) items.get(arg0);
        // Synthetic entries give their negative ids here, -2 or -3.
        return item.album_id;
    }

    @Override
    public View getView(int arg0, View conv, ViewGroup arg2) {

        if (conv == null) {
            LayoutInflater li = LayoutInflater.from(activity);
            conv = li.inflate(R.layout.audio_album_item, arg2, false);
        }

        try {
            final AudioAlbum album = (AudioAlbum) items.get(arg0);

            final TextView tv_title = (TextView) conv.findViewById(R.id.title);


            tv_title.setText(album.title);

            // When false the image view keeps the visibility from the item layout.
            if (show_ava) {

                final ImageView img_user_photo = (ImageView) conv.findViewById(R.id.img_user_photo);
                img_user_photo.setVisibility(View.VISIBLE);
                KApplication.getImageLoader().DisplayImage(album.photo, img_user_photo, true, Helper.getDIP(60.0), Helper.getSquareStubId(), false);
            }

            conv.setTag(album);

            return conv;

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return conv;
    }
}
