/*
 * Turns a list of banned entries, each holding a user or a group, into list rows. getView reuses
 * or inflates a row, resizes the avatar on first inflation when round avatars are on, then fills
 * the name and photo from the user, or from the group when there is no user. The signed id is
 * tagged on the photo, and taps hand that view and the activity to NewsCursorAdapter.profileClick.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;

import java.util.ArrayList;

public class BannedAdapter  extends BaseAdapter {

    public final Activity activity ;

    /**
     * Assigned, not copied, so getCount and getView see the caller's later edits to this list.
     */
    public ArrayList<BannItem> items;

    public BannedAdapter(Activity act,ArrayList<BannItem> items){
        activity = act;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.user_item, parent, false);
                // The resize runs only on fresh inflation; recycled rows keep the size they got
                // then.
                if (ImageLoader.roundAvatarsEnabled() ) {
                    ImageView img = (ImageView) view.findViewById(R.id.img_user_photo);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img.getLayoutParams();
                    params.setMargins(Helper.getDIP(5), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
                    params.height = Helper.getDIP(50);
                    params.width = Helper.getDIP(50);
                    img.requestLayout();
                }
            }
            TextView profID = (TextView) view.findViewById(R.id.tv_user_name);
            ImageView profPhotoID = (ImageView) view.findViewById(R.id.img_user_photo);
            // If an item has neither user nor group, these defaults stay: null name and photo, id
            // 0.
            String photo = null;
            String name = null;
            long  profID_i = 0;
            BannItem item = items.get(position) ;
            User user = item.user;
            Group group = item.group;

            // A user wins when both are set.
            if(user!=null ) {
                name = user.first_name + " " + user.last_name;
                photo = user.photo_medium_rec;
                profID_i = user.uid;
            }
            else if(group!=null) {
                // A gid of 42 gives an id of -42; the -1L makes the product a long.
                name = group.name;
                photo = group.photo_medium;
                // groups are identified by negative ids
                profID_i = group.gid*-1L;
            }
            view.setTag(name);
            profID.setText(name);
            KApplication.getImageLoader().DisplayImage(photo, profPhotoID, true, 90, Helper.getAvaStubId(), true);
            // A keyed tag on the photo, the view the listener passes on, carries the id.
            profPhotoID.setTag(R.id.img_posts_news_user_photo, profID_i);
            profPhotoID.setOnClickListener(photo_click_listener);
        }
        catch (Exception ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return view;
    }

    /**
     * One listener serves all rows; each row's identity travels in its photo's tag.
     */
    public final View.OnClickListener photo_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewsCursorAdapter.profileClick(v,activity);
        }
    };


    /**
     * id and type are not read by this adapter.
     */
    public static class BannItem{
        public long id;
        public User user;
        public Group group;
        public int type;
    }

}
