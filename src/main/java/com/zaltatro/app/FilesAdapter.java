/*
 * Supplies the rows of a file list: displayNewData swaps in a new File array and refreshes the
 * list, and getView draws each entry by position with a folder or file icon chosen for the current
 * theme. show_path switches the row title between the bare name and the full path.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.theme.ThemeColorsHelper;

import java.io.File;

public class FilesAdapter extends BaseAdapter {

    /**
     * Row source indexed by list position; replaced as a whole by displayNewData.
     */
    public File[] files = new File[0];
    public Activity mContext;
    public boolean show_path = false;
    /**
     * Read once at construction, so a later theme change needs a new adapter.
     */
    public final boolean isLightTheme;

    public FilesAdapter(Activity context) {
        mContext = context;
        isLightTheme = ThemeColorsHelper.isLightTheme();
    }

    public void destroy() {
        mContext = null;
    }

    public void displayNewData(File[] data) {
        files = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the File.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup viewGroup) {
        if(itemView == null) {
            // Inflates only when no recycled row is passed in; a reused row has each of its views
            // set again below.
            itemView = LayoutInflater.from(mContext).inflate(R.layout.file_item, viewGroup, false);
        }
        TextView tv_title = itemView.findViewById(R.id.login);
        TextView tv_size = itemView.findViewById(R.id.name);
        ImageView iv_icon = itemView.findViewById(R.id.icon);

        File file = files[position];

        tv_title.setText(show_path ? file.getAbsolutePath() : file.getName());

        // Entries that do not exist are drawn like folders, with no size, just as real directories
        // are.
        if(!file.exists() || file.isDirectory()) {
            tv_size.setVisibility(View.GONE);
            iv_icon.setImageResource(isLightTheme ? R.drawable.icon_folder_grey : R.drawable.icon_folder_white);
        } else {
            String size = Helper.getDocumentDisplaySize(file.length());
            tv_size.setText(size);
            tv_size.setVisibility(View.VISIBLE);
            iv_icon.setImageResource(isLightTheme ? R.drawable.icon_file_grey : R.drawable.icon_file_white);
        }

        return itemView;
    }
}
