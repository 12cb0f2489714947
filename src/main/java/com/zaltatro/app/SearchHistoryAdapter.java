/*
 * List adapter that shows search history strings, one per row. Each row is inflated from
 * search_history_item unless a recycled view is passed in. The row's text view gets the string,
 * and the string is also kept as the row's tag so a click handler can read it back. getItem
 * returns null for positions outside the list, and item ids are the positions themselves.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchHistoryAdapter extends BaseAdapter {
    public Activity activity;
    public final ArrayList items;

    public SearchHistoryAdapter(Activity a, ArrayList i) {
        this.activity = a;
        this.items = i;
    }

    /**
     * Clears the activity reference so the adapter stops holding the activity.
     */
    public void Destroy() {
        this.activity = null;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        if (position <= -1 || position >= this.items.size()) {
            return null;
        }
        return this.items.get(position);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // An inflation failure is reported and the still-null view is returned, so no row
            // content is set.
            try {
                vi = LayoutInflater.from(this.activity).inflate(R.layout.search_history_item, parent, false);
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
                return vi;
            }
        }
        try {
            // Items are cast to String, so the list must hold strings; a failed cast is reported
            // and the view comes back without text.
            String item = (String) this.items.get(position);
            TextView textview = (TextView) vi.findViewById(R.id.text);
            if (textview != null) {
                textview.setText(item);
            }
            vi.setTag(item);
            return vi;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
            return vi;
        }
    }
}
