/*
 * An empty abstract class with no fields, methods or constructors.
 */
package com.zaltatro.app.notifications;

public abstract class Utils$$ExternalSyntheticApiModelOutline5 {}
