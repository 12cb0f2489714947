/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.zaltatro.app;

public abstract class VideoViewActivity$$ExternalSyntheticApiModelOutline0 {
}
