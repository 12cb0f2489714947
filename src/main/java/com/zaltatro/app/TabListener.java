/*
 * Callback interface notified with the tag of a selected tab.
 */
package com.zaltatro.app;

public interface TabListener {
   void onTabSelected(String tag);
}
