/*
 * Binds note rows from a database cursor into a list. newView inflates R.layout.note_item, and
 * bindView fills the title, the date and the comment count from the current cursor row. It also
 * tags the row view with the note's _id. getView wraps the base call so row errors are reported.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zaltatro.utils.TimeFix;

import java.util.Date;

public class NotesAdapter extends CursorAdapter {

    public NotesAdapter(Activity context, Cursor cursor) {
        // false turns off the adapter's automatic requery, so new data arrives only when a cursor
        // is supplied again.
        super(context, cursor, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View rowView = inflater.inflate(R.layout.note_item, parent, false);
        return rowView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tv_title = (TextView) view.findViewById(R.id.title);
        // The cursor must provide the title, _id, date and comments columns that these lookups
        // read.
        String title = cursor.getString(cursor.getColumnIndex("title"));
        tv_title.setText(title);
        Long nid = cursor.getLong(cursor.getColumnIndex("_id"));
        // The row view carries the note id as a Long tag, so code given only the view can recover
        // which note it shows.
        view.setTag(nid);
        long date = cursor.getLong(cursor.getColumnIndex("date"));
        // The stored date is in seconds; after TimeFix.fix it is multiplied by 1000L, as a long,
        // to get the milliseconds Date expects.
        Date date0 = new Date(TimeFix.fix(date) * 1000L);
        String d = Helper.sdf.format(date0);
        TextView tv_date = (TextView) view.findViewById(R.id.date);
        tv_date.setText(d);
        TextView tv_comments_count = (TextView)view.findViewById(R.id.tv_comments_count);
        View comments_view = view.findViewById(R.id.comments_view);
        Long comments = cursor.getLong(cursor.getColumnIndex("comments"));
        // Both branches set the visibility, so a recycled row never keeps the badge from its
        // previous note; zero or a negative count hides it.
        if(comments > 0){
            comments_view.setVisibility(View.VISIBLE);
            tv_comments_count.setText(String.valueOf(comments));
        }else{
            comments_view.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any error while building a row is reported, then rethrown.
        try {
            return super.getView(position, convertView, parent);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
