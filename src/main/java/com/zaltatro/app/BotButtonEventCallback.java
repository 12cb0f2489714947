package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.lang.ref.WeakReference;

/**
 * Result of pressing a callback button of a bot. The bot answers by sending or editing messages,
 * so once the event is delivered the thread is loaded again. The fragment is held weakly so a
 * pending request does not keep a closed screen.
 */
public class BotButtonEventCallback extends Callback {
    private final WeakReference<MessageThreadFragment> fragment;

    public BotButtonEventCallback(MessageThreadFragment fragment, Activity activity) {
        super(activity);
        this.fragment = new WeakReference<>(fragment);
    }

    @Override
    public void ready(Object o) {
        MessageThreadFragment f = fragment.get();
        // Nothing to load into once the screen is gone.
        if (f == null || f.getActivity() == null) return;
        f.refresh(0);
    }
}
