/*
 * Interface for switching to the tab identified by a tag.
 */
package com.zaltatro.app;

public interface TabSelector {
   void selectTab(String tag);
}
