/*
 * Sends the listener's status to the owner's wall through the session off the UI thread, passing
 * fromGroup and the activity, with every other option null, false or zero. No result is returned
 * or checked here.
 */
package com.zaltatro.app;

public class WallPostThread extends Thread
{
    public final WallPostClickListener listener;
    public WallPostThread(WallPostClickListener listener)
    {
        this.listener = listener;
    }

    public void run()
    {
        KApplication.session.createWallPost(this.listener.ownerId, this.listener.newStatus, null, null,
                                            false, this.listener.fromGroup,
                                            false,
                                            null, null, null, 0L, null, null, null, this.listener.activity);
    }
}
