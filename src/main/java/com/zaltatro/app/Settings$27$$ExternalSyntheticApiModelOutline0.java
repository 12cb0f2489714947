/*
 * An abstract class that declares no fields or methods, so holds nothing.
 */
package com.zaltatro.app;

public abstract class Settings$27$$ExternalSyntheticApiModelOutline0 {
}
