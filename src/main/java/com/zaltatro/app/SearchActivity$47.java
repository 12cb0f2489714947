package com.zaltatro.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class SearchActivity$47 extends Callback {
    public final SearchActivity this$0;

    public SearchActivity$47(SearchActivity searchActivity, Activity activity) {
        super(activity);
        this.this$0 = searchActivity;
    }

    /**
     * Nothing is shown if the activity is finishing when the photos arrive. Errors are left to
     * Callback's own handling.
     */
    public void ready(Object obj) {
        final ArrayList list = (ArrayList) obj;
        if (!this.this$0.isFinishing()) {
            this.this$0.runOnUiThread(new Runnable() {
                public void run() {
                    // -1 is AUTO_FIT, so the column count follows the photo size used as the
                    // column width.
                    this$0.lv_search_list.setNumColumns(-1);
                    this$0.lv_search_list.setColumnWidth(PhotosActivity.getPhotoSize());
                    this$0.lv_search_list.setAdapter(new PhotoListAdapter(list, this$0));
                    this$0.lv_search_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The viewer gets the whole list plus the tapped position, so it can
                            // move through all results.
                            this$0.startActivity(new Intent(this$0, PhotoViewerActrivity.class).putExtra("com.zaltatro.app.photos", list).putExtra("com.zaltatro.app.position", i));
                        }
                    });
                }
            });
        }
    }
}
