/*
 * Backs a list of photo tiles with a BaseAdapter and, while a select mode is on, lets the user
 * tick photos for an action. getView inflates or reuses each tile, loads its image, shows like and
 * comment counts only when they are non-zero, and wires the checkbox area to one shared click
 * listener. Selection lives in selected_photos as ids of the form photo<owner_id>_<pid>, which
 * getView, the listener and setSelectModeForAction all use, so all three must build ids the same
 * way. Changes made from outside call notifyDataSetChanged so visible tiles redraw their
 * checkboxes.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.api.Photo;
import com.zaltatro.app.theme.ColorTheme;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class PhotoListAdapter extends BaseAdapter {
    public Activity activity = null;
    /**
     * Holds Photo objects; getItemId and getView cast each element to Photo.
     */
    public ArrayList photos;

    public PhotoListAdapter(ArrayList photos, Activity activity) {
        this.photos = photos;
        this.activity = activity;
    }

    // For selection
    public Button selectButton = null;
    /**
     * 0 means no selection; 1, 2 and 3 pick the attach, delete and move captions in the listener's
     * label array, and any value above 1 caps the selection at 25.
     */
    public int select_mode;
    /**
     * Insertion-ordered set of selected photo ids, so the same photo is never counted twice.
     */
    public final LinkedHashSet<String> selected_photos = new LinkedHashSet<>();
    public final View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view is the checkbox's parent, whose tag getView set to the CheckBox
            // itself; the CheckBox's own tag holds the photo id.
            CheckBox cb = (CheckBox) v.getTag();
            if (cb == null) return;
            String photo_id = (String)cb.getTag();
            if (selected_photos.contains(photo_id)) {
                cb.setChecked(false);
                selected_photos.remove(photo_id);
            } else {
                // Mode 1 adds without limit; higher modes stop adding at 25, so a 26th tap leaves
                // the box unchecked.
                if (select_mode == 1 || (select_mode > 1 && selected_photos.size() < 25)) {
                    cb.setChecked(true);
                    selected_photos.add(photo_id);
                }
            }
            if (selectButton != null && select_mode > 0) {
                int[] labels = {R.string.attach, R.string.delete, R.string.move};
                // The index is the mode minus one, e.g. mode 3 picks R.string.move; with 4
                // selected the caption gets " (4)" appended, and with none it is the bare label.
                String caption = activity.getString(labels[select_mode - 1]);
                if (!selected_photos.isEmpty())
                    caption += " (" + selected_photos.size() + ")";
                selectButton.setText(caption);
            }
        }
    };

    public PhotoListAdapter(ArrayList photos, Activity activity, int select_mode, Button select_btn) {
        this.photos = photos;
        this.activity = activity;
        this.select_mode = select_mode;
        this.selectButton = select_btn;
    }

    /**
     * Drops the adapter's activity reference; getView's inflation and the listener's caption
     * lookup both read it.
     */
    public void Destroy(){
        this.activity=null;
    }

    /**
     * Setting the mode to 0 and redrawing hides every checkbox area and clears all ticks.
     */
    public void cancelSelectModeForAction(){
        this.select_mode=0;
        selectButton = null;
        selected_photos.clear();
        notifyDataSetChanged();
    }

    /**
     * Starts selection with the given photo already ticked, e.g. owner_id 5 and pid 42 become
     * photo5_42, the same id getView stores on that tile's checkbox.
     */
    public void setSelectModeForAction(Button select_btn, final Photo photo, int mode) {
        this.select_mode = mode;
        this.selectButton = select_btn;
        String photo_id = "photo" + photo.owner_id + "_" + photo.pid;
        selected_photos.add(photo_id);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        // A position one past the end yields null rather than an index error.
        if (position == photos.size()) return null;
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A position one past the end yields -1 instead of reading a Photo.
        if (position == photos.size()) return -1;
        return ((Photo) photos.get(position)).pid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled tile when the list passes one, inflating a new photo_item view only
        // when it is null.
        View vi = convertView;
        if (vi == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.photo_item, parent, false);
        }
        Photo photo = (Photo) photos.get(position);
        final ImageView image = vi.findViewById(R.id.img_photo_photo);
        KApplication.getImageLoader().DisplayImage(photo.src, image, true, PhotosActivity.getPhotoSize(), AttachmentsHelper.getResIdForNoPhoto4(), false);
        image.setContentDescription(KApplication.current.getString(R.string.label_photo) + " " + (position + 1));
        // Gives the tile the same height as the size passed to the image loader.
        image.getLayoutParams().height = PhotosActivity.getPhotoSize();
        // Likes
        final View likesView = vi.findViewById(R.id.likes_view);
        // like_count is a boxed value, so null and zero both hide the likes row.
        if (photo.like_count != null && photo.like_count != 0) {
            likesView.setVisibility(View.VISIBLE);
            TextView tv = vi.findViewById(R.id.like_count);
            tv.setText(Long.toString(photo.like_count));
            ImageView im = vi.findViewById(R.id.likes_heart);
            // The heart takes the theme's like colour when the user has liked the photo, otherwise
            // a fixed colour.
            if (photo.user_likes)
                im.setColorFilter(ColorTheme.getColorTheme().getLikeColor());
            else
                im.setColorFilter(0xffbbbbbb);
        } else {
            likesView.setVisibility(View.GONE);
        }
        // Comments
        final View commentsView = vi.findViewById(R.id.comments_view);
        // As with likes, a null or zero count hides the comments row.
        if (photo.comments_count != null && photo.comments_count != 0) {
            commentsView.setVisibility(View.VISIBLE);
            TextView tv = vi.findViewById(R.id.comments_count);
            tv.setText(Long.toString(photo.comments_count));
        } else {
            commentsView.setVisibility(View.GONE);
        }
        // Selection
        final CheckBox checkBox = vi.findViewById(R.id.itemCheckBox);
        final View checkBoxParent = vi.findViewById(R.id.checkBoxParent);
        // Layouts without a checkbox skip selection handling entirely.
        if (checkBox != null){
            checkBoxParent.setVisibility(select_mode>0? View.VISIBLE : View.GONE);
            if (select_mode>0){
                // Every bound tile shares one listener, which finds this tile's checkbox and id
                // through the tags set here.
                checkBoxParent.setTag(checkBox);
                checkBoxParent.setOnClickListener(checkClickListener);
                String photo_id = "photo" + photo.owner_id + "_" + photo.pid;
                checkBox.setTag(photo_id);
                boolean cbIsChecked = selected_photos.contains(photo_id);
                checkBox.setChecked(cbIsChecked);
                checkBox.setFocusable(false);
                checkBox.setContentDescription(KApplication.current.getText(R.string.label_photo) + " " + (position + 1));
            }
            else {
                vi.setClickable(false);
            }
        }

        return vi;
    }

}
