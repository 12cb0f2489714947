/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package com.zaltatro.app;

public abstract class Player$$ExternalSyntheticApiModelOutline1 {
}
