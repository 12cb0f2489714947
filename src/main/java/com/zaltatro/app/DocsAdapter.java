/*
 * Shows document rows from a database cursor. newView inflates a doc_item row, and bindView reads
 * title, size, id, url, ext and thumb by column name and hands them to fillView. fillView is
 * public and static, so a row can also be filled from plain values without a cursor.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DocsAdapter extends CursorAdapter{
    public DocsAdapter(Activity _context, Cursor c) {
        // false turns off auto-requery, so changes to the data do not refresh the cursor by
        // themselves.
        super(_context, c, false);
    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return createView(context, viewGroup);
    }

    public static View createView(Context context, ViewGroup parent){
        return LayoutInflater.from(context).inflate(R.layout.doc_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Columns are found by name, so each of these must be present in the cursor's projection;
        // getColumnIndex returns -1 for a missing one.
        fillView(view, cursor.getString(cursor.getColumnIndex("title")), cursor.getLong(cursor.getColumnIndex("size")),
                cursor.getLong(cursor.getColumnIndex("doc_id")), cursor.getString(cursor.getColumnIndex("url")),
                cursor.getString(cursor.getColumnIndex("ext")), cursor.getString(cursor.getColumnIndex("thumb")));
    }

    public static  void fillView(View view, String title, Long size, long doc_id,
                                 String url, String ext, String thumb){
        TextView tv_name = (TextView) view.findViewById(R.id.title);
        tv_name.setText(title);
        String display_size = Helper.getDocumentDisplaySize(size);
        ((TextView) view.findViewById(R.id.size)).setText(display_size);
        // The row's values are stored as view tags, with existing resource ids used only as
        // distinct keys. Code that reads a tapped row must use these same ids.
        view.setTag(R.id.accounts, doc_id);
        view.setTag(R.id.action_all, url);
        view.setTag(R.id.action_comments, title);
        view.setTag(R.id.action_audio, ext);
        view.setTag(R.id.action_faves, thumb);
        ImageView preview = (ImageView) view.findViewById(R.id.preview);
        // Rows without a thumbnail hide the preview instead of leaving an empty box; otherwise the
        // image is loaded at 90 by 90.
        if(TextUtils.isEmpty(thumb)){
            preview.setVisibility(View.GONE);
        }else{
            preview.setVisibility(View.VISIBLE);
            KApplication.getImageLoader().DisplayImage(thumb, preview, true, 90,90, KApplication.STUB_ID, false, false, false);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any throwable from binding is reported and then passed on to the caller.
        try{
            return super.getView(position, convertView, parent);
        }catch (Throwable e){
            Helper.reportError(e);
            throw e;
        }
    }
}
