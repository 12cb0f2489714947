/*
 * Lists admin data as plain text rows. On creation it reads "mode" from the intent and uses
 * "panel" when the extra is missing. It then starts AdminLoaderThread, which fills rows and denied
 * and asks AdminApplyTask to show them.
 */
package com.zaltatro.app;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class AdminActivity extends ListActivity {

    public String mode;
    public ArrayList rows;
    /**
     * Set to true by the loader when the profile is not an admin.
     */
    public boolean denied;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mode = getIntent().getStringExtra("mode");
        // Any mode except "commands" keeps the panel title.
        String title = "Админ-панель";
        if (mode != null) {
            if ("panel".equals(mode)) {
                title = "Админ-панель";
            } else if ("commands".equals(mode)) {
                title = "Админ-команды";
            }
        } else {
            mode = "panel";
        }
        setTitle(title);
        new AdminLoaderThread(this).start();
    }

    public void onListItemClick(ListView listview, View v, int position, long id) {
        // Local copy, so the bounds check and the read both use the same list even if the loader
        // replaces rows in between.
        ArrayList rows0 = rows;
        if (rows0 == null || position >= rows0.size() || position < 0) {
            return;
        }
        String text = (String) rows0.get(position);
        // Shows the full row text as a long toast.
        Toast.makeText(this, text, 1).show();
    }

}
