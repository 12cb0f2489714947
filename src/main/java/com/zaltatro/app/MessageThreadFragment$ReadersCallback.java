/*
 * Shows who viewed a message. It asks for any user data not yet loaded, then on the UI thread
 * builds a dialog listing the users from the result. Tapping a row opens that user's profile.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class MessageThreadFragment$ReadersCallback extends Callback {
    public final MessageThreadFragment owner;

    public MessageThreadFragment$ReadersCallback(MessageThreadFragment owner, Activity activity) {
        super(activity);
        this.owner = owner;
    }

    public void ready(Object o) {
        final ArrayList users = (ArrayList)o;
        KApplication.getMissingUsers(users);
        this.owner.getActivity().runOnUiThread(() -> {
            LayoutInflater layoutInflater = LayoutInflater.from(this.owner.getActivity());
            View viewlayout = layoutInflater.inflate(R.layout.followers, null);
            viewlayout.setBackground(null);
            // Passing null in place of votes makes the same adapter and layout list the users
            // without any reaction data.
            LikesAdapter adapter = new LikesAdapter(users, null, this.owner.getActivity());
            ListView lvUsers = (ListView)viewlayout.findViewById(R.id.lv_user_list);
            lvUsers.setAdapter(adapter);
            lvUsers.setOnItemClickListener((parent, view, position, id) -> {
                // The row position is used as an index into the result list, which is also the
                // adapter's order.
                Helper.ShowProfile((Long)users.get(position), this.owner.getActivity());
            });
            (new AlertDialog.Builder(this.owner.getActivity())).setTitle(R.string.label_views).setView(viewlayout).setPositiveButton(R.string.close, null).create().show();
        });
    }
}
