/*
 * Holds one page of comments and its load state. The empty constructor leaves comments null with
 * status EMPTY, and passing a list makes the page FULL.
 */
package com.zaltatro.app.data;

import java.util.ArrayList;

public class Page
{
    public enum PageStatus { EMPTY, LOADING, FULL }

    public PageStatus status = PageStatus.EMPTY; 
    public ArrayList comments;
    
    public Page() {}
    
    public Page(ArrayList comments)
    {
        this.comments = comments;
        this.status = PageStatus.FULL;
    }
}
