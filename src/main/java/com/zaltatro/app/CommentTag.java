/*
 * Holds the data that a comment row carries for the tap menu.
 */
package com.zaltatro.app;

import com.zaltatro.app.api.Comment;

public class CommentTag {

    public long user_id;
    public String user_name;
    public long comment_id;
    public Comment comment;
    public String message;
    public boolean like;

}
