/*
 * Gives a home-screen widget its view factory, built from the application context and the request
 * intent.
 */
package com.zaltatro.app;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MessagesWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
