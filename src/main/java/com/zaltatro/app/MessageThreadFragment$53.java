package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class MessageThreadFragment$53 extends Callback {
    public final MessageThreadFragment owner;

    public MessageThreadFragment$53(MessageThreadFragment owner, Activity activity) {
        super(activity);
        this.owner = owner;
    }

    /**
     * An empty result changes nothing. Nothing is posted once the activity is gone or finishing.
     */
    public void ready(Object o) {
        ArrayList conversations = (ArrayList)o;
        if (!conversations.isEmpty()) {
            if (this.owner.getActivity() != null && !this.owner.getActivity().isFinishing()) {
                this.owner.getActivity().runOnUiThread(new MessageThreadFragment$53$1(this, conversations));
            }
        }
    }
}
