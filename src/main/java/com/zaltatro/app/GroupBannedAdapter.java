/*
 * Feeds a ListView with one row per banned entry, showing a user or group name and photo and, when
 * ban info exists, the admin who applied the ban and a reason text. getView inflates or reuses a
 * row view and reads the GroupBanItem at the position. It looks up the admin in the local database
 * through KApplication.db and hands the photo URL to the shared image loader. Tapping a photo goes
 * to NewsCursorAdapter.profileClick, which gets the entry id from a tag stored on the photo view.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.api.GroupBanItem;
import com.zaltatro.app.api.User;

import java.util.ArrayList;

public class GroupBannedAdapter extends BaseAdapter {

    public final Activity activity;
    /**
     * Untyped list; getView casts each element to GroupBanItem.
     */
    public final ArrayList items;

    public GroupBannedAdapter(Activity activity, ArrayList items) {
        this.activity = activity;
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
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        try {
            // Inflation happens only for a fresh row; a recycled convertView keeps its old
            // children, so every field below is set again on each call.
            if (convertView == null) {
                LayoutInflater vi_inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = vi_inflater.inflate(R.layout.banned_user_item, parent, false);
            }

            TextView tv_user_name = (TextView) vi.findViewById(R.id.tv_user_name);
            TextView tv_admin_name = (TextView) vi.findViewById(R.id.tv_admin_name);
            TextView tv_comment = (TextView) vi.findViewById(R.id.tv_comment);
            ImageView img_user_photo = (ImageView) vi.findViewById(R.id.img_user_photo);

            GroupBanItem item = (GroupBanItem) items.get(position);

            String user_name = "";
            if (item.user != null) {
                user_name = item.user.first_name + " " + item.user.last_name;
            }
            // The group name is checked second, so when an item has both a user and a group, the
            // group name wins.
            if (item.group != null) {
                user_name = item.group.name;
            }

            long entry_id = item.getId();

            // The photo comes from the user when one is present, otherwise from the group.
            String photo_url = null;
            if (item.user != null) {
                photo_url = item.user.photo_medium_rec;
            } else {
                photo_url = item.group.photo_medium;
            }
            // The display name is also kept as the row view's own tag.
            vi.setTag(user_name);

            tv_user_name.setText(user_name);

            if (item.banInfo != null) {
                // The admin is looked up only in the local database; if the admin is not stored
                // there, the admin line is hidden.
                User admin = KApplication.db.fetchUser(item.banInfo.admin_id);

                if (admin != null) {
                    tv_admin_name.setVisibility(View.VISIBLE);
                    tv_admin_name.setText(admin.first_name + " " + admin.last_name);
                } else {
                    tv_admin_name.setVisibility(View.GONE);
                }

                // The comment view is made visible first because a recycled row may have had it
                // hidden.
                tv_comment.setVisibility(View.VISIBLE);
                // Text is shown if there is a comment or a nonzero reason code. Codes 1 to 4 map
                // to fixed string resources, and any other code falls back to the free comment.
                // Example: reason 2 with a comment shows label_ban_reason2, not the comment;
                // reason 0 with a comment shows the comment.
                if (!Helper.empty(item.banInfo.comment) || item.banInfo.reason != 0) {
                    String ban_reason_text;
                    if (item.banInfo.reason > 0) {
                        switch (item.banInfo.reason) {
                            case 1:
                                ban_reason_text = activity.getString(R.string.label_ban_reason1);
                                break;
                            case 2:
                                ban_reason_text = activity.getString(R.string.label_ban_reason2);
                                break;
                            case 3:
                                ban_reason_text = activity.getString(R.string.label_ban_reason3);
                                break;
                            case 4:
                                ban_reason_text = activity.getString(R.string.label_ban_reason4);
                                break;
                            default:
                                ban_reason_text = item.banInfo.comment;
                                break;
                        }
                    } else {
                        ban_reason_text = item.banInfo.comment;
                    }

                    tv_comment.setText(ban_reason_text);
                } else {
                    tv_comment.setVisibility(View.GONE);
                }
            } else {
                // Without ban info both extra lines are hidden, so a recycled row keeps no old
                // text.
                tv_admin_name.setVisibility(View.GONE);
                tv_comment.setVisibility(View.GONE);
            }

            KApplication.getImageLoader().DisplayImage(photo_url, img_user_photo, true, 90, Helper.getAvaStubId(), true);
            // Stores the entry id on the photo view under a tag key, so the shared click handler
            // receives it through the view rather than the position.
            img_user_photo.setTag(R.id.img_posts_news_user_photo, entry_id);
            img_user_photo.setOnClickListener(photo_click_listener);
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return vi;
    }

    /**
     * A single listener shared by every row; it relies on the tag set in getView, not on the row
     * position.
     */
    public final View.OnClickListener photo_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NewsCursorAdapter.profileClick(view, activity);
        }
    };
}
