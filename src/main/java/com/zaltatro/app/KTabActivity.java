/*
 * Declares an interface whose implementers provide displayRefreshState with no arguments.
 */
package com.zaltatro.app;

public interface KTabActivity {
    void displayRefreshState();
}
