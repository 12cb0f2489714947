/*
 * Lets the user tick which market albums an item belongs to. The check variant loads the owner's
 * albums on a worker thread and hands them to a callback, which builds the dialog on the UI
 * thread. The dialog then sends one add or remove request through addRemoveToAlbum for each
 * checkbox toggle. It calls MarketAlbumsCallback.update when it is closed or cancelled.
 */
package com.zaltatro.utils;

import android.app.AlertDialog;

import com.zaltatro.app.BaseActivity;
import com.zaltatro.app.KApplication;
import com.zaltatro.app.R;
import com.zaltatro.app.api.MarketAlbum;
import com.zaltatro.app.session.Callback;

import java.util.ArrayList;
import java.util.Collections;

public abstract class MarketAlbumsHelper {

    /**
     * albums_ids holds the item's current album ids and is used only to pre-tick boxes.
     */
    public static void showAlbumsDialogWithCheck(final BaseActivity a, final long owner_id, final long market_id, final ArrayList albums_ids, final MarketAlbumsCallback callback){
        final BaseActivity activity = a;
        final Callback readyCallback = new Callback(a) {
            @Override
            public void ready(Object o) {
                final ArrayList albums = (ArrayList) o;
                // runOnUiThread moves dialog creation onto the UI thread, whichever thread ready
                // is called from.
                activity.runOnUiThread(()->showAlbumsDialog(activity, owner_id, market_id, callback, albums, albums_ids));
            }
        };
        new Thread(()->{
            activity.showProgressBar(true);
            // Requests albums starting at offset 0 with a count of 100.
            KApplication.session.getMarketAlbums(owner_id, 0, 100, readyCallback, activity);
            activity.showProgressBar(false);
        }).start();
    }

    public static void showAlbumsDialog(final BaseActivity activity, long owner_id, long market_id, MarketAlbumsCallback callback, ArrayList albums, ArrayList selectedMarketAlbums){
        int count=albums.size();
        CharSequence[] titles = new CharSequence[count];
        boolean[] checks = new boolean[count];

        for (int i = 0; i < count; i++) {
            MarketAlbum album = (MarketAlbum)albums.get(i);
            titles[i] = album.title;
            // contains compares with equals, so a box starts ticked only when selectedMarketAlbums
            // holds an id of the same boxed type as album.id. titles and checks share index i with
            // albums, and the click handler relies on that when it looks up albums.get(which).
            checks[i] = selectedMarketAlbums.contains(album.id);
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.market_albums)
                .setMultiChoiceItems(titles, checks,
                        (dialog, which, isChecked) -> addRemoveToAlbum(activity, owner_id, market_id, ((MarketAlbum)albums.get(which)).id, isChecked)
                ).setPositiveButton(R.string.close, (dialog, which) -> callback.update()
                ).setOnCancelListener(dialog -> callback.update()
                ).create().show();
    }

    /**
     * Adds the item to one album, or removes it, on a new worker thread; add picks which. The
     * ready callback does nothing with the response.
     */
    public static void addRemoveToAlbum(final BaseActivity activity, final long owner_id, final long market_id, final long id, final boolean add) {
        new Thread(() -> {
            final ArrayList ids = new ArrayList<>(Collections.singletonList(id));
            final Callback callback = new Callback(activity) {
                @Override
                public void ready(Object o) {
                }
            };
            activity.showProgressBar(true);
            if (add) KApplication.session.addMarketToAlbum(owner_id, market_id, ids, callback, activity);
            else KApplication.session.removeMarketFromAlbum(owner_id, market_id, ids, callback, activity);
            activity.showProgressBar(false);
        }).start();
    }

    /**
     * Called once when the albums dialog is closed or cancelled.
     */
    public interface MarketAlbumsCallback {
        void update();
    }
}
