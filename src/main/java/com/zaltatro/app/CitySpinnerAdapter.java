/*
 * Shows City items as rows with the city name on top and a second line built from its area and
 * region. A ViewHolder caches the three views on first inflation and is kept in the row's tag for
 * reuse. getItemId returns each city's cid, so selection callbacks carry city ids rather than
 * positions.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zaltatro.app.api.City;

import java.util.ArrayList;

public class CitySpinnerAdapter extends ArrayAdapter {

    public final Context context;
    public final int layoutResourceId;
    public final ArrayList data;

    public CitySpinnerAdapter(Context context, int layoutResourceId, ArrayList data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.data = data;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public long getItemId(int position) {
        // Uses the city's cid, not the position, as the item id.
        return ((City) super.getItem(position)).cid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        if(row == null) {
            // context must be an Activity, because it is cast here to get the inflater.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) row.findViewById(R.id.tv_title);
            holder.region = (TextView) row.findViewById(R.id.tv_region);
            holder.top_empty = row.findViewById(R.id.top_empty);
            row.setTag(holder);
        } else {
            // Recycled rows bring their ViewHolder in the tag, so findViewById runs only once per
            // row.
            holder = (ViewHolder)row.getTag();
        }

        City city = (City) data.get(position);

        holder.title.setText(city.name);

        String region = null;

        if(!TextUtils.isEmpty(city.area)) {
            region = city.area;
        }

        // Example: area "A" and region "R" give "A, R"; only the region gives "R"; only the area
        // gives "A".
        if(!TextUtils.isEmpty(city.region)) {
            if(!TextUtils.isEmpty(region))
                region = region + ", " ;
            else
                region = "";
            region += city.region;
        }

        if(!TextUtils.isEmpty(region)) {
            holder.region.setText(region);
            holder.region.setVisibility(View.VISIBLE);
            holder.top_empty.setVisibility(View.GONE);
        } else {
            holder.region.setVisibility(View.GONE);
            holder.top_empty.setVisibility(View.VISIBLE);
        }

        return row;
    }

    public static class ViewHolder {
        public TextView title;
        public TextView region;
        public View top_empty;
    }
}
