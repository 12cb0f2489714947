/*
 * Adapter for the manager list. It keeps its own copy of the supplied users plus a trailing "add"
 * pseudo-entry and binds each to a contact_item row showing name, avatar, online bullet and
 * localized role. Every row and avatar carries its User as a tag, which the activity's item
 * listener and profileClickListener read back.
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

import com.zaltatro.app.api.User;

import java.util.ArrayList;

public class GroupManagersAdapter extends BaseAdapter {

    /**
     * Attached only to avatars that have a photo URL; it stores the user locally and opens their
     * profile.
     */
    public final View.OnClickListener profileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final User item = (User) v.getTag();
            if (item == null)
                return;
            
            KApplication.db.createOrUpdateUser(item, false);

            final String user_id = String.valueOf(item.uid);

            Helper.ShowProfile(user_id, activity);
        }
    };

    public ArrayList<User> users = new ArrayList<User>();
    public final Activity activity;

    public GroupManagersAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Copies items so the caller's list is never modified, or clears when items is null. The "add"
     * entry is then appended, so three managers give getCount() of 4 with "add" at index 3, and
     * null gives just the "add" row.
     */
    public void displayData(ArrayList<User> items) {
        if (items == null) {
            users.clear();
        } else {
            users = new ArrayList<User>(items);
        }
        
        // pseudo-entry at the end of the list for promoting a new manager
        User add_user = new User();
        add_user.first_name = activity.getString(R.string.label_promote_to_manager);
        add_user.last_name = "";
        add_user.role = "add";
        add_user.online = false;
        
        users.add(add_user);

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        if (position == users.size())
            return null;
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (position == users.size())
            return -1;
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            // Rows are inflated only when none is recycled. With round avatars on, the photo is
            // resized to 50dp with 5/5/15/5dp margins, and this change stays with the view when it
            // is reused.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.contact_item, parent, false);
                if (ImageLoader.roundAvatarsEnabled()) {
                    ImageView img_user = (ImageView) vi.findViewById(R.id.img_user_photo);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img_user.getLayoutParams();
                    params.setMargins(Helper.getDIP(5), Helper.getDIP(5), Helper.getDIP(15), Helper.getDIP(5));
                    params.height = Helper.getDIP(50);
                    params.width = Helper.getDIP(50);
                    img_user.requestLayout();
                }
            }
            // Recycled views keep earlier state, so every field below is set on each bind:
            // listener, image, bullet visibility and description.
            final User item = users.get(position);
            TextView tv_user = ((TextView) vi.findViewById(R.id.tv_user_name));
            tv_user.setText(item.first_name + " " + item.last_name);          
            vi.setTag(item);

            ImageView img_user = (ImageView) vi.findViewById(R.id.img_user_photo);
            if (item.photo_medium_rec != null) {
                img_user.setOnClickListener(profileClickListener);
                img_user.setTag(item);
                KApplication.getImageLoader().DisplayImage(item.photo_medium_rec, img_user, true, 90, Helper.getAvaStubId(), true);
            } else {
                img_user.setOnClickListener(null);
                if(item.role!=null && item.role.equals("add")) {
                    img_user.setImageResource(R.drawable.ic_action_new);
                } else {
                    img_user.setImageResource(0);
                }               
            }

            View img_online = vi.findViewById(R.id.bullet);
            img_online.setVisibility(item.online ? View.VISIBLE : View.GONE);
            
            TextView tv_description = ((TextView) vi.findViewById(R.id.tv_description));
            // The "add" entry and null roles hide the description. A role getStringRole does not
            // know yields null, which shows as blank text.
            if(item.role!=null && !item.role.equals("add")) {
                tv_description.setVisibility(View.VISIBLE);
                tv_description.setText(getStringRole(item.role));
            } else { 
               tv_description.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return vi;
    }

    /**
     * Maps the four known role strings to localized labels; any other value, including null,
     * returns null.
     */
    public final String getStringRole(String role) {
        if ("creator".equals(role)) {
            return activity.getString(R.string.label_creator);
        } else if ("administrator".equals(role)) {
            return activity.getString(R.string.label_administrator);
        } else if ("editor".equals(role)) {
            return activity.getString(R.string.label_editor);
        } else if ("moderator".equals(role)) {
            return activity.getString(R.string.label_moderator);
        }
        return null;
    }
}
