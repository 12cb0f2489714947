/*
 * Binds group rows from a cursor into the group_item layout: name, photo, and optionally type,
 * event start date, member count and a selection mark. The first constructor takes a set of
 * selected ids and leaves member counts off. The second sets the member-count flag and leaves the
 * selection set null, so no row is marked. Optional columns are read only when getColumnIndex
 * finds them, so cursors without them still bind. Each row's tag is set to its _id.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;

public class GroupsAdapter extends CursorAdapter {
    
    public boolean isShowMembers = false;
    /**
     * Raw set tested with a boxed Long row id, so it must hold Long values: Long 42 matches, but
     * Integer 42 does not.
     */
    public HashSet selectedGroups;
    
    public GroupsAdapter(Activity _context, Cursor cursor, HashSet selected) {
        // The false argument turns off automatic requery when the cursor's data changes.
        super(_context, cursor, false);        
        selectedGroups = selected;
    }
    
    public GroupsAdapter(Activity _context, Cursor cursor, boolean _isShowMembers) {
        super(_context, cursor, false);
        isShowMembers = _isShowMembers;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor){
        TextView tv_name = (TextView) view.findViewById(R.id.tv_group_name);
        tv_name.setText(cursor.getString(cursor.getColumnIndex("name")));
        String img_url = cursor.getString(cursor.getColumnIndex("photo_medium"));
        ImageView img_isonline = (ImageView) view.findViewById(R.id.img_group_photo);        
        KApplication.getImageLoader().DisplayImage(img_url, img_isonline, true, 90, Helper.getAvaStubId(), true);
        Integer group_type = null;
        Integer is_closed = null;
        TextView tv_group_type = (TextView) view.findViewById(R.id.tv_group_type);
        TextView tv_start_date = (TextView) view.findViewById(R.id.tv_start_date);
        // Rows are recycled, so the date is hidden first and shown again only for a row that has
        // one.
        tv_start_date.setVisibility(View.GONE);
        int idx = cursor.getColumnIndex("type");
        if(idx != -1){
            group_type = cursor.getInt(idx);
            idx = cursor.getColumnIndex("is_closed");
            // When there is no is_closed column, null is passed on to the type string.
            if(idx != -1)
                is_closed = cursor.getInt(idx);            
            tv_group_type.setText(GroupActivity.getStringTypeGroup((Activity)context, group_type, is_closed));                
            // Only group_type 2 shows a start date, and only when that date is positive.
            if(group_type == 2){
                Long start_date = null;
                idx = cursor.getColumnIndex("start_date");
                if(idx != -1)
                    start_date = cursor.getLong(idx);
                if(start_date != null && start_date > 0){                
                    tv_start_date.setVisibility(View.VISIBLE);                
                    tv_start_date.setText(Helper.getStringDate(start_date, context));
                }
            }
        }

        if(isShowMembers){
            TextView tv_members_count = (TextView) view.findViewById(R.id.tv_members_count);
            // -1 marks an absent column, which hides the count.
            int members_count = -1;
            idx = cursor.getColumnIndex("members_count");
            if(idx != -1)
                members_count = cursor.getInt(idx);
            if(members_count != -1){
                tv_members_count.setVisibility(View.VISIBLE);
                tv_members_count.setText(context.getString(R.string.title_group_members) + " " + members_count);
            }else{
                tv_members_count.setVisibility(View.GONE);
            }
        }

        // mark selected groups
        long cur_id = cursor.getLong(cursor.getColumnIndex("_id"));
        View fl_select = view.findViewById(R.id.fl_select);
        // For example, a set holding 42L with a row _id of 42 shows the mark, while a null set
        // hides it on every row.
        fl_select.setVisibility((selectedGroups != null && selectedGroups.contains(cur_id)) ? View.VISIBLE : View.GONE);
        view.setTag(cur_id);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = null;
        // Any failure from the base getView, such as a cursor that cannot move to the position, is
        // reported and then rethrown unchecked.
        try{
            v = super.getView(position, convertView, parent);
        }catch(Throwable e){
            Helper.reportError(e);
            throw new RuntimeException(e);
        }
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Not attached to the parent here, because the list view adds the row itself after
        // bindView fills it.
        return LayoutInflater.from(context).inflate(R.layout.group_item, parent, false);
    }
}
