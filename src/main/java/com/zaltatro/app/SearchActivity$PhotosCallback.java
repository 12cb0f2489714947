/*
 * Displays a photo search result in SearchActivity's list as a grid. Unless the activity is
 * finishing, ready switches the list on the UI thread to auto-fit columns and binds a
 * PhotoListAdapter over the returned list. A tap opens PhotoViewerActrivity with the whole list
 * and the tapped position as extras. Errors keep the base Callback handling.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SearchActivity$PhotosCallback extends Callback {
    public final SearchActivity owner;

    public SearchActivity$PhotosCallback(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.owner = searchActivity;
    }

    public void ready(Object obj) {
        final ArrayList list = (ArrayList) obj;
        // The finishing check skips building views and listeners for an activity that is closing.
        if (!this.owner.isFinishing()) {
            this.owner.runOnUiThread(new Runnable() {
                public void run() {
                    // With AUTO_FIT the column count follows the photo size used as the
                    // column width.
                    owner.lv_search_list.setNumColumns(GridView.AUTO_FIT);
                    owner.lv_search_list.setColumnWidth(PhotosActivity.getPhotoSize());
                    owner.lv_search_list.setAdapter(new PhotoListAdapter(list, owner));
                    owner.lv_search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The viewer gets the same list the adapter shows, so the position i
                            // indexes into it directly.
                            owner.startActivity(new Intent(owner, PhotoViewerActrivity.class).putExtra("com.zaltatro.app.photos", list).putExtra("com.zaltatro.app.position", i));
                        }
                    });
                }
            });
        }
    }
}
