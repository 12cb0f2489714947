/*
 * Shows who reacted to a message. It takes user ids and their reactions from the result, asks for
 * any user data not yet loaded, then on the UI thread fills a dialog list whose rows open
 * profiles.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class MessageThreadFragment$ReactorsCallback extends Callback {
    public final MessageThreadFragment owner;

    public MessageThreadFragment$ReactorsCallback(MessageThreadFragment owner, Activity activity) {
        super(activity);
        this.owner = owner;
    }

    public void ready(Object o) {
        // The result is a two-element list: index 0 holds user ids and index 1 holds reactions in
        // the same order, so row n pairs user n with reaction n.
        ArrayList ids = (ArrayList)o;
        final ArrayList user_ids = (ArrayList)ids.get(0);
        final ArrayList votes = (ArrayList)ids.get(1);
        // Missing users are requested before the dialog is built, so the adapter can find them
        // when it loads.
        KApplication.getMissingUsers(user_ids);
        this.owner.getActivity().runOnUiThread(() -> {
            LayoutInflater layoutInflater = LayoutInflater.from(this.owner.getActivity());
            View viewlayout = layoutInflater.inflate(R.layout.followers, null);
            viewlayout.setBackground(null);
            LikesAdapter adapter = new LikesAdapter(user_ids, votes, this.owner.getActivity());
            adapter.message_reactions = true;
            ListView lvUsers = (ListView)viewlayout.findViewById(R.id.lv_user_list);
            lvUsers.setAdapter(adapter);
            lvUsers.setOnItemClickListener((parent, view, position, id) -> {
                // The row position indexes user_ids directly, because the adapter's rows follow
                // that list's order.
                Helper.ShowProfile((Long)user_ids.get(position), this.owner.getActivity());
            });
            (new AlertDialog.Builder(this.owner.getActivity())).setTitle(R.string.reactions).setView(viewlayout).setPositiveButton(R.string.close, null).create().show();
        });
    }
}
