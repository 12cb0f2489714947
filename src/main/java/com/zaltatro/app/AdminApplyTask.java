/*
 * Applies the loader's outcome on the UI thread: a denied user gets a "Нет доступа" toast and the
 * screen closes; otherwise the loaded rows are bound as a simple one-line list.
 */
package com.zaltatro.app;

import android.widget.ArrayAdapter;
import android.widget.Toast;

class AdminApplyTask implements Runnable {

    private final AdminActivity owner;

    public AdminApplyTask(AdminActivity activity) {
        super();
        this.owner = activity;
    }

    public void run() {
        AdminActivity activity = owner;
        if (activity.denied) {
            Toast.makeText(owner, "Нет доступа", 1).show();
            activity.finish();
        } else if (activity.rows != null) {
            activity.setListAdapter(new ArrayAdapter(owner,
                    android.R.layout.simple_list_item_1, activity.rows));
        }

    }

}
