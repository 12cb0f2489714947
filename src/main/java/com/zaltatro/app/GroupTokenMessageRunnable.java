/*
 * Shows a plain dialog with a message on the UI thread for GroupTokenLoader.
 */
package com.zaltatro.app;

import android.app.AlertDialog;

class GroupTokenMessageRunnable implements Runnable {
    public final GroupActivity activity;
    private final String msg;

    public GroupTokenMessageRunnable(GroupActivity where, String message) {
        activity = where;
        msg = message;
    }

    @Override
    public void run() {
        // The dialog is skipped when the activity is finishing, since the loader thread can finish
        // after the screen closes.
        if(activity != null && !activity.isFinishing()) {
            String message = msg;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(message);
            builder.show();
        }
    }
}
