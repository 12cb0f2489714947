/*
 * Completion callback whose ready method ignores its result, so a request using it causes no
 * change to the fragment.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

public class MessageThreadFragment$IgnoreCallback extends Callback {
    public final MessageThreadFragment owner;

    public MessageThreadFragment$IgnoreCallback(MessageThreadFragment owner, Activity activity) {
        super(activity);
        this.owner = owner;
    }

    public void ready(Object o) {
    }
}
