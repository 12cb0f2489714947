package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.MarketAlbum;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MarketAlbumsAdapter extends BaseAdapter {
    /**
     * Weak reference, so the adapter does not keep the activity alive. get() can return null once
     * the activity is collected.
     */
    public final WeakReference activity;

    public ArrayList albums;

    public MarketAlbumsAdapter(Activity _activity) {
        albums = new ArrayList();
        activity = new WeakReference(_activity);
    }

    /**
     * The given list becomes the backing list without a copy. Later changes the caller makes to it
     * show up here.
     */
    public void displayNewData(ArrayList _albums) {
        albums = _albums;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, not the album id. The album id is kept in the row tag.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // Reused rows are rebound field by field below, so no stale data remains from a previous
        // album.
        if (convertView == null) {
            v = LayoutInflater.from((Context) activity.get()).inflate(R.layout.market_album_item, parent, false);
        } else {
            v = convertView;
        }
        // A failure while binding is reported and the row is returned partly filled instead of
        // breaking the list.
        try {
            MarketAlbum album = (MarketAlbum) albums.get(position);

            ImageView album_photo = ((ImageView) v.findViewById(R.id.img_album_photo));
            LinearLayout ll_texts_content = ((LinearLayout) v.findViewById(R.id.ll_texts_content));

            TextView album_name = (TextView) v.findViewById(R.id.tv_album_name);

            album_name.setText(album.title);


            // The same placeholder is used as the loading fallback and when the album has no
            // photo.
            int album_photo_res = AttachmentsHelper.getResIdForNoPhoto4();
            if (album.photo != null)
                KApplication.getImageLoader().DisplayImage(album.photo.src, album_photo, true, 200, album_photo_res, false);
            else
                album_photo.setImageResource(album_photo_res);
            ll_texts_content.setVisibility(View.VISIBLE);


            // Stores the album id as a Long on the row for code that reads the view's tag.
            v.setTag(Long.valueOf(album.id));

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return v;
    }
}
