/*
 * Throws an IllegalArgumentException carrying the given message, so fail never returns normally.
 */
package com.zaltatro.app;

public final class IllegalArgumentThrower
{
    public static void fail(String message)
    {
        throw new IllegalArgumentException(message);
    }
}
