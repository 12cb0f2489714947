/*
 * Lists the groups and users of an InterestingPages object as one flat list of Long ids, groups
 * first. Group ids are negated so getView can pick the database lookup by sign. Rows whose user or
 * group is not in the local database show an empty name and the stub avatar. The activity is held
 * weakly and is used only when inflating a new row.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.InterestingPages;
import com.zaltatro.app.api.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InterestingPagesAdapter extends BaseAdapter
{
    public final ArrayList items;
    public final WeakReference activity;
    public InterestingPagesAdapter(InterestingPages pages, Activity activity1)
    {
        items=new ArrayList();
        // groups are stored with negative ids to tell them from users
        for (Object gid : pages.groups) {
            // Group 35 is stored as -35 while user 35 stays 35, so the two never collide.
            items.add(-(Long) gid);
        }
        // getView casts every item to Long, so user ids must be Long values.
        items.addAll(pages.users);
        activity=new WeakReference(activity1);
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int i)
    {
        return items.get(i);
    }

    public long getItemId(int i)
    {
        return i;
    }

    public View getView(int i, View view, final ViewGroup parent)
    {
        View view1=view;
        if (view1==null)
        {
            LayoutInflater layoutinflater=(LayoutInflater)((Activity)activity.get()).getSystemService("layout_inflater");
            view1=layoutinflater.inflate(R.layout.user_item, parent, false);
            // With round avatars a freshly inflated row gets a 50dp square photo and fixed
            // margins; a recycled row keeps the sizes it got when inflated.
            if (ImageLoader.roundAvatarsEnabled()) {
                ImageView user_photo = ((ImageView) view1.findViewById(R.id.img_user_photo));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) user_photo.getLayoutParams();
                lp.setMargins(Helper.getDIP(16.0), Helper.getDIP(5.0), Helper.getDIP(15.0), Helper.getDIP(5.0));
                lp.height = Helper.getDIP(50.0);
                lp.width = Helper.getDIP(50.0);
                user_photo.requestLayout();
            }
        }
        long uid=(Long)items.get(i);
        // The tag is the signed id as text, e.g. "-35" for group 35.
        view1.setTag(String.valueOf(uid));
        TextView tv_user_name=(TextView)view1.findViewById(R.id.tv_user_name);
        ImageView user_photo=(ImageView)view1.findViewById(R.id.img_user_photo);
        // Stays true when the id is zero or the lookup returns null, so the row is cleared below.
        boolean need_load=true;

        if (uid>0)
        {
            User user=KApplication.db.fetchUser(uid);
            if (user!=null)
            {
                tv_user_name.setText(user.first_name+" "+user.last_name);
                KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, user_photo, true, 90, Helper.getAvaStubId(), true);
                need_load = false;
            }
        }

        if (uid<0)
        {
            // Negating again restores the stored group id, e.g. -35 becomes 35.
            Group g=KApplication.db.fetchGroup(-uid);
            if (g!=null)
            {
                tv_user_name.setText(g.name);
                KApplication.getImageLoader().DisplayImage(g.photo_medium, user_photo, true, 90, Helper.getAvaStubId(), true);
                need_load = false;
            }
        }

        // Clearing is needed because a recycled view could still show the previous row's name and
        // photo.
        if (need_load) {
            tv_user_name.setText("");
            user_photo.setImageResource(Helper.getAvaStubId());
        }
        return view1;
    }


}
