/*
 * Dialog button listener that holds the owner id, status text, group flag and activity for a wall
 * post. On click it starts a WallPostThread, which reads these fields back to send the post. The
 * pressed button's index is ignored, so each click starts a new thread.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.DialogInterface;

public class WallPostClickListener
    implements android.content.DialogInterface.OnClickListener
{

    public final long ownerId;
    public final String newStatus;
    public final boolean fromGroup;
    public final Activity activity;

    public WallPostClickListener(long ownerId, String newStatus, boolean fromGroup, Activity activity)
    {
        this.ownerId = ownerId;
        this.newStatus = newStatus;
        this.fromGroup = fromGroup;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialoginterface, int i)
    {
        (new WallPostThread(this)).start();
    }


}
