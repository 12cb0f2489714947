/*
 * Receives attachment-history pages for the fragment's photo grid and drives its paging through
 * next_from and state_photos.
 */
package com.zaltatro.app;

import android.app.Activity;

import com.zaltatro.app.session.Callback;

import java.util.ArrayList;

class PhotoLoadCallback extends Callback {
    private final DialogAttachmentsFragment fragment;

    public PhotoLoadCallback(DialogAttachmentsFragment dialogAttachmentsFragment, Activity activity) {
        super(activity);
        this.fragment = dialogAttachmentsFragment;
    }

    @Override
    public void ready(Object o) {
        // A page is an array holding the message list and then the next cursor.
        Object[] objects = (Object[]) o;
        final ArrayList list = (ArrayList) objects[0];

        if(HiddenChats.isHiddenNow(ThreadIdHelper.makeThreadId(fragment.chat_id, fragment.message_uid)))
            list.clear();

        // The cursor and state are set before the liveness check, so they advance even when the
        // page is not shown.
        fragment.next_from = (String) objects[1];
        // An empty page means no more photos (3); otherwise paging re-arms (0).
        if(!list.isEmpty()){
            fragment.state_photos = 0;
        } else {
            fragment.state_photos = 3;
        }
        if(fragment.getActivity() == null || fragment.getActivity().isFinishing() || fragment.thread_list_adapter == null) return;
        fragment.getActivity().runOnUiThread(() -> {
            if(fragment.getActivity() == null || fragment.getActivity().isFinishing())
                return;

            // Appends on the UI thread, then rebuilds the grid from all of messages_photos.
            fragment.messages_photos.addAll(list);

            fragment.photo_list_adapter.photos = fragment.filterPhotos();
            fragment.photo_list_adapter.notifyDataSetChanged();

        });
    }

    @Override
    public void error(Throwable e) {
        super.error(e);
        // A failure leaves state_photos at 2, which stops grid paging.
        fragment.state_photos = 2;
    }
}
