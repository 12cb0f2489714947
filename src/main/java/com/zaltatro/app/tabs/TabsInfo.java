/*
 * Keeps tabs in insertion order through the add overloads; a tab's list position is the index that
 * get and getTabIndex use.
 */
package com.zaltatro.app.tabs;

import java.util.ArrayList;

public class TabsInfo {
    public final ArrayList<TabInfo> tabs = new ArrayList<>();

    public void add(String id) {
        tabs.add(new TabInfo(id));
    }

    public void add(String id, int label) {
        tabs.add(new TabInfo(id, label));
    }

    /**
     * Drops only the fragment references; tabs, ids and indices stay.
     */
    public void clear() {
        for (TabInfo tabInfo : tabs) {
            tabInfo.fragment = null;
        }
    }

    public TabInfo get(int i) {
        return tabs.get(i);
    }

    /**
     * Returns the first matching position, or -1 if none matches.
     */
    public int getTabIndex(String id) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return tabs.size();
    }
}
