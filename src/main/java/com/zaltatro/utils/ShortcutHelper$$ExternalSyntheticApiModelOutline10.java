/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.zaltatro.utils;

public abstract class ShortcutHelper$$ExternalSyntheticApiModelOutline10 {}
