/*
 * Holds one tab's fixed id, an optional title value, and the fragment currently assigned to it, if
 * any.
 */
package com.zaltatro.app.tabs;

import com.zaltatro.app.BaseFragment;

public class TabInfo {
    public final String  id;
    public int           title;
    public BaseFragment  fragment;

    public TabInfo(String id) {
        this.id = id;
    }

    public TabInfo(String id, int title) {
        this.id = id;
        this.title = title;
    }
}
