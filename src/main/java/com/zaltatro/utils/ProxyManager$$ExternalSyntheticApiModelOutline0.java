/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.zaltatro.utils;

public abstract class ProxyManager$$ExternalSyntheticApiModelOutline0 {}
