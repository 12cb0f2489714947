/*
 * Backs the invitation list: holds the invited groups, binds each to a row with accept and decline
 * buttons plus a "maybe" button for some invitations, and sends each answer on a background
 * thread. Each button and the row itself carry the row's Group as their tag, which is how the
 * three listeners and accept find the invitation. Answering removes the row locally before the
 * session call is made. Destroy clears the list and drops the activity, after which the adapter is
 * not used again.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltatro.app.api.Group;
import com.zaltatro.app.api.User;
import com.zaltatro.app.theme.ColorTheme;

import java.util.ArrayList;

public class GroupsInvitesAdapter extends BaseAdapter
{
    public Activity activity;
    public ArrayList items;
    /**
     * Plain accept answers yes without not_sure; maybe_click_listener answers yes with not_sure
     * set; cancel_click_listener declines.
     */
    public final OnClickListener accept_click_listener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            accept(view, true, false);
        }
    };
    public final OnClickListener maybe_click_listener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            accept(view, true, true);
        }
    };
    public final OnClickListener cancel_click_listener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            accept(view, false, false);
        }
    };

    public GroupsInvitesAdapter(Activity activity1)
    {
        activity=activity1;
        items=new ArrayList();
    }

    /**
     * After this the list is null, so getCount and getView can no longer run;
     * GroupsInvitesActivity nulls its own reference right after calling this.
     */
    public void Destroy()
    {
        items.clear();
        items=null;
        activity=null;
    }

    /**
     * Removes the tagged Group with List.remove, which matches by equals, then refreshes at once
     * so the row disappears before the session call starts.
     */
    public final void accept(View view, final boolean accept, final boolean not_sure)
    {
        final Group g;

        g = (Group) view.getTag();
        if (g==null) return;
        final long group_id = g.gid;

        items.remove(g);
        notifyDataSetChanged();

        (new Thread() {

            public void run()
            {

                if (accept)
                {
                    // A "maybe" answer passes 1 as the second argument to joinGroup and a plain
                    // accept passes null; declining calls leaveGroup instead.
                    KApplication.session.joinGroup(group_id, not_sure ? Integer.valueOf(1) : null, null, activity);
                }
                else
                {
                    KApplication.session.leaveGroup(group_id, null, activity);
                }
            }

        }).start();
    }

    public void addData(ArrayList data)
    {
        // A null or empty list changes nothing; otherwise each element is appended with no
        // duplicate check, so a group delivered twice shows twice.
        if (data==null||data.isEmpty()) return;
        for (Object g : data) {
            items.add((Group) g);
        }

        notifyDataSetChanged();
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int i)
    {
        // Positions past the end yield null instead of throwing; with 3 items, i=3 gives 2<3 and
        // returns null.
        return items.size()-1<i ? null : items.get(i);
    }

    public long getItemId(int i)
    {
        // Uses the same end guard, returning -1; otherwise the id is the position itself, so ids
        // shift when an answered row is removed.
        return items.size()-1<i ? -1 : i;
    }

    public View getView(int i, View view, ViewGroup viewgroup)
    {

        View view1=view;
        // Any exception while binding is printed and reported, and the view is returned as far as
        // it was bound.
        try {

            // Recycled views are reused, so every field below is set again to overwrite the
            // previous row, including the maybe frame's visibility.
            if (view1==null)
            {
                LayoutInflater layoutinflater=(LayoutInflater)activity.getSystemService("layout_inflater");
                view1=layoutinflater.inflate(R.layout.group_invite_item, viewgroup, false);

            }

            Group invite=(Group)items.get(i);
            ((TextView)view1.findViewById(R.id.tv_group_name)).setText(invite.name);

            ImageView user_photo=(ImageView)view1.findViewById(R.id.img_user_photo);
            TextView tv_from=(TextView)view1.findViewById(R.id.tv_user_name);
            if (invite.invited_by!=null&&invite.invited_by>0)
            {
                User user=KApplication.db.fetchUser(invite.invited_by);
                tv_from.setText(activity.getString(R.string.label_invite_from) + " "+ user.first_name+" "+user.last_name);
            }
            else
            {
                tv_from.setText("");
            }
            KApplication.getImageLoader().DisplayImage(invite.photo_medium, user_photo, true, 90, Helper.getAvaStubId(), true);

            view1.findViewById(R.id.btn_accept).setTag(invite);
            view1.findViewById(R.id.btn_accept).setOnClickListener(accept_click_listener);
            view1.findViewById(R.id.btn_cancel).setTag(invite);
            view1.findViewById(R.id.btn_cancel).setOnClickListener(cancel_click_listener);

            // type 2 offers the "maybe" answer
            if (2==invite.type.intValue()){

                view1.findViewById(R.id.fl_button_bg3).setVisibility(View.VISIBLE);
                view1.findViewById(R.id.btn_maybe).setTag(invite);
                view1.findViewById(R.id.btn_maybe).setOnClickListener(maybe_click_listener);

            } else {
                // Invitations of other types hide the maybe frame; a recycled view keeps its old
                // tag and listener on that button, but a GONE view takes no clicks.
                view1.findViewById(R.id.fl_button_bg3).setVisibility(View.GONE);
            }

            // This row tag is what GroupsInvitesActivity's item click reads.
            view1.setTag(invite);

            setButtonsBg(view1);


        } catch (Exception e){
            e.printStackTrace();
            Helper.reportError(e);
        }
        return view1;

    }


    /**
     * With a custom theme, getButtonBgDrawable is called once for each of the three buttons;
     * otherwise the layout backgrounds stay.
     */
    public final void setButtonsBg(View v)
    {
        if (BaseActivity.IsCustomTheme) {
            v.findViewById(R.id.btn_accept).setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
            v.findViewById(R.id.btn_cancel).setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
            v.findViewById(R.id.btn_maybe).setBackground(ColorTheme.getColorTheme().getButtonBgDrawable());
        }
    }

}
