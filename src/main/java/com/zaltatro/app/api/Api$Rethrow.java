/*
 * Wraps any throwable in a RuntimeException and throws it.
 */
package com.zaltatro.app.api;

public final class Api$Rethrow {
    public static void rethrowUnchecked(Throwable th) {
        throw new RuntimeException(th);
    }
}
