/*
 * Declares one callback, call, taking no arguments and returning nothing.
 */
package com.zaltatro.utils;

public interface SimpleListener {
    public void call();
}
