/*
 * Fills a list of chat members for choosing a mention, with a photo, a name and, for users, an "@"
 * domain. Each row is tagged with its ChatMember, and one shared click listener reads the tag and
 * passes it to the MentionSelectedListener. The listener and activity are held through weak
 * references.
 */
package com.zaltatro.app;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zaltatro.app.api.ChatMember;
import com.zaltatro.utils.LeakDetector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MentionsAdapter extends BaseAdapter {
    /**
     * If the listener has been collected, clicks are ignored.
     */
    public final WeakReference<MentionSelectedListener> listener;
    public final WeakReference<FragmentActivity> activity;

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatMember selected_member = (ChatMember) v.getTag();

            if (selected_member != null)
                if (listener.get() != null) {
                    listener.get().selected(selected_member);
                }

        }
    } ;

    public ArrayList members = null;


    public MentionsAdapter(WeakReference<MentionSelectedListener> listener,
                           WeakReference<FragmentActivity> activity,
                           ArrayList members) {
        this.listener = listener;
        this.activity = activity;
        this.members = members;
        LeakDetector.getInstance().monitorObject(this);
    }

    public int getCount() {
        return members.size();
    }

    /**
     * Returns the position itself rather than the member; callers get the member from the row tag.
     */
    public Object getItem(int index) {
        return index;
    }

    public long getItemId(int index) {
        return index;
    }

    public View getView(int index, View view, ViewGroup group) {
        if (view == null) {
            // The activity is dereferenced without a check, so inflating a new row needs the
            // activity to still be reachable.
            view = ((LayoutInflater)activity.get().getSystemService("layout_inflater")).inflate(R.layout.mention_item, group, false);
        }

        // Rows are recycled, so the listener and tag are set again on every call.
        view.setOnClickListener(clickListener);
        ImageView photo_img = view.findViewById(R.id.img_user_photo);
        TextView name_txt = view.findViewById(R.id.tv_user_name);

        ChatMember chatMember = (ChatMember) members.get(index);

        // A member with a user shows the user; otherwise the group is shown. A member with neither
        // keeps the recycled row's old picture and text but still gets the new tag.
        if (chatMember.user != null) {

            KApplication.getImageLoader().DisplayImage(chatMember.user.photo_medium_rec, photo_img, true, 90, Helper.getAvaStubId(), true);
            name_txt.setText(chatMember.user.first_name + " " + chatMember.user.last_name);

            TextView domain_txt = view.findViewById(R.id.tv_user_domain);
            if (!TextUtils.isEmpty(chatMember.user.domain)) {
                domain_txt.setText("@" + chatMember.user.domain);
            } else {
                domain_txt.setText("");
            }

        } else if (chatMember.group != null) {

            KApplication.getImageLoader().DisplayImage(chatMember.group.photo_medium, photo_img, true, 90, Helper.getAvaStubId(), true);
            name_txt.setText(chatMember.group.name);


            TextView domain_txt = view.findViewById(R.id.tv_user_domain);
            domain_txt.setText("");
        }

        view.setTag(chatMember);

        return view;
    }

    /**
     * The caller subclasses this to receive the member whose row was tapped.
     */
    public static abstract class MentionSelectedListener {
        public abstract void selected(ChatMember member);
    }


}
