/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.zaltatro.app;

public abstract class PlaybackService$$ExternalSyntheticApiModelOutline0 {
}
