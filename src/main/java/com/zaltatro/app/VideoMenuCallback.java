/*
 * Lets the screen hosting VideoMenu react to deletes, like changes and bookmark changes.
 */
package com.zaltatro.app;

public interface VideoMenuCallback {
    void beforeDelete(long videoId);
    void userLikesChanged(long videoId, long ownerId, boolean like);
    void faveChanged(long videoId, long ownerId, boolean faved);
}
