/*
 * Keeps a process-wide count of visible activities that callers raise, lower and read.
 */
package com.zaltatro.app;

public abstract class ActivityCounter {

    public static int visibleActivityCount = 0;

    public static void increment() {
        visibleActivityCount++;
    }

    public static void decrement() {
        visibleActivityCount--;
    }

    public static int getVisibleCount() {
        return visibleActivityCount;
    }

}
