/*
 * Receives a list of conversations and, if the fragment's activity is present and not finishing,
 * posts ShowConversation to the UI thread to apply the first one.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

public class MessageThreadFragment$ConversationCallback extends Callback {
    public final MessageThreadFragment owner;

    public MessageThreadFragment$ConversationCallback(MessageThreadFragment owner, Activity activity) {
        super(activity);
        this.owner = owner;
    }

    public void ready(Object o) {
        ArrayList conversations = (ArrayList)o;
        // An empty result is ignored, because ShowConversation reads element 0.
        if (!conversations.isEmpty()) {
            if (this.owner.getActivity() != null && !this.owner.getActivity().isFinishing()) {
                this.owner.getActivity().runOnUiThread(new MessageThreadFragment$ConversationCallback$ShowConversation(this, conversations));
            }
        }
    }
}
